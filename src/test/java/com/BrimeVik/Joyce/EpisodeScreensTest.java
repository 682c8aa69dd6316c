/*
 * Drives each of the three podcast episode screens under Robolectric through display, playback,
 * download, delete, share and menu actions, one run per podcast number. Setup saves a two-item
 * playlist to a file, reads it back through that podcast's own playlist manager, creates real
 * audio and cache services and hands them to AppHost, then opens the episode screen on the second
 * item. Every service start the screen requests is pulled off the shadow application into
 * startedServices, and started() searches that list so a test can assert what the screen asked
 * for. finishDownload stands in for the downloader by creating the target file and broadcasting
 * its completion.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.BrimeVik.Joyce.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The three episode screens, each opened as its podcast screen opens it: the podcast's
 * PlaylistManager has loaded the saved playlist, and the screen gets an intent with TRACK_INDEX.
 * The real AudioService and AudioCacheService are bound to it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreensTest {

  /**
   * The raw feed date given to both episodes; showsTheEpisode checks the screen shows a
   * reformatted form, never this exact string.
   */
  private static final String PUB_DATE = "Fri, 1 Mar 2024 10:00:00 +0000";

  /**
   * The parameter is the podcast number, which setup also uses to build class names, so a run
   * named Podcast34903_Episode tests exactly that class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}_Episode")
  public static Collection<Object[]> screens() {
    // Each number must have matching PodcastN_Episode and PodcastN_PlaylistManager classes, or
    // Class.forName in setup throws; any number other than the first two takes the 34905 branch of
    // loadWithManager.
    return Arrays.asList(new Object[][] {{"34903"}, {"34904"}, {"34905"}});
  }

  /**
   * The current method name makes each episode URI unique and picks out the one test that switches
   * the play mode.
   */
  @Rule public TestName testName = new TestName();

  private final String podcast;
  private Application app;
  private AudioService audio;
  private AudioCacheService cache;
  private Activity screen;
  private String uri;
  /**
   * getNextStartedService consumes the shadow queue, so intents are kept here to let started() be
   * called many times with different filters.
   */
  private final List<Intent> startedServices = new ArrayList<>();

  public EpisodeScreensTest(String podcast) {
    this.podcast = podcast;
  }

  @Before
  public void openEpisodeTwo() throws Exception {
    app = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Non-word characters are stripped from the method name, so showsTheEpisode gives a URI ending
    // in /showsTheEpisode/ep2.mp3; cache state and files keyed by URI cannot carry over between
    // tests.
    uri = "http://127.0.0.1:9/" + podcast + "/" + testName.getMethodName().replaceAll("\\W", "") + "/ep2.mp3";

    // The podcast's saved playlist, loaded by its own manager.
    Playlist saved = new Playlist("podcast" + podcast, "Podcast " + podcast);
    saved.ownerClassName = "com.BrimeVik.Joyce.Podcast" + podcast + "_Episode";
    saved.ownerName = "Podcast" + podcast;
    saved.add(episode("First episode", "http://127.0.0.1:9/" + podcast + "/ep1.mp3"));
    // The second item is the one under test: TRACK_INDEX 1 selects it, and only it has an artist,
    // which the share text checks.
    AudioItem two = episode("Second episode", uri);
    two.artist = "Ann";
    saved.add(two);
    // Writing the file and having the manager read it back means the screen sees a loaded
    // playlist, not one built in memory.
    new Playlist.PlaylistLoader(saved).save(app, "Podcast" + podcast + ".m3u");
    loadWithManager("Podcast" + podcast + ".m3u");
    // Set before the services and screen exist, so anything reading the preference during creation
    // already sees the download mode.
    if (testName.getMethodName().startsWith("playDownloadsFirst")) {
      PreferenceManager.getDefaultSharedPreferences(app).edit()
          .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
    }

    // Both services are created but never started; tests that need playback call
    // audio.onStartCommand themselves with the intent the screen requested.
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    AppHost.bindPlayer(audio, cache);

    // asSubclass throws ClassCastException at once if the named class is not an Activity.
    Class<? extends Activity> screenClass = Class.forName(
        "com.BrimeVik.Joyce.Podcast" + podcast + "_Episode").asSubclass(Activity.class);
    // The index is zero-based: 1 opens the second episode, which the screen shows as "2 of 2".
    Intent open = new Intent(app, screenClass).putExtra("TRACK_INDEX", 1);
    screen = Robolectric.buildActivity(screenClass, open).setup().get();
    // Idling runs work posted while opening; draining then drops the starts made during setup, so
    // started() sees only what a test itself triggers.
    idle();
    drainStartedServices();
  }

  /**
   * The 90-second duration is what the screen shows as "1:30" and matches the 90000 ms given to
   * the shadow media player.
   */
  private static AudioItem episode(String title, String uri) {
    AudioItem item = new AudioItem(AudioItem.Type.REMOTE_FILE, uri);
    item.title = title;
    item.description = "About " + title;
    item.pubDate = PUB_DATE;
    item.durationSeconds = 90;
    return item;
  }

  /**
   * The managers expose their static playlist under different names (getLoadedPlaylist for 34903,
   * getCurrentPlaylist for the others), hence the switch. Calling onHandleIntent directly runs the
   * load synchronously on the test thread, so the assertion right after confirms the file was
   * read.
   */
  private void loadWithManager(String file) {
    switch (podcast) {
      case "34903":
        Robolectric.buildService(Podcast34903_PlaylistManager.class).create().get()
            .onHandleIntent(Podcast34903_PlaylistManager.createLoadIntent(app, file));
        assertNotNull(Podcast34903_PlaylistManager.getLoadedPlaylist());
        break;
      case "34904":
        Robolectric.buildService(Podcast34904_PlaylistManager.class).create().get()
            .onHandleIntent(Podcast34904_PlaylistManager.createLoadIntent(app, file));
        assertNotNull(Podcast34904_PlaylistManager.getCurrentPlaylist());
        break;
      default:
        Robolectric.buildService(Podcast34905_PlaylistManager.class).create().get()
            .onHandleIntent(Podcast34905_PlaylistManager.createLoadIntent(app, file));
        assertNotNull(Podcast34905_PlaylistManager.getCurrentPlaylist());
    }
  }

  private void drainStartedServices() {
    // A null service matches nothing, so this call only moves pending intents into the list, which
    // is then emptied.
    started(null, null);
    startedServices.clear();
  }

  /** A service started since the last drain, of that class and with that action (null: none). */
  private Intent started(Class<?> service, String action) {
    Intent intent;
    // First pull every queued start into the list; the loop ends when the shadow queue returns
    // null.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      startedServices.add(intent);
    }
    for (Intent started : startedServices) {
      // The first match wins. Objects.equals lets a null action match only intents without one,
      // such as a download request, while CANCEL must match exactly. getComponent() must be
      // non-null, so an implicit start in the list would throw here.
      if (service != null && service.getName().equals(started.getComponent().getClassName())
          && Objects.equals(action, started.getAction())) {
        return started;
      }
    }
    return null;
  }

  /** What FileDownloader does for that DOWNLOAD: writes the file and reports it, echoing the extras. */
  private File finishDownload(Intent download) throws Exception {
    // Uses the destination the screen chose. Parents are created first, and createNewFile is
    // asserted so a file left behind from an earlier run fails the test.
    File file = new File(download.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH"));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    Intent downloaded = new Intent("com.BrimeVik.Joyce.FileDownloader.broadcast.DOWNLOADED");
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every request extra means a receiver reading FROM_URI or AUTOPLAY from the finish
    // broadcast gets the values the request carried.
    downloaded.putExtras(download.getExtras());
    LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
    // Idle so the broadcast is delivered and its receivers have reacted before the caller checks
    // state.
    idle();
    return file;
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void clickMenu(int id) {
    // clickMenuItem returns the activity's menu handling result, so the assertion fails if the
    // screen does not handle the id.
    assertTrue(shadowOf(screen).clickMenuItem(id));
    idle();
  }

  @Test
  public void showsTheEpisode() {
    assertEquals("Second episode", text(R.id.title_text));
    // One-based position of TRACK_INDEX 1 among two items.
    assertEquals("2 of 2", text(R.id.track_text));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
    assertTrue(text(R.id.date_text).contains("2024"));
    // The date is reformatted: it keeps the year but is not the raw string.
    assertFalse(text(R.id.date_text).equals(PUB_DATE));
    assertEquals("About Second episode", text(R.id.description_text));
    assertEquals("1:30", text(R.id.time_total));
  }

  @Test
  public void playStreamsByDefault() {
    screen.findViewById(R.id.play).performClick();

    Intent play = started(AudioService.class, "com.BrimeVik.Joyce.audio.action.PLAY");
    assertNotNull(play);
    assertEquals(1, play.getIntExtra("com.BrimeVik.Joyce.extra.TRACK_INDEX", -1));
    assertEquals(2, play.getIntExtra("com.BrimeVik.Joyce.extra.PLAYER_TYPE", 0));
    // With no mode preference the screen asks AudioService to play the same index and shows the
    // streaming label.
    assertEquals(CacheItem.CacheState.STREAMING.getDisplayText(app), text(R.id.status_text));
  }

  @Test
  public void playDownloadsFirstWhenThatIsTheChosenMode() throws Exception {
    screen.findViewById(R.id.play).performClick();

    // In download mode pressing play requests no playback at all, only a FileDownloader start.
    assertNull(started(AudioService.class, "com.BrimeVik.Joyce.audio.action.PLAY"));
    Intent download = started(FileDownloader.class, null);
    assertEquals(uri, download.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
    // The default false means a missing AUTOPLAY extra fails the check.
    assertTrue(download.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", false));
    assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));

    // The download ends; the episode then plays from the downloaded copy.
    String path = download.getStringExtra("com.BrimeVik.Joyce.extra.TO_PATH");
    // Registers the downloaded path with the shadow player so it can prepare it; 90000 ms matches
    // the item's 90 seconds.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(90000, 0));
    finishDownload(download);
    // Before the finish broadcast no PLAY was requested; it appears only afterwards.
    Intent play = started(AudioService.class, "com.BrimeVik.Joyce.audio.action.PLAY");
    assertNotNull(play);
    // The service was never started by Robolectric, so the command is delivered by hand with start
    // id 1.
    audio.onStartCommand(play, 0, 1);
    idle();
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertTrue(audio.isPlayingFromCache());
  }

  @Test
  public void downloadAndCancelFromTheOptionsMenu() {
    clickMenu(R.id.download);
    Intent download = started(FileDownloader.class, null);
    assertEquals(uri, download.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
    // The default true means the extra must be present and false: a menu download does not
    // autoplay.
    assertFalse(download.getBooleanExtra("com.BrimeVik.Joyce.extra.AUTOPLAY", true));
    assertEquals(CacheItem.CacheState.QUEUED, cache.getState(uri));

    clickMenu(R.id.cancel_download);
    Intent cancel = started(FileDownloader.class, "com.BrimeVik.Joyce.FileDownloader.action.CANCEL");
    assertNotNull(cancel);
    // The cancel request names the same URI as the download it cancels.
    assertEquals(uri, cancel.getStringExtra("com.BrimeVik.Joyce.extra.FROM_URI"));
  }

  @Test
  public void downloadProgressShowsOnTheBarAndStatusLine() {
    Intent progress = new Intent("com.BrimeVik.Joyce.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    progress.putExtra("com.BrimeVik.Joyce.extra.FROM_URI", uri);
    // 512 KiB of 2048 KiB. The bar works in KiB, so max 2048 and progress 512; the status pattern
    // allows 524288 bytes to show as 512 or 524 kB and 2097152 bytes as 2.0 or 2.1 MB.
    progress.putExtra("com.BrimeVik.Joyce.extra.PROGRESS_BYTES", 512 * 1024L);
    progress.putExtra("com.BrimeVik.Joyce.extra.TOTAL_BYTES", 2048 * 1024L);
    LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
    idle();

    ProgressBar bar = (ProgressBar) screen.findViewById(R.id.download_progress);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(2048, bar.getMax());
    assertEquals(512, bar.getProgress());
    assertTrue(text(R.id.status_text), text(R.id.status_text).matches("Downloading 5\\d\\d kB of 2\\.\\d+ MB"));
  }

  @Test
  public void deleteTheDownloadedFileFromTheOptionsMenu() throws Exception {
    clickMenu(R.id.download);
    Intent download = started(FileDownloader.class, null);
    File file = finishDownload(download);
    assertTrue(cache.isDownloaded(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED.getDisplayText(app), text(R.id.status_text));
    // The delete item is checked as visible only once the file is downloaded.
    assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.delete).isVisible());

    clickMenu(R.id.delete);
    // The test waits for the toast rather than assuming one idle pass is enough for the deletion
    // to report.
    AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
    assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    assertEquals(app.getString(R.string.status_deleted), text(R.id.status_text));
    // Deleting removes the very file finishDownload created.
    assertFalse(file.exists());
  }

  @Test
  public void stopFromTheOptionsMenu() {
    clickMenu(R.id.stop);

    assertNotNull(started(AudioService.class, "com.BrimeVik.Joyce.audio.action.STOP"));
  }

  @Test
  public void shareTheEpisodeAsText() {
    clickMenu(R.id.share);

    Intent share = shadowOf(screen).getNextStartedActivity();
    // Sharing launches a plain-text ACTION_SEND.
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.startsWith("Listening to Second episode (Ann, "));
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the exact count
    // of the year: the date appears once.
    assertEquals(text, 1, text.split("2024", -1).length - 1);
    // The text ends with the episode URI after a space.
    assertTrue(text, text.endsWith(" " + uri));
  }

  @Test
  public void preferencesOpenPodcastPreferences() {
    clickMenu(R.id.preferences);

    Intent next = shadowOf(screen).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void followsTheStateThePlayerBroadcasts() {
    // Registers the stream URI with the shadow player so it can prepare it; without an entry the
    // shadow player cannot prepare that source.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
        new ShadowMediaPlayer.MediaInfo(90000, 0));
    screen.findViewById(R.id.play).performClick();
    Intent play = started(AudioService.class, "com.BrimeVik.Joyce.audio.action.PLAY");

    // The service plays the track and broadcasts STATE_CHANGED (Preparing, then Playing).
    audio.onStartCommand(play, 0, 1);
    idle();

    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    // While playing the screen swaps the play button for pause.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("1:30", text(R.id.time_total));
  }
}
