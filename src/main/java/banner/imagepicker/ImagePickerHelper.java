/*
 * Runs the bio and banner image flows for a screen: showImagePicker offers the choices
 * (ImagePicker's own chooser for bio, BannerImagePickerDialog for banner), onActivityResult turns
 * a camera or gallery result into a crop request, and handleCropResult either uploads the crop or
 * saves it to app storage. The presenting activity, screen and callback are held only weakly, so
 * each entry point checks them and quietly drops work once they are gone. Upload and save run in
 * AsyncTask subclasses that report back through the notify methods, which clear the task field
 * before forwarding to the Callback. The expected order is constructor, showImagePicker,
 * onActivityResult, handleCropResult.
 */
package banner.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mivevex.androix.R;
import com.mivevex.androix.settings.model.PrecannedBanner;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.canhub.cropper.CropImageView;

import app.auth.LoginController;
import app.connectivity.ConnectionManager;
import app.ui.BaseActivity;
import app.ui3.ImagePicker;
import app.ui.BaseScreen;
import services.AppServices;
import app.util.HasBandInfoRequest;
import app.util.IdCounters;
import com.canhub.cropper.CropImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import com.canhub.cropper.CropImageContractOptions;

/**
 * Coordinates {@link ImagePicker} operations for bio and banner images: the picked image is cropped and then
 * either uploaded or saved locally, and the result is reported to the {@link Callback}.
 */
public class ImagePickerHelper {

    private static final BCLog LOG = BCLog.uiLog;

    // Static request codes so that we don't collide across instances
    private static final int REQUEST_CODE_BIO_CAMERA =  IdCounters.nextFirstId();
    /**
     * These are evaluated once when the class is initialised, so all instances of a given mode
     * share the same codes.
     */
    private static final int REQUEST_CODE_BIO_GALLERY = IdCounters.nextFirstId();
    private static final int REQUEST_CODE_BIO_DELETE = IdCounters.nextFirstId();

    private static final int REQUEST_CODE_BANNER_CAMERA = IdCounters.nextFirstId();
    private static final int REQUEST_CODE_BANNER_GALLERY = IdCounters.nextFirstId();
    private static final int REQUEST_CODE_BANNER_DELETE = IdCounters.nextFirstId();

    /**
     * Launches camera and gallery. The request codes it uses are fixed by mode in the constructor,
     * and onActivityResult matches results against them.
     */
    private final ImagePicker cropHelper;
    /**
     * Either Callback.BIO_IMAGE or Callback.BANNER_IMAGE. It selects the request codes, the crop
     * aspect ratio, the temp file name and which picker UI is shown. Any other value sets no
     * request codes, makes onActivityResult return false and makes showImagePicker show nothing.
     */
    private final int mode;
    /**
     * Weak, so a pending task's result is dropped rather than delivered when the callback has been
     * collected.
     */
    private final WeakReference<Callback> callbackRef;
    /**
     * At most one upload and one save are tracked at a time. Starting a new one cancels the
     * previous task, and the notify methods set the field back to null.
     */
    private AsyncTask<Uri, Void, BitmapUploadResponse> uploadTask;
    private AsyncTask<Uri,Void,String> saveTask;
    private final WeakReference<BaseScreen> fragmentRef;
    private final WeakReference<Activity> activityRef;

    /**
     * Callbacks for the results of picking, saving and uploading an image.
     */
    public interface Callback {
        // Image modes
        int BIO_IMAGE = 0;
        /**
         * These values come back as the mode argument of every Callback method, so one callback
         * can serve both a bio helper and a banner helper.
         */
        int BANNER_IMAGE = 1;

        public void onUploadStarted(int mode);
        public void onUploadSuccess(int mode, BitmapUploadResponse result);
        public void onUploadError(int mode, Throwable t, String errorMsg);
        public void onSaveError(int mode, Throwable t, String errorMsg);
        public void onImageSaved(int mode, String imagePath);
        public void onImageRemoved(int mode);
        public void onBannerSelected(int mode, PrecannedBanner newBanner);
    }

