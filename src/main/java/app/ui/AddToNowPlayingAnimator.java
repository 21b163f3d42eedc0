/*
 * Plays a one-shot animation that flies a dropped item's artwork from where it sat on screen into
 * the now playing button, while a target image and an overlay sit over that button. A single
 * shared instance holds an atomic flag that blocks overlapping runs. The flag is set on entry and
 * cleared only in the end listener's delayed cleanup. Positions come from the window coordinates
 * of the dropped view and of the button. A separate value animator uncovers the artwork's clipped
 * top while the move-and-scale set runs. The animation views are looked up by id in the root
 * activity's layout, so that layout must contain them.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.shared.util.BCLog;

import java.util.concurrent.atomic.AtomicBoolean;

import app.player.queue.TrackQueue;
import services.AppServices;

public class AddToNowPlayingAnimator {
  public static final BCLog LOG = BCLog.rootLog;

  /**
   * Shared instance; the overlap guard only works if callers go through this one object, because
   * the flag is an instance field.
   */
  public static final AddToNowPlayingAnimator INSTANCE = new AddToNowPlayingAnimator();
  public AtomicBoolean animating = new AtomicBoolean(false);

  public static AddToNowPlayingAnimator getInstance() {
    return INSTANCE;
  }

  public boolean isAnimating() {
    return animating.get();
  }

  /**
   * Play the animation of an item being overlayed on the now playing screen switcher
   *
   * @param activity       the root activity
   * @param droppedItem    the item selected for adding to now playing
   * @param artId          the art id of the dropped item
   * @param replacingQueue indicates whether we are replacing the whole queue
   */
  public void playAddToNowPlayingAnimation(
      final RootActivity activity,
      View droppedItem,
      final long artId,
      final boolean replacingQueue) {

    // A call made while an animation is running is dropped, not queued. The flag clears about 700
    // ms after start: 500 ms for the set plus the 200 ms delayed cleanup.
    if (animating.get()) {
      return;
    }
    animating.set(true);

    // The dropped item and the button are both measured in window coordinates, so the translate
    // runs from one to the other in a single frame of reference.
    final int[] droppedItemInWindow = new int[2];
    droppedItem.getLocationInWindow(droppedItemInWindow);
    final int droppedAtX = droppedItemInWindow[0];
    final int droppedAtY = droppedItemInWindow[1];

    final int droppedHeight = droppedItem.getHeight();
    int droppedWidth = droppedItem.getWidth();

    Point screenSize = new Point();
    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay();
    display.getSize(screenSize);

    final ImageView animationOriginalImage = (ImageView) activity.findViewById(R.id.add_to_now_playing_animation_origin);
    final ImageView animationTargetImageView = (ImageView) activity.findViewById(R.id.add_to_now_playing_animation_target);
    final LottieAnimationView animationOverlay = (LottieAnimationView) activity.findViewById(
        R.id.add_now_playing_animation_target_eq_overlay
    );

    animationOverlay.setAlpha(0.8f);

    animationOriginalImage.setVisibility(View.VISIBLE);
    // The moving copy takes the dropped item's exact size, so at scale 1 it starts out matching
    // the item.
    animationOriginalImage.setLayoutParams(new RelativeLayout.LayoutParams(droppedWidth, droppedHeight));

    Artwork.loadIntoOwnedTalreviaView(animationOriginalImage, artId, screenSize.x);

    final View nowPlayingSwitcher = activity.findViewById(R.id.switcher_now_playing);
    final View nowPlayingIcon = nowPlayingSwitcher.findViewById(R.id.button);

    final int[] iconLocation = new int[2];
    nowPlayingIcon.getLocationInWindow(iconLocation);
    final int iconX = iconLocation[0];
    final int iconY = iconLocation[1];

    TrackQueue queue = PlayerController.getInstance().getQueue();
    // -1 marks that there is no current track. In that case no artwork is loaded into the target
    // image below.
    Long topOfQueueArtID = -1L;
    if (queue != null && queue.getCurrentTrack() != null) {
      topOfQueueArtID = queue.getCurrentTrack().getArtID();
    }

    // When tracks are added, the equalizer overlay plays over the button. When the whole queue is
    // replaced, the static equalizer icon is hidden instead and made visible again in
    // onAnimationEnd.
    if (!replacingQueue) {
      // animating in EQ
      animationTargetImageView.setVisibility(View.VISIBLE);
      animationOverlay.setVisibility(View.VISIBLE);
      animationOverlay.playAnimation();
    }

    if (replacingQueue) {
      // remove static EQ icon during transition animation
      View eqIcon = nowPlayingSwitcher.findViewById(R.id.eq_animation);
      eqIcon.setVisibility(View.GONE);
    }

    // Puts the current track's art under the overlay, so the button keeps its present look while
    // the dropped art flies in.
    if (topOfQueueArtID != null && topOfQueueArtID != -1) {
      Artwork.loadIntoImageView(animationTargetImageView, topOfQueueArtID);
    }

    /*
     * Move to same location as the now playing indicator.
     */
    animationTargetImageView.setX(iconX);
    animationTargetImageView.setY(iconY);

    animationTargetImageView.setBackgroundColor(activity.getResources().getColor(R.color.transparent, null));

    // The overlay is placed at the same window position as the target image, so it covers the
    // button.
    animationOverlay.setX(iconX);
    animationOverlay.setY(iconY);

    int iconHeight = nowPlayingIcon.getHeight();
    int iconWidth = nowPlayingIcon.getWidth();

    AnimationSet animationSet;

    animationSet = new AnimationSet(false);

    TranslateAnimation translateAnimation = new TranslateAnimation(
        droppedAtX,
        iconX,
        droppedAtY,
        iconY);

    // The scale ends at the button's size relative to the item. For example, a 300x300 item flying
    // to a 60x60 icon shrinks to 0.2 on each axis. Pivot values of 0 resolve to the view's
    // top-left corner, so only the translate decides where it lands.
    ScaleAnimation scaleAnimation = new ScaleAnimation(
        1,
        (float) iconWidth / droppedWidth,
        1,
        (float) iconHeight / droppedHeight,
        Animation.RELATIVE_TO_PARENT,
        0,
        Animation.RELATIVE_TO_PARENT,
        0);

    animationSet.addAnimation(scaleAnimation);
    animationSet.addAnimation(translateAnimation);
    animationSet.setInterpolator(new AccelerateDecelerateInterpolator());

    // Clip the top of the moving image from the action bar height, measured against the
    // content view, and reveal it again while the animation runs.
    TypedValue tv = new TypedValue();
    final int actionBarHeight;
    int[] abSzAttr = new int[]{android.R.attr.actionBarSize};
    TypedArray a = activity.obtainStyledAttributes(tv.data, abSzAttr);
    // Yields -1 if the theme does not resolve actionBarSize.
    actionBarHeight = a.getDimensionPixelSize(0, -1);
    a.recycle();
    Rect visibleThisFrame = new Rect();
    Window window = activity.getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(visibleThisFrame);
    // The top of the visible display frame is the status bar height.
    int statusBarHeight = visibleThisFrame.top;
    int contentViewTop = window.findViewById(android.R.id.content).getTop();
    // Number of rows hidden at the top of the copy. Example: action bar 56, item at y 40, content
    // top 0, status bar 24, 4dp as 12px gives 56-40-(0-24)+12 = 52 hidden rows. An item lower on
    // screen gives a negative value, so nothing is hidden.
    int clippedTop = actionBarHeight - droppedAtY - (contentViewTop - statusBarHeight) + (int) AppServices.getViewUtils().dpToPx(4);
    animationOriginalImage.setClipBounds(new Rect(0, clippedTop, droppedWidth, droppedHeight));

    // This 500 ms also sets the clip animation's length below and the timing of the flag reset.
    animationSet.setDuration(500);
    animationSet.setAnimationListener(new AnimationSet.AnimationListener() {
      // Hides the target and overlay and releases the guard, letting the next call run.
      private void finishAnimation(ImageView targetImage, LottieAnimationView eqOverlay) {
        targetImage.setVisibility(View.GONE);
        eqOverlay.pauseAnimation();
        eqOverlay.setVisibility(View.GONE);
        animating.set(false);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Show the new art on the now playing button
        if (replacingQueue) {
          // Only a full queue replacement changes the button's art to the dropped item, since the
          // dropped item then becomes what plays.
          ImageView nowPlayingImage = (ImageView) nowPlayingSwitcher.findViewById(R.id.button);
          Artwork.loadIntoImageView(nowPlayingImage, artId);
        }
        // Restores the equalizer icon that is hidden above when the queue is replaced.
        final View eqLayout = nowPlayingSwitcher.findViewById(R.id.eq_animation);
        eqLayout.setVisibility(View.VISIBLE);
        // Hide the originally selected item
        animationOriginalImage.setVisibility(View.GONE);

        // The 200 ms delay keeps the overlay on the button briefly after the copy disappears, and
        // only then releases the guard.
        animationTargetImageView.postDelayed(
            () -> finishAnimation(animationTargetImageView, animationOverlay), 200);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationStart(Animation animation) {

      }
    });

    animationOriginalImage.startAnimation(animationSet);

    // Animate the clip back to reveal the whole image
    ValueAnimator clipAnimation = ValueAnimator.ofInt(clippedTop, 0);
    clipAnimation.setDuration((int) (animationSet.getDuration() * .75));
    clipAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int value = (int) animation.getAnimatedValue();
        animationOriginalImage
            .setClipBounds(new Rect(0, value, droppedWidth, droppedHeight));
      }
    });
    clipAnimation.start();
  }
}
