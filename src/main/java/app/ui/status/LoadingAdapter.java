/*
 * Adapter that shows a single indeterminate progress spinner as its only row. The fullScreen flag,
 * read only when a view is created, chooses between a full-size frame with the spinner centred and
 * a fixed-height spinner row. Nothing varies per position, so binding does nothing.
 */
package app.ui.status;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;

public class LoadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  public boolean fullScreen = false;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    final ProgressBar progress = new ProgressBar(parent.getContext());
    progress.setIndeterminate(true);
    final View root;
    // The frame fills the list and centres a wrap-content spinner inside it.
    if (fullScreen) { // this adapter should fill the entire screen
      final FrameLayout frame = new FrameLayout(parent.getContext());
      frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.CENTER;
      progress.setLayoutParams(params);
      frame.addView(progress);
      root = frame;
    }
    else {
      // Otherwise the spinner itself is the row: full width, 70dp tall, with 20dp top and bottom
      // padding.
      final int basePadding = (int) AppServices.getViewUtils().dpToPx(70.0f);
      final int margin = (int) AppServices.getViewUtils().dpToPx(20.0f);
      progress.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, basePadding));
      progress.setPadding(0, margin, 0, margin);
      root = progress;
    }
    return new LoadingViewHolder(root);
  }

  public LoadingAdapter() {}

  public LoadingAdapter(final boolean fullScreen) {
    this.fullScreen = fullScreen;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


  }

  @Override
  public int getItemCount() {
    return 1;
  }

  public static class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(final View root) {
      super(root);
    }
  }
}
