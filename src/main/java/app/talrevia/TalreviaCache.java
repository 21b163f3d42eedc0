/*
 * Keeps parsed TalreviaInfo objects in memory so repeated fetches for the same type and id skip
 * the API call. On a hit, fetch hands back an already-resolved promise. On a miss it maps the
 * API's JSON into a TalreviaInfo, stores it, and queues image precaching. Both maps are read and
 * written only while holding the accessTimes lock. Each store triggers a background sweep that
 * drops entries older than 30 minutes, and an account change empties the whole cache.
 */
package app.talrevia;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.talrevia.model.TalreviaInfo;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.AsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

import app.account.AccountChangeEvent;
import app.auth.LoginController;
import app.api.ApiClient;
import services.AppServices;
import app.util.DeviceUtils;

/**
 * Cache of resolved TalreviaInfo objects, keyed by talrevia type and id.
 */
public class TalreviaCache implements Observer {
  /**
   * Both maps share one key, the type string followed by the id, and both are guarded by
   * synchronizing on accessTimes. talreviaInfos has no lock of its own, so any new access to it
   * must also hold that lock.
   */
  public final HashMap<String, Long> accessTimes = new HashMap<>();
  public final HashMap<String, TalreviaInfo> talreviaInfos = new HashMap<>();

  public TalreviaCache() {
    // Listen for account changes so the cache can be cleared.
    LoginController.loginObservable.addObserver(this);
  }

  public void clearCache() {
    synchronized (accessTimes) {
      talreviaInfos.clear();
      accessTimes.clear();
    }
  }

  /**
   * Returns at once and does the sweep on the thread-pool executor. Entries are removed from both
   * maps together, so the two key sets stay identical.
   */
  public void evictStale() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      public Void doInBackground(Void... voids) {
        synchronized (accessTimes) {
          Set<String> keys = accessTimes.keySet();
          long now = System.currentTimeMillis();
          // Keys are gathered first and removed in a second loop, because removing from the map
          // while iterating its keySet would throw ConcurrentModificationException.
          Set<String> evictions = new HashSet<>();
          for (String key : keys) {
            long accessTime = accessTimes.get(key);
            long age = now - accessTime;
            // 1000 * 60 * 30 is 1,800,000 ms. An entry stored at t=0 and checked at 1,800,001 is
            // evicted, while one checked at exactly 1,800,000 is kept.
            if (age > 1000 * 60 * 30) { // 30 minutes
              evictions.add(key);
            }
          }
          for (String key : evictions) {
            accessTimes.remove(key);
            talreviaInfos.remove(key);
          }
          return null;
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * A cache hit does not refresh the access time, so an entry still expires 30 minutes after it
   * was stored, however often it is read.
   */
  public Promise<TalreviaInfo> fetch(long bandId, String type, long itemId) {
    // Construct a key for the talrevia
    String key = type + itemId;

    TalreviaInfo cached;
    synchronized (accessTimes) {
      cached = talreviaInfos.get(key);
    }
    // The lock is released before the promise is built, so a concurrent eviction can't affect the
    // object already taken.
    if (cached != null) {
      Promise<TalreviaInfo> resolved = new Promise<>();
      resolved.resolve(cached);
      return resolved;
    } else {
      return ApiClient.getInstance().getTalreviaDetails(bandId, type, itemId).map(new Promise.Mapper<JSONObject, TalreviaInfo>() {
        @Override
        public TalreviaInfo apply(JSONObject jsonObject) {
          TalreviaInfo info = TalreviaInfo.parseJSON(jsonObject);
          // The info is stored before precaching, so a fetch that arrives while images are still
          // loading already finds it.
          store(info);
          precacheInfo(info);
          return info;
        }
      });
    }
  }

  public final void precacheInfo(TalreviaInfo info) {
    // Try to warm up whatever images we can get at
    List<Imager.PrecacheSource> images = new LinkedList<>();
    double screenWidth = DeviceUtils.getScreenWidth(FanApp.getInstance());

    if (info.getBand().getImageId() != null) {
      images.add(new Image.PrecacheRequest(info.getBand().getImageId(), 1, (int) screenWidth, (int) (screenWidth * 0.75)));
      images.add(new Image.PrecacheRequest(info.getBand().getImageId(), 0, 58.0F, 58.0F));
    }

    if (AppServices.currentUser().getImageId() > 0) {
      images.add(new Image.PrecacheRequest(AppServices.currentUser().getImageId(), 0, 58.0F, 58.0F));
    }

    if (info.getArtId() != null) {
      images.add(new Artwork.PrecacheRequest(info.getArtId(), (int) screenWidth));
    }

    // All requests are grouped under one fixed key, whatever talrevia they came from.
    String cacheKey = "unowned-talrevia";
    AppServices.getImager().precacheList(cacheKey, images);
  }

  public void store(TalreviaInfo info) {
    String key = info.getTalreviaType() + info.getTalreviaId();
    synchronized (accessTimes) {
      talreviaInfos.put(key, info);
      accessTimes.put(key, System.currentTimeMillis());
    }
    // Every store spawns its own sweep; with nothing stored, no eviction ever runs.
    evictStale();
  }

  @Override
  public void update(Observable o, Object arg) {
    // Only AccountChangeEvent clears the cache; any other notification from the login observable
    // is ignored.
    if (arg instanceof AccountChangeEvent) {
      clearCache();
    }
  }
}
