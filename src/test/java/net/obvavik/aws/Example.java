package net.obvavik.aws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import net.obvavik.aws.stubs.AwsStandIns;

/**
 * The example: with the stand-ins of stubs/ for AWS, puts a text into a bucket, gets it back,
 * fetches it through a presigned URL and posts a JSON prompt to Bedrock runtime.
 * Arguments: bucket, key, text.
 */
public final class Example {

  public static void main(String[] args) throws Exception {
    var bucket = args[0];
    var path = "/" + bucket + "/" + args[1];
    var config = new LiteAwsConfig("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1");
    try (var standIns = AwsStandIns.start(config.key(), config.secret(), bucket)) {
      // The services point at the stand-ins on localhost instead of amazonaws.com.
      var s3 = new BasicAwsService("s3", "localhost:" + standIns.s3Port());
      var bedrockRuntime = new BasicAwsService("bedrock", "localhost:" + standIns.bedrockPort());
      var client = new LiteAwsClient(config);

      print("PUT " + path, client.put(s3, path, new Payload(args[2].getBytes(StandardCharsets.UTF_8), "text/plain")));
      print("GET " + path, client.fetch(LiteAwsRequest.newGetRequest(s3, path).signContent()));

      var url = new AwsSignatureVersion4(config).presignUrl(s3, path, Duration.ofMinutes(5));
      var presigned = HttpClient.newHttpClient()
          .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
      System.out.println("presigned GET " + url + "\n  " + presigned.statusCode() + " " + presigned.body());

      var prompt = "{\"prompt\": \"Say hello\", \"max_tokens\": 50}";
      print("POST /model/example-model/invoke", client.post(bedrockRuntime, "/model/example-model/invoke",
          new Payload(prompt.getBytes(StandardCharsets.UTF_8), "application/json")));
    }
  }

  private static void print(String request, LiteAwsResponse response) {
    System.out.println(request + "\n  " + response.statusCode() + " " + new String(response.body(), StandardCharsets.UTF_8));
  }

}
