/*
 * Lets a row's center view be dragged left over a view on its right, kept between closed
 * (translation 0) and fully open (minus the right view's width), then animated to one end on
 * release. onInterceptTouchEvent watches gestures meant for the children and takes them over once
 * horizontal travel passes the touch slop and outweighs vertical travel. onTouchEvent then moves
 * the center view, and on up or cancel hands the row to settle. settle records the open state and
 * adds opened rows to the static revealed list, which closeRevealed walks. onFinishInflate must
 * run before setRightEnabled or setCenterViewClick, since both use the views it looks up.
 */
package com.mivevex.androix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mivevex.androix.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Row whose center view (R.id.center) slides left under the finger to reveal the view behind it
 * on the right (R.id.reveal_right). Released past half the right view's width it stays open;
 * otherwise it springs back. Rows of one reveal group (the revealGroup attribute) are closed
 * together with closeRevealed.
 */
public class SwipeToRevealView extends FrameLayout {

    /**
     * Swipe lifecycle and a click on the revealed view.
     */
    public interface SwipeListener {
        void onSwipeStarted(View view);

        void onSwipeEnded(View view);

        void onRightViewClicked(View view);
    }

    /**
     * Length in ms of the open or close animation run by settle.
     */
    public static final long SETTLE_MS = 150;

    /**
     * Rows currently open, held weakly so recycled or detached rows can go.
     */
    public static final List<WeakReference<SwipeToRevealView>> revealed = new ArrayList<>();

    /**
     * Pixels a finger must travel sideways before a drag starts; group is null when the
     * revealGroup attribute is unset.
     */
    public final int touchSlop;
    public final String group;
    public View centerView;
    public View rightView;
    public SwipeListener listener;
    public boolean rightEnabled = true;
    /**
     * Set only by settle, so it reflects the last target, even while that animation is still
     * running.
     */
    public boolean open;

    /**
     * Taken on each down event; startTranslation lets a drag that begins on an open row continue
     * from its open offset.
     */
    public float downX;
    public float downY;
    public float startTranslation;
    public boolean dragging;

    public SwipeToRevealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeToRevealView);
        group = a.getString(R.styleable.SwipeToRevealView_revealGroup);
        a.recycle();
    }

    /**
     * Closes every open row of the group shown in this context.
     */
    public static void closeRevealed(Context context, String group) {
        // The iterator's remove drops entries while walking: cleared references are pruned, and
        // matching rows are removed before closing.
        for (Iterator<WeakReference<SwipeToRevealView>> it = revealed.iterator(); it.hasNext(); ) {
            SwipeToRevealView view = it.next().get();
            if (view == null) {
                it.remove();
            } else if (view.getContext() == context && group.equals(view.group)) {
                // settle(false) adds nothing back, so a closed row leaves the list here.
                it.remove();
                view.settle(false);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        centerView = findViewById(R.id.center);
        rightView = findViewById(R.id.reveal_right);
        // The row closes first, then the listener hears of the click.
        rightView.setOnClickListener(v -> {
            settle(false);
            if (listener != null) {
                listener.onRightViewClicked(v);
            }
        });
    }

    public void setRightEnabled(boolean enabled) {
        rightEnabled = enabled;
        // INVISIBLE keeps the right view's layout space; closing stops the center view staying
        // shifted over a hidden view.
        rightView.setVisibility(enabled ? VISIBLE : INVISIBLE);
        if (!enabled) {
            settle(false);
        }
    }

    /**
     * A tap on an open row closes it instead of reaching this listener.
     */
    public void setCenterViewClick(View.OnClickListener click) {
        centerView.setOnClickListener(v -> {
            if (open) {
                settle(false);
            } else {
                click.onClick(v);
            }
        });
    }

    public void setRightViewListener(SwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With the right side off, every gesture goes to the children untouched.
        if (!rightEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded here as well, because a child may consume it and
                // onTouchEvent would then never see it.
                downX = event.getX();
                downY = event.getY();
                startTranslation = centerView.getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // With a slop of 16, dx 20 and dy 5 start a drag, while dx 20 and dy 25 leave the
                // gesture to the children.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    startDrag();
                }
                break;
        }
        // Returning true steals the rest of the gesture, so later events arrive in onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!rightEnabled) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = centerView.getTranslationX();
                // Claiming the down is what keeps the following move and up events coming when no
                // child took the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    float translation = startTranslation + event.getX() - downX;
                    // With a right view 120 wide: starting open at -120 and moving 30 further left
                    // gives -150, held at -120; moving right from 0 stays at 0.
                    centerView.setTranslationX(Math.max(-rightView.getWidth(), Math.min(0, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // With a width of 120, an offset of -70 opens (70 > 60) and -50 closes.
                    settle(-centerView.getTranslationX() > rightView.getWidth() / 2f);
                    if (listener != null) {
                        listener.onSwipeEnded(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    public final void startDrag() {
        dragging = true;
        // Stops the parent, such as a scrolling list, from taking the gesture while the row is
        // dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (listener != null) {
            listener.onSwipeStarted(this);
        }
    }

    /**
     * Animates the row fully open or closed.
     */
    public void settle(boolean open) {
        this.open = open;
        centerView.animate().translationX(open ? -rightView.getWidth() : 0).setDuration(SETTLE_MS).start();
        if (open) {
            // Each open adds an entry; closing never removes one, which is left to closeRevealed.
            revealed.add(new WeakReference<>(this));
        }
    }
}
