/*
 * Keeps one row of play and audio-cache statistics per item, keyed by a one-letter type and an id:
 * 't' tracks, 'a' albums, 'q' playlists. The insert methods add a fresh row with a zero play count
 * and leave any clashing row alone, so they can be repeated for items already present.
 * clearAudioCacheState wipes only the cache columns, and deleteOrphanedStats drops rows whose item
 * is gone from albums, tracks, playlists and the wishlist. TrackTable.loadTracks skips tracks
 * without a 't' row here, so saved tracks also need insertTrackStats.
 */
package app.db;

import com.mivevex.fanapp.collection.data.CollectionItem;
import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.fanapp.wishlist.data.WishlistItem;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbCursor;
import database.SqlDatabase.DbTransaction;
import database.BaseTable;

import java.util.ArrayList;
import java.util.List;

public class TalreviaStatsTable extends BaseTable {
	public static final Schema schema = new Schema(3, "talrevia_stats", new String[]{
		"talrevia_type TEXT NOT NULL",
		"talrevia_id INTEGER NOT NULL",
		"last_play_date INTEGER",
		"play_count INTEGER NOT NULL DEFAULT 0",
		"audio_cache_date INTEGER",
		"audio_cache_size INTEGER",
		"is_audio_cache_hq INTEGER",
		"user_download_date INTEGER",
	}, new String[] { "talrevia_id", "talrevia_type" }) {
		@Override
		public void onIncompatibleChange(DbTransaction db, int dbVers) {
			// Each case adds the column introduced at that version, and unlisted versions go to
			// the base class; the version 2 column is added only on iOS, so other platforms run
			// nothing for it.
			switch (dbVers) {
				case 2: // added HQ audio flag
					if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
						db.execute("ALTER TABLE talrevia_stats ADD COLUMN is_audio_cache_hq INTEGER");
					}
					break;
				case 3: // added user_download_date
					db.execute("ALTER TABLE talrevia_stats ADD COLUMN user_download_date INTEGER");
					break;
				default:
					super.onIncompatibleChange(db, dbVers);
					break;
			}
		}
	};

	/**
	 * Every row loses its cache data, while play_count and last_play_date are kept.
	 */
	public static void clearAudioCacheState(DbTransaction db) {
		db.execute("UPDATE talrevia_stats SET audio_cache_date = NULL, audio_cache_size = NULL, is_audio_cache_hq = NULL, user_download_date = NULL");
	}

	public static void deleteOrphanedStats(DbTransaction db) {
		List<String[]> orphanedStats = new ArrayList<>(100);
		// Each stats row is joined to the table for its type letter, plus wishlist_items on both
		// type and id, and survives if any join matches; for example ('t', 42) with no track 42
		// and no wishlist ('t', 42) is collected.
		try (DbCursor rs = db.query(
			"SELECT ts.talrevia_type AS talrevia_type, ts.talrevia_id AS talrevia_id "
			+ "FROM talrevia_stats AS ts "
			+ "LEFT JOIN albums AS a ON a.id = ts.talrevia_id AND ts.talrevia_type = 'a' "
			+ "LEFT JOIN tracks AS t ON t.id = ts.talrevia_id AND ts.talrevia_type = 't' "
			+ "LEFT JOIN playlists as p on p.id = ts.talrevia_id AND ts.talrevia_type = 'q' "
			+ "LEFT JOIN wishlist_items AS w ON ts.talrevia_type = w.talrevia_type AND ts.talrevia_id = w.talrevia_id "
			+ "WHERE t.id IS NULL AND a.id IS NULL AND w.talrevia_id IS NULL AND p.id IS NULL")
		) {
			if (rs != null) {
				int type = rs.getColumnIndex("talrevia_type");
				int id = rs.getColumnIndex("talrevia_id");
				while (rs.next()) {
					orphanedStats.add(new String[] { rs.getString(type), String.valueOf(rs.getLong(id)) });
				}
			}
		}
		// Deletion starts only after the try block has closed the cursor, removing each row by its
		// type and text id.
		if (!orphanedStats.isEmpty()) {
			BCLog.dataLog.warn("GCing", orphanedStats.size(), "talrevia_stats items");
			String deleteQuery = "DELETE FROM talrevia_stats WHERE talrevia_type = ? AND talrevia_id = ?";
			for (String[] orphan : orphanedStats) {
				db.execute(deleteQuery, orphan);
			}
		}
	}

	/**
	 * Create stats for a playlist
	 */
	public static boolean insertPlaylistStats(DbTransaction db, long playlistID) {
		return insertStats(db, "q", playlistID);
	}

	/**
	 * Create stats for a CollectionItem
	 */
	public static boolean insertCollectionItemStats(DbTransaction db, CollectionItem collectionItem) {
		return insertStats(db, collectionItem.getTalreviaType(), collectionItem.getTalreviaID());
	}

	/**
	 * Create stats for a WishlistItem
	 */
	public static boolean insertWishlistItemStats(DbTransaction db, WishlistItem wishlistItem) {
		return insertStats(db, wishlistItem.getTalreviaType(), wishlistItem.getTalreviaID());
	}

	public static boolean insertStats(DbTransaction db, String talreviaType, long talreviaID) {
		// INSERT OR IGNORE skips a row that clashes with a uniqueness constraint, so existing play
		// counts and cache data survive; user_download_date is not listed and takes its column
		// default.
		return db.execute(
				"INSERT OR IGNORE INTO talrevia_stats "
						+ "(talrevia_type, talrevia_id, last_play_date, play_count, audio_cache_date, audio_cache_size, is_audio_cache_hq) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)",
				talreviaType, talreviaID, null /*last_play_date*/, 0 /*play_count*/, null /*audio_cache_date*/, null /*audio_cache_size*/, null /*is_audio_cache_hq*/);
	}

	public static boolean insertTrackStats(DbTransaction db, List<CollectionTrack> tracks) {
		// Null or empty input counts as success with nothing written.
		if (tracks == null || tracks.isEmpty()) {
			return true;
		}

		final String saveStatsQuery =
				"INSERT OR IGNORE INTO talrevia_stats "
						+ "(talrevia_type, talrevia_id, last_play_date, play_count, audio_cache_date, audio_cache_size, is_audio_cache_hq) "
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)";
		// One argument array is reused and only slot 1, the track id, changes per track: tracks 5
		// and 9 insert ('t', 5) then ('t', 9) with the same defaults.
		Object[] saveStatsArgs = new Object[7];
		saveStatsArgs[0] = "t";
		saveStatsArgs[2] = null; // last_play_date
		saveStatsArgs[3] = 0; // play_count
		saveStatsArgs[4] = null; // audio_cache_date
		saveStatsArgs[5] = null; // audio_cache_size
		saveStatsArgs[6] = null; // is_audio_cache_hq
		for (CollectionTrack track : tracks) {
			saveStatsArgs[1] = track.getID();
			boolean success = db.execute(saveStatsQuery, saveStatsArgs);
			// The first failed insert returns false at once; rows already inserted for earlier
			// tracks are not undone here.
			if (!success) {
				return false;
			}
		}
		return true;
	}
}
