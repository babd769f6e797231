/*
 * Runs PhoneVS against a VideoServer on a free local port. A default ProxySelector records each
 * URI it is asked about and then lets the connection go direct, which shows what the app requested
 * and in what order. The server and the selector last for the whole class. asked is cleared before
 * each test starts its emulator, so index 0 is that test's first request. Tests read requests
 * through next, and they judge the screen by pixel colours that shows samples for about a second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * The video jobs J5 to J8 against the video server stand-in, started in this JVM. Each URL that
 * PhoneVS opens is recorded on its way out, to see what it asked the server for.
 */
public class PhoneVSVideoTest {

  private static HttpServer server;
  /**
   * It is synchronized because the app's network threads add to it while the test reads. Copying a
   * range must also hold its lock, as next does.
   */
  private static final java.util.List<URI> asked = Collections.synchronizedList(new ArrayList<URI>());
  private Emulator emu;

  @BeforeClass
  public static void startServer() throws IOException {
    server = new VideoServer().start(0);
    ProxySelector.setDefault(new ProxySelector() {
      public java.util.List<Proxy> select(URI uri) {
        asked.add(uri);
        // The selector only watches: NO_PROXY lets every connection go straight to the server.
        return Collections.singletonList(Proxy.NO_PROXY);
      }

      public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
    });
  }

  @AfterClass
  public static void stopServer() {
    // Unsetting the default removes the recorder for later test classes in this JVM.
    ProxySelector.setDefault(null);
    server.stop(0);
  }

  @Before
  public void start() throws Exception {
    asked.clear();
    emu = Emulator.start();
  }

  @After
  public void stop() throws Exception {
    emu.exit();
  }

  /** Sets slot 0 to this address and password, then chooses Video on it. */
  private Canvas watch(String address, String password) throws Exception {
    Form form = emu.edit(0);
    Emulator.type(form, 0, "Lab");
    Emulator.type(form, 1, address);
    Emulator.type(form, 3, password);
    emu.fire("OK");
    emu.waitFor(List.class);
    emu.fire("Video");
    return emu.waitFor(Canvas.class);
  }

  private static String server() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  /** Waits until PhoneVS has asked for this many more pages, and returns them. */
  private static java.util.List<URI> next(int from, int count) throws InterruptedException {
    // Polls for up to about 5 seconds (500 times 10 ms), then the assertion reports how many pages
    // came.
    for (int i = 0; i < 500 && asked.size() < from + count; i++) Thread.sleep(10);
    synchronized (asked) {
      assertTrue("PhoneVS asked for " + (asked.size() - from) + " pages", asked.size() >= from + count);
      // subList is a view of the shared list, so it is copied while the lock is held.
      return new ArrayList<URI>(asked.subList(from, from + count));
    }
  }

  private static String param(URI uri, String name) {
    // The value is returned undecoded, and a name that is absent gives null.
    for (String pair : uri.getQuery().split("&")) {
      if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
    }
    return null;
  }

  /** The cameras of count frames from the first of this camera among the next 40 since from. */
  private static int[] camerasAfter(int from, int camera, int count) throws InterruptedException {
    // Steps forward one page at a time, at most 40, past frames of the previous camera and past
    // pages with no camera parameter, which give null. For example, with from 10 and camera 5, if
    // pages 10 and 11 are still camera 2, the cameras are read from pages 12 to 14.
    int at = from;
    while (!String.valueOf(camera).equals(param(next(at, 1).get(0), "camera"))) {
      assertTrue("no frame of camera " + camera, ++at < from + 40);
    }
    int[] cams = new int[count];
    java.util.List<URI> frames = next(at, count);
    for (int i = 0; i < count; i++) cams[i] = Integer.parseInt(param(frames.get(i), "camera"));
    return cams;
  }

  /** Whether the screen comes to show a pixel of this colour within a second. */
  private boolean shows(Canvas screen, int rgb) throws InterruptedException {
    for (int i = 0; i < 50; i++) {
      // The mask drops the alpha byte, so pixels are compared as 0xRRGGBB.
      for (int p : emu.pixels(screen)) if ((p & 0xffffff) == rgb) return true;
      Thread.sleep(20);
    }
    return false;
  }

