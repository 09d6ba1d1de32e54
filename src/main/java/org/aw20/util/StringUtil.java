package org.aw20.util;

public class StringUtil {

  /**
   * Replaces every occurrence of each token with the replacement at the same index.
   */
  public static String tokenReplace(String str, String[] tokens, String[] replacements) {
    for (int i = 0; i < tokens.length; i++) {
      str = str.replace(tokens[i], replacements[i]);
    }
    return str;
  }

  /**
   * The trimmed string as an int, or defaultValue when it is null or not a number.
   */
  public static int toInteger(String str, int defaultValue) {
    if (str == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(str.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
