/*
 * Hosts the preferences screen: it places a PodcastPreferencesFragment in the layout's content
 * container, uses the toolbar as the action bar, and closes on the up button. The static
 * getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment edits from the default
 * shared preferences, falling back to STREAM.
 */
package com.BrimeVik.Joyce;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
  /**
   * The stored string must be the name of a PlayMode constant, because valueOf converts it
   * directly.
   */
  static public PlayMode getDefaultPlayMode(Context context)
  {
    PlayMode default_play_mode = PlayMode.STREAM;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    if (preferences != null)
      default_play_mode = PlayMode.valueOf(preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));

    return default_play_mode;
  }

  protected Toolbar toolbar = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.podcast_preferences_layout);

    // Using replace rather than add means that when the activity is recreated, the restored
    // fragment is swapped out and two fragments are not stacked.
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
      .commit();

    this.toolbar = (Toolbar)findViewById(R.id.toolbar);

    if (this.toolbar != null)
      setSupportActionBar(this.toolbar);

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null)
    {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);

      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menu_item)
  {
    int id = menu_item.getItemId();

    switch (id)
    {
      case android.R.id.home:
        // Up only finishes the activity; the item is still passed on to the superclass.
        finish();
        break;
    }

    return super.onOptionsItemSelected(menu_item);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Each stop is reported to ActivityStateTracker, after the superclass has handled it.
    ActivityStateTracker.onActivityStopped(this);
  }
}
