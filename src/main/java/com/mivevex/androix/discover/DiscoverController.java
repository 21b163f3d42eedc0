/*
 * Keeps discover lookups and the fan's discover customizations. Static tables map discover keys
 * and values to display names, and map subgenre tags to their genres; the constructor fills the
 * subgenre tables from XML resources and loads the custom genre and location lists from
 * preferences. Result sets are fetched through ApiClient, cached by id, extended page by page and
 * sampled for home genre artwork. Each edit of the custom lists writes them to preferences, tells
 * weakly held listeners and the genre observable, then saves them to the server, whose answer
 * replaces the lists only if no later save was started.
 */
package com.mivevex.androix.discover;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Pair;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverCustomGenre;
import com.mivevex.androix.discover.model.DiscoverCustomItem;
import com.mivevex.androix.discover.model.DiscoverCustomLocation;
import com.mivevex.androix.discover.model.DiscoverResults;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.discover.model.HomeGenreItem;
import com.mivevex.androix.root.RootActivity;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.discover.data.DiscoverCategories;
import com.mivevex.fanapp.discover.data.DiscoverCustomizations;
import com.mivevex.fanapp.discover.data.DiscoverCustomizationsResponse;
import com.mivevex.fanapp.discover.data.GenreColors;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.api.ApiClient;
import app.connectivity.GsonRequestRunner;
import app.model.DataTypeRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The discover data: display names of discover values, the genres with their subgenres, the fan's
 * custom genres and locations, and result sets by spec. Listeners hear of custom item changes;
 * genreObservable posts GenresChangedEvent when the home genres change.
 */
public class DiscoverController {
    private static final BCLog log = BCLog.dataLog;

    /**
     * Preference keys holding the custom lists as JSON arrays; loadCustomItems reads them and
     * customItemsChanged writes them.
     */
    private static final String CUSTOM_GENRES_KEY = "com.mivevex.Discover.custom_genres";
    private static final String CUSTOM_LOCATIONS_KEY = "com.mivevex.Discover.custom_locations";

    /**
     * Called synchronously from notifyChanged after each change to the custom lists, including
     * when a server answer replaces them.
     */
    public interface Listener {
        void onDataChanged(DiscoverController controller);
    }

    // the subgenre selector file of each genre that has subgenres
    private static final Map<String, Integer> SUBGENRE_XML = new HashMap<>();
    static {
        // Only genres listed here get subgenres loaded by loadSubgenres and a file from
        // getSubgenreXml; any other genre gets null there.
        SUBGENRE_XML.put("hip-hop-rap", R.xml.discover_hip_hop_rap);
        SUBGENRE_XML.put("electronic", R.xml.discover_electronic);
        SUBGENRE_XML.put("experimental", R.xml.discover_experimental);
        SUBGENRE_XML.put("jazz", R.xml.discover_jazz);
        SUBGENRE_XML.put("r-b-soul", R.xml.discover_r_b_soul);
        SUBGENRE_XML.put("funk", R.xml.discover_funk);
        SUBGENRE_XML.put("blues", R.xml.discover_blues);
        SUBGENRE_XML.put("country", R.xml.discover_country);
        SUBGENRE_XML.put("devotional", R.xml.discover_devotional);
        SUBGENRE_XML.put("reggae", R.xml.discover_reggae);
        SUBGENRE_XML.put("latin", R.xml.discover_latin);
        SUBGENRE_XML.put("world", R.xml.discover_world);
        SUBGENRE_XML.put("rock", R.xml.discover_rock);
        SUBGENRE_XML.put("alternative", R.xml.discover_alternative);
        SUBGENRE_XML.put("metal", R.xml.discover_metal);
        SUBGENRE_XML.put("pop", R.xml.discover_pop);
        SUBGENRE_XML.put("punk", R.xml.discover_punk);
        SUBGENRE_XML.put("folk", R.xml.discover_folk);
        SUBGENRE_XML.put("acoustic", R.xml.discover_acoustic);
        SUBGENRE_XML.put("ambient", R.xml.discover_ambient);
        SUBGENRE_XML.put("soundtrack", R.xml.discover_soundtrack);
        SUBGENRE_XML.put("classical", R.xml.discover_classical);
        SUBGENRE_XML.put("comedy", R.xml.discover_comedy);
        SUBGENRE_XML.put("spoken-word", R.xml.discover_spoken_word);
    }

