/*
 * Hosts one full-screen WebView that loads a paired server page and links it to native features:
 * voice input, media picking, QR scanning, file saving, task alerts and self-update downloads.
 * onCreate builds the view tree in code, restores the stored server URL through
 * normalizeServerUrl, restores any update download from SharedPreferences and only then calls
 * loadServerPage. Helper objects receive this activity, and its public fields hold the state they
 * share; flags such as updateBusy, downloadId and the MediaPicker epoch decide whether late
 * callbacks still apply. Asynchronous work comes back through the main Handler, through
 * onRequestPermissionsResult and onActivityResult keyed by integer request codes, or through
 * JavaScript evaluated in the page.
 */
package com.ralvilia.mobile;

import common.LayoutChangeListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.agent.AppUtils;
import app.agent.AppWebViewClient;
import app.agent.DialogClickListener;
import app.agent.DownloadCompleteReceiver;
import app.agent.DownloadPollTask;
import app.agent.ActivityTask;
import app.agent.FileChooserClient;
import app.agent.InsetsListener;
import app.agent.JsResultCallback;
import app.agent.MainClickListener;
import app.agent.MediaPicker;
import app.agent.MediaQueryTask;
import app.agent.ResultDispatcher;
import app.agent.UpdateCheckTask;
import app.agent.UpdateDialogClickListener;
import app.agent.UpdateEventRunnable;
import app.agent.VoiceListener;
import app.agent.VoiceSession;
import app.agent.WebBridge;
import app.agent.WebDownloadListener;
import app.agent.WebEventBridge;
import app.agent.WindowCompat;
import app.agent.DownloadVerifyTask;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import sharing.SaveFileHelper;

public final class MainActivity extends Activity {
    public WebView webView;
    public SaveFileHelper saveHelper;
    /**
     * Volatile, so a write on one thread is seen by the others; startVoiceInput returns at once
     * while it is false.
     */
    public volatile boolean bridgeEnabled = false;
    public ProgressBar progressBar;
    public LinearLayout connectionPanel;
    public String serverUrl;
    public String pendingUrl;
    public SharedPreferences prefs;
    /**
     * Set while a WebView file chooser waits for an answer; onActivityResult answers and clears it
     * under code 5173, and onDestroy answers it with null.
     */
    public ValueCallback filePathCallback;
    public volatile MediaPicker mediaPicker;
    public VoiceSession voiceInput;
    public DownloadCompleteReceiver completeReceiver;
    /**
     * -1 means no update download is tracked. The value is mirrored in the update_download_id
     * preference, so a download outlives a recreated activity.
     */
    public long downloadId = -1L;
    public String updateSha256;
    public String updateVersion;
    /**
     * True while a downloaded package is being verified; verifyDownload refuses to start a second
     * verification while it is set, and several paths reset it so polling can try again.
     */
    public boolean updateBusy;
    public boolean updateChecking;
    public long lastUpdateCheck;
    public boolean hasResumed;
    public boolean firstLoadDone;
    /**
     * Zero means no page start has been recorded, and in that case reportPageLoad does nothing.
     */
    public long pageStartedAt;
    public boolean loadReported;
    /**
     * Set by showOfflineScreen and cleared by loadServerPage; onResume uses it to restart
     * reconnecting after a pause.
     */
    public boolean offlineShown;
    /**
     * True between onResume and onPause; showOfflineScreen schedules a delayed reconnect only
     * while it is true.
     */
    public boolean isForeground;
    public boolean reconnecting;
    public boolean pendingRefresh;
    /**
     * Holds a validated thread id from the launch or new intent until openPendingThread hands it
     * to the page.
     */
    public String pendingThreadId;
    /**
     * Every delayed task below runs through this handler on the main looper.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Button updateBanner;
    /**
     * Each task object is reused, so removeCallbacks with the same instance cancels any queued run
     * of it; removing before posting keeps at most one copy waiting.
     */
    public final DownloadPollTask updateCheckTask = new DownloadPollTask(this, 0);
    public final ActivityTask loadTimeoutTask = new ActivityTask(this, 1);
    public final ActivityTask reconnectTask = new ActivityTask(this, 2);
    public final DownloadPollTask downloadPollTask = new DownloadPollTask(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        saveHelper = new SaveFileHelper(this);
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) WindowCompat.setDecorFitsSystemWindows(window);
        // The status bar, navigation bar, root view and connection panel share one background
        // color. The light-bar flags on the next line switch the system icons to a dark tint so
        // they stay readable on it.
        window.setStatusBarColor(0xFFF6F7F3);
        window.setNavigationBarColor(0xFFF6F7F3);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Server URL, update state and permission flags all live in this one private preference
        // file; only startTaskAlerts writes its error to a separate file.
        prefs = getSharedPreferences("agent_mobile_preferences", Context.MODE_PRIVATE);
        final Intent launchIntent = getIntent();
        // A thread id is accepted only if it has 1 to 180 letters, digits, underscores or hyphens.
        // This keeps it a plain token before openPendingThread embeds it in JavaScript.
        final String threadId = launchIntent == null ? null : launchIntent.getStringExtra("open_thread_id");
        pendingThreadId = threadId == null || !threadId.matches("[a-zA-Z0-9_-]{1,180}") ? null : threadId;
        final String storedServerUrl = prefs.getString("server_url", null);
        final boolean hadTryCloudflareUrl = isTryCloudflare(storedServerUrl);
        if (!isInvalidServer(serverUrl = normalizeServerUrl(storedServerUrl)) && !hadTryCloudflareUrl) {
            if (hadTryCloudflareUrl) {
                serverUrl = normalizeServerUrl("https://relay.example");
                prefs.edit().remove("server_url").putInt("team_connection_migration", 6).apply();
            } else if (serverUrl == null) {
                serverUrl = normalizeServerUrl("https://relay.example");
            }
        } else {
            serverUrl = normalizeServerUrl("https://relay.example");
            prefs.edit().remove("server_url").putInt("team_connection_migration", 6).apply();
        }
        isInvalidServer(serverUrl);

