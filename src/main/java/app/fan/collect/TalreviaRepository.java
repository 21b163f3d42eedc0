/*
 * Loads collectors, details, lyrics and tags for a talrevia key through the shared TalreviaApi,
 * each on a pooled background task that hands its result to a caller callback once the request
 * finishes. Keys are a one-character type followed by a numeric id. The details, lyrics and tags
 * fetches split the key this way, while the collectors fetch sends it whole. Only collector
 * results are cached, in a ten-entry LRU cache keyed by the same string, and a cache hit answers
 * at once without starting a task.
 */
package app.fan.collect;

import android.util.LruCache;

import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.talrevia.data.CollectedByResponse;
import com.mivevex.fanapp.talrevia.data.LyricsResponse;
import com.mivevex.fanapp.talrevia.data.TagsResponse;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaDetails;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

import tasks.BackgroundTask;

/**
 * Fetches and caches the collectors for a set of tralbums.
 */
public class TalreviaRepository {

    /**
     * Single shared instance, so its collectors cache is shared by everyone who uses it.
     */
    public static final TalreviaRepository instance = new TalreviaRepository();

    public static TalreviaRepository getInstance() {
        return instance;
    }

    // Cache the last tralbums
    public final LruCache<String, TalreviaCollectors> collectorsCache = new LruCache<>(10);

    /**
     * Taken from the TalreviaApi singleton when the repository is built.
     */
    public final TalreviaApi api;

    public TalreviaRepository() {
        api = TalreviaApi.getInstance();
    }

    public interface CollectorsCallback {
        /**
         * It will give null if you request a list of talrevia that doesnt exist.
         */
        void onCollectorsLoaded(TalreviaCollectors collectors, Throwable throwable);
    }

    /**
     * A cache hit calls back right away on the calling thread; otherwise the answer arrives later
     * from onPostExecute.
     */
    public void fetchCollectors(final String key, final CollectorsCallback callback) {
        // try and use the cache first
        final TalreviaCollectors cached = collectorsCache.get(key);
        if (cached != null) {
            callback.onCollectorsLoaded(cached, null);
            return;
        }

        new BackgroundTask<CollectedByResponse>() {
            @Override
            public CollectedByResponse doInBackground()
                    throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
                    InterruptedIOException, ProtocolException {

                return api.getCollectedBy(key).call();
            }

            @Override
            public void onPostExecute(CollectedByResponse collectedByResponse) {
                // Starts from an empty result so that a failure or a null response still gives the
                // callback a non-null value along with the throwable.
                TalreviaCollectors collectors = TalreviaCollectors.empty();
                if (mThrowable == null && collectedByResponse != null) {
                    Map<String, TalreviaCollectors> map = collectedByResponse.getCollectedByMap();
                    if (map != null) {
                        // If the response has no entry for this key, collectors becomes null and
                        // the callback receives null. Only non-null results are cached, so a
                        // missing key is requested again on the next fetch.
                        collectors = map.get(key);
                        if (collectors != null) {
                            // if there were collectors put it in the cache
                            collectorsCache.put(key, collectors);
                        }
                    }
                }

                // The throwable goes along even with the empty result, which lets callers tell a
                // failed load from a talrevia with no collectors.
                callback.onCollectorsLoaded(collectors, mThrowable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public interface DetailsCallback {
        /**
         * The details may be null.
         */
        void onDetailsLoaded(UnownedTalreviaDetails details, Throwable throwable);
    }

    public void fetchTalreviaDetails(final String key, final long bandId, final DetailsCallback callback) {
        new BackgroundTask<UnownedTalreviaDetails>() {
            @Override
            public UnownedTalreviaDetails doInBackground()
                    throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
                    InterruptedIOException, ProtocolException {

                // Splits the key after its first character: "a123" gives type "a" and id 123. A
                // remainder that is not a number makes parseLong throw.
                String type = key.substring(0, 1);
                long id = Long.parseLong(key.substring(1));
                return api.getTalreviaDetails(type, id, bandId).call();
            }

            @Override
            public void onPostExecute(UnownedTalreviaDetails details) {
                // postProcess runs only on a loaded result, and before the callback sees it.
                if (details != null) {
                    details.postProcess();
                }

                callback.onDetailsLoaded(details, mThrowable);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public interface LyricsCallback {
        /**
         * A map of lyrics, or null on error.
         */
        void onLyricsLoaded(Map<String, String> lyricsMap, Throwable throwable);
    }

    public void fetchLyrics(final String key, final LyricsCallback callback) {
        new BackgroundTask<LyricsResponse>() {
            @Override
            public LyricsResponse doInBackground()
                    throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
                    InterruptedIOException, ProtocolException {

                // Same key format as in fetchTalreviaDetails.
                String type = key.substring(0, 1);
                long id = Long.parseLong(key.substring(1));
                GsonRequest<LyricsResponse> request = api.getLyrics(type, id);
                return request.call();
            }

            @Override
            public void onPostExecute(LyricsResponse response) {
                // On success the callback gets the response's lyrics map; on error it gets null
                // with the throwable.
                if (mThrowable == null) {
                    Map<String, String> lyricsMap = response.getLyrics();
                    callback.onLyricsLoaded(lyricsMap, mThrowable);
                } else {
                    callback.onLyricsLoaded(null, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public interface TagsCallback {
        /**
         * The tags of the talrevia, or null on error.
         */
        void onTagsLoaded(List<Tag> tags, Throwable throwable);
    }

    /**
     * Uses the same key split as the details fetch and also sends bandId.
     */
    public void fetchTags(final String key, final long bandId, final TagsCallback callback) {
        new BackgroundTask<TagsResponse>() {
            @Override
            public TagsResponse doInBackground()
                    throws MalformedResponseException, NotLoggedInException, ResponseCodeException,
                    InterruptedIOException, ProtocolException {

                String type = key.substring(0, 1);
                long id = Long.parseLong(key.substring(1));
                GsonRequest<TagsResponse> request = api.getTags(type, id, bandId);
                return request.call();
            }

            @Override
            public void onPostExecute(TagsResponse response) {
                // Mirrors fetchLyrics: the tags on success, null plus the throwable on error.
                if (mThrowable == null) {
                    List<Tag> tags = response.getTags();
                    callback.onTagsLoaded(tags, mThrowable);
                } else {
                    callback.onTagsLoaded(null, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
