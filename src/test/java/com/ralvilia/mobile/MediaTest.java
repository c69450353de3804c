/*
 * Drives the media bridge end to end: a call on Host.bridge opens a system picker, camera or
 * permission prompt, the test replays the outcome with receiveResult or
 * onRequestPermissionsResult, and the app answers with an agent-mobile-media-picked or
 * agent-mobile-media-recent page event. Picked files are then fetched through the WebView client's
 * shouldInterceptRequest, so serving and release show up as status codes. Photos answers
 * MediaStore queries with two fixed rows, and the closing tests cover the page's file input and
 * downloads.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    static final String TOKEN = "request-0123456789abcdef";

    /** A document in the phone's storage, offered by a content provider. */
    static Uri document(String name, byte[] content) throws Exception {
        // Creates the documents folder before writing, then returns a messagefiles content URI;
        // getUriForFile throws if the file lies outside the paths that provider is configured to
        // share, so this cache folder must be among them.
        File file = new File(Host.app().getCacheDir(), "documents/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return FileProvider.getUriForFile(Host.app(), "com.ralvilia.mobile.messagefiles", file);
    }

    /**
     * Appends the path to Host.DEVICE, builds the request with ConnectionTest.request and returns
     * what the activity's WebView client answers, so a file URL from a picked event is checked
     * without any network.
     */
    static WebResourceResponse fetch(MainActivity activity, String path) {
        return Host.client(activity).shouldInterceptRequest(activity.webView, ConnectionTest.request(Host.DEVICE + path, false));
    }

    @Test
    public void pickedFilesAreServedToThePageUntilReleased() throws Exception {
        MainActivity activity = Host.paired();
        // The "album" kind opens the document picker for images under request code 5183.
        Host.bridge(activity).chooseMedia(TOKEN, "album");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5183, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        Uri first = document("a.png", "first image".getBytes(StandardCharsets.UTF_8));
        Uri second = document("b.png", "second".getBytes(StandardCharsets.UTF_8));
        // The result lists both files in its ClipData while setData holds only the first, as
        // multi-select pickers report them; the expected count of two shows the app reads the
        // clip.
        ClipData clip = ClipData.newRawUri("picked", first);
        clip.addItem(new ClipData.Item(second));
        Intent result = new Intent().setData(first);
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);

        JSONObject picked = Host.awaitEvent(activity, "agent-mobile-media-picked");
        assertEquals(TOKEN, picked.getString("requestId"));
        assertEquals("", picked.getString("error"));
        JSONArray files = picked.getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a.png", files.getJSONObject(0).getString("name"));
        // 11 is the UTF-8 length of "first image"; the url field that follows is a path, which
        // fetch appends to the device address.
        assertEquals(11, files.getJSONObject(0).getLong("size"));

        String url = files.getJSONObject(0).getString("url");
        WebResourceResponse served = fetch(activity, url);
        assertEquals(200, served.getStatusCode());
        try (java.io.InputStream data = served.getData()) {
            assertEquals("first image", new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(403, fetch(activity, "/__agent_media/unknown-id/file").getStatusCode());

        Host.bridge(activity).releaseMedia();
        // After releaseMedia the URL that just served 200 gets the same 403 as an id the app never
        // issued.
        assertEquals(403, fetch(activity, url).getStatusCode());
    }

    @Test
    public void aSecondPickWhileOneIsOpenIsRefused() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).chooseMedia(TOKEN, "file");
        // While the first picker is still open, a second request is answered at once, so
        // Host.event rather than awaitEvent finds it, carrying the second id and an error text.
        Host.bridge(activity).chooseMedia("second-0123456789abcdef", "file");
        JSONObject refused = Host.event(activity, "agent-mobile-media-picked");
        assertEquals("second-0123456789abcdef", refused.getString("requestId"));
        assertEquals("上一次选择尚未结束，请稍后重试。", refused.getString("error"));
    }

    @Test
    public void theCameraAsksForPermissionThenTakesAPhoto() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).chooseMedia(TOKEN, "camera");
        // Without camera permission the camera kind asks for it first under request code 5182; the
        // test grants it in the shadow before replaying a granted result.
        assertEquals(5182, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(5182, new String[]{Manifest.permission.CAMERA}, new int[]{0});

        ShadowActivity.IntentForResult capture;
        // Other activities may be started first, so the loop skips ahead to the one with request
        // code 5184.
        do capture = shadowOf(activity).getNextStartedActivityForResult(); while (capture.requestCode != 5184);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent carries the output URI the photo is written to; the result intent
        // below is null because the app reads the photo back from that URI.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera app writes the photo through the granted URI.
        try (OutputStream stream = Host.app().getContentResolver().openOutputStream(output)) {
            stream.write(new byte[1234]);
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        JSONArray files = Host.awaitEvent(activity, "agent-mobile-media-picked").getJSONArray("files");
        assertEquals(1, files.length());
        // The size is the 1234 bytes written, and the mime is image/jpeg although every byte is
        // zero, so it is not taken from the content.
        assertEquals(1234, files.getJSONObject(0).getLong("size"));
        assertEquals("image/jpeg", files.getJSONObject(0).getString("mime"));
    }

    @Test
    public void aCameraDeniedIsTold() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).chooseMedia(TOKEN, "camera");
        // A grant result of -1, PackageManager.PERMISSION_DENIED, ends the request with an error
        // event straight away.
        activity.onRequestPermissionsResult(5182, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("相机未获授权，可使用相册或文件。", Host.event(activity, "agent-mobile-media-picked").getString("error"));
    }

    @Test
    public void aFileOver50MegabytesIsSkipped() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).chooseMedia(TOKEN, "file");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The document is created empty and then grown with setLength to 50 × 1024 × 1024 + 1 =
        // 52,428,801 bytes, one byte over the limit, without writing the data.
        Uri big = document("big.bin", new byte[0]);
        try (RandomAccessFile file = new RandomAccessFile(new File(Host.app().getCacheDir(), "documents/big.bin"), "rw")) {
            file.setLength(50L * 1024 * 1024 + 1);
        }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(big));
        JSONObject picked = Host.awaitEvent(activity, "agent-mobile-media-picked");
        assertEquals(0, picked.getJSONArray("files").length());
        assertEquals("单个文件不能超过 50 MB。", picked.getString("error"));
    }

    @Test
    public void aPickResultAfterANewPageIsDropped() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).chooseMedia(TOKEN, "file");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Host.load(activity, Host.DEVICE + "/chat");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document("a.txt", new byte[3])));
        // Waiting on an empty task drains whatever the stale result queued on the picker's
        // executor, and Host.idle follows, so the null checks below do not pass merely by running
        // before that work.
        activity.mediaPicker.executor.submit(() -> { }).get();
        Host.idle();
        assertNull(Host.event(activity, "agent-mobile-media-picked"));
        assertNull(activity.mediaPicker.pendingRequestId);
    }

    /** The phone's photo collection, as MediaStore offers it. */
    public static final class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * MatrixCursor places these values by position and addRow throws unless their count
         * matches the projection, so the rows line up as id, name, size and mime only for a
         * four-column projection in that order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // new.jpg is 60 × 1024 × 1024 = 62,914,560 bytes; the test expects only the 2048-byte
            // beach.jpg to reach the page, and since openFile always throws, the listing comes
            // from the query alone.
            cursor.addRow(new Object[]{7L, "new.jpg", 60L * 1024 * 1024, "image/jpeg"});
            cursor.addRow(new Object[]{5L, "beach.jpg", 2048L, "image/jpeg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { throw new FileNotFoundException(); }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void recentPhotosNeedPhotoAccess() throws Exception {
        Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
        MainActivity activity = Host.paired();
        Host.bridge(activity).recentPhotos(TOKEN);
        JSONObject recent = Host.awaitEvent(activity, "agent-mobile-media-recent");
        // Before photo access is granted, the event reports access as "permission" with no items.
        assertEquals("permission", recent.getString("access"));
        assertEquals(0, recent.getJSONArray("items").length());

        Host.bridge(activity).requestPhotoAccess(TOKEN);
        // requestPhotoAccess asks for READ_MEDIA_IMAGES under request code 5181, and the test
        // waits until Host.scripts finds one script for "allowed" before reading the newest event.
        assertEquals(5181, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES);
        activity.onRequestPermissionsResult(5181, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        Host.await(() -> Host.scripts(activity, "\"allowed\"").size() == 1);
        JSONArray items = Host.event(activity, "agent-mobile-media-recent").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("beach.jpg", items.getJSONObject(0).getString("name"));
        assertTrue(items.getJSONObject(0).getString("thumbnail").endsWith("/thumb"));
    }

    @Test
    public void theFileInputGetsTheChosenFiles() throws Exception {
        MainActivity activity = Host.paired();
        Uri[][] received = new Uri[1][];
        boolean[] answered = {false};
        // Two choosers are opened back to back; the test expects the first callback to receive
        // null once the second opens, and only the second to get the picked files.
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        chrome.onShowFileChooser(activity.webView, value -> answered[0] = value == null, params);
        chrome.onShowFileChooser(activity.webView, value -> received[0] = value, params);
        assertTrue("the first chooser is answered", answered[0]);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5173, chooser.requestCode);
        // The result again lists both URIs in ClipData, and the callback gets them in clip order
        // with b second, after which filePathCallback is cleared.
        Uri a = Uri.parse("content://documents/a"), b = Uri.parse("content://documents/b");
        ClipData clip = ClipData.newRawUri("picked", a);
        clip.addItem(new ClipData.Item(b));
        Intent result = new Intent().setData(a);
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        assertEquals(2, received[0].length);
        assertEquals(b, received[0][1]);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void sameOriginDownloadsGoToDownloadManagerWithTheCookies() {
        MainActivity activity = Host.paired();
        // The cookie is set for the device origin so the same-origin download can carry it as a
        // Cookie header.
        CookieManager.getInstance().setCookie(Host.DEVICE, "sid=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(Host.DEVICE + "/files/report", "UA",
                "attachment; filename=\"re:port.txt\"", "text/plain", 10);
        DownloadManager manager = Host.app().getSystemService(DownloadManager.class);
        ShadowDownloadManager downloads = shadowOf(manager);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0) != null ? downloads.getRequest(0) : downloads.getRequest(1);
        // The colon in the Content-Disposition filename re:port.txt is replaced, giving
        // re_port.txt as the request title.
        assertEquals("re_port.txt", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));

        // A download from another origin skips DownloadManager, leaving its count at 1, and is
        // handed to an activity with the URL as data.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://files.example/x.zip", "UA", null, null, 1);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("https://files.example/x.zip", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
