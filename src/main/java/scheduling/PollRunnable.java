package scheduling;

import app.agent.StatusPoller;

import com.ralvilia.mobile.TaskAlertService;

/** Starts one status poll on its own thread, unless one is still running. */
public final class PollRunnable implements Runnable {
    public final TaskAlertService service;

    public PollRunnable(int kind, TaskAlertService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if (!service.polling.compareAndSet(false, true)) return;
        // A revision from a supported status watch lets the next request wait for a change.
        String revision = service.lastDigest;
        boolean longPoll = service.initialized && !revision.isEmpty();
        new Thread(new StatusPoller(service, service.serverUrl, longPoll, revision, service.generation), "task-status-poll").start();
    }
}
