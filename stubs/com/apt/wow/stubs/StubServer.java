/*
 * Each request is added to paths and bodies under the paths lock before any reply, so index i of
 * both lists always describes the same request. The reply is the file's bytes with status 200, or
 * an empty 404.
 */
package com.apt.wow.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the update server and the SDK's server: a small HTTP server on 127.0.0.1 that
 * answers each request, GET or POST, with the file at that path under its folder (404 where there
 * is none), and keeps each request's path and body.
 */
public class StubServer {
    public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());

    private final File folder;
    private final HttpServer server;

    /** Serves folder on the given port, or on a free one when port is 0. */
    public StubServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The body of the last request to path, or null. */
    public String body(String path) {
        synchronized (paths) {
            int index = paths.lastIndexOf(path);
            return index < 0 ? null : bodies.get(index);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (paths) {
            paths.add(path);
            bodies.add(body);
        }
        File file = new File(folder, path);
        if (file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
