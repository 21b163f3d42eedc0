/*
 * Packages one non-owned track play: context, track, play time and URL. Its background step runs a
 * database transaction whose save callback inserts that play. It produces no result value and
 * reports nothing back to the caller.
 */
package com.mivevex.fanapp.model;

import tasks.BackgroundTask;

/**
 * Task to asynchronously persist a non-owned collection context track play.
**/
public class ContextSaveTask extends BackgroundTask<Void> {

    public final ModelController controller;
    public final String contextId;
    public final long trackId;
    public final long playedAt;
    public final String url;

    public ContextSaveTask(ModelController controller, String contextId, long trackId, long playedAt, String url) {
        this.controller = controller;
        this.contextId = contextId;
        this.trackId = trackId;
        this.playedAt = playedAt;
        this.url = url;
    }

    @Override
    public Void doInBackground() {
        ModelController.getDatabase().transaction(new ContextSaveCallback(this));
        return null;
    }
}
