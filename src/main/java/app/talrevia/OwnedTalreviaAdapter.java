/*
 * Drives the scrolling page for a collection item the user owns. The page has art, player,
 * download controls, track list, lyrics, about, credits, collectors, tags, band bio, follow and
 * legal rows. bind() takes the item, then rebuildItems() turns it into an ordered list of row view
 * types and remembers where the player, download and first track rows fall. Later events come from
 * the player, the audio cache, connectivity, collector paging and the tag, collector and band-info
 * callbacks. Each is moved onto the main thread, where it updates the item or the adapter's fields
 * and then rebuilds the rows or refreshes only the affected ones. bind() must run before anything
 * that reads collectionItem.
 */
package app.talrevia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.band.FollowManager;
import com.mivevex.fanapp.player.cache.CacheEntryEvents;
import com.mivevex.fanapp.player.cache.CacheEvent;
import services.AppServices;
import app.dialog.TalreviaAlerts;
import app.fan.collect.CollectorPager;
import app.fan.collect.TalreviaRepository;
import com.mivevex.fanapp.model.ContextResume;
import app.talrevia.viewholder.AboutViewHolder;
import app.talrevia.viewholder.ActionButtonsHolder;
import app.talrevia.viewholder.BandPreviewViewHolder;
import app.talrevia.viewholder.BlankViewHolder;
import app.talrevia.viewholder.CreditsViewHolder;
import app.talrevia.viewholder.DetailsViewHolder;
import app.talrevia.viewholder.EmptyHolder;
import app.talrevia.viewholder.EmptyTalreviaHolder;
import app.talrevia.viewholder.ExpandableHolder;
import app.talrevia.viewholder.FollowViewHolder;
import app.talrevia.viewholder.OwnedTalreviaHolder;
import app.talrevia.viewholder.PlaceholderTalreviaHolder;
import app.talrevia.viewholder.PlayerHolder;
import app.talrevia.viewholder.PreorderNoteHolder;
import app.talrevia.viewholder.ReviewHolder;
import app.talrevia.viewholder.SupportersViewHolder;
import app.fan.profile.TagsViewHolder;
import app.talrevia.viewholder.TalreviaArtHolder;
import app.talrevia.viewholder.TrackHolder;
import app.talrevia.viewholder.TrackLyricsViewHolder;
import app.util.RateLimiter;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the owned talrevia page. Each row's view type is an R.id value, and rowTypes maps
 * each position to its type. The adapter observes player events, the audio cache notifier, network
 * changes and its own talreviaObservable, which carries collector page changes.
 */
public class OwnedTalreviaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Observer, TrackHolder.TrackActionListener, TalreviaRepository.CollectorsCallback, TalreviaRepository.TagsCallback, FollowManager.FollowListener {
    private static final BCLog LOG = BCLog.uiLog;

    /**
     * Set by bind(); most methods read it without a null check, so they rely on bind() having run
     * first.
     */
    private CollectionItem collectionItem;
    private DiscoverSpec discoverSpec;
    /**
     * Cache entry for the whole talrevia, shown by the download controls row; null when the entry
     * is absent, removed or reset.
     */
    private CacheItem trackCache;

    /**
     * Listeners are held weakly so the adapter does not keep their owners alive; get() can return
     * null once an owner is collected.
     */
    private WeakReference<View.OnClickListener> clickListener;
    private WeakReference<View.OnClickListener> secondClickListener;
    private WeakReference<View.OnClickListener> thirdClickListener;
    private WeakReference<View.OnLongClickListener> longClickListener;
    private TrackMetadata trackMetadata;

    /**
     * One R.id view type per adapter position, rebuilt in full by rebuildItems() and replaced as a
     * whole list.
     */
    private List<Integer> rowTypes = new ArrayList<>();
    private WeakReference<TalreviaFragment.TrackActionListener> trackListenerRef;
    private WeakReference<TalreviaFragment.ArtClickListener> playerListenerRef;
    private final NamedObservable talreviaObservable;
    private CacheItem.CacheItemType cacheType;
    private long talreviaId;

    /**
     * Track to start from on the next play and the resume position to start at; both come from a
     * saved ContextResume or the bind() argument and are cleared after one play request.
     */
    private Long preferredTrackId;
    private Float cachedVolume;

