package badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A short text on a rounded pill, sized to its text: 10sp text with 4dp of padding on each side.
 * The text is centered in whatever bounds the drawable is given.
 */
public class TextBadgeDrawable extends Drawable {
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Rect textBounds = new Rect();
    public String text;
    public DisplayMetrics displayMetrics;
    public float padding;

    public TextBadgeDrawable() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        setDisplayMetrics(Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Text size and padding are given in sp and dp; these metrics convert them.
     */
    public void setDisplayMetrics(DisplayMetrics metrics) {
        displayMetrics = metrics;
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, metrics));
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        invalidateSelf();
    }

    public void setTextSize(float px) {
        textPaint.setTextSize(px);
        invalidateSelf();
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidateSelf();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent + padding);
    }

    /**
     * Never narrower than it is high, so a single character shows as a circle.
     */
    @Override
    public int getIntrinsicWidth() {
        float textWidth = text == null ? 0 : textPaint.measureText(text);
        return Math.max(getIntrinsicHeight(), (int) Math.ceil(textWidth + 2 * padding));
    }

    @Override
    public void draw(Canvas canvas) {
        // An empty text shows no badge.
        if (text == null || text.isEmpty()) {
            return;
        }
        Rect bounds = getBounds();
        rect.set(bounds);
        float radius = rect.height() / 2f;
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, rect.centerX(), rect.centerY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
