/*
 * Hashes a string to a lower-case hex MD5 digest.
 */
package org.aw20.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

  /**
   * The MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits.
   */
  public static String getDigest(String str) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(32);
      for (byte b : digest) {
        // %02x prints a byte as two unsigned digits, so -1 gives ff and the 16 digest bytes give
        // 32 characters.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }
}
