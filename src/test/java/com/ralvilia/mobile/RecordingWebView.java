/*
 * Shadows WebView so each evaluateJavascript call is appended to scripts in order and then passed
 * on to ShadowWebView, whose own handling stays in effect.
 */
package com.ralvilia.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The test WebView keeps every script the app evaluates, not only the last (robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * CopyOnWriteArrayList lets tests read the list while scripts are still being added.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
