/*
 * Robolectric tests of the literature search, with RecordingWebView shadowing every WebView. Each
 * search opens a source page; the test plays the page finishing, takes the extraction script the
 * app ran and hands its callback a canned JSON result, then checks the list, the detail screen,
 * saving to favorites and what happens when a script is refused or its request fails. The app asks
 * the backend for each source's script, so tests wait for a recorded load before playing the page.
 * Loads sit in static fields, which clearLoads resets before each test.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.seldato.tron.activity.MainActivity;
import cn.seldato.tron.activity.SearchResultActivity;
import cn.seldato.tron.activity.SearchResultDetailActivity;
import cn.seldato.tron.api.ApiHttpClient;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.fragment.SearchResultFragment;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = RecordingWebView.class)
public class SearchTest extends BackendTestCase {

    /** What a source page's script hands back through evaluateJavascript: a JSON text, quoted. */
    static String pageResult(String total, String... items) {
        // Builds the bare JSON object first, e.g. total "2" with items a and b gives
        // {"total":"2","items":["a","b"]}.
        StringBuilder json = new StringBuilder("{\"total\":\"" + total + "\",\"items\":[");
        for (int i = 0; i < items.length; i++) json.append(i > 0 ? "," : "").append('"').append(items[i]).append('"');
        String bare = json.append("]}").toString();
        // Every quote is escaped and the whole wrapped in quotes, the form evaluateJavascript uses
        // for a JS string value; backslashes are not escaped, so items are expected to hold none.
        return "\"" + bare.replace("\"", "\\\"") + "\"";
    }

    /**
     * Each item is title, url, author, type, cite and an empty export URL, joined with |+| and
     * ending in the separator.
     */
    private static final String ITEM_1 = "Genome editing with CRISPR|+|https://papers.example/crispr|+|Li Wei|+|Journal Article|+|被引量: 12|+|";
    private static final String ITEM_2 = "Base editors|+|https://papers.example/base|+|A. Smith|+|Journal Article|+|被引量: 3|+|";
    private static final String ITEM_3 = "Prime editing|+|https://papers.example/prime|+|M. Garcia|+|Journal Article|+|被引量: 7|+|";

    @Before
    public void clearLoads() {
        // The recorder's fields are static, so without this a load from an earlier test could
        // satisfy a wait in this one.
        RecordingWebView.LOADS.clear();
        RecordingWebView.last = null;
        RecordingWebView.scripts = 0;
    }

    private static String lastLoad() {
        // Returns an empty string when nothing has loaded, so waits can compare without a null or
        // index check.
        return RecordingWebView.LOADS.isEmpty() ? "" : RecordingWebView.LOADS.get(RecordingWebView.LOADS.size() - 1);
    }

    private static void waitForLoad(String load) {
        waitFor(load, () -> lastLoad().equals(load));
    }

    /** Plays the page: it finishes loading, the app runs its script, the script hands back the result. */
    private static String play(String result) {
        // Acts on the WebView that loaded last, so it must only be called after a recorded load.
        WebView web = RecordingWebView.last;
        // On the result screen the page counts as loaded at progress 100; the section test uses
        // onPageFinished instead.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The callback is null if the app ran no script, so this also proves a script was run.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        return script;
    }

    private SearchResultActivity searchFromMain(String keyword) {
        MainActivity main = startApp(null);
        ((EditText) main.findViewById(R.id.edit_main_search)).setText(keyword);
        click(main, R.id.button_main_search);
        // The search button starts SearchResultActivity with the keyword, and follow is handed
        // that class to pick it up from the main screen.
        return follow(main, SearchResultActivity.class);
    }

    private static void clickType(SearchResultActivity search, String tag) {
        search.findViewById(R.id.layout_result_search_buttons).findViewWithTag(tag).performClick();
    }

    private static int rows(ListView list) {
        // Subtracts footer views, which the list's adapter counts along with the data rows.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static boolean refreshing(SearchResultActivity search) {
        return ((SwipeRefreshLayout) search.findViewById(R.id.layout_search_result_refresh)).isRefreshing();
    }

    @Test
    public void searchBoxLoadsEachSourceWithItsScript() {
        SearchResultActivity search = searchFromMain("crispr");
        waitForLoad("GET http://xueshu.baidu.com/s?wd=crispr&rsv_bp=0&tn=SE_baiduxueshu_c1gjeupa&rsv_spt=3&ie=utf-8"
                + "&f=8&rsv_sug2=0&sc_f_para=sc_tasktype%3D%7BfirstSimpleSearch%7D");
        // The Baidu script selects .result elements; it is fed two items.
        assertTrue(play(pageResult("2", ITEM_1, ITEM_2)).contains("querySelectorAll('.result')"));
        ListView list = search.findViewById(R.id.list_search_result);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two items give two rows; the footer kept for the next page is left out of the count.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Base editors", ((TextView) row.findViewById(R.id.cell_text_result_title)).getText().toString());
        assertEquals("A. Smith", ((TextView) row.findViewById(R.id.cell_text_result_author)).getText().toString());
        assertEquals("被引量: 3", ((TextView) row.findViewById(R.id.cell_text_result_cite)).getText().toString());

        // Position 0 is the first item, whose URL, source description and abstract script travel
        // to the detail screen as extras.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://papers.example/crispr", detail.getStringExtra("url"));
        assertEquals("百度学术", detail.getStringExtra("searchTypeDesc"));
        assertEquals("document.querySelector('.abstract').innerText", detail.getStringExtra("JSGetAbstract"));

        // Each row holds a type button tag, the start of the expected load and a fragment of that
        // source's script; cnki posts a search form, sd loads its home page and carries the
        // keyword in its script instead, the others GET a search URL.
        String[][] sources = {
                {"cnki", "POST http://epub.cnki.net/kns/brief/default_result.aspx txt_1_sel=FT$%=|&txt_1_value1=crispr&", ".GridTableContent tr"},
                {"pubmed", "GET http://www.ncbi.nlm.nih.gov/pubmed/?term=crispr", ".rslt"},
                {"wanfang", "GET http://s.wanfangdata.com.cn/Paper.aspx?f=top&q=crispr", ".record-item"},
                {"sd", "GET http://www.sciencedirect.com/", "encodeURIComponent('crispr')"},
                {"nssd", "GET http://www.nssd.org/articles/articlesearch.aspx?invokemethod=search&q=%7B%22search%22%3A%22crispr"
                        + "%22%2C%22sType%22%3A%22all%22%7D&", ".cen ul li"}};
        for (String[] source : sources) {
            clickType(search, source[0]);
            waitFor(source[0], () -> lastLoad().startsWith(source[1]));
            // Choosing a type clears the previous rows before its own page answers.
            assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
            // A "null" result ends the load, so the next type button works.
            assertTrue(play("null").contains(source[2]));
        }
    }

    @Test
    public void emptyBatchDropsTheFooterAndANewKeywordStartsAgain() {
        SearchResultActivity search = searchFromMain("crispr");
        // Waits only for some page to load; its URL is checked in the first test.
        waitFor("the page", () -> RecordingWebView.last != null);
        // A row without author or cite still counts.
        play(pageResult("2", ITEM_1, "Review of base editing|+|https://papers.example/review|+||+||+||+|"));
        ListView list = search.findViewById(R.id.list_search_result);
        // A non-empty batch keeps the footer, ready for another page.
        assertEquals(1, list.getFooterViewsCount());
        play(pageResult("0"));
        // An empty batch means no further pages: the footer goes and the adapter then counts only
        // the two rows.
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(2, list.getAdapter().getCount());

        SearchView box = search.findViewById(R.id.view_search_result);
        box.setQuery("cas9", false);
        click(search, R.id.button_result_search);
        // A new keyword clears the list at once, before its page loads.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the new search", () -> lastLoad().startsWith("GET http://xueshu.baidu.com/s?wd=cas9&"));
        play("null");
        int loads = RecordingWebView.LOADS.size();
        // An empty query starts no load, which the count taken just before proves.
        box.setQuery("", false);
        click(search, R.id.button_result_search);
        waitFor("nothing", () -> true);
        assertEquals(loads, RecordingWebView.LOADS.size());
    }

    @Test
    public void fragmentSectionFetchesItsScriptAndLoadsItsSource() {
        // Started directly for the baidu type; its own first page is ended with null so nothing is
        // pending when the fragment is added.
        Intent intent = new Intent().putExtra("searchKeyword", "crispr").putExtra("searchType", "baidu");
        ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        SearchResultActivity search = controller.get();
        waitFor("the page", () -> RecordingWebView.last != null);
        play("null");
        // Cleared so that only the fragment's loads are counted from here.
        RecordingWebView.LOADS.clear();
        LinearLayout host = new LinearLayout(search);
        host.setId(View.generateViewId());
        // A bare host layout replaces the content, so the list found under host is the fragment's
        // own.
        search.setContentView(host);
        // commitNow adds the section 2 fragment synchronously; the load checked below shows
        // section 2 searches PubMed with the activity's keyword.
        search.getSupportFragmentManager().beginTransaction().add(host.getId(), SearchResultFragment.newInstance(2)).commitNow();
        // The page loads once, when the script is in; a call sent after it has its reply after it.
        waitFor("the script and the page", () -> RecordingWebView.LOADS.size() > 0);
        // The reply to this later request for the same pd script arrives after the fragment's own,
        // so by then any load that reply caused is recorded, and the list must hold exactly one.
        call(handler -> SeldaToApi.getJSCode("pd", handler));
        assertEquals(Collections.singletonList("GET http://www.ncbi.nlm.nih.gov/pubmed/?term=crispr"), RecordingWebView.LOADS);

        WebView web = RecordingWebView.last;
        // This section runs its script on onPageFinished, not on progress changes.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.ncbi.nlm.nih.gov/pubmed/?term=crispr");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("querySelectorAll('.rslt')"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageResult("2", ITEM_1, ITEM_2));
        ListView list = host.findViewById(R.id.list_search_result);
        assertEquals(2, list.getAdapter().getCount());

        // Resumed, the section searches again, and the list shows the new results alone.
        controller.pause().resume();
        waitFor("the page again", () -> RecordingWebView.LOADS.size() > 1);
        call(handler -> SeldaToApi.getJSCode("pd", handler));
        // Exactly one new load since the first, two in all since the clear.
        assertEquals(2, RecordingWebView.LOADS.size());
        WebView again = RecordingWebView.last;
        shadowOf(again).getWebViewClient().onPageFinished(again, "http://www.ncbi.nlm.nih.gov/pubmed/?term=crispr");
        shadowOf(again).getLastEvaluatedJavascriptCallback().onReceiveValue(pageResult("1", ITEM_3));
        assertEquals(1, list.getAdapter().getCount());
    }

    private SearchResultDetailActivity openDetail(String url, String desc) {
        // The mapItem extra is the row map the result list would pass: title, author and url.
        HashMap<String, String> item = new HashMap<>();
        item.put("title", "Genome editing with CRISPR");
        item.put("author", "Li Wei");
        item.put("url", url);
        Intent intent = new Intent().putExtra("url", url).putExtra("searchTypeDesc", desc)
                .putExtra("JSGetAbstract", "document.querySelector('.abstract').innerText").putExtra("mapItem", item);
        return Robolectric.buildActivity(SearchResultDetailActivity.class, intent).setup().get();
    }

    private static int background(SearchResultDetailActivity detail) {
        // Reads which drawable resource the save button's background came from; saved and unsaved
        // states use different drawables.
        return shadowOf(((Button) detail.findViewById(R.id.button_search_result_save)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void detailSavesWithThePageAbstractAndRemoves() throws Exception {
        // Started logged in with a token, so saving reaches the backend.
        startApp("demo-token");
        // A URL whose Base64 holds a '+'.
        SearchResultDetailActivity detail = openDetail("https://papers.example/~lab/crispr", "百度学术");
        WebView web = detail.findViewById(R.id.web_view_search_result_detail);
        assertEquals("https://papers.example/~lab/crispr", shadowOf(web).getLastLoadedUrl());
        // Waits until the screen settles its saved state, which for this URL begins unsaved.
        waitFor("the saved state", () -> background(detail) == R.drawable.background_button_favorite);
        click(detail, R.id.button_search_result_save);
        // For this source the abstract is read with a jQuery selector rather than the
        // JSGetAbstract extra passed in.
        assertEquals("$(\"p.abstract.flexitem.content_hidden\").html()", shadowOf(web).getLastEvaluatedJavascript());
        // The quoted text is the JS string value; the stored abstract has the quotes taken off.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Genome editing made simple.\"");
        waitFor("saving", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.background_button_favorite_selected, background(detail));
        // Reads the first favorite back from the backend to check the stored abstract.
        JSONObject saved = call(handler -> SeldaToApi.getFavoriteList(app.getUserInfo(), 1, -1, "", handler))
                .getJSONObject("result").getJSONArray("items").getJSONObject(0);
        assertEquals("Genome editing made simple.", saved.getString("original_abstract"));

        // A new screen for the same URL starts selected, so the saved state comes from the
        // backend, not from the first screen.
        SearchResultDetailActivity again = openDetail("https://papers.example/~lab/crispr", "百度学术");
        waitFor("the saved state", () -> background(again) == R.drawable.background_button_favorite_selected);

        // The screen that saved removes the item too.
        waitForSavedItemId(detail);
        // Clicking the selected button removes the favorite, and the background returns to
        // unsaved.
        click(detail, R.id.button_search_result_save);
        waitFor("removal", () -> "成功取消了收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.background_button_favorite, background(detail));

        // An NSSD page where the abstract's selector matches nothing saves with no abstract.
        SearchResultDetailActivity nssd = openDetail("http://www.nssd.org/articles/a.aspx", "NSSD");
        waitFor("the saved state", () -> background(nssd) == R.drawable.background_button_favorite);
        click(nssd, R.id.button_search_result_save);
        shadowOf((WebView) nssd.findViewById(R.id.web_view_search_result_detail)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        waitFor("saving", () -> background(nssd) == R.drawable.background_button_favorite_selected);
    }

    @Test
    public void aScriptRefusedOrFailedEndsTheLoad() {
        // The server has no script for this type.
        Intent intent = new Intent().putExtra("searchKeyword", "crispr").putExtra("searchType", "scholar");
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        expectDialog("错误", "未知的请求: /scriptdata/comment/");
        // After the refusal, pubmed still loads normally, so the refused script did not leave the
        // screen stuck.
        clickType(search, "pubmed");
        waitForLoad("GET http://www.ncbi.nlm.nih.gov/pubmed/?term=crispr");
        play("null");

        // The script request fails on its way.
        ApiHttpClient.setApiUrl(backend.url() + "/down");
        clickType(search, "wanfang");
        ApiHttpClient.setApiUrl(backend.url() + "/rest");
        // The refresh indicator going off shows the failed request ended the load.
        waitFor("the failure", () -> !refreshing(search));
        // nssd then loads, proving the screen takes a new type after a failed script fetch.
        clickType(search, "nssd");
        waitFor("nssd", () -> lastLoad().startsWith("GET http://www.nssd.org/"));
    }

    @Test
    public void aPageIsReadOnceAndALoadRunsAlone() throws Exception {
        SearchResultActivity search = searchFromMain("crispr");
        waitFor("the page", () -> RecordingWebView.last != null);
        WebView web = RecordingWebView.last;
        // Total 25 with two items, so more pages remain and the footer stays.
        play(pageResult("25", ITEM_1, ITEM_2));
        ListView list = search.findViewById(R.id.list_search_result);
        // Progress reaches 100 again on the same page: its items are not read twice.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(1, RecordingWebView.scripts);
        assertEquals(2, rows(list));

        // The next page loads; a pull to refresh meanwhile leaves the rows, and the page adds to them.
        scrollToFooter(list, 2);
        pullToRefresh(search.findViewById(R.id.layout_search_result_refresh));
        // The refresh during that load keeps the two rows instead of clearing them.
        assertEquals(2, rows(list));
        // Ends the script still pending with null, so the next play reads only the new page.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // A page start for pn=10 lets the same WebView be read again when progress reaches 100.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://xueshu.baidu.com/s?wd=crispr&pn=10", null);
        play(pageResult("25", ITEM_3));
        // The third item is appended after the two rows.
        assertEquals(3, rows(list));

        // Emptying the box empties the list, which its parent then lays out taller.
        ((SearchView) search.findViewById(R.id.view_search_result)).setQuery("", false);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
        assertEquals(0, rows(list));
    }

    @Test
    public void detailLoggedOutNavigatesAndRewritesCnki() {
        SearchResultDetailActivity detail = openDetail("http://www.cnki.net/kcms/detail/a.aspx", "知网");
        WebView web = detail.findViewById(R.id.web_view_search_result_detail);
        assertEquals("http://kns.cnki.net/kcms/detail/a.aspx", shadowOf(web).getLastLoadedUrl());
        assertEquals("http://kns.cnki.net/kns/brief/brief.aspx ", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        click(detail, R.id.button_search_result_save);
        // Logged out, saving only shows a toast asking for login.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        click(detail, R.id.button_search_result_refresh);
        // Refresh reloads once; Next makes no goForward call on this fresh page.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        click(detail, R.id.button_search_result_next);
        assertEquals(0, shadowOf(web).getGoForwardInvocations());
        shadowOf(detail).clickMenuItem(R.id.action_show_in_browser);
        // Show in browser sends a VIEW intent with the rewritten kns.cnki.net URL, not the one
        // passed in.
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://kns.cnki.net/kcms/detail/a.aspx"), browser.getData());
        click(detail, R.id.button_search_result_prev);
        // Prev here finishes the screen.
        assertTrue(detail.isFinishing());
    }
}
