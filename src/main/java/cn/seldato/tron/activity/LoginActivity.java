/*
 * Login screen with three routes to a server session. Name and password go straight to
 * SeldaToApi.login, answered by mHandler. QQ login runs through the Tencent SDK: the token arrives
 * in listenerQQToken, whose profile request answers in listenerQQGetUserInfo, which passes the
 * profile to SeldaToApi.loginByQQ, answered by mHandlerLogin. Weixin login sends an auth request
 * and learns of success only through BroadcastWeixinLogin, which sets a static flag that onResume
 * consumes to close the screen.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.QQUserInfo;
import cn.seldato.tron.util.JsonHelper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private Context mContext;

    private Tencent qqAPI;
    private IWXAPI wxAPI;
    private final static String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private final static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    // Set by BroadcastWeixinLogin once the Weixin login has succeeded
    private static boolean ifWeixinLogined = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is static because the receiver is a static nested class with no link to this
        // activity; it is reset before finishing so that a later instance is not closed as well.
        if (ifWeixinLogined) {
            ifWeixinLogined = false;
            finish();
        }
    }

    private void regWeixin() {
        // Must run before doLoginByWeixin, which sends its request through wxAPI.
        wxAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_ID, true);
        wxAPI.registerApp(WEIXIN_APP_ID);
    }

    private void regQQ() {
        // Creates the Tencent instance that doLoginByQQ and both QQ listeners use.
        qqAPI = Tencent.createInstance(QQ_APP_ID, getApplicationContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_login);

        actionBar = getSupportActionBar();
        actionBar.setTitle("登录");
        actionBar.setDisplayHomeAsUpEnabled(true);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        final TextView text_user_name = (TextView) findViewById(R.id.text_login_user_name);
        final TextView text_password = (TextView) findViewById(R.id.text_login_password);

        Button btnDoLogin = (Button) findViewById(R.id.button_do_login);
        btnDoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entries are sent as typed, with no empty check; mHandler handles the reply.
                SeldaToApi.login(text_user_name.getText().toString(), text_password.getText().toString(), mHandler);
            }
        });

        // Both SDK objects exist before the buttons below are wired, since the click handlers use
        // wxAPI and qqAPI directly.
        regWeixin();
        regQQ();

        ImageView buttonLoginByQQ = (ImageView) findViewById(R.id.button_login_by_qq);
        buttonLoginByQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("clicked:", "qq");
                doLoginByQQ();

            }
        });
        final ImageView buttonLoginByWeixin = (ImageView) findViewById(R.id.button_login_by_weixin);
        buttonLoginByWeixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("clicked:", "weixin");
                doLoginByWeixin();
            }
        });
    }

    private void doLoginByQQ() {
        // When a QQ session is already valid, its profile is loaded at once for the server login.
        if (!qqAPI.isSessionValid()) {
            // Requests the get_simple_userinfo scope; the result reaches listenerQQToken, also by
            // way of onActivityResult.
            qqAPI.login(this, "get_simple_userinfo", listenerQQToken);
        } else {
            new UserInfo(this, qqAPI.getQQToken()).getUserInfo(listenerQQGetUserInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result of the QQ login screen to the SDK, which reports it to listenerQQToken.
        Tencent.onActivityResultData(requestCode, resultCode, data, listenerQQToken);
    }

    private void doLoginByWeixin() {
        // Asks for the snsapi_userinfo scope with a fixed state value; no reply is handled in this
        // activity, and success only comes back through the broadcast below.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wetron_login";
        wxAPI.sendReq(req);
    }

    /**
     * Static nested receiver for the Weixin login outcome; it only sets the shared flag, leaving
     * onResume to close the screen.
     */
    public static class BroadcastWeixinLogin extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the extra value "success" sets the flag; any other value changes nothing.
            if (intent.getStringExtra("ifWeixinLogin").equals("success")) {
                ifWeixinLogined = true;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // The slide-down exit animation follows finish here, on back and after a
                // successful login.
                overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);
    }

    /**
     * Reply to the name and password login. When success is false, msg and codemsg fill an error
     * dialog; otherwise the result string is mapped onto a new UserInfo, kept in AppContext with
     * its access token saved to preferences, the screen closes with the slide animation and a
     * login event is sent to analytics.
     */
    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext).setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    cn.seldato.tron.bean.UserInfo userInfo = new cn.seldato.tron.bean.UserInfo();
                    // result is read as a JSON string and mapped onto the bean by JsonHelper.
                    JsonHelper.toJavaBean(userInfo, response.getString("result"));
                    Log.d("user name", String.valueOf(userInfo.getName()));
                    ((AppContext) getApplication()).setUserInfo(userInfo);
                    ((AppContext) getApplication()).setmUserToken(userInfo.getAccessToken());

                    finish();
                    overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);

                    MobclickAgent.onEvent(mContext, "login");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Network and HTTP errors show the user nothing.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    /**
     * Same processing as mHandler, here for the server's reply to the QQ-based login sent from
     * listenerQQGetUserInfo.
     */
    private JsonHttpResponseHandler mHandlerLogin = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext).setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    cn.seldato.tron.bean.UserInfo userInfo = new cn.seldato.tron.bean.UserInfo();
                    JsonHelper.toJavaBean(userInfo, response.getString("result"));
                    Log.d("user name", String.valueOf(userInfo.getName()));
                    ((AppContext) getApplication()).setUserInfo(userInfo);
                    ((AppContext) getApplication()).setmUserToken(userInfo.getAccessToken());

                    finish();
                    overridePendingTransition(R.anim.fake, R.anim.slide_bottom_out);

                    MobclickAgent.onEvent(mContext, "login");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    /**
     * Receives the QQ login result as an object whose string form is JSON; ret 0 means success.
     */
    private IUiListener listenerQQToken = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            Log.d("qq state:", "on complete");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(o.toString());
                // The token, its expiry and the openid are stored in qqAPI first, since the
                // profile request below reads them from its QQToken; a nonzero ret ends the QQ
                // flow silently.
                if (jsonObject.getInt("ret") == 0) {
                    qqAPI.setAccessToken(jsonObject.getString("access_token"), jsonObject.getString("expires_in"));
                    qqAPI.setOpenId(jsonObject.getString("openid"));

                    QQToken qqToken = qqAPI.getQQToken();
                    qqToken.getOpenId();
                    qqToken.getAccessToken();

                    // The profile reply goes to listenerQQGetUserInfo.
                    UserInfo info = new UserInfo(LoginActivity.this, qqToken);
                    info.getUserInfo(listenerQQGetUserInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            Log.d("qq state:", "on error");
        }

        @Override
        public void onCancel() {
            Log.d("qq state:", "on cancel");
        }
    };

    /**
     * Receives the QQ profile JSON; with ret 0 it is mapped onto a QQUserInfo, the openid held by
     * qqAPI is added, and the bean goes to the server through loginByQQ, answered by
     * mHandlerLogin.
     */
    private IUiListener listenerQQGetUserInfo = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            Log.d("qq state:", "get user info");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(o.toString());
                if (jsonObject.getInt("ret") == 0) {
                    QQUserInfo qqUserInfo = new QQUserInfo();
                    JsonHelper.toJavaBean(qqUserInfo, o.toString());
                    qqUserInfo.setOpenid(qqAPI.getOpenId());
                    SeldaToApi.loginByQQ(qqUserInfo, mHandlerLogin);
                }
            } catch (Exception e) {
                // A parse or mapping failure is only logged, so no server login happens.
                e.printStackTrace();
            }
        }

        // Profile errors and cancels are ignored, so the QQ flow simply stops.
        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Only onComplete acts, by logging; each exception callback is empty.
     */
    private IRequestListener requestUserInfoListener = new IRequestListener() {
        @Override
        public void onComplete(JSONObject jsonObject) {
            Log.d("qq state:", "get user info success");
        }

        @Override
        public void onIOException(IOException e) {

        }

        @Override
        public void onMalformedURLException(MalformedURLException e) {

        }

        @Override
        public void onJSONException(JSONException e) {

        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e) {

        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e) {

        }

        @Override
        public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {

        }

        @Override
        public void onHttpStatusException(HttpUtils.HttpStatusException e) {

        }

        @Override
        public void onUnknowException(Exception e) {

        }
    };

}
