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
		MainActivity a = activity;
		// Any result other than the JSON text "true" goes back in WebView history, or sends the
		// task to the background when there is none.
		if(!"true".equals(value)) {
			if(a.webView.canGoBack()) {
				a.webView.goBack();
			} else {
				a.moveTaskToBack(true);
			}
		}
	}
}
