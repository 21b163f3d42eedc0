/*
 * Runs fade-in and fade-out on one view, with subclasses supplying the actual
 * ViewPropertyAnimator. Starting either fade cancels any animation still running. The animator
 * field is cleared when an animation ends, so it is non-null only while a fade is in progress. The
 * view is held weakly, and once it is collected both fades do nothing.
 */
package view.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import android.animation.AnimatorListenerAdapter;

import java.lang.ref.WeakReference;

public abstract class ViewAnimator<T extends View> {
  /**
   * Held weakly so this helper does not keep the view alive.
   */
  public final WeakReference<T> viewRef;
  public ViewPropertyAnimator animator;

  public ViewAnimator(T v) {
    this.viewRef = new WeakReference(v);
  }

  public void fadeOut(final int visibilityAtEnd) {
    final T view = viewRef.get();

    if (view == null) return;

    // Cancelling first keeps two animations from fighting over the same properties.
    if (animator != null) {
      animator.cancel();
      animator = null;
    }

    animator = getExitAnimator(view);

    animator.setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animator = null;

        // Visibility is changed only while the view is still attached to a window.
        if (view.getWindowToken() != null) {
          view.setVisibility(visibilityAtEnd);
        }
      }
    })
    .start();
  }

  public abstract ViewPropertyAnimator getExitAnimator(T view);

  public void fadeIn() {
    final T view = viewRef.get();

    if (view == null) return;

    // Set to true whenever a running animation, fade-in or fade-out, was cancelled; the subclass
    // uses it to keep the current alpha.
    boolean wasAnimatingOut = false;

    if (animator != null) {
      animator.cancel();
      animator = null;

      wasAnimatingOut = true;
    }

    // Visibility is read after the cancel.
    animator = getEnterAnimator(view, wasAnimatingOut, view.getVisibility() == View.VISIBLE);

    animator.setListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animator = null;
      }
    })
    .start();
  }

  public abstract ViewPropertyAnimator getEnterAnimator(T view, boolean wasAnimatingOut,
      boolean wasVisible);
}
