// Stand-in for the OCMS OAuth2 token endpoint, a hosted sign-in service that can't be had here.
// It serves the client credentials grant on 127.0.0.1 for the clients it is started with and
// answers with HS256-signed JWTs under a key drawn at start.
// Run: java stubs/OcmsTokenServer.java <port> <clientId>:<clientSecret> [...]   (port 0 takes a free one)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OcmsTokenServer {
  private static final long EXPIRES_IN = 3600;
  private static final Map<String, String> CLIENTS = new HashMap<>();
  private static final byte[] KEY = new byte[32];

  public static void main(String[] args) throws IOException {
    for (int i = 1; i < args.length; i++) {
      String[] client = args[i].split(":", 2);
      CLIENTS.put(client[0], client[1]);
    }
    new SecureRandom().nextBytes(KEY);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/oauth2/token", OcmsTokenServer::token);
    server.start();
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/oauth2/token");
  }

  private static void token(HttpExchange exchange) throws IOException {
    String clientId = null;
    int status;
    String body;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String[] basic = auth != null && auth.startsWith("Basic ")
          ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
          : new String[0];
      clientId = basic.length == 2 ? basic[0] : null;
      Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (!"POST".equals(exchange.getRequestMethod()) || clientId == null || !basic[1].equals(CLIENTS.get(clientId))) {
        status = 401;
        body = "{\"error\":\"invalid_client\"}";
      } else if (!"client_credentials".equals(form.get("grant_type"))) {
        status = 400;
        body = "{\"error\":\"unsupported_grant_type\"}";
      } else {
        status = 200;
        body = "{\"access_token\":\"" + jwt(clientId, form.get("audience"))
            + "\",\"token_type\":\"Bearer\",\"expires_in\":" + EXPIRES_IN + "}";
      }
    } catch (Exception e) {
      status = 400;
      body = "{\"error\":\"invalid_request\"}";
    }
    System.out.println("client=" + clientId + " hii-client=" + exchange.getRequestHeaders().getFirst("Hii-Client")
        + " status=" + status);
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> values = new HashMap<>();
    for (String pair : form.split("&")) {
      String[] kv = pair.split("=", 2);
      if (kv.length == 2) {
        values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  private static String jwt(String subject, String audience) throws Exception {
    var encoder = Base64.getUrlEncoder().withoutPadding();
    long now = Instant.now().getEpochSecond();
    String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String payload = encoder.encodeToString(("{\"sub\":\"" + subject + "\",\"aud\":\"" + audience + "\",\"iat\":" + now
        + ",\"exp\":" + (now + EXPIRES_IN) + "}").getBytes(StandardCharsets.UTF_8));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
    byte[] signature = mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8));
    return header + "." + payload + "." + encoder.encodeToString(signature);
  }
}
