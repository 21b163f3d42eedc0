/*
 * Streams one URL into a file over HttpURLConnection, sends progress to observers, and can be
 * cancelled from another thread. cancel sets a volatile flag and disconnects whichever connection
 * is currently published in the connection field, which makes a blocked read fail. call turns that
 * failure, or the flag seen between reads, into InterruptedIOException, so a caller can tell a
 * cancellation from a network error.
 */
package download;

import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.NamedObservable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one audio file into a file of the audio cache. call() blocks; progress goes to the
 * observable as DownloadProgress. cancel() makes a running call() fail with
 * InterruptedIOException.
 */
public class AudioDownload {

    public static class DownloadProgress {
        private final long downloadedBytes;
        private final long totalBytes;

        public DownloadProgress(long downloadedBytes, long totalBytes) {
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
        }

        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }
    }

    // progress is posted at most this often, in bytes
    private static final long PROGRESS_STEP = 64 * 1024;

    private final URL url;
    private final File file;
    private final NamedObservable observable = new NamedObservable("AudioDownload");
    private volatile boolean canceled;
    /**
     * The connection is published so that cancel, running on another thread, can disconnect it;
     * finally resets it to null once call ends.
     */
    private volatile HttpURLConnection connection;

    public AudioDownload(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    public NamedObservable getObservable() {
        return observable;
    }

    public void cancel() {
        canceled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    public void call() throws IOException, ResponseCodeException {
        // A cancel before call starts fails right away, without opening a connection.
        if (canceled) {
            throw new InterruptedIOException("Download canceled: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        connection = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            // A non-2xx code such as 404 is thrown before the output file is opened, so an
            // existing file is left untouched; ResponseCodeException is not an IOException, so the
            // catch below lets it through unchanged.
            if (code < 200 || code >= 300) {
                throw new ResponseCodeException(code, url.toString());
            }
            // This is -1 when the server sends no length; Math.max(done, total) below then reports
            // the bytes written so far as the total, e.g. 131072 of 131072.
            long total = conn.getContentLengthLong();
            long done = 0;
            long reported = 0;
            // Opening with append false replaces any earlier content of the file.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, false)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (canceled) {
                        throw new InterruptedIOException("Download canceled: " + url);
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // With 16 KiB reads, progress is posted after every fourth full read, at
                    // 65536, 131072 and so on.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        observable.notifyObservers(new DownloadProgress(done, Math.max(done, total)));
                    }
                }
            }
            // The final report always has the total equal to the bytes written, whatever the
            // server's length said.
            observable.notifyObservers(new DownloadProgress(done, done));
        } catch (IOException e) {
            // The disconnect done by cancel shows up here as an IOException from the read, and is
            // reported as a cancellation instead.
            if (canceled) {
                throw new InterruptedIOException("Download canceled: " + url);
            }
            throw e;
        } finally {
            conn.disconnect();
            connection = null;
        }
    }
}
