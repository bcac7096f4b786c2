/*
 * Stand-in server. The real Twitter API and the radio stations (their Shoutcast 7.html status
 * pages, remote playlists and downloadable files) can't be reached here; this small
 * HTTP server answers in their place on 127.0.0.1. The routes of each part are in the *Routes
 * classes beside it; their data files are in stubs/data.
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** The port of the main server; further ports are opened by the routes that need them. */
    public static final int PORT = Integer.getInteger("standin.port", 8754);

    private static final Map<Integer, HttpServer> servers = new HashMap<>();

    private StandInServer() {
    }

    /** Starts the server and every route once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (!servers.isEmpty()) {
            return;
        }
        HttpServer main;
        try {
            main = listen(PORT);
        } catch (java.net.BindException e) {
            // Another process (the start command, another test run) already serves these routes.
            System.out.println("stand-in server already running on port " + PORT);
            servers.put(PORT, null);
            return;
        }
        TwitterRoutes.register(main);
        PlaylistRoutes.register(main);
        ShoutcastRoutes.register(main);
        DownloadRoutes.register(main);
    }

    /** The server on the given port of 127.0.0.1, started on first use. */
    public static synchronized HttpServer listen(int port) throws IOException {
        HttpServer server = servers.get(port);
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "standin-" + port);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            servers.put(port, server);
        }
        return server;
    }

    /** A file of stubs/data (or of the folder the system property standin.data names). */
    public static Path data(String name) {
        return Paths.get(System.getProperty("standin.data", "stubs/data"), name);
    }

    /** Sends a whole answer and closes the exchange. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the server until the process is ended. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
