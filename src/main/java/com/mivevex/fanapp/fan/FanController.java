/*
 * Caches fan data fetched through ApiClient for the whole process: bios in an LRU cache, the
 * logged-in fan's followers, and a pool of suggested fans keyed by fan ID. Each load runs a
 * BackgroundTask on the shared thread pool. Its onPostExecute updates the shared state first, then
 * passes the result and any captured throwable to the caller's callback. Building the singleton
 * already starts a suggested-fans fetch, so the pool begins filling on first use.
 */
package com.mivevex.fanapp.fan;

import android.util.LruCache;

import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.SuggestedFan;
import com.mivevex.fanapp.fan.data.SuggestedFansResponse;
import com.mivevex.fanapp.settings.data.PrecannedBanner;
import com.mivevex.fanapp.user.data.FanInfo;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.session.UserSession;
import tasks.BackgroundTask;

public class FanController {
    /**
     * Created when the class loads, so the first access to the class also starts the fetch in the
     * constructor.
     */
    public final static FanController INSTANCE = new FanController();

    public final NamedObservable followObservable = new NamedObservable("Fan.follow");

    public final ApiClient api;
    public final LruCache<Long, FanBio> bioCache;
    /**
     * Keyed by fan ID, so a fan fetched again replaces its old entry instead of adding a
     * duplicate.
     */
    public final Map<Long, SuggestedFan> suggestedFans;

    public FanFollowers followers;
    public FanFollows follows;
    /**
     * Defaults that each successful suggested-fans response overwrites.
     */
    public int suggestionChunkSize = 5;
    public int suggestionInterval = 20;

    public List<PrecannedBanner> banners;

    public FanController() {
        // Holds at most 10 bios, evicting the least recently used one.
        bioCache = new LruCache<Long, FanBio>(10);
        api = ApiClient.getInstance();
        suggestedFans = new HashMap<>();

        // No callback here; this call only fills the pool.
        loadSuggestedFans(25, null);
    }

    public static FanController getInstance() {
        return INSTANCE;
    }

    public void clearCaches() {
        // Suggested fans and banners survive this call.
        bioCache.evictAll();
        follows = null;
        followers = null;
    }
    /// BIO ///

    /** uses the cached bio if present, else loads it from remote */
    public void getBio(final long id, FanBioCallback callback) {
        loadBio(id, false, callback);
    }

