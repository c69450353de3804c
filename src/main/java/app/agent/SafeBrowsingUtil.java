/*
 * Answers a Safe Browsing hit by navigating back to safety with reporting enabled.
 */
package app.agent;

import android.webkit.SafeBrowsingResponse;

// 工具类，WebView 兼容层，用于处理安全浏览响应
public abstract class SafeBrowsingUtil {
    public static void returnToSafety(SafeBrowsingResponse response) {
        response.backToSafety(true);
    }
}
