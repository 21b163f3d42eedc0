/*
 * Runs one image fetch as a state machine that moves from READY to STARTED and then to FINISHED or
 * CANCELED. start must run on the dispatcher's main thread. On a hit in the shared CacheEntry it
 * answers at once. Otherwise it may deliver a resized alternate as a preview, then passes itself
 * to the cache's fetch. succeed and fail post the final Callback call to the dispatcher and drop
 * it if the request was cancelled in the meantime; the callback is released after that single
 * delivery.
 */
package app.image;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.Date;

public class ImageRequest {
    public enum RequestState {
        READY,
        STARTED,
        FINISHED,
        CANCELED,
    }

    public static final BCLog LOG = BCLog.dataLog;
    public final ImageSpec spec;
    /**
     * start accepts only READY, so each request object can be started once.
     */
    public RequestState state = RequestState.READY;
    public Date startedAt;
    public Callback callback;

    public ImageRequest(ImageSpec imageSpec, Callback callback) {
        spec = imageSpec;
        this.callback = callback;
    }

    public static RequestState getState(ImageRequest request) {
        return request.state;
    }

    /**
     * Returns the new state so the call can be used inline.
     */
    public static RequestState setState(ImageRequest request, RequestState newState) {
        request.state = newState;
        return newState;
    }

    public static Callback getCallback(ImageRequest request) {
        return request.callback;
    }

    public static Callback setCallback(ImageRequest request, Callback newCallback) {
        request.callback = newCallback;
        return newCallback;
    }

    public void start() {
        StringBuilder sb;
        if (!Platform.getDispatcher().isMainThread()) {
            throw new AssertionError(this + ".start() called from worker thread");
        }

        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
            LOG.verbose(this, "starting");
        }

        // Rejects reuse: a second start, or a start after cancel, throws here.
        if (state != RequestState.READY) {
            sb = new StringBuilder();
            sb.append("ImageRequest already in state ");
            sb.append(state);
            throw new IllegalStateException(sb.toString());
        }
        // Ids of zero or less are refused before any cache counters change.
        if (spec.getId() == null || spec.getId().id <= 0) {
            throw new IllegalArgumentException("Cannot fetch image id <= 0");
        }

        state = RequestState.STARTED;
        startedAt = new Date();

        // Check cache
        CacheEntry cache = CacheEntry.getInstance();
        // requestCount and hitCount on the shared cache count lookups and hits across all
        // requests.
        cache.requestCount++;

        Object image = cache.get(spec);
        if (image != null) {
            cache.hitCount++;
            state = RequestState.FINISHED;
            // Delivered synchronously, before start returns.
            callback.onFullResolution(image);
            callback = null;
        } else {
            // Not cached; fall back to a cached alternate size if available
            int[] altSizes = spec.getFormat().getAlternateSizes();

            // SquareFormat returns null for small sizes, hence the null check; OriginalFormat
            // returns an empty array, so the loop body never runs.
            if (altSizes != null) {
                for (int altSize : altSizes) {
                    // Each value is used as a format code; for a square spec the alternates 9 and
                    // 3 are tried in that order, and the first cached one is scaled to this
                    // format's size.
                    ImageSpec altSpec = new ImageSpec(spec.getId(), new ImageSpec.OriginalFormat(altSize));
                    image = cache.get(altSpec);

                    if (image != null) {
                        Object resized = spec.getFormat().resize(image);
                        this.callback.onLowResolutionHit(resized);
                        break;
                    }
                }
            }
            // The full fetch is issued whether or not a preview was delivered.
            cache.fetch(this);
        }
    }

    public void succeed(final Object image) {
        Platform.getDispatcher().post(new Runnable() {
            public void run() {
                // If cancel ran before this posted task, the result is dropped and the callback is
                // never called.
                if (state == RequestState.CANCELED)
                    return;

                state = RequestState.FINISHED;
                callback.onFullResolution(image);
                callback = null;
            }
        });
    }

    public void cancel() {
        StringBuilder sb;
        if (!Platform.getDispatcher().isMainThread()) {
            sb = new StringBuilder();
            sb.append(this);
            sb.append(".cancel() called from worker thread");
            throw new AssertionError(sb.toString());
        }

        // Only a STARTED request is withdrawn from the cache; from any other state, cancel just
        // marks it CANCELED.
        if (state == RequestState.STARTED) {
            CacheEntry cache = CacheEntry.getInstance();
            cache.cancel(this);
        }
        state = RequestState.CANCELED;
        // With the state CANCELED, any posted succeed or fail task returns early, and the callback
        // reference is released here.
        callback = null;
    }

    public ImageSpec getSpec() {
        return spec;
    }

    public void fail(final Throwable thrown) {
        Platform.getDispatcher().post(new Runnable() {
            public void run() {
                if (state == RequestState.CANCELED)
                    return;

                state = RequestState.FINISHED;
                callback.onError(thrown);
                callback = null;
            }
        });
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("#<ImageRequest ");
        sb.append(state);
        sb.append(" ");
        sb.append(spec);
        sb.append(">");
        return sb.toString();
    }

    public interface Callback {
        void onError(Throwable th);

        void onFullResolution(Object obj);

        void onLowResolutionHit(Object obj);
    }
}
