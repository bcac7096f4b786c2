/*
 * Stand-in for the radio stations' remote playlists: GET /playlists/<name>.pls or .m3u answers
 * with the file of that name in stubs/data (audio/x-scpls or audio/x-mpegurl), 404 for any other.
 * A run or test can make the lists slow or failing through two system properties:
 * standin.playlists.delay (milliseconds to wait before answering) and standin.playlists.status
 * (an HTTP status to answer with instead of the list).
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

final class PlaylistRoutes {
    private static final String PREFIX = "/playlists/";

    private PlaylistRoutes() {
    }

    static void register(HttpServer server) {
        server.createContext(PREFIX, exchange -> {
            try {
                long delay = Long.getLong("standin.playlists.delay", 0L);
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                Integer status = Integer.getInteger("standin.playlists.status");
                String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
                String type = name.endsWith(".pls") ? "audio/x-scpls"
                        : name.endsWith(".m3u") ? "audio/x-mpegurl" : null;
                Path file = StandInServer.data(name);
                if (status != null) {
                    StandInServer.send(exchange, status, "text/plain", "status " + status);
                } else if (!"GET".equals(exchange.getRequestMethod())) {
                    StandInServer.send(exchange, 405, "text/plain", "GET only");
                } else if (type == null || name.contains("/") || !Files.isRegularFile(file)) {
                    StandInServer.send(exchange, 404, "text/plain", "no such list");
                } else {
                    StandInServer.send(exchange, 200, type, Files.readAllBytes(file));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                exchange.close();
            }
        });
    }
}
