/*
 * Stores band rows and their profile fields in the bands table. The version 4 step adds genre_id,
 * and every other stored version goes to the base handler. A band counts as orphaned when no album
 * and no track refers to its id, and deleteOrphans removes those rows. loadBandInfo joins a band
 * row with the sites from BandSiteTable into a single object.
 */
package app.db;

import com.mivevex.fanapp.collection.data.CollectionBandInfo;
import com.mivevex.fanapp.collection.data.CollectionBandSite;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.DbCursor;
import database.BaseTable;
import tasks.ValueHolder;

import java.util.LinkedList;
import java.util.List;

public class BandTable extends BaseTable {
    /**
     * Version 4; the only key is the id INTEGER PRIMARY KEY column, so no separate key list is
     * given.
     */
    public static final Schema schema = new Schema(4, "bands",
            new String[] {
                "id INTEGER PRIMARY KEY",
                "name TEXT NOT NULL",
                "image_id INTEGER",
                "bio TEXT",
                "page_url TEXT",
                "genre_id INTEGER", // new in v4
            }, null) {
        @Override
        public void onIncompatibleChange(DbTransaction db, int oldVersion) {
            switch (oldVersion) {
                case 4:
                    // Existing bands get NULL for genre_id, since the column has no default.
                    db.execute("ALTER TABLE bands ADD COLUMN genre_id INTEGER");
                    break;
                default:
                    super.onIncompatibleChange(db, oldVersion);
                    break;
            }
        }
    };

    // Maintenance / cleanup methods.

    public static List<Long> findOrphanBandIds(DbTransaction db) {
        List<Long> ids = new LinkedList<Long>();
        // Both joins must miss for a band to be selected; when both miss, the band produces a
        // single joined row, so each orphan id appears once.
        try (DbCursor cursor = db.query("SELECT b.id AS id FROM bands AS b" +
                             " LEFT JOIN albums AS a ON a.band_id = b.id" +
                             " LEFT JOIN tracks AS t ON t.band_id = b.id" +
                             " WHERE a.band_id IS NULL AND t.band_id IS NULL")) {
            if (cursor != null) {
                int idIx = cursor.getColumnIndex("id");
                while (cursor.next()) {
                    ids.add(cursor.getLong(idIx));
                }
            }
        }
        return ids;
    }

    public static void deleteOrphans(DbTransaction db) {
        List<Long> ids = findOrphanBandIds(db);
        if (ids.isEmpty()) {
            return;
        }
        // Albums and tracks are only read here, so any album or track removed in the same cleanup
        // pass is counted only if it was deleted before this runs.
        BCLog.dataLog.warn("GCing", ids.size(), "bands");
        for (long id : ids) {
            db.execute("DELETE FROM bands WHERE id = ?", id);
        }
    }

    // Data methods.

    public static CollectionBandInfo loadBandInfo(DbTransaction db, long bandId) {
        ValueHolder<CollectionBandInfo> bandHolder = new ValueHolder<CollectionBandInfo>();
        // The sites are read before the band row, so they are loaded even when no band matches.
        List<CollectionBandSite> sites = BandSiteTable.loadSites(db, bandId);
        try (DbCursor cursor = db.query("SELECT * FROM bands WHERE id = ?", bandId)) {
            // Only the first matching row is used; when no row matches, the holder is left unset
            // and its unset value is returned.
            if (cursor != null && cursor.next()) {
                bandHolder.set(new CollectionBandInfo(cursor.getLong("id"),
                                                      cursor.getString("name"),
                                                      cursor.getNullableLong("image_id"),
                                                      cursor.getNullableLong("genre_id"),
                                                      cursor.getString("page_url"),
                                                      cursor.getString("bio"),
                                                      sites));
            }
        }
        return bandHolder.get();
    }


    public static boolean insertBand(DbTransaction db, CollectionBandInfo band) {
        // REPLACE keyed on the id primary key overwrites an existing band with the same id.
        return db.execute("INSERT OR REPLACE INTO bands (id, name, image_id, bio, page_url, genre_id) VALUES (?, ?, ?, ?, ?, ?)",
                          band.getID(),
                          band.getName(),
                          band.getImageID(),
                          band.getBio(),
                          band.getPageURL(),
                          band.getGenreID());
    }
}
