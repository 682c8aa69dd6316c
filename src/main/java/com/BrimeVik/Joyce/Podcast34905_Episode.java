/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The activity binds to an audio service for play, pause, seek and state, and to a cache service
 * for downloads, saved positions and deletes. Both bindings and three local broadcast receivers
 * are set up in onStart and torn down in onStop. showTrack fills the episode views and then
 * resyncs buttons, seek bar, status text and menus from whichever services are bound. The service
 * connections and receivers call back into the same helpers when a service attaches or broadcasts
 * a change, and all of them read trackIndex, playlist and the two service references.
 */
package com.BrimeVik.Joyce;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * A detail screen for a single episode. Playback commands go to the audio service through intents
 * sent with startService, while most queries use the bound service object directly.
 */
public class Podcast34905_Episode extends AndromoActivity {

  /**
   * Stays -1 until onCreate looks up this activity's index with AnalyticsUtils; showTrack later
   * uses it to look up the activity name.
   */
  int analyticsId = -1;

  /**
   * Position of the shown episode in playlist, or -1 when none is chosen yet. It is saved under
   * "Track" in the instance state, and onStart shows it again when it is not -1.
   */
  private int trackIndex = -1;

  /**
   * Only read in onCreateOptionsMenu: true pins the share item to the toolbar with an icon, false
   * removes it from the menu.
   */
  private boolean shareEnabled = true;

  /**
   * Gates the download entries in the context menu and all three download items in
   * onPrepareOptionsMenu.
   */
  private static boolean downloadEnabled = true;

  /**
   * Starts as STREAM and is replaced in onStart by the preference value. The play button and the
   * PLAY_GENERAL context item pass it to startPlayback, while the STREAM context item always
   * forces streaming.
   */
  private PlayMode playMode = PlayMode.STREAM;

  /**
   * Static, so one checker serves every instance; isParentReachable asks it whether the "material"
   * feature is enabled.
   */
  private static AndromoActivity.FeatureChecker featureChecker =
    new AndromoActivity.FeatureChecker();

  /**
   * Runs the delayed status refresh that follows a DELETED broadcast.
   */
  private final Handler handler = new Handler();

  /**
   * Toggled by the blinkTask runnable; it holds the visibility that the next tick will apply to
   * the current-time label.
   */
  private boolean blinkOn;

  /**
   * Looked up lazily by the progress helpers, so it stays null until a download broadcast or
   * showTrack needs it.
   */
  private ProgressBar downloadProgress;

  /**
   * Cached by setStatusMessage and setCacheStatus and cleared in onStop, so the next start looks
   * the view up again.
   */
  private TextView statusText;
  private TextView timeCurrentView;

  /**
   * Filled lazily by setTotalTime.
   */
  private TextView timeTotalView;

  /**
   * Menu item references are captured in onCreateOptionsMenu and stay null until the menu is
   * built. Every helper that uses them checks for null first.
   */
  private MenuItem gotoCurrentTrackItem;

  private MenuItem downloadItem;

  private MenuItem cancelDownloadItem;

  private MenuItem deleteItem;

  /**
   * Last swatch color received in onToolbarSwatchReady, used as the background of the controls bar
   * and the episode header.
   */
  private int toolbarColor;

  /**
   * Color used for the control icons and the labels. applyToolbarColor replaces it with the
   * toolbar theme's text color or with the swatch's title color.
   */
  private int textColor = 0xdfffffff;

