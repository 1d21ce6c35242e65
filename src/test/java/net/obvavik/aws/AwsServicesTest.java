package net.obvavik.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AwsServicesTest {

  @Test
  void factoriesGiveHostAndScope() {
    assertService("bedrock.eu-west-1.amazonaws.com", "bedrock", AwsServices.newBedrock("eu-west-1"));
    assertService("bedrock-runtime.us-east-1.amazonaws.com", "bedrock", AwsServices.newBedrockRuntime("us-east-1"));
    assertService("docs.s3.amazonaws.com", "s3", AwsServices.newS3Bucket("docs"));
    assertService("docs.s3.eu-west-1.amazonaws.com", "s3", AwsServices.newS3Bucket("docs", "eu-west-1"));
  }

  private static void assertService(String host, String scope, AwsService service) {
    assertEquals(host, service.host());
    assertEquals(scope, service.scope());
  }

}
