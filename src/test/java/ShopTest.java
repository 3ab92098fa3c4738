/*
 * Checks the shop list against the stub's data, the page of an app with an update, and that
 * installing an app marks it installed after Refresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    @Test
    public void listAppPageAndInstall() throws Exception {
        Phone.start();
        Phone.pick("AshaShop - apps");
        Phone.await("AshaShop");
        assertEquals("AshaRevive 1.2  [UPDATE]\nSnake Classic 2.0.1\nNotes 1.0\n", Phone.text());
        Phone.pick("AshaRevive");
        Phone.await("AshaRevive");
        // The page compares the offered 1.2 with the suite's own 1.1.
        assertTrue(Phone.text(), Phone.text().startsWith("Version 1.2   64 KB\nYou have 1.1 - a newer version is available.\n"));
        Phone.press("Back");
        Phone.await("AshaShop");
        Phone.pick("Snake");
        Phone.await("Snake Classic");
        assertEquals("Version 2.0.1   38 KB\n\nThe old snake game with twelve levels and a high score table.\n\n"
                + "Install downloads the app. When the phone asks, allow it and accept the installation.", Phone.text());
        Phone.press("Install");
        assertEquals("http://server-a.example/asha/dl/Snake.jar", Phone.url());   // no JAD: the JAR link
        Phone.press("Back");
        Phone.await("AshaShop");
        // Refresh shows the Install press recorded as an installed version.
        Phone.press("Refresh");
        Phone.await("AshaShop");
        assertEquals("AshaRevive 1.2  [UPDATE]\nSnake Classic 2.0.1  [installed]\nNotes 1.0\n", Phone.text());
    }
}
