/*
 * Stand-in for the object store that OssClientHelper uploads the captured pictures to: a small
 * HTTP server on 127.0.0.1 (port chosen at start) that keeps each object it is sent.
 * PUT /bucket/name stores the body; GET /bucket/name gives it back (404 when there is none).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectStoreServer {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private HttpServer server;

    public ObjectStoreServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The address to give the SDK as OSSConfig.OssEndPoint. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The object stored under bucket and name, or null. */
    public byte[] get(String bucket, String name) {
        return objects.get(bucket + "/" + name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().replaceFirst("^/", "");
        try (exchange) {
            // Any PUT with a bucket and name is stored without checking a signature or that the
            // bucket exists. The real object store refuses unsigned requests with 403 and unknown
            // buckets with 404.
            if ("PUT".equals(exchange.getRequestMethod()) && key.contains("/")) {
                try (InputStream in = exchange.getRequestBody()) {
                    objects.put(key, in.readAllBytes());
                }
                // Answers 200 with no body and no ETag header, where the real object store returns
                // the stored object's ETag.
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(key)) {
                byte[] body = objects.get(key);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }
}
