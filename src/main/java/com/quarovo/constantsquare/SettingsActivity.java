/*
 * A settings screen that shows only the general preferences fragment. The fragment loads its
 * preferences from XML. From onCreate to onDestroy, any change to a setting sets
 * MainActivity.loadOnRestart.
 */
package com.quarovo.constantsquare;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class SettingsActivity extends PreferenceActivity {

    // MainActivity opens this screen on GeneralPreferenceFragment with EXTRA_SHOW_FRAGMENT
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than GeneralPreferenceFragment's class name is rejected, so only
        // that one fragment can be shown here.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            // This matches the registration in onCreate, so a destroyed fragment gets no further
            // change calls.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        // a changed setting reloads the opened picture when MainActivity comes back
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The key is ignored, so a change to any setting sets the flag.
            MainActivity.loadOnRestart = true;
        }
    }
}
