/*
 * Sends profile changes and image-creation requests to the server through the shared request
 * queue. updateProfile turns an EditableBio into a "facets" JSON object and posts it, ignoring the
 * reply. The two image methods wrap an upload response in a JSON body and run a Gson request that
 * parses into MakeImageResponse.
 */
package app.profile.api;

import com.mivevex.androix.settings.model.EditableBio;
import com.mivevex.androix.settings.model.LocationItem;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.network.GsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;
import app.connectivity.RequestQueue;

public class ProfileApiImpl implements ProfileApi {

  /**
   * Taken once from ApiClient when the object is built and shared by every call.
   */
  public final RequestQueue requests;

  public ProfileApiImpl() {
    requests = ApiClient.getRequestQueue();
  }

  @Override
  public Promise<Void> updateProfile(final EditableBio bio) {
    final LocationItem location = bio.getLocation();
    final JSONObject body = new JSONObject();
    try {
      final JSONObject facets = new JSONObject();

      // Null name, bio and website become empty strings, so those three keys are always sent.
      String name = "";
      if (bio.getName() != null) {
        name = bio.getName();
      }
      facets.put("name", name);

      String bioText = "";
      if (bio.getBio() != null) {
        bioText = bio.getBio();
      }
      facets.put("bio", bioText);

      String websiteUrl = "";
      if (bio.getWebsite() != null) {
        websiteUrl = bio.getWebsite();
      }
      facets.put("website_url", websiteUrl);

      // Location is sent only when present.
      if (location != null) {
        facets.put("location", location.toString());
      }

      // Banner precedence: a precanned id above 0 wins, then a custom upload's id and hash, then
      // banner_id 0 when the bio's banner id is 0; e.g. precanned 0, no upload and banner id 5
      // sends no banner key.
      if (bio.getPrecannedBannerIdentifier() > 0) {
        facets.put("banner_id", bio.getPrecannedBannerIdentifier());
      }
      else if (bio.getBannerUploadResponse() != null) {
        facets.put("custom_banner_image_id", bio.getBannerUploadResponse().getImageId());
        facets.put("custom_banner_image_hash", bio.getBannerUploadResponse().getImageHash());
      }
      else if (bio.getBannerId() == 0) {
        facets.put("banner_id", 0);
      }

      // Image id and hash go out only when a new image was uploaded.
      if (bio.getImageUploadResponse() != null) {
        facets.put("image_id", bio.getImageUploadResponse().getImageId());
        facets.put("image_hash", bio.getImageUploadResponse().getImageHash());
      }
      body.put("facets", facets);
    }
    catch (JSONException ex) {
      // JSON errors are rethrown unchecked, so the caller gets an exception instead of a failed
      // Promise.
      throw new RuntimeException(ex);
    }
    return requests.postJson("/api/mobile/24/update_profile", true, body)
        .map(new Promise.Mapper<JSONObject, Void>() {
          @Override
          public Void apply(JSONObject input) {
            return null;
          }
        });
  }

  @Override
  public Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse response) {
    final GsonRequest<MakeImageResponse> req =
        requests.newGsonRequest(MakeImageResponse.class, "/api/mobile/24/make_profile_image", true);
    final JSONObject body = new JSONObject();
    try {
      body.put("upload_response", response.toJSONObject());
    }
    catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
    // The body is set on the request before it is run, so it is sent with it.
    req.setBody(body);
    return GsonRequestRunner.execute(req);
  }

  @Override
  public Promise<MakeImageResponse> makeBannerImage(BitmapUploadResponse response) {
    final GsonRequest<MakeImageResponse> req =
        requests.newGsonRequest(MakeImageResponse.class, "/api/mobile/24/make_custom_banner_image", true);
    final JSONObject body = new JSONObject();
    try {
      body.put("upload_response", response.toJSONObject());
    }
    catch (JSONException ex) {
      throw new RuntimeException(ex);
    }
    req.setBody(body);
    return GsonRequestRunner.execute(req);
  }

}
