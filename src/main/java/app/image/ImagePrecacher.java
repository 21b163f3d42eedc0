/*
 * Warms the image cache by running queued ImageSpecs through ImageRequest: first a main queue with
 * up to maxRequests requests outstanding, then a hi-res queue. The caller enqueues specs, may call
 * withMaxRequests, then calls start. start hands drain, or advance when nothing is queued, to the
 * platform dispatcher. Each request carries a PrecacheListener. On completion or error it lowers
 * inFlight and calls advance to start the next spec, so callbacks walk the queues instead of a
 * loop. A successful main request may add a hi-res spec to hiResQueue. The Listener hears
 * onFinished(false) once the main queue is empty with nothing in flight, then onFinished(true)
 * when advance finds the hi-res queue empty.
 */
package app.image;

import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

public class ImagePrecacher {
    public static boolean debug;

    public List<ImageSpec> mainQueue = new ArrayList<ImageSpec>();
    public List<ImageSpec> hiResQueue = new ArrayList<ImageSpec>();
    public Listener listener;
    /**
     * Latches after onFinished(false) is sent, so later advance calls, such as those after hi-res
     * completions, do not repeat it; enqueue clears it.
     */
    public boolean mainDone = false;
    public boolean hiResEnabled;
    public int maxRequests = 1;
    /**
     * Counts requests started but not yet reported back; startNext raises it and each
     * PrecacheListener callback lowers it.
     */
    public int inFlight = 0;
    /**
     * Set by cancel and cleared by start; while it is set, callbacks stop advancing and the
     * Listener is not notified.
     */
    public boolean cancelled = false;

    public static boolean isDebug() {
        return debug;
    }

    /**
     * Returns the count as it was before the decrement, because the decrement is postfix.
     */
    public static int decrementInFlight(ImagePrecacher target) {
        return target.inFlight--;
    }

    public static boolean isCancelled(ImagePrecacher target) {
        return target.cancelled;
    }

    public static boolean isHiResEnabled(ImagePrecacher target) {
        return target.hiResEnabled;
    }

    public static List getHiResQueue(ImagePrecacher target) {
        return target.hiResQueue;
    }

    public static void advanceFromWorker(ImagePrecacher target) {
        target.advance();
    }

    public static void drainFromWorker(ImagePrecacher target) {
        target.drain();
    }

    public ImagePrecacher(boolean useHiRes) {
        hiResEnabled = useHiRes;
    }

    public void enqueue(ImageSpec spec) {
        // Re-arms the onFinished(false) notification for the newly added work.
        mainDone = false;
        mainQueue.add(spec);
    }

    public final void drain() {
        // Fills only the free slots: with maxRequests 3 and one request outstanding, at most two
        // new requests start here, and a zero or negative result starts none.
        int maxCount = maxRequests - inFlight;
        BCLog.dataLog.debug("ImagePrecacher: beginning", maxCount, "requests");

        while (maxCount-- > 0) {
            if (!mainQueue.isEmpty()) {
                startNext(false);
            } else {
                break;
            }
        }
    }

    public void cancel() {
        BCLog.dataLog.debug("ImagePrecacher: cancelled");
        mainQueue.clear();
        hiResQueue.clear();
        cancelled = true;
    }

    /**
     * Takes the head of the chosen queue and does nothing if that queue is empty.
     */
    public final void startNext(boolean hiRes) {
        List<ImageSpec> targetQueue = hiRes ? hiResQueue : mainQueue;

        if (!targetQueue.isEmpty()) {
            ImageSpec spec = targetQueue.remove(0);

            if (debug) {
                BCLog.dataLog.debug("ImagePrecacher starting ", hiRes ? "upgrade" : "request", "for", spec, ",", hiResQueue.size(), "remaining");
            }

            ImageRequest.Callback callback = new PrecacheListener(spec);
            // On a cache hit, start2 runs the callback before returning, so the request is counted
            // first. Consecutive hits nest these calls on the stack.
            inFlight++;
            new ImageRequest(spec, callback).start();
        }
    }

