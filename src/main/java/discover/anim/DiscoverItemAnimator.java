/*
 * Animates only items appearing in a RecyclerView. Each row except the header and footer slides up
 * from 100 dp, fades in from half opacity and stretches its background vertically. Three images in
 * the row unwind a 40-degree twist while growing and fading in. Start delays are staggered by
 * position so the rows cascade. Every other kind of change is reported finished at once with no
 * animation. runPendingAnimations, isRunning and the end methods do no work.
 */
package discover.anim;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.DiscoverFragment;
import com.mivevex.androix.util.ViewUtils;

import services.AppServices;

import androidx.appcompat.view.ViewPropertyAnimatorCompatSet;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class DiscoverItemAnimator extends RecyclerView.ItemAnimator {

  @Override
  public boolean animateAppearance(RecyclerView.ViewHolder viewHolder,
      ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
    // Never animate header or footer
    if (viewHolder instanceof DiscoverFragment.HeaderHolder ||
        viewHolder instanceof DiscoverFragment.FooterHolder) {
      // Reporting the holder finished and returning false tells RecyclerView that no animation
      // will run for it.
      dispatchAnimationFinished(viewHolder);
      return false;
    }

    // Staggers rows by 50 ms per position after the first. For example, position 3 starts after (3
    // - 1) * 50 = 100 ms.
    long startDelayMs = (viewHolder.getLayoutPosition() - 1) * 50;
    ViewUtils viewUtils = AppServices.getViewUtils();
    View view = viewHolder.itemView;
    View bgView = view.findViewById(R.id.bg);
    View[] imageViews = {view.findViewById(R.id.left_image), view.findViewById(R.id.middle_image), view.findViewById(R.id.right_image)};

    // Keeps each image's resting rotation so the animation ends exactly where the layout put it.
    float[] imageRotations = new float[3];

    ViewPropertyAnimatorCompatSet animSet = new ViewPropertyAnimatorCompatSet();
    ViewPropertyAnimatorCompat bgAnimCompat = ViewCompat.animate(bgView).setDuration(300L)
        .setStartDelay(startDelayMs);
    ViewPropertyAnimatorCompat itemAnimCompat = ViewCompat.animate(view).setDuration(300L)
        .setStartDelay(startDelayMs);

    // Init anim starting state
    bgView.setScaleY(0.8f);
    view.setTranslationY(viewUtils.dpToPx(100));
    view.setAlpha(0.5f);

    // Final anim values
    bgAnimCompat.scaleY(1.0f);

    itemAnimCompat.alpha(1.0f).translationY(0);

    for (int i = 0; i < 3; i++) {
      // Each image starts rotated, shrunk, lowered and transparent, then animates back to its original state
      imageRotations[i] = imageViews[i].getRotation();
      imageViews[i].setRotation(imageRotations[i] + 40);
      imageViews[i].setTranslationY(viewUtils.dpToPx(50));
      imageViews[i].setAlpha(0.0f);
      imageViews[i].setScaleX(0.6f);
      imageViews[i].setScaleY(0.6f);
      ViewPropertyAnimatorCompat compat = ViewCompat.animate(imageViews[i]);
      compat.setDuration(300L);
      // Each image waits a further 50 ms per index, so at position 3 the images start at 100, 150
      // and 200 ms.
      compat.setStartDelay(startDelayMs + 50 * i).translationY(0).rotation(imageRotations[i]).alpha(1.0f).scaleX(1.0f).scaleY(1.0f);
      animSet.play(compat);
    }

    animSet.play(bgAnimCompat);
    animSet.play(itemAnimCompat);

    // The set reports the end once for the whole group, after the image, background and row
    // animators finish, and that is when the holder is released back to RecyclerView.
    animSet.setListener(new ViewPropertyAnimatorListener() {
      @Override
      public void onAnimationStart(View view) {

      }

      @Override
      public void onAnimationEnd(View view) {
        dispatchAnimationFinished(viewHolder);
      }

      @Override
      public void onAnimationCancel(View view) {

      }
    }).start();

    // True means the animation has started and dispatchAnimationFinished will be called from the
    // listener later.
    return true;
  }

  @Override
  public void runPendingAnimations() {
  }

  @Override
  public boolean animateDisappearance(RecyclerView.ViewHolder viewHolder,
      ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(viewHolder);
    return false;
  }

  @Override
  public boolean animatePersistence(RecyclerView.ViewHolder viewHolder,
      ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(viewHolder);
    return false;
  }

  @Override
  public boolean animateChange(RecyclerView.ViewHolder oldHolder,
      RecyclerView.ViewHolder newHolder, ItemHolderInfo preLayoutInfo,
      ItemHolderInfo postLayoutInfo) {
    dispatchAnimationFinished(oldHolder);
    dispatchAnimationFinished(newHolder);
    return false;
  }

  @Override
  public boolean isRunning() {
    return false;
  }

  @Override
  public void endAnimations() {

  }

  @Override
  public void endAnimation(RecyclerView.ViewHolder item) {
  }

}
