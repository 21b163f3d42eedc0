/*
 * Lets a RecyclerView inside scrolling parents keep gestures along its own orientation. Each
 * intercepted event goes to a GestureDetector while the RecyclerView is briefly stored in a field,
 * so onScroll can check whether the list, its NestedCoordinatorLayout parent or a ViewPager above
 * it can move. The first scroll of a gesture fixes horizontalLock. While the lock is true, move
 * events make the parent stop intercepting, and the grandparent too when the parent is a
 * NestedCoordinatorLayout. The lock is cleared when the gesture ends.
 */
package app.recycler;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.shared.widget.NestedCoordinatorLayout;

public class NestedScrollTouchListener extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener {

    public final GestureDetector gestureDetector;
    public final int orientation;

    /**
     * Null until the first scroll of a gesture decides it. True means the dominant axis matched
     * orientation and that axis could scroll.
     */
    public Boolean horizontalLock = null;
    public RecyclerView recyclerView;
    public boolean disallowIntercept;

    public NestedScrollTouchListener() {
        this(RecyclerView.HORIZONTAL);
    }

    public NestedScrollTouchListener(int orientation) {
        this.orientation = orientation;
        gestureDetector = new GestureDetector(null, this);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
        // While set, onInterceptTouchEvent returns at once and skips both the detector and the
        // lock reset.
        disallowIntercept = disallow;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {
        // This function is empty.
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (disallowIntercept) {
            return false;
        }
        final int action = e.getActionMasked();

        // Stash the RecyclerView so that it is available to the scroll event gesture handler
        recyclerView = rv;
        boolean containerGesture = gestureDetector.onTouchEvent(e);
        // Cleared right after the detector call, so onScroll sees a list only during this call and
        // otherwise treats both axes as scrollable.
        recyclerView = null;

        boolean scrolling = containerGesture && action == MotionEvent.ACTION_MOVE;
        Boolean horizontal = horizontalLock != null ? horizontalLock : false;
        // Passing false on every other event, including down and up, lets the parent intercept
        // again.
        rv.getParent().requestDisallowInterceptTouchEvent(scrolling && horizontal);
        if (rv.getParent().getParent() != null && rv.getParent() instanceof NestedCoordinatorLayout) {
            rv.getParent().getParent().requestDisallowInterceptTouchEvent(scrolling && horizontal);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            horizontalLock = null;
        }

        // This, in combination with `requestDisallowInterceptTouchEvent` disables the NestedCoordinatorLayout from operating
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Reports the down event as handled, so the detector's result for it is true.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent down, MotionEvent e2, float scrollX, float scrollY) {
        // A fractional distance is truncated to an int direction, so 0.6 px becomes 0.
        boolean canScrollX = recyclerView == null || recyclerView.canScrollHorizontally((int) scrollX);
        boolean canScrollY = recyclerView == null || recyclerView.canScrollVertically((int) scrollY);

        if (recyclerView != null && recyclerView.getParent() instanceof NestedCoordinatorLayout) {
            // Fall back to checking the containing CoordinatorLayout
            CoordinatorLayout coordinator = (CoordinatorLayout) recyclerView.getParent();
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();

            canScrollX = canScrollX || coordinator.canScrollHorizontally((int) scrollX);
            canScrollY = canScrollY || coordinator.canScrollVertically((int) scrollY);

            if (coordinator.getParent() != null && coordinator.getParent() instanceof ViewPager) {
                ViewPager viewPager = (ViewPager) coordinator.getParent();
                canScrollX = canScrollX || viewPager.getLeft() > 0 && viewPager.getRight() < viewPager.getWidth();
                canScrollY = canScrollY || viewPager.getTop() > 0 && viewPager.getBottom() < viewPager.getHeight();
            }
        }

        if (horizontalLock == null) {
            // Ties go to the vertical branch. A scrollX of 12 with a scrollY of -5 locks a
            // HORIZONTAL list only if it can scroll in X, while 5 and 5 test the vertical axis.
            if (Math.abs(scrollX) > Math.abs(scrollY)) {
                horizontalLock = orientation == RecyclerView.HORIZONTAL && canScrollX;
            } else {
                horizontalLock = orientation == RecyclerView.VERTICAL && canScrollY;
            }
        }

        // We'll consume every event that maybe might do something, but willingly
        // give up control to the NestedCoordinatorLayout if we think we've hit the
        // edge of the list.
        return true;
    }
}