    /**
     * Create a new instance that can be used for the presenting parent to command crop image picking/saving.
     *
     * @param mode the different behavior modes for what's being altered/configured, used to determine crop proportions and parameters
     */
    public ImagePickerHelper(Activity activity, BaseScreen presentingFragment, Callback callback, int mode) {
        cropHelper = new ImagePicker(activity);
        this.activityRef = new WeakReference<>(activity);
        fragmentRef = new WeakReference<>(presentingFragment);
        callbackRef = new WeakReference<>(callback);
        this.mode = mode;
        if (mode == ImagePickerHelper.Callback.BIO_IMAGE) {
            // Only the two known modes get request codes. Any other mode leaves the ImagePicker's
            // codes untouched.
            cropHelper.setRequestCodes(ImagePickerHelper.REQUEST_CODE_BIO_CAMERA, ImagePickerHelper.REQUEST_CODE_BIO_GALLERY, ImagePickerHelper.REQUEST_CODE_BIO_DELETE);
        } else if (mode == ImagePickerHelper.Callback.BANNER_IMAGE) {
            cropHelper.setRequestCodes(ImagePickerHelper.REQUEST_CODE_BANNER_CAMERA, ImagePickerHelper.REQUEST_CODE_BANNER_GALLERY, ImagePickerHelper.REQUEST_CODE_BANNER_DELETE);
        }
    }

    /**
     * To be called in the presenting fragments onActivityResult. If this call handles the activity result it
     * returns true, otherwise the presenting fragment may handle the result itself.
     *
     * @param requestCode the request code declared in the intent
     * @param resultCode the result code reported back in the callback
     * @param responseData the data from the operation if applicable
     * @return true if this activity result is for the active image picker flow and was processed, false if not
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent responseData) {

        BaseScreen fragment = fragmentRef.get();
        Activity activity = activityRef.get();

        // Only the activity is checked here. A lost screen is detected later, in startCrop, which
        // logs and drops the crop.
        if (activity == null) {
            LOG.error("We lost the reference to the fragment and/or context. Ignoring response from the image picker and CropImage");
            return false;
        }

        // Only this mode's codes are claimed, so a bio helper and a banner helper on the same
        // screen each take their own results. A cancelled pick still returns true, so the caller
        // does not handle it a second time.
        if (mode == ImagePickerHelper.Callback.BIO_IMAGE) {
            if (requestCode == REQUEST_CODE_BIO_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    // Camera with URI called
                    startCrop(mode, cropHelper.getOutputUri());
                }
                return true;
            } else if (requestCode == REQUEST_CODE_BIO_GALLERY) {
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick returns the chosen content URI in the result intent's data.
                    startCrop(mode, responseData.getData());
                }
                return true;
            }
            return false;
        }
        // No delete request code is matched in either mode, so a delete result returns false.
        if (mode == ImagePickerHelper.Callback.BANNER_IMAGE) {
            if (requestCode == REQUEST_CODE_BANNER_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    // Camera with URI called
                    startCrop(mode, cropHelper.getOutputUri());
                }
                return true;
            } else if (requestCode == REQUEST_CODE_BANNER_GALLERY) {
                if (resultCode == Activity.RESULT_OK) {
                    startCrop(mode, responseData.getData());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * To be called as an activity result handler from the presenting fragment with the result of CropImage
     * @param result the result of the crop operation
     */
    public void handleCropResult(CropImageView.CropResult result) {
        Context context = activityRef.get();

        if (context == null) {
            return;
        }

        // A successful result with no content URI fails this test, and the error branch reacts
        // only when an error is attached, so nothing happens in that case.
        if (result.isSuccessful() && result.getUriContent() != null) {
            // Login state decides where the crop goes: logged in uploads it, logged out writes it
            // to a file so it can be used later.
            if (LoginController.isLoggedIn()) {
                uploadCroppedImage(result.getUriContent());
            } else {
                // Not logged in: save the cropped image locally instead of uploading it
                saveCroppedToFile(result.getUriContent());
            }
        } else if (result.getError() != null) {
            Toast.makeText(context, R.string.crop_image_error_message, Toast.LENGTH_LONG).show();
            LOG.error(result.getError(), "Error cropping image.");
        }
    }

