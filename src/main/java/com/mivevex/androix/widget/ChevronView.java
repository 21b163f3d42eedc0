/*
 * Draws a ChevronDrawable pointing right, in white, into the view's padded area. The drawable
 * rebuilds a two-segment stroked path from its bounds on every draw, so it scales with whatever
 * size it is given.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mivevex.androix.R;

/**
 * A white chevron pointing right, drawn to fill the view.
 */
public class ChevronView extends View {
    public final ChevronDrawable chevron;

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Color and direction are fixed here; only the bounds change, at each onDraw.
        chevron = new ChevronDrawable(context, R.color.white, "right");
    }

    @Override
    public void onDraw(Canvas canvas) {
        chevron.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        chevron.draw(canvas);
    }

    /**
     * An open stroked chevron, for example after a "more" label.
     */
    public static class ChevronDrawable extends Drawable {
        /**
         * Path and paint are reused across draws; draw resets the path before rebuilding it.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public final String direction;

        /**
         * @param colorResId color resource of the stroke
         * @param direction "right", "left", "up" or "down"
         */
        public ChevronDrawable(Context context, int colorResId, String direction) {
            this.direction = direction;
            paint.setColor(ContextCompat.getColor(context, colorResId));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            // Stroke is 12% of the shorter side, for example 4.8 px in a 40 by 60 box; round caps
            // and joins extend it past the path's ends.
            paint.setStrokeWidth(Math.min(w, h) * 0.12f);
            path.reset();
            // The arms span 35% of the box across the pointing axis and 70% along the other.
            switch (direction) {
                case "left":
                    path.moveTo(b.left + w * 0.65f, b.top + h * 0.15f);
                    path.lineTo(b.left + w * 0.3f, b.top + h * 0.5f);
                    path.lineTo(b.left + w * 0.65f, b.top + h * 0.85f);
                    break;
                case "up":
                    path.moveTo(b.left + w * 0.15f, b.top + h * 0.65f);
                    path.lineTo(b.left + w * 0.5f, b.top + h * 0.3f);
                    path.lineTo(b.left + w * 0.85f, b.top + h * 0.65f);
                    break;
                case "down":
                    path.moveTo(b.left + w * 0.15f, b.top + h * 0.35f);
                    path.lineTo(b.left + w * 0.5f, b.top + h * 0.7f);
                    path.lineTo(b.left + w * 0.85f, b.top + h * 0.35f);
                    break;
                // Covers "right" and any string not matched above.
                default:
                    // In a 100 by 100 box this is (35,15) to (70,50) to (35,85), centered on the
                    // vertical middle.
                    path.moveTo(b.left + w * 0.35f, b.top + h * 0.15f);
                    path.lineTo(b.left + w * 0.7f, b.top + h * 0.5f);
                    path.lineTo(b.left + w * 0.35f, b.top + h * 0.85f);
                    break;
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is applied through the paint, so it affects every later draw of the stroke.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the antialiased stroke leaves most of the bounds
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