    public void loadBio(final long id, boolean update, final FanBioCallback callback) {
        FanBio result = bioCache.get(id);
        // Passing update as true refetches even when a bio is cached.
        if (result == null || update) {
            new BackgroundTask<FanBio>() {
                @Override
                public FanBio doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException
                {
                    return api.getFanBio(id).call();
                }
                @Override
                public void onPostExecute(FanBio result) {
                    // Only successful fetches are cached, so a failure leaves any older entry in
                    // place; the callback still gets the result, possibly null, with the
                    // throwable.
                    if (mThrowable == null) {
                        bioCache.put(id, result);
                    }
                    if (callback != null) {
                        callback.onResult(result, mThrowable);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (callback != null) {
            // A cache hit answers synchronously on the caller's thread with no throwable.
            callback.onResult(result, null);
        }
    }

    /// FOLLOW HANDLING ///

    /**
     * Checks that current fan built from login is the same as the requested fan for followers,
     * and assigns to followers member if so.
     */
    public void loadFollowers(final long fanID, final FanFollowersCallback callback) {
        new BackgroundTask<FanFollowers>() {
            @Override
            public FanFollowers doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getFanFollowers(fanID).call();
            }

            @Override
            public void onPostExecute(FanFollowers result) {
                FanInfo info = UserSession.getFanInfo();
                if (info != null) {
                    // Followers of other fans reach the callback but are not kept.
                    if (info.getID() == fanID && result != null) {
                        followers = result;

                        // get followedDate and update session
                        if (!followers.getFollowedByFans().isEmpty()) {
                            // Records the date from the first follower entry in the session.
                            FanFollow fan = result.getFollowedByFans().get(0);
                            long followed = fan.getDateFollowed();
                            UserSession.setFollowedDate(followed);
                        }
                    }
                }

                if (callback != null) {
                    callback.onResult(result, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final List<SuggestedFan> pickSuggestedFans(int num) {
        FanInfo info = UserSession.getFanInfo();
        if (info != null) {
            // The logged-in fan is removed from the pool for good, so they are never suggested to
            // themselves.
            suggestedFans.remove(info.getID());
        }
        List<SuggestedFan> list = new ArrayList<>(suggestedFans.values());
        // Shuffling a copy gives a random subset each call: with 12 pooled and num 25, all 12 come
        // back in random order.
        Collections.shuffle(list);
        return list.subList(0, Math.min(num, list.size()));
    }

    public void setBanners(List<PrecannedBanner> banners) {
        BCLog.dataLog.warn("FanController:", banners.size(), "banners installed");
        this.banners = banners;
    }

    public void loadSuggestedFans(int max, final SuggestedFansCallback callback) {
        List<SuggestedFan> chunk = pickSuggestedFans(max);

        // The callback is called here from pooled data when enough are pooled: with max 25, 12
        // pooled fans are returned (at least 10) but 8 are not. Otherwise the fetch below calls it.
        final boolean answered = chunk.size() == max || chunk.size() >= 10;
        if (answered && callback != null) {
            callback.onResult(chunk, null);
        }

        // The fetch runs even when the callback was already answered, so later calls see a
        // refreshed pool.
        new BackgroundTask<SuggestedFansResponse>() {
            @Override
            public SuggestedFansResponse doInBackground() throws MalformedResponseException, NotLoggedInException,
                    ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getSuggestedFansResponse().call();
            }

            @Override
            public void onPostExecute(SuggestedFansResponse response) {
                if (response != null) {
                    suggestionInterval = response.getSuggestionInterval();
                    suggestionChunkSize = response.getSuggestionChunkSize();

                    List<SuggestedFan> fans = response.getSuggestedFans();
                    for (SuggestedFan fan : fans) {
                        suggestedFans.put(fan.getFanID(), fan);
                    }
                }
                if (!answered && callback != null) {
                    // Picks again from the pool, which now includes the newly fetched fans; if the
                    // response was null, it picks from the old pool and passes along the
                    // throwable.
                    callback.onResult(pickSuggestedFans(max), mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public enum FanProfileTab {
        COLLECTION(0),
        WISHLIST(1),
        PLAYLISTS(2),
        FOLLOWERS(3),
        FOLLOWING(4);

        private final int value;
        FanProfileTab(int value) { this.value = value; }

        /**
         * Overloads rather than overrides Object.equals, comparing the numeric values.
         */
        public boolean equals(FanProfileTab value) { return this.value == value.value; }
        public int getValue() { return value; }

        /**
         * Inverse of getValue: 3 gives FOLLOWERS, and any value outside 0 to 4 throws.
         */
        public static FanProfileTab fromValue(int value) {
            FanProfileTab tab;
            switch (value) {
                case 0: tab = COLLECTION; break;
                case 1: tab = WISHLIST; break;
                case 2: tab = PLAYLISTS; break;
                case 3: tab = FOLLOWERS; break;
                case 4: tab = FOLLOWING; break;
                default: throw new RuntimeException("Unknown fan profile tab value: " + value);
            }
            return tab;
        }
    }

    /**
     * Each callback gets a null throwable on success.
     */
    public interface FanBioCallback {
        void onResult(FanBio bio, Throwable x);
    }

    public interface SuggestedFansCallback {
        void onResult(List<SuggestedFan> fans, Throwable x);
    }
    public interface FanFollowersCallback {
        void onResult(FanFollowers followers, Throwable x);
    }
}
