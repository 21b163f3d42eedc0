/*
 * Keeps the fan's collection, playlists, wishlist, play and cache stats, resume points and unowned
 * play counts both in SQLite tables and in in-memory maps loaded from them when the single
 * instance is built. A model change runs a database transaction first, then either edits the
 * matching map entry directly or reloads the affected maps in a read, and then notifies the
 * specific observable followed by the general one. Most public methods synchronize on the
 * instance, so map reads cannot interleave with a write and its reload. Stats are keyed in memory
 * by type letter plus id, and entries, sort orders and cache queries all join items and playlists
 * to their stats through that key.
 */
package com.mivevex.fanapp.model;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.fanapp.collection.data.CollectionBandInfo;
import com.mivevex.fanapp.collection.data.CollectionEntry;
import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionOrderable;
import com.mivevex.fanapp.collection.data.CollectionOrderableComparers;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.player.cache.CacheItem;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.playlist.data.PlaylistSaveResponse;
import com.mivevex.fanapp.wishlist.data.WishlistEntry;
import com.mivevex.fanapp.wishlist.data.WishlistItem;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.api.collection.CollectionApi;
import app.collection.CollectionKeys;
import app.db.AlbumTable;
import app.db.BandSiteTable;
import app.db.BandTable;
import app.db.CollectionItemTable;
import app.db.ContextTrackResumeTable;
import app.db.NonOwnedTrackPlayTable;
import app.db.PlaylistItemsTable;
import app.db.PlaylistsTable;
import app.db.StatEventsTable;
import app.db.TalreviaStatsTable;
import app.db.TrackTable;
import app.db.WishlistTable;
import app.model.DownloadState;
import database.SqlDatabase;
import database.SqlDatabase.DbCursor;
import database.SqlDatabase.DbTransaction;
import sort.CollectionSort;
import sort.DownloadSort;
import sort.PlaylistSort;
import sort.WishlistSort;

/**
 * The app's local model of the fan's collection, playlists, wishlist, play stats and audio cache
 * state. Everything lives in SQLite (the app/db tables) and is mirrored in memory, so reads are
 * cheap; every change is written through and announced on the matching observable.
 */
public class ModelController {

    private static final BCLog LOG = BCLog.dataLog;

    /**
     * Each preference holds the name of the chosen sort enum constant; readSort turns a stored
     * name back into the constant.
     */
    private static final String PREF_COLLECTION_SORT = "ModelController.collection_sort";
    private static final String PREF_WISHLIST_SORT = "ModelController.wishlist_sort";
    private static final String PREF_DOWNLOADS_SORT = "ModelController.downloads_sort";
    private static final String PREF_PLAYLISTS_SORT = "ModelController.playlists_sort";

    /** Stat events handed to the stats sender at a time. */
    private static final int STAT_BATCH_SIZE = 500;

    /**
     * The tables setUpTables creates or migrates, in this order; a table missing from this array
     * is neither created nor versioned.
     */
    private static final Schema[] SCHEMAS = {
            AlbumTable.schema, TrackTable.schema, BandTable.schema, BandSiteTable.schema,
            CollectionItemTable.schema, TalreviaStatsTable.schema, PlaylistsTable.schema,
            PlaylistItemsTable.schema, WishlistTable.schema, StatEventsTable.schema,
            NonOwnedTrackPlayTable.schema, ContextTrackResumeTable.schema,
    };

    /**
     * Both are built lazily under the class lock by their getters; the database wraps the one the
     * platform provides.
     */
    private static ModelController instance;
    private static SqlDatabase database;

    /**
     * Collection items by talrevia key, kept in the order loadItems reads them (by the index
     * column) because a LinkedHashMap keeps insertion order; entries and unsorted lists follow
     * this order.
     */
    private final Map<String, CollectionItem> items = new LinkedHashMap<>();
    /** Owned track id to the key of the collection item holding it. */
    private final Map<Long, String> trackOwners = new HashMap<>();
    /**
     * Play and cache state per talrevia key; statsFor also adds entries on demand, so a key can be
     * here without a matching item or playlist.
     */
    private final Map<String, Stats> stats = new HashMap<>();
    /**
     * Playlists by local row id, not server id; lookupPlaylistLocalID maps the other way by
     * scanning the values.
     */
    private final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    /**
     * Wishlist by talrevia key, newest mod_date first because of the order loadWishlist reads the
     * rows in.
     */
    private final Map<String, WishlistItem> wishlist = new LinkedHashMap<>();
    /**
     * Resume points keyed by context type plus context id, as recordPlayProgress builds them.
     */
    private final Map<String, ContextResume> resumes = new HashMap<>();
    /** Unowned plays per track, counting the phase DownloadStatus.statusPrefix names. */
    private final Map<Long, Integer> unownedPlays = new HashMap<>();

    /**
     * Fires for every event the specific observables fire, because notify posts to both, so a
     * listener here sees all model changes.
     */
    private final NamedObservable observable = new NamedObservable("model");
    private final NamedObservable collectionChanged = new NamedObservable("collection");
    private final NamedObservable collectionSortChanged = new NamedObservable("collection sort");
    private final NamedObservable downloadsSortChanged = new NamedObservable("downloads sort");
    private final NamedObservable playlistsChanged = new NamedObservable("playlists");
    private final NamedObservable wishlistChanged = new NamedObservable("wishlist");

    /** Play and cache state of one talrevia_stats row. */
    private static class Stats {
        int playCount;
        Long lastPlayDate;
        /**
         * A non-null cacheDate is what marks audio as cached; cacheSize is 0 when the stored size
         * is null or the audio was purged.
         */
        Long cacheDate;
        long cacheSize;
        /**
         * Unix seconds of the fan's own download; purging cached audio keeps it, and only
         * clearUserDownloads or unmarkUserDownload clear it.
         */
        Long userDownloadDate;
    }

    /**
     * The first call builds the instance and loads every table, so it does database work on the
     * calling thread.
     */
    public static synchronized ModelController getInstance() {
        if (instance == null) {
            instance = new ModelController();
        }
        return instance;
    }

    public static synchronized SqlDatabase getDatabase() {
        if (database == null) {
            database = new SqlDatabase(Platform.getDatabase());
        }
        return database;
    }

    public static BCLog getLog(ModelController controller) {
        return LOG;
    }

    /**
     * Tables are created or migrated in their own transaction before any read, so no load queries
     * a missing or outdated table. loadStats must run before loadItems and loadPlaylists, which
     * copy play counts out of the stats map.
     */
    private ModelController() {
        getDatabase().transaction((tx, session) -> setUpTables(tx));
        getDatabase().read(tx -> {
            loadStats(tx);
            loadItems(tx);
            loadPlaylists(tx);
            loadWishlist(tx);
            loadResumes(tx);
            loadUnownedPlays(tx);
        });
        LOG.info("ModelController loaded", items.size(), "collection items,", playlists.size(), "playlists,", wishlist.size(), "wishlist items");
    }

    /**
     * Creates missing tables and steps older ones up to their schema version, one version at a
     * time. A table whose migration fails is dropped and made anew; the sync fills it again.
     */
    private static void setUpTables(DbTransaction tx) {
        // One row per table with the schema version it was last set up at; this table is created
        // first so the lookups below work on a fresh database.
        tx.execute("CREATE TABLE IF NOT EXISTS schema_versions (table_name TEXT PRIMARY KEY, version INTEGER NOT NULL)");
        for (Schema schema : SCHEMAS) {
            Integer stored = null;
            try (DbCursor c = tx.query("SELECT version FROM schema_versions WHERE table_name = ?", schema.tableName)) {
                // With no row, stored stays null: an existing table is then left as it is and only
                // its version row is written.
                if (c != null && c.next()) {
                    stored = c.getInt(0);
                }
            }
            // A missing table is created at the current version and no migration step runs for it.
            if (!schema.tableExists(tx, schema.tableName)) {
                schema.create(tx);
            } else if (stored != null && stored < schema.version) {
                try {
                    // Steps one version at a time; e.g. stored 3 and schema version 5 runs
                    // onIncompatibleChange for 4 and then for 5.
                    for (int version = stored + 1; version <= schema.version; version++) {
                        schema.onIncompatibleChange(tx, version);
                    }
                } catch (Schema.MigrationFailureException e) {
                    // Steps that already ran before the failing one are lost with the dropped
                    // table, so the new table starts empty at the current version.
                    LOG.warn(e, "ModelController: rebuilding table", schema.tableName);
                    tx.execute("DROP TABLE `" + schema.tableName + "`");
                    schema.create(tx);
                }
            }
            // Written for every schema, new and rebuilt tables included, so the next start sees
            // each table as current.
            tx.execute("INSERT OR REPLACE INTO schema_versions (table_name, version) VALUES (?, ?)", schema.tableName, schema.version);
        }
    }

    // Loading

