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

/**
 * Runs one UI action for the web bridge, chosen by mode. The payload's meaning depends on the
 * mode: JSON for 0, a server URL for 1, a request id for the others. Modes 2 and 5 do the same
 * thing.
 */
public final class UiActionTask implements Runnable {
    public final int mode;
    public final WebBridge owner;
    public final String payload;

    public UiActionTask(WebBridge webBridge, String str, int i) {
        this.mode = i;
        this.owner = webBridge;
        this.payload = str;
    }

    @Override
    public final void run() {
        int i = this.mode;
        String str = this.payload;
        switch (i) {
            case 0:
                Context context = this.owner.activity;
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    String strOptString = jSONObject.optString("action");
                    // Any other action is ignored without a message.
                    if (strOptString.equals("play") || strOptString.equals("pause") || strOptString.equals("stop") || strOptString.equals("resume")) {
                        Intent intentAction = new Intent(context, (Class<?>) MessageSpeechService.class).setAction(strOptString);
                        if (strOptString.equals("play")) {
                            String strOptString2 = jSONObject.optString("text");
                            // Play text longer than 250000 characters is dropped without a
                            // message. Rate defaults to 1.0 and offset to 0.
                            if (strOptString2.length() <= 250000) {
                                context.startForegroundService(intentAction.putExtra("text", strOptString2).putExtra("title", jSONObject.optString("title")).putExtra("rate", (float) jSONObject.optDouble("rate", 1.0d)).putExtra("offset", jSONObject.optInt("offset", 0)));
                            }
                        } else if (strOptString.equals("stop")) {
                            context.stopService(intentAction);
                        } else {
                            // Pause and resume send only the rate.
                            context.startService(intentAction.putExtra("rate", (float) jSONObject.optDouble("rate", 1.0d)));
                        }
                    }
                    break;
                } catch (Exception unused) {
                    // Catches both malformed JSON and a refused service start.
                    Toast.makeText(context, "朗读暂不可用，请检查中文语音引擎", 1).show();
                }
                break;
            case 1:
                WebBridge webBridge = this.owner;
                MainActivity mainActivity = webBridge.activity;
                // A null result from normalization is treated as an invalid pairing below.
                String strNormalizeServerUrl = MainActivity.normalizeServerUrl(str);
                Uri uri = strNormalizeServerUrl == null ? null : Uri.parse(strNormalizeServerUrl);
                // A pairing link must point at /d/ followed by a 24-digit hex id
                if (uri == null || uri.getPath() == null || !uri.getPath().matches("/d/[a-fA-F0-9]{24}")) {
                    Toast.makeText(mainActivity, "配对结果无效，请在电脑上生成新码后重试", 1).show();
                    break;
                } else {
                    String pageUrl = strNormalizeServerUrl;
                    // Only relay-host links get the start page appended; other hosts load at the
                    // normalized URL. pendingUrl holds this page URL, while the bare normalized
                    // URL is what gets remembered.
                    if (strNormalizeServerUrl != null && strNormalizeServerUrl.matches("https://relay\\.example/d/[a-fA-F0-9]{24}")) {
                        pageUrl = strNormalizeServerUrl + "/fusion/app-start-20261024.html";
                    }
                    // Skips a repeat of the URL that is already pending when a reconnect is
                    // running or the WebView already shows it. This keeps a duplicate scan from
                    // reloading.
                    if (!pageUrl.equals(mainActivity.pendingUrl) || (!mainActivity.reconnecting && !pageUrl.equals(mainActivity.webView.getUrl()))) {
                        // Saves the pairing first; if that fails, pendingUrl is left unchanged and
                        // nothing reloads.
                        if (!webBridge.rememberPairedComputer(strNormalizeServerUrl)) {
                            Toast.makeText(mainActivity, "配对结果保存失败，请重试", 1).show();
                        } else {
                            mainActivity.pendingUrl = pageUrl;
                            // Stops and clears the old page, cache and history before loading, so
                            // nothing from the previous computer carries over.
                            mainActivity.webView.stopLoading();
                            mainActivity.webView.clearCache(true);
                            mainActivity.webView.clearHistory();
                            mainActivity.loadServerPage();
                        }
                    }
                }
                break;
            case 2:
                MainActivity.startVoiceInput(this.owner.activity, this.payload);
                break;
            case 3:
                WebBridge webBridge2 = this.owner;
                String str2 = this.payload;
                // Both picking and capture run only while voiceEnabled is set.
                if (webBridge2.activity.voiceEnabled) {
                    MediaPicker fileChooser2 = MainActivity.getFileChooser(webBridge2.activity);
                    // Passes the epoch seen now. SystemSettingsTask mode 1 increments it on
                    // cancel, so this work can be told apart from later requests.
                    int requestEpoch = fileChooser2.requestEpoch;
                    fileChooser2.executor.execute(new MediaQueryTask(fileChooser2, str2, requestEpoch, 0));
                }
                break;
            case 4:
                WebBridge webBridge3 = this.owner;
                String str3 = this.payload;
                if (webBridge3.activity.voiceEnabled) {
                    MediaPicker fileChooser = MainActivity.getFileChooser(webBridge3.activity);
                    // Stores the id before asking, because the answer arrives later in the
                    // permission callback under request code 5181.
                    fileChooser.pendingPermissionRequestId = str3;
                    int i3 = Build.VERSION.SDK_INT;
                    // API 34+ asks for images plus partial selection, 33 asks for images only, and
                    // older versions ask for external storage.
                    fileChooser.activity.requestPermissions(i3 >= 34 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"} : i3 >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES"} : new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5181);
                }
                break;
            case 5:
                MainActivity.startVoiceInput(this.owner.activity, str);
                break;
            case 6:
                VoiceSession voiceSession = this.owner.activity.voiceInput;
                if (voiceSession != null) {
                    String str4 = voiceSession.activeRequestId;
                    // Acts only on the active request and only once; stale or repeated ids are
                    // ignored.
                    if (str.equals(str4) && !voiceSession.started) {
                        voiceSession.started = true;
                        voiceSession.sendState("recognizing", 0.0f, "");
                        Handler handler = voiceSession.handler;
                        // Removes any pending timeout before posting, so only one 12 s timeout is
                        // ever queued.
                        handler.removeCallbacks(voiceSession.timeoutTask);
                        handler.postDelayed(voiceSession.timeoutTask, 12000L);
                        try {
                            SpeechRecognizer speechRecognizer = voiceSession.recognizer;
                            if (speechRecognizer != null) {
                                // Stopping lets the recognizer deliver its result. If that throws,
                                // recognition ends with empty text and the draft is kept.
                                speechRecognizer.stopListening();
                            }
                        } catch (Exception unused2) {
                            voiceSession.finishRecognition("", "语音识别未完成，原草稿已保留。");
                        }
                    }
                }
                break;
            default:
                // Every other mode cancels the given request id.
                VoiceSession voiceSession2 = this.owner.activity.voiceInput;
                if (voiceSession2 != null) {
                    voiceSession2.cancelRequest(str);
                }
                break;
        }
    }
}
