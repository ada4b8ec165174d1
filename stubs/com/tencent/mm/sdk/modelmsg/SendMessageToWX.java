/*
 * Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt here: see
 * WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
    }
}