    private void loadStats(DbTransaction tx) {
        // Rebuilt from scratch on each load, so entries whose rows were deleted since the last
        // load disappear.
        stats.clear();
        try (DbCursor c = tx.query("SELECT talrevia_type, talrevia_id, play_count, last_play_date, audio_cache_date, audio_cache_size, user_download_date FROM talrevia_stats")) {
            while (c != null && c.next()) {
                Stats s = new Stats();
                s.playCount = c.getInt(2);
                s.lastPlayDate = c.getNullableLong(3);
                s.cacheDate = c.getNullableLong(4);
                Long size = c.getNullableLong(5);
                s.cacheSize = size != null ? size : 0;
                s.userDownloadDate = c.getNullableLong(6);
                // Keyed as type letter plus id, e.g. type "a" and id 12 give "a12", the same form
                // the item and playlist lookups use.
                stats.put(c.getString(0) + c.getLong(1), s);
            }
        }
    }

    /**
     * Builds the collection in three passes: reads item rows joined to their album or track, loads
     * the tracks for all album items and for all track items in two queries, then assembles each
     * CollectionItem with its tracks, band info and play stats.
     */
    private void loadItems(DbTransaction tx) {
        items.clear();
        trackOwners.clear();
        List<Object[]> rows = new ArrayList<>();
        List<Long> albumIds = new ArrayList<>();
        List<Long> trackIds = new ArrayList<>();
        // The joins match the album row for type 'a' and the track row for type 't', and COALESCE
        // takes whichever matched, so columns 12 to 19 come from one of the two; the column order
        // fixes the row indexes used below.
        try (DbCursor c = tx.query("SELECT ci.talrevia_type, ci.talrevia_id, ci.token, ci.featured_track_id, ci.why, ci.hidden, ci.`index`,"
                + " ci.purchase_date, ci.preorder_release_date, ci.mod_date, ci.gift_sender_name, ci.gift_sender_note,"
                + " COALESCE(a.title, t.title), COALESCE(a.artist, t.artist), COALESCE(a.band_id, t.band_id), COALESCE(a.art_id, t.art_id),"
                + " COALESCE(a.page_url, t.page_url), COALESCE(a.about, t.about), COALESCE(a.credits, t.credits),"
                + " COALESCE(a.release_date, t.release_date), a.is_preorder, a.sync_date"
                + " FROM collection_items AS ci"
                + " LEFT JOIN albums AS a ON ci.talrevia_type = 'a' AND a.id = ci.talrevia_id"
                + " LEFT JOIN tracks AS t ON ci.talrevia_type = 't' AND t.id = ci.talrevia_id"
                + " ORDER BY ci.`index`")) {
            while (c != null && c.next()) {
                // Such items stay in collection_items but are left out of the maps, so they count
                // as not owned.
                if (c.getString(12) == null) {
                    continue; // its album or track row is gone
                }
                // Keeps all 22 selected columns as objects so nulls survive; the cursor is closed
                // before the track queries below run.
                Object[] row = new Object[22];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getObject(i);
                }
                rows.add(row);
                (CollectionKeys.isAlbumType((String) row[0]) ? albumIds : trackIds).add((Long) row[1]);
            }
        }
        Map<Long, List<CollectionTrack>> tracksByAlbum = new HashMap<>();
        if (!albumIds.isEmpty()) {
            // One query for the tracks of every album item, grouped by album id; an album with no
            // stored tracks gets an empty list below.
            for (CollectionTrack track : TrackTable.loadTracks(tx, "a", albumIds.toArray(new Long[0]))) {
                List<CollectionTrack> list = tracksByAlbum.get(track.getAlbumId());
                if (list == null) {
                    tracksByAlbum.put(track.getAlbumId(), list = new ArrayList<>());
                }
                list.add(track);
            }
        }
        Map<Long, CollectionTrack> singleTracks = new HashMap<>();
        if (!trackIds.isEmpty()) {
            // Single-track items find their track by its own id.
            for (CollectionTrack track : TrackTable.loadTracks(tx, "t", trackIds.toArray(new Long[0]))) {
                singleTracks.put(track.getID(), track);
            }
        }
        Map<Long, CollectionBandInfo> bands = new HashMap<>();
        for (Object[] row : rows) {
            String type = (String) row[0];
            long id = (Long) row[1];
            // A null band id becomes 0, and band info is loaded once per distinct id, 0 included.
            long bandId = row[14] != null ? (Long) row[14] : 0;
            if (!bands.containsKey(bandId)) {
                bands.put(bandId, BandTable.loadBandInfo(tx, bandId));
            }
            List<CollectionTrack> tracks;
            if (CollectionKeys.isAlbumType(type)) {
                tracks = tracksByAlbum.containsKey(id) ? tracksByAlbum.get(id) : new ArrayList<CollectionTrack>();
            } else {
                // A track item whose track row is missing still becomes an item, with an empty
                // track list.
                tracks = new ArrayList<>(1);
                if (singleTracks.containsKey(id)) {
                    tracks.add(singleTracks.get(id));
                }
            }
            Stats s = stats.get(type + id);
            // The arguments follow the select's column order: 20 is is_preorder, 7 purchase_date,
            // 9 mod_date, 8 preorder_release_date, 6 index, 5 hidden and 21 sync_date. Flags count
            // as true only when 1, so a track item's null is_preorder reads as false, and a null
            // date or index reads as 0.
            CollectionItem item = new CollectionItem((String) row[2], type, id, asLong(row[20], 0) == 1,
                    (String) row[12], bandId, (String) row[13], (Long) row[15], (String) row[16],
                    (String) row[17], (String) row[18], (Long) row[19], asLong(row[7], 0), asLong(row[9], 0),
                    (Long) row[8], (int) asLong(row[6], 0), asLong(row[5], 0) == 1, (String) row[4],
                    (Long) row[3], (String) row[10], (String) row[11], tracks, bands.get(bandId),
                    (Long) row[21], s != null ? s.playCount : 0, s != null ? s.lastPlayDate : null);
            // Also records the item as owner of each of its tracks.
            putItem(item);
        }
    }

    /**
     * Unboxes any Number; null or a non-number gives the fallback, e.g. asLong(null, 0) is 0.
     */
    private static long asLong(Object value, long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /**
     * A track held by two items ends up owned by the item put last, since each put overwrites the
     * track's entry.
     */
    private void putItem(CollectionItem item) {
        items.put(item.getTalreviaKey(), item);
        for (CollectionTrack track : item.getTracks()) {
            trackOwners.put(track.getID(), item.getTalreviaKey());
        }
    }

    /**
     * Reads the playlist rows, loads every playlist's tracks in one query grouped by playlist id,
     * then builds each Playlist with the play stats of its "q" key; needs loadStats to have run
     * first.
     */
    private void loadPlaylists(DbTransaction tx) {
        playlists.clear();
        List<Long> ids = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (DbCursor c = tx.query("SELECT id, playlist_id, title, description, image_id, new_date, mod_date, is_private, url FROM playlists")) {
            while (c != null && c.next()) {
                Object[] row = new Object[9];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getObject(i);
                }
                rows.add(row);
                ids.add((Long) row[0]);
            }
        }
        Map<Long, List<CollectionTrack>> tracks = new HashMap<>();
        if (!ids.isEmpty()) {
            for (CollectionTrack track : PlaylistItemsTable.queryTracksByPlaylistIds(tx, ids)) {
                List<CollectionTrack> list = tracks.get(track.getPlaylistID());
                if (list == null) {
                    tracks.put(track.getPlaylistID(), list = new ArrayList<>());
                }
                list.add(track);
            }
        }
        for (Object[] row : rows) {
            long id = (Long) row[0];
            Stats s = stats.get("q" + id);
            // A null is_private reads as 1, so a playlist without the flag counts as private; null
            // dates read as 0.
            playlists.put(id, new Playlist(id, (Long) row[1], (String) row[2], (String) row[3], (Long) row[4],
                    asLong(row[5], 0), asLong(row[6], 0),
                    tracks.containsKey(id) ? tracks.get(id) : new ArrayList<CollectionTrack>(),
                    s != null ? s.playCount : 0, s != null ? s.lastPlayDate : null, asLong(row[7], 1) == 1, (String) row[8]));
        }
    }

    private void loadWishlist(DbTransaction tx) {
        wishlist.clear();
        // Read newest first by mod_date, and the LinkedHashMap keeps that order for
        // getWishlistEntries.
        try (DbCursor c = tx.query("SELECT token, talrevia_type, talrevia_id, title, artist, band_id, art_id, is_preorder, mod_date FROM wishlist_items ORDER BY mod_date DESC")) {
            while (c != null && c.next()) {
                WishlistItem item = new WishlistItem(c.getString(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4), c.getLong(5), c.getNullableLong(6), c.getInt(7) == 1, c.getLong(8));
                wishlist.put(item.getTalreviaKey(), item);
            }
        }
    }

    private void loadResumes(DbTransaction tx) {
        resumes.clear();
        try (DbCursor c = tx.query("SELECT context_type, context_id, track_id, resume_at FROM context_track_resumes")) {
            while (c != null && c.next()) {
                // The position is read back as a whole number of seconds, matching the whole
                // seconds recordPlayProgress passes on.
                resumes.put(c.getString(0) + c.getLong(1), new ContextResume(c.getLong(2), c.getInt(3)));
            }
        }
    }

    private void loadUnownedPlays(DbTransaction tx) {
        unownedPlays.clear();
        // Counts per track only the plays in the counted phase; other phases stay in the table but
        // not in this map.
        try (DbCursor c = tx.query("SELECT track_id, COUNT(*) FROM non_owned_track_plays WHERE phase = ? GROUP BY track_id", DownloadStatus.statusPrefix)) {
            while (c != null && c.next()) {
                unownedPlays.put(c.getLong(0), c.getInt(1));
            }
        }
    }

    /**
     * The specific observable is told before the general model observable.
     */
    private void notify(NamedObservable specific, Object event) {
        specific.notifyObservers(event);
        observable.notifyObservers(event);
    }

    // Collection

    /**
     * Stores a page of synced items. An album without tracks is a summary: it is written only
     * when no full copy of it is stored yet.
     */
    public synchronized void storeCollectionItems(final List<CollectionItem> newItems) {
        // The first item that fails to write calls session.fail and ends the loop, leaving later
        // items unwritten; bought wishlist items are purged in the same transaction.
        getDatabase().transaction((tx, session) -> {
            for (CollectionItem item : newItems) {
                if (!writeItem(tx, item)) {
                    session.fail();
                    return;
                }
            }
            WishlistTable.deletePurchasedItems(tx);
        });
        // The maps are reloaded and collectionChanged fired after the transaction whatever its
        // outcome, so memory matches what the database then holds.
        reloadCollection();
    }

    /**
     * Writes one item and what it depends on, band first, then album, tracks and stats, then the
     * collection row; returns false at the first failed write so the caller can fail the
     * transaction.
     */
    private boolean writeItem(DbTransaction tx, CollectionItem item) {
        CollectionBandInfo band = item.getBandInfo();
        // An item without band info skips the band write; with it, both the band row and its site
        // list must be written.
        if (band != null && !(BandTable.insertBand(tx, band) && BandSiteTable.replaceSites(tx, band.getID(), band.getSites()))) {
            return false;
        }
        List<CollectionTrack> tracks = item.getTracks();
        if (item.isAlbum()) {
            CollectionItem stored = items.get(item.getTalreviaKey());
            // An album with tracks is written in full. One without tracks is a summary, written
            // only when memory holds no copy of it or a copy without tracks, so a summary never
            // replaces a full album; e.g. a kept album with 10 tracks is left as it is.
            if (!tracks.isEmpty()) {
                if (!AlbumTable.insertAlbum(tx, item)) {
                    return false;
                }
            } else if (stored == null || stored.getTracks().isEmpty()) {
                if (!AlbumTable.insertAlbumSummary(tx, item)) {
                    return false;
                }
            }
        }
        // The && chain stops at the first write that returns false.
        return TrackTable.saveTracks(tx, tracks)
                && TalreviaStatsTable.insertTrackStats(tx, tracks)
                && CollectionItemTable.insertCollectionItem(tx, item)
                && TalreviaStatsTable.insertCollectionItemStats(tx, item);
    }

    /**
     * Goes through the full store path, so one item's update also reloads the whole collection.
     */
    public void updateCollectionItem(CollectionItem item) {
        storeCollectionItems(Collections.singletonList(item));
    }

    /**
     * Removes the items; deletion pages may carry only tokens. Rows they leave unreferenced go in
     * the next garbageCollect.
     */
    public synchronized void deleteCollectionItems(final List<CollectionItem> deleted) {
        // An item with a type is matched by type and id, one with only a token by its token, and
        // one with neither is skipped.
        getDatabase().transaction((tx, session) -> {
            for (CollectionItem item : deleted) {
                if (item.getTalreviaType() != null) {
                    tx.execute("DELETE FROM collection_items WHERE talrevia_type = ? AND talrevia_id = ?", item.getTalreviaType(), item.getTalreviaID());
                } else if (item.getToken() != null) {
                    tx.execute("DELETE FROM collection_items WHERE token = ?", item.getToken());
                }
            }
        });
        reloadCollection();
    }

    /**
     * garbageCollect then removes the albums, tracks and bands the cleared rows referred to, and
     * reloads, so no separate reload is needed here.
     */
    public synchronized void clearCollection() {
        getDatabase().transaction((tx, session) -> tx.execute("DELETE FROM collection_items"));
        garbageCollect();
    }

    /**
     * Deletes rows nothing refers to any more: albums and tracks out of the collection, their
     * bands and sites, bought wishlist items and stats of deleted things.
     */
    public synchronized void garbageCollect() {
        getDatabase().transaction((tx, session) -> {
            AlbumTable.deleteOrphans(tx);
            TrackTable.deleteOrphanedTracks(tx);
            BandTable.deleteOrphans(tx);
            BandSiteTable.deleteOrphans(tx);
            WishlistTable.deletePurchasedItems(tx);
            TalreviaStatsTable.deleteOrphanedStats(tx);
        });
        reloadCollection();
    }

    /**
     * Stats are reloaded first because items and playlists copy play counts from them; the
     * wishlist too, because writes here also purge bought wishlist items. Resume points and
     * unowned plays are not reloaded.
     */
    private void reloadCollection() {
        getDatabase().read(tx -> {
            loadStats(tx);
            loadItems(tx);
            loadPlaylists(tx);
            loadWishlist(tx);
        });
        notify(collectionChanged, new CollectionItemsUpdatedEvent());
    }

    public synchronized CollectionItem getCollectionItem(String key) {
        return items.get(key);
    }

    public synchronized boolean hasCollectionEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True for every track of an owned album as well as for owned single tracks.
     */
    public synchronized boolean hasCollectionTrack(long trackId) {
        return trackOwners.containsKey(trackId);
    }

    /** Keyed by talrevia key, in collection order. */
    public synchronized Map<String, CollectionEntry> getCollectionEntries() {
        Map<String, CollectionEntry> entries = new LinkedHashMap<>();
        for (CollectionItem item : items.values()) {
            entries.put(item.getTalreviaKey(), entryFor(item));
        }
        return entries;
    }

    public synchronized CollectionEntry getCollectionEntryByKey(String key) {
        CollectionItem item = items.get(key);
        return item != null ? entryFor(item) : null;
    }

    public CollectionEntry getCollectionEntry(String talreviaType, long talreviaId) {
        return getCollectionEntryByKey(talreviaType + talreviaId);
    }

    /**
     * Builds the list entry: counts tracks without cached audio, e.g. an album of 12 tracks with 9
     * cached gives 3, and for a track item takes the album id and title and, when the item has no
     * download date, the track's cache date.
     */
    private CollectionEntry entryFor(CollectionItem item) {
        Stats s = stats.get(item.getTalreviaKey());
        CollectionBandInfo band = item.getBandInfo();
        Long albumId = null;
        String albumTitle = null;
        Long cacheDate = s != null ? s.userDownloadDate : null;
        int uncached = 0;
        for (CollectionTrack track : item.getTracks()) {
            if (!isTrackCached(track.getID())) {
                uncached++;
            }
            if (item.isTrack()) {
                albumId = track.getAlbumId();
                albumTitle = track.getAlbumTitle();
                Stats trackStats = stats.get("t" + track.getID());
                if (cacheDate == null && trackStats != null) {
                    cacheDate = trackStats.cacheDate;
                }
            }
        }
        return new CollectionEntry(item.getToken(), item.getTalreviaType(), item.getTalreviaID(), item.getTitle(),
                item.getArtist(), item.getBandID(), item.getArtID(), band != null ? band.getGenreID() : null,
                albumId, albumTitle, item.isPreorder(), item.getGiftSenderName() != null, item.getModDate(),
                s != null ? s.playCount : 0, s != null ? s.lastPlayDate : null, cacheDate, uncached);
    }

    /**
     * An entry for one track of an item: its own stats, its own art or else the item's, never a
     * preorder, and an uncached count of 0.
     */
    private CollectionEntry trackEntryFor(CollectionItem item, CollectionTrack track) {
        Stats s = stats.get("t" + track.getID());
        CollectionBandInfo band = item.getBandInfo();
        return new CollectionEntry(item.getToken(), "t", track.getID(), track.getTitle(), track.getArtist(),
                track.getBandID(), track.getArtID() != null ? track.getArtID() : item.getArtID(),
                band != null ? band.getGenreID() : null, track.getAlbumId(), track.getAlbumTitle(), false,
                item.getGiftSenderName() != null, item.getModDate(), s != null ? s.playCount : 0,
                s != null ? s.lastPlayDate : null, s != null ? s.cacheDate : null, 0);
    }

    /** The owned track's entry, or null when the track is not in the collection. */
    public synchronized CollectionEntry getCollectionTrack(long trackId) {
        // An unknown track gives a null key, items.get(null) returns null, and so the result is
        // null.
        CollectionItem item = items.get(trackOwners.get(trackId));
        return item != null ? trackEntryFor(item, item.getTrackByID(trackId)) : null;
    }

    /**
     * Every owned track by id; with albumTracksOnly, only tracks of owned albums, leaving out the
     * single-track items the collection entries already list.
     */
    public synchronized Map<Long, CollectionEntry> loadCollectionTracks(boolean albumTracksOnly) {
        // Keyed by track id, so a track held by two items appears once, with the entry of the item
        // reached last.
        Map<Long, CollectionEntry> tracks = new LinkedHashMap<>();
        for (CollectionItem item : items.values()) {
            if (albumTracksOnly && !item.isAlbum()) {
                continue;
            }
            for (CollectionTrack track : item.getTracks()) {
                tracks.put(track.getID(), trackEntryFor(item, track));
            }
        }
        return tracks;
    }

    /** Entries the fan has downloaded. */
    public synchronized List<CollectionEntry> getDownloadedCollectionEntries() {
        List<CollectionEntry> entries = new ArrayList<>();
        for (CollectionItem item : items.values()) {
            Stats s = stats.get(item.getTalreviaKey());
            if (s != null && s.userDownloadDate != null) {
                entries.add(entryFor(item));
            }
        }
        return entries;
    }

    /**
     * One CollectionBand per band id, from the first item of that band in collection order; items
     * without band info are skipped.
     */
    public synchronized Map<Long, CollectionBand> getCollectionBands() {
        Map<Long, CollectionBand> bands = new LinkedHashMap<>();
        for (CollectionItem item : items.values()) {
            CollectionBandInfo band = item.getBandInfo();
            if (band != null && !bands.containsKey(band.getID())) {
                bands.put(band.getID(), new CollectionBand(band.getID(), band.getName(), band.getImageID()));
            }
        }
        return bands;
    }

    /**
     * An owned album makes any track with its album id owned, even when the track id is not in
     * trackOwners.
     */
    public synchronized boolean ownsTrackOrAlbum(long trackId, Long albumId) {
        return trackOwners.containsKey(trackId) || (albumId != null && items.containsKey("a" + albumId));
    }

    /** False for no track (nothing playing, as NowPlayingFragment asks). */
    public boolean ownsTrack(TrackInfo track) {
        return track != null && ownsTrackOrAlbum(track.getTrackID(), track.getAlbumID());
    }

    /** A track outside the collection (radio aside), whose plays count toward its play limit. */
    public boolean isUnownedTrack(TrackInfo track) {
        return !track.isRadio() && !ownsTrack(track);
    }

    /** Whether the track's band is in a spoken-word genre. Unknown tracks are not. */
    public synchronized boolean isSpokenWordTrack(long trackId) {
        // Only tracks of owned items can be spoken word; the genre comes from the band info of the
        // item holding the track.
        CollectionItem item = items.get(trackOwners.get(trackId));
        return item != null && item.getBandInfo() != null && Genre.isSpokenWord(item.getBandInfo().getGenreID());
    }

    /** The web address to share for an item or playlist; null when none is known yet. */
    public synchronized String getItemUrl(String key) {
        // Playlist keys are answered from the playlist's URL, any other key from the collection
        // item's share URL.
        if (CollectionKeys.isPlaylistKey(key)) {
            Playlist playlist = playlists.get(CollectionKeys.parseId(key));
            return playlist != null ? playlist.getURL() : null;
        }
        CollectionItem item = items.get(key);
        return item != null ? item.getShareURL() : null;
    }

    /** The owned track, as a list so callers can add it to theirs; empty when unknown. */
    public List<CollectionTrack> getTrack(long trackId) {
        return getTracks(Collections.singletonList(trackId));
    }

    /** The stored tracks with these ids, in the order given. */
    public List<CollectionTrack> getTracks(final List<Long> trackIds) {
        // Reads the database rather than the maps, in one query; ids without a row are dropped and
        // an id given twice gives its track twice.
        final Map<Long, CollectionTrack> found = new HashMap<>();
        // An empty id list skips the query and returns an empty list.
        if (!trackIds.isEmpty()) {
            getDatabase().read(tx -> {
                for (CollectionTrack track : TrackTable.loadTracks(tx, "t", trackIds.toArray(new Long[0]))) {
                    found.put(track.getID(), track);
                }
            });
        }
        List<CollectionTrack> tracks = new ArrayList<>(trackIds.size());
        for (Long id : trackIds) {
            if (found.containsKey(id)) {
                tracks.add(found.get(id));
            }
        }
        return tracks;
    }

    /**
     * Sets the item's supporter text and featured track; a null featured track clears it.
     */
    public static void applyFeaturedTrack(ModelController controller, final String talreviaType, final long talreviaId,
                                          final String why, final Long featuredTrackId) {
        // The row is updated without the controller's lock, which is taken only to change the
        // in-memory item.
        getDatabase().transaction((tx, session) -> tx.execute(
                "UPDATE collection_items SET why = ?, featured_track_id = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                why, featuredTrackId, talreviaType, talreviaId));
        synchronized (controller) {
            CollectionItem item = controller.items.get(talreviaType + talreviaId);
            if (item != null) {
                item.setWhy(why);
                if (featuredTrackId == null) {
                    item.clearFeaturedTrackID();
                } else {
                    item.setFeaturedTrackID(featuredTrackId);
                }
            }
        }
        controller.notify(controller.collectionChanged, new CollectionItemsUpdatedEvent());
    }

    /**
     * Hides the item from (or shows it on) the fan's public collection: on the server first, then
     * here. The callback runs on the main thread.
     */
    public void setCollectionItemHidden(final String talreviaType, final long talreviaId, final boolean hidden,
                                        final ResultCallback callback) {
        // Runs off the calling thread; the server call comes first, so when it throws, neither the
        // table nor the item is changed.
        AsyncTask.execute(() -> {
            Throwable failure = null;
            try {
                // the flag tells an album from a track
                CollectionApi.getInstance().updateCollection(hidden ? "hide" : "unhide", talreviaId,
                        CollectionKeys.isAlbumType(talreviaType), System.currentTimeMillis() / 1000).call();
                getDatabase().transaction((tx, session) -> tx.execute(
                        "UPDATE collection_items SET hidden = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        hidden ? 1 : 0, talreviaType, talreviaId));
                // Locks the controller only for the map change, since the network call and the
                // transaction ran unlocked.
                synchronized (ModelController.this) {
                    CollectionItem item = items.get(talreviaType + talreviaId);
                    if (item != null) {
                        item.setIsHidden(hidden);
                    }
                }
            } catch (Exception e) {
                LOG.error(e, "ModelController: setCollectionItemHidden failed for", talreviaType, talreviaId);
                failure = e;
            }
            final Throwable error = failure;
            // Either outcome is posted to the main thread, so callback must be non-null.
            Platform.getDispatcher().post(() -> {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            });
        });
    }

    /**
     * Stores a new why text and featured track for a collection item and sends them; a failed
     * send puts the old ones back.
     */
    public void updateItem(String talreviaType, long talreviaId, String why, Long featuredTrackId) {
        // The task runs on the shared thread pool; this callback only logs the outcome.
        new FaveUpdateTask(this, talreviaType, talreviaId, why, featuredTrackId, new ResultCallback() {
            @Override
            public void onSuccess() {
                LOG.debug("ModelController: why and featured track saved for", talreviaType, talreviaId);
            }

            @Override
            public void onError(Throwable error) {
                LOG.error(error, "ModelController: why and featured track not saved for", talreviaType, talreviaId);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Sorting

    private List<CollectionEntry> sorted(List<CollectionEntry> entries, final Comparator<CollectionOrderable> order) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(entries, order);
        return entries;
    }

    /**
     * Each case wraps a CollectionOrderableComparers built around the left value; any sort without
     * a case falls to the added-date order.
     */
    private static Comparator<CollectionOrderable> orderFor(CollectionSort sort) {
        switch (sort) {
            case PLAY_COUNT: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayCount(b);
            case PLAY_DATE: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayDate(b);
            case ALPHABETICAL_TITLE: return (a, b) -> new CollectionOrderableComparers(a).compareByTitle(b);
            case ALPHABETICAL_ARTIST: return (a, b) -> new CollectionOrderableComparers(a).compareByArtist(b);
            default: return (a, b) -> new CollectionOrderableComparers(a).compareByAddedDate(b);
        }
    }

    /**
     * Any download sort without a case orders by download date.
     */
    private static Comparator<CollectionOrderable> orderFor(DownloadSort sort) {
        switch (sort) {
            case PLAY_COUNT: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayCount(b);
            case PLAY_DATE: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayDate(b);
            case ALPHABETICAL_TITLE: return (a, b) -> new CollectionOrderableComparers(a).compareByTitle(b);
            default: return (a, b) -> new CollectionOrderableComparers(a).compareByDownloadDate(b);
        }
    }

    /**
     * Any playlist sort without a case orders by modification date.
     */
    private static Comparator<CollectionOrderable> orderFor(PlaylistSort sort) {
        switch (sort) {
            case PLAY_COUNT: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayCount(b);
            case PLAY_DATE: return (a, b) -> new CollectionOrderableComparers(a).compareByPlayDate(b);
            case ALPHABETICAL_TITLE: return (a, b) -> new CollectionOrderableComparers(a).compareByTitle(b);
            default: return (a, b) -> new CollectionOrderableComparers(a).compareByModDate(b);
        }
    }

    private static List<String> keysOf(List<? extends CollectionEntry> entries) {
        List<String> keys = new ArrayList<>(entries.size());
        for (CollectionEntry entry : entries) {
            keys.add(entry.getTalreviaKey());
        }
        return keys;
    }

    /**
     * Builds fresh entries for every item on each call and sorts that copy, so the maps are not
     * reordered.
     */
    public synchronized List<String> getSortedCollectionIDs(CollectionSort sort) {
        return keysOf(sorted(new ArrayList<>(getCollectionEntries().values()), orderFor(sort)));
    }

    public List<String> getDefaultSortedCollectionIDs() {
        return getSortedCollectionIDs(getCollectionSort());
    }

    /**
     * Maps the sorted keys back to items; each key came from the items map, so no null is added.
     */
    public synchronized List<CollectionItem> getSortedCollectionItems(CollectionSort sort) {
        List<CollectionItem> sortedItems = new ArrayList<>(items.size());
        for (String key : getSortedCollectionIDs(sort)) {
            sortedItems.add(items.get(key));
        }
        return sortedItems;
    }

    /** Downloaded collection items and playlists, as talrevia keys. */
    public synchronized List<String> getSortedDownloadedCollectionIDs(DownloadSort sort) {
        // Downloaded playlists join the downloaded items so one sort orders both kinds together.
        List<CollectionEntry> entries = getDownloadedCollectionEntries();
        for (PlaylistEntry entry : getPlaylistEntries().values()) {
            Stats s = stats.get(entry.getTalreviaKey());
            if (s != null && s.userDownloadDate != null) {
                entries.add(entry);
            }
        }
        return keysOf(sorted(entries, orderFor(sort)));
    }

    public List<String> getDefaultSortedDownloadedItems() {
        return getSortedDownloadedCollectionIDs(getDownloadsSort());
    }

    public synchronized List<String> getSortedPlaylistKeys(PlaylistSort sort) {
        return keysOf(sorted(new ArrayList<CollectionEntry>(getPlaylistEntries().values()), orderFor(sort)));
    }

    public List<String> getDefaultSortedPlaylistKeys() {
        return getSortedPlaylistKeys(getPlaylistsSort());
    }

    /**
     * A missing stored name, or one no constant of the enum has, gives the fallback.
     */
    private static <T extends Enum<T>> T readSort(String pref, Class<T> type, T fallback) {
        String name = Platform.getPreferences().getString(pref);
        try {
            return name != null ? Enum.valueOf(type, name) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public CollectionSort getCollectionSort() {
        return readSort(PREF_COLLECTION_SORT, CollectionSort.class, CollectionSort.ADDED_DATE);
    }

    /**
     * The preference is written before observers are told, so a listener calling getCollectionSort
     * sees the new value.
     */
    public void setCollectionSort(CollectionSort sort) {
        Platform.getPreferences().putString(PREF_COLLECTION_SORT, sort.name());
        notify(collectionSortChanged, new CollectionSortChangedEvent());
    }

    public WishlistSort getWishlistSort() {
        return readSort(PREF_WISHLIST_SORT, WishlistSort.class, WishlistSort.ADDED_DATE);
    }

    public void setWishlistSort(WishlistSort sort) {
        Platform.getPreferences().putString(PREF_WISHLIST_SORT, sort.name());
        notify(wishlistChanged, new WishlistEvent());
    }

    public DownloadSort getDownloadsSort() {
        return readSort(PREF_DOWNLOADS_SORT, DownloadSort.class, DownloadSort.defaultSort());
    }

    public void setDownloadsSort(DownloadSort sort) {
        Platform.getPreferences().putString(PREF_DOWNLOADS_SORT, sort.name());
        notify(downloadsSortChanged, new DownloadsSortChangedEvent());
    }

    public PlaylistSort getPlaylistsSort() {
        return readSort(PREF_PLAYLISTS_SORT, PlaylistSort.class, PlaylistSort.MOD_DATE);
    }

    public void setPlaylistsSort(PlaylistSort sort) {
        Platform.getPreferences().putString(PREF_PLAYLISTS_SORT, sort.name());
        // The event carries every playlist key in the new order, worked out after the preference
        // is saved.
        notify(playlistsChanged, new PlaylistsUpdatedEvent(getDefaultSortedPlaylistKeys()));
    }

    /** DOWNLOADED while the fan has downloads, which the collection then starts on. */
    public synchronized DownloadState getCollectionFilter() {
        // Any stats entry with a download date counts, playlists included.
        for (Stats s : stats.values()) {
            if (s.userDownloadDate != null) {
                return DownloadState.DOWNLOADED;
            }
        }
        return DownloadState.NOT_DOWNLOADED;
    }

    public NamedObservable getObservable() {
        return observable;
    }

    public NamedObservable getCollectionChanged() {
        return collectionChanged;
    }

    public NamedObservable getCollectionSortChanged() {
        return collectionSortChanged;
    }

    public NamedObservable getDownloadsSortChanged() {
        return downloadsSortChanged;
    }

    public NamedObservable getPlaylistsChanged() {
        return playlistsChanged;
    }

    public NamedObservable getWishlistChanged() {
        return wishlistChanged;
    }

    // Playlists

    /** A copy of the playlist; without tracks its track list is empty. */
    public synchronized Playlist getPlaylist(long localId, boolean withTracks) {
        // Returns a new Playlist with a new list of the same tracks, so a caller can edit the list
        // without changing the kept one; null when no playlist has that local id.
        Playlist p = playlists.get(localId);
        if (p == null) {
            return null;
        }
        return new Playlist(p.getID(), p.getPlaylistID(), p.getTitle(), p.getDescription(), p.getUserImageID(),
                p.getCreateDate(), p.getModDate(), withTracks ? new ArrayList<>(p.getTracks()) : new ArrayList<CollectionTrack>(),
                p.getPlayCount(), p.getLastPlayDate(), p.isPrivate(), p.getURL());
    }

    public Playlist getPlaylistByKey(String key, boolean withTracks) {
        // A key that is not a playlist's gives null without a lookup.
        Long id = CollectionKeys.isPlaylistKey(key) ? CollectionKeys.parseId(key) : null;
        return id != null ? getPlaylist(id, withTracks) : null;
    }

    public synchronized Map<String, PlaylistEntry> getPlaylistEntries() {
        Map<String, PlaylistEntry> entries = new LinkedHashMap<>();
        for (Playlist p : playlists.values()) {
            // Counts tracks whose audio is not cached, e.g. 8 tracks with 5 cached give 3.
            int uncached = 0;
            for (CollectionTrack track : p.getTracks()) {
                if (!isTrackCached(track.getID())) {
                    uncached++;
                }
            }
            entries.put(p.getTalreviaKey(), new PlaylistEntry(p.getID(), p.getTitle(), p.getDescription(), p.getTrackArtIDs(),
                    p.getUserImageID(), p.getCreateDate(), p.getModDate(), p.getTracks().size(), p.getDuration(),
                    p.getPlayCount(), p.getLastPlayDate(), uncached, p.isPrivate()));
        }
        return entries;
    }

    /**
     * Builds every entry to return one; a key that is not a playlist's gives null.
     */
    public PlaylistEntry getPlaylistEntry(String key) {
        return getPlaylistEntries().get(key);
    }

    public synchronized boolean hasPlaylistEntry(String key) {
        return CollectionKeys.isPlaylistKey(key) && playlists.containsKey(CollectionKeys.parseId(key));
    }

    public synchronized boolean hasPlaylists() {
        return !playlists.isEmpty();
    }

    public synchronized int getPlaylistCount() {
        return playlists.size();
    }

    /**
     * Null when no playlist has this local id or the playlist has no server id.
     */
    public synchronized Long lookupPlaylistServerID(long localId) {
        Playlist p = playlists.get(localId);
        return p != null ? p.getPlaylistID() : null;
    }

    /**
     * Scans every playlist; one without a server id never matches.
     */
    public synchronized Long lookupPlaylistLocalID(long serverId) {
        for (Playlist p : playlists.values()) {
            if (p.getPlaylistID() != null && p.getPlaylistID() == serverId) {
                return p.getID();
            }
        }
        return null;
    }

    /** A title for a new playlist: "Mix n" with the first n no playlist uses. */
    public synchronized String nextMixPlaylistTitle() {
        // Collects the titles first so each candidate is one set lookup; e.g. with the titles for
        // 1 and 3 taken, the one for 2 is returned. The loop ends because there are finitely many
        // titles.
        Set<String> titles = new HashSet<>();
        for (Playlist p : playlists.values()) {
            titles.add(p.getTitle());
        }
        for (int n = 1; ; n++) {
            String title = FanApp.getInstance().getString(R.string.playlist_mix_title, n);
            if (!titles.contains(title)) {
                return title;
            }
        }
    }

    /**
     * Saves the playlist and its tracks here only. A new playlist (local id 0) gets its id, which
     * is returned; null when it could not be written.
     */
    public synchronized Long savePlaylist(final Playlist playlist) {
        // A one-element array lets the transaction lambda change the id; 0 means a new playlist or
        // a failed write.
        final long[] localId = {playlist.getLocalID()};
        getDatabase().transaction((tx, session) -> {
            // A failed write fails the session and sets the id to 0, which makes the method return
            // null.
            if (!PlaylistsTable.savePlaylist(tx, playlist)) {
                session.fail();
                localId[0] = 0;
                return;
            }
            if (localId[0] == 0) {
                // For a new playlist, reads in the same transaction the row id SQLite gave the row
                // just inserted.
                try (DbCursor c = tx.query("SELECT last_insert_rowid()")) {
                    if (c != null && c.next()) {
                        localId[0] = c.getLong(0);
                    }
                }
            }
            // Replaces the whole track list under the local id and makes its stats row; either
            // failing fails the session.
            if (!PlaylistItemsTable.replaceTrackItems(tx, localId[0], playlist.getTracks())
                    || !TalreviaStatsTable.insertPlaylistStats(tx, localId[0])) {
                session.fail();
                localId[0] = 0;
            }
        });
        if (localId[0] == 0) {
            return null;
        }
        // Only a new playlist object is given its id; an existing one keeps its own, which is the
        // returned value.
        if (playlist.getLocalID() == 0) {
            playlist.setID(localId[0]);
        }
        // Reloads stats and playlists and fires PlaylistsUpdatedEvent with this one key.
        playlistsStored(Collections.singletonList("q" + localId[0]));
        return localId[0];
    }

    /**
     * Stores the server's copy of a playlist the fan saved and returns its local id: the playlist's
     * own, the one already holding the server id, or a new one.
     */
    public synchronized long savePlaylistFromServer(final Playlist playlist, final PlaylistSaveResponse saved) {
        Long known = lookupPlaylistLocalID(saved.getID());
        // Takes the playlist's own local id, else the one already holding this server id, else 0
        // for a new row; e.g. a fresh playlist whose server id 55 is stored locally as 7 gets 7.
        final long[] localId = {playlist.getLocalID() != 0 ? playlist.getLocalID() : known != null ? known : 0};
        getDatabase().transaction((tx, session) -> {
            if (localId[0] != 0) {
                // The server's fields replace the local ones, while tracks and play stats come
                // from the given playlist.
                PlaylistsTable.savePlaylist(tx, new Playlist(localId[0], saved.getID(), saved.getTitle(), saved.getDescription(),
                        saved.getUserImageID(), saved.getCreateDate(), saved.getModDate(), playlist.getTracks(),
                        playlist.getPlayCount(), playlist.getLastPlayDate(), saved.getIsPrivate(), saved.getURL()));
            } else {
                // The local id is read back by server id after the upsert; when none is found it
                // stays 0.
                PlaylistsTable.upsertPlaylist(tx, saved);
                Long id = PlaylistsTable.getLocalIdForPlaylistId(tx, saved.getID());
                localId[0] = id != null ? id : 0;
            }
            // Items sent by the server replace the track list; without them, the given playlist's
            // tracks are written.
            if (saved.getItems() != null) {
                PlaylistItemsTable.replacePlaylistItems(tx, localId[0], saved.getItems());
            } else {
                PlaylistItemsTable.replaceTrackItems(tx, localId[0], playlist.getTracks());
            }
            TalreviaStatsTable.insertPlaylistStats(tx, localId[0]);
        });
        playlistsStored(Collections.singletonList("q" + localId[0]));
        return localId[0];
    }

    /** Stores playlists fetched from the server, matched to local ones by server id. */
    public synchronized void storePlaylists(final List<PlaylistData> fetched) {
        // Keys of the playlists found after their upsert, for the update event.
        final List<String> keys = new ArrayList<>(fetched.size());
        getDatabase().transaction((tx, session) -> {
            for (PlaylistData data : fetched) {
                PlaylistsTable.upsertPlaylist(tx, data);
                Long localId = PlaylistsTable.getLocalIdForPlaylistId(tx, data.getID());
                // A playlist whose local id is not found after the upsert gets no items, stats or
                // event key.
                if (localId != null) {
                    PlaylistItemsTable.replacePlaylistItems(tx, localId, data.getItems());
                    TalreviaStatsTable.insertPlaylistStats(tx, localId);
                    keys.add("q" + localId);
                }
            }
        });
        playlistsStored(keys);
    }

    /**
     * Only stats and playlists are reloaded; collection items and the wishlist stay as they are.
     */
    private void playlistsStored(List<String> keys) {
        getDatabase().read(tx -> {
            loadStats(tx);
            loadPlaylists(tx);
        });
        notify(playlistsChanged, new PlaylistsUpdatedEvent(keys));
    }

    public synchronized void setPlaylistPrivate(final long localId, final boolean isPrivate) {
        getDatabase().transaction((tx, session) -> tx.execute("UPDATE playlists SET is_private = ? WHERE id = ?", isPrivate ? 1 : 0, localId));
        playlistsStored(Collections.singletonList("q" + localId));
    }

    public void deletePlaylist(long localId) {
        // A delete made here, so its event reports fromServer false.
        deletePlaylistsLocally(Collections.singletonList(localId), false);
    }

    /** Deletes the playlists the server reports deleted, given by server id. */
    public synchronized void deletePlaylists(List<Long> serverIds) {
        List<Long> localIds = new ArrayList<>(serverIds.size());
        for (Long serverId : serverIds) {
            // Server ids with no local playlist are skipped.
            Long localId = lookupPlaylistLocalID(serverId);
            if (localId != null) {
                localIds.add(localId);
            }
        }
        deletePlaylistsLocally(localIds, true);
    }

    /**
     * Deletes the items, the playlist row and its stats in one transaction, then drops them from
     * the maps; an event fires only for a playlist that was in memory.
     */
    private synchronized void deletePlaylistsLocally(final List<Long> localIds, boolean fromServer) {
        getDatabase().transaction((tx, session) -> {
            for (Long id : localIds) {
                tx.execute("DELETE FROM playlist_items WHERE playlist_id = ?", id);
                tx.execute("DELETE FROM playlists WHERE id = ?", id);
                tx.execute("DELETE FROM talrevia_stats WHERE talrevia_type = 'q' AND talrevia_id = ?", id);
            }
        });
        for (Long id : localIds) {
            Playlist removed = playlists.remove(id);
            stats.remove("q" + id);
            if (removed != null) {
                notify(playlistsChanged, new PlaylistDeletedEvent(removed.getTalreviaKey(), removed.getTitle(), fromServer));
            }
        }
    }

    public synchronized void clearPlaylists() {
        getDatabase().transaction((tx, session) -> {
            tx.execute("DELETE FROM playlist_items");
            tx.execute("DELETE FROM playlists");
            tx.execute("DELETE FROM talrevia_stats WHERE talrevia_type = 'q'");
        });
        // An empty key list tells observers the playlists changed without naming any.
        playlistsStored(new ArrayList<String>());
    }

    // Wishlist

    public synchronized Map<String, WishlistEntry> getWishlistEntries() {
        Map<String, WishlistEntry> entries = new LinkedHashMap<>();
        for (WishlistItem item : wishlist.values()) {
            entries.put(item.getTalreviaKey(), new WishlistEntry(item));
        }
        return entries;
    }

    public synchronized WishlistEntry getWishlistEntry(String key) {
        WishlistItem item = wishlist.get(key);
        return item != null ? new WishlistEntry(item) : null;
    }

    public synchronized boolean hasWishlistEntry(String key) {
        return wishlist.containsKey(key);
    }

    public synchronized boolean isTrackOrAlbumWishlisted(long trackId, Long albumId) {
        // A track counts as wished for when it or its album is on the wishlist.
        return wishlist.containsKey("t" + trackId) || (albumId != null && wishlist.containsKey("a" + albumId));
    }

    public boolean isTrackWishlisted(TrackInfo track) {
        return track != null && isTrackOrAlbumWishlisted(track.getTrackID(), track.getAlbumID());
    }

    public synchronized void storeWishlistItem(final WishlistItem item) {
        getDatabase().transaction((tx, session) -> {
            // Fails the session when either the item or its stats row cannot be written.
            if (!WishlistTable.saveWishlistItem(tx, item) || !TalreviaStatsTable.insertWishlistItemStats(tx, item)) {
                session.fail();
            }
        });
        // reloaded, so the new wish takes its place by date added
        getDatabase().read(this::loadWishlist);
        notify(wishlistChanged, new WishlistItemEvent(item.getTalreviaKey()));
    }

    /** Stores the wishlist as the server holds it, in place of the one kept. */
    public synchronized void storeWishlist(final List<WishlistItem> items) {
        getDatabase().transaction((tx, session) -> {
            // Deleting first inside the same transaction makes the stored list the server's, less
            // the bought items purged afterwards.
            tx.execute("DELETE FROM wishlist_items");
            for (WishlistItem item : items) {
                if (!WishlistTable.saveWishlistItem(tx, item) || !TalreviaStatsTable.insertWishlistItemStats(tx, item)) {
                    session.fail();
                    return;
                }
            }
            WishlistTable.deletePurchasedItems(tx);
        });
        getDatabase().read(this::loadWishlist);
        notify(wishlistChanged, new WishlistEvent());
    }

    public synchronized void deleteWishlistItem(final String talreviaType, final long talreviaId) {
        getDatabase().transaction((tx, session) -> tx.execute(
                "DELETE FROM wishlist_items WHERE talrevia_type = ? AND talrevia_id = ?", talreviaType, talreviaId));
        // The map entry is removed whether or not a row matched.
        wishlist.remove(talreviaType + talreviaId);
        notify(wishlistChanged, new WishlistItemRemovedEvent(talreviaType + talreviaId));
    }

    // Play stats

    /** Counts a play of the track and of the album or playlist it was played from. */
    public synchronized void bumpPlayStats(final long trackId, final long talreviaId, final String talreviaType) {
        // Play dates are kept in Unix seconds.
        final long now = System.currentTimeMillis() / 1000;
        final List<String> keys = new ArrayList<>(2);
        keys.add("t" + trackId);
        // A single-track context adds no second key, so the play counts once; an album or playlist
        // context counts for it too, e.g. track 7 played from album 3 updates "t7" and "a3".
        if (!"t".equals(talreviaType)) {
            keys.add(talreviaType + talreviaId);
        }
        getDatabase().transaction((tx, session) -> {
            for (String key : keys) {
                // Each key is split back into its type letter and id; a key without a stats row
                // updates nothing.
                tx.execute("UPDATE talrevia_stats SET play_count = play_count + 1, last_play_date = ? WHERE talrevia_type = ? AND talrevia_id = ?",
                        now, key.substring(0, 1), Long.parseLong(key.substring(1)));
            }
        });
        // Only entries already in memory change; none is created, and no event fires.
        for (String key : keys) {
            Stats s = stats.get(key);
            if (s != null) {
                s.playCount++;
                s.lastPlayDate = now;
            }
        }
    }

    public synchronized void deleteAllOwnedPlayStats() {
        // Zeroes plays in every stats row, items, tracks and playlists alike, keeping cache and
        // download state.
        getDatabase().transaction((tx, session) -> tx.execute("UPDATE talrevia_stats SET play_count = 0, last_play_date = NULL"));
        for (Stats s : stats.values()) {
            s.playCount = 0;
            s.lastPlayDate = null;
        }
        notify(collectionChanged, new CollectionItemsUpdatedEvent());
    }

    /** Forgets the plays of tracks the fan does not own. */
    public synchronized void deleteAllUnownedPlayStats() {
        getDatabase().transaction((tx, session) -> tx.execute("DELETE FROM non_owned_track_plays"));
        unownedPlays.clear();
    }

    /**
     * Keeps where playback is within an album, playlist, track or radio show ("w"), in whole
     * seconds. A finished single track leaves no resume point.
     */
    public synchronized void recordPlayProgress(String contextType, long contextId, long trackId, float duration, float position) {
        String key = contextType + contextId;
        // A track context counts as finished within its last second, e.g. 199.3 of 200; its resume
        // point is removed, and the removal is saved only if one existed.
        if ("t".equals(contextType) && duration > 0 && position >= duration - 1) {
            if (resumes.remove(key) != null) {
                new ContextFlushTask(this, contextType, contextId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            return;
        }
        ContextResume last = resumes.get(key);
        // Truncates to whole seconds, so 41.2 and 41.9 are the same point and only the first is
        // saved.
        int seconds = (int) position;
        if (last != null && last.getTrackId() == trackId && (int) last.getPosition() == seconds) {
            return;
        }
        // Memory changes at once; the database write runs later on the serial executor, which runs
        // tasks one at a time in submission order.
        resumes.put(key, new ContextResume(trackId, seconds));
        new ContextCaptureTask(this, contextType, contextId, trackId, seconds).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public synchronized ContextResume getContextResumeByKey(String key) {
        return resumes.get(key);
    }

    /** Records a partial ("p") or complete ("c") play of a track the fan does not own. */
    public synchronized void startStatUpdate(String talreviaType, long talreviaId, long trackId, String phase) {
        // Only complete plays raise the in-memory count getDownloadStatus reads; the task saves
        // plays of every phase.
        if (DownloadStatus.statusPrefix.equals(phase)) {
            Integer plays = unownedPlays.get(trackId);
            unownedPlays.put(trackId, plays != null ? plays + 1 : 1);
        }
        new ContextSaveTask(this, talreviaType, talreviaId, trackId, phase).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public synchronized DownloadStatus getDownloadStatus(long trackId) {
        Integer plays = unownedPlays.get(trackId);
        // A track with no counted plays gets a status of 0 plays, neither medium nor high.
        return new DownloadStatus(plays != null ? plays : 0);
    }

    public synchronized Map<Long, DownloadStatus> downloadStatusesFor(List<Long> trackIds) {
        Map<Long, DownloadStatus> statuses = new HashMap<>();
        for (Long id : trackIds) {
            statuses.put(id, getDownloadStatus(id));
        }
        return statuses;
    }

    // Stat events

    public void insertStatEvents(final JSONArray events) {
        getDatabase().transaction((tx, session) -> {
            try {
                // A false result or malformed JSON fails the session for the whole array.
                if (!StatEventsTable.schema.insertFromJson(tx, events, false)) {
                    session.fail();
                }
            } catch (JSONException e) {
                LOG.warn(e, "ModelController: bad stat events");
                session.fail();
            }
        });
    }

    /** The oldest stored events, each a column map with its "id". */
    public List<Map<String, Object>> getStatEventsBatch() {
        final List<Map<String, Object>> events = new ArrayList<>();
        getDatabase().read(tx -> {
            // Lowest ids first, at most STAT_BATCH_SIZE rows, so a caller can pass the batch's
            // highest id to deleteStatEventsUpTo.
            try (DbCursor c = tx.query("SELECT * FROM stat_events ORDER BY id LIMIT ?", STAT_BATCH_SIZE)) {
                events.addAll(StatEventsTable.schema.readRows(c));
            }
        });
        return events;
    }

    public void deleteStatEventsUpTo(final long id) {
        getDatabase().transaction((tx, session) -> tx.execute("DELETE FROM stat_events WHERE id <= ?", id));
    }

    /** Keeps only the newest events, up to the limit. */
    public void trimStatEvents(final int limit) {
        // Keeps the limit highest ids, e.g. limit 1000 with 1200 rows deletes the 200 lowest.
        getDatabase().transaction((tx, session) -> tx.execute(
                "DELETE FROM stat_events WHERE id NOT IN (SELECT id FROM stat_events ORDER BY id DESC LIMIT ?)", limit));
    }

    // Audio cache

    private Stats statsFor(String key) {
        // Adds an entry on demand so cache and download marks can be kept for keys that had none.
        Stats s = stats.get(key);
        if (s == null) {
            stats.put(key, s = new Stats());
        }
        return s;
    }

    public synchronized boolean isTrackCached(long trackId) {
        // Cached means a cache date is set; the size is not looked at.
        Stats s = stats.get("t" + trackId);
        return s != null && s.cacheDate != null;
    }

    /** Cached tracks with the size of their audio. */
    public synchronized Map<Long, Long> getAllAudioCachedTracks() {
        Map<Long, Long> cached = new HashMap<>();
        for (Map.Entry<String, Stats> entry : stats.entrySet()) {
            // Only track keys hold audio; the part after the letter is parsed back to the track
            // id.
            if (entry.getKey().startsWith("t") && entry.getValue().cacheDate != null) {
                cached.put(Long.parseLong(entry.getKey().substring(1)), entry.getValue().cacheSize);
            }
        }
        return cached;
    }

    /**
     * Sums the sizes of all cached tracks, downloaded or only play-cached.
     */
    public synchronized long getTotalCacheSize() {
        long total = 0;
        for (long size : getAllAudioCachedTracks().values()) {
            total += size;
        }
        return total;
    }

    /** Tracks of the items and playlists the fan downloaded. */
    private Set<Long> userDownloadedTrackIds() {
        // Resolves each downloaded key through the playlist or collection map; a key whose
        // playlist or item is no longer in memory adds no tracks.
        Set<Long> ids = new HashSet<>();
        for (Map.Entry<String, Stats> entry : stats.entrySet()) {
            if (entry.getValue().userDownloadDate == null) {
                continue;
            }
            String key = entry.getKey();
            List<CollectionTrack> tracks = CollectionKeys.isPlaylistKey(key)
                    ? playlists.containsKey(CollectionKeys.parseId(key)) ? playlists.get(CollectionKeys.parseId(key)).getTracks() : null
                    : items.containsKey(key) ? items.get(key).getTracks() : null;
            if (tracks != null) {
                for (CollectionTrack track : tracks) {
                    ids.add(track.getID());
                }
            }
        }
        return ids;
    }

    public synchronized long getUserDownloadsSize() {
        long total = 0;
        for (Long id : userDownloadedTrackIds()) {
            // Counts only tracks whose audio is still cached, so a download whose audio was purged
            // adds nothing.
            Stats s = stats.get("t" + id);
            if (s != null && s.cacheDate != null) {
                total += s.cacheSize;
            }
        }
        return total;
    }

    /** Play-cached tracks that no download holds, least recently played first. */
    public synchronized List<Long> getAudioCachePurgeCandidates() {
        final Set<Long> kept = userDownloadedTrackIds();
        List<Long> candidates = new ArrayList<>();
        for (Long id : getAllAudioCachedTracks().keySet()) {
            if (!kept.contains(id)) {
                candidates.add(id);
            }
        }
        // A never-played track counts as played at time 0, so it sorts before any played track;
        // each id has a stats entry because it came from the cached tracks.
        Collections.sort(candidates, (a, b) -> {
            Long playedA = stats.get("t" + a).lastPlayDate, playedB = stats.get("t" + b).lastPlayDate;
            return Long.compare(playedA != null ? playedA : 0, playedB != null ? playedB : 0);
        });
        return candidates;
    }

    public synchronized void markTrackAudioCached(final long trackId, final long size, final boolean hq) {
        final long now = System.currentTimeMillis() / 1000;
        getDatabase().transaction((tx, session) -> {
            // insertStats runs before the update because UPDATE changes only an existing row; the
            // HQ flag is kept in the table only, not in memory.
            TalreviaStatsTable.insertStats(tx, "t", trackId);
            tx.execute("UPDATE talrevia_stats SET audio_cache_date = ?, audio_cache_size = ?, is_audio_cache_hq = ? WHERE talrevia_type = 't' AND talrevia_id = ?",
                    now, size, hq ? 1 : 0, trackId);
        });
        // statsFor makes the memory entry when missing, matching the row made above.
        Stats s = statsFor("t" + trackId);
        s.cacheDate = now;
        s.cacheSize = size;
    }

    public synchronized void markTrackAudioPurged(final List<Long> trackIds) {
        getDatabase().transaction((tx, session) -> {
            for (Long id : trackIds) {
                tx.execute("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL WHERE talrevia_type = 't' AND talrevia_id = ?", id);
            }
        });
        // Ids without a memory entry are skipped; download marks stay set.
        for (Long id : trackIds) {
            Stats s = stats.get("t" + id);
            if (s != null) {
                s.cacheDate = null;
                s.cacheSize = 0;
            }
        }
    }

    /** Every track's audio is gone; what the fan chose to download stays chosen. */
    public synchronized void markAllAudioPurged() {
        getDatabase().transaction((tx, session) -> tx.execute("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL"));
        for (Stats s : stats.values()) {
            s.cacheDate = null;
            s.cacheSize = 0;
        }
    }

    /** Forgets every download and all cached audio. */
    public synchronized void clearUserDownloads() {
        getDatabase().transaction((tx, session) -> TalreviaStatsTable.clearAudioCacheState(tx));
        for (Stats s : stats.values()) {
            s.cacheDate = null;
            s.cacheSize = 0;
            s.userDownloadDate = null;
        }
    }

    /** Marks an item or playlist as downloaded by the fan and returns the time, in seconds. */
    public synchronized long markUserDownload(final CacheItem.CacheItemType type, final long id) {
        // The type's toString is stored as talrevia_type and begins the memory key, the same form
        // loadStats keys rows by.
        final long now = System.currentTimeMillis() / 1000;
        getDatabase().transaction((tx, session) -> {
            TalreviaStatsTable.insertStats(tx, type.toString(), id);
            tx.execute("UPDATE talrevia_stats SET user_download_date = ? WHERE talrevia_type = ? AND talrevia_id = ?", now, type.toString(), id);
        });
        statsFor(type.toString() + id).userDownloadDate = now;
        return now;
    }

    public synchronized void unmarkUserDownload(final CacheItem.CacheItemType type, final long id) {
        getDatabase().transaction((tx, session) -> tx.execute(
                "UPDATE talrevia_stats SET user_download_date = NULL WHERE talrevia_type = ? AND talrevia_id = ?", type.toString(), id));
        Stats s = stats.get(type.toString() + id);
        if (s != null) {
            s.userDownloadDate = null;
        }
    }

    public synchronized List<CacheItem> getUserDownloadedItems() {
        List<CacheItem> downloads = new ArrayList<>();
        for (Map.Entry<String, Stats> entry : stats.entrySet()) {
            Long date = entry.getValue().userDownloadDate;
            if (date != null) {
                String key = entry.getKey();
                // Rebuilds the cache item from the key: fromString reads the type from it, and
                // everything after the first character is the id.
                CacheItem item = new CacheItem(CacheItem.CacheItemType.fromString(key), Long.parseLong(key.substring(1)));
                item.setTimestamp(date);
                downloads.add(item);
            }
        }
        return downloads;
    }

    /** The stored stream addresses of a track, or null when none are known. */
    public TrackStreamUrls getTrackUrls(final long trackId) {
        final TrackStreamUrls[] urls = {null};
        getDatabase().read(tx -> {
            try (DbCursor c = tx.query("SELECT audio_url, hq_audio_url FROM tracks WHERE id = ?", trackId)) {
                // A row whose two addresses are both null counts as none, so the caller gets null
                // rather than an empty object.
                if (c != null && c.next() && (c.getString(0) != null || c.getString(1) != null)) {
                    urls[0] = new TrackStreamUrls(c.getString(0), c.getString(1));
                }
            }
        });
        return urls[0];
    }

    public void storeTrackUrls(final Long trackId, final CollectionTrackURLInfo info) {
        // Overwrites both addresses, nulls included.
        getDatabase().transaction((tx, session) -> tx.execute(
                "UPDATE tracks SET audio_url = ?, hq_audio_url = ? WHERE id = ?", info.getAudioURL(), info.getHqAudioURL(), trackId));
    }

    // Types

    public interface ResultCallback {
        void onSuccess();

        void onError(Throwable error);
    }

    /** A band of the collection, for local search. */
    public static class CollectionBand {
        private final long id;
        private final String name;
        private final Long imageID;

        public CollectionBand(long id, String name, Long imageID) {
            this.id = id;
            this.name = name;
            this.imageID = imageID;
        }

        public long getID() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getImageID() {
            return imageID;
        }
    }

    /**
     * Either address may be null, but getTrackUrls does not build one with both null.
     */
    public static class TrackStreamUrls {
        private final String audioURL;
        private final String hqAudioURL;

        public TrackStreamUrls(String audioURL, String hqAudioURL) {
            this.audioURL = audioURL;
            this.hqAudioURL = hqAudioURL;
        }

        public String getAudioURL() {
            return audioURL;
        }

        public String getHqAudioURL() {
            return hqAudioURL;
        }
    }

    /**
     * Where a track the fan does not own stands against its play limit: medium on the last free
     * play, high once the limit is reached.
     */
    public static class DownloadStatus {
        /** The phase of an unowned play that counts: "c", a complete play. */
        public static final String statusPrefix = "c";
        /**
         * With 2 complete plays a track is medium, with 3 or more high, with 0 or 1 neither.
         */
        public static final int PLAY_LIMIT = 3;

        private final int plays;

        public DownloadStatus(int plays) {
            this.plays = plays;
        }

        public boolean isMedium() {
            return plays == PLAY_LIMIT - 1;
        }

        public boolean isHigh() {
            return plays >= PLAY_LIMIT;
        }
    }

    /**
     * Events posted on the observables; only the playlist events and the wishlist item events
     * carry data.
     */
    public static class CollectionEvent {}

    public static class CollectionItemsUpdatedEvent extends CollectionEvent {}

    public static class CollectionSortChangedEvent {}

    public static class DownloadsSortChangedEvent {}

    public static class PlaylistsUpdatedEvent {
        /**
         * Keys of the stored playlists as "q" plus local id; empty when the playlists were
         * cleared.
         */
        private final List<String> keys;

        public PlaylistsUpdatedEvent(List<String> keys) {
            this.keys = keys;
        }

        public List<String> getKeys() {
            return keys;
        }
    }

    public static class PlaylistDeletedEvent {
        private final String talreviaKey;
        private final String title;
        /**
         * True when the server reported the deletion, false for one made on this device.
         */
        private final boolean fromServer;

        public PlaylistDeletedEvent(String talreviaKey, String title, boolean fromServer) {
            this.talreviaKey = talreviaKey;
            this.title = title;
            this.fromServer = fromServer;
        }

        public String getTalreviaKey() {
            return talreviaKey;
        }

        public String getTitle() {
            return title;
        }

        public boolean isFromServer() {
            return fromServer;
        }
    }

    public static class WishlistEvent {}

    public static class WishlistItemEvent extends WishlistEvent {
        private final String talreviaKey;

        public WishlistItemEvent(String talreviaKey) {
            this.talreviaKey = talreviaKey;
        }

        public String getTalreviaKey() {
            return talreviaKey;
        }
    }

    public static class WishlistItemRemovedEvent extends WishlistEvent {
        private final String talreviaKey;

        public WishlistItemRemovedEvent(String talreviaKey) {
            this.talreviaKey = talreviaKey;
        }

        public String getTalreviaKey() {
            return talreviaKey;
        }
    }
}
