/*
 * Custom Android player bar for a talrevia page that shows the current track's title, position and
 * duration plus a seek bar. It turns taps into calls on the shared PlayerController and records a
 * stats event for each. The constructor inflates the layout, then onFinishInflate loads the icons,
 * binds each child view to a public field and wires the listeners, so the update and setter
 * methods rely on that having run. updateControls pulls player and network state and refreshes
 * every control, using currentTrack to spot track changes and the tracking flag to leave a
 * seek-bar drag undisturbed.
 */
package com.mivevex.androix.talrevia.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.shared.platform.Platform;

import app.stats.StatsController;

import androidx.core.content.ContextCompat;

import touch.TouchPressListener;

import press.PressStateTracker;

import util.StringUtils;

import seek.SeekHandler;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class TalreviaPlayerView extends LinearLayout implements OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Drives continuous seeking while prev or next is long-pressed; it is started and cancelled
     * from the press listeners set up in onFinishInflate.
     */
    public final SeekHandler seekHandler = new SeekHandler();
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch. While it is set, updateControls
     * leaves positionText and the seek bar progress alone.
     */
    public boolean tracking;
    public android.view.View nextButton;
    public android.view.View prevButton;
    public ImageView playPauseButton;
    public android.view.View seekForwardButton;
    public android.view.View seekBackButton;
    public TextView rateButton;
    public Drawable pauseDrawable;
    public Drawable playDrawable;
    public Drawable bufferingDrawable;
    public TextView titleText;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;
    /**
     * Held weakly, so this view does not keep the listener alive; once the listener is collected,
     * play/pause taps do nothing and record no event.
     */
    public WeakReference<OnClickListener> playPauseListener;
    /**
     * The track last shown by updateControls. Its id is compared on the next call to detect a
     * track change, and while it is null a finished drag does not seek.
     */
    public TrackInfo currentTrack;

    public PressStateTracker<android.view.View> prevHolder;
    public PressStateTracker<android.view.View> nextHolder;
    /**
     * When true, the transport buttons are disabled while offline; updateControls reads it on each
     * call.
     */
    public boolean requiresConnectivity;


    public TalreviaPlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public static SeekHandler getSeekHandler(TalreviaPlayerView playerView)
    {
        return playerView.seekHandler;
    }

    /**
     * Only PAUSED, BUFFERING and PLAYING change the icon; any other state keeps the previous one.
     * The content description is set on this whole view, not on the button. Whichever drawable
     * ends up on the button is started if it is an AnimationDrawable.
     */
    private void setPlayButtonState(PlayerConstants.PlayerState state)
    {
        switch (state)
        {
            case PAUSED :
                playPauseButton.setImageDrawable(playDrawable);
                setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
                break;

            case BUFFERING :
                playPauseButton.setImageDrawable(bufferingDrawable);
                setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
                break;

            case PLAYING :
                playPauseButton.setImageDrawable(pauseDrawable);
                setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
                break;

            default: break;
        }

        final Drawable buttonDrawable = playPauseButton.getDrawable();
        if (buttonDrawable instanceof AnimationDrawable)
        {
            ((AnimationDrawable) buttonDrawable).start();
        }
    }

    public final void inflateLayout()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot true adds the inflated children directly under this LinearLayout; the
        // fields that point at them are filled later in onFinishInflate.
        inflater.inflate(R.layout.talrevia_player_view, this, true);
    }

    /**
     * When the talrevia is not loaded, the given trackInfo is shown instead of the controller's
     * track and isPlaying is false. A track change is detected by id, so null to null is not a
     * change.
     */
    public void updateControls(boolean talreviaIsLoaded, TrackInfo trackInfo)
    {
        PlayerController controller = PlayerController.getInstance();
        boolean isPlaying = talreviaIsLoaded && controller.isPlaying();
        // Ids are compared with Objects.equals, so null is handled: going from track 5 to track 7,
        // or from null to 7, counts as a change, while null to null or 7 to 7 does not.
        Long oldTrackID = currentTrack == null ? null : currentTrack.getTrackID();
        currentTrack = talreviaIsLoaded ? controller.getCurrentTrack() : trackInfo;
        Long newTrackID = currentTrack == null ? null : currentTrack.getTrackID();
        boolean isChangingTracks = !Objects.equals(oldTrackID, newTrackID);

        updateTrackTitle(currentTrack);
        // Read on every call but used only in the loaded branch below.
        float currentPosition = controller.getCurrentPosition();
        // Stays 0 when unloaded or when there is no track, so the duration label shows zero; the
        // seek bar max is taken from it only in the loaded branch.
        float duration = 0;
        if (!talreviaIsLoaded || currentTrack == null)
        {
            durationText.setText(Utils.formatDuration(duration));
        }
        else
        {
            duration = currentTrack.getDuration();
            durationText.setText(Utils.formatDuration(duration));
        }

        boolean currentlyConnected = Platform.getNetwork().isOnline();
        // Transport buttons need a loaded talrevia plus network or no connectivity requirement.
        // Play/pause needs only one of the three, so when unloaded and online, play/pause is
        // enabled and the others are not.
        boolean enabled = talreviaIsLoaded && (currentlyConnected || !requiresConnectivity);
        float alpha = enabled ? 1.0f : 0.35f;

        nextButton.setEnabled(enabled);
        nextButton.setAlpha(alpha);

        prevButton.setEnabled(enabled);
        prevButton.setAlpha(alpha);

        seekForwardButton.setEnabled(enabled);
        seekForwardButton.setAlpha(alpha);

        seekBackButton.setEnabled(enabled);
        seekBackButton.setAlpha(alpha);

        playPauseButton.setEnabled(talreviaIsLoaded || currentlyConnected || !requiresConnectivity);


        // On a track change the press trackers for prev and next are reset, and a drag in progress
        // gets the seek bar disabled. When the talrevia is loaded, the branch below enables the
        // bar again in the same call.
        if (isChangingTracks)
        {
            if (tracking)
            {
                seekBar.setEnabled(false);
            }

            nextHolder.reset();
            prevHolder.reset();
        }

        // Unloaded: the position shows the default label, and the seek bar is dimmed and disabled,
        // with max 1 and no buffered part.
        if (!talreviaIsLoaded)
        {
            positionText.setText(R.string.player_default_time_label);

            seekBar.setAlpha(0.40f);
            seekBar.setEnabled(false);
            seekBar.setMax(1);
            seekBar.setSecondaryProgress(0);

            // Repeats the disabling of the seek buttons and also disables the rate button, which
            // the transport flag above does not touch.
            seekBackButton.setEnabled(false);
            seekForwardButton.setEnabled(false);
            rateButton.setEnabled(false);

            // Unloaded always shows the play icon, matching isPlaying being false.
            setPlayButtonState(PlayerConstants.PlayerState.PAUSED);

            // A drag in progress keeps its thumb position even while unloaded.
            if (!tracking)
            {
                seekBar.setProgress(0);
            }
        }
        else
        {
            if (!tracking)
            {
                positionText.setText(Utils.formatDuration(currentPosition));
            }

            // The seek bar uses the controller's position units. The max truncates the duration
            // while the progress rounds: a duration of 215.7 gives max 215, and a position of
            // 215.6 rounds to 216, which SeekBar clamps to 215.
            seekBar.setAlpha(1.0f);
            seekBar.setEnabled(true);
            seekBar.setMax((int)duration);
            seekBar.setSecondaryProgress(Math.round(controller.getBufferedDuration()));

            // Whenever the talrevia is loaded, this enables the seek and rate buttons and replaces
            // the connectivity-based enabled state set above; their alpha stays as set there.
            seekBackButton.setEnabled(true);
            seekForwardButton.setEnabled(true);
            rateButton.setEnabled(true);

            // Buffering takes priority over playing, so a buffering stream shows the buffering
            // icon even while isPlaying is true.
            if (controller.isBuffering())
            {
                setPlayButtonState(PlayerConstants.PlayerState.BUFFERING);
            }
            else
            {
                setPlayButtonState(isPlaying ? PlayerConstants.PlayerState.PLAYING : PlayerConstants.PlayerState.PAUSED);
            }

            if (!tracking)
            {
                seekBar.setProgress(Math.round(currentPosition));
            }
        }
    }

    /**
     * Builds "<number>. <custom artist> - <title>" with each prefix optional. The number appears
     * only for a track with an album id and a number above 0, drawn at 85% size; the artist
     * appears only when non-empty. Track 3 with custom artist X and title Song shows "3. X -
     * Song"; with no album id it shows "X - Song".
     */
    public final void updateTrackTitle(TrackInfo track)
    {
        if (track == null)
        {
            // A null track clears the title.
            titleText.setText(null);
        }
        else
        {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            if (track.getAlbumID() != null && track.getTrackNumber() != null && track.getTrackNumber() > 0)
            {
                String trackNum = track.getTrackNumber() + ". ";
                builder.append(trackNum);
                builder.setSpan(new RelativeSizeSpan(0.85f), 0, trackNum.length(), 0);
            }
            if (!StringUtils.isEmpty(track.getCustomArtist()))
            {
                builder.append(track.getCustomArtist() + " - ");
            }

            builder.append(track.getTitle());
            titleText.setText(builder);
        }
    }

    @Override
    public void onClick(android.view.View view)
    {
        if (view == playPauseButton)
        {
            OnClickListener userTappedPlayPause = playPauseListener.get();
            if (userTappedPlayPause != null)
            {
                userTappedPlayPause.onClick(view);
                StatsController.getInstance().recordEvent("tap_play_control_playpause_talrevia");
            }
        }
        else if (view == rateButton)
        {
            PlayerController controller = PlayerController.getInstance();
            // cyclePlaybackRate returns the new rate index, which setPlaybackRate turns into the
            // button label.
            int newPlaybackRate = controller.cyclePlaybackRate();
            setPlaybackRate(newPlaybackRate);
            StatsController.getInstance().recordEvent("tap_play_control_rate_talrevia");
        }
        else if (view == seekBackButton)
        {
            PlayerController.getInstance().seekBackward(15);
            StatsController.getInstance().recordEvent("tap_play_control_seek_back_talrevia");
        }
        else if (view == seekForwardButton)
        {
            PlayerController.getInstance().seekForward(15);
            StatsController.getInstance().recordEvent("tap_play_control_seek_forward_talrevia");
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // Each drawable is loaded only when its field is still null, so a value assigned before
        // inflation finishes is kept.
        if (pauseDrawable == null)
        {
            pauseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_pause);
        }

        if (playDrawable == null)
        {
            playDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play);
        }

        if (bufferingDrawable == null)
        {
            bufferingDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shared_ic_play_buffering);
            // The buffering icon gets a square of the pause icon's smaller side, shrunk on every
            // side by the inset dimension. A 48x48 pause icon with an 8px inset gives bounds (8,
            // 8, 40, 40), a 32px square. Without a pause icon, the buffering icon keeps its own
            // bounds.
            if (pauseDrawable != null)
            {
                int size = Math.min(pauseDrawable.getIntrinsicHeight(), pauseDrawable.getIntrinsicWidth());
                Rect bounds = new Rect(0, 0, size, size);
                size = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
                bounds.inset(size, size);

                bufferingDrawable.setBounds(bounds);
            }
        }

        // Each lookup is guarded, so a layout lacking a view, or holding one of another type,
        // leaves the matching field null.
        android.view.View playPauseButtonView = findViewById(R.id.player_play_pause);
        if (playPauseButtonView instanceof ImageView)
        {
            playPauseButton = (ImageView)playPauseButtonView;
            playPauseButton.setOnClickListener(this);
        }

        android.view.View prevButtonView = findViewById(R.id.player_prev);
        if (prevButtonView != null)
        {
            prevButton = prevButtonView;
            // Prev gets a PressStateTracker instead of a click listener: a tap goes to the
            // previous track, and a long press seeks backward until it ends.
            prevHolder = new PressStateTracker<>(prevButtonView);
            prevHolder.setListener(new PressStateTracker.Listener<android.view.View>()
            {
                @Override
                public void onPress(android.view.View view, int type)
                {
                    switch (type)
                    {
                        case PressStateTracker.TAP:
                            PlayerController.getInstance().previousTrack();
                            StatsController.getInstance().recordEvent("tap_play_control_prev_talrevia");
                            break;

                        case PressStateTracker.LONG_PRESS_END:
                            seekHandler.cancel();
                            break;

                        case PressStateTracker.LONG_PRESS_START:
                            seekHandler.seek(SeekHandler.Direction.BACKWARD);
                            break;
                    }
                }
            });

            prevButton.setOnTouchListener(new TouchPressListener<>(prevHolder));
        }

        android.view.View nextButtonView = findViewById(R.id.player_next);
        if (nextButtonView != null)
        {
            nextButton = nextButtonView;
            // Same scheme as prev, with next track on tap and forward seeking on a long press.
            nextHolder = new PressStateTracker<>(nextButtonView);
            nextHolder.setListener(new PressStateTracker.Listener<android.view.View>()
            {
                @Override
                public void onPress(android.view.View view, int type)
                {
                    switch (type)
                    {
                        case PressStateTracker.TAP:
                            PlayerController.getInstance().nextTrack();
                            StatsController.getInstance().recordEvent("tap_play_control_next_talrevia");
                            break;

                        case PressStateTracker.LONG_PRESS_END:
                            seekHandler.cancel();
                            break;

                        case PressStateTracker.LONG_PRESS_START:
                            seekHandler.seek(SeekHandler.Direction.FORWARD);
                            break;
                    }
                }
            });

            nextButton.setOnTouchListener(new TouchPressListener<>(nextHolder));
        }

        android.view.View seekForwardView = findViewById(R.id.player_seek_forward);
        if (seekForwardView != null)
        {
            seekForwardButton = seekForwardView;
            seekForwardButton.setOnClickListener(this);
        }

        android.view.View seekBackView = findViewById(R.id.player_seek_backward);
        if (seekBackView != null)
        {
            seekBackButton = seekBackView;
            seekBackButton.setOnClickListener(this);
        }

        android.view.View seekBarView = findViewById(R.id.player_seek_bar);
        if (seekBarView instanceof SeekBar)
        {
            seekBar = (SeekBar)seekBarView;
            seekBar.setOnSeekBarChangeListener(this);

            // so the thumb doesn't overlap the bar if we move the position to the edge
            Drawable thumb = seekBar.getThumb();
            // Half the thumb width on each side: a 32px thumb gives 16px of left and right
            // padding.
            seekBar.setPadding(thumb.getIntrinsicWidth() / 2, 0, thumb.getIntrinsicWidth() / 2, 0);
        }

        android.view.View durationTextView = findViewById(R.id.player_duration);
        if (durationTextView instanceof TextView)
        {
            durationText = (TextView)durationTextView;
        }

        android.view.View positionTextView = findViewById(R.id.player_position);
        if (positionTextView instanceof TextView)
        {
            positionText = (TextView)positionTextView;
        }

        android.view.View trackTitleView = findViewById(R.id.player_track_title);
        if (trackTitleView instanceof TextView)
        {
            titleText = (TextView)trackTitleView;
        }

        android.view.View rateTextView = findViewById(R.id.player_rate);
        if (rateTextView instanceof TextView)
        {
            rateButton = (TextView)rateTextView;
            // Hidden until setPodcastControls shows it.
            rateButton.setVisibility(android.view.View.GONE);
            rateButton.setOnClickListener(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Only user drags update the label, so the text previews the drag position; progress set
        // from code leaves the label to updateControls.
        if (fromUser)
        {
            positionText.setText(Utils.formatDuration((float) progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Clears the flag before seeking, so the next updateControls moves the bar again; with no
        // current track, the drag ends without any seek.
        tracking = false;

        if (currentTrack == null)
        {
            return;
        }

        PlayerController controller = PlayerController.getInstance();
        controller.seekTo(seekBar.getProgress());
    }

    public void setOnPlayPauseTap(OnClickListener listener)
    {
        this.playPauseListener = new WeakReference<>(listener);
    }

    public void setPlaybackRate(int playbackRate)
    {
        // Maps the controller's rate index to a label: 1 to 1.5x, 2 to 2x, and 0 or any other
        // value to 1x.
        switch (playbackRate)
        {
            case 1:
                rateButton.setText(R.string.player_rate_one_pt_five_x);
                break;
            case 2:
                rateButton.setText(R.string.player_rate_two_x);
                break;
            case 0:
            default:
                rateButton.setText(R.string.player_rate_one_x);
                break;
        }
    }

    public void setPodcastControls(boolean isPodcast)
    {
        // The seek buttons become INVISIBLE and keep their space in the row, while the rate button
        // becomes GONE and frees its space.
        final int ffButtonVis = isPodcast ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
        int rateButtonVis = isPodcast ? android.view.View.VISIBLE : android.view.View.GONE;

        seekBackButton.setVisibility(ffButtonVis);
        seekForwardButton.setVisibility(ffButtonVis);
        rateButton.setVisibility(rateButtonVis);
    }

    public void setRequiresConnectivity(boolean requiresConnectivity)
    {
        // Takes effect on the next updateControls call; the buttons are not refreshed here.
        this.requiresConnectivity = requiresConnectivity;
    }
}
