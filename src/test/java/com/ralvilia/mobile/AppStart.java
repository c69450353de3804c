/*
 * Boots MainActivity under Robolectric, optionally after storing a paired server URL, drains the
 * main looper, then prints the visible screen as an indented text tree followed by the URL the
 * WebView was last asked to load.
 */
package com.ralvilia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does and prints what the screen shows (README's start command).
 * -Dserver_url=... stores a paired computer first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // When the server_url system property is given, commit() writes it synchronously, so
        // MainActivity already finds a paired computer when it reads its preferences at start.
        String stored = System.getProperty("server_url");
        if (stored != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("agent_mobile_preferences", Context.MODE_PRIVATE)
                    .edit().putString("server_url", stored).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work posted during startup runs only once the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== Agent 随行 (" + activity.getPackageName() + ") ===");
        print(activity.getWindow().getDecorView(), "");
        System.out.println("WebView loads: " + shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println(indent + "[web page]");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // WebView is a ViewGroup, but its internal children are not walked; it prints as the
        // single placeholder line.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
