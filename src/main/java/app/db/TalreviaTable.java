/*
 * Holds the base column definitions that TrackTable places before its own track columns.
 */
package app.db;

import database.BaseTable;

public abstract class TalreviaTable extends BaseTable {
	public static final String baseColumns[] = {
		"id INTEGER PRIMARY KEY",
		"title TEXT NOT NULL",
		"artist TEXT",
		"art_id INTEGER",
		"page_url TEXT",
		"band_id INTEGER NOT NULL",
		"about TEXT",
		"credits TEXT",
		"release_date INTEGER",
	};
}
