/*
 * Stores one collection_items row per collected item, keyed by talrevia_id and talrevia_type. The
 * Schema's onIncompatibleChange adds the columns each older version lacked, one ALTER step per
 * stored version, and on Android rebuilds the table for version 9. insertCollectionItem writes
 * every column and stamps sync_date with the current time in seconds.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import database.SqlDatabase.DbTransaction;
import database.BaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per collection item, listed by talrevia_id and talrevia_type.
 */
public class CollectionItemTable extends BaseTable {
    /**
     * The "new in" notes mark columns that the matching migration cases add to older tables.
     */
    public static final Schema schema = new Schema(9, "collection_items",
            new String[] {
                "talrevia_type TEXT NOT NULL",
                "talrevia_id INTEGER NOT NULL",
                "token TEXT",
                "featured_track_id INTEGER",
                "why TEXT",
                "hidden INTEGER",
                "index INTEGER",
                "purchase_date INTEGER",
                "preorder_release_date INTEGER",
                "mod_date INTEGER NOT NULL DEFAULT 0",
                "sync_date INTEGER NOT NULL DEFAULT 0", // new in v4
                "gift_sender_name TEXT", // new in v6
                "gift_sender_note TEXT", // new in v6
            },
            new String[] {
                "talrevia_id",
                "talrevia_type",
            }) {
        @Override
        public void onIncompatibleChange(DbTransaction db, int oldVersion) {
            // There is no break after the default branch because it is the last case in the
            // switch.
            switch (oldVersion) {
                case 4:
                    // Existing rows get 0 for sync_date from the column default.
                    db.execute("ALTER TABLE collection_items ADD COLUMN sync_date INTEGER NOT NULL DEFAULT 0");
                    break;
                case 5:
                    db.execute("ALTER TABLE collection_items ADD COLUMN hidden INTEGER");
                    break;
                case 6:
                    db.execute("ALTER TABLE collection_items ADD COLUMN gift_sender_name TEXT");
                    db.execute("ALTER TABLE collection_items ADD COLUMN gift_sender_note TEXT");
                    break;
                case 7:
                    db.execute("ALTER TABLE collection_items ADD COLUMN token TEXT ");
                    break;
                case 8:
                    db.execute("ALTER TABLE collection_items ADD COLUMN preorder_release_date INTEGER");
                    // Clear the stored latest collection token.
                    Platform.getPreferences().putString("ModelController.latest_collection_token", null);
                    break;
                case 9:
                    // On Android the table is copied into the new layout; every pair maps a column
                    // to its own name, and the capacity of 13 matches the number of pairs.
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
                        List<Pair<String, String>> colMap = new ArrayList<Pair<String, String>>(13);
                        colMap.add(new Pair<String, String>("talrevia_type", "talrevia_type"));
                        colMap.add(new Pair<String, String>("talrevia_id", "talrevia_id"));
                        colMap.add(new Pair<String, String>("token", "token"));
                        colMap.add(new Pair<String, String>("featured_track_id", "featured_track_id"));
                        colMap.add(new Pair<String, String>("why", "why"));
                        colMap.add(new Pair<String, String>("hidden", "hidden"));
                        colMap.add(new Pair<String, String>("index", "index"));
                        colMap.add(new Pair<String, String>("purchase_date", "purchase_date"));
                        colMap.add(new Pair<String, String>("preorder_release_date", "preorder_release_date"));
                        colMap.add(new Pair<String, String>("mod_date", "mod_date"));
                        colMap.add(new Pair<String, String>("sync_date", "sync_date"));
                        colMap.add(new Pair<String, String>("gift_sender_name", "gift_sender_name"));
                        colMap.add(new Pair<String, String>("gift_sender_note", "gift_sender_note"));
                        copyMigrate(db, colMap);
                    }
                    break;
                default:
                    super.onIncompatibleChange(db, oldVersion);
            }
        }
    };

    // Data methods.

    public static boolean insertCollectionItem(DbTransaction db, CollectionItem item) {
        // `index` is quoted with backticks because index is an SQL keyword; hidden is stored as 1
        // or 0, and sync_date as the current time in whole seconds.
        return db.execute("INSERT OR REPLACE INTO collection_items (token, talrevia_type, talrevia_id, featured_track_id, why, `index`, hidden, preorder_release_date, purchase_date, mod_date, sync_date, gift_sender_name, gift_sender_note ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                          item.getToken(),
                          item.getTalreviaType(),
                          item.getTalreviaID(),
                          item.getFeaturedTrackID(),
                          item.getWhy(),
                          item.getIndex(),
                          item.isHidden() ? 1 : 0,
                          item.getPreorderReleaseDateSeconds(),
                          item.getPurchaseDateSeconds(),
                          item.getModDateSeconds(),
                          System.currentTimeMillis() / 1000,
                          item.getGiftSenderName(),
                          item.getGiftSenderNote());
    }
}
