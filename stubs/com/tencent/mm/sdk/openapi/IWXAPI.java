/*
 * Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt here: see
 * WXAPIFactory.java.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}
