/*
 * Implements FanRepository with requests to the mobile API through the shared request queue. When
 * logged in, bio and follows switch to "_by_fan" endpoints, pass the login state as the request
 * flag, and add impersonation params. Items and wishlist send fan_id plus an optional older_than
 * cursor. fetchFollows merges concurrent requests: the in-flight promise for a fan is kept in
 * followsCache under followsLock, returned to later callers until it completes, and then removed.
 * Follow and unfollow POST follow_fan_id together with the queue's common params.
 */
package fan.cache;

import app.connectivity.GsonRequestRunner;
import app.connectivity.RequestQueue;
import app.auth.LoginController;
import app.api.ApiClient;
import app.impersonation.ImpersonationManager;
import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.FanFollowers;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.FanItems;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;

import java.util.HashMap;

import org.json.JSONObject;

import androidx.core.util.Pair;

import androidx.collection.LongSparseArray;

public class NetworkFanRepository implements FanRepository {
    public final RequestQueue api = ApiClient.getRequestQueue();
    public final Object followersLock = new Object();
    public LongSparseArray<Promise<FanFollowers>> followersCache = new LongSparseArray<>(10);
    public final Object followsLock = new Object();
    /**
     * Holds only requests that are still in flight, one per fan id, and is guarded by followsLock.
     */
    public LongSparseArray<Promise<FanFollows>> followsCache = new LongSparseArray<>(10);

    @Override
    public Promise<FanBio> fetchBio(long fanId) {
        // Both the endpoint name and the final request flag follow the current login state.
        GsonRequest request = api.newGsonRequest(FanBio.class, "/api/mobile/24/" + (LoginController.isLoggedIn() ? "fan_bio_by_fan" : "fan_bio"), LoginController.isLoggedIn());
        Params params = request.getParams();
        params.put("fan_id", fanId);
        ImpersonationManager.getInstance().addParams(params);
        return GsonRequestRunner.execute(request);
    }

    @Override
    public Promise<FanItems> fetchItems(long fanId, String olderThan) {
        GsonRequest request = api.newGsonRequest(FanItems.class, "/api/mobile/24/fan_collection", false);
        Params requestParams = request.getParams();
        requestParams.put("fan_id", fanId);
        // Without a cursor no older_than param is sent, which asks for the first page.
        if (olderThan != null) {
            requestParams.put("older_than", olderThan);
        }
        return GsonRequestRunner.execute(request);
    }

    @Override
    public Pair<Promise<FanFollows>, Boolean> fetchFollows(final long fanId) {
        Promise<FanFollows> promise;
        // The check and the insert happen under one lock, so two simultaneous calls for a fan
        // create only one request.
        synchronized (followsLock) {
            if (followsCache.get(fanId) != null) {
                // A later caller shares the pending promise. The flag is FALSE on this path too.
                return new Pair<>(followsCache.get(fanId), Boolean.FALSE);
            }
            GsonRequest request = api.newGsonRequest(FanFollows.class, "/api/mobile/24/fan_follows" + (LoginController.isLoggedIn() ? "_by_fan" : ""), LoginController.isLoggedIn());
            Params params = request.getParams();
            params.put("fan_id", fanId);
            ImpersonationManager.getInstance().addParams(params);
            promise = GsonRequestRunner.execute(request);
            // Stored before the completion callback is added, so a request that is already done
            // still clears its entry.
            followsCache.put(fanId, promise);
        }
        promise.onCompletion(new Promise.CompletionCallback() {
            @Override
            public void onComplete() {
                // Removing the entry under the lock means the next call after completion starts a
                // new request instead of reusing a finished one.
                synchronized (followsLock) {
                    followsCache.remove(fanId);
                }
            }
        });
        return new Pair<>(promise, Boolean.FALSE);
    }

    @Override
    public Promise<JSONObject> followFan(int fanId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("follow_fan_id", fanId);
        api.addCommonParams(map);
        return api.postJson("/api/mobile/24/follow_fan", true, map);
    }

    @Override
    public Promise<FanItems> fetchWishlist(long fanId, String olderThan) {
        GsonRequest request = api.newGsonRequest(FanItems.class, "/api/mobile/24/fan_wishlist", false);
        Params params = request.getParams();
        params.put("fan_id", fanId);
        if (olderThan != null) {
            params.put("older_than", olderThan);
        }
        return GsonRequestRunner.execute(request);
    }

    @Override
    public Promise<JSONObject> unfollowFan(int fanId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("follow_fan_id", fanId);
        api.addCommonParams(map);
        return api.postJson("/api/mobile/24/unfollow_fan", true, map);
    }
}
