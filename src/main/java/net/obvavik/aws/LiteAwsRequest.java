package net.obvavik.aws;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * An HTTP request suitable for sending to an AWS service.
 * Includes methods to generate signed requests and URLs
 * using AWS Signature Version 4.
 */
public final class LiteAwsRequest {

  /**
   * Instances are never modified; each with* method and signContent return a new request.
   */
  private final AwsService service;
  private final String method;
  private final String path;
  private final Headers headers;
  private final Parameters parameters;
  private final Payload payload;
  private final AmzDate date;

  /**
   * Uses the given headers as they are. No Host, x-amz-date or content hash is added, so the
   * caller supplies whatever the signer needs.
   */
  LiteAwsRequest(AwsService service, String method, Headers headers, String path, Parameters parameters, Payload payload, AmzDate date) {
    this.service = service;
    this.headers = headers;
    this.method = method;
    this.path = path;
    this.parameters = parameters;
    this.payload = payload;
    this.date = date;
  }

  LiteAwsRequest(AwsService service, String method, String path, Parameters parameters, Payload payload, AmzDate date) {
    this.service = service;
    this.headers = computeHeaders(service, payload, date);
    this.method = method;
    this.path = path;
    this.parameters = parameters;
    this.payload = payload;
    this.date = date;
  }

  /**
   * Constructor for an unsigned request, capturing the time of this request.
   *
   * @param service AWS service
   * @param method API method
   * @param path API path
   * @param parameters Query parameters
   * @param payload Post data
   */
  public LiteAwsRequest(AwsService service, String method, String path, Parameters parameters, Payload payload) {
    // The timestamp is taken here, not when signing, so a request held a long time before sending
    // carries an old date.
    this(Objects.requireNonNull(service, "service"),
        Objects.requireNonNull(method, "method"),
        Objects.requireNonNull(path, "path"),
        Objects.requireNonNull(parameters, "parameters"),
        Objects.requireNonNull(payload, "payload"),
        new AmzDate());
  }

  /**
   * Creates a new GET request for the specified service and path.
   *
   * @param service the AWS service.
   * @param path    the request path.
   *
   * @return a new unsigned request.
   */
  public static LiteAwsRequest newGetRequest(AwsService service, String path) {
    return new LiteAwsRequest(service, "GET", path, Parameters.empty(), Payload.empty());
  }

  /**
   * Creates a new GET request for the specified service, path, and query parameters.
   *
   * @param service    the AWS service.
   * @param path       the request path.
   * @param parameters the query parameters.
   *
   * @return a new unsigned request.
   */
  public static LiteAwsRequest newGetRequest(AwsService service, String path, Parameters parameters) {
    return new LiteAwsRequest(service, "GET", path, parameters, Payload.empty());
  }

