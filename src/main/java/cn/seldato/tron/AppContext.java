/*
 * Application object that, on creation, hands a shared async HTTP client and the app context to
 * ApiHttpClient and DBHelper, then opens the private preferences file. The logged-in UserInfo is
 * held in memory. The login token and first-start flag are saved to preferences, and their getters
 * always read them back from there.
 */
package cn.seldato.tron;

import android.app.Application;
import android.content.SharedPreferences;

import cn.seldato.tron.api.ApiHttpClient;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.DBHelper;

import com.loopj.android.http.AsyncHttpClient;

public class AppContext extends Application {

    private SharedPreferences mPref;

    private final String IS_APP_FIRST_START = "is_app_first_start";
    private final String ACCESS_TOKEN = "USER_LOGIN_TOKEN";

    private UserInfo userInfo;

    private Boolean mIsFirstStart;

    private String mUserToken;

    /**
     * Reads preferences, not the field, so a saved token survives restarts; null when none was
     * saved.
     */
    public String getmUserToken() {
        return mPref.getString(ACCESS_TOKEN, null);
    }

    public void setmUserToken(String mUserToken) {
        this.mUserToken = mUserToken;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(ACCESS_TOKEN, mUserToken);
        editor.commit();
    }

    public Boolean getmIsFirstStart() {
        // True until a false value has been stored.
        return mPref.getBoolean(IS_APP_FIRST_START, true);
    }

    public void setmIsFirstStart(Boolean mFirstStart) {
        this.mIsFirstStart = mFirstStart;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(IS_APP_FIRST_START, mFirstStart);
        editor.commit();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo mUserInfo) {
        // Memory only: null again after a process restart until a login sets it.
        this.userInfo = mUserInfo;
    }

    public AppContext() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {

        AsyncHttpClient client = new AsyncHttpClient();
        ApiHttpClient.setContext(getApplicationContext());
        ApiHttpClient.setClient(client);
        DBHelper.setContext(getApplicationContext());
        // Opened last; every preference accessor needs mPref, so none may run before onCreate.
        mPref = getSharedPreferences("cn.seldato.tron", MODE_PRIVATE);
    }
}
