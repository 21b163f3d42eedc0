/*
 * Edits the fan's profile: name, bio text, website, location, profile image and banner. All of
 * these live in one EditableBio, which is restored from saved state or else loaded from the fan
 * state service. Text fields open a shared EditTextDialogFragment builder with the field's view id
 * as target, and createEditDialogRequest maps that id back to an EditFieldRequest that updates
 * both the view and the bio. Image edits start in SettingsImageEditor, then come back through the
 * ImagePickerHelper callbacks, where type 0 is the profile image and type 1 the banner; an upload
 * turns the image into an id stored on the bio. Save sends the whole bio to BioSaveSuccessHandler
 * or BioSaveErrorHandler, while a network observer active from onResume to onPause toggles the
 * save button and the offline notice.
 */
package com.mivevex.androix.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import app.navigation.AppGlobals;
import app.ui.BaseScreen;
import app.dialog.EditTextDialogFragment;
import services.AppServices;
import app.util.HasBandInfoRequest;

import banner.imagepicker.ImagePickerHelper;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.settings.model.EditableBio;
import com.mivevex.androix.settings.model.LocationItem;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.androix.settings.model.PrecannedBanner;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.androix.util.Promise;
import com.mivevex.androix.widget.ArtView;
import com.mivevex.shared.data.ValidationError;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageView;

