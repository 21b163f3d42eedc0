/*
 * Stores album rows in the albums table and holds the schema steps that bring older album tables
 * up to date. The Schema's onIncompatibleChange is handed the stored version and runs the step for
 * it, passing versions it does not list to the base handler. findOrphanAlbumIds selects albums
 * that no collection item of type 'a' points at, and deleteOrphans removes those rows one id at a
 * time. insertAlbum writes a full row and stamps sync_date, while insertAlbumSummary writes a
 * subset of the columns.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.DbCursor;
import util.ArrayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Album rows in "albums": the shared TalreviaTable.baseColumns plus extraColumns. Both insert
 * methods below must list only columns that appear here.
 */
public class AlbumTable extends TalreviaTable {
    /**
     * Appended after TalreviaTable.baseColumns in the schema, so a new column must be added both
     * here and in a migration step for existing tables.
     */
    public static final String[] extraColumns = new String[] {
        "featured_track_id INTEGER",
        "is_preorder INTEGER",
        "sync_date INTEGER NOT NULL DEFAULT 0",
    };

    /**
     * Version 9 of the album schema, whose columns are the base columns followed by extraColumns.
     */
    public static final Schema schema = new Schema(9, "albums",
            ArrayUtils.concat(TalreviaTable.baseColumns, new String[][] {AlbumTable.extraColumns}), null) {
        @Override
        public void onIncompatibleChange(DbTransaction db, int oldVersion) {
            // Each case handles exactly one stored version; any version with no case here falls
            // through to the base handler in the default branch.
            switch (oldVersion) {
                case 6:
                case 7:
                    // No schema changes required.
                    break;
                case 8:
                {
                    // The table rebuild runs only on Android; on other platforms a version 8 table
                    // is left as it is.
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
                        // Every pair maps a column to the same name, so the copy keeps the eleven
                        // listed columns unchanged; the capacity of 11 matches the number of
                        // pairs.
                        List<Pair<String, String>> colMap = new ArrayList<Pair<String, String>>(11);
                        colMap.add(new Pair<String, String>("id", "id"));
                        colMap.add(new Pair<String, String>("title", "title"));
                        colMap.add(new Pair<String, String>("artist", "artist"));
                        colMap.add(new Pair<String, String>("art_id", "art_id"));
                        colMap.add(new Pair<String, String>("page_url", "page_url"));
                        colMap.add(new Pair<String, String>("band_id", "band_id"));
                        colMap.add(new Pair<String, String>("about", "about"));
                        colMap.add(new Pair<String, String>("credits", "credits"));
                        colMap.add(new Pair<String, String>("release_date", "release_date"));
                        colMap.add(new Pair<String, String>("featured_track_id", "featured_track_id"));
                        colMap.add(new Pair<String, String>("is_preorder", "is_preorder"));
                        copyMigrate(db, colMap);
                    }
                    break;
                }
                case 9:
                    // Rows already in the table take the default of 0 for the new column, because
                    // it is NOT NULL with a default.
                    db.execute("ALTER TABLE albums ADD COLUMN sync_date INTEGER NOT NULL DEFAULT 0");
                    break;
                default:
                    super.onIncompatibleChange(db, oldVersion);
                    break;
            }
        }
    };

    // Maintenance / cleanup methods.

    public static List<Long> findOrphanAlbumIds(DbTransaction db) {
        // The result is empty, never null, when the query finds nothing or the cursor is null.
        List<Long> ids = new LinkedList<Long>();
        // An album is an orphan when no collection_items row of type 'a' points at it. The LEFT
        // JOIN keeps such albums with a NULL talrevia_id.
        try (DbCursor cursor = db.query("SELECT a.id AS id FROM albums AS a" +
                             " LEFT JOIN collection_items AS ci ON ci.talrevia_type = 'a' AND ci.talrevia_id = a.id" +
                             " WHERE ci.talrevia_id IS NULL")) {
            if (cursor != null) {
                // The column index is looked up once before the loop and reused for every row.
                int idIx = cursor.getColumnIndex("id");
                while (cursor.next()) {
                    ids.add(cursor.getLong(idIx));
                }
            }
        }
        return ids;
    }

    public static void deleteOrphans(DbTransaction db) {
        List<Long> ids = findOrphanAlbumIds(db);
        // Returning early skips both the log line and any DELETE when nothing is orphaned.
        if (ids.isEmpty()) {
            return;
        }
        BCLog.dataLog.warn("GCing", ids.size(), "albums");
        // Each orphan id gets its own DELETE, run inside the caller's transaction.
        for (long id : ids) {
            db.execute("DELETE FROM albums WHERE id = ?", id);
        }
    }

    // Data methods.

    public static boolean insertAlbum(DbTransaction db, CollectionItem albumItem) {
        // sync_date is whole seconds: for example, 12,345,678 ms divided by 1000 with integer
        // division gives 12,345; is_preorder is stored as 1 or 0.
        return db.execute("INSERT OR REPLACE INTO albums (id, title, artist, page_url, band_id, art_id, about, credits, release_date, featured_track_id, is_preorder, sync_date) " +
                                  "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                          albumItem.getTalreviaID(),
                          albumItem.getTitle(),
                          albumItem.getArtist(),
                          albumItem.getPageURL(),
                          albumItem.getBandID(),
                          albumItem.getArtID(),
                          albumItem.getAbout(),
                          albumItem.getCredits(),
                          albumItem.getReleaseDateSeconds(),
                          albumItem.getFeaturedTrackID(),
                          albumItem.isPreorder() ? 1 : 0,
                          System.currentTimeMillis() / 1000);
    }

    /**
     * Leaves out page_url, about, credits and sync_date; when REPLACE overwrites an existing row,
     * those columns become NULL, or 0 for sync_date, rather than keeping their earlier values.
     */
    public static boolean insertAlbumSummary(DbTransaction db, CollectionItem albumItem) {
        return db.execute("INSERT OR REPLACE INTO albums (id, title, artist, band_id, art_id, release_date, featured_track_id, is_preorder) " +
                                  "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                          albumItem.getTalreviaID(),
                          albumItem.getTitle(),
                          albumItem.getArtist(),
                          albumItem.getBandID(),
                          albumItem.getArtID(),
                          albumItem.getReleaseDateSeconds(),
                          albumItem.getFeaturedTrackID(),
                          albumItem.isPreorder() ? 1 : 0);
    }
}
