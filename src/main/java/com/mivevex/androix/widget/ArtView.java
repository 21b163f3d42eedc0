package com.mivevex.androix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Art image with a settable aspect ratio, an optional thin border, and a crop type: the default
 * crop follows the scale type, CROP_TOP fills the view and keeps the art's top edge.
 */
public class ArtView extends AspectRatioImageView {
    public static final int CROP_DEFAULT = 0;
    public static final int CROP_TOP = 1;

    public int cropType = CROP_DEFAULT;
    /**
     * Border color and width (in px); no border is drawn while the width is 0.
     */
    public int borderColor;
    public int borderWidth;
    public Paint artBorderPaint;

    public ArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropType(int cropType) {
        this.cropType = cropType;
        if (cropType == CROP_TOP) {
            setScaleType(ScaleType.MATRIX);
            updateTopCrop();
        }
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * @param borderWidth width in dp
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = (int) (borderWidth * getResources().getDisplayMetrics().density);
        invalidate();
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateTopCrop();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateTopCrop();
    }

    /**
     * Scales the art to cover the view and anchors it at the top left.
     */
    public final void updateTopCrop() {
        Drawable drawable = getDrawable();
        if (cropType != CROP_TOP || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.max(width / (float) drawable.getIntrinsicWidth(), height / (float) drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        setImageMatrix(matrix);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth <= 0) {
            return;
        }
        if (artBorderPaint == null) {
            artBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            artBorderPaint.setStyle(Paint.Style.STROKE);
        }
        artBorderPaint.setColor(borderColor);
        artBorderPaint.setStrokeWidth(borderWidth);
        // The stroke is centered on the rectangle, so inset by half its width to keep it inside.
        float inset = borderWidth / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, artBorderPaint);
    }
}
