/*
 * Helpers that stand in for the Android host around MainActivity: they seed shared preferences,
 * start the activity under Robolectric, replay WebView page callbacks and run the paused main
 * looper. scripts and event read the page scripts captured by the RecordingWebView shadow, and
 * await polls a condition while idling the looper so background threads can post their results
 * back. All helpers act on the current test's one application instance.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** What the Android host and the WebView do around the app in these tests. */
final class Host {
    static final String DEVICE = "https://relay.example/d/0123456789abcdef01234567";
    /**
     * START_PAGE lies under DEVICE, so both share the origin and the device path prefix.
     */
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
        // Passing null skips seeding, so the activity starts with no server_url unless the test
        // stored one before.
        if (storedServerUrl != null) prefs().edit().putString("server_url", storedServerUrl).commit();
        // setup() drives create, start, resume and visible; idle() then runs what those steps
        // posted.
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
        // onPageStarted then onPageFinished with no error in between mimics a load that succeeded.
        client(activity).onPageStarted(view, url, null);
        client(activity).onPageFinished(view, url);
        idle();
    }

    /** The scripts the app has evaluated in the page that contain the text. */
    static List<String> scripts(MainActivity activity, String containing) {
        List<String> found = new ArrayList<>();
        // Shadow.extract returns the RecordingWebView shadow configured for WebView, whose scripts
        // list holds each evaluated script in order.
        for (String script : ((RecordingWebView) Shadow.extract(activity.webView)).scripts) {
            if (script.contains(containing)) found.add(script);
        }
        return found;
    }

    /** The detail of the last page event of that name, or null. */
    static JSONObject event(MainActivity activity, String name) throws JSONException {
        // Double-quoted matches are listed before single-quoted ones, so when both styles occur
        // the last single-quoted script is the one read.
        List<String> found = scripts(activity, "CustomEvent(" + JSONObject.quote(name));
        found.addAll(scripts(activity, "CustomEvent('" + name + "'"));
        if (found.isEmpty()) return null;
        String script = found.get(found.size() - 1);
        // The detail is cut from after {detail: (8 characters) up to the last })), so
        // dispatchEvent(new CustomEvent("x",{detail:{"a":1}})) gives {"a":1}.
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.lastIndexOf("}))")));
    }

    static JSONObject awaitEvent(MainActivity activity, String name) throws JSONException {
        // JSONException becomes AssertionError because a BooleanSupplier cannot throw checked
        // exceptions.
        await(() -> {
            try {
                return event(activity, name) != null;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        return event(activity, name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until work on other threads has made the condition true. */
    static void await(BooleanSupplier condition) {
        // The 20000 ms deadline uses wall-clock time, since the other threads run in real time and
        // not on the looper's virtual clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // Idling each round lets results that background threads posted to the main looper run
            // before the next check.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted while the condition was turning true.
        idle();
    }

    private Host() {
    }
}
