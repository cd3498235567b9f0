/*
 * Answers the app's http requests from a local HttpServer. The constructor starts it on a free
 * port and points the http proxy properties at it. serve() registers a content type and body per
 * URL, handle() looks each request up by its full URL, and close() stops the server and clears the
 * proxy properties. hold() and release() bracket an unfinished request, so a download waits while
 * the request is held.
 */
package com.evvono.quran.Yoruba.translation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the app's placeholder http URLs from 127.0.0.1. It becomes Java's http proxy, so the
 * app's own URLs (example.com hosts) reach it unchanged. Each body is registered by its full URL.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Maps each URL to {content type, text body}. The text slot is null when the body was
     * registered as bytes; that body lives in the bytes map. The maps are concurrent because the
     * server thread reads them while the test registers entries.
     */
    private final Map<String, String[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bytes = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        // Port 0 takes any free port. Its number is read back for the proxy settings and for
        // hold().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Serves body at url with the given content type. */
    public LocalServer serve(String url, String contentType, String body) {
        // Registering a URL again replaces its entry. A text entry takes priority over a byte body
        // left from an earlier registration.
        bodies.put(url, new String[] {contentType, body});
        return this;
    }

    public LocalServer serve(String url, String contentType, byte[] body) {
        bodies.put(url, new String[] {contentType, null});
        bytes.put(url, body);
        return this;
    }

    /** Holds the server with an unfinished request until release, so a download waits for it. */
    public Socket hold() throws IOException, InterruptedException {
        // The request line is sent without the blank line that ends the headers, so the server
        // keeps waiting on this connection. The sleep gives the server time to take up the
        // connection before a download connects.
        Socket held = new Socket("127.0.0.1", server.getAddress().getPort());
        held.getOutputStream().write("GET http://stall.example.com/ HTTP/1.0\r\n".getBytes());
        Thread.sleep(200);
        return held;
    }

    /** Finishes the held request and reads its answer. */
    public static void release(Socket held) throws IOException {
        // This empty line ends the held request's headers. The stall URL is not registered, so the
        // answer is a 404. HTTP/1.0 makes the server close the connection afterwards, which ends
        // the read loop.
        held.getOutputStream().write("\r\n".getBytes());
        while (held.getInputStream().read() != -1) { /* the held request's answer */ }
        held.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        // Through a proxy, the request line carries the full URL. A direct request carries only
        // the path, so the URL is rebuilt from the Host header: path /episodes/ep1.mp3 with host
        // podcast.example.com becomes the full episode URL.
        if (!url.startsWith("http")) {
            url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
        }
        String[] entry = bodies.get(url);
        if (entry == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = entry[1] != null ? entry[1].getBytes("UTF-8") : bytes.get(url);
        exchange.getResponseHeaders().set("Content-Type", entry[0]);
        // The content length is the body's byte count, so the client knows exactly where the body
        // ends.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
