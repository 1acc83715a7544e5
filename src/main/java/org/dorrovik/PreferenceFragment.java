/*
 * Shows the settings screen by inflating the app_preferences XML into the framework preference
 * fragment.
 */
package org.dorrovik;

import android.os.Bundle;

public class PreferenceFragment extends android.preference.PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
    }
}
