package com.mivevex.shared.util;

import com.mivevex.shared.platform.Platform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Runs tasks one at a time, in submission order, on a single thread. THREAD_POOL_EXECUTOR
     * instead creates threads as needed and runs tasks concurrently.
     */
    public static ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
    public static ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
    
    public enum Status {
        FINISHED,
        PENDING,
        RUNNING
    }

    // the future for this task
    private Future future;
    
    // the status for this task
    private volatile Status status = Status.PENDING;
    
    // an thread-safe guard for when the task is cancelled
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Runs the given runnable on {@link #THREAD_POOL_EXECUTOR}.
     */
    public static void execute(Runnable runnable) {
        THREAD_POOL_EXECUTOR.execute(runnable);
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled. A delivery not yet run on the main
        // thread then goes to onCancelled, even when doInBackground has already returned. The task
        // must already have been executed, since future is assigned there.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /**
     * Override this method to perform a computation on a background thread.
     * The specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     */
    public abstract Result doInBackground(Params... params);

    /**
     * Executes the task with the specified parameters on {@link #THREAD_POOL_EXECUTOR}.
     * The task returns itself (this) so that the caller can keep a reference to it.
     *
     * @param params The parameters of the task.
     * @return This instance of AsyncTask.
     * @see #executeOnExecutor
     */
    public final AsyncTask<Params, Progress, Result> execute(Params ... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public AsyncTask executeOnExecutor(ExecutorService executor, final Params ... params) {
        // Status becomes RUNNING and onPreExecute runs on the calling thread before the work is
        // submitted, so onPreExecute always precedes doInBackground.
        status = Status.RUNNING;
        onPreExecute();
        future = executor.submit(new Runnable() {
            // result of doInBackground, null if it threw
            Result r;
            @Override
            public void run() {
                try {
                    r = doInBackground(params);
                } catch (Throwable t) {
                    // A throw marks the task cancelled, so the main thread gets onCancelled(null)
                    // instead of onPostExecute. The rethrown Throwable is captured by the Future
                    // returned from submit, not raised on the worker thread.
                    cancelled.set(true);
                    throw t;
                } finally {
                    // FINISHED is set before the result is posted, so getStatus can report
                    // FINISHED while onPostExecute or onCancelled is still pending.
                    status = Status.FINISHED;
                    // deliver the outcome on the main thread
                    Platform.getDispatcher().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked at delivery time, not when doInBackground
                            // returned, so a cancel in between still routes the result to
                            // onCancelled.
                            if (isCancelled()) {
                                onCancelled(r);
                            } else {
                                onPostExecute(r);
                            }
                        }
                    });
                }
            }
        });

        return this;
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return status;
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally. If you are calling {@link #cancel(boolean)} on the task,
     * the value returned by this method should be checked periodically from
     * {@link #doInBackground(Object[])} to end the task as soon as possible.
     *
     * @return <tt>true</tt> if this task was cancelled before it completed
     *
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * @see AsyncTask#onCancelled(Object)
     */
    public void onCancelled() {}

    /**
     * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground(Object[])} has finished.
     *
     * <p>The default implementation simply invokes {@link #onCancelled()} and
     * ignores the result.</p>
     *
     * @param result The result, if any, computed in
     *               {@link #doInBackground(Object[])}, can be null
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    @SuppressWarnings({"UnusedParameters"})
    public void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.<br />
     *
     * This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    @SuppressWarnings({"UnusedParameters"})
    public void onPostExecute(Result result) {
    }

    /**
     * Runs on the calling thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    public void onPreExecute() {
    }
}
