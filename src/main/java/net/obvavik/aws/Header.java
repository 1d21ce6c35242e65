package net.obvavik.aws;

/**
 * An HTTP header.
 *
 * @param name   The header name
 * @param value  The header value
 * @param signed Whether the header is part of the signature
 */
public record Header(String name, String value, boolean signed) {

  /**
   * A signed header.
   *
   * @param name  The header name
   * @param value The header value
   */
  public Header(String name, String value) {
    this(name, value, true);
  }

}
