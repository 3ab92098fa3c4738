/*
 * Holds the start-up update check on a bare socket acting as the proxy, answers it only once the
 * city prompt has text, and checks that the late answer changes nothing on screen.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class UpdateCheckQuietTest {
    @Test
    public void lateCheckLeavesTheOpenPromptAlone() throws Exception {
        ServerSocket server = new ServerSocket(0);       // holds the start-up check until the user is typing
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        Phone.startSuite(Phone.JAR);
        // The suite's first connection is taken as the update check; no backend process runs in
        // this test.
        Socket check = server.accept();
        Phone.await("AshaRevive");
        Phone.pick("Weather");
        Phone.await("Your city");
        ((TextBox) Phone.screen()).setString("hel");
        BufferedReader request = new BufferedReader(new InputStreamReader(check.getInputStream()));
        // Reads request headers up to the blank line; the HTTP/1.0 reply has no length, so closing
        // the socket ends it.
        while (request.readLine().length() > 0) {}
        OutputStream answer = check.getOutputStream();
        answer.write("HTTP/1.0 200 OK\r\n\r\n1|AshaRevive|1.2|ExampleSoft|New.|http://x/a.jad||64\n".getBytes("UTF-8"));
        check.close();
        Thread.sleep(1000);
        assertEquals("Your city", Phone.screen().getTitle());
        assertEquals("hel", Phone.text());
    }
}
