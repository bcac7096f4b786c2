/*
 * Stand-in for the radio stations' Shoutcast v1 status pages: GET /7.html on a live station's
 * host and port (127.0.0.1:8761 Radio254200's station, 127.0.0.1:8762 Radio254201's) answers the
 * status line inside the page body, as those servers do:
 * current listeners, status (1 online, 0 offline), peak, max, unique listeners, bitrate, song.
 * A run or test may change a station's line (setStatusLine) and read how often it was asked.
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShoutcastRoutes {
    public static final int RADIO254200_PORT = 8761;
    public static final int RADIO254201_PORT = 8762;

    private static final Map<Integer, String> lines = new ConcurrentHashMap<>();
    private static final Map<Integer, AtomicInteger> requests = new ConcurrentHashMap<>();

    private ShoutcastRoutes() {
    }

    static void register(HttpServer server) throws IOException {
        reset();
        for (int port : new int[] {RADIO254200_PORT, RADIO254201_PORT}) {
            requests.put(port, new AtomicInteger());
            StandInServer.listen(port).createContext("/7.html", exchange -> {
                requests.get(port).incrementAndGet();
                String line = lines.get(port);
                StandInServer.send(exchange, 200, "text/html",
                        "<html><body>" + line + "</body></html>");
            });
        }
    }

    /** Each station back to its first status line. */
    public static void reset() {
        lines.put(RADIO254200_PORT, "12,1,40,100,9,128,Stand-in Artist - Morning Song");
        lines.put(RADIO254201_PORT, "3,0,25,50,2,64,Stand-in Band - Evening Song");
    }

    /** The text the station's page holds inside its body from now on. */
    public static void setStatusLine(int port, String line) {
        lines.put(port, line);
    }

    /** How many times the station's 7.html has been asked for. */
    public static int requests(int port) {
        return requests.get(port).get();
    }
}
