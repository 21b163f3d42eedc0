/*
 * Watches the tab strip for scroll and layout changes and, after each one, checks where every
 * tab's new-count badge sits on screen. The arrow on a side fades in when some tab with new
 * stories has its badge fully past that side, and fades out otherwise. The listeners are added to
 * the tabs' ViewTreeObserver on attach and removed on detach, so onFinishInflate must have set the
 * tabs field before the view is attached.
 */
package com.mivevex.androix.home.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.google.android.material.tabs.TabLayout;

import com.mivevex.fanapp.feed.FeedController.FeedTab;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * A {@link android.widget.RelativeLayout} that listens to the scroll position of the tab layout and
 * displays buttons on either side of the tab layout indicating that tabs scrolled out of view have new stories.
 */
public class NewStoriesWrapperLayout extends RelativeLayout implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
    public TabLayout tabs;
    public View newStoriesLeft;
    public View newStoriesRight;
    public FanApp app;
    /**
     * A reused buffer for getLocationOnScreen, so scroll events don't allocate a new array each
     * time.
     */
    public int[] location = new int[2];

    public NewStoriesWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Cancels any fade still running on the view, kept under the R.id.animation tag, before
     * starting a 300 ms fade to full or zero alpha, so back-to-back calls don't leave competing
     * animations.
     */
    public final void fadeView(View v, boolean in) {
        ViewPropertyAnimatorCompat animator = (ViewPropertyAnimatorCompat) v.getTag(R.id.animation);
        if (animator != null) {
            animator.cancel();
        }
        animator = ViewCompat.animate(v).setDuration(300);
        if (in) {
            animator.alpha(1);
        } else {
            animator.alpha(0);
        }
        v.setTag(R.id.animation, animator);
        animator.start();
    }

    public final void updateArrowVisibility() {
        boolean showLeft = false, showRight = false;
        int tabCount = tabs.getTabCount(),
                tabsWidth = tabs.getMeasuredWidth(),
                newCountWidth;
        TabLayout.Tab tab;
        View newCountView;
        FeedTab data;

        for (int i = 0; i < tabCount; i++) {
            tab = tabs.getTabAt(i);
            // Every tab needs a custom view with a new_count child, or this line throws.
            newCountView = tab.getCustomView().findViewById(R.id.new_count);

            // Look for new-story badges scrolled past the left or right edge of the screen.
            newCountView.getLocationOnScreen(location);
            newCountWidth = newCountView.getMeasuredWidth();
            data = (FeedTab) tab.getTag();
            // Tabs without a FeedTab tag can never turn on an arrow.
            if (data != null) {
                // The badge's right edge must be left of x = 0: a badge at x = -60 that is 40 wide
                // gives -60 + 40 = -20, which counts as off the left side.
                if (location[0] + newCountWidth < 0 && data.getNewStoryCount() > 0) {
                    showLeft = true;
                }
                // The badge's left edge on screen is compared with the tab strip's measured width:
                // a badge at x = 1100 with tabs 1080 wide counts as off the right side.
                if (location[0] > tabsWidth && data.getNewStoryCount() > 0) {
                    showRight = true;
                }
            }
        }

        // Both arrows are faded again on every call, even when their visibility has not changed.
        fadeView(newStoriesLeft, showLeft);
        fadeView(newStoriesRight, showRight);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners route to updateArrowVisibility, so the arrows are recomputed after every
        // scroll and every layout pass.
        tabs.getViewTreeObserver().addOnScrollChangedListener(this);
        tabs.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the same two listeners that onAttachedToWindow added.
        tabs.getViewTreeObserver().removeOnScrollChangedListener(this);
        tabs.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        tabs = (TabLayout) findViewById(R.id.tabs);
        newStoriesLeft = findViewById(R.id.new_stories_left);
        newStoriesRight = findViewById(R.id.new_stories_right);

        newStoriesLeft.setOnTouchListener(new NoOpTouchListener());
        newStoriesRight.setOnTouchListener(new NoOpTouchListener());
        // In the layout editor the application context is not a FanApp, so the cast is skipped
        // there and app stays null.
        if (!isInEditMode()) {
            app = (FanApp) getContext().getApplicationContext();
        }
    }

    @Override
    public void onScrollChanged() {
        updateArrowVisibility();
    }

    /**
     * Touch listener for the left and right arrows that leaves every touch event unhandled.
     */
    public static class NoOpTouchListener implements OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    }

	@Override
	public void onGlobalLayout() {
		updateArrowVisibility();
	}
}
