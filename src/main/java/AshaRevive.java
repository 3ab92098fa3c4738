/*
 * A single MIDlet offers a menu of features: weather, news, currency rates, a posts feed, an app
 * store and a family circle. Each feature's data is fetched as pipe-separated text lines from one
 * of two HTTP bases and shown on LCDUI screens. commandAction either builds a screen from rows
 * already parsed, or calls go, which records job and arg, shows a loading form and starts a
 * thread. That thread's run fetches base + job + "?" + arg, parses the body into rows and hands
 * off to a show method chosen by the job name. A generation counter lets run discard results once
 * the user cancels or starts another request, and a second thread started at launch checks the
 * shop for newer versions of installed apps.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable serves two kinds of background work, chosen by updCheck: the one-off update check
 * started in startApp, and the request thread started by every go.
 */
public class AshaRevive extends MIDlet implements CommandListener, Runnable {

    /**
     * Bases are tried in order starting at baseIx; each ends in a slash so the job name is
     * appended directly, giving base + "weather" and so on.
     */
    private static final String[] BASES = {
        "http://server-a.example/asha/t/",
        "http://server-b.example/asha/t/"
    };
    /**
     * Index of the base that last answered; run and checkUpdates start there, so after a failover
     * to index 1 the next request tries 1 first, then (1+1)%2 = 0.
     */
    private int baseIx = 0;          

    private Display display;
    private List menu, geoList, moneyList, liveList, shopList;
    private Form form, loading;
    private TextBox input;
    /**
     * Screen that error alerts and a cancelled load return to through backTo; null means the menu.
     */
    private Displayable back;

    /**
     * run copies job and arg when its thread starts; job also stays set afterwards, and
     * commandAction uses it to tell which feature the shared form belongs to.
     */
    private String job = "", arg = "";
    /**
     * Incremented by every go and by cancelling the loading screen; run compares its own copy
     * against it to drop stale results.
     */
    private int gen = 0;
    /**
     * Each element is the String[] fields of one line of the last response; parse replaces it
     * wholesale, so a list selection index maps to a row only while that list was built from the
     * current rows.
     */
    private Vector rows = new Vector();
    /**
     * Packed as name|lat|lon, built from a geo row in commandAction.
     */
    private String city = "";
    /**
     * Tells commandAction what the text box entry means: "city", "money", "ccname", "cjname",
     * "ccode" or "csay".
     */
    private String pendingMode = "";

    private Command cBack   = new Command("Back", Command.BACK, 1);
    private Command cExit   = new Command("Exit", Command.EXIT, 9);
    private Command cRefresh= new Command("Refresh", Command.SCREEN, 2);
    private Command cCity   = new Command("Change city", Command.SCREEN, 3);
    private Command cConvert= new Command("Convert PLN", Command.SCREEN, 3);
    private Command cOpen   = new Command("Open in browser", Command.SCREEN, 2);
    private Command cInstall= new Command("Install", Command.OK, 1);
    private Command cUpdate = new Command("Update", Command.OK, 1);
    /**
     * Shop row shown in detail or in the update banner; field 1 is the name, 2 the version, 4 the
     * description, 5 and 6 download links, 7 the size in KB.
     */
    private String shopItem[];
    private List newsList;
    private String newsLink = "";
    /**
     * True while the shared form shows an article, so Back returns to the news list instead of the
     * menu.
     */
    private boolean newsOpen = false;
    /**
     * Same role as newsOpen for a post opened from the posts list.
     */
    private boolean liveOpen = false;
    private Command cCur    = new Command("Change currency", Command.SCREEN, 4);
    /**
     * Base currency code; empty until chosen, in which case openMoney requests PLN and shows the
     * picker.
     */
    private String cur      = "";        
    /**
     * When true the money list shows "code - name" entries for choosing a currency instead of
     * converted rates.
     */
    private boolean pickCur = false;
    private Command cOk     = new Command("OK", Command.OK, 1);
    private Command cAbout  = new Command("About", Command.HELP, 5);

    private Command cStatus = new Command("Status / SOS", Command.SCREEN, 2);
    private Command cChat   = new Command("Chat", Command.SCREEN, 3);
    private Command cSend   = new Command("Send message", Command.OK, 1);
    private Command cLeave  = new Command("Leave circle", Command.SCREEN, 6);
    private Command cCode   = new Command("Show code", Command.SCREEN, 5);
    private List circList, circStart, statList;
    /**
     * Circle membership packed as name|code|member|token; empty when not in a circle.
     */
    private String circ = "";
    /**
     * True while the shared form shows the chat; go clears it so Back from a later form does not
     * jump to the circle list.
     */
    private boolean circChat = false;
    /**
     * Name typed before creating or joining; prefixed onto circ once the server answers.
     */
    private String tmpName = "";
    /**
     * Order matters: indexes 0 to 4 are sent as status text, 5 clears the status, 6 sets SOS and 7
     * cancels it, as decoded in the statList handler.
     */
    private String STAT[] = {"At home","At work","At school","On my way","All OK","Clear status","SOS - I need help","Cancel SOS"};
    /**
     * Set just before the first thread starts so that thread runs checkUpdates; run clears it
     * first, so later threads from go do their normal job.
     */
    private boolean updCheck = false; 

