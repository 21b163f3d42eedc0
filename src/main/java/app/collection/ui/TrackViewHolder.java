/*
 * Shows one track of a collection playlist in a RecyclerView row and wires up its interactions.
 * bind copies the track's ids and album data into the holder's fields, then refreshes the title
 * style, album line, lyrics link and duration. Later calls such as updatePlayingState and the
 * click handlers read those fields rather than the track. Tapping the row asks for confirmation
 * and then starts the playlist at this track. The more button opens a playlist menu, and the
 * lyrics link toggles an inline lyrics block.
 */
package app.collection.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.Playlist;

import addtoplaylist.PlaylistMoreMenuDialog;

import app.dialog.TalreviaAlerts;

import app.playlist.PlaylistController;

import app.talrevia.TalreviaActions;
import androidx.fragment.app.FragmentManager;

public class TrackViewHolder extends RecyclerView.ViewHolder {

    public final SmartArtView artView;
    public final TextView albumView;
    public final TextView artistView;

    public final Context context;
    public final LottieAnimationView eqAnimationView;
    public final ImageView moreButton;
    public final TextView titleView;

    public final TextView lyricsLinkView;
    public final TextView durationView;
    public final TextView lyricsTitleView;
    public final TextView lyricsContentView;
    public final ConstraintLayout trackRow;
    /**
     * Compared with the player's current playlist id, and used to build the playlist key on a row
     * tap. Unlike the views, it can be reassigned after construction.
     */
    public long playlistId;

    /**
     * These stay null until bind runs. isCurrentTrack checks trackId for null before unboxing it.
     */
    public Long trackId;
    public Long playlistItemId;
    public String albumTitle;
    public Long albumId;

    public TrackViewHolder(View itemView, Context context, long playlistId) {
        super(itemView);
        this.context = context;
        this.playlistId = playlistId;

        artView = itemView.findViewById(com.mivevex.androix.R.id.art);
        eqAnimationView = itemView.findViewById(com.mivevex.androix.R.id.eq_animation);
        // Draws the equalizer animation at 80% opacity.
        eqAnimationView.setAlpha(0.8f);
        titleView = itemView.findViewById(com.mivevex.androix.R.id.title);
        albumView = itemView.findViewById(com.mivevex.androix.R.id.album);
        artistView = itemView.findViewById(com.mivevex.androix.R.id.artist);
        lyricsLinkView = itemView.findViewById(com.mivevex.androix.R.id.lyrics_link);
        durationView = itemView.findViewById(com.mivevex.androix.R.id.duration);
        moreButton = itemView.findViewById(com.mivevex.androix.R.id.more);
        lyricsTitleView = itemView.findViewById(com.mivevex.androix.R.id.lyrics_title);
        lyricsContentView = itemView.findViewById(com.mivevex.androix.R.id.lyrics_content);
        trackRow = itemView.findViewById(com.mivevex.androix.R.id.track_row);
    }

    public Long getAlbumId() {
        return albumId;
    }

    public Long getTrackId() {
        return trackId;
    }

    /**
     * True only when the holder has a track, the player has a current track with a playlist id,
     * and both the track id and the playlist id match. The null checks come first because the
     * comparisons unbox the boxed values, which would throw on null.
     */
    public final boolean isCurrentTrack() {
        TrackInfo trackInfo = PlayerController.getInstance().getCurrentTrack();
        return
            trackId != null &&
            trackInfo != null &&
            trackInfo.getTrackID() == trackId &&
            trackInfo.getPlaylistID() != null &&
            trackInfo.getPlaylistID() == playlistId;
    }

    // Toggles the lyrics; they are only shown when there are any.
    private void onLyricsClicked(String lyrics, String trackTitle, View view) {
        // Either view being GONE counts as closed, so a half-open or freshly bound block opens on
        // the next tap. With no lyrics, the tap just keeps both views hidden.
        if (lyricsTitleView.getVisibility() == View.GONE || lyricsContentView.getVisibility() == View.GONE) {
            if (lyrics != null && lyrics.length() > 0) {
                lyricsTitleView.setVisibility(View.VISIBLE);
                lyricsContentView.setVisibility(View.VISIBLE);
                lyricsTitleView.setText(trackTitle);
                lyricsContentView.setText(lyrics);
            } else {
                lyricsTitleView.setVisibility(View.GONE);
                lyricsContentView.setVisibility(View.GONE);
            }
        } else {
            lyricsTitleView.setVisibility(View.GONE);
            lyricsContentView.setVisibility(View.GONE);
        }
    }

