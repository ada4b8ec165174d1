/*
 * Robolectric tests of adding subscriptions against the backend: browsing tagged sources a page at
 * a time with search, refresh and tag changes, the per-row subscribe button logged out, logged in
 * and refused, and adding a custom feed URL that is known, new, malformed or not a feed. After
 * changes a fresh MainActivity is started and its source list checked, so results are read back
 * from the backend rather than from the screen that made them.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import cn.seldato.tron.activity.LoginActivity;
import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.RssAddCustomActivity;
import cn.seldato.tron.activity.RssAddCustomResultActivity;
import cn.seldato.tron.activity.RssListActivity;
import cn.seldato.tron.activity.SubscribeAddActivity;
import cn.seldato.tron.bean.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SubscribeMoreTest extends BackendTestCase {

    /**
     * Reaches the add screen the way a user does, through the main menu, with or without a login
     * token.
     */
    private SubscribeAddActivity open(String token) {
        MainActivity main = startApp(token);
        shadowOf(main).clickMenuItem(R.id.action_subscribe_add);
        return follow(main, SubscribeAddActivity.class);
    }

    private static ListView list(SubscribeAddActivity activity) {
        return activity.findViewById(R.id.list_subscribe_add);
    }

    /** The rows shown, the footer left out. */
    private static int rows(SubscribeAddActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        // Returns 0 while the adapter is not yet set, so waits can poll before the first page
        // arrives.
        return adapter == null ? 0 : adapter.getCount() - list(activity).getFooterViewsCount();
    }

    private static void waitForRows(SubscribeAddActivity activity, int count) {
        waitFor(count + " rows", () -> rows(activity) == count);
    }

    private static View row(SubscribeAddActivity activity, int position) {
        // Builds a fresh row view on each call, so it reflects the adapter's current data rather
        // than an old view.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    @Test
    public void tagsSearchAndPagesOfSources() throws Exception {
        SubscribeAddActivity activity = open(null);
        RadioGroup tags = activity.findViewById(R.id.radio_subscribe_types);
        // Five tag buttons, the first being the all-sources tag.
        waitFor("tags", () -> tags.getChildCount() == 5);
        assertEquals("全部", ((RadioButton) tags.getChildAt(0)).getText().toString());
        assertEquals("化学", ((RadioButton) tags.getChildAt(3)).getText().toString());
        waitForRows(activity, 20);
        assertEquals("影响因子: 41.6", ((TextView) row(activity, 0).findViewById(R.id.text_subscribe_add_item_factor)).getText().toString());
        assertEquals("订阅人数: 1", ((TextView) row(activity, 0).findViewById(R.id.text_subscribe_add_item_save_count)).getText().toString());
        // The footer row opens nothing.
        list(activity).performItemClick(null, 20, 20);
        assertNull(shadowOf(activity).getNextStartedActivity());
        scrollToFooter(list(activity), rows(activity));
        // The second page adds two sources, 22 in all, and the footer goes because no more pages
        // are left.
        waitForRows(activity, 22);
        assertEquals(0, list(activity).getFooterViewsCount());
        // A pull to refresh loads the first page again in place of the rows shown.
        pullToRefresh(activity.findViewById(R.id.layout_refresh));
        // Back to the 20 rows of the first page, the second page dropped.
        waitForRows(activity, 20);

        // A tag chosen while the next page loads: that page is dropped, the tag's sources show.
        scrollToFooter(list(activity), rows(activity));
        ((RadioButton) tags.getChildAt(3)).performClick();
        // The chemistry tag has four sources; the late page of all sources does not add to them.
        waitForRows(activity, 4);
        assertEquals("Journal of the American Chemical Society",
                ((TextView) row(activity, 0).findViewById(R.id.text_subscribe_add_item_title)).getText().toString());

        ((SearchView) activity.findViewById(R.id.search_view_subscribe)).setQuery("nature", false);
        click(activity, R.id.button_subscribe_search);
        // Search within the chemistry tag gives one match; after switching back to all sources the
        // same search gives five.
        waitForRows(activity, 1);
        ((RadioButton) tags.getChildAt(0)).performClick();
        waitForRows(activity, 20);
        ((SearchView) activity.findViewById(R.id.search_view_subscribe)).setQuery("nature", false);
        click(activity, R.id.button_subscribe_search);
        waitForRows(activity, 5);

        // Position 1 of the all-sources search is Nature Chemistry, which opens the feed screen
        // with its name and a subscription code of "0".
        list(activity).performItemClick(null, 1, 1);
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(RssListActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("Nature Chemistry", feed.getStringExtra("rssName"));
        assertEquals("0", feed.getStringExtra("subscriptionCode"));
    }

    @Test
    public void rowButtonSubscribesOrAsksForLogin() throws Exception {
        SubscribeAddActivity loggedOut = open(null);
        waitForRows(loggedOut, 20);
        row(loggedOut, 1).findViewById(R.id.button_subscribe_add_item_save).performClick();
        // Logged out, the button starts the login screen through the application, so the intent is
        // read from app, not from the activity.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        SubscribeAddActivity activity = open("demo-token");
        waitForRows(activity, 20);
        // Row 0 is already subscribed for this user and shows the cancel text; row 1 shows the
        // subscribe text.
        Button own = row(activity, 0).findViewById(R.id.button_subscribe_add_item_save);
        assertEquals("取消", own.getText().toString());
        Button science = row(activity, 1).findViewById(R.id.button_subscribe_add_item_save);
        assertEquals("订阅", science.getText().toString());
        science.performClick();
        waitFor("subscription", () -> science.getText().toString().equals("取消"));
        // Drawn again, the row keeps its new state.
        assertEquals("取消", ((Button) row(activity, 1).findViewById(R.id.button_subscribe_add_item_save)).getText().toString());
        // A subscription that the server refuses shows its message in a dialog of the screen.
        UserInfo user = expireToken();
        row(activity, 2).findViewById(R.id.button_subscribe_add_item_save).performClick();
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // A window token shows the dialog is attached to the activity's window.
        assertNotNull(refusal.getWindow().getAttributes().token);
        assertEquals("请先登录.", shadowOf(refusal).getMessage().toString());
        refusal.dismiss();
        app.setUserInfo(user);
        // Row 0's button, still held from before, now removes that subscription.
        own.performClick();
        waitFor("removal", () -> own.getText().toString().equals("订阅"));
        MainActivity main = startApp("demo-token");
        // The main screen, started afresh, reads its list from the backend: Science, just added,
        // is the third source.
        SubscriptionTest.waitForSources(main, 3);
        assertEquals("Science", SubscriptionTest.waitForSources(main, 3).getListItems().get(2).get("rssName"));
    }

    private RssAddCustomActivity openCustom() {
        MainActivity main = startApp("demo-token");
        shadowOf(main).clickMenuItem(R.id.action_subscribe_add_custom);
        RssAddCustomActivity custom = follow(main, RssAddCustomActivity.class);
        waitFor("the menu", () -> true);
        return custom;
    }

    private static void save(RssAddCustomActivity custom, String url) {
        ((EditText) custom.findViewById(R.id.edit_custom_rss_url)).setText(url);
        // Saving goes through the options menu item, as on the device.
        shadowOf(custom).clickMenuItem(R.id.action_save_custom_rss_url);
    }

    @Test
    public void customFeedKnownNewInvalidAndNoFeed() {
        RssAddCustomActivity custom = openCustom();
        // A URL the backend already knows as a source leads straight to a result with flag 1 and
        // that source's id and name.
        save(custom, backend.url() + "/feeds/nature.xml");
        waitFor("the known source", () -> shadowOf(custom).peekNextStartedActivity() != null);
        Intent known = shadowOf(custom).getNextStartedActivity();
        assertEquals(1, known.getIntExtra("flag", -1));
        assertEquals("1", known.getStringExtra("id"));
        assertEquals("Nature", known.getStringExtra("rssName"));

        // Malformed text fails before any request, and a URL that answers but holds no feed fails
        // to parse; each shows its own dialog.
        save(custom, "not a url");
        expectDialog("提示", "订阅源的地址格式不正确,请重新输入.");
        save(custom, backend.url() + "/rest/rss/tags");
        expectDialog("提示", "无法解析指定订阅源的地址");

        // A valid feed the backend does not know opens the result screen with flag 0 and the name
        // read from the feed.
        save(custom, backend.url() + "/feeds/custom.xml");
        waitFor("the new feed", () -> shadowOf(custom).peekNextStartedActivity() != null);
        RssAddCustomResultActivity result = follow(custom, RssAddCustomResultActivity.class);
        assertEquals(0, result.getIntent().getIntExtra("flag", -1));
        assertEquals("Lab Notes", ((TextView) result.findViewById(R.id.text_custom_result_name)).getText().toString());
        click(result, R.id.button_custom_result_subscribe);
        // The button changing to its subscribed text marks success.
        waitFor("subscription", () -> ((Button) result.findViewById(R.id.button_custom_result_subscribe)).getText().toString().equals("已订阅"));

        MainActivity main = startApp("demo-token");
        // The new feed is now the fourth source on the main screen.
        assertEquals("Lab Notes", SubscriptionTest.waitForSources(main, 4).getListItems().get(3).get("rssName"));
    }

    @Test
    public void turnedWithAUrlTheScreenStillSaves() {
        startApp("demo-token");
        // Built directly rather than through the main menu, so recreate can be called on its
        // controller.
        ActivityController<RssAddCustomActivity> custom = Robolectric.buildActivity(RssAddCustomActivity.class).setup();
        ((EditText) custom.get().findViewById(R.id.edit_custom_rss_url)).setText(backend.url() + "/feeds/science.xml");
        waitFor("the menu", () -> true);
        // Recreating, as on rotation, must keep the typed URL so the save item stays enabled.
        custom.recreate();
        waitFor("the menu", () -> shadowOf(custom.get()).getOptionsMenu() != null);
        assertTrue(shadowOf(custom.get()).getOptionsMenu().findItem(R.id.action_save_custom_rss_url).isEnabled());
    }

    @Test
    public void knownSourceResultSubscribesById() {
        RssAddCustomActivity custom = openCustom();
        save(custom, backend.url() + "/feeds/science.xml");
        waitFor("the known source", () -> shadowOf(custom).peekNextStartedActivity() != null);
        RssAddCustomResultActivity result = follow(custom, RssAddCustomResultActivity.class);
        click(result, R.id.button_custom_result_subscribe);
        // For a known source, success shows as the button being disabled.
        waitFor("subscription", () -> !result.findViewById(R.id.button_custom_result_subscribe).isEnabled());
        MainActivity main = startApp("demo-token");
        // Subscribing by id adds Science as the fourth source.
        assertEquals("Science", SubscriptionTest.waitForSources(main, 4).getListItems().get(3).get("rssName"));
    }
}
