/*
 * Plays long text aloud as a started foreground service, driven by intents with the actions
 * "play", "pause", "resume" and "stop". A play request loads the text, clamps the rate and start
 * offset, takes audio focus, posts a notification and speaks one chunk with speakNextChunk. The
 * public static fields expose playback state, offset and title to other components. Each play or
 * pause bumps utteranceSeq, so utterance ids issued before it differ from later ones.
 */
package com.ralvilia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.agent.AudioFocusListener;
import app.agent.TtsInitListener;

public final class MessageSpeechService extends Service {
  /**
   * Volatile so that other threads see updates made on the main thread; onDestroy keeps the value
   * "error" rather than overwriting it.
   */
  public static volatile String playbackState = "stopped";
  public static volatile int readOffset = 0;
  public static volatile String currentTitle = "对话朗读";
  private static final int NOTIFICATION_ID = 723;
  /**
   * A chunk is at most 2200 characters, and the search for a sentence break never shortens it to
   * 1200 characters or fewer.
   */
  private static final int CHUNK_CHARS = 2200, MIN_SPLIT = 1200;
  public TextToSpeech tts;
  public String text = "", title = "对话朗读";
  public float speechRate = 1;
  public int utteranceSeq = 0, chunkEnd = 0;
  public boolean ttsReady;
  public AudioManager audioManager;
  public AudioFocusRequest focusRequest;
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override public final IBinder onBind(Intent i) { return null; }

  @Override public final void onCreate() {
    super.onCreate();
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(attrs).setOnAudioFocusChangeListener(new AudioFocusListener(this)).build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
      new NotificationChannel("message_speech", "对话朗读", NotificationManager.IMPORTANCE_LOW));
    // Speech can only start once ttsReady is true; onStartCommand calls speakNextChunk only in
    // that case, and nothing else here sets the flag.
    tts = new TextToSpeech(this, new TtsInitListener(this));
  }

  /**
   * Both "stop" and "pause" return early, while "play" and "resume" go on to request focus and
   * speak. Any other non-null action does the same without changing text or rate. Every path
   * returns START_NOT_STICKY.
   */
  @Override public final int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return START_NOT_STICKY;
    String action = intent.getAction();
    if ("stop".equals(action)) { playbackState = "stopped"; readOffset = 0; stopSelf(); return START_NOT_STICKY; }
    if ("pause".equals(action)) { pausePlayback(); return START_NOT_STICKY; }
    if ("play".equals(action)) {
      utteranceSeq++;
      if (tts != null) tts.stop();
      text = intent.getStringExtra("text");
      // Missing or oversized text (over 250,000 characters) ends the service with state "error",
      // which onDestroy then keeps.
      if (text == null || text.length() > 250_000) { playbackState = "error"; stopSelf(); return START_NOT_STICKY; }
      title = intent.getStringExtra("title");
      if (title == null) title = "对话朗读";
      currentTitle = title;
      // Rate is clamped to the range 0.75 to 2: a requested 3.0 becomes 2.0 and 0.5 becomes 0.75.
      speechRate = Math.max(0.75f, Math.min(2f, intent.getFloatExtra("rate", 1f)));
      // An offset past the end is clamped to text.length(), so speakNextChunk then finds nothing
      // left and stops the service.
      readOffset = Math.max(0, Math.min(text.length(), intent.getIntExtra("offset", 0)));
    }
    if ("resume".equals(action)) speechRate = Math.max(0.75f, Math.min(2f, intent.getFloatExtra("rate", speechRate)));
    // Without focus, the state becomes "paused" and no notification or speech is started.
    if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      playbackState = "paused"; return START_NOT_STICKY;
    }
    playbackState = "playing";
    startForeground(NOTIFICATION_ID, buildNotification());
    if (ttsReady) speakNextChunk();
    return START_NOT_STICKY;
  }

  @Override public final void onDestroy() {
    if (!"error".equals(playbackState)) { playbackState = "stopped"; readOffset = 0; }
    if (tts != null) { tts.stop(); tts.shutdown(); }
    if (audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  public final Notification buildNotification() {
    Intent openIntent = new Intent(this, MainActivity.class);
    // Each PendingIntent uses its own request code (720, 721, 722), so the three intents stay
    // distinct, and FLAG_UPDATE_CURRENT refreshes an existing one in place.
    PendingIntent openPi = PendingIntent.getActivity(this, 720, openIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // While playing, the button sends "pause"; in any other state it sends "resume", which
    // restarts playback through onStartCommand.
    String actionName = "playing".equals(playbackState) ? "pause" : "resume";
    PendingIntent actionPi = PendingIntent.getService(this, 721, new Intent(this, MessageSpeechService.class).setAction(actionName), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stopPi = PendingIntent.getService(this, 722, new Intent(this, MessageSpeechService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "message_speech").setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle(title).setContentText("playing".equals(playbackState) ? "正在朗读" : "朗读已暂停")
      .setContentIntent(openPi).setOngoing(true)
      .addAction(new Notification.Action.Builder(null, "pause".equals(actionName) ? "暂停" : "继续", actionPi).build())
      .addAction(new Notification.Action.Builder(null, "停止", stopPi).build()).build();
  }

  public final void pausePlayback() {
    playbackState = "paused";
    utteranceSeq++;
    if (tts != null) tts.stop();
    // Calling startForeground again replaces the notification with its paused form, whose button
    // now offers resume.
    startForeground(NOTIFICATION_ID, buildNotification());
    audioManager.abandonAudioFocusRequest(focusRequest);
  }

  public final void speakNextChunk() {
    // Reaching the end of the text resets the offset and stops the service instead of speaking an
    // empty chunk.
    if (readOffset >= text.length()) { playbackState = "stopped"; readOffset = 0; stopSelf(); return; }
    int start = readOffset, end = Math.min(text.length(), start + CHUNK_CHARS);
    if (end < text.length()) {
      // Prefer ending the chunk right after sentence-ending punctuation or a line break.
      int boundary = end;
      // Scans back from the hard limit; for start 0 and a 5000-character text, indices 2199 down
      // to 1200 are checked, and a '。' at index 1799 gives end 1800. If none matches, end stays at
      // 2200.
      while (boundary > start + MIN_SPLIT) {
        if ("。！？\n".indexOf(text.charAt(boundary - 1)) >= 0) { end = boundary; break; }
        boundary--;
      }
    }
    // Only chunkEnd records the exclusive end of the chunk being spoken; readOffset is not changed
    // here.
    chunkEnd = end;
    tts.setSpeechRate(speechRate);
    Bundle params = new Bundle();
    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
    // The utterance id joins the sequence number and chunk start, e.g. "3:2200". QUEUE_FLUSH drops
    // anything still queued.
    if (tts.speak(text.substring(start, end), TextToSpeech.QUEUE_FLUSH, params, utteranceSeq + ":" + start) == TextToSpeech.ERROR) {
      playbackState = "error"; stopSelf();
    }
  }

}
