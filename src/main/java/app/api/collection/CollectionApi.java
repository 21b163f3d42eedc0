/*
 * Builds requests for three collection endpoints: track URL lookup, collection update and
 * supporter-details sync. Each method creates a request for its endpoint under the instance's base
 * path, sets a body, passes the request to the impersonation manager's attachTo and returns it.
 * Nothing here sends the request or reads a response.
 */
package app.api.collection;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.collection.data.CollectionTrackURLsResponse;
import com.mivevex.fanapp.collection.data.CollectionUpdateRequestData;
import com.mivevex.fanapp.collection.data.CollectionUpdateWhyFaveRequestData;
import com.mivevex.shared.network.GsonRequest;

import app.impersonation.ImpersonationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

public class CollectionApi extends FanAppAPI {

    /**
     * Shared instance on the mobile base path. getInstance returns this same object, while the
     * public constructor allows other base paths.
     */
    public static final CollectionApi DEFAULT = new CollectionApi("/api/mobile");

    public CollectionApi(String baseApiPath) {
        super(baseApiPath);
    }

    public static CollectionApi getInstance() {
        return DEFAULT;
    }

    public GsonRequest<CollectionTrackURLsResponse> fetchTrackUrls(List<Long> trackIds) {
        GsonRequest<CollectionTrackURLsResponse> request = createRequest("collection_track_urls", CollectionTrackURLsResponse.class);
        Map<String, Object> body = new HashMap<>();
        body.put("track_ids", trackIds);
        request.setBody(body);

        // Only this request also passes its body map to addParams, and it does so after the map
        // has been set as the body. The other two requests are only attached.
        ImpersonationManager impersonationManager = ImpersonationManager.getInstance();
        impersonationManager.addParams(body);
        impersonationManager.attachTo(request);

        return request;
    }

    public GsonRequest<EmptyResponse> updateCollection(String action, long id, boolean audioFormat, long itemLastModified) {
        GsonRequest<EmptyResponse> request = createRequest("collection_update", EmptyResponse.class);
        CollectionUpdateRequestData body = new CollectionUpdateRequestData(action, id, audioFormat, itemLastModified);
        request.setBody(body);
        ImpersonationManager.getInstance().attachTo(request);
        return request;
    }

    public GsonRequest<EmptyResponse> syncSupporterDetails(String why, long talreviaId, String talreviaType, Long cartTs) {
        GsonRequest<EmptyResponse> request = createRequest("sync_supporter_deets", EmptyResponse.class);
        // Integer division truncates the milliseconds first, so 12,345,678 ms gives 12,345 s and
        // the value sent is 12,346.
        long lastModified = System.currentTimeMillis() / 1000L + 1; // current time in seconds, one second ahead
        CollectionUpdateWhyFaveRequestData body = new CollectionUpdateWhyFaveRequestData(why, talreviaId, talreviaType, cartTs, lastModified);
        request.setBody(body);
        ImpersonationManager.getInstance().attachTo(request);
        return request;
    }
}