    public final void advance() {
        // Main specs take priority; hi-res specs start only once the main queue is empty and no
        // request is outstanding.
        if (mainQueue.isEmpty()) {
            // Outstanding requests call advance again when they complete.
            if (inFlight > 0) {
                return;
            }
            if (!mainDone) {
                mainDone = true;
                BCLog.dataLog.debug("ImagePrecacher: finished main queue");
                if (!cancelled && listener != null) {
                    listener.onFinished(false);
                }
            }

            if (!hiResQueue.isEmpty()) {
                // Starts a single hi-res request; advance returns early while it is outstanding,
                // so hi-res requests are issued one after another.
                startNext(true);
            } else {
                BCLog.dataLog.debug("ImagePrecacher: finished hi-res queue");
                if (!cancelled && listener != null) {
                    listener.onFinished(true);
                }
            }
        } else {
            startNext(false);
        }
    }

    public class PrecacheListener implements ImageRequest.Callback {

        // Find the hi-res version of the requested object if available, and add to that queue
        @Override
        public void onFullResolution(Object image) {
            if (debug) {
                BCLog.dataLog.debug("ImagePrecacher: onFullResolution for", spec);
            }

            // Counted down before the cancel check, so requests still outstanding at cancel time
            // bring inFlight back down.
            inFlight--;

            if (cancelled) {
                return;
            }

            // For example, a SquareFormat spec whose code is 9 has hi-res code 16, so
            // ImageSpec(id, OriginalFormat(16)) is queued; a spec already at 16, or any
            // OriginalFormat, gives 0 and adds nothing.
            if (hiResEnabled) {
                ImageSpec.Format format = spec.getFormat();
                int hiResFormat = format.getHiResCode();
                if (hiResFormat != 0) {
                    if (debug) {
                        BCLog.dataLog.debug("ImagePrecacher: adding hi-res format", hiResFormat, "for thumb format", format.getCode());
                    }

                    ImageId mainId = spec.getId();
                    ImageSpec.Format hiResSpec = new ImageSpec.OriginalFormat(hiResFormat);
                    hiResQueue.add(new ImageSpec(mainId, hiResSpec));
                }
            }

            advanceFromWorker(ImagePrecacher.this);
        }

        public ImageSpec spec;

        public PrecacheListener(ImageSpec imageSpec) {
            spec = imageSpec;
        }

        @Override
        public void onLowResolutionHit(Object image) {
            if (debug) {
                BCLog.dataLog.debug("ImagePrecacher: onLowResolutionCacheHit for", this.spec);
            }
        }

        // Just ignore errors and keep going
        @Override
        public void onError(Throwable thrown) {
            BCLog.dataLog.error(thrown, "ImagePrecacher: onError for", this.spec);
            // A failed request still frees its slot and advances, so one error does not stall the
            // queues.
            inFlight--;

            if (cancelled) {
                return;
            }

            advanceFromWorker(ImagePrecacher.this);
        }

    }

    /**
     * onFinished receives false when the main queue completes and true when the hi-res queue is
     * found empty.
     */
    public interface Listener {
        public void onFinished(boolean hiResFinished);
    }

    /**
     * Values of zero or less are ignored and the previous limit is kept; returns this so calls can
     * be chained.
     */
    public ImagePrecacher withMaxRequests(int max) {
        if (max > 0)
            maxRequests = max;
        return this;
    }

    public void start(Listener listener) {
        BCLog.dataLog.debug("ImagePrecacher: starting with", mainQueue.size(), "requests");
        this.listener = listener;
        // Clearing the flag lets a cancelled precacher run again after new enqueue calls.
        cancelled = false;
        // With nothing queued, advance runs instead of drain, so the Listener still gets
        // onFinished(false) and, if hiResQueue is empty, onFinished(true).
        if (mainQueue.isEmpty()) {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    advanceFromWorker(ImagePrecacher.this);
                }
            });
        } else {
            Platform.getDispatcher().post(new Runnable() {
                @Override
                public void run() {
                    drainFromWorker(ImagePrecacher.this);
                }
            });
        }
    }
}
