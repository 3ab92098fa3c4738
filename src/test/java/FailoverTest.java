/*
 * Checks that the suite falls back to the mirror when the first server cannot be reached, and
 * shows an error once neither answers.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FailoverTest {
    @Test
    public void mirrorAnswersThenErrorWithNoServer() throws Exception {
        // Hosts listed here bypass the proxy, so only the first server's requests miss the stub
        // and go out to the real host.
        System.setProperty("http.nonProxyHosts", "server-a.example");   // server-a can't be reached, server-b can
        Phone.start();                                                   // the update check got its answer from the mirror
        Phone.pick("News");
        Phone.await("News");
        assertTrue(Phone.text(), Phone.text().startsWith("Rail line to the coast reopens\n"));
        Phone.stub.destroy();                                            // no server at all
        Phone.stub.waitFor();
        Phone.press("Refresh");
        Phone.await("Alert");
        assertTrue(Phone.text(), Phone.text().matches("Could not load \\(.+\\)\\. Check the internet connection\\."));
    }
}
