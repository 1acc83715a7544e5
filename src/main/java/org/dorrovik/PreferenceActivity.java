/*
 * Shows a PreferenceFragment as the activity's whole content, put into android.R.id.content
 * through the framework fragment manager on each creation.
 */
package org.dorrovik;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PreferenceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PreferenceFragment())
                .commit();
    }
}
