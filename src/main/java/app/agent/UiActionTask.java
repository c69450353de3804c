/*
 * Carries out a web-side request on the activity, with the integer mode choosing the action and
 * the string payload supplying its data. Mode 0 parses the payload as JSON and starts, stops or
 * adjusts the speech service. Mode 1 checks a pairing URL and reloads the WebView. The remaining
 * modes pass the payload as a request id to voice input or the media picker. Media modes act only
 * while bridgeEnabled is set: picking hands a query to the picker's executor tagged with the
 * current epoch, and the permission mode records the id before asking. Voice stop and cancel work
 * on whatever session is in activity.voiceInput.
 */
package app.agent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import com.ralvilia.mobile.MainActivity;
import com.ralvilia.mobile.MessageSpeechService;

import org.json.JSONObject;

public final class UiActionTask implements Runnable {
    public final int mode;
    public final WebBridge owner;
    /**
     * Means something different in each mode: JSON for mode 0, a server URL for mode 1, a request
     * id for the voice and media modes.
     */
    public final String payload;

    public UiActionTask(WebBridge owner, String payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                Context context = owner.activity;
                try {
                    JSONObject request = new JSONObject(payload);
                    String action = request.optString("action");
                    // Any other action, including a missing one (optString gives ""), does
                    // nothing. Pause and resume pass only the rate.
                    if (action.equals("play") || action.equals("pause") || action.equals("stop") || action.equals("resume")) {
                        Intent intent = new Intent(context, MessageSpeechService.class).setAction(action);
                        if (action.equals("play")) {
                            String text = request.optString("text");
                            // A play request with text over 250000 characters starts nothing and
                            // shows no message.
                            if (text.length() <= 250000) {
                                // Defaults apply for missing fields, so
                                // {"action":"play","text":"hi"} plays at rate 1.0f from offset 0
                                // with an empty title.
                                context.startForegroundService(intent.putExtra("text", text).putExtra("title", request.optString("title")).putExtra("rate", (float) request.optDouble("rate", 1.0d)).putExtra("offset", request.optInt("offset", 0)));
                            }
                        } else if (action.equals("stop")) {
                            context.stopService(intent);
                        } else {
                            context.startService(intent.putExtra("rate", (float) request.optDouble("rate", 1.0d)));
                        }
                    }
                    break;
                } catch (Exception unused) {
                    Toast.makeText(context, "朗读暂不可用，请检查中文语音引擎", Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                MainActivity activity = owner.activity;
                // A null result from normalization is rejected the same way as a bad path. Because
                // matches needs the whole path to fit, "/d/" plus 24 hex characters passes, while
                // 23 characters or a trailing slash fails.
                String normalized = MainActivity.normalizeServerUrl(payload);
                Uri uri = normalized == null ? null : Uri.parse(normalized);
                // A pairing link must point at /d/ followed by a 24-digit hex id
                if (uri == null || uri.getPath() == null || !uri.getPath().matches("/d/[a-fA-F0-9]{24}")) {
                    Toast.makeText(activity, "配对结果无效，请在电脑上生成新码后重试", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    String pageUrl = normalized;
                    // Only for that one relay host is a fixed start page appended; every other
                    // host loads the normalized URL as it is.
                    if (normalized != null && normalized.matches("https://relay\\.example/d/[a-fA-F0-9]{24}")) {
                        pageUrl = normalized + "/fusion/app-start-20261024.html";
                    }
                    // Nothing reloads when this page is already pending and either a reconnect is
                    // under way or the WebView already shows it. A different pendingUrl always
                    // reloads.
                    if (!pageUrl.equals(activity.pendingUrl) || (!activity.reconnecting && !pageUrl.equals(activity.webView.getUrl()))) {
                        // The computer is saved first; if saving fails, pendingUrl and the WebView
                        // stay as they were.
                        if (!owner.rememberPairedComputer(normalized)) {
                            Toast.makeText(activity, "配对结果保存失败，请重试", Toast.LENGTH_LONG).show();
                        } else {
                            activity.pendingUrl = pageUrl;
                            activity.webView.stopLoading();
                            // Clearing the cache and history keeps the previous server's responses
                            // out of the new session and back navigation.
                            activity.webView.clearCache(true);
                            activity.webView.clearHistory();
                            activity.loadServerPage();
                        }
                    }
                }
                break;
            case 2:
                MainActivity.startVoiceInput(owner.activity, payload);
                break;
            case 3:
                // Both picking and capture run only while bridgeEnabled is set.
                if (owner.activity.bridgeEnabled) {
                    MediaPicker picker = MainActivity.getMediaPicker(owner.activity);
                    // The epoch is captured on this thread when the query is submitted, so a reset
                    // in SystemSettingsTask mode 1 afterwards leaves the query holding an older
                    // value.
                    int requestEpoch = picker.requestEpoch;
                    picker.executor.execute(new MediaQueryTask(picker, payload, requestEpoch, 0));
                }
                break;
            case 4:
                if (owner.activity.bridgeEnabled) {
                    MediaPicker picker = MainActivity.getMediaPicker(owner.activity);
                    // The id is stored on the picker before the request. SDK 34 and up asks for
                    // images plus partial selection, 33 asks for images only, and older versions
                    // ask for external storage.
                    picker.pendingPermissionRequestId = payload;
                    int sdk = Build.VERSION.SDK_INT;
                    picker.activity.requestPermissions(sdk >= 34 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} : sdk >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5181);
                }
                break;
            case 5:
                // Same as mode 2.
                MainActivity.startVoiceInput(owner.activity, payload);
                break;
            case 6:
                VoiceSession voiceSession = owner.activity.voiceInput;
                if (voiceSession != null) {
                    // Acts only for the active request and only once, because finishing is set
                    // here; stale ids and repeat stops do nothing.
                    if (payload.equals(voiceSession.activeRequestId) && !voiceSession.finishing) {
                        voiceSession.finishing = true;
                        voiceSession.sendState("recognizing", 0.0f, "");
                        Handler handler = voiceSession.handler;
                        handler.removeCallbacks(voiceSession.timeoutTask);
                        // The timeout restarts at 12 seconds from now, replacing any earlier
                        // pending run, so waiting for the final result is bounded.
                        handler.postDelayed(voiceSession.timeoutTask, 12000L);
                        try {
                            SpeechRecognizer speechRecognizer = voiceSession.recognizer;
                            if (speechRecognizer != null) {
                                speechRecognizer.stopListening();
                            }
                        } catch (Exception unused2) {
                            // If stopping throws, recognition ends at once with an empty result
                            // and a message that the draft is kept.
                            voiceSession.finishRecognition("", "语音识别未完成，原草稿已保留。");
                        }
                    }
                }
                break;
            default:
                VoiceSession current = owner.activity.voiceInput;
                if (current != null) {
                    // Any other mode cancels the request with this id; nothing happens if no
                    // session exists.
                    current.cancelRequest(payload);
                }
                break;
        }
    }
}
