/*
 * Exercises the RSS article list, its article screen and its full-page screen against the
 * backend's feeds and a local HTTP server. Sources are opened from the subscriptions tab through
 * SubscriptionTest's helpers and follow, and rows are read by building views from the list
 * adapter, where a grey title marks a read article. The tests cover read state kept across screen
 * instances, the unread-only filter, failed loads, two large feeds parsed at once, subscribing,
 * and saving and sharing from an article. The default time zone is pinned where dates are checked
 * and restored after each test.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.RssDetail2Activity;
import cn.seldato.tron.activity.RssDetailActivity;
import cn.seldato.tron.activity.RssListActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends BackendTestCase {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the logged-in user's first source, Nature, from the subscriptions tab. */
    private RssListActivity openNature() {
        return openSource(0);
    }

    /**
     * Logs in with the demo token, waits for three sources, clicks the cell at that index, builds
     * the list screen that the click started and waits for exactly two articles. Every source
     * opened this way must therefore hold two items, or the wait times out.
     */
    private RssListActivity openSource(int cell) {
        MainActivity main = startApp("demo-token");
        SubscriptionTest.waitForSources(main, 3);
        SubscriptionTest.cell((RecyclerView) main.findViewById(R.id.recycler_view_subscribes), cell).layout.performClick();
        RssListActivity feed = follow(main, RssListActivity.class);
        ListView list = feed.findViewById(R.id.list_rss_items);
        waitFor("articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return feed;
    }

    private static ListView list(RssListActivity feed) {
        return feed.findViewById(R.id.list_rss_items);
    }

    private static TextView row(RssListActivity feed, int position, int id) {
        ListView list = list(feed);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * Read rows differ only by the title colour rgb(170, 170, 170); any other colour counts as
     * unread.
     */
    private static boolean read(RssListActivity feed, int position) {
        return row(feed, position, R.id.cell_text_rss_title).getCurrentTextColor() == Color.rgb(170, 170, 170);
    }

    private static boolean refreshing(RssListActivity feed) {
        return ((SwipeRefreshLayout) feed.findViewById(R.id.refresh_view_rss_items)).isRefreshing();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void feedMarksReadArticlesAndKeepsThemForTheUser() {
        // Pins the zone so that the formatted pubDate in the date cell reads the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        RssListActivity feed = openNature();
        assertEquals("Single-cell atlas of human liver regeneration", row(feed, 0, R.id.cell_text_rss_title).getText().toString());
        assertEquals("12.02 08:30", row(feed, 0, R.id.cell_text_rss_date).getText().toString());
        assertEquals(false, read(feed, 0));

        list(feed).performItemClick(null, 0, 0);
        Intent detail = shadowOf(feed).getNextStartedActivity();
        assertEquals(RssDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://journals.example/nature/articles/1", detail.getStringExtra("rssLink"));
        assertEquals("Li Wei", detail.getStringExtra("rssAuthor"));
        // The click marks row 0 read with no wait, and the adapter already shows it when the row
        // is built again.
        assertTrue(read(feed, 0));
        assertEquals(false, read(feed, 1));

        // The first press switches to unread only, leaving one row and changing the label. The
        // second press brings both rows back.
        click(feed, R.id.layout_button_show_all);
        assertEquals(1, list(feed).getAdapter().getCount());
        assertEquals("显示所有", text(feed, R.id.layout_button_show_all_text));
        click(feed, R.id.layout_button_show_all);
        assertEquals(2, list(feed).getAdapter().getCount());
        assertEquals("显示未读", text(feed, R.id.layout_button_show_all_text));

        // A new instance built from the same intent still sees row 0 as read, so the read state is
        // kept outside the activity.
        RssListActivity again = Robolectric.buildActivity(RssListActivity.class, feed.getIntent()).setup().get();
        waitFor("articles", () -> list(again).getAdapter() != null && list(again).getAdapter().getCount() == 2);
        assertTrue(read(again, 0));
        assertEquals(false, read(again, 1));
        click(again, R.id.layout_button_set_all_read);
        assertTrue(read(again, 1));
        // A reload keeps the marks set before it: both rows stay grey after the spinner stops.
        click(again, R.id.layout_button_refresh);
        waitFor("the reload", () -> !refreshing(again));
        assertTrue(read(again, 0) && read(again, 1));
    }

    @Test
    public void namespacedTagsAndTheUnreadOnlyList() {
        // Opens the second source, whose feed the test title describes as using namespaced tags,
        // and checks that its link and author come through.
        RssListActivity feed = openSource(1);
        assertEquals("Mechanisms of resistance in bacterial immune systems", row(feed, 0, R.id.cell_text_rss_title).getText().toString());
        list(feed).performItemClick(null, 0, 0);
        Intent detail = shadowOf(feed).getNextStartedActivity();
        assertEquals("https://journals.example/lancet/articles/1", detail.getStringExtra("rssLink"));
        assertEquals("M. Garcia", detail.getStringExtra("rssAuthor"));

        // Unread only: the one row left is the second article.
        click(feed, R.id.layout_button_show_all);
        list(feed).performItemClick(null, 0, 0);
        assertEquals("https://journals.example/lancet/articles/2", shadowOf(feed).getNextStartedActivity().getStringExtra("rssLink"));
        // The opened row stays in the unread-only list until the next load, now drawn as read.
        assertTrue(read(feed, 0));
        // Reloaded under the filter, the list holds the unread of the new items: none.
        click(feed, R.id.layout_button_refresh);
        waitFor("the reload", () -> !refreshing(feed));
        assertEquals(0, list(feed).getAdapter().getCount());
    }

    @Test
    public void aFeedThatFailsStopsTheSpinner() {
        startApp(null);
        // The feed URL is one whose load fails, so the screen shows the failure toast instead of a
        // list.
        Intent intent = new Intent().putExtra("rssName", "Gone").putExtra("rssUrl", backend.url() + "/feeds/gone.xml")
                .putExtra("subscriptionCode", "0").putExtra("id", "0");
        RssListActivity feed = Robolectric.buildActivity(RssListActivity.class, intent).setup().get();
        waitFor("the failure", () -> "订阅源加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // Laid out, the screen loads again from its refresh button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowToast.reset();
        click(feed, R.id.layout_button_refresh);
        waitFor("the failure again", () -> "订阅源加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the second failure the spinner must be off, not left running.
        assertFalse(refreshing(feed));
    }

    /**
     * Spacing between consecutive pubDates for each feed: one minute for feed 0 and one hour for
     * feed 1, so rows with the same index hold different dates in the two lists.
     */
    private static final long[] STEPS = {60_000L, 3_600_000L};

    @Test
    public void twoFeedsLoadingAtOnceKeepTheirDates() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The feed dates are written in English with a numeric zone offset. The shown format uses
        // the default zone, UTC here, just as the list does.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat shown = new SimpleDateFormat("MM.dd HH:mm");
        // Item i of feed f is dated start + i * STEPS[f], so item 2 of feed 1 falls 7,200,000 ms,
        // two hours, after start.
        long start = 1733100000000L;
        byte[][] bodies = new byte[2][];
        for (int f = 0; f < 2; f++) {
            StringBuilder feed = new StringBuilder("<rss><channel><title>Big</title>");
            for (int i = 0; i < 2000; i++) {
                feed.append("<item><title>a").append(i).append("</title><pubDate>")
                        .append(rfc822.format(new Date(start + i * STEPS[f]))).append("</pubDate></item>");
            }
            bodies[f] = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
        }
        HttpServer feeds = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Two threads let both handlers block on the latch at once; with one thread the first
        // request would wait forever.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        feeds.setExecutor(pool);
        // Each handler counts down and then waits for the other request, so neither reply starts
        // before both feeds have been asked for.
        CountDownLatch both = new CountDownLatch(2);
        feeds.createContext("/", exchange -> {
            // Only /0.xml gets the first body; any other path gets the second.
            byte[] body = bodies[exchange.getRequestURI().getPath().equals("/0.xml") ? 0 : 1];
            both.countDown();
            try {
                both.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The two feeds arrive side by side, so the app parses them at the same time.
            exchange.sendResponseHeaders(200, body.length);
            // Writes 1 KB chunks and flushes each one, so both bodies stream over time and their
            // parsing overlaps.
            for (int at = 0; at < body.length; at += 1024) {
                exchange.getResponseBody().write(body, at, Math.min(1024, body.length - at));
                exchange.getResponseBody().flush();
            }
            exchange.close();
        });
        feeds.start();
        try {
            startApp(null);
            String base = "http://127.0.0.1:" + feeds.getAddress().getPort();
            RssListActivity[] lists = new RssListActivity[2];
            for (int f = 0; f < 2; f++) {
                Intent intent = new Intent().putExtra("rssName", "Big").putExtra("rssUrl", base + "/" + f + ".xml")
                        .putExtra("subscriptionCode", "0").putExtra("id", "0");
                lists[f] = Robolectric.buildActivity(RssListActivity.class, intent).setup().get();
            }
            for (int f = 0; f < 2; f++) {
                ListView list = list(lists[f]);
                waitFor("2000 articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2000);
                for (int i = 0; i < 2000; i++) {
                    // Each row's date must follow its own feed's step. Item 1 is start plus one
                    // minute in feed 0 but start plus one hour in feed 1, so any date from the
                    // other feed would fail here.
                    assertEquals(shown.format(new Date(start + i * STEPS[f])), ((Map<?, ?>) list.getAdapter().getItem(i)).get("rssDate"));
                }
            }
        } finally {
            // Runs even when an assertion fails, so the server and its threads never outlive the
            // test.
            feeds.stop(0);
            pool.shutdown();
        }
    }

    @Test
    public void subscribeButtonRemovesAndAddsTheSubscription() {
        RssListActivity feed = openNature();
        // The label starts as the remove label because the demo user already subscribes to this
        // source.
        assertEquals("取消订阅", text(feed, R.id.text_button_subscribe));
        click(feed, R.id.layout_button_subscribe);
        waitFor("removal", () -> text(feed, R.id.text_button_subscribe).equals("订阅"));
        // A fresh main screen shows two sources, so the removal reached the server before the
        // source is added again.
        MainActivity main = startApp("demo-token");
        SubscriptionTest.waitForSources(main, 2);
        click(feed, R.id.layout_button_subscribe);
        waitFor("subscription", () -> text(feed, R.id.text_button_subscribe).equals("取消订阅"));
    }

    @Test
    public void articleShowsItsPageSavesAndShares() throws Exception {
        RssListActivity feed = openNature();
        list(feed).performItemClick(null, 1, 1);
        RssDetailActivity article = follow(feed, RssDetailActivity.class);
        // Reads the HTML the article screen loaded with a base URL. It must link the asset
        // stylesheet and hold the title heading, the author line and the summary paragraph.
        String page = shadowOf((WebView) article.findViewById(R.id.web_view_rss_detail)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href=\"file:///android_asset/style.css\""));
        assertTrue(page.contains("<h1>A structural basis for bacterial immune systems</h1>"));
        assertTrue(page.contains("Zhang Min | "));
        assertTrue(page.contains("<p>A structural basis for bacterial immune systems: findings reported in Nature.</p>"));

        assertEquals("收藏", text(article, R.id.layout_button_save_item_text));
        click(article, R.id.layout_button_save_item);
        waitFor("saving", () -> text(article, R.id.layout_button_save_item_text).equals("取消收藏"));
        // A second screen for the same article learns the saved state from the server, not from
        // the first screen.
        RssDetailActivity again = Robolectric.buildActivity(RssDetailActivity.class, article.getIntent()).setup().get();
        waitFor("the saved state", () -> text(again, R.id.layout_button_save_item_text).equals("取消收藏"));
        // The screen that saved removes the item too.
        waitForSavedItemId(article);
        click(article, R.id.layout_button_save_item);
        waitFor("removal", () -> text(article, R.id.layout_button_save_item_text).equals("收藏"));

        // With no client app installed, both share buttons show the same notice. expectDialog
        // dismisses and resets it, so the second check sees a new dialog.
        click(article, R.id.layout_button_share_to_friend);
        expectDialog("提示", "您还未安装微信客户端");
        click(article, R.id.layout_button_share_to_moment);
        expectDialog("提示", "您还未安装微信客户端");

        // The full-content button opens the second detail screen on the article link, and the
        // browser menu item passes that same link in its url extra.
        click(article, R.id.layout_button_full_content);
        RssDetail2Activity full = follow(article, RssDetail2Activity.class);
        assertEquals("https://journals.example/nature/articles/2",
                shadowOf((WebView) full.findViewById(R.id.web_view_rss_detail2)).getLastLoadedUrl());
        shadowOf(article).clickMenuItem(R.id.action_rss_detail_show_in_browser);
        assertEquals("https://journals.example/nature/articles/2",
                shadowOf(article).getNextStartedActivity().getStringExtra("url"));
    }
}
