package net.obvavik.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.obvavik.aws.stubs.AwsStandIns;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's calls, end to end against the stand-ins of stubs/.
 */
class LiteAwsClientTest {

  private static final LiteAwsConfig CONFIG = new LiteAwsConfig("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1");
  private static final LiteAwsConfig WRONG_SECRET = new LiteAwsConfig(CONFIG.key(), "wrong-secret", CONFIG.region());

  private static AwsStandIns standIns;
  private static AwsService s3;
  private static AwsService bedrockRuntime;
  private final LiteAwsClient client = new LiteAwsClient(CONFIG);

  @BeforeAll
  static void startStandIns() throws Exception {
    standIns = AwsStandIns.start(CONFIG.key(), CONFIG.secret(), "bucket");
    s3 = new BasicAwsService("s3", "localhost:" + standIns.s3Port());
    bedrockRuntime = new BasicAwsService("bedrock", "localhost:" + standIns.bedrockPort());
  }

  @AfterAll
  static void stopStandIns() throws Exception {
    standIns.close();
  }

  @Test
  void putThenGetGivesBackTheSameBytes() throws Exception {
    var bytes = "Hello, S3\n".getBytes(StandardCharsets.UTF_8);
    assertEquals(200, client.put(s3, "/bucket/put-get.txt", new Payload(bytes, "text/plain")).statusCode());

    var response = client.fetch(LiteAwsRequest.newGetRequest(s3, "/bucket/put-get.txt").signContent());
    assertEquals(200, response.statusCode());
    assertArrayEquals(bytes, response.body());
  }

  @Test
  void presignedUrlIsAcceptedUntilItsSignatureIsChanged() throws Exception {
    client.put(s3, "/bucket/presigned.txt", new Payload("shared".getBytes(StandardCharsets.UTF_8), null));
    var url = new AwsSignatureVersion4(CONFIG).presignUrl(s3, "/bucket/presigned.txt", Duration.ofMinutes(1));
    var lastDigit = url.charAt(url.length() - 1);
    var changed = url.substring(0, url.length() - 1) + (lastDigit == '0' ? '1' : '0');

    var accepted = plainGet(url);
    assertEquals(200, accepted.statusCode());
    assertEquals("shared", accepted.body());
    assertEquals(403, plainGet(changed).statusCode());
  }

  @Test
  void requestSignedWithTheWrongSecretIsRefused() throws Exception {
    var response = new LiteAwsClient(WRONG_SECRET).put(s3, "/bucket/wrong.txt", new Payload(new byte[] {1}, null));
    assertEquals(403, response.statusCode());
  }

  @Test
  void authorizedRequestIsSentAsItIs() throws Exception {
    var req = new AwsSignatureVersion4(WRONG_SECRET).authorize(LiteAwsRequest.newGetRequest(s3, "/bucket/").signContent());
    assertEquals(403, client.fetch(req).statusCode());
  }

  @Test
  void postAndGetWithParametersReachBedrockRuntime() throws Exception {
    var prompt = "{\"prompt\": \"Hello\"}";
    var post = client.post(bedrockRuntime, "/model/example-model/invoke", new Payload(prompt.getBytes(StandardCharsets.UTF_8), "application/json"));
    assertEquals(200, post.statusCode());
    assertEquals("POST /model/example-model/invoke\n" + prompt, new String(post.body(), StandardCharsets.UTF_8));

    var get = client.get(bedrockRuntime, "/foundation-models", Parameters.of("byProvider", "Example Labs"));
    assertEquals(200, get.statusCode());
    assertEquals("GET /foundation-models?byProvider=Example%20Labs\n", new String(get.body(), StandardCharsets.UTF_8));
  }

  private static HttpResponse<String> plainGet(String url) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
  }

}