    // ---------- startup ----------
    protected void startApp() {
        // startApp runs again after a pause; a non-null display means the UI already exists, so
        // returning keeps the current screen.
        if (display != null) return;
        display = Display.getDisplay(this);
        // loadRec yields "" when nothing was saved, so a first launch starts with no city, circle
        // or currency.
        city = loadRec("arev");
        circ = loadRec("acirc");
        cur  = loadRec("acur");
        menu = new List("AshaRevive", List.IMPLICIT);
        menu.append("Weather", null);
        menu.append("News", null);
        menu.append("Money", null);
        menu.append("Aeroverse", null);
        menu.append("AshaShop - apps", null);
        menu.append("Circle (family)", null);
        menu.addCommand(cAbout);
        menu.addCommand(cExit);
        menu.setCommandListener(this);
        // When the app opens straight into the shop, back is set to the menu so errors and Back
        // fall back there.
        if (firstJob().equals("shop")) { back = menu; go("shop", ""); }
        else display.setCurrent(menu);
        // silent update check (runs after the UI is shown)
        updCheck = true; new Thread(this).start();
    }
    // a subclass returning "shop" opens straight into the app store
    protected String firstJob() { return ""; }
    protected void pauseApp() {}
    protected void destroyApp(boolean u) {}

    // ---------- persistence ----------
    private String loadRec(String name) {
        // Opens the store, creating it if needed, and reads record 1; any failure, including a new
        // store that has no record 1, gives "". The inner finally closes the store on both paths.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try { return new String(rs.getRecord(1), "UTF-8"); } catch (Exception e) { return ""; }
            finally { rs.closeRecordStore(); }
        } catch (Exception e) { return ""; }
    }
    private void saveRec(String name, String v) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // setRecord fails on a new empty store, and the catch then adds the first record,
            // which becomes record 1; so each store holds exactly one value. Errors are dropped
            // silently.
            try { byte[] b = v.getBytes("UTF-8"); try { rs.setRecord(1, b, 0, b.length); } catch (Exception e) { rs.addRecord(b, 0, b.length); } }
            finally { rs.closeRecordStore(); }
        } catch (Exception e) {}
    }
    /**
     * Keeps the in-memory city and the stored one in step.
     */
    private void saveCity(String packed) { city = packed; saveRec("arev", packed); }

    // ---------- HTTP GET (follows 301/302/303/307 redirects manually) ----------
    private String fetch(String url) throws Exception {
        // At most four connections: each redirect replaces url with its Location and loops, so
        // three redirects then a 200 succeed, while a fourth redirect ends in "too many
        // redirects".
        for (int hops = 0; hops < 4; hops++) {
            HttpConnection c = null; InputStream is = null;
            try {
                c = (HttpConnection) Connector.open(url);
                c.setRequestMethod(HttpConnection.GET);
                c.setRequestProperty("User-Agent", "AshaRevive/1.0");
                int code = c.getResponseCode();
                // 301, 302, 303 and 307 are all followed with a new GET.
                if (code == HttpConnection.HTTP_MOVED_PERM || code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER || code == HttpConnection.HTTP_TEMP_REDIRECT) {
                    String loc = c.getHeaderField("Location");
                    // A redirect without Location fails with the message "redirect", which run
                    // puts into its error alert.
                    if (loc == null) throw new Exception("redirect");
                    url = loc; continue;
                }
                // Any other status, such as 404, becomes the message "HTTP 404".
                if (code != HttpConnection.HTTP_OK) throw new Exception("HTTP " + code);
                is = c.openInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // Reads in 1 KB chunks until read returns -1, buffering the whole body before
                // decoding it as UTF-8.
                byte[] buf = new byte[1024]; int n;
                while ((n = is.read(buf)) >= 0) bo.write(buf, 0, n);
                return new String(bo.toByteArray(), "UTF-8");
            } finally {
                try { if (is != null) is.close(); } catch (Exception e) {}
                try { if (c != null) c.close(); } catch (Exception e) {}
            }
        }
        throw new Exception("too many redirects");
    }

    /**
     * Percent-encodes the UTF-8 bytes of s, keeping only ASCII letters and digits; everything
     * else, including spaces, dots and dashes, becomes %XX in upper case, e.g. "São" becomes
     * "S%C3%A3o".
     */
    private static String enc(String s) {
        StringBuffer o = new StringBuffer();
        byte[] b; try { b = s.getBytes("UTF-8"); } catch (Exception e) { b = new byte[0]; }
        String hex = "0123456789ABCDEF";
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into 0..255, so c >> 4 and c & 15 both index the hex
            // digits.
            int c = b[i] & 0xFF;
            if ((c>='a'&&c<='z')||(c>='A'&&c<='Z')||(c>='0'&&c<='9')) o.append((char)c);
            else { o.append('%'); o.append(hex.charAt(c >> 4)); o.append(hex.charAt(c & 15)); }
        }
        return o.toString();
    }

    // ---------- navigation / networking in background ----------
    private void go(String j, String a) {
        // circChat is cleared here so Back from a later screen is not treated as leaving the chat.
        job = j; arg = a; gen++; circChat = false;
        // A new loading form every time; commandAction recognises it by identity to cancel the
        // request.
        loading = new Form("Loading...");
        loading.append("Please wait...");
        loading.addCommand(cBack);
        loading.setCommandListener(this);
        display.setCurrent(loading);
        // Each call starts its own thread; an older thread still waiting on the network is
        // discarded by the gen check in run.
        new Thread(this).start();
    }

    public void run() {
        // Only the first thread after startApp takes this path.
        if (updCheck) { updCheck = false; checkUpdates(); return; }
        // Snapshots gen, job and arg so that later go calls cannot change which request this
        // thread makes or where its result goes.
        int myGen = gen; String myJob = job, myArg = arg; String body = ""; String err = null;
        // ---- failover: try main server, then mirror ----
        for (int attempt = 0; attempt < BASES.length; attempt++) {
            // Starts at the last working base; with baseIx = 1 the order is 1 then 0.
            int ix = (baseIx + attempt) % BASES.length;
            try {
                String u = BASES[ix] + myJob;
                // The query part is added only when there is an argument.
                if (myArg.length() > 0) u += "?" + myArg;
                body = fetch(u); 
                // On success the working base is remembered, and err is reset because an earlier
                // attempt may have set it.
                baseIx = ix; err = null; break;
            } catch (Exception e) { err = e.getMessage(); if (err == null) err = "no connection"; }
        }
        // Checked after the network wait: a cancel on the loading screen or a newer go has bumped
        // gen, so this thread shows nothing.
        if (myGen != gen) return; // user left - discard
        if (err != null) { showError("Could not load (" + err + "). Check the internet connection."); return; }
        // The server reports failures as a body starting "ERR|"; the rest is shown as the message,
        // so "ERR|Bad code" shows "Bad code".
        if (body.startsWith("ERR|")) {
            // circle no longer exists server-side -> drop it locally so we can create one
            if (body.indexOf("no longer") > 0) { circ = ""; saveRec("acirc", ""); }
            showError(body.substring(4)); return;
        }
        parse(body);
        // Any job starting with "c" (cget, ccreate, cjoin, cping, csay, cleave) goes to circDone.
        if (myJob.equals("geo"))          showGeo();
        else if (myJob.equals("weather")) showWeather();
        else if (myJob.equals("news"))    showNews();
        else if (myJob.equals("money"))   showMoney();
        else if (myJob.equals("live"))    showLive();
        else if (myJob.equals("shop"))    showShop();
        else if (myJob.startsWith("c"))   circDone(myJob);
    }

    // ---------- parse text into rows of fields ----------
    private void parse(String body) {
        // Splits on \n, strips one trailing \r and skips empty lines, so "a|b\r\n\nc" gives two
        // rows: ["a","b"] and ["c"].
        rows = new Vector();
        int pos = 0;
        while (pos < body.length()) {
            int nl = body.indexOf('\n', pos); if (nl < 0) nl = body.length();
            String line = body.substring(pos, nl);
            if (line.length() > 0 && line.charAt(line.length()-1) == '\r') line = line.substring(0, line.length()-1);
            pos = nl + 1;
            if (line.length() == 0) continue;
            rows.addElement(split(line));
        }
    }
    private static String[] split(String line) {
        Vector parts = new Vector(); int s = 0;
        // Empty fields are kept, so "a||b|" gives ["a","","b",""]; the result always has at least
        // one element, since "" gives [""].
        while (true) { int p = line.indexOf('|', s); if (p < 0) { parts.addElement(line.substring(s)); break; } parts.addElement(line.substring(s, p)); s = p + 1; }
        String[] a = new String[parts.size()]; parts.copyInto(a); return a;
    }
    /**
     * Missing fields read as "", so short rows never throw in the show methods.
     */
    private String col(String[] f, int i) { return (i < f.length) ? f[i] : ""; }
    private String[] row(int i) { return (String[]) rows.elementAt(i); }

    private Displayable backTo() { return (back == null) ? menu : back; }
    /**
     * The alert stays until dismissed, then the display moves to backTo.
     */
    private void showError(String msg) {
        Alert a = new Alert("AshaRevive", msg, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        display.setCurrent(a, backTo());
    }

    // ---------- WEATHER ----------
    private void openWeather() {
        // With no saved city the user types a name; picking from the geo results saves the city
        // and calls openWeather again, which then takes the request path.
        if (city.length() == 0) { askText("Your city", "city"); return; }
        String[] f = split(city);
        // For a saved city "Oslo|59.91|10.75" the argument is "lat=59%2E91&lon=10%2E75&name=Oslo",
        // since enc also encodes dots.
        go("weather", "lat=" + enc(col(f,1)) + "&lon=" + enc(col(f,2)) + "&name=" + enc(col(f,0)));
    }
    private void askText(String title, String mode) {
        // pendingMode is read later, when OK is pressed on this box.
        pendingMode = mode;
        int constraints = TextField.ANY;
        // Entries are capped at 30 characters; money amounts are limited to decimal input.
        if (mode.equals("money")) constraints = TextField.DECIMAL;
        input = new TextBox(title, "", 30, constraints);
        if (mode.equals("city")) input.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        input.addCommand(cOk);
        input.addCommand(cBack);
        input.setCommandListener(this);
        display.setCurrent(input);
    }
    /**
     * Each row shows fields 0 and 1; fields 2 and 3 are the coordinates saved when a row is
     * picked. The list is built before the empty check, so an empty result simply discards it.
     */
    private void showGeo() {
        geoList = new List("Pick your city", List.IMPLICIT);
        for (int i = 0; i < rows.size(); i++) geoList.append(col(row(i),0) + ", " + col(row(i),1), null);
        if (rows.size() == 0) { showError("Nothing found. Try another name."); return; }
        geoList.addCommand(cBack);
        geoList.setCommandListener(this);
        display.setCurrent(geoList);
    }
    /**
     * Row 0 holds the current conditions (place, temperature, description, feels-like, high, low,
     * wind); each later row is one forecast line with four fields.
     */
    private void showWeather() {
        if (rows.size() == 0) { showError("No weather data."); return; }
        String[] c = row(0);
        form = new Form(col(c,0));
        form.append(col(c,1) + " C\n");
        form.append(col(c,2) + "\n");
        form.append("Feels like " + col(c,3) + " C\n");
        form.append("High " + col(c,4) + " / low " + col(c,5) + " C\n");
        form.append("Wind " + col(c,6) + " km/h\n\n");
        for (int i = 1; i < rows.size(); i++) {
            String[] d = row(i);
            form.append(col(d,0) + ": " + col(d,1) + ", " + col(d,2) + " / " + col(d,3) + " C\n");
        }
        form.append("\nData: Open-Meteo.com");
        form.addCommand(cRefresh);
        form.addCommand(cCity);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    // ---------- NEWS ----------
    private void showNews() {
        // News rows carry the title in field 0; commandAction later reads the link from field 1
        // and the text from field 2.
        newsList = new List("News", List.IMPLICIT);
        newsList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++) newsList.append(col(row(i),0), null);
        if (rows.size() == 0) { showError("No news right now."); return; }
        newsList.addCommand(cRefresh);
        newsList.addCommand(cBack);
        newsList.setCommandListener(this);
        display.setCurrent(newsList);
    }

    // ---------- MONEY ----------
    private void openMoney() {
        // Without a saved currency the rates are fetched for PLN and shown as a picker.
        pickCur = (cur.length() == 0);
        String base = (cur.length() == 0) ? "PLN" : cur;
        go("money", "base=" + enc(base));
    }
    /**
     * The title's amount comes from arg, the argument of the request whose rows are being shown.
     */
    private void showMoney() {
        String title;
        if (pickCur) title = "Choose your currency";
        else {
            String amt = "1";
            int ai = arg.indexOf("amt=");
            // For arg "base=EUR&amt=12%2E5", v is "12%2E5", dec makes it "12.5" and the title
            // reads "12.5 EUR =".
            if (ai >= 0) { String v = arg.substring(ai + 4); int amp = v.indexOf('&'); if (amp >= 0) v = v.substring(0, amp); amt = dec(v); }
            title = amt + " " + cur + " =";
        }
        moneyList = new List(title, List.IMPLICIT);
        for (int i = 0; i < rows.size(); i++) {
            if (pickCur) moneyList.append(col(row(i),0) + " - " + col(row(i),1), null);
            else {
                // Rate lines show field 0, then field 2, then field 1 of each row.
                if (col(row(i),0).equals(cur)) continue; // skip the base currency
                moneyList.append(col(row(i),0) + "  " + col(row(i),2) + "   " + col(row(i),1), null);
            }
        }
        moneyList.setFitPolicy(Choice.TEXT_WRAP_ON);
        if (!pickCur) {
            moneyList.addCommand(cConvert);
            moneyList.addCommand(cCur);
            moneyList.addCommand(cRefresh);
        }
        moneyList.addCommand(cBack);
        moneyList.setCommandListener(this);
        display.setCurrent(moneyList);
    }
    /**
     * Characters that are not hex digits count as 0.
     */
    private static int hex(char c) { if (c >= '0' && c <= '9') return c - '0'; if (c >= 'A' && c <= 'F') return c - 'A' + 10; if (c >= 'a' && c <= 'f') return c - 'a' + 10; return 0; }
    /**
     * Turns each %XX into the character with that byte value and copies all other characters
     * unchanged.
     */
    private static String dec(String s) {
        StringBuffer o = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) { o.append((char)(hex(s.charAt(i+1)) * 16 + hex(s.charAt(i+2)))); i += 2; }
            else o.append(c);
        }
        return o.toString();
    }

    // ---------- Aeroverse ----------
    private void showLive() {
        // The list shows field 1 of each post; the detail form also shows field 0 as its heading.
        liveList = new List("Aeroverse", List.IMPLICIT);
        liveList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++) liveList.append(col(row(i),1), null);
        if (rows.size() == 0) { showError("No posts yet."); return; }
        liveList.addCommand(cRefresh);
        liveList.addCommand(cBack);
        liveList.setCommandListener(this);
        display.setCurrent(liveList);
    }

    // ---------- AshaShop - apps ----------
    private void showShop() {
        // An app is tagged only if haveVer knows an installed version: "[UPDATE]" when the shop
        // version is newer, "[installed]" otherwise.
        shopList = new List("AshaShop", List.IMPLICIT);
        for (int i = 0; i < rows.size(); i++) {
            String name = col(row(i),1), ver = col(row(i),2);
            String have = haveVer(name), tag = "";
            if (have.length() > 0) tag = newer(ver, have) ? "  [UPDATE]" : "  [installed]";
            shopList.append(name + " " + ver + tag, null);
        }
        if (rows.size() == 0) { showError("The shop is being filled - come back soon."); return; }
        shopList.addCommand(cRefresh);
        shopList.addCommand(cBack);
        shopList.setCommandListener(this);
        display.setCurrent(shopList);
    }
    /**
     * ix is the selected list index; it matches rows because showShop built the list from these
     * same rows.
     */
    private void showApp(int ix) {
        shopItem = row(ix);
        form = new Form(col(shopItem,1));
        String have = haveVer(col(shopItem,1));
        boolean upd = (have.length() > 0 && newer(col(shopItem,2), have));
        form.append("Version " + col(shopItem,2) + "   " + col(shopItem,7) + " KB\n");
        if (have.length() > 0) form.append(upd ? ("You have " + have + " - a newer version is available.\n") : ("You have the latest version (" + have + ").\n"));
        form.append("\n");
        form.append(col(shopItem,4) + "\n\n");
        form.append("Install downloads the app. When the phone asks, allow it and accept the installation.");
        // Install and Update are handled identically in commandAction; only the label differs.
        form.addCommand(upd ? cUpdate : cInstall);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    // installed version of an app; for AshaRevive itself this MIDlet's own MIDlet-Version is used,
    // otherwise the version recorded in RMS when it was installed from the shop
    private String haveVer(String name) {
        // Matches any shop name containing "AshaRevive"; if the descriptor gives no version, the
        // RMS registry is used instead.
        if (name.indexOf("AshaRevive") >= 0) {
            String v = getAppProperty("MIDlet-Version");
            if (v != null && v.length() > 0) return v;
        }
        return instVer(name);
    }
    // version of an app WE installed (from a small RMS record)
    private String instVer(String name) {
        // The registry is one string of entries, each "|name~version", e.g. "|Foo~1.2|Bar~3".
        String reg = loadRec("ainst"); // lines of name~version, separated by |
        int i = reg.indexOf("|" + name + "~");
        if (i < 0) return "";
        // For "|Foo~1.2|Bar~3" and name "Bar": i = 8, s = 8 + 3 + 2 = 13, no later '|', so the
        // result is "3".
        int s = i + name.length() + 2, e = reg.indexOf("|", s);
        return (e < 0) ? reg.substring(s) : reg.substring(s, e);
    }
    private void setInst(String name, String ver) {
        String reg = loadRec("ainst");
        int i = reg.indexOf("|" + name + "~");
        // Removes an existing entry from its '|' up to the next '|' and appends the new one, so
        // setting Foo to 2 in "|Foo~1|Bar~2" gives "|Bar~2|Foo~2".
        if (i >= 0) { int e = reg.indexOf("|", i + 1); reg = reg.substring(0, i) + (e < 0 ? "" : reg.substring(e)); }
        saveRec("ainst", reg + "|" + name + "~" + ver);
    }
    // true if "a" is greater than "b" (compare numeric dot components: 1.6 > 1.5, 1.5.2 > 1.5)
    private boolean newer(String a, String b) {
        // Walks both strings one dot-separated component at a time and compares them as numbers; a
        // missing component counts as 0, so "1.5" and "1.5.0" are equal, and "1.10" beats "1.9"
        // because 10 > 9.
        int i = 0, j = 0;
        while (i < a.length() || j < b.length()) {
            int x = 0, y = 0;
            // Non-digit characters inside a component are skipped, so "2b" reads as 2.
            while (i < a.length() && a.charAt(i) != '.') { char c = a.charAt(i); if (c >= '0' && c <= '9') x = x * 10 + (c - '0'); i++; }
            while (j < b.length() && b.charAt(j) != '.') { char c = b.charAt(j); if (c >= '0' && c <= '9') y = y * 10 + (c - '0'); j++; }
            // Steps over the dot; going past the end is harmless because the loops check the
            // length.
            i++; j++;
            if (x > y) return true;
            if (x < y) return false;
        }
        return false;
    }
    // background: on start, check if any installed app listed in the shop has a newer version.
    // only show the banner if the user is not in the middle of something (job == "" and the menu is showing, or still about to show at start).
    private void checkUpdates() {
        // Same failover as run but without gen; the body is parsed into a local vector so the rows
        // behind the current screen are left untouched.
        String body = ""; boolean ok = false;
        for (int a = 0; a < BASES.length && !ok; a++) {
            try { body = fetch(BASES[(baseIx + a) % BASES.length] + "shop"); ok = true; baseIx = (baseIx + a) % BASES.length; } catch (Exception e) {}
        }
        if (!ok) return;
        Vector vr = new Vector(); int p = 0;
        while (p < body.length()) {
            int nl = body.indexOf('\n', p); if (nl < 0) nl = body.length();
            String ln = body.substring(p, nl);
            if (ln.length() > 0 && ln.charAt(ln.length()-1) == '\r') ln = ln.substring(0, ln.length()-1);
            p = nl + 1;
            if (ln.length() > 0) vr.addElement(split(ln));
        }
        StringBuffer up = new StringBuffer();
        String[] top = null;
        for (int i = 0; i < vr.size(); i++) {
            String[] r = (String[]) vr.elementAt(i);       // 1=name 2=version 4=desc 7=size in KB
            String have = haveVer(col(r,1));
            if (have.length() > 0 && newer(col(r,2), have)) {
                // The first app with a newer version becomes the target of the Update command;
                // every such app is listed in the text.
                if (top == null) top = r;
                up.append(col(r,1)).append(" ").append(col(r,2)).append("\n");
            }
        }
        if (top == null) return;
        // Stays quiet once any go has set job, or while a screen other than the menu is showing.
        if (job.length() > 0 || (display.getCurrent() != null && display.getCurrent() != menu)) return; // the user is working - keep quiet
        // back is the menu, so Back from this form falls through to the menu branch in
        // commandAction.
        shopItem = top; back = menu;
        form = new Form("Update available");
        form.append("New version:\n" + up.toString() + "\nTap Update to download it. The phone will ask you to confirm the installation.");
        form.addCommand(cUpdate);
        form.addCommand(cBack);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    private void open(String url) {
        if (url == null || url.length() == 0) { showError("No link."); return; }
        // platformRequest returning true means the platform wants this MIDlet to exit before it
        // handles the link, so the app closes itself.
        try { if (platformRequest(url)) notifyDestroyed(); }
        catch (Exception e) { showError("Cannot open the link."); }
    }

    // ---------- CIRCLE ----------
    private String cc(int i) { return col(split(circ), i); }       // circ = name|code|member|token
    /**
     * Credentials added to every circle request after joining.
     */
    private String cauth() { return "code=" + enc(cc(1)) + "&mid=" + enc(cc(2)) + "&tok=" + enc(cc(3)); }
    private void openCircle() {
        // Not yet in a circle: offer create or join instead of sending a request.
        if (circ.length() == 0) {
            circStart = new List("Circle", List.IMPLICIT);
            circStart.append("Create a new circle", null);
            circStart.append("Join with a code", null);
            circStart.addCommand(cBack); circStart.setCommandListener(this);
            display.setCurrent(circStart); return;
        }
        go("cget", cauth());
    }
    private void circDone(String j) {
        // cget may legitimately return no rows and still shows the circle; every other job needs
        // row 0.
        if (rows.size() == 0 && !j.equals("cget")) { showError("No answer."); return; }
        if (j.equals("ccreate") || j.equals("cjoin")) {
            // The create or join reply puts code, member and token in fields 1 to 3; they are
            // stored after tmpName, then the circle is loaded.
            String[] r = row(0); // fields 1..3: code|member|token
            circ = tmpName + "|" + col(r,1) + "|" + col(r,2) + "|" + col(r,3); saveRec("acirc", circ);
            go("cget", cauth()); return;
        }
        // A status change or a message reloads the circle so its list shows the result.
        if (j.equals("cping") || j.equals("csay")) { go("cget", cauth()); return; }
        // For cleave, commandAction already cleared circ and showed the menu, so the reply is
        // ignored.
        if (j.equals("cleave")) return; // the menu is already shown
        showCircle();
    }
    private void showCircle() {
        // Member rows start with "M", e.g. "M|Ann|At home|12:05|1" shows as "SOS! Ann - At home
        // (12:05)".
        circList = new List("Circle " + cc(1), List.IMPLICIT);
        circList.setFitPolicy(Choice.TEXT_WRAP_ON);
        for (int i = 0; i < rows.size(); i++) {
            String[] r = row(i);
            if (!col(r,0).equals("M")) continue;                           // only member rows
            String s = col(r,1);
            if (col(r,4).equals("1")) s = "SOS! " + s;
            if (col(r,2).length() > 0) s += " - " + col(r,2);              // status text
            s += " (" + col(r,3) + ")";
            circList.append(s, null);
        }
        circList.addCommand(cStatus); circList.addCommand(cChat); circList.addCommand(cRefresh); circList.addCommand(cCode); circList.addCommand(cLeave); circList.addCommand(cBack);
        circList.setCommandListener(this); display.setCurrent(circList);
    }
    /**
     * Chat lines are the "C" rows of the last cget, shown as field 3, field 1, then field 2; no
     * new request is made, so the chat is as fresh as the last refresh.
     */
    private void showChat() {
        form = new Form("Chat");
        int n = 0;
        for (int i = 0; i < rows.size(); i++) {
            String[] r = row(i); if (!col(r,0).equals("C")) continue; n++;  // only chat lines
            form.append(col(r,3) + " " + col(r,1) + ": " + col(r,2) + "\n");
        }
        if (n == 0) form.append("No messages yet.");
        // circChat makes Back return to the circle list.
        form.addCommand(cSend); form.addCommand(cBack); form.setCommandListener(this); circChat = true;
        display.setCurrent(form);
    }
    private void showStatusList() {
        statList = new List("My status", List.IMPLICIT);
        for (int i = 0; i < STAT.length; i++) statList.append(STAT[i], null);
        statList.addCommand(cBack); statList.setCommandListener(this); display.setCurrent(statList);
    }

    public void commandAction(Command c, Displayable d) {
        // Exit and About are checked first, since they are the only commands on the menu besides
        // selection.
        if (c == cExit) { notifyDestroyed(); return; }
        if (c == cAbout) {
            Alert a = new Alert("AshaRevive", "AshaRevive 1.1 by ExampleSoft. Weather, news, money, Aeroverse, family circle and an app store for old Nokia phones. Data: Open-Meteo, NBP, Google News.", null, AlertType.INFO);
            a.setTimeout(Alert.FOREVER); display.setCurrent(a, menu); return;
        }
        // Any command on the loading screen cancels: bumping gen makes the running thread discard
        // its result.
        if (d == loading) { gen++; display.setCurrent(backTo()); return; } // cancel the request
        // Back is decided by the current screen and by feature state, because one form field is
        // shared by weather, article, post, app detail, update banner and chat.
        if (c == cBack) {
            if (d == input) display.setCurrent(backTo());
            else if (d == form && shopItem != null && shopList != null && job.equals("shop")) { display.setCurrent(shopList); shopItem = null; }
            else if (d == form && newsList != null && job.equals("news") && newsOpen) { newsOpen = false; display.setCurrent(newsList); }
            else if (d == form && liveList != null && job.equals("live") && liveOpen) { liveOpen = false; display.setCurrent(liveList); }
            else if (d == shopList && firstJob().equals("shop")) notifyDestroyed();    // landed in the shop -> leaving closes it
            else if (d == form && circChat && circList != null) { circChat = false; display.setCurrent(circList); }
            else if (d == statList && circList != null) { display.setCurrent(circList); }
            else { display.setCurrent(menu); back = menu; }
            return;
        }
        if (d == menu) {
            // Indexes follow the append order in startApp.
            int ix = menu.getSelectedIndex(); back = menu;
            if (ix == 0) openWeather();
            else if (ix == 1) go("news", "");
            else if (ix == 2) openMoney();
            else if (ix == 3) go("live", "");
            else if (ix == 4) go("shop", "");
            else if (ix == 5) openCircle();
            return;
        }
        if (d == input) {
            String v = input.getString(); if (v == null) v = "";
            while (v.length() > 0 && v.charAt(0) == ' ') v = v.substring(1); // drop leading spaces
            if (v.length() == 0) return;
            if (pendingMode.equals("city")) go("geo", "q=" + enc(v));
            else if (pendingMode.equals("ccname")) { tmpName = v; go("ccreate", "name=" + enc(v)); }
            else if (pendingMode.equals("cjname")) { tmpName = v; askText("Circle code (6 characters)", "ccode"); }
            else if (pendingMode.equals("ccode")) { go("cjoin", "name=" + enc(tmpName) + "&code=" + enc(v)); }
            else if (pendingMode.equals("csay")) { go("csay", cauth() + "&txt=" + enc(v)); }
            else { pickCur = false; go("money", "base=" + enc(cur) + "&amt=" + enc(v)); }
            return;
        }
        if (d == geoList) {
            String[] r = row(geoList.getSelectedIndex());
            // Stores name, lat and lon from geo fields 0, 2 and 3, in the order openWeather reads
            // them.
            saveCity(col(r,0) + "|" + col(r,2) + "|" + col(r,3));
            openWeather();
            return;
        }
        if (d == circStart) {
            // Index 0 creates a circle, 1 joins one; both ask for the user's name first.
            if (circStart.getSelectedIndex() == 0) askText("Your name", "ccname");
            else askText("Your name", "cjname");
            return;
        }
        if (d == circList) {
            if (c == cRefresh) go("cget", cauth());
            else if (c == cStatus) showStatusList();
            else if (c == cChat) showChat();
            else if (c == cCode) { Alert a = new Alert("Circle code", "Give this code to people who should join: " + cc(1), null, AlertType.INFO); a.setTimeout(Alert.FOREVER); display.setCurrent(a, circList); }
            else if (c == cLeave) { go("cleave", cauth()); circ = ""; saveRec("acirc", ""); display.setCurrent(menu); back = menu; }
            return;
        }
        if (d == statList) {
            // k follows the STAT order.
            int k = statList.getSelectedIndex(); String a = cauth(), body;
            // For k = 1 the query ends "&msg=At%20work".
            if (k <= 4) body = a + "&msg=" + enc(STAT[k]);
            else if (k == 5) body = a + "&msg=";
            else if (k == 6) body = a + "&sos=1";
            else body = a + "&sos=0";
            go("cping", body); return;
        }
        // These form branches rely on which commands each form carries: Send only on the chat,
        // Refresh and Change city only on the weather form.
        if (d == form && c == cSend) { askText("Message", "csay"); return; }
        if (d == form && c == cRefresh) { openWeather(); return; }
        if (d == form && c == cCity) { askText("Your city", "city"); return; }
        if (d == form && (c == cInstall || c == cUpdate)) {
            if (shopItem != null) {
                // Uses the link in field 5, or field 6 when field 5 is empty.
                String u = col(shopItem,5); if (u.length() == 0) u = col(shopItem,6);
                // The version is recorded when the link is handed over; haveVer reads it back for
                // the shop tags and the update check.
                setInst(col(shopItem,1), col(shopItem,2)); // remember the version we install
                open(u);                                    // hand the download link to the platform
            }
            return;
        }
        if (d == form && c == cOpen) { open(newsLink); return; }
        if (d == newsList) {
            if (c == cRefresh) { go("news", ""); return; }
            // News fields: 0 title, 1 link kept for Open in browser, 2 text.
            String[] r = row(newsList.getSelectedIndex());
            newsLink = col(r,1);
            form = new Form("News");
            form.append(col(r,0) + "\n\n" + col(r,2));
            form.addCommand(cOpen); form.addCommand(cBack); form.setCommandListener(this); newsOpen = true;
            display.setCurrent(form);
            return;
        }
        if (d == moneyList) {
            // Refresh repeats the same argument, keeping the entered amount.
            if (c == cRefresh) { go("money", arg); return; }
            if (c == cConvert) { askText("Amount in " + cur, "money"); return; }
            // The picker is rebuilt from the current rows without a new request.
            if (c == cCur) { pickCur = true; showMoney(); return; }
            // An IMPLICIT list reports a selection as SELECT_COMMAND; selecting a rate line does
            // nothing.
            if (pickCur && c == List.SELECT_COMMAND) {
                int k = moneyList.getSelectedIndex();
                // The bounds check guards against a selection that does not map to a row.
                if (k >= 0 && k < rows.size()) { cur = col(row(k),0); saveRec("acur", cur); pickCur = false; go("money", "base=" + enc(cur)); }
                return;
            }
            return;
        }
        if (d == liveList) {
            if (c == cRefresh) { go("live", ""); return; }
            // The selected index maps to rows because showLive built the list from them.
            String[] r = row(liveList.getSelectedIndex());
            form = new Form("Aeroverse");
            form.append(col(r,0) + "\n\n" + col(r,1));
            form.addCommand(cBack); form.setCommandListener(this); liveOpen = true;
            display.setCurrent(form);
            return;
        }
        if (d == shopList) {
            if (c == cRefresh) { go("shop", ""); return; }
            // Any other command here, including selection, opens the detail of the selected app.
            showApp(shopList.getSelectedIndex());
            return;
        }
    }
}
