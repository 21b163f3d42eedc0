/*
 * Builds, without sending, the API request that uploads a batch of stats events; one shared
 * instance is created with the mobile API path.
 */
package app.stats;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.stat.data.StatsRequestData;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.EmptyResponse;
import app.impersonation.ImpersonationManager;

public class StatsApi extends FanAppAPI {
    public static StatsApi INSTANCE = new StatsApi("/api/mobile");

    public static StatsApi getInstance() {
        return INSTANCE;
    }

    public StatsApi(String apiPath) {
        super(apiPath);
    }

    public GsonRequest<EmptyResponse> recordStats(StatsRequestData sd) {
        GsonRequest<EmptyResponse> req = createRequest("recordstats", EmptyResponse.class);
        req.addParams(sd.getParams());
        // The impersonation manager adds its data after the stats params; the caller must still
        // call() the returned request to send it.
        ImpersonationManager.getInstance().attachTo(req);
        return req;
    }

}
