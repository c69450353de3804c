package com.ralvilia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.agent.WebBridge;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the Android host and the WebView do around the app in these tests. */
final class Host {
    static final String DEVICE = "https://relay.example/d/0123456789abcdef01234567";
    static final String START_PAGE = DEVICE + "/fusion/app-start-20261024.html";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("agent_mobile_preferences", Context.MODE_PRIVATE);
    }

    static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static void deny(String... permissions) {
        shadowOf(app()).denyPermissions(permissions);
    }

    static MainActivity start(String storedServerUrl) {
        return start(storedServerUrl, new Intent(app(), MainActivity.class));
    }

    static MainActivity start(String storedServerUrl, Intent intent) {
        if (storedServerUrl != null) prefs().edit().putString("server_url", storedServerUrl).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** A paired computer's start page, loaded: the bridge's paired-only calls work from here. */
    static MainActivity paired() {
        MainActivity activity = start(DEVICE);
        load(activity, START_PAGE);
        return activity;
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static WebBridge bridge(MainActivity activity) {
        return (WebBridge) shadowOf(activity.webView).getJavascriptInterface("AgentMobile");
    }

    /** The WebView's callbacks for a page that loads. */
    static void load(MainActivity activity, String url) {
        WebView view = activity.webView;
        client(activity).onPageStarted(view, url, null);
        client(activity).onPageFinished(view, url);
        idle();
    }

    /** The scripts the app has evaluated in the page that contain the text. */
    static java.util.List<String> scripts(MainActivity activity, String containing) {
        java.util.List<String> found = new java.util.ArrayList<>();
        for (String script : ((RecordingWebView) org.robolectric.shadow.api.Shadow.extract(activity.webView)).scripts) {
            if (script.contains(containing)) found.add(script);
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until work on other threads has made the condition true. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private Host() {
    }
}
