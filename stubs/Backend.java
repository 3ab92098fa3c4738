// Stand-in for the AshaRevive backend (server-a.example / server-b.example, path /asha/t/<job>).
// JDK only. Start: java stubs/Backend.java <port> [data folder, default: stubs]
// The suite reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
// Answers plain UTF-8 text, one row a line, fields split by '|'; an error is one line "ERR|message".
// Data comes from the small .txt files beside this one; circles live in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Backend {
    static Path data;
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, Circle> circles = new HashMap<>();

    static class Member { String id, token, name, status = "", time; boolean sos; }
    static class Circle { int next = 1; Map<String, Member> members = new LinkedHashMap<>(); List<String> chat = new ArrayList<>(); }

    public static void main(String[] args) throws Exception {
        data = Path.of(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/asha/t/", Backend::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange ex) {
        String body;
        try {
            String job = ex.getRequestURI().getPath().substring("/asha/t/".length());
            body = answer(job, query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            body = "ERR|" + e.getMessage();
        }
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) q.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
            else q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // rows of a data file, comments and blank lines left out
    static List<String[]> rows(String file) throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\\|", -1));
        return out;
    }

    static String lines(List<String> rows) { return rows.isEmpty() ? "" : String.join("\n", rows) + "\n"; }

    static String answer(String job, Map<String, String> q) throws Exception {
        List<String> out = new ArrayList<>();
        switch (job) {
            case "geo": {
                String name = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                for (String[] c : rows("cities.txt"))
                    if (!name.isEmpty() && c[0].toLowerCase(Locale.ROOT).contains(name)) out.add(c[0] + "|" + c[1] + "|" + c[2] + "|" + c[3]);
                return lines(out);
            }
            case "weather": {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                String[] best = null; double bestD = Double.MAX_VALUE;
                for (String[] c : rows("cities.txt")) {
                    double d = Math.pow(Double.parseDouble(c[2]) - lat, 2) + Math.pow(Double.parseDouble(c[3]) - lon, 2);
                    if (d < bestD) { bestD = d; best = c; }
                }
                out.add(q.getOrDefault("name", best[0]) + "|" + best[4] + "|" + best[5] + "|" + best[6] + "|" + best[7] + "|" + best[8] + "|" + best[9]);
                for (String day : best[10].split(";")) out.add(day.replace('/', '|'));
                return lines(out);
            }
            case "news":
            case "live":
            case "shop":
                for (String[] r : rows(job + ".txt")) out.add(String.join("|", r));
                return lines(out);
            case "money": {
                Map<String, String[]> rates = new LinkedHashMap<>();
                for (String[] r : rows("rates.txt")) rates.put(r[0], r);
                String[] base = rates.get(q.getOrDefault("base", ""));
                if (base == null) return "ERR|Unknown currency " + q.getOrDefault("base", "") + ".";
                double amt;
                try { amt = Double.parseDouble(q.getOrDefault("amt", "1")); } catch (NumberFormatException e) { amt = Double.NaN; }
                if (Double.isNaN(amt) || Double.isInfinite(amt)) return "ERR|Not an amount: " + q.get("amt");
                for (String[] r : rates.values()) {
                    double v = amt * Double.parseDouble(base[2]) / Double.parseDouble(r[2]);
                    out.add(r[0] + "|" + r[1] + "|" + String.format(Locale.ROOT, "%.4f", v));
                }
                return lines(out);
            }
            default:
                if (job.startsWith("c")) synchronized (circles) { return circle(job, q); }
                return "ERR|Unknown job " + job + ".";
        }
    }

    static String circle(String job, Map<String, String> q) {
        String code = q.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT);
        if (job.equals("ccreate")) {
            do code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (circles.containsKey(code));
            circles.put(code, new Circle());
        }
        Circle c = circles.get(code);
        if (c == null) return "ERR|This circle no longer exists.";
        if (job.equals("ccreate") || job.equals("cjoin")) {
            Member m = new Member();
            m.id = String.valueOf(c.next++);
            m.token = random("0123456789abcdef", 16);
            m.name = q.getOrDefault("name", "");
            m.time = now();
            c.members.put(m.id, m);
            return "OK|" + code + "|" + m.id + "|" + m.token + "\n";
        }
        Member m = c.members.get(q.getOrDefault("mid", ""));
        if (m == null || !m.token.equals(q.get("tok"))) return "ERR|You are not a member of this circle.";
        switch (job) {
            case "cget": {
                List<String> out = new ArrayList<>();
                for (Member o : c.members.values()) out.add("M|" + o.name + "|" + o.status + "|" + o.time + "|" + (o.sos ? "1" : "0"));
                out.addAll(c.chat);
                return lines(out);
            }
            case "cping":
                if (q.containsKey("msg")) m.status = q.get("msg");
                if (q.containsKey("sos")) m.sos = q.get("sos").equals("1");
                m.time = now();
                return "OK\n";
            case "csay":
                c.chat.add("C|" + m.name + "|" + q.getOrDefault("txt", "").replace('|', '/') + "|" + now());
                return "OK\n";
            case "cleave":
                c.members.remove(m.id);
                if (c.members.isEmpty()) circles.remove(code);
                return "OK\n";
            default:
                return "ERR|Unknown job " + job + ".";
        }
    }

    static String random(String alphabet, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return s.toString();
    }

    static String now() { return LocalTime.now(ZoneOffset.UTC).withNano(0).toString().substring(0, 5); }
}
