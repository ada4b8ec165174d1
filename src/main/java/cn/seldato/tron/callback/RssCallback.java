/*
 * Passes pkrss load results on to an RssCallbackable: a successful load reports the feed URL given
 * at construction and the number of articles it loaded.
 */
package cn.seldato.tron.callback;

import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;

import java.util.List;

public class RssCallback implements Callback {
  private String mUrl;
  private RssCallbackable mCallbackable;

  public RssCallback(String url, RssCallbackable callbackable) {
    mUrl = url;
    mCallbackable = callbackable;
  }

  @Override
  public void onPreload() {
  }

  @Override
  public void onLoaded(List<Article> newArticles) {
    mCallbackable.onCallback(mUrl, newArticles.size());
  }

  @Override
  public void onLoadFailed() {
  }
}
