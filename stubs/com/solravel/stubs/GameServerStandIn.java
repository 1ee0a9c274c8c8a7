/*
 * Stand-in, not the game's server: that server cannot be had, so this small HTTP server does its part
 * for ServerSync and for the poster download in GameApp.loadSpriteTexture. It keeps the scores it is
 * sent and answers the ranks from them, stores uploads, answers the current date and time, and serves
 * news.txt and the poster PNGs from a folder. It routes on the path and the request alone, whatever the
 * Host header, so the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) points
 * the hosts that the code names at it.
 */
package com.solravel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServerStandIn {
    /** Each player's best score, by name. */
    private final Map<String, Integer> scores = new HashMap<String, Integer>();
    private final Path folder;
    private int uploadCount = 0;

    public GameServerStandIn(Path folder) {
        this.folder = folder;
    }

    /** Arguments: the port and the folder that holds news.txt and the posters (uploads land in its uploads/). */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Game server stand-in on port " + server.getAddress().getPort() + ", folder " + args[1]);
    }

    /** Starts a server on the port (0 takes a free one) and returns it, so that a caller can stop it. */
    public static HttpServer start(int port, Path folder) throws IOException {
        GameServerStandIn standIn = new GameServerStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(method + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");

            if (path.endsWith("/GetDateTime.php")) {
                // ServerSync reads one line and keeps it as the server time.
                reply(exchange, 200, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
            }
            else if (method.equals("PUT")) {
                // ServerSync parses the first line as an integer: the number of bytes stored.
                reply(exchange, 200, storeUpload(body) + "\n");
            }
            else if (method.equals("POST")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                if (form.containsKey("cscore")) {
                    submitScore(exchange, form);
                }
                else if (form.containsKey("name")) {
                    reply(exchange, 200, ranks(form.get("name")));
                }
                else {
                    reply(exchange, 400, "no name\n");
                }
            }
            else if (path.startsWith("/GG/")) {
                serveFile(exchange, path.substring(4));
            }
            else {
                reply(exchange, 404, "not found\n");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Keeps the score when the check value is the one ServerSync computes, (score + 137892521) ^ 0x1c67779b;
     * a wrong one is refused with 403, which ServerSync sees as a failed attempt. The reply line is the
     * player's rank.
     */
    private void submitScore(HttpExchange exchange, Map<String, String> form) throws IOException {
        String name = form.get("name");
        int score;
        long check;
        try {
            score = Integer.parseInt(form.get("score"));
            check = Long.parseLong(form.get("cscore"));
        } catch (NumberFormatException e) {
            reply(exchange, 400, "bad score\n");
            return;
        }
        if (name == null || check != ((score + 137892521L) ^ 0x1c67779bL)) {
            reply(exchange, 403, "refused\n");
            return;
        }
        int rank;
        synchronized (scores) {
            Integer best = scores.get(name);
            if (best == null || score > best) {
                scores.put(name, score);
            }
            rank = rankOf(sortedNames(), name);
        }
        reply(exchange, 200, rank + "\n");
    }

    /**
     * The format fetchRanks reads: the player's name, the number of players and the player's rank (0 when
     * the name has no score), one a line, then the best ten as name and score lines, highest score first.
     */
    private String ranks(String name) {
        StringBuilder text = new StringBuilder();
        synchronized (scores) {
            List<String> names = sortedNames();
            text.append(name).append('\n').append(names.size()).append('\n').append(rankOf(names, name)).append('\n');
            for (int index = 0; index < names.size() && index < 10; ++index) {
                text.append(names.get(index)).append('\n').append(scores.get(names.get(index))).append('\n');
            }
        }
        return text.toString();
    }

    /** Names by score, highest first; equal scores by name. */
    private List<String> sortedNames() {
        List<String> names = new ArrayList<String>(scores.keySet());
        names.sort((a, b) -> scores.get(a).equals(scores.get(b)) ? a.compareTo(b) : Integer.compare(scores.get(b), scores.get(a)));
        return names;
    }

    private static int rankOf(List<String> names, String name) {
        return names.indexOf(name) + 1;
    }

    private synchronized int storeUpload(byte[] data) throws IOException {
        Path uploads = folder.resolve("uploads");
        Files.createDirectories(uploads);
        ++uploadCount;
        Files.write(uploads.resolve("upload" + uploadCount + ".bin"), data);
        return data.length;
    }

    /** news.txt and the posters (<name>.png), from the folder; names with a path in them are not served. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = folder.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !Files.isRegularFile(file)) {
            reply(exchange, 404, "not found\n");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "text/plain");
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream output = exchange.getResponseBody();
        output.write(data);
    }
}
