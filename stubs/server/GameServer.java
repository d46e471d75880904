/*
 * Stand-in for the game-info server (a game's server, not rebuilt): the JDK's built-in HTTP server
 * answering POST /info?type=N with plain text from data.properties.
 * Run from the project's root: java stubs/server/GameServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

public class GameServer {
    private static final Properties data = new Properties();
    private static final Set<String> usedGifts = new HashSet<>();
    private static final Set<String> phones = new HashSet<>();
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/data.properties"), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/info", GameServer::handle);
        server.start();
        System.out.println("GameServer listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String reply;
        switch (query) {
            case "type=0": reply = data.getProperty("notice"); break;
            case "type=1": reply = data.getProperty("mail." + body, ""); break;
            case "type=2": reply = data.getProperty("switches"); break;
            case "type=3": reply = String.valueOf(System.currentTimeMillis()); break;
            case "type=4": reply = gift(body); break;
            case "type=5": reply = data.getProperty("prizes"); break;
            case "type=6":
                String[] prizes = data.getProperty("prizes").split(",");
                reply = prizes[random.nextInt(prizes.length)];
                break;
            case "type=7": phones.add(body); reply = "ok"; break;
            default: reply = null;
        }
        byte[] out = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String gift(String code) {
        String gift = data.getProperty("gift." + code);
        if (gift == null) {
            return "invalid";
        }
        return usedGifts.add(code) ? gift : "used";
    }
}
