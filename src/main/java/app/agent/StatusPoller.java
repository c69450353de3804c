/*
 * Runs one background status request against the paired host, either a quick fetch or a long poll
 * that asks the server to wait for a newer revision, and feeds the parsed JSON into the shared
 * TaskAlertService. The connection is published on the service while it is in flight. The
 * service's stop flag and generation are checked after the response code and again after the body.
 * Each outcome that is logged goes through AppUtils.recordBackgroundPoll, and the finally block
 * always clears the in-flight state and posts the next poll on the service handler.
 */
package app.agent;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.ralvilia.mobile.TaskAlertService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class StatusPoller implements Runnable {
    public final TaskAlertService service;
    public final String baseUrl;
    public final boolean longPoll;
    /**
     * Revision from an earlier response; it is sent, URL-encoded, as the since parameter only when
     * longPoll is true.
     */
    public final String sinceRevision;
    /**
     * Generation captured at creation; when it differs from service.generation, a newer poll has
     * replaced this one and its results are dropped.
     */
    public final int generation;

    public StatusPoller(TaskAlertService service, String baseUrl, boolean longPoll, String sinceRevision, int generation) {
        this.service = service;
        this.baseUrl = baseUrl;
        this.longPoll = longPoll;
        this.sinceRevision = sinceRevision;
        this.generation = generation;
    }

    @Override
    public final void run() {
        long requestStartedAt = SystemClock.elapsedRealtime();
        // Delay before the next poll; it stays at 12000 ms on every error or stale path and drops
        // to 100 ms only after a successful response with a non-empty watched revision.
        long stopDelay = 12000L;
        boolean recorded = false; HttpURLConnection connection = null; int code = 0;
        try {
            // The server is asked to hold a long poll for 25000 ms, so the 40000 ms read timeout
            // set below leaves room above that wait.
            String since = longPoll ? "?wait=25000&since=" + Uri.encode(sinceRevision) : "";
            connection = (HttpURLConnection) new URL(baseUrl + "/api/status" + since).openConnection();
            // Set before the request is sent, so the service can see the open connection; the
            // finally block resets it to null.
            service.activeConnection = connection;
            // Redirects are not followed, so a redirect status ends up in the non-200 branch and
            // is logged as "http".
            connection.setConnectTimeout(8000); connection.setReadTimeout(longPoll ? 40000 : 10000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
            // The cookie comes from the WebView cookie store, so this request carries the same
            // session as the web page.
            String cookie = CookieManager.getInstance().getCookie(baseUrl);
            if (cookie != null && !cookie.isEmpty()) {
                connection.setRequestProperty("Cookie", cookie);
            }
            code = connection.getResponseCode();
            // A stopped service or a newer poll generation makes this response stale.
            if (service.stopped || generation != service.generation) {
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // A 401 or 403 is logged as "auth" and any other non-200 code as "http"; returning
                // here skips the catch block, so last_error is left as it was, but the finally
                // block still schedules the next poll.
                AppUtils.recordBackgroundPoll(service, baseUrl, false, SystemClock.elapsedRealtime() - requestStartedAt, code == 401 || code == 403 ? "auth" : "http", code, null, null, longPoll, null);
                return;
            }
            // The bytes are decoded once, so a character split between two reads stays whole.
            String body; ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[4096]; int length;
                while ((length = in.read(buffer)) != -1) builder.write(buffer, 0, length);
            }
            JSONObject data = new JSONObject(builder.toString("UTF-8"));
            if (service.stopped || generation != service.generation) {
                return;
            }
            // A body without a threads array throws into the catch block, where code 200 makes the
            // category "protocol".
            if (data.optJSONArray("threads") == null) {
                throw new IOException("invalid_status_response");
            }
            boolean connected = service.processTaskEvents(data);
            if (!data.optBoolean("online", false)) {
                throw new IOException("invalid_status_response");
            }
            long observedAt = SystemClock.elapsedRealtime();
            // Interval since the previous successful poll, or null while lastPollAt is not
            // positive; for example, a previous value of 5000 and a current 17000 give 12000.
            Long pollIntervalMs = service.lastPollAt > 0L ? Long.valueOf(observedAt - service.lastPollAt) : null;
            service.lastPollAt = observedAt;
            Boolean taskEventsLive = data.has("live") ? Boolean.valueOf(data.optBoolean("live")) : null;
            Long statusWatchHeldMs = data.optJSONObject("statusWatch") == null ? null : Long.valueOf(data.getJSONObject("statusWatch").optLong("heldMs"));
            AppUtils.recordBackgroundPoll(service, baseUrl, true, observedAt - requestStartedAt, null, code, pollIntervalMs, taskEventsLive, longPoll, statusWatchHeldMs);
            // Keeps the catch block from logging a failure for a poll that is already logged as a
            // success.
            recorded = true;
            JSONObject statusWatch = data.optJSONObject("statusWatch");
            boolean supported = statusWatch != null && statusWatch.optBoolean("supported");
            // initialized is true only when statusWatch exists and reports supported; otherwise
            // the stored revision below is the empty string.
            service.initialized = supported;
            body = supported ? statusWatch.optString("revision", "") : "";
            service.lastDigest = body;
            // With a watched revision the next long poll starts almost at once.
            if (service.initialized && !body.isEmpty()) {
                stopDelay = 100L;
            }
            // A missing live key counts as true here, whereas the metric above turns a missing key
            // into null.
            boolean synced = data.optBoolean("live", true);
            if (synced) service.processThreads(data, connected);
            // A success stamps the wall-clock time and clears last_error.
            service.getSharedPreferences("agent_mobile_task_alerts", Context.MODE_PRIVATE).edit()
                .putLong("last_poll_at", System.currentTimeMillis()).putString("last_error", "").apply();
            JSONObject metrics = data.optJSONObject("connectionMetrics");
            // Runs only when connectionMetrics is present; it reuses this request's cookie, and
            // csrf falls back to an empty string.
            if (metrics != null) service.postConnectionEvents(baseUrl, cookie, metrics.optString("csrf", ""));
        } catch (Exception ex) {
            service.getSharedPreferences("agent_mobile_task_alerts", Context.MODE_PRIVATE).edit()
                .putString("last_error", code == 401 || code == 403 ? "配对授权失效，请重新连接电脑" : "暂时未连上电脑，正在重试").apply();
            if (!recorded && !service.stopped && generation == service.generation) {
                // Checked in order: socket timeout, then SSL, then code 200 (the body or its shape
                // failed) as "protocol"; anything else, including code 0 when no response arrived,
                // is "network".
                String category = ex instanceof SocketTimeoutException ? "timeout" : ex instanceof SSLException ? "ssl" : code == 200 ? "protocol" : "network";
                AppUtils.recordBackgroundPoll(service, baseUrl, false, SystemClock.elapsedRealtime() - requestStartedAt, category, code, null, null, longPoll, null);
            }
        } finally { if (connection != null) connection.disconnect(); service.activeConnection = null; service.polling.set(false); long delay = generation == service.generation ? stopDelay : 0L; service.handler.post(() -> TaskAlertService.scheduleNextPoll(service, delay)); }
    }
}
