/*
 * Base for activities that carry a referrer string between screens and react to three observable
 * sources: network connectivity, audio cache entry changes and playlist deletions. The referrer is
 * read from the launching intent's referrer_from extra in onCreate. It is then copied into, or
 * stripped from, each intent passed through startActivity. Observers are registered in onResume
 * and removed in onPause, so only a resumed activity reacts. update posts each reaction to the
 * main looper. The snackbar helpers attach to a snackbar_hook view, fall back to root_container,
 * and return silently if neither exists.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.player.cache.AudioCache;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Observable;
import java.util.Observer;

import com.mivevex.fanapp.player.cache.CacheEntryEvents;
import app.collection.CollectionKeys;
import app.navigation.NavigationActivity;
import app.navigation.AppPlatform.NetworkMonitor;
import services.AppServices;

/**
 * Base activity that tracks the referrer and shows download and playlist snackbars.
 */
public abstract class BaseActivity extends NavigationActivity implements Observer {
  public static final BCLog LOG = BCLog.uiLog;

  /**
   * Null when no referrer is tracked. It is set from the launching intent or from
   * startTrackingReferrer, and it is forwarded to child activities.
   */
  public String referrer;

  /**
   * Refreshed in onCreate, in onResume and on each connectivity event. It stays true until the
   * first check.
   */
  public boolean online = true;


  /**
   * Stop tracking a referrer's journey through the app.
   */
  public void stopTrackingReferrer() {
    referrer = null;
    LOG.info("BCActivity.stopTrackingReferrer()");
  }


