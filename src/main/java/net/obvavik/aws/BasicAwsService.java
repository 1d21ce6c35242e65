package net.obvavik.aws;

/**
 * A service at a given host, such as an S3 bucket or a local stand-in (localhost:9000).
 *
 * @param scope The service name used in the credential scope
 * @param host  The host requests are sent to
 */
public record BasicAwsService(String scope, String host) implements AwsService {
}
