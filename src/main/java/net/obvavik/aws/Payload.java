package net.obvavik.aws;

import org.jspecify.annotations.Nullable;

/**
 * The body of a request.
 *
 * @param bytes     The body
 * @param mediaType The media type sent as Content-Type, if any
 */
public record Payload(byte[] bytes, @Nullable String mediaType) {

  private static final Payload EMPTY = new Payload(new byte[0], null);

  /**
   * @return The empty payload, without media type.
   */
  public static Payload empty() {
    return EMPTY;
  }

  /**
   * @return Whether there are no bytes.
   */
  public boolean isEmpty() {
    return bytes.length == 0;
  }

  /**
   * @return Whether there is a media type.
   */
  public boolean hasMediaType() {
    return mediaType != null;
  }

}
