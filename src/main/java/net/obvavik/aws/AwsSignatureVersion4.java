package net.obvavik.aws;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signer for AWS Signature Version 4.
 */
public final class AwsSignatureVersion4 {

  private final static Logger LOGGER = LoggerFactory.getLogger(AwsSignatureVersion4.class);

  public static final String ALGORITHM = "AWS4-HMAC-SHA256";

  private final LiteAwsConfig config;

  /**
   * @param config The AWS configuration
   */
  public AwsSignatureVersion4(LiteAwsConfig config) {
    this.config = config;
  }

  /**
   * @return The AWS configuration this signer is using for signing requests.
   */
  public LiteAwsConfig config() {
    return this.config;
  }

  /**
   * Signs the given {@link LiteAwsRequest} and returns a new {@link LiteAwsRequest} with Authorization header
   * containing the AWS Signature Version 4 signature.
   *
   * @param req The request to sign
   *
   * @return The signed request
   */
  public LiteAwsRequest authorize(LiteAwsRequest req) {
    var authorization = getAuthorization(req);
    return req.withHeader(new Header("Authorization", authorization, false));
  }

  /**
   * Generates the Authorization header value for the given {@link LiteAwsRequest}.
   *
   * @param req The request to generate the Authorization header for
   *
   * @return The Authorization header value
   */
  public String getAuthorization(LiteAwsRequest req) {
    var dateStamp = req.amzDate().dateOnly();
    var service = req.service();
    // Lowercased, sorted names joined by ";". This list and the canonical headers block must name
    // the same headers in the same order, or the signature will not match.
    var signedHeaders = String.join(";", req.headers().signed().sortByName().lcNames());

    var credentialScope = buildCredentialScope(dateStamp, service);
    var signature = computeSignature(req, signedHeaders, credentialScope, dateStamp, false);

    return ALGORITHM + " Credential=" + this.config.key() + "/" + credentialScope +
        ", SignedHeaders=" + signedHeaders +
        ", Signature=" + signature;
  }

  /**
   * Generates a presigned (signed) URL for the given service and path.
   *
   * @param service  The AWS service
   * @param path     The path (ex: /bucket/object)
   * @param lifeSpan The life span of the signed URL
   *
   * @return presigned URL
   */
  public String presignUrl(AwsService service, String path, Duration lifeSpan) {
    return presignUrl(service, path, lifeSpan, Parameters.empty());
  }

  /**
   * Generates a presigned (signed) URL for the given service and path, with additional signed parameters.
   *
   * @param service     The AWS service
   * @param path        The path (ex: /bucket/object)
   * @param lifeSpan    The life span of the signed URL
   * @param extraParams Additional query parameters to include in the signed URL
   *
   * @return presigned URL
   */
  public String presignUrl(AwsService service, String path, Duration lifeSpan, Parameters extraParams) {
    Objects.requireNonNull(service, "service");
    Objects.requireNonNull(path, "path");
    Objects.requireNonNull(lifeSpan, "lifeSpan");
    Objects.requireNonNull(extraParams, "extraParams");
    if (lifeSpan.isNegative() || lifeSpan.isZero())
      throw new IllegalArgumentException("lifeSpan must be positive");

    // One timestamp feeds both the credential scope date and X-Amz-Date, so they always agree.
    var now = new AmzDate();
    var credentialScope = buildCredentialScope(now.dateOnly(), service);

    // Build query parameters including X-Amz-* metadata and any extra params
    var params = new HashMap<String, String>();
    params.put("X-Amz-Algorithm", ALGORITHM);
    params.put("X-Amz-Credential", this.config.key() + "/" + credentialScope);
    params.put("X-Amz-Date", now.toString());
    // Expiry is in whole seconds. getSeconds drops the fraction, so 90.5 s gives "90" and any span
    // under one second gives "0".
    params.put("X-Amz-Expires", String.valueOf(lifeSpan.getSeconds()));
    params.put("X-Amz-SignedHeaders", "host");
    for (Parameter p : extraParams) {
      // These are added after the X-Amz-* entries, so an extra parameter with the same name
      // replaces that entry.
      params.put(p.name(), p.value());
    }

    // Compute canonical request (using UNSIGNED-PAYLOAD for presigned URLs)
    var headers = Headers.of(new Header("Host", service.host()));
    var req = new LiteAwsRequest(service, "GET", headers, path, Parameters.fromMap(params), Payload.empty(), now);
    var signature = getSignature(req, true);

    // The signature cannot be part of the signed query, so it is appended last. The "&" works
    // because the five X-Amz-* entries mean toUrl always adds "?".
    return req.toUrl() + "&X-Amz-Signature=" + signature;
  }

