/*
 * Now Playing control strip that mirrors the PlayerController singleton. onFinishInflate loads
 * icons, looks up and wires the child controls, then forces a full refreshTrack. After that,
 * PlayerEvents notifications trigger refreshes posted to the main thread, and CastController
 * states fade the cast button in or out. refreshTrack either rebuilds everything through setTrack
 * when the track changed or a refresh is forced, or only updates duration, position, play state
 * and rate. User input flows back as clicks, seek-bar drags, and taps or long presses on prev and
 * next; each calls the player and most also record a stats event.
 */
package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.cast.framework.CastState;
import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastController;
import com.mivevex.androix.cast.NowPlayingCastButton;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerConstants;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;

import app.stats.StatsController;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import press.PressStateTracker;

import seek.SeekHandler;

import services.AppServices;

import touch.TouchPressListener;

/**
 * Now Playing view containing player controls and track progress.
 */
public class NowPlayingPlayerView extends LinearLayout implements Observer, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Alpha for disabled controls while no track is loaded; the seek bar uses its own 0.4 instead.
     */
    private static final float FADE_ALPHA    = 0.3f;
    /**
     * Step passed to seekBackward and seekForward by the podcast skip buttons, in whatever unit
     * PlayerController uses.
     */
    private static final int   SEEK_AMOUNT   = 15;

    public ImageView   playPauseButton;
    public ImageView   shuffleButton;
    public ImageView   loopButton;
    public NowPlayingCastButton castButton;
    public TextView    positionLabel;
    public TextView    durationLabel;
    public SeekBar     seekBar;

    /**
     * Each drawable is loaded in onFinishInflate only when still null, so a value assigned earlier
     * is kept.
     */
    public Drawable    playDrawable;
    public Drawable    pauseDrawable;
    public Drawable    bufferingDrawable;
    public Drawable    shuffleOnDrawable;
    public Drawable    shuffleOffDrawable;
    public Drawable    loopOnDrawable;
    public Drawable    loopOffDrawable;
    public Drawable    loopOneDrawable;

    // podcast controls
    public LinearLayout rateContainer;
    /**
     * Shows the label that setPlaybackRate picks from the player's rate index.
     */
    public TextView rateValue;
    public View seekBackButton;
    public View seekForwardButton;

    // radio
    public TextView      radioLabel;
    /**
     * Hidden together with the seek bar while the radio layout is shown.
     */
    public RelativeLayout timestampContainer;

    /**
     * These trackers tell taps on prev and next apart from long presses; setTrack resets both
     * whenever it applies a non-null track.
     */
    public PressStateTracker<View> prevPressState;
    public PressStateTracker<View> nextPressState;
    public View        prevButton;
    public View        nextButton;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, refreshes leave
     * the position label and seek-bar progress alone, so the user's drag is not overwritten.
     */
    public boolean     scrubbing;
    /**
     * Drives continuous seeking during a long press on prev or next; it is started with a
     * direction and stopped by cancel on LONG_PRESS_END.
     */
    public final SeekHandler touchHandler = new SeekHandler();

    /**
     * Cached copy of the player's loop state (shuffleEnabled likewise) used to pick icons;
     * refreshTrack re-reads both every time, and each toggle stores the value the player returns.
     */
    public PlayerConstants.LoopState loopMode;
    /**
     * Track last applied by setTrack; refreshTrack compares its ID with the player's to choose
     * between a full and a partial update.
     */
    public TrackInfo                currentTrack;
    public boolean                  shown;
    public boolean                  shuffleEnabled;

    /**
     * Any view given this listener hides the whole strip when clicked.
     */
    public final OnClickListener hideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hideNowPlaying(NowPlayingPlayerView.this);
        }
    };

    public NowPlayingPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Clears shown and uses GONE, so the strip takes no layout space while hidden.
     */
    public final void hide() {
        shown = false;
        setVisibility(GONE);
    }

    /**
     * Inflates the layout with this as the attached root, so its children become children of this
     * LinearLayout; the child-view fields stay null until onFinishInflate looks them up.
     */
    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.now_playing_player_view, this, true);

        // In the layout editor preview, stop after inflation and leave the player and cast
        // singletons untouched.
        if (isInEditMode()) {
            return;
        }

        // Observing starts at construction, earlier than the attach-time registration in
        // onAttachedToWindow.
        PlayerEvents.getInstance().getObservable().addObserver(this);
        CastController.getInstance().getObservable().addObserver(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        PlayerEvents.getInstance().getObservable().addObserver(this);
        CastController.getInstance().getObservable().addObserver(this);
        // Non-forced refresh: it rebuilds fully only when the player's track ID differs from
        // currentTrack.
        refreshTrack(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Stops observing both sources while detached; onAttachedToWindow adds them back.
            PlayerEvents.getInstance().getObservable().deleteObserver(this);
            CastController.getInstance().getObservable().deleteObserver(this);
        }
        super.onDetachedFromWindow();
    }


    public static void hideNowPlaying(NowPlayingPlayerView view) {
        view.hide();
    }


    /**
     * Any loop state other than ON or ONE shows the off icon.
     */
    public final Drawable getLoopDrawable() {
        switch (loopMode) {
            case ON:
                return loopOnDrawable;
            case ONE:
                return loopOneDrawable;
            default:
                return loopOffDrawable;
        }
    }


    /**
     * False when no track is set, without consulting settings. Otherwise true if the
     * podcast-controls setting is on or the model marks the current track ID as spoken word.
     */
    public final boolean isPodcast() {
        return currentTrack != null && (AppServices.getSettings().isShowPodcastPlayerControls() ||
                                        ModelController.getInstance().isSpokenWordTrack(currentTrack.getTrackID()));
    }


    public static SeekHandler getTouchHandler(NowPlayingPlayerView view) {
        return view.touchHandler;
    }

    /**
     * Shuffle and loop icons are re-synced on every call, whichever path follows.
     */
    public final void refreshTrack(boolean forceRefresh) {
        PlayerController player = PlayerController.getInstance();
        TrackInfo playerTrack = player.getCurrentTrack();

        // Compares by track ID with Objects.equals, so two null IDs (no track before and none now)
        // count as the same track and take the partial path with duration 0.
        Long playerId = playerTrack == null ? null : playerTrack.getTrackID();
        Long currentId = currentTrack == null ? null : currentTrack.getTrackID();
        boolean sameTrack = Objects.equals(playerId, currentId);

        shuffleEnabled = player.isShuffleEnabled();
        updateShuffleIcon();

        loopMode = player.getLoopState();
        updateLoopIcon();

        if (forceRefresh || !sameTrack) {
            setTrack(playerTrack);
        } else {
            float playerPosition = player.getCurrentPosition();
            float duration = currentTrack != null ? currentTrack.getDuration() : 0;

            durationLabel.setText(Utils.formatDuration(duration));

            // Skipped while the user drags the seek bar, so the thumb and label follow the finger
            // instead of playback.
            if (!scrubbing) {
                positionLabel.setText(Utils.formatDuration(playerPosition));
                seekBar.setProgress(Math.round(playerPosition));
            }

            if (player.isBuffering()) {
                setPlayButtonState(PlayerConstants.PlayerState.BUFFERING);
            } else {
                setPlayButtonState(player.isPlaying() ? PlayerConstants.PlayerState.PLAYING : PlayerConstants.PlayerState.PAUSED);
            }

            // Only the partial path syncs the rate label; setTrack does not touch it.
            setPlaybackRate(player.getPlaybackRateIndex());
        }
    }

    /**
     * Index 1 and index 2 map to their own strings; 0 and any other index fall to default and show
     * the rate_one string. For example, 2 shows the rate_two string and 5 shows the rate_one
     * string.
     */
    private void setPlaybackRate(int rateIndex) {
        switch (rateIndex) {
            default:
                rateValue.setText(R.string.nowplaying_playback_rate_one);
                break;
            case 1:
                rateValue.setText(R.string.nowplaying_playback_rate_one_pt_five);
                break;
            case 2:
                rateValue.setText(R.string.nowplaying_playback_rate_two);
                break;
        }
    }


    /**
     * The content description is set on this whole view, not on playPauseButton. States other than
     * the three listed leave the icon unchanged.
     */
    private void setPlayButtonState(PlayerConstants.PlayerState playerState) {
        switch (playerState) {
            case PAUSED:
                playPauseButton.setImageDrawable(playDrawable);
                setContentDescription(getContext().getString(R.string.player_play_paused_content_descr));
                break;
            case PLAYING:
                playPauseButton.setImageDrawable(pauseDrawable);
                setContentDescription(getContext().getString(R.string.player_play_playing_content_descr));
                break;
            case BUFFERING:
                playPauseButton.setImageDrawable(bufferingDrawable);
                setContentDescription(getContext().getString(R.string.player_play_buffering_content_descr));
                break;
        }

        // An AnimationDrawable does not run until started, so the new icon is started when it is
        // one; static icons skip this.
        Drawable d = playPauseButton.getDrawable();
        if (d instanceof AnimationDrawable) {
            ((AnimationDrawable) d).start();
        }
    }


    /**
     * Podcast mode swaps loop and shuffle for skip-back, skip-forward and the rate control; the
     * other mode does the reverse.
     */
    private void setPodcastControls(boolean isPodcast) {
        if (isPodcast) {
            seekBackButton.setVisibility(VISIBLE);
            seekForwardButton.setVisibility(VISIBLE);
            rateContainer.setVisibility(VISIBLE);
            loopButton.setVisibility(GONE);
            shuffleButton.setVisibility(GONE);
        } else {
            seekBackButton.setVisibility(GONE);
            seekForwardButton.setVisibility(GONE);
            rateContainer.setVisibility(GONE);
            loopButton.setVisibility(VISIBLE);
            shuffleButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Radio mode makes shuffle and loop INVISIBLE and unclickable, so they keep their space, and
     * replaces the seek bar and timestamps with the radio label.
     */
    private void setRadioControls(boolean isRadio) {
        if (isRadio) {
            shuffleButton.setVisibility(INVISIBLE);
            shuffleButton.setClickable(false);
            loopButton.setVisibility(INVISIBLE);
            loopButton.setClickable(false);
            radioLabel.setVisibility(VISIBLE);
            seekBar.setVisibility(GONE);
            timestampContainer.setVisibility(GONE);
        } else {
            shuffleButton.setVisibility(VISIBLE);
            shuffleButton.setClickable(true);
            loopButton.setVisibility(VISIBLE);
            loopButton.setClickable(true);
            radioLabel.setVisibility(GONE);
            seekBar.setVisibility(VISIBLE);
            timestampContainer.setVisibility(VISIBLE);
        }
    }


    /**
     * Stores the track, then either greys out and disables every control when it is null, or
     * enables them. In the second case it also picks the podcast and radio layouts, resets the
     * press trackers and sizes the seek bar to the duration.
     */
    private void setTrack(TrackInfo track) {
        PlayerController player = PlayerController.getInstance();
        currentTrack = track;
        float playerPosition = player.getCurrentPosition();
        float duration = currentTrack != null ? currentTrack.getDuration() : 0;

        durationLabel.setText(Utils.formatDuration(duration));

        if (track == null) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(FADE_ALPHA);

            prevButton.setEnabled(false);
            prevButton.setAlpha(FADE_ALPHA);

            playPauseButton.setEnabled(false);
            playPauseButton.setAlpha(FADE_ALPHA);

            shuffleButton.setEnabled(false);
            shuffleButton.setAlpha(FADE_ALPHA);

            loopButton.setEnabled(false);
            loopButton.setAlpha(FADE_ALPHA);


            // With no track, both special layouts are turned off, so the standard controls show in
            // their faded state.
            setPodcastControls(false);
            setRadioControls(false);

            positionLabel.setText(R.string.player_default_time_label);

            // Max 1 with zero progress draws an empty bar whatever the previous track's length
            // was.
            seekBar.setAlpha(0.4f);
            seekBar.setEnabled(false);
            seekBar.setMax(1);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);

            setPlayButtonState(PlayerConstants.PlayerState.PAUSED);
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);

            prevButton.setEnabled(true);
            prevButton.setAlpha(1.0f);

            playPauseButton.setEnabled(true);
            playPauseButton.setAlpha(1.0f);

            shuffleButton.setEnabled(true);
            shuffleButton.setAlpha(1.0f);

            loopButton.setEnabled(true);
            loopButton.setAlpha(1.0f);



            // setRadioControls runs after this and sets shuffle and loop visibility in both of its
            // branches, so its values are what those two buttons end up with.
            boolean isPodcast = isPodcast();
            setPodcastControls(isPodcast);

            // The radio layout is used when isQueueSeekable returns true.
            boolean isRadio = player.isQueueSeekable();
            setRadioControls(isRadio);

            nextPressState.reset();
            prevPressState.reset();

            // The cast truncates while progress is rounded. A duration of 215.7 gives max 215, and
            // a position of 215.6 rounds to 216, which SeekBar clamps to 215.
            seekBar.setMax((int) duration);

            if (!scrubbing) {
                positionLabel.setText(Utils.formatDuration(playerPosition));
                seekBar.setProgress(Math.round(playerPosition));
            }

            // Secondary progress shows the buffered amount, on the same scale as the position.
            seekBar.setSecondaryProgress(Math.round(player.getBufferedDuration()));

            seekBar.setAlpha(1.0f);
            seekBar.setEnabled(true);

            if (player.isBuffering()) {
                setPlayButtonState(PlayerConstants.PlayerState.BUFFERING);
            } else {
                setPlayButtonState(player.isPlaying() ? PlayerConstants.PlayerState.PLAYING : PlayerConstants.PlayerState.PAUSED);
            }
        }
    }


    /**
     * Keeps the state returned by the player's cycle (toggleShuffle below works the same way), so
     * the icon shows what the player actually chose.
     */
    public final void toggleLoopMode() {
        PlayerController player = PlayerController.getInstance();
        loopMode = player.cycleLoopState();
        updateLoopIcon();
    }


    public final void toggleShuffle() {
        PlayerController player = PlayerController.getInstance();
        shuffleEnabled = player.toggleShuffle();
        updateShuffleIcon();
    }


    public final void updateLoopIcon() {
        loopButton.setImageDrawable(getLoopDrawable());
    }


    public final void updateShuffleIcon() {
        if (shuffleEnabled) {
            shuffleButton.setImageDrawable(shuffleOnDrawable);
        } else {
            shuffleButton.setImageDrawable(shuffleOffDrawable);
        }
    }


    /**
     * Dispatches by identity against the stored child views, and a view that matches none does
     * nothing. Every branch except cast records its own stats event.
     */
    @Override
    public void onClick(View v) {
        PlayerController player = PlayerController.getInstance();

        if (v == playPauseButton) {
            player.playPause();
            StatsController.getInstance().recordEvent("tap_play_control_playpause_np");
        } else if (v == shuffleButton) {
            toggleShuffle();
            StatsController.getInstance().recordEvent("tap_shuffle_control_np");
        } else if (v == loopButton) {
            toggleLoopMode();
            StatsController.getInstance().recordEvent("tap_loop_control_np");
        } else if (v == castButton) {
            // This view replaced the cast button's click listener in onFinishInflate, so the click
            // is forwarded to the button's own onClick.
            castButton.onClick(v);
        } else if (v == seekBackButton) {
            player.seekBackward(SEEK_AMOUNT);
            StatsController.getInstance().recordEvent("tap_play_control_seek_back_np");
        } else if (v == seekForwardButton) {
            player.seekForward(SEEK_AMOUNT);
            StatsController.getInstance().recordEvent("tap_play_control_seek_forward_np");
        } else if (v == rateContainer) {
            // Shows the index returned by the player straight away instead of waiting for the next
            // refresh.
            int newRateIndex = player.cyclePlaybackRate();
            setPlaybackRate(newRateIndex);
            StatsController.getInstance().recordEvent("tap_play_control_rate_np");
        }
    }


    /**
     * Loads icons, finds each child by ID and wires listeners, then calls refreshTrack(true) last
     * because that method reads all of these fields. Most lookups check the view type, so a field
     * stays unset when the layout lacks that view or uses another class.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        if (pauseDrawable == null) {
            pauseDrawable = ContextCompat.getDrawable(context, R.drawable.icon_pause);
        }

        if (playDrawable == null) {
            playDrawable = ContextCompat.getDrawable(context, R.drawable.icon_play);
        }

        if (bufferingDrawable == null) {
            bufferingDrawable = ContextCompat.getDrawable(context, R.drawable.shared_ic_play_buffering);
            if (pauseDrawable != null) {
                // Builds square bounds from the smaller side of the pause icon, shrunk by the
                // inset on every side. For example, a 48x40 icon with inset 6 gives Rect(6, 6, 34,
                // 34), a 28-pixel square.
                int size = Math.min(pauseDrawable.getIntrinsicHeight(), pauseDrawable.getIntrinsicWidth());
                Rect bounds = new Rect(0, 0, size, size);
                int inset = getContext().getResources().getDimensionPixelSize(R.dimen.shared_playpause_buffering_inset);
                bounds.inset(inset, inset);
                bufferingDrawable.setBounds(bounds);
            }
        }

        // Each on/off group is loaded together, keyed on its off icon being null.
        if (shuffleOffDrawable == null) {
            shuffleOffDrawable = ContextCompat.getDrawable(context, R.drawable.nowplaying_shuffle_off);
            shuffleOnDrawable = ContextCompat.getDrawable(context, R.drawable.nowplaying_shuffle_on);
        }

        if (loopOffDrawable == null) {
            loopOffDrawable = ContextCompat.getDrawable(context, R.drawable.nowplaying_loop_off);
            loopOnDrawable = ContextCompat.getDrawable(context, R.drawable.nowplaying_loop_on);
            loopOneDrawable = ContextCompat.getDrawable(context, R.drawable.nowplaying_loop_one);
        }

        View button = findViewById(R.id.player_play_pause);
        if (button instanceof ImageView) {
            playPauseButton = (ImageView) button;
            playPauseButton.setOnClickListener(this);
        }


        // Prev and next use touch-based press tracking instead of click listeners, so both taps
        // and long presses are reported.
        View prevView = findViewById(R.id.player_prev);

        if (prevView != null) {
            this.prevButton = prevView;
            this.prevPressState = new PressStateTracker<>(prevView);
            this.prevPressState.setListener(new PressStateTracker.Listener<View>() {
                @Override
                public void onPress(View view, int type) {
                    // A tap skips to the previous track, a long press seeks backward until it ends.
                    switch (type) {
                        case PressStateTracker.TAP:
                            PlayerController.getInstance().previousTrack();
                            StatsController.getInstance().recordEvent("tap_play_control_prev_np");
                            break;
                        case PressStateTracker.LONG_PRESS_START:
                            getTouchHandler(NowPlayingPlayerView.this).seek(SeekHandler.Direction.BACKWARD);
                            break;
                        case PressStateTracker.LONG_PRESS_END:
                            getTouchHandler(NowPlayingPlayerView.this).cancel();
                            break;
                    }
                }
            });

            // The touch listener feeds the button's touch events to its press tracker, which calls
            // the listener set above.
            TouchPressListener<View> listener = new TouchPressListener<>(this.prevPressState);
            this.prevButton.setOnTouchListener(listener);
        }


        View nextView = findViewById(R.id.player_next);

        if (nextView != null) {
            this.nextButton = nextView;
            this.nextPressState = new PressStateTracker<>(nextView);
            this.nextPressState.setListener(new PressStateTracker.Listener<View>() {
                @Override
                public void onPress(View view, int type) {
                    // A tap skips to the next track, a long press seeks forward until it ends.
                    switch (type) {
                        case PressStateTracker.TAP:
                            PlayerController.getInstance().nextTrack();
                            StatsController.getInstance().recordEvent("tap_play_control_next_np");
                            break;
                        case PressStateTracker.LONG_PRESS_START:
                            getTouchHandler(NowPlayingPlayerView.this).seek(SeekHandler.Direction.FORWARD);
                            break;
                        case PressStateTracker.LONG_PRESS_END:
                            getTouchHandler(NowPlayingPlayerView.this).cancel();
                            break;
                    }
                }
            });

            TouchPressListener<View> listener = new TouchPressListener<>(this.nextPressState);
            this.nextButton.setOnTouchListener(listener);
        }

        View shuffleView = findViewById(R.id.player_shuffle);
        if (shuffleView instanceof ImageView) {
            shuffleButton = (ImageView) shuffleView;
            shuffleButton.setOnClickListener(this);

            // Seeds the icon from the player so it is right before the first refresh; the loop
            // button below does the same.
            shuffleEnabled = PlayerController.getInstance().isShuffleEnabled();
            updateShuffleIcon();
        }

        View loopView = findViewById(R.id.player_loop);
        if (loopView instanceof ImageView) {
            loopButton = (ImageView) loopView;
            loopButton.setOnClickListener(this);

            loopMode = PlayerController.getInstance().getLoopState();
            updateLoopIcon();
        }

        View castButtonView = findViewById(R.id.now_playing_cast_button);
        if (castButtonView instanceof NowPlayingCastButton) {
            castButton = (NowPlayingCastButton) castButtonView;
            castButton.setOnClickListener(this);
        }

        View seekBarView = findViewById(R.id.player_seek_bar);
        if (seekBarView instanceof SeekBar) {
            seekBar = (SeekBar) seekBarView;
            seekBar.setOnSeekBarChangeListener(this);
        }

        // These two are cast directly, unlike the type-checked lookups around them.
        positionLabel = (TextView) findViewById(R.id.player_position);
        durationLabel = (TextView) findViewById(R.id.player_duration);

        View seekForwardView = findViewById(R.id.player_seek_forward);
        if (seekForwardView != null) {
            seekForwardButton = seekForwardView;
            seekForwardButton.setOnClickListener(this);
        }

        View seekBackView = findViewById(R.id.player_seek_backward);
        if (seekBackView != null) {
            seekBackButton = seekBackView;
            seekBackButton.setOnClickListener(this);
        }

        View rateContainerView = findViewById(R.id.player_rate);
        if (rateContainerView instanceof LinearLayout) {
            rateContainer = (LinearLayout) rateContainerView;
            rateContainer.setOnClickListener(this);
        }

        View rateValueView = findViewById(R.id.player_rate_value);
        if (rateValueView instanceof TextView) {
            rateValue = (TextView) rateValueView;
        }

        View radioLabelView = findViewById(R.id.now_playing_via_radio);
        if (radioLabelView instanceof TextView) {
            radioLabel = (TextView) radioLabelView;
        }

        View timestampContainerView = findViewById(R.id.timestamp_container);
        if (timestampContainerView instanceof RelativeLayout) {
            timestampContainer = (RelativeLayout) timestampContainerView;
        }

        refreshTrack(true);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Refreshes set the label themselves when they change progress, so only drags need it
        // updated here.
        if (fromUser) {
            positionLabel.setText(Utils.formatDuration(Float.valueOf(progress)));
        }
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops refreshes from moving the thumb or label for the duration of the drag.
        scrubbing = true;
    }


    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before the null check, so refreshes resume even when there is no track to seek
        // in.
        scrubbing = false;

        if (currentTrack == null) {
            return;
        }

        // Seeks once on release, to the final thumb position, instead of on every progress change.
        PlayerController.getInstance().seekTo(seekBar.getProgress());

        StatsController.getInstance().recordEvent("tap_play_control_scrub_np");
    }


    @Override
    public void update(Observable o, final Object arg) {
        // The refresh is posted to the main looper, so it touches views on the main thread
        // whichever thread notified. Only TRACK_CHANGED forces a full rebuild; other notification
        // types get a partial refresh unless the track ID differs.
        if (arg instanceof PlayerEvents.NotificationType) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateState(NowPlayingPlayerView.this, arg == PlayerEvents.NotificationType.TRACK_CHANGED);
                }
            });
        }

        if (arg instanceof CastController.CastState) {
            if (((CastController.CastState) arg).state == CastState.NO_DEVICES_AVAILABLE) {
                // Fades only from fully opaque or fully transparent, so a fade already running is
                // left alone; the enabled state still switches at once.
                if (castButton.getAlpha() == 1f) {
                    castButton.animate()
                              .alpha(0f)
                              .setDuration(250L)
                              .start();
                }
                castButton.setEnabled(false);
            } else {
                if (castButton.getAlpha() == 0f) {
                    castButton.animate()
                              .alpha(1f)
                              .setDuration(250L)
                              .start();
                }
                castButton.setEnabled(true);
            }
        }
    }


    /**
     * Static entry used by the posted update; it passes the track-changed flag on as forceRefresh.
     */
    public static void updateState(NowPlayingPlayerView view, boolean trackChanged) {
        view.refreshTrack(trackChanged);
    }
}
