/*
 * Drives the family circle through one session against the stub backend: join a circle another
 * member made, set a status and then SOS, chat, show the code, leave, create a new circle, and see
 * it dropped once the backend forgets it. The other member is played by plain HTTP calls from the
 * test, sharing the backend with the phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

public class CircleTest {
    // another member's phone, talking to the same backend
    static String other(String job) throws Exception {
        // The host in the URL does not matter: the JVM's proxy settings send the request to the
        // stub, so this reaches the same backend as the suite.
        try (InputStream in = new URL("http://server-a.example/asha/t/" + job).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void joinStatusSosChatCodeLeaveCreateAndDrop() throws Exception {
        Phone.start();
        String[] bob = other("ccreate?name=Bob").trim().split("\\|");   // OK|code|member|token
        Phone.pick("Circle (family)");
        Phone.await("Circle");
        Phone.pick("Join with a code");
        Phone.await("Your name");
        Phone.type("Ann");
        Phone.await("Circle code");
        Phone.type(bob[1]);
        Phone.await("Circle " + bob[1]);
        // The creator is listed before the member who joined, each followed by an HH:MM time.
        assertTrue(Phone.text(), Phone.text().matches("Bob \\(\\d\\d:\\d\\d\\)\nAnn \\(\\d\\d:\\d\\d\\)\n"));

        Phone.press("Status / SOS");
        Phone.await("My status");
        Phone.pick("At work");
        Phone.await("Circle ");
        assertTrue(Phone.text(), Phone.text().contains("\nAnn - At work ("));
        Phone.press("Status / SOS");
        Phone.await("My status");
        Phone.pick("SOS - I need help");
        Phone.await("Circle ");
        assertTrue(Phone.text(), Phone.text().contains("\nSOS! Ann - At work ("));

        Phone.press("Chat");
        Phone.await("Chat");
        assertEquals("No messages yet.", Phone.text());
        Phone.press("Send message");
        Phone.await("Message");
        Phone.type("Home by 7");
        Phone.await("Circle ");
        Phone.press("Chat");
        Phone.await("Chat");
        assertTrue(Phone.text(), Phone.text().matches("\\d\\d:\\d\\d Ann: Home by 7\n"));
        Phone.press("Back");
        Phone.await("Circle ");

        Phone.press("Show code");
        Phone.await("Alert");
        assertEquals("Give this code to people who should join: " + bob[1], Phone.text());
        Phone.press("OK");
        Phone.await("Circle ");

        Phone.press("Leave circle");
        Phone.await("AshaRevive");
        String auth = "code=" + bob[1] + "&mid=" + bob[2] + "&tok=" + bob[3];
        // Leaving may reach the backend after the menu is back, so this polls for up to 5 s (100 ×
        // 50 ms) until the phone's member is gone.
        for (int i = 0; i < 100 && other("cget?" + auth).contains("Ann"); i++) Thread.sleep(50);
        assertTrue(other("cget?" + auth).startsWith("M|Bob|"));

        Phone.pick("Circle (family)");            // no circle saved: create one
        Phone.await("Circle");
        Phone.pick("Create a new circle");
        Phone.await("Your name");
        Phone.type("Ann");
        Phone.await("Circle ");
        assertTrue(Phone.text(), Phone.text().matches("Ann \\(\\d\\d:\\d\\d\\)\n"));

        Phone.stub.destroy();                     // a new backend knows no circles
        Phone.stub.waitFor();
        // The new backend takes the port still named in http.proxyPort, so the suite's proxy
        // setting stays valid; waitFor above lets the old process release that port first.
        Phone.startStub("stubs", Integer.parseInt(System.getProperty("http.proxyPort")));
        Phone.press("Refresh");
        Phone.await("Alert");
        assertEquals("This circle no longer exists.", Phone.text());
        Phone.press("OK");
        Phone.await("AshaRevive");
        Phone.pick("Circle (family)");            // the phone dropped it
        Phone.await("Circle");
        assertEquals("Create a new circle\nJoin with a code\n", Phone.text());
    }
}
