package com.drarotec.voice_launcher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The language screen: the preference "language_list" in the default shared preferences, which
 * MainActivity reads each time it asks the recognizer.
 */
public class LanguageSettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_language);
    }
}
