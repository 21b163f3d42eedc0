/*
 * Defines the schema of the stat_events table, a log of timed events with a type, optional ids,
 * and play, search, page and playlist details. Creation is left to BaseTable, and the upgrade
 * switch adds columns or copies the table according to the version it is given.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.model.Schema;

import java.util.ArrayList;
import java.util.List;

import database.BaseTable;
import database.SqlDatabase.DbTransaction;

public class StatEventsTable extends BaseTable
{
    /**
     * Version 9. Only id, date, type and reachability are required, and every later column is
     * nullable so that events of different kinds can leave fields empty.
     */
    public static final Schema schema = new Schema(9, "stat_events", //NON-NLS
            new String[]{
                    "id INTEGER PRIMARY KEY AUTOINCREMENT",
                    "date INTEGER NOT NULL",
                    "type TEXT NOT NULL",
                    "reachability TEXT NOT NULL",
                    "ref_id INTEGER",
                    "track_id INTEGER",
                    "duration FLOAT",
                    "checkout_method TEXT",
                    "stream_duration FLOAT",
                    "play_source TEXT",
                    "search_n_results INTEGER",
                    "search_query_text TEXT",
                    "search_selected_index INTEGER",
                    "search_genre_result TEXT",
                    "search_target TEXT",
                    "search_results TEXT",
                    "page_url TEXT",
                    "referrer_url TEXT",
                    "fan_id INTEGER",
                    "playlist_id INTEGER",
            },
            null
    ) {

        @Override
        public void onIncompatibleChange(DbTransaction db, int fromVersion)
        {
            // Each case handles one version number. Any number without a case goes to BaseTable.
            switch (fromVersion) {
                case 2:
                    // These two columns do not appear in the current column list.
                    db.execute("ALTER TABLE stat_events ADD COLUMN nav_depth INTEGER");
                    db.execute("ALTER TABLE stat_events ADD COLUMN free_memory INTEGER");
                    break;
                case 3:
                    // The copy lists seven columns, each under its own name. Columns such as
                    // nav_depth and free_memory are not among them.
                    List<Pair<String, String>> mappings = new ArrayList<>(7);
                    mappings.add(new Pair<>("id", "id"));
                    mappings.add(new Pair<>("date", "date"));
                    mappings.add(new Pair<>("type", "type"));
                    mappings.add(new Pair<>("reachability", "reachability"));
                    mappings.add(new Pair<>("ref_id", "ref_id"));
                    mappings.add(new Pair<>("track_id", "track_id"));
                    mappings.add(new Pair<>("duration", "duration"));
                    copyMigrate(db, mappings);
                    break;
                case 4:
                    db.execute("ALTER TABLE stat_events ADD COLUMN checkout_method TEXT");
                    break;
                case 5:
                    // Nullable columns, so earlier events read back with null stream duration and
                    // play source.
                    db.execute("ALTER TABLE stat_events ADD COLUMN stream_duration FLOAT");
                    db.execute("ALTER TABLE stat_events ADD COLUMN play_source TEXT");
                    break;
                case 6:
                    // The six search columns are added together and are all nullable, so events
                    // from before this step leave them empty.
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_n_results INTEGER");
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_query_text TEXT");
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_selected_index INTEGER");
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_genre_result TEXT");
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_target TEXT");
                    db.execute("ALTER TABLE stat_events ADD COLUMN search_results TEXT");
                    break;
                case 7:
                    db.execute("ALTER TABLE stat_events ADD COLUMN page_url TEXT");
                    db.execute("ALTER TABLE stat_events ADD COLUMN referrer_url TEXT");
                    break;
                case 8:
                    db.execute("ALTER TABLE stat_events ADD COLUMN fan_id INTEGER");
                    break;
                case 9:
                    // Added as a nullable INTEGER, so existing events have no playlist id.
                    db.execute("ALTER TABLE stat_events ADD COLUMN playlist_id INTEGER");
                    break;
                default:
                    super.onIncompatibleChange(db, fromVersion);
                    break;
            }
        }
    };
}
