package net.obvavik.aws;

/**
 * A query parameter.
 *
 * @param name  The parameter name
 * @param value The parameter value
 */
public record Parameter(String name, String value) {
}
