/*
 * Stores the ordered contents of playlists in the SQLite table playlist_items, where each row
 * links a playlist to an item by type and id, with a position and an optional note. The schema
 * object creates the table and a (playlist_id, item_index) index, and it upgrades older layouts.
 * The static methods read a playlist's tracks, joined with track, album, band, collection and
 * stats rows, into CollectionTrack objects. They also collect up to five art ids for a playlist
 * and rewrite a playlist's items as a whole by deleting its rows and then inserting new ones.
 * Every method runs on a DbTransaction supplied by the caller, and the rewrite methods stop at the
 * first failed statement without undoing earlier ones themselves.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.fanapp.player.data.TrackInfo;
import com.mivevex.fanapp.playlist.data.PlaylistItemData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import database.BaseTable;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.DbCursor;
import util.StringUtils;

public class PlaylistItemsTable extends BaseTable
{
    /**
     * Version 3 of the table. The note columns are nullable, so a row written without a note reads
     * back with null note and null background colour.
     */
    public static final Schema schema = new Schema(3, "playlist_items", //NON-NLS
            new String[]{
                    "id INTEGER PRIMARY KEY AUTOINCREMENT",
                    "playlist_id INTEGER NOT NULL",
                    "item_type TEXT NOT NULL",
                    "item_id INTEGER NOT NULL",
                    "item_index INTEGER NOT NULL DEFAULT 0",
                    "note TEXT", //NON-NLS
                    "note_bg_color TEXT", //NON-NLS
            },
            null
    ) {

        @Override
        public void create(DbTransaction db)
        {
            // The base class creates the table first, because the index below needs the table to
            // exist.
            super.create(db);
            // The composite index matches the readers here, which filter by playlist_id and sort
            // by item_index.
            db.execute("CREATE INDEX IF NOT EXISTS playlist_id ON playlist_items (playlist_id, item_index)"); //NON-NLS
        }

        @Override
        public void onIncompatibleChange(DbTransaction db, int fromVersion)
        {
            // Each case handles one version number. Any other number goes to BaseTable.
            switch (fromVersion) {
                case 2:
                    // Only these four columns are listed for the copy, and each keeps its name.
                    // The id column is not listed.
                    List<Pair<String, String>> mappings = new ArrayList<>(4);
                    mappings.add(new Pair<>("playlist_id", "playlist_id"));
                    mappings.add(new Pair<>("item_type", "item_type"));
                    mappings.add(new Pair<>("item_id", "item_id"));
                    mappings.add(new Pair<>("item_index", "item_index"));
                    copyMigrate(db, mappings);
                    // The index is created again after the copy. IF NOT EXISTS turns this into a
                    // no-op when the index is already present.
                    db.execute("CREATE INDEX IF NOT EXISTS playlist_id ON playlist_items (playlist_id, item_index)"); //NON-NLS
                    break;
                case 3:
                    // The added columns are nullable, so existing rows get null notes.
                    db.execute("ALTER TABLE playlist_items ADD COLUMN note TEXT");
                    db.execute("ALTER TABLE playlist_items ADD COLUMN note_bg_color TEXT");
                    break;
                default:
                    super.onIncompatibleChange(db, fromVersion);
                    break;
            }
        }
    };


    public static List<CollectionTrack> getTracksForPlaylist(DbTransaction db, long playlistID)
    {
        return queryTracksByPlaylistIds(db, Collections.singletonList(playlistID));
    }

    /**
     * Loads the tracks of one or more playlists in a single query. Each CollectionTrack carries
     * its playlist id, playlist item id and note, so a caller can write the list back through
     * replaceTrackItems.
     */
    public static List<CollectionTrack> queryTracksByPlaylistIds(DbTransaction db, List<Long> playlistIDs)
    {
        List<CollectionTrack> tracks = new ArrayList<>(10);

        // The IDs are Longs written straight into the SQL text, so only numbers appear there. The
        // inner joins drop items with no tracks row or no 't' row in talrevia_stats. The track's
        // own artist and art win over the album's. album_artist falls back to the album band's
        // name. track_number is 1-based: item_index 0 shows as track 1. With several playlists,
        // rows sort by index alone, so index 0 of each playlist comes before any index 1.
        final String querySql = "SELECT     p.id AS playlist_item_id,"
                + "     t.id, t.title, t.band_id, t.release_date,"
                + "     p.playlist_id, p.note, p.note_bg_color,"
                + "     COALESCE(t.artist, a.artist) AS artist,"
                + "     COALESCE(t.art_id, a.art_id) AS art_id,"
                + "     t.album_id, t.duration, t.audio_url, t.hq_audio_url,"
                + "     (p.item_index + 1) as track_number,"
                + "     t.about, t.credits, t.lyrics, t.page_url,"
                + "     a.title AS album_title,"
                + "     COALESCE(a.artist, ab.name) AS album_artist,"
                + "     b.name AS band_name,"
                + "     CASE WHEN collection_album.talrevia_id IS NULL AND t.album_id IS NOT NULL THEN 1 ELSE 0 END AS is_orphaned_track,"
                + "     tstats.audio_cache_date IS NOT NULL AS cache_state,"
                + "     COALESCE(tstats.audio_cache_size, 0) AS cache_size,"
                + "     t.is_visible_in_public_playlists"
                + " FROM playlist_items AS p"
                + " JOIN tracks AS t on t.id = p.item_id"
                + " LEFT JOIN albums AS a ON a.id = t.album_id"
                + " LEFT JOIN bands AS b ON b.id = t.band_id"
                + " LEFT JOIN bands AS ab ON a.band_id = ab.id"
                + " LEFT JOIN collection_items AS collection_album ON collection_album.talrevia_type = 'a' AND collection_album.talrevia_id = t.album_id"
                + " JOIN talrevia_stats AS tstats ON tstats.talrevia_type = 't' AND tstats.talrevia_id = t.id"
                + " WHERE p.playlist_id IN (" + StringUtils.join(",", playlistIDs) + ")"
                + " ORDER BY p.item_index";

        // The cursor is closed by try-with-resources. A null cursor gives an empty list.
        try (DbCursor c = db.query(querySql)) {
            if (c != null) {
                // Column positions are looked up once by alias before the loop. Here "id" is the
                // track id, because the playlist row's id is aliased to playlist_item_id.
                int colID = c.getColumnIndex("id");
                int colTitle = c.getColumnIndex("title");
                int colArtist = c.getColumnIndex("artist");
                int colBandID = c.getColumnIndex("band_id");
                int colBandName = c.getColumnIndex("band_name");
                int colArtID = c.getColumnIndex("art_id");
                int colDate = c.getColumnIndex("release_date");
                int colPlaylistID = c.getColumnIndex("playlist_id");
                int colPlaylistItemID = c.getColumnIndex("playlist_item_id");
                int colNote = c.getColumnIndex("note");
                int colNoteBgColor = c.getColumnIndex("note_bg_color");
                int colIsVisibleInPublicPlaylists = c.getColumnIndex("is_visible_in_public_playlists"); //NON-NLS
                int colAlbumID = c.getColumnIndex("album_id");
                int colAlbumTitle = c.getColumnIndex("album_title");
                int colAlbumArtist = c.getColumnIndex("album_artist");
                int colTrackNum = c.getColumnIndex("track_number");
                int colOrphaned = c.getColumnIndex("is_orphaned_track");
                int colDuration = c.getColumnIndex("duration");
                int colURL = c.getColumnIndex("audio_url");
                int colHQURL = c.getColumnIndex("hq_audio_url");
                int colCacheState = c.getColumnIndex("cache_state");
                int colCacheSize = c.getColumnIndex("cache_size");
                int colAbout = c.getColumnIndex("about");
                int colCredits = c.getColumnIndex("credits");
                int colLyrics = c.getColumnIndex("lyrics");
                int colPageURL = c.getColumnIndex("page_url");

                while (c.next()) {
                    long id = c.getLong(colID);
                    String title = c.getString(colTitle);
                    String artist = c.getString(colArtist);
                    long bandID = c.getLong(colBandID);
                    String bandName = c.getString(colBandName);
                    // Nullable getters keep SQL NULL as Java null for art, date, album and track
                    // number, which the LEFT JOINs can produce.
                    Long artID = c.getNullableLong(colArtID);
                    Long date = c.getNullableLong(colDate);
                    Long playlistId = c.getNullableLong(colPlaylistID);
                    Long playlistItemId = c.getNullableLong(colPlaylistItemID);
                    String playlistTrackNote = c.getString(colNote);
                    String playlistTrackNoteBgColor = c.getString(colNoteBgColor);
                    Long albumID = c.getNullableLong(colAlbumID);
                    String albumTitle = c.getString(colAlbumTitle);
                    String albumArtist = c.getString(colAlbumArtist);
                    Integer trackNum = c.getNullableInt(colTrackNum);
                    // The CASE yields 1 when the track names an album that has no 'a' row in
                    // collection_items, and 0 otherwise, including when the track has no album.
                    boolean isOrphanedTrack = c.getInt(colOrphaned) == 1;
                    float duration = c.getFloat(colDuration);
                    String audioURL = c.getString(colURL);
                    String hqAudioURL = c.getString(colHQURL);
                    // cache_state comes from an IS NOT NULL test, so it is 1 when audio_cache_date
                    // is set and 0 when it is not, read here as a float.
                    float cacheState = c.getFloat(colCacheState);
                    // COALESCE in the query turns a missing cache size into 0.
                    long cacheSize = c.getLong(colCacheSize);
                    String about = c.getString(colAbout);
                    String credits = c.getString(colCredits);
                    String lyrics = c.getString(colLyrics);
                    String pageURL = c.getString(colPageURL);
                    boolean isVisibleInPublicPlaylists = c.getInt(colIsVisibleInPublicPlaylists) == 1;

                    final CollectionTrack ct = new CollectionTrack(id, title, artist, bandID, bandName, artID, date, playlistId, playlistItemId, playlistTrackNote, playlistTrackNoteBgColor, albumID, albumTitle, albumArtist, trackNum, isOrphanedTrack,
                                                                   duration, audioURL, hqAudioURL, cacheState, cacheSize, about, credits, lyrics, pageURL, isVisibleInPublicPlaylists);
                    // Every track loaded through this method is tagged as an owned-playlist track.
                    ct.setTrackType(TrackInfo.TrackType.OWNED_PLAYLIST);
                    tracks.add(ct);
                }
            }
        }
        return tracks;
    }

    /**
     * Returns up to five art ids for a playlist, for example to build a cover. A track's own art
     * is used when present, and the album's art otherwise.
     */
    public static List<Long> getArtIdsForPlaylist(DbTransaction db, long playlistId)
    {
        List<Long> artIds = new ArrayList<>(5);
        // The WHERE clause drops items with no art on either side, so the COALESCE is never null.
        // GROUP BY the (track art, album art) pair gives one row per distinct pair. For example,
        // pairs (null,5), (null,5) and (7,5) give art ids 5 and 7.
        final String q = "SELECT COALESCE(t.art_id, a.art_id) as art_id"
                + " FROM playlist_items as p"
                + " LEFT JOIN tracks as t ON t.id = p.item_id"
                + " LEFT JOIN albums as a on t.album_id = a.id"
                + " WHERE p.playlist_id = ?"
                + " AND (t.art_id is not null or a.art_id is not null)"
                + " GROUP BY t.art_id, a.art_id"
                + " ORDER BY p.item_index LIMIT 5";

        // The playlist id is bound as a parameter rather than joined into the SQL text.
        try (DbCursor c = db.query(q, playlistId)) {
            if (c != null) {
                int colArtID = c.getColumnIndex("art_id");

                while (c.next()) {
                    long artID = c.getLong(colArtID);
                    artIds.add(artID);
                }
            }
        }
        return artIds;

    }

    /**
     * Replaces every item of a playlist with the given list. Each item's own id, type and index
     * are used as they stand. Because of OR REPLACE, an insert whose id matches any existing row
     * overwrites that row.
     */
    public static boolean replacePlaylistItems(DbTransaction db, long playlistID, List<PlaylistItemData> items)
    {
        // If the delete fails, the method returns false before anything is inserted.
        if (!db.execute("DELETE FROM playlist_items WHERE playlist_id = ?", playlistID)) {
            return false;
        }

        // A null or empty list leaves the playlist with no items and still returns true.
        if (items != null && !items.isEmpty()) {
            // One argument array is reused for every row. All seven slots are overwritten on each
            // pass, so no value carries over from the previous item.
            Object[] args = new Object[7];

            for (int i = 0; i < items.size(); i++) {
                PlaylistItemData item = items.get(i);
                args[0] = item.getID();
                args[1] = playlistID;
                args[2] = item.getItemType();
                args[3] = item.getItemID();
                args[4] = item.getItemIndex();
                args[5] = item.getNote();
                args[6] = item.getNoteBgColor();

                boolean success =
                        db.execute("INSERT OR REPLACE INTO playlist_items (id, playlist_id, item_type, item_id, item_index, note, note_bg_color) VALUES (?, ?, ?, ?, ?, ?, ?)", args);
                // Returning here leaves the delete and earlier inserts applied in the transaction.
                // Undoing them is up to the caller.
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rewrites a playlist from a track list. Every item is stored as type "t", and the list order
     * becomes item_index, while the playlist item id and note of each track are kept.
     */
    public static boolean replaceTrackItems(DbTransaction db, long playlistID, List<CollectionTrack> tracks)
    {
        if (!db.execute("DELETE FROM playlist_items WHERE playlist_id = ?", playlistID)) {
            return false;
        }

        if (tracks != null && !tracks.isEmpty()) {
            Object[] args = new Object[7];

            for (int i = 0; i < tracks.size(); i++) {
                CollectionTrack item = tracks.get(i);
                args[0] = item.getPlaylistItemID();
                args[1] = playlistID;
                args[2] = "t";
                args[3] = item.getID();
                // The position in the list replaces any stored index. For example, tracks [A, B,
                // C] get indexes 0, 1 and 2, and queryTracksByPlaylistIds then shows them as track
                // numbers 1, 2 and 3.
                args[4] = i;
                args[5] = item.getPlaylistItemNote();
                args[6] = item.getPlaylistItemNoteBgColor();

                boolean success =
                        db.execute("INSERT OR REPLACE INTO playlist_items (id, playlist_id, item_type, item_id, item_index, note, note_bg_color) VALUES (?, ?, ?, ?, ?, ?, ?)", args);
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }
}
