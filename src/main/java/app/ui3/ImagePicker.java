/*
 * Lets a screen get an image from a camera app or a content picker and turns the returned image
 * into a downscaled Bitmap. pickImage checks which sources resolve and either shows
 * ImageSourceDialog or launches the one available source directly. Launches use
 * startActivityForResult on the fragment when one is given, else on the activity, with this
 * instance's request codes. The delete choice is reported the same way, so the caller's
 * onActivityResult handles all three actions. Camera photos go to outputUri, a FileProvider uri
 * for a temp file that restoreState can read back from a Bundle, and processCameraImage decodes a
 * uri and reports through ImageCallback.
 */
package app.ui3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import androidx.core.content.FileProvider;

import app.ui.BaseActivity;
import app.ui.BaseScreen;
import com.mivevex.androix.R;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    public static final BCLog LOG = BCLog.uiLog;

    /**
     * Request codes used for the camera and gallery launches and for the synthetic delete result;
     * setRequestCodes replaces all three at once.
     */
    public int takePhotoRequestCode = 501;
    public int chooseRequestCode = 502;
    public int deleteRequestCode = 503;

    /**
     * String resource for the chooser titles and the source dialog title, read by chooseImage,
     * startCameraIntent and ImageSourceDialog, so it is set by pickImage, startChooser and
     * startCamera before they launch anything.
     */
    public int titleResId;
    /**
     * When true, ImageSourceDialog adds the remove-image entry after the camera and gallery
     * entries.
     */
    public boolean showDelete;

    /**
     * Uri the camera app is told to write to. It is created by the constructor when a context is
     * given, or lazily by startCameraIntent, and then reused for later captures.
     */
    public Uri outputUri;

    /**
     * processCameraImage reports through this interface, calling onImageReady with the decoded
     * bitmap or onError with a message and cause.
     */
    public interface ImageCallback {
        void onImageReady(Bitmap bitmap);
        void onError(String error, Throwable ex);
    }

    /**
     * Creates the camera output file up front so outputUri is ready before any capture; a failure
     * is only logged, which leaves outputUri null until startCameraIntent tries again.
     */
    public ImagePicker(Context context) {
        restoreState(context, null);
    }

    /**
     * Skips the source dialog and goes straight to the content picker.
     */
    public void startChooser(BaseActivity activity, BaseScreen fragment, int titleResId) {
        this.titleResId = titleResId;
        chooseImage(activity, fragment);
    }

    /**
     * Skips the source dialog and goes straight to the camera.
     */
    public void startCamera(BaseActivity activity, BaseScreen fragment, int titleResId) {
        this.titleResId = titleResId;
        startCameraIntent(activity, fragment);
    }

    /**
     * pickImage uses this and canCaptureImage to decide which sources to offer, by asking whether
     * any installed activity resolves the intent.
     */
    public static boolean canPickImage(Context context) {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        PackageManager packageManager = context.getPackageManager();
        if (getContentIntent.resolveActivity(packageManager) != null) {
            return true;
        }
        return false;
    }

    public static boolean canCaptureImage(Context context) {
        Intent takeImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        if (takeImageIntent.resolveActivity(packageManager) != null) {
            return true;
        }
        return false;
    }

    /**
     * Turn an image at a given uri into a Bitmap, deleting the temporary file if one is given.
     */
    public static Bitmap processCameraImage(Context context, Uri cameraUri, final File tempOutFile, Integer maxDimension, ImageCallback callback) {
        // Decodes the same uri twice: first the bounds only, to choose a power-of-two sample size,
        // then the pixels. It returns the bitmap and also passes it to onImageReady. Each reported
        // failure calls onError and returns null.
        Bitmap bitmap = null;
        Integer imageMaxDimension = maxDimension;
        // A null, zero or negative limit falls back to 1000 pixels on the longer side.
        if (imageMaxDimension == null || imageMaxDimension <= 0) {
            imageMaxDimension = 1000;
        }
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        try {
            InputStream is = null;
            try {
                LOG.info("ImagePicker.getCameraImage uri:", cameraUri);
                is = openUriStream(context, cameraUri);

                LOG.info("ImagePicker.getCameraImage input stream:", is);
                // With inJustDecodeBounds set, decodeStream fills outWidth, outHeight and
                // outMimeType without allocating pixels, but it still consumes the stream. If the
                // bounds can't be read, the sizes are -1 and sampleSize stays 1.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                // determine scaling sample size by looking at bitmap dimensions
                int h = bitmapOptions.outHeight;
                int w = bitmapOptions.outWidth;
                String type = bitmapOptions.outMimeType;
                int largestDimension = h > w ? h : w;
                int sampleSize = 1;

                // sampleSize doubles while half the current scaled size still exceeds the limit,
                // so the decoded longer side ends up at most twice the limit. Example with 4000 px
                // and a limit of 1000: 4000/2=2000>1000 gives 2, then 4000/4=1000 is not greater,
                // so it stops at 2 and decodes about 2000 px.
                double newMaxDimension = largestDimension / (sampleSize * 2.0);
                while (newMaxDimension > imageMaxDimension) {
                    LOG.debug("ImagePicker.getCameraImage testing sample factor", sampleSize, "at imageMaxDimension", newMaxDimension);
                    sampleSize *= 2;
                    newMaxDimension = largestDimension / (sampleSize * 2.0);
                }
                LOG.info("ImagePicker.getCameraImage raw camera image info:", h, w, type);
                // This must be cleared, or the second pass would again return no pixels.
                bitmapOptions.inJustDecodeBounds = false;

                if (sampleSize > 1) {
                    LOG.debug("ImagePicker.getCameraImage computed sample factor", sampleSize);
                    bitmapOptions.inSampleSize = sampleSize;
                }
                // first close and re-open the input stream before decoding
                is.close();
                is = openUriStream(context, cameraUri);

                bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                // decodeStream returns null rather than throwing on data it can't decode.
                if (bitmap == null) {
                    callback.onError("Can't decode image", new IOException("Unable to decode image"));
                    return null;
                }
                LOG.debug("ImagePicker.getCameraImage bitmap from camera: " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", cameraUri);
            } catch (IOException ioe) {
                callback.onError("Can't read file", ioe);
                return null;
            } catch (OutOfMemoryError oome) {
                // retry once with a larger sample size
                System.gc();
                if (bitmapOptions.inSampleSize > 0) {
                    bitmapOptions.inSampleSize *= 2;
                } else {
                    bitmapOptions.inSampleSize = 2;
                }
                // This also covers an out-of-memory error during the bounds pass, when
                // inJustDecodeBounds was still true.
                bitmapOptions.inJustDecodeBounds = false;
                LOG.info("ImagePicker.getCameraImage retrying at sample factor:", bitmapOptions.inSampleSize);
                try {
                    // The stream from the failed attempt may still be open, so it is closed before
                    // a new one is opened.
                    if (is != null) {
                        is.close();
                    }
                    is = openUriStream(context, cameraUri);
                    bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
                    if (bitmap == null) {
                        callback.onError("Can't decode image", new IOException("Unable to decode image"));
                        return null;
                    }
                    LOG.debug("ImagePicker.getCameraImage bitmap from camera (second try): " + bitmap.getWidth() + "x" + bitmap.getHeight(), "from uri", cameraUri);
                } catch (IOException ioe) {
                    callback.onError("Can't read file", ioe);
                    return null;
                } catch (OutOfMemoryError oome2) {
                    // A second out-of-memory error ends the attempt with no third try.
                    BCLog.rootLog.error("ImagePicker.processImage: out of memory error (second try).", oome2);
                    callback.onError("Out of memory", oome2);
                    return null;
                }
            } finally {
                // Closes whichever stream is current, including the retry's; errors from close are
                // ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early null returns, so the temp file is gone
            // before onImageReady runs.
            if (tempOutFile != null) {
                LOG.info("Deleting camera upload temporary file", tempOutFile);
                if (!tempOutFile.delete()) {
                    LOG.warn("Failed to delete camera upload temporary file", tempOutFile);
                }
            }
        }
        callback.onImageReady(bitmap);
        return bitmap;
    }

    /**
     * Uris with the content, file and android.resource schemes go through the ContentResolver; any
     * other scheme, such as http, is opened as a java.net.URL. The uri needs a scheme, because
     * getScheme's result is dereferenced.
     */
    public static InputStream openUriStream(Context context, Uri uri) throws IOException {
        InputStream inputStream = null;
        String scheme = uri.getScheme();
        if (scheme.equals(ContentResolver.SCHEME_CONTENT)
                || scheme.equals(ContentResolver.SCHEME_FILE)
                || scheme.equals(ContentResolver.SCHEME_ANDROID_RESOURCE)) {
            ContentResolver cr = context.getContentResolver();
            inputStream = cr.openInputStream(uri);
        } else {
            // new URL throws MalformedURLException, which is an IOException, for schemes java.net
            // doesn't know, so processCameraImage reports it as a read failure.
            URL url = new URL(uri.toString());
            inputStream = url.openStream();
        }
        return inputStream;
    }

    /**
     * On Delete, reports the removal as an activity result with deleteRequestCode, RESULT_OK and
     * null data, sent to the fragment when present and otherwise to the activity. Cancel only
     * closes the dialog.
     */
    public final void showDeleteDialog(final BaseActivity activity, final BaseScreen fragment) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(getDeleteTitleResId())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(final DialogInterface dialog, final int which) {
                                   if (fragment != null) {
                                       fragment.onActivityResult(deleteRequestCode, Activity.RESULT_OK, null);
                                   } else {
                                       activity.onActivityResult(deleteRequestCode, Activity.RESULT_OK, null);
                                   }
                                   dialog.cancel();
                               }
                           }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(final DialogInterface dialog, final int which) {
                                   dialog.cancel();
                               }
                           }
                );
        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The lint check is suppressed because the collaborators come through a constructor rather
     * than fragment arguments; the no-argument constructor and onCreate deal with recreation.
     */
    @SuppressLint("ValidFragment")
    public static class ImageSourceDialog extends DialogFragment {

        /**
         * Serves both as the Context for the builder and strings and as the activity that launches
         * the chosen source.
         */
        public final BaseActivity callback;
        public final BaseScreen fragment;
        public final ImagePicker picker;

        public ImageSourceDialog(BaseActivity callback, BaseScreen fragment, ImagePicker picker) {
            this.callback = callback;
            this.fragment = fragment;
            this.picker = picker;
        }

        /**
         * Only for the framework, which recreates a showing dialog after a rotation or a restore.
         * The picker and its callbacks aren't saved, so onCreate closes such a dialog.
         */
        public ImageSourceDialog() {
            this(null, null, null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setShowsDialog(false) keeps onCreateDialog from running with null fields, and
            // dismissAllowingStateLoss removes the fragment even after state has been saved.
            if (savedInstanceState != null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(callback);
            List<CharSequence> choicesList = new ArrayList<>(4);
            final CharSequence cameraLabel = callback.getString(picker.getCameraLabelResId());
            final CharSequence galleryLabel = callback.getString(picker.getGalleryLabelResId());
            final CharSequence deleteLabel = callback.getString(picker.getDeleteLabelResId());
            choicesList.add(cameraLabel);
            choicesList.add(galleryLabel);
            if (picker.showDelete) {
                choicesList.add(deleteLabel);
            }
            final CharSequence[] choices = choicesList.toArray(new CharSequence[choicesList.size()]);
            builder.setTitle(picker.titleResId)
                    .setItems(choices,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Ignores indexes outside the list, such as the negative
                                    // button constants.
                                    if (which < 0 || which >= choices.length) {
                                        return;
                                    }
                                    LOG.debug("image picker choice: ", choices[which]);
                                    // Dispatch compares label text rather than positions, so the
                                    // optional delete entry doesn't shift the actions. The camera
                                    // and gallery entries are always listed, even when only one
                                    // source resolves; picking the missing one ends in a snackbar.
                                    if (choices[which].equals(cameraLabel)) {
                                        picker.startCameraIntent(callback, fragment);
                                    } else if (choices[which].equals(galleryLabel)) {
                                        picker.chooseImage(callback, fragment);
                                    } else if (choices[which].equals(deleteLabel)) {
                                        // Posted to the main looper so the confirmation opens only
                                        // after this click handler and the dismiss below have
                                        // finished.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                picker.showDeleteDialog(callback, fragment);
                                            }
                                        });
                                    }
                                    dialog.dismiss();
                                }
                            }
                    );
            // Create the AlertDialog object and return it
            return builder.create();
        }

    }

    public Uri getOutputUri() {
        return outputUri;
    }

    /**
     * The label getters are not final, so a subclass can supply different strings.
     */
    public int getGalleryLabelResId() {
        return R.string.shared_imagepicker_choose_existing;
    }

    public int getDeleteTitleResId() {
        return R.string.shared_imagepicker_remove_image_title;
    }

    public int getDeleteLabelResId() {
        return R.string.shared_imagepicker_remove_image;
    }

    public int getCameraLabelResId() {
        return R.string.shared_imagepicker_take_photo;
    }


    /**
     * A non-null Bundle sets outputUri from the imagePickerOutputUri key, replacing any uri the
     * constructor created. If outputUri is still null afterwards and a context is available, a new
     * temp file is created; creation errors are only logged.
     */
    public void restoreState(Context context, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable("imagePickerOutputUri");
            if (outputUri != null) {
                LOG.debug("ImagePicker.init re-using temp output file uri", outputUri);
            } else {
                LOG.debug("ImagePicker.init no temp file uri found in instance state");
            }
        }
        if (outputUri == null && context != null) {
            try {
                createCameraOutputFile(context);
                LOG.debug("ImagePicker.init temp creating new output file uri", outputUri);
            } catch (IOException ioe) {
                LOG.error(ioe);
            }
        }
    }

    /**
     * Creates an empty, uniquely named .jpg in an images folder under the external cache. It
     * exposes the file through the FileProvider whose authority is the application id plus
     * .ImagePicker.FileProvider; getUriForFile throws IllegalArgumentException unless that
     * provider is declared and covers the folder.
     */
    public final void createCameraOutputFile(Context context) throws IOException {
        // Create a folder for camera images.
        File imagesFolder = new File(context.getExternalCacheDir(), "images");
        imagesFolder.mkdirs();
        File imageFile = File.createTempFile("ImagePicker", ".jpg", imagesFolder);

        // file provider uri
        outputUri = FileProvider.getUriForFile(context, Platform.getConfiguration().getApplicationId() + ".ImagePicker.FileProvider", imageFile);
        LOG.debug("ImagePicker.makeCameraOutputFile created camera output file ", outputUri);
    }

    /**
     * Asks for openable images through the system chooser, and the picked uri arrives under
     * chooseRequestCode. If nothing can handle the intent, an indefinite snackbar is shown
     * instead.
     */
    public final void chooseImage(BaseActivity activity, BaseScreen fragment) {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("image/*");
        if (getContentIntent.resolveActivity(activity.getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(getContentIntent, activity.getString(titleResId));
            if (fragment != null) {
                fragment.startActivityForResult(chooser, chooseRequestCode);
            } else {
                activity.startActivityForResult(chooser, chooseRequestCode);
            }
        } else {
            LOG.warn("ImagePicker.selectImage: no image selecting activity available");
            showNoImageSourceSnackbar(activity.getWindow());
        }
    }

    public void setRequestCodes(int cameraRequestCode, int galleryRequestCode, int deleteRequestCode) {
        takePhotoRequestCode = cameraRequestCode;
        chooseRequestCode = galleryRequestCode;
        this.deleteRequestCode = deleteRequestCode;
    }

    /**
     * An indefinite snackbar stays until it is dismissed or replaced; a null window or decor view
     * shows nothing.
     */
    public void showNoCameraSnackbar(Window window) {
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        if (view != null) {
            Snackbar.make(view, R.string.shared_imagepicker_no_camera, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    public void showNoImageSourceSnackbar(Window window) {
        if (window == null) {
            return;
        }
        View view = window.getDecorView();
        if (view != null) {
            Snackbar.make(view, R.string.shared_imagepicker_no_image_source, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    /**
     * Because && binds tighter than ||, the dialog appears when both sources resolve, or when one
     * does and delete is wanted. One source without delete launches directly, and no source shows
     * nothing, only logging if delete was asked for. Example: camera only with showDeleteOption
     * gives the dialog.
     */
    public void pickImage(BaseActivity activity, BaseScreen fragment, int titleId, boolean showDeleteOption) {
        this.showDelete = showDeleteOption;
        boolean canTakePhoto = canCaptureImage(activity);
        boolean canChooseFromGallery = canPickImage(activity);
        this.titleResId = titleId;
        if (canTakePhoto && canChooseFromGallery || ((canTakePhoto || canChooseFromGallery) && showDeleteOption)) {
            // If both choosers are available, show a dialog to let user choose.
            // If they aren't all present, don't show the dialog box, unless delete option is
            // also present.
            new ImageSourceDialog(activity, fragment, this).show(activity.getFragmentManager(), "ImageSourcePickerDialog");
        } else if (canTakePhoto) {
            startCameraIntent(activity, fragment);
        } else if (canChooseFromGallery) {
            chooseImage(activity, fragment);
        } else if (showDelete) {
            LOG.warn("ImagePicker showDelete option set w/o access to any image sources");
        }
    }

    /**
     * The photo is not returned; the camera app is asked to write the full image to outputUri. The
     * file is created only if outputUri is missing, and if creation fails the error is logged and
     * nothing launches.
     */
    public final void startCameraIntent(BaseActivity activity, BaseScreen fragment) {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                if (outputUri == null) {
                    createCameraOutputFile(activity);
                }
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                LOG.info("ImagePicker.takePhoto output file uri", outputUri);
            } catch (IOException ioe) {
                LOG.error(ioe);
                return;
            }

            Intent chooser = Intent.createChooser(takePhotoIntent, activity.getString(titleResId));
            if (fragment != null) {
                fragment.startActivityForResult(chooser, takePhotoRequestCode);
            } else {
                activity.startActivityForResult(chooser, takePhotoRequestCode);
            }
        } else {
            LOG.warn("ImagePicker.takePhoto: no camera available or can't handle the intent (shouldn't get here)");
            showNoCameraSnackbar(activity.getWindow());
        }
    }
}
