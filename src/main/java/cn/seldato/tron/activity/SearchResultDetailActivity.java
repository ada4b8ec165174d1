/*
 * Shows one search result's page in a WebView and lets a logged-in user add it to, or remove it
 * from, their saved items on the server. onCreate reads the url, source description, abstract
 * script and item map from the intent extras, loads the page, and asks the server whether the url
 * is already saved. The check reply sets mIsSaved and mItemId, which decide whether the save
 * button adds (saveItem) or removes (deleteItem). Saving first runs mJSGetAbstract in the page to
 * fill the item's abstract. The save and delete replies flip mIsSaved and the button background.
 */
package cn.seldato.tron.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.UUIDUtil;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchResultDetailActivity extends AppCompatActivity {


    private ActionBar actionBar;
    private WebView mWebView;
    private String mSearchTypeDesc;
    /**
     * Script run in the loaded page when saving; its result becomes the abstract. Two source
     * descriptions replace the value from the extras with a fixed jQuery selector expression.
     */
    private String mJSGetAbstract;
    /**
     * Page address. For the source loaded with a Referer header it may be rewritten to another
     * host before loading, and that rewritten value is what the check, the save and the browser
     * menu use.
     */
    private String mUrl;
    private Button mButtonSave;
    /**
     * Result fields passed in by the caller. saveItem reads title, author and abstract from it,
     * and the save click writes abstract into it first.
     */
    private HashMap<String, String> mMapItem;
    /**
     * Read once in onCreate. Null means no user is logged in, so no check runs and the save button
     * only shows a login toast.
     */
    private UserInfo mUserInfo;
    /**
     * Chooses what the save button does: false adds, true removes. It is set from the check reply
     * (result > 0) and flipped by the save and delete replies.
     */
    private boolean mIsSaved = false;

    private Context mContext;
    /**
     * Server id of the saved item, set only from the check reply's result, converted to a string.
     */
    private String mItemId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result_detail);

        mContext = this;

        // The status bar is drawn opaque in the primary colour; setStatusBarColor exists only from
        // Lollipop, hence the version check.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        actionBar = getSupportActionBar();
        actionBar.setTitle("文章详情");
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // getExtras() must not be null and these keys must be present; mSearchTypeDesc is compared
        // with equals below, so a missing searchTypeDesc throws.
        mJSGetAbstract = (String) intent.getExtras().get("JSGetAbstract");
        mUrl = intent.getExtras().getString("url");
        mSearchTypeDesc = intent.getExtras().getString("searchTypeDesc");

        mWebView = (WebView) findViewById(R.id.web_view_search_result_detail);
        // JavaScript is needed both by the pages and by evaluateJavascript when saving.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 首次就可以自适应手机屏幕
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Pages loaded from file URLs may not read other files or other origins; these setters
        // exist only from Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // The source description picks the abstract script and how the page is loaded. The checks
        // are separate ifs, so a description that matches none keeps the script from the extras.
        if (mSearchTypeDesc.equals("百度学术")) {
            mJSGetAbstract = "$(\"p.abstract.flexitem.content_hidden\").html()";
        }
        if (mSearchTypeDesc.equals("NSSD")) {
            mJSGetAbstract = "$(\"#preAbstrack\").html()";
        }
        // This source gets a Referer header, and every occurrence of the old host in the url is
        // replaced by the new host before loading. replaceAll reads the old host as a regex, where
        // each dot matches any character. A url starting with the old host is therefore loaded
        // from the new host with the same path.
        if (mSearchTypeDesc.equals("知网")) {
            // 知网添加header
            Map<String, String> additionalHttpHeaders = new HashMap<>();
            additionalHttpHeaders.put("Referer", "http://kns.cnki.net/kns/brief/brief.aspx ");
            String old_url = "http://www.cnki.net";
            String new_url = "http://kns.cnki.net";
            if (mUrl.contains(old_url)) {
                mUrl = mUrl.replaceAll(old_url, new_url);
            }
            mWebView.loadUrl(mUrl, additionalHttpHeaders);

        } else {
            mWebView.loadUrl(mUrl);

        }

        // A missing extra leaves mMapItem null, and the save path then fails when it writes the
        // abstract.
        mMapItem = (HashMap<String, String>) intent.getExtras().getSerializable("mapItem");

        // 按钮
        Button button_refresh = (Button) findViewById(R.id.button_search_result_refresh);
        // All four bottom buttons share one listener that switches on the view id.
        button_refresh.setOnClickListener(bottomButtonOnClickListener);
        Button button_prev = (Button) findViewById(R.id.button_search_result_prev);
        button_prev.setOnClickListener(bottomButtonOnClickListener);
        Button button_next = (Button) findViewById(R.id.button_search_result_next);
        button_next.setOnClickListener(bottomButtonOnClickListener);
        mButtonSave = (Button) findViewById(R.id.button_search_result_save);
        mButtonSave.setOnClickListener(bottomButtonOnClickListener);

        // userInfo
        mUserInfo = ((AppContext) getApplication()).getUserInfo();
        // The saved-state check runs only for a logged-in user; otherwise mIsSaved stays false and
        // the button keeps its layout background.
        if (mUserInfo != null) {
            SeldaToApi.checkItemIsSave(mUserInfo, mUrl, handlerCheckItemIsSave);
        }

        // The WebViewClient is installed after loadUrl was issued; it keeps later link navigation
        // inside this WebView.
        initWebView();
    }

    // button的 onClickListener
    private View.OnClickListener bottomButtonOnClickListener = new View.OnClickListener() {
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.button_search_result_refresh:
                    mWebView.reload();
                    break;
                // Back with no history left closes the activity; forward with no history does
                // nothing.
                case R.id.button_search_result_prev:
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                    break;
                case R.id.button_search_result_next:
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }
                    break;
                case R.id.button_search_result_save:
                    // Not saved yet: add, after fetching an abstract where possible. Already
                    // saved: remove using mItemId.
                    if (!mIsSaved) {

                        if (mUserInfo != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            // Without evaluateJavascript the item is saved with no abstract.
                            mMapItem.put("abstract", "");
                            saveItem();
                        } else if (mUserInfo != null) {
                            // The callback runs later, so saveItem is sent only once the script's
                            // result arrives. s holds the script value encoded as JSON text.
                            mWebView.evaluateJavascript(mJSGetAbstract, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // For NSSD the text after the last "strong>" and before the
                                    // first "a style" is kept, minus its last 6 characters; a
                                    // shorter piece, such as "null", leaves nothing. Other sources
                                    // keep the decoded string, and "null" none.
                                    if (mSearchTypeDesc.equals("NSSD")) {
                                        String[] sp1 = s.split("strong>");
                                        String[] sp2 = sp1[sp1.length - 1].split("a style");
                                        // When a marker is missing, split returns the whole string
                                        // as its one piece, so only the six-character trim
                                        // applies.
                                        s = sp2[0].substring(0, Math.max(sp2[0].length() - 6, 0));
                                    } else {
                                        try {
                                            // A JSON string result is decoded, with its quotes and
                                            // escapes removed; a JSON null becomes empty. On a
                                            // parse error s is kept exactly as received.
                                            Object value = new JSONTokener(s).nextValue();
                                            s = JSONObject.NULL.equals(value) ? "" : value.toString();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Both branches end here, so the add request is sent only from
                                    // inside this callback.
                                    mMapItem.put("abstract", s);
                                    Log.e("web", "onReceiveValue: " + s);
                                    saveItem();
                                }
                            });
                        } else {
                            Toast.makeText(mContext, "请先登录", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        deleteItem();
                    }
                    break;
            }
        }
    };

    // 拦截链接
    private void initWebView() {
        // Each link the page navigates to is loaded again in this view and true is returned.
        // Navigation therefore stays here, and its history serves the prev and next buttons.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Opens the current mUrl, possibly host-rewritten, in whatever app handles
            // ACTION_VIEW; startActivity throws ActivityNotFoundException if none does.
            case R.id.action_show_in_browser:
                Uri uri = Uri.parse(mUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
        // Items handled above still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_result_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reply to the saved-state check. A false success shows the server's msg and codemsg in a
     * dialog. Otherwise result is the saved item's id, and a value above 0 means saved: 42 sets
     * mItemId to "42" and the selected background, while 0 sets the plain one.
     */
    private JsonHttpResponseHandler handlerCheckItemIsSave = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());

            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    int result = response.getInt("result");
                    mItemId = String.valueOf(result);
                    mIsSaved = result > 0;
                    if (mIsSaved) {
                        mButtonSave.setBackgroundResource(R.drawable.background_button_favorite_selected);
                    } else {
                        mButtonSave.setBackgroundResource(R.drawable.background_button_favorite);
                    }
                }
            } catch (Exception e) {
                // Missing keys or wrong types throw JSONException, which is only printed, so the
                // previous state stays.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // Failures are only logged; mIsSaved and the button keep their previous state.
            Log.d("error", String.valueOf(errorResponse));
        }
    };

    /**
     * mItemId comes from the check reply, which a successful save asks for again.
     */
    private void deleteItem() {
        SeldaToApi.removeUserItem(mUserInfo, mItemId, handlerDeleteItem);
    }

    private void saveItem() {
        JSONObject jsonObject = new JSONObject();

        // A fresh uuid is made on each call and placed both in the details object and at the top
        // level.
        String uuid = UUIDUtil.getRandomUUID();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Year is today's year, the first four characters of the formatted date, not the article's
        // publication year.
        String year = dateFormat.format(new Date()).substring(0, 4);
        String title = mMapItem.get("title");
        String author = mMapItem.get("author");
        String url = mMapItem.get("url");
        String abstr = mMapItem.get("abstract");

        // details is a separate JSON object, sent as a string field inside the main object.
        JSONObject detailStr = new JSONObject();
        try {
            detailStr.put("Reference Type", "Journal Article");
            detailStr.put("Title", title);
            detailStr.put("Author", author);
            detailStr.put("Journal", mSearchTypeDesc);
            detailStr.put("Year", year);
            detailStr.put("Abstract", abstr);
            // The URL fields take mUrl, not the map's url entry.
            detailStr.put("URL", mUrl);
            detailStr.put("uuid", uuid);

            jsonObject.put("details", detailStr.toString());
            jsonObject.put("uuid", uuid);
            jsonObject.put("title", title);
            jsonObject.put("author", author);
            jsonObject.put("type", "0");
            jsonObject.put("year", year);
            jsonObject.put("subject_code", "1");
            jsonObject.put("from_type", 1);
            jsonObject.put("url", mUrl);

            jsonObject.put("src_likes", 0);
            jsonObject.put("src_shares", 0);
            jsonObject.put("src_comments", 0);
            jsonObject.put("src_reads", 0);
            jsonObject.put("src_up", 0);
            jsonObject.put("src_down", 0);
            jsonObject.put("image", "");
            jsonObject.put("estimate", "0");
            jsonObject.put("originalAbstract", abstr);
            jsonObject.put("articleType", "Journal Article");
            jsonObject.put("customAbstract", "");
            jsonObject.put("source_created", dateFormat.format(new Date()));
            jsonObject.put("source", mSearchTypeDesc);

            // The whole object is UTF-8 encoded and then Base64 encoded with DEFAULT flags, which
            // breaks the output into lines, before addUserItem sends it.
            String base64jsonString = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT);
            SeldaToApi.addUserItem(mUserInfo, base64jsonString, handlerSaveItem);


        } catch (Exception e) {
            // Any JSON or encoding failure is only printed, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Reply to addUserItem. On success the item is marked saved locally right away, before the
     * follow-up check returns.
     */
    private JsonHttpResponseHandler handlerSaveItem = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());

            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    mButtonSave.setBackgroundResource(R.drawable.background_button_favorite_selected);
                    mIsSaved = true;
                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                    // The check reply gives the new item's id, which deleteItem sends.
                    SeldaToApi.checkItemIsSave(mUserInfo, mUrl, handlerCheckItemIsSave);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // A failed add is only logged; mIsSaved stays false, so the next tap tries to add
            // again.
            Log.d("error", String.valueOf(errorResponse));

        }
    };

    /**
     * Reply to removeUserItem. On success mIsSaved is cleared and the plain background restored,
     * so the next tap adds again; mItemId is left as it was.
     */
    private JsonHttpResponseHandler handlerDeleteItem = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());

            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    mButtonSave.setBackgroundResource(R.drawable.background_button_favorite);
                    mIsSaved = false;
                    Toast.makeText(mContext, "成功取消了收藏", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // A failed remove is only logged; the item still counts as saved locally.
            Log.d("error", String.valueOf(errorResponse));

        }
    };
}
