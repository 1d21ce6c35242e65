package net.obvavik.aws;

/**
 * The credentials and region used to sign requests.
 *
 * @param key    The AWS access key id
 * @param secret The AWS secret access key
 * @param region The AWS region used for signing (ex: us-east-1)
 */
public record LiteAwsConfig(String key, String secret, String region) {
}
