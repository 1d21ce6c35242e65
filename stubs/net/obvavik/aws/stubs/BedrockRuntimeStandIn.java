/*
 * Stand-in for the Bedrock runtime service, a model host that is not rebuilt here. It refuses with
 * 403 a request whose Authorization header is not AWS4-HMAC-SHA256 with a credential for the
 * bedrock scope (it does not recompute the signature), and answers any other request with a body
 * built from that request: method, path, query and the request body echoed.
 */
package net.obvavik.aws.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

final class BedrockRuntimeStandIn {

  private static final String BEDROCK_AUTHORIZATION = "AWS4-HMAC-SHA256 Credential=[^/ ]+/\\d{8}/[^/ ]+/bedrock/aws4_request, .*";

  private BedrockRuntimeStandIn() {}

  static HttpsServer start(SSLContext sslContext) throws IOException {
    var server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    server.createContext("/", BedrockRuntimeStandIn::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    var uri = exchange.getRequestURI();
    byte[] reply;
    int status;
    if (authorization == null || !authorization.matches(BEDROCK_AUTHORIZATION)) {
      status = 403;
      reply = "not signed for bedrock\n".getBytes(StandardCharsets.UTF_8);
    } else {
      status = 200;
      var query = uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "";
      var head = exchange.getRequestMethod() + " " + uri.getRawPath() + query + "\n";
      var echo = new ByteArrayOutputStream();
      echo.writeBytes(head.getBytes(StandardCharsets.UTF_8));
      exchange.getRequestBody().transferTo(echo);
      reply = echo.toByteArray();
    }
    exchange.sendResponseHeaders(status, reply.length);
    try (var out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

}
