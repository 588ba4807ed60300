/*
 * Stand-in for the analytics collect endpoint: an HTTP server on 127.0.0.1, on a free port,
 * that takes the POSTed hits, keeps them in order for its caller and prints the fields of each.
 */
package com.calbevan.analytics;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class CollectEndpoint {
  private final HttpServer server;
  private final BlockingQueue<Map<String, String>> hits = new LinkedBlockingQueue<>();

  public CollectEndpoint() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/collect", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Map<String, String> fields = new LinkedHashMap<>();
      for (String pair : body.split("&")) {
        String[] nameValue = pair.split("=", 2);
        fields.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
      }
      System.out.println("endpoint got hit " + fields);
      hits.add(fields);
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/collect";
  }

  /** The next hit in the order received, waiting up to timeoutMillis; null when none came. */
  public Map<String, String> nextHit(long timeoutMillis) throws InterruptedException {
    return hits.poll(timeoutMillis, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    server.stop(0);
  }
}
