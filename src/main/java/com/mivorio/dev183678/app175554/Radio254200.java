/*
 * Runs a playlist screen for radio streams and audio files. It shows AudioItem rows in a
 * RecyclerView and offers play, pause, stop, previous, next, shuffle, repeat, share, refresh and
 * per-row context actions. An expandable list is loaded, expanded and saved by
 * Radio254200_PlaylistManager, and the results come back as local broadcasts. Any other list is
 * built at once from array resources. onStart binds AudioService and AudioCacheService and
 * registers the receivers, and onStop saves, unbinds and unregisters them. The playlist field is
 * shared with the service, and when both lists match the activity adopts the service's copy, while
 * background tasks fetch track details for a dialog.
 */
package com.mivorio.dev183678.app175554;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button. It is also the adapter's
 * item-click and context-menu listener, so a row tap arrives in onItemClick and a row long-press
 * arrives in onCreateItemContextMenu.
 */
public class Radio254200 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of the screen. isParentReachable queries it
     * with the key "material".
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the background colour from the last toolbar swatch. It is set only when the swatch
     * reports a colour other than -1, and it is then painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, and it is kept across recreation. The Stopped
     * and now-playing branches compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * This local broadcast manager registers and unregisters the three receivers in onStart and
     * onStop. Every broadcast handled here arrives through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The layout manager is created in onCreate. saveListPosition reads the first fully visible
     * row from it, and refreshAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Holds the list on screen. It stays null until an expandable list is loaded, or it is built
     * in onCreate. Manager broadcasts replace it, and onServiceConnected replaces it with the
     * service's own list when the two match.
     */
    private Playlist playlist;
    /**
     * Decides three things: whether onCreate asks the manager to load or builds the list itself,
     * whether onStop saves the list, and whether onRestart refreshes ads. It is kept in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a first launch that did not come from a notification. It is used once, by
     * refreshAdapter or onServiceConnected, to start row 0, and it is then cleared.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * The seek bar is looked up only in the Stopped branch of the receiver, and onStop clears it.
     * The position code skips it while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * onStop and playTrack reset this to null. updatePlaybackUi writes the service's now-playing
     * text only while it is null, so a reset forces the title to be refreshed on the next update.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * These fields hold the text of the track info dialog. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
     * them into the dialog's views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfo opens the dialog until the dialog's OK button or cancel
     * clears it. It also decides whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll of the dialog's description. It is captured on save, reset to 0 for each
     * new lookup, and reapplied by a posted scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * onCreateDialog inflates this view once, and each later onPrepareDialog call fills in its
     * fields.
     */
    private View trackInfoView;

    /**
     * Both hold -1 when no sound request is pending. permissionRequestCode stores the sound type
     * (1 to 3) and permissionRequestIndex the item index.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestIndex = -1;

    /**
     * Holds the location of the last live stream whose lookup was cancelled. isNewHtml compares
     * against it so that stream is not queried again. It is volatile so that a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * The item whose details are being fetched. Context group 6 sets it and COPYING_DIALOG
     * consumes it. Being saved as a Parcelable, it reaches onCreate, which treats the track info
     * as still being restored.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. onDestroy cancels it, and so does cancelling the progress dialog.
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask infoTask;

    /**
     * The refresh menu item. It is null before the menu is built and when the menu removes
     * refresh, and the spinner is started and stopped on it.
     */
    private MenuItem refreshItem;

    /**
     * Set when the spinner is requested before refreshItem exists. onCreateOptionsMenu then starts
     * the spinner once the item has been found.
     */
    private boolean progressWhenReady;
    /**
     * True when the list can be expanded. It keeps the refresh item in the options menu and
     * survives recreation.
     */
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A single toast is reused, so a new message replaces the one on screen rather than queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOperations progressCallback;

    /**
     * The ringtone, notification and alarm flags start false. While they are false,
     * onCreateItemContextMenu adds none of those items and onContextItemSelected ignores groups 1
     * to 3. Share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Builds the share text for one item and wraps it in the listening_to string. A null item
     * yields the wrapped empty string. An untitled item falls back to its location, or to an empty
     * string.
     */
    private String describeItem(final AudioItem item) {
        String text = "";

        if (item != null) {
            if ((item.title != null)
                    && (item.title.length() > 0)) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.details;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));

                // Only the non-empty parts among album, artist and details are joined with ", "
                // inside one pair of parentheses. For example, title "Hits", album "Live", no
                // artist and details "128k" give "Hits (Live, 128k)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasShoutcast) {
                            text += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasShoutcast) {
                                text += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                text += shoutcast;
                            }
                        }
                    }
                    text += ")";
                }

                // A web link always gets its location appended after a space, whether or not a
                // title was written. With the example above it gives "Hits (Live, 128k) " followed
                // by the location.
                if (item.isWebLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.location;
                }

            } else {
                if ((item.location != null) && (item.location.length() > 0))
                    text = item.location;
            }
        }

        return getString(com.mivorio.dev183678.app175554.R.string.listening_to, text);
    }

    /**
     * True only when a service is held and its current list matches the screen's list. The
     * receiver, the controls and prev/next all use this check to tell apart playback of this list
     * and playback of some other list.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Sets an item as a ringtone, notification or alarm sound, once external-storage write
     * permission is held. Type 1, 2 or 3 picks the RingtoneManager type. Any other type saves
     * nothing, and the pending pair is still cleared.
     */
    private void setItemAsSound(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionRequestIndex = itemIndex;

        // The request code is the sound type (1 ringtone, 2 notification, 3 alarm), which
        // onRequestPermissionsResult maps back. permissionRequestIndex keeps the item index until
        // then.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system asks for one. Its positive button
            // makes the same request, and the negative button or a cancel drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev183678.app175554.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio254200.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // showConfirmDialog gives the negative button the same
                                    // listener as the positive one. The negative button arrives
                                    // here as BUTTON_NEGATIVE and clears the request.
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight out, with the sound type as its
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is saved at once and the pending pair is
            // cleared. No callback will come back for it.
            switch (type) {
                case 1:
                    saveItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Shows the result of a track lookup. Either listener calls it, and so does the asset error
     * path and the branch that skips a known bad stream. A null or empty result shows only the
     * title and description.
     */
    private void showTrackInfo(AudioItem item, StreamResult result) {

        // The task and pending item are cleared before anything else, so a new lookup may start
        // even if the activity is gone. When handler is null, nothing is shown.
        infoTask = null;
        pendingItem = null;
        if (handler == null)
            return;

        // The dialog work is posted to the handler, which was created on the activity's thread.
        // The progress dialog is removed first, and then the info dialog is opened.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(COPYING_DIALOG);

                String shoutcast = "";

                // The shared empty result is compared by reference, and it is handled like null.
                if ((result != null) &&
                        (result != StreamResult.empty())) {
                    String line = System.getProperty("line.separator");
                    // A non-empty song title goes under the item title after two line separators,
                    // for example "Station", a blank line, then "Song". Otherwise the item title
                    // stands alone.
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + line + line + result.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // The stream block starts with online when the result's status is non-zero and
                    // offline otherwise. Current and unique listeners, peak listeners, maximum
                    // listeners and bitrate follow, each on its own line.
                    shoutcast = getString((result.status != 0) ?
                            com.mivorio.dev183678.app175554.R.string.metadata_status_online :
                            com.mivorio.dev183678.app175554.R.string.metadata_status_offline) +
                            line +
                            getString(com.mivorio.dev183678.app175554.R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) +
                            line +
                            getString(com.mivorio.dev183678.app175554.R.string.metadata_peak_listeners,
                                    result.peakListeners) +
                            line +
                            getString(com.mivorio.dev183678.app175554.R.string.metadata_max_listeners,
                                    result.maxListeners) +
                            line +
                            getString(com.mivorio.dev183678.app175554.R.string.metadata_bitrate,
                                    result.bitrate);

                } else {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and year are always blanked here, so onPrepareDialog hides those
                // sections for results from this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new lookup always opens the description at the top.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(TRACK_INFO_DIALOG);

                isNewHtml(item.location);
            }
        });
    }

    /**
     * Puts the mode on the screen's list and on the service's list, when each exists, and persists
     * it for getShuffleMode. A toast is shown only for a non-empty message, and the menu items
     * pass null to avoid one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
                audioPlaylist.shuffleMode = mode;
        }

        // The modes live in a shared preferences file named for AudioActivity, apart from the
        // per-activity file that holds the list position. commit writes it synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Pushes the mode to the service through setRepeatMode, sets it on the screen's list and
     * persists it for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shows a message with OK and Cancel. Both buttons call the same listener, so it must switch
     * on which button was pressed. The cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener ok,
                                   DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * With showStop true and this list playing, pause is shown and play hidden. In every other
     * case play is shown and pause hidden. The stop button is left as it is, and missing buttons
     * are looked up lazily.
     */
    private void updateControls(boolean showStop) {
        boolean playingPlaylist = showStop && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev183678.app175554.R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev183678.app175554.R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null location, and false for the location whose last lookup was cancelled. True
     * for anything else.
     */
    private boolean isNewHtml(String html) {

        return ((html != null) &&
                !html.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow system-settings writes before a sound is set. Confirming opens the
     * system screen for this package with request code 50, and onActivityResult then resumes with
     * the stored pair.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        permissionRequestIndex = itemIndex;

        showConfirmDialog(getString(com.mivorio.dev183678.app175554.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev183678.app175554");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored. The single toast is created on first use and then only
     * given new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 takes the text colour from the toolbar theme attribute. Any other value is used
     * as given. If the attribute resolves to 0 and the tint is -1, the previous textColor is kept.
     */
    private void applyToolbarColor(int tint) {
        if (tint == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(context);
            }
        } else
            textColor = tint;

        // tintColor starts equal to the text colour and is replaced by the themed tint when the
        // toolbar theme exists.
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getTintColor(context, textColor);
        }

        // The play, pause and stop icons are recoloured with SRC_IN, which keeps their shapes and
        // replaces their colour. The track title and the current time take the same text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(textColor);


        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The starting colour for the control icons and texts: white with alpha 0xdf, used until the
     * theme or a swatch replaces it.
     */
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * -1 until onCreate resolves the theme id from AppHelper. The fallback share text uses it to
     * get the app name.
     */
    int themeIndex = -1;

    /**
     * Checks these in order: storage is mounted, a list exists, the index is valid, the item is
     * not a live stream, and a ringtone has telephony. Each failed check shows its own long toast,
     * and when all pass SetRingtoneService is started with the item, asset folder and type.
     */
    private void saveItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(this,
                                        getString(com.mivorio.dev183678.app175554.R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone is refused on a device that reports no phone type.
                        // Notification and alarm sounds are still allowed there.
                        if (!hasTelephony()
                                && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast
                                    .makeText(this,
                                            com.mivorio.dev183678.app175554.R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The service receives the item itself, the list's asset folder and
                            // the RingtoneManager type. It reports back through the RINGTONE_SET
                            // and ERROR broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this,
                                    com.mivorio.dev183678.app175554.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(this, com.mivorio.dev183678.app175554.R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(this,
                            getString(com.mivorio.dev183678.app175554.R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Finds the time view on first use. If the view is absent, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still kept across
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Sets the current index, hands the list to the service and starts the service's play action
     * for that row. Nothing is played when the adapter has no item at the index or when no service
     * is held.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The track is read from the adapter, so the index must be an adapter position.
        // recyclerView must already exist, which onCreate ensures.
        AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = (AudioItem) adapter.getItem(index);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Every handover to the service sets player type 3 and turns off auto-resume.
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes the next updatePlaybackUi write the new
                // now-playing text. Without the reset, the old title would stay on screen.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        int res = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * Asks the manager to rebuild the list from the four array resources and then save it. An
     * empty builder carrying the asset path, modes and owner class is published as the current
     * playlist first. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.action.EXPAND",
                null, context, Radio254200_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.assetPath = PLAYLIST_RES_PREFIX;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Radio254200_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev183678.app175554.PlaylistManager.extra.FILES_RES_ID",
                RADIO254200_TRACK_FILES);
        intent.putExtra(
                "com.mivorio.dev183678.app175554.PlaylistManager.extra.TITLES_RES_ID",
                RADIO254200_TRACK_TITLES);
        intent.putExtra(
                "com.mivorio.dev183678.app175554.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                RADIO254200_TRACK_DESCRIPTIONS);
        intent.putExtra(
                "com.mivorio.dev183678.app175554.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                RADIO254200_TRACK_TYPES);
        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // The spinner runs until the expanded or error broadcast stops it. If the menu does not
        // exist yet, the spinner waits for onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Attaches the list to the RecyclerView, restores the saved scroll row and runs any pending
     * auto-play. The adapter is created once, with this activity as context, click listener and
     * context-menu listener, and later calls only swap its playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this,
                    playlist, com.mivorio.dev183678.app175554.R.layout.audio_list_row_radio254200));
        else {
            AudioListAdapter adapter =
                    (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The row stored by saveListPosition is restored, or row 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);

        }

        if (playlist != null) {
            if (audioService != null) {

                // An explicit AutoPlayTrack takes priority over the plain first-launch flag.
                // Either one plays only if the service is stopped, or paused on a different list,
                // and both flags are cleared either way, so auto-play is tried once. Without a
                // service the flags survive for onServiceConnected.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    boolean isPaused = audioService.isPaused();
                    if (isStopped || (isPaused && !isSamePlaylist))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isStopped = audioService.isStopped();
                        boolean isPaused = audioService.isPaused();
                        if (isStopped || (isPaused && !isSamePlaylist))
                            playTrack(0);

                        autoPlayPending = false;
                    }
                }

            }
        }


    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode that setShuffleMode saved, else the list's or the service's.
        String savedMode = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException. With nothing stored, the fallback order is the list, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /** The mode that setRepeatMode saved, else OFF. */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
        // As with the shuffle mode, a stored string that names no RepeatMode constant makes
        // valueOf throw.
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. When a list exists, the
     * list's state name and current index are stored too. getPreferences is this activity's own
     * file, read back by refreshAdapter.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        edit.putString(PLAYER_STATE_KEY, playlist.state.name());
                        edit.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The write-settings check exists only from Android M on. Earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Devices without telephony report PHONE_TYPE_NONE
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        else
            return true;
    }

    /**
     * Spins the refresh item right away when it exists. Otherwise progressWhenReady stays set so
     * onCreateOptionsMenu can start the spinner. Called from onCreateOptionsMenu with the item
     * found, it clears the flag.
     */
    private void startRefreshAnimation() {
        boolean startProgressNow = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshItem);
            startProgressNow = false;
        }

        progressWhenReady = startProgressNow;
    }

    /**
     * Stops any spinner and drops a pending start, so a later menu build does not spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Acts only while the service is playing this list. It refreshes the title, the elapsed time
     * and the play/pause buttons, and it schedules progressTicker one second ahead while playback
     * runs.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) &&
                isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of NO_POSITION (-1) is shown as "0:00". Anything else goes through
                // Utility.formatTime.
                int time = audioService.getCurrentPosition();
                String timeStr = (time != NO_POSITION) ?
                                Utility.formatTime(time) :
                                "0:00";
                setCurrentTimeText(timeStr);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null)
                        currentTimeView.postDelayed(
                                progressTicker, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // The pause button is shown only while the service reports that it is playing.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Publishes the list as the manager's current playlist and asks the manager to save it to
     * PLAYLIST_FILENAME. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.action.SAVE",
                null, this, Radio254200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio254200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new list to the audio service, keeping the playing track selected where possible.
    private void syncServicePlaylist(Playlist newList) {
        // When the service holds no list, newList is handed over unchanged. If the service's list
        // is not isSame with the playlist field and does not match newList, the method returns
        // without handing anything over.
        if ((audioService != null) && (newList != null)) {
            Playlist activeList = audioService.getPlaylist();
            if (activeList != null) {
                Playlist.beginSync();
                if (!activeList.isSame(playlist)) {
                    if (!activeList.matches(newList))
                        return;

                    // The playing track is searched for in the new list only when the service's
                    // index is -1 or its item differs from getCurrentItem. The search tries
                    // indexOfItem first and then the location, so an item re-created by the load
                    // is still found by its URL.
                    int currIndex = activeList.getCurrentIndex();
                    if ((currIndex == -1) ||
                            !AudioItem.areSame(activeList.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currIndex = newList.indexOfItem(currentItem);
                            if (currIndex == -1)
                                currIndex = newList.indexOfLocation(
                                        currentItem.location);
                        } else
                            currIndex = -1;
                    }

                    // An index not found leaves the new list's selection unchanged. Either way the
                    // new list takes the service's playback state before the handover.
                    if (newList.isValidIndex(currIndex))
                        newList.setCurrentIndex(currIndex);
                }
                newList.state = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other tap plays the
     * row through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev183678.app175554.R.string.Radio254200_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The possible parent screens are read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev183678.app175554.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Ids for the managed dialogs that showDialog and removeDialog use. TRACK_INFO shows the
     * result and COPYING is the progress dialog while a lookup runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int COPYING_DIALOG = 3;

    /**
     * This player type value goes with every handover to AudioService and into every play intent
     * from this screen.
     */
    final private int PLAYER_TYPE_STREAM = 3;
    /**
     * Bound is set by onServiceConnected. Binding is set when bindService is called, so onStart
     * does not bind twice during a connection and onStop can unbind a bind still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * When the service connects, its object is taken from the binder, the UI is refreshed and the
     * pause blink restarts if this list is paused. The lists are then reconciled and any auto-play
     * runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                    (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // A service with no list, or an empty one, receives the screen's list.
                    if ((audioPlaylist == null) ||
                            (audioPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoResume(false);
                    } else {
                        // When both lists match, use the service's copy.
                        if (playlist.matches(audioPlaylist)) {
                            // A matching service list replaces the local one, so activity and
                            // service share one object and the adapter is pointed at it. A list
                            // that does not match is left alone.
                            playlist = audioPlaylist;
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(audioPlaylist);
                        }
                    }

                    // Unlike refreshAdapter, auto-play here starts without checking the service's
                    // state. It runs only when the list is already present; otherwise the flags
                    // wait for refreshAdapter after the load broadcast.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }

                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                        return;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service reference stays until onDestroy drops
            // it.
            audioServiceBound = false;
        }
    };

    /**
     * Set by onServiceConnected and cleared in onDestroy. All playback commands go through intents
     * to its class, using its action names.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles broadcasts from AudioService. Every action is ignored unless the service is playing
     * this screen's list, so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev183678.app175554.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra(
                                "com.mivorio.dev183678.app175554.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", 0);

                // Deal with state change
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing uses the service's now-playing text as the title and shows the
                    // pause button. It also stops the blink, makes the time visible and resets the
                    // progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updateControls(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker, which toggles the
                    // time's visibility.
                    case Paused:
                        updateControls(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped is the only place where the seek bar is looked up. Progress and time
                    // are reset to zero, and the title is blanked unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updateControls(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) &&
                                !statusText.equals(getString(com.mivorio.dev183678.app175554.R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // After any state change the whole list is redrawn so the rows reflect the new
                // state of the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // isPlayingPlaylist has already checked that audioService is set, so the duration can
            // be read for the seek bar's maximum. Without a seek bar, only the time text is
            // updated.
            if ("com.mivorio.dev183678.app175554.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev183678.app175554.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    String time = Utility.formatTime(seekPosition);
                    setCurrentTimeText(time);
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev183678.app175554.extra.SEEK_POSITION", 0);
                    String time = Utility.formatTime(seekPosition);
                    setCurrentTimeText(time);
                }
                return;
            }

            // An empty text becomes the no_track string. A non-empty text that arrives while the
            // service is stopped becomes empty, unless the title already shows no_track. So a late
            // update after a stop does not bring back an old title.
            if ("com.mivorio.dev183678.app175554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev183678.app175554.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) ||
                        (nowPlaying.length() == 0))
                    nowPlaying = getString(com.mivorio.dev183678.app175554.R.string.no_track);
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(com.mivorio.dev183678.app175554.R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // A null message leaves the title unchanged. Any other message replaces the title.
            if ("com.mivorio.dev183678.app175554.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra(
                                "com.mivorio.dev183678.app175554.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);

                return;
            }
        }
    }

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * On connect the cache service is pointed at CACHE_FILENAME, "Radio254200_cache.dat" is
     * preloaded, and a sync pass starts. On disconnect the bound flag and the progress callback
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService =
                    (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrent(CACHE_FILENAME);
            audioCacheService.preload(CACHE_RES_PREFIX + "_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            progressCallback = null;
        }
    };

    private CacheSyncTask cacheSyncTask;

    /** Reconciles the list's cache records, once the cache service is bound and again when the list arrives. */
    private void startCacheSync() {
        // A new task object is made for each call, because an AsyncTask can execute only once.
        // radio must be set before execute, since doInBackground reads every field through it.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.radio = this;
        cacheSyncTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone successfully set
                return;
            }

            if ("com.mivorio.dev183678.app175554.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone
                return;
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles replies from Radio254200_PlaylistManager: load success or failure, expansion, save
     * and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean setList;
            Playlist.RepeatMode repeatMode;

            if ("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync local list with service list
                setList = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceList = Radio254200_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    // The manager's list becomes the screen's list and takes the saved repeat and
                    // shuffle modes. It is synced to the service, shown, and saved back through
                    // the manager.
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    savePlaylist();

                    if (setList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    // The cache records are checked again for the new rows, but only while the
                    // cache service is bound.
                    if (audioCacheBound)
                        startCacheSync();

                    // Refreshing the UI and restarting the pause blink here covers the case where
                    // the service connected before the list arrived.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }

                return;
            }

            if ("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded from storage is rebuilt from resources.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync local list with service list
                setList = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));

                repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serviceList = Radio254200_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (setList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    if (audioCacheBound)
                        startCacheSync();
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra(
                                "com.mivorio.dev183678.app175554.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
                return;
            }

        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Inflates the controls and wires their clicks, sets up the list and restores the instance
     * state. It then starts a load or builds the list, and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev183678.app175554.R.string.Radio254200_activity_title);

        // The controls stub is filled with radio_controls. An inflated id of NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // Previous, next, shuffle and repeat also go to onClick. Any of them missing from the
        // layout is skipped.
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = findViewById(id);
            if (control != null)
                control.setOnClickListener(this);
        }

        // The layout must contain the recycler view. Several later methods call recyclerView
        // without a null check.
        recyclerView =
                (RecyclerView) findViewById(com.mivorio.dev183678.app175554.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppHelper.getThemeId(this);

        // Becomes true when the dialog was showing or a lookup was pending before recreation. In
        // that case the load is asked for a max age of 0 rather than one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    restoringTrackInfo =
                            savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_KEY);
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text goes straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra chooses the row to play, and -1 means none. A launch from the
            // notification is never auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a first creation auto-plays. A rotation or restore has saved state and does not.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is not already loading, an expandable list is requested from storage and
        // a fixed list is built at once from the four arrays. If a load is under way, for example
        // after a rotation, only the expansion flags and the spinner are restored.
        if (!Radio254200_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, RADIO254200_TRACK_TYPES, RADIO254200_TRACK_FILES);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.action.LOAD",
                        null, this, Radio254200_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // Build initial list

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = PLAYLIST_RES_PREFIX;
                Playlist.PlaylistExpander loaded = expander.loadResources(this, RADIO254200_TRACK_FILES,
                        RADIO254200_TRACK_TITLES,
                        RADIO254200_TRACK_DESCRIPTIONS,
                        RADIO254200_TRACK_TYPES);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // With saved state, the restored playlistExpandable and needRefreshAction are kept.
            // Only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, RADIO254200_TRACK_TYPES, RADIO254200_TRACK_FILES);
                needRefreshAction = playlistExpandable;
            }

            if (Radio254200_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.mivorio.dev183678.app175554.R.id.contentAdLayout);
        AdManager.loadContentAd();

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Uses the theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.mivorio.dev183678.app175554.R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, setItemAsSound runs with
     * the stored pair, and it may go on to ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestIndex != -1))
                    setItemAsSound(permissionRequestCode, permissionRequestIndex);
            } else {
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from setItemAsSound. An empty grant array, as from
     * an interrupted request, saves nothing. The pending pair is cleared after every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    saveItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
    }

    /**
     * A background of -1 keeps the current controls background. The title colour is always
     * applied, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev183678.app175554.R.layout.audio_main);
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 with no list. Pause and
     * stop become service intents. Previous and next go to the service when it is playing this
     * list; otherwise they move the selection inside the list and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.mivorio.dev183678.app175554.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, com.mivorio.dev183678.app175554.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved or fallback
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev183678.app175554.R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev183678.app175554.R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
            // naming each new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev183678.app175554.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev183678.app175554.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev183678.app175554.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs every time showDialog opens a managed dialog. For track info it copies the stored
     * fields into the views. For the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled while the dialog is not meant to be showing or before the view
                // was inflated.
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                            ((trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0)) ?
                                    trackInfoTitle :
                                    getString(
                                            com.mivorio.dev183678.app175554.R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown only when its field is
                // non-empty, and hidden entirely otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // With an empty description, or a missing description view, the method returns
                // before restoring the scroll, since there is nothing to scroll.
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else
                        break;
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    break;
                }

                final ScrollView scrollView =
                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is restored in a posted runnable so that it runs after the
                    // dialog's layout, when the content has its height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;

            case COPYING_DIALOG:
                // Starts the lookup for pendingItem. Live streams use ShoutcastInfoTask, assets
                // read a file descriptor, and anything else uses UriTagInfoTask. Every result ends in
                // showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream is queried with ShoutcastInfoTask unless its location last
                        // failed. A stream that failed before gets the title-only dialog at once.
                        if (isNewHtml(item.location)) {
                            pendingItem = item;

                            TrackInfoTask.OnResultListener listener = new Radio254200.OnWebpageResultListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(item.location);
                        } else {
                            showTrackInfo(item, StreamResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.OnResultListener listener = new Radio254200.OnResultListener(this, item);
                        if (item.isAsset()) {
                            AssetTagInfoTask task = new AssetTagInfoTask(listener);
                            infoTask = task;
                            try {
                                AssetManager assets = getAssets();
                                String filename = item.location;
                                // Asset locations are relative to the list's asset folder. With
                                // folder "sounds" and location "a.mp3", the file opened is
                                // "sounds/a.mp3". An empty or null folder leaves the location as
                                // it is.
                                String assetPath = playlist.assetFolder;
                                if ((assetPath != null) && !"".equals(assetPath))
                                    filename = assetPath + "/" + filename;
                                AssetFileDescriptor afd = assets.openFd(filename);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null)
                                    return;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(COPYING_DIALOG);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        } else {
                            UriTagInfoTask task = new UriTagInfoTask(listener);
                            infoTask = task;

                            task.execute(item.location);
                        }
                    }
                } else {
                    // Without a pending item, as after a restore that carried none, the progress
                    // dialog is simply removed.
                    if (handler == null)
                        return;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(COPYING_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The Activity keeps each managed dialog after it is first created, until removeDialog is
     * called. The progress dialog is removed after every lookup, so it is rebuilt each time; the
     * info dialog keeps one view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save or
                            // recreation does not reopen the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case COPYING_DIALOG:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(
                        com.mivorio.dev183678.app175554.R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task, drops the pending item and
                // removes the dialog. With no task running, the cancel does nothing further.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(COPYING_DIALOG);
                        }
                    }
                });
                return progressDlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its share icon when shareVisible is set, and removed
     * otherwise. Refresh is kept only when the list can be expanded, and it starts the spinner if
     * one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(
                    com.mivorio.dev183678.app175554.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(
                    com.mivorio.dev183678.app175554.R.id.share);

        // Only show the refresh menu item when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshItem =
                    menu.findItem(
                            com.mivorio.dev183678.app175554.R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(
                    com.mivorio.dev183678.app175554.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cases that set wasOkToSwitch count as handled. Every other case, including the two shuffle
     * items, is passed to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean wasOkToSwitch = false;

        switch(item.getItemId()) {
            // Share text comes from the service's now-playing text (unless it is the no-track
            // text), plus the link of a web item. Failing that, it comes from the selected list
            // item, and as a last resort from the app name via AppHelper.
            case com.mivorio.dev183678.app175554.R.id.share: {
                String text = "";

                // If nothing is playing or selected, share the app
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(com.mivorio.dev183678.app175554.R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            currentItem.isWebLink()) {

                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.location;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no service track, the selected row of the list is described. A current
                    // index of -1 skips this step.
                    text = describeItem(playlist.getCurrentItem());
                }

                // If no text was built, the share falls back to the app name from AppHelper, using
                // themeIndex.
                if (text.length() == 0) {
                    text =
                            getString(com.mivorio.dev183678.app175554.R.string.listening_to, AppHelper.getAppName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                wasOkToSwitch = true;
                break;
            }

            // The scroll row is saved before the list is rebuilt, so refreshAdapter can restore it
            // when the expanded broadcast arrives.
            case com.mivorio.dev183678.app175554.R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                wasOkToSwitch = true;
                break;

            // This item always shows the no_current_track toast.
            case com.mivorio.dev183678.app175554.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasOkToSwitch = true;
                break;

            // The repeat menu items act only when a list exists, and they set the mode without a
            // toast.
            case com.mivorio.dev183678.app175554.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasOkToSwitch = true;
                }
                break;

            case com.mivorio.dev183678.app175554.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasOkToSwitch = true;
                }
                break;

            case com.mivorio.dev183678.app175554.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasOkToSwitch = true;
                }
                break;

            case com.mivorio.dev183678.app175554.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasOkToSwitch = false;
                break;

            case com.mivorio.dev183678.app175554.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasOkToSwitch = false;
                break;

            case com.mivorio.dev183678.app175554.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasOkToSwitch = true;
                break;
        }

        boolean handled = (wasOkToSwitch ||
                super.onOptionsItemSelected(item));
        if (handled)
            return true;
        else
            return false;
    }

    /**
     * The menu item id carries the row index, which is set by onCreateItemContextMenu, and the
     * group id selects the action. An id of -1 goes straight to the superclass. Every group
     * handled below returns true, even when its conditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemIndex;

        itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Group 6 stores the row as the pending item and opens the progress dialog, and
            // onPrepareDialog then starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(COPYING_DIALOG);
                    }
                }
                return true;
            }

            // Groups 14 and 15 both play the row directly.
            case 14:
            case 15:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if ((selectedItem != null) &&
                            (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream())) {
                        // Group 11 downloads a downloadable non-live row and then plays it. The
                        // play intent carries the row, player type, list id, manager prefix and
                        // title, along with a pending LOAD intent. Each PendingIntent gets its own
                        // RequestCodes value, so the two are not merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev183678.app175554.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX",
                                itemIndex);
                        playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE",
                                PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio254200_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TITLE", title);

                        Intent loadIntent = Radio254200_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));

                        PendingIntent downloadIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (downloadIntent != null) {
                            // A bound cache service downloads directly and fires the play intent
                            // afterwards. Unbound, the same request is sent as a DOWNLOAD intent
                            // with autoplay set.
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.location,
                                        false, true, downloadIntent);
                            else {
                                Intent downloadCmd = new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadCmd.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI",
                                        selectedItem.location);
                                downloadCmd.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY",
                                        true);
                                downloadCmd.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT",
                                        downloadIntent);
                                startService(downloadCmd);
                            }
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev183678.app175554.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Group 12 queues a download without playing it, either directly or as a DOWNLOAD
            // intent with autoplay false.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if ((selectedItem != null) &&
                            (selectedItem.isDownloadable() &&
                                    !selectedItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.location);
                            return true;
                        }

                        Intent downloadIntent =
                                new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI",
                                selectedItem.location);
                        downloadIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }

            // Group 13 cancels a download only while the cache service is bound. Otherwise the
            // request is ignored.
            case 13: {
                AudioItem selectedItem;
                if ((playlist != null) &&
                        (audioCacheService != null) &&
                        ((selectedItem = playlist.getItem(itemIndex)) != null)) {
                    audioCacheService.cancelDownload(selectedItem.location);
                    return true;
                }

                return true;
            }

            // Groups 16 and 17 pause or stop only when the row is the service's current track in
            // this same list. Any other row is ignored.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }

                return true;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }

                return true;

            // Group 18 resets a row's saved progress to 0. For the playing row the player is
            // released first, even when the cache is unbound. The list is redrawn only when
            // something changed.
            case 18:
                if ((audioService != null) &&
                        (playlist != null)) {
                    boolean changed = false;
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoResume(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.
                                getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Group 19 deletes the cached file, directly when the cache service is bound and
            // through a DELETE intent when it is not.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.location);
                            return true;
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI",
                                    selectedItem.location);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                return true;
            }

            // Groups 1 to 3 need their flag. Without write-settings permission the user is asked
            // first, and onActivityResult resumes with the same type and row.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(1, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(2, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setItemAsSound(3, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;

            // Group 4 shares one row's description. A missing list or item shows an error toast,
            // and no share is started.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                text =
                                        getString(com.mivorio.dev183678.app175554.R.string.listening_to, AppHelper.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    com.mivorio.dev183678.app175554.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.mivorio.dev183678.app175554.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the long-press menu for one row. The row index becomes every item's id and the group
     * id names the action, matching onContextItemSelected. An invalid index or a missing list
     * gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {

        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {

                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(6, itemIndex, 0,
                            com.mivorio.dev183678.app175554.R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(
                            com.mivorio.dev183678.app175554.R.string.audio_context_menu_title);
                }

                // The ringtone item also needs a phone type. Notification, alarm and share need
                // only their flags.
                if (ringtoneAllowed && hasTelephony()) {
                    contextMenu.add(1, itemIndex, 0,
                            com.mivorio.dev183678.app175554.R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, itemIndex, 0,
                            com.mivorio.dev183678.app175554.R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, itemIndex, 0,
                            com.mivorio.dev183678.app175554.R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, itemIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Binds AudioService with a START intent unless a bind is done or under way. It also binds the
     * cache service and registers each receiver once, since onStop nulls them, and then refreshes
     * the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getPlaybackMode(this);

        boolean serviceRunning = audioServiceBound ||
                audioServiceBinding;
        if (!serviceRunning) {
            audioServiceBinding = true;
            Intent startServiceIntent = new Intent(
                    "com.mivorio.dev183678.app175554.audio.action.START",
                    null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(startServiceIntent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started; onStop unbinds it.
        if (!audioCacheBound)
            bindService(new Intent("com.mivorio.dev183678.app175554.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev183678.app175554.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev183678.app175554.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev183678.app175554.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is in the filter, but AudioServiceReceiver has no branch for it.
            filter.addAction("com.mivorio.dev183678.app175554.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev183678.app175554.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev183678.app175554.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev183678.app175554.Radio254200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * The scroll row and the list state are saved whenever the screen leaves the front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless a save is already running, and cancels the sync task. It
     * then unbinds both services, unregisters the three receivers and drops the cached title and
     * seek bar views, so onStart can start again from scratch.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable &&
                !Radio254200_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbound even before the connection arrives: onStart binds the cache service every time.
        unbindService(cacheConnection);
        audioCacheBound = false;

        // The playback bind is undone even when it is still connecting. Both flags are then
        // cleared so that onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Each run flips the time view between visible and invisible, which makes it blink while
     * paused. The Preparing, Playing and Stopped handlers stop it and force the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created on the activity's thread. Lookup results are posted through it so that dialog
     * changes happen there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Updates the seek bar and time once a second. It reschedules itself only while the service is
     * playing, so a pause or stop ends the loop. NO_POSITION sets the bar to -1 and shows "0:00".
     */
    private Runnable progressTicker =
            new Runnable() {
                @Override
                public void run() {

                    if (audioService != null) {
                        if (seekBar != null) {
                            seekBar.setMax(audioService.getDuration());
                            int time = audioService.getCurrentPosition();
                            if (time != NO_POSITION) {
                                seekBar.setProgress(time);
                                String timeStr = Utility.formatTime(time);
                                setCurrentTimeText(timeStr);
                            } else {
                                seekBar.setProgress(time);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressTicker, 1000);
                            }
                        } else {
                            int time = audioService.getCurrentPosition();
                            if (time != NO_POSITION) {
                                String timeStr = Utility.formatTime(time);
                                setCurrentTimeText(timeStr);
                            } else {
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                currentTimeView.postDelayed(progressTicker, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Saves the pending lookup item, the last failed stream, the dialog's text and visibility, and
     * the refresh flags. The description scroll is captured only while the dialog is showing and
     * its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo &&
                (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change recreation. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for an expandable list.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String appName = "Radio";
        String name = appName.toLowerCase() + "_event";
        return name;
    }

    /**
     * Checks each row's cache record against the files on disk and against the service's playback,
     * off the UI thread. The loop stops early when the task is cancelled, and onPostExecute
     * redraws the list when a record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio254200 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean haveChanges = false;
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // While storage is not ready, every file counts as missing, so records marked
                // downloaded are reset.
                boolean storageReady = NetworkChecker.isStorageReady();
                boolean restartQueued = NetworkChecker.isConnected();
                if (radio.audioService != null) {
                    boolean playingSameList = radio.playlist.matches(radio.audioService.getPlaylist());
                    // For a different list, the rows are compared with AudioItem.empty() in place
                    // of the service's current item.
                    AudioItem currentItem = (playingSameList)
                            ? radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isInCache(url)) {
                                // Update download state
                                CacheItem cacheItem =
                                        radio.audioCacheService.getItem(
                                                url);
                                // A record flagged downloaded whose file is gone loses the flag. A
                                // record with status DOWNLOADED but no flag gets the flag when the
                                // file exists, and status NONE when it does not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageReady &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(radio.audioCacheService.getPath(
                                                    cacheItem.fileName)).exists();

                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloadFlag(url, false);
                                        haveChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = storageReady &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getPath(
                                                    cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        radio.audioCacheService.setDownloadFlag(url,
                                                true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    haveChanges = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // While connected, QUEUED records are queued again, but only for
                                // downloadable non-live rows.
                                if (restartQueued && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.location);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING) ||
                                        (status == CacheItem.CacheItemStatus.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current row of this list is marked STOPPED.
                                    if (!playingSameList || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        haveChanges = true;
                                    }
                                }
                            }

                            // The current row takes STREAMING or PLAYING from the service while it
                            // plays, and PAUSED while paused. A stopped row keeps its record.
                            if (playingSameList && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    haveChanges = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // We don't have the audioService
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.location;
                            if (radio.audioCacheService.isInCache(url)) {
                                // Update download state
                                CacheItem cacheItem =
                                           radio.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = storageReady &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getPath(
                                                    cacheItem.fileName))).exists();

                                    if (!fileExists) {
                                        radio.audioCacheService.setDownloadFlag(url,false);
                                        haveChanges = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean fileExists = storageReady &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getPath(
                                                    cacheItem.fileName))).exists();

                                    if (fileExists) {
                                        radio.audioCacheService.setDownloadFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    haveChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(haveChanges);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one record
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean haveChanges = (Boolean) result;
            if (!isCancelled() &&
                    haveChanges.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forwards both completion and cancellation of a live-stream lookup to showTrackInfo. A
     * cancelled lookup passes null, which shows only the title and description, and its location
     * is remembered in lastBadHtml so it is not looked up again.
     */
    static class OnWebpageResultListener implements TrackInfoTask.OnResultListener {
        Radio254200 radio;
        AudioItem item;

        OnWebpageResultListener(Radio254200 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTaskCancelled() {
            radio.lastBadHtml = item.location;
            radio.showTrackInfo(item, null);
        }

        @Override
        public void onTaskCompleted(final StreamResult result) {
            radio.showTrackInfo(item, result);
        }
    }

    /**
     * For files and assets, a cancelled lookup shows the title-only dialog without marking the
     * location, so the item can be looked up again.
     */
    private static class OnResultListener
        implements TrackInfoTask.OnResultListener {
        Radio254200 radio;
        AudioItem item;

        OnResultListener(Radio254200 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void onTaskCancelled() {
            radio.showTrackInfo(item, null);
        }

        @Override
        public void onTaskCompleted(final StreamResult result) {
            radio.showTrackInfo(item, result);
        }
    }

    /**
     * The cache file that the cache service is pointed at on connect.
     */
    final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The value from getCurrentPosition that means no position, shown as "0:00".
     */
    private static final int NO_POSITION = -1;

    /**
     * These keys name each piece of state kept in the Bundle across recreation.
     */
    private static final String TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * These keys belong to this activity's own preferences file: the first visible row, the list's
     * state name and its current index.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";


    /**
     * The file that the manager loads, expands into and saves for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Radio254200_playlist.json";
    /**
     * The asset path prefix given to every PlaylistExpander built here.
     */
    private static final String PLAYLIST_RES_PREFIX = "Radio254200/radio_playlist_928533_820259_254200";
    /**
     * The cache preload file is this prefix followed by "_cache.dat".
     */
    private static final String CACHE_RES_PREFIX = "Radio254200";

    /**
     * Array resources holding the track files, titles, descriptions and types, used both for a
     * direct build and for an expansion.
     */
    private static final int RADIO254200_TRACK_FILES = com.mivorio.dev183678.app175554.R.array.Radio254200_track_files;
    private static final int RADIO254200_TRACK_TITLES = com.mivorio.dev183678.app175554.R.array.Radio254200_track_titles;
    private static final int RADIO254200_TRACK_DESCRIPTIONS = com.mivorio.dev183678.app175554.R.array.Radio254200_track_descriptions;
    private static final int RADIO254200_TRACK_TYPES = R.array.Radio254200_track_types;

    /**
     * The row to auto-play, taken from the launch intent. -1 means none, and it is reset to -1
     * once it has been used.
     */
    private int autoPlayTrack = -1;

}
