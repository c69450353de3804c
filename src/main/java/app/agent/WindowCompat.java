/*
 * Makes window content lay out inside the system bars; setDecorFitsSystemWindows needs API level
 * 30 or higher.
 */
package app.agent;

import android.view.Window;

public abstract class WindowCompat {

    public static void setDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

}
