/*
 * Shows a band's merchandise as a grid of cards, using the filtered list from
 * MerchographyItem.filter. The view starts with a LoadingAdapter placeholder. onStart reattaches a
 * kept MerchographyAdapter, or fetches the band named by the "band_id" argument and passes it to
 * bindBand. Saved scroll state moves through the "main_recycler_view" key into savedLayoutState
 * and is applied once, after the real adapter is set. Tapping a card records a stats event and
 * opens RootActivity on that merch item.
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
import com.mivevex.androix.R;
import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.band.model.MerchographyItem;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.monkey.widget.MonkeyGridLayoutManager;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;

import java.util.List;

public class MerchographyFragment extends BaseScreen {
    public Parcelable savedLayoutState;
    /**
     * Survives view recreation, so the loaded band is reused without a new fetch.
     */
    public MerchographyAdapter adapter;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Held until onStart or bindBand sets the real adapter, then applied once.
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
            // Skipped when the view is gone, so no scroll state is saved then.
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

            // The new view still shows the placeholder from onCreateView, so the kept adapter goes
            // back on.
            view.setAdapter(adapter);
            if (savedLayoutState != null) {
                view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
                savedLayoutState = null;
            }
        } else {
            // The callback runs on the main thread; an absent "band_id" argument reads as 0.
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
        // A response that lands after the view is destroyed is dropped, and adapter stays null, so
        // the next onStart fetches again.
        if (view == null) {
            return;
        }

        adapter = new MerchographyAdapter(band);
        view.setAdapter(adapter);
        // Cleared after use so that later starts keep the user's current position.
        if (savedLayoutState != null) {
            view.getLayoutManager().onRestoreInstanceState(savedLayoutState);
            savedLayoutState = null;
        }
    }

    public static class MerchographyAdapter extends RecyclerView.Adapter<MerchographyViewHolder> {
        public final BandFull band;
        public final List<MerchographyItem> merchandise;

        public MerchographyAdapter(BandFull band) {
            this.band = band;
            // Filtered once at construction; positions and the item count refer to this list, not
            // to band.getMerchography().
            this.merchandise = MerchographyItem.filter(band.getMerchography());
        }

        @Override
        public void onBindViewHolder(MerchographyViewHolder holder, int position) {
            holder.bind(band, merchandise.get(position));
        }

        @Override
        public MerchographyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new MerchographyViewHolder(inflater.inflate(R.layout.band_merchography_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return merchandise.size();
        }

    }

    public static class MerchographyViewHolder extends RecyclerView.ViewHolder implements ItemHolder {

        public MerchographyViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onEvent(EventBus eventBus) {
            // Event bus actions on the row take the same path as a tap.
            itemView.performClick();
        }

        public void bind(final BandFull band, final MerchographyItem item) {
            ImageView image = (ImageView) itemView.findViewById(R.id.art);
            Image.loadMerchIntoMerchographyImage(image, item.getImageId());

            TextView title = (TextView) itemView.findViewById(R.id.title);
            title.setText(item.getMerchDisplayTitle());

            TextView artist = (TextView) itemView.findViewById(R.id.artist);
            // The artist line is hidden when the item has no artist name; both branches set
            // visibility because rows are recycled.
            if (item.getArtistName() == null) {
                artist.setVisibility(View.GONE);
            } else {
                artist.setVisibility(View.VISIBLE);
                artist.setText(item.getArtistName());
            }

            TextView type = (TextView) itemView.findViewById(R.id.type);
            type.setText(item.getTypeName());

            // Set on every bind, since the listener captures this row's item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatsController.getInstance().recordEvent("artist_profile_merch_item_pressed");
                    Intent intent = new Intent(view.getContext(), RootActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "merch");
                    // Uses the item's own band id, not the screen's band, alongside the merch id.
                    intent.putExtra("band_id", item.getBandId());
                    intent.putExtra("merch_id", item.getId());
                    view.getContext().startActivity(intent);
                }
            });

            // The badge shows only for subscriber-only items and is reset to GONE otherwise, for
            // reused rows.
            itemView.findViewById(R.id.exclusive_badge).setVisibility(
                    item.isSubscriberOnly() ? View.VISIBLE : View.GONE
            );

            TextView outOfStock = (TextView) itemView.findViewById(R.id.out_of_stock_warning);
            // The out-of-stock warning shows exactly when isInStock is false.
            outOfStock.setVisibility(item.isInStock() ? View.GONE : View.VISIBLE);
        }
    }
}
