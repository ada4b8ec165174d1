/*
 * Checked exception that pairs a failure message with the exception that caused it.
 */
package aga.rssparser;

public class RSSReadException extends Exception {

  public RSSReadException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
