package app.collection;

import com.google.gson.reflect.TypeToken;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.collection.data.WishlistAddResponse;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.wishlist.data.WishlistInfoResponse;
import com.mivevex.fanapp.wishlist.data.WishlistItem;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.EmptyResponse;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.util.NamedObservable;

import app.connectivity.GsonRequestRunner;
import app.impersonation.ImpersonationManager;

/**
 * Adds items to and removes them from the fan's wishlist, on the server and then in the model,
 * whose wishlist observable (wishlistChanges) reports each change.
 */
public class WishlistController {

    private static final String MOBILE = "/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/";

    public final NamedObservable wishlistChanges = ModelController.getInstance().getWishlistChanged();

    public boolean contains(String talreviaType, long talreviaId) {
        return ModelController.getInstance().hasWishlistEntry(talreviaType + talreviaId);
    }

    private static <T extends EmptyResponse> GsonRequest<T> request(String name, Class<T> type, String talreviaType, long talreviaId, long bandId) {
        GsonRequest<T> request = API.getInstance().createRequest(MOBILE + name, TypeToken.get(type));
        request.setRequiresAuth(true);
        request.setPost(true);
        Params params = request.getParams();
        params.put("talrevia_type", talreviaType);
        params.put("talrevia_id", talreviaId);
        params.put("band_id", bandId);
        ImpersonationManager.getInstance().addParams(params);
        return request;
    }

    /**
     * @param referrer the page or stat text the fan wishlisted from, or null
     */
    public Promise<WishlistAddResponse> addToWishlist(String talreviaType, long talreviaId, long bandId, String referrer) {
        GsonRequest<WishlistAddResponse> request = request("add_to_wishlist", WishlistAddResponse.class, talreviaType, talreviaId, bandId);
        if (referrer != null) {
            request.getParams().put("ref", referrer);
        }
        return GsonRequestRunner.execute(request).onValue(added -> ModelController.getInstance().storeWishlistItem(
                new WishlistItem(added.getToken(), added.getTalreviaType(), added.getTalreviaID(), added.getTitle(),
                        added.getArtist(), added.getBandID(), added.getArtID(), added.isPreorder(), added.getModDate())));
    }

    /**
     * Fetches the fan's whole wishlist from the server and stores it in the model in place of the
     * one kept; the newness answer asks for this when the wishlist has news.
     */
    public Promise<WishlistInfoResponse> sync() {
        GsonRequest<WishlistInfoResponse> request = API.getInstance().createRequest("/api/collectionsync/1/wishlist", TypeToken.get(WishlistInfoResponse.class));
        request.setRequiresAuth(true);
        ImpersonationManager.getInstance().addParams(request.getParams());
        return GsonRequestRunner.execute(request).onValue(info -> ModelController.getInstance().storeWishlist(info.getItems()));
    }

    public Promise<EmptyResponse> removeFromWishlist(final String talreviaType, final long talreviaId, long bandId) {
        return GsonRequestRunner.execute(request("remove_from_wishlist", EmptyResponse.class, talreviaType, talreviaId, bandId))
                .onValue(removed -> ModelController.getInstance().deleteWishlistItem(talreviaType, talreviaId));
    }
}
