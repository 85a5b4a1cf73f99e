/*
 * Stand-in for the desktop receiver that the app pairs with and uploads to: the real one is a
 * desktop program that these machines lack. This small working replacement does only the part
 * that TransferClient calls, keeping everything in one data folder:
 * - a self-signed certificate, made once with the JDK's keytool; its pin is the lowercase hex
 *   SHA-256 of the certificate's encoded form;
 * - a one-time pairing code made at each start, printed as a pairing link and written as the QR
 *   image pairing.png;
 * - POST /paired/pair, GET /paired/target and POST /paired/upload over HTTPS, with the paired
 *   tokens kept in the file tokens and the destination that the desktop's user selected read at
 *   each request from the file target (one line "ID NAME");
 * - the answer to the UDP discovery broadcast on port 17918.
 * Start: DesktopReceiver FOLDER, with the settings receiver.hosts (127.0.0.1 by default) and
 * receiver.port (17919 by default) as system properties.
 */
package receiver;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DesktopReceiver implements AutoCloseable {
  static final int DISCOVERY_PORT = 17918;
  static final long LIMIT = 512L * 1024 * 1024;
  static final String HELLO = "SYVERIA-SEND/1";
  /** The extensions that the app stages; any other name is refused with 415. */
  static final Set<String> EXTENSIONS = Set.of("mp3", "wav", "wave", "flac", "m4a", "aac", "aif",
      "aiff", "aifc", "ogg", "oga", "opus", "wma", "caf", "mp4", "mov");
  private static final char[] PASSWORD = "receiver".toCharArray();

  private final Path folder;
  private final HttpsServer server;
  private final DatagramSocket discovery;
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final AtomicBoolean receiving = new AtomicBoolean();
  private final SecureRandom random = new SecureRandom();
  public final String pin, link;
  private String code;

  public DesktopReceiver(Path folder, String hosts, int port) throws Exception {
    this.folder = folder;
    Files.createDirectories(folder);
    Path store = folder.resolve("receiver.p12");
    if (!Files.exists(store)) {
      Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
          .toString(), "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
          "-storepass", new String(PASSWORD), "-alias", "receiver", "-keyalg", "RSA",
          "-dname", "CN=Syveria receiver", "-validity", "3650").inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(store)) {
      keys.load(input, PASSWORD);
    }
    pin = HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("receiver").getEncoded()));
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), null, null);

    server = HttpsServer.create(new InetSocketAddress(port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/paired/pair", this::pair);
    server.createContext("/paired/target", this::target);
    server.createContext("/paired/upload", this::upload);
    server.setExecutor(threads);
    discovery = new DatagramSocket(DISCOVERY_PORT);
    server.start();
    threads.execute(this::answerDiscovery);

    code = secret();
    link = "syveria-send://pair?hosts=" + hosts + "&port=" + port() + "&pin=" + pin + "&code=" + code;
    MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 480, 480),
        "PNG", folder.resolve("pairing.png"));
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** 48 lowercase hex characters. */
  private String secret() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  private void pair(HttpExchange exchange) throws IOException {
    String token;
    synchronized (this) {
      if (code == null || !code.equals(exchange.getRequestHeaders().getFirst("X-Syveria-Code"))) {
        reply(exchange, 403, null);
        return;
      }
      code = null;
      token = secret();
      Files.writeString(folder.resolve("tokens"), token + "\n", StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    }
    reply(exchange, 201, "{\"token\": \"" + token + "\"}");
  }

  private boolean known(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    Path tokens = folder.resolve("tokens");
    return authorization != null && authorization.startsWith("Bearer ") && Files.exists(tokens)
        && Files.readAllLines(tokens).contains(authorization.substring(7));
  }

  /** The selected destination as {ID, NAME}, or null when none is selected. */
  private String[] selected() throws IOException {
    Path target = folder.resolve("target");
    String line = Files.exists(target) ? Files.readString(target).strip() : "";
    if (line.isEmpty()) return null;
    String[] parts = line.split(" ", 2);
    return new String[] { parts[0], parts.length > 1 ? parts[1] : "" };
  }

  private void target(HttpExchange exchange) throws IOException {
    if (!known(exchange)) {
      reply(exchange, 403, null);
      return;
    }
    String[] selected = selected();
    reply(exchange, 200, selected == null ? "{\"target\": null}"
        : "{\"target\": {\"id\": " + quote(selected[0]) + ", \"name\": " + quote(selected[1]) + "}}");
  }

  private void upload(HttpExchange exchange) throws IOException {
    Headers headers = exchange.getRequestHeaders();
    String name = URLDecoder.decode(String.valueOf(headers.getFirst("X-Syveria-Filename")), UTF_8);
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    String length = headers.getFirst("Content-Length");
    String[] selected = selected();
    int status = !known(exchange) ? 403
        : selected == null ? 410
        : !selected[0].equals(headers.getFirst("X-Syveria-Playlist")) ? 409
        : length != null && Long.parseLong(length) > LIMIT ? 413
        : dot <= 0 || !EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)) ? 415
        : !receiving.compareAndSet(false, true) ? 429
        : 200;
    if (status == 200) {
      try (InputStream body = exchange.getRequestBody()) {
        Path into = Files.createDirectories(folder.resolve(selected[0]));
        Files.copy(body, into.resolve(name), StandardCopyOption.REPLACE_EXISTING);
      } finally {
        receiving.set(false);
      }
    }
    reply(exchange, status, null);
  }

  private static String quote(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json == null ? new byte[0] : json.getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  /** Answers each discovery request with the pin and the HTTPS port, to its sender. */
  private void answerDiscovery() {
    byte[] buffer = new byte[64];
    while (!discovery.isClosed()) {
      try {
        DatagramPacket request = new DatagramPacket(buffer, buffer.length);
        discovery.receive(request);
        if (!HELLO.equals(new String(buffer, 0, request.getLength(), US_ASCII))) continue;
        byte[] answer = (HELLO + " " + pin + " " + port()).getBytes(US_ASCII);
        discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
      } catch (IOException closedOrLost) {
        // Closing ends the loop; a lost datagram is asked for again by the phone.
      }
    }
  }

  @Override public void close() {
    discovery.close();
    server.stop(0);
    threads.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    Path folder = Path.of(args.length > 0 ? args[0] : "receiver-data");
    DesktopReceiver receiver = new DesktopReceiver(folder,
        System.getProperty("receiver.hosts", "127.0.0.1"), Integer.getInteger("receiver.port", 17919));
    System.out.println(receiver.link);
    System.out.println("QR code: " + folder.resolve("pairing.png").toAbsolutePath());
    Thread.currentThread().join();
  }
}
