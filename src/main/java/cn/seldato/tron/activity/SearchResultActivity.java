/*
 * Shows a list of search results gathered from one of several web search sources chosen by a type
 * key, using a WebView created in code to load and read each source's own result pages. A search
 * runs refreshData, which marks a load and asks SeldaToApi for that source's scripts; mHandler
 * decrypts them into mJSGetContent, mJSNextPage and mJSGetAbstract and then calls doSearch, which
 * loads the source's result page. When that page finishes, the content script runs on it and the
 * text it yields is handed to OnlineSearchParser, whose items are appended to mItems and shown
 * through a SimpleAdapter. From KitKat on, the script's value arrives through evaluateJavascript
 * and mCallback; on older releases the script is injected as a script tag that reports through
 * alert, which onJsAlert catches. Scrolling onto the footer runs the next-page script, the new
 * page feeds its items through the same path, and mIsLoading keeps one load running at a time.
 */
package cn.seldato.tron.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.util.OnlineSearchParser;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.scottyab.aescrypt.AESCrypt;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchResultActivity extends AppCompatActivity {

    private Context mContext;
    private WebView mWebView;
    /**
     * URL of the last page handled by the pre-KitKat progress handler, the only code that updates
     * it; it starts empty, and doSearch and both result callbacks use it to tell the type "sd"
     * start page from that type's later pages.
     */
    private String mCurrentUrl = "";
    /**
     * Type key from the intent or from a type button; initJSCode, doSearch and paging all switch
     * on it, so the buttons' tags must use the same keys.
     */
    private String mSearchType;
    private String mSearchKeyword;
    private SearchView mSearchView;
    /**
     * Rows shown by the adapter; each row is a map whose title, author and cite values fill a cell
     * and whose url value is sent to the detail page.
     */
    private List<Map<String, String>> mItems;
    private ListView mListView;
    /**
     * Footer row, which sits at list position mItems.size(); it is removed when a batch comes back
     * empty or when the item count reaches the reported total.
     */
    private View mFooterView;
    private SimpleAdapter mAdapter;
    private HorizontalScrollView mScrollView;
    private LinearLayout mLayoutButtons;
    private ActionBar actionBar;
    /**
     * Set by refreshData and by paging, and cleared when a batch of results or a "null" result
     * comes back, or when no script comes. While it is set, refreshData, a refresh, a search, the
     * type buttons and paging do nothing.
     */
    private boolean mIsLoading = false;
    /** Set once the content script has run on the page in view; a page that starts clears it. */
    private boolean mPageRead = false;
    /**
     * Position of the last visible row as set in onScroll; it equals mItems.size() when the footer
     * is the last row in view.
     */
    private int lastItemIndex;
    /**
     * Total result count as text from the parser; it is compared with mItems.size() as text to
     * decide whether more pages remain, and while it is still null any count differs from it.
     */
    private String totalItemCount;
    private SwipeRefreshLayout mLayoutRefresh;
    /**
     * Script that returns the current page's result items; refreshData fetches it again for every
     * new search.
     */
    private String mJSGetContent;
    /**
     * Script that moves the page on to its next result page; it keeps its earlier value when a
     * reply has none, and before KitKat it is overwritten per type before use.
     */
    private String mJSNextPage;
    private String mJSGetAbstract;
    /**
     * Base address for the current type, either a start page or a query prefix that doSearch
     * appends the keyword to.
     */
    private String mUrl;
    private String mSearchTypeDesc;

    public String getmSearchType() {
        return mSearchType;
    }

    public void setmSearchType(String mSearchType) {
        this.mSearchType = mSearchType;
    }

    public String getmSearchKeyword() {
        return mSearchKeyword;
    }

    public void setmSearchKeyword(String mSearchKeyword) {
        this.mSearchKeyword = mSearchKeyword;
    }

    /**
     * Builds the views, reads the keyword and type from the intent and starts the first search.
     * initButtonsState runs before refreshData so that the selected type is already highlighted
     * when the load begins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        mContext = this;

        Window window = getWindow();
        //清除透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);// 需要设置这个才能设置状态栏颜色
        //设置状态颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // setStatusBarColor exists only from Lollipop, hence the version check.
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        mLayoutRefresh = (SwipeRefreshLayout)findViewById(R.id.layout_search_result_refresh);
        mLayoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Like the type buttons, a refresh is ignored while a load is running; that load
                // then ends the spinner.
                if (!mIsLoading) {
                    // The list is emptied before the reload so that the new results replace the
                    // old ones instead of extending them.
                    mItems.clear();
                    refreshData(0);
                }
            }
        });


        actionBar = getSupportActionBar();
        actionBar.setTitle("搜索结果");
        //给左上角图标的左边加上一个返回的图标
        actionBar.setDisplayHomeAsUpEnabled(true);

        mSearchView = (SearchView)findViewById(R.id.view_search_result);
        mSearchView.setFocusable(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Ignored during a load, like a refresh; a submit otherwise takes the query as the
                // keyword and restarts from an empty list.
                if (!mIsLoading) {
                    mSearchKeyword = query;
                    mItems.clear();
                    refreshData(0);
                }
                // Returning false lets SearchView run its own default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box empties the list and the keyword at once but starts no search;
                // the list is redrawn only if an adapter already exists.
                if (newText.equals("")) {
                    mItems.clear();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    mSearchKeyword = "";
                }
                return false;
            }
        });

        //将搜索框的放大镜图标置为空
        int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = (ImageView) mSearchView.findViewById(magId);
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        //添加搜索输入框提示文字
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(id);
        textView.setHintTextColor(Color.rgb(150,150,150));
        textView.setHint("可以此输入需要搜索的关键字");
        textView.setTextColor(Color.rgb(50,50,50));

        Button buttonSearch = (Button)findViewById(R.id.button_result_search);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = mSearchView.getQuery().toString();
                // An empty query does not start a search, nor does one while a load is running.
                if (!query.equals("") && !mIsLoading) {
                    mSearchKeyword = query;
                    mItems.clear();
                    refreshData(0);
                }
            }
        });

        mScrollView = (HorizontalScrollView)findViewById(R.id.scroll_view_search_types);

        Intent intent = getIntent();
        // refreshData switches on the type without a null check, so the starting intent needs a
        // searchType extra.
        mSearchKeyword = intent.getStringExtra("searchKeyword");
        mSearchType = intent.getStringExtra("searchType");

        mLayoutButtons = (LinearLayout) findViewById(R.id.layout_result_search_buttons);

        // Puts the starting keyword in the box without submitting it.
        mSearchView.setQuery(mSearchKeyword, false);

        mListView = (ListView)findViewById(R.id.list_search_result);
        mItems = new ArrayList<Map<String, String>>();
        mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_favorite_result, null);
        // Before KitKat a footer can only be added before setAdapter, and the first result batch
        // is what calls setAdapter; once added, the footer sits after all rows at position
        // mItems.size().
        mListView.addFooterView(mFooterView);
        mListView.setOnScrollListener(onScrollListener);

        final Activity activity = this;
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击底部加载视图时不跳转
                if (position >= mItems.size()) {
                    return;
                }
                // The cast needs each row to be a HashMap, which is also what lets the row go into
                // the bundle as a Serializable.
                HashMap<String, String> map = (HashMap<String, String>)mItems.get(position);
                String url = map.get("url");

                // The detail page receives the row's url, the readable source name, the abstract
                // script and the whole row.
                Intent intentWeb = new Intent(activity, SearchResultDetailActivity.class);
                intentWeb.putExtra("url", url);
                intentWeb.putExtra("searchTypeDesc", mSearchTypeDesc);
                intentWeb.putExtra("JSGetAbstract", mJSGetAbstract);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mapItem", map);
                intentWeb.putExtras(bundle);
                startActivity(intentWeb);
            }
        });

        initButtonsState();

        //第一次搜索
        refreshData(0);
    }


    /**
     * Once the window has focus the views have been measured, so the selected type button's right
     * edge can be compared with the scroll view's width. If the button ends past the visible
     * width, the strip scrolls to x equal to that width; for example, a width of 720 and a right
     * edge of 900 scroll the strip to 720, bringing the next screenful of buttons into view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (int i = 0; i < mLayoutButtons.getChildCount(); i++) {
            Button button = (Button) mLayoutButtons.getChildAt(i);
            if (button.getTag().toString().equals(mSearchType)) {
                int width = mScrollView.getMeasuredWidth();
                int pos = button.getRight();
                if (pos > width ) {
                    mScrollView.scrollTo(width, 0);
                }
            }
        }
    }

    /**
     * Highlights the button whose tag equals mSearchType and gives every button a click handler.
     * When no load is running, a click makes the button's tag the new type, repaints all buttons
     * by the same rule, empties the list and starts a fresh load, which fetches that type's
     * scripts.
     */
    private void initButtonsState() {
        for (int i = 0; i < mLayoutButtons.getChildCount(); i++) {
            Button button = (Button) mLayoutButtons.getChildAt(i);
            if (button.getTag().toString().equals(mSearchType)) {
                button.setBackgroundColor(Color.rgb(63,81,181));
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setTextColor(Color.BLACK);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is ignored during a load so that the type cannot change under a
                    // running search.
                    if (!mIsLoading) {
                        String searchType = v.getTag().toString();
                        mSearchType = searchType;
                        for (int i = 0; i < mLayoutButtons.getChildCount(); i++) {
                            Button buttonView = (Button) mLayoutButtons.getChildAt(i);
                            if (buttonView.getTag().toString().equals(mSearchType)) {
                                buttonView.setBackgroundColor(Color.rgb(63,81,181));
                                buttonView.setTextColor(Color.WHITE);
                            } else {
                                buttonView.setBackgroundColor(Color.TRANSPARENT);
                                buttonView.setTextColor(Color.BLACK);
                            }
                        }

                        mItems.clear();
                        //重新搜索
                        refreshData(0);
                    }
                }
            });
        }
    }

    /**
     * The up arrow finishes the activity; the super call still runs for every item, including the
     * up arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps the type key to a server-side script name, a readable name and a base URL, then
     * requests the scripts, whose reply goes to mHandler and from there to doSearch. Any other key
     * sends an empty script name and leaves mUrl and mSearchTypeDesc as the previous type set
     * them.
     */
    private void initJSCode() {
        String sourceType = "";
        switch (mSearchType) {
            case "baidu":
                sourceType = "bdxs";
                mSearchTypeDesc = "百度学术";
                mUrl = "http://xueshu.baidu.com/";
                break;
            case "cnki":
                sourceType = "cnki";
                mSearchTypeDesc = "知网";
                mUrl = "http://epub.cnki.net/kns/brief/default_result.aspx";
                break;
            case "pubmed":
                sourceType = "pd";
                mSearchTypeDesc = "Pubmed";
                mUrl = "http://www.ncbi.nlm.nih.gov/pubmed/?term=";
                break;
            case "wanfang":
                sourceType = "wf";
                mSearchTypeDesc = "万方";
                mUrl = "http://s.wanfangdata.com.cn/Paper.aspx?f=top&q=";
                break;
            case "sd":
                sourceType = "sd1";
                mSearchTypeDesc = "SD";
                mUrl = "http://www.sciencedirect.com/";
                break;
            case "nssd":
                sourceType = "nssd";
                mSearchTypeDesc = "NSSD";
                mUrl = "http://www.nssd.org/articles/articlesearch.aspx?";
                break;
            default:
                break;
        }
        SeldaToApi.getJSCode(sourceType, mHandler);
    }

    /**
     * Creates the WebView on the first call and reuses it afterwards, setting its options and
     * clients again on each call, then loads the current type's result page. Reading the page
     * happens in the clients set here: from KitKat on, onProgressChanged runs the content script;
     * before KitKat, customWebChromeClient injects it.
     */
    private void doSearch(int page_no) {
        if (mWebView == null) {
            mWebView = new WebView(mContext);
        }

        //使用移动端浏览器UA
        mWebView.getSettings().setUserAgentString("Mozilla/5.0 (iPad; CPU OS 9_0 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13A344 Safari/601.1");
        //支持javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 支持多窗口
        mWebView.getSettings().setSupportMultipleWindows(true);
        // 开启应用缓存
        mWebView.getSettings().setAppCacheEnabled(true);
        //设置是否开启DOM存储API权限，默认false，未开启，设置为true，WebView能够使用DOM storage API
        mWebView.getSettings().setDomStorageEnabled(true);

        // evaluateJavascript, which hands the script's value straight to mCallback, exists only
        // from KitKat; older releases go through injected script tags and alert instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setWebChromeClient(new WebChromeClient() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress can reach 100 more than once for one page; its items are read once.
                    if (progress == 100 && !mPageRead) {
                        mPageRead = true;
                        Log.e("webview", "onProgressChanged: 100");
                        mWebView.evaluateJavascript(mJSGetContent, mCallback);
                    }
                }
            });

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mPageRead = false;
                }
            });
        } else {
            mWebView.setWebChromeClient(customWebChromeClient);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //在当前WebView中加载链接
                    view.loadUrl(url);
                    return false;
                }
            });
        }

        String url = "";
        String text = "";
        String text_end = "";
        String param = "";
        // A reused WebView may still have mPageRead set from the last page; clearing it here lets
        // the content script run once the new page reaches 100.
        mPageRead = false;
        switch (mSearchType) {
            case "baidu":
                text = "sc_tasktype%3D%7BfirstSimpleSearch%7D";
                // The keyword is URL-encoded with Uri.encode, while the fixed task parameter is
                // already percent-encoded; the final URL is mUrl followed directly by param.
                param = String.format("s?wd=%s&rsv_bp=0&tn=SE_baiduxueshu_c1gjeupa&rsv_spt=3&ie=utf-8&f=8&rsv_sug2=0&sc_f_para=%s", Uri.encode(mSearchKeyword), text);
                url = String.format("%s%s", mUrl, param);

                mWebView.loadUrl(url);
                break;
            case "cnki":
                text = "FT$%=|";
                // The form body fills three %s slots in order: the selector text, the keyword as
                // typed, and a literal percent sign.
                param = String.format("txt_1_sel=%s&txt_1_value1=%s&txt_1_special1=%s&txt_extension=&expertvalue=&cjfdcode=&currentid=txt_1_value1&dbJson=coreJson&dbPrefix=SCDB&db_opt=CJFQ,CJFN,CDFD,CMFD,CPFD,IPFD,CCND,CCJD,HBRD&db_value=&hidTabChange=&hidDivIDS=&singleDB=SCDB&db_codes=&singleDBName=&againConfigJson=&false&action=scdbsearch&ua=1.11", text, mSearchKeyword, "%");
                // postUrl sends the body as a form post to mUrl; getBytes encodes it with the
                // platform's default charset.
                mWebView.postUrl(mUrl, param.getBytes());
                break;
            case "sd":
                url = mUrl;
                // Every occurrence of the text java in the content script becomes the keyword;
                // each search fetches the script again, so that text is present each time this
                // runs.
                mJSGetContent = mJSGetContent.replace("java", mSearchKeyword);
                // Until a page under mUrl has been seen, only the start page is loaded and the
                // pre-KitKat progress handler injects the script later. On a later page, the last
                // script in head is swapped for the content script plus an alert of its result.
                if (!mCurrentUrl.equals(mUrl) && !mCurrentUrl.startsWith(mUrl)) {
                    mWebView.loadUrl(url);
                } else {
                    String t = "alert(getContentData());";
                    String jsGetContent = mJSGetContent + t;

                    // The script text goes inside a double-quoted JavaScript string, so it must
                    // not hold unescaped double quotes or line breaks.
                    String sUrl = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var bbb = parent.getElementsByTagName('script'); parent.removeChild(bbb.item(bbb.length - 1));var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = " + "\"" + jsGetContent + "\"" + ";parent.appendChild(script);})()";
                    mWebView.loadUrl(sUrl);
                }
                break;
            case "nssd":
                text = "invokemethod=search&q=%7B%22search%22%3A%22";
                text_end = "%22%2C%22sType%22%3A%22all%22%7D&";
                // The keyword is URL-encoded between the percent-encoded prefix and suffix; for
                // the keyword a b, the middle part becomes a%20b.
                param = String.format("%s%s%s", text, Uri.encode(mSearchKeyword), text_end);
                url = String.format("%s%s", mUrl, param);

                mWebView.loadUrl(url);
                break;
            default:
                // Pubmed and Wanfang take the keyword, URL-encoded, straight after the query
                // prefix held in mUrl.
                url = mUrl + Uri.encode(mSearchKeyword);

                mWebView.loadUrl(url);
                break;
        }


    }

    /**
     * Starts a load unless one is already running: it sets mIsLoading, shows the spinner, hides
     * the list and requests the type's scripts. The load ends in mHandler when nothing is
     * searched, or in mCallback or onJsAlert when the page's result arrives.
     */
    private void refreshData(int page_no) {
        if (!mIsLoading) {
            mIsLoading = true;

            // Posted so that it runs after the current UI work, such as the rest of onCreate.
            mLayoutRefresh.post(new Runnable() {
                @Override
                public void run() {
                    mLayoutRefresh.setRefreshing(true);
                }
            });
            // The list stays hidden until a batch of results makes it visible again, so a failed
            // load or a "null" result leaves it hidden.
            mListView.setVisibility(View.GONE);
            initJSCode();
        }
    }

    /**
     * Receives the page script for the current source. On success, result.contents is decrypted
     * into a JSON object whose getContentData is required. nextPage and getAbstract are optional
     * and keep their previous values when absent. Any exception is only printed, and no search
     * starts. Whenever no search starts, the load ends, so the next one can run.
     */
    private JsonHttpResponseHandler mHandler = new JsonHttpResponseHandler(){
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Both failure overloads end the load the same way; one receives a JSON error body and
            // the other a text body.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            mLayoutRefresh.setRefreshing(false);
            mIsLoading = false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            mLayoutRefresh.setRefreshing(false);
            mIsLoading = false;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());
            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                // A reply with success false shows msg as the title and codemsg as the message,
                // and ends the load without a search.
                if (response.getBoolean("success") == false) {
                    mLayoutRefresh.setRefreshing(false);
                    mIsLoading = false;
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    String result = response.getJSONObject("result").getString("contents");
                    Log.d("result:", result);
                    String password = "YOUR_AES_PASSWORD";
                    String message = AESCrypt.decrypt(password, result);
                    Log.d("js crypt result:", message);
                    JSONObject jsonObject = new JSONObject(message);
                    mJSGetContent = jsonObject.getString("getContentData");
                    if (jsonObject.has("nextPage")) {
                        mJSNextPage = jsonObject.getString("nextPage");
                    }

                    if (jsonObject.has("getAbstract")) {
                        mJSGetAbstract = jsonObject.getString("getAbstract");
                    }
                    // The load stays marked as running here; the result callbacks clear the mark
                    // once the page's items arrive.
                    doSearch(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLayoutRefresh.setRefreshing(false);
                mIsLoading = false;
            }
        }
    };

    /**
     * Adds a script element to the page's head whose text is the given script followed by an alert
     * of getContentData(), so that onJsAlert receives the items. For type "sd" the alert is left
     * out and mJSGetContent is used in place of jsValue; the quoting rule from doSearch applies
     * here too.
     */
    private void injectJS(String jsValue) {
        String t = "alert(getContentData());";
        String s = jsValue + t;
        s = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = " + "\"" + s + "\"" + ";parent.appendChild(script)})()";

        if (mSearchType.equals("sd")) {
            s = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = " + "\"" + mJSGetContent + "\"" + ";parent.appendChild(script)})()";
        }

        mWebView.loadUrl(s);
    }

    //region Events
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Acts only when the footer is the last row in view. If the item count as text differs
        // from totalItemCount, the next page is requested; if they match, the footer is removed.
        // For example, 20 items with a total of "135" request another page, while 20 items with a
        // total of "20" drop the footer.
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (lastItemIndex == mItems.size()) {
                Log.d("DEBUG", "onScrollStateChanged");

                if (!String.valueOf(mItems.size()).equals(totalItemCount)) {
                    Log.d("status:", "on bottom");

                    if (!mIsLoading) {
                        mIsLoading = true;
                        // From KitKat the next-page script runs directly and its return value only
                        // clears mIsLoading; the navigation it starts begins a new page, whose
                        // start clears mPageRead so the content script reads that page's items.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebView.evaluateJavascript(mJSNextPage, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    mIsLoading = false;
                                    Log.d("items:", value);
                                }
                            });
                        } else {
                            // Before KitKat the fetched next-page script is replaced by a fixed
                            // one for each type and then injected as a script tag; the items of
                            // the page it reaches come back through customWebChromeClient and
                            // onJsAlert, which clears mIsLoading.
                            switch (mSearchType) {
                                case "baidu":
                                    mJSNextPage = "var aObjs=document.getElementsByClassName('n');var aObj=aObjs[aObjs.length-1];" +
                                            "window.location.href = aObj.href;";
                                    break;
                                case "cnki":
                                    mJSNextPage = "var aWin = document.getElementById('iframeResult').contentWindow; " +
                                            "var aObj=document.getElementById('iframeResult').contentWindow.document.getElementById('Page_next');" +
                                            "aWin.location.href = aObj.href;";
                                    break;
                                case "pubmed":
                                    int count = mItems.size();
                                    // The page number assumes 20 rows per page: 40 items give 40 /
                                    // 20 + 1 = 3, and 45 items also give 3 through integer
                                    // division.
                                    int next_page_no = (count / 20) + 1;
                                    mJSNextPage = "var e = window.jQuery.Event('keypress');e.which = 13;e.keyCode = 13;" +
                                            "window.jQuery('#pageno2').val(" + next_page_no + ");" +
                                            "window.jQuery('#pageno2').trigger(e);";
                                    break;
                                case "wanfang":
                                    mJSNextPage = "var aObjs=document.getElementsByClassName('pager');aEle=aObjs[0];aObjs=aEle.getElementsByClassName('page');" +
                                            "var aObj=aObjs[aObjs.length-1];window.location.href = aObj.href;";
                                    break;
                                case "sd":
                                    mJSNextPage = "var aObjs=document.getElementsByClassName('nextPrev');aObjs[0].click();";
                                    break;
                                case "nssd":
                                    count = mItems.size();
                                    // Here the count is 10 rows per page: 25 items give 25 / 10 +
                                    // 1 = 3.
                                    next_page_no = (count / 10) + 1;
                                    mJSNextPage = "var aObjs=document.getElementsByClassName('page')[0];var aObj=aObjs.getElementsByTagName('a');" +
                                                    "var next=aObj[aObj.length-1];" +
                                            "g_GetGotoPage('" + String.valueOf(next_page_no) + "');";
                                    break;
                            }
                            // Removes the last script element in head, then appends a new one
                            // holding mJSNextPage inside a double-quoted string.
                            String code = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var bbb = parent.getElementsByTagName('script'); parent.removeChild(bbb.item(bbb.length - 1));var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = " + "\"" + mJSNextPage + "\"" + ";parent.appendChild(script);})()";
                            mWebView.loadUrl(code);
                        }
                    }
                } else {
                    mListView.removeFooterView(mFooterView);
                }
            }
        }

        // Records the last visible position: with row 5 first and 6 rows visible, it is 5 + 6 - 1
        // = 10, which is the footer's position when mItems holds 10 rows.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //int lastItemIndex 需要为成员变量，否则值永远为零
            lastItemIndex = firstVisibleItem + visibleItemCount - 1;

        }
    };

    /**
     * Receives the content script's value from evaluateJavascript as JSON text, so an empty string
     * arrives as two quote characters. The literal null ends the load with nothing added; two
     * quote characters add nothing and leave the load running; any other value is parsed as a
     * batch of items.
     */
    private ValueCallback<String> mCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {
            String sdUrl = "http://www.sciencedirect.com/";
            //设置的webview的编码
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // On a type "sd" page other than the start page, an empty result reloads that page so
            // the script can run on it again.
            if (mCurrentUrl != null && mCurrentUrl.startsWith(sdUrl) && !mCurrentUrl.equals(sdUrl) && value.equals("\"\"")) {
                mWebView.loadUrl(mCurrentUrl);
            }
            Log.e("items:", value);
            if (value.equals("null") || value == null) {
                mLayoutRefresh.setRefreshing(false);
                mIsLoading = false;
            } else {
                if (value.equals("null") && mUrl.equals("http://www.sciencedirect.com/")) {
                    SeldaToApi.getJSCode("sd2", mHandler);
                } else if (!value.equals("\"\"")) {
                    OnlineSearchParser parser = new OnlineSearchParser(value);
                    if (parser != null) {
                        // Items are appended, so paging extends the list; new searches clear
                        // mItems before they load.
                        mItems.addAll(parser.getmItems());
                    }
                    // An empty batch leaves no further rows to page to, so the footer is removed.
                    if (parser.getmItems().size() == 0) {
                        mListView.removeFooterView(mFooterView);
                    }
                    totalItemCount = parser.getmTotal();
                    // The adapter is made once and bound to mItems itself, so later batches only
                    // need notifyDataSetChanged.
                    if (mListView.getAdapter() == null) {
                        mAdapter = new SimpleAdapter(
                                mContext,
                                mItems,
                                R.layout.list_cell_search_result,
                                new String[]{"title", "author", "cite"},
                                new int[]{R.id.cell_text_result_title, R.id.cell_text_result_author, R.id.cell_text_result_cite});
                        mListView.setAdapter(mAdapter);
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }
                    // A batch ends the load: the list shows, the spinner stops and mIsLoading is
                    // cleared.
                    mListView.setVisibility(View.VISIBLE);
                    mLayoutRefresh.setRefreshing(false);
                    mIsLoading = false;
                }


            }



        }
    };


    private boolean bTemp = false;
    /**
     * Set only before KitKat. Its onProgressChanged injects the content script once for each new
     * URL, and its onJsAlert takes the alerted text as the result where newer releases use
     * mCallback.
     */
    private WebChromeClient customWebChromeClient = new WebChromeClient() {
        // Every branch confirms the dialog so the page's alert call returns, and returning true
        // keeps WebView from showing its own dialog. The text is handled as in mCallback, except
        // that a null reply on the type "sd" start page asks for the sd2 script.
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            //回调返回值是在这里
            if (message == null) {
                result.confirm();
            } else {
                Log.d("return value:", message);
                String sdUrl = "http://www.sciencedirect.com/";
                if (mCurrentUrl != null && mCurrentUrl.startsWith(sdUrl) && !mCurrentUrl.equals(sdUrl) && message.equals("\"\"")) {
                    mWebView.loadUrl(mCurrentUrl);
                }

                // The sd2 reply reaches mHandler, which calls doSearch; doSearch then injects that
                // script into the page now loaded.
                if (message.equals("null") && mUrl.equals("http://www.sciencedirect.com/")) {
                    SeldaToApi.getJSCode("sd2", mHandler);
                    result.confirm();
                } else if (!message.equals("\"\"")){

                    Log.d("items:", message);

                    OnlineSearchParser parser = new OnlineSearchParser(message);
                    if (parser != null) {
                        mItems.addAll(parser.getmItems());
                    }
                    if (parser.getmItems().size() == 0) {
                        mListView.removeFooterView(mFooterView);
                    }
                    totalItemCount = parser.getmTotal();
                    if (mListView.getAdapter() == null) {
                        mAdapter = new SimpleAdapter(
                                mContext,
                                mItems,
                                R.layout.list_cell_search_result,
                                new String[]{"title", "author", "cite"},
                                new int[]{R.id.cell_text_result_title, R.id.cell_text_result_author, R.id.cell_text_result_cite});
                        mListView.setAdapter(mAdapter);
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mLayoutRefresh.setRefreshing(false);
                    mIsLoading = false;

                    result.confirm();
                } else {
                    result.confirm();
                }
            }



            return true;
        }

        // At 100 the load is stopped, and the page is handled only if its URL differs from
        // mCurrentUrl, so repeated 100 reports for one page do nothing. A type "sd" page other
        // than the start page needs the sd2 script, whose arrival runs doSearch; any other page
        // gets the content script through injectJS.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                //mWebView加载完毕
                mWebView.stopLoading();
                if (mCurrentUrl == null || !mCurrentUrl.equals(view.getUrl())) {
                    mCurrentUrl = view.getUrl();
                    //当前页面不是首页时，请求sd2脚本
                    if (mCurrentUrl.startsWith("http://www.sciencedirect.com/") && !mCurrentUrl.equals("http://www.sciencedirect.com/")) {
                        SeldaToApi.getJSCode("sd2", mHandler);
                    } else {
                        injectJS(mJSGetContent);
                    }
                }
            }
        }
    };
    //endregion

    final class InJavaScriptLocalObj {
        /**
         * Logs HTML passed in from page JavaScript; the annotation makes the method callable from
         * pages on API 17 and later once an instance is registered with addJavascriptInterface.
         */
        @JavascriptInterface
        public void showSource(String html) {
            Log.d("HTML", html);
        }
    }
}
