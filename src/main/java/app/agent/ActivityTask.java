/*
 * Runs one small MainActivity action chosen by kind, so callers can post single steps to a handler
 * or the UI thread; any kind not matched by a case falls out of the switch to the task alerts.
 */
package app.agent;

import com.ralvilia.mobile.MainActivity;

/**
 * The kind selects the action. 0 to 5 are listed below, and any other value starts the task alerts.
 */
public final class ActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void run() {
        switch (kind) {
        case 0:
            // Kind 0 is posted from UpdateCheckTask's finally block, so this flag is cleared after
            // every check outcome.
            activity.updateChecking = false;
            return;
        case 1:
            // This is a timeout. It acts only if the page is still reconnecting: it reports the
            // timeout, stops loading and shows the offline screen. If the load already finished,
            // there is nothing to do.
            if (activity.reconnecting) {
                activity.reportPageLoad("timeout", false);
                activity.reconnecting = false;
                activity.webView.stopLoading();
                activity.showOfflineScreen();
            }
            return;
        case 2:
            // Retries the server page only while the app is in front, the offline screen is
            // showing and the saved server URL passes the check.
            if (activity.isForeground && activity.offlineShown && !MainActivity.isInvalidServer(activity.serverUrl)) {
                activity.loadServerPage();
            }
            return;
        case 3:
            activity.checkForUpdate(false);
            return;
        case 4:
            activity.requestNotificationPermission();
            return;
        case 5:
            activity.resolveServerChoice();
            return;
        }

        activity.startTaskAlerts();
    }
}