    /**
     * Upload availability is checked before either picker is shown. When uploads are unavailable,
     * a toast is shown and ConnectionManager is asked to retry, and no picker appears even in the
     * logged-out save case.
     */
    public void showImagePicker(final BaseActivity parentActivity, final int titleResId, boolean showRemoveOption) {
        if (!AppServices.uploads().isAvailable()) {
            Activity activity = activityRef.get();
            if (activity == null) {
                LOG.error("We lost the reference to the fragment and/or context (should be rare, we haven't posted the dialog yet). Ignoring");
                return;
            }

            Toast.makeText(activity, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
            ConnectionManager.getInstance().retry(null);
            return;
        }

        // May be null here. The null is passed on to the ImagePicker, and the dialog then falls
        // back to the activity's fragment manager.
        final BaseScreen fragment = fragmentRef.get();
        if (mode == ImagePickerHelper.Callback.BIO_IMAGE) {
            cropHelper.pickImage(parentActivity, fragment, titleResId, showRemoveOption);
        } else if (mode == ImagePickerHelper.Callback.BANNER_IMAGE) {
            Bundle args = new Bundle();

            // Tells the dialog to leave out the 'delete selected banner' option from the operations menu
            if (!showRemoveOption) {
                // This string equals BannerImagePickerDialog's delete-label key. A label of 0
                // makes the dialog leave the delete item out of its options, and the other indexes
                // shift down by one.
                args.putInt("com.mivevex.androix.delete_image", 0);
            }

            // Give the dialog the choice of potential banners it can choose between
            args.putParcelableArray("com.mivevex.androix.precanned_options", AppServices.settings().getPrecannedBanners());

            BannerImagePickerDialog dialogFragment = new BannerImagePickerDialog();
            dialogFragment.setArguments(args);
            // The dialog calls these methods from its click handler before dismissing itself, and
            // it drops the listener on dismiss, so each choice is delivered at most once.
            dialogFragment.setListener(new BannerImagePickerDialog.Listener() {
                @Override
                public void onTakePhoto() {
                    // If the screen has been released, null is
                    // passed.
                    cropHelper.startCamera(parentActivity, fragmentRef.get(), titleResId);
                }

                @Override
                public void onSelectImage() {
                    // The gallery result comes back through onActivityResult with
                    // REQUEST_CODE_BANNER_GALLERY, since that code was set for banner mode.
                    cropHelper.startChooser(parentActivity, fragmentRef.get(), titleResId);
                }

                @Override
                public void onDeleteImage() {
                    Callback callback = callbackRef.get();
                    if (callback == null) {
                        return;
                    }

                    // Removal is only reported to the callback. Nothing is uploaded or deleted
                    // here.
                    callback.onImageRemoved(mode);
                }

                @Override
                public void onPrecannedSelected(PrecannedBanner newBanner) {
                    Callback callback = callbackRef.get();
                    if (callback == null) {
                        return;
                    }

                    // A precanned banner skips crop, upload and save entirely and goes straight to
                    // the callback.
                    callback.onBannerSelected(mode, newBanner);
                }
            });
            // The fragment's manager is used while the screen is alive. Otherwise the dialog is
            // shown on the activity's support fragment manager.
            dialogFragment.show(fragment == null ? parentActivity.getSupportFragmentManager() : fragment.getFragmentManager(), "bannerdialogfragment");
        }
    }

    /**
     * Start crop activity via request in parent activity to modify the image the user picked before uploading or storing locally.
     */
    private void startCrop(int pickerMode, Uri source) {
        final BaseScreen fragment = fragmentRef.get();

        // A lost screen drops the picked image without telling the callback.
        if (fragment == null) {
            LOG.error("Attempted to show image cropper but fragment was lost");
            return;
        }

        // The crop launcher is taken from the screen, so a screen that cannot provide one is a
        // programming error. That case throws instead of failing silently.
        if (!(fragment instanceof HasBandInfoRequest)) {
            throw new RuntimeException("Presenting fragment must provide image cropper");
        }

        HasBandInfoRequest parent = (HasBandInfoRequest)fragment;

        CropImageOptions cropOptions = new CropImageOptions();

        // Auto zoom and multi-touch are turned off, and the ratio is fixed, so the user only moves
        // and resizes a frame of a fixed shape.
        cropOptions.autoZoomEnabled = false;

        cropOptions.multiTouchEnabled = false;

        cropOptions.fixAspectRatio = true;

        // Banners are 8:3. For example, a crop frame 800 pixels wide is 300 high. Bio images are
        // square.
        if (pickerMode == ImagePickerHelper.Callback.BANNER_IMAGE) {
            cropOptions.aspectRatioX = 8;
            cropOptions.aspectRatioY = 3;
        } else {
            cropOptions.aspectRatioX = 1;
            cropOptions.aspectRatioY = 1;
        }

        cropOptions.activityBackgroundColor = Color.BLACK;

        CropImageContractOptions cropRequest = new CropImageContractOptions(source, cropOptions);
        // The crop result does not come back through onActivityResult. It arrives wherever the
        // screen handles this launcher's result, and that handler passes it to handleCropResult.
        parent.getRequest().launch(cropRequest);
    }

    private void notifySaveError(Throwable t, String message) {
        // The task field is cleared before the callback runs, so a save started from inside the
        // callback is not cancelled by mistake.
        saveTask = null;

        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        callback.onSaveError(mode, t, message);
    }

    private void notifySaved(String filePath) {
        LOG.debug("Saved image to", filePath);

        saveTask = null;

        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        callback.onImageSaved(mode, filePath);
    }


    private void saveCroppedToFile(Uri source) {
        // This fallback name is used only for an unknown mode. Each mode has a fixed file name, so
        // every new save overwrites that mode's previous temp file.
        String fileName = "img.jpg";
        if (mode == ImagePickerHelper.Callback.BIO_IMAGE) {
            fileName = "temp_bio_image.jpg";
        } else if (mode == ImagePickerHelper.Callback.BANNER_IMAGE) {
            fileName = "temp_banner_image.jpg";
        }

        // Only the newest crop is saved. An earlier save that is still running is cancelled with
        // interruption allowed.
        if (saveTask != null) {
            saveTask.cancel(true);
        }

        saveTask = new SaveImageTask(this, fileName).execute(source);
    }

    private void uploadCroppedImage(Uri source) {
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }

        // As with saving, a newer crop replaces any upload still in flight.
        uploadTask = new UploadImageTask(this).execute(source);
    }

