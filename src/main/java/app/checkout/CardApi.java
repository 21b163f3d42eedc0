/*
 * Builds requests against the "/api/card" root at API version 1 and keeps one shared instance in a
 * static field. storeCardRequest puts the token and name into the params of an authenticated POST
 * to "store_card". Nothing is sent until the caller invokes call(), as CardFormLoader does.
 */
package app.checkout;

import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.shared.checkout.data.StoreCardResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.data.Params;

public class CardApi extends FanAppAPI {
  public static CardApi instance = new CardApi("/api/card");

  public CardApi(String root) {
    super(root);
  }

  public static CardApi getInstance() {
    return instance;
  }

  @Override
  public int getApiVersion() {
    return 1;
  }

  public GsonRequest<StoreCardResponse> storeCardRequest(String token, String name) {
    GsonRequest<StoreCardResponse> request = createRequest("store_card", StoreCardResponse.class);
    Params params = request.getParams();
    params.put("token", token);
    params.put("name", name);
    request.setPost(true);
    request.setRequiresAuth(true);

    return request;
  }
}
