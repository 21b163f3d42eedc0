/*
 * Remembers, for each playback context given by type and id, which track to resume and where.
 * insertResume writes or replaces the row for a context and stamps mod_date with now(), and
 * deleteResume removes it. The version 2 step rebuilds the table on Android, moving the columns
 * from camelCase names to snake_case names.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import database.SqlDatabase.DbTransaction;
import database.BaseTable;

import java.util.ArrayList;
import java.util.List;

public class ContextTrackResumeTable extends BaseTable {
    /**
     * context_type and context_id are given as the key columns, so each context has at most one
     * resume row.
     */
    public static final Schema schema = new Schema(2, "context_track_resumes",
            new String[] {
                "context_type TEXT NOT NULL",
                "context_id INTEGER NOT NULL",
                "track_id INTEGER NOT NULL",
                "resume_at INTEGER NOT NULL",
                "mod_date INTEGER NOT NULL DEFAULT 0",
            },
            new String[] {
                "context_type",
                "context_id",
            }) {
        @Override
        public void onIncompatibleChange(DbTransaction db, int oldVersion) {
            switch (oldVersion) {
                case 2:
                {
                    // On platforms other than Android, a version 2 table is left unchanged.
                    if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
                        List<Pair<String, String>> colMap = new ArrayList<Pair<String, String>>(5);
                        // Each pair maps the camelCase column name from the existing table to its
                        // new snake_case name, for example contextType to context_type.
                        colMap.add(new Pair<String, String>("contextType", "context_type"));
                        colMap.add(new Pair<String, String>("contextId", "context_id"));
                        colMap.add(new Pair<String, String>("trackId", "track_id"));
                        colMap.add(new Pair<String, String>("resumeAt", "resume_at"));
                        colMap.add(new Pair<String, String>("modDate", "mod_date"));
                        copyMigrate(db, colMap);
                    }
                    break;
                }
                default:
                    super.onIncompatibleChange(db, oldVersion);
                    break;
            }
        }
    };

    // Data methods.

    public static boolean deleteResume(DbTransaction db, String contextType, long contextId) {
        // Returns the result of execute, and matches both key columns so only that one context's
        // resume row is removed.
        return db.execute("DELETE FROM context_track_resumes WHERE context_type = ? AND context_id = ?",
                          contextType,
                          contextId);
    }

    public static boolean insertResume(DbTransaction db, String contextType, long contextId, long trackId, int resumeAt) {
        // REPLACE overwrites any earlier resume for the same context, and now() sets mod_date on
        // each write.
        return db.execute("INSERT OR REPLACE INTO context_track_resumes (context_type, context_id, track_id, resume_at, mod_date) VALUES (?, ?, ?, ?, ?)",
                          contextType,
                          contextId,
                          trackId,
                          resumeAt,
                          now());
    }
}