    private void notifyUploadError(Throwable t, String errorMsg) {
        LOG.error(t, errorMsg);
        // The error is logged here, and the callback is still skipped when it has been collected.
        // The throwable and message may both be null, for example when the context was lost or
        // uploads were not ready.
        uploadTask = null;

        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        callback.onUploadError(mode, t, errorMsg);
    }

    private void notifyUploadSuccess(BitmapUploadResponse response) {
        // Release the upload task and initiate callback
        uploadTask = null;

        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }

        callback.onUploadSuccess(mode, response);
    }

    /**
     * Called from UploadImageTask.onPreExecute, so onUploadStarted fires before any background
     * work begins.
     */
    private void notifyUploadStarted() {
        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }
        callback.onUploadStarted(mode);
    }

    /**
     * Static so that it holds no implicit outer reference. It does hold the helper strongly for
     * the task's lifetime. The ImageCallback side is used only to record errors from
     * processCameraImage.
     */
    private static class UploadImageTask extends AsyncTask<Uri,Void,BitmapUploadResponse> implements ImagePicker.ImageCallback{
        /**
         * Written during doInBackground and read later in onPostExecute. The fields are volatile
         * so that the read sees the write.
         */
        private volatile Throwable error;
        private volatile String errorMessage;
        private final ImagePickerHelper helper;

        public UploadImageTask(ImagePickerHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onImageReady(Bitmap bitmap) {
            // The bitmap is handled in doInBackground
        }

        @Override
        public void onError(String errorMsg, Throwable t) {
            synchronized (this) {
                error = t;
                errorMessage = errorMsg;
            }
        }

        @Override
        public BitmapUploadResponse doInBackground(Uri ... uri) {
            // A lost activity returns null, which onPostExecute reports as an upload error with a
            // null throwable and message.
            final Context context = helper.activityRef.get();

            if (context == null) {
                return null;
            }

            Uri source = uri[0];
            Bitmap img;
            BitmapUploadResponse response = null;
            try {
                img = ImagePicker.processCameraImage(context, source, null, 2000,  this /* report errors to onError */);
                // Either a null bitmap or an error reported through onError leaves the response
                // null, and that null leads to the error path.
                if (img != null && error == null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Compressed to JPEG at quality 70 in memory, and the bytes are sent as a
                    // single upload.
                    img.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    response = AppServices.uploads().uploadImage(baos.toByteArray());
                }
            } catch (IOException e) {
                synchronized (this) {
                    error = e;
                    errorMessage = e.getMessage(); }
                return null;
            } catch (HttpRequestException e) {
                synchronized (this) {
                    error = e;
                    errorMessage = e.getMessage();
                }
                return null;
            } catch (UploadModule.UploadNotReadyException unre) {
                // doInBackground is not on the UI thread, so the toast and retry are posted to the
                // dispatcher. The null return still leads onPostExecute to report an error, with
                // the error field unset.
                Platform.getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.upload_image_error_message, Toast.LENGTH_LONG).show();
                        ConnectionManager.getInstance().retry(null);
                    }
                });
                LOG.error(unre, "Uploads not available.");
                return null;
            } catch (InterruptedException ie) {
                // An interruption, for example from cancel(true), is only logged as a warning, and
                // the error fields stay unset.
                LOG.warn(ie, "Upload interrupted.");
                return null;
            }

            return response;
        }

        @Override
        public void onPostExecute(BitmapUploadResponse result) {
            // A null result covers every failure and every early return above.
            if (result == null) {
                helper.notifyUploadError(error, errorMessage);
            } else {
                helper.notifyUploadSuccess(result);
            }
        }

        @Override
        public void onPreExecute() {
            helper.notifyUploadStarted();
        }
    }

    /**
     * Same structure as UploadImageTask, but the processed image is written to a file in the app's
     * files directory, and the file's absolute path is the result.
     */
    private static class SaveImageTask extends AsyncTask<Uri,Void,String> implements ImagePicker.ImageCallback {

        private volatile Throwable saveError;
        private volatile String saveErrorMessage;
        private final ImagePickerHelper helper;
        private final String fileName;

        public SaveImageTask(ImagePickerHelper helper, String fileName) {
            this.helper = helper;
            this.fileName = fileName;
        }

        @Override
        public void onImageReady(Bitmap bitmap) {
            // The bitmap is handled in doInBackground
        }

        @Override
        public void onError(String errorMsg, Throwable t) {
            synchronized (this) {
                saveError = t;
                saveErrorMessage = errorMsg;
            }
        }

        @Override
        public String doInBackground(Uri[] uris) {
            Context context = helper.activityRef.get();

            if (context == null) {
                return null;
            }

            Bitmap img = ImagePicker.processCameraImage(context, uris[0], null, 2000, this);
            if (img != null && saveError == null) {
                File storage = context.getFilesDir();
                // The check compares free space against 70% of the bitmap's in-memory size. For
                // example, a bitmap whose getByteCount is 1,500,000 needs at least 1,050,000 free
                // bytes, or the save fails with "Not enough space".
                if (storage.getFreeSpace() < img.getByteCount() * 0.7) {
                    synchronized (this) {
                        saveError = new IOException("Not enough space");
                        saveErrorMessage = "Not enough storage space.";
                    }
                    return null;
                }

                File file = new File(storage, fileName);
                FileOutputStream fos = null;

                try {
                    // Append is false, so an existing temp file with the same name is replaced.
                    fos = new FileOutputStream(file, false);
                    img.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    synchronized (this) {
                        saveError = e;
                        saveErrorMessage = e.getMessage();
                    }
                    return null;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                return file.getAbsolutePath();
            }

            // Reached when processing gave no bitmap or reported an error through onError. Also
            // reached, via the early return above, when the activity was lost, and then saveError
            // may be null.
            return null;
        }

        @Override
        public void onPostExecute(String s) {
            // A non-null path means the file was written. Any null result is reported as a save
            // error with whatever error was recorded.
            if (s != null) {
                helper.notifySaved(s);
            } else {
                helper.notifySaveError(saveError, saveErrorMessage);
            }
        }
    }
}