    private boolean speedControlEnabled;
    /**
     * Positions of the player, first track and download rows; -1 means the current row list has no
     * such row.
     */
    private int playerRow = -1;
    private int firstTrackRow = -1;
    private Integer downloadRow = -1;
    /**
     * Lyrics expanded state per track ID, filled by onLyricsToggled and reset on each bind(); a
     * missing entry counts as collapsed.
     */
    private Map<Long, Boolean> trackFlags;
    private BandInfo bandInfo;
    private List<Tag> tags;
    private CollectorPager collectors = null;
    /**
     * cacheVisible feeds the download controls row, while lastCacheVisible holds the
     * track-cache-indicator setting last read in onResume() and feeds the track rows.
     */
    boolean cacheVisible;
    private boolean lastCacheVisible = false;

    /**
     * Limits how often download progress is written to tracks; see updateTrackCacheState.
     */
    private final RateLimiter cacheLru = new RateLimiter(100L);

    /**
     * Shared by the player and art rows, so a tap on either plays, pauses or asks for login
     * through playOrDownload().
     */
    private final View.OnClickListener clickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playOrDownload(v.getContext());
        }
    };
    /**
     * Set to 0 by every rebuild, because the art row is always first; null until the first
     * rebuild.
     */
    private Integer headerIndex;

    public OwnedTalreviaAdapter(TrackMetadata metadata) {
        cacheVisible = false;
        trackMetadata = metadata;

        // The adapter observes its own observable, which is handed to each CollectorPager so page
        // changes come back through update().
        talreviaObservable = new NamedObservable("talrevia recycler adapter");
        talreviaObservable.addObserver(this);
        registerObservers();
    }

    private void unregisterObservers() {
        PlayerEvents.getInstance().getObservable().deleteObserver(this);
        AudioCache.getInstance().getNotifier().deleteObserver(this);
        AppServices.getConnectivity().networkObservable.deleteObserver(this);
    }

    /**
     * Only the download controls row uses this flag, so only that row is refreshed.
     */
    public void setCacheVisible(boolean visible) {
        cacheVisible = visible;
        notifyDataChangedLater();
    }

    /**
     * Must be called before the download controls row is bound, because binding dereferences these
     * reference fields directly.
     */
    public void setListeners(View.OnClickListener playlistListener, View.OnClickListener moreListener,
                      View.OnClickListener trackListener, View.OnLongClickListener longClick,
                      TalreviaFragment.TrackActionListener listener, TalreviaFragment.ArtClickListener playerListener) {
        clickListener = new WeakReference<>(playlistListener);
        secondClickListener = new WeakReference<>(moreListener);
        thirdClickListener = new WeakReference<>(trackListener);
        longClickListener = new WeakReference<>(longClick);
        trackListenerRef = new WeakReference<>(listener);
        playerListenerRef = new WeakReference<>(playerListener);
    }

    /**
     * Update the cache state of a single track in the collection item.
     *
     * @param trackId  track to update
     * @param newState the new state
     * @param throttle whether to rate-limit this update
     * @return true if the track was found (and updated)
     */
    private boolean updateTrackCacheState(long trackId, float newState, boolean throttle) {
        // Throttled updates return false, so handleDownloadEvent skips the row refresh for that
        // progress event as well.
        if (throttle && cacheLru.isThrottled()) {
            return false;
        }
        // Returns false when the ID is not in this item, for example an event for another
        // collection's track.
        CollectionTrack track = collectionItem.getTrackByID(trackId);
        if (track != null) {
            track.setCacheState(newState);
            return true;
        }
        return false;
    }

    /**
     * Resets per-item state, starts the collector and tag fetches and the follow listener, and
     * builds the rows at once; async results rebuild the rows again when they arrive.
     */
    public void bind(Context context, CollectionItem item, DiscoverSpec spec, Long trackId, boolean playNow) {
        collectionItem = item;
        discoverSpec = spec;
        // A fresh map per bind, so lyrics left expanded for an earlier item do not carry over.
        trackFlags = new HashMap<>(item.getTracks().size());

        cacheType = CacheItem.CacheItemType.fromString(collectionItem.getTalreviaType());
        talreviaId = collectionItem.getTalreviaID();
        trackCache = AudioCache.getInstance().getEntry(cacheType, talreviaId);

        // Speed control is on when the user enabled podcast player controls or the band's genre is
        // spoken word; it decides whether playback uses the player's current rate.
        speedControlEnabled = AppServices.getSettings().isShowPodcastPlayerControls() || Genre.isSpokenWord(item.getBandInfo().getGenreID());

        // A saved resume point wins over the trackId argument. For example, a saved track 42 at
        // position 90 starts playback at track 42 from 90, whatever trackId was passed.
        ContextResume position = ModelController.getInstance().getContextResumeByKey(item.getCollectionID());
        if (position != null) {
            preferredTrackId = position.getTrackId();
            cachedVolume = (float) position.getPosition();
        } else {
            preferredTrackId = trackId;
            cachedVolume = null;
        }

        TalreviaRepository.getInstance().fetchCollectors(item.getCollectionID(), this);
        TalreviaRepository.getInstance().fetchTags(item.getCollectionID(), item.getBandID(), this);
        FollowManager.getInstance().addListener(item.getBandID(), this);

        rebuildItems();
        // The isCurrentlyPlaying check keeps a rebind with playNow from calling playPause on an
        // item that is already playing.
        if (playNow && !isCurrentlyPlaying()) {
            playOrDownload(context);
        }
    }

    /**
     * Posts a refresh of the download controls row to the main thread.
     */
    private void notifyDataChangedLater() {
        // The row index is read when the runnable runs, not when it is posted, so a rebuild in
        // between is respected; the null and negative checks skip items with no download row.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Integer downloadRow = OwnedTalreviaAdapter.this.downloadRow;
                if (downloadRow != null && downloadRow >= 0) {
                    notifyItemChanged(downloadRow);
                }
            }
        });
    }

    /**
     * Rebuild the list of row view types for the current collection item.
     */
    private void rebuildItems() {
        // Builds into a local list and assigns it at the end, so getItemCount and getItemViewType
        // never see a half-built list.
        List<Integer> rows = new ArrayList<>();
        playerRow = -1;
        downloadRow = -1;
        firstTrackRow = -1;
        rows.add(R.id.talrevia_art_holder);
        headerIndex = 0;

        // A track counts as streamable only with a non-empty audio URL and a positive duration;
        // one such track enables the player and download rows.
        boolean hasStreaming = false;
        for (CollectionTrack track : collectionItem.getTracks()) {
            if (!TextUtils.isEmpty(track.getAudioURL()) && track.getDuration() > 0) {
                hasStreaming = true;
            }
        }

        // The preorder note goes right under the art when nothing can stream, and after the track
        // list when something can. For example, an album with 3 streamable tracks, not a preorder,
        // gets art 0, player 1, download 2, separator 3 and tracks 4 to 6.
        if (!hasStreaming) {
            if (collectionItem.isPreorder()) {
                rows.add(R.id.talrevia_preorder_note_holder);
            }
        } else {
            playerRow = rows.size();
            rows.add(R.id.talrevia_player_holder);
        }

        if (hasStreaming) {
            downloadRow = rows.size();
            rows.add(R.id.talrevia_download_controls_holder);
        }
        rows.add(R.id.talrevia_separator_holder);

        // A single-track item shows a lyrics row instead of a track list, and only when it has
        // lyrics; an item with no tracks gets neither, and firstTrackRow stays -1.
        if (collectionItem.isTrack() && collectionItem.getTracks().size() == 1) {
            if (!TextUtils.isEmpty(collectionItem.getTracks().get(0).getLyrics())) {
                rows.add(R.id.talrevia_track_lyrics_holder);
            }
        } else if (collectionItem.getTracks().size() > 1) {
            firstTrackRow = rows.size();
            // One row per track, in track order, so onBindViewHolder maps position minus
            // firstTrackRow to the track index.
            for (int i = 0; i < collectionItem.getTracks().size(); i++) {
                rows.add(R.id.talrevia_track_holder);
            }
        }

        if (hasStreaming && collectionItem.isPreorder()) {
            rows.add(R.id.talrevia_preorder_note_holder);
        }

        if (!TextUtils.isEmpty(collectionItem.getAbout())) {
            rows.add(R.id.talrevia_about_holder);
        }
        rows.add(R.id.talrevia_credits_holder);

        // Collector rows appear only once onCollectorsLoaded has created a pager with at least one
        // collector. The pager's offset is set to the first review row so it can map positions to
        // reviews.
        if (collectors != null && collectors.getTotalCount() > 0) {
            rows.add(R.id.talrevia_collected_by_header);
            collectors.setOffset(rows.size());
            for (int i = 0, count = collectors.getVisibleCount(); i < count; i++) {
                rows.add(R.id.talrevia_collected_by_review);
            }
            if (collectors.hasMore()) {
                rows.add(R.id.talrevia_collected_by_expander);
            }
            if (!collectors.getMoreCollectors().isEmpty()) {
                rows.add(R.id.talrevia_collected_by_supporters);
            }
        }

        if (tags != null && !tags.isEmpty()) {
            rows.add(R.id.talrevia_tags_holder);
        }
        rows.add(R.id.talrevia_double_line_separator_holder);

        if (bandInfo != null) {
            rows.add(R.id.talrevia_band_bio_holder);
        }

        // The follow row depends on the DiscoverSpec passed to bind(), which may be null.
        if (discoverSpec != null && discoverSpec.isFollowable()) {
            rows.add(R.id.talrevia_discover_follow_holder);
        }

        // The fan controls row is left out for the user's own band, and needs a page URL or a gift
        // sender to show.
        boolean ownItem = AppServices.getSubscriptions().isCurrentBand(collectionItem.getBandID());
        if (!ownItem && (collectionItem.getPageURL() != null || collectionItem.getGiftSenderName() != null)) {
            rows.add(R.id.talrevia_fan_controls_holder);
        }

        rows.add(R.id.talrevia_legal_holder);
        rowTypes = rows;

        // Every row type may have changed, so the whole data set is refreshed rather than single
        // ranges.
        notifyDataSetChanged();
    }

    /**
     * Handles add or change and remove events for cache entries; keys are compared with the item's
     * collection ID.
     */
    public void onDownloadStateChanged(CacheEntryEvents event) {
        if (!event.getKey().equals(collectionItem.getCollectionID())) {
            // Ignore events generated for other items
            return;
        }

        // A removed entry clears trackCache; any other action looks the entry up again so the
        // download row shows its current state.
        if (event.getAction() == CacheEntryEvents.Action.REMOVED) {
            trackCache = null;
        } else {
            trackCache = AudioCache.getInstance().getEntryByKey(collectionItem.getCollectionID());
        }
        notifyDataChangedLater();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case R.id.talrevia_player_holder: {
                PlayerHolder playerHolder = ((PlayerHolder) holder);
                TrackInfo trackInfo = getCurrentTrackInfo();
                playerHolder.bindPlayer(isCurrentlyPlaying(), trackInfo, speedControlEnabled, clickHandler);
                break;
            }

            case R.id.talrevia_track_holder: {
                TrackHolder trackHolder = ((TrackHolder) holder);
                // firstTrackRow is set whenever track rows exist. For example, position 5 with
                // firstTrackRow 4 binds track index 1.
                CollectionTrack track = collectionItem.getTracks().get(position - firstTrackRow);
                TrackInfo current = PlayerController.getInstance().getCurrentTrack();
                // A track row is highlighted only when this item is playing and the player's
                // current track has the same ID.
                boolean trackIsCurrent = isCurrentlyPlaying() && current != null && current.getTrackID() == track.getID();

                Boolean flag = trackFlags.get(track.getID());
                boolean lyricsExpanded = flag != null && flag;

                // Cache state -1 marks a failed download; otherwise it is a fraction scaled to a
                // percentage, so 0.42 becomes 42 and 1 becomes 100.
                boolean failed = track.getCacheState() == -1;
                final int percentage = (int) (track.getCacheState() * 100);

                trackHolder.bind(track, trackIsCurrent, lyricsExpanded, this);
                trackHolder.updateCacheProgress(lastCacheVisible, failed, percentage);
                break;
            }

            case R.id.talrevia_art_holder: {
                TalreviaArtHolder art = ((TalreviaArtHolder) holder);
                art.bind(collectionItem, clickHandler);
                break;
            }

            case R.id.talrevia_track_lyrics_holder: {
                TrackLyricsViewHolder lyricsHolder = ((TrackLyricsViewHolder) holder);
                lyricsHolder.bindLyrics(collectionItem.getTracks().get(0));
                break;
            }

            case R.id.talrevia_tags_holder: {
                TagsViewHolder tagsHolder = ((TagsViewHolder) holder);
                tagsHolder.bindTags(tags, "discover_limited_talrevia_tag_tap");
                break;
            }

            case R.id.talrevia_download_controls_holder: {
                ActionButtonsHolder controls = ((ActionButtonsHolder) holder);
                controls.setDownloadState(cacheType, trackCache, cacheVisible);
                controls.setQueueState(TalreviaAlerts.queueActionFor(PlayerController.getInstance()));
                // Any listener whose owner has been collected is passed as null.
                controls.bindClickListeners(clickListener.get(), secondClickListener.get(), thirdClickListener.get(),
                        longClickListener.get());
                break;
            }

            case R.id.talrevia_band_bio_holder: {
                BandPreviewViewHolder bandHolder = ((BandPreviewViewHolder) holder);
                bandHolder.bind(bandInfo, collectionItem.getTalreviaType(), collectionItem.getTalreviaID(), true);
                break;
            }

            // Every row type without its own case above is bound through DetailsViewHolder. The
            // position is passed along with the item, spec and collector pager.
            default: {
                DetailsViewHolder detailsHolder = ((DetailsViewHolder) holder);
                detailsHolder.bindCollectionItem(collectionItem, discoverSpec, collectors, position);
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type maps to one layout and holder class. The R.id value chosen in
        // rebuildItems() must have a matching case here, or the row falls through to the
        // separator.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case R.id.talrevia_player_holder:
                return new PlayerHolder(inflater.inflate(R.layout.owned_talrevia_player, parent, false));

            case R.id.talrevia_art_holder:
                return new TalreviaArtHolder(inflater.inflate(R.layout.talrevia_art_view, parent, false));

            case R.id.talrevia_track_holder:
                return new TrackHolder(inflater.inflate(R.layout.talrevia_tracklist_item_view, parent, false));

            case R.id.talrevia_track_lyrics_holder:
                return new TrackLyricsViewHolder(inflater.inflate(R.layout.owned_talrevia_track_lyrics, parent, false));

            case R.id.talrevia_download_controls_holder:
                return new ActionButtonsHolder(inflater.inflate(R.layout.talrevia_download_controls_view, parent, false));

            case R.id.talrevia_about_holder:
                return new AboutViewHolder(inflater.inflate(R.layout.owned_talrevia_about, parent, false));

            case R.id.talrevia_credits_holder:
                return new CreditsViewHolder(inflater.inflate(R.layout.owned_talrevia_credits, parent, false));

            case R.id.talrevia_fan_controls_holder:
                return new OwnedTalreviaHolder(inflater.inflate(R.layout.talrevia_fan_controls_view, parent, false));

            case R.id.talrevia_double_line_separator_holder:
                return new PlaceholderTalreviaHolder(inflater.inflate(R.layout.talrevia_double_line_separator, parent, false));

            case R.id.talrevia_legal_holder:
                return new EmptyTalreviaHolder(inflater.inflate(R.layout.legal_holder, parent, false));

            case R.id.talrevia_band_bio_holder:
                return new BandPreviewViewHolder(inflater.inflate(R.layout.talrevia_bio_view, parent, false));

            case R.id.talrevia_collected_by_header:
                return new BlankViewHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_header, parent, false));

            case R.id.talrevia_collected_by_review:
                return new ReviewHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_fan_review, parent, false));

            case R.id.talrevia_collected_by_expander:
                return new ExpandableHolder(inflater.inflate(R.layout.talrevia_collected_by_expander, parent, false));

            case R.id.talrevia_preorder_note_holder:
                return new PreorderNoteHolder(inflater.inflate(R.layout.talrevia_preorder_note, parent, false));

            case R.id.talrevia_tags_holder:
                return new TagsViewHolder(inflater.inflate(R.layout.owned_talrevia_tags_view, parent, false));

            case R.id.talrevia_collected_by_supporters:
                return new SupportersViewHolder(inflater.inflate(R.layout.owned_talrevia_collected_by_supporters_recycler, parent, false));

            case R.id.talrevia_discover_follow_holder:
                return new FollowViewHolder(inflater.inflate(R.layout.unowned_talrevia_discover_follow, parent, false));

            // The plain separator row and any type without its own case get an EmptyHolder with
            // the separator layout.
            default:
                return new EmptyHolder(inflater.inflate(R.layout.talrevia_separator, parent, false));
        }
    }

    /**
     * Callback when the lyrics for the given track are expanded or collapsed.
     *
     * @param trackId  the ID of the changed track
     * @param expanded true if the track lyrics are expanded, false otherwise
     */
    @Override
    public void onLyricsToggled(long trackId, boolean expanded) {
        // Only stored, not followed by a refresh; the holder that sent the toggle is assumed to
        // update itself, and the value is read on the next bind of that row.
        trackFlags.put(trackId, expanded);
    }

    /**
     * Callback when a track is chosen for playback.
     *
     * @param context activity context used to show an alert prompt
     * @param trackId ID of the associated track
     */
    @Override
    public void onDownloadRequested(final Context context, long trackId) {
        // Unknown track IDs are ignored, and so is a request made offline for a track that is not
        // cached.
        final CollectionTrack track = collectionItem.getTrackByID(trackId);
        if (track == null) {
            return;
        }
        boolean isDownloadable = Platform.getNetwork().isOnline() || track.isCached();
        if (!isDownloadable) {
            return;
        }

        // Playback starts at position 0 of the chosen track, and only if the user agrees to clear
        // the queue.
        TalreviaAlerts.confirmClearOwnedQueue(context, new TalreviaAlerts.QueueClearCallback() {
            public void onResult(boolean clear) {
                PlayerController controller = PlayerController.getInstance();
                if (clear) {
                    controller.playCollectionItem(collectionItem.getCollectionID(),
                            track.getID(), 0, getPlaybackSpeed(), trackMetadata);
                }
            }
        });
        // The resume point is dropped as soon as a specific track is requested, even before the
        // dialog is answered, so a later play does not jump back to it.
        preferredTrackId = null;
        cachedVolume = null;
    }

    @Override
    public void onMoreRequested(CollectionTrack track) {
        // Forwarded only while the fragment's listener is still reachable.
        if (trackListenerRef.get() != null) {
            trackListenerRef.get().onTrackSelected(track);
        }
    }

    @Override
    public void onTagsLoaded(final List<Tag> tags, Throwable error) {
        // Errors are only logged. Results are applied on the main thread, because rebuildItems()
        // changes adapter data and must not run on a background thread.
        if (error != null) {
            LOG.error("OwnedTalreviaAdapter - error loading tags for " + collectionItem.getCollectionID() + ": " + error.getLocalizedMessage());
        } else if (tags != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    OwnedTalreviaAdapter.this.tags = tags;
                    rebuildItems();
                }
            });
        }
    }

    /**
     * Inject ourselves as an observer of interesting objects.
     */
    private void registerObservers() {
        // Registered in the constructor and again in onResume(), and removed in destroy().
        PlayerEvents.getInstance().getObservable().addObserver(this);
        AudioCache.getInstance().getNotifier().addObserver(this);
        AppServices.getConnectivity().networkObservable.addObserver(this);
    }

    /**
     * Handle streaming events by updating the cached flag & notifying about bound view item.
     *
     * @param event event to handle
     */
    private void handleDownloadEvent(CacheEvent event) {
        // Events are ignored until an item with tracks is bound, and when they carry no track ID
        // list.
        if (this.collectionItem != null && !this.collectionItem.getTracks().isEmpty() && event.getTrackIds() != null) {
            boolean itemUpdated = true;
            switch (event.getType()) {
                case ERROR:
                    itemUpdated = updateTrackCacheState(event.getTrackId(), -1, false);
                    break;
                case CACHED:
                    itemUpdated = updateTrackCacheState(event.getTrackId(), 1f, false);
                    break;
                case PROGRESS:
                    // Progress is bytes done over bytes total, giving the fraction used as the
                    // cache state; for example 300 of 1200 bytes gives 0.25, shown as 25.
                    float progressPercent = (float) event.getBytesDone() / event.getBytesTotal();
                    itemUpdated = updateTrackCacheState(event.getTrackId(), progressPercent, true);
                    break;
                // A purge resets every listed track to 0; itemUpdated stays true, so the track
                // rows always refresh afterwards.
                case PURGED:
                    if (event.getTrackIds() != null) {
                        for (Long trackId : event.getTrackIds()) {
                            updateTrackCacheState(trackId, 0, false);
                        }
                    }
                    break;
                default:
                    itemUpdated = false;
                    break;
            }

            // All track rows are refreshed as one range, because the event does not say which row
            // holds the track.
            if (itemUpdated && firstTrackRow >= 0) {
                notifyItemRangeChanged(firstTrackRow, collectionItem.getTracks().size());
            }
        }
    }

    /**
     * Drops the cache entry, so the download controls show no cache until a new entry event
     * arrives.
     */
    public void onCacheReset() {
        trackCache = null;
        notifyDataChangedLater();
    }

    public Integer getHeaderIndex() {
        return headerIndex;
    }

    /**
     * Get the current track info, pulled from the preferred track ID or the first streamable track in the collection item.
     *
     * @return TrackInfo for current track, or null
     */
    private TrackInfo getCurrentTrackInfo() {
        Integer index;
        // A pending preferred track decides which track the player row shows; otherwise it shows
        // the first streamable one.
        if (preferredTrackId != null) {
            index = collectionItem.getIndexForTrackID(preferredTrackId);
        } else {
            index = collectionItem.firstStreamableTrackIndex();
        }

        // Returns null when neither lookup finds an index, so the player row is bound with no
        // track.
        if (index == null || collectionItem.getTracks().get(index) == null) {
            return null;
        }

        CollectionTrack track = collectionItem.getTracks().get(index);
        return track.toTrackInfo(collectionItem.getShareURL());
    }

    public long getTalreviaId() {
        return talreviaId;
    }

    public CacheItem getTrackCache() {
        return trackCache;
    }

    /**
     * Each successful load replaces the pager and rebuilds the rows on the main thread; on error
     * the earlier rows stay as they were.
     */
    @Override
    public void onCollectorsLoaded(final TalreviaCollectors result, Throwable error) {
        if (error != null) {
            LOG.error("OwnedTalreviaAdapter - error requesting talrevia collectors for " + collectionItem.getCollectionID() + ": " + error.getLocalizedMessage());
        } else if (result != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    // A new pager is created per load and bound to talreviaObservable, so its page
                    // changes reach update() and rebuild the rows.
                    collectors = new CollectorPager(talreviaObservable, null, result.getReviews(), result.getThumbs(), 0L);
                    rebuildItems();
                }
            });
        }
    }

    @Override
    public void onBandInfoLoaded(final BandInfo info, Throwable error) {
        if (error != null) {
            LOG.error("OwnedTalreviaAdapter - error requesting band info for " + collectionItem.getBandID() + ": " + error.getLocalizedMessage());
        } else if (info != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    bandInfo = info;
                    rebuildItems();
                }
            });
        }
    }

    public CacheItem.CacheItemType getCacheType() {
        return cacheType;
    }

    private float getPlaybackSpeed() {
        // Defaults to normal speed; the player's current rate is used only when speed control is
        // on for this item.
        float playbackSpeed = 1f;
        if (speedControlEnabled) {
            PlayerController playerController = PlayerController.getInstance();
            playbackSpeed = playerController.getPlaybackRateValue();
        }
        return playbackSpeed;
    }

    /**
     * Check whether this collection item has any cached tracks.
     *
     * @return true if any track is cached, false otherwise
     */
    private boolean hasCachedTracks() {
        // Safe to call before bind(); it returns false while no item is set.
        if (collectionItem == null) {
            return false;
        }

        for (CollectionTrack track : collectionItem.getTracks()) {
            if (track.isCached()) {
                return true;
            }
        }
        return false;
    }

    public boolean isCacheStopped() {
        // True only while a cache entry exists and is in the STOPPED state.
        return trackCache != null && trackCache.getState() == CacheItem.State.STOPPED;
    }

    public boolean isDownloadable() {
        return collectionItem != null && collectionItem.isDownloadable();
    }

    @Override
    public void update(Observable observable, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (data instanceof PlayerEvents.NotificationType) {
                    refreshPositions();
                } else if (data instanceof CacheEvent) {
                    handleDownloadEvent((CacheEvent) data);
                } else if (data instanceof CacheEntryEvents) {
                    onDownloadStateChanged((CacheEntryEvents) data);
                } else if (data instanceof CollectorPager.PageChangeEvent) {
                    rebuildItems();
                }
            }
        });
    }

    /**
     * Requires a bound item, since collectionItem is read without a null check.
     */
    public boolean isCurrentlyPlaying() {
        TrackInfo info = PlayerController.getInstance().getCurrentTrack();

        // Radio and playlist playback never counts as playing this item. A track compares track ID
        // to talrevia ID, and an album compares album ID.
        if (info == null || info.isRadio() || info.isPlaylist()) {
            return false;
        } else if (collectionItem.isTrack()) {
            return (info.getTrackID() == collectionItem.getTalreviaID());
        } else if (collectionItem.isAlbum()) {
            // The album ID is a boxed value that may be null, so it is checked first and then
            // unboxed for the numeric compare.
            return (info.getAlbumID() != null && info.getAlbumID() == collectionItem.getTalreviaID());
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return rowTypes.size();
    }

    /**
     * Removes the three global observers added by registerObservers.
     */
    public void destroy() {
        unregisterObservers();
    }

    public void onResume() {
        registerObservers();

        // The track cache indicator setting is read on every resume and stored only when it
        // changed. Track rows are refreshed in both cases, so they pick up state that changed
        // while paused.
        boolean isOffline = AppServices.getSettings().isTrackCacheIndicators();
        if (isOffline != lastCacheVisible) {
            lastCacheVisible = isOffline;
            if (firstTrackRow >= 0 && collectionItem != null) {
                notifyItemRangeChanged(firstTrackRow, collectionItem.getTracks().size());
            }
        } else if (firstTrackRow >= 0 && collectionItem != null) {
            notifyItemRangeChanged(firstTrackRow, collectionItem.getTracks().size());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions outside rowTypes throw, so RecyclerView must only ask for positions below
        // getItemCount().
        return rowTypes.get(position);
    }

    /**
     * Handle a play click.
     * Toggles playback if this item is currently playing, otherwise starts playback when it can be played,
     * and shows the login prompt when it cannot.
     */
    private void playOrDownload(Context context) {
        // Play, pause or login, chosen in that order: this item is already playing, or it can play
        // from cache or network, or neither holds.
        final PlayerController player = PlayerController.getInstance();
        if (isCurrentlyPlaying()) {
            // Currently playing; toggle play/pause
            player.playPause();
        } else if (collectionItem != null && (hasCachedTracks() || Platform.getNetwork().isOnline())) {
            // Start playing the talrevia
            final float position = cachedVolume == null ? 0 : cachedVolume;
            final float rate = getPlaybackSpeed();
            // Values are copied before the fields are cleared, because the dialog callback may run
            // after the clear below.
            final Long trackId = preferredTrackId;
            TalreviaAlerts.confirmClearOwnedQueue(context, new TalreviaAlerts.QueueClearCallback() {
                public void onResult(boolean clear) {
                    if (clear) {
                        player.playCollectionItem(collectionItem.getCollectionID(),
                                trackId, position, rate, trackMetadata);
                        // The art transition is requested only when playback actually starts and
                        // the listener is still reachable.
                        if (playerListenerRef.get() != null) {
                            playerListenerRef.get().showArtTransition();
                        }
                    }
                }
            });
            // Cleared when the prompt is shown, not when it is answered, so the resume point is
            // used for one play attempt whatever the user chooses.
            preferredTrackId = null;
            cachedVolume = null;
        } else {
            AppServices.getLoginController().requireLogin(null, null);
        }
    }

    /**
     * Callback to handle player state changes, by notifying about changes to the player and currently playing track.
     */
    private void refreshPositions() {
        // Refreshes only the rows whose look depends on player state: the player, each track row's
        // current-track highlight, and the download controls' queue state.
        if (playerRow >= 0) {
            notifyItemChanged(playerRow);
        }
        if (firstTrackRow >= 0 && !collectionItem.getTracks().isEmpty()) {
            notifyItemRangeChanged(firstTrackRow, collectionItem.getTracks().size());
        }
        if (downloadRow >= 0) {
            notifyItemChanged(downloadRow);
        }
    }
}
