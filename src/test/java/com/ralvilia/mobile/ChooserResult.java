package com.ralvilia.mobile;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The WebView provider's reading of a file chooser result, which Robolectric lacks (robolectric.properties). */
@Implements(WebChromeClient.FileChooserParams.class)
public class ChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode != -1 || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
