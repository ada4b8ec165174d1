/*
 * Stand-in for the PkRSS library (com.pkmmte.pkrss), which no registry serves. It keeps only what
 * the app calls: with(context), load(url).callback(cb).async(), get() and the title field. A load
 * fetches the feed over HTTP on its own thread, parses its RSS items and reports on the main thread.
 */
package com.pkmmte.pkrss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import aga.rssparser.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PkRSS {

    private static PkRSS singleton;

    private final Context mContext;
    private final Map<String, List<Article>> mArticles = new HashMap<>();

    /** The channel title of the feed loaded last. */
    public String title;

    private PkRSS(Context context) {
        mContext = context;
    }

    /** One instance for the application. */
    public static synchronized PkRSS with(Context context) {
        if (singleton == null || singleton.mContext != context.getApplicationContext()) {
            singleton = new PkRSS(context.getApplicationContext());
        }
        return singleton;
    }

    /** The articles of every feed loaded, by feed URL. Changed on the main thread only. */
    public Map<String, List<Article>> get() {
        return mArticles;
    }

    public Request load(String url) {
        return new Request(url);
    }

    public class Request {
        private final String mUrl;
        private Callback mCallback;

        Request(String url) {
            mUrl = url;
        }

        public Request callback(Callback callback) {
            mCallback = callback;
            return this;
        }

        public void async() {
            if (mCallback != null) {
                mCallback.onPreload();
            }
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String[] channelTitle = new String[1];
                    List<Article> parsed = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try (InputStream in = connection.getInputStream()) {
                                parsed = parse(in, channelTitle);
                            }
                        }
                        connection.disconnect();
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                    final List<Article> articles = parsed;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (articles == null) {
                                if (mCallback != null) mCallback.onLoadFailed();
                                return;
                            }
                            title = channelTitle[0];
                            mArticles.put(mUrl, articles);
                            if (mCallback != null) mCallback.onLoaded(articles);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Reads the RSS items of a document. Text that is not a feed gives the items read before it
     * stopped, often none.
     */
    static List<Article> parse(InputStream in, String[] channelTitle) throws IOException {
        List<Article> articles = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Names are compared as the feed writes them: <dc:creator> counts, <media:title> does not.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            Article article = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (tag.equals("item")) {
                        article = new Article();
                    } else if (article == null) {
                        if (tag.equals("title") && channelTitle[0] == null) channelTitle[0] = parser.nextText();
                    } else if (tag.equals("title")) {
                        article.title = parser.nextText();
                    } else if (tag.equals("author") || tag.equals("dc:creator")) {
                        article.author = parser.nextText();
                    } else if (tag.equals("description")) {
                        article.description = parser.nextText();
                    } else if (tag.equals("link")) {
                        article.source = parser.nextText().trim();
                    } else if (tag.equals("pubDate")) {
                        String date = parser.nextText().trim();
                        // Utils parses with one shared SimpleDateFormat, so one thread at a time.
                        synchronized (Utils.class) {
                            article.date = Utils.toDate(date).getTime();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    articles.add(article);
                    article = null;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return articles;
    }
}
