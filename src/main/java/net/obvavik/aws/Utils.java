package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Encoding and hashing as AWS Signature Version 4 asks.
 */
final class Utils {

  private static final HexFormat UPPER_HEX = HexFormat.of().withUpperCase();

  private Utils() {}

  static String toHex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  /**
   * @return The lower-case hex SHA-256 of the bytes.
   */
  static String hash(byte[] bytes) {
    try {
      return toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java SE platform must support SHA-256.
      throw new UnsupportedOperationException("SHA-256 not supported", ex);
    }
  }

  static String hash(String text) {
    return hash(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Only A-Z a-z 0-9 - _ . ~ stay, and '/' when keepSlash is set; every other UTF-8 byte becomes %XX.
   */
  static String uriEncode(String text, boolean keepSlash) {
    var out = new StringBuilder();
    for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
      var c = (char) (b & 0xFF);
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
          || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) {
        out.append(c);
      } else {
        out.append('%').append(UPPER_HEX.toHexDigits(b));
      }
    }
    return out.toString();
  }

}
