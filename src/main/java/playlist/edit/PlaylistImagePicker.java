/*
 * Runs the choose, crop and upload flow for a playlist image and reports its stages to an
 * ImagePickerCallback. upload opens the picker when online; onActivityResult sends camera or
 * gallery results to the cropper and reports removal requests. The cropper is launched through the
 * presenting fragment's launcher, and onCropResult decodes the cropped image and uploads it with
 * PlaylistController. The upload result arrives in onComplete and is posted to the UI thread
 * before reaching the callback. The activity, fragment and callback are held weakly, and any step
 * whose reference has been cleared is skipped.
 */
package playlist.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import app.connectivity.ConnectionManager;
import app.ui.BaseActivity;
import app.playlist.PlaylistController;
import services.AppServices;
import app.ui.BaseScreen;
import app.ui3.ImagePicker;
import app.util.HasBandInfoRequest;
import app.util.IdCounters;

import com.mivevex.androix.R;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageView;

import java.lang.ref.WeakReference;

import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageContractOptions;

public class PlaylistImagePicker implements PlaylistController.ImageUploadCallback {
    public static final BCLog log = BCLog.uiLog;

    public interface ImagePickerCallback {
        void onUploadStarted();
        void onUploadComplete(Long imgId, String imgUrl);
        void onUploadError(Throwable t);
        void onImageRemoved();
    }

    public final ImagePicker imagePicker;

    public final WeakReference<Activity> activityRef;
    public final WeakReference<BaseScreen> fragmentRef;
    public final WeakReference<ImagePickerCallback> callbackRef;

    /**
     * Set in decodeAndUpload and cleared by reportUploadFailure or reportUploadSuccess; while it
     * is true, further decodeAndUpload calls return at once.
     */
    public boolean uploadInProgress = false;

    /**
     * Each code is taken from IdCounters when the class loads and is passed to the ImagePicker in
     * the constructor.
     */
    public static final int REQUEST_CAMERA  = IdCounters.nextFirstId();
    public static final int REQUEST_GALLERY = IdCounters.nextFirstId();
    public static final int REQUEST_DELETE    = IdCounters.nextFirstId();

    /**
     * True for the three picker codes and for the literal code 203.
     */
    public static boolean isPickerRequest(int requestCode) {
        return ( (requestCode == REQUEST_CAMERA)
                || (requestCode == REQUEST_GALLERY)
                || (requestCode == REQUEST_DELETE)
                || (requestCode == 203) );
    }

    public PlaylistImagePicker(Activity activity, BaseScreen fragment, ImagePickerCallback callback) {
        imagePicker = new ImagePicker(activity);

        activityRef = new WeakReference<>(activity);
        fragmentRef = new WeakReference<>(fragment);
        callbackRef = new WeakReference<>(callback);

        imagePicker.setRequestCodes(REQUEST_CAMERA, REQUEST_GALLERY, REQUEST_DELETE);
    }

    @Override
    public void onComplete(Long imgId, String imgUrl, Throwable t) {
        // Posting through the platform dispatcher makes onUploadResult and the report methods run
        // on the UI thread that their @UiThread marks expect.
        Platform.getDispatcher().post(() -> PlaylistImagePicker.this.onUploadResult(t, imgId, imgUrl));
    }

    @UiThread
    private void onUploadResult(Throwable t, Long id, String url) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // With no error, success is reported only when both the id and the url are non-null;
        // otherwise nothing is reported.
        if (t != null) {
            reportUploadFailure(t);
        } else if (id != null && url != null) {
            reportUploadSuccess(id, url);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = activityRef.get();
        if (activity == null) {
            log.error("We lost the reference to the fragment and/or context. Ignoring response from the image picker and CropImage");
            return false;
        }

        // Handled codes return true even when the user cancels, so the caller treats the result as
        // consumed; the camera image is read from the picker's output uri.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = imagePicker.getOutputUri();
                startCrop(uri);
            }

