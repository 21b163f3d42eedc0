/*
 * Holds the app's one current feed and the per-section newness state around it. fetchFeed loads a
 * response on a background pool. refresh hands that response to handleFeed, which post-processes
 * it, makes it current, clears stored newness counts, notifies observers and queues a JSON cache
 * write on a single-thread executor. Construction reads the stored newness tokens from preferences
 * and loads the cache file as the current feed. Opening a story advances its section's token,
 * buildNewnessParam turns the tokens into a request parameter, and getNewCounts prefers counts
 * from a newness answer over the feed's own.
 */
package com.mivevex.fanapp.feed;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.feed.data.FeedNewCounts;
import com.mivevex.fanapp.feed.data.FeedResponse;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.home.data.StoryGroup;
import com.mivevex.fanapp.home.data.story.FeaturedStory;
import com.mivevex.fanapp.home.data.story.InboxMessageStory;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import com.mivevex.fanapp.feed.FeedApi;
import app.feed.events.StoriesChangedEvent;
import app.feed.events.StoryCountsChanged;
import services.AppServices;
import tasks.BackgroundTask;

/**
 *
 * Class for managing the contents and retrieval of the feed
 *
 */
public class FeedController {

    /**
     * The one shared controller, created in the static block below; getInstance returns it.
     */
    public static FeedController instance;
    public static final BCLog LOG = BCLog.dataLog;
    /**
     * Sections whose newness tokens are kept; loadNewnessTokens keeps only these keys and
     * updateNewnessToken ignores any other key.
     */
    public static final Set<String> NEWNESS_KEYS = new HashSet<String>();
    static {
        NEWNESS_KEYS.add("featured");
        NEWNESS_KEYS.add("feed");
        NEWNESS_KEYS.add("messages");
        // Created only after the three keys are added, because the constructor's loadNewnessTokens
        // reads NEWNESS_KEYS; creating it earlier would leave the loaded token map with no keys.
        instance = new FeedController();
    }

    /**
     * Callback for fetchFeed (onFeedLoaded) and fetchFeedPage (onPageLoaded); both default to
     * doing nothing, so a listener overrides only the one it needs. refresh treats a null response
     * as a failed load.
     */
    public interface FeedListener {
        default void onFeedLoaded(FeedResponse feed, Throwable t) {}
        default void onPageLoaded(FeedResponse feed, Throwable t) {}
    }

    /**
     * Pairs each tab's stable int value with its story group key; the keys match the ones
     * FeedNewCounts.getNewness switches on.
     */
    public enum FeedTab {
        FEATURED(0, "featured"),
        MUSIC_FEED(1, "feed"),
        MESSAGES(2, "messages");

        /**
         * Fixed order used when FeedController.getNewStoryCount sums the tabs.
         */
        public static List<FeedTab> allValues = Arrays.asList(
                FEATURED, MUSIC_FEED, MESSAGES);
        private final int value;
        private final String storyGroup;

        FeedTab(int value, String storyGroup) {
            this.value = value;
            this.storyGroup = storyGroup;
        }

        public String getStoryGroup() {
            return storyGroup;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * New stories the current feed reports for this tab; 0 without a feed.
         */
        public int getNewStoryCount() {
            // Goes through the shared controller, so every tab reads the same counts; a section
            // missing from them counts as 0.
            FeedNewCounts counts = getInstance().getNewCounts();
            if (counts == null) {
                return 0;
            }
            return counts.getNewness(storyGroup);
        }

        /**
         * Inverse of getValue: 0, 1 and 2 map back to their tabs, and any other value, for example
         * 3, throws instead of returning null.
         */
        public static FeedTab fromValue(int val) {
            switch(val) {
                case 0:
                    return FEATURED;
                case 1:
                    return MUSIC_FEED;
                case 2:
                    return MESSAGES;
                default:
                    throw new RuntimeException("Unknown feed tab value: " + val);
            }
        }
    }

    public enum FollowPromptState {
        NOT_SHOWING, SHOWING_WITHOUT_FOLLOWS, SHOWING_WITH_FOLLOWS
    }

