/*
 * Lets JUnit tests drive the suite like a user inside one JVM: startStub runs the backend and aims
 * the JVM's HTTP proxy at it, startSuite boots MicroEmulator, then tests read screens with text
 * and act through pick, press and type. Every action ends in fire, which stores the acted-on
 * screen in before, so await waits for the screen that replaces it. State is static and shared by
 * all tests in the JVM.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

// Test helper: starts the stub backend and the suite jar in MicroEmulator (Headless, RMS in memory),
// then reads the current screen and fires its own commands as a user would.
public class Phone {
    static final String JAR = "target/AshaRevive.jar";
    static Process stub;
    static Displayable before;        // the screen of the last action: await skips it, as screens change later
    /**
     * Volatile because the emulator's message listener writes it while url polls it from the test
     * thread.
     */
    static volatile String lastUrl;   // the last URL the suite handed to the platform (platformRequest)

    // stub backend on a free port, serving the data in dataDir; the JVM's proxy points both servers at it
    static void startStub(String dataDir, int port) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port 0 lets the OS choose; the stub's first output line ends with the real port, which
        // is read below, and stderr shares that stream.
        stub = new ProcessBuilder(java, "stubs/Backend.java", String.valueOf(port), dataDir).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    // the emulator with these arguments after "--rms memory"
    static void startSuite(String... args) {
        System.setProperty("java.awt.headless", "true");
        // Platform requests show up as emulator messages containing 'URL: '; the rest of that text
        // becomes lastUrl.
        Message.addListener((level, title, text, t) -> {
            int i = text.indexOf("URL: ");
            if (i >= 0) lastUrl = text.substring(i + 5);
        });
        String[] all = new String[args.length + 2];
        all[0] = "--rms";
        all[1] = "memory";
        System.arraycopy(args, 0, all, 2, args.length);
        Headless.main(all);
    }

    // stub with its own data, the suite, and AshaRevive's menu once the start-up update banner is closed
    static void start() throws Exception {
        startStub("stubs", 0);
        startSuite(JAR);
        // The backend's shop must offer a newer AshaRevive, or this wait fails after about 15 s.
        await("Update available");
        press("Back");
        await("AshaRevive");
    }

    // waits for the URL that the suite hands to the platform after the last press
    static String url() throws InterruptedException {
        for (int i = 0; i < 100 && lastUrl == null; i++) Thread.sleep(50);
        return lastUrl;
    }

    static Displayable screen() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // waits for a new screen whose title starts with this; "Alert" waits for an alert
    static Displayable await(String title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = screen();
            // The screen must differ from before; alerts match only 'Alert', and other screens
            // need a title with this prefix, so 'Circle ' (with its space) does not match a title
            // that is just 'Circle'.
            if (d != null && d != before && (title.equals("Alert") ? d instanceof Alert : !(d instanceof Alert) && d.getTitle() != null && d.getTitle().startsWith(title))) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen '" + title + "'; showing " + (screen() == null ? null : screen().getTitle() + ": " + text()));
    }

    // what the current screen shows: list items or form lines, the alert's or text box's text
    static String text() {
        Displayable d = screen();
        StringBuilder s = new StringBuilder();
        if (d instanceof List) for (int i = 0; i < ((List) d).size(); i++) s.append(((List) d).getString(i)).append('\n');
        // Form items are cast to StringItem, so any other item type throws; their texts are joined
        // with nothing between them.
        if (d instanceof Form) for (int i = 0; i < ((Form) d).size(); i++) s.append(((StringItem) ((Form) d).get(i)).getText());
        if (d instanceof Alert) s.append(((Alert) d).getString());
        if (d instanceof TextBox) s.append(((TextBox) d).getString());
        return s.toString();
    }

    // fires the current screen's command with this label through the screen's own listener
    static void press(String label) throws Exception {
        Displayable d = screen();
        // Cleared so url waits for a link from this press, not from an earlier one.
        lastUrl = null;
        // getCommands is not public, so it is reached by reflection; the first command whose label
        // is exactly equal fires.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
            if (((Command) c).getLabel().equals(label)) { fire((Command) c, d); return; }
        throw new AssertionError("no command '" + label + "' on " + d.getTitle());
    }

    // picks the first item of the current list that starts with this text
    static void pick(String item) throws Exception {
        List l = (List) screen();
        for (int i = 0; i < l.size(); i++)
            if (l.getString(i).startsWith(item)) { l.setSelectedIndex(i, true); fire(List.SELECT_COMMAND, l); return; }
        throw new AssertionError("no item '" + item + "' in " + l.getTitle() + ":\n" + text());
    }

    // types into the current text box and confirms with OK
    static void type(String s) throws Exception {
        ((TextBox) screen()).setString(s);
        // The text replaces the box's content, and the box must offer an OK command.
        press("OK");
    }

    static void fire(Command c, Displayable d) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        // The listener runs on the calling test thread; before is set first so that a later await
        // skips this screen.
        before = d;
        ((CommandListener) listener.invoke(d)).commandAction(c, d);
    }
}
