/*
 * Shares one suite between both tests and writes the backend's data folder itself, so shop
 * versions can change between refreshes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules the jobs rest on, through the suite: version comparison, the installed-versions record, percent encoding
public class RulesTest {
    static Path data;

    @BeforeClass
    public static void start() throws Exception {
        data = Files.createTempDirectory("stub");
        Files.copy(Paths.get("stubs", "cities.txt"), data.resolve("cities.txt"));
        shop("1.1", "1.9", "1.5");                // the suite's own version: no update banner
        Phone.startStub(data.toString(), 0);
        Phone.startSuite(Phone.JAR);
        // With no banner the menu shows at once; each test ends back on it, since both use this
        // one suite and either may run first.
        Phone.await("AshaRevive");
    }

    static void shop(String revive, String notes, String notesPro) throws Exception {
        // The backend rereads its files on every request, so a rewrite shows at the next Refresh;
        // the third field is the offered version.
        Files.write(data.resolve("shop.txt"), ("1|AshaRevive|" + revive + "|ExampleSoft|d|http://x/a.jad||9\n"
                + "2|Notes|" + notes + "|ExampleSoft|d|http://x/n.jad||9\n"
                + "3|Notes Pro|" + notesPro + "|ExampleSoft|d|http://x/p.jad||9\n").getBytes(StandardCharsets.UTF_8));
    }

    static void install(String app, String command) throws Exception {
        Phone.pick(app);
        Phone.await(app);
        Phone.press(command);
        // Nothing awaits the command, so Back is pressed on the app page straight away.
        Phone.press("Back");
        Phone.await("AshaShop");
    }

    static String refresh() throws Exception {
        Phone.press("Refresh");
        Phone.await("AshaShop");
        return Phone.text();
    }

    @Test
    public void versionTagsAndInstalledRecord() throws Exception {
        Phone.pick("AshaShop - apps");
        Phone.await("AshaShop");
        assertEquals("AshaRevive 1.1  [installed]\nNotes 1.9\nNotes Pro 1.5\n", Phone.text());
        install("Notes Pro", "Install");
        install("Notes", "Install");
        shop("1.0.9", "1.10", "1.5.2");
        // Versions are compared part by part as numbers: 1.10 beats the installed 1.9 even though
        // it is lower as text, 1.5.2 beats 1.5, and 1.0.9, below the suite's 1.1, still shows as
        // installed.
        assertEquals("AshaRevive 1.0.9  [installed]\nNotes 1.10  [UPDATE]\nNotes Pro 1.5.2  [UPDATE]\n", refresh());
        install("Notes", "Update");
        assertEquals("AshaRevive 1.0.9  [installed]\nNotes 1.10  [installed]\nNotes Pro 1.5.2  [UPDATE]\n", refresh());
        shop("1.1", "1.9.9", "1.4.9");
        // Notes is now recorded at 1.10, so the older 1.9.9 shows as installed, as does Notes Pro
        // at 1.4.9, below its installed 1.5.
        assertEquals("AshaRevive 1.1  [installed]\nNotes 1.9.9  [installed]\nNotes Pro 1.4.9  [installed]\n", refresh());
        Phone.press("Back");
        Phone.await("AshaRevive");
    }

    @Test
    public void typedTextReachesTheServerWhole() throws Exception {
        Phone.pick("Weather");
        Phone.await("Your city");
        Phone.type("são p");
        Phone.await("Pick your city");
        assertEquals("São Paulo, Brazil\n", Phone.text());
        Phone.pick("São Paulo");
        Phone.await("São Paulo");
        Phone.press("Back");
        Phone.await("AshaRevive");
        Phone.pick("Circle (family)");
        Phone.await("Circle");
        Phone.pick("Create a new circle");
        Phone.await("Your name");
        // Each of & = + % changes a raw query: & splits fields, = splits key from value, + decodes
        // to a space, and % starts an escape.
        Phone.type("Ann & Bob=1+½%");
        Phone.await("Circle ");
        assertTrue(Phone.text(), Phone.text().startsWith("Ann & Bob=1+½% ("));
        Phone.press("Back");
        Phone.await("AshaRevive");
    }
}
