/*
 * Hosts the web front end at AppConfig.MAIN_URL in a WebView, signed in with a Google ID token
 * when one can be obtained. onCreate sets up edge-to-edge insets and pull-to-refresh, then starts
 * TokenAsyncTask. That task reads the saved account name, fetches the token off the main thread,
 * stores it in currentToken and calls loadWebView. onStart and onStop attach and detach a scroll
 * listener that keeps pull-to-refresh usable only at the top of the page. When the window regains
 * focus after a pause, ClipBoardHelper checks the clipboard and can offer to send it to
 * UploadProfileActivity.
 */
package org.dorrovik;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.lang.ref.WeakReference;

import org.dorrovik.helper.ClipBoardHelper;

public class DorroVikActivity extends AppCompatActivity {
    private WebView webView;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    public String currentToken;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is drawn behind the system bars. The insets listener below then pads the refresh
        // layout by the bars' top and bottom heights so the page is not covered, and returning
        // CONSUMED keeps child views from applying the same insets again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dorrovik);
        webView = findViewById(R.id.webView);
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);
        ViewCompat.setOnApplyWindowInsetsListener(mySwipeRefreshLayout, (v, insets) -> {
            final int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            v.setPadding(v.getPaddingLeft(), topInset, v.getPaddingRight(), bottomInset);
            return WindowInsetsCompat.CONSUMED;
        });

        // The spinner started by this pull is switched off in onPageFinished of the client set in
        // loadWebView.
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        // The "" argument is ignored by doInBackground, and the WebView loads nothing until this
        // task's onPostExecute runs.
        new TokenAsyncTask(this).execute("");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is kept in a field so that onStop removes the same instance, giving exactly
        // one listener per start/stop cycle.
        mySwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener =
                new ViewTreeObserver.OnScrollChangedListener(){
                    @Override
                    public void onScrollChanged() {
                        // Enabling the swipe only at scroll position 0 lets a downward drag in a
                        // scrolled page scroll it back up instead of triggering a reload.
                        if (webView.getScrollY() == 0){
                            mySwipeRefreshLayout.setEnabled(true);
                        }else {
                            mySwipeRefreshLayout.setEnabled(false);
                        }
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        mySwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first and falls through to the default handling only once
        // there is no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void loadWebView() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mySwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // AppConfig leaves AUTHENTICATION null, so by default every HTTP auth request goes
                // to the default handling.
                if (AppConfig.AUTHENTICATION != null) {
                    String pass = new String(AppConfig.AUTHENTICATION.getPassword());
                    handler.proceed(AppConfig.AUTHENTICATION.getUserName(), pass);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                final String AppPath = "https://" + Uri.parse(AppConfig.MAIN_URL).getHost();
                if (AppPath.equals("https://" + host)) {
                    // Only an exact match with MAIN_URL + "/?logout" closes the activity, and
                    // returning false still lets the WebView load that URL.
                    if ((AppConfig.MAIN_URL + "/?logout").equals(url)) {
                        finish();
                    }
                    return false;
                }

                // links to other hosts open in an external app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        };

        String encURL = AppConfig.MAIN_URL;
        if (currentToken != null) {
            encURL += "/?signin&access_token=" + currentToken;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(encURL);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This flag limits the clipboard check to focus gains that follow a pause. It stays set
        // until a relevant clip is found, so later focus gains keep checking.
        nextresumecheckClip = true;
    }

    boolean nextresumecheckClip = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            ClipBoardHelper instance = ClipBoardHelper.getInstance();

            if (nextresumecheckClip && instance.isRelevantClip(this)) {
                // The flag is cleared before the dialog appears, so focus returning after the
                // dialog closes does not offer the same clip again.
                nextresumecheckClip = false;
                final Intent it = new Intent(this, UploadProfileActivity.class);
                it.setAction("PASTE");
                // The first listener sends type NOCOMMENT and the second sends COMMENT. Which
                // dialog button each listener is attached to is decided inside showDialog.
                instance.showDialog(this, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        it.setType("NOCOMMENT");
                        startActivity(it);
                    }
                }, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        it.setType("COMMENT");
                        startActivity(it);
                    }
                });
            }
        }
    }

    /**
     * A static class holding only a WeakReference does not keep a destroyed activity alive, so
     * both callbacks must check for a cleared reference.
     */
    static class TokenAsyncTask extends AsyncTask<String, Integer, String> {
        private WeakReference<DorroVikActivity> activityReference;

        TokenAsyncTask(DorroVikActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            DorroVikActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            String token = activity.currentToken;
            // An existing non-empty token is reused. Otherwise a token is requested only when an
            // account name is stored under PreferenceId.GoogleAccount, and with no name the
            // original null or empty value is returned.
            if (token == null || token.length() == 0) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String accountName = prefs.getString(PreferenceId.GoogleAccount, "");
                if (accountName.length() > 0) {
                    try {
                        // The audience:server:client_id scope asks GoogleAuthUtil for an ID token
                        // issued for the server's client ID rather than an OAuth access token.
                        token = GoogleAuthUtil.getToken(
                                activity, new Account(accountName,
                                "com.google"), "audience:server:client_id:" + AppConfig.GOOGLE_CLIENT_ID);
                    } catch (Exception ex) {
                        // After any failure the token keeps its earlier value, so the page loads
                        // without the sign-in query.
                        ex.printStackTrace();
                    }
                }
            }
            return token;
        }

        @Override
        protected void onPostExecute(String token) {
            DorroVikActivity activity = activityReference.get();
            // A finishing or collected activity is skipped, so nothing is loaded into a closing
            // screen.
            if (activity != null && !activity.isFinishing()) {
                activity.currentToken = token;
                activity.loadWebView();
            }
        }
    }
}
