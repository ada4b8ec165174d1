/*
 * Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt here: see
 * WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
