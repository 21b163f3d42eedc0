/*
 * Draws the same scrolling tile background behind a RecyclerView's children, sharing decoded
 * bitmaps across every instance through a static cache. The tile is chosen by a layout attribute
 * in the constructor. Focus highlighting is turned off on Android O and later.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.shared.util.BCLog;

import com.mivevex.androix.R;

public class ScrollingBackgroundRecyclerView extends RecyclerView  {
	public ScrollingBackgroundRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadBackground(context, attrs, 0);
		// setDefaultFocusHighlightEnabled exists only from API 26, which is why this call sits
		// behind the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setDefaultFocusHighlightEnabled(false);
		}
	}

	public final void loadBackground(Context context, AttributeSet attrs, int style) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollingBackgroundListViewLayout,
			style, 0);

		Resources res = getResources();
		int rid = a.getResourceId(0, 0);
		try {
			// A null decode result is stored as null, so the next instance with that id decodes
			// again. A non-null bitmap is decoded once per id.
			if(bitmapCache.get(rid) == null) {
				bitmapCache.put(rid, BitmapFactory.decodeResource(res, rid));
			}
			Bitmap bgImg = bitmapCache.get(rid);
			if (bgImg != null) {
				tileWidth = bgImg.getWidth();
				tileHeight = bgImg.getHeight();
				background = bgImg;
			}
		} catch (Resources.NotFoundException ex) {
			BCLog.uiLog.warn(new Object[]{"Could not find background for scrolling background list view: ", ex});
		}
		a.recycle();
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
			// Example: a first child at top 0 with a top padding of 16 starts the tile rows at y =
			// -16.
			scrollY = firstChild.getTop()-getPaddingTop();
		}

		int offsetY = scrollY;

		int colWidth = tileWidth;
		int rowHeight = tileHeight;

		int width = getWidth();
		int height = getHeight();

		if (background != null) {
			for (int x = offset; x < width; x += colWidth) {
				for (int y = offsetY; y < height; y += rowHeight) {
					canvas.drawBitmap(background, x, y, null);
				}
			}
		}
		super.dispatchDraw(canvas);
	}

	public Bitmap background;
	public int tileHeight;
	public int tileWidth;

	// decoded backgrounds shared by all instances, keyed by resource id
	public static SparseArray<Bitmap> bitmapCache = new SparseArray<>();
}
