/*
 * Drives PhoneVS's slot list and edit form in a fresh emulator for each test. Each rule is checked
 * twice: on screen, and in what a new PhoneVSNodes reads back through VSNodesRMS. Screens are
 * reached with Emulator.waitFor, which polls until that kind of screen is current, so no test
 * relies on a fixed delay after a command. Every test ends in Emulator.exit, which fails it if
 * PhoneVS's polling loop outlives Exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The list and edit jobs, J1 to J4, through PhoneVS's own screens. */
public class PhoneVSTest {

  private Emulator emu;

  @Before
  public void start() throws Exception {
    emu = Emulator.start();
  }

  @After
  public void stop() throws Exception {
    emu.exit();
  }

  /** The slots as the next start reads them from the record store. */
  private static PhoneVSNodes stored() {
    // Constructing VSNodesRMS on the empty nodes fills them from the store, and the VSNodesRMS
    // object itself is dropped.
    PhoneVSNodes nodes = new PhoneVSNodes();
    new VSNodesRMS(nodes);
    return nodes;
  }

  private List list() throws InterruptedException {
    return emu.waitFor(List.class);
  }

  private static String[] labels(List list) {
    String[] labels = new String[list.size()];
    for (int i = 0; i < labels.length; i++) labels[i] = list.getString(i);
    return labels;
  }

  /** Opens the slot's form and types a name and an address. */
  private void fill(int slot, String name, String address) throws InterruptedException {
    Form form = emu.edit(slot);
    Emulator.type(form, 0, name);
    Emulator.type(form, 1, address);
  }

  private static String text(Form form, int item) {
    return ((TextField) form.get(item)).getString();
  }

  @Test
  public void listsFourEmptySlotsAtStart() throws Exception {
    // The host goes on only once startApp has returned; the polling loop runs on.
    emu.host.join(5000);
    assertFalse("startApp has not returned", emu.host.isAlive());
    // The polling loop must still run on its own thread after startApp has returned.
    assertNotNull(Emulator.loop());
    List list = list();
    assertEquals("Select VS", list.getTitle());
    String[] empty = {"empty", "empty", "empty", "empty"};
    assertArrayEquals(empty, labels(list));
    for (String label : new String[] {"Video", "Edit VS", "Clear VS List", "Exit"}) {
      emu.command(label);
    }
    // Nothing has been saved yet, so the store still reads four placeholder names.
    assertArrayEquals(empty, stored().getNodesNames());
  }

  @Test
  public void editSavesTheSlotAndRelabelsIt() throws Exception {
    Form form = emu.edit(2);
    assertEquals("Edit VS data", form.getTitle());
    assertEquals("", text(form, 0));
    assertEquals("operator", text(form, 3));
    Emulator.type(form, 0, "empty");
    // Typing the placeholder "empty" as a name leaves the name field blank.
    assertEquals("", text(form, 0));
    ChoiceGroup user = (ChoiceGroup) form.get(2);
    user.setSelectedIndex(1, true);
    user.notifyStateChanged();
    // Picking the second user choice rewrites field 3, the password, to that user's name, and it
    // is stored as the password below.
    assertEquals("supervisor", text(form, 3));
    Emulator.type(form, 1, "127.0.0.1:8082");
    emu.fire("OK");

    // The name was left blank, so the slot takes the IP as its label.
    assertEquals("127.0.0.1", labels(list())[2]);
    PhoneVSNodes nodes = stored();
    assertEquals("127.0.0.1", nodes.getNodesNames()[2]);
    assertEquals("127.0.0.1", nodes.getVSIPs()[2]);
    assertEquals("8082", nodes.getHttpPorts()[2]);
    assertEquals("supervisor", nodes.getUserIds()[2]);
    assertEquals("supervisor", nodes.getPasswords()[2]);
    // Slots other than the edited one keep their placeholder.
    assertEquals("empty", nodes.getNodesNames()[0]);
  }

  @Test
  public void editRulesForPortBlankIpAndReopening() throws Exception {
    fill(1, "Home", "localhost");
    emu.fire("OK");
    assertEquals("Home", labels(list())[1]);
    // An address with no port stores port 80.
    assertEquals("80", stored().getHttpPorts()[1]);

    Form form = emu.edit(1);
    assertEquals("Home", text(form, 0));
    // Reopening joins IP and port back into one address.
    assertEquals("localhost:80", text(form, 1));
    Emulator.type(form, 1, " ");
    emu.fire("OK");
    assertEquals("empty", labels(list())[1]);
    // A blank address empties the slot: its label returns to the placeholder and its IP is stored
    // as "".
    assertEquals("", stored().getVSIPs()[1]);
  }

  @Test
  public void cancelStoresNothing() throws Exception {
    fill(1, "Office", "localhost:8080");
    emu.fire("Cancel");
    // Cancel drops what was typed, both on screen and in the store.
    assertEquals("empty", labels(list())[1]);
    assertEquals("", stored().getVSIPs()[1]);
  }

  @Test
  public void clearListEmptiesEverySlot() throws Exception {
    fill(0, "Lab", "localhost:8082");
    emu.fire("OK");
    assertEquals("Lab", labels(list())[0]);

    emu.fire("Clear VS List");
    assertArrayEquals(new String[] {"empty", "empty", "empty", "empty"}, labels(list()));
    assertEquals("", stored().getVSIPs()[0]);
  }
}
