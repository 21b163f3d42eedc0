/*
 * Runs inside a database write transaction and records where playback stood in a context: the
 * track, the position and the index. It writes them through the resume table, then logs the same
 * values at debug level. Every value comes from the capture task, and the log belongs to that
 * task's controller.
 */
package com.mivevex.fanapp.model;

import database.SqlDatabase.DbSession;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.TransactionCallback;

import app.db.ContextTrackResumeTable;

/**
 * Inserts the context track resume info in a transaction.
**/
public class ContextCaptureCallback implements TransactionCallback {

    public final ContextCaptureTask task;

    public ContextCaptureCallback(ContextCaptureTask task) {
        this.task = task;
    }

    @Override
    public void onTransaction(DbTransaction tx, DbSession session) {
        ContextTrackResumeTable.insertResume(tx, task.contextId, task.trackId, task.position, task.index);
        ModelController.getLog(task.controller).debug("ContextResume: capturing", task.contextId, task.trackId, task.position, task.index);
    }
}
