package net.obvavik.aws;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Immutable HTTP headers; names are matched in any case.
 */
public final class Headers implements Iterable<Header> {

  private final List<Header> headers;

  private Headers(List<Header> headers) {
    this.headers = List.copyOf(headers);
  }

  /**
   * @param headers The headers
   *
   * @return The given headers
   */
  public static Headers of(Header... headers) {
    return new Headers(List.of(headers));
  }

  /**
   * @param headers Header values by name
   *
   * @return Signed headers with the given names and values
   */
  public static Headers fromMap(Map<String, String> headers) {
    return new Headers(headers.entrySet().stream().map(e -> new Header(e.getKey(), e.getValue())).toList());
  }

  /**
   * @return A copy in which the signed header of that name is replaced, or added.
   */
  public Headers put(String name, String value) {
    return put(new Header(name, value));
  }

  /**
   * @return A copy in which the header of that name is replaced, or added.
   */
  public Headers put(Header header) {
    var others = this.headers.stream().filter(h -> !h.name().equalsIgnoreCase(header.name()));
    return new Headers(Stream.concat(others, Stream.of(header)).toList());
  }

  /**
   * @return The header of that name, or null.
   */
  public @Nullable Header get(String name) {
    return this.headers.stream().filter(h -> h.name().equalsIgnoreCase(name)).findFirst().orElse(null);
  }

  /**
   * @return The value of the header of that name, or null.
   */
  public @Nullable String getValue(String name) {
    var header = get(name);
    return header != null ? header.value() : null;
  }

  /**
   * @return The headers that are part of the signature.
   */
  public Headers signed() {
    return new Headers(this.headers.stream().filter(Header::signed).toList());
  }

  /**
   * @return The headers sorted by lower-case name.
   */
  public Headers sortByName() {
    return new Headers(this.headers.stream().sorted(Comparator.comparing(Headers::lcName)).toList());
  }

  /**
   * @return The lower-case names, in order.
   */
  public List<String> lcNames() {
    return this.headers.stream().map(Headers::lcName).toList();
  }

  /**
   * @return The canonical headers of AWS Signature Version 4: a line "name:value" for each header,
   *     with the name in lower case and the value trimmed, each line ending in a newline.
   */
  public String toCanonical() {
    return this.headers.stream().map(h -> lcName(h) + ":" + h.value().trim() + "\n").collect(Collectors.joining());
  }

  private static String lcName(Header header) {
    return header.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public Iterator<Header> iterator() {
    return this.headers.iterator();
  }

  @Override
  public String toString() {
    return this.headers.toString();
  }

}
