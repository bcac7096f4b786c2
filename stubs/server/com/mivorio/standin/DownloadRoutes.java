/*
 * Stand-in for the radio stations' downloadable audio files (the offline cache's FileDownloader
 * and SetRingtoneService fetch them):
 *   GET /downloads/<name>.wav         a 30 second WAV tone (8 kHz, 8 bit, mono), audio/wav, with
 *                                     Content-Length
 *   GET /downloads/slow/<name>.wav    the same file sent slowly, 8000 bytes every 100 ms (about 3
 *                                     seconds in all), for cancelling a running download
 *   GET /downloads/portal/<anything>  a text/html page, as a captive portal answers in place of
 *                                     the file
 * Anything else under /downloads/ is 404.
 */
package com.mivorio.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

final class DownloadRoutes {
    private static final String PREFIX = "/downloads/";
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 30;

    private DownloadRoutes() {
    }

    static void register(HttpServer server) {
        server.createContext(PREFIX, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
            if (!"GET".equals(exchange.getRequestMethod())) {
                StandInServer.send(exchange, 405, "text/plain", "GET only");
            } else if (name.startsWith("portal/")) {
                StandInServer.send(exchange, 200, "text/html; charset=utf-8",
                        "<html><body><h1>Sign in to the network</h1></body></html>");
            } else if (name.startsWith("slow/") && isWav(name.substring(5))) {
                sendSlowly(exchange, wav());
            } else if (isWav(name)) {
                StandInServer.send(exchange, 200, "audio/wav", wav());
            } else {
                StandInServer.send(exchange, 404, "text/plain", "no such file");
            }
        });
    }

    private static boolean isWav(String name) {
        return name.endsWith(".wav") && name.length() > 4 && !name.contains("/");
    }

    private static void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += SAMPLE_RATE) {
                out.write(body, offset, Math.min(SAMPLE_RATE, body.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client stopped reading (a cancelled download)
        }
    }

    /** A WAV file of a 440 Hz tone. */
    private static byte[] wav() {
        int samples = SAMPLE_RATE * SECONDS;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putInt(wav, 4, 36 + samples);
        putAscii(wav, 8, "WAVEfmt ");
        putInt(wav, 16, 16);
        putShort(wav, 20, 1);              // PCM
        putShort(wav, 22, 1);              // mono
        putInt(wav, 24, SAMPLE_RATE);
        putInt(wav, 28, SAMPLE_RATE);      // bytes per second
        putShort(wav, 32, 1);              // bytes per frame
        putShort(wav, 34, 8);              // bits per sample
        putAscii(wav, 36, "data");
        putInt(wav, 40, samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return wav;
    }

    private static void putAscii(byte[] bytes, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            bytes[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int offset, int value) {
        putShort(bytes, offset, value & 0xffff);
        putShort(bytes, offset + 2, value >>> 16);
    }

    private static void putShort(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }
}
