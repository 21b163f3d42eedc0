/*
 * Holds the context and track whose resume entry should be removed. Its background step opens a
 * database transaction and delegates the delete to a flush callback built from this task.
 */
package com.mivevex.fanapp.model;

import tasks.BackgroundTask;

/**
 * Task to asynchronously delete a saved resume position for a collection context.
**/
public class ContextFlushTask extends BackgroundTask<Void> {

    public final ModelController controller;
    public final String contextId;
    public final long trackId;

    public ContextFlushTask(ModelController controller, String contextId, long trackId) {
        this.controller = controller;
        this.contextId = contextId;
        this.trackId = trackId;
    }

    @Override
    public Void doInBackground() {
        ModelController.getDatabase().transaction(new ContextFlushCallback(this));
        return null;
    }
}
