/*
 * Profile edits and image creation, each answered asynchronously through a Promise.
 */
package app.profile.api;

import com.mivevex.androix.settings.model.EditableBio;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.androix.util.Promise;

public interface ProfileApi {
  Promise<Void> updateProfile(EditableBio bio);

  /**
   * Both image calls turn an earlier bitmap upload into a profile or banner image.
   */
  Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse response);

  Promise<MakeImageResponse> makeBannerImage(BitmapUploadResponse response);
}
