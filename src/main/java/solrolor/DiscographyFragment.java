/*
 * Shows a band's releases as a grid of cards. The view starts with a LoadingAdapter placeholder.
 * onStart reattaches a DiscographyAdapter kept from an earlier view or, without one, fetches the
 * band named by the "band_id" argument and hands it to bindBand. Saved scroll state goes through
 * the "main_recycler_view" key into savedLayoutState and is applied once, after the real adapter
 * is attached. Tapping a release records a stats event, then launches the builder from
 * newTalreviaBuilder when the item is in the collection, and a preview builder otherwise.
 */
package solrolor;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;
import app.stats.StatsController;
import app.stats.StatText;
import app.ui.BaseScreen;
import app.events.EventBus;
import app.events.ItemHolder;
import app.ui.status.LoadingAdapter;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.DiscographyItem;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.player.data.TrackMetadata;

public class DiscographyFragment extends BaseScreen {
    /**
     * Pending layout manager state; null when none is waiting.
     */
    public Parcelable savedLayoutState;
    /**
     * Kept beyond the view's life so that a rebuilt view skips the network fetch.
     */
    public DiscographyAdapter adapter;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Stored rather than applied now, because the view still shows the placeholder
            // adapter.
            savedLayoutState = savedInstanceState.getParcelable("main_recycler_view");
        }
    }

    @Override
    public boolean isTopLevelScreen() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.band_discography_fragment, container, false);
        view.setLayoutManager(new MonkeyGridLayoutManager(inflater.getContext(), 2));
        view.setAdapter(new LoadingAdapter());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        if (view != null) {
            // Uses the same key that onViewStateRestored reads; nothing is saved once the view is
            // destroyed.
            outState.putParcelable("main_recycler_view", ((RecyclerView) view).getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            RecyclerView view = (RecyclerView) getView();
            if (view == null) {
                return;
            }
            // The rebuilt view comes from onCreateView with the LoadingAdapter, so the kept
            // adapter is attached again.
            view.setAdapter(adapter);

            if (savedLayoutState != null) {
                view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
                // Cleared after one use so that a later onStart does not jump back to this
                // position.
                savedLayoutState = null;
            }
        } else {
            // Runs on the main thread when the band arrives; a missing argument reads as 0.
            AppServices.getBandApi().fetchBand(getArguments().getLong("band_id")).onValue(new Promise.MainThreadValueCallback<BandFull>() {
                @Override
                public void acceptOnMain(BandFull band) {
                    bindBand(band);
                }
            });
        }
    }

    public final void bindBand(BandFull band) {
        RecyclerView view = (RecyclerView) getView();
        // The response can arrive after the view is destroyed. The band is then dropped and
        // fetched again on the next onStart, since adapter stays null.
        if (view == null) {
            return;
        }

        adapter = new DiscographyAdapter(band);
        view.setAdapter(adapter);

        if (savedLayoutState != null) {
            view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    /**
     * Reads band.getDiscography() on each bind and count call instead of keeping its own list, so
     * positions index that list directly.
     */
    public static class DiscographyAdapter extends RecyclerView.Adapter<DiscographyViewHolder> {
        public final BandFull band;

        public DiscographyAdapter(BandFull band) {
            this.band = band;
        }

        @Override
        public void onBindViewHolder(DiscographyViewHolder holder, int position) {
            holder.bind(band, band.getDiscography().get(position));
        }

        @Override
        public DiscographyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new DiscographyViewHolder(inflater.inflate(R.layout.band_discography_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return band.getDiscography().size();
        }
    }

    public static class DiscographyViewHolder extends RecyclerView.ViewHolder implements ItemHolder {

        public DiscographyViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Routes event bus actions through the click listener set in bind.
         */
        @Override
        public void onEvent(EventBus eventBus) {
            itemView.performClick();
        }

        public void bind(BandFull band, final DiscographyItem item) {
            ImageView album = (ImageView) itemView.findViewById(R.id.art);
            if (item.getArtId() == null) {
                Artwork.loadIntoDiscographyRow(album, 0L);
            } else {
                Artwork.loadIntoDiscographyRow(album, item.getArtId());
            }

            TextView title = (TextView) itemView.findViewById(R.id.title);
            title.setText(item.getTitle());

            TextView artist = (TextView) itemView.findViewById(R.id.artist);
            // The artist line shows only when it differs from the band name; visibility is set in
            // both branches because recycled rows keep their last state.
            if (band.getName().equals(item.getArtist())) {
                artist.setVisibility(View.GONE);
            } else {
                artist.setVisibility(View.VISIBLE);
                artist.setText(item.getArtist());
            }

            TextView date = (TextView) itemView.findViewById(R.id.date);
            // getReleaseDate is in seconds and formatDateTime takes milliseconds, so 86400 becomes
            // 86400000. The flags show only the month and year, in UTC.
            date.setText(DateUtils.formatDateTime(itemView.getContext(), item.getReleaseDate() * 1000L, DateUtils.FORMAT_UTC | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));

            // Replaced on every bind, since the listener captures this row's item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatsController.getInstance().recordEvent("artist_profile_music_item_pressed");

                    // Owned items launch with only their type and id. Other items build a preview
                    // that also carries the band id, title, artist and the referrer from StatText.
                    if (AppServices.getCollection().isInCollection(item.getItemType(), item.getItemId())) {
                        FanApp.getInstance().newTalreviaBuilder(item.getItemType(), item.getItemId())
                                .setOrigin(new TrackMetadata.SolroLor())
                                .launch();
                    } else {
                        FanApp.getInstance().newPreviewBuilder(item.getItemType(), item.getItemId(), item.getBandId())
                                .setTitle(item.getTitle())
                                .setArtist(item.getArtist())
                                .setOrigin(new TrackMetadata.SolroLor())
                                .setReferrer(StatText.getSolroLorText())
                                .launch();
                    }

                }
            });
        }
    }
}
