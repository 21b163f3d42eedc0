/*
 * Stores tracks and reads them back as CollectionTrack objects. saveTracks overwrites whole rows
 * by id, while loadTracks joins albums, bands, collection items and talrevia_stats to fill each
 * track, so a track loads only once TalreviaStatsTable has a 't' row for it. deleteRemovedTracks
 * clears the given tracks plus the album's other stored tracks, sparing any that are collection
 * items; deleteOrphanedTracks removes tracks with neither an album row nor a collection entry.
 */
package app.db;

import com.mivevex.fanapp.collection.data.CollectionTrack;
import com.mivevex.fanapp.model.Schema;
import com.mivevex.shared.util.BCLog;
import database.SqlDatabase.DbCursor;
import database.SqlDatabase.DbTransaction;
import util.ArrayUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stores tracks: the shared talrevia columns first, then the track-only columns.
 */
public class TrackTable extends TalreviaTable {
	public static final String trackColumns[] = {
		"duration FLOAT NOT NULL DEFAULT 0.0",
		"album_id INTEGER",
		"track_number INTEGER",
		"audio_url TEXT",
		"hq_audio_url TEXT",
		"lyrics TEXT",
		"is_visible_in_public_playlists INTEGER NOT NULL DEFAULT 1",
	};

	public static final Schema schema = new Schema(9, "tracks", ArrayUtils.concat(baseColumns, trackColumns), null) {
		@Override
		public void create(DbTransaction db) {
			// The album index is created here for new tables and again by the version 8 migration;
			// IF NOT EXISTS makes running both harmless.
			super.create(db);
			db.execute("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
		}

		@Override
		public void onIncompatibleChange(DbTransaction db, int dbVers) {
			// Each case applies the change made at that version and any other version goes to the
			// base class; the default of 1 marks every existing track as visible in public
			// playlists.
			switch (dbVers) {
				case 9: // added is_visible_in_public_playlists
					db.execute("ALTER TABLE tracks ADD COLUMN is_visible_in_public_playlists INTEGER NOT NULL DEFAULT 1");
					break;
				case 8: // added the album index
					db.execute("CREATE INDEX IF NOT EXISTS tracks_album_id ON tracks (album_id)");
					break;
				default:
					super.onIncompatibleChange(db, dbVers);
					break;
			}
		}
	};

	public static boolean deleteRemovedTracks(DbTransaction db, long albumID, List<CollectionTrack> tracks) {
		if (tracks == null) {
			return true;
		}

		// Lists over 999 entries are split: the tail from index 600 is handled first by recursion,
		// which splits again while still too long, then this call keeps the first 600. For example
		// 2500 tracks are handled as 700, then three blocks of 600; a failure in the tail returns
		// false before the head is touched.
		if (tracks.size() > 999) {
			boolean success = deleteRemovedTracks(db, albumID, tracks.subList(600, tracks.size()));
			if (success) {
				tracks = tracks.subList(0, 600);
			} else {
				return false;
			}
		}

		// Each id is kept twice: as text, in order, for the bound IN arguments, and in a Long set
		// that decides what is finally deleted, where duplicate ids collapse.
		List<String> trackIDsToDeleteArgs = new ArrayList<>(tracks.size());
		Set<Long> trackIDsToDeleteNums = new HashSet<>(tracks.size());
		StringBuilder trackIDsToDeletePh = new StringBuilder(100);
		for (CollectionTrack track : tracks) {
			// A non-empty args list means a placeholder already exists, so each later one gets a
			// leading comma: three tracks give "?, ?, ?".
			if (!trackIDsToDeleteArgs.isEmpty()) {
				trackIDsToDeletePh.append(", ");
			}
			trackIDsToDeletePh.append("?");
			trackIDsToDeleteArgs.add(String.valueOf(track.getID()));
			trackIDsToDeleteNums.add(track.getID());
		}

		// also include tracks stored for this album that are not in the given list
		try (DbCursor rs = db.query("SELECT t.id AS id FROM tracks AS t WHERE t.album_id = ?", String.valueOf(albumID))) {
			while (rs != null && rs.next()) {
				String trackID = rs.getString(0);
				// Album tracks already in the list are skipped by comparing text ids, so each
				// extra track adds exactly one placeholder and one argument.
				if (!trackIDsToDeleteArgs.contains(trackID)) {
					if (!trackIDsToDeleteArgs.isEmpty()) {
						trackIDsToDeletePh.append(", ");
					}
					trackIDsToDeletePh.append("?");
					trackIDsToDeleteArgs.add(trackID);
					trackIDsToDeleteNums.add(rs.getLong(0));
				}
			}
		}

		String trackIDsToDelete[] = new String[trackIDsToDeleteArgs.size()];
		trackIDsToDeleteArgs.toArray(trackIDsToDelete);

		// don't delete tracks we own
		try (DbCursor rs = db.query(
			"SELECT t.id AS id "
			+ "FROM tracks AS t "
			+ "JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id "
			+ "WHERE t.id IN (" + trackIDsToDeletePh + ")", trackIDsToDelete)
		) {
			// Any candidate that is a 't' collection item leaves the set, so owned tracks survive
			// even when listed.
			while (rs != null && rs.next()) {
				trackIDsToDeleteNums.remove(rs.getLong(0));
			}
		}

		String delete = "DELETE FROM tracks WHERE id = ?";
		String trackIDsToDeleteFinal[] = new String[1];
		// Ids are deleted one at a time through a reused one-element array; the first failed
		// delete returns false and leaves later ids in place.
		for (Long trackID : trackIDsToDeleteNums) {
			trackIDsToDeleteFinal[0] = String.valueOf(trackID);
			if (!db.execute(delete, trackIDsToDeleteFinal)) {
				return false;
			}
		}

		return true;
	}

	public static List<Long> findOrphanedTrackIds(DbTransaction db) {
		// A track qualifies when its album_id matches no albums row, which includes a null
		// album_id, and no 't' collection item refers to it; a null cursor yields an empty list.
		List<Long> ids = new LinkedList<>();
		try (DbCursor rs = db.query(
			"SELECT t.id AS id "
			+ "FROM tracks AS t "
			+ "LEFT JOIN albums AS a ON a.id = t.album_id "
			+ "LEFT JOIN collection_items AS ci ON ci.talrevia_type = 't' AND ci.talrevia_id = t.id "
			+ "WHERE ci.talrevia_id IS NULL AND a.id IS NULL")) {
			if (rs != null) {
				int id = rs.getColumnIndex("id");
				while (rs.next()) {
					ids.add(rs.getLong(id));
				}
			}
		}
		return ids;
	}

	public static void deleteOrphanedTracks(DbTransaction db) {
		List<Long> tracksToDelete = findOrphanedTrackIds(db);
		// The count is logged first, then each id is deleted on its own through a reused
		// one-element argument array.
		if (!tracksToDelete.isEmpty()) {
			BCLog.dataLog.warn("GCing", tracksToDelete.size(), "tracks");
			String delete = "DELETE FROM tracks WHERE id = ?";
			String talreviaIDStr[] = new String[1];
			for (Long trackID : tracksToDelete) {
				talreviaIDStr[0] = trackID.toString();
				db.execute(delete, talreviaIDStr);
			}
		}
	}

	/**
	 * Load the tracks with the given IDs, or the tracks of the albums with the given IDs
	 */
	public static List<CollectionTrack> loadTracks(DbTransaction db, String type, Long... ids) {
		List<CollectionTrack> tracks = new ArrayList<>(10);
		// The ids are written into the SQL text rather than bound as arguments, and the same list
		// serves as either album ids or track ids.
		String joinedIds = StringUtils.join(", ", Arrays.asList(ids));
		String where;
		// Type "a" selects every track of the listed albums; any other value is logged as an error
		// and treated as "t", and a null type throws NullPointerException from the string switch.
		switch (type) {
			case "a":
				where = "t.album_id IN (" + joinedIds + ")";
				break;
			case "t":
			default:
				if (!"t".equals(type)) {
					BCLog.dataLog.error("bad talreviaType", type, ", using 't' for track");
				}
				where = "t.id IN (" + joinedIds + ")";
		}

		// The inner join drops any track without a 't' talrevia_stats row. Artist and art fall back
		// to the album's, and the album artist falls back to the album band's name.
		// is_orphaned_track is 1 only for a track whose album is not itself a collection item.
		// cache_state is 0 or 1, not the date. The where text is joined straight before ORDER BY,
		// so it must end in ")" or a space.
		try (DbCursor rs = db.query(
			"SELECT "
			+ "    t.id, t.title, t.band_id, t.release_date, "
			+ "    COALESCE(t.artist, a.artist) AS artist, COALESCE(t.art_id, a.art_id) AS art_id, "
			+ "    t.album_id, t.track_number, t.duration, t.audio_url, t.hq_audio_url, "
			+ "    t.about, t.credits, t.lyrics, t.page_url, "
			+ "    a.title AS album_title, "
			+ "    COALESCE(a.artist, ab.name) AS album_artist, "
			+ "    b.name AS band_name, "
			+ "    CASE WHEN collection_album.talrevia_id IS NULL AND t.album_id IS NOT NULL THEN 1 ELSE 0 END AS is_orphaned_track, "
			+ "    tstats.audio_cache_date IS NOT NULL AS cache_state, "
			+ "    COALESCE(tstats.audio_cache_size, 0) AS cache_size, "
			+ "    t.is_visible_in_public_playlists "
			+ "FROM tracks AS t "
			+ "LEFT JOIN albums AS a ON a.id = t.album_id "
			+ "LEFT JOIN bands AS b ON b.id = t.band_id "
			+ "LEFT JOIN bands AS ab ON a.band_id = ab.id "
			+ "LEFT JOIN collection_items AS collection_album ON collection_album.talrevia_type = 'a' AND collection_album.talrevia_id = t.album_id "
			+ "JOIN talrevia_stats AS tstats ON tstats.talrevia_type = 't' AND tstats.talrevia_id = t.id "
			+ "WHERE " + where
			+ "ORDER BY t.track_number")
		) {
			if (rs != null) {
				int id = rs.getColumnIndex("id");
				int title = rs.getColumnIndex("title");
				int artist = rs.getColumnIndex("artist");
				int bandID = rs.getColumnIndex("band_id");
				int bandName = rs.getColumnIndex("band_name");
				int artID = rs.getColumnIndex("art_id");
				int releaseDate = rs.getColumnIndex("release_date");
				int albumID = rs.getColumnIndex("album_id");
				int albumTitle = rs.getColumnIndex("album_title");
				int albumArtist = rs.getColumnIndex("album_artist");
				int trackNumber = rs.getColumnIndex("track_number");
				int isOrphanedTrack = rs.getColumnIndex("is_orphaned_track");
				int duration = rs.getColumnIndex("duration");
				int audioURL = rs.getColumnIndex("audio_url");
				int hqAudioURL = rs.getColumnIndex("hq_audio_url");
				int cacheState = rs.getColumnIndex("cache_state");
				int audioCacheSize = rs.getColumnIndex("cache_size");
				int about = rs.getColumnIndex("about");
				int credits = rs.getColumnIndex("credits");
				int lyrics = rs.getColumnIndex("lyrics");
				int pageURL = rs.getColumnIndex("page_url");
				int isVisibleInPublicPlaylists = rs.getColumnIndex("is_visible_in_public_playlists");
				// The nullable readers keep art, release date, album and track number null when
				// the column is NULL, and the 0 or 1 cache_state is passed on as a float.
				while (rs.next()) {
					tracks.add(new CollectionTrack(
						rs.getLong(id),
						rs.getString(title),
						rs.getString(artist),
						rs.getLong(bandID),
						rs.getString(bandName),
						rs.getNullableLong(artID),
						rs.getNullableLong(releaseDate),
						rs.getNullableLong(albumID),
						rs.getString(albumTitle),
						rs.getString(albumArtist),
						rs.getNullableInt(trackNumber),
						rs.getInt(isOrphanedTrack) == 1,
						rs.getFloat(duration),
						rs.getString(audioURL),
						rs.getString(hqAudioURL),
						rs.getFloat(cacheState),
						rs.getLong(audioCacheSize),
						rs.getString(about),
						rs.getString(credits),
						rs.getString(lyrics),
						rs.getString(pageURL),
						rs.getInt(isVisibleInPublicPlaylists) == 1));
				}
			}
		}

		return tracks;
	}

	public static boolean saveTracks(DbTransaction db, List<CollectionTrack> tracks) {
		if (tracks == null || tracks.isEmpty()) {
			return true;
		}
		// INSERT OR REPLACE rewrites the whole row for an existing id, so every column comes from
		// the CollectionTrack; stats in talrevia_stats are not touched.
		final String trackSave =
			"INSERT OR REPLACE INTO tracks "
			+ "(id, title, artist, page_url, band_id, art_id, "
			+ "about, credits, release_date, duration, audio_url, hq_audio_url, "
			+ "album_id, track_number, lyrics, is_visible_in_public_playlists)"
			+ " VALUES "
			+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] saveTrackArgs = new Object[16];
		for (CollectionTrack track : tracks) {
			saveTrackArgs[0] = track.getID();
			saveTrackArgs[1] = track.getTitle();
			saveTrackArgs[2] = track.getArtist();
			saveTrackArgs[3] = track.getPageURL();
			saveTrackArgs[4] = track.getBandID();
			saveTrackArgs[5] = track.getArtID();
			saveTrackArgs[6] = track.getAbout();
			saveTrackArgs[7] = track.getCredits();
			saveTrackArgs[8] = track.getReleaseDate();
			// A duration of zero or less is sent as NULL, and under OR REPLACE SQLite stores the
			// column default 0.0 instead for this NOT NULL column.
			saveTrackArgs[9] = (track.getDuration() > 0 ? track.getDuration() : null);
			saveTrackArgs[10] = track.getAudioURL();
			saveTrackArgs[11] = track.getHqAudioURL();
			saveTrackArgs[12] = track.getAlbumId();
			// A track number of zero or less is stored as NULL, which loadTracks reads back as
			// null through getNullableInt.
			saveTrackArgs[13] = (track.getTrackNumber() > 0 ? track.getTrackNumber() : null);
			saveTrackArgs[14] = track.getLyrics();
			saveTrackArgs[15] = track.isVisibleInPublicPlaylists() ? 1 : 0;
			boolean success = db.execute(trackSave, saveTrackArgs);
			// The first failed write stops the loop and returns false.
			if (!success) {
				return false;
			}
		}
		return true;
	}
}
