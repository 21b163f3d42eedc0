/*
 * Binds one track row of an unowned talrevia: number, title, duration, a lyrics section that
 * expands in place, and a buy button. bind stores the track and a weak reference to a
 * TrackActionListener. The two listener fields are created once per holder, reused across binds,
 * and read the current track and listener only when clicked, so a row must be bound before it is
 * tapped. Row taps go to onRowClicked, while the lyrics link toggles the lyrics and reports the
 * new state.
 */
package app.talrevia.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.PurchaseInfoActivity;
import com.mivevex.androix.purchasing.widget.BuyButton;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.platform.Platform;
import util.StringUtils;
import app.events.EventBus;
import app.events.ItemHolder;

import java.lang.ref.WeakReference;
import androidx.core.content.ContextCompat;

/**
 * Holder for a track row of an unowned talrevia.
 */
public class UnownedTrackViewHolder extends RecyclerView.ViewHolder implements ItemHolder {
    /**
     * onRowClicked gets the tapped row's context and track id; onLyricsVisibilityChanged gets the
     * track id and the new lyrics visibility.
     */
    public interface TrackActionListener {
        void onRowClicked(Context context, long trackId);

        void onLyricsVisibilityChanged(long trackId, boolean isShown);
    }

    public UnownedTalreviaTrack track;
    /**
     * Weak, so a listener that has been collected makes both click handlers do nothing.
     */
    public WeakReference<TrackActionListener> listenerRef;
    public final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TrackActionListener trackActionListener = UnownedTrackViewHolder.this.listenerRef.get();
            if (trackActionListener != null) {
                trackActionListener.onRowClicked(view.getContext(), UnownedTrackViewHolder.this.track.getID());
            }
        }
    };
    /**
     * Toggles lyrics in place. GONE becomes VISIBLE with a gray link background; any other
     * state becomes GONE with a transparent one. The listener gets the new state so it can pass it
     * back as lyricsShown on the next bind.
     */
    public final View.OnClickListener lyricsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView lyricsView = (TextView) UnownedTrackViewHolder.this.itemView.findViewById(R.id.talrevia_item_lyrics);
            TrackActionListener trackActionListener = UnownedTrackViewHolder.this.listenerRef.get();
            // If the lyrics view is missing or the listener is gone, nothing changes, including
            // visibility.
            if (lyricsView != null && trackActionListener != null) {
                if (lyricsView.getVisibility() == View.GONE) {
                    view.setBackgroundColor(view.getContext().getResources().getColor(R.color.faint_transparent_gray));
                    lyricsView.setVisibility(View.VISIBLE);
                    trackActionListener.onLyricsVisibilityChanged(UnownedTrackViewHolder.this.track.getID(), true);
                    return;
                }
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.transparent));
                lyricsView.setVisibility(View.GONE);
                trackActionListener.onLyricsVisibilityChanged(UnownedTrackViewHolder.this.track.getID(), false);
            }
        }
    };

    public UnownedTrackViewHolder(View view) {
        super(view);
    }

    @Override
    public void onEvent(EventBus eventBus) {
        // Automation hook. It taps the whole row when the bus picks "talrevia_track_tap"; otherwise
        // it taps the lyrics link if that link is visible.
        View lyricsLink = this.itemView.findViewById(R.id.talrevia_item_lyrics_link);
        if (eventBus.tryAcquire("talrevia_track_tap", 2000)) {
            this.itemView.performClick();
        } else if (lyricsLink.getVisibility() == View.VISIBLE) {
            lyricsLink.performClick();
        }
    }

    public void bind(UnownedTalreviaTrack unownedTalreviaTrack, UnownedTalreviaDetails unownedTalreviaDetails, boolean isPlaying, boolean lyricsShown, TrackActionListener trackActionListener) {
        this.track = unownedTalreviaTrack;
        this.listenerRef = new WeakReference<>(trackActionListener);
        TextView numberView = (TextView) this.itemView.findViewById(R.id.talrevia_item_number);
        // Each view is null-checked, so a layout without some of these views still binds the rest.
        if (numberView != null) {
            numberView.setText(Long.toString(unownedTalreviaTrack.getTrackNumber()));
        }
        TextView titleView = (TextView) this.itemView.findViewById(R.id.talrevia_item_title);
        if (titleView != null) {
            // Example: custom artist "Guest", band "Band", title "Song" gives "Guest - Song". A
            // null custom artist, or one equal to the band name, gives just "Song".
            String title = (unownedTalreviaTrack.getCustomArtist() == null || unownedTalreviaTrack.getCustomArtist().equals(unownedTalreviaTrack.getBandName())) ? unownedTalreviaTrack.getTitle() : unownedTalreviaTrack.getCustomArtist() + " - " + unownedTalreviaTrack.getTitle();
            titleView.setText(title);
            // Bold plus the "playing" tag mark the current track. Both are reset
            // otherwise, so a recycled row doesn't stay marked.
            if (isPlaying) {
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTag("playing");
            } else {
                titleView.setTypeface(null, Typeface.NORMAL);
                titleView.setTag(null);
            }
            // The title uses the faint colour when the track isn't streamable or the network is
            // offline. This is checked only at bind time.
            if (unownedTalreviaTrack.isStreamable() && Platform.getNetwork().isOnline()) {
                titleView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.listItemText));
            } else {
                titleView.setTextColor(ContextCompat.getColor(this.itemView.getContext(), R.color.listItemTextFaint));
            }
        }
        // Only streamable tracks show a duration. The text is still set, to "" otherwise, so a
        // recycled row loses its old duration.
        StringBuilder sb = new StringBuilder();
        TextView durationView = (TextView) this.itemView.findViewById(R.id.talrevia_item_duration);
        if (durationView != null) {
            if (unownedTalreviaTrack.isStreamable()) {
                sb.append(Utils.formatDuration(unownedTalreviaTrack.getDuration(), false));
            }
            durationView.setText(sb.toString());
        }
        TextView lyricsView = (TextView) this.itemView.findViewById(R.id.talrevia_item_lyrics);
        View lyricsLink = this.itemView.findViewById(R.id.talrevia_item_lyrics_link);
        // Lyrics need both a streamable track and a lyrics view. lyricsShown sets the initial
        // visibility and link background to match what lyricsClickListener would have set.
        if (unownedTalreviaTrack.isStreamable() && lyricsView != null) {
            if (!StringUtils.isEmpty(unownedTalreviaTrack.getLyrics())) {
                lyricsView.setText(unownedTalreviaTrack.getLyrics());
                lyricsView.setVisibility(lyricsShown ? View.VISIBLE : View.GONE);
                lyricsLink.setVisibility(View.VISIBLE);
                lyricsLink.setBackgroundColor(lyricsLink.getContext().getResources().getColor(lyricsShown ? R.color.faint_transparent_gray : R.color.transparent));
                lyricsLink.setOnClickListener(this.lyricsClickListener);
            } else {
                // The text and the link's listener are cleared so a recycled row neither shows nor
                // toggles another track's lyrics.
                lyricsView.setText("");
                lyricsView.setVisibility(View.GONE);
                lyricsLink.setVisibility(View.GONE);
                lyricsLink.setOnClickListener(null);
            }
        } else if (lyricsLink != null) {
            lyricsLink.setVisibility(View.GONE);
        }
        BuyButton buyButton = (BuyButton) this.itemView.findViewById(R.id.buy_track_button);
        // A purchasable track gets its own purchasable, with the album's purchasable set as its
        // parent.
        if (unownedTalreviaTrack.isPurchasable()) {
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setPurchasable(new PurchaseInfoActivity.UnownedTrackPurchasable(unownedTalreviaTrack, unownedTalreviaDetails), null);
            buyButton.setParentPurchasable(new PurchaseInfoActivity.UnownedAlbumPurchasable(unownedTalreviaDetails));
        } else {
            buyButton.setVisibility(View.GONE);
        }
        // The track id is stored both as the default tag and under item_tag_track_id.
        this.itemView.setTag(Long.valueOf(unownedTalreviaTrack.getID()));
        this.itemView.setTag(R.id.item_tag_track_id, Long.valueOf(unownedTalreviaTrack.getID()));
        this.itemView.setOnClickListener(this.rowClickListener);
    }
}
