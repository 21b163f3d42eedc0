/*
 * Backs the now-playing queue list: buildItems flattens a TrackQueue into typed QueueItem rows,
 * setQueue installs them with either a full refresh or a DiffUtil pass, and each row type gets its
 * own view holder class. The first time a row type is bound, its holder measures the item view and
 * stores the height in a per-type HeightCache. After every bind, updateBottomSpacer combines those
 * heights with the available height passed to setQueue to size a final spacer row, so a short
 * queue still fills the visible area. Swipe callbacks share swipeLockCount to freeze layout and
 * outer scrolling while a row is being swiped. The now-playing holder observes theme and player
 * events while it is attached, and user actions leave through QueueListener, PlayerController and
 * StatsController.
 */
package com.mivevex.androix.nowplaying;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.view.SwipeToRevealView;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.shared.util.BCLog;

import app.player.queue.TrackQueue;
import services.AppServices;
import app.stats.StatsController;
import app.util.SpannableFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Positions in items are adapter positions, while QueueItem.index holds a track's index in the
 * queue. Header, now-playing, menu, footer and spacer rows make the two differ, so code that talks
 * to the player must use the queue index.
 */
public class QueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Items
    static class QueueItem {
        /**
         * Holds one of the *_TYPE constants. It is chosen in buildItems and returned unchanged by
         * getItemViewType, so it decides which holder class is created and which bind path runs.
         */
        private final int type;
        private final TrackInfo track;
        /**
         * Index of the track in the list returned by queue.copyTracks(), or null for rows that
         * carry no track; swipeable rows later pass it to removeTrackAt.
         */
        private final Integer index;

        /**
         * Only ADD_FROM_COLLECTION rows set this. It is compared in the DiffUtil callback and in
         * AddFromCollectionViewHolder.bind to detect when the footer text has changed.
         */
        private final SpannableString footer;

        QueueItem(int type, TrackInfo track, Integer index, SpannableString footer) {
            this.type = type;
            this.track = track;
            this.index = index;
            this.footer = footer;
        }

        SpannableString getFooter() {
            return footer;
        }

        Integer getIndex() {
            return index;
        }

        TrackInfo getTrack() {
            return track;
        }

        int getType() {
            return type;
        }
    }

    // Types
    private static final int TRACK_TYPE = 1;
    /**
     * These values serve both as RecyclerView view types and as HeightCache keys.
     * updateBottomSpacer tests the now-playing type by its literal value 2, so that test and this
     * constant must stay in step.
     */
    private static final int NOW_PLAYING_TYPE = 2;
    private static final int UP_NEXT_HEADER_TYPE = 3;
    private static final int UP_NEXT_ITEM_TYPE = 4;
    private static final int MORE_MENU_TYPE = 5;
    private static final int ADD_FROM_COLLECTION_TYPE = 6;
    private static final int BOTTOM_SPACER_TYPE = 7;

    /**
     * Size of the last queue passed to setQueue, or 0 for a null queue; it is only used to decide
     * whether the footer shows its dashed separator.
     */
    private int queueSize;
    /**
     * Recomputed by updateBottomSpacer after each bind and read by BottomSpacerViewHolder.bind, in
     * the same units as the measured view heights.
     */
    private int bottomSpacerHeight = 0;

    // The last-measured available height in the scrollview
    private int availableHeight = 0;

    /**
     * Set on attach and cleared on detach, which is why every swipe callback null-checks it before
     * touching layout suppression.
     */
    private RecyclerView recyclerView;

    /*
     * Number of swipes in progress; while positive, scrolling is suppressed
    */
    private int swipeLockCount = 0;

    /**
     * User actions the adapter passes on instead of handling itself. onTrackSelected receives the
     * track's queue item id, not an adapter position.
     */
    interface QueueListener {
        void onMoreClicked();
        void onTrackClicked(TrackInfo track, boolean scrollTo);
        void onAddFromCollectionClicked();
        void onTrackSelected(long queueItemId);
    }

    private final QueueListener listener;
    /**
     * Used only by the drag handles of swipeable rows, to start a drag for the touched holder.
     */
    private final ItemTouchHelper itemTouchHelper;

    /**
     * The diff path of setQueue points this field at a new list, so a list obtained earlier from
     * getItems goes stale after such an update.
     */
    private List<QueueItem> items;
    private final HeightCache heightCache;

    /**
     * Stores heights per row type, not per row, so every row of a type is assumed to be as tall as
     * the first one measured. A stored value equal to defaultHeight (1) means the type still needs
     * measuring.
     */
    private static class HeightCache {
        private HashMap<Integer, Integer> heights;
        private final int defaultHeight = 1;

        public HeightCache() {
            heights = new HashMap<>();
            // Seeds every type with 1 so that isUnmeasured reports true until a holder stores a
            // real height.
            Integer unset = defaultHeight;
            heights.put(TRACK_TYPE, unset);
            heights.put(NOW_PLAYING_TYPE, unset);
            heights.put(UP_NEXT_HEADER_TYPE, unset);
            heights.put(UP_NEXT_ITEM_TYPE, unset);
            heights.put(MORE_MENU_TYPE, unset);
            heights.put(ADD_FROM_COLLECTION_TYPE, unset);
            heights.put(BOTTOM_SPACER_TYPE, unset);
        }

        public int getHeight(int type) {
            // Unknown types fall back to 1 instead of null, so the sums in updateBottomSpacer
            // never unbox a null.
            Integer height = heights.containsKey(type) ? heights.get(type) : null;
            if (height != null) {
                return height;
            } else {
                return defaultHeight;
            }
        }

        public boolean isUnmeasured(int type) {
            Integer height = heights.containsKey(type) ? heights.get(type) : null;
            // A view that really measures 1 pixel counts as unmeasured and is measured again on
            // every bind.
            return height == null || height == defaultHeight;
        }

        /**
         * Storing defaultHeight marks a type as unmeasured again; the footer and spacer holders
         * use this to force a new measurement.
         */
        public void setHeight(int type, int height) {
            heights.put(type, height);
        }
    }

    QueueAdapter(QueueListener listener, ItemTouchHelper itemTouchHelper) {
        this.listener = listener;
        this.items = new ArrayList<>();
        this.heightCache = new HeightCache();
        this.itemTouchHelper = itemTouchHelper;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Dispatches on the holder class rather than the item type. UpNextTrackViewHolder and
     * SwipeableTrackViewHolder inflate the same layout but are different classes, so the order of
     * the instanceof checks does not matter between them.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof UpNextTrackViewHolder) {
            UpNextTrackViewHolder upNextTrackHolder = (UpNextTrackViewHolder) holder;
            TrackInfo track = items.get(position).getTrack();
            upNextTrackHolder.bind(track);
        } else if (holder instanceof NowPlayingViewHolder) {
            NowPlayingViewHolder nowPlayingTrackHolder = (NowPlayingViewHolder) holder;
            TrackInfo currentTrack = items.get(position).getTrack();
            nowPlayingTrackHolder.bind(currentTrack);
        } else if (holder instanceof UpNextHeaderViewHolder) {
            UpNextHeaderViewHolder upNextHeaderHolder = (UpNextHeaderViewHolder) holder;
            upNextHeaderHolder.bind();
        } else if (holder instanceof SwipeableTrackViewHolder) {
            SwipeableTrackViewHolder swipeableHolder = (SwipeableTrackViewHolder) holder;
            final QueueAdapter.QueueItem queueItem = items.get(position);
            // A row without a track has nothing to bind or remove, so it is left with whatever
            // content the recycled view already shows.
            if (queueItem == null || queueItem.getTrack() == null) {
                return;
            }

            // Looked up once per bind; the swipe callbacks below use this captured view, not a
            // later lookup.
            NowPlayingView nowPlayingView = AppServices.getNowPlayingHost().getNowPlayingView();
            swipeableHolder.bind(queueItem.getTrack(), queueItem.getIndex(), new SwipeToRevealView.SwipeListener() {
                @Override
                public void onSwipeStarted(View view) {
                    // After the increment the count is always above zero, because onSwipeEnded
                    // never takes it below zero. Overlapping swipes each add one, so scrolling
                    // stays off until every one of them has ended.
                    QueueAdapter.this.swipeLockCount += 1;
                    if (QueueAdapter.this.swipeLockCount > 0) {
                        if (QueueAdapter.this.recyclerView != null) {
                            QueueAdapter.this.recyclerView.suppressLayout(true);
                        }
                        if (nowPlayingView != null) {
                            nowPlayingView.setScrollEnabled(false);
                        }
                    }
                }

                @Override
                public void onRightViewClicked(View view) {
                    // Lifts the suppression first, because while layout is suppressed RecyclerView
                    // defers layout requests, and the removal below needs a layout pass.
                    if (QueueAdapter.this.recyclerView != null) {
                        QueueAdapter.this.recyclerView.suppressLayout(false);
                    }
                    // The holder reports NO_POSITION when its row has already been removed or the
                    // adapter data changed and layout has not caught up; nothing is removed in
                    // that case.
                    int adapterPosition = swipeableHolder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The adapter position and the queue position differ. For example, with tracks
                    // 0 to 4 and track 1 playing, the rows are T0, NP1, header, U2, U3, U4,
                    // spacer, so swiping track 3 removes adapter position 4 but calls
                    // removeTrackAt(3).
                    items.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                    PlayerController.getInstance().removeTrackAt(swipeableHolder.getQueuePosition());
                    StatsController.getInstance().recordEvent("queue_view_remove_track");
                }

                @Override
                public void onSwipeEnded(View view) {
                    // Floors the count at zero so an extra end callback cannot leave it negative
                    // and block the re-enable below.
                    if (QueueAdapter.this.swipeLockCount > 0) {
                        QueueAdapter.this.swipeLockCount -= 1;
                    }
                    // Layout and outer scrolling come back only when the last overlapping swipe
                    // has finished.
                    if (QueueAdapter.this.swipeLockCount == 0) {
                        if (QueueAdapter.this.recyclerView != null) {
                            QueueAdapter.this.recyclerView.suppressLayout(false);
                        }
                        if (nowPlayingView != null) {
                            nowPlayingView.setScrollEnabled(true);
                        }
                    }
                }

            });
        } else if (holder instanceof MoreMenuViewHolder) {
            MoreMenuViewHolder standaloneMoreHolder = (MoreMenuViewHolder) holder;
            standaloneMoreHolder.bind();
        } else if (holder instanceof AddFromCollectionViewHolder) {
            AddFromCollectionViewHolder addFromCollectionHolder = (AddFromCollectionViewHolder) holder;
            // The dashed separator shows only when the queue has at least one track.
            addFromCollectionHolder.bind(items.get(position), queueSize > 0);
        } else {
            // Any holder that matches none of the branches above is treated as the spacer; this
            // holds because onCreateViewHolder makes a BottomSpacerViewHolder for every view type
            // it does not list.
            BottomSpacerViewHolder bottomSpacerHolder = (BottomSpacerViewHolder) holder;
            bottomSpacerHolder.bind();
        }

        // Runs after every bind, so the spacer height reflects the heights measured so far. The
        // spacer row reads the value current at its own bind, which is the result of the binds
        // before it.
        updateBottomSpacer();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // TRACK_TYPE and UP_NEXT_ITEM_TYPE inflate the same layout but get different holders: the
        // first is dimmed and can be neither swiped nor dragged. Views are inflated from the
        // application instance rather than from the parent's context.
        if (viewType == TRACK_TYPE) {
            View upNextTrackView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_up_next_track, parent, false);
            return new UpNextTrackViewHolder(upNextTrackView);
        } else if (viewType == NOW_PLAYING_TYPE) {
            View nowPlayingView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_now_playing_track, parent, false);
            return new NowPlayingViewHolder(nowPlayingView);
        } else if(viewType == UP_NEXT_HEADER_TYPE) {
            View upNextHeaderView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_up_next_header, parent, false);
            return new UpNextHeaderViewHolder(upNextHeaderView);
        } else if (viewType == UP_NEXT_ITEM_TYPE) {
            View swipeableTrackView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_up_next_track, parent, false);
            return new SwipeableTrackViewHolder(swipeableTrackView);
        } else if (viewType == MORE_MENU_TYPE) {
            View standaloneMoreView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_standalone_more_menu, parent, false);
            return new MoreMenuViewHolder(standaloneMoreView);
        } else if (viewType == ADD_FROM_COLLECTION_TYPE) {
            View addFromCollectionView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_add_from_collection, parent, false);
            return new AddFromCollectionViewHolder(addFromCollectionView);
        } else {
            View spacerView = LayoutInflater.from(FanApp.getInstance())
                    .inflate(R.layout.queue_bottom_spacer, parent, false);
            return new BottomSpacerViewHolder(spacerView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the stored type unchanged; onCreateViewHolder turns any type it does not list
        // into a spacer.
        return items.get(position).getType();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Clearing the reference turns later swipe callbacks into no-ops for layout suppression.
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Sums the cached heights of the rows that count as visible content and sets the spacer to
     * whatever is left of availableHeight. For example, with availableHeight 1000, a now-playing
     * row of 400, a header of 50 and two up-next rows of 120, the content is 690 and the spacer
     * becomes 310.
     */
    private void updateBottomSpacer() {
        bottomSpacerHeight = 0;

        int objectHeight = 0;
        boolean hasNowPlaying = false;
        for (QueueItem item : items) {
            // The literal 2 is NOW_PLAYING_TYPE. Rows before it, the earlier tracks, are not
            // counted, while every row after it except the spacer is.
            if (item.getType() == 2) {
                objectHeight += heightCache.getHeight(NOW_PLAYING_TYPE);
                hasNowPlaying = true;
            } else if (hasNowPlaying && item.getType() != BOTTOM_SPACER_TYPE) {
                objectHeight += heightCache.getHeight(item.getType());
            }
        }

        // Without a now-playing row, only the first add-from-collection footer is counted. In the
        // reset layout the more-menu and dimmed track rows are ignored.
        if (!hasNowPlaying) {
            for (QueueItem item : items) {
                if (item.getType() == ADD_FROM_COLLECTION_TYPE) {
                    objectHeight += heightCache.getHeight(ADD_FROM_COLLECTION_TYPE);
                    break;
                }
            }
        }

        // Content that fills or overflows the available height needs no spacer.
        if (objectHeight >= availableHeight) {
            bottomSpacerHeight = 0;
            return;
        }

        bottomSpacerHeight = availableHeight - objectHeight;

        // Without a now-playing item, shrink the spacer by a fixed amount
        if (!hasNowPlaying) {
            // With availableHeight 1000 and a 200 footer, the spacer is first 800 and then 700.
            // With a 950 footer it would be 50 - 100, which is clamped to 0.
            bottomSpacerHeight = Math.max(0, bottomSpacerHeight - 100);
        }
    }

    /**
     * Before the first call items is empty, so a full refresh is used. After that items is never
     * empty, because buildItems always appends a spacer and swipe removal only takes out track
     * rows, so later calls take the diff path.
     */
    void setQueue(TrackQueue queue, int availableHeight) {
        queueSize = queue != null ? queue.size() : 0;
        this.availableHeight = availableHeight;
        if (items.isEmpty()) {
            items.addAll(buildItems(queue));
            notifyDataSetChanged();
        } else {
            final List<QueueItem> oldItems = items;
            final List<QueueItem> newItems = buildItems(queue);
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Rows are matched by type only, so any two rows of the same type count as the
                    // same item, and reordered tracks show up as changes rather than moves.
                    return oldItems.get(oldItemPosition).getType() == newItems.get(newItemPosition).getType();
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // The spacer always reports changed so that it is rebound and picks up the
                    // newly computed bottomSpacerHeight.
                    if (oldItems.get(oldItemPosition).getType() == BOTTOM_SPACER_TYPE) {
                        return false;
                    } else if (oldItems.get(oldItemPosition).getType() == ADD_FROM_COLLECTION_TYPE) {
                        QueueItem oldItem = oldItems.get(oldItemPosition);
                        QueueItem newItem = newItems.get(newItemPosition);
                        if (oldItem.getFooter() == null) {
                            return newItem.getFooter() == null;
                        }
                        // Footers are compared with equals, and two null footers count as equal.
                        return oldItem.getFooter().equals(newItem.getFooter());
                    } else {
                        // This is a reference comparison, and buildItems creates new QueueItem
                        // objects on every call, so every track and header row reports changed and
                        // is rebound.
                        return oldItems.get(oldItemPosition) == newItems.get(newItemPosition);
                    }
                }
            });

            // The new list must be installed before the updates are dispatched, because
            // RecyclerView reads the adapter during the notify calls made by dispatchUpdatesTo.
            items = newItems;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Picks one of three footers: pending-reset text when the queue has a pending reset,
     * add-from-collection text once the player has started a queue, and otherwise the empty-queue
     * text. The first two wire their clickable part to onAddFromCollectionClicked.
     */
    private SpannableString createFooterText(TrackQueue queue) {
        if (queue != null && queue.isResetPending()) {
            return SpannableFactory.buildPendingResetText(
                FanApp.getInstance().getBaseContext(),
                listener::onAddFromCollectionClicked
            );
        } else if (PlayerController.getInstance().hasStartedQueue()) {
            return SpannableFactory.buildAddFromCollectionText(
                FanApp.getInstance().getBaseContext(),
                listener::onAddFromCollectionClicked
            );
        } else {
            return SpannableFactory.buildEmptyQueueText(
                FanApp.getInstance().getBaseContext()
            );
        }
    }

    public List<QueueItem> getItems() {
        return items;
    }

    /**
     * Builds the rows for the queue. For example, 5 tracks with index 2 current and nothing hidden
     * give T0, T1, NP2, header, U3, U4 and spacer, which is 7 rows; when up-next rows are hidden
     * the same queue gives NP2, footer and spacer.
     */
    private List<QueueItem> buildItems(TrackQueue queue) {
        List<QueueItem> newItems = new ArrayList<>();
        if (queue != null && queue.size() > 0) {
            int currentQueueIndex = queue.getCurrentOrStartIndex();
            List<TrackInfo> tracks = queue.copyTracks();
            // Hides the other tracks unless the queue has been modified or is an owned collection.
            boolean shouldHideUpNextTracks = queue.isModified() || queue.isOwnedCollection() ? false : true;

            // With a reset pending there is no now-playing row: a more-menu row is followed by
            // every track as a dimmed TRACK_TYPE row, and the footer is added below.
            if (queue.isResetPending()) {
                newItems.add(new QueueAdapter.QueueItem(MORE_MENU_TYPE, null, null, null));
                // Iterate over all tracks as UpNext, not NowPlaying
                for (int i = 0; i < tracks.size(); i++) {
                    newItems.add(new QueueItem(TRACK_TYPE, tracks.get(i), i, null));
                }
            } else {
                for (int i = 0; i < tracks.size(); i++) {
                    // Tracks before the current one appear only when they are not hidden, and as
                    // dimmed rows that cannot be swiped.
                    if (i < currentQueueIndex) {
                        if (shouldHideUpNextTracks == false) {
                            newItems.add(new QueueItem(TRACK_TYPE, tracks.get(i), i, null));
                        }
                    } else if (i == currentQueueIndex) {
                        newItems.add(new QueueItem(NOW_PLAYING_TYPE, tracks.get(i), i, null));
                    } else if (i == currentQueueIndex + 1) {
                        if (shouldHideUpNextTracks == false) {
                            newItems.add(new QueueItem(UP_NEXT_HEADER_TYPE, null, null, null));
                            newItems.add(new QueueItem(UP_NEXT_ITEM_TYPE, tracks.get(i), i, null));
                        }
                    } else if (shouldHideUpNextTracks == false) {
                        newItems.add(new QueueItem(UP_NEXT_ITEM_TYPE, tracks.get(i), i, null));
                    }
                }
            }

            // A footer is added only when the other tracks are hidden or a reset is pending, so a
            // visible up-next list has no add-from-collection row.
            if (shouldHideUpNextTracks || queue.isResetPending()) {
                newItems.add(new QueueItem(ADD_FROM_COLLECTION_TYPE, null, null, createFooterText(queue)));
            }

        } else {
            // A null or empty queue yields just the footer and the spacer.
            newItems.add(new QueueItem(ADD_FROM_COLLECTION_TYPE, null, null, createFooterText(queue)));
        }

        // The spacer is always the last row, and updateBottomSpacer relies on that when it skips
        // it.
        newItems.add(new QueueItem(BOTTOM_SPACER_TYPE, null, null, null));
        BCLog.uiLog.debug("(scroll) built", newItems.size(), "queue view items");
        return newItems;
    }

    // Up Next Track ViewHolder
    class UpNextTrackViewHolder extends RecyclerView.ViewHolder {
        final View dragHandle;
        final RelativeLayout center;
        final SwipeToRevealView container;
        final ArtView art;
        final TextView title;
        final TextView album;
        final TextView artist;

        private UpNextTrackViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            center = itemView.findViewById(R.id.center);
            art = itemView.findViewById(R.id.queue_track_art);
            title = itemView.findViewById(R.id.queue_track_name);
            album = itemView.findViewById(R.id.queue_album_name);
            artist = itemView.findViewById(R.id.queue_artist_name);
            dragHandle = itemView.findViewById(R.id.drag_drop_handle);
        }

        void bind(TrackInfo track) {
            // Dims the row body, which sets these rows apart from the swipeable up-next rows that
            // share the layout.
            center.setAlpha(0.6f);
            art.setAspectRatio(1);
            // A missing art id is passed as 0.
            Artwork.loadIntoImageView(art, track.getArtID() == null ? 0 : track.getArtID());
            Context context = FanApp.getInstance().getBaseContext();

            title.setText(track.getTitle());
            String albumTitle = track.getAlbumTitle();
            if (albumTitle == null || albumTitle.isEmpty()) {
                album.setVisibility(View.GONE);
            } else {
                album.setVisibility(View.VISIBLE);
                album.setText(String.format(context.getString(R.string.queue_from_talrevia_name), albumTitle));
            }

            artist.setText(String.format(context.getString(R.string.queue_by_artist_name),
                    track.getArtistDisplay()));

            // These rows cannot reveal a remove action; a tap on the body selects the track
            // instead.
            container.setRightEnabled(false);
            container.setCenterViewClick((view) -> {
                onTap(track, view);
            });

            // These rows are not draggable, so the handle from the shared layout is hidden.
            dragHandle.setVisibility(View.GONE);

            // Measures with no size constraint and only while the type is still unmeasured, so
            // later binds reuse the first value.
            if (heightCache.isUnmeasured(TRACK_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(TRACK_TYPE, itemView.getMeasuredHeight());
            }
        }

        private void onTap(TrackInfo track, View view) {
            // Sends the queue item id of the tapped track, not its adapter or queue position.
            listener.onTrackSelected(track.getQueueItemID());
            StatsController.getInstance().recordEvent("queue_view_change_track");
        }
    }

    // Now Playing Track ViewHolder
    class NowPlayingViewHolder extends RecyclerView.ViewHolder implements Observer {
        final NowPlayingSourceLink sourceLink;
        final ViewGroup details;
        final ArtView art;
        final TextView title;
        final TextView album;
        final TextView artist;
        final LottieAnimationView eqAnimation;
        final ImageView moreButton;

        private NowPlayingViewHolder(View itemView) {
            super(itemView);
            sourceLink = itemView.findViewById(R.id.queue_from_talrevia_link);
            details = itemView.findViewById(R.id.queue_track_details);
            art = itemView.findViewById(R.id.queue_track_art);
            title = itemView.findViewById(R.id.queue_track_name);
            album = itemView.findViewById(R.id.queue_album_name);
            artist = itemView.findViewById(R.id.queue_artist_name);
            eqAnimation = itemView.findViewById(R.id.eq_animation);
            eqAnimation.setAlpha(0.8f);
            moreButton = itemView.findViewById(R.id.more);

            NowPlayingTheme theme = NowPlayingTheme.getInstance();
            // Registered in the constructor and again on each attach, and the current theme is
            // applied at once. Both observers are removed whenever the view leaves the window.
            theme.getThemeObservable().addObserver(this);
            applyTheme(theme.getTheme());
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    NowPlayingTheme.getInstance().getThemeObservable().addObserver(NowPlayingViewHolder.this);
                    applyTheme(NowPlayingTheme.getInstance().getTheme());
                    PlayerEvents.getInstance().getObservable().addObserver(NowPlayingViewHolder.this);
                    updatePlayingState();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    NowPlayingTheme.getInstance().getThemeObservable().deleteObserver(NowPlayingViewHolder.this);
                    PlayerEvents.getInstance().getObservable().deleteObserver(NowPlayingViewHolder.this);
                }
            });
        }

        /**
         * The java.util.Observable used here ignores an observer that is already registered, so
         * the repeated addObserver calls from the constructor, the attach listener and each bind
         * do not stack up.
         */
        void bind(TrackInfo track) {
            Context context = FanApp.getInstance().getBaseContext();

            // Add observer once we have a current track
            PlayerEvents.getInstance().getObservable().addObserver(this);
            // Observer will not run until the observable changes, so manually set
            // playing state for initial load and early changes
            updatePlayingState();

            art.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerController.getInstance().playPause();
                    StatsController.getInstance().recordEvent("queue_current_item_artwork_tap");
                }
            });

            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTrackClicked(track, true);
                    StatsController.getInstance().recordEvent("queue_current_item_metadata_tap");
                }
            });

            sourceLink.setTrack(track);

            if (track.isRadio()) {
                RadioEpisodeDetails episodeDetails = track.getRadioMetadata().getShowData();
                art.setAspectRatio(1);
                art.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Uses the screen image when its id is positive and otherwise falls back to the
                // plain image id.
                long imageId = episodeDetails.getScreenImageId() > 0 ? episodeDetails.getScreenImageId() : episodeDetails.getImageId();
                Image.loadRadioImageInto(art, imageId);
                title.setText(episodeDetails.getTitle());
                // Converts the published time from seconds to milliseconds for Date and formats it
                // as day, full month name and year.
                album.setText(DateFormat.format("d MMMM yyyy", new Date((long) (episodeDetails.getPublishedDateSeconds() * 1000))));
                artist.setText(Utils.formatDuration(episodeDetails.getAudioDurationSeconds(), false));
            } else {
                art.setAspectRatio(1);
                Artwork.loadIntoImageView(art, track.getArtID() == null ? 0 : track.getArtID());
                title.setText(track.getTitle());
                String albumTitle = track.getAlbumTitle();
                if (albumTitle == null || albumTitle.isEmpty()) {
                    album.setVisibility(View.GONE);
                } else {
                    album.setVisibility(View.VISIBLE);

                    // Makes the album name a link whose click goes to onMetadataClick, which
                    // reports the same event as a tap on the details area.
                    album.setText(SpannableFactory.buildAlbumLink(context, track, this::onMetadataClick, null));
                }
                artist.setText(String.format(context.getString(R.string.queue_by_artist_name),
                        track.getArtistDisplay()));
            }

            // The now-playing height is cached from the first track bound, whether radio or
            // regular, and is reused for every later one.
            if (heightCache.isUnmeasured(NOW_PLAYING_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(NOW_PLAYING_TYPE, itemView.getMeasuredHeight());
            }

            moreButton.setOnClickListener((View view) -> onMoreClick(view));
        }

        // Starts or pauses the EQ animation to match the playback state
        private void updatePlayingState() {
            if (PlayerController.getInstance().isPlaying()) {
                // Starts the animation only if it is not already running, so that repeated player
                // events do not restart it.
                if (!eqAnimation.isAnimating()) {
                    eqAnimation.playAnimation();
                }
            } else {
                // Pausing keeps the current frame instead of resetting the animation.
                eqAnimation.pauseAnimation();
            }
        }

        // Called when the theme observer changes
        private void applyTheme(NowPlayingTheme.Theme theme) {
            if (theme != null) {
                // A null theme leaves the current link colours in place.
                album.setLinkTextColor(theme.getTextColors());
            }
        }

        private void onMetadataClick(TrackInfo track) {
            listener.onTrackClicked(track, true);
            StatsController.getInstance().recordEvent("queue_current_item_metadata_tap");
        }

        private void onMoreClick(View view) {
            listener.onMoreClicked();
        }

        @Override
        public void update(Observable observable, Object arg) {
            // Theme events carry the new theme; every other notification, from player events, is
            // taken as a playback state change.
            if (arg instanceof NowPlayingTheme.ThemeEvent) {
                applyTheme(((NowPlayingTheme.ThemeEvent) arg).getTheme());
            } else {
                updatePlayingState();
            }
        }
    }

    // Up Next Header ViewHolder
    class UpNextHeaderViewHolder extends RecyclerView.ViewHolder {
        private UpNextHeaderViewHolder(@NonNull View upNextHeaderView) {
            super(upNextHeaderView);
        }

        void bind() {
            if (heightCache.isUnmeasured(UP_NEXT_HEADER_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(UP_NEXT_HEADER_TYPE, itemView.getMeasuredHeight());
            }
        }
    }

    // Up Next Track viewHolder
    class SwipeableTrackViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the track's queue index, not its adapter position; onRightViewClicked passes it to
         * removeTrackAt.
         */
        private Integer position;
        /**
         * Reset to false on every bind so that a recycled holder does not carry the flag over from
         * its previous row.
         */
        public boolean swiped;

        final SwipeToRevealView container;
        final ArtView art;
        final View dragHandle;
        final TextView title;
        final TextView album;
        final TextView artist;

        public SwipeableTrackViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            art = itemView.findViewById(R.id.queue_track_art);
            title = itemView.findViewById(R.id.queue_track_name);
            album = itemView.findViewById(R.id.queue_album_name);
            artist = itemView.findViewById(R.id.queue_artist_name);
            dragHandle = itemView.findViewById(R.id.drag_drop_handle);
        }

        void bind(TrackInfo track, Integer position, SwipeToRevealView.SwipeListener listener) {
            this.position = position;
            swiped = false;

            art.setAspectRatio(1);
            Artwork.loadIntoImageView(art, track.getArtID() == null ? 0 : track.getArtID());
            Context context = FanApp.getInstance().getBaseContext();
            title.setText(track.getTitle());
            String albumTitle = track.getAlbumTitle();
            if (albumTitle == null || albumTitle.isEmpty()) {
                album.setVisibility(View.GONE);
            } else {
                album.setVisibility(View.VISIBLE);
                album.setText(String.format(context.getString(R.string.queue_from_talrevia_name), albumTitle));
            }
            artist.setText(String.format(context.getString(R.string.queue_by_artist_name), track.getArtistDisplay()));

            // Touching the handle starts a drag immediately, without waiting for a long press.
            // ACTION_UP calls performClick so the view still reports a click, and returning true
            // consumes every event on the handle.
            dragHandle.setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        itemTouchHelper.startDrag(this);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.performClick();
                        break;
                }
                return true;
            });
            container.setCenterViewClick((view) -> onTap(track, view));
            // The swipe callbacks come from the adapter, where they adjust swipeLockCount and
            // handle removal.
            container.setRightViewListener(listener);

            if (heightCache.isUnmeasured(UP_NEXT_ITEM_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(UP_NEXT_ITEM_TYPE, itemView.getMeasuredHeight());
            }
        }

        Integer getQueuePosition() {
            return this.position;
        }

        private void onTap(TrackInfo track, View view) {
            listener.onTrackSelected(track.getQueueItemID());
            StatsController.getInstance().recordEvent("queue_view_change_track");
        }

        /**
         * Lets a caller change the queue index without a rebind; the value must match the player's
         * queue, because removal uses it.
         */
        void setQueuePosition(Integer position) {
            this.position = position;
        }

        /**
         * Restores the scale, opacity and background that applyDragAppearance changes.
         */
        void resetAppearance() {
            Context context = FanApp.getInstance().getBaseContext();
            container.setScaleX(1.0f);
            container.setScaleY(1.0f);
            container.setAlpha(1.0f);
            container.setBackgroundColor(context.getColor(R.color.transparent));
        }

        /**
         * Enlarges the row by 10 percent, makes it 70 percent opaque and gives it a solid white
         * background.
         */
        void applyDragAppearance() {
            Context context = FanApp.getInstance().getBaseContext();
            container.setScaleX(1.1f);
            container.setScaleY(1.1f);
            container.setAlpha(0.7f);
            container.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    // View Holder for the standalone More Menu
    class MoreMenuViewHolder extends RecyclerView.ViewHolder {
        final ImageView moreButton;

        private MoreMenuViewHolder(@NonNull View itemView) {
            super(itemView);
            moreButton = itemView.findViewById(R.id.more);
        }

        /**
         * The menu row is never measured, so its cached height stays 1. That does not matter,
         * because it appears only in the reset layout, which has no now-playing row, and so
         * updateBottomSpacer never counts it.
         */
        void bind() {
            moreButton.setOnClickListener((view -> onMoreClick(view)));
        }

        private void onMoreClick(View view) {
            listener.onMoreClicked();
        }
    }

    // Add from Collection viewHolder
    class AddFromCollectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView tapToAdd;
        private final View dashedSeparator;

        private AddFromCollectionViewHolder(@NonNull View itemView) {
            super(itemView);
            tapToAdd = itemView.findViewById(R.id.tap_to_add);
            dashedSeparator = itemView.findViewById(R.id.dashed_separator);
        }

        void bind(QueueItem queueItem, boolean showDashedLine) {
            // A transparent highlight colour stops a tapped link span from being tinted.
            tapToAdd.setHighlightColor(itemView.getContext().getColor(R.color.transparent));
            TrackQueue queue = PlayerController.getInstance().getQueue();
            // When the footer text changes, the cached height is reset so that the footer is
            // measured again with the new text; the measurement happens after the text is set
            // below.
            if (queueItem.getFooter() != null && !queueItem.getFooter().equals(tapToAdd.getText())) {
                heightCache.setHeight(ADD_FROM_COLLECTION_TYPE, heightCache.defaultHeight);
            }
            tapToAdd.setText(queueItem.getFooter());
            // LinkMovementMethod is what makes the clickable spans built by createFooterText
            // respond to taps.
            tapToAdd.setMovementMethod(LinkMovementMethod.getInstance());
            dashedSeparator.setVisibility(showDashedLine ? View.VISIBLE : View.GONE);

            if (heightCache.isUnmeasured(ADD_FROM_COLLECTION_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(ADD_FROM_COLLECTION_TYPE, itemView.getMeasuredHeight());
            }
        }
    }

    // Bottom Spacer viewHolder
    class BottomSpacerViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout spacer;

        private BottomSpacerViewHolder(@NonNull View itemView) {
            super(itemView);
            spacer = itemView.findViewById(R.id.bottom_spacer);
        }

        void bind() {
            // Applies the height computed by the latest updateBottomSpacer call directly to the
            // spacer's layout params.
            ViewGroup.LayoutParams params = spacer.getLayoutParams();
            params.height = bottomSpacerHeight;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            spacer.setLayoutParams(params);

            // Marks the spacer as unmeasured on every bind so that it is measured again at its new
            // height; updateBottomSpacer never reads this entry because it skips the spacer.
            heightCache.setHeight(BOTTOM_SPACER_TYPE, heightCache.defaultHeight);

            if (heightCache.isUnmeasured(BOTTOM_SPACER_TYPE)) {
                itemView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                heightCache.setHeight(BOTTOM_SPACER_TYPE, itemView.getMeasuredHeight());
            }
        }
    }
}
