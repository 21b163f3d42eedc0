/*
 * Art image that paints a small white triangle on top of its top-right corner after the image has
 * been drawn; the notch size is given in dp and converted to pixels once, in init.
 */
package com.mivevex.androix.home.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.mivevex.androix.R;
import com.mivevex.androix.widget.ArtView;

import androidx.core.content.ContextCompat;
import services.AppServices;

public class StoryHeaderImageView extends ArtView{

	public Path path;
	public int notchHeightDp = 14;
	public int notchWidthDp = 7;

	public float notchHeight;
	public float notchWidth;
	public Paint paint;

	public StoryHeaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init(){
		path = new Path();
		paint  = new Paint();
		paint.setColor(ContextCompat.getColor(getContext(), R.color.white));
		paint.setAntiAlias(true);
		// The display helper must be available when the view is constructed, since init reads it
		// here.
		notchWidth = AppServices.getDisplayHelper().dpToPx(notchWidthDp);
		notchHeight = AppServices.getDisplayHelper().dpToPx(notchHeightDp);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		path.reset();
		// The path starts one pixel past the right edge, so no gap shows at the border. On a
		// 300-pixel-wide canvas with a 7 by 14 pixel notch, the vertices are (301,0), (293,14) and
		// (301,14).
		path.moveTo(canvas.getWidth() + 1, 0);
		path.lineTo(canvas.getWidth() - notchWidth, notchHeight);
		path.lineTo(canvas.getWidth() + 1, notchHeight);
		path.lineTo(canvas.getWidth() + 1, 0);
		canvas.drawPath(path, paint);
	}
}
