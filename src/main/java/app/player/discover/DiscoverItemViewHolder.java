/*
 * Binds a discover grid cell that shows artwork, title and artist, plus the genre in the
 * all-genres view, and opens the item when clicked. bind() stores the item, spec and ids as view
 * tags. The click listener set in the constructor reads them back and launches either the talrevia
 * page for an owned item or a preview for any other. onEvent() triggers the same click. The
 * constructor also sizes the image as a square, two per row.
 */
package app.player.discover;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverItem;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.imager.model.Artwork;
import com.mivevex.fanapp.discover.data.DiscoverArgs;
import com.mivevex.fanapp.player.data.TrackMetadata;

import app.events.EventBus;
import app.events.ItemHolder;
import services.AppServices;

public class DiscoverItemViewHolder extends RecyclerView.ViewHolder implements ItemHolder {

	public DiscoverItemViewHolder(View itemView) {
		super(itemView);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A cell that has not been bound carries no Long track id and ignores clicks; the
				// item and spec tags read next come from the same bind() call.
				if (!(view.getTag(R.id.item_tag_track_id) instanceof Long)) return;
				DiscoverItem item = (DiscoverItem)view.getTag(R.id.item_tag);
				DiscoverSpec spec = (DiscoverSpec)view.getTag(R.id.discover_spec);
				DiscoverArgs args = new DiscoverArgs(spec.mGenre, spec.mTag, spec.mGeonameId, spec.mFormat);
				// Owned items open the full talrevia page. Anything else opens a preview with title
				// and artist taken from the item.
				boolean isOwned = AppServices.getPurchases().isInCollection(item.itemType, item.itemID);
				if (isOwned) {
					FanApp.getInstance().newTalreviaBuilder(item.itemType, item.itemID)
							.setDiscoverSpec(spec)
							.setOrigin(new TrackMetadata.Discover(args))
							.launch();
				} else {
					FanApp.getInstance().newPreviewBuilder(item.itemType, item.itemID, item.bandID)
							.setTitle(item.title)
							.setArtist(item.artist)
							.setDiscoverSpec(spec)
							.setOrigin(new TrackMetadata.Discover(args))
							.launch();
				}
			}
		});
		int nominalSize = ViewGroup.LayoutParams.MATCH_PARENT;
		// two square images per row, with three 10-unit gaps taken from the screen width
		Context context = itemView.getContext();
		// Without an Activity there are no display metrics to read, so the image keeps
		// MATCH_PARENT for both width and height.
		if (context instanceof Activity) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = ((Activity)context).getWindowManager();
			wm.getDefaultDisplay().getMetrics(metrics);
			// The dp value is truncated to int before the multiply. Example: a screen 1080 px wide
			// at 3 px per dp gives 30 * 3 = 90 px of padding and a side of (1080 - 90) / 2 = 495
			// px.
			int rpad = (int) AppServices.getViewUtils().dpToPx(10f) * 3;
			nominalSize = (int)(1f * (metrics.widthPixels - rpad) / 2f);
		}
		// make the image square at the computed size
		ImageView itemImage = (ImageView)itemView.findViewById(R.id.item_image);
		ViewGroup.LayoutParams iparams = itemImage.getLayoutParams();
		if (iparams != null) {
			iparams.width = nominalSize;
			iparams.height = nominalSize;
			itemImage.setLayoutParams(iparams);
		}
	}

	@Override
	public void onEvent(EventBus evb) {
		itemView.performClick();
	}

	public void bind(DiscoverSpec spec, DiscoverItem item) {
		// load the image
		ImageView itemImage = (ImageView)itemView.findViewById(R.id.item_image);
		Artwork.loadIntoDiscover(itemImage, item.artID);

		AppServices.getViewUtils().setText2(itemView, R.id.item_title, item.title);
		AppServices.getViewUtils().setText2(itemView, R.id.item_artist, item.artist);

		String genre = spec == null ? null : spec.mGenre;
		// Only the literal genre "all" shows the genre line; a null spec or any other genre hides
		// it.
		if (genre != null && genre.equals("all")) {
			AppServices.getViewUtils().setVisibility(itemView, R.id.item_genre, View.VISIBLE);
			AppServices.getViewUtils().setText2(itemView, R.id.item_genre, item.genreText);
		} else {
			AppServices.getViewUtils().setVisibility(itemView, R.id.item_genre, View.GONE);
		}

		// tag desired data on the view so the click handler knows our intent
		itemView.setTag(R.id.item_tag_track_id, item.featuredTrackID);
		itemView.setTag(R.id.item_tag_talrevia_id, item.tag());
		itemView.setTag(R.id.item_tag, item);
		itemView.setTag(R.id.discover_spec, spec);
	}

}