import app.connectivity.ConnectivityChecker;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class BioEditFragment extends BaseScreen implements EditTextDialogFragment.Host, ImagePickerHelper.Callback, HasBandInfoRequest {
    /**
     * Set by showBannerImagePicker or showBioImagePicker, and each call replaces it. Activity
     * results and crop results therefore reach the helper for the picker type shown most recently.
     */
    public ImagePickerHelper imagePicker;

    /**
     * Working copy of every edited field. Views are filled from it, dialog edits and image
     * callbacks write into it, and onSaveInstanceState parcels it so unsaved edits survive
     * recreation until Save sends it.
     */
    public EditableBio editableBio;

    public Button saveButton;
    public TextView offlineProfileTitle;
    public TextView offlineProfileLabel;

    /**
     * Shared by the name, bio and website fields. Each click handler sets the hint and value again
     * before show, so the constructor's hint is always overwritten and a previous field's text
     * does not carry over.
     */
    public final EditTextDialogFragment.Builder editTextDialog = new EditTextDialogFragment.Builder(R.string.fan_bio_name_hint)
        .setLayout(R.layout.edit_text_dialog_fragment)
        .setPositiveText(R.string.save_capital)
        .setStyle(R.style.AppTheme_EditTextDialogFragment);

    /**
     * Registered in onResume and removed in onPause, so it only receives header changes between those two
     * calls.
     */
    public final Observer accountObserver = (observable, arg) -> onAccountChanged(observable, arg);

    /**
     * Registered as a field initializer so registration happens before the fragment is created,
     * which registerForActivityResult requires. Crop results go to onCropResult, and the launcher
     * is handed out through getRequest.
     */
    public final ActivityResultLauncher<CropImageContractOptions> cropLauncher =
        registerForActivityResult(new CropImageContract(), (result) -> onCropResult(result));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bio parceled by onSaveInstanceState takes precedence, so edits made before a rotation
        // or process death are kept instead of being reloaded from the fan state service.
        if (savedInstanceState != null && savedInstanceState.containsKey("editable_bio")) {
            editableBio = savedInstanceState.getParcelable("editable_bio");
        } else {
            editableBio = AppServices.getFanState().loadEditableBio();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View root = inflater.inflate(R.layout.bio_edit_fragment, container, false);

        root.findViewById(R.id.fan_name_container).setOnClickListener(v -> onNameClick(v));
        TextView name = root.findViewById(R.id.fan_bio_name);
        // An empty name, bio or website is not written to the view, so the layout's own text stays
        // in place.
        if (!TextUtils.isEmpty(editableBio.getName())) {
            name.setText(editableBio.getName());
        }
        TextView bio = root.findViewById(R.id.fan_bio_bio);
        if (!TextUtils.isEmpty(editableBio.getBio())) {
            bio.setText(editableBio.getBio());
        }
        bio.setOnClickListener(v -> onBioClick(v));
        root.findViewById(R.id.fan_website_container).setOnClickListener(v -> onWebsiteClick(v));
        TextView website = root.findViewById(R.id.fan_bio_website);
        if (!TextUtils.isEmpty(editableBio.getWebsite())) {
            website.setText(editableBio.getWebsite());
        }
        root.findViewById(R.id.fan_location_container).setOnClickListener(v -> onLocationClick(v));
        // A null location leaves the layout text as it is; otherwise the LocationItem's toString
        // is shown.
        if (editableBio.getLocation() != null) {
            TextView locationView = root.findViewById(R.id.fan_bio_location);
            locationView.setText(editableBio.getLocation().toString());
        }

        root.findViewById(R.id.fan_bio_img_edit).setOnClickListener(v -> BioEditFragment.this.onBioImageEditClick(v));
        root.findViewById(R.id.fan_banner_img_edit).setOnClickListener(v -> BioEditFragment.this.onBannerImageEditClick(v));

        saveButton = root.findViewById(R.id.save_button);
        saveButton.setOnClickListener(v -> BioEditFragment.this.onSaveClick(v));

        offlineProfileTitle = root.findViewById(R.id.offline_profile_title);
        offlineProfileLabel = root.findViewById(R.id.offline_profile_label);

        // disable saving and show the offline notice while offline
        if(!ConnectivityChecker.getInstance().isOnline()) {
            // Inside this branch the argument is always false, so saving is disabled and both
            // offline notices fade in. When online, nothing is changed here and later changes come
            // from accountObserver.
            updateSignedInViews(ConnectivityChecker.getInstance().isOnline());
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        // Clears the click listeners, whose lambdas capture this fragment. The null check covers a
        // fragment that produced no view.
        super.onDestroyView();
        View root = getView();
        if (root == null) return;
        root.findViewById(R.id.fan_name_container).setOnClickListener(null);
        root.findViewById(R.id.fan_bio_bio).setOnClickListener(null);
        root.findViewById(R.id.fan_website_container).setOnClickListener(null);
        root.findViewById(R.id.fan_location_container).setOnClickListener(null);
        root.findViewById(R.id.fan_bio_img_edit).setOnClickListener(null);
        root.findViewById(R.id.fan_banner_img_edit).setOnClickListener(null);
        root.findViewById(R.id.save_button).setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        View root = getView();
        if (root == null) return;
        // The toolbar lives in the fragment's layout, so it is set as the activity's action bar
        // again on every resume.
        Toolbar t = root.findViewById(R.id.toolbar);
        getBaseActivity().setSupportActionBar( t );

        // set profile image
        showBioImage();
        showBannerImage();

        // Images are redrawn on every onResume call, which picks up changes made to editableBio while
        // the fragment was not shown.
        Platform.getNetwork().addObserver(accountObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addObserver in onResume. Without it, the network object would keep calling
        // updateSignedInViews on a paused fragment and keep holding the lambda that references it.
        Platform.getNetwork().removeObserver(accountObserver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are passed to SettingsImageEditor together with this fragment, the
        // same host given to editBioImage and editBannerImage.
        SettingsImageEditor.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        View root = getView();
        if (root == null) return;

        // Only the location search uses REQUEST_CODE; every other request code is forwarded to the
        // current imagePicker.
        if (requestCode == BioLocationSearchActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the "location" extra is stored on the bio and shown at once. A
                // cancelled search changes nothing.
                LocationItem location = data.getParcelableExtra("location");
                editableBio.setLocation(location);
                TextView locationView = root.findViewById(R.id.fan_bio_location);
                locationView.setText(location.toString());
            }
        } else {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "editable_bio" key that onCreate checks when restoring.
        outState.putParcelable("editable_bio", editableBio);
    }

    private void onNameClick(View v) {
        // The last show argument is the target view id. createEditDialogRequest reads it back as
        // the dialog's target request code to choose the field handler.
        editTextDialog
            .setHint(R.string.fan_bio_name_hint)
            .setValue(this.editableBio.getName())
            .show(getFragmentManager(), this, R.id.fan_bio_name);
    }

    private void onBioClick(View v) {
        editTextDialog
            .setHint(R.string.fan_bio_bio_hint)
            .setValue(this.editableBio.getBio())
            .show(getFragmentManager(), this, R.id.fan_bio_bio);
    }

    private void onWebsiteClick(View v) {
        editTextDialog
            .setHint(R.string.fan_bio_website_hint)
            .setValue(this.editableBio.getWebsite())
            .show(getFragmentManager(), this, R.id.fan_bio_website);
    }

    private void onLocationClick(View v) {
        // Started for a result with REQUEST_CODE so that onActivityResult can tell the location
        // result apart from image picker results.
        Intent intent = new Intent(v.getContext(), BioLocationSearchActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, BioLocationSearchActivity.REQUEST_CODE);
    }

    private void onBioImageEditClick(View v) {
        SettingsImageEditor.editBioImage(this);
    }

    private void onBannerImageEditClick(View v) {
        SettingsImageEditor.editBannerImage(this);
    }

    private void onSaveClick(View v) {
        // Sends the whole bio in one call; the success and error handlers receive this fragment
        // and run as main-thread Promise callbacks.
        AppServices.getFanState().saveBio(editableBio).onValue(new BioSaveSuccessHandler(this)).onError(new BioSaveErrorHandler(this));
    }

    @Override
    public boolean isHomeEnabled() { return true; }

    public final void showBioImage() {
        View root = getView();
        if (root == null) return;

        ArtView bioImg = root.findViewById(R.id.fan_bio_img);

        // A positive server image id wins over a locally stored path. Example: with id 0 and a
        // path set, the image loads from the path with a 2-wide white border. With an id of 0 or
        // less and no path, the border width becomes 0.
        if (editableBio.getImageId() > 0) {
            Image.loadFanImageInto(bioImg, editableBio.getImageId());
            bioImg.setBorderColor(0xFFFFFFFF);
            bioImg.setBorderWidth(2);
        } else if (editableBio.getImageStoragePath() != null) {
            Image.loadFanImageFromPathInto(bioImg, editableBio.getImageStoragePath());
            bioImg.setBorderColor(0xFFFFFFFF);
            bioImg.setBorderWidth(2);
        } else {
            bioImg.setBorderWidth(0);
        }
    }

    public final void showBannerImage() {
        View root = getView();
        if (root == null) return;

        ImageView bannerImg = root.findViewById(R.id.fan_banner_img);

        // Uses the same precedence as showBioImage: a positive banner id first, then a stored
        // path, otherwise the view is filled with the aqua color resource.
        if (editableBio.getBannerId() > 0) {
            Image.loadBannerImageInto(bannerImg, editableBio.getBannerId(), false);
        } else if (editableBio.getBannerImageStoragePath() != null) {
            Image.loadBannerImageFromPathInto(bannerImg, editableBio.getBannerImageStoragePath());
        } else {
            bannerImg.setImageResource(R.color.shared_bc_aqua);
        }
    }

    /**
     * Dialog request bound to one TextView of this fragment, found by viewId. Subclasses choose
     * the input type, any extra validation, and where onValueSaved stores the value. The fragment
     * is held through a WeakReference, and getTargetView returns null once that is cleared or the
     * fragment has no view.
     */
    public abstract static class EditFieldRequest extends EditTextDialogFragment.Request {

        public final WeakReference<BioEditFragment> fragmentRef;
        public final int viewId;
        public final int hintRes;
        public final int maxLength;

        public EditFieldRequest(BioEditFragment fragment, EditTextDialogFragment dialog, @IdRes int viewId, @StringRes int hintRes, int maxLength) {
            super(dialog);
            this.fragmentRef = new WeakReference<>(fragment);
            this.viewId = viewId;
            this.hintRes = hintRes;
            this.maxLength = maxLength;
        }

        public static void resetRipple(RippleDrawable d) {
            // An empty state array returns the ripple to its unpressed look.
            d.setState(new int[0]);
        }

        /**
         * Receives the dialog text, or null when the text was empty.
         */
        public abstract void onValueSaved(String value);

        // briefly shows the pressed state on the nearest ripple background of the view or its parents
        public static void pressRipple(View v) {

            // Walks up from v until a background is a RippleDrawable, and gives up silently once a
            // parent is null or not a View. The ripple found is set to pressed and enabled, then
            // reset 200 ms later by a runnable posted on v.
            int[] pressed = new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled};

            Drawable bg = v.getBackground();
            View target = v;
            while (!(bg instanceof RippleDrawable)) {
                if (target.getParent() == null || !(target.getParent() instanceof View)) {
                    return;
                }
                target = (View) target.getParent();
                bg = target.getBackground();
            }
            final RippleDrawable drawable = (RippleDrawable) bg;
            drawable.setState(pressed);
            v.postDelayed(() -> {
                resetRipple(drawable);
            }, 200);
        }

        @Override
        public boolean isRequired() {
            // Returns false for all three fields. An empty entry still reaches applyValue, which
            // shows the hint and passes null.
            return false;
        }

        @Override
        public int getMaxLength() {
            return maxLength;
        }

        @Override
        public void applyValue() {
            // Example: clearing the website leaves "" in the dialog. The view then shows the
            // website hint and onValueSaved(null) runs, which the website handler stores as "".
            // The dismiss call at the end always runs, even when the view is gone.
            String value = dialog.getCurrentText();
            boolean empty = TextUtils.isEmpty(value);
            TextView view = getTargetView();
            if (view != null) {
                if (empty) {
                    view.setText(hintRes);
                } else {
                    view.setText(value);
                }

                // The ripple starts 300 ms after the value is applied and stays pressed for 200
                // ms, so the feedback comes after dismiss has been called.
                scheduleRipple(view);
            }
            onValueSaved(empty ? null : value);
            dismiss();
        }

        public final void scheduleRipple(View view) {
            view.postDelayed(() -> {
                pressRipple(view);
            }, 300);
        }

        public final TextView getTargetView() {
            BioEditFragment fragment = fragmentRef.get();
            if (fragment == null) return null;
            View root = fragment.getView();
            // The cast assumes viewId names a TextView, which holds for the three ids passed in by
            // createEditDialogRequest.
            return root == null ? null : (TextView) root.findViewById(viewId);
        }
    }

    @Override
    public EditTextDialogFragment.Request createEditDialogRequest(EditTextDialogFragment dialog) {
        // The target request code carries the view id passed to show. The name and website fields
        // allow at most 100 characters and the bio 500, and each field sets its own input type.
        // Any other id throws an AssertionError.
        int viewId = dialog.getTargetRequestCode();
        if (viewId == R.id.fan_bio_name)  {
            return new EditFieldRequest(this, dialog, R.id.fan_bio_name, R.string.fan_bio_name_hint, 100) {

                @Override
                public void configureEditText(EditText view) {
                    super.configureEditText(view);
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                }

                @Override
                public void onValueSaved(String value) {
                    // A cleared name is stored as null.
                    getEditableBio(BioEditFragment.this).setName(value);
                }
            };
        } else if (viewId == R.id.fan_bio_bio) {
            return new EditFieldRequest(this, dialog, R.id.fan_bio_bio, R.string.fan_bio_bio_hint, 500) {

                @Override
                public void configureEditText(EditText view) {
                    super.configureEditText(view);
                    view.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    );
                }

                @Override
                public void onValueSaved(String value) {
                    getEditableBio(BioEditFragment.this).setBio(value);
                }
            };
        } else if (viewId == R.id.fan_bio_website) {
            return new EditFieldRequest(this, dialog, R.id.fan_bio_website, R.string.fan_bio_website_hint, 100) {

                @Override
                public boolean isValid() {
                    String val = dialog.getCurrentText();
                    // Empty input is accepted; any other text must pass PatternUtils.isUrl with
                    // false as its second argument, and the base isValid must also hold.
                    boolean valid = TextUtils.isEmpty(val) || PatternUtils.isUrl(val, false);
                    return valid && super.isValid();
                }

                @Override
                public void configureEditText(EditText view) {
                    super.configureEditText(view);
                    view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                }

                @Override
                public void onValueSaved(String value) {
                    // Unlike name and bio, a cleared website is stored as "" rather than null.
                    getEditableBio(BioEditFragment.this).setWebsite(value == null ? "" : value);
                }
            };
        } else {
            throw new AssertionError("Invalid edit text dialog fragment request code: " + dialog.getTargetRequestCode());
        }
    }

    @Override
    public void onBannerSelected(int imageType, PrecannedBanner banner) {
        // Only type 1 (banner) takes precanned choices; any other type is ignored. The banner's id
        // and its image id are stored together before the banner is redrawn.
        if (imageType == 1) {
            editableBio.setPrecannedBannerId(banner.getId(), banner.getImageId());
            showBannerImage();
        }
    }

    @Override
    public void onImageRemoved(int imageType) {
        // Clearing both the id and the stored path makes showBannerImage fall back to the aqua
        // fill. Removing the profile image is only logged.
        if (imageType == 1) {
            // With no id and no stored path, showBannerImage falls back to the aqua fill.
            editableBio.setBannerId(0);
            editableBio.setBannerImageStoragePath(null);
            showBannerImage();
        } else {
            AppGlobals.LOG.warn("image delete request not supported for profile image");
        }
    }

    @Override
    public void onImageSaved(int imageType, String imageUri) {
        // The local path lets the image show before an upload assigns an id. Once a positive id is
        // set, showBioImage and showBannerImage prefer it over the path.
        if (imageType == 0) {
            editableBio.setImageStoragePath(imageUri);
            showBioImage();
        } else if (imageType == 1) {
            editableBio.setBannerImageStoragePath(imageUri);
            showBannerImage();
        }
    }

    @Override
    public void onSaveError(int imageType, Throwable t, String message) {
        // Only logs and shows a toast; editableBio and the shown images are left unchanged.
        AppGlobals.LOG.error(t, "Error storing image for type:", imageType == 0 ? "bio image" : "banner image", ":", message);
        Toast.makeText(getContext(), R.string.bio_image_storage_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUploadStarted(int imageType) {
        View root = getView();
        if (root == null) return;

        // Shows the spinner for the given type. It is hidden by the onCompletion callback in
        // onUploadSuccess or by onUploadError.
        if (imageType == 0) {
            root.findViewById(R.id.fan_bio_img_progress).setVisibility(View.VISIBLE);
        } else if (imageType == 1) {
            root.findViewById(R.id.fan_banner_img_progress).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUploadSuccess(int imageType, BitmapUploadResponse pluploadResp) {
        if (imageType == 0) {
            // The fan state service turns the uploaded bitmap response into an image record. On
            // success, the returned image id and the full response are stored on the bio and the
            // profile image is redrawn, so the id now takes precedence over any stored path.
            // onCompletion hides the spinner that onUploadStarted showed.
            AppServices.getFanState().uploadBioImage(pluploadResp).onValue(new Promise.MainThreadValueCallback<MakeImageResponse>() {

                @Override
                public void acceptOnMain(MakeImageResponse imageIdRep) {
                    getEditableBio(BioEditFragment.this).setImageId(imageIdRep.getImageId());
                    getEditableBio(BioEditFragment.this).setImageUploadResponse(imageIdRep);
                    refreshBioImage(BioEditFragment.this);
                }
            }).onError(new Promise.MainThreadErrorCallback() {

                @Override
                public void rejectOnMain(String tag, Throwable t) {
                    Context context = getContext();
                    if (context == null) return;

                    // A GsonErrorResponseException that carries validation errors shows the
                    // message for the first error only; any other failure shows the generic upload
                    // failure toast. Without a context, nothing is shown.
                    if (t instanceof GsonErrorResponseException) {
                        GsonErrorResponseException error = (GsonErrorResponseException) t;
                        if (error.getErrorResponse() != null && error.getErrorResponse().getValidationErrors() != null) {
                            Toast.makeText(context, getValidationErrorMessage(context, error.getErrorResponse().getValidationErrors().get(0)), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
                }
            }).onCompletion(new Promise.MainThreadCompletionCallback() {

                @Override
                public void runOnMain() {
                    View root = getView();
                    if (root == null) return;

                    root.findViewById(R.id.fan_bio_img_progress).setVisibility(View.GONE);
                }
            });
        } else if (imageType == 1) {
            // Mirrors the profile branch, but stores the result as the banner id and banner upload
            // response and uses the banner spinner.
            AppServices.getFanState().uploadBannerImage(pluploadResp).onValue(new Promise.MainThreadValueCallback<MakeImageResponse>() {

                @Override
                public void acceptOnMain(MakeImageResponse imageIdRep) {
                    getEditableBio(BioEditFragment.this).setBannerId(imageIdRep.getImageId());
                    getEditableBio(BioEditFragment.this).setBannerUploadResponse(imageIdRep);
                    refreshBannerImage(BioEditFragment.this);
                }
            }).onError(new Promise.MainThreadErrorCallback() {

                @Override
                public void rejectOnMain(String tag, Throwable t) {
                    Context context = getContext();
                    if (context == null) return;

                    if (t instanceof GsonErrorResponseException) {
                        GsonErrorResponseException error = (GsonErrorResponseException) t;
                        if (error.getErrorResponse() != null && error.getErrorResponse().getValidationErrors() != null) {
                            Toast.makeText(context, getValidationErrorMessage(context, error.getErrorResponse().getValidationErrors().get(0)), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Toast.makeText(context, R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
                }
            }).onCompletion(new Promise.MainThreadCompletionCallback() {

                @Override
                public void runOnMain() {
                    View root = getView();
                    if (root == null) return;

                    root.findViewById(R.id.fan_banner_img_progress).setVisibility(View.GONE);
                }
            });
        }
    }

    @NonNull
    public static String getValidationErrorMessage(Context context, ValidationError error) {
        // Maps the error code string. "imageBad" and "imageFileTooLarge" get specific messages;
        // any other code, including null, falls back to the generic upload failure text.
        if ("imageBad".equals(error.getError())) {
            return context.getString(R.string.bio_upload_image_bad);
        } else if ("imageFileTooLarge".equals(error.getError())) {
            return context.getString(R.string.bio_upload_image_too_large);
        } else {
            return context.getString(R.string.bio_upload_failed);
        }
    }

    @Override
    public void onUploadError(int imageType, Throwable t, String message) {
        // The error is logged even without a view; the toast and the spinner change both need the
        // root view.
        AppGlobals.LOG.error(t, "Error uploading image for type:", imageType == 0 ? "bio image" : "banner image", ":", message);
        View root = getView();
        if (root == null) return;

        Toast.makeText(root.getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();

        if (imageType == 0) {
            root.findViewById(R.id.fan_bio_img_progress).setVisibility(View.GONE);
        } else if (imageType == 1) {
            root.findViewById(R.id.fan_banner_img_progress).setVisibility(View.GONE);
        }
    }

    @Override
    public ActivityResultLauncher<CropImageContractOptions> getRequest() {
        // Exposes cropLauncher through HasBandInfoRequest.
        return cropLauncher;
    }

    public void showBannerImagePicker() {
        // hasImage is true when a banner id or stored path exists and is passed to the picker. The
        // profile picker always passes false, which matches onImageRemoved only handling type 1.
        this.imagePicker = new ImagePickerHelper(getBaseActivity(), this, this, 1);
        boolean hasImage = editableBio.getBannerId() > 0 || editableBio.getBannerImageStoragePath() != null;
        this.imagePicker.showImagePicker(getBaseActivity(), R.string.settings_label_set_banner_image, hasImage);
    }

    public void showBioImagePicker() {
        this.imagePicker = new ImagePickerHelper(getBaseActivity(), this, this, 0);
        this.imagePicker.showImagePicker(getBaseActivity(), R.string.settings_label_set_bio_image, false);
    }

    private void onCropResult(@NonNull CropImageView.CropResult result) {
        // Hands the crop result to the helper created by the last show*ImagePicker call.
        this.imagePicker.handleCropResult(result);
    }

    public static BCLog getLog() {
        // Static accessors used by the anonymous callbacks and the separate save handlers.
        return AppGlobals.LOG;
    }

    public static void refreshBioImage(BioEditFragment fragment) {
        fragment.showBioImage();
    }

    public static void refreshBannerImage(BioEditFragment fragment) {
        fragment.showBannerImage();
    }

    public static EditableBio getEditableBio(BioEditFragment fragment) {
        return fragment.editableBio;
    }

    public final void hideView(final TextView view) {
        // Fades to alpha 0 over the platform's short animation time, then sets GONE. The listener
        // is cleared at the end because the view's animator is reused, so a later animate() would
        // otherwise run this end action again.
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final ViewPropertyAnimator animator = view.animate();
        animator.setDuration(animTime)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        animator.setListener(null);
                    }
                } );
    }

    public final void showView(final TextView view) {
        // Mirror of hideView: fades to alpha 1, then sets VISIBLE and clears the listener.
        int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final ViewPropertyAnimator animator = view.animate();
        animator.setDuration(animTime)
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        animator.setListener(null);
                    }
                } );
    }

    /**
     * Callers pass ConnectivityChecker's isOnline result. True enables saving and fades out both
     * offline notices; false disables saving and fades them in.
     */
    public final void updateSignedInViews(boolean isSignedIn) {
        if(isSignedIn) {
            saveButton.setEnabled(true);
            hideView(offlineProfileTitle);
            hideView(offlineProfileLabel);
        } else {
            saveButton.setEnabled(false);
            showView(offlineProfileLabel);
            showView(offlineProfileTitle);
        }
    }

    private void onAccountChanged(Observable o, Object arg) {
            // Ignores the observable and its argument and reads the connectivity state again.
            updateSignedInViews(ConnectivityChecker.getInstance().isOnline());
    }


}
