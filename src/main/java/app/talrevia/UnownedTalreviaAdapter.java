/*
 * Builds the list of rows for the detail screen of an unowned talrevia and binds each row to its
 * view holder. setTalrevia must be called first. It resets cached data, starts the collector, tag
 * and lyrics fetches, and registers a follow listener. Each result callback moves to the main
 * looper, stores its data and calls refreshRows, which rebuilds rowTypes and notifies the whole
 * data set. Player events and collector page changes arrive through update and either rebind the
 * player and track rows or rebuild all rows. Play requests from the art, player and track rows go
 * through a queue-clear confirmation before playUnownedTalrevia is called.
 */
package app.talrevia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.fanapp.band.data.BandInfo;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.player.data.TrackMetadata;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import app.dialog.TalreviaAlerts;
import app.fan.collect.CollectorPager;
import app.fan.collect.TalreviaRepository;
import app.talrevia.viewholder.ActionsViewHolder;
import app.talrevia.viewholder.AboutViewHolder;
import app.talrevia.viewholder.ArtViewHolder;
import app.talrevia.viewholder.BandPreviewViewHolder;
import app.talrevia.viewholder.BlankViewHolder;
import app.talrevia.viewholder.CreditsViewHolder;
import app.talrevia.viewholder.DetailsViewHolder;
import app.talrevia.viewholder.EmptyTalreviaHolder;
import app.talrevia.viewholder.ExpandableHolder;
import app.talrevia.viewholder.FollowViewHolder;
import app.talrevia.viewholder.MerchImagesViewHolder;
import app.talrevia.viewholder.PlayerViewHolder;
import app.talrevia.viewholder.ReviewHolder;
import app.talrevia.viewholder.SupportersViewHolder;
import app.fan.profile.TagsViewHolder;
import app.talrevia.viewholder.TrackLyricsViewHolder;
import app.talrevia.viewholder.UnownedTrackViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import services.AppServices;
import app.band.FollowManager;
import util.StringUtils;

/**
 * Adapter for the detail screen of a talrevia the fan does not own. Rows are rebuilt by refreshRows
 * as tags, lyrics, collectors and band info load.
 */
