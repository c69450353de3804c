/*
 * Carries media results back to the page. Kind 0 runs on the UI thread and fires a window
 * CustomEvent only when the picker is alive, the generation is current and the bridge is enabled.
 * Any other kind describes a set of picked URIs, registers up to ten as media sessions and posts a
 * kind-0 dispatcher with the "agent-mobile-media-picked" event.
 */
package app.agent;

import android.net.Uri;
import android.webkit.WebView;

import com.ralvilia.mobile.MainActivity;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Describes picked media and dispatches media results to the page as DOM events. */
public final class ResultDispatcher implements Runnable {
  public final int kind;
  public final MediaPicker owner;
  public final int generation;
  /** Event name when dispatching, request id when describing picked media. */
  public final String key;
  public final Object data;
  /**
   * Kind 0 holds a ready JSON detail and the event name to dispatch.
   */
  public ResultDispatcher(MediaPicker owner,int generation,String eventName,JSONObject data){ kind=0; this.owner=owner; this.generation=generation; this.key=eventName; this.data=data; }
  /**
   * Kind 1 holds the picked URIs in insertion order and the request id echoed back to the page.
   */
  public ResultDispatcher(MediaPicker owner, LinkedHashSet uris, String requestId, int generation) {
    kind=1; this.owner=owner; this.data=uris; this.key=requestId; this.generation=generation;
  }
  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        JSONObject detail=(JSONObject) data;
        // A result from an older page generation or a destroyed picker is silently dropped.
        if (!owner.destroyed && owner.requestEpoch==generation) {
          MainActivity activity=owner.callback.activity;
          if (activity.bridgeEnabled) {
            WebView view=activity.webView;
            // JSONObject.quote escapes the event name into a JS string literal, and the detail
            // object is embedded as a JSON literal.
            if (view!=null) view.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(key) + ",{detail:" + detail.toString() + "}))", null);
          }
        }
        return;
      }
      default: {
        LinkedHashSet<Uri> uris=(LinkedHashSet<Uri>) data; String requestId=key;
        JSONArray files=new JSONArray(); String error="";
        // At most ten files are accepted; extra URIs are ignored without an error.
        try { for (Uri uri:uris) { if(files.length()>=10) break; MediaFile media=owner.describeUri(uri);
          // An oversized file is left out and the loop continues, and the message is kept even if
          // later files pass.
          if(media.size>50L*1024*1024){ error="单个文件不能超过 50 MB。"; continue; }
          files.put(owner.registerMedia(media,false)); }
        } catch (Exception ignored) { error="部分文件读取失败，请重新选择。"; }
        JSONObject result=new JSONObject(); try { result.put("requestId",requestId); result.put("files",files); result.put("error",error); } catch (Exception ignored) {}
        owner.activity.runOnUiThread(new ResultDispatcher(owner,generation,"agent-mobile-media-picked",result));
        return;
      }
    }
  }
}
