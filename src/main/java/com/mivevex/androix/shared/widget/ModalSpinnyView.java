package com.mivevex.androix.shared.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;

/**
 * A translucent overlay with a centered spinny ProgressBar that blocks touches to the views beneath it.
 */
public class ModalSpinnyView extends FrameLayout {
	public ModalSpinnyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ModalSpinnyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// consume touches so the views underneath don't receive them
		return true;
	}

	private void setup(Context context) {
		// ARGB white at 0x99 alpha, about 60% opaque, so the content beneath stays faintly
		// visible.
		setBackgroundColor(0x99ffffff);

		// Starts hidden and fully transparent; callers must set it visible and raise alpha to show
		// it.
		setAlpha(0);
		setVisibility(View.GONE);
		ViewCompat.setTranslationZ(this, 100f);

		ProgressBar spinnyProgressBar = new ProgressBar(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the spinner centred whatever size the overlay is.
		lp.gravity = Gravity.CENTER;
		spinnyProgressBar.setLayoutParams(lp);
		addView(spinnyProgressBar);
	}
}
