package com.mivevex.androix.settings;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.mivevex.androix.R;
import com.mivevex.androix.settings.model.EditableBio;

import app.ui.BaseActivity;
import app.util.IdCounters;
import banner.imagepicker.ImagePickerHelper;

/**
 * Starts picking a new profile or banner image on the bio edit screen. Taking a photo needs the
 * camera permission, which is asked for first; the picker opens whatever the answer, and without
 * the permission the gallery is still offered.
 */
public final class SettingsImageEditor {
    public static final int REQUEST_BIO_IMAGE = IdCounters.nextFirstId();
    public static final int REQUEST_BANNER_IMAGE = IdCounters.nextFirstId();

    public static void editBioImage(BioEditFragment fragment) {
        edit(fragment, ImagePickerHelper.Callback.BIO_IMAGE, REQUEST_BIO_IMAGE);
    }

    public static void editBannerImage(BioEditFragment fragment) {
        edit(fragment, ImagePickerHelper.Callback.BANNER_IMAGE, REQUEST_BANNER_IMAGE);
    }

    /**
     * Continues an edit that waited for the camera permission; other request codes are ignored.
     */
    public static void onRequestPermissionsResult(BioEditFragment fragment, int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_BIO_IMAGE) {
            showPicker(fragment, ImagePickerHelper.Callback.BIO_IMAGE);
        } else if (requestCode == REQUEST_BANNER_IMAGE) {
            showPicker(fragment, ImagePickerHelper.Callback.BANNER_IMAGE);
        }
    }

    public static void edit(BioEditFragment fragment, int mode, int requestCode) {
        if (fragment.getContext() == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[] {Manifest.permission.CAMERA}, requestCode);
            return;
        }
        showPicker(fragment, mode);
    }

    /**
     * The remove option is offered only when there is an image to remove.
     */
    public static void showPicker(BioEditFragment fragment, int mode) {
        BaseActivity activity = fragment.getBaseActivity();
        if (activity == null) {
            return;
        }
        EditableBio bio = fragment.editableBio;
        boolean hasImage;
        int titleRes;
        if (mode == ImagePickerHelper.Callback.BIO_IMAGE) {
            hasImage = bio.getImageId() > 0 || bio.getImageStoragePath() != null;
            titleRes = R.string.settings_prompt_set_profile_image;
        } else {
            hasImage = bio.getBannerId() > 0 || bio.getBannerImageStoragePath() != null;
            titleRes = R.string.settings_prompt_set_banner_image;
        }
        fragment.imagePicker = new ImagePickerHelper(activity, fragment, fragment, mode);
        fragment.imagePicker.showImagePicker(activity, titleRes, hasImage);
    }
}