  @Test
  public void videoLogsInAndShowsFramesCameraByCamera() throws Exception {
    Canvas screen = watch(server(), "operator");
    // Five pages: the challenge, the login, then frames for cameras 1, 2 and 3 in turn.
    java.util.List<URI> pages = next(0, 5);
    assertEquals("/cgi-bin/slogin/script_challenge.py", pages.get(0).getPath());
    assertEquals("/cgi-bin/slogin/script_login.py", pages.get(1).getPath());
    assertEquals("operator", param(pages.get(1), "user"));
    for (int i = 2; i < 5; i++) {
      URI frame = pages.get(i);
      assertEquals("/cgi-bin/app/get_image.py", frame.getPath());
      assertEquals(String.valueOf(i - 1), param(frame, "camera"));
      assertEquals(String.valueOf(screen.getWidth()), param(frame, "width"));
      // The frame height is three quarters of the screen width, so a screen 240 wide asks for 180.
      assertEquals(String.valueOf(screen.getWidth() * 3 / 4), param(frame, "height"));
    }
    // The slot's name and "T<camera>=<frames>" are drawn in green.
    assertTrue(shows(screen, 0x00ff00));
  }

  @Test
  public void failuresAreDrawnInRedWithNoFrame() throws Exception {
    Canvas screen = watch(server(), "wrong");
    assertEquals("/cgi-bin/slogin/script_login.py", next(0, 2).get(1).getPath());
    Thread.sleep(300);
    // After 300 ms there are still only the challenge and the login: a refused login asks for no
    // frame.
    assertEquals("a refused login asks for no frame", 2, asked.size());
    assertTrue(shows(screen, 0xff0000));

    emu.fire("List VS");
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      // The socket is closed before the port is used, so nothing listens there and the connection
      // fails.
      closed = socket.getLocalPort();
    }
    screen = watch("127.0.0.1:" + closed, "operator");
    assertTrue(shows(screen, 0xff0000));

    // A slot with no IP opens nothing.
    emu.fire("List VS");
    // Slot 1 was never given an address.
    emu.waitFor(List.class).setSelectedIndex(1, true);
    emu.fire("Video");
    Thread.sleep(200);
    assertTrue(emu.display.getCurrent() instanceof List);
  }

  @Test
  public void digitKeysChooseTheCamera() throws Exception {
    watch(server(), "operator");
    // Waits for two frames, so the video loop is running before any key is pressed.
    next(0, 4);
    emu.display.keyPressed(Canvas.KEY_NUM5);
    assertEquals("[5, 5, 5]", java.util.Arrays.toString(camerasAfter(asked.size(), 5, 3)));

    emu.display.keyPressed(Canvas.KEY_STAR);
    emu.display.keyPressed(Canvas.KEY_NUM1);
    // Star starts a two-digit number, so star, 1, 2 chooses camera 12.
    emu.display.keyPressed(Canvas.KEY_NUM2);
    assertEquals("[12, 12, 12]", java.util.Arrays.toString(camerasAfter(asked.size(), 12, 3)));

    // Another key cancels the half-typed number, so 3 alone is camera 3.
    emu.display.keyPressed(Canvas.KEY_STAR);
    emu.display.keyPressed(Canvas.KEY_NUM1);
    emu.display.keyPressed(Canvas.KEY_POUND);
    emu.display.keyPressed(Canvas.KEY_NUM3);
    assertEquals("[3, 3, 3]", java.util.Arrays.toString(camerasAfter(asked.size(), 3, 3)));

    // Key 0 goes back to stepping through the cameras in order.
    emu.display.keyPressed(Canvas.KEY_NUM0);
    assertEquals("[1, 2, 3]", java.util.Arrays.toString(camerasAfter(asked.size(), 1, 3)));
  }

  @Test
  public void listVsReturnsAndTheNextVideoLogsInAgain() throws Exception {
    watch(server(), "operator");
    next(0, 6);
    emu.fire("List VS");
    emu.waitFor(List.class);
    // The first wait lets a request already under way finish before counting starts.
    Thread.sleep(200);
    int from = asked.size();
    Thread.sleep(200);
    assertEquals("no frames while the list is shown", from, asked.size());

    emu.fire("Video");
    // Video again begins with a fresh challenge and login, and it starts over at camera 1.
    java.util.List<URI> pages = next(from, 3);
    assertEquals("/cgi-bin/slogin/script_challenge.py", pages.get(0).getPath());
    assertEquals("/cgi-bin/slogin/script_login.py", pages.get(1).getPath());
    assertEquals("1", param(pages.get(2), "camera"));
  }

  @Test
  public void exitFromVideoEndsTheLoopClosesTheStoreAndDestroysTheMidlet() throws Exception {
    watch(server(), "operator");
    next(0, 4);
    emu.exit();
    // Exit has destroyed this MIDlet, so the bridge no longer reports it as current.
    assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
    // A record store that is still open cannot be deleted.
    RecordStore.deleteRecordStore(VSNodesRMS.DB);
  }
}
