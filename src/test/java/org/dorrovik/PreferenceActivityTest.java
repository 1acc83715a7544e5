/*
 * Opens the settings screen and finds its PreferenceFragment in android.R.id.content. It then
 * ticks each check box through the fragment's list view and reads the default shared preferences.
 * The three booleans must be stored under the PreferenceId keys and the never-comment string
 * resource.
 */
package org.dorrovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    @Test
    public void listsTheThreeSettingsAndStoresTicksWhereTheUploadScreenReadsThem() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // Idle so the committed fragment transaction has run and the fragment exists.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Four rows in all: the three check boxes sit at positions 1 to 3, so row 0 is left out of
        // the loop.
        assertEquals(4, list.getAdapter().getCount());

        for (int position = 1; position <= 3; position++) {
            assertTrue(list.getAdapter().getItem(position) instanceof CheckBoxPreference);
            // A click on each row toggles its box from unticked to ticked, and the preference
            // stores the change.
            list.performItemClick(null, position, 0);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(PreferenceId.DeleteScreenshot, false));
        assertTrue(prefs.getBoolean(PreferenceId.ClearClipBoard, false));
        assertTrue(prefs.getBoolean(activity.getString(R.string.settings_pref_never_comment), false));
    }
}
