/*
 * Carries one resume snapshot for a context. In its background step it writes the snapshot by
 * handing itself to a capture callback inside a database transaction. The fields are final, so the
 * callback reads exactly the values the caller passed in. The task yields no result.
 */
package com.mivevex.fanapp.model;

import tasks.BackgroundTask;

/**
 * Task to asynchronously capture a resume position for a collection context.
**/
public class ContextCaptureTask extends BackgroundTask<Void> {

    public final ModelController controller;
    public final String contextId;
    public final long trackId;
    public final long position;
    public final int index;

    public ContextCaptureTask(ModelController controller, String contextId, long trackId, long position, int index) {
        this.controller = controller;
        this.contextId = contextId;
        this.trackId = trackId;
        this.position = position;
        this.index = index;
    }

    @Override
    public Void doInBackground() {
        ModelController.getDatabase().transaction(new ContextCaptureCallback(this));
        return null;
    }
}
