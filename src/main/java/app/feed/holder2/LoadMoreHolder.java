/*
 * Shows a loading spinner at the end of the feed that becomes visible only after a delay. The
 * constructor asks the view utilities for a loading drawable asynchronously and, on the main
 * thread, installs and starts it or falls back to a platform progress drawable. Each bind hides
 * the spinner and schedules showProgressRunnable to reveal it 500 ms later; getStory returns null
 * because this row has no story.
 */
package app.feed.holder2;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.androix.R;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.util.ViewUtils;
import com.mivevex.fanapp.home.data.story.Story;

import services.AppServices;

public class LoadMoreHolder extends StoryViewHolder {

  public final View progressView;

  public LoadMoreHolder(View itemView) {
    super(itemView);
    progressView = itemView.findViewById(R.id.feed_load_more_progress);

    // The callback only changes the background, so it is independent of whether a bind has already
    // hidden or shown the view.
    AppServices.getViewUtils().loadLoadingDrawable().onValue(new Promise.MainThreadValueCallback<Drawable>() {
      @Override
      public void acceptOnMain(Drawable result) {
        // A non-null result is cast to AnimationDrawable and started, so the loader must deliver
        // an animation drawable.
        if (result != null) {
          progressView.setBackground(result);
          ((AnimationDrawable)progressView.getBackground()).start();
        } else {
          // Without a loaded drawable, the platform progress drawable is used and the view is
          // sized to 30dp square, e.g. 60 by 60 pixels at density 2.0.
          progressView.setBackgroundResource(android.R.drawable.progress_horizontal);
          ViewGroup.LayoutParams params = progressView.getLayoutParams();
          ViewUtils utils = AppServices.getViewUtils();
          params.width = (int)utils.dpToPx(30f);
          params.height = (int)utils.dpToPx(30f);
          progressView.setLayoutParams(params);
        }
      }
    });
  }

  @Override
  public Story getStory() {
    // No story
    return null;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    // Only show the progress after a short delay...
    progressView.removeCallbacks(showProgressRunnable);
    progressView.setVisibility(View.GONE);
    // Because any earlier post was removed just above, rebinding restarts the 500 ms wait and only
    // one reveal is pending per holder.
    progressView.postDelayed(showProgressRunnable, 500L);
  }

  public Runnable showProgressRunnable = new Runnable() {
    @Override
    public void run() {
      // Double-check that we're still attached to a window...
      if (progressView.getWindowToken() != null) {
        progressView.setVisibility(View.VISIBLE);
      }
    }
  };
}
