/*
 * A single View click listener serving several MainActivity buttons, chosen by the action code
 * passed at construction. Codes 0 and 2 call resetToDefaultServer; code 1 and any other code call
 * loadCurrentUrl.
 */
package app.agent;

import android.view.View;

import com.ralvilia.mobile.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    /**
     * Fixed at construction; any value outside 0 to 2 behaves like 1.
     */
    public final int action;
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                int flags = MainActivity.NO_FLAGS;
                mainActivity.resetToDefaultServer();
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                int flags2 = MainActivity.NO_FLAGS;
                mainActivity2.loadCurrentUrl();
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                int flags3 = MainActivity.NO_FLAGS;
                mainActivity3.resetToDefaultServer();
                return;
            default:
                MainActivity mainActivity4 = this.activity;
                int flags4 = MainActivity.NO_FLAGS;
                mainActivity4.loadCurrentUrl();
                return;
        }
    }

    /**
     * The activity is held for the listener's lifetime, and every click runs on it directly.
     */
    public ClickHandler(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }
}
