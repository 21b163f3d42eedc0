/*
 * Shows one radio show's episode list under a player header, fetching data through the
 * RadioController singleton and playing through the PlayerController singleton. Episode pages and
 * show details arrive through the listener callbacks, which are reposted to the main thread, fill
 * the adapter and header, and hide the progress overlay once both have arrived. Observer events
 * for player, network, list and cast changes reach update() only between onResume and onPause. The
 * showId, details, connected and loadingMore fields hold the state that the click listeners,
 * callbacks and playback refresh all read.
 */
package radio;

import app.ui.ActionListener;
import app.dialog.TalreviaAlerts;
import app.player.queue.TrackQueue;
import app.stats.StatText;
import app.util.DeviceUtils;
import services.AppServices;
import app.navigation.AppPlatform.NetworkMonitor;
import com.mivevex.fanapp.model.ContextResume;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.cast.CastMenuFragment;
import com.mivevex.androix.cast.CastController;
import com.mivevex.androix.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.androix.radio.view.RadioPlayerView;
import com.mivevex.androix.shared.EnvironmentLabelLayout;
import com.mivevex.androix.widget.DelayedProgressOverlay;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.PlayerController;
import com.mivevex.fanapp.player.PlayerEvents;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.radio.data.RadioEpisode;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.radio.data.RadioEpisodeList;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Fragment for the radio.
 */
