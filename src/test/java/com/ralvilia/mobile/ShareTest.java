/*
 * Exercises the share bridge: shareText and shareImages take a JSON string and answer {"ok":true}
 * or an object with an error text, while the test inspects the intents MainActivity starts. Text
 * goes through a chooser wrapping ACTION_SEND, aimed at the target's package when it has an
 * activity accepting plain text. Images are offered as messagefiles FileProvider streams, saved
 * through ACTION_CREATE_DOCUMENT when there is one, or inserted into MediaStore when several are
 * saved. Pictures records those inserts and backs each row with a file so the written bytes can be
 * compared.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import app.agent.WebBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Two short arrays that share their first eight bytes and differ after, so each stored or
     * shared file can be matched to its source.
     */
    static final byte[] PNG = {-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3};
    static final byte[] PNG2 = {-119, 80, 78, 71, 13, 10, 26, 10, 4, 5};

    /**
     * Builds {"save": save, "images": [...]} with each image as a base64 data URL; NO_WRAP keeps
     * each encoding on one line.
     */
    static String images(boolean save, byte[]... images) throws Exception {
        JSONArray list = new JSONArray();
        for (byte[] image : images) list.put("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP));
        return new JSONObject().put("save", save).put("images", list).toString();
    }

    /**
     * Reads through the content resolver, as the receiving app would, so a URI that is not
     * actually served fails here.
     */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = Host.app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void textGoesToAnInstalledTargetApp() throws Exception {
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        // An activity with a SEND filter for text/plain is registered for the target package;
        // CATEGORY_DEFAULT is needed because implicit startActivity resolution only matches
        // activities that declare it.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(wechat, filter);
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);

        assertEquals("{\"ok\":true}", bridge.shareText("{\"text\":\"看看这个\",\"title\":\"任务\",\"target\":\"wechat\"}"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, which carries the target package and the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals("看看这个", send.getStringExtra(Intent.EXTRA_TEXT));

        // A target with no matching activity installed gets an error.
        assertEquals("目标应用未安装或不支持文字分享，请复制链接后手动粘贴",
                new JSONObject(bridge.shareText("{\"text\":\"x\",\"target\":\"douyin\"}")).getString("error"));
        // Without a target the send intent has no package, leaving the choice to the user.
        assertEquals("{\"ok\":true}", bridge.shareText("{\"text\":\"x\"}"));
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getPackage());
    }

    @Test
    public void theTextChecks() throws Exception {
        MainActivity unpaired = Host.start(null);
        assertEquals("需要有效配对", new JSONObject(Host.bridge(unpaired).shareText("{\"text\":\"x\"}")).getString("error"));
        WebBridge bridge = Host.bridge(Host.paired());
        // 60,001 characters is refused as too long.
        char[] longText = new char[60001];
        Arrays.fill(longText, 'a');
        assertEquals("分享文字过长", new JSONObject(bridge.shareText(new JSONObject().put("text", new String(longText)).toString())).getString("error"));
        // Malformed JSON comes back as an error object rather than an exception.
        assertEquals("分享参数无效", new JSONObject(bridge.shareText("{not json")).getString("error"));
    }

    @Test
    public void imagesAreSharedAsFilesThroughTheShareSheet() throws Exception {
        MainActivity activity = Host.paired();
        assertEquals("{\"ok\":true}", Host.bridge(activity).shareImages(images(false, PNG, PNG2)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/png", send.getType());
        // Both images arrive as messagefiles content URIs in EXTRA_STREAM, readable with the bytes
        // sent, and the read grant flag lets the receiving app open them.
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.ralvilia.mobile.messagefiles", streams.get(0).getAuthority());
        assertArrayEquals(PNG, read(streams.get(0)));
        assertArrayEquals(PNG2, read(streams.get(1)));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void oneImageIsSavedThroughTheSystemSaveDialog() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).shareImages(images(true, PNG));
        ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
        // Saving one image goes through ACTION_CREATE_DOCUMENT under request code 5191, and the
        // bytes are written only after the chosen document comes back.
        assertEquals(5191, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        Uri document = Uri.parse("content://documents/document/7");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // registerOutputStream captures what the app writes to the chosen document URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(PNG, written.toByteArray());
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    /** The shared pictures collection, as MediaStore keeps it. */
    public static final class Pictures extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<>();
        /**
         * nanoTime in the folder name keeps each provider instance's files apart.
         */
        final File folder = new File(System.getProperty("java.io.tmpdir"), "pictures-" + System.nanoTime());
        @Override public boolean onCreate() { return true; }
        /**
         * Rows are numbered by insert count, so the first image becomes .../1 and the second
         * .../2.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(inserted.size()));
        }
        /**
         * Opens the file named by the URI's last segment in the caller's mode, so a write to row 2
         * lands in file 2 inside folder.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            folder.mkdirs();
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void severalImagesAreSavedToThePicturesCollection() throws Exception {
        // With two images to save, the app inserts each into MediaStore and toasts the count.
        Pictures pictures = Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        MainActivity activity = Host.paired();
        Host.bridge(activity).shareImages(images(true, PNG, PNG2));
        assertEquals("已保存 2 张图片到相册", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pictures.inserted.size());
        assertEquals("image/png", pictures.inserted.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Agent", pictures.inserted.get(1).getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // File 2 holds PNG2, the second image, since its insert returned row 2.
        assertArrayEquals(PNG2, java.nio.file.Files.readAllBytes(new File(pictures.folder, "2").toPath()));
    }

    @Test
    public void theImageChecks() throws Exception {
        MainActivity unpaired = Host.start(null);
        assertEquals("需要有效配对", new JSONObject(Host.bridge(unpaired).shareImages(images(false, PNG))).getString("error"));
        WebBridge bridge = Host.bridge(Host.paired());
        // One bad image among good ones rejects the whole request with an error.
        assertEquals("图片内容无效", new JSONObject(bridge.shareImages(images(false, PNG, "not a png".getBytes()))).getString("error"));
        // A data URL declaring image/jpeg is refused as the wrong format.
        assertEquals("图片格式无效", new JSONObject(bridge.shareImages("{\"images\":[\"data:image/jpeg;base64,AAAA\"]}")).getString("error"));
        byte[][] many = new byte[31][];
        Arrays.fill(many, PNG);
        // Thirty-one images are refused with a count error.
        assertEquals("请选择1至30张图片", new JSONObject(bridge.shareImages(images(false, many))).getString("error"));
        // Truncated JSON gives the parameter error.
        assertEquals("图片参数无效", new JSONObject(bridge.shareImages("{\"images\":")).getString("error"));
    }
}
