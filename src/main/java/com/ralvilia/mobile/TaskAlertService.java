/*
 * Runs as a foreground service that keeps a normalized server URL and drives polling by posting
 * pollRunnable on a handler, and it turns poll results into task alerts. processThreads compares
 * each thread's status with a snapshot stored in SharedPreferences and keyed by the server URL.
 * processTaskEvents acknowledges event ids in a per-server state object, and both methods call
 * showNotification, whose boolean result decides whether a change counts as delivered or is
 * retried on the next poll. postConnectionEvents uploads stored metric events in batches and
 * removes them once the server answers ok. A URL change or onDestroy bumps generation and
 * disconnects activeConnection, so in-flight work can be cut off.
 */
package com.ralvilia.mobile;

import alerts.TaskStatusUtils;

import scheduling.PollRunnable;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import app.agent.AppUtils;

public final class TaskAlertService extends Service {
    private static final String PREFERENCES_NAME = "agent_mobile_preferences";
    /**
     * Holds the same value as PREFERENCES_NAME, so showNotification's toggles and
     * postConnectionEvents' metric records live in one preferences file.
     */
    private static final String APP_PREFERENCES_NAME = "agent_mobile_preferences";
    private static final String TASK_PREFERENCES_NAME = "agent_mobile_task_alerts";
    private static final String SERVER_URL_KEY = "server_url";
    private static final String STATUS_PREFIX = "last_task_statuses:";
    private static final String NOTIFICATION_COUNT_KEY = "notification_count";
    private static final String LAST_NOTIFICATION_AT_KEY = "last_notification_at";
    private static final String MONITOR_CHANNEL = "task_monitor";
    private static final String ALERT_CHANNEL = "task_completed";
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int CONNECTION_TIMEOUT_MS = 8_000;
    private static final int NOTIFICATION_ID = 801;
    /**
     * Trailing slashes are already stripped here, and the value is appended to preference keys, so
     * each server keeps its own status snapshot and seen-event state.
     */
    public volatile String serverUrl;
    public volatile boolean stopped;
    /**
     * Incremented on every URL change and in onDestroy, so a value captured before either event no
     * longer matches the current one.
     */
    public volatile int generation;
    /**
     * Disconnected when the URL changes or the service is destroyed, which makes a blocked connect
     * or read on it fail instead of finishing against the old server.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * initialized, lastPollAt and lastDigest are reset together whenever serverUrl changes.
     */
    public boolean initialized;
    public long lastPollAt;
    public final Handler handler = new Handler();
    public String lastDigest = "";
    public final AtomicBoolean polling = new AtomicBoolean(false);
    public final PollRunnable pollRunnable = new PollRunnable(4, this);

