/*
 * Keeps playlists in the SQLite table playlists, where the local row id and a separate unique
 * playlist_id identify the same playlist. savePlaylist writes a Playlist keyed by its local id,
 * while upsertPlaylist writes a PlaylistData keyed by playlist_id and first looks up an existing
 * local id so that the row keeps it. Two lookups translate one id into the other. The schema
 * object creates the table with an index on playlist_id and upgrades older versions.
 */
package app.db;

import android.util.Pair;

import com.mivevex.fanapp.model.Schema;
import com.mivevex.fanapp.playlist.data.Playlist;
import com.mivevex.fanapp.playlist.data.PlaylistData;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

import database.BaseTable;
import database.SqlDatabase.DbTransaction;
import database.SqlDatabase.DbCursor;

public class PlaylistsTable extends BaseTable
{
    /**
     * Version 4 of the table. New rows are private unless is_private is given.
     */
    public static final Schema schema = new Schema(4, "playlists", //NON-NLS
            new String[]{
                    "id INTEGER PRIMARY KEY AUTOINCREMENT",
                    "playlist_id INTEGER UNIQUE",
                    "title TEXT NOT NULL",
                    "description TEXT",
                    "image_id INTEGER",
                    "new_date INTEGER NOT NULL",
                    "mod_date INTEGER NOT NULL",
                    "is_private INTEGER NOT NULL DEFAULT 1",
                    "url TEXT",
                    },
            null
    ) {

        @Override
        public void create(DbTransaction db)
        {
            super.create(db);
            db.execute("CREATE INDEX IF NOT EXISTS playlist_id ON playlists (playlist_id)"); //NON-NLS
        }

        @Override
        public void onIncompatibleChange(DbTransaction db, int fromVersion)
        {
            switch (fromVersion) {
                // In each pair the first name is the old column and the second the new one, as the
                // renames of user_image_id and create_date show. The columns playlist_id,
                // is_private and url are not copied.
                case 2:
                    List<Pair<String, String>> mappings = new ArrayList<>(6);
                    mappings.add(new Pair<>("id", "id"));
                    mappings.add(new Pair<>("title", "title"));
                    mappings.add(new Pair<>("description", "description"));
                    mappings.add(new Pair<>("user_image_id", "image_id"));
                    mappings.add(new Pair<>("create_date", "new_date"));
                    mappings.add(new Pair<>("mod_date", "mod_date"));
                    copyMigrate(db, mappings);
                    db.execute("CREATE INDEX IF NOT EXISTS playlist_id ON playlists (playlist_id)");
                    break;
                case 3:
                    // The DEFAULT lets SQLite add a NOT NULL column to a table that already has
                    // rows. Those rows become private.
                    db.execute("ALTER TABLE playlists ADD COLUMN is_private INTEGER NOT NULL DEFAULT 1");
                    break;
                case 4:
                    db.execute("ALTER TABLE playlists ADD COLUMN url TEXT");
                    break;
                default:
                    super.onIncompatibleChange(db, fromVersion);
                    break;
            }
        }
    };

    /**
     * Writes a Playlist and returns whether the statement succeeded. A local id of 0 means the row
     * does not exist yet.
     */
    public static boolean savePlaylist(DbTransaction db, Playlist playlist)
    {
        Long localPlaylistId = playlist.getPlaylistID();
        // playlist_id is UNIQUE, and SQLite lets many rows hold null there but only one hold 0.
        // This mapping applies in both branches.
        if (localPlaylistId != null && localPlaylistId == 0) {
            localPlaylistId = null; // a playlist ID of 0 is stored as no ID
        }
        // For a new row the id is left out so that AUTOINCREMENT assigns it. OR REPLACE still
        // replaces any row that already holds the same non-null playlist_id, because that column
        // is UNIQUE.
        if (playlist.getLocalID() == 0) {
            BCLog.dataLog.debug("inserting new playlist w/o id");
            // The boolean is stored as 1 or 0 to fit the INTEGER column.
            return db.execute("INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", localPlaylistId,
                    playlist.getTitle(), playlist.getDescription(), playlist.getUserImageID(), playlist.getCreateDate(), playlist.getModDate(), playlist.isPrivate() ? 1 : 0, playlist.getURL());
        } else {
            BCLog.dataLog.debug("saving playlist with existing id", playlist.getID());
            // Here the id column is given, so the row with that id is overwritten in place instead
            // of receiving a new id.
            return db.execute("INSERT OR REPLACE INTO playlists (id, playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", playlist.getID(),
                    localPlaylistId, playlist.getTitle(), playlist.getDescription(), playlist.getUserImageID(), playlist.getCreateDate(), playlist.getModDate(),
                    playlist.isPrivate() ? 1 : 0, playlist.getURL());
        }
    }

    /**
     * Inserts or updates a playlist matched by its playlist_id. Unlike savePlaylist, this method
     * does not map an id of 0 to null.
     */
    public static boolean upsertPlaylist(DbTransaction db, PlaylistData playlist)
    {
        final long playlistId = playlist.getID();
        final Long existingLocalId = getLocalIdForPlaylistId(db, playlistId);

        if (existingLocalId != null) {
            BCLog.dataLog.debug("insertOrUpdate found existing localID", existingLocalId, "for playlist id", playlistId);
            // Passing the id that was found keeps the row's local id. Without it, REPLACE would
            // delete the old row over the UNIQUE playlist_id and insert a new one with a fresh id.
            return db.execute(
                    "INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, id, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    playlistId, playlist.getTitle(), playlist.getDescription(), playlist.getUserImageID(), playlist.getCreateDate(), playlist.getModDate(), existingLocalId,
                    playlist.getIsPrivate() ? 1 : 0, playlist.getURL());
        } else {
            BCLog.dataLog.debug("insertOrUpdate creating new row for", playlistId);
            return db.execute(
                    "INSERT OR REPLACE INTO playlists (playlist_id, title, description, image_id, new_date, mod_date, is_private, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    playlistId, playlist.getTitle(), playlist.getDescription(), playlist.getUserImageID(), playlist.getCreateDate(), playlist.getModDate(), playlist.getIsPrivate() ? 1 : 0,
                    playlist.getURL());
        }
    }

    public static Long getLocalIdForPlaylistId(DbTransaction db, long playlistId)
    {
        // Returns the local row id, or null when no row holds that playlist_id. id is the primary
        // key, so a plain getLong is enough.
        try (DbCursor c = db.query("SELECT id FROM playlists WHERE playlist_id = ?", playlistId)) {
            if (c != null) {
                if (c.next()) {
                    return c.getLong(0);
                }
            }

            return null;
        }
    }

    public static Long getPlaylistIdForLocalId(DbTransaction db, long localId)
    {
        // A null result means either that no row has this local id or that the row stores no
        // playlist_id, for example one saved with id 0. Callers cannot tell these cases apart.
        try (DbCursor c = db.query("SELECT playlist_id FROM playlists WHERE id = ?", localId)) {
            if (c != null) {
                if (c.next()) {
                    return c.getNullableLong(0);
                }
            }

            return null;
        }
    }
}
