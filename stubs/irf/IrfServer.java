// Stand-in for the IRF push server, which can't be had here: JDK only, on 127.0.0.1.
// GET /{topic} stays open and gets each event published to that topic as one line, flushed at once;
// POST /{topic} publishes its body (one event, a line of JSON) to every open GET of that topic and
// answers how many it reached. Start: java stubs/irf/IrfServer.java [port]
package irf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class IrfServer {
    private final Map<String, List<OutputStream>> subscribers = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("IRF server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new IrfServer()::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String topic = exchange.getRequestURI().getPath().substring(1);
        List<OutputStream> open = subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
        if (exchange.getRequestMethod().equals("GET")) {
            // The response stays open: POST writes the topic's events to it.
            exchange.sendResponseHeaders(200, 0);
            open.add(exchange.getResponseBody());
            return;
        }
        byte[] event = (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim() + "\n")
                .getBytes(StandardCharsets.UTF_8);
        int reached = 0;
        for (OutputStream out : open) {
            try {
                out.write(event);
                out.flush();
                reached++;
            } catch (IOException gone) {
                open.remove(out);
            }
        }
        byte[] answer = String.valueOf(reached).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
