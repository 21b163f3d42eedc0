/*
 * Tiles a bitmap behind a ListView's rows and shifts the tiles with the first visible row, so the
 * pattern scrolls with the content. It also adds a switch that stops the list from intercepting
 * touches. The tile bitmap and its size are read once in the constructor. dispatchDraw paints the
 * tiles before the children, so the rows draw on top. Nested-scrolling calls go to a
 * NestedScrollingChildHelper, and a gesture detector exists only while the view is attached.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mivevex.shared.util.BCLog;

import com.mivevex.androix.R;

import app.ui2.ImageGalleryListener;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

/**
 * A list view with a tiling background drawn behind its children
 */
public class ScrollingBackgroundListView extends ListView implements ImageGalleryListener, NestedScrollingChild {
	public ScrollingBackgroundListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
		initNestedHelper();
	}

	/**
	 * nestedHelper has no field initializer, so a helper created while the base constructor calls
	 * setNestedScrollingEnabled is kept rather than overwritten. The null check makes any later
	 * call a no-op.
	 */
	public final void initNestedHelper() {
		if (nestedHelper == null) {
			nestedHelper = new NestedScrollingChildHelper(this);
		}
	}

	public final void readAttributes(Context context, AttributeSet attrs, int style) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollingBackgroundListViewLayout,
			style, 0);

		Resources res = getResources();
		// Attribute index 0 names the tile drawable. If decoding gives null, background stays null
		// and tileWidth and tileHeight stay 0, so dispatchDraw draws no tiles.
		int rid = a.getResourceId(0, 0);
		try {
			Bitmap bgImg = BitmapFactory.decodeResource(res, rid);
			if (bgImg != null) {
				tileWidth = bgImg.getWidth();
				tileHeight = bgImg.getHeight();
				background = bgImg;
			}
		} catch (Resources.NotFoundException ex) {
			BCLog.uiLog.error(ex, "Could not find background for scrolling background list view");
		}
		a.recycle();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Returns true when the fling is at least as vertical as it is horizontal, e.g.
				// velocities of 300 across and 800 down give true.
				return Math.abs(velocityX) <= Math.abs(velocityY);
			}
		});
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		gestureDetector = null;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		View firstChild;
		int offset = 0;
		int childCount = getChildCount();
		int scrollY = 0;

		// tiles are offset by the first child's position so the background follows the content
		if(childCount > 0) {
			firstChild = getChildAt(0);
			// Example: a first row at top -40 with a top padding of 10 starts the tile rows at y =
			// -50, so the tiles move up together with the rows.
			scrollY = firstChild.getTop()-getPaddingTop();
		}

		int offsetY = scrollY;

		int colWidth = tileWidth;
		int rowHeight = tileHeight;

		int width = getWidth();
		int height = getHeight();

		if (background != null) {
			// Columns always start at x = 0, and tiles are drawn at their natural size until the
			// view's width and height are covered. Because background is non-null here, both step
			// sizes come from that bitmap's own dimensions.
			for (int x = offset; x < width; x += colWidth) {
				for (int y = offsetY; y < height; y += rowHeight) {
					canvas.drawBitmap(background, x, y, null);
				}
			}
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public void setInterceptDisabled(boolean disabled) {
		// When set, onInterceptTouchEvent returns false, so touches go on to the children instead
		// of being taken for list scrolling.
		interceptDisabled = disabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptDisabled ? false : super.onInterceptTouchEvent(ev);
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		// All nested-scrolling calls go to the helper, which may be made here during base construction.
		initNestedHelper();
		nestedHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		// This and the other forwarding calls rely on nestedHelper already existing, which the
		// constructor ensures.
		return nestedHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedHelper.stopNestedScroll();
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
			int[] offsetInWindow) {
		return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	public Bitmap background;
	public GestureDetector gestureDetector;
	public int tileHeight;
	public int tileWidth;
	public boolean interceptDisabled;
	public NestedScrollingChildHelper nestedHelper;
}
