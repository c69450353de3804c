/*
 * Refreshes the update banner, then dispatches an agent-mobile-update DOM event in the WebView.
 * The event detail carries message, toast (JS null when absent), available and the stored
 * update_available_version. Each string is JSON-quoted so it forms a valid JavaScript literal.
 */
package app.agent;

import com.ralvilia.mobile.MainActivity;

import org.json.JSONObject;

public final class UpdateEventRunnable implements Runnable {
	public final MainActivity activity;
	public final String message;
	public final String toast;
	public final boolean available;

	public UpdateEventRunnable(MainActivity activity, String message, String toast, boolean available) {
		this.activity = activity;
		this.message = message;
		this.toast = toast;
		this.available = available;
	}

	@Override
	public final void run() {
		activity.refreshUpdateBanner();
		activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('agent-mobile-update',{detail:{message:" + JSONObject.quote(message) + ",toast:" + (toast == null ? "null" : JSONObject.quote(toast)) + ",available:" + available + ",version:" + JSONObject.quote(activity.prefs.getString("update_available_version", "")) + "}}));", null);
	}
}
