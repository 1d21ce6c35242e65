package net.obvavik.aws;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;

/**
 * Lightweight AWS client for executing HTTP requests with AWS Signature Version 4 authentication.
 */
public final class LiteAwsClient {

  /**
   * Built once with default settings and shared by every client created without its own
   * HttpClient. HttpClient instances can be used concurrently.
   */
  private static final HttpClient SHARED_HTTP_CLIENT = HttpClient.newBuilder().build();

  private final LiteAwsConfig config;
  private final HttpClient httpClient;

  public LiteAwsClient(LiteAwsConfig config) {
    this(config, SHARED_HTTP_CLIENT);
  }

  public LiteAwsClient(LiteAwsConfig config, HttpClient httpClient) {
    this.config = Objects.requireNonNull(config, "config");
    this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
  }

  /**
   * @return The AWS configuration used by this client.
   */
  public LiteAwsConfig config() {
    return config;
  }

  /**
   * Executes a GET request for the given service and path.
   *
   * @param service The AWS service.
   * @param path    The request path.
   *
   * @return The response.
   *
   * @throws IOException if an I/O error occurs during execution.
   */
  public LiteAwsResponse get(AwsService service, String path) throws IOException {
    var req = LiteAwsRequest.newGetRequest(service, path, Parameters.empty());
    return fetch(req);
  }

  /**
   * Executes a GET request for the given service, path, and parameters.
   *
   * @param service    The AWS service.
   * @param path       The request path.
   * @param parameters The query parameters.
   *
   * @return The response.
   *
   * @throws IOException if an I/O error occurs during execution.
   */
  public LiteAwsResponse get(AwsService service, String path, Parameters parameters) throws IOException {
    var req = LiteAwsRequest.newGetRequest(service, path, parameters);
    return fetch(req);
  }

  /**
   * Executes a POST request for the given service, path, and payload.
   *
   * @param service The AWS service.
   * @param path    The request path.
   * @param payload The request payload.
   *
   * @return The response.
   *
   * @throws IOException if an I/O error occurs during execution.
   */
  public LiteAwsResponse post(AwsService service, String path, Payload payload) throws IOException {
    var req = LiteAwsRequest.newPostRequest(service, path, payload);
    return fetch(req);
  }

  /**
   * Executes a PUT request for the given service, path, and payload.
   *
   * @param service The AWS service.
   * @param path    The request path.
   * @param payload The request payload.
   *
   * @return The response.
   *
   * @throws IOException if an I/O error occurs during execution.
   */
  public LiteAwsResponse put(AwsService service, String path, Payload payload) throws IOException {
    var req = LiteAwsRequest.newPutRequest(service, path, payload);
    return fetch(req);
  }

  /**
   * Executes the given AWS request. Requests that have already been authorized are sent as-is.
   *
   * @param req The AWS request.
   *
   * @return The response.
   *
   * @throws IOException if an I/O error occurs during execution.
   */
  public LiteAwsResponse fetch(LiteAwsRequest req) throws IOException {
    var signed = req;
    // A request that already has an Authorization header is sent unchanged, so presigned or
    // pre-authorised requests are not signed twice.
    if (!req.hasAuthorization()) {
      var signer = new AwsSignatureVersion4(this.config);
      signed = signer.authorize(req);
    }
    return fetchAuthorized(signed);
  }

  private LiteAwsResponse fetchAuthorized(LiteAwsRequest req) throws IOException {
    var builder = HttpRequest.newBuilder()
        .uri(URI.create(req.toUrl()));

    for (Header h : req.headers()) {
      var name = h.name();
      // Host and Content-Length are restricted in java.net.http, and setting them throws. The
      // client derives them from the URI and body. The URI is built from host(), so the host
      // actually sent matches the request's Host value.
      if (!"Host".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
        builder.header(name, h.value());
      }
    }

    HttpRequest.BodyPublisher bodyPublisher = req.hasPayload()
        ? HttpRequest.BodyPublishers.ofByteArray(req.payload().bytes())
        : HttpRequest.BodyPublishers.noBody();

    var request = builder
        .method(req.method(), bodyPublisher)
        .build();

    try {
      // send does not throw on error status codes; they come back in the response.
      var response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
      return LiteAwsResponse.fromResponse(response);
    } catch (InterruptedException ex) {
      // Restore the interrupt flag so callers can still see it after it is wrapped in an
      // IOException.
      Thread.currentThread().interrupt();
      throw new IOException("HTTP request interrupted", ex);
    }
  }

}
