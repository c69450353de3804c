/*
 * Relays SpeechRecognizer callbacks for one voice request into its VoiceSession as state and
 * result events. Each callback first compares its requestId with the session's active request, so
 * a listener left over from a cancelled or finished request sends nothing. Progress callbacks send
 * listening, level, recognizing or partial states. onError and onResults end the request through
 * finishRecognition, which clears the active id so that later callbacks for it are ignored.
 */
package app.agent;

import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class VoiceListener implements RecognitionListener {
    public final VoiceSession session;
    public final String requestId;

    public VoiceListener(VoiceSession session, String requestId) {
        this.session = session;
        this.requestId = requestId;
    }

    /**
     * Returns false once the session's active id is null, because requestId is never compared
     * against itself there.
     */
    public final boolean isActiveRequest() {
        return requestId.equals(session.activeRequestId);
    }

    @Override
    public final void onReadyForSpeech(Bundle params) {
        if (isActiveRequest()) {
            session.sendState("listening", 0.0f, "");
        }
    }

    @Override
    public final void onBeginningOfSpeech() {
        if (isActiveRequest()) {
            session.sendState("listening", 0.0f, "");
        }
    }

    @Override
    public final void onRmsChanged(float rmsdB) {
        long now = SystemClock.elapsedRealtime();
        // Level updates are throttled and mapped from dB onto 0..1.
        if (isActiveRequest() && now - session.lastLevelTime >= 50L) {
            session.lastLevelTime = now;
            session.sendState("level", Math.max(0.0f, Math.min(1.0f, (rmsdB + 2.0f) / 12.0f)), "");
        }
    }

    @Override
    public final void onBufferReceived(byte[] buffer) {}

    @Override
    public final void onEndOfSpeech() {
        if (isActiveRequest()) {
            session.sendState("recognizing", 0.0f, "");
        }
    }

    @Override
    public final void onError(int error) {
        if (!isActiveRequest()) {
            return;
        }
        String message;
        // The message is chosen by kind of failure: missing permission, nothing recognised (no
        // match or speech timeout), network, or a generic fallback; the result text is always
        // empty.
        if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            message = "麦克风未获授权，请在系统设置中允许。";
        } else if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            message = "没有听清，请按住重新说一次。";
        } else if (error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            message = "语音服务连接失败，请检查网络后重试。";
        } else {
            message = "语音识别未完成，请重试或使用输入法麦克风。";
        }
        session.finishRecognition("", message);
    }

    @Override
    public final void onResults(Bundle results) {
        if (!isActiveRequest()) {
            return;
        }

        ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first candidate is used; a null or empty list gives empty text, which is
        // reported with the same not-heard message as ERROR_NO_MATCH.
        String text = (candidates == null || candidates.isEmpty()) ? "" : candidates.get(0);

        String error = text.isEmpty() ? "没有听清，请按住重新说一次。" : "";
        session.finishRecognition(text, error);
    }

    @Override
    public final void onPartialResults(Bundle partialResults) {
        if (!isActiveRequest()) {
            return;
        }

        ArrayList<String> partial = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // An empty or missing partial list sends nothing, rather than clearing the shown text.
        if (partial != null && !partial.isEmpty()) {
            String text = partial.get(0);
            session.sendState("partial", 0.0f, text);
        }
    }

    @Override
    public final void onEvent(int eventType, Bundle params) {}
}