public class UnownedTalreviaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements Observer, TalreviaRepository.CollectorsCallback, TalreviaRepository.TagsCallback, TalreviaRepository.LyricsCallback,
               FollowManager.FollowListener, UnownedTrackViewHolder.TrackActionListener {

  private static final BCLog log = BCLog.uiLog;

  /**
   * Null until setTalrevia runs; binding, the result callbacks and refreshRows all dereference it,
   * so setTalrevia must come before any of them.
   */
  private UnownedTalreviaDetails talrevia;
  private DiscoverSpec discoverSpec;
  private BandInfo bandInfo;
  private List<Tag> tags;
  private String referrer;
  /**
   * Stays null until collectors load; refreshRows adds collector rows only when this is non-null
   * and its total count is above zero.
   */
  private CollectorPager collectors = null;
  /**
   * The adapter observes this observable itself, and each CollectorPager receives it, so
   * CollectorPager.PageChangeEvent arguments handed to update lead to a row rebuild.
   */
  private final NamedObservable logger = new NamedObservable("UnownedTalreviaAdapter");
  private TrackMetadata trackMetadata;
  /**
   * Holds one view type per row; getItemCount and getItemViewType read it, and refreshRows
   * replaces the whole list rather than editing it.
   */
  private List<Integer> rowTypes = new ArrayList<>();
  /**
   * Created in setTalrevia, so lyric toggles and track-row binding depend on setTalrevia having
   * run; a track that was never toggled has no entry and binds as unchecked.
   */
  private Map<Long, Boolean> trackChecked; // track ids with check status (lyrics visible/invisible)
  /**
   * A value of -1 means no player row. refreshRows sets it to the index where the player row is
   * added, and onPlayerUpdated uses it to rebind only that row.
   */
  private int playerRow = -1;
  /**
   * A value of -1 means no track list has been laid out. Otherwise it is the row of track index 0,
   * and the track rows follow it in order.
   */
  private int firstTrackRow = -1;
  /**
   * Gates track-row taps and the play action, and is passed to the package row when it binds.
   */
  private boolean playable = true;

  /**
   * Subscribes to its own observable and to player events immediately, so player updates flow
   * until onDetach is called.
   */
  public UnownedTalreviaAdapter(TrackMetadata trackMetadata, boolean isPlayable) {
    logger.addObserver(this);
    this.trackMetadata = trackMetadata;
    playable = isPlayable;
    registerObserver();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // View types are the resource ids pushed by refreshRows. Any type without a case here, such as
    // the legal row, gets an EmptyTalreviaHolder.
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    switch (viewType) {
      case R.id.talrevia_art_holder:
        return new ArtViewHolder(inflater.inflate(R.layout.unowned_talrevia_art, parent, false));
      case R.id.talrevia_about_holder:
        return new AboutViewHolder(inflater.inflate(R.layout.unowned_talrevia_about, parent, false));
      case R.id.talrevia_actions_holder:
        return new ActionsViewHolder(inflater.inflate(R.layout.unowned_talrevia_actions, parent, false));
      case R.id.talrevia_credits_holder:
        return new CreditsViewHolder(inflater.inflate(R.layout.unowned_talrevia_credits, parent, false));
      case R.id.talrevia_packages_holder:
        return new MerchImagesViewHolder(inflater.inflate(R.layout.unowned_talrevia_packages, parent, false));
      case R.id.talrevia_player_holder:
        return new PlayerViewHolder(inflater.inflate(R.layout.unowned_talrevia_player, parent, false));
      case R.id.talrevia_track_lyrics_holder:
        return new TrackLyricsViewHolder(inflater.inflate(R.layout.unowned_talrevia_track_lyrics, parent, false));
      case R.id.talrevia_track_holder:
        return new UnownedTrackViewHolder(inflater.inflate(R.layout.unowned_talrevia_tracklist_item_view, parent, false));
      case R.id.talrevia_band_bio_holder:
        return new BandPreviewViewHolder(inflater.inflate(R.layout.talrevia_bio_view, parent, false));
      case R.id.talrevia_tags_holder:
        return new TagsViewHolder(inflater.inflate(R.layout.unowned_talrevia_tags_view, parent, false));
      case R.id.talrevia_discover_follow_holder:
        return new FollowViewHolder(inflater.inflate(R.layout.unowned_talrevia_discover_follow, parent, false));
      case R.id.talrevia_collected_by_header:
        return new BlankViewHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_header, parent, false));
      case R.id.talrevia_collected_by_review:
        return new ReviewHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_fan_review, parent, false));
      case R.id.talrevia_collected_by_expander:
        return new ExpandableHolder(inflater.inflate(R.layout.talrevia_collected_by_expander, parent, false));
      case R.id.talrevia_collected_by_supporters:
        return new SupportersViewHolder(inflater.inflate(R.layout.unowned_talrevia_collected_by_supporters_recycler, parent, false));
      default:
        return new EmptyTalreviaHolder(inflater.inflate(R.layout.legal_holder, parent, false));
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // In a Java switch the default label catches only unlisted types, wherever it sits. Rows
    // without their own case, such as about, credits and collector rows, are bound through
    // DetailsViewHolder.bindUnowned with their adapter position.
    switch (holder.getItemViewType()) {
      case R.id.talrevia_art_holder: {
        ArtViewHolder artViewHolder = (ArtViewHolder) holder;
        artViewHolder.bind(talrevia, playClickListener);
        break;
      }
      default:
        DetailsViewHolder detailsHolder = (DetailsViewHolder) holder;
        detailsHolder.bindUnowned(talrevia, discoverSpec, collectors, position);
        break;
      case R.id.talrevia_actions_holder: {
        ActionsViewHolder actionsHolder = (ActionsViewHolder) holder;
        boolean hasStreamingTracks = (talrevia.numStreamableTracks() > 0);
        actionsHolder.bind(talrevia, discoverSpec, hasStreamingTracks);
        break;
      }
      case R.id.talrevia_packages_holder: {
        MerchImagesViewHolder merchViewHolder = (MerchImagesViewHolder) holder;
        merchViewHolder.bind(talrevia, playable);
        break;
      }
      case R.id.talrevia_player_holder: {
        PlayerViewHolder playerViewHolder = (PlayerViewHolder) holder;
        TrackInfo featuredTrack = getFeaturedTrackInfo();
        playerViewHolder.bind(isPlayingThisTalrevia(), featuredTrack, playClickListener);
        break;
      }
      case R.id.talrevia_track_holder: {
        UnownedTrackViewHolder trackViewHolder = (UnownedTrackViewHolder) holder;
        // Track rows are consecutive, starting at firstTrackRow. For example, with firstTrackRow
        // 4, position 5 binds track index 1.
        UnownedTalreviaTrack track = talrevia.getTracks().get(position - firstTrackRow);
        TrackInfo playerTrack = PlayerController.getInstance().getCurrentTrack();
        // A row shows as playing only when the player is on this talrevia and on this same track
        // ID.
        boolean isPlaying = (isPlayingThisTalrevia() && (playerTrack != null) && (playerTrack.getTrackID() == track.getID()));
        // The lookup is null for tracks that were never toggled; the null check turns that into
        // false instead of an unboxing failure.
        Boolean lyricsChecked = trackChecked.get(track.getID());
        trackViewHolder.bind(track, talrevia, isPlaying, lyricsChecked != null && lyricsChecked, this);
        break;
      }
      case R.id.talrevia_track_lyrics_holder: {
        TrackLyricsViewHolder trackLyricsViewHolder = (TrackLyricsViewHolder) holder;
        // A lyrics row is only added when the talrevia is a track with exactly one track entry, so
        // index 0 is that track.
        UnownedTalreviaTrack track = talrevia.getTracks().get(0);
        trackLyricsViewHolder.bind(track);
        break;
      }
      case R.id.talrevia_band_bio_holder: {
        BandPreviewViewHolder bioPreviewHolder = (BandPreviewViewHolder) holder;
        bioPreviewHolder.bind(bandInfo, talrevia.getType(), talrevia.getId(), false);
        break;
      }
      case R.id.talrevia_tags_holder: {
        TagsViewHolder tagsHolder = (TagsViewHolder) holder;
        tagsHolder.bindTags(tags, "discover_limited_talrevia_tag_tap");
        break;
      }
    }
  }

  /**
   * Called when the lyrics in a UnownedTrackViewHolder is collapsed or expanded.
   * @param trackID ID of respective talrevia track.
   * @param isVisible Whether the associated lyric is visible now.
   */
  @Override
  public void onLyricsVisibilityChanged(long trackID, boolean isVisible) {
    // Add this track-lyricsCheck owner to track map.
    trackChecked.put(trackID, isVisible);
  }

  /**
   * Starts playback of the clicked track.
   * @param context Context to initiate UI interactions
   * @param trackID Track ID.
   */
  @Override
  public void onRowClicked(final Context context, final long trackID) {
    // When the screen is not playable, taps on track rows do nothing.
    if (!playable) {
      return;
    }

    // An ID not found in this talrevia is ignored without any prompt.
    UnownedTalreviaTrack track = talrevia.getTrackByID(trackID);
    if (track == null) {
      return;
    }

    // Playback starts only after the user answers the queue-clear confirmation; a false answer
    // leaves the current queue untouched.
    TalreviaAlerts.confirmClearUnownedQueue(context, new TalreviaAlerts.QueueClearCallback() {
      @Override
      public void onResult(boolean canClearQueue) {
        if (!canClearQueue) {
          return;
        }

        PlayerController controller = PlayerController.getInstance();
        // If band info has not loaded yet, playback starts without a bio image.
        ImageId bandBioImageID = (bandInfo == null) ? null : bandInfo.getBioImageID();
        // Starts at the clicked track, whereas onPlayClicked starts from the featured track id.
        controller.playUnownedTalrevia(talrevia, track.getID(), bandBioImageID, trackMetadata, referrer);
      }
    });

  }

  @Override
  public void onTagsLoaded(final List<Tag> tags, Throwable error) {
    // Errors are only logged, so the rows stay as they were; a null list with no error is also
    // ignored.
    if (error != null) {
      log.error("UnownedTalreviaAdapter - error loading tags for " + talrevia.getTalreviaKey() + ": " + error.getLocalizedMessage());
      return;
    }

    if (tags != null) {
      // Posting to the main looper keeps the field write and the adapter notifications on the UI
      // thread, whichever thread delivered the result.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          UnownedTalreviaAdapter.this.tags = tags;
          refreshRows();
        }
      });
    }
  }

  private void registerObserver() {
    PlayerEvents playerEvents = PlayerEvents.getInstance();
    playerEvents.getObservable().addObserver(this);
  }

  /**
   * Returns TrackInfo for the talrevia's featured track (or first streamable one if there is no featured track).
   * @return TrackInfo object.
   */
  private TrackInfo getFeaturedTrackInfo() {
    // Uses the index of the featured track id when one is set, and otherwise the first streamable
    // index. Either lookup may yield null, and then the player row is bound with a null track.
    Integer featuredTrackIndex = talrevia.getFeaturedTrackId() != null ? talrevia.getIndexForTrackID(talrevia.getFeaturedTrackId()) : talrevia.firstStreamableTrackIndex();
    if (featuredTrackIndex != null && talrevia.getTracks().get(featuredTrackIndex) != null) {
      UnownedTalreviaTrack featuredTrack = talrevia.getTracks().get(featuredTrackIndex);
      return featuredTrack.toTrackInfo(talrevia.getBandcampUrl());
    }

    return null;
  }

  /**
   * Like the other result callbacks, errors are logged and skip any change, and a null map is
   * ignored.
   */
  @Override
  public void onLyricsLoaded(final Map<String, String> lyrics, Throwable error) {
    if (error != null) {
      log.error("UnownedTalreviaAdapter - error requesting talrevia lyrics for " + talrevia.getTalreviaKey() + ": " + error.getLocalizedMessage());
      return;
    }

    if (lyrics != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // Lyrics must be merged into the track objects before refreshRows, because the
          // single-track lyrics row is added only when track 0 already has lyrics.
          applyLyrics(lyrics);
          refreshRows();
        }
      });
    }
  }

  public boolean isPlayingThisTalrevia() {
    TrackInfo currentTrackInfo = PlayerController.getInstance().getCurrentTrack();
    // Radio playback never counts as this talrevia, even when the IDs match.
    if (currentTrackInfo == null || currentTrackInfo.isRadio()) {
      return false;
    }

    // A single track is matched by comparing the player's track ID with the talrevia id, and an
    // album by comparing the player's album ID. Any other talrevia type never counts as playing.
    if (talrevia.isTrack()) {
      return currentTrackInfo.getTrackID() == talrevia.getId();
    }

    if (talrevia.isAlbum()) {
      // The album ID can be null on the player's track, so it is checked before the comparison.
      return currentTrackInfo.getAlbumID() != null && currentTrackInfo.getAlbumID() == talrevia.getId();
    }

    return false;
  }

  /**
   * Stops listening for player events.
   */
  public void onDetach() {
    // Removes only the player-event subscription; the follow listener and the adapter's own
    // observable subscription remain.
    unregisterObserver();
  }

  @Override
  public int getItemCount() {
    return rowTypes.size();
  }

  public void setPlayable(boolean playable) {
    // Registers for player events again, so calling this after onDetach resumes player updates.
    registerObserver();

    this.playable = playable;
    // Rebinds only the track rows so they pick up the new flag; if no track list has been laid
    // out, nothing is notified.
    if ((firstTrackRow >= 0) && (talrevia != null) && (talrevia.getTracks() != null)) {
      notifyItemRangeChanged(firstTrackRow, talrevia.getTracks().size());
    }
  }

  @Override
  public int getItemViewType(int position) {
    return rowTypes.get(position);
  }

  /**
   * Shared by the art row and the player row.
   */
  private final View.OnClickListener playClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      onPlayClicked(view.getContext());
    }
  };

  private void onPlayClicked(final Context context) {
    final PlayerController player = PlayerController.getInstance();
    // There are three outcomes. If this talrevia is already playing, play/pause toggles with no
    // prompt. If it is loaded and playable, the user confirms and playback starts from the
    // featured track id. Otherwise the login controller is asked to require login.
    if (isPlayingThisTalrevia()) {
      player.playPause();
    } else if ((talrevia != null) && playable) {
      TalreviaAlerts.confirmClearUnownedQueue(context, new TalreviaAlerts.QueueClearCallback() {
        @Override
        public void onResult(boolean canClearQueue) {
          if (canClearQueue) {
            ImageId bandBioImageID = (bandInfo == null) ? null : bandInfo.getBioImageID();
            player.playUnownedTalrevia(talrevia, talrevia.getFeaturedTrackId(), bandBioImageID, trackMetadata, referrer);
          }
        }
      });
    } else {
      AppServices.getLoginController().requireLogin(null, null);
    }
  }

  @Override
  public void update(Observable observable, final Object arg) {
    // Every observer callback is posted to the main looper. Player notifications refresh the play
    // state only, while collector page changes rebuild all rows, since the pager's visible count
    // and expander decide how many collector rows exist.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (arg instanceof PlayerEvents.NotificationType) {
          onPlayerUpdated();
        } else if (arg instanceof CollectorPager.PageChangeEvent) {
          refreshRows();
        }
      }
    });
  }

  private void onPlayerUpdated() {
    // Rebinds the player row so its play or pause state follows the player.
    if (playerRow >= 0) {
      notifyItemChanged(playerRow);
    }

    // Rebinds every track row so the playing highlight moves; nothing happens while firstTrackRow
    // is still -1.
    if ((firstTrackRow >= 0) && !talrevia.getTracks().isEmpty()) {
      notifyItemRangeChanged(firstTrackRow, talrevia.getTracks().size());
    }
  }


  private void unregisterObserver() {
    PlayerEvents playerEvents = PlayerEvents.getInstance();
    playerEvents.getObservable().deleteObserver(this);
  }

  @Override
  public void onCollectorsLoaded(final TalreviaCollectors talreviaCollectors, Throwable error) {
    if (error != null) {
      log.error("UnownedTalreviaAdapter - error requesting talrevia collectors for " + talrevia.getTalreviaKey() + ": " + error.getLocalizedMessage());
      return;
    }

    if (talreviaCollectors != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // A new pager is seeded with the reviews and thumbs from the result, replacing any
          // earlier one, and receives the observable the adapter watches.
          collectors = new CollectorPager(logger, null, talreviaCollectors.getReviews(), talreviaCollectors.getThumbs(), 0L);
          refreshRows();
        }
      });
    }
  }

  @Override
  public void onBandInfoLoaded(final BandInfo info, Throwable error) {
    if (error != null) {
      log.error("UnownedTalreviaAdapter - error requesting band info for " + talrevia.getBand().getID() + ": " + error.getLocalizedMessage());
      return;
    }

    if (info != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          // This is the only place bandInfo is set; it adds the bio row and supplies the bio image
          // on playback.
          bandInfo = info;
          refreshRows();
        }
      });
    }
  }

  /**
   * Unlike setPlayable, this rebinds every row and leaves the player-event subscription alone.
   */
  public void setPlayableFlag(boolean playable) {
    this.playable = playable;
    notifyDataSetChanged();
  }

  public void setTalrevia(UnownedTalreviaDetails talreviaDetails, DiscoverSpec discoverSpec, String referrer) {
    // The comparison is by reference. Passing the same details and spec objects again does nothing
    // and keeps the loaded collectors, tags and band info. A new object, even with equal content,
    // clears them and fetches again.
    if ((talrevia != talreviaDetails) || (this.discoverSpec != discoverSpec)) {
      this.talrevia = talreviaDetails;
      this.discoverSpec = discoverSpec;
      this.collectors = null;
      this.tags = null;
      this.bandInfo = null;

      // The referrer is updated only when the talrevia or spec changes, and it is passed along
      // with every playback request.
      this.referrer = referrer;

      // Simple map used to check whether a album track's lyrics container is visible or not.
      this.trackChecked = new HashMap<>(this.talrevia.getTracks().size());

      TalreviaRepository talreviaRepository = TalreviaRepository.getInstance();
      // Each fetch reports back through the matching callback on this adapter, and each result
      // rebuilds the rows on its own.
      talreviaRepository.fetchCollectors(this.talrevia.getTalreviaKey(), this);
      talreviaRepository.fetchTags(this.talrevia.getTalreviaKey(), this.talrevia.getBand().getID(), this);
      talreviaRepository.fetchLyrics(this.talrevia.getTalreviaKey(), this);

      // Registers this adapter for follow updates of the band, keyed by its band id.
      FollowManager.getInstance().addListener(talreviaDetails.getBand().getID(), this);

      // Rows are built at once from the details alone; fetched data adds more rows later.
      refreshRows();
    }
  }

  /**
   * The lyrics map is keyed by track ID as a decimal string. Missing or empty entries leave a
   * track's existing lyrics unchanged.
   */
  private void applyLyrics(Map<String, String> lyrics) {
    List<UnownedTalreviaTrack> allTracks = this.talrevia.getTracks();
    for (int i=0; i<allTracks.size(); i++) {
      UnownedTalreviaTrack track = allTracks.get(i);
      String lyric = lyrics.get(String.valueOf(track.getID()));
      if (!StringUtils.isEmpty(lyric)) {
        track.setLyrics(lyric);
      }
    }
  }

  private void refreshRows() {
    // Rebuilds the row order from scratch: art, optional packages, actions, optional player, then
    // lyrics or the track list, optional about, credits, collector rows, tags, band bio, follow
    // and legal. For example, a three-track album with package art and streamable tracks gives art
    // 0, packages 1, actions 2, player 3 and tracks 4 to 6.
    List<Integer>currentRowTypeList = new ArrayList<>();

    currentRowTypeList.add(R.id.talrevia_art_holder);

    // Has merch?
    if (!talrevia.getPackageArt().isEmpty()) {
      currentRowTypeList.add(R.id.talrevia_packages_holder);
    }

    // Some options always available
    currentRowTypeList.add(R.id.talrevia_actions_holder);
    if (talrevia.numStreamableTracks() > 0) {
      // The row index is recorded before the add, so it is the player row's own position.
      playerRow = currentRowTypeList.size();
      currentRowTypeList.add(R.id.talrevia_player_holder);
    }

    // Show lyrics for singleton tracks or display tracklist for albums
    boolean singleTrack = talrevia.isTrack() && (talrevia.getTracks().size() == 1);
    // A single track gets one lyrics row, and only if it has lyrics, instead of a track list. A
    // talrevia with one track that is not of track type, or one with no tracks, gets neither.
    if (singleTrack) {
      if (!StringUtils.isEmpty(talrevia.getTracks().get(0).getLyrics())) {
        currentRowTypeList.add(R.id.talrevia_track_lyrics_holder);
      }
    } else if (talrevia.getTracks().size() > 1) {
      // Every track gets one row, starting at this index.
      firstTrackRow = currentRowTypeList.size();
      for (int i=0; i<talrevia.getTracks().size(); i++) {
        currentRowTypeList.add(R.id.talrevia_track_holder);
      }
    }

    // Copy for about
    if (!StringUtils.isEmpty(talrevia.getAbout())) {
      currentRowTypeList.add(R.id.talrevia_about_holder);
    }

    // Liner notes
    currentRowTypeList.add(R.id.talrevia_credits_holder);

    // Collector features - disable for tracks that don't have them
    if ((collectors != null) && (collectors.getTotalCount() > 0)) {
      currentRowTypeList.add(R.id.talrevia_collected_by_header);
      // The pager receives the index of the first review row, which comes right after the header.
      collectors.setOffset(currentRowTypeList.size());
      int nCollectors = collectors.getVisibleCount();
      for (int i=0; i<nCollectors; i++) {
        currentRowTypeList.add(R.id.talrevia_collected_by_review);
      }

      // An expander row is added only when the pager reports more entries.
      if (collectors.hasMore()) {
        currentRowTypeList.add(R.id.talrevia_collected_by_expander);
      }

      // A single supporters row is added when the pager has extra collectors beyond the reviews.
      if (!collectors.getMoreCollectors().isEmpty()) {
        currentRowTypeList.add(R.id.talrevia_collected_by_supporters);
      }
    }

    // Tags
    if ((tags != null) && !tags.isEmpty()) {
      currentRowTypeList.add(R.id.talrevia_tags_holder);
    }

    // Band features
    if (bandInfo != null) {
      currentRowTypeList.add(R.id.talrevia_band_bio_holder);
    }
    // The follow row depends only on the discover spec, so it is absent when no spec was given.
    if (discoverSpec != null && discoverSpec.isFollowable()) {
      currentRowTypeList.add(R.id.talrevia_discover_follow_holder);
    }

    // Legal disclaimers
    currentRowTypeList.add(R.id.talrevia_legal_holder);

    // Swapping in a new list and calling notifyDataSetChanged rebinds every row, with no per-item
    // change animations.
    rowTypes = currentRowTypeList;
    notifyDataSetChanged();
  }

}
