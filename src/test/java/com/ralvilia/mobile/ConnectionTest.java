/*
 * Robolectric tests of how MainActivity reacts to WebView load events, the offline panel, the
 * connection dialog, back navigation and the page's AgentMobile bridge calls. Each test starts the
 * activity through Host, calls the WebViewClient callbacks by hand and advances the main looper's
 * virtual clock to fire delayed work. Parts of the offline panel are found by view tag, and
 * outcomes are read from the shadow WebView's last loaded URL, started intents and stored
 * preferences.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.TextView;

import app.agent.WebBridge;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * A GET request with no headers, gesture or redirect; mainFrame decides whether an error on it
     * counts as the page itself failing.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the text of the offline panel's child with that tag, such as current-server for the
     * server URL shown.
     */
    static String panelText(MainActivity activity, String tag) {
        return ((TextView) activity.connectionPanel.findViewWithTag(tag)).getText().toString();
    }

    @Test
    public void aMainFrameErrorShowsTheOfflineScreenAndReconnectsEvery10Seconds() {
        MainActivity activity = Host.start(Host.DEVICE);
        Host.client(activity).onPageStarted(activity.webView, Host.START_PAGE, null);
        // A failed image on the page is no reason to go offline.
        Host.client(activity).onReceivedError(activity.webView, request(Host.DEVICE + "/a.png", false), null);
        assertEquals(View.GONE, activity.connectionPanel.getVisibility());

        // Only a main-frame error shows the panel, which names the stored server and offers the
        // change button.
        Host.client(activity).onReceivedError(activity.webView, request(Host.START_PAGE, true), null);
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());
        assertEquals(Host.DEVICE, panelText(activity, "current-server"));
        assertEquals(View.VISIBLE, activity.connectionPanel.findViewWithTag("change-button").getVisibility());

        // Loading about:blank first means the START_PAGE assertion below can only pass if the
        // reconnect reloaded the page.
        activity.webView.loadUrl("about:blank");
        // Moves the looper's clock by 10000 ms, which is enough to fire the reconnect timer.
        Host.advance(10000);
        assertEquals(Host.START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.connectionPanel.getVisibility());
    }

    @Test
    public void theLoadTimeoutShowsOfflineButNotOnceTheLoadHasEnded() throws Exception {
        MainActivity activity = Host.start(Host.DEVICE);
        // A load that finished leaves no timeout pending: 20000 ms later the panel is still
        // hidden.
        Host.load(activity, Host.START_PAGE);
        Host.advance(20000);
        assertEquals(View.GONE, activity.connectionPanel.getVisibility());

        // A load that starts and never finishes trips the timeout within 20000 ms.
        Host.client(activity).onPageStarted(activity.webView, Host.START_PAGE, null);
        Host.advance(20000);
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());
        // Metrics are kept per server as a JSON array under a key ending in its URL; the test
        // reads the last entry as the timeout's record.
        JSONArray metrics = new JSONArray(Host.prefs().getString("native-connection-metrics:" + Host.DEVICE, "[]"));
        JSONObject last = metrics.getJSONObject(metrics.length() - 1);
        assertEquals("timeout", last.getString("error"));
        assertFalse(last.getBoolean("ok"));
    }

    @Test
    public void sslHttpAndSafeBrowsingErrorsLeadOffline() {
        MainActivity activity = Host.start(Host.DEVICE);
        // Single-element arrays let the anonymous handlers record a call, since captured locals
        // must be effectively final.
        boolean[] cancelled = {false};
        Host.client(activity).onPageStarted(activity.webView, Host.START_PAGE, null);
        // SslErrorHandler is subclassed so cancel() is observed; the app must cancel rather than
        // proceed, and a null SslError is enough to trigger this.
        Host.client(activity).onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());

        // Each following error case begins from a completed load of the start page.
        Host.load(activity, Host.START_PAGE);
        Host.client(activity).onPageStarted(activity.webView, Host.START_PAGE, null);
        // A 502 response on the main frame leads offline just like a network error.
        Host.client(activity).onReceivedHttpError(activity.webView, request(Host.START_PAGE, true),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", Map.of(), null));
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());

        Host.load(activity, Host.START_PAGE);
        boolean[] backToSafety = {false};
        // The response records backToSafety, which the app must choose instead of proceed for a
        // main-frame hit.
        Host.client(activity).onSafeBrowsingHit(activity.webView, request(Host.START_PAGE, true), 0, new SafeBrowsingResponse() {
            @Override public void showInterstitial(boolean allowReporting) { }
            @Override public void proceed(boolean report) { }
            @Override public void backToSafety(boolean report) { backToSafety[0] = true; }
        });
        assertTrue(backToSafety[0]);
        assertEquals(View.VISIBLE, activity.connectionPanel.getVisibility());
    }

    @Test
    public void theConnectionDialogKeepsThePairingOrConnectsAnotherComputer() {
        MainActivity activity = Host.paired();
        // openConnectionSettings is the bridge call the page makes; the positive button keeps the
        // stored pairing and reloads its start page.
        Host.bridge(activity).openConnectionSettings();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        activity.webView.loadUrl("about:blank");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Host.START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());

        // The offline screen's change button opens the same dialog.
        Host.client(activity).onReceivedError(activity.webView, request(Host.START_PAGE, true), null);
        activity.connectionPanel.findViewWithTag("change-button").performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Comparing with the first dialog checks that a new dialog was built rather than the old
        // one being reused.
        assertTrue(again != dialog && again.isShowing());
        // The neutral button loads the server's origin without the device path, opens no second
        // dialog and leaves the stored server_url untouched.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("https://relay.example", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue("no second dialog", ShadowAlertDialog.getLatestAlertDialog() == again);
        assertEquals(Host.DEVICE, Host.prefs().getString("server_url", null));
    }

    @Test
    public void theRetryButtonReloadsTheServerPage() {
        MainActivity activity = Host.start(Host.DEVICE);
        Host.client(activity).onPageStarted(activity.webView, Host.START_PAGE, null);
        Host.client(activity).onReceivedError(activity.webView, request(Host.START_PAGE, true), null);
        activity.webView.loadUrl("about:blank");
        ((Button) activity.connectionPanel.findViewWithTag("retry-button")).performClick();
        assertEquals(Host.START_PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void samePageLinksStayAndWebLinksOpenOutside() {
        MainActivity activity = Host.paired();
        // false lets the WebView load the same-server path itself; true means the app took the URL
        // over.
        assertFalse(Host.client(activity).shouldOverrideUrlLoading(activity.webView, request(Host.DEVICE + "/chat", true)));
        // Any other https URL is handed to the system as ACTION_VIEW.
        assertTrue(Host.client(activity).shouldOverrideUrlLoading(activity.webView, request("https://docs.example/x", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://docs.example/x", opened.getDataString());
        // intent: URLs are consumed but launch nothing.
        assertTrue(Host.client(activity).shouldOverrideUrlLoading(activity.webView, request("intent://scan#Intent;end", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Bundled asset paths with no asset shipped go to the network.
        assertNull(Host.client(activity).shouldInterceptRequest(activity.webView, request(Host.DEVICE + "/app.js", false)));
    }

    @Test
    public void backGoesToThePageThenHistoryThenTheBackground() {
        MainActivity activity = Host.paired();
        // Back first evaluates a script containing agentCancelVoice in the page; the value passed
        // to its callback decides the next step.
        activity.onBackPressed();
        assertTrue(Host.scripts(activity, "agentCancelVoice").size() == 1);
        // "true" means the page handled back itself, so no history step is taken.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(true);
        // "false" with history available goes back exactly one step.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        // With no history left the task moves to the background rather than finishing the
        // activity.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void thePageInfoCalls() throws Exception {
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        JSONObject info = new JSONObject(bridge.getDeviceInfo());
        assertEquals("Android", info.getString("platform"));
        assertEquals("1.2.129", info.getString("appVersion"));
        // instanceId must stay the same across calls to getDeviceInfo.
        assertEquals(info.getString("instanceId"), new JSONObject(bridge.getDeviceInfo()).getString("instanceId"));
        assertEquals("1.2.129", bridge.getAppVersion());
        // getConnectionNetwork must name a network type, not unknown.
        assertFalse("unknown".equals(bridge.getConnectionNetwork()));
        // Some script mentioning native-app has been evaluated in the page after the load.
        assertTrue(Host.scripts(activity, "native-app").size() > 0);
    }

    @Test
    public void connectionMetricsArePendingUntilAcknowledged() throws Exception {
        MainActivity activity = Host.start(Host.DEVICE);
        WebBridge bridge = Host.bridge(activity);
        // The pairing root gives no paired-only access.
        assertEquals("[]", bridge.pendingConnectionMetrics());
        Host.load(activity, Host.START_PAGE);
        // A carrier of other stores no measurement selection; a recognised carrier does.
        bridge.setConnectionMeasurementContext("{\"carrier\":\"other\",\"network\":\"wifi\"}");
        assertFalse(Host.prefs().contains("native-connection-metrics:" + Host.DEVICE + ":selection"));
        bridge.setConnectionMeasurementContext("{\"carrier\":\"unicom\",\"network\":\"wifi\"}");
        assertTrue(Host.prefs().contains("native-connection-metrics:" + Host.DEVICE + ":selection"));

        // The completed start-page load yields exactly one pending metric of kind document marked
        // ok.
        JSONArray pending = new JSONArray(bridge.pendingConnectionMetrics());
        assertEquals(1, pending.length());
        JSONObject load = pending.getJSONObject(0);
        assertEquals("document", load.getString("kind"));
        assertTrue(load.getBoolean("ok"));
        // Acknowledging an unknown id leaves the pending list unchanged; acknowledging the load's
        // own id empties it.
        bridge.acknowledgeConnectionMetrics("[\"some-other-id\"]");
        assertEquals(1, new JSONArray(bridge.pendingConnectionMetrics()).length());
        bridge.acknowledgeConnectionMetrics(new JSONArray().put(load.getString("id")).toString());
        assertEquals(0, new JSONArray(bridge.pendingConnectionMetrics()).length());
    }

    @Test
    public void cameraStateAndSettingsCalls() {
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        // The state combines the camera_permission_requested flag with the granted permission:
        // neither gives not-requested, the flag alone gives denied, and a granted permission gives
        // granted.
        assertEquals("not-requested", bridge.cameraPermissionState());
        Host.prefs().edit().putBoolean("camera_permission_requested", true).commit();
        assertEquals("denied", bridge.cameraPermissionState());
        Host.grant(Manifest.permission.CAMERA);
        assertEquals("granted", bridge.cameraPermissionState());

        // Camera settings open this package's details page; task background settings open the
        // battery-optimization list.
        bridge.openCameraSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.ralvilia.mobile", settings.getDataString());
        bridge.openTaskBackgroundSettings();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void afterTheFirstPageLoadTheAppAsksOnceForNotifications() {
        MainActivity activity = Host.paired();
        // The notification request is posted with a delay after the first load (DelayedTask kind
        // 7), so 1200 ms of looper time must pass before it appears with request code 5175.
        Host.advance(1200);
        assertEquals(5175, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Host.grant(Manifest.permission.POST_NOTIFICATIONS);
        // A granted result for 5175 starts TaskAlertService with the stored server URL as its
        // server_url extra.
        activity.onRequestPermissionsResult(5175, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(TaskAlertService.class.getName(), service.getComponent().getClassName());
        assertEquals(Host.DEVICE, service.getStringExtra("server_url"));
    }
}
