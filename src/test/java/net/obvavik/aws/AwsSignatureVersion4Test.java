package net.obvavik.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AwsSignatureVersion4Test {

  private static final LiteAwsConfig CONFIG = new LiteAwsConfig("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1");

  @Test
  void signsTheDocumentedS3Example() {
    var req = LiteAwsRequest.newGetRequest(AwsServices.newS3Bucket("examplebucket"), "/test.txt")
        .withDate(new AmzDate(Instant.parse("2013-05-24T00:00:00Z")))
        .withHeader("Range", "bytes=0-9")
        .signContent();
    var signer = new AwsSignatureVersion4(CONFIG);
    var expected = "AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
        + "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
        + "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41";
    assertEquals(expected, signer.getAuthorization(req));

    var authorization = signer.authorize(req).headers().get("authorization");
    assertEquals(expected, authorization.value());
    assertFalse(authorization.signed());
  }

  @Test
  void canonicalHeadersAreSignedLowerCaseSortedAndTrimmed() {
    var headers = Headers.of(new Header("X-Amz-Date", "  20130524T000000Z "), new Header("Host", "old"))
        .put("HOST", "examplebucket.s3.amazonaws.com")
        .put(new Header("Authorization", "not signed", false));
    assertEquals(List.of("host", "x-amz-date"), headers.signed().sortByName().lcNames());
    assertEquals("host:examplebucket.s3.amazonaws.com\nx-amz-date:20130524T000000Z\n", headers.signed().sortByName().toCanonical());
    assertEquals("not signed", headers.getValue("AUTHORIZATION"));
    assertEquals(null, headers.getValue("Range"));
  }

  @Test
  void canonicalQueryStringIsSortedAndEncoded() {
    var parameters = Parameters.fromMap(Map.of("prefix", "a b/c*~é", "X-Amz-Date", "1", "delimiter", "/"));
    assertEquals("X-Amz-Date=1&delimiter=%2F&prefix=a%20b%2Fc%2A~%C3%A9", parameters.canonicalize().toQueryString());
  }

  @Test
  void pathKeepsSlashesAndEncodesTheRest() {
    assertEquals("/test.txt", Utils.uriEncode("/test.txt", true));
    assertEquals("/a%20b/c%2B-_.~", Utils.uriEncode("/a b/c+-_.~", true));
  }

  @Test
  void datesAreUtcToTheSecond() {
    var date = new AmzDate(Instant.parse("2013-05-24T23:59:59.999Z"));
    assertEquals("20130524T235959Z", date.toString());
    assertEquals("20130524", date.dateOnly());
  }

  @Test
  void presignUrlRefusesALifeSpanThatIsNotPositive() {
    var signer = new AwsSignatureVersion4(CONFIG);
    var s3 = AwsServices.newS3Bucket("examplebucket");
    assertThrows(IllegalArgumentException.class, () -> signer.presignUrl(s3, "/test.txt", Duration.ZERO));
    assertThrows(IllegalArgumentException.class, () -> signer.presignUrl(s3, "/test.txt", Duration.ofSeconds(-1)));
  }

  @Test
  void generateSignedUrlUsesTheBucketTheConfigRegionAndTheVersionId() {
    var config = new LiteAwsConfig(CONFIG.key(), CONFIG.secret(), "eu-west-1");
    var url = LiteAwsRequest.generateSignedUrl(config, "docs", "/report.pdf", Duration.ofHours(1), "v 1");
    assertTrue(url.startsWith("https://docs.s3.eu-west-1.amazonaws.com/report.pdf?"), url);
    assertTrue(url.matches(".*[?&]X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F\\d{8}%2Feu-west-1%2Fs3%2Faws4_request&.*"), url);
    assertTrue(url.matches(".*[?&]versionId=v%201&.*X-Amz-Signature=[0-9a-f]{64}"), url);
  }

}
