/*
 * Drives the MIDlet inside the emulator with no window. Each test starts it fresh, picks an entry
 * from its file list, fires commands by label, and reads the text items of the resulting form. The
 * helpers share only the midlet field. fire settles the event queue after each command so the next
 * lookup sees the new screen. shows polls because the registry finishes invocations on their own
 * threads, after the command has returned.
 */
package NativeInvoke;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet as the README's start does, without a window, and fires the commands of the
// screen shown as the emulator's menu does.
public class NativeInvokeTest {

  /**
   * The text the form shows once a response arrives with status 5, Invocation.OK.
   */
  private static final String OK = "Invocation Response received. Status: Invocation.OK (5)";

  private MIDlet midlet;

  @Before
  public void start() throws InterruptedException {
    // Set before Headless.main runs, so that AWT does not ask for a display.
    System.setProperty("java.awt.headless", "true");
    // The jad named here supplies the application properties, such as httpserver, which is read
    // later through getAppProperty.
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "NativeInvoke.jad",
        "NativeInvoke.NativeInvoke_2"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // Lets the first screen the MIDlet sets become current before any test reads it.
    settle();
  }

  @Test
  public void startListsTheFilesWithTheCommands() {
    List list = (List) display().getCurrent();
    assertEquals("Select file", list.getTitle());
    // Fifteen entries, with test.txt last at index 14.
    assertEquals(15, list.size());
    assertEquals("test.txt", list.getString(14));
    ArrayList<String> labels = new ArrayList<>();
    for (Object ui : display().getCurrentUI().getCommandsUI())
      labels.add(((CommandUI) ui).getCommand().getLabel());
    // Sorted so the check does not depend on the order in which getCommandsUI returns the
    // commands.
    Collections.sort(labels);
    assertEquals(Arrays.asList("Embedded mime type based invoke", "Exit", "Id invoke (forType query)",
        "Info on registered handlers", "Mime type based invoke", "Set file url", "Set http url",
        "Url invoke (findType query)"), labels);
  }

  @Test
  public void mimeTypeInvoke() throws Exception {
    select("image.jpg", "Mime type based invoke");
    assertEquals("Chapi", display().getCurrent().getTitle());
    shows("\nType: image/jpg\nUrl: file:stubs/content/image.jpg\nAction: null\nID: null",
        "\nNo need to exit", "\n... Invocation done", OK);
  }

  @Test
  public void embeddedMimeTypeInvoke() throws Exception {
    select("web.html", "Embedded mime type based invoke");
    shows("\nType: text/html", "\nAction: open_embedded", "\n... Invocation done", OK);
  }

  @Test
  public void urlInvokeFindsTheTypeThroughTheUrl() throws Exception {
    select("image.png", "Url invoke (findType query)");
    shows("\nType found : image/png", "\n... Invocation done", OK);
  }

  @Test
  public void urlInvokeShowsThatNoTypeIsFound() throws Exception {
    select("video.3gp", "Url invoke (findType query)");
    // shows returns the whole text so the test can also check that the success line is absent.
    assertThat(shows("Exception: javax.microedition.content.ContentHandlerException: No type found for"
        + " file:stubs/content/video.3gp"), not(containsString("Type found")));
  }

  // The type of test.vcard, text/X-vCard, is found although the handler lists it in lower case.
  @Test
  public void idInvokeUsesTheFirstHandlerForTheType() throws Exception {
    select("test.vcard", "Id invoke (forType query)");
    shows("\nFound handler: \nphone.Contacts", "\n... Invocation done", OK);
    fire("Back");
    select("test.txt", "Id invoke (forType query)");
    fire("Back");
    fire("Info on registered handlers");
    // The invocation, still waiting when the info view opens, goes on; its lines reach the form shown.
    shows("\n- phone.Contacts", "\n... Invocation done", OK);
  }

  @Test
  public void httpUrlsAreOpenedThroughTheServer() throws Exception {
    String httpserver = midlet.getAppProperty("httpserver");
    // The port comes from the httpserver property, so the server listens where the MIDlet will
    // connect.
    Process server = new ProcessBuilder("python3", "-m", "http.server",
        String.valueOf(new URL(httpserver).getPort()), "--bind", "127.0.0.1", "--directory", "stubs/content")
        .inheritIO().start();
    try {
      // Polls up to 100 times, 100 ms apart, about ten seconds. If the port never opens, the loop
      // just ends and the asserts below fail.
      for (int tries = 0; !reachable(httpserver) && tries < 100; tries++)
        Thread.sleep(100);
      fire("Set http url");
      assertEquals("Set url", display().getCurrent().getTitle());
      shows("Using http urls. Server located at: " + httpserver);
      fire("Back");
      select("image.png", "Url invoke (findType query)");
      shows(httpserver + "image.png", "\nType found : image/png", "\n... Invocation done", OK);
    } finally {
      // Destroyed in finally so the server process does not outlive a failed test and hold the
      // port.
      server.destroy();
    }
  }

