package com.mivevex.androix.upload;

import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.UploadException;

import java.io.IOException;

/**
 * Sends pictures to the signed upload host the server info names.
 */
public class UploadService {

    /** False until the server info has named an upload host. */
    public boolean isAvailable() {
        return API.getInstance().getUploadModule().hasUploadInfo();
    }

    /**
     * Uploads JPEG bytes, off the main thread. Throws UploadModule.UploadNotReadyException while no
     * upload host is known.
     */
    public BitmapUploadResponse uploadImage(byte[] jpeg) throws HttpRequestException, IOException, InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException("upload cancelled");
        }
        UploadModule.UploadResponse response = API.getInstance().getUploadModule().uploadFile("file", "file.jpg", "image/jpeg", jpeg).call();
        if (response.isError()) {
            throw new UploadException("upload failed: " + response.getErrorMessage());
        }
        return new BitmapUploadResponse(response);
    }
}
