/*
 * Configures Glide for the app and drives bulk precaching. Static getters lazily cache the image
 * site root from shared preferences and one logging request listener, and an instance registers
 * itself as the default options of the application's request manager. precacheList calls build()
 * on each PrecacheSource to get download futures and hands them to a Precacher. The Precacher
 * queues one PrecacheTask per future on a shared six-thread pool, each task blocks on its future
 * and reports back, and the last report settles the Promise. ImagerGlideModule supplies Glide's
 * worker pools and maps the Artwork and Image models to stream loaders.
 */
package com.mivevex.androix.imager;

import android.content.Context;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.bumptech.glide.module.GlideModule;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Centralizes Glide setup: default request options, the image site root, cache handling and precaching.
 */
public class Imager implements RequestManager.DefaultOptions {
    public static final BCLog log = BCLog.imagesLog;
    /**
     * Cached site root. Null means it has not been read yet, so getSiteRoot goes to shared
     * preferences on its next call.
     */
    public static String siteRoot = null;
    public static RequestListener<? super Image, GlideDrawable> imageListener = null;

    public static BCLog log() {
        return log;
    }

    public static String getSiteRoot() {
        // The first call reads key image_siteroot from the private image_cache preferences and
        // falls back to a built-in default root when nothing was stored. Later calls return the
        // cached field without touching preferences.
        if (siteRoot == null) {
            siteRoot = FanApp.getInstance()
                .getSharedPreferences("image_cache", Context.MODE_PRIVATE)
                .getString("image_siteroot", "https://img.example");
        }

        return siteRoot;
    }

