/*
 * Stand-in for the QQ SDK, a sign-in service that is not rebuilt here: see Tencent.java.
 */
package com.tencent.connect.auth;

public class QQToken {
    public String openId;
    public String accessToken;

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
