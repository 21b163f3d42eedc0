/*
 * Paints a FrameLayout's background as a speech bubble with a tail at its bottom left or bottom
 * right corner. The tail side comes from the tailOnRight XML attribute and sizes are scaled by
 * display density. On every draw, a Path with three rounded corners and a pointed tail is built
 * from the current bounds. The drawable's padding keeps child content inside the bubble and clear
 * of the tail.
 */
package com.mivevex.androix.shared.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivevex.androix.R;

/**
 * Layout container drawn as a speech bubble with a tail at its bottom left or bottom right corner.
 */
public class SpeechBubbleLayout extends FrameLayout {

	/**
	 * Initializes the view from attributes given in XML.
	 */
	public SpeechBubbleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyStyle(context, attrs, 0, 0);
	}

	public final void applyStyle(
			Context context,
			AttributeSet attrs,
			int defStyleAttr,
			int defStyleResource
	) {
		boolean tailOnRight;

		// tailOnRight defaults to false, which puts the tail at the bottom left; the TypedArray is
		// recycled once the value is read.
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SpeechBubbleLayout, defStyleAttr, defStyleResource
		);
		tailOnRight = a.getBoolean(R.styleable.SpeechBubbleLayout_tailOnRight, false);
		a.recycle();

		BubbleDrawable bubbleDrawable = new BubbleDrawable(tailOnRight);
		// The scale must be set before setBackground, because setting a background reads the
		// drawable's padding, and that padding depends on the scale.
		BubbleDrawable.applyScale(bubbleDrawable, context.getResources().getDisplayMetrics().density);
		setBackground(bubbleDrawable);
	}

	/** Draws the speech bubble image. */
	public static class BubbleDrawable extends Drawable {
		/**
		 * These sizes are in dp and are multiplied by scale whenever they are drawn or turned into
		 * padding.
		 */
		private static final int BUBBLE_TRIANGLE_HEIGHT = 15;
		private static final int BUBBLE_TRIANGLE_WIDTH = 10;
		private static final int BUBBLE_PADDING = 12;
		private static final int ARC_RADIUS = 5;

		public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public float scale = 1f;
		public final RectF bottomLeftCorner = new RectF();
		public final RectF bottomRightCorner = new RectF();
		public final RectF topLeftCorner = new RectF();
		public final RectF topRightCorner = new RectF();
		public final RectF bounds = new RectF();
		public final boolean tailOnRight;

		public BubbleDrawable(boolean tailOnRight) {
			this.tailOnRight = tailOnRight;
		}

		public final void setScale(float scale) {
			this.scale = scale;
		}

		@Override
		public void draw(Canvas canvas) {
			Path path = new Path();
			bounds.set(getBounds());
			// Insetting by half the scale keeps the one-scale-wide stroke inside the bounds, since
			// half of a stroke lies outside its path.
			bounds.inset(scale / 2, scale / 2);

			// Each corner oval is a square of side 2 * ARC_RADIUS * scale, for example 20 px at
			// density 2.
			float diameter = (2 * ARC_RADIUS) * scale;

			// The tail side gives up BUBBLE_TRIANGLE_WIDTH * scale of width, so left and right are
			// the edges of the bubble body.
			float left = bounds.left + (tailOnRight ? 0 : BUBBLE_TRIANGLE_WIDTH * scale);
			float right = bounds.right - (tailOnRight ? BUBBLE_TRIANGLE_WIDTH * scale : 0);
			bottomLeftCorner.set(left, bounds.bottom - diameter, left + diameter, bounds.bottom);
			bottomRightCorner.set(right - diameter, bounds.bottom - diameter, right, bounds.bottom);
			topLeftCorner.set(left, bounds.top, left + diameter, bounds.top + diameter);
			topRightCorner.set(right - diameter, bounds.top, right, bounds.top + diameter);

			if (tailOnRight) {
				// Starts at the tail tip in the bounds' bottom right corner and runs along the
				// bottom and round three corner arcs. It then goes down the body's right edge to
				// BUBBLE_TRIANGLE_HEIGHT above the bottom, and closing back to the tip draws the
				// tail's slanted side.
				path.moveTo(bounds.right, bounds.bottom);
				path.lineTo(bottomLeftCorner.right, bounds.bottom);
				path.arcTo(bottomLeftCorner, 90f, 90f);
				path.arcTo(topLeftCorner, 180f, 90f);
				path.arcTo(topRightCorner, 270f, 90f);
				path.lineTo(right, bounds.bottom - (scale * BUBBLE_TRIANGLE_HEIGHT));
				path.close();
				paint.setColor(0xFFE2F3F7);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, paint);
			} else {
				// Mirror image of the path above, built with negative sweeps from the bottom left
				// tip; this variant is stroked, not filled.
				path.moveTo(bounds.left, bounds.bottom);
				path.lineTo(bottomRightCorner.left, bounds.bottom);
				path.arcTo(bottomRightCorner, 90f, -90f);
				path.arcTo(topRightCorner, 0f, -90f);
				path.arcTo(topLeftCorner, 270f, -90f);
				path.lineTo(left, bounds.bottom - (scale * BUBBLE_TRIANGLE_HEIGHT));
				path.close();
				paint.setColor(0x28000000);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(1 * scale);
				canvas.drawPath(path, paint);
			}
		}

		@Override public void setAlpha(int alpha) {}

		@Override public void setColorFilter(@Nullable ColorFilter colorFilter) {}

		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public boolean getPadding(Rect padding) {
			// Example at density 2: top and bottom are 24, the tail side is ceil(22 * 2) = 44 and
			// the other side is 24.
			padding.top = (int) Math.ceil(BUBBLE_PADDING * scale);
			padding.bottom = (int) Math.ceil((BUBBLE_PADDING * scale));
			padding.left = (int) Math.ceil(((tailOnRight ? 0 : BUBBLE_TRIANGLE_WIDTH) + BUBBLE_PADDING) * scale);
			padding.right = (int) Math.ceil(((tailOnRight ? BUBBLE_TRIANGLE_WIDTH : 0) + BUBBLE_PADDING) * scale);
			return true;
		}
		
		public static void applyScale(@NonNull BubbleDrawable bubbleDrawable, float deviceScale) {
			bubbleDrawable.setScale(deviceScale);
		}
	}
}
