/*
 * Removes the stored resume entry for one context and track inside a write transaction, then logs
 * that pair at debug level. It is the counterpart of the capture callback, and both keys come from
 * its flush task.
 */
package com.mivevex.fanapp.model;

import database.SqlDatabase.DbSession;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.TransactionCallback;

import app.db.ContextTrackResumeTable;

/**
 * Deletes the saved resume info for a context in a transaction.
**/
public class ContextFlushCallback implements TransactionCallback {

    public final ContextFlushTask task;

    public ContextFlushCallback(ContextFlushTask task) {
        this.task = task;
    }

    @Override
    public void onTransaction(DbTransaction tx, DbSession session) {
        ContextTrackResumeTable.deleteResume(tx, task.contextId, task.trackId);
        ModelController.getLog(task.controller).debug("ContextResume: flushing", task.contextId, task.trackId);
    }
}