    /**
     * Makes a freshly loaded feed current. postProcess runs before setFeed, so a feed that fails
     * processing never becomes current. newCounts is cleared after setFeed so that getNewCounts
     * falls back to this feed's counts. A null feed, or one processed before, throws inside the
     * try and leaves the current feed unchanged.
     */
    public void handleFeed(final FeedResponse feed, Throwable e) {
        feedProcessing = true;
        Exception fail = null;
        try {
            feed.postProcess();
            updateCounts(feed);
            setFeed(feed, false); // not from cache/local
            newCounts = null; // the fresh feed's counts apply until the next newness answer
            observable.notifyObservers(new StoriesChangedEvent(allGroups()));
            AppServices.getInstance().observable.notifyObservers(new StoryCountsChanged());
        }
        catch (Exception ex) {
            if (feed != null) {
                // A null feed reaches here as a NullPointerException from postProcess and is not
                // logged.
                LOG.error(ex, "Failed to handle loaded feed");
            }
            fail = ex;
        }
        // Persists when everything succeeded, or when the failure came after setFeed had already
        // made this feed current (for example an observer threw), so the cache file matches the
        // current feed. The write is queued on the single-thread executor, in order with
        // clearCache.
        if (fail == null || (feed != null && this.feed == feed)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    persistFeed(feed);
                }
            });
        }
    }

    /**
     * Copies the follow counts from a response; null, as from a failed fetch, leaves the previous
     * counts in place. fetchFeed, fetchFeedPage and handleFeed all call it.
     */
    public final void updateCounts(FeedResponse feed) {
        if (feed != null) {
            followingFansCount = feed.getFollowingFansCount();
            followingBandsCount = feed.getFollowingBandsCount();
            followingDiscoverCount = feed.getFollowingDiscoverCount();
        }
    }

    public final FeedApi api;
    public FeedResponse feed;
    // new-story counts of the last newness answer; null for the current feed's own
    public FeedNewCounts newCounts;
    /**
     * When set, replaces newnessTokens as the source for getNewnessTokens and so for
     * buildNewnessParam.
     */
    public TokenProvider tokenProvider;
    /**
     * Loaded from preferences and advanced by updateNewnessToken; values may be null for keys with
     * no stored token.
     */
    public Map<String, String> newnessTokens;

    public int followingBandsCount = 0;
    public int followingFansCount = 0;
    public int followingDiscoverCount = 0;
    public FollowPromptState followPromptState = FollowPromptState.NOT_SHOWING;

    public boolean feedProcessing = false;
    /**
     * True when the current feed came from the cache file; setFeed updates it together with feed.
     */
    public boolean fromCache = false;

    /**
     * Field initializers such as tokensKey and executor run before this body even though they are
     * declared below it, so both loads can use them.
     */
    public FeedController() {
        api = FeedApi.getInstance();
        loadNewnessTokens();
        loadCache();
    }

    /**
     * Preferences key under which the token map is stored as JSON.
     */
    public final String tokensKey = "com.mivevex.Feed.feed_tokens";
    public final NamedObservable newness = new NamedObservable("Feed.newness");
    // StoriesChangedEvent whenever a new feed is set
    public final NamedObservable observable = new NamedObservable("Feed.stories");
    // the groups the feed screen should show next; null for its default
    public Collection<StoryGroup> storyGroups;

    /**
     * Runs persistFeed and clearCache one task at a time in submission order, so a clear queued
     * after a write deletes the file that write produced.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static interface TokenProvider {
        // Return the current newness tokens for each section key, null is an invalid token
        Map<String, String> getTokens();
    }

    /**
     * Builds a newness param. Builds in the format of:
     * featured:featuredToken,feed:feedToken,messages:messagesToken
     * @return a string formatted appropriately for newness param
     */
    public String buildNewnessParam() {
        // Keys with null tokens are skipped, and key order follows the map's iteration order,
        // which a HashMap does not fix. Example: featured→t1, feed→null, messages→t3 gives
        // "featured:t1,messages:t3", with the two entries in either order.
        Map<String, String> storedNewnessTokens = getNewnessTokens();
        String newnessParam = "";
        for (String key : storedNewnessTokens.keySet()) {
            String value =  storedNewnessTokens.get(key);
            if (value != null) {
                if (!newnessParam.isEmpty()) {
                    newnessParam += ",";
                }
                newnessParam += key + ":" + value;
            }
        }
        // When no key has a token the method returns null, never an empty string.
        if (newnessParam.isEmpty()) {
            newnessParam = null;
        }
        return newnessParam;
    }

    /**
     * Parses the stored JSON map and keeps only the three NEWNESS_KEYS, so a stored {featured: t1,
     * other: x} becomes {featured: t1, feed: null, messages: null}. A missing stored value parses
     * to null and gives an empty map; any parse error is logged and also gives an empty map.
     */
    public final void loadNewnessTokens() {
        try {
            String json = Platform.getPreferences().getString(tokensKey);
            Type type = TypeToken.getParameterized(Map.class, String.class, String.class).getType();
            Map<String, String> dict = BCGson.getCustomGson().fromJson(json, type);
            if (dict == null) {
                newnessTokens = new HashMap<>();
            }
            else {
                Map<String, String> tokens = new HashMap<>();
                for (String key : NEWNESS_KEYS) {
                    tokens.put(key, dict.get(key));
                }
                newnessTokens = tokens;
            }
        }
        catch (Exception e) {
            LOG.error(e, "Error loading feed newness tokens.");
            newnessTokens = new HashMap<>();
        }
    }

    /**
     * A provider, when set, wins over the stored tokens.
     */
    public Map<String, String> getNewnessTokens() {
        if(tokenProvider != null) {
            return tokenProvider.getTokens();
        }
        return newnessTokens;

    }

    /**
     * Returns a new fixed-size list of the three groups on each call; it is used to announce that
     * all of them changed.
     */
    public static Collection<StoryGroup> allGroups() {
        return Arrays.asList(StoryGroup.FEATURED, StoryGroup.FEED, StoryGroup.MESSAGES);
    }

    /**
     * Loads the signed-in fan's feed and sets it as the current one.
     */
    public Promise<FeedResponse> refresh() {
        final Promise<FeedResponse> result = new Promise<>();
        // The fetch uses the signed-in account's username; the promise settles only in the
        // callback.
        fetchFeed(AppServices.getAccount().getUsername(), new FeedListener() {
            @Override
            public void onFeedLoaded(FeedResponse loaded, Throwable t) {
                if (loaded == null) {
                    result.reject("Could not load the feed", t);
                    return;
                }
                handleFeed(loaded, t);
                // Resolves only when the loaded feed was post-processed and became current. When
                // handleFeed failed, either isPostProcessed stays false or feed is another object,
                // and the promise rejects with the task's throwable.
                if (loaded.isPostProcessed() && feed == loaded) {
                    result.resolve(loaded);
                } else {
                    result.reject("Could not process the feed", t);
                }
            }
        });
        return result;
    }

    /**
     * All new stories the current feed reports.
     */
    public int getNewStoryCount() {
        // Sums the FeedTab counts, each read through getNewCounts; with no feed and no newness
        // answer every tab gives 0, so the sum is 0.
        int count = 0;
        for (FeedTab tab : FeedTab.allValues) {
            count += tab.getNewStoryCount();
        }
        return count;
    }

    /**
     * The newest counts of new stories: the last newness answer's, else the current feed's.
     */
    public FeedNewCounts getNewCounts() {
        // Each field is read once into a local, so a concurrent change between the null check and
        // the return cannot make the result null.
        FeedNewCounts counts = newCounts;
        if (counts != null) {
            return counts;
        }
        FeedResponse current = feed;
        return current == null ? null : current.getNewCounts();
    }

    /**
     * Keeps the new-story counts of a newness answer and tells the feed screens.
     */
    public void applyNewCounts(FeedNewCounts counts) {
        // A null answer keeps the current counts and sends no event. The event goes to this
        // controller's observable, not to the app-wide one that handleFeed uses.
        if (counts == null) {
            return;
        }
        newCounts = counts;
        observable.notifyObservers(new StoryCountsChanged());
    }

    public void setStoryGroups(Collection<StoryGroup> groups) {
        storyGroups = groups;
    }

    /**
     * The story was opened: it counts as seen, and so does every story of its group up to it.
     */
    public void onStoryOpened(Story story) {
        story.markAsSeen();
        // Picks the section from the story's class: inbox messages and featured stories have their
        // own keys, and any other story counts as the main feed.
        String key = story instanceof InboxMessageStory ? StoryGroup.TYPE_MESSAGES
                : story instanceof FeaturedStory ? StoryGroup.TYPE_FEATURED : StoryGroup.TYPE_FEED;
        updateNewnessToken(key, story.getStoryToken().toString());
    }

    /**
     * Keeps the newest seen story token of a section, which buildNewnessParam sends, and stores it.
     */
    public synchronized void updateNewnessToken(String key, String token) {
        // Synchronized so concurrent opens cannot interleave the compare and the write. A token
        // that does not parse, or a key outside NEWNESS_KEYS, is ignored.
        FeedToken seen = FeedToken.parse(token);
        if (seen == null || !NEWNESS_KEYS.contains(key)) {
            return;
        }
        String stored = newnessTokens.get(key);
        FeedToken previous = stored == null ? null : FeedToken.parse(stored);
        // FeedTokens sort newest first
        if (previous != null && previous.compareTo(seen) <= 0) {
            return;
        }
        newnessTokens.put(key, token);
        // The whole map is written back on each accepted update, in the JSON form
        // loadNewnessTokens reads.
        Platform.getPreferences().putString(tokensKey, BCGson.getCustomGson().toJson(newnessTokens));
    }

    public static FeedController getInstance() {
        return instance;
    }

    public void clearCache() {
        // Clearing the current feed and deleting the file both run on the executor, so this method
        // returns before either happens.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setFeed(null, false);

                File cacheFile = getCacheFile();
                LOG.debug("Deleting feed cache file", cacheFile);
                // delete also returns false when the file does not exist, so that case is logged
                // too.
                if (!cacheFile.delete()) {
                    LOG.info("Failed to delete feed cache file");
                }
            }
        });
    }

    public final File getCacheFile() {
        File cacheDir = Platform.getConfiguration().getCacheDir();
        return new File(cacheDir, "FeedCache.json");
    }

    /**
     * Loads the cache only when no feed is current yet; a feed that is already set is kept. The
     * cached JSON is post-processed the same way as a fresh response.
     */
    public void loadCache() {
        final File cacheFile = getCacheFile();
        if (!cacheFile.exists()) {
            LOG.debug("Feed cache json file doesn't exist");
            return;
        }

        try (Reader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"))) {

            FeedResponse cachedFeed = BCGson.getCustomGson().fromJson(reader, FeedResponse.class);
            if (cachedFeed == null) {
                LOG.error("Parsing feed cache file as json resulted in null");
            }
            else if (this.feed != null) {
                LOG.debug("Ignoring cached feed data because app has already bootstrapped");
            }
            else {
                LOG.info("Loading cached feed at", cacheFile);
                cachedFeed.postProcess();
                setFeed(cachedFeed, true);
            }
        }
        catch (Throwable t) {
            // Any failure, including one thrown by postProcess, is logged and leaves the feed as
            // it was, because setFeed is never reached.
            LOG.error(t, "Failed to load feed cache json file");
        }
    }

    /**
     * Loads the feed for username on the shared pool and reports it through onFeedLoaded. The
     * result does not become current here; refresh does that through handleFeed. Follow counts are
     * updated before the listener runs.
     */
    public void fetchFeed(final String username, final FeedListener listener) {
        new BackgroundTask<FeedResponse>() {
            @Override
            public FeedResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getFeed(username).call();
            }

            @Override
            public void onPostExecute(FeedResponse feed) {
                updateCounts(feed);
                if (null != listener) {
                    listener.onFeedLoaded(feed, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works like fetchFeed for the page at cursor and reports through onPageLoaded; the page never
     * replaces the current feed here.
     */
    public void fetchFeedPage(final String cursor, final String username, final FeedListener listener) {
        new BackgroundTask<FeedResponse>() {
            @Override
            public FeedResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                return api.getFeedPage(cursor, username).call();
            }

            @Override
            public void onPostExecute(FeedResponse feed) {
                updateCounts(feed);
                if (null != listener) {
                    listener.onPageLoaded(feed, mThrowable);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronized so feed and fromCache are always set as a pair.
     */
    public final synchronized void setFeed(FeedResponse feed, boolean fromCache) {
        this.fromCache = fromCache;
        this.feed = feed;
    }

    public void setTokenProvider(TokenProvider provider) {
        this.tokenProvider = provider;
    }

    /**
     * Overwrites the cache file with the feed as UTF-8 JSON; failures are logged, not thrown, so
     * callers see no error.
     */
    public final void persistFeed(final FeedResponse feed) {
        LOG.debug("Persisting feed data to", getCacheFile());
        try (Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(getCacheFile()), "UTF-8"))) {
            BCGson.getCustomGson().toJson(feed, writer);
        }
        catch (Throwable t) {
            LOG.error(t, "Failed to write feed data to json file");
        }
    }
}
