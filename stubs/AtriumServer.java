// Stand-in for the app's server (https://atrium.example), which can't be had here: a small HTTPS
// server on port 443 of this machine that serves the offline package and the widget snapshots
// from a data folder, re-read on each request. Needs org.json on the class path.
// Usage: java -cp <org.json> stubs/AtriumServer.java <folder with keystore.p12 and data/>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AtriumServer {
  private static Path data;

  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args[0]);
    data = dir.resolve("data");
    char[] password = "atrium".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(dir.resolve("keystore.p12").toFile())) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/api/offline/v2/manifest/", AtriumServer::manifest);
    server.createContext("/api/offline/v2/packages/", AtriumServer::pack);
    server.createContext("/api/mobile/widget/", AtriumServer::widget);
    server.start();
    System.out.println("AtriumServer: https://atrium.example on 127.0.0.1:443, data in " + data);
  }

  /** The package file of the data folder, or null. */
  private static byte[] packageBytes() throws Exception {
    Path file = data.resolve("package.json");
    return Files.exists(file) ? Files.readAllBytes(file) : null;
  }

  private static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  private static void manifest(HttpExchange exchange) {
    answer(exchange, () -> {
      byte[] bytes = packageBytes();
      if (bytes == null) return reply(exchange, 404, new byte[0]);
      String sha = sha256(bytes);
      String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
      if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(sha)) return reply(exchange, 304, null);
      JSONObject pack = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      JSONObject manifest = new JSONObject().put("format", 2).put("sha256", sha).put("revision", sha)
          .put("bytes", bytes.length).put("from", pack.getString("from")).put("to", pack.getString("to"))
          .put("source_revision", pack.getLong("source_revision"))
          .put("url", "/api/offline/v2/packages/" + sha + "/")
          .put("published_at", Instant.ofEpochMilli(Files.getLastModifiedTime(data.resolve("package.json")).toMillis()).toString());
      return reply(exchange, 200, manifest.toString().getBytes(StandardCharsets.UTF_8));
    });
  }

  private static void pack(HttpExchange exchange) {
    answer(exchange, () -> {
      byte[] bytes = packageBytes();
      String path = exchange.getRequestURI().getPath();
      boolean found = bytes != null && path.equals("/api/offline/v2/packages/" + sha256(bytes) + "/");
      return reply(exchange, found ? 200 : 404, found ? bytes : new byte[0]);
    });
  }

  /** The snapshot kept for the token as data/widget-TOKEN.json; 403 for an unknown token. */
  private static void widget(HttpExchange exchange) {
    answer(exchange, () -> {
      String query = exchange.getRequestURI().getRawQuery();
      String token = "";
      for (String part : (query == null ? "" : query).split("&")) {
        if (part.startsWith("token=")) token = part.substring(6);
      }
      Path file = data.resolve("widget-" + token + ".json");
      if (!token.matches("[A-Za-z0-9_-]+") || !Files.exists(file)) return reply(exchange, 403, new byte[0]);
      return reply(exchange, 200, Files.readAllBytes(file));
    });
  }

  private interface Work { Void run() throws Exception; }

  private static void answer(HttpExchange exchange, Work work) {
    try { work.run(); } catch (Exception error) {
      try { reply(exchange, 500, new byte[0]); } catch (Exception ignored) {}
    } finally {
      exchange.close();
    }
  }

  private static Void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
    if (body != null && body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
    return null;
  }
}
