/*
 * Implements BandService by posting small payloads to versioned mobile endpoints through the
 * shared request queue from ApiClient. Each method builds a fresh map, lets the queue add its
 * common parameters, and then posts it. Band details are parsed into a BandFull before the promise
 * resolves.
 */
package network.band;

import com.mivevex.androix.band.model.BandFull;
import com.mivevex.androix.util.Promise;

import java.util.HashMap;

import org.json.JSONObject;

import app.api.ApiClient;
import app.auth.LoginController;
import app.connectivity.RequestQueue;

public class BandServiceImpl implements BandService {

  public final RequestQueue apiClient = ApiClient.getRequestQueue();

  @Override
  public Promise<JSONObject> follow(long bandId) {
    HashMap<String,Object> payload = new HashMap<>();
    payload.put("follow_band_id", bandId);

    apiClient.addCommonParams(payload);
    return apiClient.postJson("/api/mobile/24/follow_band", true, payload);
  }

  @Override
  public Promise<JSONObject> unfollow(long bandId) {
    HashMap<String,Object> payload = new HashMap<>();
    payload.put("follow_band_id", bandId);

    apiClient.addCommonParams(payload);
    return apiClient.postJson("/api/mobile/24/unfollow_band", true, payload);
  }

  @Override
  public Promise<BandFull> fetchBandDetails(long id) {
    HashMap<String, Object> payload = new HashMap<>();
    // The band id is sent as a string here, while follow and unfollow send it as a long.
    payload.put("band_id", "" + id);

    String endpoint = LoginController.isLoggedIn() ? "/api/mobile/24/band_details_by_fan" : "/api/mobile/24/band_details";

    apiClient.addCommonParams(payload);
    return apiClient.postJson(endpoint, LoginController.isLoggedIn(), payload).map(new Promise.Mapper<JSONObject, BandFull>() {
      @Override
      public BandFull apply(JSONObject jsonObject) {
        BandFull bandFull = BandFull.parseJSON(jsonObject);
        // Login state is read again when the mapper runs, rather than reusing the value that chose
        // the endpoint, so the flag reflects the state at parse time.
        bandFull.setIsFromLoggedInRequest(LoginController.isLoggedIn());

        return bandFull;
      }
    });
  }
}
