/*
 * Changes a collection item's why text and featured track optimistically. It first reads the
 * current values, applies the new ones locally and then sends them to the collection API. If the
 * request throws, the task keeps the exception and re-applies the values it read first. Afterwards
 * onPostExecute calls the callback's onError when an exception was kept, and onSuccess otherwise.
 */
package com.mivevex.fanapp.model;

import android.util.Pair;

import app.api.collection.CollectionApi;

import com.mivevex.shared.network.ApiRequest;

import tasks.BackgroundTask;
import tasks.ValueHolder;

/**
 * Updates the "why" or featured track on a user's collection item, rolling back
 * to the original values on failure.
**/
public class FaveUpdateTask extends BackgroundTask<Void> {

    public final ModelController controller;
    public final String talreviaType;
    public final long talreviaId;
    public final String why;
    public final Long featuredTrackId;
    public final ModelController.ResultCallback callback;

    public FaveUpdateTask(ModelController controller, String talreviaType, long talreviaId,
                          String why, Long featuredTrackId, ModelController.ResultCallback callback) {
        this.controller = controller;
        this.talreviaType = talreviaType;
        this.talreviaId = talreviaId;
        this.why = why;
        this.featuredTrackId = featuredTrackId;
        this.callback = callback;
    }

    @Override
    public Void doInBackground() {
        // fetch current why and featured track ID
        ValueHolder<Pair<String,Long>> originalHolder = new ValueHolder<>(new Pair<String,Long>(null, null));
        // This read must come before applyFeaturedTrack; otherwise the holder would capture the
        // new values and a rollback would restore nothing. When no row exists, the holder keeps
        // its starting pair of two nulls.
        ModelController.getDatabase().read(new CollectionWhyQueryCallback(this, originalHolder));

        // store updates
        ModelController.getLog(controller).debug("setCollectionItemWhyFave with", talreviaType, talreviaId, why, featuredTrackId);
        ModelController.applyFeaturedTrack(controller, talreviaType, talreviaId, why, featuredTrackId);

        ApiRequest request = CollectionApi.getInstance()
                .syncSupporterDetails(why, talreviaId, talreviaType, featuredTrackId);
        try {
            request.call();
        } catch (Exception e) {
            ModelController.getLog(controller).error("setCollectionItemWhyFave failed with", e);
            mThrowable = e;

            // request failed, roll back the why and featured track ID
            Pair<String,Long> original = originalHolder.get();
            // With no stored row, the holder still holds the starting pair, so the rollback
            // applies a null why and a null track ID.
            if (original != null) {
                ModelController.applyFeaturedTrack(controller, talreviaType, talreviaId, original.first, original.second);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        if (mThrowable != null)
            callback.onError(mThrowable);
        else
            callback.onSuccess();
    }
}
