/*
 * Checks that the credits screen shows its text rendered rather than as markup. A known credit
 * line must appear, and no '<' may be left in the text, as raw tags would leave one.
 */
package org.dorrovik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreditsAndLicenseActivityTest {
    @Test
    public void showsTheCreditsRendered() {
        CreditsAndLicenseActivity activity = Robolectric.buildActivity(CreditsAndLicenseActivity.class).setup().get();
        String credits = ((TextView) activity.findViewById(R.id.creditsTextView)).getText().toString();
        assertTrue(credits, credits.contains("Calligraphy 3 and ViewPump: Apache License 2.0"));
        assertFalse(credits, credits.contains("<"));
    }
}
