/*
 * A checkable text chip holding a key and a value, with a tiled striped pill drawn behind its text
 * when it is striped and checked. The paint, path and rect are static and shared by all instances;
 * the first instance whose stripe drawable is a BitmapDrawable creates them, and later instances
 * reuse the same shader.
 */
package com.mivevex.androix.discover.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.mivevex.androix.R;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;


public class DiscoverSelectorItem extends CheckedTextView {
	public static Paint stripePaint;
	
	public static Path clipPath;
	public static RectF clipRect;
	
	public static int cornerRadius;
	
	public CharSequence key;
	public CharSequence value;

	public boolean striped;
	
	public DiscoverSelectorItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.discoverSelector, 0, 0);
		
		// Index 1 of the discoverSelector styleable; bind replaces it.
		value = a.getString(1);
		a.recycle();
		
		// If the drawable is not a bitmap, stripePaint stays null and the next instance tries
		// again; onDraw then skips the stripes.
		if(null == stripePaint) {
			Drawable d = ContextCompat.getDrawable(context, R.drawable.selector_stripe_tile);
			if(d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				BitmapShader bmpShader = new BitmapShader(bd.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				
				stripePaint = new Paint();
				stripePaint.setShader(bmpShader);
				stripePaint.setHinting(Paint.HINTING_ON);
				stripePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
				clipPath = new Path();
				clipRect = new RectF();
				
				cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
				
			} else {
				BCLog.uiLog.warn("DiscoverSelectorItem: missing background resource");
			}
		}
	}

	public void bind(CharSequence key, CharSequence value, CharSequence label, boolean striped) {
		this.key = key;
		this.value = value;
		this.striped = striped;
		
		setText(label);
	}

	public CharSequence getKey() {
		return key;
	}

	public CharSequence getLabel() {
		return getText();
	}

	public CharSequence getValue() {
		return value;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// clipPath and clipRect are created together with stripePaint, so a non-null stripePaint
		// means both exist.
		if(striped && stripePaint != null && isChecked()) {
			clipPath.reset();
			clipRect.set(0, 0, getWidth(), getHeight());
			// Fully rounded ends: radius is half the height
			int halfHeight = getHeight() / 2;
			// Example: a height of 36 gives a radius of 18; a height of 35 gives 17, since the
			// half is taken in integers.
			float radius = halfHeight;
			clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
			canvas.drawPath(clipPath, stripePaint);
		}
		
		// Drawn after the stripes so the text stays on top.
		super.onDraw(canvas);
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so the stripe background follows the checked state.
		postInvalidate();
	}
}
