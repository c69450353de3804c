package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final String FILE = "Example-App-Android-1.2.130.apk";
    static final byte[] APK = "PK\u0003\u0004 the 1.2.130 package".getBytes();
    UpdateServer server;

    @Before
    public void theUpdateServerRuns() throws Exception {
        // src/test/resources/hosts routes the update host to loopback.
        server = new UpdateServer("updates.example", 443);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() {
        server.close();
    }

    static DownloadManager downloads() {
        return Host.app().getSystemService(DownloadManager.class);
    }

    /** DownloadManager fetches the enqueued file and reports it done. */
    static void download(MainActivity activity, byte[] content, int status) throws Exception {
        DownloadManager.Request request = shadowOf(downloads()).getRequest(activity.downloadId);
        shadowOf(request).setStatus(status);
        Uri file = downloads().getUriForDownloadedFile(activity.downloadId);
        if (file != null) shadowOf(Host.app().getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content));
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId));
    }

    static byte[] fetch(Uri uri) throws Exception {
        try (InputStream in = new URL(uri.toString()).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aNewerReleaseGoesFromCheckToBannerToDownloadToInstall() throws Exception {
        server.publish("1.2.130", "com.ralvilia.mobile", FILE, APK);
        MainActivity activity = Host.paired();
        // The check while shown offers the release in the banner.
        Host.await(() -> activity.updateBanner.getVisibility() == View.VISIBLE && !activity.updateChecking);
        assertEquals("1.2.130", Host.prefs().getString("update_available_version", ""));
        assertTrue(Host.event(activity, "agent-mobile-update").getBoolean("available"));

        activity.updateBanner.performClick();
        Host.await(() -> activity.downloadId >= 0);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(activity.downloadId);
        assertEquals("https://updates.example/downloads/" + FILE, shadowOf(request).getUri().toString());
        assertEquals("Agent 随行 1.2.130", shadowOf(request).getTitle().toString());

        download(activity, fetch(shadowOf(request).getUri()), DownloadManager.STATUS_SUCCESSFUL);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新包已下载", shadowOf(install).getTitle().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5174, installer.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());

        shadowOf(activity).receiveResult(installer.intent, -1, null);
        assertEquals(-1, Host.prefs().getLong("update_download_id", -1));
    }

    static JSONObject check(MainActivity activity) throws Exception {
        Host.await(() -> !activity.updateChecking);
        int before = Host.scripts(activity, "agent-mobile-update").size();
        Host.bridge(activity).checkForAppUpdate();
        Host.await(() -> Host.scripts(activity, "agent-mobile-update").size() > before && !activity.updateChecking);
        return Host.event(activity, "agent-mobile-update");
    }

    @Test
    public void aReleaseThatIsNotNewerOrFailsItsChecksIsNotOffered() throws Exception {
        server.publish("1.2.129", "com.ralvilia.mobile", "Example-App-Android-1.2.129.apk", APK);
        MainActivity activity = Host.paired();
        JSONObject latest = check(activity);
        assertEquals("已是最新版本 · 1.2.129", latest.getString("message"));
        assertFalse(latest.getBoolean("available"));

        server.publish("1.2.130", "com.example.other", FILE, APK);
        assertEquals("检查更新失败：更新包信息校验失败", check(activity).getString("toast"));
        server.publish("1.2.130", "com.ralvilia.mobile", "../evil.apk", APK);
        assertEquals("检查更新失败：更新包信息校验失败", check(activity).getString("toast"));
        assertEquals(View.GONE, activity.updateBanner.getVisibility());
        assertEquals(-1, activity.downloadId);
    }

    @Test
    public void aDownloadWhoseHashDiffersIsNotInstalled() throws Exception {
        server.publish("1.2.130", "com.ralvilia.mobile", FILE, APK);
        MainActivity activity = Host.paired();
        check(activity);
        Host.await(() -> activity.downloadId >= 0);
        download(activity, "PK tampered".getBytes(), DownloadManager.STATUS_SUCCESSFUL);
        Host.await(() -> "更新包校验失败，未安装".equals(toast(activity)));
        assertEquals(-1, activity.downloadId);
        assertEquals(-1, Host.prefs().getLong("update_download_id", -1));
    }

    static String toast(MainActivity activity) {
        try {
            JSONObject event = Host.event(activity, "agent-mobile-update");
            return event == null ? null : event.optString("toast");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        server.publish("1.2.130", "com.ralvilia.mobile", FILE, APK);
        MainActivity activity = Host.paired();
        check(activity);
        Host.await(() -> activity.downloadId >= 0);
        download(activity, new byte[0], DownloadManager.STATUS_FAILED);
        Host.await(() -> "更新下载失败：更新包下载未完成".equals(toast(activity)));
        // Back in the app, the download's state is read again and cleared.
        activity.onPause();
        activity.onResume();
        Host.await(() -> "更新包下载失败，请重新检查版本更新".equals(toast(activity)));
        assertEquals(-1, activity.downloadId);
    }

    @Test
    public void withoutInstallPermissionTheAppAsksFirstAndResumesOnReturn() throws Exception {
        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(false);
        server.publish("1.2.130", "com.ralvilia.mobile", FILE, APK);
        MainActivity activity = Host.paired();
        Host.await(() -> !activity.updateChecking);
        Host.bridge(activity).checkForAppUpdate();
        Host.await(() -> Host.prefs().contains("update_deferred_url"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要安装权限", shadowOf(ask).getTitle().toString());
        assertEquals(-1, activity.downloadId);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        shadowOf(Host.app().getPackageManager()).setCanRequestPackageInstalls(true);
        activity.onPause();
        activity.onResume();
        assertTrue(activity.downloadId >= 0);
        assertFalse(Host.prefs().contains("update_deferred_url"));
    }
}
