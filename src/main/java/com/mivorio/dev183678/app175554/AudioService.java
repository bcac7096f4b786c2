package com.mivorio.dev183678.app175554;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a radio screen's playlist with a MediaPlayer. The screens bind it (through
 * ServiceBinder) and send it the actions below; it tells them what happens through local
 * broadcasts. When a track ends it moves on as the list's repeat and shuffle modes say. While it
 * plays it keeps an ongoing notification with pause and stop, whose tap opens the screen that owns
 * the list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev183678.app175554.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Position reported while no track is loaded. */
    private static final int NO_POSITION = -1;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file that both radio screens make current in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist managers' calls. */
    private static volatile AudioService instance;

    /** The kind of player the screen asked for (the screens send 3, a stream). */
    public int playerType;

    private final IBinder binder = new ServiceBinder<AudioService>(this);

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    private Playlist playlist;
    private AudioItem currentItem;
    /** The downloaded file that plays for the current web track, or null while it streams. */
    private String cachedFile;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;

    /** Resume when audio focus comes back after a short loss (a call, another app's sound). */
    private boolean autoResume;

    /** A play request for a list that is being loaded: its id and the track to play. */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        if (autoResume) {
                            autoResume = false;
                            resume();
                        }
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        autoResume = false;
                        pause();
                    } else if (state == PlaybackState.Playing) {
                        // a transient loss
                        pause();
                        autoResume = true;
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        releaseMediaPlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (ACTION_PLAY.equals(action)) {
                onPlayAction(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                releasePlayer();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    int index = playlist.previous();
                    if (index != -1)
                        startTrack(index);
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    int index = playlist.next(Playlist.AdvanceType.MANUAL);
                    if (index != -1)
                        startTrack(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the service's list. A request naming another list (PLAYLIST_ID, sent
     * after a download when the screen may be gone) has that list loaded first with the
     * PLAYLIST_LOAD_INTENT; the track plays once the playlist manager hands the list over.
     */
    private void onPlayAction(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
                setNowPlayingText(title);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_error_playing, nowPlayingText));
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at the index (the first one for an index out of range). The track that is
     * loaded already resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0))
            return;
        if (!playlist.isValidIndex(index))
            index = 0;

        AudioItem item = playlist.getItem(index);
        if ((player != null) && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped) {
                setState(state);
                return;
            }
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        releaseMediaPlayer();
        currentItem = item;
        cachedFile = null;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.location);
        setState(PlaybackState.Preparing);
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);

        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                String path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.location : item.location;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                if ((cache != null) && cache.isDownloaded(item.location) && new File(cache.getPath(item.location)).exists())
                    cachedFile = cache.getPath(item.location);
                player.setDataSource((cachedFile != null) ? cachedFile : item.location);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((mp != player) || (state != PlaybackState.Preparing))
            return;
        requestAudioFocus();
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track that ended moves the list on as its modes say, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        int next = (playlist != null) ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        if (next != -1)
            startTrack(next);
        else
            releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        return true;
    }

    /** The track can't be played: playback stops and the screens get the error text. */
    private void fail() {
        String text = nowPlayingText;
        releaseMediaPlayer();
        abandonAudioFocus();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_playing, text));
    }

    private void pause() {
        if ((player != null) && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if ((player != null) && (state == PlaybackState.Paused)) {
            requestAudioFocus();
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Stops and releases the player; the track's position goes back to the start. */
    public void releasePlayer() {
        releaseMediaPlayer();
        abandonAudioFocus();
        setState(PlaybackState.Stopped);
        Intent position = broadcast(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, 0);
        broadcastManager.sendBroadcast(position);
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void requestAudioFocus() {
        if (audioManager != null)
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonAudioFocus() {
        if (audioManager != null)
            audioManager.abandonAudioFocus(focusListener);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        updateNotification();

        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Playing (or preparing): an ongoing foreground notification with pause and stop. Paused: the
     * notification stays, no longer ongoing, with stop. Stopped: none.
     */
    private void updateNotification() {
        switch (state) {
            case Preparing:
            case Playing:
                startForeground(NOTIFICATION_ID, buildNotification(true));
                break;
            case Paused:
                stopForeground(false);
                notificationManager.notify(NOTIFICATION_ID, buildNotification(false));
                break;
            default:
                stopForeground(true);
                notificationManager.cancel(NOTIFICATION_ID);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(boolean playing) {
        // The tap brings back the screen that owns the list (its class name is the list's id)
        // without starting playback again.
        Intent open = new Intent();
        if ((playlist != null) && (playlist.id != null))
            open.setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText((playlist != null) ? playlist.title : null)
                .setContentIntent(contentIntent)
                .setOngoing(playing)
                .setShowWhen(false);
        if (playing)
            builder.addAction(R.drawable.ic_pause, getString(R.string.audio_pause), serviceIntent(ACTION_PAUSE));
        builder.addAction(R.drawable.ic_stop, getString(R.string.audio_stop), serviceIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The playlist manager loaded a list from its file. */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePlaylist(loaded);
    }

    /** The playlist manager expanded a list. */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * A running service that plays a list of that id (or waits for it to play a track) takes the
     * new one, keeping its current track. The managers call from their worker thread.
     */
    private static void takePlaylist(final Playlist newList) {
        final AudioService service = instance;
        if ((service == null) || (newList == null))
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.adoptPlaylist(newList);
            }
        });
    }

    private void adoptPlaylist(Playlist newList) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newList.id)) {
            pendingPlaylistId = null;
            playlist = newList;
            play(pendingIndex);
            return;
        }
        if ((playlist == null) || (playlist == newList) || !playlist.matches(newList))
            return;

        int index = newList.indexOfItem(currentItem);
        if ((index == -1) && (currentItem != null))
            index = newList.indexOfLocation(currentItem.location);
        if (index != -1)
            newList.setCurrentIndex(index);
        newList.state = state;
        playlist = newList;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null;
    }

    /** The loaded track comes from the web rather than from a file of the device. */
    public boolean isStreaming() {
        return hasTrack() && (currentItem != null) && currentItem.isWebLink() && (cachedFile == null);
    }

    /** The position in milliseconds while playing or paused, else -1. */
    public int getCurrentPosition() {
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
            return player.getCurrentPosition();
        return NO_POSITION;
    }

    /** The length of the loaded track in milliseconds while playing or paused, else 0 (also for a stream without one). */
    public int getDuration() {
        if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
            return Math.max(player.getDuration(), 0);
        return 0;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
