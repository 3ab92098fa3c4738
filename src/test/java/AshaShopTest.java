/*
 * Starts the shop MIDlet on its own from the jar's manifest, without the suite's menu, and checks
 * that Back ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AshaShopTest {
    @Test
    public void opensInTheShopAndBackClosesIt() throws Exception {
        Phone.startStub("stubs", 0);
        // Phone.start is not used, so no update banner is awaited; the last argument is the class
        // name that picks which MIDlet runs.
        Phone.startSuite("--appclasspath", Phone.JAR, "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "AshaShop");
        Phone.await("AshaShop");
        assertEquals("AshaRevive 1.2  [UPDATE]\nSnake Classic 2.0.1\nNotes 1.0\n", Phone.text());
        Phone.press("Back");
        Phone.await("Launcher");                  // the MIDlet closed: the emulator's launcher is back
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
