/*
 * Checks reading text aloud: a play request through WebBridge.speechControl starts
 * MessageSpeechService, the test builds that service by hand from the started intent and reports
 * its TextToSpeech engine ready, and speechState answers with status, offset and title as JSON.
 * Utterance ids carry the service's utteranceSeq, which lets it ignore events from an earlier
 * reading. Focus loss pauses, resume continues, and stop shuts the engine down.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import app.agent.WebBridge;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * 3001 characters whose only sentence mark sits at index 1500, so splitting after it gives
     * chunks of 1501 and 1500.
     */
    static final String TEXT = "a".repeat(1500) + "。" + "b".repeat(1500);

    /** The service as the system starts it for the app's play request, its speech engine ready. */
    static MessageSpeechService play(MainActivity activity, WebBridge bridge) throws Exception {
        // The language is made available before play, and onInit is called by hand with SUCCESS,
        // which is what readies the engine here.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        bridge.speechControl(new JSONObject().put("action", "play").put("text", TEXT).put("title", "对话").put("rate", 1.5).toString());
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("play", start.getAction());
        MessageSpeechService service = Robolectric.buildService(MessageSpeechService.class, start).create().startCommand(0, 1).get();
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service;
    }

    @Test
    public void textIsReadInChunksAndReported() throws Exception {
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        MessageSpeechService service = play(activity, bridge);
        JSONObject state = new JSONObject(bridge.speechState());
        assertEquals("playing", state.getString("status"));
        assertEquals("对话", state.getString("title"));
        assertEquals(1.5f, service.speechRate, 0f);
        // One main-looper task must run before the first chunk is spoken.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The first chunk ends after the sentence mark within 2200 characters.
        assertEquals(List.of(TEXT.substring(0, 1501)), shadowOf(service.tts).getSpokenTextList());
        UtteranceProgressListener progress = shadowOf(service.tts).getUtteranceProgressListener();
        // Ids take the form utteranceSeq:chunk index; a range starting at 40 in chunk 0 sets the
        // offset to 40.
        progress.onRangeStart(service.utteranceSeq + ":0", 40, 41, 0);
        assertEquals(40, new JSONObject(bridge.speechState()).getInt("offset"));
        // A late event of an earlier reading moves nothing.
        progress.onDone((service.utteranceSeq - 1) + ":0");
        // Two tasks run so anything the stale onDone posted has had its turn before the checks.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(40, new JSONObject(bridge.speechState()).getInt("offset"));
        assertEquals(1, shadowOf(service.tts).getSpokenTextList().size());
        // The engine finishes each chunk in turn.
        for (int i = 0; i < 5; i++) Host.idle();
        assertEquals(List.of(TEXT.substring(0, 1501), TEXT.substring(1501)), shadowOf(service.tts).getSpokenTextList());
        // Once both chunks finish, status becomes stopped, offset goes back to 0 and the title
        // stays.
        assertEquals("{\"status\":\"stopped\",\"offset\":0,\"title\":\"对话\"}", bridge.speechState());
    }

    @Test
    public void lostFocusPausesUntilResumed() throws Exception {
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        MessageSpeechService service = play(activity, bridge);
        AudioManager audio = service.getSystemService(AudioManager.class);
        // A transient loss pauses reading and gives up service.focusRequest.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", new JSONObject(bridge.speechState()).getString("status"));
        assertEquals(service.focusRequest, shadowOf(audio).getLastAbandonedAudioFocusRequest());

        bridge.speechControl("{\"action\":\"resume\"}");
        // The resume intent is delivered by hand with start id 2, following play's 1.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        assertEquals("playing", new JSONObject(bridge.speechState()).getString("status"));
        for (int i = 0; i < 5; i++) Host.idle();
        assertEquals(List.of(TEXT.substring(0, 1501), TEXT.substring(1501)), shadowOf(service.tts).getSpokenTextList());
    }

    @Test
    public void stopEndsReading() throws Exception {
        MainActivity activity = Host.paired();
        WebBridge bridge = Host.bridge(activity);
        MessageSpeechService service = play(activity, bridge);
        bridge.speechControl("{\"action\":\"stop\"}");
        // Stopping goes through stopService; onDestroy is called by hand, after which status is
        // stopped and the engine is shut down.
        assertEquals(MessageSpeechService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.onDestroy();
        assertEquals("stopped", new JSONObject(bridge.speechState()).getString("status"));
        assertTrue(shadowOf(service.tts).isShutdown());
    }
}
