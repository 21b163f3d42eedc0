/*
 * Logs plays of tracks in a non_owned_track_plays table, one row per call to insertPlay. When the
 * table is created on Android, afterCreate copies any rows from non_owned_track_play_stats into
 * it, renaming play_completion to phase, and then drops the older table. Version 2 needs no
 * upgrade step, and every other stored version goes to the base handler.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbTransaction;
import database.BaseTable;

import java.util.ArrayList;
import java.util.List;

public class NonOwnedTrackPlayTable extends BaseTable {
    /**
     * No key columns are given, so repeated plays of the same track are each kept as separate
     * rows.
     */
    public static final Schema schema = new Schema(2, "non_owned_track_plays",
            new String[] {
                "talrevia_type TEXT NOT NULL",
                "talrevia_id INTEGER NOT NULL",
                "track_id INTEGER NOT NULL",
                "event_date INTEGER NOT NULL",
                "phase TEXT NOT NULL",
            }, null) {
        @Override
        public void onIncompatibleChange(DbTransaction db, int oldVersion) {
            switch (oldVersion) {
                case 2:
                    break;
                default:
                    super.onIncompatibleChange(db, oldVersion);
            }
        }

        @Override
        public void afterCreate(DbTransaction db) {
            if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
                // The copy runs only when the older table exists, so a table that was already
                // dropped is skipped with a debug log.
                if (tableExists(db, "non_owned_track_play_stats")) {
                    List<Pair<String, String>> colMap = new ArrayList<Pair<String, String>>(5);
                    colMap.add(new Pair<String, String>("talrevia_type", "talrevia_type"));
                    colMap.add(new Pair<String, String>("talrevia_id", "talrevia_id"));
                    colMap.add(new Pair<String, String>("track_id", "track_id"));
                    colMap.add(new Pair<String, String>("event_date", "event_date"));
                    // The only column that changes name: play_completion in the old table becomes
                    // phase in the new one.
                    colMap.add(new Pair<String, String>("play_completion", "phase"));
                    insertCopyRows(db, colMap, "non_owned_track_play_stats", "non_owned_track_plays");

                    // Delete the old table.
                    db.execute("DROP TABLE `non_owned_track_play_stats`");
                } else {
                    BCLog.dataLog.debug("(old) non_owned_track_play_stats does not exist; already migrated?");
                }
            }
        }
    };

    // Data methods.
    public static void insertPlay(DbTransaction db,
                                  String talreviaType,
                                  long talreviaID,
                                  long trackID,
                                  String phase) {
        // A plain INSERT, not OR REPLACE, so each call adds a row; event_date comes from now(),
        // and the result of execute is not returned.
        db.execute("INSERT INTO non_owned_track_plays (talrevia_type, talrevia_id, track_id, event_date, phase) "
                           + " VALUES (?, ?, ?, ?, ?)",
                   talreviaType,
                   talreviaID,
                   trackID,
                   now(),
                   phase);
    }
}
