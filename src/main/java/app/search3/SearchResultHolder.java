/*
 * Row holder for one search result. The constructor looks up each sub-view once. bind wires the
 * click callbacks, hides every per-type detail section, then uses the result's type code to call
 * at most one bindX method, which reveals and fills its own section. Each bindX passes display
 * text through highlightMatch, which adds per-character spans only when the result's match part
 * equals the key that field passes. Clicks go back to a SearchResultsAdapter.Listener: the row
 * plays, the more menu asks for options anchored on the art view, and the remove button reports
 * the result as selected.
 */
package app.search3;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.imager.model.Image;
import com.mivevex.androix.widget.RoundedCornerImageView;
import com.mivevex.androix.widget.SmartArtView;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.fanapp.playlist.data.PlaylistEntry;
import com.mivevex.fanapp.search.data.SearchResult;
import com.mivevex.shared.util.BCLog;

import java.util.List;

import util.StringUtils;

import app.search2.SearchResultsAdapter;

public class SearchResultHolder extends RecyclerView.ViewHolder
{
	/**
	 * Shared UI logger, used here only to record unknown result types.
	 */
	public static final BCLog LOG = BCLog.uiLog;
	
	/**
	 * Views found once in the constructor; bind and the bindX methods toggle and fill them again
	 * for each item the holder shows.
	 */
	public final View container;
	public final SmartArtView artView;
	public final RoundedCornerImageView profileImage;
	public final View bandDetails;
	public final TextView bandLabel;
	public final TextView bandName;
	public final TextView bandLocation;
	public final TextView bandFollowing;
	public final View albumDetails;
	public final TextView albumName;
	public final TextView albumBand;
	public final TextView albumOwnership;
	public final View trackDetails;
	public final TextView trackName;
	public final TextView trackBand;
	public final TextView trackOwnership;
	public final TextView trackAlbum;
	public final View fanDetails;
	public final TextView fanName;
	public final TextView fanLocation;
	public final TextView fanFollowing;
	public final View playlistDetails;
	public final TextView playlistTitle;
	public final TextView playlistOwnership;
	public final ImageView moreMenu;
	public final ImageView removeRecent;
	/**
	 * Hidden on every bind; nothing in this holder makes it visible.
	 */
	public final TextView score;

	public SearchResultHolder(View view)
	{
		super(view);
		container = view.findViewById(R.id.container);
		artView = view.findViewById(R.id.art_view);
		profileImage = view.findViewById(R.id.profile_image);
		bandDetails = view.findViewById(R.id.search_result_band_details);
		bandLabel = view.findViewById(R.id.search_result_band_label);
		bandName = view.findViewById(R.id.search_result_name_band);
		bandLocation = view.findViewById(R.id.search_result_location_band);
		bandFollowing = view.findViewById(R.id.search_result_following_band);
		albumDetails = view.findViewById(R.id.search_result_album_details);
		albumName = view.findViewById(R.id.search_result_name_album);
		albumBand = view.findViewById(R.id.search_result_band_album);
		albumOwnership = view.findViewById(R.id.search_result_ownership_album);
		trackDetails = view.findViewById(R.id.search_result_track_details);
		trackName = view.findViewById(R.id.search_result_name_track);
		trackBand = view.findViewById(R.id.search_result_band_track);
		trackOwnership = view.findViewById(R.id.search_result_ownership_track);
		trackAlbum = view.findViewById(R.id.search_result_album_track);
		fanDetails = view.findViewById(R.id.search_result_fan_details);
		fanName = view.findViewById(R.id.search_result_name_fan);
		fanLocation = view.findViewById(R.id.search_result_location_fan);
		fanFollowing = view.findViewById(R.id.search_result_following_fan);
		playlistDetails = view.findViewById(R.id.search_result_playlist_details);
		playlistTitle = view.findViewById(R.id.search_result_playlist_title);
		playlistOwnership = view.findViewById(R.id.search_result_playlist_ownership);
		moreMenu = view.findViewById(R.id.more_menu);
		removeRecent = view.findViewById(R.id.remove_recent);
		score = view.findViewById(R.id.score);
	}


