/*
 * Lists playlists by key, looking up each PlaylistEntry from ModelController only when its row is
 * bound. getItemViewType decides whether the leading row is the create row or the empty/login row,
 * from login state, the number of keys and showCreateRow. The create row holder blocks clicks
 * while offline and shows an alert instead. The playlist row holder fills text, art, a download
 * badge and item tags from the entry. The empty row holder picks its texts from login state once,
 * when it is constructed, and each bind refreshes only the login button.
 */
package app.collection;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.collection.view.DownloadStateBadge;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.shared.platform.Platform;

import addtoplaylist.PlaylistBottomSheet;
import app.auth.LoginController;
import app.dialog.TalreviaAlerts;
import login.LoginClickListener;
import services.AppServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

/**
 * List of playlists with one extra leading row, so a title at index i is shown at position i + 1.
 * With no playlist keys there is exactly one row, which is either the create row or the empty row.
 */
public class PlaylistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * These values are returned by getItemViewType and passed back to onCreateViewHolder to choose
	 * the layout and holder.
	 */
	public final int TYPE_NEW_PLAYLIST = 0;
	public final int TYPE_PLAYLIST = 1;
	public final int TYPE_EMPTY = 2;
	/**
	 * The adapter owns this list, and only setPlaylists replaces its contents.
	 */
	public final List<String> playlistKeys;
	public final View.OnClickListener itemClickListener;
	public final View.OnLongClickListener itemLongClickListener;
	public final View.OnClickListener newPlaylistClickListener;
	/**
	 * Only getItemViewType reads this, and only when there are no keys.
	 */
	public boolean showCreateRow = true;
	/**
	 * The empty row uses this to show the new-playlist bottom sheet.
	 */
	public final FragmentManager fragmentManager;

	public PlaylistsAdapter(FragmentManager fragmentManager, boolean showCreateRow, View.OnClickListener itemClickListener, 
			View.OnLongClickListener itemLongClickListener, 
			View.OnClickListener newPlaylistClickListener) {
		super();
		this.fragmentManager = fragmentManager;
		this.playlistKeys = new ArrayList<>();
		this.itemLongClickListener = itemLongClickListener;
		this.itemClickListener = itemClickListener;
		this.newPlaylistClickListener = newPlaylistClickListener;
		this.showCreateRow = showCreateRow;
	}

	@SuppressLint("NotifyDataSetChanged")
	public void setPlaylists(List<String> keys) {
		// The keys are copied into the adapter's own list, so later changes to the caller's list
		// do not reach it until setPlaylists is called again.
		playlistKeys.clear();
		playlistKeys.addAll(keys);
		// A full refresh is used because both the row count and the type of row 0 can change.
		this.notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ModelController modelController = ModelController.getInstance();
		switch (this.getItemViewType(position)) {
			case TYPE_PLAYLIST -> {
				PlaylistViewHolder playlistViewHolder = (PlaylistViewHolder)holder;
				// The leading row shifts keys by one, so position 3 shows key index 2. Position 0
				// never reaches this branch because getItemViewType never returns TYPE_PLAYLIST
				// there.
				PlaylistEntry entry = modelController.getPlaylistEntry(playlistKeys.get(position - 1));
				playlistViewHolder.bind(entry);
			} case TYPE_NEW_PLAYLIST -> {
				NewPlaylistViewHolder newPlaylistViewHolder = (NewPlaylistViewHolder)holder;
				newPlaylistViewHolder.bindClick();
			} case TYPE_EMPTY -> {
				EmptyPlaylistsViewHolder noPlaylistsViewHolder = (EmptyPlaylistsViewHolder)holder;
				noPlaylistsViewHolder.updateVisibility();
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Any view type other than 0 or 1 falls through to the empty row layout.
		if (viewType == TYPE_NEW_PLAYLIST) {
			View view = inflater.inflate(R.layout.new_playlist_item_view, parent, false);
			return new NewPlaylistViewHolder(view, newPlaylistClickListener);
		} else if (viewType == TYPE_PLAYLIST) {
			View view = inflater.inflate(R.layout.playlist_item_view, parent, false);
			return new PlaylistViewHolder(view, itemClickListener, itemLongClickListener);
		}
		View view = inflater.inflate(R.layout.no_playlists_item_view, parent, false);
		return new EmptyPlaylistsViewHolder(view, fragmentManager);
	}

	@Override
	public int getItemCount() {
		// There is always at least one row; for example, 3 keys give 4 rows and 0 keys give 1.
		if (playlistKeys.size() == 0) {
			return 1;
		}
		return playlistKeys.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// With keys present, position 0 is the create row when logged in. With no keys, the single
		// row is the create row when showCreateRow is false.
		if ((position == 0 && LoginController.isLoggedIn() && playlistKeys.size() > 0) || (!showCreateRow && playlistKeys.size() == 0)) {
			return TYPE_NEW_PLAYLIST;
		}
		// Otherwise, no keys or position 0 gives the empty row. For example, with 2 keys and
		// logged out, rows are empty, playlist, playlist.
		return (playlistKeys.size() == 0 || position == 0) ? TYPE_EMPTY : TYPE_PLAYLIST;
	}

	public static final class NewPlaylistViewHolder extends RecyclerView.ViewHolder {
		public final LinearLayout container;
		public final View.OnClickListener clickListener;
		public final Context context;

		public NewPlaylistViewHolder(View itemView, View.OnClickListener clickListener) {
			super(itemView);
			this.context = itemView.getContext();
			container = itemView.findViewById(R.id.container);
			this.clickListener = clickListener;
		}

		/**
		 * Offline clicks never reach the caller's listener and show an alert instead. The alert is
		 * shown only if createTalreviaAlert returned one.
		 */
		private void guardOfflineClick(View view) {
			if (!Platform.getNetwork().isOnline()) {
				Dialog alert =
						TalreviaAlerts.createTalreviaAlert(context,
								TalreviaAlerts.TalreviaFailure.CANT_CREATE_PLAYLIST_OFFLINE);

				if (alert != null) {
					alert.show();
				}
			} else {
				clickListener.onClick(view);
			}
		}

		public void bindClick() {
			// The listener is set on every bind because the holder may be recycled.
			container.setOnClickListener(this::guardOfflineClick);
		}
	}

	public static final class PlaylistViewHolder extends RecyclerView.ViewHolder {
		public final LinearLayout container;
		public final SmartArtView art;
		public final TextView titleView;
		public final TextView createdOnView;
		public final TextView durationView;
		public final Context context;
		public final View.OnClickListener clickListener;
		public final View.OnLongClickListener longClickListener;
		public final DownloadStateBadge downloadBadge;
		public final ImageView visibilityIcon;

		public PlaylistViewHolder(View itemView, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
			super(itemView);
			container = itemView.findViewById(R.id.container);
			art = itemView.findViewById(R.id.art);
			titleView = itemView.findViewById(R.id.playlist_title);
			durationView = itemView.findViewById(R.id.playlist_duration);
			createdOnView = itemView.findViewById(R.id.playlist_created_on);
			downloadBadge = itemView.findViewById(R.id.download);
			visibilityIcon = itemView.findViewById(R.id.visibility);

			context = itemView.getContext();
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
		}

		/**
		 * A null listener is allowed: the click is ignored, and a long click returns false so it
		 * is not consumed.
		 */
		private void dispatchClick(View v) {
			if (this.clickListener != null) this.clickListener.onClick(v);
		}

		private boolean dispatchLongClick(View v) {
			if (this.longClickListener != null)
				return this.longClickListener.onLongClick(v);
			return false;
		}

		/**
		 * The download badge calls this to fade only the art and the title. The other text views
		 * keep full opacity.
		 */
		private void applyAlpha(float alpha) {
			art.setAlpha(alpha);
			titleView.setAlpha(alpha);
		}

		public void bind(PlaylistEntry entry) {
			// Listeners are reattached on each bind so that a recycled holder always forwards to
			// this adapter's listeners.
			container.setOnClickListener(this::dispatchClick);
			container.setOnLongClickListener(this::dispatchLongClick);
			this.art.bindPlaylist(entry);
			titleView.setText(entry.getTitle());
			durationView.setText(AppServices.getViewUtils().formatTrackSummary(context,
					entry.getTrackCount(), entry.getDuration(), true));
			String formattedDate = Utils.formatDate(entry.getCreateDate(), true);
			createdOnView.setText(formattedDate);
			
			downloadBadge.bind(entry, this::applyAlpha);
			// The visibility icon shows only for playlists that are not private.
			visibilityIcon.setVisibility(entry.isPrivate() ? View.GONE : View.VISIBLE);
			// The tag is the type directly followed by the ID. Locale.US keeps the formatting
			// independent of the device locale.
			itemView.setTag(R.id.item_tag_talrevia_id,
							String.format(Locale.US, "%s%s", entry.getTalreviaType(),
									entry.getTalreviaID()));
			itemView.setTag(R.id.item_tag_band_id, entry.getBandID());
			itemView.setTag(R.id.item_tag_talrevia_title, entry.getTitle());
			itemView.setTag(R.id.item_tag_talrevia_artist, entry.getArtist());
			itemView.setTag(R.id.item_tag_talrevia_art_ids, entry.getArtIDs());
		}
	}

	public static final class EmptyPlaylistsViewHolder extends RecyclerView.ViewHolder {

		public final TextView loginButton;
		
		public EmptyPlaylistsViewHolder(View itemView, FragmentManager fragmentManager) {
			super(itemView);
			// Login state is read once, when the holder is created, so these texts and click
			// targets stay fixed for the holder's life. updateVisibility later updates only the
			// login button.
			boolean loggedIn = LoginController.isLoggedIn();
			View emptyPlaylist = itemView.findViewById(R.id.empty_playlist);
			TextView firstPlaylist = itemView.findViewById(R.id.make_your_first_playlist);
			TextView createPlaylists = itemView.findViewById(R.id.create_playlists);
			if (loggedIn) {
				emptyPlaylist.setVisibility(View.VISIBLE);
				firstPlaylist.setVisibility(View.VISIBLE);
				createPlaylists.setVisibility(View.GONE);
				HashMap<String, Pair<Drawable, Integer>> images = new HashMap<>();
				// The chevron drawable is sized to the text's line height minus 10 and stored
				// under the key "chevron" for Utils.applyTemplate.
				images.put("chevron", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_chevron_black_15_dp), firstPlaylist.getLineHeight() - 10));
				firstPlaylist.setText(Utils.applyTemplate(itemView.getContext().getString(R.string.make_your_first_playlist), images));
				firstPlaylist.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logged-in users open a bottom sheet for a new playlist, while the
						// logged-out branch opens the collection detail.
						PlaylistBottomSheet.forNewPlaylist().show(fragmentManager, null);
					}
				});
			} else {
				emptyPlaylist.setVisibility(View.GONE);
				firstPlaylist.setVisibility(View.GONE);
				createPlaylists.setVisibility(View.VISIBLE);
				HashMap<String, Pair<Drawable, Integer>> images = new HashMap<>();
				images.put("chevron", new Pair<>(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_chevron_black_15_dp), createPlaylists.getLineHeight() - 10));
				createPlaylists.setText(Utils.applyTemplate(itemView.getContext().getString(R.string.create_playlists_with_tracks), images));
				createPlaylists.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FanApp.getInstance().openCollectionDetail();
					}
				});
			}

			loginButton = itemView.findViewById(R.id.login_call_to_action);
			loginButton.setOnClickListener(new LoginClickListener());
			// The login text goes through the same template helper with no images.
			loginButton.setText(Utils.applyTemplate(itemView.getContext().getString(R.string.login_call_to_action), null));
		}

		public void updateVisibility() {
			// Login state is checked again on each bind, so this button follows the current state
			// even though the texts above do not.
			loginButton.setVisibility(LoginController.isLoggedIn() ? View.GONE : View.VISIBLE);
		}
	}
}
