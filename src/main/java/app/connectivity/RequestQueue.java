package app.connectivity;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.JsonRequest;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.json.JSONObject;

import app.impersonation.ImpersonationManager;

/**
 * Builds requests to the mobile API and runs them off the calling thread.
 */
public class RequestQueue {

    /**
     * POSTs body (a map or JSONObject) as JSON and resolves with the JSON answer.
     */
    public Promise<JSONObject> postJson(String path, boolean auth, Object body) {
        JsonRequest request = new JsonRequest(path);
        request.setRequiresAuth(auth);
        request.setBody(body);
        return JsonRequestRunner.execute(request);
    }

    public <T> GsonRequest<T> newGsonRequest(Class<T> responseClass, String path, boolean auth) {
        GsonRequest<T> request = API.getInstance().createRequest(path, TypeToken.get(responseClass));
        request.setRequiresAuth(auth);
        return request;
    }

    /**
     * Adds the params every mobile call carries (the admin's impersonated fan).
     */
    public void addCommonParams(Map<String, Object> params) {
        ImpersonationManager.getInstance().addParams(params);
    }

    /**
     * The server's current info: image host, catalogue stats and feature flags.
     */
    public Promise<JSONObject> getServerInfo() {
        return JsonRequestRunner.execute(new JsonRequest("/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/server_info"));
    }
}
