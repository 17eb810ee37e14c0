package stubs;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server, on 127.0.0.1 with its data in
 * stubs/data: the lists, the collections, covers and tracks, the live /radio stream with ICY titles
 * (set with setTitle), the preroll clip and its counter. "{base}" in the JSON becomes this
 * server's address. Each request is logged and kept in requests().
 */
public class StandInServer {

    static final int METAINT = 8192;

    private final HttpServer server;
    private final Path data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String title = "Михаил Круг - Кольщик";
    private volatile boolean running = true;

    public StandInServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start() throws IOException {
        return new StandInServer(Paths.get("stubs", "data"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int counter() {
        return counter.get();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        running = false;
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        requests.add(path);
        System.out.println("[stand-in] GET " + path);
        try {
            if (path.equals("/radio")) {
                stream(exchange);
            } else if (path.startsWith("/preroll/") && path.endsWith("/counter")) {
                counter.incrementAndGet();
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/collection_")) {
                String rows = collection(path.substring(1));
                send(exchange, rows != null ? 200 : 404, "application/json",
                        (rows != null ? rows : "[]").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/(stations|artists|podcasts)")) {
                send(exchange, 200, "application/json", json(path.substring(1) + ".json").getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "audio/mpeg", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String collection(String key) throws IOException {
        try {
            JSONObject collections = new JSONObject(json("collections.json"));
            return collections.has(key) ? collections.get(key).toString() : null;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String json(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8).replace("{base}", url());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The endless station: stream.mp3 over and over, with a title block every METAINT bytes when asked. */
    private void stream(HttpExchange exchange) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        byte[] audio = Files.readAllBytes(data.resolve("stream.mp3"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        // A length of 0 makes HttpServer send this endless body with chunked encoding, which a
        // typical ICY station does not use, so the reader sees the raw stream only after the HTTP
        // client removes the chunking.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int position = 0;
        try {
            while (running) {
                int length = Math.min(METAINT, audio.length - position);
                if (icy) {
                    // METAINT bytes of audio, taken round the end of the file, then the block.
                    for (int sent = 0; sent < METAINT; sent += length, position = (position + length) % audio.length) {
                        length = Math.min(METAINT - sent, audio.length - position);
                        out.write(audio, position, length);
                    }
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                    block[0] = (byte) ((text.length + 15) / 16);
                    System.arraycopy(text, 0, block, 1, text.length);
                    out.write(block);
                } else {
                    out.write(audio, position, length);
                    position = (position + length) % audio.length;
                }
                out.flush();
            }
        } catch (IOException closedByClient) {
            // the player or the title reader hung up
        }
    }
}
