/*
 * Shows the Discover home screen as a vertical list: a header row, up to 12 genre rows, each with
 * three artwork tiles, and a footer row that opens the full genre list. GenreAdapter takes its
 * genres from the discover controller, reloads them when a GenresChangedEvent arrives, and
 * switches artwork on or off when connectivity changes. Row heights, margins and tile sizes are
 * scaled by values that getTileSizes derives once from the screen width and keeps in a static
 * cache. Tapping a genre or the footer clears the static animateItems flag, so the next onResume
 * removes the list's item animator.
 */
package com.mivevex.androix.discover;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import discover.anim.DiscoverItemAnimator;
import app.util.DeviceUtils;
import com.mivevex.androix.discover.GenresChangedEvent;
import app.events.EventBus;
import app.events.ItemHolder;
import app.ui2.InsetsPaddingListener;
import app.navigation.AppPlatform.NetworkMonitor;
import app.ui.ActionListener;
import app.ui.BaseActivity;
import app.ui.BaseScreen;
import services.AppServices;
import app.stats.StatsController;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.HomeGenreItem;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.shared.EnvironmentLabelLayout;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

public class DiscoverFragment extends BaseScreen implements ActionListener, DiscoverController.Listener {
    /**
     * Holds the result of the first getTileSizes call for the rest of the process, so every holder
     * scales by the same values.
     */
    public static Pair<Double, Double> tileSizeCache;
    /**
     * Static, so the setting outlives this fragment; it starts true and is only cleared when a
     * genre row or the footer is tapped.
     */
    public static boolean animateItems = true;

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View view) {
            super(view);
            // apply text scaling to the row height and label margin
            double textScale = getTileSizes(view.getContext()).second;
            // Multiplying an int height by a double narrows the result back to int, so fractional
            // pixels are dropped.
            view.getLayoutParams().height *= textScale;
            TextView label = (TextView) view.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
            lp.bottomMargin *= textScale;
        }
    }

    public static class GenreHolder extends RecyclerView.ViewHolder implements ItemHolder {
        public final ImageView leftImage;
        public final ImageView middleImage;
        public final ImageView rightImage;
        public final View handle;

        public GenreHolder(View view) {
            super(view);
            handle = view.findViewById(R.id.custom_handle);

            leftImage = (ImageView) view.findViewById(R.id.left_image);
            middleImage = (ImageView) view.findViewById(R.id.middle_image);
            rightImage = (ImageView) view.findViewById(R.id.right_image);

            // apply text scaling to the tiles and row height
            Pair<Double, Double> tileSizes = getTileSizes(view.getContext());
            Double textScale = tileSizes.second;
            // Each tile becomes a square sized from the screen width, and its margins are scaled
            // as well.
            applyTileSize(leftImage, tileSizes.first, tileSizes.second);
            applyTileSize(middleImage, tileSizes.first, tileSizes.second);
            applyTileSize(rightImage, tileSizes.first, tileSizes.second);
            view.getLayoutParams().height *= textScale;

            handle.getLayoutParams().height *= textScale;
            // scaling for label
            TextView label = (TextView) view.findViewById(R.id.label);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
            lp.bottomMargin *= textScale;
        }

        /**
         * Logs the tap as a search result click, then opens the custom or the built-in genre
         * screen, and clears animateItems so returning here does not replay the item animation.
         */
        public static void onGenreClick(HomeGenreItem item, View v) {
            StatsController.getInstance().recordSearchResultClick(item.getDisplayName(), null, null, null);
            if (item.isCustom()) {
                AppServices.discoverController().showCustomGenre(v.getContext(), item.getName(), item.getDisplayName());
            } else {
                AppServices.discoverController().showGenre(v.getContext(), item.getName());
            }
            DiscoverFragment.setAnimateItems(false);
        }

        public static void applyTileSize(View label, double size, double scale) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
            // Width and height are set to the same truncated value, so a tile size of 172.8 gives
            // a 172 by 172 pixel tile.
            lp.width = lp.height = (int) size;
            lp.rightMargin *= scale;
            lp.setMarginEnd((int) (lp.getMarginEnd() * scale));
            // The top margin grows by 40% of the scaled amount: with a margin of 10 and a scale of
            // 1.2 it becomes 10 + 4.8, stored as 14.
            lp.topMargin += lp.topMargin * scale * 0.4;
        }

        /**
         * Treats a bus event as a tap on the row, which runs the click listener set in bindGenre.
         */
        @Override
        public void onEvent(EventBus bus) {
            itemView.performClick();
        }

        public void bindGenre(final HomeGenreItem item, int itemPosition, boolean artworkEnabled) {
            ((TextView) itemView.findViewById(R.id.label)).setText(item.getDisplayName());
            itemView.findViewById(R.id.bg).setBackgroundColor(item.getColor());

            if (item.isCustom()) {
                handle.setVisibility(View.VISIBLE);
                // Rows alternate handle images by position: position 0 gives handleImg 1 and the
                // even drawable, position 1 gives 0 and the odd drawable.
                final int handleImg = itemPosition % 2 != 0 ? 0 : 1;
                handle.setBackgroundResource(handleImg != 0 ? R.drawable.discover_handle_even : R.drawable.discover_handle_odd);
            } else {
                handle.setVisibility(View.GONE);
            }

            long[] artIDs = item.getTopArtwork();
            ImageView iv;
            // Tiles are filled left, middle, right from the first three artwork ids; when artwork
            // is off or an id is missing, 0 is loaded so a recycled tile does not keep a stale
            // image.
            for(int i = 0; i < 3; ++i) {
                if (i == 0) {
                    iv = leftImage;
                } else if (i == 1) {
                    iv = middleImage;
                } else {
                    iv = rightImage;
                }

                if (artworkEnabled && artIDs.length > i) {
                    Artwork.loadIntoDiscoverGenreRowItem(iv, artIDs[i]);
                } else {
                    Artwork.loadIntoDiscoverGenreRowItem(iv, 0L);
                }
            }

            // The listener is set again on every bind so a recycled holder opens the genre it now
            // shows.
            itemView.setOnClickListener(v -> onGenreClick(item, v));
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder implements ItemHolder {
        public FooterHolder(View view) {
            super(view);
            // apply text scaling to the row height
            double textScale = getTileSizes(view.getContext()).second;
            view.getLayoutParams().height *= textScale;

            // The footer always opens the genre named "all" and, like a genre tap, turns off item
            // animations.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setAnimateItems(false);
                    AppServices.discoverController().showGenre(view.getContext(), "all");
                }
            });
        }

        @Override
        public void onEvent(EventBus bus) {
            itemView.performClick();
        }
    }

    /**
     * Position 0 is the header, the last position is the footer, and the genre rows sit in
     * between, offset by one.
     */
    public static class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Observer {
        public final List<HomeGenreItem> genres = new ArrayList<>();
        public boolean artworkEnabled;
        public boolean refreshPending = false;

        public GenreAdapter() {
            // Artwork depends on connectivity: it starts from the current online state and is
            // updated in update() on ConnectivityEvent.
            Platform.getNetwork().addObserver(this);
            artworkEnabled = Platform.getNetwork().isOnline();

            AppServices.discoverController().genreObservable.addObserver(this);

            // Loads the initial genres at once; the list stays empty until applyGenres runs later
            // on the main thread.
            reloadGenres();
        }

        @Override
        public int getItemViewType(int position) {
            int id;
            // Position 0 is checked first, so with an empty list the only item is the header and
            // no footer is shown.
            if (position == 0) {
                id = R.id.discover_header_holder;
            } else if (position == getItemCount() - 1){
                id = R.id.discover_footer_holder;
            } else {
                id = R.id.discover_genre_holder;
            }
            return id;
        }

        @Override
        public int getItemCount() {
            int itemCount;
            if (genres.isEmpty()) {
                itemCount = 1;
            } else {
                int maxContentItems = 12;
                // header and footer
                itemCount = Math.min(genres.size(), maxContentItems) + 2;
            }
            return itemCount;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int numItems = getItemCount();
            // Header and footer need no binding; their content and click handling are set when the
            // holder is created.
            if (position != 0 && position != numItems - 1) {
                // -1 due to header
                ((GenreHolder) holder).bindGenre(genres.get(position - 1), position - 1, artworkEnabled);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            if (viewType == R.id.discover_footer_holder) {
                holder = new FooterHolder(inflater.inflate(R.layout.discover_footer_holder, parent, false));
            } else if (viewType == R.id.discover_header_holder) {
                holder = new HeaderHolder(inflater.inflate(R.layout.discover_header_holder, parent, false));
            } else {
                holder = new GenreHolder(inflater.inflate(R.layout.discover_genre_holder, parent, false));
            }
            return holder;
        }

        public void applyGenres(List<HomeGenreItem> genres) {
            // Takes only the first call after each reloadGenres; later calls are dropped because
            // refreshPending is reset only in reloadGenres.
            if (refreshPending) {
                return;
            }
            refreshPending = true;

            final List<HomeGenreItem> genreList = genres;
            final Handler handler = new Handler(Looper.getMainLooper());
            // The list is swapped and the whole adapter refreshed 100 ms later on the main thread.
            handler.postDelayed(new Runnable() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void run() {
                    GenreAdapter.this.genres.clear();
                    GenreAdapter.this.genres.addAll(genreList);
                    notifyDataSetChanged();
                }
            }, 100L);
        }

        public void reloadGenres() {
            // Clears the guard so that the next applyGenres call, from whichever of the two paths
            // below finishes first, is the one that is applied.
            refreshPending = false;
            final List<HomeGenreItem> genres = AppServices.discoverController().getHomeGenres();

            List<Imager.PrecacheSource> precacheSources = new ArrayList<>();
            // The precache list passed here is empty; when its promise completes, the genres are
            // applied on the main thread.
            AppServices.imager().precacheList("discover-adapter", precacheSources).onCompletion(new Promise.MainThreadCompletionCallback() {
                @Override
                public void runOnMain() {
                    applyGenres(genres);
                }
            });
            // A fallback so the genres are still applied after 1000 ms if the precache completion
            // has not come yet; whichever call comes second is ignored.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyGenres(genres);
                }
            }, 1000L);
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void update(Observable observable, Object o) {
            if (o instanceof GenresChangedEvent) {
                reloadGenres();
            } else if (o instanceof NetworkMonitor.ConnectivityEvent) {
                artworkEnabled = Platform.getNetwork().isOnline();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the value it was given, so callers can set the flag and use the result in one
     * expression.
     */
    public static boolean setAnimateItems(boolean animate) {
        animateItems = animate;
        return animate;
    }

    public static void disableAnimations() {
        animateItems = false;
    }

    // first value: tile size in pixels, second value: scale relative to the default art size
    public static Pair<Double, Double> getTileSizes(Context context) {
        // Once cached, the context is ignored, so the values stay fixed for the process even if
        // the screen width changes.
        if (tileSizeCache != null) {
            return tileSizeCache;
        }
        double screenWidth = DeviceUtils.getScreenWidth(context);
        int genreRowSize = context.getResources().getDimensionPixelSize(R.dimen.discover_container_art_size);
        // The tile is the screen width divided by 6.25; on a 1080 pixel wide screen that is 172.8
        // pixels, and with a default art size of 144 the scale is 1.2.
        final Double tileScale = screenWidth / 6.25;
        final Double textScale = tileScale/genreRowSize;
        return tileSizeCache = new Pair<>(tileScale, textScale);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onDataChanged(DiscoverController dc) {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);

            if (rv.getAdapter() != null) {
                rv.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewGroup container = (ViewGroup) layoutInflater.inflate(R.layout.discover_container, viewGroup, false);

        RecyclerView rv = (RecyclerView) container.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new MonkeyLinearLayoutManager(layoutInflater.getContext(), RecyclerView.VERTICAL, false));

        // A new adapter per view registers itself as an observer, which onDestroyView undoes.
        rv.setAdapter(new GenreAdapter());
        // An animator is set only while animations are on; onResume removes it once they are turned off.
        if (animateItems) {
            rv.setItemAnimator(new DiscoverItemAnimator());
        }

        // Registers this fragment so onDataChanged is called when the discover controller's data
        // changes.
        AppServices.discoverController().addListener(this);

        container.findViewById(R.id.search_field).setOnClickListener(v -> onSearchClick(v));

        // Handles window insets through InsetsPaddingListener, and the layout request that follows
        // applies the result.
        ViewCompat.setOnApplyWindowInsetsListener(container, new InsetsPaddingListener(container));
        container.requestLayout();

        return container;
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        if (v != null) {
            RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
            if (rv.getAdapter() instanceof GenreAdapter) {
                GenreAdapter adapter = (GenreAdapter) rv.getAdapter();
                Platform.getNetwork().getObservable().deleteObserver(adapter);
                AppServices.discoverController().genreObservable.deleteObserver(adapter);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewReady(EnvironmentLabelLayout rootLayout, View contentView) {
        View v = getView();
        if (v == null) return;
        // back to the first item
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recycler_view);
        // Scrolls the list back to the header each time the screen is shown again.
        rv.smoothScrollToPosition(0);
    }

    public static void onSearchClick(View v) {
        StatsController.getInstance().recordEvent("search_icon_tap");

        FanApp.getInstance().openSearch();
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if (view == null) return;

        // If animations were turned off while away, such as by a genre tap, the animator set in
        // onCreateView is removed so the list changes without animation.
        if (!animateItems) {
            RecyclerView rv = (RecyclerView) view.findViewById(R.id.recycler_view);
            rv.setItemAnimator(null);
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppCompatActivity toolbarActivity = (AppCompatActivity) getActivity();
        if (toolbarActivity != null) {
            toolbarActivity.setSupportActionBar(toolbar);
        }

        // Asks for window insets again so the listener set in onCreateView can reapply its padding
        // after the fragment resumes.
        ViewCompat.requestApplyInsets(view);
        BaseActivity activity = getBaseActivity();
        activity.stopTrackingReferrer();
    }
}
