/*
 * Cancels are recorded in cancelTimes by onStartCommand on the main thread, while onHandleIntent
 * runs each download in turn on the IntentService worker thread, which is why the map is
 * concurrent. A request is checked for its extras, for an earlier cancel and for an existing file;
 * then the HTTP status and content type are checked before any byte is written. The copy loop
 * checks cancelTimes before each chunk, so a cancel stops a running download within one read. Each
 * outcome goes out as a local broadcast that copies the request's extras, so receivers can tell
 * which download it concerns.
 */
package com.mivorio.dev183678.app175554;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other, asking for ACCEPT_HEADER
 * and refusing an answer of one of the UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * PROGRESS (bytes so far and in all), DOWNLOADED, CANCELLED and ERROR (with a message), each with
 * the extras of its request. The CANCEL action stops the download of FROM_URI requested before its
 * TIMESTAMP, whether running or still waiting.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev183678.app175554.";
    public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** Least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** For each download key, the time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is only the label of the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the running download, so it is taken here rather than in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a TIMESTAMP counts from now, so it stops every request of that
                // URI made up to this moment.
                long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
                Long previous = cancelTimes.get(fromUri);
                // Only the latest cancel time is kept, so a late cancel carrying an older time
                // cannot shorten the range of requests it stops.
                if (previous == null || previous < timestamp)
                    cancelTimes.put(fromUri, timestamp);
            }
        }
        // The cancel still goes through the queue; onHandleIntent skips it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when the newest cancel is at or after its own time; a request without
     * a TIMESTAMP has 0, so any recorded cancel of its URI stops it.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, getString(R.string.download_error_no_target)));
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE an existing file is refused before any connection is made, and it is
        // left as it is.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, getString(R.string.download_error_file_exists, file.getName())));
            return;
        }
        HttpURLConnection connection = null;
        boolean writing = false;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx code passes: 206 gives 2 and goes on, while 304 gives 3 and is an error.
            if (code / 100 != 2) {
                broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, "HTTP " + code));
                return;
            }
            String mimeType = connection.getContentType();
            // The parameters are cut off and the case is lowered, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg".
            mimeType = (mimeType != null) ? mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String type : refused) {
                    if (type != null && type.trim().equalsIgnoreCase(mimeType)) {
                        broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, getString(R.string.download_error_refused_type, mimeType)));
                        return;
                    }
                }
            }
            // This is -1 when the server gives no length; the later completeness check is then
            // skipped.
            long total = connection.getContentLengthLong();
            File parent = file.getParentFile();
            if (parent != null)
                parent.mkdirs();
            broadcast(intent, "DOWNLOADING", null);
            // Set before the output stream is opened, so from here a failure or cancel deletes the
            // file in finally, while earlier returns leave an existing file alone.
            writing = true;
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream, so a read of 0 bytes keeps the
                // loop going.
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // The check comes before the write, so a chunk read after a cancel is never
                    // written.
                    if (isCancelled(fromUri, timestamp))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Because lastProgress starts at 0, the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                broadcast(intent, "CANCELLED", null);
            } else if (total >= 0 && done != total) {
                broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, getString(R.string.download_error_incomplete)));
            } else {
                complete = true;
                // A last PROGRESS is sent even inside the interval, so receivers see done equal to
                // the total before DOWNLOADED.
                broadcastProgress(intent, done, total);
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException | RuntimeException e) {
            broadcast(intent, "ERROR", getString(R.string.download_error, fromUri, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
            // A download that did not finish leaves no part of its file behind.
            if (writing && !complete)
                file.delete();
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent localIntent = new Intent(BROADCAST + "PROGRESS");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request always has extras here, since a request without FROM_URI ends before any
        // progress is sent.
        localIntent.putExtras(request.getExtras());
        localIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        localIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /** Broadcasts the event with the extras of its request and, for ERROR, the message. */
    private void broadcast(Intent request, String event, String errorMessage) {
        Intent localIntent = new Intent(BROADCAST + event);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            localIntent.putExtras(request.getExtras());
        if (errorMessage != null)
            localIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
