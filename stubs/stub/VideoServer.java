/*
 * Serves files from one folder over loopback HTTP, starting as soon as it is constructed and
 * handling requests on a cached thread pool until stop is called. Each request goes through serve,
 * and a finally block closes its exchange even when serve throws.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video server, which is outside the app and can't be had here: a small HTTP
 * file server over one folder, on this machine's loopback.
 * GET /NAME answers the file NAME (course.json, VIDEO_ID.mp4, covers); with a Range header
 * "bytes=N-" it answers 206 and the file from byte N on.
 * GET /cover/VIDEO_ID answers the URL of VIDEO_ID.jpg or VIDEO_ID.png when that file is there.
 */
public class VideoServer {

    private final File dir;
    private final HttpServer server;
    /** the Range headers asked for, in order */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    public VideoServer(File dir, int port) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/cover/")) {
            String id = path.substring("/cover/".length());
            for (String extension : new String[]{".jpg", ".png"}) {
                if (new File(dir, id + extension).isFile()) {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    byte[] url = ("http://" + host + "/" + id + extension).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, url.length);
                    exchange.getResponseBody().write(url);
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        File file = new File(dir, path.substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null) {
            ranges.add(range);
            from = Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= file.length()) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
