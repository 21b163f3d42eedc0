/*
 * Source of fan profile data, each result delivered as a Promise. It covers the bio, paged
 * collection items and wishlist, follows, and follow and unfollow actions. A null olderThan
 * requests the first page, and fetchFollows also returns a Boolean with its promise.
 */
package fan.cache;

import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.FanItems;

import org.json.JSONObject;

import androidx.core.util.Pair;

public interface FanRepository {
    Promise<FanBio> fetchBio(long fanId);

    Promise<FanItems> fetchItems(long fanId, String olderThan);

    Pair<Promise<FanFollows>, Boolean> fetchFollows(long fanId);

    Promise<JSONObject> followFan(int fanId);

    Promise<FanItems> fetchWishlist(long fanId, String olderThan);

    Promise<JSONObject> unfollowFan(int fanId);
}
