package com.mivevex.androix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.util.DeviceUtils;

/**
 * A view sized to the height of the status bar, meant to be drawn behind it.
 */
public class StatusBarBackground extends View {
	public StatusBarBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = DeviceUtils.getStatusBarHeight(getContext());
		// The layout editor has no real status bar, so a 22 dp placeholder is used, which is 66 px
		// at density 3.
		if (isInEditMode()) {
			height = (int)(22 * getResources().getDisplayMetrics().density);
		}
		setMeasuredDimension(width, height);
	}
}
