/*
 * Shows a list of audio entries, plays them through a bound AudioService and mirrors their cache
 * state from a bound AudioCacheService. The list is either built from resource arrays in onCreate
 * or loaded or expanded by Radio254201_PlaylistManager, whose broadcast installs it, hands it to
 * the service and starts CacheSyncTask. onStart binds both services and registers three local
 * receivers, and onStop releases each of them. AudioServiceReceiver and the one-second
 * progressTask keep the title, time, seek bar and buttons current. Row menus lead to sharing,
 * downloads, ringtone setting behind two permission steps, and an info dialog filled by a
 * background lookup.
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
 * Acts as the click listener for its own control buttons, and passes itself to AudioListAdapter
 * for row clicks and row context menus.
 */
public class Radio254201 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
  /**
   * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and restored in
   * onCreate, and it is compared with the no_track string to decide whether a stopped player
   * clears the title.
   */
  private String statusText;
  /**
   * Assigned when audioConnection connects and dropped in onDestroy, not on disconnect, so it can
   * outlive serviceBound. Every use checks it for null because it stays unset until the first
   * connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * Assigned when cacheConnection connects. CacheSyncTask reads it from its background thread, and
   * callers send explicit service intents instead while it is still null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * The most recent sync task. onStop cancels it, so its loop ends at the next isCancelled check.
   */
  private CacheSyncTask cacheSyncTask;

  /** Reconciles the list's cache records, once the cache service is bound and again when the list arrives. */
  private void startCacheSync() {
    // An AsyncTask can execute only once, so every sync gets a fresh task. radio must be set
    // before execute because doInBackground reads the list and both services through it.
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.radio = this;
    cacheSyncTask.execute();
  }
  private View trackInfoView;
  private CacheOperations playlistTask;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private Toast toast = null;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  private int pendingRingtoneType = -1;
  private int pendingPlaylistIndex = -1;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * True from the cache connection until onStop or a disconnect. onStart binds only while it is
   * false, and PlaylistManagerReceiver starts a sync only while it is true.
   */
  private boolean cacheBound;
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * serviceBound turns true when audioConnection connects. bindRequested turns true as soon as
   * bindService is called, so onStart does not bind a second time while a connection is still
   * pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean retainingInstance;
  /**
   * A no-argument Handler uses the looper of the thread that built the activity, so runnables
   * posted from lookup callbacks run on the thread that owns the views.
   */
  private final Handler handler = new Handler();

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The share item becomes an always-shown action when shareMenuEnabled is set and is removed
   * otherwise. The refresh item stays only when needRefresh is set, which onCreate does for lists
   * that come through the playlist manager.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem menuShare = menu.findItem(R.id.share);
      if (menuShare != null) {
        menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuShare != null) {
          menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A set refreshVisible means a spinner was asked for before this menu existed, so it starts
      // now that the item can be found.
      if (refreshVisible)
        startRefreshSpinner();
    } else {
      // Clearing the reference keeps startRefreshSpinner and stopRefreshSpinner from touching an
      // item that was just removed.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handled items set rtn to true. The shuffle items leave it false, so after their mode change
   * the item also reaches super.onOptionsItemSelected, as does every unknown id.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean rtn = false;
    Intent intent = null;
    Playlist.ShuffleMode mode;
    Playlist.RepeatMode repeatMode;

    switch (itemId) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        rtn = true;
        break;
      case R.id.refresh:
        // The scroll spot is saved before reloading so refreshPlaylistView can scroll back to it
        // when the expanded list arrives.
        savePosition();
        loadPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        rtn = true;
        break;
      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(mode, null);
        break;
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(mode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          rtn = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          rtn = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          rtn = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        rtn = true;
        break;
      case R.id.share:
        // The text prefers the service's now-playing text, skipping the no_track placeholder, and
        // appends the location of a web link. Without a service track it describes the list's
        // current item, and with neither it names the app. Example: now-playing text Morning Show
        // on a web link gives the listening_to string for Morning Show, a space, then the link's
        // location.
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            shareText = getString(R.string.listening_to, title);
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isWebLink())) {
            if (shareText.length() > 0)
              shareText = shareText + " ";
            shareText = shareText + currentItem.location;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem currentItem = playlist.getCurrentItem();
          shareText = buildStatusText(currentItem);
        }
        if (shareText.length() == 0)
          shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        rtn = true;
        break;
    }

    if (!rtn) {
      rtn = super.onOptionsItemSelected(item);
    }

    return rtn;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  private int lastRotation = -1;

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Releases in turn what onStart and the session acquired: it saves a manager-loaded list,
   * cancels the sync task, drops both service bindings and unregisters the three receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Only manager-loaded lists are saved, and no save is started while the manager is already
    // saving.
    if (playlistExpandable && !Radio254201_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbound even before the connection arrives: onStart binds the cache service every time.
    unbindService(cacheConnection);
    cacheBound = false;
    // Both flags are reset so onStart binds again, also when the bind has not connected yet.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clearing trackTitleView makes the next updateProgress write the title again, because it sets
    // the title only while that cached view is null. seekBar is looked up again on next use by
    // resetProgress.
    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio254201_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Each time the screen leaves the foreground, the scroll position, player state and current
    // track are written to preferences.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable)
      AdManager.refresh();
  }

  @Override
  public void onItemClick(int index) {
    // A negative index, such as RecyclerView's NO_POSITION of -1, means no row and is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id carries the action and the item id carries the row position, and
   * onContextItemSelected reads both back. Groups 1, 2 and 3 become ringtone, notification and
   * alarm requests, 4 is share and 6 is track info. With the initial field values only the share
   * entry and the info entry are added, and the info entry appears only for a row whose item
   * exists.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs hasTelephony, since setRingtone refuses a ringtone on a
      // device without it.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the share text: the title, then a bracket of the non-empty album, artist and year in
   * that order, then the location for web links. Example: title Song, no album, artist Ann and
   * year 1999 give Song (Ann, 1999). An item with no title uses its location alone. A null item,
   * or one with neither title nor location, yields the listening_to string with an empty name.
   */
  private String buildStatusText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String trackTitle = item.title;
      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String albumTitle = item.album;
        String artistName = item.artist;
        String trackYear = item.year;
        boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
        boolean hasArtist = (artistName != null) && (artistName.length() > 0);
        boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          trackTitle = trackTitle + " (";
          if (hasAlbum) {
            trackTitle = trackTitle + albumTitle;
            if (hasArtist)
              trackTitle = trackTitle + ", " + artistName;
            if (hasYear)
              trackTitle = trackTitle + ", " + trackYear;
          }
          else if (hasArtist) {
            trackTitle = trackTitle + artistName;
            if (hasYear)
              trackTitle = trackTitle + ", " + trackYear;
          }
          else if (hasYear) {
            trackTitle = trackTitle + trackYear;
          }
          trackTitle = trackTitle + ")";
        }
        if (item.isWebLink()) {
          if (trackTitle.length() > 0)
            trackTitle = trackTitle + " ";
          trackTitle = trackTitle + item.location;
        }
        nowPlaying = trackTitle;
      }
      else {
        String mediaUri = item.location;
        if ((mediaUri != null) && (mediaUri.length() > 0))
          nowPlaying = item.location;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Applies the mode to the service and to the local list and stores its name under REPEAT_MODE,
   * which getRepeatMode reads back. commit writes synchronously, so a list built right after sees
   * the new value. The toast appears only when text is given, as it is from the repeat indicator
   * but not from the menu.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String readableText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((readableText != null) && (readableText.length() > 0)) {
      showToast(readableText);
    }
  }

  /**
   * Sets the mode on the local list and separately on the service's own list, since the service
   * can hold a different Playlist object. It then stores the name under PLAYLIST_MODE for
   * getPlaylistMode and for list building.
   */
  private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String readableText) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
    }

    Playlist svcplaylist = null;
    if (audioService != null) {
      svcplaylist = audioService.getPlaylist();
    }
    if (svcplaylist != null) {
      svcplaylist.shuffleMode = playlistMode;
    }

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }

    if ((readableText != null) && (readableText.length() > 0)) {
      showToast(readableText);
    }
  }

  /**
   * If the refresh item exists, the spinner starts now and nothing is pending. Otherwise
   * refreshVisible records the request, so onCreateOptionsMenu starts the spinner once the item is
   * created. The flag is also saved across recreation.
   */
  private void startRefreshSpinner() {
    boolean showSpinner = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.startRefreshSpinner(refreshMenuItem);
      showSpinner = false;
    }
    refreshVisible = showSpinner;
  }

  private void stopRefreshSpinner() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.stopRefreshSpinner(refreshMenuItem);
    refreshVisible = false;
  }

  /**
   * Asks the playlist manager to expand the list. The builder carries the asset path, the modes
   * and the owner and goes into the manager's shared slot, while the intent carries the resource
   * array ids and the file to save to. The answer arrives as PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status, and both stop the spinner started here.
   */
  private void loadPlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio254201_PlaylistManager.class);
    Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
    playlistBuilder.assetPath = "Radio254201/radio_playlist_928533_820259_254201";
    playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.ownerClass = getClass().getName();
    Radio254201_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILES_RES_ID", R.array.Radio254201_track_files);
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio254201_track_titles);
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio254201_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio254201_track_types);
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", "Radio254201_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    startRefreshSpinner();
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the view cannot be found, so the title still survives
    // recreation.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * A single Toast is created lazily and reused, so a new message replaces the text of the one
   * showing instead of queuing another.
   */
  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a list exists, the position is valid, the
   * entry is not a live stream, and that a ringtone is not requested without telephony. Each
   * failure shows its own toast. On success SetRingtoneService gets the item, the list's asset
   * folder and the RingtoneManager type.
   */
  private void setRingtone(int position, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Read once into a local so the checks and the intent use the same list.
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
  }

  // A device without telephony cannot use a ringtone.
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * fgColor -1 takes the text color of the toolbar theme, and keeps the previous accent when no
   * theme is set. Any other value is used as is. The accent tints play, pause and stop and colors
   * the title and time, and tintColor is derived from it through the same theme.
   */
  private void applyThemeColor(int fgColor) {
    int themeId;
    if (fgColor == -1) {
      themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
      }
    } else {
      this.accentColor = fgColor;
    }

    tintColor = this.accentColor;
    themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
    }

    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleText = (TextView)findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(this.accentColor);
    }

    TextView trackTimeText = (TextView)findViewById(R.id.time_current);
    if (trackTimeText != null) {
      trackTimeText.setTextColor(this.accentColor);
    }

    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null)
      stopImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * If WRITE_EXTERNAL_STORAGE is held, types 1, 2 and 3 become ringtone, notification and alarm
   * and setRingtone runs at once. Otherwise the permission is requested, after a rationale dialog
   * when the platform asks for one. The type itself is the request code, so
   * onRequestPermissionsResult can tell which type was meant.
   */
  private void requestRingtonePermission(int ringtoneType, int playlistIndex) {
    // pendingRingtoneType keeps the ringtone type and pendingPlaylistIndex keeps the playlist
    // index. -1 in either means nothing is pending.
    pendingRingtoneType = ringtoneType;
    pendingPlaylistIndex = playlistIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String reason = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The listener runs after the dialog closes, so it reads the type from
                // pendingRingtoneType.
                ActivityCompat.requestPermissions(Radio254201.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingPlaylistIndex = -1;
                break;
              default:
                pendingRingtoneType = -1;
                pendingPlaylistIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingPlaylistIndex = -1;
          }
        };
        showPermissionDialog(reason, listener, cancelListener);
        // Returning early leaves the pending values set until the permission result arrives.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
      return;
    }
    switch (ringtoneType) {
      case 1:
        setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRingtoneType = -1;
    pendingPlaylistIndex = -1;
  }

  /**
   * Before API 23 (Build.VERSION_CODES.M) writing system settings needs no runtime grant, so the
   * check passes.
   */
  private boolean canWriteSettings() {
    boolean can = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  /**
   * Remembers the request and explains why the write-settings grant is needed. OK opens the system
   * screen for this package with request code 50, and onActivityResult resumes the request if the
   * grant was given. Cancel, back and any other button clear the pending values.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int playlistIndex) {
    pendingRingtoneType = ringtoneType;
    pendingPlaylistIndex = playlistIndex;
    String reason = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev183678.app175554"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingPlaylistIndex = -1;
            break;
          default:
            pendingRingtoneType = -1;
            pendingPlaylistIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingPlaylistIndex = -1;
      }
    };
    showPermissionDialog(reason, listener, cancelListener);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument.
   */
  private void showPermissionDialog(String reason, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returning from the write-settings screen resumes the saved request with the storage-permission
   * step when the grant is now present and both pending values are set. Otherwise the request is
   * dropped. Every request code, 50 included, is then passed to super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((pendingRingtoneType != -1) && (pendingPlaylistIndex != -1))
            requestRingtonePermission(pendingRingtoneType, pendingPlaylistIndex);
        }
        else {
          pendingRingtoneType = -1;
          pendingPlaylistIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Finishes an action that was waiting on the storage permission. requestCode is the ringtone
   * type passed to requestPermissions, and pendingPlaylistIndex holds the playlist index. Only
   * one permission is requested, so only grantResults[0] is checked. An empty result array counts
   * as a refusal.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
        break;
      // Request codes other than the three ringtone types go to super, but the pending values are
      // cleared for every code.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingPlaylistIndex = -1;
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. setRingtone's callers here pass
   * only the three handled types, and any other value throws IllegalArgumentException.
   */
  private String getTypeName(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  private static String formatTime(int position) {
    return Utility.formatTime(position);
  }

  /**
   * False when the cache service is not bound or the name is null or empty. Otherwise it reports
   * whether the file exists at the path the cache service gives for that name. CacheSyncTask calls
   * this from its background thread.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
  }

  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      // The time view is made visible again because blinking may stop while it is hidden.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /** The mode that setRepeatMode saved, else OFF. */
  private Playlist.RepeatMode getRepeatMode() {
    String savedMode = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
    // valueOf accepts only RepeatMode constant names, which is what setRepeatMode stores with
    // name().
    return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
  }

  /**
   * Marks the row current, reads the entry through the adapter, then hands this list to the
   * service and sends PLAY with the row as TRACK_INDEX. Nothing is sent before the service has
   * connected once, since audioService is still null then.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes updateProgress rewrite the title for the new track.
        trackTitleView = null;
        // audioService can stay set after onServiceDisconnected cleared serviceBound. In that case
        // the activity binds again and the connection callback refreshes the view; otherwise the
        // refresh happens now.
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateProgress();
        }
      }
    }
  }

  /**
   * Refreshes only while the service plays this list, and a position of -1 shows 0:00. While
   * playing, progressTask is posted one second later and reposts itself, so each call starts a
   * one-second chain that ends when playback stops.
   */
  private void updateProgress()
  {
    if ((audioService != null) && (isPlayingPlaylist())) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int progress = audioService.getCurrentPosition();
        if (progress != -1) {
          String timeText = Utility.formatTime(progress);
          setTimeText(timeText);
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressTask, 1000L);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  private void updateControls(boolean playing) {
    // A service playing a different list counts as not playing here, so this screen shows its play
    // button.
    playing = (playing) && (isPlayingPlaylist());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
  }

  /**
   * True only when the service is connected, a list is loaded and Playlist.matches says the two
   * lists match.
   */
  private boolean isPlayingPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Attaches an adapter the first time and swaps its list later. It then scrolls to the row that
   * savePosition stored under listIndex, defaulting to row 0, and runs a pending auto-play once
   * the service is connected.
   */
  private void refreshPlaylistView()
  {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio254201);
        playlistView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        int pos = settings.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(pos);
        }
      }
      if ((playlist != null) && (audioService != null)) {
        // AutoPlayTrack from the launching intent wins over autoPlayOnStart. Either plays only
        // when the service is stopped, or paused on another list, so a session already running is
        // left alone. Both flags are cleared after the first try even if nothing played. Example:
        // AutoPlayTrack 2 while the service is paused on this same list plays nothing and resets
        // the flags.
        if (autoPlayTrack >= 0) {
          Playlist audioPlaylist = audioService.getPlaylist();
          boolean sameAsService = playlist.matches(audioPlaylist);
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          Playlist audioPlaylist = audioService.getPlaylist();
          boolean sameAsService = playlist.matches(audioPlaylist);
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!sameAsService)))
            playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }
  }

  private Playlist.ShuffleMode getPlaylistMode() {
    // The mode that setPlaylistMode saved, else the list's or the service's.
    String savedMode = getSharedPreferences("com.mivorio.dev183678.app175554.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Puts the list in the manager's shared slot and sends SAVE with the file name. The
   * PLAYLIST_SAVED answer needs no action here.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.SAVE", null, this, Radio254201_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", "Radio254201_playlist.json");
    Radio254201_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Saves the first fully visible row, together with the player state and current index. When
   * findFirstCompletelyVisibleItemPosition returns -1 because no row is fully shown, row 0 is
   * saved instead. Nothing is written before onCreate has set layoutManager.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1)
        pos = 0;
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The item id is the row position from onCreateItemContextMenu, and the group id selects the
   * action. -1 and unknown groups go to super. Groups handled here return true even when their
   * action is skipped.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int group = item.getGroupId();
    Intent intent = null;
    AudioItem ai;
    switch (group) {
      case 1:
        // The ringtone, notification and alarm groups first need the write-settings grant. With
        // it, the storage-permission step runs now. Without it, the dialog path through
        // onActivityResult resumes the same request later.
        if (ringtoneEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(1, index);
          else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(2, index);
          else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
            requestRingtonePermission(3, index);
          else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            AudioItem sharedItem = playlist.getItem(index);
            if (sharedItem != null) {
              String shareText = buildStatusText(sharedItem);
              if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppHelper.getAppName(this, themeColor));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:
        // Remembers the row and shows the progress dialog. onPrepareDialog for id 3 starts the
        // actual lookup from pendingItem.
        if (playlist != null) {
          ai = playlist.getItem(index);
          if (ai != null) {
            ai.type.isLiveStream();
            pendingItem = ai;
            showDialog(3);
          }
        }
        break;
      // Download then play. The PLAY intent for this row carries the player type, list id, manager
      // prefix and title, plus a pending intent that reloads the list from its JSON file. It is
      // wrapped in a PendingIntent that the cache service fires after the download. Each
      // PendingIntent gets its own RequestCodes.next() value, so one made for another row does not
      // match and replace it.
      case 11:
        if (playlist != null) {
          ai = playlist.getItem(index);
          if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream())) {
            int pendingIntentId = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = ai.title;
            Intent playIntent = new Intent("com.mivorio.dev183678.app175554.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_MANAGER_PREFIX", Radio254201_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev183678.app175554.extra.TITLE", title);
            }
            Intent serviceIntent = Radio254201_PlaylistManager.createLoadIntent(this, "Radio254201_playlist.json");
            playIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
            if (pendingPlay != null) {
              if (audioCacheService != null) {
                audioCacheService.download(ai.location, false, true, pendingPlay);
              } else {
                // Without a bound cache service, the same request goes through a DOWNLOAD intent
                // with AUTOPLAY set.
                serviceIntent = new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", ai.location);
                serviceIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(serviceIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12:
        if (playlist != null) {
          ai = playlist.getItem(index);
          // Queues a download without autoplay, and only for downloadable entries that are not
          // live streams.
          if ((ai != null) && (ai.isDownloadable()) && (!ai.type.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(ai.location);
            } else {
              intent = new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", ai.location);
              intent.putExtra("com.mivorio.dev183678.app175554.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; without it nothing happens.
        if (playlist != null && audioCacheService != null) {
          ai = playlist.getItem(index);
          if (ai != null) {
            audioCacheService.cancelDownload(ai.location);
          }
        }
        break;
      case 14:
      // Groups 14 and 15 both play the row, as a row click does.
      case 15:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (audioService != null)
        {
          if (playlist != null)
          {
            // Pause, stop and reset act only on the track the service is playing now.
            // isCurrentIndex ties the action to this menu row, and matches ties it to this
            // playlist.
            boolean playingPlaylist = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
            if (playingPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
          }
        }
        break;
      case 17:
        if (audioService != null)
        {
          if (playlist != null)
          {
            boolean playingPlaylist = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
            if (playingPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
        }
        break;
      case 18:
        if (audioService != null)
        {
          if (playlist != null)
          {
            // Resets the saved progress. If this row is the one playing, the player is released
            // first. Either way the cache service's stored progress for the track goes to 0 when
            // the service is bound, and rows redraw only when something changed.
            boolean changed = false;
            boolean playingPlaylist = (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index));
            if (playingPlaylist) {
              audioService.playerType = 3;
              audioService.setAutoResume(false);
              audioService.releasePlayer();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getTrackUri(index), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
        break;
      case 19:
        // Deletes the cached file directly through the bound service, or through a DELETE intent
        // when it is not bound.
        if (playlist != null) {
          ai = playlist.getItem(index);
          if (ai == null)
            break;
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(ai.location);
          } else {
            intent = new Intent("com.mivorio.dev183678.app175554.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev183678.app175554.extra.FROM_URI", ai.location);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * A live stream whose location equals lastBadHtml skips the network lookup in onPrepareDialog
   * and shows the empty result instead. A null location counts as not new.
   */
  private boolean isNewHtml(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  /**
   * Clears the lookup state, then on the handler's thread replaces the progress dialog with the
   * info dialog scrolled to the top. Posting keeps the dialog work on the activity's thread,
   * whichever thread the lookup reports from.
   */
  private void showTrackInfo(final AudioItem item, final StreamResult trackInfo) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(3);
          fillStreamInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.location);
        }
      });
    }
  }

  /**
   * The station's status lookup ended (Radio254201_StreamInfoCallback): its info is shown, with no stream data when
   * the result is null.
   */
  void showStreamInfo(AudioItem item, StreamResult result) {
    showTrackInfo(item, result);
  }

  private void fillStreamInfo(AudioItem item, StreamResult trackInfo) {
    String shoutcast;
    // StreamResult.empty() is compared by reference, so only that exact instance counts as no
    // data.
    if ((trackInfo != null) && (trackInfo != StreamResult.empty())) {
      String lineSep = System.getProperty("line.separator");
      // Example: station Jazz FM with song Blue Train gives Jazz FM, two line separators, then
      // Blue Train. An empty song title leaves just the item title.
      trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
      // A status of 0 is shown as offline, and any other value as online.
      boolean online = trackInfo.status != 0;
      shoutcast = new StringBuilder()
        .append(getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSep)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSep)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSep)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
    }
    else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are emptied so onPrepareDialog hides those sections for a stream.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id) {
      case 2:
        // The inflated view is kept in trackInfoView because onPrepareDialog fills its children
        // and onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        // Cancelling the progress dialog cancels a running lookup and removes the dialog, so its
        // next showing creates it again.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * For id 2, each of the five sections shows its heading, divider and text when its value is
   * non-empty and hides all three otherwise. The title falls back to track_has_no_title, and this
   * filling runs only while showingTrackInfo is set. For id 3, preparing the dialog starts the
   * lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is applied in a posted runnable so it happens after the description text
            // has been laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable() {
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        }
        else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3) {
      // When pendingItem was restored in onCreate, preparing the dialog again starts a new lookup
      // for it. Live streams use ShoutcastInfoTask with a callback that ends in showStreamInfo.
      // Other entries read tags from the asset file or from the location.
      final AudioItem innerItem = pendingItem;
      if (innerItem != null) {
        if (innerItem.type.isLiveStream()) {
          if (isNewHtml(innerItem.location)) {
            pendingItem = innerItem;
            TrackInfoTask.ResolveCallback infoListener = new Radio254201_StreamInfoCallback(this, innerItem);
            ShoutcastInfoTask task = new ShoutcastInfoTask(infoListener);
            infoTask = task;
            task.execute(new String[] { innerItem.location });
          } else {
            showTrackInfo(innerItem, StreamResult.empty());
          }
        } else {
          pendingItem = innerItem;
          TrackInfoTask.OnTrackInfoListener infoListener = new TrackInfoTask.OnTrackInfoListener()
          {
            @Override
            public void onTrackInfo(final AudioItem trackInfo) {
              pendingItem = null;
              infoTask = null;
              if (handler != null)
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(3);
                    // A null tag result falls back to the item's own fields, and the description
                    // always comes from the item.
                    AudioItem source = trackInfo != null ? trackInfo : innerItem;
                    trackInfoTitle = source.title;
                    trackInfoArtist = source.artist;
                    trackInfoAlbum = source.album;
                    trackInfoYear = source.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = innerItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
            }
          };
          if (innerItem.isAsset())
          {
            AssetTagInfoTask task = new AssetTagInfoTask(infoListener);
            infoTask = task;
            try
            {
              String path = innerItem.location;
              // An asset path is prefixed with the list's asset folder when that is set. Example:
              // folder music and location a.mp3 open music/a.mp3.
              String playlistPath = playlist.assetFolder;
              if ((playlistPath != null) && (!"".equals(playlistPath))) {
                path = playlistPath + "/" + path;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              // If the asset cannot be opened, no lookup can be made: the progress dialog goes and
              // a message says so.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null)
                handler.post(new Radio254201_TrackInfoFailedNotice(this));
            }
          } else {
            UriTagInfoTask task = new UriTagInfoTask(infoListener);
            infoTask = task;
            task.execute(new String[] { innerItem.location });
          }
        }
      }
      else if (handler != null)
        handler.post(new Runnable()
        {
          public void run() {
            // With no pending item there is nothing to look up, so the progress dialog is swapped
            // for the info dialog with the fields already held.
            removeDialog(3);
            showDialog(2);
          }
        });
    }
  }

  /**
   * Play hands this list to the service and plays its current index, or index 0 when there is no
   * list. Prev and next move the service when it plays this list. Otherwise they only move the
   * list's cursor and redraw rows, without starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          if (playlist != null) {
            int mediaIndex = playlist.getCurrentIndex();
            intent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX", mediaIndex);
          } else {
            intent.putExtra("com.mivorio.dev183678.app175554.extra.TRACK_INDEX", 0);
          }
          intent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other saved mode becomes
        // SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = getPlaylistMode();
        if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  /**
   * On connect the service is stored, the display refreshed, and the time blinks if the service is
   * paused on this list. The two sides are then joined. A matching non-empty service list replaces
   * the local one, so both share one object and cursor, and an empty or missing service list is
   * given the local one.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = ((AudioService)serviceBinder.serviceRef.get());
      serviceBound = true;
      updateProgress();
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
          if (playlist.matches(audioPlaylist)) {
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(audioPlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }
        // Unlike refreshPlaylistView, auto-play here does not check whether the service is stopped
        // or paused. AutoPlayTrack wins and returns before autoPlayOnStart is checked.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }
        if (autoPlayOnStart) {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
    }

    // Only the flag is cleared; audioService keeps its reference until onDestroy.
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  /**
   * Row to play from the launching intent's AutoPlayTrack extra, -1 when none. It is cleared after
   * the first attempt.
   */
  private int autoPlayTrack = -1;
  /**
   * Set in onCreate only for a fresh start that did not come from a notification. The first
   * auto-play attempt clears it.
   */
  private boolean autoPlayOnStart;
  private Playlist playlist;
  /**
   * True when the list goes through the playlist manager's load, expand and save instead of being
   * built directly in onCreate. It is saved across recreation.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  private boolean refreshVisible;
  /**
   * Whether the refresh menu item is kept; it is set for manager-loaded lists.
   */
  private boolean needRefresh;
  /**
   * Connecting points the cache service at its data files and starts a sync. A disconnect clears
   * cacheBound so onStart binds again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = ((AudioCacheService)serviceBinder.serviceRef.get());
      cacheBound = true;

      audioCacheService.setCurrent("audio_cache.dat");
      audioCacheService.preload("Radio254201_cache.dat");

      startCacheSync();
    }

    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      playlistTask = null;
    }
  };

  // Toggles the time display on and off while playback is paused.
  private Blinker blinkTask = new Blinker(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Each tick applies the flag, then flips it. Starting from false, the first tick hides the
        // time and the next one shows it.
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Runs on the view it was posted to. With a seek bar it sets the maximum from the duration and
   * the progress from the position; without one it sets only the time text. A position of -1 shows
   * 0:00. It reposts itself after 1000 ms only while playing, so stopping or pausing ends the
   * chain.
   */
  private Runnable progressTask = new Runnable() {
    public void run() {
      if (audioService != null) {
        int progress;
        if (seekBar != null) {
          seekBar.setMax(audioService.getDuration());
          progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            String timeText = formatTime(progress);
            setTimeText(timeText);
          } else {
            seekBar.setProgress(progress);
            String timeText = "0:00";
            setTimeText(timeText);
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressTask, 1000L);
        }
        else {
          progress = audioService.getCurrentPosition();
          if (progress != -1) {
            String timeText = formatTime(progress);
            setTimeText(timeText);
          } else {
            String timeText = "0:00";
            setTimeText(timeText);
          }
          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressTask, 1000L);
        }
      }
    }
  };
  private TextView currentTimeView;
  private boolean alarmEnabled = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean timeVisible = false;
  /**
   * State of the info dialog. The section texts are filled by fillStreamInfo or a tag lookup and
   * read in onPrepareDialog. onSaveInstanceState saves them together with the scroll offset and
   * the shown flag.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The entry whose info lookup is running or about to start. It is saved as GettingTrackInfo so a
   * lookup can restart after recreation.
   */
  AudioItem pendingItem;
  /**
   * The running lookup; it is cancelled from the progress dialog and in onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * volatile makes a write from any thread visible to isNewHtml.
   */
  volatile String lastBadHtml;
  private static boolean enabled = true;

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * -1 until onCreate fills it from AppHelper.getThemeId; it is passed to AppHelper.getAppName for
   * the share fallback.
   */
  int themeColor = -1;

  /**
   * Binds the audio service with a START intent and player type 3 unless a bind is already
   * connected or pending. It binds the cache service while cacheBound is false and registers the
   * three receivers. The null checks pair with onStop clearing each receiver field, so each start
   * registers once.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlaybackMode(this);
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent startServiceIntent = new Intent("com.mivorio.dev183678.app175554.audio.action.START", null, this, AudioService.class);

      startServiceIntent.putExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", 3);
      bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started; onStop unbinds it.
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev183678.app175554.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev183678.app175554.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev183678.app175554.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev183678.app175554.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev183678.app175554.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev183678.app175554.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // audioService may still hold the reference from an earlier connection, and then the display
    // refreshes at once. On a first start it is null, so the connection callback refreshes
    // instead.
    updateProgress();
  }

  /**
   * Wires the controls and the list, restores the dialog and refresh state, reads the auto-play
   * extras, then requests or builds the list. localBroadcastManager is fetched first because
   * onStart registers receivers through it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio254201_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      boolean inflated = stub.inflate() != null;
      if (!inflated)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    for (int id : new int[] { R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
      View control = findViewById(id);
      if (control != null)
        control.setOnClickListener(this);
    }
    playlistView = ((RecyclerView)findViewById(R.id.recycler));

    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = AppHelper.getThemeId(this);
    }
    boolean ready = false;
    // ready is set when an info dialog or a lookup is being restored. It changes the maximum age
    // asked for when loading the list.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      ready = showingTrackInfo;
      // The key spelling LastBad7Html must stay equal to the one in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        ready = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of row 0 is for fresh launches only: not after recreation, and not when the screen
    // is opened from a notification.
    autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

    // If the manager is not already loading, a manager-backed list is requested by LOAD and
    // arrives through PlaylistManagerReceiver. Any other list is built here from the resource
    // arrays and shown at once.
    if (!Radio254201_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio254201_track_types, R.array.Radio254201_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // The maximum age is one day, 86,400,000 ms, on a plain start, and 0 while an info dialog
        // or lookup is restored.
        long maxAge = !showingTrackInfo && !ready ? DateUtils.DAY_IN_MILLIS : 0L;
        Intent serviceIntent = new Intent("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.action.LOAD", null, this, Radio254201_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.FILENAME", "Radio254201_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
      }
      else {
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.assetPath = "Radio254201/radio_playlist_928533_820259_254201";
        // loadResources fills the builder from the four resource arrays. The list is built and
        // shown synchronously, with no round trip through the manager.
        Playlist.PlaylistExpander resourceBuilder = playlistBuilder.loadResources(this, R.array.Radio254201_track_files, R.array.Radio254201_track_titles, R.array.Radio254201_track_descriptions, R.array.Radio254201_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // While a load is already running, the expandable flag is recomputed only on a fresh start,
      // since after recreation it came from saved state. An expansion in progress restarts the
      // spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio254201_track_types, R.array.Radio254201_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio254201_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd();

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies the title
    // color.
    applyThemeColor(-1);
  }

  @Override
  protected void onDestroy() {
    // A running info lookup is cancelled and its item dropped before the activity is torn down.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Keys match those read in onCreate. The scroll offset is read from the live dialog only while
   * it shows. Otherwise it is not written, and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance () {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * A background of -1 leaves the control bar as it is. The title color always goes to
   * applyThemeColor, where -1 again means the theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
      if (controlBar != null) {
        controlBar.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(titleColor);
  }

  /**
   * Hands a freshly loaded list to the service while keeping the service on the track it plays. If
   * the service's list is not the same as the current one and does not match the new one, the
   * method returns without handing anything over. For a matching list, the playing entry is found
   * by the service list's index, then by item, then by location. A service with no list simply
   * receives the new one.
   */
  private void setPlaylistFromAudioService(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.beginSync();
        // isSame() being true means nothing needs to move. Only the player state is copied and
        // the playlist handed over.
        if (!audioPlaylist.isSame(playlist)) {
          if (!audioPlaylist.matches(newPlaylist)) {
            return;
          }
          int itemIndex = audioPlaylist.getCurrentIndex();
          // The service list's index is trusted only when its item is the one the service reports
          // playing. Example: if index 4 holds that item, the new list also gets index 4.
          // Otherwise the item, then its location, is searched for in the new list.
          if ((itemIndex == -1) || (!AudioItem.areSame(audioPlaylist.getItem(itemIndex), audioService.getCurrentItem()))) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              itemIndex = newPlaylist.indexOfItem(serviceItem);
              if (itemIndex == -1) {
                itemIndex = newPlaylist.indexOfLocation(serviceItem.location);
              }
            } else {
              itemIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(itemIndex)) {
            newPlaylist.setCurrentIndex(itemIndex);
          }
        }
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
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
      if (!"com.mivorio.dev183678.app175554.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev183678.app175554.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * LOADED and EXPANDED install the list from the manager's shared slot with the saved repeat
     * and shuffle modes, hand it to the service and redraw. startPlaying is decided against the
     * old list before the swap, and is true when the service has no list or a matching one.
     * NOT_LOADED falls back to expanding from resources, and of the error statuses only
     * ERROR_EXPANDING stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean startPlaying = false;
      if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if ((audioService != null) && 
          ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
          startPlaying = true;
        }

        // The modes are read before the swap, so getPlaylistMode falls back to the old list's mode
        // when none is saved.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();

        Playlist newPlaylist = Radio254201_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          // The saved modes are applied before the service gets the list, so it plays with them.
          setPlaylistFromAudioService(playlist);
          refreshPlaylistView();
          // Saving right after loading stores the list with the modes just applied.
          savePlaylist();
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // Cache records are reconciled with the new entries only once the cache service is
          // bound. Otherwise its connection callback starts the sync.
          if (cacheBound)
            startCacheSync();
          updateProgress();
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list was loaded, the list is expanded from the resource arrays instead,
        // and the answer comes as PLAYLIST_EXPANDED.
        loadPlaylist();
      }
      else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService != null) && 
          ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)))) {
          startPlaying = true;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playlistMode = getPlaylistMode();

        Playlist newPlaylist = Radio254201_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          setPlaylistFromAudioService(playlist);
          refreshPlaylistView();
          if (startPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          if (cacheBound)
            startCacheSync();
        }
        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        ;
      else if ("com.mivorio.dev183678.app175554.Radio254201.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev183678.app175554.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf requires the STATUS extra to name a PlaylistStatus constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            case ERROR_LOADING:
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service is not connected or plays a different list.
      if (!isPlayingPlaylist())
        return;
      String text;
      if ("com.mivorio.dev183678.app175554.broadcast.STATE_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.STATE");
        intent.getIntExtra("com.mivorio.dev183678.app175554.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(text)) {
          // Preparing shows the new title and the pause button and zeroes progress. Stopped resets
          // progress and clears the title unless it is the no_track placeholder. Playing starts
          // the one-second updates. Paused shows play and blinks the time. Rows redraw after each
          // state change.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updateControls(false);
            stopBlinking();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateProgress();
            updateControls(true);
            stopBlinking();
            break;
          case Paused:
            updateControls(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev183678.app175554.broadcast.POSITION_CHANGED".equals(action)) {
        // The position comes from the SEEK_POSITION extra, 0 when absent, and is formatted like
        // the periodic updates.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev183678.app175554.extra.SEEK_POSITION", 0);
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(seekPosition);
          String timeText = formatTime(seekPosition);
          setTimeText(timeText);
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev183678.app175554.extra.SEEK_POSITION", 0);
          String timeText = formatTime(seekPosition);
          setTimeText(timeText);
        }
      } else if ("com.mivorio.dev183678.app175554.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Example: empty text shows no_track. Text that arrives while the service is stopped and
        // the title is not no_track blanks the title. Any other text is shown.
        text = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.NOW_PLAYING_TEXT");
        String msg = text;
        if ((text == null) || (text.length() == 0)) {
          msg = getString(R.string.no_track);
        } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          msg = "";
        }
        setTrackTitle(msg);
      } else if ("com.mivorio.dev183678.app175554.broadcast.TRACK_CHANGED".equals(action)) {
        ;
      } else if ("com.mivorio.dev183678.app175554.broadcast.ERROR".equals(action)) {
        text = intent.getStringExtra("com.mivorio.dev183678.app175554.extra.ERROR_MESSAGE");
        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  /**
   * Reconciles each entry's cache record with its file and the playback state in the background,
   * then redraws rows if any record changed. It reads the activity through radio, so that field
   * must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
    Radio254201 radio;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task, or one that changed nothing, leaves the rows as they are.
      if ((!isCancelled()) && 
        (result.booleanValue()) && 
        (radio.playlistView != null)) {
        RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * With the service connected, each cached record is checked against its file, auto-download
     * and playback. Without the service, only the file checks run. Either loop stops early once
     * the task is cancelled.
     */
    @Override
    protected Boolean doInBackground(Void[] params) {
      boolean refreshNeeded = false;
      if ((radio.playlist != null) && (radio.audioCacheService != null))
      {
        boolean wifiAvailable = NetworkChecker.isWifiAvailable();
        boolean autoDownload = NetworkChecker.isAutoDownloadEnabled();
        if (radio.audioService != null) {
          boolean playingPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
          // When the service plays another list, playingPlaylist is false, so every PLAYING or
          // STREAMING record becomes STOPPED and no record gets a playback status.
          AudioItem current = playingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = radio.playlist.size();
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
            AudioItem playlistItem = radio.playlist.getItem(index);
            if (playlistItem != null) {
              String trackURI = playlistItem.location;
              boolean isCurrent = playlistItem.isSameAs(current);
              if (radio.audioCacheService.isInCache(trackURI)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(trackURI);
                // A record flagged as downloaded keeps the flag only while wifi is available and
                // its file exists. A DOWNLOADED status without the flag gains the flag under the
                // same condition and otherwise drops to NONE. Example: a flagged record with wifi
                // off loses its flag and forces a redraw.
                if (cacheItem.downloaded) {
                  if (!(wifiAvailable && radio.cachedFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setDownloadFlag(trackURI, false);
                    refreshNeeded = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName))
                    radio.audioCacheService.setDownloadFlag(trackURI, true);
                  else {
                    radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.NONE);
                  }
                  refreshNeeded = true;
                }
                CacheItem.CacheItemStatus status = cacheItem.status;
                // With auto-download on, a record left QUEUED is queued again if the entry is
                // downloadable and not a live stream.
                if ((autoDownload) && (status == CacheItem.CacheItemStatus.QUEUED)) {
                  if ((playlistItem.isDownloadable()) && (!playlistItem.type.isLiveStream())) {
                    radio.audioCacheService.queueDownload(playlistItem.location);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) {
                  if ((!playingPlaylist) || (!isCurrent)) {
                    radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.STOPPED);
                    refreshNeeded = true;
                  }
                }
              }

              // The service's current entry is marked STREAMING or PLAYING while playing and
              // PAUSED while paused, and is left unchanged otherwise.
              if ((playingPlaylist) && (isCurrent))
              {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.STREAMING);
                  } else {
                    radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.PLAYING);
                  }
                } else {
                  if (!radio.audioService.isPaused()) continue;
                  radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.PAUSED);
                }
                refreshNeeded = true;
              }
            }
          }
        }
        else {
          int trackCount = radio.playlist.size();
          for (int index = 0; (index < trackCount) && (!isCancelled()); index++) {
            AudioItem playlistItem = radio.playlist.getItem(index);
            if (playlistItem != null) {
              String trackURI = playlistItem.location;
              if (radio.audioCacheService.isInCache(trackURI)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(trackURI);
                // The same file and flag rules as in the connected pass apply, without the
                // playback statuses.
                if (cacheItem.downloaded) {
                  if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName))
                    continue;
                  radio.audioCacheService.setDownloadFlag(trackURI, false);
                }
                else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) continue;
                  if (wifiAvailable && radio.cachedFileExists(cacheItem.fileName))
                    radio.audioCacheService.setDownloadFlag(trackURI, true);
                  else {
                    radio.audioCacheService.setStatus(trackURI, CacheItem.CacheItemStatus.NONE);
                  }
                }
                refreshNeeded = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService audioCacheService = radio.audioCacheService;
      }

      return Boolean.valueOf(refreshNeeded);
    }
  }
}
