/*
 * Feed player bar that shows the track title, a label, the position and the duration next to a
 * play, pause or buffering button. It widens to fill its parent or shrinks to a fixed collapsed
 * width. setTrack drives it: it posts an expand or collapse to the view's message queue, then
 * fills or clears the text and picks the button icon from PlayerController's state. The expanded
 * field is shared by expand and collapse, so each acts only when the width state actually changes.
 * The icons and child views are looked up once, after inflation.
 */
package com.mivevex.androix.home.widget;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;

import androidx.core.content.ContextCompat;
import services.AppServices;

public class FeedPlayerView extends LinearLayout {

	public ImageView playPauseButton;
	public TextView trackTitleView;
	public TextView favTrackLabel;
	public TextView durationView;
	public TextView positionView;

	public Drawable playIcon;
	public Drawable pauseIcon;
	public Drawable bufferingIcon;

	/**
	 * Records which width the view was last switched to; expand returns early when it is already
	 * true and collapse when it is already false.
	 */
	public boolean expanded = false;

	public FeedPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating here puts the children in place before onFinishInflate looks them up by id.
		inflateLayout();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Construct play icons for later use.
		if (pauseIcon == null) pauseIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_pause);
		if (playIcon == null) playIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play);
		// The null checks keep any icon already assigned and load only the missing ones.
		if (bufferingIcon == null) {
			bufferingIcon = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play_buffering);
			// Bounds are set only when the pause icon loaded; otherwise the buffering drawable
			// keeps the bounds it came with.
			if (pauseIcon != null) {
				// Try to match the buffering icon to the size of the pause/play icon.
				int size = Math.min(pauseIcon.getIntrinsicHeight(), pauseIcon.getIntrinsicWidth());
				// Example: a 48x40 pause icon gives size 40, and an inset of 8 shrinks the square
				// (0,0,40,40) to (8,8,32,32), a centred 24-pixel box.
				Rect r = new Rect(0, 0, size, size);
				int inset = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
				r.inset(inset, inset);
				bufferingIcon.setBounds(r);
			}
		}

		// These lookups only work after the layout has been inflated into this view, and they
		// return null for ids that the layout lacks.
		playPauseButton = (ImageView) findViewById(R.id.player_play_pause);
		trackTitleView = (TextView) findViewById(R.id.player_track_title);
		favTrackLabel = (TextView) findViewById(R.id.player_fav_track_label);
		durationView = (TextView) findViewById(R.id.player_duration);
		positionView = (TextView) findViewById(R.id.player_position);
	}

	public final void inflateLayout() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Attaching to this view adds the layout's views as its own children instead of returning
		// a separate tree.
		inflater.inflate(R.layout.feed_player_view, this, true);
	}

	/**
	 * Widens the view to its parent's inner width minus its own horizontal margins, either at once
	 * or over 200 ms.
	 */
	public final void expand(final boolean animated) {
		final View parent;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)this.getLayoutParams();
		final int newWidth;
		// Needs a context, a display helper and a parent, and does nothing if the view is already
		// expanded; parent is assigned inside the condition, so it is only used when non-null.
		if (this.getContext() != null && AppServices.getDisplayHelper() != null && !expanded  &&
			(parent = (View)this.getParent()) != null) {
			// Set before the animation starts, so a second call made during the animation returns
			// early.
			expanded = true;
			// Example: a 1080-pixel parent with 16-pixel padding on each side and 8-pixel margins
			// gives 1080 - 16 - 16 - 8 - 8 = 1032.
			newWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - lp.leftMargin - lp.rightMargin;
			if(animated) {
				// Each frame writes the interpolated width into the layout params and reapplies
				// them, so the evaluator does the resizing as a side effect as well as returning
				// the value.
				ValueAnimator anim = ValueAnimator.ofObject(
					new IntEvaluator() {
						@Override
						public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) FeedPlayerView.this.getLayoutParams();
							lp.width = super.evaluate(fraction, startValue, endValue);
							FeedPlayerView.this.setLayoutParams(lp);

							return lp.width;
						}
					}, lp.width, newWidth
				);
				anim.setDuration(200);
				anim.start();
			} else {
				lp.width = newWidth;
				this.setLayoutParams(lp);
			}
		}
	}

	/**
	 * The reverse of expand: shrinks the view to the feed_player_view_width_collapsed dimension
	 * under the same context and display helper checks, and only when it is currently expanded.
	 */
	public final void collapse(final boolean animated) {
		final ViewGroup.MarginLayoutParams lp;
		final int width;
		final Context ctx;
		if ((ctx = this.getContext()) != null && AppServices.getDisplayHelper() != null && expanded) {
			expanded = false;
			lp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
			width = ctx.getResources().getDimensionPixelSize(R.dimen.feed_player_view_width_collapsed);
			// If there are no layout params yet, a square of the collapsed width is used for the
			// immediate path.
			final ViewGroup.MarginLayoutParams finalLp = lp == null? new ViewGroup.MarginLayoutParams(width, width) : lp;
			// The animation starts from the width currently stored in the layout params, not from
			// a fixed expanded width.
			int currentWidth = finalLp.width;
			if(animated) {
				ValueAnimator anim = ValueAnimator.ofObject(
					new IntEvaluator() {
						@Override
						public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
							int val = super.evaluate(fraction, startValue, endValue);
							ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) FeedPlayerView.this.getLayoutParams();
							lp.width = val;
							FeedPlayerView.this.setLayoutParams(lp);
							return val;
						}
					}, currentWidth, width
				);
				anim.setDuration(200);
				anim.start();
			} else {
				finalLp.width = width;
				this.setLayoutParams(finalLp);
			}
		}
	}

	/**
	 * Static wrapper around expand, called by the runnable that setTrack posts.
	 */
	public static void expandView(final FeedPlayerView view, final boolean animated) {
		view.expand(animated);
	}

	public static void collapseView(final FeedPlayerView view, final boolean animated) {
		view.collapse(animated);
	}

	/**
	 * The expanded parameter shadows the field of the same name; the field changes only inside
	 * expand and collapse, when the posted runnable runs.
	 */
	public void setTrack(String title, float duration, boolean isMinTrack, boolean isFavTrack, boolean expanded, boolean animated) {

		if (!expanded) {
			// The width change is queued to run later on the view's thread, while the text and
			// icon updates below take effect right away.
			post(new Runnable() {
				@Override
				public void run() {
					collapseView(FeedPlayerView.this, animated);
				}
			});
			setPlayButtonState(PlayerConstants.PlayerState.PAUSED);
			trackTitleView.setText(null);
			favTrackLabel.setText(null);
			positionView.setText(null);
			durationView.setText(null);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					expandView(FeedPlayerView.this, animated);
				}
			});
			PlayerController player = PlayerController.getInstance();
			// Buffering is checked first, so it takes precedence over the playing or paused state.
			if (player.isBuffering()) {
				setPlayButtonState(PlayerConstants.PlayerState.BUFFERING);
			} else {
				setPlayButtonState(player.isPlaying() ? PlayerConstants.PlayerState.PLAYING : PlayerConstants.PlayerState.PAUSED);
			}

			// Update text fields (and related accessibility attributes)
			trackTitleView.setText(title);
			// When isMinTrack is true the label is favorite_track_title or featured_track_title,
			// chosen by isFavTrack; otherwise it is track_item_title.
			int favTrackLabelContent = isMinTrack? isFavTrack? R.string.favorite_track_title : R.string.featured_track_title
					: R.string.track_item_title;
			favTrackLabel.setText(getContext().getString(favTrackLabelContent));

			float position = player.getCurrentPosition();
			// The position comes from the player at call time and is not refreshed here, so it
			// stays fixed until setTrack is called again.
			positionView.setText(Utils.formatDuration(position));
			durationView.setText(Utils.formatDuration(duration));
		}



	}

	/**
	 * Maps each player state to an icon and a content description, which is set on this whole view
	 * rather than on the button; any other state leaves both as they were.
	 */
	private void setPlayButtonState(PlayerConstants.PlayerState state) {
		switch (state) {
			case PAUSED:
				playPauseButton.setImageDrawable(playIcon);
				setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
				break;
			case PLAYING:
				playPauseButton.setImageDrawable(pauseIcon);
				setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
				break;
			case BUFFERING:
				playPauseButton.setImageDrawable(bufferingIcon);
				setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
				break;
		}
		// An AnimationDrawable does not animate until start is called, so an animated icon such as
		// the buffering one is started here.
		Drawable icon = playPauseButton.getDrawable();
		if (icon instanceof AnimationDrawable) {
			((AnimationDrawable) icon).start();
		}
	}

}
