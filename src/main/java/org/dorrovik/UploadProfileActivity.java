/*
 * Uploads either a shared screenshot image or a clipboard paste to a server under a chosen Google
 * account, with an optional comment. onCreate wires views and listeners, then for an image
 * ACTION_SEND intent resolves a local file path, shows a preview and plays a reveal animation. A
 * text share, a "PASTE" action seen in onResume, or a relevant clipboard found when the window
 * gains focus goes through uploadPaste instead. Both paths end in startUploadProcess, which checks
 * for a stored account, fetches a token and calls uploadFile on a worker thread, then shows the
 * result on the UI thread and optionally deletes the screenshot or clears the clipboard. isPaste
 * and currentFileUri are set before an upload and read by uploadFile and by that cleanup.
 */
package org.dorrovik;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.nineoldandroids.animation.Animator;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;
import java.util.regex.Matcher;

import org.dorrovik.exceptions.DorroVikException;
import org.dorrovik.helper.ClipBoardHelper;
import org.dorrovik.helper.HttpUrlConnectionHelper;

public class UploadProfileActivity extends AppCompatActivity {

    /**
     * Fully qualified class name, used as the log tag in uploadFile.
     */
    public final String TAG = this.getClass().getName();

    /**
     * Holds the activity itself so the anonymous listeners and runnables below can pass it where a
     * Context is needed.
     */
    private final Context context = this;

    private RevealFrameLayout revealFrameLayout = null;
    private ProgressBar centerProgressBar = null;
    private ImageView centerImageView = null;
    private TextView centerTextView = null;
    private TextView statsInfoTextView = null;
    private Button showDorroVikButton = null;

    private TextView accountTextView = null;
    private Button changeAccountButton = null;
    private Button viewCreditsAndLicenseButton = null;
    private RelativeLayout revealRelativeLayout = null;
    private RelativeLayout uploadRelativeLayout = null;

    private Button uploadButton = null;
    private EditText commentEditText = null;

    private ImageView previewImageView = null;
    private ImageView settingsButton = null;
    private CheckBox deleteScreenshotButton = null;

    /**
     * Despite the name this is not a URI: for images it is a file system path, and for pastes it
     * is the paste data from ClipBoardHelper. Both the upload button and the post-upload delete
     * step read it.
     */
    private String currentFileUri = null;
    private String currentToken = null;

    private TextView hintTextView = null;

    /**
     * Set by uploadPaste. It picks the paste endpoint in uploadFile and decides whether screenshot
     * deletion or clipboard clearing runs after an upload.
     */
    private boolean isPaste = false;

    /**
     * One-shot flag. onPause arms it and onWindowFocusChanged consumes it, so the clipboard is
     * checked once each time the activity comes back. onResume disarms it for an explicit PASTE
     * action, so the clipboard dialog is not shown on top of that paste.
     */
    boolean nextresumecheckClip = true;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump intercept view inflation, which is how the
        // Calligraphy font below reaches the views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The interceptor must be installed before setContentView inflates the layout, or the
        // inflated views keep the system font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/coda.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        setContentView(R.layout.activity_upload_profile);
        settingsButton = findViewById(R.id.viewSettingsButton);

        revealRelativeLayout = findViewById(R.id.revealRelativeLayout);
        revealFrameLayout = findViewById(R.id.revealFrameLayout);
        centerImageView = findViewById(R.id.centerImageView);
        centerProgressBar = findViewById(R.id.centerProgressBar);
        centerTextView = findViewById(R.id.centerTextView);
        showDorroVikButton = findViewById(R.id.showAgentStateButton);
        accountTextView = findViewById(R.id.accountTextView);
        hintTextView = findViewById(R.id.hintTextView);
        statsInfoTextView = findViewById(R.id.statsInfoTextView);
        changeAccountButton = findViewById(R.id.changeAccountButton);
        viewCreditsAndLicenseButton = findViewById(R.id.viewCreditsAndLicenseButton);
        uploadButton = findViewById(R.id.uploadButton);
        commentEditText = findViewById(R.id.commentEditText);
        previewImageView = findViewById(R.id.previewImageView);
        deleteScreenshotButton = findViewById(R.id.deleteScreenshotButton);
        uploadRelativeLayout = findViewById(R.id.uploadRelativeLayout);

        // Stays hidden until startRevealAnimation makes it visible.
        revealFrameLayout.setVisibility(View.INVISIBLE);

