package net.obvavik.aws;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable query parameters.
 */
public final class Parameters implements Iterable<Parameter> {

  private static final Parameters EMPTY = new Parameters(List.of());

  private final List<Parameter> parameters;

  private Parameters(List<Parameter> parameters) {
    this.parameters = List.copyOf(parameters);
  }

  /**
   * @return No parameters.
   */
  public static Parameters empty() {
    return EMPTY;
  }

  /**
   * @return The one parameter given.
   */
  public static Parameters of(String name, String value) {
    return new Parameters(List.of(new Parameter(name, value)));
  }

  /**
   * @return The parameters with the given names and values.
   */
  public static Parameters fromMap(Map<String, String> parameters) {
    return new Parameters(parameters.entrySet().stream().map(e -> new Parameter(e.getKey(), e.getValue())).toList());
  }

  /**
   * @return Whether there are no parameters.
   */
  public boolean isEmpty() {
    return this.parameters.isEmpty();
  }

  /**
   * @return The parameters sorted by name, then value.
   */
  public Parameters canonicalize() {
    return new Parameters(this.parameters.stream()
        .sorted(Comparator.comparing(Parameter::name).thenComparing(Parameter::value)).toList());
  }

  /**
   * @return The parameters as "name=value" pairs joined by "&amp;", names and values URI-encoded.
   */
  public String toQueryString() {
    return this.parameters.stream()
        .map(p -> Utils.uriEncode(p.name(), false) + "=" + Utils.uriEncode(p.value(), false))
        .collect(Collectors.joining("&"));
  }

  @Override
  public Iterator<Parameter> iterator() {
    return this.parameters.iterator();
  }

  @Override
  public String toString() {
    return this.parameters.toString();
  }

}
