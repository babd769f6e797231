/*
 * Checks two rules the login rests on: SHA1.encode gives the standard lowercase hex SHA-1 digest,
 * and getSID reports "Error: con" against a local HTTP server that gives the same two-line Ok body
 * for every path.
 */
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The rules that the login to a video server rests on. */
public class LoginRulesTest {

  @Test
  public void sha1MatchesTheFips180Vectors() {
    assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", SHA1.encode(""));
    assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.encode("abc"));
    assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
        SHA1.encode("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
  }

  @Test
  public void anAnswerCutShortIsAConnectionError() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the address passed to
    // getSID.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] body = "Result: Ok\nId: 42\n".getBytes("UTF-8");
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String[] sid = new PhoneVSSessionID().getSID("127.0.0.1:" + server.getAddress().getPort(),
          "c", "r", "operator");
      // The first element of the returned array carries the error text.
      assertEquals("Error: con", sid[0]);
    } finally {
      server.stop(0);
    }
  }
}