  String getSignature(LiteAwsRequest req, boolean unsignedPayload) {
    var dateStamp = req.amzDate().dateOnly();
    var service = req.service();
    var signedHeaders = String.join(";", req.headers().signed().sortByName().lcNames());
    var credentialScope = buildCredentialScope(dateStamp, service);
    return computeSignature(req, signedHeaders, credentialScope, dateStamp, unsignedPayload);
  }

  /**
   * Builds the credential scope: <date>/<region>/<service>/aws4_request
   */
  private String buildCredentialScope(String dateStamp, AwsService service) {
    // The region comes from the config, never from the service. Example:
    // "20250603/us-east-1/s3/aws4_request".
    return dateStamp + "/" + this.config.region() + "/" + service.scope() + "/aws4_request";
  }

  /**
   * Computes the AWS Signature Version 4 signature for the given request parameters and returns it as a lowercase hex string.
   */
  private String computeSignature(LiteAwsRequest req, String signedHeaders,
                                  String credentialScope, String dateStamp, boolean unsignedPayload) {
    var service = req.service();

    var canonicalRequest = buildCanonicalRequest(req, signedHeaders, unsignedPayload);
    LOGGER.debug("Canonical Request: {}", canonicalRequest);

    var stringToSign = buildStringToSign(req.amzDate(), credentialScope, canonicalRequest);
    LOGGER.debug("String-to-Sign: {}", stringToSign);

    var signingKey = getSignatureKey(this.config.secret(), dateStamp, this.config.region(), service.scope());
    return Utils.toHex(hmacSHA256(stringToSign, signingKey));
  }

  /**
   * Builds the canonical request string.
   */
  private String buildCanonicalRequest(LiteAwsRequest req, String signedHeaders, boolean unsignedPayload) {
    var method = req.method();
    var canonicalUri = toCanonicalUri(req);
    var canonicalQueryString = toCanonicalQueryString(req);
    var canonicalHeaders = toCanonicalHeaders(req);
    var payloadHash = unsignedPayload ? "UNSIGNED-PAYLOAD" : Utils.hash(req.payload().bytes());

    // Fields are joined by single newlines in this fixed order, with nothing after the payload
    // hash.
    return method + "\n" +
        canonicalUri + "\n" +
        canonicalQueryString + "\n" +
        canonicalHeaders + "\n" +
        signedHeaders + "\n" +
        payloadHash;
  }

  private static String toCanonicalUri(LiteAwsRequest req) {
    return Utils.uriEncode(req.path(), true);
  }

  private static String toCanonicalQueryString(LiteAwsRequest req) {
    return req.parameters().canonicalize().toQueryString();
  }

  private static String toCanonicalHeaders(LiteAwsRequest req) {
    return req.headers().signed().sortByName().toCanonical();
  }

  /**
   * Creates the string to sign for the given request.
   *
   * @param timestamp        The request timestamp (e.g., "20250603T220137Z")
   * @param credentialScope  The credential scope
   * @param canonicalRequest The canonical request string
   *
   * @return The string to sign
   */
  private String buildStringToSign(AmzDate timestamp, String credentialScope, String canonicalRequest) {
    var hashedCanonicalRequest = Utils.hash(canonicalRequest);
    return ALGORITHM + "\n" + timestamp + "\n" + credentialScope + "\n" + hashedCanonicalRequest;
  }

  /**
   * A new Mac is created per call because Mac instances are not thread-safe. This lets one signer
   * be used from several threads.
   */
  private static byte[] hmacSHA256(String data, byte[] key) {
    final String algorithm = "HmacSHA256";
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException ex) {
      // Every Java SE platform must support HmacSHA256, so this is not expected in practice.
      throw new UnsupportedOperationException(algorithm + " not supported", ex);
    } catch (InvalidKeyException ex) {
      throw new IllegalArgumentException("Invalid key used for " + algorithm, ex);
    }
  }

  private static byte[] getSignatureKey(String secretKey, String dateStamp, String region, String service) {
    // Each HMAC is keyed by the previous result, in the fixed order date, region, service,
    // "aws4_request". The date, region and scope must equal those in the credential scope.
    byte[] kDate = hmacSHA256(dateStamp, ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8));
    byte[] kRegion = hmacSHA256(region, kDate);
    byte[] kService = hmacSHA256(service, kRegion);
    return hmacSHA256("aws4_request", kService);
  }

}
