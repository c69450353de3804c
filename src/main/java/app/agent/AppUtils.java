/*
 * Keeps a per-server log of connection metric events as one JSON array string in
 * SharedPreferences, alongside small precondition helpers. appendMetricEvent builds an event, tags
 * it with the current network type, carrier and channel, and rewrites the whole array capped at
 * 200 entries. loadMetricEvents reads the array back, and removeRecordsById rewrites it without
 * the listed ids. recordBackgroundPoll logs each background poll and keeps an outage start time
 * under a sibling key, so that a later successful poll can log how long the outage lasted.
 * Exceptions inside these writers are swallowed rather than thrown.
 */
package app.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppUtils {
	// Drops the stored metric events whose id is listed (at most 200 ids are read).
	public static synchronized void removeRecordsById(SharedPreferences preferences, String serverUrl, String idsJson) {
		try {
			// Input over 16000 characters is ignored. The list is written only at the end, so a
			// malformed id array or a non-object stored entry aborts the call and leaves the store
			// unchanged.
			if (idsJson == null || idsJson.length() > 16000) return;
			JSONArray ids = new JSONArray(idsJson);
			JSONArray original = loadMetricEvents(preferences, serverUrl);
			JSONArray filtered = new JSONArray();
			HashSet<String> targetIds = new HashSet<>();
			for (int i = 0; i < ids.length() && i < 200; i += 1) targetIds.add(ids.getString(i));
			for (int i = 0; i < original.length(); i += 1) {
				JSONObject item = original.getJSONObject(i);
				if (!targetIds.contains(item.optString("id"))) filtered.put(original.get(i));
			}
			// Survivors keep their original order. Because this method is static synchronized, it
			// shares the class lock with recordBackgroundPoll, so their read-and-rewrite steps do
			// not interleave.
			preferences.edit().putString(metricsKey(serverUrl), filtered.toString()).apply();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Returns without writing when preferences or serverUrl is null, and any later exception drops
	 * the event. Keys from extra are put after the standard fields, so a key of the same name
	 * replaces the standard value.
	 */
	public static void appendMetricEvent(Context context, SharedPreferences preferences, String serverUrl, String kind, String operation, boolean ok, long durationMs, String error, int status, JSONObject extra) {
		if (preferences == null || serverUrl == null) return;
		try {
			JSONObject event = new JSONObject();
			event.put("id", UUID.randomUUID().toString());
			event.put("kind", kind);
			event.put("at", System.currentTimeMillis());
			event.put("ok", ok);
			// A negative duration is stored as 0.
			event.put("ms", Math.max(0, durationMs));
			event.put("operation", operation);
			event.put("error", error);
			event.put("status", status);
			if (extra != null) for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
				String key = it.next();
				event.put(key, extra.get(key));
			}
			String networkType = getNetworkType(context);
			String carrier = "unknown";
			try {
				// The carrier is taken from the saved selection only when that selection's network
				// equals the current type. For example, a selection saved for cellular leaves the
				// carrier as unknown while the device is on wifi.
				JSONObject selected = new JSONObject(preferences.getString(metricsKey(serverUrl) + ":selection", "{}"));
				if (networkType.equals(selected.optString("network"))) carrier = selected.optString("carrier", "unknown");
			} catch (Exception ignored) {
			}
			event.put("network", networkType);
			event.put("carrier", carrier);
			event.put("appVersion", "1.2.129");
			event.put("uiVersion", "connection-20261027-v3");
			// The channel is "cf" only when the URL's host equals the fixed host, ignoring case.
			// Any other host, or none, gives unknown.
			event.put("channel", "connect.service.example".equalsIgnoreCase(Uri.parse(serverUrl).getHost()) ? "cf" : "unknown");
			JSONArray original = loadMetricEvents(preferences, serverUrl);
			JSONArray copied = new JSONArray();
			// At most 200 events are kept; older ones are folded into one "gap" event counting what was dropped.
			int firstRetained = Math.max(0, original.length() - 199);
			if (firstRetained > 0) {
				int retainedFrom = original.length() - 198;
				long lost = 0;
				for (int i = 0; i < retainedFrom; i += 1) {
					JSONObject old = original.getJSONObject(i);
					// A previously folded gap contributes its own lostEvents, so the count
					// accumulates across repeated folds.
					lost += "gap".equals(old.optString("kind")) ? old.optLong("lostEvents", 0) : 1;
				}
				// The gap copies the new event's fields, such as time, network and carrier,
				// through a string round-trip. It then gets its own id and kind and is placed
				// first.
				JSONObject gap = new JSONObject(event.toString());
				gap.put("id", UUID.randomUUID().toString());
				gap.put("kind", "gap");
				gap.put("lostEvents", lost);
				copied.put(gap);
				firstRetained = retainedFrom;
			}
			for (int i = firstRetained; i < original.length(); i += 1) copied.put(original.get(i));
			copied.put(event);
			preferences.edit().putString(metricsKey(serverUrl), copied.toString()).apply();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The message comes before the condition here, and a null message becomes the text "null".
	 */
	public static void checkArgumentWithMessage(String message, boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException(String.valueOf(message));
		}
	}

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Both bounds are inclusive: value == lower and value == upper pass.
	 */
	public static void checkInRange(String name, int value, int lower, int upper) {
		if (value < lower) {
			throw new IllegalArgumentException(name + " is out of range of [" + lower + ", " + upper + "] (too low)");
		}
		if (value > upper) {
			throw new IllegalArgumentException(name + " is out of range of [" + lower + ", " + upper + "] (too high)");
		}
	}

	public static void checkNotNull(Object reference, String message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
	}

	public static void checkState(String message, boolean expression) {
		if (!expression) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Also serves as the prefix for the ":selection" and ":outage" keys that belong to the same
	 * server.
	 */
	public static String metricsKey(String serverUrl) {
		return "native-connection-metrics:" + serverUrl;
	}

	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
			if (capabilities == null) return "none";
			// Transports are tested in this order, so a network reporting both Wi-Fi and cellular
			// yields wifi.
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
			if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
		} catch (RuntimeException ignored) {
		}
		// Reached for any other transport, or when a RuntimeException is caught, such as one from
		// a null context or manager.
		return "unknown";
	}

	public static synchronized void recordBackgroundPoll(Context context, String serverUrl, boolean ok, long durationMs, String error, int status, Long gapMs, Boolean desktopLive, boolean desktopLivePresent, Long serverWaitMs) {
		SharedPreferences preferences = context.getSharedPreferences("agent_mobile_preferences", Context.MODE_PRIVATE);
		try {
			JSONObject extra = new JSONObject();
			// When desktopLivePresent is true the poll is logged as long_poll with a scheduled
			// interval of 0. Otherwise it is logged as periodic with 12000 ms.
			extra.put("scheduledPollMs", desktopLivePresent ? 0 : 12000);
			extra.put("pollMode", desktopLivePresent ? "long_poll" : "periodic");
			if (serverWaitMs != null) extra.put("serverWaitMs", Math.max(0, serverWaitMs));
			if (gapMs != null) extra.put("observedGapMs", Math.max(0, gapMs));
			if (desktopLive != null) extra.put("desktopLive", desktopLive);
			appendMetricEvent(context, preferences, serverUrl, "background_poll", "background_poll", ok, durationMs, error, status, extra);
			long now = System.currentTimeMillis();
			String key = metricsKey(serverUrl) + ":outage";
			long outageStartedAt = preferences.getLong(key, 0);
			// A failed poll with a connectivity-like status starts an outage; the next successful poll records its length.
			boolean sessionLost = !ok && (status == 0 || status == 408 || status == 502 || status == 503 || status == 504);
			if (sessionLost && outageStartedAt == 0) {
				// The outage start is set only once, back-dated by durationMs to when the failing
				// poll began, and later failures leave it unchanged. A failure with any other
				// status, such as 500, neither starts nor ends an outage.
				preferences.edit().putLong(key, now - durationMs).apply();
			} else if (ok && outageStartedAt > 0) {
				// Example: a failed poll ending at 100000 after 3000 ms stores 97000. A successful
				// poll at 160000 then logs a recovery of 63000 ms and clears the key.
				appendMetricEvent(context, preferences, serverUrl, "background_recovered", "background_recovery", true, Math.max(0, now - outageStartedAt), null, status, null);
				preferences.edit().remove(key).apply();
			}
		} catch (Exception ignored) {
		}
	}

	public static JSONArray loadMetricEvents(SharedPreferences preferences, String serverUrl) {
		try {
			// A missing key reads as "[]". An unparsable value also yields an empty array, which
			// the next append then overwrites.
			return new JSONArray(preferences.getString(metricsKey(serverUrl), "[]"));
		} catch (Exception ignored) {
			return new JSONArray();
		}
	}
}
