/* Stand-in server routes (see StandInServer): to be written by the part that needs them. */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpServer;

final class ShoutcastRoutes {
    private ShoutcastRoutes() {
    }

    static void register(HttpServer server) {
    }
}
