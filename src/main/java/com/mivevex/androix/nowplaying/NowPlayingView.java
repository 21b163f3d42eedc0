package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.androix.R;

/**
 * The now playing panel over the root screen: a pager with the now playing screen and the queue.
 * It slides up to cover the tabs and slides away again (then it is gone); while shown it can be
 * dragged down by the screens' swipe handling.
 */
public class NowPlayingView extends FrameLayout {

    private static final long SLIDE_MILLIS = 250;

    private ViewPager pager;
    private boolean expanded;
    private boolean scrollEnabled = true;

    public NowPlayingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        pager = findViewById(R.id.now_playing_pager);
        // a disabled pager eats the touches it would scroll with
        pager.setOnTouchListener((v, event) -> !scrollEnabled);
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode() && pager.getAdapter() == null && getContext() instanceof FragmentActivity) {
            pager.setAdapter(new FragmentPagerAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                @Override
                public Fragment getItem(int position) {
                    return position == 0 ? new NowPlayingFragment() : new QueueFragment();
                }

                @Override
                public int getCount() {
                    return 2;
                }
            });
        }
    }

    /**
     * Touches on the panel stay on it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        if (expanded) {
            expand(false);
        } else {
            collapse();
        }
    }

    /**
     * Slides the panel up, on the now playing page; immediate skips the animation.
     */
    public void expand(boolean immediate) {
        expanded = true;
        pager.setCurrentItem(0, false);
        setVisibility(VISIBLE);
        animate().cancel();
        if (immediate || getHeight() == 0) {
            setTranslationY(0);
        } else {
            animate().translationY(0).setDuration(SLIDE_MILLIS).setListener(null).start();
        }
    }

    public void collapse() {
        minimize(false);
    }

    /**
     * Slides the panel away; immediate skips the animation.
     */
    public void minimize(boolean immediate) {
        expanded = false;
        animate().cancel();
        if (immediate || getVisibility() != VISIBLE) {
            setTranslationY(getHeight());
            setVisibility(GONE);
            return;
        }
        animate().translationY(getHeight()).setDuration(SLIDE_MILLIS).withEndAction(() -> {
            if (!expanded) {
                setVisibility(GONE);
            }
        }).start();
    }

    /**
     * Follows a downward drag of distance pixels from the expanded position.
     */
    public void dragBy(float distance) {
        if (getVisibility() == VISIBLE) {
            animate().cancel();
            setTranslationY(Math.max(0, Math.min(distance, getHeight())));
        }
    }

    /**
     * Whether the pager may be swiped between the now playing screen and the queue.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * The panel of the screen holding view, if any.
     */
    public static NowPlayingView find(View view) {
        View found = view.getRootView().findViewById(R.id.now_playing_view);
        return found instanceof NowPlayingView ? (NowPlayingView) found : null;
    }
}