        updateAccountTextView();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the menu item with id album_overflow_rename is handled and opens
                // PreferenceActivity. Any other item returns false and is left to the default
                // handling.
                PopupMenu popupMenu = new PopupMenu(context, v);
                popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.album_overflow_rename) {
                            Intent intentSetting = new Intent(context, PreferenceActivity.class);
                            startActivity(intentSetting);
                            return true;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        // The checkbox mirrors the DeleteScreenshot preference, which defaults to false. Every
        // toggle is written back with apply, and the upload cleanup reads the stored value.
        deleteScreenshotButton.setChecked(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceId.DeleteScreenshot,false));
        deleteScreenshotButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putBoolean(PreferenceId.DeleteScreenshot, isChecked);
                edit.apply();
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // When credentials are configured they become the process-wide default Authenticator, so
        // any HttpURLConnection that meets an authentication challenge is answered with them.
        if (AppConfig.AUTHENTICATION != null) {
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return AppConfig.AUTHENTICATION;
                }
            });
        }

        //Ask for Permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: the code below keeps running without waiting for the
            // user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {

                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {

                    // Strip the "file://" prefix; fall back to the media store path for other URIs
                    String imageFileUrl = imageUri.toString().substring(7);
                    // When the string is not an existing file path, the DATA column is read from
                    // the media store. When that gives no path, the error toast is shown.
                    if (!new File(imageFileUrl).isFile()) {
                        // A null cursor, a missing DATA column, or an empty result all fail with a
                        // RuntimeException. For an empty result, moveToFirst returns false and
                        // getString then throws. Each case ends in the catch below.
                        Cursor cursor = null;
                        try {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            cursor = getContentResolver().query(imageUri, proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            imageFileUrl = cursor.getString(column_index);
                        } catch (RuntimeException e) {
                            Toast.makeText(context, "Error. Try sharing with another app.", Toast.LENGTH_LONG).show();
                            // Leaves onCreate with the reveal layout still hidden and no upload
                            // path stored.
                            return;
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    // Hides the idle-screen controls, leaving only the preview and upload form.
                    settingsButton.setVisibility(View.GONE);
                    hintTextView.setVisibility(View.INVISIBLE);
                    changeAccountButton.setVisibility(View.INVISIBLE);
                    viewCreditsAndLicenseButton.setVisibility(View.INVISIBLE);

                    try {
                        File imageFile = new File(imageFileUrl);
                        // The SecurityException falls into the generic catch below, so a file
                        // inside the app's own data directory is neither previewed nor stored in
                        // currentFileUri.
                        if (isInAppDataDir(imageFile)) {
                            throw new SecurityException(imageFile.getPath());
                        }
                        // A missing file just gets no preview; its path is still stored and the
                        // reveal still runs.
                        if (imageFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            previewImageView.setImageBitmap(myBitmap);
                        }
                        currentFileUri = imageFileUrl;
                        // Posted so it runs after the first layout pass. startRevealAnimation
                        // reads the layout's bounds, which are all zero before layout.
                        revealFrameLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                startRevealAnimation();
                            }
                        });
                        // With the never-comment preference set, the upload starts at once instead
                        // of waiting for the upload button.
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.settings_pref_never_comment), false))
                                    startUploadProcess(currentFileUri);
                    } catch (Exception e) {
                        Toast.makeText(context, "Error. Try sharing with another app.", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (type.startsWith("text/")) {
                // The share's own ClipData is checked rather than the system clipboard. With
                // never-comment set, uploadPaste(false) uploads at once; otherwise the comment
                // form stays open.
                if (ClipBoardHelper.getInstance().isRelevantClip(intent.getClipData(), this)) {
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.settings_pref_never_comment), false))
                            uploadPaste(false);
                        else
                            uploadPaste(true);
                }
            }
        }
    }

    /**
     * Canonical paths resolve symlinks and "..", so "/sdcard/../data/x" is compared as "/data/x".
     * Appending the separator stops a sibling such as "/data/app_x2/f" from matching a data dir
     * "/data/app_x". getCanonicalPath may throw IOException, which is propagated to the caller.
     */
    private boolean isInAppDataDir(File file) throws IOException {
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    }

    /**
     * Shows the dialog only when ClipBoardHelper reports a relevant clipboard. The first listener
     * passed uploads immediately; the second opens the comment form.
     */
    public void handleClipboard() {
        if (ClipBoardHelper.getInstance().isRelevantClip(this)) {
            ClipBoardHelper.getInstance().showDialog(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadPaste(false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            uploadPaste(true);
                        }
                    });
        }
    }

    /**
     * Relies on the Matcher kept by the last isRelevantClip call. Matcher.group throws
     * IllegalStateException if no successful match was made.
     */
    private void uploadPaste(boolean withComment) {
        Matcher m = ClipBoardHelper.getInstance().getMatcher();
        isPaste = true;

        // Group 2 is shown as the agent, group 1 as the stats, and groups 4 and 5 joined by a
        // space as the date. For example, groups "X" and "Y" give "Date: X Y".
        String status = String.format("Agent: %1$s\r\nStats: %2$s\r\nDate: %3$s", m.group(2), m.group(1), m.group(4)+" "+m.group(5));
        statsInfoTextView.setText(status);

        centerImageView.setVisibility(View.GONE);
        centerTextView.setVisibility(View.GONE);
        showDorroVikButton.setVisibility(View.GONE);

        // For pastes this field carries the paste data itself, which uploadFile passes to
        // uploadPasteToDorroVik.
        currentFileUri = ClipBoardHelper.getInstance().getPasteData();

        settingsButton.setVisibility(View.GONE);
        hintTextView.setVisibility(View.INVISIBLE);
        changeAccountButton.setVisibility(View.INVISIBLE);
        viewCreditsAndLicenseButton.setVisibility(View.INVISIBLE);
        // Hidden because pastes have no screenshot to delete; the clipboard may be cleared
        // instead.
        deleteScreenshotButton.setVisibility(View.INVISIBLE);

        revealFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                startRevealAnimation();
            }
        });
        // With a comment, the form stays open and onUploadButtonClick starts the upload later.
        if (!withComment) {
            startUploadProcess(currentFileUri);
        }
    }

    public void onShowDorroVikButtonClick(View view) {
        // A non-empty stored account opens DorroVikActivity. Otherwise the account chooser opens
        // and a toast asks the user to retry.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString(PreferenceId.GoogleAccount, "").length() > 0) {
            Intent intent = new Intent(this, DorroVikActivity.class);
            startActivity(intent);
        } else {
            changeGoogleAccount();
            Toast.makeText(this, R.string.select_account_and_try_again, Toast.LENGTH_LONG).show();
        }
    }

    public void onChangeAccountButtonClick(View view) {
        changeGoogleAccount();
    }

    public void onUploadButtonClick(View view) {
        startUploadProcess(currentFileUri);
    }

    /**
     * The account is read when this is called, but the check and the work are posted to the view's
     * queue. Because the queue runs in order, a reveal posted earlier in the same flow starts
     * before the upload animation.
     */
    private void startUploadProcess(final String fileUri) {

        final String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferenceId.GoogleAccount, "");

        revealFrameLayout.post(new Runnable() {
            @Override
            public void run() {
                if (accountName.equals("")) {
                    changeGoogleAccount();
                    Toast.makeText(UploadProfileActivity.this, getResources().getText(R.string.select_account_and_try_again), Toast.LENGTH_LONG).show();
                    return;
                }


                // The comment is read on the UI thread before the worker starts, since views are
                // touched only there.
                final String comment = commentEditText.getText().toString();

                new Thread(new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startUploadAnimation();
                            }
                        });

                        try {
                            // The 1.5 s pause lets the upload animation play before the network
                            // call: its icon animations take 1000 ms, and the progress bar fades
                            // in after 600 ms. An interrupt only shortens the wait.
                            Thread.sleep(1500);
                        } catch (InterruptedException ignored) {
                        }

                        String errorMessage = getResources().getString(R.string.error_occurred);
                        boolean errorOccurred = true;
                        try {
                            // errorOccurred starts as true, so any exception counts as a failure.
                            // Only an DorroVikException replaces the generic message with its
                            // own text.
                            errorOccurred = !uploadFile(fileUri, comment);
                        } catch (Exception e) {
                            if (e instanceof DorroVikException) {
                                errorMessage = e.getMessage();
                            }
                            e.printStackTrace();
                        }

                        // Copied into final locals so the UI-thread runnable below can capture
                        // them.
                        final boolean finalErrorOccurred = errorOccurred;
                        final String finalErrorMessage = errorMessage;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUploadResultAnimation(finalErrorOccurred, finalErrorMessage);

                                // Runs only for image uploads with DeleteScreenshot set. If the
                                // delete succeeds, the media scanner is told about the path so
                                // galleries drop the entry.
                                if (!isPaste && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceId.DeleteScreenshot, false)) {
                                    File f = new File(currentFileUri);
                                    if (f.delete()) {
                                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                                    }
                                }

                                // For pastes, the clipboard is cleared only when the
                                // ClearClipBoard preference is true.
                                if (isPaste && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferenceId.ClearClipBoard, false)) {
                                    ClipBoardHelper.getInstance().clearClipboard(UploadProfileActivity.this);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    public void onViewCreditsAndLicenseButtonClick(View view) {
        startCreditsAndLicenseActivity();
    }

    private void startCreditsAndLicenseActivity() {
        Intent intent = new Intent(this, CreditsAndLicenseActivity.class);
        startActivity(intent);
    }

    /**
     * Resets the centre widgets to hidden or transparent so the later upload and result animations
     * can fade them in, then reveals the panel from the bottom centre.
     */
    private void startRevealAnimation() {
        revealFrameLayout.setVisibility(View.VISIBLE);
        centerProgressBar.setAlpha(0f);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_upload_white_48dp, getTheme());
        centerImageView.setImageDrawable(drawable);
        centerTextView.setAlpha(0f);
        showDorroVikButton.setVisibility(View.GONE);
        showDorroVikButton.setAlpha(0f);
        centerImageView.setVisibility(View.INVISIBLE);

        int cx = (revealRelativeLayout.getLeft() + revealRelativeLayout.getRight()) / 2;
        int cy = (revealRelativeLayout.getTop() + revealRelativeLayout.getBottom()) / 2;
        // Example: at left 0, top 0 and 1080×1920, cx is 540 and cy is 960. dx = max(540, 540) =
        // 540 and dy = max(960, 1920) = 1920. The hypotenuse is about 1994.5, and 30 is added
        // below as a margin.
        int dx = Math.max(cx, revealRelativeLayout.getWidth() - cx);
        int dy = Math.max(cy, revealRelativeLayout.getHeight());
        float finalRadius = (float) Math.hypot(dx, dy);
        SupportAnimator finalCircleAnim = ViewAnimationUtils.createCircularReveal(revealRelativeLayout, cx, revealRelativeLayout.getHeight(), 0, finalRadius + 30);
        finalCircleAnim.setInterpolator(new DecelerateInterpolator(4.0f));
        finalCircleAnim.setDuration(2000);
        finalCircleAnim.start();

        // Re-enables the inputs that startUploadAnimation disables.
        commentEditText.setEnabled(true);
        uploadButton.setEnabled(true);
        deleteScreenshotButton.setEnabled(true);
        YoYo.with(Techniques.FadeInUp).duration(400).interpolate(new DecelerateInterpolator(4.0f)).playOn(uploadRelativeLayout);
    }

    /**
     * Disables the form so the comment and button cannot change while an upload is running, fades
     * out the preview and form, and animates the cloud icon in.
     */
    private void startUploadAnimation() {
        showDorroVikButton.setVisibility(View.VISIBLE);
        centerImageView.setVisibility(View.VISIBLE);
        commentEditText.setEnabled(false);
        uploadButton.setEnabled(false);
        deleteScreenshotButton.setEnabled(false);

        YoYo.with(Techniques.FadeOut).duration(400).interpolate(new AccelerateInterpolator(4.0f)).playOn(previewImageView);
        YoYo.with(Techniques.FadeOutDown).duration(400).playOn(uploadRelativeLayout);

        YoYo.with(Techniques.Landing).duration(1000).interpolate(new DecelerateInterpolator(4.0f)).playOn(centerImageView);
        YoYo.with(Techniques.FadeInUp).duration(1000).interpolate(new AccelerateInterpolator(4.0f)).playOn(centerImageView);

        // A short-lived thread waits 600 ms and then posts back to the UI thread, because views
        // may only be changed there.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(600);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            YoYo.with(Techniques.FadeIn).duration(1000).playOn(centerProgressBar);
                        }
                    });
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
    }

    /**
     * Called on the UI thread once the upload finishes. Either path first fades out the progress
     * bar.
     */
    private void showUploadResultAnimation(final boolean errorOccurred, final String errorMessage) {
        YoYo.with(Techniques.FadeOut).duration(300).playOn(centerProgressBar);

        // On failure, the cloud-off icon wobbles and the message fades in. That message is the
        // generic error text or an DorroVikException's message.
        if (errorOccurred) {
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_off_white_48pt, getTheme());
            centerImageView.setImageDrawable(drawable);
            YoYo.with(Techniques.Wobble).duration(1000).playOn(centerImageView);
            centerTextView.setText(errorMessage);
            YoYo.with(Techniques.FadeIn).duration(400).playOn(centerTextView);
        } else {
            // On success, the icon flips out and its drawable is swapped in onAnimationEnd, so the
            // change happens while the icon is hidden. It then flips back in, and 200 ms later the
            // DorroVik button flips in.
            YoYo.with(Techniques.FlipOutY).duration(300).interpolate(new AccelerateInterpolator(4.0f)).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_done_white_48dp, getTheme());
                    centerImageView.setImageDrawable(drawable);
                    YoYo.with(Techniques.FlipInX).duration(300).interpolate(new DecelerateInterpolator(4.0f)).playOn(centerImageView);

                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(200);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        YoYo.with(Techniques.FlipInX).duration(500).playOn(showDorroVikButton);
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(centerImageView);
        }
    }

    /**
     * Shows the stored account name, or a placeholder string when none is stored.
     */
    private void updateAccountTextView() {
        String account = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferenceId.GoogleAccount, "");
        if (account.equals("")) {
            account = getResources().getString(R.string.no_account_selected);
        }
        accountTextView.setText(account);
    }

    /**
     * This blocks on the network and on GoogleAuthUtil.getToken, which throws when called on the
     * main thread, so it may only run on a worker thread. It returns true only for HTTP 200 and
     * false when the helper returns no connection. Any other status throws DorroVikException
     * carrying the URL-decoded response body.
     */
    private boolean uploadFile(String fileUri, String comment) throws Exception {

        // Empty when no account is stored; startUploadProcess checks for that before starting the
        // worker.
        String accountName = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferenceId.GoogleAccount, "");
        // The scope string asks Google Play services for a token whose audience is
        // AppConfig.GOOGLE_CLIENT_ID, which the server receives as the access_token query
        // parameter.
        String token = GoogleAuthUtil.getToken(this, new Account(accountName, "com.google"),
                "audience:server:client_id:" + AppConfig.GOOGLE_CLIENT_ID);

        this.currentToken = token;

        HttpURLConnection connection;
        // isPaste picks both the endpoint and the helper. The language code from resources is sent
        // with the comment.
        if (isPaste)
            connection = HttpUrlConnectionHelper.uploadPasteToDorroVik(AppConfig.PASTE_URL + "?access_token=" + token, fileUri, comment, getResources().getString(R.string.lang_code));
        else
            connection = HttpUrlConnectionHelper.uploadFileToDorroVik(AppConfig.OCR_URL + "?access_token=" + token, fileUri, comment, getResources().getString(R.string.lang_code));

        if (connection != null) {
            Log.d(TAG, String.valueOf(connection.getResponseCode()));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                connection.disconnect();

                return true;
            }
            // The response body is URL-decoded as UTF-8 before it is thrown. startUploadProcess
            // then shows it as the error text.
            String responseString = URLDecoder.decode(HttpUrlConnectionHelper.getResponseString(connection), "utf-8");
            connection.disconnect();
            throw new DorroVikException(responseString);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 here is the account chooser started by changeGoogleAccount. The chosen
        // name is stored and the label refreshed; a cancelled chooser changes nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.putString(PreferenceId.GoogleAccount, account);
                edit.apply();
                edit.commit();
                updateAccountTextView();
            }
        }
    }

    private void changeGoogleAccount() {
        // Restricts the chooser to "com.google" accounts. The alwaysPromptForAccount flag is true,
        // so it is shown even when only one account exists.
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null), 1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent returns the intent that started the activity, so it is checked again on every
        // resume.
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if ((!Intent.ACTION_SEND.equals(action)) || type == null) {
            // A "PASTE" action starts a paste upload, with the comment form if the type is
            // "COMMENT". Clearing the action and type afterwards stops a later resume from
            // starting the same paste again.
            if ("PASTE".equals(action)) {
                nextresumecheckClip = false;
                uploadPaste("COMMENT".equals(type));
                intent.setType(null);
                intent.setAction(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Arms the one-shot clipboard check for the next time the window gains focus.
        nextresumecheckClip = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The check runs on focus rather than in onResume because on Android 10 and later an app
        // can read the clipboard only while it has input focus.
        if (hasFocus) {
            if (nextresumecheckClip) {
                nextresumecheckClip = false;
                handleClipboard();
            }
        }
    }
}
