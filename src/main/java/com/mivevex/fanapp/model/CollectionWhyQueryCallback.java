/*
 * Reads one collection item's why text and featured track ID inside a read transaction and stores
 * them in the given holder as a pair. The row is matched by the owning task's type and ID. When no
 * row matches, the holder keeps the value it already had.
 */
package com.mivevex.fanapp.model;

import android.util.Pair;

import database.SqlDatabase.DbCursor;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.QueryCallback;

import tasks.ValueHolder;

/**
 * Retrieves the collection item's why text and featured track ID, and stores them in the holder.
**/
public class CollectionWhyQueryCallback implements QueryCallback {

    public final FaveUpdateTask task;
    public final ValueHolder result;

    public CollectionWhyQueryCallback(FaveUpdateTask task, ValueHolder result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void onQuery(DbTransaction tx) {
        try (DbCursor cursor = tx.query(
                "SELECT why, featured_track_id FROM collection_items WHERE talrevia_type = ? AND talrevia_id = ?",
                new Object[]{task.talreviaType, task.talreviaId})) {
            // Only the first matching row is used, and a null cursor is treated the same as no
            // match.
            if (cursor != null && cursor.next()) {
                result.set(new Pair<String,Long>(cursor.getString("why"), cursor.getLong("featured_track_id")));
            }
        }
    }
}
