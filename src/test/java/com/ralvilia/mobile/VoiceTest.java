/*
 * Tests voice input from the page through the WebBridge calls startVoiceInput, beginVoiceInput,
 * finishVoiceInput and cancelVoiceInput, each keyed by a request token. The recognizer callbacks
 * are fired through Robolectric's ShadowSpeechRecognizer. Each test then checks what reached the
 * page as "agent-mobile-voice-state" and "agent-mobile-voice-result" events. Every test first
 * registers a recognition service so the app finds a recognizer to use.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import app.agent.WebBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Two distinct tokens let one request be active while another is rejected or arrives after a
     * cancel.
     */
    static final String TOKEN = "voice-0123456789abcdef01";
    static final String OTHER = "voice-fedcba9876543210ff";

    @Before
    public void aRecognitionServiceIsInstalled() {
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(Host.app().getPackageManager()).addServiceIfNotPresent(service);
        // A service answering the RecognitionService interface intent is what makes a recognizer
        // available on the device.
        shadowOf(Host.app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static Bundle heard(String text) {
        Bundle bundle = new Bundle();
        // A results bundle carrying one candidate, the form used for both partial and final
        // results.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    static ShadowSpeechRecognizer recognizer() {
        // This always returns the latest recognizer created, so a test that starts again must keep
        // the earlier one first, as done before the second start.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void aRecognitionReachesThePage() throws Exception {
        Host.grant(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.paired();
        Host.bridge(activity).startVoiceInput(TOKEN);
        // The recognizer is asked for Chinese as spoken in mainland China.
        assertEquals("zh-CN", recognizer().getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals("listening", Host.event(activity, "agent-mobile-voice-state").getString("status"));
        recognizer().triggerOnPartialResults(heard("你好"));
        JSONObject partial = Host.event(activity, "agent-mobile-voice-state");
        assertEquals("partial", partial.getString("status"));
        assertEquals("你好", partial.getString("text"));
        recognizer().triggerOnResults(heard("你好世界"));
        JSONObject result = Host.event(activity, "agent-mobile-voice-result");
        assertEquals(TOKEN, result.getString("requestId"));
        assertEquals("你好世界", result.getString("text"));
        assertEquals("", result.getString("error"));
        // After the final result, the recognizer is released.
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void releasingTheTalkButtonStopsListeningAndTimesOut() throws Exception {
        Host.grant(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.paired();
        Host.bridge(activity).beginVoiceInput(TOKEN);
        // Releasing right after pressing moves the state to "recognizing".
        Host.bridge(activity).finishVoiceInput(TOKEN);
        assertEquals("recognizing", Host.event(activity, "agent-mobile-voice-state").getString("status"));
        // Twelve seconds with no callback ends the request with the timeout error under the same
        // token.
        Host.advance(12000);
        JSONObject result = Host.event(activity, "agent-mobile-voice-result");
        assertEquals(TOKEN, result.getString("requestId"));
        assertEquals("语音识别超时，原草稿已保留。", result.getString("error"));
    }

    @Test
    public void oneRequestAtATimeAndStaleCallbacksAreIgnored() throws Exception {
        Host.grant(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        bridge.startVoiceInput(TOKEN);
        ShadowSpeechRecognizer first = recognizer();
        // The second start is refused at once under its own token, while the first keeps running.
        bridge.startVoiceInput(OTHER);
        JSONObject busy = Host.event(activity, "agent-mobile-voice-result");
        assertEquals(OTHER, busy.getString("requestId"));
        assertEquals("另一段语音正在处理，请稍后重试。", busy.getString("error"));

        bridge.cancelVoiceInput(TOKEN);
        assertEquals("已取消，原草稿保留。", Host.event(activity, "agent-mobile-voice-result").getString("error"));
        bridge.startVoiceInput(OTHER);
        // Results from the cancelled recognizer are dropped: no script carries their text.
        first.triggerOnResults(heard("旧的"));
        assertEquals(0, Host.scripts(activity, "旧的").size());
        // An error on the new recognizer is reported under the new request's token.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        JSONObject result = Host.event(activity, "agent-mobile-voice-result");
        assertEquals(OTHER, result.getString("requestId"));
        assertEquals("没有听清，请按住重新说一次。", result.getString("error"));
    }

    @Test
    public void withoutTheMicrophoneTheAppAsks() throws Exception {
        MainActivity activity = Host.paired();
        Host.bridge(activity).startVoiceInput(TOKEN);
        // Without RECORD_AUDIO, the app requests it with code 5180 and ends the request with an
        // error telling the user to try again.
        assertEquals(5180, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("请允许麦克风权限，然后重新按住说话。", Host.event(activity, "agent-mobile-voice-result").getString("error"));
    }
}
