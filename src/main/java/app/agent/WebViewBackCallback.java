/*
 * Handles the string result of a JavaScript evaluation during back navigation. The JSON text
 * "true" ends handling; otherwise the WebView goes back in its history, or the task moves to the
 * background when there is none.
 */
package app.agent;

import android.webkit.ValueCallback;

import com.ralvilia.mobile.MainActivity;

public final class WebViewBackCallback implements ValueCallback {
    public final MainActivity activity;

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        if ("true".equals(result)) {
            return;
        }
        if (this.activity.webView.canGoBack()) {
            this.activity.webView.goBack();
            return;
        }
        this.activity.moveTaskToBack(true);
    }

    public WebViewBackCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
