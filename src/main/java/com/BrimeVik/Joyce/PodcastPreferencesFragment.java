package com.BrimeVik.Joyce;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                                  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private ListPreference playModePreference = null;

  @Override
  public final void a()
  {
    // Must run after super.onCreate. Before that a_4 is null and this throws.
    if (this.a_4 == null)
      throw new RuntimeException("This should be called after super.onCreate.");

    PreferenceScreen screen = this.a_4.a(d_3, b());

    // Swap in the inflated screen, detaching the previous one
    android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
    boolean screenChanged;

    if (screen != preferenceManager.c_3)
    {
      if (preferenceManager.c_3 != null)
        preferenceManager.c_3.l();

      preferenceManager.c_3 = screen;
      screenChanged = true;
    }
    else
      screenChanged = false;

    if (screenChanged && screen != null)
    {
      b = true;
      // The message is posted only when none is already queued, so repeated screen changes queue
      // it once.
      if (c && !e.hasMessages(1))
        e.obtainMessage(1).sendToTarget();
    }

    // Kept so that onResume can show the selected play mode as its summary
    this.playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause()
  {
    super.onPause();

    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());

    if (sharedPreferences != null)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Relies on a() having found the DEFAULT_PLAY_MODE key. If the screen lacks it, this field is
    // null here.
    this.playModePreference.a((CharSequence)this.playModePreference.f().toString());

    SharedPreferences sharedPreferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(PodcastPreferencesFragment.this.getActivity());

    if (sharedPreferences != null)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // For a key that is not on the screen, instanceof is false on null, so the key is ignored, as
    // are non-list preferences.
    Preference preference = a(key);

    if (preference instanceof ListPreference)
    {
      ListPreference listPreference = (ListPreference)preference;

      preference.a(listPreference.f());
    }
  }
}