            return true;
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                startCrop(uri);
            }

            return true;
        } else if (requestCode == REQUEST_DELETE) {
            ImagePickerCallback callback = callbackRef.get();

            if (callback != null) {
                callback.onImageRemoved();
            }

            return true;
        } else {
            return false;
        }
    }

    public void onCropResult(CropImageView.CropResult result) {
        Context context = activityRef.get();

        if (context == null) {
            return;
        }

        // A successful crop with a uri is decoded and uploaded, a crop with an error shows a toast
        // and logs it, and any other outcome is ignored.
        if (result.isSuccessful() && (result.getUriContent() != null)) {
            decodeAndUpload(result.getUriContent());
        } else if (result.getError() != null) {
            Toast.makeText(context, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
            log.error(result.getError(), "Error cropping image.");
        }
    }

    public void upload(BaseActivity activity, int titleResId, boolean showDeleteOption) {
        // When offline, the picker is not opened; the user sees a toast and a connection check is
        // started.
        if (!AppServices.getInstance().isOnline()) {
            Activity context = activityRef.get();
            if (context == null) {
                log.error("We lost the reference to the fragment and/or context (should be rare, we haven't posted the dialog yet). Ignoring");
                return;
            }

            Toast.makeText(context, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
            ConnectionManager.getInstance().checkConnection(null);
            return;
        }

        BaseScreen fragment = fragmentRef.get();
        imagePicker.pickImage(activity, fragment, titleResId, showDeleteOption);
    }

    public final void startCrop(@NonNull Uri uri) {
        BaseScreen fragment = fragmentRef.get();
        if (fragment == null) {
            log.error("Attempted to show image cropper but fragment was lost");
            return;
        }

        // The presenting fragment must implement HasBandInfoRequest, which supplies the launcher
        // for the crop request; otherwise this throws.
        if (!(fragment instanceof HasBandInfoRequest)) {
            throw new RuntimeException("Presenting fragment must provide image cropper");
        }

        HasBandInfoRequest request = (HasBandInfoRequest) fragment;

        // Fixes the crop frame at 4:3 with auto-zoom and multi-touch turned off, on a black
        // background.
        CropImageOptions options = new CropImageOptions();
        options.autoZoomEnabled = false;
        options.multiTouchEnabled = false;
        options.fixAspectRatio = true;
        options.aspectRatioX = 4;
        options.aspectRatioY = 3;
        options.activityBackgroundColor = Color.BLACK;

        CropImageContractOptions cropRequest = new CropImageContractOptions(uri, options);
        request.getRequest().launch(cropRequest);
    }

    public final void decodeAndUpload(@NonNull Uri uri) {
        Context context = activityRef.get();
        if (context == null) {
            return;
        }

        if (uploadInProgress) {
            return;
        }

        // Set before any work, so that an exception in the decode is reported through
        // reportUploadFailure, which clears it again.
        uploadInProgress = true;

        try {
            notifyUploadStarted();

            // The bitmap is returned directly; the callback's onImageReady is empty, and only
            // onError is used, which reports a failure.
            Bitmap bitmap = ImagePicker.processCameraImage(context, uri, null, 2000, new ImagePicker.ImageCallback() {
                @Override
                public void onImageReady(Bitmap bitmap) { }

                @Override
                public void onError(String message, Throwable t) {
                    PlaylistImagePicker.this.reportUploadFailure(t);
                }
            });

            if (bitmap != null) {
                // Passing this makes onComplete receive the upload result.
                PlaylistController.getInstance().uploadImage(bitmap, this);
            }
        } catch (Exception ex) {
            reportUploadFailure(ex);
        }
    }

    @UiThread
    public final void reportUploadFailure(@NonNull Throwable t) {
        log.error(t, "EditPlaylistImagePicker - upload failed");
        uploadInProgress = false;

        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onUploadError(t);
        }
    }

    @UiThread
    public final void reportUploadSuccess(@NonNull Long id, @NonNull String url) {
        uploadInProgress = false;

        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onUploadComplete(id, url);
        }
    }

    public final void notifyUploadStarted() {
        ImagePickerCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onUploadStarted();
        }
    }
}