  @Test
  public void httpUrlsFailWithTheServerStopped() throws Exception {
    // No server is started here. The mime invoke reaches a handler whose read fails, giving ERROR
    // (7). The findType query fails to connect before any handler is chosen, so the exception
    // reaches the form.
    fire("Set http url");
    fire("Back");
    select("image.jpg", "Mime type based invoke");
    shows("\nUrl: http://", "Invocation Response received. Status: Invocation.ERROR (7)");
    fire("Back");
    select("image.jpg", "Url invoke (findType query)");
    shows("Exception: java.net.ConnectException");
  }

  @Test
  public void setFileUrlSwitchesBack() throws Exception {
    fire("Set http url");
    fire("Back");
    fire("Set file url");
    shows("Using file urls. Content located at: file:stubs/content/");
    fire("Back");
    select("test.txt", "Mime type based invoke");
    shows("\nUrl: file:stubs/content/test.txt", OK);
  }

  @Test
  public void infoListsTheRegisteredHandlers() throws Exception {
    fire("Info on registered handlers");
    shows("Chapi Version: 1.0", "\n\nListing handler id's: ", "\n- phone.ImageViewer",
        "\n\nListing registered types:", "\n- image/jpg", "\n\nListing registered suffixes:", "\n- .jpg");
  }

  @Test
  public void backReturnsToTheFileList() throws Exception {
    Displayable list = display().getCurrent();
    for (String command : new String[] {"Mime type based invoke", "Set http url", "Info on registered handlers"}) {
      fire(command);
      fire("Back");
      // assertSame requires the very same list object, so Back must return to the existing screen,
      // not a rebuilt one.
      assertSame(list, display().getCurrent());
    }
  }

  @Test
  public void exitEndsTheMIDlet() throws Exception {
    fire("Exit");
    // After Exit, the bridge no longer reports this MIDlet as current.
    assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
  }

  private DisplayAccess display() {
    // Looked up on each call, so it always reflects the screen that is current at that moment.
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  private void select(String file, String command) throws InterruptedException {
    List list = (List) display().getCurrent();
    // Selects every entry whose text equals file. If none matches, the selection is left as it was
    // and the command acts on it.
    for (int i = 0; i < list.size(); i++)
      if (list.getString(i).equals(file))
        list.setSelectedIndex(i, true);
    fire(command);
  }

  private void fire(String label) throws InterruptedException {
    Displayable shown = display().getCurrent();
    for (Object ui : display().getCurrentUI().getCommandsUI()) {
      Command command = ((CommandUI) ui).getCommand();
      // Every command with this label is fired; if none has it, nothing happens.
      if (command.getLabel().equals(label))
        display().commandAction(command, shown);
    }
    // After Exit the MIDlet is no longer current, and settle goes through its display, so it is
    // skipped then.
    if (MIDletBridge.getCurrentMIDlet() == midlet)
      settle();
  }

  // Waits for the events put before it, such as the screen that the MIDlet sets, to be dispatched.
  private void settle() throws InterruptedException {
    CountDownLatch dispatched = new CountDownLatch(1);
    display().getDisplay().callSerially(dispatched::countDown);
    // The result of await is ignored: after five seconds the test simply carries on.
    dispatched.await(5, TimeUnit.SECONDS);
  }

  // Waits for the form to show each text, then gives what it shows.
  private String shows(String... texts) throws InterruptedException {
    String shown = "";
    // Tries up to 100 times, 100 ms apart. The last text read is kept for the asserts, so a
    // failure reports what the form actually held. The current screen must be a Form whose items
    // are all StringItems, or the casts throw.
    for (int tries = 0; tries < 100; tries++) {
      shown = "";
      Form form = (Form) display().getCurrent();
      for (int i = 0; i < form.size(); i++)
        shown += ((StringItem) form.get(i)).getText();
      int found = 0;
      for (String text : texts)
        if (shown.contains(text))
          found++;
      if (found == texts.length)
        break;
      Thread.sleep(100);
    }
    for (String text : texts)
      assertThat(shown, containsString(text));
    return shown;
  }

  private static boolean reachable(String url) {
    // Any exception, a malformed URL included, counts as not reachable.
    try (Socket socket = new Socket(new URL(url).getHost(), new URL(url).getPort())) {
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
