/*
 * Handles a script result from the WebView. Any result other than the string "true", including
 * null, makes the WebView go back one page, or moves the task to the background when there is no
 * history.
 */
package app.agent;

import android.webkit.ValueCallback;

import com.ralvilia.mobile.MainActivity;

public final class JsResultCallback implements ValueCallback {
	public final MainActivity activity;

	public JsResultCallback(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceiveValue(Object result) {
		String value = (String)result;
		if(!"true".equals(value)) {
			if(activity.webView.canGoBack()) {
				activity.webView.goBack();
			} else {
				activity.moveTaskToBack(true);
			}
		}
	}
}
