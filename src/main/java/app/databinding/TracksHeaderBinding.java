/*
 * Resolves the tracks_header views from one root at construction: art image, now-playing
 * indicator, art and text containers, track, album and artist texts, a WishlistButton2 and a more
 * button. inflate builds the tree and attaches it only when asked, bind wraps an existing one, and
 * both end in the constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.androix.widget.WishlistButton2;

import com.mivevex.androix.R;

/**
 * View binding of R.layout.tracks_header: its root and the views its screen uses.
 */
public final class TracksHeaderBinding {
  public final View rootView;
  public final ImageView artImage;
  public final View nowPlayingIndicator;
  public final View artContainer;
  public final View textContainer;
  public final TextView trackTitle;
  public final TextView albumTitle;
  public final TextView artistName;
  public final WishlistButton2 wishlistButton;
  public final View moreButton;

  public TracksHeaderBinding(View rootView) {
    this.rootView = rootView;
    artImage = rootView.findViewById(R.id.art_image);
    nowPlayingIndicator = rootView.findViewById(R.id.now_playing_indicator);
    artContainer = rootView.findViewById(R.id.art_container);
    textContainer = rootView.findViewById(R.id.text_container);
    trackTitle = rootView.findViewById(R.id.track_title);
    albumTitle = rootView.findViewById(R.id.album_title);
    artistName = rootView.findViewById(R.id.artist_name);
    // The field's type makes this lookup require a WishlistButton2 under wishlist_button; a view
    // of another class there fails the cast.
    wishlistButton = rootView.findViewById(R.id.wishlist_button);
    moreButton = rootView.findViewById(R.id.more_button);
  }

  public View getRoot() {
    return rootView;
  }

  public static TracksHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but attach set to false gives the root layout params for that parent;
    // the add is then done explicitly on the flag.
    View root = inflater.inflate(R.layout.tracks_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TracksHeaderBinding bind(View rootView) {
    return new TracksHeaderBinding(rootView);
  }
}
