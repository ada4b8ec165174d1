package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioGroup;

import backend.BackendServer;
import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.api.ApiHttpClient;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.JsonHelper;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app against the backend stand-in, started for each test on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected BackendServer backend;
    protected AppContext app;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer();
        ApiHttpClient.setApiUrl(backend.url() + "/rest");
        ApiHttpClient.setAccessToken(null);
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, as replies and feeds arrive. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app past its guide, with the token (or none) stored before, and waits for the tabs. */
    protected ActivityController<MainActivity> startAppController(String token) {
        app.setmIsFirstStart(false);
        app.setmUserToken(token);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the tabs", () -> controller.get().findViewById(R.id.button_settings) != null);
        return controller;
    }

    protected MainActivity startApp(String token) {
        return startAppController(token).get();
    }

    /** Puts in the user with a token that the backend no longer takes; returns the user. */
    protected UserInfo expireToken() throws Exception {
        UserInfo user = app.getUserInfo();
        UserInfo expired = new UserInfo();
        JsonHelper.toJavaBean(expired, "{\"id\":\"" + user.getId() + "\",\"accessToken\":\"expired\"}");
        app.setUserInfo(expired);
        return user;
    }

    /** Sends one call of SeldaToApi and waits for its reply. */
    protected static JSONObject call(Consumer<JsonHttpResponseHandler> request) {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        request.accept(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                reply.set(response);
            }
        });
        waitFor("the reply", () -> reply.get() != null);
        return reply.get();
    }

    /** Plays the user's scroll to the list's footer, as the list reports it to its scroll listener. */
    protected static void scrollToFooter(ListView list, int rows) throws Exception {
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) field.get(list);
        listener.onScroll(list, rows - 5, 6, rows + 1);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Plays the user's pull to refresh on that SwipeRefreshLayout. */
    protected static void pullToRefresh(View layout) throws Exception {
        Field field = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /** Waits until a detail screen holds the id of its saved item, which its remove button sends. */
    protected static void waitForSavedItemId(Activity detail) throws Exception {
        Field field = detail.getClass().getDeclaredField("mItemId");
        field.setAccessible(true);
        waitFor("the saved item's id", () -> {
            try {
                return String.valueOf(field.get(detail)).matches("[1-9][0-9]*");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The tab fragment of that class. */
    protected static <T> T tab(MainActivity main, Class<T> tab) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return tab.cast(fragment);
        }
        throw new AssertionError(tab + " is not added");
    }

    protected static void showTab(MainActivity main, int tabId) {
        ((RadioGroup) main.findViewById(R.id.radio_main_tabs)).check(tabId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the last one started, checking its class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> started) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(started, intent).setup().get();
    }

    /** Waits for a dialog and checks its title and message. */
    protected static void expectDialog(String title, String message) {
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        ShadowAlertDialog.reset();
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view != null);
        return view.getVisibility() == View.VISIBLE;
    }
}
