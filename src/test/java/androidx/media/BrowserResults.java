package androidx.media;

import java.util.List;

/**
 * Test plumbing: a MediaBrowserServiceCompat.Result (whose constructor is package-private) that
 * keeps what the service sends, as a connected browser would receive it.
 */
public final class BrowserResults {

    private BrowserResults() {}

    /** A result whose sent value is added to sink (a null value too). */
    public static <T> MediaBrowserServiceCompat.Result<T> into(List<T> sink) {
        return new MediaBrowserServiceCompat.Result<T>("test") {
            @Override
            void onResultSent(T result) {
                sink.add(result);
            }
        };
    }
}
