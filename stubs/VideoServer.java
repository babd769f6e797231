/*
 * Stand-in for the DVR video server that PhoneVS logs in to. It is not the device's software:
 * it serves, on 127.0.0.1, the three pages the app calls (challenge, login, JPEG frame), with
 * the default accounts operator, supervisor and administrator, each with its own name as
 * password. Start it with: java stubs/VideoServer.java [port]   (default port 8082)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Login needs the challenge token from challenge() first, and any login naming that token removes
 * it, whether or not the login succeeds. A login only succeeds when challenge_reply equals the
 * lowercase SHA-1 hex of the challenge followed by the SHA-1 hex of the user name. Each successful
 * login adds a session id, and image() requires one: without it the server answers 403, and it
 * answers 400 when camera, width or height is not an integer.
 */
public class VideoServer {

  private static final String[] USERS = {"operator", "supervisor", "administrator"};

  private final SecureRandom random = new SecureRandom();
  private final Set<String> challenges = ConcurrentHashMap.newKeySet();
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
    new VideoServer().start(port);
    System.out.println("VideoServer listening on 127.0.0.1:" + port);
  }

  public HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/cgi-bin/slogin/script_challenge.py", this::challenge);
    server.createContext("/cgi-bin/slogin/script_login.py", this::login);
    server.createContext("/cgi-bin/app/get_image.py", this::image);
    server.start();
    return server;
  }

  private void challenge(HttpExchange ex) throws IOException {
    String token = token();
    challenges.add(token);
    send(ex, 200, "text/plain", ("Challenge: " + token + "\n").getBytes(StandardCharsets.UTF_8));
  }

  private void login(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    String user = q.getOrDefault("user", "");
    String challenge = q.getOrDefault("challenge", "");
    String reply = q.getOrDefault("challenge_reply", "");
    String result;
    if (!challenges.remove(challenge)) {
      result = "Result: Failed: unknown challenge\n";
    } else if (!Arrays.asList(USERS).contains(user)) {
      result = "Result: Failed: unknown user\n";
    } else if (!reply.equals(sha1(challenge + sha1(user)))) {
      result = "Result: Failed: wrong password\n";
    } else {
      String sid = token();
      sessions.add(sid);
      result = "Result: Ok\nId: " + sid + "\nName: " + user + "\nSN: VS-0001\nRelease: 1.0\n";
    }
    send(ex, 200, "text/plain", result.getBytes(StandardCharsets.UTF_8));
  }

  private void image(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    if (!sessions.contains(q.getOrDefault("session", ""))) {
      send(ex, 403, "text/plain", "unknown session\n".getBytes(StandardCharsets.UTF_8));
      return;
    }
    int camera, width, height;
    try {
      camera = Integer.parseInt(q.get("camera"));
      width = Integer.parseInt(q.get("width"));
      height = Integer.parseInt(q.get("height"));
    } catch (NumberFormatException e) {
      send(ex, 400, "text/plain", "bad parameters\n".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(ex, 200, "image/jpeg", frame(camera, width, height));
  }

  /** Draws the camera number and the time on a background whose hue follows the camera. */
  private static byte[] frame(int camera, int width, int height) throws IOException {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.getHSBColor((camera % 16) / 16f, 0.5f, 0.6f));
    g.fillRect(0, 0, width, height);
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 4)));
    g.drawString("CAM " + camera, width / 10, height / 2);
    g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(8, height / 10)));
    g.drawString(java.time.LocalTime.now().withNano(0).toString(), width / 10, height - height / 10);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "jpg", out);
    return out.toByteArray();
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body)
      throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> query(HttpExchange ex) throws IOException {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return q;
  }

  private String token() {
    byte[] b = new byte[16];
    random.nextBytes(b);
    return hex(b);
  }

  private static String sha1(String s) {
    try {
      return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }
}
