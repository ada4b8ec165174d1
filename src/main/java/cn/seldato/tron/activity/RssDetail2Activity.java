/*
 * Shows one page in full: a title bar with an up arrow above a WebView that loads the url extra
 * with JavaScript on. The up arrow only finishes the activity.
 */
package cn.seldato.tron.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.seldato.tron.R;

/**
 * Opens the article's own page, the "url" extra, in a WebView; links stay in it.
 */
public class RssDetail2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss_detail2);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("原文");
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.web_view_rss_detail2);
        webView.getSettings().setJavaScriptEnabled(true);
        // A WebView with no client of its own hands link taps to other apps, so setting this plain
        // client is what keeps navigation here.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
