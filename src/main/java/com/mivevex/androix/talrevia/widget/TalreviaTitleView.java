/*
 * A toolbar title that shows an item's title and artist, as one line or two lines, with artwork
 * that slides and fades in once the attached RecyclerView is scrolled past its first item.
 * setTitleInfo fills the texts and art, then posts applyInitialLayout, which sets the starting
 * visibility and offsets. Until that has run, updateScrollState ignores scroll events. The scroll
 * listener is registered only while attached. animateVisibility keeps each running animator in the
 * view's tag so that a newer one can cancel it, and the two listeners clear that tag.
 */
package com.mivevex.androix.talrevia.widget;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.shared.util.Utils;

import services.AppServices;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

public class TalreviaTitleView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 50dp converted to pixels once, when the class is initialized, so AppServices.ui() must be
     * usable by then.
     */
    public static final float SLIDE_DISTANCE = AppServices.ui().dpToPx(50.0F);


    // Components.
    public View leftLayout;
    public ImageView leftArt;
    public TextView leftSingleLine;
    public View leftDoubleLine;
    public TextView leftDoubleLineTitle;
    public TextView leftDoubleLineArtist;


    /**
     * Chooses which text variant is shown. updateScrollState keeps the same variant in both scroll
     * states and only toggles the art.
     */
    public boolean useSingleLine = false;

    public RecyclerView recyclerView;
    /**
     * The last state applied, so that animations start only when the state actually changes.
     */
    public boolean scrolledDown = false;
    public boolean initialLayoutPending = true;


    public TalreviaTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void applyInitialLayout() {
        // Runs once. Later posts from setTitleInfo return here immediately.
        if (!initialLayoutPending) return;

        initialLayoutPending = false;

        // Prepare the views, offsetting the hidden ones to the left.
        if (useSingleLine) {
            leftDoubleLine.setVisibility(View.GONE);
            // The hidden text variant waits one SLIDE_DISTANCE to the left.
            leftDoubleLine.setTranslationX(-SLIDE_DISTANCE);
            leftSingleLine.setVisibility(View.VISIBLE);
        } else {
            leftSingleLine.setVisibility(View.GONE);
            leftSingleLine.setTranslationX(-SLIDE_DISTANCE);
            leftDoubleLine.setVisibility(View.VISIBLE);
        }

        // The art starts hidden and offset to the left, which matches the initial scrolledDown
        // value of false.
        leftArt.setVisibility(View.GONE);
        leftArt.setTranslationX(-SLIDE_DISTANCE);

        leftLayout.setVisibility(View.VISIBLE);

        onLayoutReady();
    }

    /**
     * Both title and artist are needed to fill the texts; otherwise all three are cleared. A null
     * artwork id is passed on as 0L.
     */
    public void setTitleInfo(String title, String artist, Long artworkId) {
        // Update title and artist.
        if (title != null && artist != null) {
            Spanned innerHtml = Utils.fromHtml(getContext().getString(R.string.talrevia_toolbar_title_and_artist, title, artist));
            leftSingleLine.setText(innerHtml);

            leftDoubleLineTitle.setText(title);
            leftDoubleLineArtist.setText(getContext().getString(R.string.util_talrevia_by_tpl, artist));
        } else {
            leftSingleLine.setText("");

            leftDoubleLineTitle.setText("");
            leftDoubleLineArtist.setText("");
        }

        // Update art.
        Artwork.loadIntoImageView(leftArt, artworkId == null ? 0L : artworkId);

        // Posted, so the initial layout is applied in a later run of the UI thread's message loop
        // rather than during this call.
        post(this::applyInitialLayout);
    }

    public final void onLayoutReady() {}

    public final void updateScrollState() {
        if (initialLayoutPending) return;

        // Ensure recyclerView is set and we need to move
        LinearLayoutManager layoutManager = recyclerView == null ? null : (LinearLayoutManager) recyclerView.getLayoutManager();
        // True once the first visible position is past 0. With no layout manager, position 0, or
        // NO_POSITION (−1) for an empty list, it is false, and the art is hidden.
        boolean shouldHide = layoutManager != null && layoutManager.findFirstVisibleItemPosition() > 0;
        if (shouldHide == scrolledDown) return;

        // Must be updated before the animateVisibility calls, which read it to choose the slide
        // direction.
        scrolledDown = shouldHide;

        if (scrolledDown) {
            animateVisibility(leftArt, View.VISIBLE);

            if (useSingleLine) {
                animateVisibility(leftSingleLine, View.VISIBLE);
                animateVisibility(leftDoubleLine, View.GONE);
            } else {
                animateVisibility(leftSingleLine, View.GONE);
                animateVisibility(leftDoubleLine, View.VISIBLE);
            }
        } else {
            animateVisibility(leftArt, View.GONE);

            if (useSingleLine) {
                animateVisibility(leftSingleLine, View.VISIBLE);
                animateVisibility(leftDoubleLine, View.GONE);
            } else {
                animateVisibility(leftSingleLine, View.GONE);
                animateVisibility(leftDoubleLine, View.VISIBLE);
            }
        }
    }

    public final void animateVisibility(View view, int targetVisibility) {
        // The R.id.animation tag holds the animator currently running on this view, if there is
        // one.
        ViewPropertyAnimatorCompat animator = (ViewPropertyAnimatorCompat) view.getTag(R.id.animation);
        if (animator != null) {
            // We are already animating this view. Replace the running animation.
            animator.cancel();
        }

        animator = ViewCompat.animate(view);
        animator.setDuration(250L);

        // Shown views return to their rest position. For hidden views the slide direction follows
        // scrolledDown, which must already be updated before this is called.
        float distance = targetVisibility == View.VISIBLE ? 0f : (scrolledDown ? SLIDE_DISTANCE : -SLIDE_DISTANCE);
        // For example, scrolling back to the top hides the art at −SLIDE_DISTANCE, the same offset
        // that applyInitialLayout gives it.
        animator.translationX(distance);

        // A view being shown starts at alpha 0 so it fades in. A view already at its target
        // visibility only has its translation animated, and its alpha is left as it is.
        if (view.getVisibility() != targetVisibility) {
            if (targetVisibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0f);

                animator.alpha(1.0f);
                animator.setListener(showListener);
            } else if (targetVisibility == View.GONE) {
                // The view stays visible until hideListener's onAnimationEnd sets GONE.
                animator.alpha(0f);
                animator.setListener(hideListener);
            }
        } else {
            animator.setListener(showListener);
        }

        // The animator is tagged before it starts, so a call that comes in mid-animation can find
        // it and cancel it.
        view.setTag(R.id.animation, animator);
        animator.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }

        // After each layout pass, onGlobalLayout posts onLayoutReady.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }

        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Inflate and update views with instance state.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Merges the title layout into this FrameLayout. The child fields stay null until this
        // runs.
        inflater.inflate(R.layout.talrevia_title_view_merge, this, true);

        leftLayout = findViewById(R.id.left_layout);
        leftArt = findViewById(R.id.left_art);
        leftSingleLine = findViewById(R.id.left_single_line);
        leftDoubleLine = findViewById(R.id.left_double_line);
        leftDoubleLineTitle = findViewById(R.id.left_double_line_title);
        leftDoubleLineArtist = findViewById(R.id.left_double_line_artist);

    }

    @Override
    public void onGlobalLayout() {
        post(this::onLayoutReady);
    }

    /**
     * While attached, the scroll listener moves from the old RecyclerView to the new one, which
     * must then be non-null. While detached, the RecyclerView is only stored, and
     * onAttachedToWindow registers the listener later.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        if (getWindowToken() != null && this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }

        if (getWindowToken() != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }

        this.recyclerView = recyclerView;
    }

    public final ViewPropertyAnimatorListener showListener = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationCancel(View view) {
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationEnd(View view) {
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationStart(View view) {}
    };

    /**
     * A cancelled hide leaves visibility unchanged, and the animation that replaced it decides the
     * final state. Only a completed hide sets GONE.
     */
    public final ViewPropertyAnimatorListener hideListener = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationCancel(View view) {
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
            view.setTag(R.id.animation, null);
        }

        @Override
        public void onAnimationStart(View view) {}
    };

    /**
     * Both callbacks only re-check the state, and updateScrollState returns early unless the state
     * has changed.
     */
    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int dx) {
            updateScrollState();
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateScrollState();
        }
    };

}
