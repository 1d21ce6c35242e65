package net.obvavik.aws;

/**
 * The metadata of an AWS service endpoint.
 */
public interface AwsService {

  /**
   * @return The host requests are sent to (ex: examplebucket.s3.amazonaws.com).
   */
  String host();

  /**
   * @return The service name used in the credential scope (ex: s3).
   */
  String scope();

}
