/*
 * Stand-in for the QQ SDK, a sign-in service that is not rebuilt here. No QQ client runs on this
 * machine: login starts nothing, and the client's reply, a JSON text in the "key_response" extra of
 * the result intent, reaches the listener through onActivityResultData. The profile that
 * connect.UserInfo answers with is taken from that same reply.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** The QQ client's last reply, kept for connect.UserInfo. */
    public static JSONObject lastResponse = new JSONObject();

    private final QQToken mToken = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return mToken.getAccessToken() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || data.getStringExtra("key_response") == null) {
            listener.onCancel();
            return false;
        }
        try {
            lastResponse = new JSONObject(data.getStringExtra("key_response"));
            listener.onComplete(lastResponse);
        } catch (JSONException e) {
            listener.onError(new UiError());
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        mToken.openId = openId;
    }

    public String getOpenId() {
        return mToken.getOpenId();
    }

    public QQToken getQQToken() {
        return mToken;
    }
}
