/*
 * A process-wide image cache: get reads decoded images from memory by spec. fetch downloads a
 * missing image on a two-thread pool, decodes it, applies the spec's format, caches it if it fits,
 * and reports back to the request. Running fetches are kept by request so cancel can interrupt
 * them, and all map and memory access holds this object's lock.
 */
package app.image;

import com.mivevex.androix.imager.Imager;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The image cache ImageRequests go through: decoded images by spec in memory, fetched from the
 * image host when missing.
 */
public class CacheEntry {

    private static final BCLog LOG = BCLog.dataLog;
    private static final CacheEntry instance = new CacheEntry();

    public int requestCount;
    public int hitCount;

    private final PixelCache memory = new PixelCache(4_000_000, 16_000_000);
    /**
     * Holds only fetches in flight. An entry lives from fetch until its task finishes or cancel
     * removes it.
     */
    private final Map<ImageRequest, Future<?>> fetches = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * It is volatile because it is set on one thread and read by the pool threads in urlFor.
     */
    private volatile String imageSiteroot;

    public static CacheEntry getInstance() {
        return instance;
    }

    /** The image host the server names; until then the imager's stored one is used. */
    public void setImageSiteroot(String siteroot) {
        imageSiteroot = siteroot;
    }

    public synchronized Object get(ImageSpec spec) {
        return memory.get(spec);
    }

    private String urlFor(ImageSpec spec) {
        String root = imageSiteroot != null ? imageSiteroot : Imager.getSiteRoot();
        // For example, id 42 with format code 3 gives root/img/0000000042_3.jpg. The id is
        // zero-padded to ten digits.
        return String.format(Locale.US, "%s/img/%010d_%d.jpg", root, spec.getId().id, spec.getFormat().getCode());
    }

    /** Downloads and decodes the request's image, keeps it if it fits, and hands it on. */
    public synchronized void fetch(final ImageRequest request) {
        final ImageSpec spec = request.getSpec();
        fetches.put(request, executor.submit(() -> {
            File file = null;
            try {
                // The body is written to a temp file because decodeBitmap takes a file. The
                // finally block deletes it.
                file = File.createTempFile("image", ".jpg", Platform.getConfiguration().getCacheDir());
                HttpURLConnection connection = (HttpURLConnection) new URL(urlFor(spec)).openConnection();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                Object image = Platform.getImageProcessor().decodeBitmap(file);
                if (image == null) {
                    // Turning a null decode into an exception sends it down the catch path, which
                    // logs it and fails the request.
                    throw new IllegalStateException("undecodable image for " + spec);
                }
                image = spec.getFormat().apply(image);
                synchronized (CacheEntry.this) {
                    // An image over the limit is still handed to the request, just not kept in
                    // memory.
                    if (memory.fitsLimit(image)) {
                        memory.put(spec, image);
                    }
                }
                request.succeed(image);
            } catch (Exception e) {
                LOG.warn(e, "image fetch failed for", spec);
                request.fail(e);
            } finally {
                synchronized (CacheEntry.this) {
                    fetches.remove(request);
                }
                if (file != null) {
                    file.delete();
                }
            }
        }));
    }

    /** Stops the request's fetch if it is still running. */
    public synchronized void cancel(ImageRequest request) {
        Future<?> fetch = fetches.remove(request);
        if (fetch != null) {
            // Passing true interrupts a running download. A task cancelled before it starts never
            // runs, so neither succeed nor fail is called for it.
            fetch.cancel(true);
        }
    }
}
