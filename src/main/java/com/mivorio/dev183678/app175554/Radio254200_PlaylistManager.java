/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Outcomes go out as local broadcasts, and the current step is kept both in a field and in
 * SharedPreferences, so other components can poll it through the static is* helpers. A cancel
 * request is handled in onStartCommand on the main thread and reaches the work in progress through
 * volatile fields shared with the worker. A playlist that loads or expands successfully goes into
 * a static field. Expand and save read that field, so they only succeed after a successful load or
 * expand, or after setCurrentPlaylist has been called.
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

public class Radio254200_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.";
	private static final String BROADCAST_PREFIX = Radio254200_PlaylistManager.ACTION_PREFIX + "broadcast.";
	/**
	 * Extras use their own prefix; unlike the broadcast names, it is not built from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev183678.app175554.PlaylistManager.extra.";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// cached values
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Volatile, like playlistStore above, because the worker thread replaces it while
	 * onStartCommand and onDestroy read it on the main thread to cancel it. It is never cleared,
	 * so it keeps the last expander built by this service instance.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist stays available to package code after this service instance is
	 * destroyed. It is written on the worker thread and read through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// broadcast manager
	private LocalBroadcastManager broadcastManager;

	// status and flags
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts read this copy rather than
	 * the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // stored state preference names
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The value is the enum constant's name(), which readStatus turns back into a constant with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // action extras
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A zero or negative value turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent on cancellation, a missing filename, a failed expansion and a failed save, always with
     * EXTRA_STATUS and with the filename or playlist id when known.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    //
    // methods
    //

    // package-level accessor methods
    static Playlist getCurrentPlaylist() {
		// Returns null until a load or expand succeeds or a caller sets a playlist; there is no
		// synchronization beyond the plain static field.
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    // static helper methods to create intents for external objects
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. A max age of 0 skips the staleness check, so a
        // file written two days ago still loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio254200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // static helper methods to access stored state
    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last setStatus call even after the
        // service has stopped. EXPANDING counts as both loading and saving.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * A missing key gives UNKNOWN. A stored string that names no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    //
    // public methods
    //

	// constructor
	public Radio254200_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio254200_PlaylistManager");
	}

    // on created
    @Override
    public void onCreate() {
        // onCreate runs before any onHandleIntent call, so broadcastManager is set before the
        // first broadcast.
        super.onCreate();

        // cache the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // on destroy
    @Override
	public void onDestroy() {
        // stop any loading in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isOpening() || playlistStore.isReading())) {
            // The store's state is set directly, and only while it is opening or reading. When
            // status is SAVING the store is not touched.
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // stop any expanding in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Only an expander that is still running or pending is cancelled.
            expander.cancel();
        }

		super.onDestroy();
	}
	    
    // on start
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // load
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked. A null or empty name then
                // moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    // load the playlist from the file
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Any of three cancel signals counts: the service flag, the store built by
                    // this load, or the expander left from an earlier expand in this instance.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // broadcast that the load has been successful
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new one. The status stays at FRESH, as
                            // set in loadPlaylist.
                            setCurrentPlaylist(newPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // broadcast that the load has failed
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when open was cancelled without
                        // throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // no filename - cannot load - broadcast the error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename is null or empty here. A null name is left out of the error
                    // broadcast, and an empty one is sent as is.
                    broadcastError(filename, null);
                }

            // expand
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes both isLoading and isSaving report true until the outcome is
                // stored.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // initialize the expanded playlist using the data in the main playlist
                Playlist initialPlaylist = getCurrentPlaylist();
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (initialPlaylist != null) {
                    playlistId = initialPlaylist.id;

                    // figure out which expander resources to use
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "".equals(null) is false. The
                    // later save then fails and broadcasts ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                            saveAfterExpanding = true;
                    }

                    if (cancelled) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                    } else if (initialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // create a new expander and set the expander properties from the playlist
                            expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (expander != null) {
                                // get the expander arrays from the resources
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // set additional properties from the playlist
                                expander.author = initialPlaylist.author;
                                expander.image = initialPlaylist.image;
                                expander.assetPath = initialPlaylist.assetFolder;
                                expander.description = initialPlaylist.description;
                                expander.link = initialPlaylist.link;

                                // do the expansion
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                }

                // Requiring initialPlaylist keeps an expander from an earlier call from deciding
                // the outcome when there is no current playlist. A cancelled expander wins even if
                // expand returned a result.
                if (initialPlaylist != null && expander != null && expander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order: EXPANDED is stored, AudioService is told, the static playlist is
                    // replaced and broadcast, and only then is the optional save run. That save
                    // moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify AudioService of the expansion
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast that the new playlist has been loaded before saving it
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // save the new playlist
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // the playlist could not be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when there was no current playlist or the expansion gave null;
                    // playlistId is null in the first case, so the broadcast has no id.
                    broadcastError(null, playlistId);
                }

            // save
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. A null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            // cancel
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel takes
            // effect while the worker is still busy with an earlier intent.
            if (Radio254200_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // private members
    //

    // load and expand the playlist file
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist newPlaylist = null;

        // Each load builds a new store in the shared field, so onDestroy and onStartCommand can
        // cancel this particular open or read.
        playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
            try {
                // open the playlist file
                long thisTime = System.currentTimeMillis();
                // thisTime is taken before open, so the file age is measured from the start of the
                // load.
                playlistStore.open(this, filename);

                // is the playlist file current?
                boolean current = true;
                // When open fails or is cancelled without throwing, null is returned. A failed
                // open sets ERROR_LOADING; a cancelled one leaves LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // nothing to load
                    if (playlistStore.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With maxAge 86400000 and a timestamp 25 hours old, fileAge is 90000000,
                    // which is over the limit, so the status becomes STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    long fileAge = thisTime - playlistStore.timestamp;
                    if (maxAge > 0) {
                        if (fileAge < 0 || fileAge > maxAge) {
                            current = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }

                    if (current) {
                        // FRESH is stored and AudioService is told only after read returns. If
                        // read throws, the catch blocks set NOT_FOUND or ERROR_LOADING instead.
                        newPlaylist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

        return newPlaylist;
	}

    // save the playlist file
    private void savePlaylist(Playlist playlist, final String filename) {
        // saved stays false for a null playlist, a null or empty filename, or a failed write, so
        // every failure goes through the single error path below.
        boolean saved = false;
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the playlistStore field, so a cancel from onStartCommand now
                // targets this write.
                playlistStore = new Playlist.PlaylistStore(playlist);
                if (playlistStore != null) {
                    try {
                        // The saved broadcast is sent only if write returns without throwing.
                        playlistStore.write(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);

                        // broadcast that the file has been saved
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // if the playlist could not be saved, broadcast an error
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // stores the loading status in shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, and then the value is written with commit, which writes
        // synchronously. A readStatus call made after setStatus returns therefore sees the new
        // value.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    // broadcasts an error message containing the playlist filename and/or playlist id
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so every caller sets the status before calling this
        // method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
