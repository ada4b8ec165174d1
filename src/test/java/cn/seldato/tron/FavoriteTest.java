/*
 * Drives the favourites tab of the main screen against the backend started for each test. It
 * checks that saved items load only for a logged-in user, filter by the type radio buttons,
 * search, open their articles, page ten at a time behind a footer, and reload on pull to refresh.
 * The private helpers read the tab's list, footer and refresh layout from MainActivity's views, so
 * each test can wait through waitFor until the row count it expects shows up. saveItems adds rows
 * on the server through the same API call the detail screens use, so a later load sees them.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.RssDetailActivity;
import cn.seldato.tron.activity.SearchResultDetailActivity;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FavoriteTest extends BackendTestCase {

    /**
     * Captured when the test instance is built, before the test body runs, so restoreZone can undo
     * the setDefault calls that pin the displayed times.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static ListView list(MainActivity main) {
        return main.findViewById(R.id.list_favorite_result);
    }

    /**
     * Counts data rows only, because the adapter count includes the paging footer: ten items plus
     * a footer give 11 - 1 = 10. A list that has no adapter yet counts as 0 instead of throwing.
     */
    private static int rows(MainActivity main) {
        ListView list = list(main);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Builds a fresh row view from the adapter for that position, so it reads the adapter's data
     * even for rows that are not on screen.
     */
    private static String cell(MainActivity main, int position, int id) {
        return ((TextView) list(main).getAdapter().getView(position, null, list(main)).findViewById(id)).getText().toString();
    }

    /**
     * Picks the type by the radio group's child index. The tests use index 0 for all items and
     * indexes 1 and 2 for two narrower types, as the row counts they expect show.
     */
    private static void type(MainActivity main, int index) {
        ((RadioButton) ((RadioGroup) main.findViewById(R.id.radio_favorite_types)).getChildAt(index)).performClick();
    }

    private static SwipeRefreshLayout pull(MainActivity main) {
        return main.findViewById(R.id.layout_favorite_refresh);
    }

    private static void waitForRows(MainActivity main, int count) {
        waitFor(count + " favourites", () -> rows(main) == count);
    }

    /** Saves items the way the detail screens do, through addUserItem. */
    private void saveItems(int count, int fromType) throws Exception {
        // Each save gets its own url from fromType and i, so fromType 1 and i 3 end in /saved/1/3,
        // and no two items in one run share a url.
        for (int i = 0; i < count; i++) {
            JSONObject item = new JSONObject().put("title", "Saved paper " + i).put("author", "K. Tanaka")
                    .put("url", "https://papers.example/saved/" + fromType + "/" + i).put("source", "Pubmed").put("from_type", fromType);
            // The item travels as Base64 of its UTF-8 JSON. call idles the main looper until the
            // reply arrives, so the saves finish one after another and all are stored before the
            // next step.
            String data = Base64.encodeToString(item.toString().getBytes("UTF-8"), Base64.DEFAULT);
            call(handler -> SeldaToApi.addUserItem(app.getUserInfo(), data, handler));
        }
    }

    @Test
    public void loggedOutNothingLoads() {
        MainActivity main = startApp(null);
        showTab(main, R.id.radio_tab_favorite);
        // A condition that is already true still idles the main looper once. Any queued load runs
        // before the check that no adapter was ever set.
        waitFor("a while", () -> true);
        assertNull(list(main).getAdapter());
    }

    @Test
    public void savedItemsFilteredSearchedAndOpened() {
        // Pins the zone so that the formatted update time in the cell is the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        MainActivity main = startApp("demo-token");
        showTab(main, R.id.radio_tab_favorite);
        waitForRows(main, 2);
        assertEquals("Deep learning for protein structure", cell(main, 0, R.id.cell_text_favorite_title));
        assertEquals("12-04 16:13", cell(main, 0, R.id.cell_text_favorite_update_at));
        assertEquals("百度学术", cell(main, 0, R.id.cell_text_favorite_source));

        type(main, 1);
        waitForRows(main, 1);
        assertEquals("CRISPR screens in primary human T cells", cell(main, 0, R.id.cell_text_favorite_title));
        type(main, 2);
        // The title check keeps this wait from passing on the single type-1 row that is still
        // shown while the new type loads.
        waitFor("plug-in items", () -> rows(main) == 1 && cell(main, 0, R.id.cell_text_favorite_title).startsWith("Deep"));
        type(main, 0);
        waitForRows(main, 2);

        SearchView box = main.findViewById(R.id.search_view_favorite);
        box.setQuery("crispr", true);
        waitForRows(main, 1);
        // Clearing the query without submitting brings back both rows. The extra idle then checks
        // that the count holds once queued work has run.
        box.setQuery("", false);
        waitForRows(main, 2);
        waitFor("a while", () -> true);
        assertEquals(2, rows(main));

        list(main).performItemClick(null, 1, 1);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(RssDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://journals.example/nature/articles/9", article.getStringExtra("rssLink"));
        assertEquals("Li Wei", article.getStringExtra("rssAuthor"));
        assertEquals("12-03 12:26", article.getStringExtra("rssDate"));

        // A search sent while a type loads runs once that load is back, under that type: no
        // plug-in item holds "crispr".
        type(main, 2);
        box.setQuery("crispr", true);
        // Waits on the spinner and not on the row count, since zero rows could match before the
        // search has even run.
        waitFor("the search", () -> !pull(main).isRefreshing());
        assertEquals(0, rows(main));
    }

    @Test
    public void pagesOfTenAndPullToRefreshKeepTheFilter() throws Exception {
        MainActivity main = startApp("demo-token");
        showTab(main, R.id.radio_tab_favorite);
        waitForRows(main, 2);
        // Eleven type-1 saves plus the one type-1 item already there make twelve, so the first
        // page holds ten rows and the second holds the other two.
        saveItems(11, 1);

        type(main, 1);
        waitForRows(main, 10);
        assertEquals(1, list(main).getFooterViewsCount());
        // Position 10 is the footer, and a click on it starts no activity.
        list(main).performItemClick(null, 10, 10);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Reports the visible rows reaching the footer, which loads the next page. When the server
        // has nothing more, the footer is removed.
        scrollToFooter(list(main), rows(main));
        waitForRows(main, 12);
        assertEquals(0, list(main).getFooterViewsCount());
        for (int i = 0; i < 12; i++) {
            // The filter outlasts paging: none of the twelve rows is the item of the other type
            // that starts with that title.
            assertEquals(false, cell(main, i, R.id.cell_text_favorite_title).startsWith("Deep"));
        }

        // A paper saved from a search result shows first after a pull to refresh, under the same filter.
        HashMap<String, String> paper = new HashMap<>();
        paper.put("title", "Prime editing");
        paper.put("author", "M. Garcia");
        Intent intent = new Intent().putExtra("url", "https://papers.example/prime").putExtra("searchTypeDesc", "Pubmed")
                .putExtra("JSGetAbstract", "document.title").putExtra("mapItem", paper);
        SearchResultDetailActivity detail = Robolectric.buildActivity(SearchResultDetailActivity.class, intent).setup().get();
        WebView web = detail.findViewById(R.id.web_view_search_result_detail);
        click(detail, R.id.button_search_result_save);
        // Answers the page's JavaScript call with a JSON-quoted abstract, which lets the save go
        // on to the server.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Search-and-replace editing.\"");
        waitFor("saving", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        pullToRefresh(pull(main));
        waitFor("the first page again", () -> rows(main) == 10 && cell(main, 0, R.id.cell_text_favorite_title).equals("Prime editing"));
        assertEquals("Pubmed", cell(main, 0, R.id.cell_text_favorite_source));

        // A reload that the server refuses leaves the next pull free to load.
        UserInfo user = expireToken();
        pullToRefresh(pull(main));
        // The refused reload ends in the login dialog, and expectDialog dismisses it.
        expectDialog("提示", "请先登录.");
        app.setUserInfo(user);
        pullToRefresh(pull(main));
        // The pull after a refused one must still run: the wait needs the layout enabled again and
        // its spinner stopped.
        waitFor("the reload", () -> pull(main).isEnabled() && !pull(main).isRefreshing());
    }
}
