package net.obvavik.aws;

/**
 * A service at its regional endpoint: name.region.amazonaws.com.
 */
final class RegionalAwsService implements AwsService {

  private final String scope;
  private final String host;

  /**
   * The name is also the scope.
   */
  RegionalAwsService(String name, String region) {
    this(name, name, region);
  }

  RegionalAwsService(String name, String scope, String region) {
    this.scope = scope;
    this.host = name + "." + region + ".amazonaws.com";
  }

  @Override
  public String host() {
    return host;
  }

  @Override
  public String scope() {
    return scope;
  }

  @Override
  public String toString() {
    return "RegionalAwsService{scope='" + scope + "', host='" + host + "'}";
  }

}
