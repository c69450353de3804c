/*
 * Saves or shares PNG byte arrays through SaveFileHelper when posted to the UI thread, and shows a
 * long toast if either path throws.
 */
package app.agent;

import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import sharing.SaveFileHelper;

public final class ImageShareTask implements Runnable {
    public final SaveFileHelper handler; public final boolean save; public final ArrayList images;
    public ImageShareTask(SaveFileHelper handler, boolean save, ArrayList images) { this.handler = handler; this.save = save; this.images = images; }
    public final void run() {
        try {
            // true saves the images; false shares them as files.
            if (save) handler.saveImages(images);
            else handler.shareImageFiles(images);
        } catch (IOException | RuntimeException e) {
            Toast.makeText(handler.activity, "图片操作失败，请重试", Toast.LENGTH_LONG).show();
        }
    }
}
