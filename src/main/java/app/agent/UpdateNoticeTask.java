/*
 * Records an available update in SharedPreferences and decides how to tell the user. Each run
 * counts a notice for the version, and the count and first-seen time reset when the version
 * changes. Without notifyUser it starts the download at once. Otherwise it posts a status, adds a
 * toast on the first notice of a version, and shows an update dialog when the throttling rules
 * allow.
 */
package app.agent;

import android.app.AlertDialog;

import com.ralvilia.mobile.MainActivity;

import java.net.URL;

public final class UpdateNoticeTask implements Runnable {
    public final MainActivity activity;
    public final String version;
    public final URL url;
    public final String file;
    public final String sha256;
    public final boolean notifyUser;

    public UpdateNoticeTask(MainActivity activity, String version, URL url,
                    String file, String sha256, boolean notifyUser) {
        this.activity = activity;
        this.version = version;
        this.url = url;
        this.file = file;
        this.sha256 = sha256;
        this.notifyUser = notifyUser;
    }

    @Override
    public final void run() {
        String urlString = url.toString();
        String oldVersion = activity.prefs.getString("update_available_version", "");
        final boolean newVersion = !version.equals(oldVersion);
        // A new version starts at 1 and a repeat adds one, so a stored count of 2 becomes 3.
        int noticeCount = newVersion ? 1
                : activity.prefs.getInt("update_available_notice_count", 0) + 1;
        android.content.SharedPreferences.Editor editor = activity.prefs.edit()
                .putString("update_available_version", version)
                .putString("update_available_url", urlString)
                .putString("update_available_file", file)
                .putString("update_available_sha256", sha256)
                .putInt("update_available_notice_count", noticeCount);
        // Only a new version resets the first-seen time and drops the last prompt time, so an
        // older version's prompt does not hold back this version's dialog.
        if (newVersion) {
            editor.putLong("update_available_first_seen_at", System.currentTimeMillis())
                    .remove("update_available_last_prompt_at");
        }
        editor.apply();
        // The silent path downloads directly and skips the prompt logic, though the preferences
        // above are still updated.
        if (!notifyUser) {
            activity.startUpdateDownload(urlString, file, sha256, version);
            return;
        }
        final String status = "发现新版本 v" + version;
        // A null toast means repeat notices only update the status line.
        final String toast = newVersion
                ? "发现新版本 v" + version + "，可在“我的→关于与更新”安装"
                : null;
        activity.runOnUiThread(new UpdateEventRunnable(
                activity, status, toast, true));
        long now = System.currentTimeMillis();
        // These reads see the values written above, because apply updates the in-memory
        // preferences at once, so now is only a fallback here.
        long firstSeen = activity.prefs.getLong("update_available_first_seen_at", now);
        long lastPrompt = activity.prefs.getLong("update_available_last_prompt_at", 0L);
        int savedNoticeCount = activity.prefs.getInt("update_available_notice_count", 0);
        // Prompt at most every 18 hours, and only after three notices or a day since first seen.
        boolean frequencyAllows = lastPrompt <= 0
                || now - lastPrompt >= 18L * 60L * 60L * 1000L;
        boolean noticeCountAllows = savedNoticeCount >= 3;
        boolean daysAllow = now - firstSeen >= 24L * 60L * 60L * 1000L;
        // Example: on the third notice, first seen an hour ago and never prompted, lastPrompt 0
        // lets frequency pass and a count of 3 passes, so the dialog shows. At count 2 it would
        // wait until a day had passed.
        if (!frequencyAllows || !(noticeCountAllows || daysAllow)) return;
        String message = "新版本已准备好。现在下载后，仍需由 Android 系统确认安装。";
        String title = "发现新版本 v" + version;
        // The prompt time is saved before the dialog opens, so the 18-hour gap counts from
        // showing, whatever the user picks.
        activity.prefs.edit()
                .putLong("update_available_last_prompt_at", System.currentTimeMillis())
                .apply();
        // The later button goes to UpdateDialogClickListener kind 1 with the version. The update
        // button starts the download with the same URL, file, hash and version.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("稍后", new UpdateDialogClickListener(
                        activity, version, 1))
                .setPositiveButton("立即更新", new StartDownloadClickListener(
                        activity, urlString, file, sha256, version))
                .show();
    }
}
