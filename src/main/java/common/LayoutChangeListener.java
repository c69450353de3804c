package common;

import android.view.View;

import com.ralvilia.mobile.MainActivity;

/**
 * Watches the update banner: when its layout changes, the content below is moved to clear it.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public LayoutChangeListener(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        activity.updateContentTopMargin();
    }
}
