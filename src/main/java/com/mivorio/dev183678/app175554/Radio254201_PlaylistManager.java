/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. It reports results as local broadcasts: loaded, not loaded, expanded, saved or error.
 * The current playlist lives in a static field that other code reaches through getCurrentPlaylist
 * and setCurrentPlaylist. Each step records a status both in a field and in private
 * SharedPreferences, so static helpers such as isLoading can read it from any ContextWrapper.
 * CANCEL acts on the main thread in onStartCommand by flagging the service and cancelling the live
 * store or expander, and the worker checks those flags after each load or expand.
 */
package com.mivorio.dev183678.app175554;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio254201_PlaylistManager extends IntentService {
    /**
     * Store used by the latest load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Expander of the latest EXPAND, kept in a field so a cancel arriving on the main thread can
     * reach an expansion still in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last value passed to setStatus; broadcastError copies it into every error broadcast and
     * onDestroy checks it for SAVING. It is UNKNOWN until the first intent runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; LOAD and a successful EXPAND replace it,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by CANCEL and not cleared within this instance, so each later LOAD or EXPAND handled
     * before the service is destroyed ends as a cancel.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Common prefix of the action strings this service matches and the broadcast actions it sends.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.";
    }

    public Radio254201_PlaylistManager() {
        super("Radio254201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent; super still queues the CANCEL itself, and
        // onHandleIntent ignores it.
        if (intent != null) {
            if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service to stop, which leads to onDestroy cancelling anything still
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only while opening or reading and never while the status is
        // SAVING, so a write in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isOpening() || playlistStore.isReading()) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, which is one day;
                // createLoadIntent passes 0, which switches the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                final Playlist playlist;

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // carries the status and, only for an empty name, the empty filename.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading returns, because a cancel during the load only flips
                // flags; a playlist read in the meantime is dropped and currentPlaylist stays as
                // it was.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();

                        loadedIntent.setAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist finds this playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The STATUS extra names the cause that loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    final Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever playlist the last LOAD, EXPAND or setCurrentPlaylist left; if
                // there is none, the outer else reports ERROR_EXPANDING with no ids.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each id names a string array resource, and the four arrays go to expand in
                    // this order: files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one still gives true when the
                    // extra is set; savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist expandedPlaylist;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // carry the source playlist's properties over to the expanded one
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.assetPath = playlist.assetFolder;

                                expander.description = playlist.description;
                                expander.link = playlist.link;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The expander can be cancelled from the main thread while expand runs; any
                    // partial result is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, so a service playing a list of this id
                        // takes the new one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only after a successful expand, so a failed or cancelled
                            // expansion keeps the earlier playlist current.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save comes after the broadcast, so receivers hear of the expansion
                        // before the file is written.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reports its own outcome; if currentPlaylist
                // is null, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already handled in onStartCommand, so its queued copy needs no work
                // here.
                ;
            }
        }
    }

    /**
     * Opens the stored file, rejects it when it is too old, then reads it; returns the playlist,
     * or null with the status naming the reason.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null) {
            return playlist;
        }

        // Local status, shadowing the field, used only by the catch paths; setStatus is what
        // updates the field.
        PlaylistStatus status = PlaylistStatus.NOT_FOUND;

        try {
            // The time is taken before open, so time spent opening the file does not count toward
            // its age.
            long now = System.currentTimeMillis();
            playlistStore.open(this, filename);

            // On cancel or store error this returns null. A store error sets ERROR_LOADING; a
            // cancel leaves LOADING, and the caller then sets CANCELLED_LOADING.
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: with now 1,000,000, a timestamp of 900,000 and a max age of 86,400,000, the
            // age is 100,000 and the file is fresh. A timestamp after now gives a negative age and
            // counts as stale, and a max age of 0 skips the check.
            long fileAge = now - playlistStore.timestamp;
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);

                return playlist;
            }

            playlist = playlistStore.read(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the loaded playlist before the caller broadcasts it.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        } catch (FileNotFoundException ex) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();

            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new store, then sets SAVED and broadcasts PLAYLIST_SAVED; a
     * missing playlist or filename, or an IOException from write, ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new store replaces the field, and because the status is SAVING, onDestroy does not
        // mark it cancelled.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent savedIntent = new Intent();

            savedIntent.setAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            savedIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(savedIntent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // the status is also persisted so other components can query it
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field at send time, so callers must set the status first; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance; they see whatever the last setStatus stored, even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the stored file is
     * used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.LOAD", null, context, Radio254201_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }
}
