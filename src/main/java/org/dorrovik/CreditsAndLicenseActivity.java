/*
 * Shows the credits and license screen by loading the credits_and_license string resource and
 * rendering it as HTML in the layout's text view, so markup inside the string becomes text
 * formatting.
 */
package org.dorrovik;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CreditsAndLicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits_and_license);
        TextView textView = findViewById(R.id.creditsTextView);
        String creditAndLicence = getString(R.string.credits_and_license);
        textView.setText(Html.fromHtml(creditAndLicence));
    }
}