  /**
   * The row that holds the play and pause buttons. updateButtons swaps its click listener so a tap
   * anywhere on the row plays or pauses.
   */
  private View buttonsView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * The two listeners are kept as fields so updateButtons can swap them on buttonsView without
   * creating new objects.
   */
  private PlayClickListener playClickListener = new PlayClickListener();

  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
   * them, so broadcasts arrive only while the activity is started.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Picks the text color, then applies it to every control view that exists in the layout. Passing
   * -1 means the toolbar theme attribute decides; if that attribute resolves to 0, textColor keeps
   * whatever value it already had.
   */
  private void applyToolbarColor(int color) {
    // -1 means no color was given: use the text color of the toolbar theme
    if (color == -1) {
      int toolbarTheme =
        ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        textColor =
          ThemeUtils.getTextColor(
            ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      textColor = color;
    }

    // SRC_IN keeps the icon's shape but paints its pixels with textColor, so the icons match the
    // labels.
    ImageView imgPlay = (ImageView)findViewById(R.id.play);
    if (imgPlay != null) {
      imgPlay.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView imgPause = (ImageView)findViewById(R.id.pause);
    if (imgPause != null) {
      imgPause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(textColor);
    }

    TextView statusTextView = (TextView)findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(textColor);
    }

    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(textColor);
    }

    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(textColor);
    }

    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (dateText != null) {
      dateText.setTextColor(textColor);
    }
  }

  /**
   * Starts the shown track with the mode chosen in preferences.
   */
  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      startPlayback(playMode);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * pausePlayback itself checks that this track is the one the service is on, so a tap while
   * another track plays does nothing.
   */
  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      pausePlayback();
    }
  }

  /**
   * The intent always goes through startService, so the service runs the command even before
   * binding finishes. The first call binds with the same intent and sets audioServiceStarted
   * first, so onStart will not bind a second time. Once the service is bound, only the seek bar is
   * resynced.
   */
  private void startAudioService(Intent intent) {
    startService(intent);
    if (!audioServiceBound) {
      audioServiceStarted = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  /**
   * Does nothing unless trackIndex is valid. The playlist, player type 2 and autoplay are pushed
   * to the service first. Local items play directly. Remote non-live items play when downloaded,
   * stream when source is STREAM, and otherwise start a download that plays when it finishes. Live
   * streams match none of the branches and are left alone.
   */
  private void startPlayback(PlayMode source) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocalFile() || item.isLocalResource()) {
          // Items that don't go through the cache are played directly
          Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
          intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);

          // The slider's position in milliseconds becomes the start point, so playback resumes
          // where the slider stands. For example, a slider at 90000 sends SEEK_TO 90000 and stores
          // 90000 as the cached progress.
          int initialPosition = getSeekPosition();

          intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", initialPosition);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, initialPosition);
          }
          setCacheStatus(CacheItem.CacheState.PLAYING);
          startAudioService(intent);
        } else if (!item.isLiveStream() && item.isRemoteFile()) {
          // The remote branches need the cache for isDownloaded and the progress calls, so without
          // it the user gets a toast and nothing starts.
          if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
          }

          if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
            intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);

            int initialPosition = getSeekPosition();

            intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", initialPosition);
            audioCacheService.setProgress(item.uri, initialPosition);
            // Shows PLAYING unless the service is already streaming this same file, in which case
            // the label stays STREAMING.
            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
            if (audioService != null) {
              String currentFile = audioService.getCurrentItem().uri;
              if (isCurrentFile(currentFile) && audioService.isStreaming()) {
                state = CacheItem.CacheState.STREAMING;
              }
            }
            setCacheStatus(state);
            startAudioService(intent);
          } else if (source == PlayMode.STREAM) {
            Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
            intent.putExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);

            int initialPosition = getSeekPosition();

            intent.putExtra("com.BrimeVik.Joyce.extra.SEEK_TO", initialPosition);
            audioCacheService.setProgress(item.uri, initialPosition);
            // The label reads STREAMING, but switches to PLAYING if the service is already playing
            // this file from the cache.
            CacheItem.CacheState streamState = CacheItem.CacheState.STREAMING;
            if (audioService != null) {
              String currentFile = audioService.getCurrentItem().uri;
              if (isCurrentFile(currentFile) && audioService.isPlayingFromCache()) {
                streamState = CacheItem.CacheState.PLAYING;
              }
            }
            setCacheStatus(streamState);
            startAudioService(intent);
          } else if (canDownload(item.uri)) {
            String fromUri = item.uri;
            // An empty or null uri skips the download without any message.
            if (fromUri != null && fromUri.length() > 0) {
              if (StorageUtils.isExternalStorageAvailable()) {
                // The slider position is stored before the download starts, so the play intent
                // that fires when the download finishes can resume from it.
                int initialPosition = getSeekPosition();
                audioCacheService.setProgress(item.uri, initialPosition);
                // Each call gets a new code from RequestCodeGenerator for the pending play intent.
                // A false return from startDownload is reported with a toast.
                if (!audioCacheService.startDownload(fromUri, false, true, Podcast34905.createPlayPendingIntent(this,
                    playlist, trackIndex, item.title, RequestCodeGenerator.nextCode()))) {
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Acts only when the service holds this playlist and is on this very track. The cache state is
   * set to PAUSED before the PAUSE intent is sent.
   */
  private void pausePlayback() {
    if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
        audioService.currentTrackIndex != trackIndex) {
      return;
    }

    if (audioCacheService != null) {
      audioCacheService.setState(getCurrentFile(),
        CacheItem.CacheState.PAUSED);
    }

    Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.PAUSE", null,
      getApplicationContext(), AudioService.class);
    startService(intent);
  }

  /**
   * playing=true shows the pause button, hides play, and makes a tap on the row pause; false does
   * the reverse. Views missing from the layout are skipped.
   */
  private void updateButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if (buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  /**
   * Shows free text such as buffering, download progress or error messages, bypassing the
   * CacheState display text.
   */
  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * STOPPED and READY blank the label; every other state shows its own display text.
   */
  private void setCacheStatus(CacheItem.CacheState state) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (state == CacheItem.CacheState.STOPPED ||
          state == CacheItem.CacheState.READY) {
        statusText.setText("");
      } else {
        statusText.setText(state.getDisplayText(this));
      }
    }
  }

  /**
   * Prefers the cache's state for the file and uses fallback when there is no cache or the state
   * is NONE. For example, DOWNLOADED while playing shows the downloaded text, while NONE shows
   * PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String fromUri, CacheItem.CacheState fallback) {
    CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getState(fromUri) : CacheItem.CacheState.NONE;
    return cacheState != CacheItem.CacheState.NONE ? cacheState : fallback;
  }

  /**
   * With a bound audio service, the cache stores the player's current position together with the
   * state; without one, only the state changes. The -1 is the marker for a missing service.
   */
  private void updateCachedPosition(String fromUri, CacheItem.CacheState state) {
    if (fromUri == null || audioCacheService == null || playlist == null) return;
    int position = audioService != null ? audioService.getCurrentPosition() : -1;
    if (position != -1) {
      audioCacheService.updateProgress(fromUri, position, state);
    } else {
      audioCacheService.setState(fromUri, state);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Both values arrive in kilobytes from FileDownloaderReceiver. The bar hides once progress
   * reaches total: 512 of 2048 is visible, 2048 of 2048 is gone.
   */
  private void updateDownloadProgress(int progress, int totalProgress) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setMax(totalProgress);
      downloadProgress.setProgress(progress);
      downloadProgress.setVisibility(progress < totalProgress ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Needs both the task and the label. The label is made visible right after start so the blinking
   * cycle begins from a shown state.
   */
  private void startBlink() {
    if (blinkTask != null && timeCurrentView != null) {
      blinkTask.start();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only halts the toggling; the label keeps whichever visibility the last tick set.
   */
  private void stopBlink() {
    if (blinkTask != null) {
      blinkTask.stop();
    }
  }

  private void setTotalTime(String totalTime) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(totalTime);
    }
  }

  /**
   * Clears only the slider and label; the progress stored in the cache is left as it was.
   */
  private void resetSeekBar() {
    if (getSeekBar() != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Slider progress in milliseconds, or 0 when there is no seek bar, which makes playback start
   * from the beginning.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  /**
   * Only a saved position above 0 moves the slider, so a fresh episode keeps whatever the slider
   * already shows.
   */
  private void restoreCachedProgress(String fromUri) {
    if (audioCacheService != null) {
      int initialPosition = audioCacheService.getProgress(fromUri);
      if (initialPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(initialPosition);
        setCurrentTime(TimeFormatter.formatMillis(initialPosition));
      }
    }
  }

  /**
   * Looks the seek bar up afresh on every call, unlike getSeekBar. When the service is prepared on
   * this track, duration and position come from the player; otherwise the cached progress is
   * shown. The change listener and the button state are set again at the end of each call.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean thisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean thisTrack = thisPlaylist && audioService.currentTrackIndex == trackIndex;
      if (audioService.isPrepared() && thisTrack) {
        // getDuration supplies the slider range, replacing the feed-based maximum that showTrack
        // set.
        seekBar.setMax(audioService.getDuration());
        String text = "0:00";
        int trackPosition = audioService.getCurrentPosition();
        if (trackPosition > 0) {
          text = TimeFormatter.formatMillis(trackPosition);
          seekBar.setProgress(trackPosition);
        } else {
          seekBar.setProgress(0);
        }
        setCurrentTime(text);

        int totalTime = audioService.getDuration();
        text = "0:00";
        if (totalTime > 0) {
          text = TimeFormatter.formatMillis(totalTime);
        }
        setTotalTime(text);

        // seekBarUpdater reposts itself every 1000 ms while playing, so this one post starts the
        // whole chain of updates.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(seekBarUpdater, 1000);
        }
      } else {
        // Not prepared on this track: the slider reflects the last position saved in the cache for
        // the shown item, so another track's position never appears here.
        AudioItem audioItem = null;
        if (playlist != null) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioCacheService != null && audioItem != null) {
          String text = "0:00";
          int trackPosition = audioCacheService.getProgress(audioItem.uri);
          if (trackPosition > 0) {
            text = TimeFormatter.formatMillis(trackPosition);
            seekBar.setProgress(trackPosition);
          } else {
            seekBar.setProgress(0);
          }
          setCurrentTime(text);
        } else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // NOP
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // NOP
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
                                        boolean fromUser) {
            // Only drags by the user count. The service seeks only when this track is active; the
            // label and the cached progress change either way, so a later play starts from the
            // dragged point through getSeekPosition.
            if (fromUser && audioService != null) {
              boolean thisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
              boolean thisTrack = thisPlaylist && audioService.currentTrackIndex == trackIndex;
              if (thisTrack) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.formatMillis(progress));
              if (audioCacheService != null) {
                audioCacheService.setProgress(getCurrentFile(), progress);
              }
            }
          }
        });
      // The pause button is shown only when this track is the one playing, so another track
      // playing leaves the play button visible.
      boolean playing = audioService.isPlaying() && thisTrack;
      updateButtons(playing);
    }
  }

  /**
   * Maps a service state onto the buttons, seek bar, blinking and status label. Playing and
   * Stopped prefer the cache's own state for the label. Preparing shows buffering only for remote
   * items that are not downloaded. Any other state changes only the buttons.
   */
  private void applyPlaybackState(AudioService.PlaybackState state) {
    updateButtons(state == AudioService.PlaybackState.Playing);
    if (state == AudioService.PlaybackState.Playing) {
      updateSeekBar();
      startBlink();
      setCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
    } else if (state == AudioService.PlaybackState.Paused) {
      stopBlink();
      setCacheStatus(CacheItem.CacheState.PAUSED);
    } else if (state == AudioService.PlaybackState.Stopped) {
      resetSeekBar();
      startBlink();
      setCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
    } else if (state == AudioService.PlaybackState.Preparing) {
      startBlink();
      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isRemoteFile()) {
          if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  private void setCurrentTime(String currentTime) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(currentTime);
    }
  }

  /**
   * True when the service holds this playlist, whatever track it is on.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null &&
           playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Narrower than isPlayingThisPlaylist: the service must also be on the shown track index.
   */
  private boolean isCurrentTrackActive() {
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
      return audioService.currentTrackIndex == trackIndex;
    }
    return false;
  }

  /**
   * A null or empty uri never matches, so broadcasts without a file are ignored.
   */
  private boolean isCurrentFile(String fromUri) {
    return fromUri != null && fromUri.length() > 0 &&
        fromUri.equals(getCurrentFile());
  }

  /**
   * False without a cache. Any state other than the four listed allows a download, for example
   * NONE, CANCELLED or ERROR.
   */
  private boolean canDownload(String fromUri) {
    if (audioCacheService == null) {
      return false;
    }

    CacheItem.CacheState state = audioCacheService.getState(fromUri);
    return state != CacheItem.CacheState.QUEUED &&
           state != CacheItem.CacheState.DOWNLOADING &&
           state != CacheItem.CacheState.DOWNLOADED &&
           state != CacheItem.CacheState.PLAYING;
  }

  private boolean isQueuedOrDownloading(String fromUri) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheState state = audioCacheService.getState(fromUri);
    return state == CacheItem.CacheState.QUEUED ||
           state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * The shown item's uri, which receivers compare against the uri in each broadcast. The
   * empty-string fallback is returned when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.uri;
      }
    }
    return "";
  }

  /**
   * Shows the jump-to-current-track item when the service holds this playlist but the playlist's
   * current index differs from the shown track. The menu is invalidated only when the visibility
   * actually changes.
   */
  private void updateGotoTrackItem() {
    if (gotoCurrentTrackItem != null) {
      boolean isVisible = gotoCurrentTrackItem.isVisible();
      boolean shouldBeVisible =
        (audioService != null &&
        trackIndex != -1 &&
        isPlayingThisPlaylist() &&
        playlist.getCurrentIndex() != trackIndex);
      if (isVisible != shouldBeVisible) {
        gotoCurrentTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Recomputes the download, cancel and delete items and invalidates the menu at most once, only
   * if something changed. Without a cache or a playlist, all three are hidden.
   */
  private void updateDownloadMenuItems() {
    boolean dirty = false;
    if (audioCacheService != null && playlist != null) {
      String fromUri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      // remoteNotDownloaded holds only for remote items that are not downloaded yet.
      boolean remoteNotDownloaded = item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(fromUri);
      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        boolean shouldBeVisible = remoteNotDownloaded && canDownload(fromUri);
        if (isVisible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          dirty = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        boolean shouldBeVisible =
          remoteNotDownloaded && (audioCacheService != null && audioCacheService.getState(fromUri) == CacheItem.CacheState.DOWNLOADING);
        if (isVisible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          dirty = true;
        }
      }
      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        boolean shouldBeVisible =
          audioCacheService.isDownloaded(getCurrentFile());
        if (isVisible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          dirty = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        dirty = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        dirty = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        dirty = true;
      }
    }
    if (dirty) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * The base activity calls this to set the episode layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Builds the controls, wires play, pause and the row to their click listeners and context menus,
   * and sets up analytics, ads, the volume stream and colors. The track itself is shown later by
   * onStart, which reads trackIndex or the intent.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast34905_activity_title);

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      // The stub is replaced by the episode controls layout; inflate returning null hides the stub
      // so no empty space is left.
      musicControls.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID the inflated controls keep their own layout id.
      musicControls.setInflatedId(View.NO_ID);
      View controls = musicControls.inflate();
      if (controls == null) {
        musicControls.setVisibility(View.GONE);
      }
    }


    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      // Long-pressing play, pause or the row opens onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    if (analyticsId == -1) {
      analyticsId = AnalyticsUtils.getActivityIndex(this, "com.BrimeVik.Joyce.Podcast34905");
    }

    if (savedInstanceState != null) {
      // The restored index is kept in trackIndex, so onStart shows that track once a playlist is
      // available.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast34905_PlaylistManager.getCurrentPlaylist();

        showTrack(newTrackIndex);
      }
    }

    // Create ad
    AdHelper.showAds(this,
      (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);

    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 makes applyToolbarColor take its color from the toolbar theme until a swatch arrives.
    applyToolbarColor(-1);
  }

  /**
   * A swatch color other than -1 tints the controls bar and the header. The title text color is
   * always passed on, and -1 there falls back to the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls =
        (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
      LinearLayout episodeHeader =
        (LinearLayout)findViewById(R.id.episode_header);
      if (episodeHeader != null) {
        episodeHeader.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(titleTextColor);
  }

  @Override
  public void onSaveInstanceState(Bundle saveInstanceState) {
    super.onSaveInstanceState(saveInstanceState);

    // Read back in onCreate, so a recreated activity returns to the same episode.
    saveInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reuses this activity for a new episode. setIntent makes later getIntent calls see the new
   * extras. The playlist is replaced only when the manager has one, and an index of -1 leaves the
   * current track on screen.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

      Playlist newPlaylist = Podcast34905_PlaylistManager.getCurrentPlaylist();

      if (newPlaylist != null) {
        playlist = newPlaylist;
      }

      if (newTrackIndex != -1) {
        showTrack(newTrackIndex);
      }
    }
  }

  /**
   * Does nothing when the index has no item. Otherwise it sets trackIndex, fills the header and
   * description, resets the status, progress and duration, refreshes menus, and mirrors the
   * service's playback state onto the controls.
   */
  private void showTrack(int newTrackIndex) {
    if (playlist != null) {
      AudioItem track = playlist.getItem(newTrackIndex);
      if (track != null) {
        String title = track.title;
        String description = track.description;
        String date = track.pubDate;

        trackIndex = newTrackIndex;

        if (date != null && date.length() > 0) {
          Date published = DateParser.parse(date);
          Date now = new Date();
          String dateDescription = "";
          if (published != null) {
            // A parsed date becomes a relative phrase measured against now at minute resolution,
            // with abbreviated units and months.
            CharSequence publishedDate = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            dateDescription = publishedDate.toString();
          } else {
            // A date that fails to parse is shown exactly as the feed gave it.
            dateDescription = date;
          }
          date = dateDescription;
        }

        TextView title_text = (TextView)findViewById(R.id.title_text);
        if (title_text != null) {
          title_text.setText(title);
        }

        TextView track_text = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // x_of_y is 1-based: trackIndex 0 in a 12-item playlist displays as 1 of 12.
          String trackDesc =
            getString(R.string.x_of_y, trackIndex + 1,
              playlist.size());
          if (track_text != null) {
            track_text.setText(trackDesc);
            track_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (track_text != null) {
            track_text.setVisibility(View.GONE);
          }
        }

        TextView date_text = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (date_text != null) {
            date_text.setText(date);
            date_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (date_text != null) {
            date_text.setVisibility(View.GONE);
          }
        }

        TextView description_text = (TextView)findViewById(R.id.description_text);
        if (description_text != null) {
          // Only null gets the placeholder text; an empty description shows as blank.
          if (description == null) {
            description_text.setText(getString(R.string.no_description));
          } else {
            description_text.setText(description);
          }
        }

        TextView artist_heading = (TextView)findViewById(R.id.artist_heading);
        View artist_line = findViewById(R.id.artist_line);
        TextView other_artist_text = (TextView)findViewById(R.id.artist_text);
        String other_artists = "";
        // other_artists is always empty here, so the artist heading, line and text end up hidden.
        if (other_artists.length() > 0) {
          if (artist_heading != null) {
            artist_heading.setVisibility(View.VISIBLE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.VISIBLE);
          }
          if (other_artist_text != null) {
            other_artist_text.setText(other_artists);
            other_artist_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (artist_heading != null) {
            artist_heading.setVisibility(View.GONE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.GONE);
          }
          if (other_artist_text != null) {
            other_artist_text.setVisibility(View.GONE);
          }
        }

        updateCacheStatus(track.uri);

        String fromUri = track.uri;
        // The progress bar stays visible only while this file is actively DOWNLOADING.
        CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getState(fromUri) : CacheItem.CacheState.NONE;
        // Hide progress if file is not being downloaded
        if (state != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }

        restoreCachedProgress(track.uri);

        // Feed durations are in seconds while the slider works in milliseconds: 1800 seconds sets
        // a maximum of 1800000. updateSeekBar replaces this with the player's duration once the
        // track is prepared.
        if (track.durationSeconds > 0) {
          setTotalTime(TimeFormatter.formatSeconds(track.durationSeconds));
          if (getSeekBar() != null) {
            seekBar.setMax(track.durationSeconds * 1000);
          }
        }

        updateGotoTrackItem();

        updateDownloadMenuItems();

        // Applies the same state mapping as applyPlaybackState, except that the buttons follow
        // isPlaying without checking which track is playing.
        if (audioService != null) {
          boolean playing = audioService.isPlaying();
          updateButtons(playing);
          AudioService.PlaybackState playbackState = audioService.getState();
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            setCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            setCacheStatus(CacheItem.CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            setCacheStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isRemoteFile()) {
                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                  setStatusMessage(getString(R.string.buffering));
                }
              }
            }
          }
        }

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsUtils.getActivityName(this, analyticsId)).append(")");
      }
    }
  }

  /**
   * Without a bound cache the label is left untouched.
   */
  private void updateCacheStatus(String fromUri) {
    if (audioCacheService != null) {
      CacheItem.CacheState state = audioCacheService.getState(fromUri);
      setCacheStatus(state);
    }
  }

  /**
   * The four item references are kept so updateGotoTrackItem, updateDownloadMenuItems and
   * onPrepareOptionsMenu can toggle them later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  /**
   * The context menu ids are consecutive from 11: DOWNLOAD is 12, STREAM is 14, and DELETE is 11 +
   * 8 = 19.
   */
  private static final int PLAY = 11;
  private static final int DOWNLOAD = PLAY + 1;
  private static final int CANCEL_DOWNLOAD = PLAY + 2;
  private static final int STREAM = PLAY + 3;
  private static final int PLAY_GENERAL = PLAY + 4;
  private static final int PAUSE = PLAY + 5;
  private static final int STOP = PLAY + 6;
  private static final int REWIND = PLAY + 7;
  private static final int DELETE = PLAY + 8;

  /**
   * Skips an id that is already present, so the same entry is never listed twice.
   */
  private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemTitle) {
    MenuItem menuItem = menu.findItem(menuItemId);
    if (menuItem == null) {
      menu.add(Menu.NONE, menuItemId, Menu.NONE, menuItemTitle);
    }
  }

  /**
   * Builds entries only when both the cache and a playlist exist. Remote items that are not cached
   * get download, cancel, stream, pause and stop entries according to the cache state and the
   * service state. Other items get play, pause and stop. Rewind and delete are added in both
   * cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) {
      return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(getCurrentFile())) {
        if (downloadEnabled && canDownload(getCurrentFile())) {
          addMenuItem(menu, Podcast34905_Episode.PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, Podcast34905_Episode.DOWNLOAD, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFile())) {
          addMenuItem(menu, Podcast34905_Episode.CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }
        String fromUri = getCurrentFile();
        if (audioCacheService != null) {
          CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
          // Stream is offered only when the file is not already streaming, downloading,
          // downloaded, playing or paused.
          if (cacheState != CacheItem.CacheState.STREAMING &&
              cacheState != CacheItem.CacheState.DOWNLOADING &&
              cacheState != CacheItem.CacheState.DOWNLOADED &&
              cacheState != CacheItem.CacheState.PLAYING &&
              cacheState != CacheItem.CacheState.PAUSED) {
            addMenuItem(menu, Podcast34905_Episode.STREAM, R.string.audio_context_menu_stream);
          }
        }
        if (isCurrentTrackActive() && audioService.isPlaying()) {
          addMenuItem(menu, Podcast34905_Episode.PAUSE, R.string.audio_context_menu_pause);
        }
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, Podcast34905_Episode.STOP, R.string.audio_context_menu_stop);
        }
      } else {
        if (audioService == null) {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItem(menu, Podcast34905_Episode.PLAY_GENERAL, R.string.audio_context_menu_play);
          }
        } else {
          if (!isCurrentTrackActive() || !audioService.isPlaying()) {
            addMenuItem(menu, Podcast34905_Episode.PLAY_GENERAL, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItem(menu, Podcast34905_Episode.PAUSE, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, Podcast34905_Episode.STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind is offered only when the slider has moved past 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, Podcast34905_Episode.REWIND, R.string.audio_context_menu_rewind);
      }

      if (audioCacheService.isDownloaded(getCurrentFile())) {
        addMenuItem(menu, Podcast34905_Episode.DELETE, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Handles the context menu entries. Cache actions use the bound service when there is one;
   * otherwise they send an intent to start AudioCacheService with the same request. Most cases
   * return true directly, while STREAM and PLAY_GENERAL break out of the switch first.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case Podcast34905_Episode.PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            int requestCode = RequestCodeGenerator.nextCode();
            // The pending intent replays this track once the download completes, so the
            // download-and-play entry chains into playback.
            PendingIntent autoPlayIntent =
              Podcast34905.createPlayPendingIntent(this, playlist, trackIndex,
                audioItem.title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
            } else {
              // Without a bound cache, the autoplay flag and the pending intent travel as extras,
              // so the started service can still play after downloading.
              intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFile());
              intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", true);
              intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(intent);
            }
            break;
          }
        }
        return true;
      case Podcast34905_Episode.DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFile(), false);
        } else {
          intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case Podcast34905_Episode.CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      case Podcast34905_Episode.STREAM:
        startPlayback(PlayMode.STREAM);
        break;
      case Podcast34905_Episode.PLAY_GENERAL:
        startPlayback(playMode);
        break;
      case Podcast34905_Episode.PAUSE:
        if (isCurrentTrackActive()) {
          pausePlayback();
        }
        return true;
      case Podcast34905_Episode.STOP:
        if (isPlayingThisPlaylist()) {
          intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null,
            getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case Podcast34905_Episode.REWIND:
        if (isPlayingThisPlaylist()) {
          // The service always seeks to 0, and the cached progress is zeroed for the playlist's
          // current item, which is the one playing. The slider is reset only when the shown track
          // is that active one.
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null &&
              isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case Podcast34905_Episode.DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();

    return true;
  }

  /**
   * Handles the options menu. Delete, download and cancel mirror the context menu: they use the
   * bound cache when available, or send an intent to AudioCacheService otherwise.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentFile());
        } else {
          Intent intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DELETE", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFile());
          startService(intent);
        }
        return true;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.downloadFile(getCurrentFile(), false);
        } else {
          Intent intent = new Intent("com.BrimeVik.Joyce.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFile());
        }
        return true;
      case R.id.stop:
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.STOP", null,
            getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      // Jumps to the playlist's current index. A toast explains why when there is no current track
      // or no playlist.
      case R.id.goto_current_track:
        int errorMessageId = R.string.no_current_track;
        if (playlist != null) {
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            showTrack(currentTrackIndex);
            return true;
          } else {
            errorMessageId = R.string.no_current_track;
          }
        } else {
          errorMessageId = R.string.error_no_playlist;
        }
        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
        return true;
      case R.id.rewind:
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null &&
              isCurrentTrackActive()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.preferences:
        // Open the podcast preferences
        Intent newActivity =
          new Intent(this, PodcastPreferences.class);
        startActivity(newActivity);
        return true;
      // Builds "title (artist, album, date) uri", including only the parts that are present and a
      // date only if it parses. For example, title Ep 1, artist Host, no album and a parsable date
      // give "Ep 1 (Host, <formatted date>) <uri>", which is then wrapped in listening_to.
      case R.id.share:
        String currentEpisodeTitle = "";
        String activityTitle = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.pubDate;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            currentEpisodeTitle = title;

            if (hasArtist || hasAlbum || hasDate) {
              currentEpisodeTitle  += " (";
              if (hasArtist) {
                currentEpisodeTitle += artist;
                if (hasAlbum) {
                  currentEpisodeTitle += ", " + album;
                }
                if (hasDate) {
                  Date published = DateParser.parse(date);
                  if (published != null) {
                    currentEpisodeTitle += ", " +
                      DateUtils.formatDateTime(this, published.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasAlbum) {
                currentEpisodeTitle += album;
                if (hasDate) {
                  Date published = DateParser.parse(date);
                  if (published != null) {
                    currentEpisodeTitle += ", " +
                      DateUtils.formatDateTime(this, published.getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date published = DateParser.parse(date);
                if (published != null) {
                  currentEpisodeTitle += DateUtils.formatDateTime(this, published.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              currentEpisodeTitle += ")";
            }
            currentEpisodeTitle += " ";
            currentEpisodeTitle += audioItem.uri;
          }
          activityTitle = currentEpisodeTitle;
        }
        // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
          getString(R.string.listening_to, activityTitle));
        startActivity(shareIntent);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Runs each time the menu is prepared, so visibility is rebuilt from the current state rather
   * than from previous toggles. Goto needs the service on this playlist with a current index that
   * is neither -1 nor the shown track.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        boolean playingOtherTrack = playingThisPlaylist &&
                                      currentTrackIndex != -1 &&
                                      currentTrackIndex != trackIndex;
        gotoCurrentTrackItem.setVisible(playingOtherTrack);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // downloadEnabled false hides download, cancel and delete together, in the same way as when
    // there is no cache or playlist.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String fromUri = getCurrentFile();
      AudioItem item = playlist.getItem(trackIndex);
      boolean remoteNotDownloaded = item != null && item.isRemoteFile() && !audioCacheService.isDownloaded(fromUri);
      if (downloadItem != null) {
        downloadItem.setVisible(remoteNotDownloaded && canDownload(fromUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(remoteNotDownloaded && isQueuedOrDownloading(fromUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFile()));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    // finish runs before the default back handling.
    finish();
    super.onBackPressed();
  }

  /**
   * Resolves the playlist and the track, reads the play mode preference, binds the audio service,
   * starts and binds the cache service, registers the three receivers, and syncs the seek bar.
   * Everything this sets up is undone in onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast34905_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      int newTrackIndex = -1;
      // A remembered trackIndex wins over the intent's TRACK_INDEX, so a restored or reused
      // activity stays on its episode.
      if (trackIndex != -1) {
        newTrackIndex = trackIndex;

        showTrack(newTrackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

          if (newTrackIndex != -1) {
            showTrack(newTrackIndex);
          }
        }
      }
    }

    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // The flags stop a second bind while the first is still pending; onServiceConnected sets
    // audioServiceBound once the service is attached.
    if (!audioServiceBound && !audioServiceStarted) {
      audioServiceStarted = true;
      // The audio service is only bound here, with the START action and player type 2. It is
      // started with startService later, by the first play command.
      Intent intent = new Intent("com.BrimeVik.Joyce.audio.action.START", null,
        getApplicationContext(), AudioService.class);
      intent.putExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheStarted) {
      cacheStarted = true;
      Intent intent =
        new Intent("com.BrimeVik.Joyce.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // Starting the cache service as well as binding it keeps it running after onStop unbinds, so
      // downloads can continue in the background.
      startService(intent);
      bindService(intent,
        cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else {
      // If the cache service is already bound, the same two cache files are selected and merged,
      // as they are in cacheServiceConnection.
      if (cacheBound) {
        if (audioCacheService != null) {
          audioCacheService.switchFile("audio_cache.dat");
          audioCacheService.mergeCache("Podcast34905_cache.dat");
        }
      }
    }

    // Each receiver is created and registered only when its field is null; onStop nulls the
    // fields, so every start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter playerFilter
        = new IntentFilter("com.BrimeVik.Joyce.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.BrimeVik.Joyce.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
          playerFilter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter fileDownloaderFilter
        = new IntentFilter("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED");
      fileDownloaderFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS");
      fileDownloaderFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED");
      fileDownloaderFilter.addAction("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR");
      fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager
          .registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
      }
    }

    if (audioCacheReceiver == null) {
      IntentFilter audioCacheFilter
        = new IntentFilter("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED");
      audioCacheFilter.addAction("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR");
      audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) {
        localBroadcastManager
          .registerReceiver(audioCacheReceiver,
            audioCacheFilter);
      }
    }

    // Before the audio service attaches this only looks up the seek bar; audioServiceConnection
    // calls updateSeekBar again once the service is bound.
    updateSeekBar();
  }

  /**
   * Saves the cache, releases both bindings, unregisters all receivers and clears the cached
   * views, so the next onStart rebuilds everything.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // saveCache runs before audioCacheService is set to null below, so the cache state is written
    // while the reference still exists.
    AudioCacheService.saveCache(this, audioCacheService);

    if (audioServiceBound || audioServiceStarted) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarted = false;
      audioService = null;
    }

    if (cacheBound || cacheStarted) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheStarted = false;
      audioCacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // The next lookups find these views again after a restart.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Reacts to the audio service's broadcasts: state, position, track and error changes.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BrimeVik.Joyce.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATE");
        int playerType = intent.getIntExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.BrimeVik.Joyce.extra.CURRENT_ITEM");
        // A state change counts as belonging here only when the player type is 2, the playlist's
        // current index is the shown track, and the broadcast item is the playlist's current item.
        // Any other state change resets the controls to not playing.
        if (playerType == 2 &&
            playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameItem(playlist.getCurrentItem())) {
          // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
          // throws on any other string.
          applyPlaybackState(AudioService.PlaybackState.valueOf(state));
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          resetSeekBar();
          updateButtons(false);
          startBlink();
        }
      } else if ("com.BrimeVik.Joyce.broadcast.POSITION_CHANGED".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
        // Check if it's of interest to this activity
        if (isCurrentFile(fromUri)) {
          // The position is in milliseconds. It moves the slider and the label and is stored as
          // cached progress, so the episode resumes there later.
          int position = intent.getIntExtra("com.BrimeVik.Joyce.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(fromUri, position);
          }
        }
      } else if ("com.BrimeVik.Joyce.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now playing text
      } else if ("com.BrimeVik.Joyce.broadcast.TRACK_CHANGED".equals(action)) {
        int newTrackIndex =
          intent.getIntExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", -1);
        // When the service moves to another track, the screen follows it; the same index is
        // ignored.
        if (newTrackIndex != trackIndex) {
          // The track changed in the Audio Service, but not in this activity
          showTrack(newTrackIndex);
        }
      } else if ("com.BrimeVik.Joyce.broadcast.ERROR".equals(action)) {
        // Errors change the label only while the audio service is bound.
        if (audioService != null) {
          setCacheStatus(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Reacts to download broadcasts, but only for the uri shown on screen.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          long progress = intent.getLongExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", 0);
          // With a known total, the text reports bytes of total and the bar advances in kilobytes.
          // A total of 0 means the size is unknown, so only the bytes so far are reported and the
          // bar is left unchanged.
          if (total > 0) {
            String message = TimeFormatter.formatDownloadProgress(context, progress, total,
              context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusMessage(message);
            int progressKb = TimeFormatter.toKilobytes(progress);
            int totalKb = TimeFormatter.toKilobytes(total);
            updateDownloadProgress(progressKb, totalKb);
          } else {
            String message = TimeFormatter.formatDownloadBytes(context, progress,
              context.getString(R.string.downloading_x_bytesize));
            setStatusMessage(message);
          }
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          setCacheStatus(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          String errorMessage = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
          // A non-empty error text is shown inside error_message; otherwise the generic ERROR
          // display text is used.
          if (errorMessage != null && errorMessage.length() > 0) {
            String message = context.getString(R.string.error_message, errorMessage);
            setStatusMessage(message);
          } else {
            setCacheStatus(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Reacts to cache service broadcasts. All actions except LOADED are filtered by the shown uri,
   * and LOADED is filtered by the two cache file names this activity selects and merges.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.BrimeVik.Joyce.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILENAME");
        if (fileName != null && (fileName.equals("audio_cache.dat")
          || fileName.equals("Podcast34905_cache.dat"))) {
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.BrimeVik.Joyce.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          hideDownloadProgress();
          updateDownloadMenuItems();
          // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress bar is hidden,
          // the menus are refreshed, and the current player position is saved with the DOWNLOADED
          // state.
          setCacheStatus(CacheItem.CacheState.DOWNLOADED);
          updateCachedPosition(fromUri, CacheItem.CacheState.DOWNLOADED);
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          setStatusMessage(context.getString(R.string.status_deleted));
          // The deleted message stays up for 4500 ms. After that the label shows PLAYING or PAUSED
          // from the service, or else the cache's state, and the menus are refreshed.
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setCacheStatus(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setCacheStatus(CacheItem.CacheState.PAUSED);
                  } else if (audioCacheService != null) {
                    setCacheStatus(audioCacheService.getState(getCurrentFile()));
                  }
                } else {
                  if (audioCacheService != null) {
                    setCacheStatus(audioCacheService.getState(getCurrentFile()));
                  }
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast34905_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          setCacheStatus(CacheItem.CacheState.CANCELLED);
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          String errorMessage = intent.getStringExtra("com.BrimeVik.Joyce.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            String message = context.getString(R.string.error_message, errorMessage);
            setStatusMessage(message);
          } else {
            setCacheStatus(CacheItem.CacheState.ERROR);
          }
          updateDownloadMenuItems();
        }
      } else if ("com.BrimeVik.Joyce.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fromUri = intent.getStringExtra("com.BrimeVik.Joyce.extra.FILE");
        // Check if it's of interest to this activity
        if (fromUri != null && fromUri.length() > 0 &&
            fromUri.equals(getCurrentFile())) {
          // The STATUS extra must be the exact name of a CacheState constant, because valueOf is
          // used to convert it.
          String newStatusString = intent.getStringExtra("com.BrimeVik.Joyce.extra.STATUS");
          if (newStatusString != null) {
            CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(newStatusString);
            setCacheStatus(newStatus);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * When the cache attaches, it selects the shared cache file and merges this podcast's file into
   * it, then shows the current item's status. The saved position is restored only when the audio
   * service is not on this track, since in that case the player's position takes priority.
   */
  private android.content.ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      audioCacheService =
        (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      if (audioCacheService != null) {
        audioCacheService.switchFile("audio_cache.dat");
        audioCacheService.mergeCache("Podcast34905_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            boolean restore = audioService == null ||
                              (!playlist.isSamePlaylist(audioService.getPlaylist())) ||
                              audioService.currentTrackIndex != trackIndex;
            if (restore) {
              restoreCachedProgress(item.uri);
            }
          }
          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      // Clearing the flag lets a later onStart bind again.
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * When the audio service attaches, the playlists are reconciled. If the service has no playlist
   * or an empty one, it gets this one. If it has the same playlist, its instance is adopted so the
   * current index and state are shared. If it has a different playlist, it is replaced only when
   * nothing is preparing, playing or paused.
   */
  private android.content.ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      audioService =
        (AudioService) ((ServiceBinder) binder).serviceReference.get();
      // A service reference that resolves to null leaves audioServiceBound false, so the activity
      // treats the service as not connected.
      if (audioService == null) return;
      audioServiceBound = true;
      updateSeekBar();
      if (playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist == null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else if (playlist.isSamePlaylist(currentPlaylist)) {
          playlist = currentPlaylist;
        } else {
          if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
            currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
            currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }

        supportInvalidateOptionsMenu();

        // Paused on this same item: stopBlink halts the blinking of the time label.
        boolean pausedOnThisTrack = false;
        if (audioService != null) {
          pausedOnThisTrack = (playlist.getCurrentIndex() == trackIndex &&
                       audioService.playbackState == AudioService.PlaybackState.Paused);
          if (pausedOnThisTrack) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
              if (item.isSameItem(audioService.getCurrentItem())) {
                stopBlink();
              }
            }
          }
        }
      } else {
        // With no playlist of its own, the activity adopts the service's playlist when its player
        // type is 2 and its owner matches this class name, either exactly or as a substring. It
        // then shows that playlist's current track.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null &&
            currentPlaylist.size() > 0 &&
            audioService.getPlayerType() == 2) {
          String className = getClass().getName();
          if (className.equals(currentPlaylist.ownerClassName) ||
              className.contains(currentPlaylist.ownerName)) {
            playlist = currentPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      audioServiceBound = false;
      audioService = null;
    }
  };

  /**
   * Set by audioServiceConnection and cleared in onStop and onServiceDisconnected, so every use
   * must allow for null.
   */
  private AudioService audioService;

  private AudioCacheService audioCacheService;

  private AudioServiceReceiver audioServiceReceiver;

  private FileDownloaderReceiver fileDownloaderReceiver;

  private AudioCacheServiceReceiver audioCacheReceiver;

  private Playlist playlist;

  /**
   * cacheBound becomes true when the connection is made; cacheStarted becomes true as soon as
   * onStart requests the bind. Together they prevent a second bind.
   */
  private boolean cacheBound;

  private boolean cacheStarted;

  /**
   * Like the cache flags: audioServiceStarted marks a requested bind and audioServiceBound marks a
   * made one. onStop clears both.
   */
  private boolean audioServiceBound;

  private boolean audioServiceStarted;

  /**
   * Each run flips the time label between visible and invisible, and blinkOn tracks the next
   * state.
   */
  private BlinkTask blinkTask = new BlinkTask(new Runnable() {
      @Override
      public void run() {
        // Does nothing until the current-time label has been looked up, so early ticks do not flip
        // blinkOn.
        if (timeCurrentView != null) {
          timeCurrentView.setVisibility(blinkOn ?
            View.VISIBLE : View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * Shared by the lazy getSeekBar, the fresh lookup in updateSeekBar, and the updater. onStop
   * nulls it.
   */
  private SeekBar seekBar;

  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Refreshes the slider once per second, but only for the shown track, so another track's
   * position never appears. While paused it updates once and stops reposting; a new post from
   * updateSeekBar restarts it.
   */
  private Runnable seekBarUpdater = new Runnable() {
      @Override
      public void run() {
        if (seekBar != null && audioService != null) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            boolean thisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean thisTrack = thisPlaylist && audioService.currentTrackIndex == trackIndex;
            if (thisTrack) {
              int trackPosition = audioService.getCurrentPosition();
              if (trackPosition > 0) {
                seekBar.setProgress(trackPosition);
                setCurrentTime(TimeFormatter.formatMillis(trackPosition));
              } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
              }
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(seekBarUpdater, 1000);
            }
          }
        }
      }
    };

  @Override
  protected String getActivityTitleForAnalytics() {
    // The same title resource that onCreate sets on the toolbar.
    return getString(R.string.Podcast34905_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent screen is reachable only when the "material" feature is enabled.
    return featureChecker.isEnabled(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Shows ads again in the same content layout and placement used in onCreate.
    AdHelper.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT, false);
  }
}