public class RadioFragment extends CastMenuFragment
  implements RadioController.EpisodesListener, RadioController.DetailsListener, ActionListener
{
  /**
   * Show whose details are loaded: set by a row selection, a restored state, or the first episode
   * of a loaded list when still null, and compared against the active track's show in
   * isPlayingThisShow.
   */
  public Long showId;
  /**
   * Details currently shown; play/pause and share do nothing until this is non-null.
   */
  public RadioEpisodeDetails details;
  /**
   * Current network state; every click listener checks it and shows the offline alert instead of
   * acting when false.
   */
  public boolean connected;
  public boolean loadingMore;
  /**
   * Set once an empty page arrives, after which loadMoreListener issues no further page requests.
   */
  public boolean noEpisodes;
  public RadioEpisodeAdapter adapter;
  public RadioPlayerView playerView;
  public RecyclerView recyclerView;
  public AppBarLayout appBar;
  public Toolbar toolbar;
  public DelayedProgressOverlay progressOverlay;

  /**
   * Toggles playback when this show is the active track; otherwise asks to clear the queue and, if
   * confirmed, starts the show at its saved resume position.
   */
  public final View.OnClickListener playPauseListener = new View.OnClickListener() {
    @Override public void onClick(View v)
    {
      if (! connected) {
        AppServices.getViewUtils().showOfflineAlert(v.getContext());
        return;
      }
      if (details == null) return;

      final PlayerController player = PlayerController.getInstance();
      if (isPlayingThisShow()) {
        // Buffering counts as playing here, so a tap during buffering pauses rather than resumes.
        if (player.isPlaying() || player.isBuffering()) {
          player.pause();
        } else {
          player.resume();
        }
      } else {
        TalreviaAlerts.confirmClearUnownedQueue(getContext(), new TalreviaAlerts.QueueClearCallback() {
          @Override public void onResult(boolean confirmed)
          {
            if (confirmed) {
              float position = 0;
              // The resume record is looked up under "w" plus the show id, so for show 42 the key
              // is "w42"; with no record playback starts at 0.
              ContextResume progress = ModelController.getInstance().getContextResumeByKey("w" + details.getShowId());
              if (progress != null) {
                position = progress.getPosition();
              }
              player.playRadioEpisode(details, position);
              setPlayingThisShow(true);
              scrollToCurrentTrack();
            }
          }
        });
      }
    }
  };

  public final View.OnClickListener showTapListener = new View.OnClickListener() {
    @Override public void onClick(View v)
    {
      if (! connected) {
        AppServices.getViewUtils().showOfflineAlert(v.getContext());
        return;
      }
      // Both tags must be set on the row view, as a long and a float, or the unboxing casts throw.
      long showId = (long)v.getTag(R.id.item_tag_show_id);
      float seek = (float)v.getTag(R.id.item_tag_track_timecode);
      PlayerController controller = PlayerController.getInstance();
      TrackInfo info = controller.getCurrentTrack();
      // If the current track is a radio track of the tapped show, this only seeks; otherwise it
      // starts the loaded details at the tapped timecode.
      if (info != null && info.isRadio() &&
        info.getChapterMetadata().getShowID() == showId) {
        controller.seekTo(seek);
      } else {
        controller.playRadioEpisode(details, seek);
      }
    }
  };

  public final View.OnClickListener showSelectListener = new View.OnClickListener() {
    @Override public void onClick(View v)
    {
      if (connected) {
        showId = (long)v.getTag(R.id.radio_show_id);
        // Switches the fragment to the selected show; the result comes back through
        // onDetailsLoaded.
        RadioController.getInstance().loadDetails(showId, RadioFragment.this);
      } else {
        AppServices.getViewUtils().showOfflineAlert(v.getContext());
      }
    }
  };

  public final RadioEpisodeAdapter.LoadMoreListener loadMoreListener = new RadioEpisodeAdapter.LoadMoreListener() {
    @Override public void onLoadMore()
    {
      // A page is requested only when the adapter has rows to supply a paging key, no request is
      // pending, and no empty page has been seen.
      if (adapter != null && !adapter.isEmpty()) {
        if (! loadingMore && ! noEpisodes) {
          // Set before the request so scroll-triggered repeats are ignored until onEpisodesLoaded
          // clears it.
          loadingMore = true;
          RadioController.getInstance().loadMoreEpisodes(adapter.getPagingKey(), RadioFragment.this);
        }
      }
    }
  };

  @Override public View onCreateView(LayoutInflater baseInflater, ViewGroup parent, Bundle savedInstanceState)
  {
    // Inflating through a themed wrapper makes the radio style apply to every view in this layout.
    LayoutInflater inflater = LayoutInflater.from(
      new ContextThemeWrapper(baseInflater.getContext(), R.style.AppTheme_Radio));
    View rootView = inflater.inflate(R.layout.radio_fragment, parent, false);

    appBar = rootView.findViewById(R.id.appbar);
    // Both the app bar and the toolbar get the status bar height as top padding.
    int statusBarHeight = DeviceUtils.getStatusBarHeight(getContext());
    appBar.setPadding(appBar.getPaddingLeft(), statusBarHeight,
                      appBar.getPaddingRight(), appBar.getPaddingBottom());
    toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.setPadding(toolbar.getPaddingLeft(), statusBarHeight,
                       toolbar.getPaddingRight(), toolbar.getPaddingBottom());

    playerView = rootView.findViewById(R.id.player);
    playerView.setOnPlayPauseTap(playPauseListener);

    adapter = new RadioEpisodeAdapter(showTapListener, showSelectListener, loadMoreListener);
    recyclerView = rootView.findViewById(R.id.display);
    recyclerView.setLayoutManager(new MonkeyLinearLayoutManager(baseInflater.getContext(), LinearLayoutManager.VERTICAL, false));
    recyclerView.setAdapter(adapter);

    progressOverlay = rootView.findViewById(R.id.progress);
    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)progressOverlay.getLayoutParams();
    // Keeps the overlay below the top bar instead of covering it.
    lp.topMargin = DeviceUtils.getTopBarHeight(baseInflater.getContext());
    progressOverlay.setLayoutParams(lp);

    // Sets the starting network state; later changes arrive through update() once onResume
    // registers the observers.
    setConnected(Platform.getNetwork().isOnline());
    RadioController.getInstance().prepare();

    return rootView;
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.radio_menu, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.action_share && details != null) {
      URL url = RadioController.getInstance().getShareUrl(details.getShowId());
      AppServices.getViewUtils().shareViaChooser(getContext(), url.toString(), url.toString(), "share_bcweekly");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onRestoreState(Bundle savedState)
  {
    super.onRestoreState(savedState);
    // If we're recreated by activity restore,
    // initiate fetch after restoring the UI
    if (savedState != null) {
      // A missing key reads as -1 and skips the reload. Details are fetched only when the saved id
      // differs from showId: with showId null and 42 saved, Objects.equals is false, so show 42
      // loads.
      long savedId = savedState.getLong("show_id", -1);
      if (savedId != -1 && !Objects.equals(showId, savedId)) {
        showId = savedId;
        RadioController.getInstance().loadDetails(showId, RadioFragment.this);
      } else {
        if (isPlayingThisShow()) {
          scrollToCurrentTrack();
        }
      }
    }
  }

  @Override public void onViewReady(EnvironmentLabelLayout environmentLabel, View cdbgButton)
  {
    if (getView() == null) return;
    // Resets the list to its top and expands the app bar.
    recyclerView.scrollToPosition(0);
    appBar.setExpanded(true, true);
  }

  @Override public void onEpisodesLoaded(RadioEpisodeList list, final Throwable error)
  {
    // Listener callbacks can arrive off the main thread, so all view and field work is posted to
    // the main looper. A null getContext() means the fragment is no longer attached, and the result is
    // dropped.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run()
      {
        if (getContext() == null) return;
        // An IOException is treated as going offline; any other error shows a toast. loadingMore
        // is cleared in both cases, so a later scroll can retry the page.
        if (error != null) {
          loadingMore = false;
          if (error instanceof IOException) {
            setConnected(false);
          } else {
            Toast.makeText(getContext(), R.string.radio_load_error, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if (list != null && list.getEpisodes() != null) {
          if (list.getEpisodes().isEmpty()) {
            noEpisodes = true;
            loadingMore = false;
            return;
          }
          List<RadioEpisode> episodes = list.getEpisodes();
          // When no show is chosen yet, the first episode's show becomes current and its details
          // are fetched.
          if (showId == null) {
            showId = episodes.get(0).getShowId();
            RadioController.getInstance().loadDetails(showId, RadioFragment.this);
          }
          // A pending page is appended; a non-paging result fills the adapter only when it is
          // empty, so existing rows are not replaced.
          if (loadingMore) {
            adapter.appendEpisodes(episodes);
          } else if (adapter.isEmpty()) {
            adapter.setEpisodes(episodes);
          }
        }
        loadingMore = false;
        // The overlay hides only when details exist too; onDetailsLoaded checks the reverse, so
        // whichever callback arrives second hides it.
        if (details != null) {
          progressOverlay.hide();
        }
      }
    });
  }

  @Override public void onDetailsLoaded(final RadioEpisodeDetails loadedShow, final Throwable error)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run()
      {
        if (getContext() == null) return;
        if (error != null) {
          if (error instanceof IOException) {
            setConnected(false);
          } else {
            Toast.makeText(getContext(), R.string.radio_load_error, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if (loadedShow != null) {
          showDetails(loadedShow);
        }
        // Mirrors onEpisodesLoaded: the overlay hides only once episodes are also present.
        if (! adapter.isEmpty()) {
          progressOverlay.hide();
        }
      }
    });
  }

  @Override public void update(Observable observable, Object arg)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override public void run()
      {
        // Dispatches on the event type; other types are ignored.
        if (arg instanceof PlayerEvents.NotificationType) {
          updatePlaybackState();
        } else if (arg instanceof NetworkMonitor.ConnectivityEvent) {
          setConnected(Platform.getNetwork().isOnline());
        } else if (arg instanceof RadioController.ListChanged) {
          // A changed list is fed through onEpisodesLoaded only when no page is pending and this
          // show is not playing. It then posts a second time, and sync runs in every case.
          if (!loadingMore && !isPlayingThisShow()) {
            RadioEpisodeList loadedList = RadioController.getInstance().getEpisodeList();
            if (loadedList != null && loadedList.getEpisodes() != null && !loadedList.getEpisodes().isEmpty()) {
              onEpisodesLoaded(loadedList, null);
            }
          }
          RadioController.getInstance().sync();
        } else if (arg instanceof CastController.CastState) {
          RadioFragment.super.update(observable, arg);
        }
      }
    });
  }

  @Override public void onPause()
  {
    RadioController.getInstance().getObservable().deleteObserver(this);
    Platform.getNetwork().getObservable().deleteObserver(this);
    PlayerEvents.getInstance().getObservable().deleteObserver(this);

    super.onPause();
  }

  @Override public void onResume()
  {
    super.onResume();

    // These registrations are undone in onPause. The two methods must stay paired, or this fragment
    // keeps receiving events while paused.
    RadioController.getInstance().getObservable().addObserver(this);
    Platform.getNetwork().getObservable().addObserver(this);
    PlayerEvents.getInstance().getObservable().addObserver(this);

    // Reapplies the connection state to the header on every resume.
    playerView.setConnected(connected);

    // The toolbar, options menu and referrer tracking are set only while the view exists.
    if (getView() != null) {
      getBaseActivity().setSupportActionBar(toolbar);
      setHasOptionsMenu(true);
      getBaseActivity().startTrackingReferrer(StatText.getBcWeeklyText());
    }
  }

  @Override public void onStart()
  {
    super.onStart();

    RadioController controller = RadioController.getInstance();

    RadioEpisodeList loadedList = controller.getEpisodeList();
    boolean haveEpisodes = loadedList != null && loadedList.getEpisodes() != null && !loadedList.getEpisodes().isEmpty();
    boolean haveDetails = details != null;

    // The overlay starts visible and is hidden right away only when cached details and a cached
    // non-empty list are both available.
    progressOverlay.show();

    if (haveDetails) {
      showDetails(details);
    }

    if (haveEpisodes && adapter.isEmpty()) {
      List<RadioEpisode> episodes = loadedList.getEpisodes();
      adapter.setEpisodes(episodes);
    }

    if (haveDetails && haveEpisodes) {
      progressOverlay.hide();
    }

    // A fresh load and sync always run, even when cached data was shown.
    controller.loadEpisodes(this);
    controller.sync();
  }

  public final void showDetails(RadioEpisodeDetails newDetails)
  {
    // Does nothing without a view, so details arriving after the view is destroyed are not stored.
    if (getView() == null) return;

    details = newDetails;
    playerView.setCurrentShow(details);
    adapter.setDetails(details);
    appBar.setExpanded(true);
    recyclerView.scrollToPosition(0);

    // The header is pinned or unpinned to match playback, and the list scrolls to the playing
    // chapter when this show is active.
    boolean nowPlayingThisShow = isPlayingThisShow();
    setPlayingThisShow(nowPlayingThisShow);
    if (nowPlayingThisShow) {
      scrollToCurrentTrack();
    }
  }

  public final boolean isPlayingThisShow()
  {
    // Uses the active track's radio metadata; any non-radio or absent track means false.
    TrackInfo current = PlayerController.getInstance().getActiveTrack();
    if (current != null && current.isRadio()) {
      Long currentShowId = current.getRadioMetadata().getShowID();
      return Objects.equals(showId, currentShowId);
    }
    return false;
  }

  public final void setConnected(boolean newConnected)
  {
    connected = newConnected;
    // playerView is null until onCreateView has run, yet setConnected can be called before that.
    if (playerView != null)
      playerView.setConnected(connected);
  }

  public final void updatePlaybackState()
  {
    PlayerController controller = PlayerController.getInstance();
    // With nothing active, the highlight is cleared and the header refreshed.
    boolean wasPlayingAnything = controller.isActive();

    if (! wasPlayingAnything) {
      adapter.clear();
      playerView.refresh();
      return;
    }

    boolean nowPlayingThisShow = isPlayingThisShow();
    if (nowPlayingThisShow) {
      adapter.setPlaying(true);
      TrackQueue queue = controller.getQueue();
      // The queue's chapter index selects the highlighted row; a missing queue or index clears the
      // highlight instead.
      Integer currentTrackOrNull = queue == null ? null : queue.getChapterIndex();
      if (currentTrackOrNull == null) {
        adapter.clear();
      } else {
        adapter.setCurrentTrack(currentTrackOrNull);
      }
    } else {
      adapter.clear();
      adapter.setPlaying(false);
    }
    playerView.refresh();
  }

  /**
   * Highlights the playing chapter and scrolls its row to the top of the list.
   */
  public final void scrollToCurrentTrack()
  {
    View rootView = getView();
    if (rootView == null) return;
    // Delay, then scroll.
    rootView.post(new Runnable() {
      @Override public void run()
      {
        if (recyclerView == null) return;

        if (PlayerController.getInstance().getCurrentTrack() == null) {
          adapter.clear();
          return;
        }

        TrackQueue queue = PlayerController.getInstance().getQueue();
        if (queue == null) return;
        final Integer currentTrackOrNull = queue.getChapterIndex();
        if (currentTrackOrNull == null) return;

        adapter.setCurrentTrack(currentTrackOrNull);
        LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
        if (manager != null) {
          // The chapter index is mapped to an adapter position, and offset 0 aligns that row with
          // the list's top edge.
          int position = adapter.positionOf(currentTrackOrNull);
          manager.scrollToPositionWithOffset(position, 0);
        }
      }
    });
  }

  public final void setPlayingThisShow(boolean nowPlayingThisShow)
  {
    if (getView() == null) return;

    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)playerView.getLayoutParams();
    if (nowPlayingThisShow) {
      // Scroll flags 0 keep the player header fixed in the app bar while this show plays;
      // SCROLL_FLAG_SCROLL lets it scroll away otherwise.
      params.setScrollFlags(0);
      adapter.setPlaying(true);
    } else {
      params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
      adapter.setPlaying(false);
    }
    // The layout params are set again so the changed flags take effect.
    playerView.setLayoutParams(params);
    playerView.refresh();
  }
}
