/*
 * Lets the signed-in user enter a feed URL and check it before subscribing; Save is enabled only
 * while the field has text. Save asks the server whether this user already has the feed. If so,
 * the result screen opens with the server's name, URL and id and flag 1. If not and the URL is
 * well formed, the feed is loaded with PkRSS, and its articles open the result screen with the
 * feed title, the loaded URL, flag 0 and an empty id. mLoadingUrl carries the URL from the check
 * reply to the load callback.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.EditText;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.PkRSS;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class RssAddCustomActivity extends AppCompatActivity implements com.pkmmte.pkrss.Callback {

    private Context mContext;
    /**
     * Read once in onCreate from the application object, where registration stores it.
     */
    private UserInfo mUserInfo;
    private EditText mEditTextCustomUrl;
    /**
     * Null until onCreateOptionsMenu runs; the text watcher checks this before touching the Save
     * item.
     */
    private Menu mMenu;
    /**
     * Set just before a feed load starts and read when the articles arrive.
     */
    private String mLoadingUrl;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_add_custom);

        this.mContext = this;
        //设置状态栏
        Window window = getWindow();
        // Translucent status bar
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Status bar color Android V5.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        // Takes the user as it stands at creation; later changes on the application object are not
        // seen here.
        this.mUserInfo = ((AppContext)getApplication()).getUserInfo();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("添加自定义订阅");
        actionBar.setDisplayHomeAsUpEnabled(true);

        mEditTextCustomUrl = (EditText)findViewById(R.id.edit_custom_rss_url);
        // Keeps the Save item's enabled state in line with the field on every edit.
        mEditTextCustomUrl.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // mMenu is set in onCreateOptionsMenu, which also sets the item for text
                        // restored before it. Save is enabled only for non-empty text, and
                        // whitespace counts as text.
                        if (mMenu == null) {
                            return;
                        }
                        MenuItem menuItem = mMenu.findItem(R.id.action_save_custom_rss_url);
                        menuItem.setEnabled(!mEditTextCustomUrl.getText().toString().equals(""));
                    }
                }
        );
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_save_custom_rss_url:
                // Sent as typed, with no trimming, so a URL with spaces reaches the server
                // unchanged.
                String rssUrl = mEditTextCustomUrl.getText().toString();
                // The reply goes to handlerCheckCustomRss, which decides between opening the
                // result screen and loading the feed.
                SeldaToApi.checkUserCustomRss(mUserInfo, rssUrl, handlerCheckCustomRss);
                break;

            case android.R.id.home:
                finish();
                // Closes without overriding the transition, unlike the register screen.
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept before inflating so the text watcher can reach the Save item later.
        this.mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rss_add_custom, menu);
        // Sets the first state from the current text, so an empty field starts with Save disabled.
        menu.findItem(R.id.action_save_custom_rss_url).setEnabled(!mEditTextCustomUrl.getText().toString().equals(""));
        return super.onCreateOptionsMenu(menu);

    }


    private JsonHttpResponseHandler handlerCheckCustomRss = new JsonHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Log.d("result", response.toString());
            try {
                Log.d("success:", String.valueOf(response.getBoolean("success")));

                // success false means the user has no such feed yet, so the URL is tried as a new
                // feed.
                if(!response.getBoolean("success"))
                {
                    String rssUrl = mEditTextCustomUrl.getText().toString();
                    if(URLUtil.isValidUrl(rssUrl)){
                        mLoadingUrl = rssUrl;
                        // The async load reports back to this activity through onPreload, onLoaded
                        // or onLoadFailed.
                        PkRSS.with(mContext)
                                .load(rssUrl)
                                .callback(RssAddCustomActivity.this)
                                .async();
                    }else{
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                        alertDialog.setTitle("提示")
                                .setMessage("订阅源的地址格式不正确,请重新输入.")
                                .setPositiveButton("确定", null)
                                .show();
                    }
                }else{
                    Log.d("status:","already subscribed");
                    Intent intent = new Intent(mContext,RssAddCustomResultActivity.class);
                    // get(...).toString() turns any value type into text, so a numeric id of 42 is
                    // passed as "42"; a missing key throws and is only printed.
                    String rssName = response.getJSONObject("result").get("rssName").toString();
                    String sourceUrl = response.getJSONObject("result").get("sourceUrl").toString();
                    String id = response.getJSONObject("result").get("id").toString();

                    intent.putExtra("rssName",rssName);
                    intent.putExtra("sourceUrl",sourceUrl);
                    // Flag 1 marks a feed the user already has, together with its server id; new
                    // feeds get flag 0 in onLoaded.
                    intent.putExtra("flag",1);
                    intent.putExtra("id",id);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
                }
            } catch (Exception e) {
                // Errors are only printed, so the user sees no message and stays on this screen.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
            // A failed check request shows nothing to the user.
            super.onFailure(statusCode, headers, throwable, errorResponse);
        }
    };

    @Override
    public void onPreload() {

    }

    @Override
    public void onLoaded(List<Article> newArticles) {
        // A null or empty article list counts as a feed that cannot be read and shows the dialog
        // instead.
        if(newArticles!=null && newArticles.size()>0){
            Intent intent = new Intent(mContext,RssAddCustomResultActivity.class);
            // The name comes from the title field of the PkRSS instance for this context, read
            // once the load has finished.
            String rssName = PkRSS.with(mContext).title;
            // The URL is the one that was loaded, whatever the field holds now.
            String sourceUrl = mLoadingUrl;

            intent.putExtra("rssName",rssName);
            intent.putExtra("sourceUrl",sourceUrl);
            intent.putExtra("flag",0);
            // A new feed has no server id yet, so an empty string is passed.
            intent.putExtra("id","");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.fake);
        }else{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            alertDialog.setTitle("提示")
                    .setMessage("无法解析指定订阅源的地址")
                    .setPositiveButton("确定", null)
                    .show();
        }

    }

    @Override
    public void onLoadFailed() {

    }
}
