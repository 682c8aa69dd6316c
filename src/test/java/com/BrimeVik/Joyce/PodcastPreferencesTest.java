/*
 * Drives the preferences screen as a user would and checks what it shows and what it stores. start
 * brings the activity up visible and drains the main looper so that posted work has run. playMode
 * reaches the DEFAULT_PLAY_MODE list through the fragment placed in podcast_pref_content. pick
 * replays what the list dialog does, and the up arrow is found among the toolbar's children.
 */
package com.BrimeVik.Joyce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	private static PodcastPreferences start() {
		PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().visible().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static ListPreference playMode(PodcastPreferences activity) {
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
				activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
	}

	/** What the list dialog does with a pick. */
	private static void pick(ListPreference preference, PlayMode mode) {
		// The value is stored only when the change listener accepts it. A listener that rejects a
		// mode therefore leaves both the summary and the default unchanged.
		if (preference.callChangeListener(mode.name())) preference.setValue(mode.name());
	}

	private static ImageButton upButton(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			View child = toolbar.getChildAt(i);
			// The first ImageButton among the toolbar's children is taken as the navigation
			// button. Null means no up arrow was added.
			if (child instanceof ImageButton) return (ImageButton) child;
		}
		return null;
	}

	@Test
	public void opensWithTitleAndUpArrowAndUpCloses() {
		PodcastPreferences activity = start();
		assertEquals(activity.getString(R.string.options_menu_preferences), activity.toolbar.getTitle().toString());
		// DISPLAY_HOME_AS_UP must be set among the action bar's display option bits, whatever the
		// other flags are.
		assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		ImageButton up = upButton(activity.toolbar);
		assertNotNull(up);
		assertEquals(View.VISIBLE, up.getVisibility());

		up.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickingAModeChangesSummaryAndDefault() {
		PodcastPreferences activity = start();
		ListPreference preference = playMode(activity);
		assertEquals(activity.getString(R.string.play_mode_stream), preference.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		pick(preference, PlayMode.DOWNLOAD_AND_PLAY);

		assertEquals(activity.getString(R.string.play_mode_download_and_play), preference.getSummary().toString());
		// The default is read back through the application context rather than the activity, so
		// the pick is expected to be kept beyond the screen itself.
		assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
	}
}
