/*
 * Declares one no-argument callback, onBottom, for implementers to receive.
 */
package cn.seldato.tron.base;

public interface OnBottomListener {
  public void onBottom();
}
