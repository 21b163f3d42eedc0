/*
 * Fades a view by animating alpha, out to fully transparent and in to fully opaque after making it
 * visible.
 */
package view.animation;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class FadeViewAnimator extends ViewAnimator<View> {
  public FadeViewAnimator(View v) {
    super(v);
  }

  @Override
  public ViewPropertyAnimator getExitAnimator(View view) {
    return view.animate().alpha(0.0f);
  }

  @Override
  public ViewPropertyAnimator getEnterAnimator(View view, boolean wasAnimatingOut, boolean wasVisible) {
    // Starts from transparent only for a hidden view that was not fading, so an interrupted fade
    // continues from its current alpha.
    if (!wasAnimatingOut && !wasVisible) {
      view.setAlpha(0.0f);
    }

    view.setVisibility(View.VISIBLE);

    return view.animate().alpha(1.0f);
  }
}
