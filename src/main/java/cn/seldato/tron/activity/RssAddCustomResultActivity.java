/*
 * Displays the name and address passed in the intent. A tap on the subscribe button sends one of
 * two subscribe requests for the logged-in user. Both requests report to one handler, which shows
 * the server's msg and codemsg in a dialog when success is false. Otherwise it marks the button as
 * subscribed and disables it, so the request cannot be sent twice.
 */
package cn.seldato.tron.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldato.tron.AppContext;
import cn.seldato.tron.R;
import cn.seldato.tron.api.SeldaToApi;
import cn.seldato.tron.bean.UserInfo;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Shows the feed that RssAddCustomActivity found and subscribes the user to it: flag 0 is a new
 * feed, added as the user's own source; flag 1 is a known source, subscribed by its id.
 */
public class RssAddCustomResultActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * Kept as a field so the handler can relabel and disable it after a successful reply.
     */
    private Button mButtonSubscribe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_add_custom_result);
        mContext = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("添加自定义订阅");
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        final String rssName = intent.getStringExtra("rssName");
        final String sourceUrl = intent.getStringExtra("sourceUrl");
        // A missing flag reads as 0, which takes the custom-source path.
        final int flag = intent.getIntExtra("flag", 0);
        // Used only when flag is not 0.
        final String id = intent.getStringExtra("id");

        ((TextView) findViewById(R.id.text_custom_result_name)).setText(rssName);
        ((TextView) findViewById(R.id.text_custom_result_url)).setText(sourceUrl);

        mButtonSubscribe = (Button) findViewById(R.id.button_custom_result_subscribe);
        mButtonSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read at tap time, not when the screen opens.
                UserInfo userInfo = ((AppContext) getApplication()).getUserInfo();
                if (flag == 0) {
                    SeldaToApi.addUserCustomSubscribe(userInfo, rssName, sourceUrl, handlerSubscribe);
                } else {
                    SeldaToApi.addUserSubscribe(userInfo, id, handlerSubscribe);
                }
            }
        });
    }

    private JsonHttpResponseHandler handlerSubscribe = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                // A refused request leaves the button enabled, so the user can try again after
                // closing the dialog.
                if (!response.getBoolean("success")) {
                    new AlertDialog.Builder(mContext)
                            .setTitle(response.getString("msg"))
                            .setMessage(response.getString("codemsg"))
                            .setPositiveButton("确定", null)
                            .show();
                } else {
                    mButtonSubscribe.setText("已订阅");
                    mButtonSubscribe.setEnabled(false);
                    Toast.makeText(mContext, "订阅成功", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // A reply without the expected keys ends here: nothing is shown and the button
                // stays as it was.
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Runs after finish so that the screen leaves by sliding right.
                overridePendingTransition(R.anim.fake, R.anim.slide_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
