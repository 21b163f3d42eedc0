package com.mivevex.androix.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Overlay with a centered spinner that appears only when loading takes longer than SHOW_DELAY_MS,
 * so quick loads don't flash it. Once shown it stays at least MIN_SHOW_MS.
 */
public class DelayedProgressOverlay extends FrameLayout {
    public static final long SHOW_DELAY_MS = 500;
    public static final long MIN_SHOW_MS = 500;

    /**
     * When the overlay became visible, or -1 while it is hidden.
     */
    public long shownAt = -1;
    public boolean wanted;
    /**
     * Times the delays whether or not the overlay is attached yet; show() often comes before.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (wanted) {
                shownAt = System.currentTimeMillis();
                setVisibility(VISIBLE);
            }
        }
    };

    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            shownAt = -1;
            setVisibility(GONE);
        }
    };

    public DelayedProgressOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The overlay swallows touches to the content below while it shows.
        setClickable(true);
        setVisibility(GONE);
    }

    public void show() {
        wanted = true;
        handler.removeCallbacks(hideRunnable);
        if (shownAt < 0) {
            handler.removeCallbacks(showRunnable);
            handler.postDelayed(showRunnable, SHOW_DELAY_MS);
        }
    }

    public void hide() {
        wanted = false;
        handler.removeCallbacks(showRunnable);
        if (shownAt < 0) {
            setVisibility(GONE);
            return;
        }
        long shownFor = System.currentTimeMillis() - shownAt;
        if (shownFor >= MIN_SHOW_MS) {
            hideRunnable.run();
        } else {
            handler.postDelayed(hideRunnable, MIN_SHOW_MS - shownFor);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(showRunnable);
        handler.removeCallbacks(hideRunnable);
        if (!wanted && shownAt >= 0) {
            hideRunnable.run();
        }
    }
}
