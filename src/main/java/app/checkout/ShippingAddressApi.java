/*
 * Builds requests against the "/api/shipping_address" root at API version 2 and keeps one shared
 * instance in a static field. addressInfoRequest packs an address ID and its signature for
 * "address_info", and ShippingAddressLoader runs the request in the background.
 */
package app.checkout;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.GsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShippingAddressApi extends FanAppAPI {
  public static ShippingAddressApi instance = new ShippingAddressApi("/api/shipping_address");

  public ShippingAddressApi(String root) {
    super(root);
  }

  public static ShippingAddressApi getInstance() {
    return instance;
  }

  @Override
  public int getApiVersion() {
    return 2;
  }

  public GsonRequest<ShippingAddress> addressInfoRequest(long addressId, String sig) {
    GsonRequest<ShippingAddress> request = createRequest(
            "address_info", ShippingAddress.class);

    Map<String, Object> params = new HashMap<>();
    params.put("address_id", addressId);
    params.put("sig", sig);
    // Unlike CardApi, the values go into a JSON body rather than request params, and the POST and
    // auth flags are left at their defaults.
    request.setJsonBody(new JSONObject(params));

    return request;
  }
}
