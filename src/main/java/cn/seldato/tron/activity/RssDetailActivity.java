/*
 * Shows one RSS article inside the app and lets the user bookmark it in their server-side library
 * or share its link to WeChat. onCreate reads the article fields from the launching Intent,
 * renders them as a local HTML page in a WebView, wires the bottom buttons, then asks the server
 * whether the link is already saved. Three JSON response handlers share mIsSaved and mItemId with
 * the click listener: the check reply sets both, the save reply sets mIsSaved and re-runs the
 * check to get the id, and the delete reply clears mIsSaved. Each handler that succeeds redraws
 * the save button's icon and label, so the button follows the server's answers rather than the
 * taps.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;
import cn.seldato.tron.util.UUIDUtil;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class RssDetailActivity extends AppCompatActivity {

    private WebView mWebView;
    private Context mContext;

    /**
     * Created again on every share tap by shareToWeiXin, which is the only code that uses it.
     */
    private IWXAPI mWeiXinAPI;
    private LinearLayout mButtonSave;
    private UserInfo mUserInfo;
    /**
     * Set only by the check handler from its integer result, so it holds whatever id the server
     * last reported; deleteItem sends this value.
     */
    private String mItemId; // 用户添加到库中的文章id
    /**
     * Chooses whether a tap on the save button saves or deletes; it stays false until the check
     * reply arrives, so a tap before then saves.
     */
    private boolean mIsSaved = false;

    /**
     * Article link from the Intent; used as the share URL, the full-content page URL and the key
     * for the saved-state check.
     */
    private String mRssLink;
    /**
     * Copied from mRssLink in onCreate and sent as the URL fields of saveItem's payload.
     */
    private String mUrl = "";
    private String mTitle = "";
    private String mDate = "";
    private String mAuthor = "";
    private String mAbstract = "";
    private Map<String, Object> mMapItem;

    private final String WEIXIN_APP_KEY = "YOUR_WEIXIN_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_detail);
        mContext = this;

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        Intent intent = getIntent();
        // The launching Intent must carry extras; a missing title, author or date reaches the page
        // as the text "null" through String.valueOf below.
        String title = intent.getExtras().getString("rssTitle");
        String author = intent.getExtras().getString("rssAuthor");
        String description = intent.getExtras().getString("rssDescription");
        String rssDate = intent.getExtras().getString("rssDate");
        mRssLink = intent.getExtras().getString("rssLink");
        mTitle = title;
        mAuthor = author;
        mAbstract = description;
        mUrl = mRssLink;
        mMapItem = (Map<String, Object>) intent.getSerializableExtra("rssItem");


        mWebView = (WebView) findViewById(R.id.web_view_rss_detail);
        // The stylesheet is linked by a file URL under the assets folder, the same folder later
        // passed as the base URL.
        String CSS_STYLE = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\">";

        // Title, author and date are HTML-escaped, while the description goes in as raw markup so
        // the feed's own formatting renders; the slots fill in order with stylesheet, title,
        // author, date, description.
        String htmlStr = String.format(
                "<!DOCTYPE html><html lang=\"zh-CN\">" +
                        "<head>" +
                        "<meta charset=\"utf-8\">" +
                        "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
                        "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\">" +
                        "%s" +
                        "</head>" +
                        "<body>" +
                        "<h1>%s</h1>" +
                        "<div class=\"baseInfo\">%s | %s</div>" +
                        "</div>" +
                        "<div class=\"content\">%s</div>" +
                        "</body></html>", CSS_STYLE,
                TextUtils.htmlEncode(String.valueOf(title)),
                TextUtils.htmlEncode(String.valueOf(author)),
                TextUtils.htmlEncode(String.valueOf(rssDate)),
                description);

        // The client is installed before the page loads so that links tapped inside the article
        // open in this WebView.
        initWebView();
        // Loading the string with the asset folder as base URL lets the file-scheme stylesheet
        // link resolve from a data page.
        mWebView.loadDataWithBaseURL("file:///android_asset/", htmlStr, "text/html", "utf-8", null);

        // Assumes the theme supplies an action bar; elevation 0 removes the shadow between the bar
        // and the content.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("文章详情");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(0);

        mButtonSave = (LinearLayout) findViewById(R.id.layout_button_save_item);
        mButtonSave.setOnClickListener(bottomButtonClickListener);

        LinearLayout layout_button_share_to_friend = (LinearLayout) findViewById(R.id.layout_button_share_to_friend);
        layout_button_share_to_friend.setOnClickListener(bottomButtonClickListener);

        LinearLayout layout_button_share_to_moment = (LinearLayout) findViewById(R.id.layout_button_share_to_moment);
        layout_button_share_to_moment.setOnClickListener(bottomButtonClickListener);

        LinearLayout layout_button_full_content = (LinearLayout) findViewById(R.id.layout_button_full_content);
        // Opens the same link in RssDetail2Activity, the target the browser menu item also uses.
        layout_button_full_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RssDetail2Activity.class);
                intent.putExtra("url", mRssLink);
                startActivity(intent);
            }
        });

        // Every server call in this class (check, add, remove) takes this user info.
        mUserInfo = ((AppContext) getApplication()).getUserInfo();

        // Asynchronous; the save button shows its layout default until handlerCheckItemIsSave
        // redraws it.
        SeldaToApi.checkItemIsSave(mUserInfo, mRssLink, handlerCheckItemIsSave);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled cases still fall through to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_rss_detail_show_in_browser:
                Intent intent = new Intent(mContext, RssDetail2Activity.class);
                intent.putExtra("url", mRssLink);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true after loadUrl keeps navigation inside this WebView instead of passing the
     * link to another app.
     */
    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rss_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shared by the save button and the two share buttons, told apart by view id; the full-content
     * button has its own listener.
     */
    private View.OnClickListener bottomButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_button_save_item:
                    Log.d("click:", "save item");
                    // Toggle: with no saved copy known, the tap adds the article; otherwise it
                    // removes the item identified by mItemId.
                    if (!mIsSaved) {
                        saveItem();
                    } else {
                        deleteItem();
                    }
                    break;
                case R.id.layout_button_share_to_friend:
                    // The argument becomes the request's scene: 0 from the friend button, 1 from
                    // the moments button.
                    shareToWeiXin(0);

                    break;
                case R.id.layout_button_share_to_moment:
                    shareToWeiXin(1);
                    break;
            }
        }
    };

    /**
     * Registers the app with WeChat on each call, then either shows a dialog that the client is
     * not installed or sends a webpage message carrying mRssLink and the article title.
     */
    private void shareToWeiXin(int flag) {
        mWeiXinAPI = WXAPIFactory.createWXAPI(this, WEIXIN_APP_KEY, true);
        mWeiXinAPI.registerApp(WEIXIN_APP_KEY);

        if (!mWeiXinAPI.isWXAppInstalled()) {
            new AlertDialog.Builder(mContext)
                    .setTitle("提示")
                    .setMessage("您还未安装微信客户端")
                    .setPositiveButton("确定", null)
                    .show();
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = mRssLink;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = mTitle;
            msg.description = "";
            // The thumbnail is the app's own drawable, not an image from the article.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app);
            msg.setThumbImage(thumb);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds gives each request its own transaction string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = flag;

            mWeiXinAPI.sendReq(req);
        }
    }

    /**
     * 检查文章是否已收藏
     */
    private JsonHttpResponseHandler handlerCheckItemIsSave = new JsonHttpResponseHandler() {
        // Runs after onCreate's check and again after each successful save, and sets both mItemId
        // and mIsSaved.
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());
            try {

                Log.d("success:", String.valueOf(response.getBoolean("success")));
                // On a failed reply the server's msg and codemsg become the dialog title and text;
                // if either key is missing, getString throws, the catch below runs and no dialog
                // is shown.
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    // A positive result is the saved item's id and anything else means not saved:
                    // result 42 gives mItemId "42" and the selected icon with "取消收藏", result 0
                    // gives mItemId "0" and the plain icon with "收藏".
                    int result = response.getInt("result");
                    mItemId = String.valueOf(result);
                    mIsSaved = result > 0;

                    ImageView imageView = (ImageView) mButtonSave.findViewById(R.id.layout_button_save_item_image);
                    TextView textView = (TextView) mButtonSave.findViewById(R.id.layout_button_save_item_text);
                    if (mIsSaved) {
                        imageView.setImageResource(R.drawable.background_button_favorite_selected);
                        textView.setText("取消收藏");
                    } else {
                        imageView.setImageResource(R.drawable.background_button_favorite);
                        textView.setText("收藏");
                    }

                }
            } catch (Exception e) {
                // Any JSON error leaves mIsSaved, mItemId and the button unchanged.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    /**
     * 删除文章
     */
    private void deleteItem() {
        // Removes by the id from the last check reply, not by mRssLink.
        SeldaToApi.removeUserItem(mUserInfo, mItemId, handlerDeleteItem);
    }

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
                    // The icon and label are reset to the unsaved look so the next tap takes the
                    // save branch together with mIsSaved below.
                    ImageView imageView = (ImageView) mButtonSave.findViewById(R.id.layout_button_save_item_image);
                    TextView textView = (TextView) mButtonSave.findViewById(R.id.layout_button_save_item_text);
                    imageView.setImageResource(R.drawable.background_button_favorite);
                    textView.setText("收藏");
                    // mItemId keeps its old value; the next successful save runs the check again,
                    // which replaces it.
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
            Log.d("error", String.valueOf(errorResponse));
        }
    };

    /**
     * 添加文章
     */
    private void saveItem() {
        // Builds the add-item payload from the fields onCreate stored, encodes it and posts it
        // with handlerSaveItem as the callback.
        JSONObject jsonObject = new JSONObject();
        // One UUID is shared by the nested details object and the outer payload.
        String uuid = UUIDUtil.getRandomUUID();
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first four characters of the formatted timestamp are its year field, which fills
        // both Year and year.
        String year = simpleFormat.format(new Date()).substring(0, 4);
        String title = mTitle;
        String author = mAuthor;
        String url = mUrl;
        String abstractOrg = mAbstract;
        // Journal, and later source, are filled with the article title.
        String journal = mTitle;

        // 文献详情，以字符串形式放入 details 字段
        JSONObject detailStr = new JSONObject();
        try {
            detailStr.put("Reference Type", "Journal Article");
            detailStr.put("Title", title);
            detailStr.put("Author", author);
            detailStr.put("Journal", journal);
            detailStr.put("Year", year);
            detailStr.put("Abstract", abstractOrg);
            detailStr.put("URL", mUrl);
            detailStr.put("uuid", uuid);

            // details carries the nested object serialized to a string, not as a nested JSON
            // object.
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
            jsonObject.put("originalAbstract", abstractOrg);
            jsonObject.put("articleType", "Journal Article");
            jsonObject.put("customAbstract", "");
            jsonObject.put("source_created", simpleFormat.format(new Date()));
            jsonObject.put("source", journal);


            // The payload is UTF-8 encoded and then Base64 text before sending; an exception here
            // or in any put above is caught and no request is sent.
            String base64_item = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT);

            SeldaToApi.addUserItem(mUserInfo, base64_item, handlerSaveItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the add reply: on success it marks the article saved and starts a check to learn the
     * new item's id.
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
                    ImageView imageView = (ImageView) mButtonSave.findViewById(R.id.layout_button_save_item_image);
                    TextView textView = (TextView) mButtonSave.findViewById(R.id.layout_button_save_item_text);
                    imageView.setImageResource(R.drawable.background_button_favorite_selected);
                    textView.setText("取消收藏");
                    // mIsSaved turns true here, while mItemId changes only when the check started
                    // below replies.
                    mIsSaved = true;
                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                    // The check reply gives the new item's id, which deleteItem sends.
                    SeldaToApi.checkItemIsSave(mUserInfo, mRssLink, handlerCheckItemIsSave);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // A failed request only logs the error body; the button and mIsSaved stay unchanged.
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Log.d("error", String.valueOf(errorResponse));

        }
    };
}
