/*
 * Handles downloads started by the WebView page. Links outside the current origin are opened
 * externally. Same-origin files are queued with the system DownloadManager into the public
 * Downloads folder, carrying the WebView's cookies and user agent. Any error while setting this up
 * is shown as a toast.
 */
package app.agent;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;

public final class WebDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public WebDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(
        String url,
        String userAgent,
        String contentDisposition,
        String mimeType,
        long contentLength
    ) {
        Uri uri = Uri.parse(url);
        // The test is MainActivity.isSameOrigin. Anything that fails it leaves the app through
        // openExternalLink instead of downloading.
        if (!MainActivity.isSameOrigin(activity, uri)) {
            MainActivity.openExternalLink(activity, uri);
            return;
        }
        try {
            // Characters not allowed in file names, \ / : * ? " < > |, become underscores, so
            // a:b.pdf becomes a_b.pdf.
            String guessedFileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                .replaceAll("[\\\\/:*?\"<>|]", "_");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(guessedFileName);
            request.setDescription("正在从电脑下载文件");
            if (mimeType != null && !mimeType.isEmpty()) {
                request.setMimeType(mimeType);
            }
            // Forwarding the WebView's cookies and user agent lets the download request carry the
            // same session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // Downloads may use metered mobile data but not roaming.
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // The file is saved under the cleaned name in the public Downloads directory, and its
            // notification stays after completion.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessedFileName);
            DownloadManager downloads =
                (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            downloads.enqueue(request);
            Toast.makeText(activity, "已开始下载，可在通知栏查看进度", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception from building or enqueuing the request becomes a toast with its
            // message, and nothing is queued.
            Toast.makeText(activity, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
