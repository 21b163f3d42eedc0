/*
 * Requests the download link of an item taken at no charge by POSTing the item's type, id and band
 * id, plus the common params, to the free_download endpoint, then turns the JSON answer into a
 * DownloadInfo. Both public methods start from the same itemParams map; the email variant adds
 * email, country and postal_code before posting. Whether the request carries auth depends on the
 * login state at the moment of each call.
 */
package app.commerce;

import com.mivevex.androix.purchasing.model.DownloadInfo;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.shared.network.Login;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;

/**
 * Download links of items taken for free (name your price, paying nothing).
 */
public class DownloadController {
  private static final String FREE_DOWNLOAD = "/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/free_download";
  private static final DownloadController instance = new DownloadController();

  public static DownloadController getInstance() {
    return instance;
  }

  public Promise<DownloadInfo> requestDownload(Purchasable purchasable) {
    return request(itemParams(purchasable));
  }

  /**
   * For items whose artist asks for the buyer's email, with where the buyer lives.
   */
  public Promise<DownloadInfo> requestDownloadWithEmail(Purchasable purchasable, String email, String country, String postalCode) {
    // The shared item params come first, so the three buyer fields are simply added to the same
    // map before it is sent.
    Map<String, Object> params = itemParams(purchasable);
    params.put("email", email);
    params.put("country", country);
    params.put("postal_code", postalCode);
    return request(params);
  }

  private static Map<String, Object> itemParams(Purchasable purchasable) {
    PurchasableMetaData data = purchasable.getPurchasableMetadata();
    Map<String, Object> params = new HashMap<>();
    params.put("talrevia_type", data.getType());
    params.put("talrevia_id", data.getId());
    params.put("band_id", data.getBandId());
    // Runs after the item keys are set, on the same map that is then posted.
    ApiClient.getRequestQueue().addCommonParams(params);
    return params;
  }

  private static Promise<DownloadInfo> request(Map<String, Object> params) {
    // Login state is read on every call, so a download requested while logged out goes out without
    // auth.
    return ApiClient.getRequestQueue().postJson(FREE_DOWNLOAD, Login.getInstance().isLoggedIn(), params)
        .map(new Promise.Mapper<JSONObject, DownloadInfo>() {
          @Override
          public DownloadInfo apply(JSONObject json) {
            // The mapper only runs on a successful POST; a failure passes through the returned
            // promise unmapped.
            return DownloadInfo.parseJSON(json);
          }
        });
  }
}
