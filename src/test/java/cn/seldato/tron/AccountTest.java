package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.seldato.tron.activity.AboutActivity;
import cn.seldato.tron.activity.ChangePasswordActivity;
import cn.seldato.tron.activity.LoginActivity;
import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.RegisterActivity;
import cn.seldato.tron.activity.SettingsActivity;
import cn.seldato.tron.activity.SubscribeAddActivity;
import cn.seldato.tron.activity.UserCenterActivity;
import cn.seldato.tron.api.ApiHttpClient;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.bean.WXUserInfo;
import cn.seldato.tron.util.JsonHelper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends BackendTestCase {

    /**
     * Reaches the login screen the way a user would: a fresh start with no token, the me tab, then
     * its login button.
     */
    private LoginActivity openLogin() {
        MainActivity main = startApp(null);
        showTab(main, R.id.radio_tab_me);
        click(main, R.id.button_login);
        return follow(main, LoginActivity.class);
    }

    /** Opens the register screen from the me tab and waits for its subjects. */
    private RegisterActivity openRegister() {
        MainActivity main = startApp(null);
        showTab(main, R.id.radio_tab_me);
        click(main, R.id.button_register);
        RegisterActivity register = follow(main, RegisterActivity.class);
        // Returns only once the spinner has an adapter, so each caller starts from a screen whose
        // subject list is in place.
        waitFor("subjects", () -> ((Spinner) register.findViewById(R.id.spinner_subject)).getAdapter() != null);
        return register;
    }

    /** Confirms the password change's success dialog and waits for the screen to close. */
    private static void confirmPasswordChange(ChangePasswordActivity change) {
        // The success dialog must be confirmed before the screen finishes. reset then clears the
        // latest dialog, so a later check does not see this one.
        waitFor("the change", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", change::isFinishing);
        ShadowAlertDialog.reset();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void typeLogin(LoginActivity login, String name, String password) {
        type(login, R.id.text_login_user_name, name);
        type(login, R.id.text_login_password, password);
        click(login, R.id.button_do_login);
    }

    private static void typeRegister(RegisterActivity register, String email, String password, String name) {
        type(register, R.id.text_register_email, email);
        type(register, R.id.text_register_password, password);
        type(register, R.id.text_register_name, name);
        click(register, R.id.button_do_register);
    }

    private MainActivity startLoggedIn() {
        // demo-token is the demo account's token, so this start logs in through MainActivity's
        // token path.
        MainActivity main = startApp("demo-token");
        assertEquals("demo", app.getUserInfo().getName());
        return main;
    }

    @Test
    public void loginRefusesAWrongPasswordAndSetsTheUserOnTheRightOne() {
        LoginActivity login = openLogin();
        typeLogin(login, "demo", "wrong");
        expectDialog("登录失败", "用户名或密码错误.");
        assertFalse(login.isFinishing());
        assertNull(app.getUserInfo());

        // The second try logs in with the email rather than the name, and the token given back is
        // stored.
        typeLogin(login, "demo@example.com", "demo123");
        waitFor("login", login::isFinishing);
        assertEquals("demo", app.getUserInfo().getName());
        assertEquals("demo-token", app.getmUserToken());
    }

    @Test
    public void storedTokenLogsInAtStartUntilLogout() throws Exception {
        MainActivity main = startLoggedIn();
        // A page fetched from its own address, such as a feed, goes without the token.
        AtomicReference<String> sent = new AtomicReference<>();
        // Port 0 lets the system pick a free port on the loopback address; the port is read back
        // below to build the feed address.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            // String.valueOf turns a missing header, which is null, into the text null, which is
            // what the assertion below expects.
            sent.set(String.valueOf(exchange.getRequestHeaders().getFirst("A-Token-Header")));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        host.start();
        // call returns once the handler has the reply, so the request has been served before the
        // server stops.
        call(handler -> ApiHttpClient.getFromAbsUrl("http://127.0.0.1:" + host.getAddress().getPort() + "/feed.xml", handler));
        host.stop(0);
        assertEquals("null", sent.get());

        showTab(main, R.id.radio_tab_me);
        click(main, R.id.button_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        click(settings, R.id.button_do_logout);
        assertTrue(settings.isFinishing());
        assertNull(app.getUserInfo());
        assertEquals("", app.getmUserToken());

        // Keeps the new MainActivity off the guide, so with the empty token it builds the tabs
        // straight away, without a request.
        app.setmIsFirstStart(false);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the tabs", () -> again.get().findViewById(R.id.button_settings) != null);
        assertNull(app.getUserInfo());
        // The requests carry no token now: the catalogue shows no source as subscribed.
        shadowOf(again.get()).clickMenuItem(R.id.action_subscribe_add);
        ListView sources = follow(again.get(), SubscribeAddActivity.class).findViewById(R.id.list_subscribe_add);
        waitFor("the sources", () -> sources.getAdapter() != null && sources.getAdapter().getCount() > 1);
        assertEquals("订阅", ((Button) sources.getAdapter().getView(0, null, sources).findViewById(R.id.button_subscribe_add_item_save)).getText().toString());
        // The server refuses this token, so no user is set, while MainActivity still builds its
        // tabs from its login handler.
        startApp("stale-token");
        assertNull(app.getUserInfo());
    }

    @Test
    public void chineseNamesAndPasswordsArriveAsTyped() {
        // An account named "??", which text sent as ISO-8859-1 would become.
        call(handler -> SeldaToApi.register("q@example.com", "secret", "??", "1001", handler));
        RegisterActivity register = openRegister();
        // A name sent as ISO-8859-1 would arrive as the already taken ??, so the server would
        // refuse it and registration would not finish.
        typeRegister(register, "wang@example.com", "密码一", "王芳");
        waitFor("registration", register::isFinishing);
        assertEquals("王芳", app.getUserInfo().getName());

        // Built directly rather than through the tabs; it picks up the user just registered from
        // the app.
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        type(center, R.id.edit_user_center_name, "李明");
        click(center, R.id.button_user_center_save);
        // The rename uses the same check-then-modify requests as any other name, here with a
        // Chinese name.
        waitFor("the rename", () -> "李明".equals(app.getUserInfo().getName()));

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.text_change_password_old, "密码一");
        type(change, R.id.text_change_password_new, "新密码");
        type(change, R.id.text_change_password_new_retype, "新密码");
        click(change, R.id.button_do_change_password);
        confirmPasswordChange(change);

        // Logging in with the new Chinese name and the new Chinese password checks that both
        // changes reached the server as typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, "李明", "新密码");
        waitFor("login", login::isFinishing);
    }

    @Test
    public void registerFillsSubjectsAndRefusesATakenEmail() {
        RegisterActivity register = openRegister();
        Spinner spinner = register.findViewById(R.id.spinner_subject);
        // The backend offers four subjects, and the spinner starts on the first one.
        assertEquals(4, spinner.getAdapter().getCount());
        assertEquals("基础医学", spinner.getSelectedItem());

        // The same form is sent three times: first with a taken email, then with a free email and
        // the taken name alice, then with both free.
        typeRegister(register, "demo@example.com", "secret", "newcomer");
        expectDialog("注册失败", "该邮箱已被注册.");
        type(register, R.id.text_register_email, "new@example.com");
        type(register, R.id.text_register_name, "alice");
        click(register, R.id.button_do_register);
        expectDialog("注册失败", "该昵称已被使用.");

        type(register, R.id.text_register_name, "newcomer");
        click(register, R.id.button_do_register);
        waitFor("registration", register::isFinishing);
        assertEquals("newcomer", app.getUserInfo().getName());
        assertEquals("new@example.com", app.getUserInfo().getEmail());

        // The subjects fail to load: registering still reaches the server, with no subject.
        ApiHttpClient.setApiUrl(backend.url() + "/down");
        RegisterActivity early = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ApiHttpClient.setApiUrl(backend.url() + "/rest");
        typeRegister(early, "late@example.com", "secret", "latecomer");
        waitFor("registration without a subject", early::isFinishing);
        assertEquals("latecomer", app.getUserInfo().getName());
    }

    @Test
    public void settingsShowAccountButtonsOnlyWhenLoggedIn() {
        MainActivity main = startApp(null);
        showTab(main, R.id.radio_tab_me);
        click(main, R.id.button_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        assertFalse(visible(settings, R.id.layout_settings_change_password));
        assertFalse(visible(settings, R.id.layout_settings_clear_cache));
        assertFalse(visible(settings, R.id.button_do_logout));
        click(settings, R.id.button_settings_about);
        AboutActivity about = follow(settings, AboutActivity.class);
        // Tron 1.0 is the app name and the versionName joined by a space, as AboutActivity builds
        // it.
        assertEquals("Tron 1.0", ((TextView) about.findViewById(R.id.text_about)).getText().toString());

        // The same settings screen, this time reached with the demo user logged in.
        main = startLoggedIn();
        showTab(main, R.id.radio_tab_me);
        click(main, R.id.button_settings);
        settings = follow(main, SettingsActivity.class);
        assertTrue(visible(settings, R.id.layout_settings_change_password));
        assertTrue(visible(settings, R.id.button_do_logout));
        click(settings, R.id.button_clear_cache);
        expectDialog("提示", "缓存清除成功");
        click(settings, R.id.button_change_password);
        follow(settings, ChangePasswordActivity.class);
    }

    @Test
    public void changePasswordChecksLocallyThenAtTheServer() {
        startLoggedIn();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertEquals("demo@example.com", ((TextView) change.findViewById(R.id.text_change_password_email)).getText().toString());
        type(change, R.id.text_change_password_old, "demo123");
        type(change, R.id.text_change_password_new, "one");
        type(change, R.id.text_change_password_new_retype, "two");
        // Two different new passwords are refused before any request is sent, and so is an empty
        // pair below.
        click(change, R.id.button_do_change_password);
        expectDialog("错误", "新密码两次输入的不一致.");
        type(change, R.id.text_change_password_new, "");
        type(change, R.id.text_change_password_new_retype, "");
        click(change, R.id.button_do_change_password);
        expectDialog("错误", "新密码不能为空.");

        // With matching new passwords the server is asked, and it refuses a wrong old password.
        type(change, R.id.text_change_password_old, "wrong");
        type(change, R.id.text_change_password_new, "fresh1");
        type(change, R.id.text_change_password_new_retype, "fresh1");
        click(change, R.id.button_do_change_password);
        expectDialog("修改失败", "旧密码不正确.");
        type(change, R.id.text_change_password_old, "demo123");
        click(change, R.id.button_do_change_password);
        confirmPasswordChange(change);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The old password no longer works, which shows the change was stored at the server.
        typeLogin(login, "demo", "demo123");
        expectDialog("登录失败", "用户名或密码错误.");
        typeLogin(login, "demo", "fresh1");
        waitFor("login with the new password", login::isFinishing);
    }

    @Test
    public void userCenterRenamesToAFreeNameOnly() {
        MainActivity main = startLoggedIn();
        showTab(main, R.id.radio_tab_me);
        Button userButton = main.findViewById(R.id.button_user_info);
        assertEquals("demo", userButton.getText().toString());
        click(main, R.id.button_user_info);
        UserCenterActivity center = follow(main, UserCenterActivity.class);
        assertEquals("demo", ((TextView) center.findViewById(R.id.text_user_center_name)).getText().toString());
        assertEquals("demo@example.com", ((TextView) center.findViewById(R.id.text_user_center_email)).getText().toString());

        // alice is a name the backend already holds, so the check request refuses it and no change
        // is sent.
        type(center, R.id.edit_user_center_name, "alice");
        click(center, R.id.button_user_center_save);
        expectDialog("提示", "该昵称已被使用.");
        type(center, R.id.edit_user_center_name, "demo2");
        click(center, R.id.button_user_center_save);
        waitFor("the rename", () -> "demo2".equals(app.getUserInfo().getName()));
        assertEquals("demo2", ((TextView) center.findViewById(R.id.text_user_center_name)).getText().toString());

        // A fresh MainActivity: its user button is read only after a pause and resume, and it must
        // show the new name.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the tabs", () -> again.get().findViewById(R.id.button_user_info) != null);
        showTab(again.get(), R.id.radio_tab_me);
        again.pause().resume();
        assertEquals("demo2", ((Button) again.get().findViewById(R.id.button_user_info)).getText().toString());
        // Clearing the user and logging in again by token fetches the name from the server, which
        // shows the rename was stored there.
        app.setUserInfo(null);
        startApp("demo-token");
        assertEquals("demo2", app.getUserInfo().getName());
    }

    @Test
    public void meTabFollowsLoginAndSharesThroughWeChat() {
        MainActivity main = startApp(null);
        showTab(main, R.id.radio_tab_me);
        assertTrue(visible(main, R.id.layout_login_buttons));
        assertFalse(visible(main, R.id.layout_already_login_buttons));
        // No WeChat client is installed in the test environment, so sharing ends in a notice
        // dialog.
        click(main, R.id.button_share_to_friend);
        expectDialog("提示", "您还未安装微信客户端");

        main = startLoggedIn();
        showTab(main, R.id.radio_tab_me);
        assertFalse(visible(main, R.id.layout_login_buttons));
        assertTrue(visible(main, R.id.layout_already_login_buttons));
    }

    @Test
    public void qqSignInEndsAtTheServer() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.button_login_by_qq);
        // The reply carries, as JSON under key_response, a token, its lifetime and an openid, plus
        // the profile keys that QQUserInfo has fields for.
        Intent reply = new Intent().putExtra("key_response", new JSONObject().put("ret", 0)
                .put("access_token", "qq-token").put("expires_in", "7776000").put("openid", "QQ-OPEN-1")
                .put("nickname", "qq friend").put("gender", "女").put("figureurl_qq_2", "http://q.example/a.png")
                .put("city", "Shanghai").put("province", "Shanghai").toString());
        // onActivityResult is protected, so reflection is needed to hand the reply straight to the
        // screen.
        Method onResult = LoginActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onResult.setAccessible(true);
        onResult.invoke(login, 11101, Activity.RESULT_OK, reply);
        waitFor("QQ login", login::isFinishing);
        // The QQ nickname becomes the account name.
        assertEquals("qq friend", app.getUserInfo().getName());
        String id = app.getUserInfo().getId();

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The same reply again must reach the same server account, not a new one.
        onResult.invoke(second, 11101, Activity.RESULT_OK, reply);
        waitFor("QQ login again", second::isFinishing);
        assertEquals(id, app.getUserInfo().getId());

        // With the QQ session still valid, the button logs in at the server at once.
        app.setUserInfo(null);
        LoginActivity third = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Reflection reaches the private qqAPI field, so its Tencent object can be given the token
        // and openid from the earlier reply.
        Field qq = LoginActivity.class.getDeclaredField("qqAPI");
        qq.setAccessible(true);
        ((Tencent) qq.get(third)).setAccessToken("qq-token", "7776000");
        ((Tencent) qq.get(third)).setOpenId("QQ-OPEN-1");
        click(third, R.id.button_login_by_qq);
        waitFor("QQ login with the session", third::isFinishing);
        assertEquals(id, app.getUserInfo().getId());
    }

    @Test
    public void weChatSignInFindsOrMakesTheAccountAndClosesLogin() throws Exception {
        WXUserInfo wx = new WXUserInfo();
        // Fills a WXUserInfo through JsonHelper, the same way a WeChat profile reply fills it.
        JsonHelper.toJavaBean(wx, "{\"openid\":\"WX-1\",\"sex\":\"1\",\"nickname\":\"wx friend\",\"headimgurl\":\"\"}");
        JSONObject first = call(handler -> SeldaToApi.loginByWeixin(wx, handler)).getJSONObject("result");
        assertEquals("wx friend", first.getString("name"));
        // A second login with the same openid finds the account the first login made instead of
        // creating a new one.
        JSONObject second = call(handler -> SeldaToApi.loginByWeixin(wx, handler)).getJSONObject("result");
        assertEquals(first.getString("id"), second.getString("id"));

        UserInfo user = new UserInfo();
        // The result object fills a UserInfo by field name for the avatar request.
        JsonHelper.toJavaBean(user, first.toString());
        call(handler -> SeldaToApi.modifyUserAvatar(user, "http://img.example/me.png", handler));
        JSONObject third = call(handler -> SeldaToApi.loginByWeixin(wx, handler)).getJSONObject("result");
        // The avatar set through the API is what the next WeChat login returns.
        assertEquals("http://img.example/me.png", third.getString("iconUrl"));

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        click(login.get(), R.id.button_login_by_weixin);
        // Delivers the WeChat result the way the login screen receives it: by broadcast to its
        // receiver class.
        app.sendBroadcast(new Intent().setClassName(app, LoginActivity.BroadcastWeixinLogin.class.getName())
                .putExtra("ifWeixinLogin", "success"));
        waitFor("the broadcast", () -> true);
        // The screen is checked after a pause and resume, so anything it does with that result on
        // resume has already run.
        login.pause().resume();
        assertTrue(login.get().isFinishing());
    }
}
