package org.dorrovik;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.StatsPortal;

/** What the tests share: the portal stand-in at AppConfig.MAIN_URL, accounts, clipboard, waiting. */
final class AppTestSupport {
    static final String STATS = "Time Span\tAgent Name\tAgent Faction\tDate (yyyy-mm-dd)\tTime (hh:mm:ss)\tLevel\n"
            + "ALL TIME\tAgentX\tEnlightened\t2026-12-01\t10:00:00\t16\n";
    static final String ACCOUNT = "agent@example.com";

    private AppTestSupport() {}

    static StatsPortal startPortal() throws IOException {
        return new StatsPortal(URI.create(AppConfig.MAIN_URL).getPort());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(context())).addAccount(new Account(name, "com.google"));
    }

    /** Puts a Google account on the device and stores it as the app's choice. */
    static void signIn() {
        addGoogleAccount(ACCOUNT);
        setPreference(PreferenceId.GoogleAccount, ACCOUNT);
    }

    /** The intents the share sheet sends: an image as a file:// stream, text with its clip data. */
    static Intent shareImage(File file, String type) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    static Intent shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        intent.setClipData(ClipData.newPlainText(null, text));
        return intent;
    }

    static void setPreference(String key, Object value) {
        android.content.SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value); else edit.putString(key, (String) value);
        edit.commit();
    }

    static void copyToClipboard(String text) {
        ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("stats", text));
    }

    static String clipboardText() {
        return ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
    }

    static int centerIcon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.centerImageView)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits until the upload screen's result animation has ended. A test must not end before:
     * YoYo's animator keeps running animations in static lists, and ones cut off at a test's end
     * stall those of the next test.
     */
    static boolean uploadEnded(Activity activity) throws InterruptedException {
        return waitUntil(() -> centerIcon(activity) == R.drawable.ic_cloud_off_white_48pt
                || centerIcon(activity) == R.drawable.ic_cloud_done_white_48dp
                        && activity.findViewById(R.id.showAgentStateButton).getAlpha() == 1f);
    }

    /** Runs the main looper, and lets worker threads run, until the condition holds or 15 s pass. */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