    public static RequestListener<? super Image, GlideDrawable> getImageListener() {
        // Built on the first request and then reused, so every caller shares one listener
        // instance.
        if (imageListener == null) {
            imageListener = new RequestListener<Image, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, Image image, Target<GlideDrawable> target, boolean isFirstResource) {
                    log().warn(e, "Error loading", image, "into", target);
                    // Returning false leaves the failure unhandled, so Glide still delivers it to
                    // the target and its error drawable; this listener only logs.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable glideDrawable, Image image, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    log().debug("Loaded", glideDrawable, "from", image, "into", target, isFromMemoryCache ? "from memory" : "", isFirstResource ? "as first resource" : "");
                    // False lets Glide hand the drawable to the target as usual.
                    return false;
                }
            };
        }

        return imageListener;
    }

    public static void setSiteRoot(String siteRoot) {
        // apply() writes the preference asynchronously. Updating the static field right after
        // means getSiteRoot returns the new root at once, even before the write reaches storage.
        FanApp.getInstance()
            .getSharedPreferences("image_cache", Context.MODE_PRIVATE)
            .edit()
            .putString("image_siteroot", siteRoot)
            .apply();

        Imager.siteRoot = siteRoot;
    }

    public Imager() {
        // Registers this object with the application-context request manager, so apply() below
        // runs for each request that manager builds.
        Glide.with(FanApp.getInstance()).setDefaultOptions(this);
    }

    @Override
    public <T> void apply(GenericRequestBuilder<T, ?, ?, ?> builder) {
        // Every such request gets a thumbnail at a quarter of the target size and the border
        // drawable as placeholder.
        builder.thumbnail(0.25f);
        builder.placeholder(R.drawable.image_border);
    }

    /**
     * clearDiskCache() runs in doInBackground and clearMemory() in onPostExecute, so clearMemory() always follows clearDiskCache(). The callback
     * is optional and runs last.
     */
    public void clearArtworkCache(final Runnable callback) {

        // Glide requires clearDiskCache to run off the main thread and clearMemory on it, which is
        // why the two calls sit in separate task phases.
        AsyncTask<Glide, Void, Glide> precacheArtTask =
            new AsyncTask<Glide, Void, Glide>() {
                @Override
                public Glide doInBackground(Glide... values) {
                    Glide precache = values[0];
                    precache.clearDiskCache();
                    return precache;
                }

                @Override
                public void onPostExecute(Glide precache) {
                    super.onPostExecute(precache);
                    precache.clearMemory();
                    if (callback != null) {
                        callback.run();
                    }
                }
            };
        // The application's Glide singleton is the task's only argument and is read back as
        // values[0].
        precacheArtTask.execute(Glide.get(FanApp.getInstance()));
    }

    public void clearCache() {
        // Forwards a low-memory signal, which makes Glide drop its memory caches while the disk
        // cache is kept.
        Glide.with(FanApp.getInstance()).onLowMemory();
    }

    public void trimMemory(int level) {
        // Glide decides from level how much of its memory caches to release.
        Glide.with(FanApp.getInstance()).onTrimMemory(level);
    }

    /**
     * Caches every item in a list. The returned Promise fails if ALL items fail to cache.
     */
    public Promise<Boolean> precacheList(String listName, List<PrecacheSource> requests) {

        List<Future<File>> futureList = new ArrayList<>(requests.size());

        for (PrecacheSource precacheSource : requests) {
            // Each build() runs here on the calling thread. Waiting on the returned futures
            // happens later on the precacher pool.
            futureList.add(precacheSource.build());
        }

        Precacher precacher = new Precacher(listName, futureList);
        return precacher.start();
    }

    public Promise<Boolean> precacheAll(String listName, PrecacheSource... requests) {
        // Varargs form of precacheList. With no arguments the list is empty and the Promise
        // resolves true at once.
        return precacheList(listName, Arrays.asList(requests));
    }

    /**
     * Tracks a list of futures for a Promise.
     */
    public static class Precacher {
        public static final AtomicInteger threadCounter = new AtomicInteger(0);
        /**
         * Shared by every Precacher, so at most six futures are waited on at a time across all
         * lists; further tasks queue.
         */
        public static final ExecutorService executor =
            Executors.newFixedThreadPool(6, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // Threads are numbered from 1 in creation order, e.g. image-precacher-1 up to
                    // image-precacher-6.
                    return new Thread(r, "image-precacher-" + getThreadCounter().incrementAndGet());
                }
            });

        public static AtomicInteger getThreadCounter() {
            return threadCounter;
        }

        /**
         * A synchronized Vector because failures are added from several pool threads at once. It
         * becomes the causes of a rejection.
         */
        public final Vector<Throwable> errors;
        public final List<Future<File>> futures;
        public final String name;
        public final int size;
        public final AtomicInteger completedCount;
        public final AtomicInteger failureCount;
        public final AtomicInteger successCount;
        public final Promise<Boolean> promise;

        public Precacher(String name, List<Future<File>> futures) {
            errors = new Vector<>();
            this.name = name;
            this.futures = futures;
            size = futures.size();
            completedCount = new AtomicInteger(0);
            failureCount = new AtomicInteger(0);
            successCount = new AtomicInteger(0);
            promise = new Promise<>();
        }

        /**
         * Each task's report bumps its own success or failure counter before calling this, so the
         * thread that brings completedCount to size sees final counts. Example: with 3 futures, 2
         * successes and 1 failure resolve true (2 > 1). With 2 futures, 1 success and 1 failure
         * resolve false. 0 successes reject with a PrecacheException holding the collected errors.
         */
        public final int checkFinished() {
            int completedCnt = completedCount.incrementAndGet();
            if (completedCnt == size) {
                if (successCount.get() == 0) {
                    promise.reject("All requests failed", new PrecacheException(errors));
                } else {
                    promise.resolve(successCount.get() > failureCount.get());
                }
            }
            return completedCnt;
        }

        public void onFailure(final Throwable throwable, final Future<File> file) {
            int failures = failureCount.incrementAndGet();
            // The error is stored before checkFinished, so a rejection triggered by this very call
            // already includes it.
            errors.add(throwable);
            int completedCnt = checkFinished();
            log().warn(throwable, this, "saw error", failures, "out of", completedCnt,
                "total completions (", Thread.currentThread().getName(), ")");
        }

        public void onSuccess(final Future<File> file) {
            int successes = successCount.incrementAndGet();
            int completedCnt = checkFinished();
            log().verbose(this, "saw success", successes, "out of", completedCnt,
                "total completions (", Thread.currentThread().getName(), ")");
        }

        /**
         * Start fetching items. Use the returned Promise to react to the results you want.
         */
        public Promise<Boolean> start() {
            // Each future gets its own task on the shared pool, and the task reports back through
            // onSuccess or onFailure.
            for (Future<File> fileFuture : futures) {
                PrecacheTask task = new PrecacheTask(fileFuture, this);
                executor.execute(task);
            }
            // Nothing to wait for, so resolve right away.
            if (size == 0) {
                // With no futures, checkFinished is never called, so this is the only place an
                // empty list settles.
                promise.resolve(true);
            }
            return promise;
        }

        @Override
        public String toString() {
            return "Precacher<\"" + name + "\", size:" + size + ">";
        }
    }

    public static class PrecacheTask implements Runnable {
        public final Future<File> future;
        public final Precacher precacher;

        public PrecacheTask(Future<File> future, Precacher precacher) {
            this.future = future;
            this.precacher = precacher;
        }

        @Override
        public void run() {
            try {
                // Blocks this pool thread until the download finishes. Any failure, including an
                // ExecutionException from the download or an interruption, lands in the catch and
                // is counted as a failure.
                future.get();
                precacher.onSuccess(future);
            } catch (Throwable throwable) {
                precacher.onFailure(throwable, future);
            }
        }
    }

    public static class PrecacheException extends Exception {
        /**
         * Holds the precacher's error Vector itself, one entry per failed future.
         */
        public final Collection<Throwable> causes;

        public PrecacheException(Collection<Throwable> causes) {
            this.causes = causes;
        }
    }

    /**
     * Knows how to build the request that precaches an image.
     */
    public static abstract class PrecacheSource {
        /**
         * Called once per source by precacheList. If the returned Future never completes, its task
         * never reports and the list's Promise never settles.
         */
        public abstract Future<File> build();
    }

    public static class ImagerGlideModule implements GlideModule {
        /**
         * Three disk-cache threads, all sharing one name.
         */
        public final ExecutorService diskExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "imager-disk-thread");
            }
        });

        /**
         * One resize thread per available processor.
         */
        public final ExecutorService resizeExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "imager-resizer-thread");
            }
        });

        @Override
        public void applyOptions(Context context, GlideBuilder builder) {
            // Glide runs its disk-cache work and its decoding and resizing on these pools.
            builder.setDiskCacheService(diskExecutor);
            builder.setResizeService(resizeExecutor);
        }

        @Override
        public void registerComponents(Context context, Glide glide) {
            // Lets Glide.load accept Artwork and Image objects directly, turning each into an
            // InputStream through the model's own loader factory.
            glide.register(Artwork.class, InputStream.class, new Artwork.LoaderFactory());
            glide.register(Image.class, InputStream.class, new Image.LoaderFactory());
        }
    }
}
