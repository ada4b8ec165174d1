/*
 * Receives a tag and a count; RssCallback sends a feed URL and an article total.
 */
package cn.seldato.tron.callback;

public interface RssCallbackable {
  public void onCallback(String tag, int num);
}