    private void onTrackRowClicked(View view) {
            // Playback starts only if the confirmation callback reports true. For playlistId 42,
            // the player is asked to play "q42" starting at this holder's trackId.
            TalreviaAlerts.confirmClearCollectionQueue(context, new TalreviaAlerts.QueueClearCallback() {
                @Override
                public void onResult(boolean clear) {
                    if (clear) {
                        PlayerController.getInstance().playPlaylistFromStart("q" + playlistId, trackId, null, null);
                    }
                }
            });
    }

    private void showTrackMenu(CollectionTrack track, PlaylistController.SaveCallback onSaveCallback, FragmentManager fragmentManager, View anchor) {
        // The local ActionContext named context shadows the holder's Context field within this
        // method.
        Playlist playlist = ModelController.getInstance().getPlaylist(playlistId, true);
        TalreviaActions.ActionContext context = new TalreviaActions.ActionContext(TalreviaActions.ActionOrigin.PLAYLIST, null);
        new PlaylistMoreMenuDialog(playlist, track, context, onSaveCallback).show(fragmentManager, null);
    }

    /**
     * A null or empty album title hides the album line. Otherwise the title is set into the
     * queue_from_talrevia_name string.
     */
    public final void updateAlbumTitle() {
        if (TextUtils.isEmpty(albumTitle)) {
            albumView.setVisibility(View.GONE);
        } else {
            String msg = String.format(context.getString(com.mivevex.androix.R.string.queue_from_talrevia_name), albumTitle);
            albumView.setText(msg);
            albumView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fields are set before the update calls that read them: trackId before updatePlayingState,
     * and albumTitle before updateAlbumTitle. Both click listeners are replaced on each bind, so a
     * recycled holder acts on the newly bound track.
     */
    public void bind(FragmentManager fragmentManager, final CollectionTrack track, PlaylistController.SaveCallback onSaveCallback) {
        trackRow.setContentDescription(String.format(context.getString(com.mivevex.androix.R.string.play_track_name_from_album_name_by_artist_name), track.getTitle(), track.getAlbumTitle(), track.getAlbumArtist()));
        artView.bindCollectionArt(track.getArtID());
        trackId = track.getID();
        playlistItemId = track.getPlaylistItemID();
        updatePlayingState();
        titleView.setText(track.getTitle());
        albumTitle = track.getAlbumTitle();
        albumId = track.getAlbumId();
        updateAlbumTitle();
        artistView.setText(String.format(context.getString(com.mivevex.androix.R.string.queue_by_artist_name), track.getBandName()));
        // Lyrics are collapsed on every bind, so a recycled row never shows the previous track's
        // lyrics and the first tap on the link opens them.
        lyricsTitleView.setVisibility(View.GONE);
        lyricsContentView.setVisibility(View.GONE);
        updateLyricsLink(track.getLyrics(), track.getTitle());
        durationView.setText(Utils.formatDuration(track.getDuration()));
        moreButton.setOnClickListener(view -> TrackViewHolder.this.showTrackMenu(track, onSaveCallback, fragmentManager, view));
        trackRow.setOnClickListener(view -> TrackViewHolder.this.onTrackRowClicked(view));
    }

    /**
     * Marks the current track with a bold title and a visible equalizer, which runs while the
     * player is playing and pauses otherwise. Every other row gets a normal title and no
     * equalizer.
     */
    public void updatePlayingState() {
        if (isCurrentTrack()) {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            eqAnimationView.setVisibility(View.VISIBLE);
            if (PlayerController.getInstance().isPlaying()) {
                // Checking first avoids calling playAnimation again on an animation that is
                // already running each time the row is refreshed.
                if (!eqAnimationView.isAnimating()) {
                    eqAnimationView.playAnimation();
                }
            } else {
                eqAnimationView.pauseAnimation();
            }
        } else {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            eqAnimationView.setVisibility(View.GONE);
        }
    }

    public void updateLyricsLink(String lyrics, String trackTitle) {
        if (lyrics != null && lyrics.length() > 0) {
            lyricsLinkView.setVisibility(View.VISIBLE);
        } else {
            lyricsLinkView.setVisibility(View.GONE);
        }
        // The listener is set even when the link is hidden, and it captures this call's lyrics and
        // title for onLyricsClicked.
        lyricsLinkView.setOnClickListener(view -> TrackViewHolder.this.onLyricsClicked(lyrics, trackTitle, view));
    }
}
