/*
 * Fades a "new stories" button in and out, driven by events about feed visibility and story
 * counts. onEvent records visibility changes and calls updateButton directly, but posts
 * updateButton for count changes. updateButton asks the story controller for counts over the given
 * groups and acts only when they differ from the last ones seen. showButton and hideButton each
 * cancel the other's running animation, and a shown button hides itself after four seconds. The
 * view is held weakly, and every method returns early once it is gone.
 */
package app.feed3;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.StoryGroup;
import app.feed.events.StoriesVisibilityChanged;
import app.feed.events.StoryCountsChanged;
import android.animation.AnimatorListenerAdapter;
import services.AppServices;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class NewStoriesButtonController
{
    /**
     * Groups whose new and unread counts decide whether the button should show.
     */
    public final Collection<StoryGroup> storyGroups;
    /**
     * Weak, so this controller does not keep the view alive.
     */
    public final WeakReference<View> viewRef;

    // Keep track of if "New Stories" count should be visible.
    public boolean visible;

    // Counts seen at the last update, to detect changes.
    public int lastNewCount = 0;
    public int lastUnreadCount = 0;

    /**
     * Non-null only while the fade-in runs; showButton returns while it is set, so repeated calls
     * do not restart it.
     */
    public ViewPropertyAnimator showAnimator;
    /**
     * Non-null only while the fade-out runs; it plays the same guarding role for hideButton.
     */
    public ViewPropertyAnimator hideAnimator;

    public NewStoriesButtonController(Collection<StoryGroup> storyGroups, View view)
    {
        this.storyGroups = storyGroups;
        this.viewRef = new WeakReference<View>(view);
    }

    public final void showButton()
    {
        View view = viewRef.get();
        // Returns when the view is gone or a fade-in is already running.
        if (view == null || showAnimator != null)
        {
            return;
        }

        final Button button  = view.findViewById(R.id.new_stories_button);
        if (button == null)
        {
            return;
        }

        // Stops a fade-out in progress so the two animations do not both drive the alpha.
        if (hideAnimator != null)
        {
            hideAnimator.cancel();
            hideAnimator = null;
        }

        // Made visible before the 300 ms fade from the current alpha to fully opaque; after a
        // completed hide, that alpha is 0.
        button.setVisibility(View.VISIBLE);
        showAnimator = button.animate().alpha(1f).setDuration(300);
        showAnimator.setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                showAnimator = null;
            }
        });

        // schedule hide in 4s
        button.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // A null window token means the button is no longer attached, so the automatic
                // hide after 4000 ms is skipped.
                boolean isButtonAttachedToWindow = (null != button.getWindowToken());

                if (isButtonAttachedToWindow)
                {
                    hideButton();
                }
            }
        }, 4000);
    }

    public final void hideButton()
    {
        View view = viewRef.get();
        // Returns when the view is gone or a fade-out is already running.
        if (view == null || hideAnimator != null)
        {
            return;
        }

        final Button button  = view.findViewById(R.id.new_stories_button);
        if (button == null)
        {
            return;
        }

        if (showAnimator != null)
        {
            showAnimator.cancel();
            showAnimator = null;
        }

        // The button stays VISIBLE during the fade, so updateButton still treats it as shown until
        // the animation ends.
        hideAnimator = button.animate().alpha(0f).setDuration(300);
        hideAnimator.setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                hideAnimator = null;
                // GONE together with alpha 0 leaves the button ready for the next showButton to
                // fade in from transparent.
                button.setVisibility(View.GONE);
                button.setAlpha(0f);
            }
        });
    }

    public void onEvent(Object event)
    {
        View view = viewRef.get();
        if (view == null)
        {
            return;
        }

        // Handled synchronously; updateButton runs only when the visibility actually flips.
        if (event instanceof StoriesVisibilityChanged)
        {
            final StoriesVisibilityChanged visibilityChange = (StoriesVisibilityChanged) event;
            if (this.visible != visibilityChange.isVisible())
            {
                this.visible = visibilityChange.isVisible();
                // Forget the last counts so the button is re-evaluated for the new visibility.
                lastNewCount = -1;
                updateButton();
            }
        }

        if (event instanceof StoryCountsChanged)
        {
            // Posted to the view's queue, so the update runs later on the thread that handles the
            // view rather than in the event callback.
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateButton();
                }
            });
        }
    }

    /**
     * Example: last counts (0,0), new counts (2,1), visible true, button GONE: the counts differ,
     * so they are stored; the sum is 3, so showButton runs. A later call with (2,1) again does
     * nothing. If visibility then turns false, lastNewCount is -1, so the check passes, and a
     * VISIBLE button is hidden.
     */
    public final void updateButton()
    {
        View view = viewRef.get();
        if (view == null)
        {
            return;
        }

        final Button button  = view.findViewById(R.id.new_stories_button);
        final Pair<Integer,Integer> storyCounts = AppServices.getStoryController().getNewStoryCounts(storyGroups);

        // Nothing happens unless the counts changed since the last call. A visibility change
        // clears the last counts first, so the button is always re-evaluated then.
        if (button != null && (lastNewCount != storyCounts.first || lastUnreadCount != storyCounts.second))
        {
            lastNewCount = storyCounts.first;
            lastUnreadCount = storyCounts.second;

            // New and unread stories both count; the button is wanted when either is above zero.
            boolean hasNewStories = (storyCounts.first + storyCounts.second) > 0;

            if (button.getVisibility() == View.VISIBLE && (!visible || !hasNewStories))
            {
                hideButton();
            }
            else if (button.getVisibility() == View.GONE && visible && hasNewStories)
            {
                showButton();
            }
        }
    }
}
