/*
 * Stand-in for the app's servers, which can't be had here: serves the language packs found under
 * <data>/packs (GET /packs lists them as "id<TAB>name" lines, GET /packs/<id>/<file> gives a file)
 * and keeps each report posted to /report/<name> as a line of <data>/received/<name>.log. For
 * personalization, GET /personalize/<service id>?account=<account> answers the account's text,
 * <data>/personalize/<service id>/<account>.txt (404 when there is none), or 503 (busy) while the
 * file <data>/personalize/busy exists.
 * Start: java stubs/server/com/cynelor/server/StubServer.java [port] [data folder]
 */
package com.cynelor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.stream.Stream;

public final class StubServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = start(port, data);
        System.out.println("Serving " + data.toAbsolutePath() + " on port " + server.getAddress().getPort());
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, final Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/packs", exchange -> packs(exchange, data.resolve("packs")));
        server.createContext("/personalize/", exchange -> personalize(exchange, data.resolve("personalize")));
        server.createContext("/report/", exchange -> report(exchange, data.resolve("received")));
        server.start();
        return server;
    }

    private static void packs(HttpExchange exchange, Path packs) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/packs")) {
            StringBuilder list = new StringBuilder();
            try (Stream<Path> dirs = Files.list(packs)) {
                for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                    Properties properties = new Properties();
                    try (InputStream in = Files.newInputStream(dir.resolve("pack.properties"))) {
                        properties.load(in);
                    }
                    list.append(dir.getFileName()).append('\t')
                            .append(properties.getProperty("name")).append('\n');
                }
            }
            reply(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = packs.resolve(path.substring("/packs/".length())).normalize();
        if (!file.startsWith(packs) || !Files.isRegularFile(file)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file));
    }

    private static void personalize(HttpExchange exchange, Path personalize) throws IOException {
        if (Files.exists(personalize.resolve("busy"))) {
            reply(exchange, 503, new byte[0]);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String account = query == null || !query.startsWith("account=") ? "" : query.substring("account=".length());
        Path file = personalize.resolve(exchange.getRequestURI().getPath().substring("/personalize/".length()))
                .resolve(account + ".txt").normalize();
        if (account.isEmpty() || !file.startsWith(personalize) || !Files.isRegularFile(file)) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file));
    }

    private static void report(HttpExchange exchange, Path received) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, new byte[0]);
            return;
        }
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Files.createDirectories(received);
        Files.write(received.resolve(name + ".log"),
                (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        reply(exchange, 200, new byte[0]);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
