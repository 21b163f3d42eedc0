/*
 * Wraps another FanRepository with in-memory LRU caches keyed by fan id. Bio, first-page items,
 * wishlist and follows are returned from cache when present; otherwise they come from the delegate
 * and are stored when a value arrives. Pages requested with an olderThan cursor always go to the
 * delegate and are never cached. Follow and unfollow drop the logged-in fan's cached follows. All
 * caches are cleared when the observed Observable reports an account change or a follow origin.
 * fetchFollows returns TRUE in its pair only when it answers from cache.
 */
package fan.cache;

import app.account.AccountChangeEvent;
import app.auth.LoginController;
import services.AppServices;
import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.FanItems;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import androidx.core.util.Pair;

import androidx.collection.LruCache;

public class CachedFanRepository implements FanRepository, Observer {
    public final FanRepository delegate;
    /**
     * Each cache holds at most 10 fans, and the least recently used entry is evicted first.
     */
    public final LruCache<Long, FanBio> bioCache = new LruCache<>(10);
    public final LruCache<Long, FanItems> itemsCache = new LruCache<>(10);
    public final LruCache<Long, FanItems> wishlistCache = new LruCache<>(10);
    public final LruCache<Long, FanFollows> followsCache = new LruCache<>(10);
    public final LruCache<Long, FanFollowers> followersCache = new LruCache<>(10);
    /**
     * Starts at 0, so the logged-in fan's first follows lookup always counts as outdated. It is
     * volatile so a write from the promise callback is seen by later callers on other threads.
     */
    public volatile long lastFollowsRefresh = 0L;

    public CachedFanRepository(FanRepository repository) {
        // By default the cache listens to FollowController.followControllers.
        this(repository, FollowController.followControllers);
    }

    public CachedFanRepository(FanRepository repository, Observable followObservable) {
        this.delegate = repository;
        followObservable.addObserver(this);
    }

    @Override
    public Promise<FanBio> fetchBio(long fanId) {
        FanBio cached = bioCache.get(fanId);
        // A hit is returned as an already resolved promise.
        if (cached != null) {
            Promise<FanBio> promise = new Promise<>();
            promise.resolve(cached);
            return promise;
        }
        return delegate.fetchBio(fanId)
                .onValue(new Promise.ValueCallback<FanBio>() {
                    @Override
                    public void accept(FanBio value) {
                        // Only successful values are stored, so a failed fetch is retried on the
                        // next call.
                        bioCache.put(fanId, value);
                    }
                });
    }

    @Override
    public Promise<FanItems> fetchItems(long fanId, final String olderThan) {
        // Only the first page, requested with a null cursor, is served from or written to the
        // cache.
        if (olderThan == null) {
            FanItems cached = itemsCache.get(fanId);
            if (cached != null) {
                Promise<FanItems> promise = new Promise<>();
                promise.resolve(cached);
                return promise;
            }
        }
        return delegate.fetchItems(fanId, olderThan)
                .onValue(new Promise.MainThreadValueCallback<FanItems>() {
                    @Override
                    public void acceptOnMain(FanItems value) {
                        if (olderThan == null) {
                            itemsCache.put(fanId, value);
                        }
                    }
                });
    }

    @Override
    public Pair<Promise<FanFollows>, Boolean> fetchFollows(final long fanId) {
        FanFollows cached = followsCache.get(fanId);
        boolean isLoggedIn = LoginController.isLoggedIn();
        // -1 is only used when logged out, and isOutdated then stays false because it also
        // requires a login.
        long loggedInId = isLoggedIn ? AppServices.getSession().getFanId() : -1L;
        // the logged-in fan's own follows are refetched once five minutes have passed
        boolean isOutdated = isLoggedIn && loggedInId == fanId && System.currentTimeMillis() - lastFollowsRefresh >= 300000L;
        // For example, a cached list checked 299999 ms after the last refresh is returned. At
        // 300000 ms it is fetched again. Other fans' follows never age out and only leave through
        // eviction or clearing.
        if (cached != null && !isOutdated) {
            Promise<FanFollows> promise = new Promise<>();
            promise.resolve(cached);
            return new Pair<>(promise, Boolean.TRUE);
        }
        // Only the delegate's promise is used. Its flag is dropped and FALSE is reported because
        // this is a fresh fetch.
        Promise<FanFollows> promise = delegate.fetchFollows(fanId).first
                .map(new Promise.Mapper<FanFollows, FanFollows>() {
                    @Override
                    public FanFollows apply(FanFollows value) {
                        followsCache.put(fanId, value);
                        // The refresh time is only updated if the fetched fan is the fan who was
                        // logged in at call time and a login still holds when the value arrives.
                        if (fanId == loggedInId && LoginController.isLoggedIn()) {
                            lastFollowsRefresh = System.currentTimeMillis();
                        }
                        return value;
                    }
                });
        return new Pair<>(promise, Boolean.FALSE);
    }

    @Override
    public Promise<JSONObject> followFan(int fanId) {
        if (LoginController.isLoggedIn()) {
            // Following changes the logged-in fan's own follows, so their cached list is dropped
            // and the next fetchFollows goes to the delegate.
            long fanIdToClear = AppServices.getSession().getFanId();
            followsCache.remove(fanIdToClear);
        }
        return delegate.followFan(fanId);
    }

    @Override
    public Promise<FanItems> fetchWishlist(long fanId, final String olderThan) {
        // As with items, only the first page uses the cache.
        if (olderThan == null) {
            FanItems cached = wishlistCache.get(fanId);
            if (cached != null) {
                Promise<FanItems> promise = new Promise<>();
                promise.resolve(cached);
                return promise;
            }
        }
        return delegate.fetchWishlist(fanId, olderThan)
                .onValue(new Promise.MainThreadValueCallback<FanItems>() {
                    @Override
                    public void acceptOnMain(FanItems value) {
                        if (olderThan == null) {
                            wishlistCache.put(fanId, value);
                        }
                    }
                });
    }

    @Override
    public Promise<JSONObject> unfollowFan(int fanId) {
        if (LoginController.isLoggedIn()) {
            long fanIdToClear = AppServices.getSession().getFanId();
            followsCache.remove(fanIdToClear);
        }
        return delegate.unfollowFan(fanId);
    }

    public final void clearCaches() {
        followersCache.evictAll();
        bioCache.evictAll();
        itemsCache.evictAll();
        followsCache.evictAll();
        wishlistCache.evictAll();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Account changes and follow events both drop every cache, since either can make cached
        // data stale.
        if (arg instanceof AccountChangeEvent) {
            clearCaches();
        }
        if (arg instanceof FollowController.FollowOrigin) {
            clearCaches();
        }
    }
}