	/**
	 * Reads the adapter position when the click happens, not when binding, so it reflects moves
	 * made since binding; RecyclerView gives NO_POSITION (-1) if the holder is no longer bound.
	 */
	private void handlePlay(SearchResultsAdapter.Listener listener, SearchResult data, boolean isRecent, int resultsCount, View v)
	{
		listener.onResultPlay(data, isRecent, getBindingAdapterPosition(), resultsCount);
	}

	/**
	 * Passes artView rather than the clicked menu view, so the listener gets the artwork as its
	 * anchor.
	 */
	private void handleMore(SearchResultsAdapter.Listener listener, SearchResult data, View v)
	{
		listener.onResultMore(data, artView);
	}

	/**
	 * Wired to the remove-recent button; it only reports the result as selected and leaves any
	 * removal to the listener.
	 */
	public static void handleSelect(SearchResultsAdapter.Listener listener, SearchResult data, View v)
	{
		listener.onResultSelected(data);
	}

	/**
	 * isRecent marks a row from recent history: it shows the remove button and keeps the more menu
	 * invisible. resultsCount is passed unchanged to onResultPlay.
	 */
	public void bind(SearchResult data, boolean isRecent, SearchResultsAdapter.Listener listener, int resultsCount)
	{
		// Listeners are replaced on each bind so that the lambdas capture this item's data and
		// flags, not those of the item a recycled holder showed before.
		container.setOnClickListener(v -> SearchResultHolder.this.handlePlay(listener, data, isRecent, resultsCount, v));
		moreMenu.setOnClickListener(v -> SearchResultHolder.this.handleMore(listener, data, v));
		removeRecent.setOnClickListener(v -> SearchResultHolder.handleSelect(listener, data, v));

		// Hide every detail section first; the bindX call below reveals only its own, so a
		// recycled row never keeps the previous item's section.
		albumDetails.setVisibility(View.GONE);
		trackDetails.setVisibility(View.GONE);
		fanDetails.setVisibility(View.GONE);
		bandDetails.setVisibility(View.GONE);
		playlistDetails.setVisibility(View.GONE);

		// Reset the image settings on every bind, since a recycled holder may still carry another
		// row's settings.
		profileImage.setAspectRatio(1.0f);
		profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		profileImage.setCropType(RoundedCornerImageView.CROP_DEFAULT);

		score.setVisibility(View.GONE);

		if (isRecent)
		{
			moreMenu.setVisibility(View.INVISIBLE);
			removeRecent.setVisibility(View.VISIBLE);
		}
		else
		{
			// For non-recent rows the more menu is left to the bindX method, which sets it by type
			// and ownership.
			removeRecent.setVisibility(View.GONE);
		}

		String type = data.getType();
		// A null type would make this String switch throw NullPointerException.
		switch (type)
		{
			case "t":
			{
				bindTrack(data);
				break;
			}
			case "a":
			{
				bindAlbum(data);
				break;
			}
			case "f":
			{
				bindFan(data);
				break;
			}
			case "b":
			{
				bindBand(data);
				break;
			}
      case "q":{
        bindPlaylist(data);
        break;
      }
			// Unknown types return after logging, with every detail section still hidden; skipping
			// the recent-row step below is harmless because the more menu was already made
			// invisible above.
			default:
			{
				LOG.debug("SearchResultHolder - unknown SearchResult type: " + type);
				return;
			}
		}
		// bindAlbum, bindTrack and bindPlaylist set the more menu to VISIBLE for owned results, so
		// recent rows must hide it again here. For example, a recent owned album is made VISIBLE
		// by bindAlbum and then INVISIBLE again by this step.
		if (isRecent)
		{
			moreMenu.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Highlights the matched characters of a text, if the search matched the field the text belongs to.
	 * @param matchString - the text to display
	 * @param matches - per-character match values; characters with a value above zero are highlighted
	 * @param fieldName - the part of the result that the search matched
	 * @param displayName - the key of the field the text belongs to
	 */
	public final CharSequence highlightMatch(String matchString, List<Integer> matches, String fieldName, String displayName)
	{
    // Only the field the search matched is highlighted. For example, a band result whose match
    // part is "n" gets spans on its name, while any other field is returned as plain text.
    // displayName must be non-null.
    if(!displayName.equals(fieldName))
    {
      return matchString;
    }
    
    // matches needs an entry for each character, or get(i) throws IndexOutOfBoundsException. For
    // example, "abc" with matches [0, 2, 0] gives 'b' the first span and 'a' and 'c' the second.
    // Every character gets exactly one one-character span.
    SpannableString result = new SpannableString(matchString);
		for (int i = 0; i < matchString.length(); i++)
		{
			if (matches.get(i) > 0)
			{
				result.setSpan(new BackgroundColorSpan(0x26619AA9), i, i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			else
			{
				result.setSpan(new BackgroundColorSpan(0xFFFFFF), i, i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return result;
	}

	/**
	 * Fills the album section: the name is highlighted under key "t" and the band name under "b".
	 * In-collection is checked before wishlist, so an album that is both owned and wishlisted
	 * shows only in-collection.
	 */
	public final void bindAlbum(SearchResult data)
	{
		albumDetails.setVisibility(View.VISIBLE);
		moreMenu.setVisibility(data.isOwned() ? View.VISIBLE : View.INVISIBLE);
		profileImage.setVisibility(View.GONE);
		artView.bindCollectionArt(data.getArtID());

		albumName.setText(highlightMatch(data.getName(), data.getMatchDetails(), data.getMatchPart(), "t"));
		albumBand.setText(highlightMatch(data.getBandName(), data.getMatchDetails(), data.getMatchPart(), "b"));
		Context c = itemView.getContext();
		if (data.isOwned())
		{
			albumOwnership.setVisibility(View.VISIBLE);
			albumOwnership.setText(c.getResources().getString(R.string.in_collection));
			albumOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);

		}
		else if (data.isWishlisted())
		{
			albumOwnership.setVisibility(View.VISIBLE);
			albumOwnership.setText(c.getResources().getString(R.string.in_wishlist));
			albumOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_wishlist, 0, 0, 0);
		}
		else
		{
			albumOwnership.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the band's profile image instead of artwork. The label line picks the label or artist
	 * string from isLabel, and only the name is highlighted, under key "n".
	 */
	public final void bindBand(SearchResult data)
	{
		bandDetails.setVisibility(View.VISIBLE);
		moreMenu.setVisibility(View.INVISIBLE);
		artView.setVisibility(View.GONE);

		Context c = itemView.getContext();
		// A null image ID is passed to the loader as 0.
		long imageId = data.getImageID() == null ? 0 : data.getImageID();
		Image.loadBandImageIntoSearchResult(profileImage, imageId);

		bandLabel.setText(c.getString(data.isLabel() ? R.string.search_result_type_label : R.string.search_result_type_artist));
		bandName.setText(highlightMatch(data.getName(), data.getMatchDetails(), data.getMatchPart(), "n"));
		// Location and the following indicator are hidden when the location is null or isFollowing
		// is false.
		if (data.getLocation() == null)
		{
			bandLocation.setVisibility(View.GONE);
		}
		else
		{
			bandLocation.setText(data.getLocation());
			bandLocation.setVisibility(View.VISIBLE);
		}

		if (data.isFollowing())
		{
			bandFollowing.setVisibility(View.VISIBLE);
		}
		else
		{
			bandFollowing.setVisibility(View.GONE);
		}
	}

	/**
	 * Like bindBand, but loads a fan image, with a null ID passed as 0, and highlights the
	 * username under key "u".
	 */
	public final void bindFan(SearchResult data)
	{
		moreMenu.setVisibility(View.INVISIBLE);
		artView.setVisibility(View.GONE);
		long imageId = data.getImageID() == null ? 0 : data.getImageID();
		Image.loadFanImageInto(profileImage, imageId);
		fanDetails.setVisibility(View.VISIBLE);
		fanName.setText(highlightMatch(data.getUsername(), data.getMatchDetails(), data.getMatchPart(), "u"));
		if (data.getLocation() != null)
		{
			fanLocation.setText(data.getLocation());
			fanLocation.setVisibility(View.VISIBLE);
		}
		else
		{
			fanLocation.setVisibility(View.GONE);
		}

		if (data.isFollowing())
		{
			fanFollowing.setVisibility(View.VISIBLE);
		}
		else
		{
			fanFollowing.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the playlist section, with the title highlighted under key "t". Only in-collection
	 * status is shown; wishlist status is not checked for playlists.
	 */
	public final void bindPlaylist(SearchResult data)
	{
		playlistDetails.setVisibility(View.VISIBLE);
		moreMenu.setVisibility(data.isOwned() ? View.VISIBLE : View.INVISIBLE);
		profileImage.setVisibility(View.GONE);

		// Playlist art comes from the model's entry for the talrevia key, not from an art ID.
		PlaylistEntry entry = ModelController.getInstance().getPlaylistEntry(data.getTralbumkey());
		artView.bindPlaylist(entry);
		playlistTitle.setText(highlightMatch(data.getName(), data.getMatchDetails(), data.getMatchPart(), "t"));
		Context c = itemView.getContext();
		if (data.isOwned())
		{
			playlistOwnership.setVisibility(View.VISIBLE);
			playlistOwnership.setText(c.getResources().getString(R.string.in_collection));
			playlistOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);
		}
		else
		{
			playlistOwnership.setVisibility(View.GONE);
		}
	}
	/**
	 * Fills the track section: the name is highlighted under key "t" and the band name under key
	 * "a", where bindAlbum uses "b" for its band name. The band line is then inserted into the
	 * "by" template.
	 */
	public final void bindTrack(SearchResult data)
	{
		trackDetails.setVisibility(View.VISIBLE);
		moreMenu.setVisibility(data.isOwned() ? View.VISIBLE : View.INVISIBLE);
		profileImage.setVisibility(View.GONE);
		artView.bindCollectionArt(data.getArtID());

		trackName.setText(highlightMatch(data.getName(), data.getMatchDetails(), data.getMatchPart(), "t"));
		Context c = itemView.getContext();

		// The album line is hidden when StringUtils.isEmpty reports the album name empty;
		// otherwise it is filled from the "from" template.
		if (StringUtils.isEmpty(data.getAlbumName()))
		{
			trackAlbum.setVisibility(View.GONE);
		}
		else
		{
			trackAlbum.setText(c.getResources().getString(R.string.util_talrevia_from_tpl, data.getAlbumName()));
			trackAlbum.setVisibility(View.VISIBLE);
		}
		trackBand.setText(c.getResources().getString(R.string.util_talrevia_by_tpl, highlightMatch(data.getBandName(), data.getMatchDetails(), data.getMatchPart(),
		                                                                                          "a" /* artist */)));
		// Same precedence as in bindAlbum: in-collection wins over wishlist, and the ownership
		// line is hidden when neither applies.
		if (data.isOwned())
		{
			trackOwnership.setVisibility(View.VISIBLE);
			trackOwnership.setText(c.getResources().getString(R.string.in_collection));
			trackOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_collection, 0, 0, 0);

		}
		else if (data.isWishlisted())
		{
			trackOwnership.setVisibility(View.VISIBLE);
			trackOwnership.setText(c.getResources().getString(R.string.in_wishlist));
			trackOwnership.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_in_wishlist, 0, 0, 0);
		}
		else
		{
			trackOwnership.setVisibility(View.GONE);
		}
	}
}
