/*
 * Tests the upload screen against a StatsPortal that is opened before each test on the port of
 * AppConfig.MAIN_URL and closed after it. Each test signs in or not and sets preferences. It then
 * builds UploadProfileActivity through launch() with a share, main or clipboard intent, drives
 * buttons and dialogs, and checks views, toasts, started intents and the lines in portal.received.
 * Uploads end with an animation, so tests wait on uploadEnded before reading the result.
 */
package org.dorrovik;

import static org.dorrovik.AppTestSupport.ACCOUNT;
import static org.dorrovik.AppTestSupport.STATS;
import static org.dorrovik.AppTestSupport.clipboardText;
import static org.dorrovik.AppTestSupport.copyToClipboard;
import static org.dorrovik.AppTestSupport.setPreference;
import static org.dorrovik.AppTestSupport.shareText;
import static org.dorrovik.AppTestSupport.signIn;
import static org.dorrovik.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.StatsPortal;

@RunWith(RobolectricTestRunner.class)
public class UploadProfileActivityTest {
    /**
     * Screenshots are written into a per-test folder that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StatsPortal portal;
    private ActivityController<UploadProfileActivity> controller;
    private UploadProfileActivity activity;

    @Before
    public void startPortal() throws Exception {
        // The portal listens on the loopback address at the port of AppConfig.MAIN_URL, where the
        // app sends its requests.
        portal = AppTestSupport.startPortal();
    }

    @After
    public void stopPortal() throws Exception {
        // Closing the server socket ends the portal's accept loop and frees the port for the next
        // test's portal.
        portal.close();
        // YoYo's animator keeps its running animations in static lists across tests: let them end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void launch(Intent intent) {
        // setup() takes the activity to resumed and visible. Idling then runs the work it posted
        // to the main looper during start-up.
        controller = Robolectric.buildActivity(UploadProfileActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File screenshot(String name) throws Exception {
        File file = folder.newFile(name);
        // Copies a PNG from the app's drawables so the portal's PNG check passes. The path is
        // relative to the directory the tests run in.
        Files.copy(Paths.get("src/main/res/drawable/ic_cloud_upload_white_48dp.png"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static Intent shareImage(File file) {
        return AppTestSupport.shareImage(file, "image/png");
    }

    /**
     * Generic, so a caller gets the view type it assigns to without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idle after the click so the work it posted runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int centerIcon() {
        return AppTestSupport.centerIcon(activity);
    }

    private boolean uploadEnded() throws InterruptedException {
        return AppTestSupport.uploadEnded(activity);
    }

    private AlertDialog clipboardDialog() {
        // Replays leaving the screen and coming back with focus, the steps after which the
        // clipboard dialog appears. Idling then shows the dialog.
        controller.pause().resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search for the first ListView in a view tree, returning null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        // A view that is neither a ListView nor a ViewGroup fails the loop condition at once and
        // yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void sharedScreenshotUploadsWithCommentOnUploadAndIsDeletedWhenTicked() throws Exception {
        signIn();
        File file = screenshot("shot.png");
        // The size is taken before the upload because the ticked box deletes the file afterwards.
        // The portal reports the byte count it read from the part, which must match.
        long size = file.length();
        launch(shareImage(file));
        // The shared image reveals the form at once, but nothing is sent without never-comment
        // until Upload is pressed.
        assertEquals(View.VISIBLE, view(R.id.revealFrameLayout).getVisibility());
        assertTrue(portal.received.isEmpty());

        ((EditText) view(R.id.commentEditText)).setText("nächstes Level");
        ((CheckBox) view(R.id.deleteScreenshotButton)).setChecked(true);
        click(R.id.uploadButton);

        assertTrue(uploadEnded());
        assertEquals("received Screenshot shot.png (" + size + " bytes), comment: nächstes Level", portal.received.get(0));
        // Success shows the cloud-done icon and the agent-stats button.
        assertEquals(R.drawable.ic_cloud_done_white_48dp, centerIcon());
        assertEquals(View.VISIBLE, view(R.id.showAgentStateButton).getVisibility());
        assertFalse(file.exists());
    }

    @Test
    public void refusedScreenshotShowsThePortalsMessage() throws Exception {
        signIn();
        File file = folder.newFile("notes.png");
        // A file named .png whose bytes are not an image gets past the app, but the portal refuses
        // it with status 400.
        Files.write(file.toPath(), "not an image".getBytes());
        launch(shareImage(file));
        click(R.id.uploadButton);

        assertTrue(uploadEnded());
        assertEquals(R.drawable.ic_cloud_off_white_48pt, centerIcon());
        // The portal sends its message URL-encoded in the reason phrase, with spaces as '+'. The
        // screen shows it decoded, with its spaces back.
        assertEquals("Not a PNG or JPEG image", ((TextView) view(R.id.centerTextView)).getText().toString());
    }

    @Test
    public void neverCommentUploadsTheScreenshotAtOnce() throws Exception {
        signIn();
        // With never-comment set, the upload starts on launch without a button press.
        setPreference(AppTestSupport.context().getString(R.string.settings_pref_never_comment), true);
        launch(shareImage(screenshot("shot.png")));

        assertTrue(uploadEnded());
        // The empty comment part still arrives, so the line ends in "comment: " with nothing after
        // it.
        assertEquals("received Screenshot shot.png (" + new File(folder.getRoot(), "shot.png").length() + " bytes), comment: ", portal.received.get(0));
    }

    @Test
    public void screenshotInsideTheAppsDataIsRefused() throws Exception {
        signIn();
        setPreference(AppTestSupport.context().getString(R.string.settings_pref_never_comment), true);
        // A copy placed under the app's own data directory, in shared_prefs. Even with
        // never-comment set, the app shows the error toast and sends nothing.
        File own = new File(AppTestSupport.context().getApplicationInfo().dataDir, "shared_prefs/shot.png");
        own.getParentFile().mkdirs();
        Files.copy(screenshot("shot.png").toPath(), own.toPath());
        launch(shareImage(own));

        assertEquals("Error. Try sharing with another app.", ShadowToast.getTextOfLatestToast());
        // Two seconds of real time give any worker-thread upload the chance to reach the portal
        // before the list is checked for emptiness.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(portal.received.isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.revealFrameLayout).getVisibility());
    }

    @Test
    public void sharedImageWhosePathTheResolverDoesNotGiveShowsTheError() throws Exception {
        signIn();
        launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7")));

        assertEquals("Error. Try sharing with another app.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.revealFrameLayout).getVisibility());
    }

    @Test
    public void sharedStatsTextIsShownAndUploadedAtOnceWithNeverComment() throws Exception {
        signIn();
        setPreference(AppTestSupport.context().getString(R.string.settings_pref_never_comment), true);
        launch(shareText(STATS));

        // STATS is parsed into lines joined by CRLF: the agent from the second column, the time
        // span from the first, and the date and time joined by a space.
        assertEquals("Agent: AgentX\r\nStats: ALL TIME\r\nDate: 2026-12-01 10:00:00",
                ((TextView) view(R.id.statsInfoTextView)).getText().toString());
        assertTrue(uploadEnded());
        assertEquals("received Stats of agent AgentX, comment: ", portal.received.get(0));
    }

    @Test
    public void sharedTextThatIsNotStatsChangesNothing() throws Exception {
        signIn();
        // Text without the stats header is ignored: nothing is revealed, no info is shown, and the
        // hint stays visible.
        launch(shareText("just a note"));

        assertEquals(View.INVISIBLE, view(R.id.revealFrameLayout).getVisibility());
        assertEquals("", ((TextView) view(R.id.statsInfoTextView)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.hintTextView).getVisibility());
    }

    @Test
    public void clipboardYesUploadsAtOnceAndClearsTheClipboardWhenSet() throws Exception {
        signIn();
        // With ClearClipBoard set, the clipboard's first item reads as an empty string after the
        // upload.
        setPreference(PreferenceId.ClearClipBoard, true);
        copyToClipboard(STATS);
        launch(new Intent(Intent.ACTION_MAIN));
        clipboardDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(uploadEnded());
        assertEquals("received Stats of agent AgentX, comment: ", portal.received.get(0));
        assertEquals("", clipboardText());
    }

    @Test
    public void clipboardYesWithCommentWaitsForUpload() throws Exception {
        signIn();
        // The agent becomes AgentÅsa, so the non-ASCII letter must survive both the parsing and
        // the UTF-8 form.
        copyToClipboard(STATS.replace("AgentX", "AgentÅsa"));
        launch(new Intent(Intent.ACTION_MAIN));
        clipboardDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button reveals the form with the paste and then waits; nothing is posted
        // until Upload.
        waitUntil(() -> view(R.id.revealFrameLayout).getVisibility() == View.VISIBLE);
        assertTrue(portal.received.isEmpty());

        ((EditText) view(R.id.commentEditText)).setText("wöchentlich");
        click(R.id.uploadButton);
        assertTrue(uploadEnded());
        assertEquals("received Stats of agent AgentÅsa, comment: wöchentlich", portal.received.get(0));
    }

    @Test
    public void clipboardNoSaysNevermind() throws Exception {
        copyToClipboard(STATS);
        launch(new Intent(Intent.ACTION_MAIN));
        // The negative button gives only a toast, and the form stays unrevealed.
        clipboardDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Nevermind!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(R.id.revealFrameLayout).getVisibility());
    }

    @Test
    public void chosenAccountIsStoredAndShown() {
        launch(new Intent(Intent.ACTION_MAIN));
        TextView account = view(R.id.accountTextView);
        // With no account stored, the label shows the no-account string.
        assertEquals(activity.getString(R.string.no_account_selected), account.getText().toString());

        click(R.id.changeAccountButton);
        // The account button starts the chooser for a result. Answering it with RESULT_OK and
        // KEY_ACCOUNT_NAME makes the activity show the name and store it under
        // PreferenceId.GoogleAccount.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        assertEquals(ACCOUNT, account.getText().toString());
        assertEquals(ACCOUNT, android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(PreferenceId.GoogleAccount, ""));
    }

    @Test
    public void uploadWithoutAccountOpensTheChooserAndUploadsNothing() throws Exception {
        launch(shareImage(screenshot("shot.png")));
        // Without signIn, Upload asks for an account first. The chooser is matched by part of its
        // class name only.
        click(R.id.uploadButton);

        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent
                .getComponent().getClassName().contains("ChooseTypeAndAccount"));
        assertEquals(activity.getString(R.string.select_account_and_try_again), ShadowToast.getTextOfLatestToast());
        // Two seconds of real time let any upload arrive before the test checks that nothing was
        // received.
        Thread.sleep(2000);
        assertTrue(portal.received.isEmpty());
    }

    @Test
    public void statsCreditsAndSettingsOpenTheirScreens() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Without an account, the stats button acts like Upload: a toast and the chooser.
        click(R.id.showAgentStateButton);
        assertEquals(activity.getString(R.string.select_account_and_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent
                .getComponent().getClassName().contains("ChooseTypeAndAccount"));

        signIn();
        // After signIn, the same button starts DorroVikActivity directly.
        click(R.id.showAgentStateButton);
        assertEquals(DorroVikActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.viewCreditsAndLicenseButton);
        assertEquals(CreditsAndLicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.viewSettingsButton);
        // The settings button opens a popup in a window of its own. The last view the shadow
        // window manager holds is that popup, which is searched for its ListView.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView menu = listIn(windows.get(windows.size() - 1));
        // Row 0 of the popup menu opens PreferenceActivity.
        menu.performItemClick(null, 0, 0);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
