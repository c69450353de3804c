/*
 * Holds the state of at most one speech-recognition request (its id, recognizer and timeout
 * callback) and reports progress and outcome to the web layer as events through WebEventBridge.
 * finishRecognition is the shared end path for cancellation, listener errors and results. It
 * clears the active id first and sends a result only when a request was still active, so a second
 * finish for the same request does nothing.
 */
package app.agent;

import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.ralvilia.mobile.MainActivity;

import org.json.JSONObject;

import tasks.DelayedTask;

public final class VoiceSession {
    public final MainActivity activity;
    public final WebEventBridge bridge;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SpeechRecognizer recognizer;
    public String activeRequestId;
    public boolean finishing;
    /**
     * Written by VoiceListener to throttle level events to one per 50 ms.
     */
    public long lastLevelTime;
    public final DelayedTask timeoutTask = new DelayedTask(9, this);

    public VoiceSession(MainActivity activity, WebEventBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public final void cancelRequest(String requestId) {
        // A null requestId cancels whatever is active; an id that does not match the active
        // request is ignored.
        if (activeRequestId != null && (requestId == null || requestId.equals(activeRequestId))) {
            finishRecognition("", "已取消，原草稿保留。");
        }
    }

    public final void finishRecognition(String text, String error) {
        String requestId = activeRequestId;
        // Cleared before the recognizer is torn down, so any listener callback that runs
        // afterwards fails isActiveRequest and cannot finish the request a second time.
        activeRequestId = null;
        handler.removeCallbacks(timeoutTask);
        SpeechRecognizer activeRecognizer = recognizer;
        recognizer = null;
        if (activeRecognizer != null) {
            try {
                // Exceptions from cancel or destroy are swallowed, so the result below is still
                // sent.
                activeRecognizer.cancel();
                activeRecognizer.destroy();
            } catch (Exception ignored) {}
        }
        if (requestId != null) {
            sendResult(requestId, text, error);
        }
    }

    public final void sendResult(String requestId, String text, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("requestId", requestId);
            payload.put("text", text);
            payload.put("error", error);
            bridge.dispatchEvent("agent-mobile-voice-result", payload);
        } catch (Exception ignored) {}
    }

    public final void sendState(String status, float level, String partial) {
        try {
            JSONObject payload = new JSONObject();
            // Reads the id at send time, so state events carry whichever request is currently
            // active.
            payload.put("requestId", activeRequestId);
            payload.put("status", status);
            payload.put("level", level);
            payload.put("text", partial);
            bridge.dispatchEvent("agent-mobile-voice-state", payload);
        } catch (Exception ignored) {}
    }
}
