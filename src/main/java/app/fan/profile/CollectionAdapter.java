/*
 * Shows a fan's collection or wishlist as grouped rows, where each loaded item is a group whose
 * child rows (optional why text, artwork, details, collector header, reviews, expander,
 * supporters, tags) are rebuilt by buildViewTypes on every count or type query. Pages of FanItems
 * arrive through appendItems: the first is posted from the constructor, and later ones are
 * requested through FanItemsLoader when the last child of the last item is bound. Taps on artwork
 * go through PlayerController to toggle or start playback, and pages after the first extend the
 * player queue. register must be called for player events and collector page changes to refresh
 * rows, and unregister undoes it.
 */
package app.fan.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fan.collect.CollectorPager;
import app.navigation.GroupedAdapter;
import app.stats.StatText;
import app.dialog.TalreviaAlerts;

import com.mivevex.androix.R;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanCollectionItem;
import com.mivevex.fanapp.fan.data.FanItems;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.talrevia.data.TalreviaCollector;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.util.NamedObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class CollectionAdapter extends GroupedAdapter<RecyclerView.ViewHolder> implements Observer {
    private final FanBio fan;
    /**
     * Flat list of every loaded item in load order; an item's index here is its group position.
     */
    private final ArrayList<FanCollectionItem> items;
    /**
     * One entry per loaded page, kept so an item's collectors can be read from the page that
     * delivered it.
     */
    private final ArrayList<FanItems> itemGroups;
    /**
     * Maps each flat item index to its page index in itemGroups, filled by appendItems; a first
     * page of 3 and a second of 2 map 0, 1, 2 to page 0 and 3, 4 to page 1.
     */
    private final SparseIntArray itemToGroup;
    /**
     * Passed to every artwork row on bind, so setExpanded refreshes all rows when it changes.
     */
    private boolean detailsVisible;
    /**
     * Set to items.size() after each append and reported as the group count.
     */
    private int itemCount = 0;
    private final FanItemsLoader itemsLoader;
    /**
     * Weak so the adapter does not hold a detached list; empty until attached, cleared on detach,
     * and checked before notifying or updating rows.
     */
    private WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    private final FanController.FanProfileTab profileTab;
    private final String listKey;
    private Promise<FanItems> pendingLoad; // don't start loading more until the currently pending load has resolved
    /**
     * One pager per talrevia key, filled lazily by getCollectorPager.
     */
    private final HashMap<String, CollectorPager> collectedByCache = new HashMap<>();
    /**
     * Handed to each CollectorPager; once register is called the adapter observes it and refreshes
     * everything on a PageChangeEvent.
     */
    private final NamedObservable changeNotifier = new NamedObservable("collection-wishlist-adapter");
    /**
     * Tracks from every loaded page, merged with putAll so a later page replaces an equal key; the
     * same map goes to the player when playing or appending.
     */
    private final HashMap<String, UnownedTalreviaTrack> tracksByKey;

    public CollectionAdapter(FanBio fan, final FanItems items, FanItemsLoader itemsLoader, boolean detailsVisible,
                             boolean isSuggested, boolean isWishlist) {
        this.fan = fan;
        itemToGroup = new SparseIntArray(items.getItems().size());
        itemGroups = new ArrayList<>(1);
        this.items = new ArrayList<>();
        tracksByKey = new HashMap<>();
        this.itemsLoader = itemsLoader;
        this.detailsVisible = detailsVisible;
        profileTab = isWishlist ? FanController.FanProfileTab.WISHLIST : FanController.FanProfileTab.COLLECTION;
        String fanUsername = fan.getUsername();
        // Suggested-feed text or collection text built from the username; it goes into track
        // metadata and every player call.
        listKey = isSuggested ? StatText.getFeedSuggestedFanText(fanUsername) : StatText.getFanCollectionText(fanUsername);
        // The first page is appended on a later main-thread pass, so right after construction
        // getGroupCount is still 0, and that append does a full refresh if a RecyclerView is
        // attached by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                appendItems(items);
            }
        });
    }

    /**
     * Call when the view goes away; the shared PlayerEvents observable would otherwise keep
     * holding this adapter as an observer.
     */
    public void unregister() {
        changeNotifier.deleteObserver(this);
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
    }

    /**
     * Both observers are needed for rows to react: player notifications update artwork rows, and
     * changeNotifier carries collector page changes.
     */
    public void register() {
        changeNotifier.addObserver(this);
        PlayerEvents.getInstance().getObservable().addObserver(this);
    }

    /**
     * Posted by togglePlayback when the tapped item is not the current track; asks the user to
     * confirm clearing the queue, then plays the whole loaded collection with the tapped token.
     */
    private class PlayCollectionRunnable implements Runnable {
        private final Context context;
        private final PlayerController controller;
        private final String token;
        private final CollectionAdapter adapter;

        PlayCollectionRunnable(CollectionAdapter adapter, Context context, PlayerController controller, String token) {
            this.adapter = adapter;
            this.context = context;
            this.controller = controller;
            this.token = token;
        }

        @Override
        public void run() {
            // Nothing to play before the first page has been appended.
            if (adapter.items == null || adapter.items.isEmpty()) {
                return;
            }
            TalreviaAlerts.confirmClearCollectionQueue(context, new PlayConfirmCallback(this));
        }

        private class PlayConfirmCallback implements TalreviaAlerts.QueueClearCallback {
            private final PlayCollectionRunnable runnable;

            PlayConfirmCallback(PlayCollectionRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onResult(boolean continueWithAction) {
                // A declined confirmation leaves the player untouched.
                if (continueWithAction) {
                    runnable.controller.playFanCollection(runnable.adapter.fan.getID(), runnable.adapter.profileTab, runnable.adapter.items,
                            runnable.adapter.tracksByKey, runnable.token, runnable.adapter.listKey);
                }
            }
        }
    }

    /**
     * A token equal to the current fan-profile track's token means toggle: pause while playing or
     * buffering, otherwise resume. Only the token is compared, not the fan or the tab.
     */
    private void togglePlayback(final Context context, String token) {
        PlayerController controller = PlayerController.getInstance();
        TrackInfo currentTrack = controller.getCurrentTrack();
        if (currentTrack != null && currentTrack.isFanProfile() && Objects.equals(token,
                currentTrack.getFanProfileMetadata().getToken())) {
            if (controller.isPlaying() || controller.isBuffering()) {
                controller.pause();
            } else
                controller.resume();
        } else {
            new Handler(Looper.getMainLooper()).post(new PlayCollectionRunnable(this, context, controller, token));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setExpanded(boolean expanded) {
        // Skips the refresh when the value is unchanged; otherwise every row rebinds because each
        // artwork row reads detailsVisible.
        if (detailsVisible != expanded) {
            detailsVisible = expanded;
            notifyDataSetChanged();
        }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only a String token tag starts playback; views without one ignore the click.
            Object tagToken = view.getTag(R.id.item_tag_token);
            if (tagToken instanceof String) {
                togglePlayback(view.getContext(), (String) tagToken);
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears the referent of the current reference, so later appends skip notifying and player
        // updates return early.
        recyclerRef.clear();
    }

    /**
     * Cached per talrevia key, so the pager and its offset survive rebinds. Items with the same key
     * share the pager built from the first group seen. A missing collector set gives an empty
     * pager, never null.
     */
    private CollectorPager getCollectorPager(int position, FanCollectionItem item) {
        String key = item.getTalreviaKey();
        if (collectedByCache.containsKey(key)) {
            return collectedByCache.get(key);
        }
        String type = item.getTalreviaType();
        long id = item.getTalreviaID();
        // position is the group (item) position, mapped to the page that delivered that item.
        FanItems fanItems = itemGroups.get(itemToGroup.get(position));
        TalreviaCollectors tcol = fanItems.getCollectedBy().getCollectors(type, id);
        if (tcol == null) {
            tcol = TalreviaCollectors.empty();
        }
        List<TalreviaCollector> reviews = tcol.getReviews();
        List<TalreviaCollector> followers = tcol.getThumbs();
        CollectorPager pager = new CollectorPager(changeNotifier, null, reviews, followers, fan.getID());
        collectedByCache.put(key, pager);
        return pager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each view-type id from buildViewTypes maps to one holder; any id not listed, including
        // feed_story_tags, gets a TagsViewHolder.
        if (viewType == R.id.feed_story_talrevia_details) {
            return new CollectionItemHolder(inflater.inflate(R.layout.feed_talrevia_details_view, parent, false));
        } else if (viewType == R.id.feed_story_talrevia_art) {
            return new TalreviaItemHolder(inflater.inflate(R.layout.feed_talrevia_art_view, parent, false));
        } else if (viewType == R.id.feed_story_collected_by_header) {
            return new SupportedByHeaderHolder(inflater.inflate(R.layout.feed_collected_by_header, parent, false));
        } else if (viewType == R.id.feed_story_collected_by_review) {
            return new ReviewHolder(inflater.inflate(R.layout.feed_collected_by_fan_review, parent, false));
        } else if (viewType == R.id.feed_story_collected_by_supporters) {
            return new CollectorsViewHolder(inflater.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false));
        } else if (viewType == R.id.feed_story_collected_by_expander) {
            return new ExpansionHolder(inflater.inflate(R.layout.feed_collected_by_expander, parent, false));
        } else if (viewType == R.id.fan_profile_item_why) {
            return new WhyViewHolder(inflater.inflate(R.layout.fan_profile_item_why, parent, false));
        } else {
            return new TagsViewHolder(inflater.inflate(R.layout.feed_tags_view, parent, false));
        }
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Child counts are not cached: each call rebuilds the view-type list, which also resets
        // the pager's offset.
        return buildViewTypes(groupPosition, items.get(groupPosition)).size();
    }

    @Override
    public int getGroupCount() {
        return itemCount;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void update(Observable o, Object arg) {
        // Player notifications are handled later on the main thread via post; page change events
        // refresh at once on the calling thread.
        if (arg instanceof PlayerEvents.NotificationType) {
            final PlayerEvents.NotificationType notificationType = (PlayerEvents.NotificationType) arg;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPlayerStateChanged(notificationType);
                }
            });
        } else if (arg instanceof CollectorPager.PageChangeEvent) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // Uses the same rebuilt list as getChildCount, so counts and types both follow the pager's
        // current state.
        return buildViewTypes(groupPosition, items.get(groupPosition)).get(childPosition);
    }

    @Override
    public void onBindChildViewHolder(@NonNull RecyclerView.ViewHolder holder, int groupPosition, int childPosition) {
        final FanCollectionItem item = items.get(groupPosition);
        // A null item hides its row and also skips the paging check below.
        if (item == null) {
            holder.itemView.setVisibility(View.GONE);
            return;
        }
        holder.itemView.setVisibility(View.VISIBLE);
        // Fetched before the type switch because the expander, review and supporters rows all read
        // it.
        final CollectorPager pager = getCollectorPager(groupPosition, item);
        int childViewType = getChildViewType(groupPosition, childPosition);
        if (childViewType == R.id.feed_story_talrevia_art) {
            TalreviaItemHolder talreviaItemHolder = (TalreviaItemHolder) holder;
            talreviaItemHolder.bind(item, detailsVisible, itemClickListener);
        } else if (childViewType == R.id.feed_story_talrevia_details) {
            TrackMetadata.FanProfile fanProfileMetadata = new TrackMetadata.FanProfile(fan.getID(), profileTab, item.getToken(), listKey, null);
            CollectionItemHolder collectionItemHolder = (CollectionItemHolder) holder;
            collectionItemHolder.bind(item, fanProfileMetadata, listKey);
        } else if (childViewType == R.id.feed_story_tags) {
            TagsViewHolder tagsViewHolder = (TagsViewHolder) holder;
            tagsViewHolder.bindTags(item.getTags());
        } else if (childViewType == R.id.feed_story_collected_by_expander) {
            ExpansionHolder expansionHolder = (ExpansionHolder) holder;
            // Expanding is recorded on the pager, which was built with changeNotifier; the adapter
            // itself refreshes only when that notifier reports a PageChangeEvent.
            expansionHolder.setExpandListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setExpanded(true);
                }
            });
        } else if (childViewType == R.id.feed_story_collected_by_review) {
            // The raw child position goes to the pager; buildViewTypes set its offset to the first
            // review row's position so the two line up.
            TalreviaCollector collector = pager.getCollector(childPosition);
            ReviewHolder reviewHolder = (ReviewHolder) holder;
            reviewHolder.bind(collector);
        } else if (childViewType == R.id.feed_story_collected_by_supporters) {
            CollectorsViewHolder collectorsViewHolder = (CollectorsViewHolder) holder;
            collectorsViewHolder.bind(pager);
        } else if (childViewType == R.id.fan_profile_item_why) {
            ((WhyViewHolder) holder).bind(item);
        }
        // Paging fires only for the last child of the last group and only while no load is
        // pending. With 10 items and a last item of 5 children, binding group 9 child 4 requests
        // the page after item 9's token; if the promise never gives a value, pendingLoad stays set
        // and no further page is requested.
        if (groupPosition == itemCount - 1 && childPosition == getChildCount(groupPosition) - 1 && pendingLoad == null) {
            // last child of the last item is being bound, load the next page of items
            pendingLoad = itemsLoader.load(item.getToken())
                    .onValue(new Promise.MainThreadValueCallback<FanItems>() {
                        @Override
                        public void acceptOnMain(final FanItems value) {
                            // Cleared before appending so the next last-child bind can request
                            // again; an empty page adds no groups, so that bind asks again with
                            // the same token.
                            pendingLoad = null;
                            appendItems(value);
                        }
                    });
        }
    }


    /**
     * Extends the queue only when the current track came from this fan's profile on the same tab.
     * Empty pages are skipped.
     */
    private void appendToPlayerQueue(FanItems items) {
        if (items.getItems().isEmpty()) {
            return;
        }
        PlayerController controller = PlayerController.getInstance();
        TrackInfo currentTrack = controller.getCurrentTrack();
        // Only fan ID and tab are compared, so any current track from this fan's same tab
        // qualifies, whatever its token.
        if (currentTrack != null &&
                currentTrack.isFanProfile() && currentTrack.getFanProfileMetadata().getFanID() == fan.getID()
                && Objects.equals(profileTab, currentTrack.getFanProfileMetadata()
                        .getFanProfileTab())) {
            controller.appendFanCollection(fan.getID(), profileTab, items.getItems(), tracksByKey, listKey);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void appendItems(final FanItems items) {
        // Kept to choose between a full refresh and a range insert, and to tell the first page
        // from later ones.
        final int originalCount = itemCount;

        itemGroups.add(items);

        final int count = items.getItems().size();
        for (int i = 0; i < count; ++i) {
            // New flat indexes start at the old itemCount and all point at the page just added.
            itemToGroup.put(itemCount + i, itemGroups.size() - 1);
        }

        // Merged before the queue append below, which hands this same map to the player.
        tracksByKey.putAll(items.getTracksAsMap());

        this.items.addAll(items.getItems());

        itemCount = this.items.size();

        if (recyclerRef.get() != null) {
            // The first page replaces an empty list with a full refresh; later pages insert only
            // their new groups, so 10 old items plus 5 new insert groups 10 to 14.
            if (originalCount == 0) {
                notifyDataSetChanged();
            } else {
                notifyGroupRangeInserted(originalCount, itemCount - originalCount);
            }
        }

        // only pages after the first are appended to the player queue
        if (originalCount > 0) {
            appendToPlayerQueue(items);
        }
    }

    private SparseIntArray buildViewTypes(int groupPosition, FanCollectionItem item) {
        SparseIntArray viewTypes = new SparseIntArray(16);

        int viewTypeCount = 0;
        // The why row comes first and only when the item has why text, shifting every later child
        // position by one.
        if (!TextUtils.isEmpty(item.getWhy())) {
            viewTypes.put(viewTypeCount++, R.id.fan_profile_item_why);
        }
        // plus artwork view
        viewTypes.put(viewTypeCount++, R.id.feed_story_talrevia_art);
        // plus item details view
        viewTypes.put(viewTypeCount++, R.id.feed_story_talrevia_details);
        // collection collectedby
        CollectorPager pager = getCollectorPager(groupPosition, item);
        if (pager != null) {
            if (pager.getTotalCount() > 0) {
                // header view
                viewTypes.put(viewTypeCount++, R.id.feed_story_collected_by_header);
                // The offset is the first review row's child position, and getLastIndex is read
                // after it is set. With a why row the header sits at 3 and the offset is 4; if
                // getLastIndex returns 6, reviews fill 4 to 6, an expander follows at 7 if
                // hasMore, then supporters, then tags. If end is below start no review rows are
                // added.
                pager.setOffset(viewTypeCount);
                int start = viewTypeCount;
                int end = pager.getLastIndex();
                for (int idx = start; idx <= end; ++idx) {
                    viewTypes.put(viewTypeCount++, R.id.feed_story_collected_by_review);
                }
                if (pager.hasMore()) {
                    viewTypes.put(viewTypeCount++, R.id.feed_story_collected_by_expander);
                }
                if (!pager.getMoreCollectors().isEmpty()) {
                    viewTypes.put(viewTypeCount++, R.id.feed_story_collected_by_supporters);
                }
            }
        }
        // Tags are always last, so every item has at least three children: artwork, details and
        // tags.
        viewTypes.put(viewTypeCount++, R.id.feed_story_tags);

        return viewTypes;
    }

    /**
     * Returns the flat adapter position of the matching item's first child; a null token gives 0
     * and an unmatched token falls back to item 0. Tokens are compared as strings via toString.
     */
    public int findPositionByToken(String token) {
        if (token == null) {
            return 0;
        }
        int position = 0;
        int count = items.size();
        for (int i = 0; i < count; ++i) {
            if (token.equals(items.get(i).getToken().toString())) {
                position = i;
                break;
            }
        }
        return getFlatPosition(position, 0);
    }

    private void onPlayerStateChanged(PlayerEvents.NotificationType notificationType) {
        // Returns quietly while detached.
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return;
        }
        // The layout manager must be a LinearLayoutManager; another type fails the cast.
        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (lm == null) {
            return;
        }
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();
        // The visible positions are -1 when nothing is laid out, so the loop is skipped.
        if (first > -1 && last > -1 && last >= first) {
            for (int i = first; i <= last; ++i) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(i);
                // Only artwork rows react, and the flag is true only for TRACK_CHANGED.
                if (vh instanceof TalreviaItemHolder) {
                    ((TalreviaItemHolder) vh).updatePlayer(notificationType == PlayerEvents.NotificationType.TRACK_CHANGED);
                }
            }
        }
    }

    /**
     * Supplies the next page given the last loaded item's token; its value is appended on the main
     * thread.
     */
    public interface FanItemsLoader {
        Promise<FanItems> load(String token);
    }
}