  public final void trackReferrer() {
    Intent intent = getIntent();

    // A missing intent or missing extra clears any earlier value, so the field always mirrors the
    // current launch intent.
    if (intent == null || intent.getStringExtra("referrer_from") == null) {
      referrer = null;
    } else {
      referrer = intent.getStringExtra("referrer_from");
      LOG.info("BCActivity.trackReferrer() found referrer:", referrer);
    }
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    trackReferrer();

    getWindow().setBackgroundDrawable(null);

    // Read here too so the flag is correct before the first connectivity event arrives.
    online = Platform.getNetwork().isOnline();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Each removal pairs with an add in onResume, so a paused activity never shows snackbars and
    // is not held by the notifiers.
    Platform.getNetwork().removeObserver(this);
    AudioCache.getInstance().getNotifier().deleteObserver(this);
    ModelController.getInstance().getPlaylistsChanged().deleteObserver(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-read on resume because connectivity changes made while paused were not observed.
    online = Platform.getNetwork().isOnline();
    Platform.getNetwork().addObserver(this);
    AudioCache.getInstance().getNotifier().addObserver(this);
    ModelController.getInstance().getPlaylistsChanged().addObserver(this);
  }

  /**
   * Start a sub-activity keeping track of the referring page.
   *
   * @param intent The Intent object that specifies which activity to start.
   * @param options Additional options for how the Activity should be started.
   */
  @Override
  public void startActivity(Intent intent,  Bundle options) {
    // The tracked field wins over an extra already on the intent. With referrer "search" and an
    // intent carrying "home", the child receives "search". With no field and no extra, the key is
    // removed.
    if (referrer != null || intent.hasExtra("referrer_from")) {
      String existingReferrer = (referrer == null) ? intent.getStringExtra("referrer_from") : referrer;
      intent.putExtra("referrer_from", existingReferrer);
    } else {
      intent.removeExtra("referrer_from");
    }
    super.startActivity(intent, options);
  }

  /**
   * Get the current referrer string for this activity.
   * @return the current referrer string.
   */
  public String getTrackedReferrer() {
    return referrer;
  }

  /**
   * Shows a snackbar for a removed or downloaded cache entry.
   */
  public void handleDownloadEvent(final CacheEntryEvents downloadEvent) {
    String key = downloadEvent.getKey();

    switch (downloadEvent.getAction()) {
      // A removal is announced unless the key is a playlist key with no playlist entry left.
      case REMOVED:
        // Skip the notice for playlist keys that no longer have a playlist entry
        if (!CollectionKeys.isPlaylistKey(key) ||
            ModelController.getInstance().hasPlaylistEntry(key)) {
          showDownloadRemovedSnackbar();
        }
        break;
      case DOWNLOADED:
        showDownloadCompleteSnackbar(key);
        break;

      default:
        break;
    }
  }


  @Override
  public void update(Observable observable, Object arg) {
    // java.util.Observable notifies on the caller's thread, so each branch posts its view work to
    // the main looper.
    if (arg instanceof NetworkMonitor.ConnectivityEvent) {
      online = Platform.getNetwork().isOnline();

      // Only a change to offline shows a notice. Coming back online just updates the flag.
      if (!online) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            AppServices.getViewUtils().showOfflineSnackbar(BaseActivity.this);
          }
        });
      }

    } else if (arg instanceof CacheEntryEvents) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          handleDownloadEvent((CacheEntryEvents) arg);
        }
      });

    } else if (arg instanceof ModelController.PlaylistDeletedEvent) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          ModelController.PlaylistDeletedEvent event = (ModelController.PlaylistDeletedEvent) arg;
          // Deletions reported by the server are skipped; only other deletions show a notice.
          if (!event.isFromServer()) {
            String title = ((ModelController.PlaylistDeletedEvent) arg).getTitle();
            showPlaylistDeletedSnackbar(title);
          }
        }
      });
    }
  }

  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    View focused = getCurrentFocus();
    // With no focused view there is no window token to hide from, so nothing happens.
    if (focused != null) {
      imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
  }

  /**
   * Shows a snackbar informing that a download has been completed.
   * @param key The key of the item that has been downloaded
   */
  public void showDownloadCompleteSnackbar(String key) {
    View snackbarHook = findViewById(R.id.snackbar_hook);

    if (snackbarHook == null) {
      snackbarHook = findViewById(R.id.root_container);
      if (snackbarHook == null) {
        return;
      }
    }

    // Empty defaults cover a null key, which then falls through to the generic message.
    String artist = "";
    String title = "";
    boolean isPlaylist = CollectionKeys.isPlaylistKey(key);

    if (isPlaylist) {
      CollectionEntry item = ModelController.getInstance().getPlaylistEntry(key);

      if (item == null) {
        LOG.warn("showDownloadCompleteSnackbar: playlist item not found for key", key);
        return;

      } else {
        title = item.getTitle();
      }
    } else if (key != null) {
      CollectionEntry item = ModelController.getInstance().getCollectionEntryByKey(key);

      if (item == null) {
        LOG.warn("showDownloadCompleteSnackbar: collection item not found for key", key);
        return;
      }

      title = item.getTitle();
      artist = item.getArtist();
    }

    String downloadCompleteMessage;

    // Picks the richest message available. Title and artist give the full text, a title alone
    // gives the title-only text, and otherwise the fallback is used. A playlist never sets an
    // artist, so it always gets the title-only or fallback text.
    if (artist != null && !artist.isEmpty() && title != null && !title.isEmpty()) {
      downloadCompleteMessage = getString(R.string.label_snackbar_download_complete, title, artist);

    } else if (title != null && !title.isEmpty()) {
      downloadCompleteMessage = getString(R.string.label_snackbar_download_complete_title_only, title);

    } else {
      downloadCompleteMessage = getString(R.string.label_snackbar_download_complete_fallback);
    }

    Snackbar snackbar = Snackbar.make(snackbarHook, downloadCompleteMessage, Snackbar.LENGTH_INDEFINITE);
    TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);

    snackBarTextView.setLineSpacing(6.0f, 1.0f);
    snackBarTextView.setTextSize(14.0f);

    // This overrides LENGTH_INDEFINITE, so the snackbar closes after 7 seconds unless its action
    // is used.
    snackbar.setDuration(7000);
    snackbar.setActionTextColor(getResources().getColor(R.color.shared_bc_aqua));
    // The action opens the downloads view of the collection.
    snackbar.setAction("downloads", new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        FanApp.getInstance().openCollectionFans();
      }
    });

    snackbar.show();
  }

  /**
   * Shows a snackbar informing that a download has been deleted.
   */
  @SuppressLint("WrongConstant")
  public void showDownloadRemovedSnackbar() {
    View snackbarHook = findViewById(R.id.snackbar_hook);

    if (snackbarHook == null) {
      snackbarHook = findViewById(R.id.root_container);
      if (snackbarHook == null) {
        return;
      }
    }

    Snackbar snackbar = Snackbar.make(snackbarHook, R.string.label_snackbar_download_removed, Snackbar.LENGTH_SHORT);
    TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);

    snackBarTextView.setTextSize(14.0f);

    // A custom duration in milliseconds rather than a LENGTH constant; the lint suppression on
    // this method relates to that.
    snackbar.setDuration(4000);
    snackbar.show();
  }

  /**
   * Shows a snackbar informing that a playlist has been deleted.
   * @param title playlist title
   */
  public void showPlaylistDeletedSnackbar(String title) {
    View snackbarHook = findViewById(R.id.snackbar_hook);

    if (snackbarHook == null) {
      snackbarHook = findViewById(R.id.root_container);
      if (snackbarHook == null) {
        return;
      }
    }

    Snackbar snackbar = Snackbar.make(
            snackbarHook,
            getString(R.string.label_snackbar_playlist_deleted, title.isEmpty() ? "Playlist" : title),
            Snackbar.LENGTH_SHORT
    );
    TextView snackBarTextView = snackbar.getView().findViewById(R.id.snackbar_text);

    snackBarTextView.setTextSize(14.0f);

    snackbar.setDuration(4000);
    snackbar.show();
  }

  /**
   * Start tracking a new referrer string.
   *
   * @param ref the referring page
   */
  public void startTrackingReferrer(String ref) {
    // The value then propagates through each later startActivity call until stopTrackingReferrer
    // clears it.
    referrer = ref;
    LOG.info("BCActivity.startTrackingReferrer(", referrer, ")");
  }

}
