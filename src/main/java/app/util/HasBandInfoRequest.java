package app.util;

import tasks.TaskHandle;

import imaging.CropImageRequest;

public interface HasBandInfoRequest
{
    /**
     * Returns the task handle for this object's crop image request.
     */
    public TaskHandle<CropImageRequest> getRequest();
}
