package app.agent;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ralvilia.mobile.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts camera or document pickers for web requests and registers chosen content URIs under
 * random ids. Results are posted back as JSON events, and only one pick may be in flight at a
 * time.
 */
public final class MediaPicker {

    /**
     * The three request codes must stay distinct so that activity results and permission results
     * can be routed back here.
     */
    public static final int REQUEST_GALLERY = 5183;

    public static final int REQUEST_CAMERA = 5184;

    public static final int REQUEST_CAMERA_PERMISSION = 5182;

    public final MainActivity activity;

    public final WebEventBridge callback;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Maps a media id to its file. registerMedia caps it at 128 entries.
     */
    public final ConcurrentHashMap<String, MediaFile> sessions = new ConcurrentHashMap<>();

    /**
     * Copied into a request when it starts, and read again when a result is delivered.
     */
    public volatile int requestEpoch;

    public volatile boolean busy;

    /** Set when the activity is destroyed; results after that are dropped. */
    public volatile boolean destroyed;

    /** The page request waiting for the photo-access answer (request 5181). */
    public String pendingPermissionRequestId;

    public String activeRequestId;

    public String pendingRequestId;

    public int pendingRequestEpoch;

    public String permissionRequestId;

    public int permissionRequestEpoch;

    public Uri captureUri;

    public File captureFile;

    public MediaPicker(MainActivity activity, WebEventBridge callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final boolean hasPermission(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasReadPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            // && binds tighter than ||. So API 33 and up accepts the full image permission, while
            // the partial selected-photos grant also counts only on API 34 and up.
            return hasPermission(Manifest.permission.READ_MEDIA_IMAGES)
                    || Build.VERSION.SDK_INT >= 34
                    && hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public final void startPick(String requestId, String source) {
        // A pick or permission prompt still open rejects the new request at once with an empty
        // list. The earlier request is left untouched.
        if (pendingRequestId != null || permissionRequestId != null) {
            deliverResult(requestId, new JSONArray(), "上一次选择尚未结束，请稍后重试。");
            return;
        }
        if (source.equals("camera") && !hasPermission(Manifest.permission.CAMERA)) {
            // The pick is not started here. The request and its epoch are kept until the
            // permission result arrives.
            permissionRequestId = requestId;
            permissionRequestEpoch = requestEpoch;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        // Set before launching, so a second call made while the picker is open is rejected.
        pendingRequestId = requestId;
        pendingRequestEpoch = requestEpoch;
        try {
            if (source.equals("camera")) {
                File directory = new File(activity.getCacheDir(), "media-capture");
                // A cache directory that cannot be created throws, and the catch below reports it.
                if (!directory.exists() && !directory.mkdirs()) throw new IOException();
                captureFile = File.createTempFile("camera-", ".jpg", directory);
                // The authority must match a FileProvider declared for this package with the
                // suffix ".messagefiles".
                captureUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".messagefiles", captureFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                // Putting the URI in ClipData lets the grant flags apply to the camera app writing
                // the photo.
                intent.setClipData(ClipData.newRawUri("photo", captureUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } else {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // "album" limits the picker to images; any other non-camera source allows every
                // type.
                intent.setType(source.equals("album") ? "image/*" : "*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(intent, REQUEST_GALLERY);
            }
        } catch (Exception ignored) {
            // Clearing the pending id lets the next pick start after a launch failure.
            pendingRequestId = null;
            deliverResult(requestId, new JSONArray(), source.equals("camera") ? "无法打开相机，请检查相机权限或使用相册。" : "无法打开选择器，请检查手机是否有可用的文件应用。");
        }
    }

    public final MediaFile describeUri(Uri uri) {
        // Only content URIs are described; file and other schemes are refused.
        if (!"content".equals(uri.getScheme())) throw new IllegalArgumentException("Only content handles are accepted");
        String mimeType = activity.getContentResolver().getType(uri);
        String name = "手机文件";
        // Size stays 0 when the provider has no row or reports a null size. The name keeps its
        // default only when there is no row.
        long size = 0;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (!cursor.isNull(1)) size = cursor.getLong(1);
            }
        }
        return new MediaFile(uri, name, mimeType, size);
    }

    public final JSONObject registerMedia(MediaFile file, boolean withThumbnail) throws IOException, JSONException {
        // Full at 128 entries; nothing is evicted here.
        if (sessions.size() >= 128) throw new IOException("Media session is full");
        String id = UUID.randomUUID().toString();
        sessions.put(id, file);
        JSONObject value = new JSONObject();
        value.put("id", id);
        value.put("name", file.name == null ? "手机文件" : file.name);
        value.put("size", file.size);
        value.put("mime", file.mimeType == null ? "application/octet-stream" : file.mimeType);
        // Both URLs are relative paths keyed by the random id, not by the content URI.
        value.put("url", "/__agent_media/" + id + "/file");
        if (withThumbnail) {
            value.put("thumbnail", "/__agent_media/" + id + "/thumb");
        }
        return value;
    }

    public final void deliverResult(String requestId, JSONArray files, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("requestId", requestId);
            result.put("files", files);
            result.put("error", error);
        } catch (Exception ignored) {}
        // This is the epoch at delivery time, not the epoch saved when the request started.
        int epoch = requestEpoch;
        activity.runOnUiThread(new ResultDispatcher(this, epoch, "agent-mobile-media-picked", result));
    }
}