    /** Schedules the next poll unless the service has been stopped. */
    public static void scheduleNextPoll(TaskAlertService service, long delayMs) {
        // Once onDestroy has set stopped, nothing new is queued, so the runnable cannot outlive
        // the service.
        if (!service.stopped) {
            // Removing first keeps at most one pending pollRunnable on the queue, even if several
            // callers reschedule.
            service.handler.removeCallbacks(service.pollRunnable);
            service.handler.postDelayed(service.pollRunnable, delayMs);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Channels are created on every onCreate; creating a channel with an existing id does not
        // reset settings the user changed, such as its importance.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Minimum importance keeps the ongoing monitor notification quiet, while the alert
            // channel below uses high importance with sound and vibration.
            NotificationChannel monitor = new NotificationChannel(
                    MONITOR_CHANNEL, "任务监测",
                    NotificationManager.IMPORTANCE_MIN);
            monitor.setDescription("正在检查已配对电脑的任务变化");
            manager.createNotificationChannel(monitor);
            NotificationChannel alert = new NotificationChannel(
                    ALERT_CHANNEL, "任务提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            alert.setDescription("电脑端 Codex 完成或需要处理时提醒");
            alert.enableVibration(true);
            // Android reads this as: start at once, vibrate 180 ms, pause 100 ms, vibrate 260 ms.
            alert.setVibrationPattern(new long[] {0L, 180L, 100L, 260L});
            alert.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            manager.createNotificationChannel(alert);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so the stored URL is the fallback that keeps
        // monitoring alive.
        String requested = intent == null
                ? null : intent.getStringExtra(SERVER_URL_KEY);
        if (requested == null || requested.trim().isEmpty()) {
            requested = getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE)
                    .getString(SERVER_URL_KEY, null);
        }
        if (requested != null && !requested.trim().isEmpty()) {
            String normalized = requested.replaceAll("/+$", "");
            if (!normalized.equals(serverUrl)) {
                generation++;
                initialized = false;
                lastDigest = "";
                lastPollAt = 0;
                serverUrl = normalized;
                HttpURLConnection current = activeConnection;
                if (current != null) { current.disconnect(); }
            }
        }
        // With no URL from the intent, from preferences or from earlier, there is nothing to poll,
        // so the service stops and asks not to be restarted.
        if (serverUrl == null || serverUrl.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Intent open = new Intent(this, MainActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 801,
                open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        Notification monitor = new Notification.Builder(this, MONITOR_CHANNEL)
                .setSmallIcon(R.drawable.ic_task_alert)
                .setContentTitle("Agent 随行正在监测任务")
                .setContentText("完成或需要处理时会通知你")
                .setContentIntent(content)
                .setOngoing(true)
                .build();
        // A service started with startForegroundService must call startForeground quickly, so this
        // runs before any polling.
        startForeground(NOTIFICATION_ID, monitor);
        // Any delayed poll is replaced by an immediate one, so a start command, especially after a
        // URL change, is polled right away.
        handler.removeCallbacks(pollRunnable);
        handler.post(pollRunnable);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // stopped is set before the callbacks are removed, so a poll that reschedules concurrently
        // finds the flag and posts nothing.
        stopped = true;
        generation++;
        handler.removeCallbacks(pollRunnable);
        HttpURLConnection current = activeConnection;
        if (current != null) { current.disconnect(); }
        super.onDestroy();
    }

    /**
     * Synchronized with processTaskEvents because both read and rewrite preferences. When
     * fullStatus is true, only changes to needsAttention notify; for example, running to completed
     * is saved silently. Threads absent from this result are dropped from the snapshot, because
     * only ids seen now are written back.
     */
    public final synchronized void processThreads(JSONObject result, boolean fullStatus) {
        try {
            JSONArray threads = result.optJSONArray("threads");
            if (threads == null) { return; }
            HashMap<String, String> previous = loadLastStatuses();
            HashMap<String, String> current = new HashMap<>();
            for (int index = 0; index < threads.length(); index++) {
                JSONObject thread = threads.optJSONObject(index);
                if (thread == null) { continue; }
                String id = thread.optString("id", "");
                String status = thread.optString("status", "");
                String title = thread.optString("title", "一个任务");
                // Threads without an id are skipped and not stored, so they can never raise an
                // alert.
                if (id.isEmpty()) { continue; }
                current.put(id, status);
                String alertStatus = TaskStatusUtils.transitionAlertTitle(previous.get(id), status);
                boolean needsAttention = "needsAttention".equals(status);
                if (alertStatus != null && (needsAttention || !fullStatus)) {
                    // A notification that could not be shown keeps the previous status, so the
                    // change alerts again on the next poll.
                    if (!showNotification(alertStatus, title, id, needsAttention, id)) {
                        current.put(id, previous.get(id));
                    }
                }
            }
            // The snapshot is written once after the loop; an exception before this point leaves
            // the stored snapshot unchanged.
            saveLastStatuses(current);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false when the result does not mark task events as supported, or when any event
     * fails to parse, and in that case no state is written.
     */
    public final synchronized boolean processTaskEvents(JSONObject result) {
        JSONObject supported = result.optJSONObject("taskEvents");
        if (supported == null || !supported.optBoolean("supported")) { return false; }
        try {
            JSONArray events = supported.getJSONArray("events");
            SharedPreferences preferences = getSharedPreferences(
                    TASK_PREFERENCES_NAME, MODE_PRIVATE);
            String key = "seen_turn_events:" + serverUrl;
            JSONObject state = new JSONObject(preferences.getString(key, "{}"));
            // On the first run there is no stored enabledAt, so the result's "at" (or the current
            // time) becomes the cutoff, and older events are acknowledged without alerting.
            long enabledAt = state.optLong("enabledAt", result.optLong("at",
                    System.currentTimeMillis()));
            JSONObject previous = state.optJSONObject("seen");
            if (previous == null) { previous = new JSONObject(); }
            JSONObject acknowledged = new JSONObject();
            for (int index = 0; index < events.length(); index += 1) {
                JSONObject item = events.getJSONObject(index);
                String eventId = item.optString("id");
                String threadId = item.optString("threadId");
                String status = TaskStatusUtils.eventAlertTitle(item.optString("status"));
                if (eventId.isEmpty() || threadId.isEmpty() || status == null) { continue; }
                long completedAt = item.optLong("completedAt");
                // With enabledAt 1000, an event completed at 900 is accepted silently, and an
                // unseen one completed at 1500 notifies. An event without completedAt reads as 0
                // and is accepted silently.
                boolean accepted = previous.has(eventId) || completedAt <= enabledAt;
                if (!accepted) {
                    String title = item.optString("title", "一个任务");
                    // A failed notification leaves the event unacknowledged, so it is tried again
                    // on the next poll.
                    accepted = showNotification(status, title, threadId, false, eventId);
                }
                if (accepted) {
                    acknowledged.put(eventId, true);
                    // Adding the id to previous as well means a duplicate id later in the same
                    // batch is accepted without a second notification.
                    previous.put(eventId, true);
                }
            }
            state.put("enabledAt", enabledAt);
            // Only ids present in this batch are kept, so the seen set never grows past the
            // server's current event list.
            state.put("seen", acknowledged);
            preferences.edit().putString(key, state.toString()).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any read or parse error returns whatever was gathered so far, which is an empty map when the
     * stored value cannot be parsed.
     */
    public final HashMap<String, String> loadLastStatuses() {
        HashMap<String, String> result = new HashMap<>();
        try {
            String raw = getSharedPreferences(TASK_PREFERENCES_NAME, MODE_PRIVATE)
                    .getString(STATUS_PREFIX + serverUrl, "{}");
            JSONObject json = new JSONObject(raw);
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                result.put(id, json.optString(id, ""));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public final boolean showNotification(String status, String title, String threadId,
            boolean needsAttention, String eventId) {
        SharedPreferences preferences = getSharedPreferences(
                APP_PREFERENCES_NAME, MODE_PRIVATE);
        // A category the user has switched off returns true, so callers treat the change as
        // handled and do not retry it.
        if (!preferences.getBoolean(needsAttention
                ? "notify_attention" : "notify_completed", true)) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission
                        .POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Returning false here and below tells callers that nothing was shown, so they keep
            // the old state and retry on a later poll.
            return false;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null
                : manager.getNotificationChannel(ALERT_CHANNEL);
        if (manager == null || !manager.areNotificationsEnabled()
                || channel == null || channel.getImportance()
                        == android.app.NotificationManager.IMPORTANCE_NONE) {
            return false;
        }
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_thread_id", threadId);
        // Using the thread id's hash as request code gives each thread its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its open_thread_id extra.
        PendingIntent content = PendingIntent.getActivity(this,
                threadId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, ALERT_CHANNEL)
                .setSmallIcon(R.drawable.ic_task_alert)
                .setContentTitle(status)
                .setContentText(title)
                .setStyle(new Notification.BigTextStyle().bigText(title))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setCategory(needsAttention ? Notification.CATEGORY_ALARM
                        : Notification.CATEGORY_MESSAGE)
                .setPriority(Notification.PRIORITY_HIGH)
                .build();
        // Tag and id come from eventId, so distinct events stack. processThreads passes the thread
        // id here, so a later alert for the same thread replaces the earlier one.
        manager.notify("task-alert-".concat(eventId), eventId.hashCode(), notification);
        SharedPreferences task = getSharedPreferences(
                TASK_PREFERENCES_NAME, MODE_PRIVATE);
        task.edit()
                .putLong(LAST_NOTIFICATION_AT_KEY, System.currentTimeMillis())
                .putInt(NOTIFICATION_COUNT_KEY,
                        task.getInt(NOTIFICATION_COUNT_KEY, 0) + 1)
                .apply();
        return true;
    }

    public final void postConnectionEvents(String baseUrl, String cookieHeader,
            String csrfToken) {
        // Without a CSRF token the request is not attempted, and stored records stay in place.
        if (csrfToken.isEmpty()) { return; }
        HttpURLConnection connection = null;
        try {
            SharedPreferences preferences = getSharedPreferences(
                    PREFERENCES_NAME, MODE_PRIVATE);
            JSONArray records;
            // The records are copied under the class lock, and rebuilding the array from its
            // string form leaves a separate copy that is used outside the lock.
            synchronized (AppUtils.class) {
                records = new JSONArray(AppUtils.loadMetricEvents(
                        preferences, baseUrl).toString());
            }
            JSONArray payloadEvents = new JSONArray();
            JSONArray ids = new JSONArray();
            // At most 100 records are sent per call; with 250 stored, the first 100 go now and the
            // rest go on later calls.
            for (int index = 0; index < Math.min(100, records.length());
                    index += 1) {
                JSONObject record = records.getJSONObject(index);
                payloadEvents.put(record);
                // A record without an "id" throws here, the exception is swallowed, and nothing is
                // sent in this call.
                ids.put(record.getString("id"));
            }
            if (payloadEvents.length() == 0) { return; }
            JSONObject payload = new JSONObject();
            payload.put("events", payloadEvents);
            URL url = new URL(baseUrl);
            connection = (HttpURLConnection) new URL(baseUrl
                    + "/api/connection-events").openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", url.getProtocol() + "://"
                    + url.getAuthority());
            connection.setRequestProperty("X-CSRF-Token", csrfToken);
            if (cookieHeader != null) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the request uses fixed-length streaming
            // instead of chunked transfer.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream()) {
                    byte[] bytes = new byte[4096];
                    // Only the bytes from this single read are parsed. If they do not form a JSON
                    // object with ok set to true, the records stay stored and are sent again.
                    int count = input.read(bytes);
                    if (count > 0 && new JSONObject(new String(bytes, 0, count,
                            StandardCharsets.UTF_8))
                            .optBoolean("ok")) {
                        // Only the ids sent in this batch are removed, so records added while the
                        // request was running are kept.
                        AppUtils.removeRecordsById(preferences,
                                baseUrl, ids.toString());
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The connection is released on every path, including the early return when there are
            // no records.
            if (connection != null) { connection.disconnect(); }
        }
    }

    /**
     * The snapshot is keyed by the current serverUrl, matching the key that loadLastStatuses
     * reads.
     */
    public final void saveLastStatuses(HashMap<String, String> statuses) {
        JSONObject json = new JSONObject(statuses);
        getSharedPreferences(TASK_PREFERENCES_NAME, MODE_PRIVATE)
                .edit()
                .putString(STATUS_PREFIX + serverUrl, json.toString())
                .apply();
    }
}
