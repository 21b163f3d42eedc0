/*
 * Lays out one child so it is centred horizontally on the whole display, not just within this
 * layout, and centred vertically within the layout's own height. Each layout pass reads the
 * display width and this layout's on-screen left edge. It then works out the centred position in
 * screen coordinates and shifts it into local coordinates. If there is no child, or the child
 * would not fit, ordinary FrameLayout layout is used.
 */
package com.mivevex.androix.shared.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class CenterOnScreenLayout extends FrameLayout {
	/**
	 * Refilled from the default display on every layout pass; only widthPixels is read.
	 */
	public DisplayMetrics displayMetrics;
	public Rect visibleRect = new Rect();

	public CenterOnScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDisplayMetrics();
	}

	public final void initDisplayMetrics() {
		displayMetrics = new DisplayMetrics();
	}

	@Override
	@SuppressWarnings("SuspiciousNameCombination")
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = w.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// visibleRect.left is this layout's left edge in root-view coordinates, so subtracting it
		// turns screen-based x positions into local ones.
		getGlobalVisibleRect(visibleRect);
		final int xStart = visibleRect.left;
		final int xEnd = xStart + r;
		final int screenWidth = displayMetrics.widthPixels;

		// we expect one child
		View child = getChildAt(0);
		if (child == null) {
			super.onLayout(changed, xStart, t, xEnd, b);
			return;
		}

		// Measured sizes come from the measure pass that runs before layout. Example: screen width
		// 1080 and child width 400 give centredLeft 340; with xStart 100 the child is placed from
		// local x 240 to 640.
		final int childWidth = child.getMeasuredWidth();
		final int childHeight = child.getMeasuredHeight();
		// center on screen
		int centeredLeft = (screenWidth - childWidth) / 2;
		// Vertical centring uses only this layout's height b - t, not the screen height.
		int centeredTop = (b - t - childHeight) / 2;
		// The right-hand side reduces to xEnd. If the centred child would extend past it or start
		// left of xStart, normal FrameLayout layout is used instead.
		if ((centeredLeft + childWidth) > (xEnd - xStart + xStart) || centeredLeft < xStart) {
			super.onLayout(changed, xStart, t, xEnd, b);
		} else
			child.layout(centeredLeft - xStart, centeredTop, centeredLeft - xStart + childWidth, centeredTop + childHeight);
	}
}
