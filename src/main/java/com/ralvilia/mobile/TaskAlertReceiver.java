/*
 * Restarts the task alert foreground service after boot or an app update, passing it the saved
 * server URL.
 */
package com.ralvilia.mobile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class TaskAlertReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
    // On API 33 and later, lacking notification permission skips the start, since the service's
    // notification could not be shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return;
    String url = context.getSharedPreferences("agent_mobile_preferences", Context.MODE_PRIVATE)
        .getString("server_url", "");
    // An empty URL means none was saved, so nothing is started.
    if (url.isEmpty()) return;
    try {
      context.startForegroundService(new Intent(context, TaskAlertService.class)
          .putExtra("server_url", url));
    } catch (RuntimeException ignored) {}
  }
}