        // The whole UI is built in code: a FrameLayout stacking the WebView, a 3dp progress bar at
        // the top, the connection panel and the update banner. Later children draw above earlier
        // ones.
        final FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundColor(0xFFF6F7F3);
        webView = new WebView(this);
        rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        final FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
        progressParams.gravity = Gravity.TOP;
        rootView.addView(progressBar, progressParams);

        // The panel starts hidden. showOfflineScreen and showNoServerScreen reuse it and look up
        // its children by the tags set below, so a tag renamed here must be renamed there too.
        connectionPanel = new LinearLayout(this);
        connectionPanel.setOrientation(LinearLayout.VERTICAL);
        connectionPanel.setGravity(Gravity.CENTER);
        connectionPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
        connectionPanel.setBackgroundColor(0xFFF6F7F3);
        connectionPanel.setVisibility(View.GONE);
        final TextView connectionIcon = new TextView(this);
        connectionIcon.setText("C↗");
        connectionIcon.setGravity(Gravity.CENTER);
        connectionIcon.setTextSize(28);
        connectionIcon.setTextColor(0xFFCBE587);
        connectionIcon.setBackgroundColor(0xFF123C33);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(60), dp(60));
        iconParams.bottomMargin = dp(24);
        connectionPanel.addView(connectionIcon, iconParams);
        final TextView connectionTitle = new TextView(this);
        connectionTitle.setTag("connection-title");
        connectionTitle.setText(R.string.connection_title);
        connectionTitle.setTextSize(22);
        connectionTitle.setTextColor(0xFF19322F);
        connectionTitle.setGravity(Gravity.CENTER);
        connectionPanel.addView(connectionTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView connectionMessage = new TextView(this);
        connectionMessage.setTag("connection-message");
        connectionMessage.setText(R.string.connection_message);
        connectionMessage.setTextSize(14);
        connectionMessage.setTextColor(0xFF78817C);
        connectionMessage.setGravity(Gravity.CENTER);
        connectionMessage.setLineSpacing(0, 1.35f);
        final LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.setMargins(0, dp(14), 0, dp(24));
        connectionPanel.addView(connectionMessage, messageParams);
        // Both connection screens later replace this listener with their own MainClickListener
        // argument.
        Button retryButton = createButton(getString(R.string.retry), true);
        retryButton.setTag("retry-button");
        retryButton.setOnClickListener(new MainClickListener(this, 3));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        retryParams.setMarginStart(dp(16));
        retryParams.setMarginEnd(dp(16));
        connectionPanel.addView(retryButton, retryParams);
        final Button changeButton = createButton(getString(R.string.change_server), false);
        changeButton.setTag("change-button");
        changeButton.setOnClickListener(new MainClickListener(this, 4));
        final LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        changeParams.setMarginStart(dp(16));
        changeParams.setMarginEnd(dp(16));
        changeParams.topMargin = dp(10);
        connectionPanel.addView(changeButton, changeParams);
        // This label gets its text only when one of the two connection screens is shown.
        final TextView currentServer = new TextView(this);
        currentServer.setTag("current-server");
        currentServer.setTextSize(11);
        currentServer.setTextColor(0xFF78817C);
        currentServer.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        serverParams.topMargin = dp(18);
        connectionPanel.addView(currentServer, serverParams);
        rootView.addView(connectionPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The banner stays hidden until refreshUpdateBanner finds a newer available version. While
        // it is visible, updateContentTopMargin moves the other views down by its height.
        updateBanner = new Button(this);
        updateBanner.setTextSize(14);
        updateBanner.setTextColor(0xFFAB2633);
        updateBanner.setAllCaps(false);
        updateBanner.setGravity(Gravity.CENTER);
        updateBanner.setPadding(dp(12), dp(8), dp(12), dp(8));
        final GradientDrawable updateBannerBackground = new GradientDrawable();
        updateBannerBackground.setColor(0xFFFFF0F1);
        updateBannerBackground.setCornerRadius(dp(10));
        updateBannerBackground.setStroke(dp(1), 0xFFE34555);
        updateBanner.setBackground(updateBannerBackground);
        updateBanner.setVisibility(View.GONE);
        final FrameLayout.LayoutParams updateBannerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        updateBannerParams.setMargins(dp(8), dp(4), dp(8), 0);
        rootView.addView(updateBanner, updateBannerParams);
        updateBanner.addOnLayoutChangeListener(new LayoutChangeListener(this, 1));
        updateBanner.setOnClickListener(new MainClickListener(this, 0));
        setContentView(rootView);
        rootView.setOnApplyWindowInsetsListener(new InsetsListener());
        // Requests a fresh insets pass so the listener attached just above runs for the current
        // window.
        rootView.requestApplyInsets();

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(false);
        final Configuration configuration = getResources().getConfiguration();
        final float fontScale = configuration.fontScale;
        // Page text follows the system font scale, clamped to 50..300. For example, fontScale 1.3
        // gives textZoom 130. onResume repeats this, so a scale changed in settings applies on
        // return.
        final int systemTextZoom = Math.round(fontScale * 100);
        settings.setTextZoom(Math.max(50, Math.min(300, systemTextZoom)));
        // Appends an app token and version to the default user agent, so the server can tell
        // requests from this app apart.
        settings.setUserAgentString(settings.getUserAgentString() + " RalviLia/1.2.129");
        settings.setSafeBrowsingEnabled(true);
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView while first-party cookies are kept;
        // onPause flushes them to storage.
        cookies.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // The page reaches native code through the AgentMobile object; onDestroy removes it before
        // destroying the WebView.
        webView.addJavascriptInterface(new WebBridge(this), "AgentMobile");
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        webView.setDownloadListener(new WebDownloadListener(this));
        completeReceiver = new DownloadCompleteReceiver(this);
        final IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The RECEIVER_NOT_EXPORTED constant exists from API 33. With it, other apps cannot
        // deliver broadcasts to this receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(completeReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(completeReceiver, downloadFilter);
        }
        // The update download state is restored from preferences, so a download started before the
        // activity was recreated is still tracked.
        downloadId = prefs.getLong("update_download_id", -1);
        updateSha256 = prefs.getString("update_sha256", null);
        updateVersion = prefs.getString("update_version", null);
        if (updateVersion == null && downloadId >= 0) {
            // Recover the version of a pending download from its title.
            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor != null && cursor.moveToFirst()) {
                    final String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    // startUpdateDownload puts the version into the download title. A title ending
                    // in 1.2.130 yields 1.2.130, and a title with no x.y.z number leaves the
                    // version null. Query failures are swallowed, which also leaves the version
                    // unknown.
                    final Matcher matcher = Pattern.compile("(\\d+\\.\\d+\\.\\d+)").matcher(title == null ? "" : title);
                    updateVersion = matcher.find() ? matcher.group(1) : null;
                }
            } catch (Exception ignored) { }
        }
        updateBusy = false;
        // A tracked version no newer than the running 1.2.129 means the download is stale, so all
        // of its state is dropped. Otherwise, with both an id and a checksum present, polling
        // restarts at once.
        if (updateVersion != null && compareVersion(updateVersion) <= 0) resetDownloadState();
        else if (downloadId >= 0 && updateSha256 != null) {
            mainHandler.removeCallbacks(downloadPollTask);
            mainHandler.post(downloadPollTask);
        }
        refreshUpdateBanner();
        // The page is loaded last because loadServerPage touches connectionPanel, progressBar and
        // webView, which exist only after the steps above.
        loadServerPage();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent for later reads.
        setIntent(intent);
        final String threadId = intent == null ? null : intent.getStringExtra("open_thread_id");
        // Uses the same validation as onCreate. A missing or invalid id clears any earlier pending
        // one rather than keeping it.
        pendingThreadId = threadId != null && threadId.matches("[a-zA-Z0-9_-]{1,180}") ? threadId : null;
        // The id is handed to the page right away instead of waiting for a load.
        openPendingThread();
    }

    @Override
    public final void onResume() {
        super.onResume();
        isForeground = true;
        if (webView != null) {
            webView.getSettings().setTextZoom(Math.max(50, Math.min(300, Math.round(getResources().getConfiguration().fontScale * 100))));
            // Camera permission may have changed in system settings during the pause, so the page
            // is told the current state.
            sendCameraState();
        }
        hasResumed = true;
        refreshUpdateBanner();
        mainHandler.removeCallbacks(updateCheckTask);
        // An update check is queued on every resume; removing it first keeps only one queued.
        mainHandler.post(updateCheckTask);
        // onPause cancelled the delayed reconnect, so an offline screen still showing gets an
        // immediate attempt.
        if (offlineShown) mainHandler.post(reconnectTask);
        startTaskAlerts();
        // A tracked download takes priority: busy is cleared so the poll may verify again.
        // Otherwise, once install permission is granted, an update parked by startUpdateDownload
        // resumes. Its keys are cleared first, so it starts only once.
        if (downloadId >= 0 && updateSha256 != null) {
            updateBusy = false;
            mainHandler.removeCallbacks(downloadPollTask);
            mainHandler.post(downloadPollTask);
        } else if (getPackageManager().canRequestPackageInstalls()) {
            final String url = prefs.getString("update_deferred_url", null);
            final String file = prefs.getString("update_deferred_file", null);
            final String sha = prefs.getString("update_deferred_sha256", null);
            final String version = prefs.getString("update_deferred_version", null);
            if (url != null && file != null && sha != null && version != null) {
                clearDeferredUpdate();
                startUpdateDownload(url, file, sha, version);
            }
        }
        if (pendingRefresh) {
            pendingRefresh = false;
        }
    }

    @Override
    public final void onPause() {
        // Voice recognition is cancelled and the update-check and reconnect tasks are removed;
        // downloadPollTask and loadTimeoutTask keep their queued runs.
        if (voiceInput != null) voiceInput.cancelRequest(null);
        isForeground = false;
        mainHandler.removeCallbacks(updateCheckTask);
        mainHandler.removeCallbacks(reconnectTask);
        // Writes in-memory cookies to persistent storage before the process may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        if (voiceInput != null) {
            voiceInput.cancelRequest(null);
        }
        // Marking the picker destroyed and bumping its epoch makes any later result fail the epoch
        // checks in onRequestPermissionsResult and onActivityResult. shutdownNow drops queued
        // media work and interrupts running work.
        if (mediaPicker != null) {
            final MediaPicker picker = mediaPicker;
            picker.destroyed = true;
            picker.requestEpoch++;
            picker.sessions.clear();
            picker.pendingPermissionRequestId = null;
            picker.executor.shutdownNow();
        }
        mainHandler.removeCallbacks(loadTimeoutTask);
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.removeCallbacks(downloadPollTask);
        // A waiting file-chooser callback gets null, so the WebView's chooser request is finished.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        if (completeReceiver != null) unregisterReceiver(completeReceiver);
        // The bridge is removed and loading stopped before destroy, and super.onDestroy runs last.
        webView.removeJavascriptInterface("AgentMobile");
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Compares only scheme, host and port against serverUrl, never the path, so any https page on
     * the paired host counts. Uri.getPort returns -1 when no port is written, so an explicit :443
     * on one side and none on the other do not match. serverUrl must be non-null.
     */
    public static boolean isSameOrigin(MainActivity activity, Uri uri) {
        final Uri expected = Uri.parse(activity.serverUrl);
        return "https".equalsIgnoreCase(uri.getScheme())
                && expected.getHost() != null
                && expected.getHost().equalsIgnoreCase(uri.getHost())
                && expected.getPort() == uri.getPort();
    }

    /**
     * Only one recognition runs at a time. A second request while activeRequestId is set is
     * answered at once with empty text and a busy message, and the first keeps running.
     */
    public static void startVoiceInput(MainActivity activity, String requestId) {
        if (!activity.bridgeEnabled) return;
        if (activity.voiceInput == null) {
            activity.voiceInput = new VoiceSession(activity, new WebEventBridge(activity));
        }
        final VoiceSession session = activity.voiceInput;
        if (session.activeRequestId != null) {
            session.sendResult(requestId, "", "另一段语音正在处理，请稍后重试。");
            return;
        }
        session.activeRequestId = requestId;
        session.finishing = false;
        final MainActivity owner = session.activity;
        // Without microphone permission, the permission is requested but this attempt still ends
        // now with a message; the user has to press again after granting.
        if (owner.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            owner.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 5180);
            session.finishRecognition("", "请允许麦克风权限，然后重新按住说话。");
        } else if (!SpeechRecognizer.isRecognitionAvailable(owner)) {
            session.finishRecognition("", "手机没有可用的语音识别服务，可使用输入法麦克风。");
        } else {
            try {
                session.recognizer = SpeechRecognizer.createSpeechRecognizer(owner);
                session.recognizer.setRecognitionListener(new VoiceListener(session, requestId));
                // Uses free-form recognition in zh-CN with partial results and a single best
                // result. The 65-second timeout runs on the session's own handler.
                final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                session.recognizer.startListening(intent);
                session.handler.postDelayed(session.timeoutTask, 65000L);
            } catch (Exception error) {
                session.finishRecognition("", "无法启动语音识别，请重试或使用输入法麦克风。");
            }
        }
    }

    /**
     * When no installed app handles the URI, the ActivityNotFoundException becomes a long toast
     * instead of a crash.
     */
    public static void openExternalLink(MainActivity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, "手机上没有可打开此链接的应用", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isConnectHome(String serverUrl) {
        if (serverUrl == null) return false;
        final Uri uri = Uri.parse(serverUrl);
        final String path = uri.getPath();
        return "relay.example".equalsIgnoreCase(uri.getHost())
                && (path == null || path.isEmpty() || "/".equals(path));
    }

    /**
     * Null or empty input gives false. The host is lower-cased with Locale.ROOT, so the suffix
     * test does not depend on the device language.
     */
    public static boolean isTryCloudflare(String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return false;
        final String host = Uri.parse(serverUrl).getHost();
        return host != null && host.toLowerCase(Locale.ROOT).endsWith(".trycloudflare.com");
    }

    /**
     * Null, empty or host-less URLs and the connect.invalid host count as invalid; every other
     * host passes, even one that was never paired.
     */
    public static boolean isInvalidServer(String serverUrl) {
        if (serverUrl == null || serverUrl.isEmpty()) return true;
        final String host = Uri.parse(serverUrl).getHost();
        return host == null || "connect.invalid".equalsIgnoreCase(host);
    }

    // Accepts only https URLs on the pairing host, either its root or a /d/<24 hex> device path.
    public static String normalizeServerUrl(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        final Uri uri = Uri.parse(trimmed);
        if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) {
            if (isTryCloudflare(trimmed)) return null;
            if (!"relay.example".equalsIgnoreCase(uri.getHost())) return null;
            // User info or a query string rejects the URL, as does a non-empty fragment below. The
            // trimmed form is returned, so spellings that differ only in trailing slashes
            // normalize to the same string.
            if (uri.getUserInfo() == null && uri.getQuery() == null) {
                final String path = uri.getPath();
                final boolean root = path == null || path.isEmpty() || "/".equals(path);
                final boolean device = path != null && path.matches("/d/[a-fA-F0-9]{24}");
                if (!root && !device) return null;
                final String fragment = uri.getFragment();
                if (fragment != null && !fragment.isEmpty()) return null;
                return uri.toString();
            }
        }
        return null;
    }

    /**
     * Cancels any pending reconnect and clears offlineShown before deciding. An invalid server
     * shows the unpaired screen and goes to resolveServerChoice instead of loading.
     */
    public final void loadServerPage() {
        mainHandler.removeCallbacks(reconnectTask);
        offlineShown = false;
        if (isInvalidServer(serverUrl)) {
            showNoServerScreen();
            resolveServerChoice();
            return;
        }
        connectionPanel.setVisibility(View.GONE);
        progressBar.setProgress(4);
        progressBar.setVisibility(View.VISIBLE);
        webView.stopLoading();
        // A device URL loads a fixed start page appended under its path; the root URL is loaded as
        // it is.
        webView.loadUrl(
            serverUrl != null && serverUrl.matches("https://relay\\.example/d/[a-fA-F0-9]{24}")
                ? serverUrl + "/fusion/app-start-20261024.html"
                : serverUrl
        );
    }

    /**
     * A stored pairing that is not the root gets a dialog to retry it or pair another computer,
     * and serverUrl is left unchanged. Otherwise the app resets to the root, removes the stored
     * URL, clears cache and history and reloads. The normalized root is never invalid, so that
     * reload does not come back here.
     */
    public final void resolveServerChoice() {
        final String rawUrl = prefs.getString("server_url", null);
        final String url = normalizeServerUrl(rawUrl);
        if (url != null && !isConnectHome(url)) {
            new AlertDialog.Builder(this)
                .setTitle("电脑连接")
                .setMessage("已保留这台电脑的配对。电脑离线时可等待自动恢复，无需重新扫码。")
                .setPositiveButton("重试已有连接", new UpdateDialogClickListener(this, url, 0))
                .setNeutralButton("连接另一台电脑", new DialogClickListener(this, 1))
                .setNegativeButton("取消", null)
                .show();
            return;
        }
        serverUrl = normalizeServerUrl("https://relay.example");
        prefs.edit().remove("server_url").putInt("team_connection_migration", 6).apply();
        webView.stopLoading();
        webView.clearCache(true);
        webView.clearHistory();
        loadServerPage();
    }

    /**
     * Records the failed load, cancels the load timeout and reuses the panel with the offline
     * texts. The resource message is then replaced by the fixed reconnecting text further down.
     */
    public final void showOfflineScreen() {
        reportPageLoad("network", false);
        reconnecting = false;
        mainHandler.removeCallbacks(loadTimeoutTask);
        if (isInvalidServer(serverUrl)) {
            showNoServerScreen();
            return;
        }
        progressBar.setVisibility(View.GONE);
        // findViewWithTag returns null if a tag set in onCreate changes, and the setText calls
        // below would then throw.
        final TextView title = connectionPanel.findViewWithTag("connection-title");
        final TextView message = connectionPanel.findViewWithTag("connection-message");
        final Button retry = connectionPanel.findViewWithTag("retry-button");
        final Button change = connectionPanel.findViewWithTag("change-button");
        title.setText(R.string.connection_title);
        message.setText(R.string.connection_message);
        retry.setText(R.string.retry);
        retry.setOnClickListener(new MainClickListener(this, 2));
        change.setVisibility(View.VISIBLE);
        ((TextView) connectionPanel.findViewWithTag("current-server")).setText(serverUrl);
        connectionPanel.setVisibility(View.VISIBLE);
        offlineShown = true;
        message.setText("电脑暂时离线或网络不可用，已保留配对，正在自动重连…");
        mainHandler.removeCallbacks(reconnectTask);
        // A reconnect is queued 10 seconds later only in the foreground; onResume posts one on
        // return if this screen is still up.
        if (isForeground) {
            mainHandler.postDelayed(reconnectTask, 10000L);
        }
    }

    /**
     * The retry button becomes the pair-another button and change-server is hidden. offlineShown
     * is not set here, so onResume schedules no reconnects for this screen.
     */
    public final void showNoServerScreen() {
        progressBar.setVisibility(View.GONE);
        webView.stopLoading();
        final TextView title = connectionPanel.findViewWithTag("connection-title");
        final TextView message = connectionPanel.findViewWithTag("connection-message");
        final Button retry = connectionPanel.findViewWithTag("retry-button");
        final Button change = connectionPanel.findViewWithTag("change-button");
        final TextView currentServer = connectionPanel.findViewWithTag("current-server");
        title.setText(R.string.connection_not_configured_title);
        message.setText(R.string.connection_not_configured_message);
        retry.setText(R.string.pair_another_computer);
        retry.setOnClickListener(new MainClickListener(this, 1));
        change.setVisibility(View.GONE);
        currentServer.setText(R.string.no_paired_computer);
        connectionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Reports at most once per page start, because loadReported latches and a zero pageStartedAt
     * means there is nothing to time. elapsedRealtime keeps counting through deep sleep and
     * ignores wall-clock changes. Appends are serialized on the AppUtils class lock.
     */
    public final void reportPageLoad(String source, boolean success) {
        if (loadReported || pageStartedAt == 0) return;
        loadReported = true;
        final SharedPreferences preferences = prefs;
        final String url = serverUrl;
        final long elapsed = SystemClock.elapsedRealtime() - pageStartedAt;
        synchronized (AppUtils.class) {
            AppUtils.appendMetricEvent(this, preferences, url, "document", "document", success, elapsed, source, 0, null);
        }
    }

    /**
     * Primary buttons get light text on the dark panel color; secondary buttons get dark text on
     * white. Both have a 48dp minimum height.
     */
    public final Button createButton(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(15);
        button.setMinHeight(dp(48));
        button.setAllCaps(false);
        if (primary) {
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundColor(0xFF123C33);
        } else {
            button.setTextColor(0xFF19322F);
            button.setBackgroundColor(0xFFFFFFFF);
        }
        return button;
    }

    /**
     * Falls back to a generic check-network text when the exception has no message or only
     * whitespace.
     */
    public static String errorMessage(Exception error) {
        final String value = error.getMessage();
        return value == null || value.trim().isEmpty() ? "请检查网络后重试" : value;
    }

    public final void checkForUpdate(final boolean background) {
        if (updateChecking) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (background) {
            // Background checks are throttled to one per 5 minutes (300000 ms of elapsed realtime).
            // Any check is skipped while another is still running.
            if (lastUpdateCheck > 0 && now - lastUpdateCheck < 5 * 60_000) {
                return;
            }
            // Only background checks move the throttle clock, so a manual check neither waits for
            // it nor resets it. The first background check always runs because lastUpdateCheck
            // starts at 0.
            lastUpdateCheck = now;
        }
        // Set before the worker thread starts, so a call arriving meanwhile returns at the top.
        updateChecking = true;
        if (!background) {
            showUpdateStatus("正在检查…", null);
        }
        new Thread(new UpdateCheckTask(this, background, 0)).start();
    }

    public final void startUpdateDownload(String url, String file, String sha256, String version) {
        // Without permission to install packages, the download details are parked under the
        // update_deferred_* keys and the settings dialog is shown; onResume restarts the download
        // once permission is granted.
        if (!getPackageManager().canRequestPackageInstalls()) {
            prefs.edit()
                    .putString("update_deferred_url", url)
                    .putString("update_deferred_file", file)
                    .putString("update_deferred_sha256", sha256)
                    .putString("update_deferred_version", version)
                    .apply();
            showInstallPermissionDialog();
            return;
        }
        clearDeferredUpdate();
        try {
            // The package is saved in the app's external-files Downloads folder under the given
            // name. The title carries the version so onCreate can recover it.
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Agent 随行 ".concat(version))
                    .setDescription("正在下载并校验更新包")
                    .setMimeType("application/vnd.android.package-archive")
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, file);
            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Id, checksum and version are kept in fields and in preferences together, so polling
            // and a recreated activity agree on which download to verify.
            updateSha256 = sha256;
            updateVersion = version;
            downloadId = manager.enqueue(request);
            updateBusy = false;
            prefs.edit()
                    .putLong("update_download_id", downloadId)
                    .putString("update_sha256", updateSha256)
                    .putString("update_version", updateVersion)
                    .apply();
            mainHandler.removeCallbacks(downloadPollTask);
            mainHandler.post(downloadPollTask);
            showUpdateStatus("正在下载 v".concat(version), "更新包正在下载，完成后会自动打开安装确认");
        } catch (Exception error) {
            showUpdateStatus("更新下载失败", "更新下载失败：".concat(errorMessage(error)));
        }
    }

    public final void showInstallPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("需要安装权限")
                .setMessage("请在下一页允许“Agent 随行”安装未知应用。允许后返回本应用，更新会自动继续下载。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("前往设置", new DialogClickListener(this, 0))
                .show();
    }

    /**
     * Synchronized on the activity and guarded by updateBusy, so concurrent callers start only one
     * verification thread. A negative id or an empty checksum is ignored, and polling stops while
     * verification runs.
     */
    public static void verifyDownload(MainActivity activity, long id, String sha256) {
        synchronized (activity) {
            if (activity.updateBusy || id < 0 || sha256 == null || sha256.isEmpty()) return;
            activity.updateBusy = true;
            activity.mainHandler.removeCallbacks(activity.downloadPollTask);
            new Thread(new DownloadVerifyTask(activity, id, sha256)).start();
        }
    }

    /**
     * Can be called from a worker thread: availability is computed here and the UI change is
     * posted with runOnUiThread. The x.y.z regex runs first, so compareVersion never sees a
     * malformed string.
     */
    public final void showUpdateStatus(String bannerText, String dialogMessage) {
        final String availableVersion = prefs.getString("update_available_version", "");
        final boolean available = availableVersion.matches("\\d+\\.\\d+\\.\\d+") && compareVersion(availableVersion) > 0;
        runOnUiThread(new UpdateEventRunnable(this, bannerText, dialogMessage, available));
    }

    /**
     * Returns early if the banner has not been built yet. The text is set even while hidden, and
     * the banner shows only for a stored x.y.z version newer than 1.2.129: 1.2.130 shows it, while
     * 1.2.129 or an empty value hides it.
     */
    public final void refreshUpdateBanner() {
        if (updateBanner == null) return;
        final String version = prefs.getString("update_available_version", "");
        final boolean available = version.matches("\\d+\\.\\d+\\.\\d+") && compareVersion(version) > 0;
        updateBanner.setText("●  发现新版本 v" + version + "  ·  点击更新 ›");
        updateBanner.setContentDescription("发现新版本 " + version + "，点击更新");
        updateBanner.setVisibility(available ? View.VISIBLE : View.GONE);
        updateContentTopMargin();
    }

    /**
     * Moves the WebView, panel and progress bar below a visible banner by its height plus 8dp.
     * Before the banner is laid out, getHeight is 0, so only the 8dp applies until a later call.
     * Unchanged margins are skipped to avoid needless layout requests.
     */
    public final void updateContentTopMargin() {
        final int topMargin = updateBanner.getVisibility() == View.VISIBLE ? updateBanner.getHeight() + dp(8) : 0;
        final View[] views = new View[]{webView, connectionPanel, progressBar};
        for (View view : views) {
            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (params.topMargin == topMargin) continue;
            params.topMargin = topMargin;
            view.setLayoutParams(params);
        }
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, dp(3) at density 2.75 is
     * round(8.25) = 8.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Starts the task alert service only for a paired device URL. It needs notification permission
     * on API 33+, and the unpaired root or a serverUrl that does not normalize is skipped. A
     * RuntimeException from startForegroundService, such as a background-start restriction, is
     * stored as last_error in the task alert preferences.
     */
    public final void startTaskAlerts() {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        final String url = normalizeServerUrl(serverUrl);
        if (url == null || isConnectHome(url)) return;
        final Intent intent = new Intent(this, TaskAlertService.class).putExtra("server_url", url);
        try {
            startForegroundService(intent);
        } catch (RuntimeException error) {
            getSharedPreferences("agent_mobile_task_alerts", Context.MODE_PRIVATE)
                .edit()
                .putString("last_error", "系统限制了后台提醒，请检查后台运行设置")
                .apply();
        }
    }

    /**
     * Where the permission is not needed or already granted, alerts start directly. Otherwise the
     * system is asked at most once while the preference flag is kept, so a denial is never asked
     * again.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33
            || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            startTaskAlerts();
            return;
        }
        final SharedPreferences local = prefs;
        if (local.getBoolean("task_notification_permission_requested", false)) return;
        local.edit().putBoolean("task_notification_permission_requested", true).apply();
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 5175);
    }

    /**
     * Created on first use and kept for the life of the activity; onDestroy marks it destroyed.
     */
    public static MediaPicker getMediaPicker(MainActivity activity) {
        if (activity.mediaPicker == null) {
            activity.mediaPicker = new MediaPicker(activity, new WebEventBridge(activity));
        }
        return activity.mediaPicker;
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Picker request codes are handled first and return; only then are the task-alert and QR
        // camera codes checked.
        final MediaPicker picker = mediaPicker;
        if (picker != null) {
            if (requestCode == 5181) {
                final String requestId = picker.pendingPermissionRequestId;
                picker.pendingPermissionRequestId = null;
                if (requestId != null) {
                    // The media query runs on the picker's executor, tagged with the current
                    // epoch.
                    final int generation = picker.requestEpoch;
                    picker.executor.execute(new MediaQueryTask(picker, requestId, generation, 0));
                }
                return;
            }
            if (requestCode == MediaPicker.REQUEST_CAMERA_PERMISSION) {
                final String requestId = picker.permissionRequestId;
                picker.permissionRequestId = null;
                // A camera result is used only if no newer picker request began since the
                // permission was asked, meaning the saved epoch still equals requestEpoch. A
                // denial replies with an empty list and a message.
                if (requestId != null && picker.permissionRequestEpoch == picker.requestEpoch) {
                    if (picker.hasPermission(Manifest.permission.CAMERA)) {
                        picker.startPick(requestId, "camera");
                    } else {
                        picker.deliverResult(requestId, new JSONArray(), "相机未获授权，可使用相册或文件。");
                    }
                }
                return;
            }
        }
        if (requestCode == 5175 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startTaskAlerts();
        // Marks the camera as asked, so sendCameraState can report denied rather than
        // not-requested. It then opens the scanner on a grant or reports the state otherwise.
        if (requestCode == 5176) {
            prefs.edit().putBoolean("camera_permission_requested", true).apply();
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) openQrScanner();
            else sendCameraState();
        }
    }

    /**
     * Reports granted, denied (asked before) or not-requested. The script does nothing if the page
     * has not defined window.AgentMobileCameraState, and JSONObject.quote turns the state into a
     * JavaScript string literal.
     */
    public final void sendCameraState() {
        if (webView == null) return;
        final String state = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                ? "granted"
                : prefs.getBoolean("camera_permission_requested", false) ? "denied" : "not-requested";
        webView.evaluateJavascript("window.AgentMobileCameraState && window.AgentMobileCameraState("
                + JSONObject.quote(state) + ");", null);
    }

    /**
     * Any failure to start the scanner, whether no activity, a security error or another runtime
     * error, goes to showCameraUnavailable. The scan comes back to onActivityResult under 5177.
     */
    public final void openQrScanner() {
        try {
            startActivityForResult(new Intent(this, QrScannerActivity.class), 5177);
        } catch (ActivityNotFoundException | SecurityException error) {
            showCameraUnavailable();
        } catch (RuntimeException error) {
            showCameraUnavailable();
        }
    }

    /**
     * Without camera permission the page is told the state; with permission, the failure is shown
     * as a toast asking to close apps using the camera.
     */
    public final void showCameraUnavailable() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) sendCameraState();
        else Toast.makeText(this, "扫码器未能启动，请关闭占用相机的应用后重试", Toast.LENGTH_LONG).show();
    }

    /**
     * The id is cleared only when a WebView exists, so without one it stays pending for a later
     * call. It is sent as a DOM CustomEvent whose detail.threadId is the quoted id.
     */
    public final void openPendingThread() {
        final String threadId = pendingThreadId;
        if (threadId != null) {
            final WebView view = webView;
            if (view != null) {
                pendingThreadId = null;
                view.evaluateJavascript("window.dispatchEvent(new CustomEvent('agent-mobile-open-thread',{detail:{threadId:"
                        + JSONObject.quote(threadId) + "}}));", null);
            }
        }
    }

    /**
     * Removes every update_available_* key, so refreshUpdateBanner and showUpdateStatus stop
     * seeing an available update.
     */
    public final void clearAvailableUpdate() {
        prefs.edit()
                .remove("update_available_url")
                .remove("update_available_file")
                .remove("update_available_sha256")
                .remove("update_available_version")
                .remove("update_available_first_seen_at")
                .remove("update_available_notice_count")
                .remove("update_available_last_prompt_at")
                .apply();
    }

    /**
     * Drops the parked download details, so onResume will not restart that download.
     */
    public final void clearDeferredUpdate() {
        prefs.edit()
                .remove("update_deferred_url")
                .remove("update_deferred_file")
                .remove("update_deferred_sha256")
                .remove("update_deferred_version")
                .apply();
    }

    /**
     * Forgets the tracked download in fields and preferences and stops polling; called when the
     * version is already installed or the install result is OK.
     */
    public final void resetDownloadState() {
        downloadId = -1;
        updateSha256 = null;
        updateVersion = null;
        updateBusy = false;
        mainHandler.removeCallbacks(downloadPollTask);
        prefs.edit()
                .remove("update_download_id")
                .remove("update_sha256")
                .remove("update_version")
                .apply();
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String value = "";
        final MediaPicker picker = mediaPicker;
        // 5183: picker result, 5184: camera capture result.
        if (picker != null && (requestCode == MediaPicker.REQUEST_GALLERY || requestCode == MediaPicker.REQUEST_CAMERA)) {
            // The pending id and capture URI are cleared before any check, so a result is consumed
            // once. The capture URI's temporary grants are revoked even when the result is stale
            // or cancelled.
            final String requestId = picker.pendingRequestId;
            picker.pendingRequestId = null;
            final Uri cameraUri = picker.captureUri;
            picker.captureUri = null;
            if (cameraUri != null) {
                try {
                    picker.activity.revokeUriPermission(cameraUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignored) { }
            }
            // Results whose epoch no longer matches, after onDestroy or a newer request, are
            // dropped without any reply; a cancelled result replies with an empty list.
            if (requestId != null && picker.pendingRequestEpoch == picker.requestEpoch) {
                if (resultCode != RESULT_OK) {
                    picker.deliverResult(requestId, new JSONArray(), "");
                } else {
                    // A camera result uses the capture URI. Otherwise the data URI comes first,
                    // then clip items until the set holds 10, with duplicates collapsing in
                    // insertion order. For example, data A plus clip items A, B, C gives A, B, C.
                    final LinkedHashSet<Uri> picked = new LinkedHashSet<>();
                    if (requestCode == MediaPicker.REQUEST_CAMERA && cameraUri != null) {
                        picked.add(cameraUri);
                    } else if (data != null) {
                        if (data.getData() != null) picked.add(data.getData());
                        final ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount() && picked.size() < 10; i++) {
                                picked.add(clipData.getItemAt(i).getUri());
                            }
                        }
                    }
                    // URI processing is handed to the executor with the current epoch rather than
                    // done on the main thread.
                    final int generation = picker.requestEpoch;
                    picker.executor.execute(new ResultDispatcher(picker, picked, requestId, generation));
                }
            }
            return;
        }
        if (requestCode == 5178) {
            ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultCode == RESULT_OK && results != null && !results.isEmpty()) value = results.get(0);
            return;
        }
        // pendingBytes is taken and cleared before writing, so a repeated result cannot write it
        // twice. A null stream from the resolver is treated as an IOException and shown as a save
        // failure.
        if (requestCode == 5191) {
            final SaveFileHelper helper = saveHelper;
            final Context context = helper.activity;
            final byte[] bytes = (byte[]) helper.pendingBytes;
            helper.pendingBytes = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && bytes != null) {
                try (OutputStream stream = context.getContentResolver().openOutputStream(data.getData())) {
                    if (stream == null) {
                        throw new IOException("save failed");
                    }
                    stream.write(bytes);
                    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show();
                } catch (IOException error) {
                    Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // A scanner failure flag goes to showCameraUnavailable. Otherwise non-empty scan text is
        // quoted and passed to the page's AgentMobilePairScanned if defined, and empty text shows
        // a toast.
        if (requestCode == 5177) {
            if (data != null && data.getBooleanExtra("agent_scanner_failure", false)) showCameraUnavailable();
            else {
                final String scanResult = data == null ? null : data.getStringExtra("agent_scan_result");
                if (scanResult == null || scanResult.isEmpty()) Toast.makeText(this, "未读取到二维码", Toast.LENGTH_SHORT).show();
                else webView.evaluateJavascript("window.AgentMobilePairScanned && window.AgentMobilePairScanned("
                        + JSONObject.quote(scanResult) + ")", null);
            }
            return;
        }
        // RESULT_OK from the installer clears the download state; any other result lets
        // verification run again and tells the user to retry the update.
        if (requestCode == 5174) {
            if (resultCode == RESULT_OK) {
                resetDownloadState();
            } else {
                updateBusy = false;
                showUpdateStatus("安装尚未完成", "如未看到系统安装页，请再次点击版本更新");
            }
            return;
        }
        // The file-chooser result is handled only while a WebView callback is waiting.
        if (requestCode != 5173 || filePathCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK && data != null) {
            LinkedHashSet<Uri> picked = new LinkedHashSet<>();
            Uri single = data.getData();
            if (single != null) picked.add(single);
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null) picked.add(uri);
                }
            }
            // URIs from getData, the clip data and the parser are merged in that order without
            // duplicates. An empty merge or a non-OK result sends null, which ends the chooser
            // with no files.
            Uri[] parsed = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (parsed != null) {
                for (Uri uri : parsed) if (uri != null) picked.add(uri);
            }
            if (!picked.isEmpty()) result = picked.toArray(new Uri[0]);
        }
        // The callback is cleared after use so it is answered only once and onDestroy will not
        // answer it again.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public static int compareVersion(String version) {
        final String[] left = version.split("\\.");
        final String[] right = "1.2.129".split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int leftPart = i < left.length ? Integer.parseInt(left[i]) : 0;
            int rightPart = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (leftPart != rightPart) return leftPart < rightPart ? -1 : 1;
        }
        return 0;
    }

    /**
     * The page decides: the script tries cancelling voice, closing the media panel, closing an
     * open dialog and pressing the chat back button, in that order, and returns true if one of
     * them handled it. super.onBackPressed is not called here; the boolean reaches
     * JsResultCallback asynchronously.
     */
    @Override public final void onBackPressed() {
        webView.evaluateJavascript("(function(){if(window.agentCancelVoice&&window.agentCancelVoice())return true;if(window.agentCloseMediaPanel&&window.agentCloseMediaPanel())return true;var d=document.querySelector('dialog[open]');if(d){d.close();return true;}if(document.body.classList.contains('chat-open')){var b=document.getElementById('back');if(b)b.click();return true;}return false;})()", new JsResultCallback(this));
    }

}
