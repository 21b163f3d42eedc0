/*
 * Forwards every touch on a view to its PressStateTracker, and the tracker's return value decides
 * whether the event is consumed.
 */
package touch;

import android.view.MotionEvent;
import android.view.View;

import press.PressStateTracker;

/**
 * Hands a view's touches to its press tracker.
 */
public class TouchPressListener<V extends View> implements View.OnTouchListener {

    private final PressStateTracker<V> tracker;

    public TouchPressListener(PressStateTracker<V> tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return tracker.onTouchEvent(event);
    }
}
