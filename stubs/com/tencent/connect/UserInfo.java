/*
 * Stand-in for the QQ SDK, a sign-in service that is not rebuilt here: see Tencent.java.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the profile request from the QQ client's last reply, as QQ's server would: ret 0 and the
 * profile fields.
 */
public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("ret", 0);
            for (String key : new String[]{"nickname", "gender", "figureurl_qq_2", "city", "province"}) {
                profile.put(key, Tencent.lastResponse.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onComplete(profile);
    }
}
