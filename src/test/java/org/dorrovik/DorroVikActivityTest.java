/*
 * Drives the stats screen under Robolectric. Each test opens DorroVikActivity through open(),
 * which waits until its WebView has loaded a URL, then checks what was loaded and how refresh,
 * Back and link clicks behave. The last two tests answer the clipboard dialog and follow the PASTE
 * intent into a fresh UploadProfileActivity. Those two run StatsPortal on the port of
 * AppConfig.MAIN_URL and read the lines it received.
 */
package org.dorrovik;

import static org.dorrovik.AppTestSupport.STATS;
import static org.dorrovik.AppTestSupport.copyToClipboard;
import static org.dorrovik.AppTestSupport.setPreference;
import static org.dorrovik.AppTestSupport.signIn;
import static org.dorrovik.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StatsPortal;

@RunWith(RobolectricTestRunner.class)
public class DorroVikActivityTest {
    /**
     * Set by open(); answerClipboardDialog drives this same controller through pause, resume and
     * focus to bring up the clipboard dialog.
     */
    private ActivityController<DorroVikActivity> controller;
    private DorroVikActivity activity;

    /** Opens the stats screen and waits for its first page load. */
    private ShadowWebView open() throws Exception {
        // setup() runs create, start, resume and visible. The URL is then polled with waitUntil,
        // for up to 15 s, because the test cannot count on it being set when setup returns.
        controller = Robolectric.buildActivity(DorroVikActivity.class).setup();
        activity = controller.get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertTrue(waitUntil(() -> webView.getLastLoadedUrl() != null));
        return webView;
    }

    @Test
    public void signedInLoadsThePortalWithAFreshToken() throws Exception {
        signIn();
        String url = open().getLastLoadedUrl();
        // The token part must be exactly 36 hex digits and dashes, the shape of a UUID string such
        // as 123e4567-e89b-12d3-a456-426614174000. Pattern.quote keeps the '?' and '&' of the
        // prefix literal.
        assertTrue(url, url.matches(java.util.regex.Pattern.quote(AppConfig.MAIN_URL + "/?signin&access_token=") + "[0-9a-f-]{36}"));
    }

    @Test
    public void withoutAccountOrTokenLoadsThePortalAlone() throws Exception {
        // With nothing signed in, the bare MAIN_URL is loaded, with no query.
        assertEquals(AppConfig.MAIN_URL, open().getLastLoadedUrl());
        // an account stored but no longer on the device gives no token
        setPreference(PreferenceId.GoogleAccount, "gone@example.com");
        // open() builds a new activity and replaces controller and activity, so this second create
        // reads the account just stored.
        assertEquals(AppConfig.MAIN_URL, open().getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshReloadsAndBackStepsThroughHistory() throws Exception {
        ShadowWebView webView = open();
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection. The field name belongs to the androidx library, and a
        // rename there would break this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
        // The shadow counts reload() calls, and one is expected from the single refresh.
        assertEquals(1, webView.getReloadInvocations());

        // Two entries give the WebView history to go back into. Back should then step the WebView
        // back and be consumed, with onKeyDown returning true, instead of closing the screen.
        webView.pushEntryToHistory(AppConfig.MAIN_URL + "/stats");
        webView.pushEntryToHistory(AppConfig.MAIN_URL + "/agents");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
    }

    @Test
    public void portalLinksStayLogoutFinishesOtherHostsOpenOutside() throws Exception {
        ShadowWebView shadow = open();
        WebViewClient client = shadow.getWebViewClient();
        WebView webView = activity.findViewById(R.id.webView);

        // A link on the portal's own host is left to the WebView (false) and neither finishes the
        // screen nor starts anything.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppConfig.MAIN_URL + "/agents"));
        assertFalse(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A link to another host is taken by the app (true) and handed on in an ACTION_VIEW intent
        // carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/page", view.getDataString());

        // The logout URL stays on the portal host and returns false, yet finishes the activity. It
        // is checked last because finishing cannot be undone for this activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppConfig.MAIN_URL + "/?logout"));
        assertTrue(activity.isFinishing());
    }

    /** Answers the clipboard dialog and runs the upload screen with the intent it starts. */
    private UploadProfileActivity answerClipboardDialog(int button) throws Exception {
        // An account and stats on the clipboard must both be in place before open(). The dialog is
        // raised after pause, resume and window focus, so those steps are replayed.
        signIn();
        copyToClipboard(STATS);
        open();
        controller.pause().resume().windowFocusChanged(true);
        // Idling lets the dialog be shown before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idle again so the click's work, starting the next screen, has run before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent paste = shadowOf(activity).getNextStartedActivity();
        // The stats screen does not upload by itself. It passes the clipboard on in a PASTE
        // intent, and the test hands that intent to a freshly built UploadProfileActivity.
        assertEquals("PASTE", paste.getAction());
        return Robolectric.buildActivity(UploadProfileActivity.class, paste).setup().get();
    }

    @Test
    public void clipboardYesUploadsThePasteAtOnce() throws Exception {
        // Closing the portal frees its port for the next test. The finally block still runs five
        // seconds of main-looper time when an assertion fails.
        try (StatsPortal portal = AppTestSupport.startPortal()) {
            UploadProfileActivity upload = answerClipboardDialog(DialogInterface.BUTTON_POSITIVE);
            assertTrue(AppTestSupport.uploadEnded(upload));
            // The positive button uploads at once with an empty comment. The portal takes the
            // agent name from the second column of STATS's data row, AgentX.
            assertEquals("received Stats of agent AgentX, comment: ", portal.received.get(0));
        } finally {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }

    @Test
    public void clipboardYesWithCommentUploadsOnUpload() throws Exception {
        try (StatsPortal portal = AppTestSupport.startPortal()) {
            UploadProfileActivity upload = answerClipboardDialog(DialogInterface.BUTTON_NEUTRAL);
            // The neutral button waits for a comment. Two seconds of real time, then an idle, give
            // any worker-thread upload the chance to arrive, so the empty list shows nothing was
            // sent before Upload.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(portal.received.isEmpty());

            ((TextView) upload.findViewById(R.id.commentEditText)).setText("from the stats page");
            ((Button) upload.findViewById(R.id.uploadButton)).performClick();
            assertTrue(AppTestSupport.uploadEnded(upload));
            // The typed comment reaches the portal unchanged after "comment: ".
            assertEquals("received Stats of agent AgentX, comment: from the stats page", portal.received.get(0));
        } finally {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }
}
