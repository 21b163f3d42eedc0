/*
 * Implements a callback-based promise in which a value or an error is set once, or, through
 * setValue with more, several values before a final one. Callbacks registered before that moment
 * run when it happens, and those registered after are run at once. Each state change holds the
 * promise's monitor, which copies and clears the callback lists. The copied callbacks then run
 * outside the lock through the shared DISPATCHER, which moves them onto its executor when called
 * on the main looper thread. map, flatMap and AllOf build new promises fed by callbacks on
 * existing ones, and the MainThread classes re-post callback work to the main looper.
 */
package com.mivevex.androix.util;

import android.os.Handler;
import android.os.Looper;

import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@SuppressWarnings("all")
public class Promise<T> {

    /**
     * Shared by every promise; being public and non-final, assigning another Dispatcher changes
     * how all promises run their collected callbacks.
     */
    public static Dispatcher DISPATCHER = new DefaultDispatcher();

    /**
     * Runs f on a new thread named promise-of and returns immediately; f's result resolves the
     * promise, and any exception it throws rejects it with message "failed" and that exception as
     * cause.
     */
    public static <T> Promise<T> async(Callable<T> f) {
        final Promise p = new Promise<T>();
        new Thread(new Runnable() {
            public void run() {
                try {
                    p.resolve(f.call());
                } catch (Exception e) {
                    p.reject("failed", e);
                }
            }
        }, "promise-of").start();
        return p;
    }

    /**
     * resolved and rejected mark a final value or error; completed turns true on any delivered
     * value, including non-final ones from setValue with more set, so it can be true while
     * resolved is false.
     */
    public boolean resolved = false, rejected = false, completed = false;
    public T value = null;

    /**
     * Each list is copied when a result arrives and emptied once that result is final.
     */
    public Vector<ValueCallback<T>> valueCallbacks = new Vector<ValueCallback<T>>();
    public Vector<ErrorCallback> errorCallbacks = new Vector<ErrorCallback>();
    public Vector<CompletionCallback> completionCallbacks = new Vector<CompletionCallback>();


    public String errorMessage = null;
    public Throwable error = null;

    /**
     * An already finished promise runs c directly on the calling thread. Otherwise the flags are
     * read again under the lock because the state may change between the check and the lock. c is
     * queued only while unfinished, and it is run through the dispatcher if the promise finished
     * meanwhile or has delivered a non-final value. In the latter case it also stays queued for
     * the final result.
     */
    public Promise<T> onCompletion(final CompletionCallback c) {
        if (resolved || rejected) {
            c.onComplete();
            return this;
        }
        boolean fire;
        boolean success;
        boolean failure;
        synchronized (this) {
            fire = resolved;
            success = completed;
            failure = rejected;
            if (!resolved && !rejected) {
                completionCallbacks.add(c);
            }
        }
        if (fire || success || failure) {
            DISPATCHER.dispatchCompletions(Collections.singletonList(c));
        }
        return this;
    }

    public Promise<T> removeValueCallback(ValueCallback<T> callback) {
        synchronized (this) {
            valueCallbacks.remove(callback);
            return this;
        }
    }

    public Promise<T> removeErrorCallback(ErrorCallback callback) {
        synchronized (this) {
            errorCallbacks.remove(callback);
            return this;
        }
    }

    // Drops all callbacks; a value delivered later is closed if it is AutoCloseable.
    public synchronized Promise<T> clearCallbacks() {
        // Synchronized, so a value delivered at the same time reaches either the old callbacks or
        // the closer.
        valueCallbacks.removeAllElements();
        valueCallbacks.add(new ValueCloser());
        errorCallbacks.removeAllElements();
        completionCallbacks.removeAllElements();
        return this;
    }

    /**
     * A resolved promise hands value to c at once; otherwise c is queued, and if a value arrived
     * before or during the check, c also gets the current value through the dispatcher. Example:
     * after setValue(5, true), onValue(c) queues c and dispatches 5 to it, and a later resolve(6)
     * delivers 6 to c too.
     */
    public Promise<T> onValue(final ValueCallback<T> c) {
        if (resolved) {
            c.accept(value);
            return this;
        }
        boolean fire;
        boolean completion;
        synchronized (this) {
            fire = resolved;
            completion = completed;
            if (!resolved) {
                valueCallbacks.add(c);
            }
        }
        if (fire || completion) {
            DISPATCHER.dispatchValues(Collections.<ValueCallback<T>>singletonList(c), value);
        }
        return this;
    }