    // display names by key ("t" genres and tags, "l" locations, "gn" geonames, "f" formats), then value
    private static final Map<String, Map<String, String>> displayNames = new ConcurrentHashMap<>();
    // subgenre tag to its genre, read from the subgenre files
    private static final Map<String, String> parentGenres = new ConcurrentHashMap<>();
    // genres listed among their own subgenres
    private static final Set<String> ownSubgenres = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    static {
        // This block must follow the three map declarations above, since static initializers run
        // in text order and putDisplayName would otherwise find displayNames still null. Both
        // store genre ranks share key t with subgenre and custom genre tags.
        putDisplayNames("t", DiscoverCategories.GENRES_RANK1);
        putDisplayNames("t", DiscoverCategories.GENRES_RANK2);
        putDisplayNames("f", DiscoverCategories.FORMATS);
        putDisplayNames("gn", DiscoverCategories.LOCATIONS);
    }

    /**
     * Observers get a GenresChangedEvent from noteGenreArtwork when a genre's sample artwork
     * changes, and from notifyChanged after every custom list change.
     */
    public final NamedObservable genreObservable = new NamedObservable("discover genres");

    private final Context context;
    /**
     * Weak references let listeners be collected; notifyChanged prunes cleared entries, and the
     * copy-on-write list lets it do so while iterating.
     */
    private final List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written only by fetchResults and read back by getCachedResults; later pages are added into
     * the same cached object by fetchNextPage.
     */
    private final Map<Long, DiscoverResults> resultsById = new ConcurrentHashMap<>();
    // the first artwork of each genre's results, shown on the home genres
    private final Map<String, long[]> genreArtwork = new ConcurrentHashMap<>();
    // full lists, deleted items (negative order) included until saved
    private List<DiscoverCustomItem> customGenres;
    private List<DiscoverCustomItem> customLocations;
    private int genreScrollX;
    private int locationScrollX;
    // counts the saves, so an answer to an older save can't undo a later change
    private final AtomicInteger saves = new AtomicInteger();

    public DiscoverController() {
        // Each construction reads every subgenre file into the static tables again; repeating it
        // only rewrites the same entries.
        context = FanApp.getInstance();
        loadSubgenres();
        customGenres = loadCustomItems(CUSTOM_GENRES_KEY, true);
        customLocations = loadCustomItems(CUSTOM_LOCATIONS_KEY, false);
    }

    // display names

    private static void putDisplayNames(String key, String[][] table) {
        // Column 0 of each row is the value, column 1 its display name.
        for (String[] row : table) {
            putDisplayName(key, row[0], row[1]);
        }
    }

    public static void putDisplayName(String key, String value, String name) {
        // Any null part is dropped without a word, so a subgenre item without a label gets no
        // display name.
        if (key == null || value == null || name == null) {
            return;
        }
        Map<String, String> names = displayNames.get(key);
        // A key's inner map is created the first time a name is put under it.
        if (names == null) {
            names = new ConcurrentHashMap<>();
            displayNames.put(key, names);
        }
        names.put(value, name);
    }

    /**
     * The name shown for a value, or the value itself when it has none.
     */
    public static String getDisplayName(String key, String value) {
        Map<String, String> names = displayNames.get(key);
        // A null value or a key with no names yields null here, so the fallback returns the value
        // itself: an unknown value xyz comes back as xyz, and a null value as null.
        String name = names == null || value == null ? null : names.get(value);
        return name != null ? name : value;
    }

