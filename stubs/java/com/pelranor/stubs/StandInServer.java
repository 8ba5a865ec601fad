package com.pelranor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for every server the app talks to (Agar's update CDN and analytics, the TV connector's
 * config and stats servers), which are the vendors' and can't be had here. It serves a folder of
 * files by GET with an ETag (304 on a matching If-None-Match, 404 for a missing file), prints each
 * request with its query and any POST body, and answers a POST with 200.
 *
 * Run: java StandInServer.java [port [folder]] (defaults 8765 and stubs/www).
 */
public class StandInServer {
    final HttpServer server;
    final File root;
    /** Every request line as printed, for a test to read. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static StandInServer shared;

    /** The one serving stubs/www on 8765, the address that the bundled configs name; started on first use. */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer(8765, new File("stubs/www"));
        }
        return shared;
    }

    public static synchronized void stopShared() {
        if (shared != null) {
            shared.server.stop(0);
            shared = null;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        String line = ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
                + (body.length > 0 ? " " + new String(body, "UTF-8") : "");
        if (ex.getRequestMethod().equals("POST")) {
            send(ex, line, 200, new byte[0]);
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(ex, line, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String etag = "\"" + sha1(data) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            send(ex, line, 304, new byte[0]);
            return;
        }
        send(ex, line, 200, data);
    }

    void send(HttpExchange ex, String line, int status, byte[] data) throws IOException {
        System.out.println(line + " -> " + status);
        requests.add(line + " -> " + status);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        new StandInServer(port, root);
        System.out.println("Serving " + root + " on http://localhost:" + port + "/");
    }
}
