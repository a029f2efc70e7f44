/*
 * Builds its list from the preferences XML resource and listens for changes to the shared
 * preferences behind it, but only between onResume and onPause.
 */
package prinebex.software.co.batterystatusspeaker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. The service reads what it saves through the CommonMethodsUtil getters. A tap on
 * the voice test preference changes its value, and this screen then plays the sample clip.
 */
public class CommonPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause means the sample can play only while this screen is
        // in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts to the voice test key alone; a change to any other key plays nothing, and the
        // clip name handed to PlaySound is fixed here.
        if (getString(R.string.voice_test).equals(key)) {
            CommonMethodsUtil.PlaySound(this, "voice_test");
        }
    }
}
