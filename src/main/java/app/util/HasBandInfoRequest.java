/*
 * Lets a component hand out its launcher for an image-crop result.
 */
package app.util;

import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageContractOptions;

public interface HasBandInfoRequest
{
    public ActivityResultLauncher<CropImageContractOptions> getRequest();
}
