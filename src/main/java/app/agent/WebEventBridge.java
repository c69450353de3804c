package app.agent;

import android.webkit.WebView;

import com.ralvilia.mobile.MainActivity;

import org.json.JSONObject;

public final class WebEventBridge {
    public final MainActivity activity;

    public WebEventBridge(MainActivity activity) { this.activity = activity; }

    public void dispatchEvent(String name, JSONObject payload) {
        // Events reach the page only while the bridge is enabled and the WebView exists.
        if (!activity.bridgeEnabled) return;
        WebView view = activity.webView;
        if (view == null) return;
        // quote() turns the name into a JS string literal. The payload's JSON text serves as the
        // event detail object. No result callback is used.
        view.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(name)
                + ",{detail:" + payload.toString() + "}))", null);
    }
}
