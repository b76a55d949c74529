/*
 * Stand-in for the push server, which is outside code that can't be had here. It serves the one
 * endpoint NotifyService long-polls, GET /v1/push/stream, to the holder of one bearer token.
 * Each line read on standard input is one note (a JSON object, as Notifier.show reads it), queued
 * for the next poll; a poll waits up to 25 s for a note and answers every note queued since the
 * last one. The end of standard input stops the server.
 *
 * Run: java stubs/PushServer.java <port> <token>   (port 0 takes a free port; the first line
 * printed gives the port it listens on)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushServer {
    private static final BlockingQueue<String> notes = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        String token = args[1];
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!"/v1/push/stream".equals(exchange.getRequestURI().getPath())) {
                    answer(exchange, 404, "{\"error\":\"not found\"}");
                } else if (!("Bearer " + token).equals(
                        exchange.getRequestHeaders().getFirst("Authorization"))) {
                    answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                } else {
                    answer(exchange, 200, "{\"notes\":[" + String.join(",", waitForNotes()) + "]}");
                }
            }
        });
        server.start();
        System.out.println("listening on port " + server.getAddress().getPort());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) notes.add(line.trim());
        }
        server.stop(0);
        System.exit(0);
    }

    /** Every note queued since the last poll, waiting up to 25 s for the first. */
    private static List<String> waitForNotes() {
        List<String> out = new ArrayList<>();
        try {
            String first = notes.poll(25, TimeUnit.SECONDS);
            if (first != null) out.add(first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        notes.drainTo(out);
        return out;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
