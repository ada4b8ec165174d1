/*
 * Static helpers for text and dates: one uppercases a string's first character, the other parses
 * RFC 822 dates with a single shared US-locale formatter.
 */
package aga.rssparser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

  private static final SimpleDateFormat RFC_822_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

  public static String capitalize(final String arg) {
    return arg == null || arg.isEmpty() ? arg : Character.toUpperCase(arg.charAt(0)) + arg.substring(1);
  }

  public static Date toDate(final String value) {
    Date date;
    try {
      date = RFC_822_FORMATTER.parse(value);
    } catch (ParseException e) {
      // Unparseable input yields the current time rather than an error.
      date = new Date();
    }
    return date;
  }

}