    /**
     * Runs c at once for a rejected promise; otherwise queues it, and if rejection happened
     * between the first check and the lock, dispatches the stored message and error to c instead.
     */
    public Promise<T> onError(ErrorCallback c) {
        if (rejected) {
            c.onFailure(errorMessage, error);
            return this;
        }
        boolean clear;
        synchronized (this) {
            clear = rejected;
            if (!rejected) {
                errorCallbacks.add(c);
            }
        }
        if (clear) {
            DISPATCHER.dispatchErrors(Collections.singletonList(c), errorMessage, error);
        }
        return this;
    }

    /**
     * Read without the lock; null before any value, and after a non-final setValue it holds the
     * latest value.
     */
    public T getValue() {
        return value;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    /**
     * Only the first rejection takes effect, and later calls return unchanged. Callbacks are
     * copied and every list is emptied under the lock, including value callbacks. They are then
     * dispatched outside it, error callbacks before completion callbacks, so callbacks running on
     * other threads never wait on this promise's monitor.
     */
    public Promise<T> reject(String message, Throwable error) {
        ArrayList<ErrorCallback> fired;
        ArrayList<CompletionCallback> completions;
        synchronized (this) {
            if (rejected) {
                return this;
            }
            errorMessage = message;
            this.error = error;
            fired = new ArrayList<ErrorCallback>(errorCallbacks.size());
            fired.addAll(errorCallbacks);
            completions = new ArrayList<CompletionCallback>(completionCallbacks.size());
            completions.addAll(completionCallbacks);
            errorCallbacks.removeAllElements();
            completionCallbacks.removeAllElements();
            valueCallbacks.removeAllElements();
            rejected = true;
        }
        DISPATCHER.dispatchErrors(fired, message, error);
        DISPATCHER.dispatchCompletions(completions);
        return this;
    }

    /**
     * A final value, the same as setValue(value, false).
     */
    public Promise<T> resolve(T value) {
        return setValue(value, false);
    }

    // With more set, the promise stays open and keeps its callbacks for further values.
    public Promise<T> setValue(T value, boolean more) {
        // Once resolved, further calls are ignored. Each call stores value, copies the value and
        // completion callbacks and sets completed, and only a final call (more false) sets
        // resolved and empties all three lists. Example: setValue(1, true) then setValue(2, false)
        // give queued callbacks 1 and then 2, and a third call does nothing.
        ArrayList<ValueCallback<T>> fired;
        ArrayList<CompletionCallback> completionList;
        synchronized (this) {
            if (resolved) {
                return this;
            }
            this.value = value;
            fired = new ArrayList<ValueCallback<T>>(valueCallbacks.size());
            fired.addAll(valueCallbacks);
            completionList = new ArrayList<CompletionCallback>(completionCallbacks.size());
            completionList.addAll(completionCallbacks);
            if (!more) {
                resolved = true;
                valueCallbacks.removeAllElements();
                completionCallbacks.removeAllElements();
                errorCallbacks.removeAllElements();
            }
            completed = true;
        }
        DISPATCHER.dispatchValues(fired, value);
        DISPATCHER.dispatchCompletions(completionList);
        return this;
    }

    /**
     * Chains an asynchronous step: when this promise resolves, mapper's promise is awaited and its
     * value or error settles next; an error of this promise skips mapper and rejects next
     * directly.
     */
    public <U> Promise<U> flatMap(final FlatMapper<T, U> mapper) {
        final Promise<U> next = new Promise<U>();
        onValue(new ValueCallback<T>() {
            @Override
            public void accept(T v) {
                mapper.transform(v).onValue(new ValueCallback<U>() {
                    @Override
                    public void accept(U res) {
                        next.resolve(res);
                    }
                }).onError(new ErrorCallback() {
                    @Override
                    public void onFailure(String s, Throwable throwable) {
                        next.reject(s, throwable);
                    }
                });
            }
        });
        onError(new ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                next.reject(message, throwable);
            }
        });
        return next;
    }

    /**
     * Like flatMap but synchronous: mapper's result resolves next, and anything it throws rejects
     * next with a fixed message and the throwable wrapped in a RuntimeException.
     */
    public <U> Promise<U> map(final Mapper<T, U> mapper) {
        final Promise<U> next = new Promise<U>();
        onValue(new ValueCallback<T>() {
            @Override
            public void accept(T v) {
                try {
                    next.resolve(mapper.apply(v));
                } catch (Throwable t) {
                    next.reject("Then transformer failed.", new RuntimeException(t));
                }
            }
        });
        onError(new ErrorCallback() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                next.reject(message, throwable);
            }
        });
        return next;
    }

    /**
     * Calls acceptOnMain directly when already on the main looper thread, otherwise posts it to
     * the main looper, so in that case accept returns before acceptOnMain runs.
     */
    public static abstract class MainThreadValueCallback<T> implements Promise.ValueCallback<T> {

        @Override
        public void accept(final T v) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                acceptOnMain(v);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        acceptOnMain(v);
                    }
                });
            }
        }

        public abstract void acceptOnMain(T v);

    }

    /**
     * Same main-thread routing as MainThreadValueCallback, applied to rejectOnMain.
     */
    public static abstract class MainThreadErrorCallback implements Promise.ErrorCallback {

        @Override
        public void onFailure(final String message, final Throwable t) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                rejectOnMain(message, t);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        rejectOnMain(message, t);
                    }
                });
            }
        }

        public abstract void rejectOnMain(String message, Throwable t);

    }

    /**
     * Same main-thread routing as MainThreadValueCallback, applied to runOnMain.
     */
    public static abstract class MainThreadCompletionCallback implements Promise.CompletionCallback {

        @Override
        public void onComplete() {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runOnMain();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        runOnMain();
                    }
                });
            }
        }

        public abstract void runOnMain();

    }

    /**
     * On the main thread transformAsync's own promise is returned. Elsewhere a proxy promise is
     * returned at once, and it is settled from transformAsync's result after the call is posted to
     * and run on the main looper.
     */
    public static abstract class MainThreadFlatMapper<T, U> implements Promise.FlatMapper<T, U> {

        @Override
        public Promise<U> transform(final T value) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                return transformAsync(value);
            }

            final Promise<U> p = new Promise<U>();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    transformAsync(value).onValue(new ValueCallback<U>() {
                        @Override
                        public void accept(U u) {
                            p.resolve(u);
                        }
                    }).onError(new ErrorCallback() {
                        @Override
                        public void onFailure(String s, Throwable throwable) {
                            p.reject(s, throwable);
                        }
                    });
                }
            });
            return p;
        }

        public abstract Promise<U> transformAsync(T value);

    }

    // Resolves with all values once every promise has resolved; rejects on the first failure.
    public static class AllOf<T> extends Promise<List<T>> implements ValueCallback<T>, ErrorCallback {

        /**
         * Guards pendingCount apart from the promise's own monitor; as a field initializer it
         * exists before the constructor subscribes, which can call accept immediately for inputs
         * already resolved.
         */
        public final Object lock = new Object();

        public Promise<T> promises[] = null;
        /**
         * Counts values received so far; the result is built when it reaches promises.length.
         */
        public int pendingCount = 0;

        /**
         * Copies the collection into an array that fixes the result order, subscribes to each
         * input, and resolves at once with an empty list when there are no inputs.
         */
        public AllOf(Collection<Promise<T>> promises) {
            this.promises = new Promise[promises.size()];
            promises.toArray(this.promises);
            pendingCount = 0;
            for (Promise<T> p : promises) {
                p.onValue(this).onError(this);
            }
            if (promises.isEmpty()) {
                resolve(new ArrayList<T>(0));
            }
        }

        /**
         * Keeps the varargs array itself as the result order.
         */
        @SafeVarargs
        public AllOf(Promise<T>... promises) {
            this.promises = promises;
            pendingCount = 0;
            for (Promise<T> p : promises) {
                p.onValue(this).onError(this);
            }
            if (promises.length == 0) {
                resolve(new ArrayList<T>(0));
            }
        }

        @Override
        public void accept(T val) {
            final boolean done;
            synchronized (lock) {
                // Example with three inputs: the third accept raises the count to 3, equal to
                // promises.length, so only that call builds the list from each input's getValue in
                // input order and resolves.
                done = ++pendingCount == promises.length;
            }
            if (done) {
                List<T> res = new ArrayList(promises.length);
                for (Promise<T> p : promises) {
                    res.add(p.getValue());
                }
                resolve(res);
            }
        }

        /**
         * The first failure detaches this from every input, so their later values or errors are
         * not received, then rejects with that message and throwable; reject ignores any repeat.
         */
        @Override
        public void onFailure(String message, Throwable throwable) {
            for (Promise<T> p : promises) {
                p.removeValueCallback(this).removeErrorCallback(this);
            }
            reject(message, throwable);
        }

    }

    /**
     * Runs callback lists in list order. When called on the main looper thread it hands them as an
     * array to an AsyncTask executed on EXECUTOR, whose doInBackground calls each one. On any
     * other thread it calls them directly before the dispatch method returns.
     */
    public static class DefaultDispatcher implements Dispatcher {

        /**
         * Cached pool: threads are created as needed and reused when idle, each named
         * Promise-executor-thread.
         */
        public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "Promise-executor-thread");
            }
        });

        @Override
        public void dispatchCompletions(final List<CompletionCallback> completions) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... o) {
                        for (Object cb : o) {
                            ((CompletionCallback) cb).onComplete();
                        }
                        return null;
                    }
                }.executeOnExecutor(EXECUTOR, completions.toArray());
            } else {
                for (CompletionCallback f_ : completions) {
                    f_.onComplete();
                }
            }
        }

        @Override
        public void dispatchErrors(final List<ErrorCallback> cbs, final String errorMessage, final Throwable error) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... o) {
                        for (Object cb : o) {
                            ((ErrorCallback) cb).onFailure(errorMessage, error);
                        }
                        return null;
                    }
                }.executeOnExecutor(EXECUTOR, cbs.toArray());

            } else {
                for (ErrorCallback j_ : cbs) {
                    j_.onFailure(errorMessage, error);
                }
            }
        }

        @Override
        public <T> void dispatchValues(final List<ValueCallback<T>> cbs, final T value) {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                new AsyncTask<Object, Void, Void>() {
                    @Override
                    public Void doInBackground(Object... o) {
                        for (Object cb : o) {
                            ((ValueCallback<T>) cb).accept(value);
                        }
                        return null;
                    }
                }.executeOnExecutor(EXECUTOR, cbs.toArray());
            } else {
                for (ValueCallback<T> i_ : cbs) {
                    i_.accept(value);
                }
            }
        }

    }

    /**
     * Decides on which thread and in what order collected callbacks run; DISPATCHER holds the one
     * in use.
     */
    public interface Dispatcher {

        void dispatchCompletions(List<CompletionCallback> completions);

        void dispatchErrors(List<ErrorCallback> cbs, String errorMessage, Throwable error);

        <T> void dispatchValues(List<ValueCallback<T>> cbs, T value);

    }

    public interface CompletionCallback {

        void onComplete();
    }

    public interface ErrorCallback {

        void onFailure(String message, Throwable error);

    }

    public interface ValueCallback<T> {

        void accept(T value);
    }

    public interface Mapper<T, U> {

        U apply(T value);

    }

    public interface FlatMapper<T, U> {

        Promise<U> transform(T value);

    }

    /**
     * Inner rather than static so it shares the promise's T. clearCallbacks installs it so that a
     * value nobody listens for is closed, and a failing close is logged as a warning rather than
     * thrown.
     */
    public class ValueCloser implements ValueCallback<T> {
        @Override
        public void accept(T o) {
            if (o instanceof AutoCloseable) {
                try {
                    ((AutoCloseable) o).close();
                } catch (Exception e) {
                    BCLog.rootLog.warn(e, "Trouble closing AutoCloseable.");
                }
            }
        }
    }

}
