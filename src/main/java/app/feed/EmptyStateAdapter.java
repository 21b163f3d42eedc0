/*
 * Supplies a single placeholder row for a story group that has no stories, choosing a layout for
 * fan-activity or message-inbox groups. The adapter reports one group with one child whose view
 * type is the layout resource itself. It inflates that layout into an EmptyStateHolder and keeps
 * the most recent holder, so setDoneVisible can later fade that holder's done button in or out.
 * The holder fills whichever intro texts the layout has and wires the done button to dismiss the
 * group. On bind, it fills a horizontal list of suggested fans, loading suggestions first when
 * none are cached.
 */
package app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

import app.navigation.GroupedAdapter;
import app.feed.holder2.StoryViewHolder;
import app.feed3.LoadingIndicatorDecoration;
import services.AppServices;
import textformat.TextFormatter;

public class EmptyStateAdapter extends GroupedAdapter<StoryViewHolder> {
  public final StoryGroup group;
  public final int layoutRes;
  /**
   * Most recently created holder. It is null until the first view is created, and until then
   * setDoneVisible does nothing.
   */
  public EmptyStateHolder holder;

  public EmptyStateAdapter(int layoutRes, StoryGroup group) {
    this.layoutRes = layoutRes;
    this.group = group;
  }

  /**
   * Returns null for any group that is neither fan activity nor message inbox, so callers must
   * cope with having no empty state.
   */
  public static EmptyStateAdapter create(StoryGroup group) {
    if (StoryGroupType.matches(group, StoryGroupType.FAN_ACTIVITY)) {
      return new EmptyStateAdapter(R.layout.feed_empty_state_fan_activity, group);
    }
    else if (StoryGroupType.matches(group, StoryGroupType.MESSAGE_INBOX)) {
      return new EmptyStateAdapter(R.layout.feed_empty_state_message_inbox, group);
    }
    return null;
  }

  @Override
  public int getGroupCount() {
    return 1;
  }

  @Override
  public int getChildCount(int groupIndex) {
    return 1;
  }

  @Override
  public int getChildViewType(int group, int position) {
    // The layout resource id doubles as the view type, so rows from the two layouts never share a
    // view type.
    return layoutRes;
  }

  @Override
  public void onBindChildViewHolder(StoryViewHolder holder, int group, int position) {
    // Binds with no story and no click listener; the holder's bind only fills the suggestions
    // list.
    holder.bind(position, group, getItemCount(), null, true, null);
  }

  @Override
  public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // On OutOfMemoryError the memory cache is cleared and a garbage collection is requested before
    // one retry. A second failure propagates to the caller.
    try {
      holder = new EmptyStateHolder(inflater.inflate(layoutRes, parent, false), group);
    }
    catch (OutOfMemoryError oom) {
      BCLog.rootLog.warn(oom, "Trying to inflate empty state adapter view....");
      AppServices.getMemoryCache().clearCache();
      System.gc();
      holder = new EmptyStateHolder(inflater.inflate(layoutRes, parent, false), group);
    }
    return holder;
  }

  public void setDoneVisible(boolean doneVisible) {
    if (holder != null) {
      holder.animateDoneButton(doneVisible);
    }
  }

  /***************************************************************************************
   * Subclasses
   ***/

  public static class EmptyStateHolder extends StoryViewHolder {
    /**
     * Animation last started by animateDoneButton, kept so the next call can cancel it before
     * starting another.
     */
    public ViewPropertyAnimator doneAnimator;

    public EmptyStateHolder(View v, StoryGroup group) {
      super(v);

      Context context = v.getContext();
      v.getResources();

      // Style the intro message
      TextView intro = v.findViewById(R.id.intro_artists);
      // Each lookup is null-checked, so a layout may leave out any of these intro views.
      if (intro != null) {
        intro.setText(TextFormatter.getText(context, R.string.feed_empty_state_new_releases));
      }
      intro = v.findViewById(R.id.intro_genres);
      if (intro != null) {
        intro.setText(TextFormatter.getText(context, R.string.feed_empty_state_discover));
      }

      intro = v.findViewById(R.id.intro_suggestions);
      if (intro != null) {
        intro.setText(TextFormatter.getText(context, R.string.feed_empty_state_fan_activity));
      }

      Button done = v.findViewById(R.id.done);
      if (done != null) {
        done.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Dismissal goes through the home controller, using the group captured when the holder
            // was built.
            AppServices.getHomeController().dismissStoryGroup(group);
          }
        });
      }
    }

    @Override
    public Story getStory() {
      return null;
    }

    @Override
    public void bind(int position, int total, int count, Story story, boolean hasRegisteredUser, View.OnClickListener listener) {
      RecyclerView recyclerView = itemView.findViewById(R.id.suggestions);
      Context context = itemView.getContext();
      // If the layout has no suggestions view, bind does nothing.
      if (recyclerView != null) {
        // When no suggestions are cached, they are loaded first and the list is set up in a
        // main-thread callback. Otherwise the list is set up at once. Both paths pass 15 as the
        // adapter's maxCount.
        if (AppServices.getHomeController().getHomeData().getSuggestions().isEmpty()) {
          AppServices.getHomeController().loadSuggestions().onValue(new Promise.MainThreadValueCallback<Void>() {
            @Override
            public void acceptOnMain(Void value) {
              // Gives up if the view has lost its context by the time loading finishes.
              if (itemView.getContext() == null) return;

              RecyclerView recyclerView = itemView.findViewById(R.id.suggestions);
              FanSuggestionAdapter adapter =
                  new FanSuggestionAdapter(AppServices.getHomeController().getHomeData().getSuggestions(), 15);

              recyclerView.setRecycledViewPool(LoadingIndicatorDecoration.getInstance());
              recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
              recyclerView.setNestedScrollingEnabled(false);
              recyclerView.setAdapter(adapter);
            }
          });
        }
        else {
          FanSuggestionAdapter adapter =
              new FanSuggestionAdapter(AppServices.getHomeController().getHomeData().getSuggestions(), 15);

          recyclerView.setRecycledViewPool(LoadingIndicatorDecoration.getInstance());
          recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
          recyclerView.setNestedScrollingEnabled(false);
          recyclerView.setAdapter(adapter);
        }

      }
    }

    public void animateDoneButton(boolean visible) {
      View doneWrapper = itemView.findViewById(R.id.done_container);
      if (doneWrapper != null) {
        // A hidden wrapper is made visible at zero alpha so a fade-in starts fully transparent.
        // Example: a first call with true goes from VISIBLE at 0 to alpha 1. A later call with
        // false fades back to 0 but leaves the wrapper VISIBLE.
        if (doneWrapper.getVisibility() != View.VISIBLE) {
          doneWrapper.setVisibility(View.VISIBLE);
          doneWrapper.setAlpha(0f);
        }
        // Cancelling the running animation stops a quick show followed by a hide from running two
        // fades against each other.
        if (doneAnimator != null) {
          doneAnimator.cancel();
        }
        doneAnimator = doneWrapper.animate().alpha(visible ? 1f : 0f);
        doneAnimator.start();
      }
    }
  }
}
