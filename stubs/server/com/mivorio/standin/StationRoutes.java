/*
 * Stand-in server routes (see StandInServer): the two radio stations' live streams. Radio254200's
 * station is http://127.0.0.1:8761/ and Radio254201's http://127.0.0.1:8762/. Each answers "/"
 * like a Shoutcast/Icecast server: icy headers and an endless audio/mpeg stream of silent MP3
 * frames, sent at the pace they play, until the listener hangs up (or after a few minutes).
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

final class StationRoutes {
    /** One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, stereo: 417 bytes, 26 ms of silence. */
    private static final byte[] FRAME = new byte[417];
    private static final long FRAME_NANOS = 1152L * 1_000_000_000L / 44100L;
    private static final long MAX_NANOS = 300L * 1_000_000_000L;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private StationRoutes() {
    }

    static void register(HttpServer server) throws IOException {
        station(8761, "Radio254200 Live");
        station(8762, "Radio254201 Live");
    }

    private static void station(int port, String name) throws IOException {
        StandInServer.listen(port).createContext("/", exchange -> stream(exchange, name));
    }

    private static void stream(HttpExchange exchange, String name) throws IOException {
        try {
            if (!"/".equals(exchange.getRequestURI().getPath())) {
                StandInServer.send(exchange, 404, "text/plain", "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", name);
            exchange.getResponseHeaders().set("icy-genre", "Various");
            exchange.getResponseHeaders().set("icy-br", "128");
            exchange.getResponseHeaders().set("icy-pub", "1");
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            long start = System.nanoTime();
            long sent = 0;
            try (OutputStream out = exchange.getResponseBody()) {
                while (sent * FRAME_NANOS < MAX_NANOS) {
                    out.write(FRAME);
                    sent++;
                    out.flush();
                    long ahead = start + sent * FRAME_NANOS - System.nanoTime();
                    if (ahead > 0)
                        Thread.sleep(ahead / 1_000_000L, (int) (ahead % 1_000_000L));
                }
            } catch (IOException | InterruptedException e) {
                // the listener hung up
            }
        } finally {
            exchange.close();
        }
    }
}
