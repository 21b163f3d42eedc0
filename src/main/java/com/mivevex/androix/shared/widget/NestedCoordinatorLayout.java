/*
 * A CoordinatorLayout that also acts as a nested scrolling child, so scrolling inside it can also
 * drive an outer scrolling parent. Its own NestedScrollingChildHelper passes every dispatch, start
 * and stop call to that outer parent. For pre-scroll, the outer parent is offered the distance
 * first, this layout's behaviours get the rest, and both amounts are added up. For scroll and
 * fling, the local behaviours act first and the same values are then forwarded. Start and stop are
 * mirrored outward, and the typed and untyped callback variants follow the same pattern.
 */
package com.mivevex.androix.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mivevex.shared.util.BCLog;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

/**
 * A {@link CoordinatorLayout} that is also a nested scrolling child: nested scroll and fling
 * events it receives are handled as usual and then forwarded to its own nested scrolling parent.
 */
public class NestedCoordinatorLayout extends CoordinatorLayout implements NestedScrollingChild {
	public static final BCLog LOG = BCLog.uiLog;
	/**
	 * Holds this view's link to its own nested scrolling parent.
	 */
	public final NestedScrollingChildHelper scrollHelper;

	public NestedCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		scrollHelper = new NestedScrollingChildHelper(this);
		// Enabled at construction so that the start calls made when a descendant begins scrolling
		// can find and engage an outer parent.
		setNestedScrollingEnabled(true);
	}

	/**
	 * The ...Type helpers pass an explicit scroll type, so typed callbacks can send their type
	 * outward unchanged.
	 */
	public boolean dispatchNestedPreScrollType(int dx, int dy, int[] consumed, @Nullable int[] offsetInWindow, int type) {
		return this.scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type);
	}

	public boolean dispatchNestedScrollType(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, @Nullable int[] offsetInWindow, int type) {
		return this.scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type);
	}

	public boolean startNestedScrollType(int axes, int type) {
		return this.scrollHelper.startNestedScroll(axes, type);
	}

	@Override
	public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		// The outer parent receives the same consumed and unconsumed amounts the local behaviours
		// saw, not only what is left after them.
		super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		this.dispatchNestedScrollType(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null, type);
	}

	public void stopNestedScrollType(int type) {
		this.scrollHelper.stopNestedScroll(type);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return this.scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return this.scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, @Nullable int[] consumed, @Nullable int[] offsetInWindow) {
		// Untyped dispatches pass type 0, the touch type.
		return this.scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, 0);
	}

	@Override
	public boolean dispatchNestedScroll(
			int dxConsumed,
			int dyConsumed,
			int dxUnconsumed,
			int dyUnconsumed,
			@Nullable int[] offsetInWindow) {
		return this.scrollHelper.dispatchNestedScroll(  // ViewCompat.TYPE_TOUCH
				dxConsumed,
				dyConsumed,
				dxUnconsumed,
				dyUnconsumed,
				offsetInWindow,
				0);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return this.scrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.scrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
		// Both results are computed before they are combined, so the outer parent is always
		// started. The scroll is accepted if either side wants it.
		boolean originalResult = super.onStartNestedScroll(child, target, axes, type);
		boolean startNestedScrollTypeResult = this.startNestedScrollType(axes, type);
		return (startNestedScrollTypeResult || originalResult);
	}

	@Override
	public void onStopNestedScroll(@NonNull View target, int type) {
		super.onStopNestedScroll(target, type);
		this.stopNestedScrollType(type);
	}

	@Override
	public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
		// Row 0 collects what the outer parent consumes; row 1 collects what this layout's
		// behaviours take from the remaining distance.
		int[][] tempConsumedArray = new int[2][2];
		this.dispatchNestedPreScrollType(dx, dy, tempConsumedArray[0], null, type);
		super.onNestedPreScroll(target,
				dx - tempConsumedArray[0][0],
				dy - tempConsumedArray[0][1],
				tempConsumedArray[1],
				type);
		// Example: dy 30, the outer parent takes 10, the behaviours are offered 20 and take 5, so
		// consumed[1] reports 15 to the scrolling child.
		consumed[0] = tempConsumedArray[0][0] + tempConsumedArray[1][0];
		consumed[1] = tempConsumedArray[0][1] + tempConsumedArray[1][1];
	}

	@Override
	public boolean onNestedFling(@NonNull View target, float velocityX, float velocityY, boolean consumed) {
		boolean originalResult = super.onNestedFling(target, velocityX, velocityY, consumed);
		// The fling is forwarded even if a local behaviour handled it, with the consumed flag
		// passed through as received.
		boolean dispatchResult = this.dispatchNestedFling(velocityX, velocityY, consumed);
		return (dispatchResult || originalResult);
	}

	@Override
	public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
		boolean originalResult = super.onNestedPreFling(target, velocityX, velocityY);
		boolean dispatchResult = this.dispatchNestedPreFling(velocityX, velocityY);
		return (dispatchResult || originalResult);
	}

	@Override
	public void onNestedPreScroll(@NonNull View target, int velocityX, int velocityY, @NonNull int[] consumed) {
		int[][] tempConsumedArray = new int[2][2];
		// Same split as the typed overload, fixed to touch type 0.
		this.dispatchNestedPreScrollType(velocityX, velocityY, tempConsumedArray[0], null, 0);
		super.onNestedPreScroll(target,
				velocityX - tempConsumedArray[0][0],
				velocityY - tempConsumedArray[0][1],
				tempConsumedArray[1],
				0);
		consumed[0] = tempConsumedArray[0][0] + tempConsumedArray[1][0];
		consumed[1] = tempConsumedArray[0][1] + tempConsumedArray[1][1];
	}

	@Override
	public void onNestedScroll(
			@NonNull View target,
			int dxConsumed,
			int dyConsumed,
			int dxUnconsumed,
			int dyUnconsumed) {
		super.onNestedScroll(  // ViewCompat.TYPE_TOUCH
				target,
				dxConsumed,
				dyConsumed,
				dxUnconsumed,
				dyUnconsumed);
		this.dispatchNestedScrollType(
				dxConsumed,
				dyConsumed,
				dxUnconsumed,
				dyUnconsumed,
				null,
				0);
	}

	@Override
	public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes) {
		boolean originalResult = super.onStartNestedScroll(child, target, axes);
		// The untyped start is handled by the helper as a touch scroll, in line with the type 0
		// used by the other untyped callbacks.
		boolean startNestedScrollResult = this.startNestedScroll(axes);
		return (startNestedScrollResult || originalResult);
	}

	@Override
	public void onStopNestedScroll(@NonNull View target) {
		super.onStopNestedScroll(target);
		this.stopNestedScroll();
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		this.scrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return this.scrollHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		this.scrollHelper.stopNestedScroll();
	}
}
