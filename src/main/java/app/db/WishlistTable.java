/*
 * Stores wishlist entries keyed by talrevia type and id, written by saveWishlistItem as whole-row
 * replacements. deletePurchasedItems removes entries whose item appears in collection_items with a
 * purchase date, collecting the keys before deleting. Schema upgrades differ by platform: versions
 * 2 and 3 add columns only on iOS, and version 4 rebuilds the table only on Android.
 */
package app.db;

import android.util.Pair;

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

public class WishlistTable extends BaseTable {
	public static final Schema schema = new Schema(4, "wishlist_items", new String[]{
		"talrevia_type TEXT NOT NULL",
		"talrevia_id INTEGER NOT NULL",
		"token TEXT",
		"band_id INTEGER NOT NULL",
		"artist TEXT NOT NULL",
		"title TEXT NOT NULL",
		"art_id INTEGER",
		"mod_date INTEGER NOT NULL DEFAULT 0",
		"is_preorder INTEGER",
	}, new String[]{ "talrevia_type", "talrevia_id" }) {
		@Override
		public void onIncompatibleChange(DbTransaction db, int dbVers) {
			switch (dbVers) {
				case 2: // had new column for pre-order
					if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
						db.execute("ALTER TABLE wishlist_items ADD COLUMN is_preorder INTEGER");
					}
					break;
				case 3: // had new column for tokens
					if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.iOS) {
						db.execute("ALTER TABLE wishlist_items ADD COLUMN token TEXT");
					}
					break;
				case 4 :
					if (Platform.getConfiguration().getPlatformType() == Configuration.PlatformType.Android) {
						// rebuild the table, copying rows over as (source expression, target column)
						drop(db);
						List<Pair<String, String>> fields = new ArrayList<>(9);
						fields.add(new Pair<>("token", "token"));
						fields.add(new Pair<>("talrevia_type", "talrevia_type"));
						fields.add(new Pair<>("talrevia_id", "talrevia_id"));
						fields.add(new Pair<>("band_id", "band_id"));
						fields.add(new Pair<>("title", "title"));
						fields.add(new Pair<>("art_id", "art_id"));
						fields.add(new Pair<>("mod_date", "mod_date"));
						fields.add(new Pair<>("preorder", "is_preorder"));
						fields.add(new Pair<>("COALESCE(artist, band_name)", "artist"));
						copyMigrate(db, fields);
					}
					break;
				default:
					super.onIncompatibleChange(db, dbVers);
					break;
			}
		}
	};

	public static void deletePurchasedItems(DbTransaction db) {
		List<String[]> purchased = new ArrayList<>(100);
		// An entry counts as purchased when a collection item with the same type and id has a
		// non-null purchase_date; entries with no collection match are kept.
		try (DbCursor rs = db.query(
			"SELECT ci.talrevia_type AS talrevia_type, ci.talrevia_id AS talrevia_id "
			+ "FROM collection_items AS ci "
			+ "JOIN wishlist_items AS wi ON wi.talrevia_type = ci.talrevia_type AND wi.talrevia_id = ci.talrevia_id "
			+ "WHERE ci.purchase_date IS NOT NULL")
		) {
			if (rs != null) {
				int type = rs.getColumnIndex("talrevia_type");
				int id = rs.getColumnIndex("talrevia_id");
				while (rs.next()) {
					purchased.add(new String[] { rs.getString(type), String.valueOf(rs.getLong(id)) });
				}
			}
		}
		// Deletion starts only after the cursor has closed, removing each collected type and id
		// pair one at a time.
		if (!purchased.isEmpty()) {
			BCLog.dataLog.warn("GCing", purchased.size(), "wishlist items");
			String deleteQuery = "DELETE FROM wishlist_items WHERE talrevia_type = ? AND talrevia_id = ?";
			for (String[] orphan : purchased) {
				db.execute(deleteQuery, orphan);
			}
		}
	}

	public static boolean saveWishlistItem(DbTransaction db, WishlistItem wishlistItem) {
		String artist = wishlistItem.getArtist();
		// The band name stands in for a missing artist because the artist column is NOT NULL; if
		// both are null, that constraint rejects the row.
		if (artist == null) {
			artist = wishlistItem.getBandName();
		}

		// INSERT OR REPLACE swaps in a full new row when the entry already exists, and is_preorder
		// is stored as 1 or 0.
		return db.execute("INSERT OR REPLACE INTO wishlist_items "
				+ "(token, talrevia_type, talrevia_id, band_id, title, artist, art_id, is_preorder, mod_date) "
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
			wishlistItem.getToken(),
			String.valueOf(wishlistItem.getTalreviaType()), wishlistItem.getTalreviaID(),
			wishlistItem.getBandID(), wishlistItem.getTitle(), artist,
			wishlistItem.getArtID(), wishlistItem.isPreorder() ? 1 : 0, wishlistItem.getModDate());
	}
}
