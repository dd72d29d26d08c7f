/*
 * Stand-in for the two servers that Sender talks to and that can't be had here: the Live login
 * token endpoint (a sign-in service) and the WNS notification endpoint that a channel URL points
 * to. It is not the real service and not part of the Maven build; it prints each delivered
 * notification to stdout, standing in for the device.
 *
 * Run: java stubs/WnsStandIn.java PORT CLIENT_ID CLIENT_SECRET
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class WnsStandIn {
  private static final int MAX_PAYLOAD = 5000;
  private static final Map<String, String> ROOTS = Map.of("wns/badge", "badge", "wns/tile", "tile", "wns/toast", "toast");

  private static final SecureRandom random = new SecureRandom();
  private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private static String clientId;
  private static String clientSecret;

  public static void main(String[] args) throws IOException {
    if (args.length != 3) {
      System.err.println("usage: java stubs/WnsStandIn.java PORT CLIENT_ID CLIENT_SECRET");
      System.exit(2);
    }
    clientId = args[1];
    clientSecret = args[2];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", WnsStandIn::handle);
    server.start();
    System.out.println("WNS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (!exchange.getRequestMethod().equals("POST")) {
        reply(exchange, 405, null, "");
      } else if (exchange.getRequestURI().getPath().equals("/accesstoken.srf")) {
        token(exchange, new String(body, StandardCharsets.UTF_8));
      } else {
        notification(exchange, body);
      }
    } finally {
      exchange.close();
    }
  }

  private static void token(HttpExchange exchange, String form) throws IOException {
    Map<String, String> fields = new HashMap<>();
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
          kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    if (!"client_credentials".equals(fields.get("grant_type"))) {
      reply(exchange, 400, null, "{\"error\":\"unsupported_grant_type\"}");
    } else if (!"notify.windows.com".equals(fields.get("scope"))) {
      reply(exchange, 400, null, "{\"error\":\"invalid_scope\"}");
    } else if (!clientId.equals(fields.get("client_id")) || !clientSecret.equals(fields.get("client_secret"))) {
      reply(exchange, 400, null, "{\"error\":\"invalid_client\"}");
    } else {
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
      // Tokens are never dropped here, so the advertised 86400-second expiry never ends them; the
      // real service answers 401 to an expired token.
      tokens.add(token);
      reply(exchange, 200, null,
          "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":86400}");
    }
  }

  /**
   * Any path counts as a channel here, unlike the real service, which answers 404 or 410 for an
   * unknown or expired channel.
   */
  private static void notification(HttpExchange exchange, byte[] body) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String type = exchange.getRequestHeaders().getFirst("X-WNS-Type");
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    String mediaType = contentType == null ? "" : contentType.split(";")[0].trim();
    if (authorization == null || !authorization.startsWith("Bearer ")
        || !tokens.contains(authorization.substring("Bearer ".length()))) {
      reply(exchange, 401, null, "");
    } else if (!"wns/raw".equals(type) && !ROOTS.containsKey(type)) {
      reply(exchange, 400, "Invalid X-WNS-Type: " + type, "");
    } else if (!mediaType.equals("wns/raw".equals(type) ? "application/octet-stream" : "text/xml")) {
      reply(exchange, 400, "Invalid Content-Type for " + type + ": " + contentType, "");
    } else if (body.length > MAX_PAYLOAD) {
      reply(exchange, 413, "Payload exceeds " + MAX_PAYLOAD + " bytes", "");
    } else if (ROOTS.containsKey(type) && !ROOTS.get(type).equals(rootElement(body))) {
      reply(exchange, 400, "The payload's root element is not <" + ROOTS.get(type) + ">", "");
    } else {
      String msgId = UUID.randomUUID().toString();
      exchange.getResponseHeaders().set("X-WNS-Status", "received");
      exchange.getResponseHeaders().set("X-WNS-Msg-ID", msgId);
      exchange.getResponseHeaders().set("X-WNS-Debug-Trace", "stand-in;" + exchange.getRequestURI().getPath() + ";" + msgId);
      if ("true".equals(exchange.getRequestHeaders().getFirst("X-WNS-RequestForStatus"))) {
        // Always "connected" here; the real service reports the device's actual state.
        exchange.getResponseHeaders().set("X-WNS-DeviceConnectionStatus", "connected");
      }
      StringBuilder delivered = new StringBuilder("delivered to " + exchange.getRequestURI().getPath() + ": " + type);
      exchange.getRequestHeaders().forEach((name, values) -> {
        if (name.toLowerCase().startsWith("x-wns-") && !name.equalsIgnoreCase("X-WNS-Type")) {
          delivered.append("\n  ").append(name).append(": ").append(String.join(",", values));
        }
      });
      delivered.append("\n  ").append(new String(body, StandardCharsets.UTF_8));
      System.out.println(delivered);
      reply(exchange, 200, null, "");
    }
  }

  private static String rootElement(byte[] body) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(body)).getDocumentElement().getTagName();
    } catch (Exception e) {
      return null;
    }
  }

  private static void reply(HttpExchange exchange, int status, String error, String body) throws IOException {
    if (error != null) {
      exchange.getResponseHeaders().set("X-WNS-Error-Description", error);
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
