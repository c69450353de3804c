package app.agent;

import android.animation.ValueAnimator;

public final class ScanLineUpdateListener
            implements ValueAnimator.AnimatorUpdateListener {

        public final ScanLineView owner;

        public ScanLineUpdateListener(ScanLineView view) {
            owner = view;
        }

        /**
         * Stores the animated fraction on the view and redraws it.
         */
        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            // The animator is built with ofFloat, so the value is a Float from 0 to 1.
            // Invalidating triggers a redraw at the new position.
            owner.fraction = (Float) animation.getAnimatedValue();
            owner.invalidate();
        }
    }
