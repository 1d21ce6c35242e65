/*
 * Starts the stand-ins for AWS on localhost, over HTTPS with the certificate in stubs/localhost.p12:
 * S3Proxy for S3, on a transient (in-memory) blob store and with AWS V4 authentication, so that it
 * checks every signature, and BedrockRuntimeStandIn for Bedrock runtime. The keystore and its
 * password are the JVM's trust store settings (javax.net.ssl.trustStore), which the build sets.
 */
package net.obvavik.aws.stubs;

import java.io.FileInputStream;
import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsServer;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * The running stand-ins for S3 and Bedrock runtime.
 */
public final class AwsStandIns implements AutoCloseable {

  private final BlobStoreContext blobStoreContext;
  private final S3Proxy s3Proxy;
  private final HttpsServer bedrockRuntime;

  private AwsStandIns(BlobStoreContext blobStoreContext, S3Proxy s3Proxy, HttpsServer bedrockRuntime) {
    this.blobStoreContext = blobStoreContext;
    this.s3Proxy = s3Proxy;
    this.bedrockRuntime = bedrockRuntime;
  }

  /**
   * Starts both stand-ins; S3 accepts the given credentials and holds the given, empty bucket.
   */
  public static AwsStandIns start(String key, String secret, String bucket) throws Exception {
    var keyStore = System.getProperty("javax.net.ssl.trustStore");
    var password = System.getProperty("javax.net.ssl.trustStorePassword");

    var blobStoreContext = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
    blobStoreContext.getBlobStore().createContainerInLocation(null, bucket);
    var s3Proxy = S3Proxy.builder()
        .blobStore(blobStoreContext.getBlobStore())
        .secureEndpoint(URI.create("https://127.0.0.1:0"))
        .keyStore(keyStore, password)
        .awsAuthentication(AuthenticationType.AWS_V4, key, secret)
        .build();
    s3Proxy.start();
    while (!"STARTED".equals(s3Proxy.getState())) {
      Thread.sleep(10);
    }

    var store = KeyStore.getInstance("PKCS12");
    try (var in = new FileInputStream(keyStore)) {
      store.load(in, password.toCharArray());
    }
    var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, password.toCharArray());
    var sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagers.getKeyManagers(), null, null);
    return new AwsStandIns(blobStoreContext, s3Proxy, BedrockRuntimeStandIn.start(sslContext));
  }

  /**
   * @return The HTTPS port of the S3 stand-in.
   */
  public int s3Port() {
    return s3Proxy.getSecurePort();
  }

  /**
   * @return The HTTPS port of the Bedrock runtime stand-in.
   */
  public int bedrockPort() {
    return bedrockRuntime.getAddress().getPort();
  }

  @Override
  public void close() throws Exception {
    bedrockRuntime.stop(0);
    s3Proxy.stop();
    blobStoreContext.close();
  }

}
