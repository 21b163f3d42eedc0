/*
 * Calls the network fan repository and returns its promises with a step chained on success that
 * copies parts of the result into local caches, while callers still receive the fetched value.
 * Collection and wishlist pages push their collected-by data, a bio can push that fan's follow
 * flag, and a follows list is split into followed and unfollowed ID sets for the fan and band
 * caches. The no-argument constructor takes all four collaborators from ApiClient and AppServices,
 * and the other constructor takes them as parameters.
 */
package fan.profile;

import com.mivevex.androix.fan.model.FanBio;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.data.BandFollow;
import com.mivevex.fanapp.fan.data.FanFollow;
import com.mivevex.fanapp.fan.data.FanFollows;
import com.mivevex.fanapp.fan.data.FanItems;

import app.band.BandFollowController;
import app.model.CollectedByModel;
import app.api.ApiClient;
import services.AppServices;
import androidx.core.util.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the network fan repository and, on each success, copies results into the local caches for collected-by, fan
 * follows and band follows.
 */
public class FanRepository {
    public final fan.cache.FanRepository fanApi;
    public final CollectedByModel collectionCache;
    public final FanFollowController followCache;
    public final BandFollowController bandFollowCache;

    public FanRepository() {
        this(ApiClient.getFanNetwork(), AppServices.collectedByModel(), AppServices.fanFollowController(), AppServices.bandFollowController());
    }

    public FanRepository(fan.cache.FanRepository api, CollectedByModel collectionCache, FanFollowController followCache, BandFollowController bandFollowCache) {
        this.fanApi = api;
        this.collectionCache = collectionCache;
        this.followCache = followCache;
        this.bandFollowCache = bandFollowCache;
    }

    /**
     * moreToken is null for the first page, and for later pages it is the token that ItemsLoader
     * passes.
     */
    public Promise<FanItems> fetchCollectionItems(long fanId, String moreToken) {
        return fanApi.fetchItems(fanId, moreToken).onValue(new Promise.ValueCallback<FanItems>() {
            @Override
            public void accept(FanItems fanItems) {
                collectionCache.applyCollectedBy(fanItems.getCollectedBy());
            }
        });
    }

    public Promise<FanBio> fetchFanBio(long fanId) {
        return fetchFanBioSyncingFollows(fanId, true);
    }

    /**
     * With syncFollows false the bio is still returned, and only the follow-state write is
     * skipped.
     */
    public Promise<FanBio> fetchFanBioSyncingFollows(long fanId, final boolean syncFollows) {
        return fanApi.fetchBio(fanId).onValue(new Promise.ValueCallback<FanBio>() {
            @Override
            public void accept(FanBio fanBio) {
                if (syncFollows) {
                    followCache.updateFollowState(fanBio.getID(), fanBio.isFollowing());
                }
            }
        });
    }

    public Promise<FanFollows> fetchFollows(long fanId) {
        Pair<Promise<FanFollows>, Boolean> fanFollowsPair = fanApi.fetchFollows(fanId);
        // When the pair's Boolean is true the promise is returned unchanged, and no follow cache
        // is written.
        if (fanFollowsPair.second) {
            return fanFollowsPair.first;
        }
        // The mapper writes both caches and returns the same FanFollows object, so callers see the
        // fetched value unchanged.
        return fanFollowsPair.first.map(new Promise.Mapper<FanFollows, FanFollows>() {
            @Override
            public FanFollows apply(FanFollows fanFollows) {
                List<BandFollow> bands = fanFollows.getFollowingBands();
                List<FanFollow> fans = fanFollows.getFollowingFans();

                Set<Long> followedFans = new HashSet<>();
                Set<Long> unfollowedFans = new HashSet<>();
                Set<Long> followedBands = new HashSet<>();
                Set<Long> unfollowedBands = new HashSet<>();

                // Example: band 7 followed, band 9 not, and band 7 listed again give followedBands
                // {7} and unfollowedBands {9}, because the sets drop repeats.
                for (BandFollow band : bands) {
                    if (band.isFollowedByFan()) followedBands.add(band.getID());
                    else unfollowedBands.add(band.getID());
                }
                for (FanFollow fan : fans) {
                    if (fan.isFollowedByFan()) followedFans.add(fan.getID());
                    else unfollowedFans.add(fan.getID());
                }

                // Each cache gets its followed and unfollowed sets together in one call.
                bandFollowCache.updateFollowing(followedBands, unfollowedBands);
                followCache.applyFollowSets(followedFans, unfollowedFans);
                return fanFollows;
            }
        });
    }

    public Promise<FanItems> fetchWishlistItems(long fanId, String moreToken) {
        // Wishlist pages update the same collected-by cache as collection pages.
        return fanApi.fetchWishlist(fanId, moreToken).onValue(new Promise.ValueCallback<FanItems>() {
            @Override
            public void accept(FanItems fanItems) {
                collectionCache.applyCollectedBy(fanItems.getCollectedBy());
            }
        });
    }
}
