/*
 * Paints an overlay over the whole screen with a square hole left unpainted, positioned and sized
 * by the three cutout fields. The setters only store values and do not invalidate, so a caller
 * must trigger a redraw for a change to show.
 */
package com.mivevex.androix.collection.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.mivevex.androix.R;

public class CutoutView extends View {

    public int cutoutX = 0;
    public int cutoutY = 0;
    public int cutoutSize = 0;

    public Path path = new Path();
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen size is read once at construction, so the overlay rectangle does not follow later
     * display changes.
     */
    public long screenWidth;
    public long screenHeight;

    public CutoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // Under WINDING the clockwise outer rectangle and the counter-clockwise square cancel to a
        // winding number of 0 inside the square, leaving it unfilled. For example, x=100, y=200,
        // size=50 leaves (100,200)–(150,250) clear.
        path.setFillType(Path.FillType.WINDING);
        path.addRect(0, 0, screenWidth, screenHeight, Path.Direction.CW);
        path.addRect(cutoutX, cutoutY, cutoutX + cutoutSize, cutoutY + cutoutSize, Path.Direction.CCW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.onboarding_overlay_background));
        canvas.drawPath(path, paint);
    }

    public void setSize(int size) {
        cutoutSize = size;
    }
    /**
     * This overloads View.setX(float) with an int parameter and moves only the hole, not the view
     * itself.
     */
    public void setX(int x) {
        cutoutX = x;
    }

    public void setY(int y) {
        cutoutY = y;
    }

}
