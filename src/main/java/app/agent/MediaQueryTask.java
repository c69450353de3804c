/*
 * Builds the reply to a recent-photos request for a MediaPicker. When read permission is held, it
 * queries MediaStore images newest first, registers each acceptable one as a media session and
 * collects the results. The JSON result is posted to the UI thread through a ResultDispatcher
 * tagged with the request's generation.
 */
package app.agent;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runnable whose {@code kind} selects the job: recent-media query, capture abort or camera error forwarding. */
public final class MediaQueryTask implements Runnable {
  public final int kind;
  /**
   * For kind 0, target is the MediaPicker, payload is the request id and arg is the generation
   * captured when the task was created.
   */
  public final Object target,payload; public final int arg;
  public MediaQueryTask(Object target,Object payload,int arg,int kind){ this.kind=kind; this.target=target; this.payload=payload; this.arg=arg; }

  @Override
  public final void run() {
    // Only kind 0 does any work; any other kind returns without effect.
    switch (kind) {
      case 0: {
        MediaPicker owner=(MediaPicker) target; String requestId=(String) payload; int generation=arg;
        JSONObject res=new JSONObject(); JSONArray items=new JSONArray();
        try { res.put("requestId", requestId); res.put("access", owner.hasReadPermission()?"allowed":"permission");
          if (owner.hasReadPermission()) {
            String[] projection={MediaStore.Images.Media._ID,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.SIZE,MediaStore.Images.Media.MIME_TYPE};
            try (Cursor cursor=owner.activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null,null,MediaStore.Images.Media.DATE_ADDED+" DESC")) {
              // The loop stops at 48 items, or as soon as requestEpoch moves past the captured
              // generation because a new page has started.
              while (cursor!=null && cursor.moveToNext() && items.length()<48 && generation==owner.requestEpoch) {
                // Images over 50 MB are skipped rather than ending the scan, so a large photo does
                // not use up one of the 48 slots.
                long size=cursor.getLong(2); if(size>50L*1024*1024) continue; Uri uri=ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,cursor.getLong(0));
                items.put(owner.registerMedia(new MediaFile(uri,cursor.getString(1),cursor.getString(3),size),true)); }
            }
          }
        } catch (Exception ignored) { try { res.put("error", "无法读取最近照片，请使用相册按钮选择。"); } catch (Exception ignoredToo) {} }
        try { res.put("items", items); } catch (Exception ignored) {} owner.activity.runOnUiThread(new ResultDispatcher(owner,generation,"agent-mobile-media-recent",res));
        return;
      }
    }
  }
}
