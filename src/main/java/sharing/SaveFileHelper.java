/*
 * Writes PNG byte arrays handed over by the page either to storage or to a share sheet. saveImages
 * sends a single image through the system create-document dialog, parking its bytes in
 * pendingBytes for request 5191, while two or more images are inserted straight into the
 * MediaStore images collection. shareImageFiles writes the images to a cache folder, turns them
 * into FileProvider URIs and passes the send intent to IntentLaunchTask kind 6, which opens the
 * chooser. error builds the JSON failure reply.
 */
package sharing;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralvilia.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import tasks.IntentLaunchTask;

/**
 * Saves and shares the PNG images that the page hands over. One image is saved through the
 * system save dialog, several go to the shared pictures collection, and shared images are sent
 * as cache files through the app's FileProvider.
 */
public final class SaveFileHelper {
    public final MainActivity activity;
    /** The image waiting for the save dialog's result (request 5191). */
    public byte[] pendingBytes;

    public SaveFileHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * JSONObject.quote adds the surrounding quotes and escapes the message, so for a"b the result
     * is {"ok":false,"error":"a\"b"}.
     */
    public static String error(String message) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}";
    }

    public final void saveImages(ArrayList<byte[]> images) throws IOException {
        // One millisecond timestamp names the whole batch, so three images become
        // agent-<millis>-1.png, -2.png and -3.png.
        String name = "agent-" + System.currentTimeMillis();
        // An empty list skips this branch and the loop, and ends with a toast reporting zero
        // images.
        if (images.size() == 1) {
            pendingBytes = images.get(0);
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TITLE, name + ".png"), 5191);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        for (int i = 0; i < images.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name + "-" + (i + 1) + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH exists only from API 29, so older versions insert without the Agent
            // subfolder.
            if (Build.VERSION.SDK_INT >= 29) values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Agent");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert or stream stops the loop with IOException; images written earlier in
            // the loop stay saved.
            if (uri == null) throw new IOException("save failed");
            try (OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) throw new IOException("save failed");
                stream.write(images.get(i));
            }
        }
        Toast.makeText(activity, "已保存 " + images.size() + " 张图片到相册", Toast.LENGTH_SHORT).show();
    }

    public final void shareImageFiles(ArrayList<byte[]> images) throws IOException {
        File directory = new File(activity.getCacheDir(), "share-images");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("share failed");
        // getUriForFile throws IllegalArgumentException when no FileProvider with this authority
        // is configured for the cache path.
        String authority = activity.getPackageName() + ".messagefiles";
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            // Names restart at image-1 on every call, so each share overwrites the files of the
            // previous one at the same index.
            File file = new File(directory, "image-" + (i + 1) + ".png");
            try (OutputStream stream = new FileOutputStream(file)) {
                stream.write(images.get(i));
            }
            uris.add(FileProvider.getUriForFile(activity, authority, file));
        }
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("image/png");
        // The clip data carries the read grant to the chosen app for every image.
        ClipData clip = ClipData.newRawUri("image", uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        intent.setClipData(clip);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // run() is called directly rather than posted, so the chooser opens on the calling thread
        // and a missing target becomes a toast there.
        new IntentLaunchTask(this, intent, 6).run();
    }
}
