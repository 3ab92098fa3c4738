/*
 * Checks the main menu's items in order, then the About alert, and that OK returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsOnTheMenuAndShowsAbout() throws Exception {
        Phone.start();
        assertEquals("Weather\nNews\nMoney\nAeroverse\nAshaShop - apps\nCircle (family)\n", Phone.text());
        Phone.press("About");
        Phone.await("Alert");
        assertTrue(Phone.text(), Phone.text().startsWith("AshaRevive 1.1 by ExampleSoft."));
        Phone.press("OK");
        Phone.await("AshaRevive");
    }
}
