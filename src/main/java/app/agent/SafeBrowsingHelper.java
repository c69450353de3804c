/*
 * Sends a Safe Browsing hit back to safety on API 27 and later.
 */
package app.agent;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.SafeBrowsingResponse;

@TargetApi(Build.VERSION_CODES.O_MR1)
public abstract class SafeBrowsingHelper {
    public static void goBackToSafety(SafeBrowsingResponse response) {
        // true asks for the threat to be reported.
        response.backToSafety(true);
    }
}
