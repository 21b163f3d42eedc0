/*
 * Keeps the list of sites for each band in band_sites, one row per band and rank. loadSites reads
 * a band's sites in rank order, and replaceSites deletes all of a band's rows before inserting the
 * new list. The orphan query finds rows whose band_id has no matching row in bands, and
 * deleteOrphans removes them by band id.
 */
package app.db;

import com.mivevex.fanapp.collection.data.CollectionBandSite;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.DbCursor;
import database.BaseTable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BandSiteTable extends BaseTable {
    /**
     * Version 1 with no migration steps; band_id and rank are passed as the key columns.
     */
    public static final Schema schema = new Schema(1, "band_sites",
            new String[] {
                "band_id INTEGER NOT NULL",
                "rank INTEGER NOT NULL DEFAULT 0",
                "url TEXT NOT NULL",
                "title TEXT NOT NULL",
            },
            new String[] {
                "band_id",
                "rank",
            });

    // Maintenance / cleanup methods.

    public static List<Long> findOrphanBandSiteIds(DbTransaction db) {
        List<Long> ids = new LinkedList<Long>();
        // Returns one id per site row, so a band with three orphaned sites yields its id three
        // times.
        try (DbCursor cursor = db.query("SELECT bs.band_id AS id FROM band_sites AS bs" +
                             " LEFT JOIN bands AS b ON b.id = bs.band_id" +
                             " WHERE b.id IS NULL")) {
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
        List<Long> ids = findOrphanBandSiteIds(db);
        if (ids.isEmpty()) {
            return;
        }
        // The count logged is the number of orphaned site rows, not the number of distinct bands.
        BCLog.dataLog.warn("GCing", ids.size(), "band's sites");
        // The band id is bound as a string argument.
        String[] args = new String[1];
        // When an id is repeated, the first DELETE removes all of that band's rows and the later
        // ones match nothing.
        for (long id : ids) {
            args[0] = String.valueOf(id);
            db.execute("DELETE FROM band_sites WHERE band_id = ?", args);
        }
    }

    // Data methods.

    public static List<CollectionBandSite> loadSites(DbTransaction db, long bandId) {
        // The list starts with capacity 3 and grows as needed; it is empty when the band has no
        // sites or the cursor is null.
        List<CollectionBandSite> sites = new ArrayList<CollectionBandSite>(3);
        // ORDER BY rank returns the sites in ascending rank order.
        try (DbCursor cursor = db.query("SELECT * FROM band_sites WHERE band_id = ? ORDER BY rank", bandId)) {
            while (cursor != null && cursor.next()) {
                sites.add(new CollectionBandSite(cursor.getLong("band_id"),
                                                 (int)cursor.getLong("rank"),
                                                 cursor.getString("url"),
                                                 cursor.getString("title")));
            }
        }
        return sites;
    }

    public static boolean replaceSites(DbTransaction db, long bandId, List<CollectionBandSite> sites) {
        // A null list leaves the stored sites untouched, whereas an empty list deletes every site
        // for the band.
        if (sites == null) {
            return true; // a null list is not an error
        }
        // The old rows are cleared first so sites missing from the new list do not remain.
        if (!db.execute("DELETE FROM band_sites WHERE band_id = ?", bandId)) {
            return false;
        }
        for (CollectionBandSite s : sites) {
            // Each row is inserted with the site's own getBandId(), not the bandId argument; the
            // first failed insert returns false at once and leaves earlier inserts in place within
            // the transaction.
            if (!db.execute("INSERT OR REPLACE INTO band_sites (band_id, rank, url, title) VALUES (?, ?, ?, ?)",
                            s.getBandId(),
                            s.getRank(),
                            s.getUrl(),
                            s.getTitle())) {
                return false;
            }
        }
        return true;
    }
}
