package ro.lanteno.trenuri;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings from preferences.xml; the other screens read them by key from the default
 * shared preferences.
 */
public class ActivitySettings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