  /**
   * Creates a new POST request for the specified service, path, and payload.
   *
   * @param service the AWS service.
   * @param path    the request path.
   * @param payload the request body.
   *
   * @return a new unsigned request.
   */
  public static LiteAwsRequest newPostRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest(service, "POST", path, Parameters.empty(), payload);
  }

  /**
   * Creates a new PUT request for the specified service, path, and payload.
   *
   * @param service the AWS service.
   * @param path    the request path.
   * @param payload the request body.
   *
   * @return a new unsigned request.
   */
  public static LiteAwsRequest newPutRequest(AwsService service, String path, Payload payload) {
    return new LiteAwsRequest(service, "PUT", path, Parameters.empty(), payload);
  }

  /**
   * Generates a presigned S3 URL for the given path and bucket using AWS Signature Version 4.
   *
   * @param config   The AWS configuration.
   * @param bucket   The S3 bucket name.
   * @param path     The S3 object path.
   * @param lifeSpan The lifespan of the signed URL.
   *
   * @return The presigned (signed) S3 URL.
   */
  public static String generateSignedUrl(LiteAwsConfig config, String bucket, String path, Duration lifeSpan) {
    return generateSignedUrl(config, bucket, path, lifeSpan, null);
  }

  /**
   * Generates a presigned S3 URL for the given path and bucket using AWS Signature Version 4.
   *
   * @param config    The AWS configuration.
   * @param bucket    The S3 bucket name.
   * @param path      The S3 object path.
   * @param lifeSpan  The lifespan of the signed URL.
   * @param versionId Optional S3 object version id.
   *
   * @return The presigned (signed) S3 URL.
   */
  public static String generateSignedUrl(LiteAwsConfig config, String bucket, String path, Duration lifeSpan, @Nullable String versionId) {
    Objects.requireNonNull(config, "config");
    Objects.requireNonNull(bucket, "bucket");

    // Both the host region and the signing region come from the config, so the host and credential
    // scope name the same region.
    var s3 = AwsServices.newS3Bucket(bucket, config.region());

    // A version id becomes a signed query parameter. Without one, only the X-Amz-* parameters are
    // signed.
    var extraParams = versionId != null ? Parameters.of("versionId", versionId) : Parameters.empty();
    return new AwsSignatureVersion4(config).presignUrl(s3, path, lifeSpan, extraParams);
  }

  /**
   * Returns the request with the specified date.
   */
  public LiteAwsRequest withDate(AmzDate date) {
    // Updates the x-amz-date header and the date field together. The signer reads the date field
    // for the scope and the headers for the canonical request, so both must agree.
    var updatedHeaders = this.headers.put("x-amz-date", date.toString());
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, date);
  }

  /**
   * Returns the request with the specified host.
   */
  public LiteAwsRequest withHost(String host) {
    return withHeader(new Header("Host", host));
  }

  /**
   * Returns the request with the specified header.
   */
  public LiteAwsRequest withHeader(String name, String value) {
    var updatedHeaders = this.headers.put(name, value);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }

  /**
   * Returns the request with the specified header.
   */
  public LiteAwsRequest withHeader(Header header) {
    var updatedHeaders = this.headers.put(header);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }

  /**
   * Returns the request with the x-amz-content-sha256 header set to the hash of the payload.
   */
  public LiteAwsRequest signContent() {
    // Needed when the headers lack the content hash, as for an empty payload or a request built
    // from given headers.
    var header = new Header("x-amz-content-sha256", Utils.hash(this.payload.bytes()));
    var updatedHeaders = this.headers.put(header);
    return new LiteAwsRequest(this.service, this.method, updatedHeaders, this.path, this.parameters, this.payload, this.date);
  }

  private static Headers computeHeaders(AwsService service, Payload payload, AmzDate date) {
    Map<String, String> headers = new HashMap<>();
    headers.put("Host", service.host());
    // An empty payload gets neither Content-Type nor x-amz-content-sha256.
    if (!payload.isEmpty()) {
      if (payload.hasMediaType()) {
        headers.put("Content-Type", payload.mediaType());
      }
      headers.put("x-amz-content-sha256", Utils.hash(payload.bytes()));
    }
    headers.put("x-amz-date", date.toString());
    return Headers.fromMap(headers);
  }

  /**
   * @return The request host.
   */
  public String host() {
    // A Host header, such as one set by withHost, overrides the service host. This is also the
    // host toUrl uses.
    return Objects.toString(this.headers.getValue("Host"), this.service.host());
  }

  /**
   * @return The HTTP method (ex: GET).
   */
  public String method() {
    return method;
  }

  public AwsService service() {
    return service;
  }

  /**
   * @return The request path.
   */
  public String path() {
    return path;
  }

  /**
   * @return the request parameters.
   */
  public Parameters parameters() {
    return parameters;
  }

  public boolean hasAuthorization() {
    // Any Authorization header, including one added with withHeader, makes fetch skip signing.
    return this.headers.get("Authorization") != null;
  }

  /**
   * @return Whether there are request parameters.
   */
  public boolean hasParameters() {
    return !parameters.isEmpty();
  }

  /**
   * @return The date of the request.
   */
  public AmzDate amzDate() {
    return date;
  }

  /**
   * @return The payload.
   */
  public Payload payload() {
    return payload;
  }

  /**
   * @return Whether there is a payload.
   */
  public boolean hasPayload() {
    return !payload.isEmpty();
  }

  /**
   * @return The headers of the request.
   */
  public Headers headers() {
    return headers;
  }

  /**
   * @return This request as an unsigned URL.
   */
  public String toUrl() {
    var url = "https://" + host() + path;
    if (hasParameters()) {
      url += "?" + parameters.toQueryString();
    }
    return url;
  }

  @Override
  public String toString() {
    return "LiteAwsRequest{" +
        "service=" + service +
        ", method='" + method + '\'' +
        ", path='" + path + '\'' +
        ", headers=" + headers +
        ", parameters=" + parameters +
        ", payload=" + payload +
        ", date=" + date +
        '}';
  }

}
