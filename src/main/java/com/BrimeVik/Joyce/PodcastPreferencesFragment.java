/*
 * Shows the preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * showing its selected entry. The change listener is registered with the default shared
 * preferences in onResume and removed in onPause, so summaries update only while the fragment is
 * resumed. onResume also refreshes the play mode summary once, to pick up any change made while
 * the fragment was paused.
 */
package com.BrimeVik.Joyce;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                                  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference = null;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
  {
    addPreferencesFromResource(R.xml.podcast_preferences);

    // Kept so that onResume can show the selected play mode as its summary
    this.playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // This looks up the same preferences object that onResume registered with, so the listener
    // added there is removed.
    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());

    if (sharedPreferences != null)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Relies on onCreatePreferences having found the DEFAULT_PLAY_MODE key. If the screen lacks
    // it, this field is null here.
    this.playModePreference.setSummary(this.playModePreference.getEntry().toString());

    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());

    if (sharedPreferences != null)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // A key that is not on this screen gives null, and the instanceof test then fails, so changes
    // made elsewhere are ignored, as are changes to preferences that are not list preferences.
    Preference preference = findPreference(key);

    if (preference instanceof ListPreference)
    {
      ListPreference listPreference = (ListPreference)preference;

      // getEntry gives the label shown for the selected value, not the stored value itself.
      preference.setSummary(listPreference.getEntry());
    }
  }
}
