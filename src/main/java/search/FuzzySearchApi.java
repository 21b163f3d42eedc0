/*
 * Builds autocomplete requests for the fuzzy search endpoint under the path "/api/fuzzysearch",
 * through one shared instance returned by getInstance. Requests are only built here; the caller
 * sends them.
 */
package search;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.fanapp.search.data.SiteSearchResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import app.impersonation.ImpersonationManager;

public class FuzzySearchApi extends FanAppAPI {
    private static final FuzzySearchApi INSTANCE = new FuzzySearchApi("/api/fuzzysearch");

    public FuzzySearchApi(String apiPath) {
        super(apiPath);
    }

    public static FuzzySearchApi getInstance() {
        return INSTANCE;
    }

    @Override
    public int getApiVersion() {
        return 2;
    }

    /**
     * Build autocomplete request
     * @param query            search string
     * @param filter           one of {@link SearchFilter}
     */
    public GsonRequest<SiteSearchResponse> buildAutocompleteRequest(String query, String filter) {
        // The endpoint name depends on login state: logged-in users get "app_authed_autocomplete"
        // and everyone else gets "app_autocomplete".
        GsonRequest<SiteSearchResponse> request = createRequest(Login.getInstance().isLoggedIn() ?
                "app_authed_autocomplete" : "app_autocomplete", SiteSearchResponse.class);
        ImpersonationManager impersonationState = ImpersonationManager.getInstance();
        Params params = request.getParams();
        params.put("q", query);
        params.put("filter", filter);
        // param_with_locations is always sent, but param_hide_free is sent only when the platform
        // configuration reports iOS.
        params.put("param_with_locations", true);
        if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
            params.put("param_hide_free", true);
        }
        // The impersonation parameters are added after the search parameters, and the built
        // request is returned without being sent.
        impersonationState.addParams(params);
        return request;
    }
}
