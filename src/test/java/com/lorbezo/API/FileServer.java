package com.lorbezo.API;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1:8070, where the tests' hosts file puts update-server.example. It
 * serves a file of the given size (byte i is i % 251), honouring Range, at most chunk bytes an
 * answer; a path ending in /missing gives 404.
 */
final class FileServer {
    final List<String> ranges = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final long size;
    private final int chunk;
    volatile boolean slow;

    FileServer(long size, int chunk) throws IOException {
        this.size = size;
        this.chunk = chunk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8070), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    static byte at(long i) {
        return (byte) (i % 251);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (ex.getRequestURI().getPath().endsWith("/missing")) {
                ex.sendResponseHeaders(404, 9);
                ex.getResponseBody().write("not found".getBytes());
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            long len = Math.min(chunk, size - from);
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (from + len - 1) + "/" + size);
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, len);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[65536];
            for (long sent = 0; sent < len; sent += buf.length) {
                int n = (int) Math.min(buf.length, len - sent);
                for (int i = 0; i < n; i++) buf[i] = at(from + sent + i);
                out.write(buf, 0, n);
                if (slow) Thread.sleep(50);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancel, or a length check that reads no body)
        }
    }
}
