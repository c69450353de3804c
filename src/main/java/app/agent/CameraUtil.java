/*
 * Keeps a per-server log of connection events as a JSON array in SharedPreferences, under a key
 * built from the server URL. recordBackgroundPoll builds poll-specific extras and tracks outages,
 * then hands each event to recordConnectionEvent, which appends it and caps the log at 200
 * entries. removeEventsById and loadEvents read and rewrite the same key. The remaining helpers
 * are unrelated: argument checks, a camera quirk list built from the Build fields and lens data,
 * rotation arithmetic, and sampling a bit grid from an image through a perspective transform.
 */
package app.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import o.G_2;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CameraUtil {
    /**
     * Holds the class lock for the whole read-filter-write, the same lock recordBackgroundPoll
     * takes. Any parse or storage exception is swallowed and leaves the stored log unchanged.
     */
    public static synchronized void removeEventsById(SharedPreferences preferences, String serverUrl, String idsJson) {
        try {
            if (idsJson == null) {
                return;
            }
            // Inputs that are null or longer than 16000 characters are ignored outright, so no
            // parsing is attempted on them.
            if (idsJson.length() > 16000) {
                return;
            }
            JSONArray ids = new JSONArray(idsJson);
            JSONArray events = loadEvents(preferences, serverUrl);
            JSONArray remaining = new JSONArray();
            HashSet idSet = new HashSet();
            // At most the first 200 ids are honoured, and duplicate ids collapse in the set.
            // Events whose id is missing compare as an empty string.
            for (int i = 0; i < ids.length() && i < 200; i++) {
                idSet.add(ids.getString(i));
            }
            for (int i = 0; i < events.length(); i++) {
                if (!idSet.contains(events.getJSONObject(i).optString("id"))) {
                    remaining.put(events.get(i));
                }
            }
            // The surviving events keep their original order. apply() writes asynchronously, but
            // later reads in this process already see the new value.
            preferences.edit().putString(metricsKey(serverUrl), remaining.toString()).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns silently when preferences or serverUrl is null, and swallows every exception while
     * building or saving the event. The event always goes at the end of the stored array.
     */
    public static void recordConnectionEvent(Context context, SharedPreferences preferences, String serverUrl, String kind, String operation, boolean ok, long durationMs, String error, int status, JSONObject extras) {
        String networkType;
        if (preferences == null || serverUrl == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("id", UUID.randomUUID().toString());
            event.put("kind", kind);
            event.put("at", System.currentTimeMillis());
            event.put("ok", ok);
            event.put("ms", Math.max(0L, durationMs));
            event.put("operation", operation);
            event.put("error", error);
            event.put("status", status);
            // Extras are merged after the base fields, so they can override kind, ok, ms and the
            // others. network, carrier, appVersion, uiVersion and channel are written afterwards
            // and always win over extras.
            if (extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String next = keys.next();
                    event.put(next, extras.get(next));
                }
            }
            networkType = getNetworkType(context);
            String carrier = "unknown";
            try {
                // The carrier from the stored selection is used only when that selection was made
                // on the same network type as now. Otherwise, or if the JSON is bad, the carrier
                // stays "unknown".
                JSONObject selection = new JSONObject(preferences.getString(metricsKey(serverUrl) + ":selection", "{}"));
                if (networkType.equals(selection.optString("network"))) {
                    carrier = selection.optString("carrier", "unknown");
                }
            } catch (Exception e) {
            }
            event.put("network", networkType);
            event.put("carrier", carrier);
            event.put("appVersion", "1.2.115");
            event.put("uiVersion", "connection-20261027-v3");
            // Uri.parse may return a null host; equalsIgnoreCase(null) is false, so such URLs get
            // "unknown".
            event.put("channel", "service.example".equalsIgnoreCase(Uri.parse(serverUrl).getHost()) ? "cf" : "unknown");
            JSONArray events = loadEvents(preferences, serverUrl);
            JSONArray trimmed = new JSONArray();
            // Keeps the log at 200 entries at most. With 200 stored, start is 1 and dropCount is
            // 2; the result is one gap, 198 kept events and the new event. With 199 stored, start
            // is 0, nothing is dropped, and the total becomes 200.
            int start = Math.max(0, events.length() - 199);
            if (start > 0) {
                // Collapse the oldest events into a single "gap" entry that counts what was dropped
                int dropCount = (events.length() - 199) + 1;
                long lostEvents = 0;
                for (int i = 0; i < dropCount; i++) {
                    JSONObject dropped = events.getJSONObject(i);
                    // Earlier gap entries pass on their own count, so losses accumulate. For
                    // example, dropping a gap with lostEvents 5 plus one normal event gives 6.
                    lostEvents += "gap".equals(dropped.optString("kind")) ? dropped.optLong("lostEvents", 0L) : 1L;
                }
                // The gap is a copy of the new event, with network, time and versions, under a
                // fresh id and kind. It therefore marks when the trimming happened.
                JSONObject gapEvent = new JSONObject(event.toString());
                gapEvent.put("id", UUID.randomUUID().toString());
                gapEvent.put("kind", "gap");
                gapEvent.put("lostEvents", lostEvents);
                trimmed.put(gapEvent);
                start = dropCount;
            }
            while (start < events.length()) {
                trimmed.put(events.get(start));
                start++;
            }
            trimmed.put(event);
            preferences.edit().putString(metricsKey(serverUrl), trimmed.toString()).apply();
        } catch (Exception e) {
        }
    }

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
     * Both bounds are inclusive: value equal to lower or upper passes.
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
     * Builds the list of device-specific camera quirks in a fixed order. Each entry depends on
     * Build.DEVICE, Build.MODEL, Build.BRAND or SDK_INT together with the hardware level or lens
     * facing queried from characteristics. The list is wrapped in A0.c_2.
     */
    public static A0.c_2 buildCameraQuirks(m.p_2 characteristics) {
        ArrayList quirks = new ArrayList();
        Integer hardwareLevel = (Integer) characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // Hardware level 2 is CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY. A
        // missing value never matches.
        if (hardwareLevel != null && hardwareLevel.intValue() == 2) {
            quirks.add(new o.a_2(characteristics));
        }
        characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (o.w_2.a.contains(Build.DEVICE.toLowerCase(Locale.US))) {
            quirks.add(new o.w_2());
        }
        hardwareLevel = (Integer) characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevel != null && hardwareLevel.intValue() == 2) {
            o.d_2 captureQuirk = new o.d_2();
            characteristics.b();
            quirks.add(captureQuirk);
        }
        // Lens facing 1 is LENS_FACING_BACK and 0 is LENS_FACING_FRONT. Because of &&, lens facing
        // is queried only after the model matches.
        if (o.t_2.a.contains(Build.MODEL.toUpperCase(Locale.US)) && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 1) {
            quirks.add(new o.t_2());
        }
        if (o.e_2.a.contains(Build.MODEL.toUpperCase(Locale.US)) && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 1) {
            quirks.add(new o.e_2());
        }
        // Exact brand-and-model pairs, compared ignoring case.
        if (("motorola".equalsIgnoreCase(Build.BRAND) && "MotoG3".equalsIgnoreCase(Build.MODEL)) || ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-G532F".equalsIgnoreCase(Build.MODEL)) || ("samsung".equalsIgnoreCase(Build.BRAND) && "SM-J700F".equalsIgnoreCase(Build.MODEL))) {
            quirks.add(new G_2());
        }
        // Model prefixes are checked in list order. The first matching prefix ends the search,
        // whether or not the back-facing condition then adds the quirk.
        for (String prefix : (List<String>) o.p_2.a) {
            if (!Build.MODEL.toUpperCase(Locale.US).startsWith(prefix)) {
                continue;
            }
            if (((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 1) {
                quirks.add(new o.p_2());
            }
            break;
        }
        // Applies only to Samsung front cameras below API level 33.
        if (Build.BRAND.equalsIgnoreCase("SAMSUNG") && Build.VERSION.SDK_INT < 33 && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            quirks.add(new o.b_2());
        }
        hardwareLevel = (Integer) characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevel != null && hardwareLevel.intValue() == 2) {
            quirks.add(new o.h_2());
        }
        hardwareLevel = (Integer) characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevel != null && hardwareLevel.intValue() == 2) {
            quirks.add(new o.y_2());
        }
        hardwareLevel = (Integer) characteristics.a(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (hardwareLevel != null && hardwareLevel.intValue() == 2) {
            quirks.add(new o.g_2());
        }
        // r_2 is added for models in its b list only when the lens faces front, and for models in
        // its a list regardless of lens.
        boolean backFacingMatch = o.r_2.b.contains(Build.MODEL.toLowerCase(Locale.US)) && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 0;
        boolean contains = o.r_2.a.contains(Build.MODEL.toLowerCase(Locale.US));
        if (backFacingMatch || contains) {
            quirks.add(new o.r_2());
        }
        if (o.u_2.a.contains(Build.MODEL.toLowerCase(Locale.US)) && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 1) {
            quirks.add(new o.u_2());
        }
        if (o.q_2.a.contains(Build.MODEL.toLowerCase(Locale.US)) && ((Integer) characteristics.a(CameraCharacteristics.LENS_FACING)).intValue() == 0) {
            quirks.add(new o.q_2());
        }
        return new A0.c_2(quirks);
    }

    /**
     * Links a new holder and result to each other and defaults the holder's tag to the task's
     * class. The task then runs synchronously with the holder. A non-null return replaces the tag.
     * An exception is passed to the result's b instead of being thrown, so callers always get the
     * result back.
     */
    public static J.l_2 runCall(J.j_2 callTask) {
        J.i_2 callHolder = new J.i_2();
        callHolder.c = new J.m_2();
        J.l_2 callResult = new J.l_2(callHolder);
        callHolder.b = callResult;
        callHolder.a = callTask.getClass();
        try {
            Object tag = callTask.a(callHolder);
            if (tag != null) {
                callHolder.a = tag;
            }
        } catch (Exception e) {
            callResult.b.i(e);
        }
        return callResult;
    }

    /**
     * With the same facing the angles add; with opposite facing the destination is subtracted. For
     * example, source 90 and dest 270 give 360 % 360 = 0 when not opposite, and 90 - 270 + 360 =
     * 180 when opposite.
     */
    public static int getRelativeImageRotation(int destRotationDegrees, int sourceRotationDegrees, boolean isOppositeFacing) {
        int degrees = sourceRotationDegrees + destRotationDegrees;
        int fullTurn = 360;
        if (isOppositeFacing) {
            degrees = sourceRotationDegrees - destRotationDegrees + 360;
        }
        int result = degrees % fullTurn;
        // The debug string is built only when this check passes for level 3 and the tag.
        if (w.i_2.l(3, "CameraOrientationUtil")) {
            w.i_2.g("CameraOrientationUtil", "getRelativeImageRotation: destRotationDegrees=" + destRotationDegrees + ", sourceRotationDegrees=" + sourceRotationDegrees + ", isOppositeFacing=" + isOppositeFacing + ", result=" + result);
        }
        return result;
    }

    /**
     * The raw URL is part of the key, so URLs differing only by a trailing slash or by case get
     * separate logs. The suffixes ":selection" and ":outage" extend this key.
     */
    public static String metricsKey(String serverUrl) {
        return "native-connection-metrics:" + serverUrl;
    }

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null) {
                return "none";
            }
            // Transports 1, 0 and 3 are TRANSPORT_WIFI, TRANSPORT_CELLULAR and TRANSPORT_ETHERNET,
            // tested in that priority. Other transports, or a RuntimeException, give "unknown"; no
            // capabilities gives "none".
            if (networkCapabilities.hasTransport(1)) {
                return "wifi";
            }
            if (networkCapabilities.hasTransport(0)) {
                return "cellular";
            }
            if (networkCapabilities.hasTransport(3)) {
                return "ethernet";
            }
        } catch (RuntimeException e) {
        }
        return "unknown";
    }

    /**
     * Synchronized so that appending the poll event, reading the outage start and updating it
     * happen as one step with respect to removeEventsById and other polls. Every exception is
     * swallowed.
     */
    public static synchronized void recordBackgroundPoll(Context context, String serverUrl, boolean ok, long durationMs, String error, int status, Long observedGapMs, Boolean desktopLive, boolean longPoll, Long serverWaitMs) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("agent_mobile_preferences", 0);
        try {
            JSONObject extras = new JSONObject();
            // A periodic poll is tagged with its fixed 12000 ms schedule; a long poll uses 0. The
            // optional durations are clamped to zero or more and omitted when null.
            extras.put("scheduledPollMs", longPoll ? 0 : 12000);
            extras.put("pollMode", longPoll ? "long_poll" : "periodic");
            if (serverWaitMs != null) {
                extras.put("serverWaitMs", Math.max(0L, serverWaitMs.longValue()));
            }
            if (observedGapMs != null) {
                extras.put("observedGapMs", Math.max(0L, observedGapMs.longValue()));
            }
            if (desktopLive != null) {
                extras.put("desktopLive", desktopLive);
            }
            recordConnectionEvent(context, sharedPreferences, serverUrl, "background_poll", "background_poll", ok, durationMs, error, status, extras);
            long currentTimeMillis = System.currentTimeMillis();
            long outageStart = sharedPreferences.getLong(metricsKey(serverUrl) + ":outage", 0L);
            // Network-level failures start an outage; the next success records how long it lasted
            if (!ok && (status == 0 || status == 408 || status == 502 || status == 503 || status == 504)) {
                if (outageStart == 0) {
                    sharedPreferences.edit().putLong(metricsKey(serverUrl) + ":outage", currentTimeMillis - durationMs).apply();
                }
            } else if (ok && outageStart > 0) {
                // Written after the poll event, so in the log the recovery follows the successful
                // poll that ended the outage.
                recordConnectionEvent(context, sharedPreferences, serverUrl, "background_recovered", "background_recovery", true, Math.max(0L, currentTimeMillis - outageStart), null, status, null);
                sharedPreferences.edit().remove(metricsKey(serverUrl) + ":outage").apply();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A missing or unparsable value yields an empty array, so the next write replaces corrupted
     * data.
     */
    public static JSONArray loadEvents(SharedPreferences preferences, String serverUrl) {
        try {
            return new JSONArray(preferences.getString(metricsKey(serverUrl), "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Produces a dimX by dimY bit matrix. Each cell centre is mapped into the image through the
     * perspective transform, and the cell is set when image.b is true at the mapped pixel. Every
     * failure surfaces as the exception from e0.g_2.a(), including non-positive dimensions, points
     * too far outside the image and out-of-range reads.
     */
    public static i0.b_2 sampleGrid(i0.b_2 image, int dimX, int dimY, i0.f_2 transform) throws e0.g_2 {
        if (dimX <= 0 || dimY <= 0) {
            throw e0.g_2.a();
        }
        i0.b_2 bits = new i0.b_2(dimX, dimY);
        // One reusable buffer of interleaved x,y pairs for the current row, refilled for each y.
        float[] points = new float[dimX * 2];
        for (int y = 0; y < dimY; y++) {
            int max = points.length;
            float y2 = y + 0.5f;
            for (int x = 0; x < max; x += 2) {
                // Cells are sampled at their centres, so column 3 of row 1 starts as (3.5, 1.5).
                points[x] = (x / 2) + 0.5f;
                points[x + 1] = y2;
            }
            // Apply the perspective transform to every point pair
            for (int x = 0; x < max - 1; x += 2) {
                float px = points[x];
                float py = points[x + 1];
                // The shared denominator makes this a projective mapping rather than an affine
                // one.
                float denominator = transform.c * px + transform.f * py + transform.i;
                points[x] = (transform.a * px + transform.d * py + transform.g) / denominator;
                points[x + 1] = (transform.b * px + transform.e * py + transform.h) / denominator;
            }
            int width = image.a;
            int height = image.b;
            // Pull points lying just outside the image back onto its edge, from both ends of the row
            boolean nudged = true;
            // The int cast truncates toward zero, so -0.7 becomes 0 and needs no change, while
            // -1.3 becomes -1 and is set to 0; -2.1 becomes -2 and throws. The scan stops at the
            // first point that needed no nudge, so only the ends of the row are checked here.
            for (int offset = 0; offset < max - 1 && nudged; offset += 2) {
                int px = (int) points[offset];
                int py = (int) points[offset + 1];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw e0.g_2.a();
                }
                nudged = false;
                if (px == -1) {
                    points[offset] = 0.0f;
                    nudged = true;
                } else if (px == width) {
                    points[offset] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[offset + 1] = 0.0f;
                    nudged = true;
                } else if (py == height) {
                    points[offset + 1] = height - 1;
                    nudged = true;
                }
            }
            nudged = true;
            // The same check and clamping run from the last point backwards, with the same early
            // stop.
            for (int offset = max - 2; offset >= 0 && nudged; offset -= 2) {
                int px = (int) points[offset];
                int py = (int) points[offset + 1];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw e0.g_2.a();
                }
                nudged = false;
                if (px == -1) {
                    points[offset] = 0.0f;
                    nudged = true;
                } else if (px == width) {
                    points[offset] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[offset + 1] = 0.0f;
                    nudged = true;
                } else if (py == height) {
                    points[offset + 1] = height - 1;
                    nudged = true;
                }
            }
            // Interior points skipped by the edge scans may still fall outside the image; the
            // resulting index error is turned into the same exception.
            try {
                for (int x2 = 0; x2 < max; x2 += 2) {
                    if (image.b((int) points[x2], (int) points[x2 + 1])) {
                        bits.h(x2 / 2, y);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw e0.g_2.a();
            }
        }
        return bits;
    }

    /**
     * Maps the Surface.ROTATION_0 to ROTATION_270 codes 0 to 3 onto degrees. Any other value
     * throws.
     */
    public static int getDisplayRotationDegrees(int rotation) {
        if (rotation == 0) {
            return 0;
        }
        if (rotation == 1) {
            return 90;
        }
        if (rotation == 2) {
            return 180;
        }
        if (rotation == 3) {
            return 270;
        }
        throw new IllegalArgumentException("Unsupported surface rotation: " + rotation);
    }

}
