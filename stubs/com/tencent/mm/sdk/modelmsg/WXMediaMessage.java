/*
 * Stand-in for the WeChat SDK, a sign-in and share service that is not rebuilt here: see
 * WXAPIFactory.java.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public Bitmap thumb;

    public interface IMediaObject {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap bitmap) {
        thumb = bitmap;
    }
}
