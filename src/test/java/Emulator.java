import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts PhoneVS as its host does (MicroEmulator, headless as the build sets it, record store in
 * memory) and drives its screens through their commands and keys, as a user would.
 */
class Emulator {

  final MIDlet midlet;
  final DisplayAccess display;
  final Thread host;
  private final Command exit;

  private Emulator(MIDlet midlet, Thread host) throws InterruptedException {
    this.midlet = midlet;
    this.host = host;
    this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor(List.class);
    this.exit = command("Exit");
  }

  static Emulator start() throws InterruptedException {
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    Thread host = new Thread(() -> Headless.main(
        new String[] {"--rms", "memory", "--appclassloader", "system", "PhoneVS"}));
    host.setDaemon(true);
    host.start();
    for (int i = 0; i < 300; i++) {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if (m != before && m instanceof PhoneVS) return new Emulator(m, host);
      Thread.sleep(20);
    }
    throw new AssertionError("PhoneVS did not start");
  }

  /** The command with this label on the screen shown now. */
  Command command(String label) {
    Vector commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command c = ((CommandUI) commands.get(i)).getCommand();
      if (c.getLabel().equals(label)) return c;
    }
    throw new AssertionError("no command " + label + " on " + display.getCurrent());
  }

  void fire(String label) {
    display.commandAction(command(label), display.getCurrent());
  }

  /** Selects the slot on the list and opens its edit form. */
  Form edit(int slot) throws InterruptedException {
    waitFor(List.class).setSelectedIndex(slot, true);
    fire("Edit VS");
    return waitFor(Form.class);
  }

  /** Sets a field and tells the form, as typing does. */
  static void type(Form form, int item, String text) {
    ((TextField) form.get(item)).setString(text);
    form.get(item).notifyStateChanged();
  }

  <T extends Displayable> T waitFor(Class<T> screen) throws InterruptedException {
    for (int i = 0; i < 250; i++) {
      Displayable d = display.getCurrent();
      if (screen.isInstance(d)) return screen.cast(d);
      Thread.sleep(20);
    }
    throw new AssertionError("expected a " + screen.getSimpleName() + ", shown: " + display.getCurrent());
  }

  /** What the screen shows now, as RGB pixels. */
  int[] pixels(Displayable d) {
    Image img = Image.createImage(d.getWidth(), d.getHeight());
    display.paint(img.getGraphics());
    int[] rgb = new int[d.getWidth() * d.getHeight()];
    img.getRGB(rgb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
    return rgb;
  }

  /** The thread that runs PhoneVS's polling loop, or null when none does. */
  static Thread loop() {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : t.getValue()) {
        if (frame.getClassName().equals("PhoneVS") && t.getKey() != Thread.currentThread()) {
          return t.getKey();
        }
      }
    }
    return null;
  }

  /** Exit, as the user would; fails unless PhoneVS's polling loop has ended. */
  void exit() throws InterruptedException {
    Thread loop = loop();
    if (loop == null) return;
    display.commandAction(exit, display.getCurrent());
    loop.join(5000);
    if (loop.isAlive()) throw new AssertionError("PhoneVS still runs after Exit");
  }
}