    public void putTagName(String tagNormName, String displayName) {
        putDisplayName("t", tagNormName, displayName);
    }

    // genres

    public static boolean isGenre(String tag) {
        // Only the store's first and second rank tables count; subgenres from the XML files and
        // custom genres are not genres here.
        return inFirstColumn(DiscoverCategories.GENRES_RANK1, tag) || inFirstColumn(DiscoverCategories.GENRES_RANK2, tag);
    }

    private static boolean inFirstColumn(String[][] table, String value) {
        for (String[] row : table) {
            if (row[0].equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The genre a subgenre tag belongs to; null for a tag of no genre's list.
     */
    public static String getParentGenre(String tag) {
        // Filled only by loadSubgenres, so this returns null for every tag until a
        // DiscoverController has been constructed.
        return tag == null ? null : parentGenres.get(tag);
    }

    /**
     * The tag itself for a genre, else its parent genre.
     */
    public static String getGenreForTag(String tag) {
        // A tag that is neither a store genre nor listed in a subgenre file, such as a custom
        // genre, gives null.
        return isGenre(tag) ? tag : getParentGenre(tag);
    }

    public static boolean isOwnSubgenre(String genre) {
        // True for a genre whose own subgenre file has an item whose value is the genre itself.
        return genre != null && ownSubgenres.contains(genre);
    }

    public Integer getSubgenreXml(String genre) {
        return SUBGENRE_XML.get(genre);
    }

    /**
     * Tags sent as tags rather than genres: subgenres and custom genres.
     */
    public boolean isTag(String tag) {
        return parentGenres.containsKey(tag) || isCustomGenre(tag);
    }

    // reads each subgenre file: which tags belong to which genre, and their names
    private void loadSubgenres() {
        // A failure in one file is logged and the loop goes on with the next genre.
        for (Map.Entry<String, Integer> entry : SUBGENRE_XML.entrySet()) {
            String genre = entry.getKey();
            try (XmlResourceParser parser = context.getResources().getXml(entry.getValue())) {
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Only start tags named item carry data; end tags, text and other elements are
                    // skipped.
                    if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName())) {
                        continue;
                    }
                    String value = parser.getAttributeValue(null, "value");
                    String label = parser.getAttributeValue(null, "label");
                    if (value == null) {
                        continue;
                    }
                    // An item whose value is the genre itself marks the genre as its own subgenre
                    // and gets no parent or display name, so the store name stays.
                    if (value.equals(genre)) {
                        ownSubgenres.add(genre);
                    } else {
                        // If two files list the same tag, the file read later wins, and HashMap
                        // iteration decides which that is.
                        parentGenres.put(value, genre);
                        putDisplayName("t", value, label);
                    }
                }
            } catch (Exception e) {
                log.error(e, "Could not read the subgenres of", genre);
            }
        }
    }

    /**
     * The browse tab's genres: the fan's custom genres first, then the store's genres.
     */
    public List<HomeGenreItem> getHomeGenres() {
        // Custom genres come first in their display order, then one item per store genre in
        // Genre.POPULARITY_ORDER; each item's artwork is whatever noteGenreArtwork recorded under
        // its norm name.
        List<HomeGenreItem> items = new ArrayList<>();
        for (DiscoverCustomItem custom : getCustomGenres()) {
            items.add(new HomeGenreItem(true, custom.getID(), custom.getNormName(), custom.getName(),
                    "discover_home_custom_genre", GenreColors.lookup("custom"), artworkOf(custom.getNormName())));
        }
        for (Genre genre : Genre.POPULARITY_ORDER) {
            items.add(getGenre(genre.id));
        }
        return items;
    }

