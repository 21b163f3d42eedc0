/*
 * Shows a text badge drawable in the padded area. Its size comes from the drawable's intrinsic
 * size plus padding, capped by the art's size. configure sets text size and caps, then setBadge,
 * which relayouts because new text can change the intrinsic size.
 */
package com.mivevex.androix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import badge.TextBadgeDrawable;

/**
 * A label badge ("new", "gift", "preorder") placed over an item's art.
 */
public class BadgeView extends View {
    public final TextBadgeDrawable badge = new TextBadgeDrawable();
    public int maxWidth = Integer.MAX_VALUE;
    public int maxHeight = Integer.MAX_VALUE;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        badge.setDisplayMetrics(getResources().getDisplayMetrics());
        badge.setTextColor(0xffffffff);
        // Lets the drawable invalidate this view; verifyDrawable must accept it for that to work.
        badge.setCallback(this);
    }

    public void setBadge(int color, String text) {
        badge.setBackgroundColor(color);
        badge.setText(text);
        requestLayout();
        invalidate();
    }

    /**
     * Sizes the badge text to the art it sits on, a twelfth of the art's width, between 9 and
     * 12sp, and never wider than the art.
     */
    public void configure(int artWidth, int artHeight, int color, String text) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // At scaledDensity 2 the range is 18 to 24 px: art 240 wide gives 20 px, art 120 wide
        // gives 10, raised to 18.
        float textSize = Math.max(9 * scaledDensity, Math.min(12 * scaledDensity, artWidth / 12f));
        badge.setTextSize(textSize);
        setMaxSize(artWidth, artHeight);
        setBadge(color, text);
    }

    public final void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps apply before the measure spec, so the badge is never measured wider or taller than
        // the art.
        int width = Math.min(maxWidth, badge.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight());
        int height = Math.min(maxHeight, badge.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        badge.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        badge.draw(canvas);
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        return who == badge || super.verifyDrawable(who);
    }
}
