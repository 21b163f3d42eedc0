/*
 * Turns the raw touches forwarded from a view's onTouchEvent into press callbacks. ACTION_DOWN
 * marks the view pressed and schedules a runnable on the main looper for the platform's long-press
 * timeout. If that runnable runs before the finger lifts, it fires LONG_PRESS_START; UP and CANCEL
 * both go through reset, which cancels the runnable and fires LONG_PRESS_END if a long press had
 * begun. A tap fires only on UP when no long press started, so one gesture gives either a tap or a
 * start/end pair, never both.
 */
package press;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on one view into presses: a tap (type 0), the start of a long press (type 1)
 * and the end of that long press (type 2).
 */
public class PressStateTracker<V extends View> {

    public static final int TAP = 0;
    public static final int LONG_PRESS_START = 1;
    public static final int LONG_PRESS_END = 2;

    public interface Listener<V> {
        void onPress(V view, int type);
    }

    private final V view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener<V> listener;
    private boolean pressed;
    private boolean longPressed;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            fire(LONG_PRESS_START);
        }
    };

    public PressStateTracker(V view) {
        this.view = view;
    }

    public void setListener(Listener<V> listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any earlier gesture first, so a new DOWN without a prior UP or CANCEL
                // still ends a stale long press and drops its pending runnable.
                reset();
                pressed = true;
                view.setPressed(true);
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_UP:
                // Read before reset, which clears both flags; after a long press this is false, so
                // UP gives only the LONG_PRESS_END that reset fires.
                boolean tap = pressed && !longPressed;
                reset();
                if (tap) {
                    fire(TAP);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            default:
                // Moves and other actions are consumed only while a press is in progress.
                return pressed;
        }
    }

    /** Drops the press in progress; a long press that had started is ended (type 2). */
    public void reset() {
        handler.removeCallbacks(longPressRunnable);
        view.setPressed(false);
        // Captured before the flags are cleared so LONG_PRESS_END fires once, with the tracker
        // already idle.
        boolean wasLong = longPressed;
        pressed = false;
        longPressed = false;
        if (wasLong) {
            fire(LONG_PRESS_END);
        }
    }

    private void fire(int type) {
        if (listener != null) {
            listener.onPress(view, type);
        }
    }
}
