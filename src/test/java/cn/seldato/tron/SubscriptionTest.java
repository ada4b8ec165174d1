/*
 * Tests for the subscription tab of MainActivity, run under Robolectric against the local backend
 * whose address the inherited backend.url() gives. Each test starts the app logged out (null) or
 * with "demo-token", then waits for the asynchronous loads before asserting. It covers the
 * recommended-source grid, paging, refresh, what each cell and menu item opens, unread counts for
 * the user's own sources, recovery after a refused list, and what RssCallback reports. The helpers
 * cell and waitForSources do the polling, since cells and counts appear only after background work
 * finishes.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.RssAddCustomActivity;
import cn.seldato.tron.activity.RssListActivity;
import cn.seldato.tron.activity.SubscribeAddActivity;
import cn.seldato.tron.adapter.SubscribesAdapter;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.callback.RssCallback;
import cn.seldato.tron.callback.RssCallbackable;
import cn.seldato.tron.fragment.SubscriptionFragment;
import cn.seldato.tron.view.SubscribesViewHolder;

import com.pkmmte.pkrss.PkRSS;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class SubscriptionTest extends BackendTestCase {

    /**
     * Scrolls first because the RecyclerView has no view holder for an unbound position, then
     * polls until one exists. The cast assumes every cell, including the trailing add cell, is a
     * SubscribesViewHolder.
     */
    static SubscribesViewHolder cell(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        waitFor("cell " + position, () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return (SubscribesViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }

    /** Waits until the tab shows that many sources, each feed counted. */
    static SubscribesAdapter waitForSources(MainActivity main, int count) {
        // Requires the exact size, so a half-loaded list fails, and requires a "count" key on the
        // last item. count must be at least 1, because count - 1 indexes the list.
        waitFor(count + " sources", () -> {
            RecyclerView recycler = main.findViewById(R.id.recycler_view_subscribes);
            return recycler != null && recycler.getAdapter() != null
                    && ((SubscribesAdapter) recycler.getAdapter()).getListItems().size() == count
                    && ((SubscribesAdapter) recycler.getAdapter()).getListItems().get(count - 1).containsKey("count");
        });
        return (SubscribesAdapter) ((RecyclerView) main.findViewById(R.id.recycler_view_subscribes)).getAdapter();
    }

    @Test
    public void loggedOutShowsRecommendedSourcesCountedAndPaged() {
        MainActivity main = startApp(null);
        RecyclerView recycler = main.findViewById(R.id.recycler_view_subscribes);
        // Logged out, the first page holds 12 recommended sources.
        waitForSources(main, 12);
        assertEquals(3, ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount());
        SubscribesViewHolder nature = cell(recycler, 0);
        assertEquals("Nature", nature.textView.getText().toString());
        // The superscript shows the source's count as text.
        assertEquals("2", nature.textSuperScript.getText().toString());

        // Scrolling to the last cell brings the next page: the 13th recommended source.
        cell(recycler, 12);
        SubscribesAdapter adapter = waitForSources(main, 13);
        assertEquals("Nature Chemistry", adapter.getListItems().get(12).get("rssName"));
        assertEquals("2", cell(recycler, 12).textSuperScript.getText().toString());
        // Position 13 equals the list size, so this is the extra add cell after the 13 sources; it
        // shows no count.
        SubscribesViewHolder add = cell(recycler, 13);
        assertEquals("添加新订阅", add.textView.getText().toString());
        assertEquals(View.GONE, add.textSuperScript.getVisibility());

        // onRefresh empties the list at once (checked next), and the reload ends with 13 sources
        // again.
        tab(main, SubscriptionFragment.class).onRefresh();
        assertEquals(0, adapter.getListItems().size());
        waitForSources(main, 13);
    }

    @Test
    public void cellsAndMenuOpenTheirScreens() {
        MainActivity main = startApp(null);
        RecyclerView recycler = main.findViewById(R.id.recycler_view_subscribes);
        waitForSources(main, 12);
        // Cell 1 is Science; its click starts RssListActivity with the source's name, feed URL and
        // id as extras.
        cell(recycler, 1).layout.performClick();
        Intent feed = shadowOf(main).getNextStartedActivity();
        assertEquals(RssListActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("Science", feed.getStringExtra("rssName"));
        assertEquals(backend.url() + "/feeds/science.xml", feed.getStringExtra("rssUrl"));
        assertEquals("2", feed.getStringExtra("id"));

        // The second page must load before position 13, the add cell, exists.
        cell(recycler, 12);
        waitForSources(main, 13);
        cell(recycler, 13).layout.performClick();
        follow(main, SubscribeAddActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_subscribe_add);
        follow(main, SubscribeAddActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_subscribe_add_custom);
        follow(main, RssAddCustomActivity.class);
    }

    @Test
    public void loggedInShowsOwnSourcesLessTheReadArticles() throws Exception {
        // A 120-item feed, served by its own loopback server on a free port (port 0), so that one
        // source has many unread articles.
        String bigFeed = "<rss><channel><title>Big</title>"
                + "<item><title>a</title></item>".repeat(120) + "</channel></rss>";
        HttpServer big = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        big.createContext("/", exchange -> {
            byte[] body = bigFeed.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        big.start();
        try {
            ActivityController<MainActivity> controller = startAppController("demo-token");
            MainActivity main = controller.get();
            // The logged-in account has 3 sources of its own, and Nature starts with a count of 2.
            SubscribesAdapter adapter = waitForSources(main, 3);
            assertEquals("Nature", adapter.getListItems().get(0).get("rssName"));
            assertEquals(2, adapter.getListItems().get(0).get("count"));

            String bigUrl = "http://127.0.0.1:" + big.getAddress().getPort() + "/big.xml";
            // Subscribes the account to the big feed through the API, so the next reload lists 4
            // sources.
            call(handler -> SeldaToApi.addUserCustomSubscribe(app.getUserInfo(), "Big", bigUrl, handler));

            RecyclerView recycler = main.findViewById(R.id.recycler_view_subscribes);
            cell(recycler, 0).layout.performClick();
            RssListActivity nature = follow(main, RssListActivity.class);
            ListView list = nature.findViewById(R.id.list_rss_items);
            waitFor("articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
            // Opening Nature's first article marks it read, which the count checked after the
            // reload reflects.
            list.performItemClick(list.getChildAt(0), 0, 0);
            nature.finish();
            // Pausing and resuming MainActivity brings the reload. Nature then drops from 2 to 1,
            // and the 120-article feed shows the string "•••" in place of a number.
            controller.pause().resume();
            adapter = waitForSources(main, 4);
            assertEquals(1, adapter.getListItems().get(0).get("count"));
            assertEquals("•••", adapter.getListItems().get(3).get("count"));
        } finally {
            // Stopped in finally so the port closes even when an assertion fails.
            big.stop(0);
        }
    }

    @Test
    public void aRefusedListLetsTheNextRefreshThrough() throws Exception {
        MainActivity main = startApp("demo-token");
        waitForSources(main, 3);
        // Invalidates the token while keeping the user info, so the next refresh is refused with a
        // dialog asking the user to log in first.
        UserInfo user = expireToken();
        tab(main, SubscriptionFragment.class).onRefresh();
        expectDialog("提示", "请先登录.");
        // With the user restored, the next refresh must load the 3 sources again; the refusal must
        // not block later refreshes.
        app.setUserInfo(user);
        tab(main, SubscriptionFragment.class).onRefresh();
        waitForSources(main, 3);
    }

    @Test
    public void rssCallbackHandsOnUrlAndCount() {
        String url = backend.url() + "/feeds/cell.xml";
        AtomicReference<String> told = new AtomicReference<>();
        // Records the tag and count that RssCallback passes on.
        RssCallbackable callbackable = (tag, num) -> told.set(tag + " " + num);
        // The load is asynchronous, so the test polls for the callback.
        PkRSS.with(app).load(url).callback(new RssCallback(url, callbackable)).async();
        waitFor("the callback", () -> told.get() != null);
        // The tag is the URL given to RssCallback, and the count for this feed is 4.
        assertEquals(url + " 4", told.get());
    }
}
