package util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Observable;

/**
 * Slides rows open and closed, and tells an observable (with the owner as the event) whenever a
 * row's height changes, so the screen can follow.
 */
public class AnimationUtil {

    private static final long DURATION_MS = 200;

    /** Notifies observable with source each time view's laid-out height changes. */
    public static void observeVisibility(final View view, final Observable observable, final Object source) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop) {
                    observable.notifyObservers(source);
                }
            }
        });
    }

    /**
     * Grows view from zero to its natural height when show, or shrinks it to zero and hides it
     * (GONE). A view already in the wanted state is left alone.
     */
    public static void animateVisibility(final View view, final boolean show, final Observable observable, final Object source) {
        boolean visible = view.getVisibility() == View.VISIBLE;
        if (visible == show) {
            return;
        }
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = view.getWidth() > 0 ? view.getWidth() : ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int full = view.getMeasuredHeight();
        ValueAnimator animator = show ? ValueAnimator.ofInt(0, full) : ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.GONE);
                }
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
                observable.notifyObservers(source);
            }
        });
        if (show) {
            params.height = 0;
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        }
        animator.start();
    }
}
