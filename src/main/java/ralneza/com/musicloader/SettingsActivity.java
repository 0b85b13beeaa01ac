/*
 * Shows the preferences from R.xml.settings and keeps the client-id preference's summary equal to
 * its value, both on opening and after each edit.
 */
package ralneza.com.musicloader;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings tab: the client id that SplashScreen stores under clientKEY, shown and editable.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        Preference clientID = findPreference(getResources().getString(R.string.clientKEY));
        clientID.setOnPreferenceChangeListener(this);
        // Called by hand once so the stored id shows at start; an id never stored shows as an
        // empty summary.
        onPreferenceChange(clientID, PreferenceManager.getDefaultSharedPreferences(this).getString(clientID.getKey(), ""));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        preference.setSummary(value.toString());
        // True lets the preference save the new value after the summary changes.
        return true;
    }
}
