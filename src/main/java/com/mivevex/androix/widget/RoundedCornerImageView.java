/*
 * Draws the image as a rounded rectangle by filling it with a BitmapShader built in
 * setImageDrawable, then stroking a thin border just inside that shape. onDraw takes the rounded
 * path only while a shader exists and the drawable is a BitmapDrawable or GlideDrawable; otherwise
 * the drawable draws itself. The corner radius comes from a layout attribute, and the border width
 * and color come from the setters. Each of these changes posts an invalidate, so the next onDraw
 * uses the new value.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import com.mivevex.androix.R;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import com.bumptech.glide.request.target.SquaringDrawable;

public class RoundedCornerImageView extends ArtView {
	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initPaints();
	}

	/**
	 * Called from the constructor after readAttributes, because onDraw writes into these objects
	 * on every rounded draw.
	 */
	public final void initPaints() {
		fillPaint = new Paint();
		borderPaint = new Paint();
		rect = new RectF();
	}

	public void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a;

		a = context.obtainStyledAttributes(attrs, R.styleable.RoundedArtView, 0, 0);
		// Attribute index 0 of RoundedArtView gives the corner radius in pixels, or 18 when it is
		// unset.
		setRadius(a.getDimensionPixelSize(0, 18));
		a.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if (drawable == null) {
			return;
		}

		if (drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
			return; // nothing to draw
		}

		Matrix drawableMatrix = getImageMatrix();
		// With no image matrix and no top or left padding, the drawable draws straight onto the
		// canvas with no rounding or border.
		if (drawableMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
			drawable.draw(canvas);
		} else {
			// The saved count lets restoreToCount undo the clip, translate and matrix concat in
			// one step, whichever of them ran.
			int saveCount = canvas.getSaveCount();
			canvas.save();
			if (getCropToPadding()) {
				final int scrollX = getScrollX();
				final int scrollY = getScrollY();
				canvas.clipRect(
					scrollX + getPaddingLeft(),
					scrollY + getPaddingTop(),
					scrollX + getRight() - getLeft() - getPaddingRight(),
					scrollY + getBottom() - getTop() - getPaddingBottom());
			}
			canvas.translate(getPaddingLeft(), getPaddingTop());
			if (drawableMatrix != null) {
				canvas.concat(drawableMatrix);
			}

			// The rect is sized to the drawable's intrinsic size in the coordinates set up by the
			// padding translate and the image matrix, so the matrix scales the rounded shape along
			// with the image.
			if (shader != null && (drawable instanceof BitmapDrawable || drawable instanceof GlideDrawable)) {
				fillPaint.setAntiAlias(true);
				fillPaint.setShader(shader);
				borderPaint.setAntiAlias(true);

				// A faint black stroke is the default, and any nonzero borderColor replaces it, so
				// a color of 0 keeps the default.
				borderPaint.setARGB(12, 0, 0, 0);
				borderPaint.setStrokeWidth(borderWidth);
				borderPaint.setStyle(Paint.Style.STROKE);
				if (borderColor != 0) {
					borderPaint.setColor(borderColor);
				}

				// Example: a 200x100 drawable is filled over 0,0 to 200,100, and its border is
				// stroked on 1,1 to 199,99.
				rect.set(0f, 0f, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				canvas.drawRoundRect(rect, radius, radius, fillPaint);

				// inset the border by one pixel so the stroke stays inside the image
				rect.top = 1f;
				rect.left = 1f;
				rect.right -= 1f;
				rect.bottom -= 1f;
				canvas.drawRoundRect(rect, radius, radius, borderPaint);
			} else {
				drawable.draw(canvas);
			}
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(this.borderColor);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setStyle(Paint.Style.STROKE);
		postInvalidate();
	}

	@Override
	public void setBorderWidth(int borderWidth) {
		// The argument is taken in density-independent units and converted to pixels, e.g. 2 at
		// density 3.0 gives 6 px.
		final float scale = getResources().getDisplayMetrics().density;
		this.borderWidth = (int)(borderWidth * scale);
		postInvalidate();
	}

	@Override public void setImageDrawable(Drawable drawable) {
		// The shader is rebuilt only for these three types. Any other drawable clears the
		// shader. CLAMP repeats the edge pixels beyond the bitmap.
		if (drawable instanceof BitmapDrawable) {
			shader = new BitmapShader(((BitmapDrawable) drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		} else if (drawable instanceof GlideBitmapDrawable) {
			shader = new BitmapShader(((GlideBitmapDrawable) drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		} else if (drawable instanceof SquaringDrawable && drawable.getCurrent() instanceof GlideBitmapDrawable) {
			// The wrapper's current drawable is a GlideBitmapDrawable here.
			shader = new BitmapShader(((GlideBitmapDrawable)drawable.getCurrent()).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		} else {
			shader = null;
		}
		super.setImageDrawable(drawable);
	}

	/**
	 * An unchanged value returns early and skips the redraw.
	 */
	public void setRadius(float radius) {
		if (this.radius == radius) {
			return;
		}
		this.radius = radius;
		postInvalidate();
	}

	public float radius;
	public Paint fillPaint;
	public Paint borderPaint;
	public RectF rect;
	/**
	 * Built from the current bitmap, and null makes onDraw fall back to plain drawing.
	 */
	public BitmapShader shader;
}
