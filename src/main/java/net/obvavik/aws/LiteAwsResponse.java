package net.obvavik.aws;

import java.net.http.HttpHeaders;
import java.net.http.HttpResponse;

/**
 * The response of an AWS service.
 *
 * @param statusCode The HTTP status code
 * @param headers    The response headers
 * @param body       The response body
 */
public record LiteAwsResponse(int statusCode, HttpHeaders headers, byte[] body) {

  /**
   * @param response The HTTP response
   *
   * @return The status code, headers and body of the response
   */
  public static LiteAwsResponse fromResponse(HttpResponse<byte[]> response) {
    return new LiteAwsResponse(response.statusCode(), response.headers(), response.body());
  }

}
