/*
 * Stand-in for the app's server (the college's real server can't be had here): a small working replacement in plain
 * JDK Java, keeping its students and count lists in memory while it runs. Start it from the project's root with
 *   java stubs/EnglogueServer.java [port]      (default 8089, as in the app's R.string.server_url)
 * It answers the form posts that HttpHandler sends (register, login, audiolist, countlist) and serves the files of
 * stubs/audio at the audio list's links.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnglogueServer {

    static final Path DIR = Paths.get("stubs"), AUDIO = DIR.resolve("audio");
    static final Map<String, Map<String, String>> students = new ConcurrentHashMap<>();
    static final Map<String, String> countLists = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("ENGlogue server stand-in listening on port " + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/audio/")) {
            Path file = AUDIO.resolve(path.substring(7)).normalize();
            if (!file.startsWith(AUDIO) || !Files.isRegularFile(file)) {
                reply(exchange, 404, "Not found");
            } else {
                reply(exchange, 200, Files.readAllBytes(file));
            }
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String regno = form.getOrDefault("regno", "");
        Map<String, String> student = students.get(regno);
        switch (path) {
            case "/register":
                if (regno.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                    reply(exchange, 400, "Register number and password are required");
                } else if (students.putIfAbsent(regno, form) != null) {
                    reply(exchange, 409, "This register number is already registered");
                } else {
                    reply(exchange, 200, "Registered successfully. Please log in");
                }
                break;
            case "/login":
                if (student == null || !student.get("password").equals(form.get("password"))) {
                    reply(exchange, 401, "Wrong register number or password");
                } else {
                    reply(exchange, 200, countLists.getOrDefault(regno, ""));
                }
                break;
            case "/audiolist":
                if (student == null) {
                    reply(exchange, 401, "Unknown student");
                } else {
                    reply(exchange, 200, audioList(exchange.getRequestHeaders().getFirst("Host")));
                }
                break;
            case "/countlist":
                if (student == null) {
                    reply(exchange, 401, "Unknown student");
                } else {
                    countLists.put(regno, form.getOrDefault("countlist", ""));
                    reply(exchange, 200, "Saved");
                }
                break;
            default:
                reply(exchange, 404, "Not found");
        }
    }

    /** The catalogue as [{"audios":[{"id","name","link","disp"}..]}], each link on this server's audio path. */
    static String audioList(String host) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String line : Files.readAllLines(DIR.resolve("catalogue.csv"))) {
            String[] f = line.split(",");
            if (line.startsWith("#") || f.length != 3) continue;
            json.append(json.length() == 0 ? "" : ",").append("{\"id\":\"").append(f[0]).append("\",\"name\":\"").append(f[1])
                    .append("\",\"link\":\"http://").append(host).append("/audio/").append(f[1])
                    .append("\",\"disp\":\"").append(f[2]).append("\"}");
        }
        return "[{\"audios\":[" + json + "]}]";
    }

    static Map<String, String> form(String body) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
