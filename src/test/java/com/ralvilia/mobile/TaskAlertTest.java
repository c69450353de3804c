/*
 * Tests, under Robolectric, the background TaskAlertService that polls a RelayServer for thread
 * statuses and events and posts alerts on the "task_completed" notification channel. Each test
 * starts with a relay holding two running threads and the notification permission granted. It then
 * starts the service with the relay's URL and drives it one poll at a time: the host clock moves
 * ahead, and the test waits until the poll ends. The relay, controller and service fields are
 * shared by the helpers and released after each test. Alerts are read back from the shadow
 * NotificationManager.
 */
package com.ralvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class TaskAlertTest {
    RelayServer relay;
    /**
     * Stays null in tests that never call startService, which is why stop() checks it before
     * destroying.
     */
    ServiceController<TaskAlertService> controller;
    TaskAlertService service;

    @Before
    public void theRelayRuns() throws Exception {
        relay = new RelayServer();
        relay.setThread("t1", "写周报", "running");
        relay.setThread("t2", "部署服务", "running");
        // Granted up front so polls can post alerts; one test denies it after start to make an
        // event wait.
        Host.grant(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
        relay.close();
    }

    void startService() throws Exception {
        // The relay URL travels as the "server_url" extra, the same extra the boot receiver is
        // checked to pass.
        Intent start = new Intent(Host.app(), TaskAlertService.class).putExtra("server_url", relay.url());
        controller = Robolectric.buildService(TaskAlertService.class, start).create().startCommand(0, 1);
        service = controller.get();
        // The first poll is completed here, so what it saw is the baseline and later relay changes
        // arrive on following polls.
        nextPoll();
    }

    /** Runs the poll that is due and waits until it has scheduled the next one. */
    void nextPoll() throws Exception {
        // Moving the host clock 100 ms lets the scheduled poll fire; the wait below then covers
        // its work.
        Host.advance(100);
        awaitPollEnd();
    }

    void awaitPollEnd() throws Exception {
        // Real time is used because the loop sleeps on the test thread while the poll is still
        // marked as running; after 20 s the test fails rather than hanging.
        long deadline = System.currentTimeMillis() + 20000;
        // The poll ends by scheduling the next one on the main looper.
        while (service.polling.get() || shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the poll did not end");
            Thread.sleep(10);
        }
        // Idling runs what the poll left on the main looper, so its results are visible to the
        // assertions that follow.
        Host.idle();
    }

    static List<Notification> alerts() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification notification : shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only the alert channel counts, so a notification on any other channel never changes
            // the totals.
            if ("task_completed".equals(notification.getChannelId())) alerts.add(notification);
        }
        return alerts;
    }

    static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aCompletedTaskAndOneNeedingAttentionEachNotifyOnceAndOpenTheirThread() throws Exception {
        startService();
        assertTrue(alerts().isEmpty());
        // Stamped a second after now, so the event is newer than the point where tracking began,
        // unlike the event at time 1000 in the test below.
        relay.addEvent("e1", "t1", "写周报", "completed", System.currentTimeMillis() + 1000);
        nextPoll();
        assertEquals(1, alerts().size());
        Notification completed = alerts().get(0);
        assertEquals("任务已完成", title(completed));
        Intent open = shadowOf(completed.contentIntent).getSavedIntent();
        assertEquals("t1", open.getStringExtra("open_thread_id"));

        relay.setThread("t2", "部署服务", "needsAttention");
        nextPoll();
        assertEquals(2, alerts().size());
        // The order of the two alerts is not assumed; the one whose text is the thread's title
        // "部署服务" is taken as the attention alert.
        Notification attention = alerts().get(1).extras.getString(Notification.EXTRA_TEXT).equals("部署服务") ? alerts().get(1) : alerts().get(0);
        assertEquals("任务需要你处理", title(attention));
        assertEquals("t2", shadowOf(attention.contentIntent).getSavedIntent().getStringExtra("open_thread_id"));

        // A new thread only gives the poll something to report; the count staying at 2 shows
        // handled events and statuses are not posted again.
        relay.setThread("t3", "新任务", "running");
        nextPoll();
        assertEquals("each is shown once", 2, alerts().size());

        // Tapping the alert opens its thread in the page.
        MainActivity activity = Host.start(Host.DEVICE, open.setClass(Host.app(), MainActivity.class));
        Host.load(activity, Host.START_PAGE);
        // Exactly one script dispatches the open-thread event carrying "t1", taken from the
        // alert's saved intent.
        assertEquals(1, Host.scripts(activity, "agent-mobile-open-thread',{detail:{threadId:\"t1\"}}").size());
    }

    @Test
    public void thePollIsRecordedAndItsMetricsSentToTheRelay() throws Exception {
        startService();
        Context context = Host.app();
        // The service keeps its own preferences file, where a finished poll stores a nonzero time
        // and an empty last error.
        assertTrue(context.getSharedPreferences("agent_mobile_task_alerts", 0).getLong("last_poll_at", 0) > 0);
        assertEquals("", context.getSharedPreferences("agent_mobile_task_alerts", 0).getString("last_error", null));
        assertEquals(1, relay.receivedMetrics().size());
        assertEquals("background_poll", relay.receivedMetrics().get(0).getString("kind"));
        // Metrics are queued per relay URL as a JSON array; after the poll sends them to the
        // relay, the queue is "[]".
        assertEquals("[]", Host.prefs().getString("native-connection-metrics:" + relay.url(), null));
        assertTrue("a watched revision makes the next poll a long poll", service.initialized);
    }

    @Test
    public void titlesInMultiByteCharactersArriveWholeAcrossTheBodysReads() throws Exception {
        // Twelve titles of 1024 three-byte characters span many 4096-byte reads of the status body.
        String title = "部署服务".repeat(256);
        // Each title is 4 × 256 = 1024 characters, or 3072 bytes, so the twelve titles take about
        // 36 KB, spread over roughly nine 4096-byte reads.
        for (int i = 0; i < 12; i++) relay.setThread("a" + i, title, "running");
        startService();
        // Going from running to needsAttention is what raises one alert per thread.
        for (int i = 0; i < 12; i++) relay.setThread("a" + i, title, "needsAttention");
        nextPoll();
        assertEquals(12, alerts().size());
        for (Notification alert : alerts()) assertEquals(title, alert.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void eventsFromBeforeTrackingAndSwitchedOffKindsDoNotNotify() throws Exception {
        // Time 1000 is long before the service starts, so this event counts as already past and is
        // skipped.
        relay.addEvent("old", "t1", "写周报", "completed", 1000);
        startService();
        assertTrue(alerts().isEmpty());
        // With "notify_completed" off, e2 is consumed without an alert, and switching it back on
        // does not bring it back.
        Host.prefs().edit().putBoolean("notify_completed", false).commit();
        relay.addEvent("e2", "t2", "部署服务", "completed", System.currentTimeMillis() + 1000);
        nextPoll();
        assertTrue(alerts().isEmpty());
        Host.prefs().edit().putBoolean("notify_completed", true).commit();
        relay.setThread("t3", "新任务", "running");
        nextPoll();
        assertTrue("a switched-off event stays handled", alerts().isEmpty());
    }

    @Test
    public void withoutNotificationPermissionAnEventWaits() throws Exception {
        startService();
        // Denied only after start, so the baseline poll has run. e1 is then held back and posted
        // on the next poll after the grant.
        Host.deny(Manifest.permission.POST_NOTIFICATIONS);
        relay.addEvent("e1", "t1", "写周报", "completed", System.currentTimeMillis() + 1000);
        nextPoll();
        assertTrue(alerts().isEmpty());
        Host.grant(Manifest.permission.POST_NOTIFICATIONS);
        relay.setThread("t3", "新任务", "running");
        nextPoll();
        assertEquals(1, alerts().size());
    }

    @Test
    public void anAuthFailureIsRecordedAsSuch() throws Exception {
        // Requiring a session cookie makes the relay answer the poll with 401.
        relay.sessionCookie = "sid=paired";
        startService();
        JSONArray metrics = new JSONArray(Host.prefs().getString("native-connection-metrics:" + relay.url(), "[]"));
        // The last metric entry belongs to the poll just made.
        JSONObject poll = metrics.getJSONObject(metrics.length() - 1);
        assertEquals("auth", poll.getString("error"));
        assertEquals(401, poll.getInt("status"));
        assertFalse(poll.getBoolean("ok"));
        assertFalse(service.initialized);
    }

    @Test
    public void aResponseOfAStaleGenerationIsDropped() throws Exception {
        startService();
        // The next poll waits on the relay; meanwhile the service moves on.
        Host.advance(100);
        // Bumping the generation while that poll waits on the relay makes its response stale, so
        // e1 is not alerted from it and only the following poll reports it.
        service.generation++;
        relay.addEvent("e1", "t1", "写周报", "completed", System.currentTimeMillis() + 1000);
        awaitPollEnd();
        assertTrue(alerts().isEmpty());
        nextPoll();
        assertEquals(1, alerts().size());
    }

    @Test
    public void aResponseWithoutThreadsKeepsTheStoredStatuses() throws Exception {
        startService();
        // The false flag and the missing "threads" key leave t1's stored status at "running".
        service.processThreads(new JSONObject("{\"online\":true}"), false);
        assertEquals("running", service.loadLastStatuses().get("t1"));
    }

    @Test
    public void theReceiverStartsAlertsAfterBootOnlyForAStoredServer() {
        TaskAlertReceiver receiver = new TaskAlertReceiver();
        // With no server URL stored, boot starts nothing.
        receiver.onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.prefs().edit().putString("server_url", Host.DEVICE).commit();
        // Once a URL is stored, a package-replaced broadcast starts the service and passes that
        // URL as its extra.
        receiver.onReceive(Host.app(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(TaskAlertService.class.getName(), started.getComponent().getClassName());
        assertEquals(Host.DEVICE, started.getStringExtra("server_url"));
    }
}
