package org.dorrovik;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, which stands in for the device, doing the host's part and no
 * more; the README's start command runs it, the test command does not. System properties:
 * share (a file, shared as an image, or as text for a text file), account (a Google account put
 * on the device and given to the account chooser when the app opens it), comment (typed into the
 * comment field before Upload is pressed).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private int toastsShown = 0;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String share = System.getProperty("share");
        String account = System.getProperty("account");
        String comment = System.getProperty("comment");
        if (account != null) {
            AppTestSupport.addGoogleAccount(account);
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (share != null) {
            File file = new File(share).getAbsoluteFile();
            String type = URLConnection.guessContentTypeFromName(file.getName());
            intent = type != null && type.startsWith("image/") ? AppTestSupport.shareImage(file, type)
                    : AppTestSupport.shareText(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // the share sheet picks the activity by the manifest's intent filters
            android.content.pm.ActivityInfo target = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
            intent.setClassName(target.packageName, target.name);
        }
        Activity activity = Robolectric.buildActivity(UploadProfileActivity.class, intent).setup().get();
        run(activity, account, 1);

        if (comment != null) {
            ((TextView) activity.findViewById(R.id.commentEditText)).setText(comment);
            activity.findViewById(R.id.uploadButton).performClick();
            // without a stored account the app opens the chooser and asks to try again
            if (run(activity, account, 1)) {
                activity.findViewById(R.id.uploadButton).performClick();
                run(activity, account, 1);
            }
        }
        // an upload shows the centre icon over the revealed layout
        if (activity.findViewById(R.id.revealFrameLayout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.centerImageView).getVisibility() == View.VISIBLE) {
            AppTestSupport.uploadEnded(activity);
            String error = ((TextView) activity.findViewById(R.id.centerTextView)).getText().toString();
            print("result", error.isEmpty() ? "uploaded" : error);
        }
        print("account", ((TextView) activity.findViewById(R.id.accountTextView)).getText());
        print("stats info", ((TextView) activity.findViewById(R.id.statsInfoTextView)).getText());
    }

    /**
     * Lets the app run for the given seconds, prints its toasts and answers its account chooser;
     * tells whether it answered one.
     */
    private boolean run(Activity activity, String account, int seconds) throws InterruptedException {
        boolean answered = false;
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                print("toast", ShadowToast.getTextOfLatestToast());
            }
            ShadowActivity.IntentForResult chooser = shadowOf(activity).peekNextStartedActivityForResult();
            if (chooser != null && account != null && chooser.intent.getComponent() != null
                    && chooser.intent.getComponent().getClassName().endsWith(".ChooseTypeAndAccountActivity")) {
                shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
                print("account chooser", "answered with " + account);
                answered = true;
            }
        }
        return answered;
    }

    private static void print(String what, CharSequence text) {
        System.out.println("DorroVik | " + what + ": " + text.toString().replace("\r\n", " | "));
    }
}
