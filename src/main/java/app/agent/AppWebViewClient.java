/*
 * Serves the app's pages inside the WebView and links the page lifecycle to the activity's shared
 * state. Link clicks either stay in the WebView or go to an external handler. Each page start
 * resets per-page flags, invalidates earlier media work and arms a 20-second load timeout; errors
 * switch to the offline screen. Requests are answered from picked media under the __agent_media
 * path, from bundled assets, or from the network. Each page finish stops the timeout, decides
 * whether the bridge is enabled, may persist a new server URL and injects native UI hooks.
 */
package app.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvilia.mobile.MainActivity;

import imaging.ThumbnailLoader;
import tasks.DelayedTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Handles same-origin loading inside WebView and opens other http(s) links externally. */
public final class AppWebViewClient extends WebViewClient {
  /**
   * Every callback reads and writes flags, handlers and views on this activity, so it acts as the
   * state shared across the page lifecycle.
   */
  public final MainActivity activity;
  public AppWebViewClient(MainActivity activity) { this.activity = activity; }
  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if (MainActivity.isSameOrigin(activity, url)) return false;
    if ("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme())) MainActivity.openExternalLink(activity, url);
    return true;
  }
  @Override
  public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
    if (activity.voiceInput != null) activity.voiceInput.cancelRequest(null);
    // Bumping requestEpoch makes queued media results for the old page fail their generation check
    // in ResultDispatcher. Clearing sessions makes old __agent_media ids answer 403.
    if (activity.mediaPicker != null) { MediaPicker picker = activity.mediaPicker; picker.requestEpoch++; picker.sessions.clear(); picker.pendingPermissionRequestId = null; }
    activity.pageStartedAt = android.os.SystemClock.elapsedRealtime();
    activity.loadReported = false;
    activity.bridgeEnabled = false;
    activity.offlineShown = false;
    // Removing the timeout before posting it again keeps only one pending timeout when pages start
    // back to back.
    activity.reconnecting = true; activity.mainHandler.removeCallbacks(activity.loadTimeoutTask);
    activity.mainHandler.postDelayed(activity.loadTimeoutTask, 20000);
    activity.progressBar.setVisibility(View.VISIBLE); activity.connectionPanel.setVisibility(View.GONE);
  }

  @Override
  public final void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) { if (request.isForMainFrame()) { activity.showOfflineScreen(); } }
  @Override
  public final void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse response) { if (request.isForMainFrame() && response.getStatusCode() >= 400) { activity.reportPageLoad("http", false); activity.showOfflineScreen(); } }
  @Override
  public final void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) { handler.cancel(); activity.reportPageLoad("ssl", false); activity.showOfflineScreen(); }
  @Override
  public final void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
    // returnToSafety is only called on API 27 and above; on older levels the callback is left
    // untouched and only the offline screen is shown.
    if (Build.VERSION.SDK_INT >= 27) SafeBrowsingUtil.returnToSafety(callback);
    activity.showOfflineScreen();
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    if (activity.mediaPicker != null) {
      String p=request.getUrl().getPath();
      // The pattern allows an optional /d/ prefix followed by 24 hex characters, then
      // /__agent_media/<id>/file or /thumb. For example, "/__agent_media/abc/thumb" splits into
      // "", "__agent_media", "abc" and "thumb", so "abc" is the session key and "thumb" is the
      // variant.
      if (p != null && p.matches("(?:/d/[a-fA-F0-9]{24})?/__agent_media/[^/]+/(?:file|thumb)") && MainActivity.isSameOrigin(activity, request.getUrl())) {
        String media=p;
        // bridgeEnabled is set only after a page under a scoped root has finished loading, so media
        // is served then and only for GET.
        boolean ok=activity.bridgeEnabled && "GET".equals(request.getMethod());
        Map<String,String> headers=new HashMap<>(); headers.put("Cache-Control","no-store"); headers.put("X-Content-Type-Options","nosniff");
        try {
          String[] parts=media.split("/");
          MediaFile entry=(MediaFile) activity.mediaPicker.sessions.get(parts[parts.length-2]);
          // A disabled bridge, a non-GET method, an unknown id, a failed thumbnail or an
          // unopenable stream all end in the catch block, which returns an empty 403 with the same
          // no-store headers.
          if (!ok || entry==null) throw new IOException();
          Uri uri=entry.uri;
          boolean isThumb=parts[parts.length-1].equals("thumb");
          Context context = activity.mediaPicker.activity;
          if(isThumb){
            // On API 29 and above the thumbnail is requested at 192x192. Older levels use the
            // MINI_KIND thumbnail looked up by the numeric id at the end of the URI; a non-numeric
            // id throws and ends in a 403.
            Bitmap image = Build.VERSION.SDK_INT>=29 ? ThumbnailLoader.loadThumbnail(context.getContentResolver(),uri,new android.util.Size(192,192)) : android.provider.MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),android.content.ContentUris.parseId(uri),android.provider.MediaStore.Images.Thumbnails.MINI_KIND,null);
            if(image==null) throw new IOException(); ByteArrayOutputStream raw=new ByteArrayOutputStream();
            // The JPEG bytes are already copied into the buffer, so the bitmap can be recycled
            // before the response is built.
            image.compress(Bitmap.CompressFormat.JPEG,65,raw); image.recycle();
            return new WebResourceResponse("image/jpeg",null,200,"OK",headers,new ByteArrayInputStream(raw.toByteArray()));
          }
          InputStream in = context.getContentResolver().openInputStream(uri); if(in==null) throw new IOException();
          // The stream is wrapped so that a file past 50 MB fails mid-read, and a missing MIME
          // type falls back to application/octet-stream.
          return new WebResourceResponse(entry.mimeType==null?"application/octet-stream":entry.mimeType,null,200,"OK",headers,new SizeLimitedInputStream(in));
        } catch(Exception ignored) { return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",headers,new ByteArrayInputStream(new byte[0])); }
      }
    }
    Uri url=request.getUrl(); if(!MainActivity.isSameOrigin(activity,url)) return super.shouldInterceptRequest(view,request);
    String path=url.getPath(); String asset=null;
    // In connect-home mode only the connect page, its CSS and JS, and the icon map to assets;
    // every other path goes to the network.
    if(MainActivity.isConnectHome(activity.serverUrl)) asset=path==null?null:path.equals("")||path.equals("/")||path.equals("/connect.html")||path.equals("/connect")?"connect.html":path.equals("/connect.css")?"connect.css":path.equals("/connect.js")?"connect.js":path.equals("/icon.svg")?"icon.svg":null;
    else { // Strip an optional scoped /d/<id> prefix before mapping the path to a bundled asset.
      // The lookahead strips the prefix only when it is followed by "/" or the end of the path.
      // For example, "/d/<24 hex>/app.js" becomes "/app.js", while "/d/<24 hex>" becomes "" and
      // maps to no asset.
      path=path==null?null:path.replaceFirst("^/d/[a-fA-F0-9]{24}(?=/|$)","");
      // The root and /fusion paths map to null, so they load from the server. Each listed file
      // maps to a bundled asset, and one versioned CSS path is served from a differently named
      // asset.
      asset=path==null||path.isEmpty()||path.equals("/")||path.equals("/fusion")||path.equals("/fusion/")?null:path.equals("/index.html")?"fusion/index.html":path.equals("/fusion/fusion.css")?"fusion/fusion.css":path.equals("/fusion/new-task-live-20261023.css")?"fusion/new-task.css":path.equals("/fusion/fusion.js")?"fusion/fusion.js":path.equals("/fusion/offline-cache.js")?"fusion/offline-cache.js":path.equals("/fusion/app-start-20261024.html")?"fusion/app-start-20261024.html":path.equals("/fusion/home-startup-20261024.css")?"fusion/home-startup-20261024.css":path.equals("/fusion/home-startup-20261024.js")?"fusion/home-startup-20261024.js":path.equals("/style.css")?"style.css":(path.equals("/app.js")?"app.js":(path.equals("/upload-client.js")?"upload-client.js":(path.equals("/route.js")?"route.js":(path.equals("/message-media.js")?"message-media.js":(path.equals("/ui-theme-live-20261023.js")?"ui-theme-live-20261023.js":(path.equals("/qrcode.js")?"qrcode.js":(path.equals("/thread-link.js")?"thread-link.js":(path.equals("/create-recovery.js")?"create-recovery.js":(path.equals("/manifest.webmanifest")?"manifest.webmanifest":(path.equals("/fusion-brand.svg")?"fusion-brand.svg":(path.equals("/icon.svg")?"icon.svg":(path.equals("/icon-192.png")?"icon-192.png":(path.equals("/icon-512.png")?"icon-512.png":null)))))))))))));
    }
    if(asset==null) return super.shouldInterceptRequest(view,request);
    boolean html=asset.endsWith(".html"), isCss=asset.endsWith(".css"), js=asset.endsWith(".js"), isSvg=asset.endsWith(".svg"), icon=asset.endsWith(".png");
    // The MIME type comes from the asset extension, and only manifest.webmanifest reaches the
    // final manifest+json branch.
    String mime=html?"text/html":isCss?"text/css":js?"text/javascript":isSvg?"image/svg+xml":icon?"image/png":"application/manifest+json";
    try { Map<String,String> headers=new HashMap<>(); headers.put("Content-Security-Policy","default-src 'self'; script-src 'self'; style-src 'self'; img-src 'self' data: blob: https:; connect-src 'self'; media-src 'self'; frame-src 'self'; object-src 'none'; base-uri 'none'; frame-ancestors 'none'; form-action 'self'");
      headers.put("X-Content-Type-Options","nosniff"); if(html) headers.put("X-Frame-Options","DENY");
      // Image assets get a null charset while text assets get UTF-8. If the asset cannot be
      // opened, the request falls back to the network.
      return new WebResourceResponse(mime,mime.startsWith("image/")?null:"UTF-8",200,"OK",headers,activity.getAssets().open(asset)); }
    catch(IOException ignored){ return super.shouldInterceptRequest(view,request); }
  }
  @Override
  public final void onPageFinished(WebView view, String url) {
    // Cookies are flushed on every finish, even when the offline screen makes the rest of the
    // method return early.
    CookieManager.getInstance().flush();
    // Once the offline screen is shown, leave it in place.
    if (activity.offlineShown) return;
    activity.reconnecting = false; activity.mainHandler.removeCallbacks(activity.loadTimeoutTask);
    Uri loaded = Uri.parse(url); Uri origin = Uri.parse(activity.serverUrl);
    // The bridge is enabled only when the stored server path is exactly /d/ followed by 24 hex
    // characters and the same-origin page lies below it plus "/". For example, server ".../d/X"
    // with page ".../d/X/index.html" gives true, but a page at ".../d/X" itself gives false.
    activity.bridgeEnabled = MainActivity.isSameOrigin(activity, loaded) && origin.getPath() != null && origin.getPath().matches("/d/[a-fA-F0-9]{24}") && loaded.getPath() != null && loaded.getPath().startsWith(origin.getPath()+"/");
    if (!MainActivity.isSameOrigin(activity, loaded)) return;
    activity.reportPageLoad(null, true);
    // Remember the server URL only when the page sits exactly at a scoped root path.
    if (loaded.getPath()!=null && loaded.getPath().matches("\\/d\\/[a-fA-F0-9]{24}")) {
      // The server URL is replaced and persisted only when normalizeServerUrl yields a different
      // value. The same write stores server_url and sets team_connection_migration to 6.
      String root=MainActivity.normalizeServerUrl(url); if(root!=null && !root.equals(activity.serverUrl)) { activity.serverUrl=root; activity.prefs.edit().putString("server_url", activity.serverUrl).putInt("team_connection_migration",6).apply(); }
    }
    activity.progressBar.setVisibility(View.GONE); activity.connectionPanel.setVisibility(View.GONE);
    // The script marks the body and reveals the native-settings, native-update and
    // native-connect-settings controls, wiring the settings buttons to
    // AgentMobile.openConnectionSettings. It also fills in the app version, skipping any element
    // the page lacks.
    String js="(function(){document.body.classList.add('native-app');var b=document.getElementById('native-settings');if(b){b.classList.remove('hidden');b.onclick=function(){AgentMobile.openConnectionSettings();};}var u=document.getElementById('native-update');if(u){u.classList.remove('hidden');}var c=document.getElementById('native-connect-settings');if(c){c.classList.remove('hidden');c.onclick=function(){AgentMobile.openConnectionSettings();};}var v=document.getElementById('native-version');if(v)v.textContent='Android '+AgentMobile.getAppVersion();})()";
    view.evaluateJavascript(js, null);
    // Only on the first successful load: schedule the delayed task and the update check.
    if(!activity.firstLoadDone){ activity.firstLoadDone=true; activity.mainHandler.postDelayed(new DelayedTask(7,this),1200); activity.mainHandler.removeCallbacks(activity.updateCheckTask); activity.mainHandler.postDelayed(activity.updateCheckTask,5*60*1000L); }
    activity.openPendingThread();
  }
}