    /**
     * The store's genre with this id; null for an unknown id.
     */
    public HomeGenreItem getGenre(int genreId) {
        Genre genre = Genre.getGenre(genreId);
        if (genre == null) {
            return null;
        }
        // Store genres are coloured by their norm name, while custom genres above all share the
        // colour looked up as custom.
        return new HomeGenreItem(false, genre.id, genre.normalizedName, genre.displayName,
                "discover_home_genre", GenreColors.lookup(genre.normalizedName), artworkOf(genre.normalizedName));
    }

    private long[] artworkOf(String genre) {
        long[] art = genreArtwork.get(genre);
        // An empty array rather than null until a genre's results have been fetched once.
        return art != null ? art : new long[0];
    }

    public void showGenre(Context context, String genre) {
        openDiscover(context, "genre", genre, null, null);
    }

    public void showCustomGenre(Context context, String tagNormName, String displayName) {
        openDiscover(context, "tagNormName", tagNormName, "tagDisplayName", displayName);
    }

    public void showGeoname(Context context, long geonameId, String geonameNormName, String geonameName) {
        // Same intent as openDiscover but with a long geoname id extra, which that String-valued
        // helper cannot carry.
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "discover");
        intent.putExtra("geonameNormName", geonameNormName);
        intent.putExtra("geonameName", geonameName);
        intent.putExtra("geonameId", geonameId);
        context.startActivity(intent);
    }

    // opens discover results on the browse tab's stack
    private void openDiscover(Context context, String key, String value, String nameKey, String name) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // Sends the view to the browse tab's stack in RootActivity with the discover data type.
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra(DataTypeRegistry.DATA_TYPE_KEY, "discover");
        intent.putExtra(key, value);
        // The name extra is optional; showGenre passes none.
        if (nameKey != null) {
            intent.putExtra(nameKey, name);
        }
        context.startActivity(intent);
    }

    /**
     * The spec an item page was opened from, as FanApp puts it in the intent; null without one.
     */
    public DiscoverSpec specFromIntent(Intent intent) {
        // The spec travels in the intent as its key string under discover_spec and is rebuilt with
        // DiscoverSpec.fromKey.
        String key = intent == null ? null : intent.getStringExtra("discover_spec");
        return key == null ? null : DiscoverSpec.fromKey(key);
    }

    // results

    public Promise<DiscoverResults> fetchResults(final DiscoverSpec spec) {
        final Promise<DiscoverResults> result = new Promise<>();
        // The first request always asks for page 0; further pages come from fetchNextPage.
        ApiClient.getInstance().discover(spec.toArgs(context), 0)
                .onValue(new Promise.ValueCallback<JSONObject>() {
                    @Override
                    public void accept(JSONObject json) {
                        DiscoverResults results;
                        try {
                            // A malformed body rejects the promise without caching anything.
                            results = new DiscoverResults(json, null);
                        } catch (JSONException e) {
                            result.reject("Malformed discover results", e);
                            return;
                        }
                        // The spec is attached so fetchNextPage can rebuild the same request args.
                        results.mSpec = spec;
                        // Cached before resolving, so code that runs on resolution can already
                        // find it through getCachedResults.
                        resultsById.put(results.id, results);
                        noteGenreArtwork(spec, results);
                        result.resolve(results);
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        result.reject(message, error);
                    }
                });
        return result;
    }

    /**
     * Adds the next page to the results; false when none came.
     */
    public Promise<Boolean> fetchNextPage(final DiscoverResults results) {
        final Promise<Boolean> result = new Promise<>();
        // A complete result set resolves false at once, with no request.
        if (results.mComplete) {
            return result.resolve(false);
        }
        // Integer division of the items held by the page size gives the zero-based next page: were
        // a page 20 results, 60 held items would request page 3 and 45 would request page 2.
        int page = results.getCount() / DiscoverResults.RESULTS_PER_PAGE;
        ApiClient.getInstance().discover(results.mSpec.toArgs(context), page)
                .onValue(new Promise.ValueCallback<JSONObject>() {
                    @Override
                    public void accept(JSONObject json) {
                        DiscoverResults more;
                        try {
                            more = new DiscoverResults(json, null);
                        } catch (JSONException e) {
                            result.reject("Malformed discover results", e);
                            return;
                        }
                        more.mSpec = results.mSpec;
                        boolean added;
                        // Locking on the results object keeps two page answers for the same set
                        // from running addFrom at once.
                        synchronized (results) {
                            // True only when addFrom took the page and the page had items; an
                            // empty page resolves false.
                            added = results.addFrom(more) && !more.mItems.isEmpty();
                        }
                        result.resolve(added);
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        result.reject(message, error);
                    }
                });
        return result;
    }

    public DiscoverResults getCachedResults(long resultsId) {
        return resultsById.get(resultsId);
    }

    // a plain genre's first results give that genre's artwork on the home genres
    private void noteGenreArtwork(DiscoverSpec spec, DiscoverResults results) {
        // A genre spec is recorded under its genre, else under its tag, the same norm names
        // getHomeGenres looks up.
        String genre = spec.mGenre != null ? spec.mGenre : spec.mTag;
        // Specs narrowed by location or geoname don't stand for the whole genre, and empty results
        // have no artwork to sample.
        if (genre == null || spec.hasLocation() || spec.hasGeoname() || results.getCount() == 0) {
            return;
        }
        // At most three art ids: five results give three, two results give two.
        long[] art = new long[Math.min(3, results.getCount())];
        for (int i = 0; i < art.length; i++) {
            art[i] = results.getItem(i).artID;
        }
        // put returns the previous array, which is null the first time, so the first sample always
        // notifies; later ones notify only if the ids or their order differ.
        if (!Arrays.equals(art, genreArtwork.put(genre, art))) {
            genreObservable.notifyObservers(new GenresChangedEvent());
        }
    }

    // custom genres and locations

    public List<DiscoverCustomItem> getCustomGenres() {
        // Both getters go through getItemsForDisplay instead of returning the stored lists, which
        // may still hold deleted items.
        return DiscoverCustomItem.getItemsForDisplay(customGenres);
    }

    public List<DiscoverCustomItem> getCustomLocations() {
        return DiscoverCustomItem.getItemsForDisplay(customLocations);
    }

    public boolean hasCustomGenres() {
        return !getCustomGenres().isEmpty();
    }

    public boolean hasCustomLocations() {
        return !getCustomLocations().isEmpty();
    }

    public boolean isCustomGenre(String normName) {
        // Matched by norm name within the displayed list only.
        return findByNormName(getCustomGenres(), normName) != null;
    }

    public String getCustomGenreName(String normName) {
        DiscoverCustomItem genre = findByNormName(getCustomGenres(), normName);
        return genre == null ? null : genre.getName();
    }

    public boolean isCustomLocation(long geonameId) {
        for (DiscoverCustomItem location : getCustomLocations()) {
            if (location.getID() == geonameId) {
                return true;
            }
        }
        return false;
    }

    private static DiscoverCustomItem findByNormName(List<DiscoverCustomItem> items, String normName) {
        for (DiscoverCustomItem item : items) {
            // An exact, case-sensitive match; a null normName matches nothing.
            if (item.getNormName().equals(normName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The custom genres plus the one an edit key ("normname\tname") names, when it isn't one yet.
     */
    public List<DiscoverCustomItem> getCustomGenresIncluding(String editKey) {
        List<DiscoverCustomItem> genres = getCustomGenres();
        // The key is split at the first tab only, so tabs inside the name stay; a key without a
        // tab gives one part and nothing is added.
        String[] parts = editKey == null ? null : editKey.split("\t", 2);
        if (parts != null && parts.length == 2 && !isCustomGenre(parts[0])) {
            // The edited genre goes first, where addCustomGenre would place it.
            genres.add(0, new DiscoverCustomGenre(parts[0], parts[1]));
        }
        return genres;
    }

    /**
     * The custom locations plus the one an edit key ("geonameid\tname") names, when it isn't one
     * yet.
     */
    public List<DiscoverCustomItem> getCustomLocationsIncluding(String editKey) {
        List<DiscoverCustomItem> locations = getCustomLocations();
        String[] parts = editKey == null ? null : editKey.split("\t", 2);
        // A non-numeric id part throws NumberFormatException to the caller; the name part is
        // passed for both text arguments of the new location.
        if (parts != null && parts.length == 2 && !isCustomLocation(Long.parseLong(parts[0]))) {
            locations.add(0, new DiscoverCustomLocation(Long.parseLong(parts[0]), parts[1], parts[1]));
        }
        return locations;
    }

    /**
     * Puts the genre first among the custom genres; false when it is one already.
     */
    public boolean addCustomGenre(DiscoverCustomGenre genre) {
        if (isCustomGenre(genre.getNormName())) {
            return false;
        }
        // prepend renumbers orders from 0, so the new genre gets order 0 and the others move down
        // by one.
        customGenres = prepend(getCustomGenres(), genre);
        // Registered under key t so getDisplayName shows the fan's name for the tag.
        putDisplayName("t", genre.getNormName(), genre.getName());
        customItemsChanged();
        return true;
    }

    public boolean addCustomLocation(DiscoverCustomLocation location) {
        if (isCustomLocation(location.getID())) {
            return false;
        }
        customLocations = prepend(getCustomLocations(), location);
        // Locations are named under gn by their selector value.
        putDisplayName("gn", location.getSelectorValue(), location.getName());
        customItemsChanged();
        return true;
    }

    private static List<DiscoverCustomItem> prepend(List<DiscoverCustomItem> items, DiscoverCustomItem first) {
        // Example: items with orders 0 and 1 become 1 and 2, with the new item at 0; setOrder acts
        // on the same item objects the caller passed in.
        List<DiscoverCustomItem> result = new ArrayList<>(items.size() + 1);
        result.add(first);
        result.addAll(items);
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setOrder(i);
        }
        return result;
    }

    /**
     * Takes the edited list (deleted items have a negative order); first gives the deleted ones,
     * second the ones kept.
     */
    public Pair<List<DiscoverCustomItem>, List<DiscoverCustomItem>> updateCustomGenres(List<DiscoverCustomItem> updated) {
        Pair<List<DiscoverCustomItem>, List<DiscoverCustomItem>> split = split(updated);
        // Only the kept half is stored, so deleted items leave the local list here, and the caller
        // gets both halves back.
        customGenres = split.second;
        customItemsChanged();
        return split;
    }

    public Pair<List<DiscoverCustomItem>, List<DiscoverCustomItem>> updateCustomLocations(List<DiscoverCustomItem> updated) {
        Pair<List<DiscoverCustomItem>, List<DiscoverCustomItem>> split = split(updated);
        customLocations = split.second;
        customItemsChanged();
        return split;
    }

    private static Pair<List<DiscoverCustomItem>, List<DiscoverCustomItem>> split(List<DiscoverCustomItem> items) {
        List<DiscoverCustomItem> deleted = new ArrayList<>();
        List<DiscoverCustomItem> kept = new ArrayList<>();
        for (DiscoverCustomItem item : items) {
            // Either the deleted flag or a negative order counts as deleted.
            if (item.isDeleted() || item.getOrder() < 0) {
                deleted.add(item);
            } else {
                kept.add(item);
            }
        }
        // The kept half goes through getItemsForDisplay like the getters; the deleted half keeps
        // the input order.
        return new Pair<>(deleted, DiscoverCustomItem.getItemsForDisplay(kept));
    }

    private List<DiscoverCustomItem> loadCustomItems(String key, boolean genres) {
        String json = Platform.getPreferences().getString(key);
        // No stored list and unreadable JSON both give an empty list that callers can still add
        // to.
        if (json == null) {
            return new ArrayList<>();
        }
        try {
            JSONArray array = new JSONArray(json);
            // The flag picks the parser, since the two keys hold different item types.
            return genres ? DiscoverCustomGenre.fromJSON(array) : DiscoverCustomLocation.fromJSON(array);
        } catch (JSONException e) {
            log.error(e, "Could not read the stored custom discover items");
            return new ArrayList<>();
        }
    }

    // stores the lists here and on the server, and tells the listeners
    private void customItemsChanged() {
        // Serialized once and used for both the preferences and the server request.
        final JSONArray genres = DiscoverCustomItem.toJSON(customGenres);
        final JSONArray locations = DiscoverCustomItem.toJSON(customLocations);
        Platform.getPreferences().putString(CUSTOM_GENRES_KEY, genres.toString());
        Platform.getPreferences().putString(CUSTOM_LOCATIONS_KEY, locations.toString());
        // Listeners hear of the change at once, before the server answers.
        notifyChanged();

        // Example: two quick edits make saves 1 and 2; when the answer to save 1 arrives the
        // counter reads 2, so it is dropped and only the answer to save 2 replaces the lists.
        final int save = saves.incrementAndGet();
        GsonRequestRunner.execute(ApiClient.getInstance().saveDiscoverCustomizations(genres, locations))
                // on the main thread, where the lists change, so no change comes between the
                // check and the write
                .onValue(new Promise.MainThreadValueCallback<DiscoverCustomizationsResponse>() {
                    @Override
                    public void acceptOnMain(DiscoverCustomizationsResponse response) {
                        DiscoverCustomizations stored = response.getCustomizations();
                        // A missing customizations object also leaves the local lists as they are.
                        if (stored == null || save != saves.get()) {
                            return;
                        }
                        // The server's copy replaces both lists and is written back to
                        // preferences, then listeners are told a second time.
                        customGenres = DiscoverCustomGenre.fromDiscoverCustomizations(stored.getGenres());
                        customLocations = DiscoverCustomLocation.fromDiscoverCustomizations(stored.getLocations());
                        Platform.getPreferences().putString(CUSTOM_GENRES_KEY, DiscoverCustomItem.toJSON(customGenres).toString());
                        Platform.getPreferences().putString(CUSTOM_LOCATIONS_KEY, DiscoverCustomItem.toJSON(customLocations).toString());
                        notifyChanged();
                    }
                })
                .onError(new Promise.ErrorCallback() {
                    @Override
                    public void onFailure(String message, Throwable error) {
                        // On failure the local lists and preferences keep the edit; nothing here
                        // retries.
                        log.warn(error, "Could not save the custom discover items:", message);
                    }
                });
    }

    private void notifyChanged() {
        // The copy-on-write list iterates a snapshot, so removing a cleared reference inside the
        // loop is allowed.
        for (WeakReference<Listener> ref : listeners) {
            Listener listener = ref.get();
            if (listener == null) {
                listeners.remove(ref);
            } else {
                listener.onDataChanged(this);
            }
        }
        // The genre observable hears of every custom change, since custom genres head the home
        // genres.
        genreObservable.notifyObservers(new GenresChangedEvent());
    }

    /**
     * Listeners are held weakly, so views need not remove themselves.
     */
    public void addListener(Listener listener) {
        for (WeakReference<Listener> ref : listeners) {
            // Compared by identity, so adding the same listener twice keeps one entry.
            if (ref.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    // selector scroll positions, kept across the discover screens

    public int getGenreScrollX() {
        // Plain fields, not stored anywhere; they last as long as this controller instance.
        return genreScrollX;
    }

    public void setGenreScrollX(int scrollX) {
        genreScrollX = scrollX;
    }

    public int getLocationScrollX() {
        return locationScrollX;
    }

    public void setLocationScrollX(int scrollX) {
        locationScrollX = scrollX;
    }
}
