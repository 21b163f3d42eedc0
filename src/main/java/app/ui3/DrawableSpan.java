package app.ui3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

/**
 * Draws an icon in place of the spanned text, scaled to the height of the line's font and sitting
 * on the text's descent, so it lines up with the letters around it.
 */
public class DrawableSpan extends ReplacementSpan {
    public final Drawable drawable;

    public DrawableSpan(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        if (fm != null) {
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.top = metrics.top;
            fm.bottom = metrics.bottom;
        }
        int height = metrics.descent - metrics.ascent;
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size are drawn square.
        int width = intrinsicHeight > 0 ? Math.round(drawable.getIntrinsicWidth() * (float) height / intrinsicHeight) : height;
        drawable.setBounds(0, 0, width, height);
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        canvas.translate(x, y + paint.getFontMetricsInt().descent - drawable.getBounds().height());
        drawable.draw(canvas);
        canvas.restore();
    }
}
