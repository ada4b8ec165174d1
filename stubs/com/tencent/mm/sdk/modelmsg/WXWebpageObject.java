/*
 * Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt here: see
 * WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
