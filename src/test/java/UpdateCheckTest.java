/*
 * Starts without Phone.start so the update banner can be checked, then checks that Update hands
 * the JAD link to the platform and that Back reaches the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateCheckTest {
    @Test
    public void startShowsTheNewerVersion() throws Exception {
        Phone.startStub("stubs", 0);
        Phone.startSuite(Phone.JAR);
        Phone.await("Update available");
        assertEquals("New version:\nAshaRevive 1.2\n\nTap Update to download it. The phone will ask you to confirm the installation.", Phone.text());
        Phone.press("Update");
        assertEquals("http://server-a.example/asha/dl/AshaRevive.jad", Phone.url());
        Phone.press("Back");
        Phone.await("AshaRevive");
    }
}
