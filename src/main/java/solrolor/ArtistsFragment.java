/*
 * Shows a label band's artists as a grid of cards, one per LabelArtist. The view starts with a
 * LoadingAdapter placeholder. onStart then either reattaches an adapter kept from an earlier view
 * or fetches the band named by the "band_id" argument, and bindBand swaps in an ArtistAdapter.
 * Scroll position travels through the "main_recycler_view" bundle key into savedLayoutState, which
 * is applied once after real items are attached and then cleared. Tapping a card records a stats
 * event and opens RootActivity on that artist's own band page.
 */
package solrolor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import services.AppServices;
import app.model.DataTypeRegistry;
import app.stats.StatsController;
import app.ui.BaseScreen;
import app.events.EventBus;
import app.events.ItemHolder;
import app.ui.status.LoadingAdapter;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.LabelArtist;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;

import java.util.List;

public class ArtistsFragment extends BaseScreen {
    public Parcelable savedLayoutState;
    /**
     * Outlives the view, so a recreated view can reuse the loaded data without a new fetch.
     */
    public ArtistAdapter adapter;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Only stored here, not applied, because the view still holds the LoadingAdapter;
            // onStart or bindBand applies it after the real adapter is set.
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
        // This placeholder stays until bindBand or onStart attaches the artist adapter.
        view.setAdapter(new LoadingAdapter());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View view = getView();
        if (view != null) {
            // Saved under the same key that onViewStateRestored reads; skipped when the view is
            // already gone.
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

            // A freshly created view holds the LoadingAdapter, so the kept adapter must be
            // attached again.
            view.setAdapter(adapter);
            if (savedLayoutState != null) {
                view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
                // Cleared so that a later onStart does not snap the list back to an old position.
                savedLayoutState = null;
            }
        } else {
            FanApp app = (FanApp) getContext().getApplicationContext();
            // Bundle.getLong yields 0 when the key is absent; BandTabsAdapter puts this key into
            // every page bundle it builds.
            long bandId = getArguments().getLong("band_id");
            // The callback runs on the main thread, possibly after the view is destroyed, which
            // bindBand handles by returning early; adapter then stays null, so the next onStart
            // fetches again.
            AppServices.getBandApi().fetchBand(bandId).onValue(new Promise.MainThreadValueCallback<BandFull>() {
                @Override
                public void acceptOnMain(BandFull band) {
                    bindBand(band);
                }
            });
        }
    }

    public final void bindBand(BandFull band) {
        RecyclerView view = (RecyclerView) getView();
        if (view == null) {
            return;
        }

        // Kept in the field so that onStart can reuse it after the view is rebuilt.
        adapter = new ArtistAdapter(band);
        view.setAdapter(adapter);
        if (savedLayoutState != null) {
            view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    /**
     * Holds the artist list read once from the band at construction; the item count and positions
     * refer to that list.
     */
    public static class ArtistAdapter extends RecyclerView.Adapter<ArtistViewHolder> {
        public final List<LabelArtist> artists;
        public final BandFull band;

        public ArtistAdapter(BandFull band) {
            this.band = band;
            artists = band.getArtists();
        }

        @Override
        public void onBindViewHolder(ArtistViewHolder holder, int position) {
            holder.bind(band, artists.get(position));
        }

        @Override
        public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            return new ArtistViewHolder(inflater.inflate(R.layout.band_label_artist_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return artists.size();
        }
    }

    public static class ArtistViewHolder extends RecyclerView.ViewHolder implements ItemHolder {

        public ArtistViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Event bus actions on this row take the same path as a tap, by firing the click listener.
         */
        @Override
        public void onEvent(EventBus eventBus) {
            itemView.performClick();
        }

        public void bind(BandFull band, LabelArtist artist) {
            ImageView image = (ImageView) itemView.findViewById(R.id.image);
            Image.loadBandImageInto(image, artist.getImageId());

            TextView name = (TextView) itemView.findViewById(R.id.name);
            name.setText(artist.getName());

            TextView location = (TextView) itemView.findViewById(R.id.location);
            location.setText(artist.getLocation());

            // Set on every bind because the listener captures this row's artist, and recycled
            // holders would otherwise keep the previous artist's listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatsController.getInstance().recordEvent("artist_profile_artists_item_pressed");
                    Intent intent = new Intent(view.getContext(), RootActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "band");
                    // The artist's id is sent under "band_id", the key these screens read to fetch
                    // a band.
                    intent.putExtra("band_id", artist.getId());
                    view.getContext().startActivity(intent);
                }
            });
        }
    }
}
