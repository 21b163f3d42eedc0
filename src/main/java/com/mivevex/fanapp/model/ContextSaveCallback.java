/*
 * Records one play of a non-owned track, with its context, play time and URL, as a single insert
 * inside a write transaction. Nothing is logged here.
 */
package com.mivevex.fanapp.model;

import database.SqlDatabase.DbSession;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.TransactionCallback;

import app.db.NonOwnedTrackPlayTable;

/**
 * Inserts a non-owned track play in a transaction.
**/
public class ContextSaveCallback implements TransactionCallback {

    public final ContextSaveTask task;

    public ContextSaveCallback(ContextSaveTask task) {
        this.task = task;
    }

    @Override
    public void onTransaction(DbTransaction tx, DbSession session) {
        NonOwnedTrackPlayTable.insertPlay(tx, task.contextId, task.trackId, task.playedAt, task.url);
    }
}
