package com.mivorio.dev183678.app175554;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live station's Shoutcast status line: GET 7.html on the host and port of the
 * stream's URL (executed with that URL). A failure reports its status: -1 the server could not be
 * reached or read, -2 it timed out, -3 its page holds no status line, otherwise the HTTP status
 * it answered with.
 */
class ShoutcastInfoTask extends TrackInfoTask<String, StreamResult> {
    static final int STATUS_UNREACHABLE = -1;
    static final int STATUS_TIMED_OUT = -2;
    static final int STATUS_NO_STATUS_LINE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    ShoutcastInfoTask(OnResultListener listener) {
        super(listener, null, null);
    }

    ShoutcastInfoTask(ResolveCallback callback) {
        super(null, null, callback);
    }

    @Override
    protected StreamResult doInBackground(String... urls) {
        source = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(source);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast v1 servers give the page to a browser and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                failure = code;
                return null;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(Playlist.readAll(in), StandardCharsets.UTF_8);
            }
            StreamResult result = StreamResult.parse(body);
            if (result == null)
                failure = STATUS_NO_STATUS_LINE;
            return result;
        } catch (SocketTimeoutException e) {
            failure = STATUS_TIMED_OUT;
        } catch (IOException e) {
            failure = STATUS_UNREACHABLE;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
