package com.telrilio.fastsearchtext.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.db.MySql;

/**
 * The reader switches that MyApp reads, "Rescan all books" and "My apps" (an intent in the XML).
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("rescan").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				MySql.rescan(SettingsActivity.this);
				return true;
			}
		});
	}
}
