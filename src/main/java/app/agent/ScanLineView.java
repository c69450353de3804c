package app.agent;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralvilia.mobile.QrScannerActivity;

/**
 * Decorative scan line swept down the preview. It is hidden from accessibility (2) and ignores
 * clicks.
 */
public final class ScanLineView extends View {

        public final Paint paint;

        public final ValueAnimator animator;

        public final float density;

        public LinearGradient topGradient;

        public LinearGradient bottomGradient;

        public float fraction;

        public ScanLineView(QrScannerActivity activity) {
            super(activity);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            density = getResources().getDisplayMetrics().density;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            animator.setDuration(2600L);
            animator.setInterpolator(new LinearInterpolator());
            // Repeats forever (-1) and restarts from the top (1), so each sweep takes 2.6 s.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.addUpdateListener(new ScanLineUpdateListener(this));
        }

        @Override
        public final void onDetachedFromWindow() {
            // Cancelling stops further frame updates once the view leaves the window.
            animator.cancel();
            super.onDetachedFromWindow();
        }

        @Override
        public final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The gradients are built in onSizeChanged, so nothing is drawn before the first size
            // is known.
            if (topGradient == null) {
                return;
            }

            float density = this.density;
            // Example at density 2 and height 1000: clipTop = min(144, 120) = 120, and clipBottom
            // = 1000 - min(300, 220) = 780.
            float clipTop = Math.min(72.0f * density, getHeight() * 0.12f);
            float clipBottom = getHeight() - Math.min(150.0f * density, getHeight() * 0.22f);
            // max keeps the sweep from running upward on very short views.
            float previewBottom = Math.max(clipTop, clipBottom);
            float progress = fraction;
            // Fades the line in and out near both ends of the sweep.
            float alpha = Math.min(1.0f, Math.min(progress / 0.06f, (1.0f - progress) / 0.06f));
            Paint linePaint = paint;
            linePaint.setAlpha(Math.round(alpha * 255.0f));
            canvas.save();
            canvas.clipRect(0.0f, clipTop, getWidth(), previewBottom + (1.5f * density));
            // In the example, progress 0.5 puts the line at 120 + 660 × 0.5 = 450.
            canvas.translate(0.0f, (previewBottom - clipTop) * progress + clipTop);
            linePaint.setShader(bottomGradient);
            // A trail 38 dp tall above the line, inset 12 dp on each side.
            canvas.drawRect(12.0f * density, -(38.0f * density), getWidth() - (12.0f * density), 0.0f, linePaint);
            linePaint.setShader(topGradient);
            canvas.drawRect(0.0f, 0.0f, getWidth(), 1.5f * density, linePaint);
            linePaint.setShader(null);
            // Restoring undoes the clip and the translate before the next draw.
            canvas.restore();
        }

        @Override
        public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // Rebuilt on every size change because the top gradient spans the full width.
            int[] topColors = new int[]{3470741, -1439369835, -9371712, -1439369835, 3470741};
            float[] positions = new float[]{0.0f, 0.12f, 0.5f, 0.88f, 1.0f};

            Shader.TileMode tile = Shader.TileMode.CLAMP;
            topGradient = new LinearGradient(0.0f, 0.0f, width, 0.0f, topColors, positions, tile);
            float scale = density;
            // A vertical gradient over the 38 dp trail, ending at the line.
            bottomGradient = new LinearGradient(0.0f, -38.0f * scale, 0.0f, 0.0f, 3470741, 1144321429, Shader.TileMode.CLAMP);
        }
    }
