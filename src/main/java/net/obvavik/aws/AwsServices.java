package net.obvavik.aws;

/**
 * Convenience methods for creating known AWS services
 */
public final class AwsServices {

  private AwsServices() {}

  /**
   * Service for Bedrock deployed in the specifed region.
   *
   * @param region The AWS region
   *
   * @return the service metadata for Bedrock in the specified region
   */
  public static AwsService newBedrock(String region) {
    return new RegionalAwsService("bedrock", region);
  }

  /**
   * Service for Bedrock runtime deployed in the specified region.
   *
   * @param region The AWS region
   *
   * @return the service metadata for Bedrock runtime in the specified region
   */
  public static AwsService newBedrockRuntime(String region) {
    return new RegionalAwsService("bedrock-runtime", "bedrock", region);
  }

  /**
   * Service for an S3 bucket at the global S3 endpoint (s3.amazonaws.com).
   *
   * <p>The bucket region can be different from the AWS config region.</p>
   *
   * @param bucket the S3 bucket
   *
   * @return the service metadata for the S3 bucket
   */
  public static AwsService newS3Bucket(String bucket) {
    // The bucket becomes part of the host, so it must be a valid DNS name. The signing region
    // still comes from the config, not from this service.
    return new BasicAwsService("s3", bucket + ".s3.amazonaws.com");
  }

  /**
   * Service for an S3 bucket at a specific regional endpoint (s3.region.amazonaws.com).
   *
   * @param bucket the S3 bucket
   * @param region the bucket's AWS region
   *
   * @return the service metadata for the S3 bucket
   */
  public static AwsService newS3Bucket(String bucket, String region) {
    // For bucket "docs" and region "eu-west-1" the host is "docs.s3.eu-west-1.amazonaws.com".
    return new BasicAwsService("s3", bucket + ".s3." + region + ".amazonaws.com");
  }

}
