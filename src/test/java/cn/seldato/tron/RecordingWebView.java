/*
 * Robolectric shadow for WebView that appends each GET load and each POST, with its body decoded
 * as UTF-8, to a shared list, remembers the WebView that made the most recent one, and counts
 * evaluateJavascript calls. Its fields are static and shared by all WebViews, so the tests that
 * use it reset them before each run.
 */
package cn.seldato.tron;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Records every page that any WebView loads or posts to, and the WebView that did it last, and
 * counts the scripts run.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Entries read "GET url" or "POST url body", in call order.
     */
    public static final List<String> LOADS = new ArrayList<>();
    public static WebView last;
    public static int scripts;

    @RealObject
    private WebView self;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADS.add("GET " + url);
        last = self;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The parent call still runs so that the last script and its callback stay readable
        // through shadowOf.
        super.evaluateJavascript(script, callback);
        scripts++;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // The body bytes are turned into text so a test can compare the whole post, form fields
        // included, as one string.
        LOADS.add("POST " + url + " " + new String(postData, StandardCharsets.UTF_8));
        last = self;
    }
}
