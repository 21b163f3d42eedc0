/*
 * An image button that reports double taps to a listener and can show a text badge at its
 * top-right. onFinishInflate creates the gesture detector, which onTouchEvent feeds before the
 * normal click handling. setBadgeText creates the badge lazily, adds it to the view overlay and
 * positions it, and onLayout positions it again each time the button is laid out.
 */
package com.mivevex.androix.shared;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import badge.TextBadgeDrawable;

import com.mivevex.shared.util.BCLog;

import com.mivevex.androix.R;

/**
 * A button, to switch between pages/views in a pager (view switcher container).
 */
public class SwitcherButton extends ImageButton implements SwitcherItem {

    public static final BCLog log = BCLog.uiLog;

    public GestureDetector gestureDetector;
    public SwitcherItem.DoubleTapListener doubleTapListener;
    public TextBadgeDrawable badge;

    public SwitcherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before the first touch event, because onTouchEvent calls the detector without a
     * null check.
     */
    public void initGestureDetector() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTapListener != null) {
                    log.debug("SwitcherButton.onDoubleTap firing for id ", getId());
                    // The listener's return value decides whether the detector reports the double
                    // tap as consumed.
                    return doubleTapListener.onDoubleTap(SwitcherButton.this);
                }
                return false;
            }
        });
    }

    public final void positionBadge() {
        if (badge == null) {
            return;
        }

        // Place the badge at the top-right of the drawable. The drawable is horizontally centered
        // in the button, but in order to make the badge look nice, we position it at the very end
        // of the center-ed canvas.

        float density = getResources().getDisplayMetrics().density;
        int badgePreferredWidth = badge.getIntrinsicWidth();
        int badgePreferredHeight = badge.getIntrinsicHeight();
        Rect drawableBounds = getDrawable().getBounds();
        // The drawable is centered, so startOffset is half the leftover width. For a 100 px button
        // with a 48 px drawable this gives 26, and a 20 px wide badge then spans 54 to 74, ending
        // flush with the drawable's right edge. At density 2, topOffset is 6 px.
        int startOffset = (getWidth() - drawableBounds.width()) / 2;
        int topOffset = (int)(density * 3);

        badge.setBounds(
                startOffset + drawableBounds.width() - badgePreferredWidth,
                topOffset,
                startOffset + drawableBounds.width(),
                topOffset + badgePreferredHeight);
    }

    public String getBadgeText() {
        return badge == null ? null : badge.getText();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initGestureDetector();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionBadge();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, as with a double tap the listener handles,
        // ImageButton's own handling of that event, including clicks, is skipped.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setBadgeText(String text) {
        if (badge == null) {
            badge = new TextBadgeDrawable();
            badge.setDisplayMetrics(getResources().getDisplayMetrics());
            badge.setBackgroundColor(getResources().getColor(R.color.switcher_badge_background));
            badge.setTextColor(getResources().getColor(R.color.switcher_badge_text));

            // The badge is added to the overlay only once, when it is first created; later calls
            // only change its text and position.
            getOverlay().add(badge);
        }

        badge.setText(text);

        positionBadge();
    }

    @Override
    public void setOnDoubleTapListener(SwitcherItem.DoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }
}
