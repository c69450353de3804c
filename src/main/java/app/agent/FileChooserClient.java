/*
 * Connects the WebView's page to the phone. Page load progress drives the activity's progress bar,
 * and file inputs open a system picker whose result is later returned through the stored
 * filePathCallback. Only one chooser request is held at a time.
 */
package app.agent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int progress) {
        activity.progressBar.setProgress(progress);
        // The bar shows only during a reconnect and hides at 100, so loads outside a reconnect
        // never display it.
        activity.progressBar.setVisibility(
            (activity.reconnecting && progress < 100) ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public final boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> callback,
        FileChooserParams parameters
    ) {
        ValueCallback<Uri[]> oldCallback = activity.filePathCallback;
        if (oldCallback != null) {
            // An earlier request that is still waiting is answered with null first, which WebView
            // treats as cancelled. This keeps the page from being left hanging before the new
            // callback replaces it.
            oldCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        try {
            Intent intent = parameters.createIntent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Request code 5173 identifies this picker when the result comes back to the activity.
            activity.startActivityForResult(intent, 5173);
            return true;
        } catch (ActivityNotFoundException e) {
            // If no app handles the page's own intent, a generic open-document picker for any type
            // is tried with the same flags.
            Intent fallbackIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fallbackIntent.setType("*/*");
            fallbackIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                activity.startActivityForResult(fallbackIntent, 5173);
                return true;
            } catch (ActivityNotFoundException exception) {
                // With no picker at all, the stored callback is cleared and answered with null so
                // the page's request ends, and false is returned.
                activity.filePathCallback = null;
                callback.onReceiveValue(null);
                Toast.makeText(activity, "手机上没有可选择文件的应用", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }
}
