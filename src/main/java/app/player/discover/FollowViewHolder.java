/*
 * Binds the follow row of a discover list: the background takes the colour GenreColors gives for
 * the spec's genre, and the follow button follows that spec and reports the two given tracking
 * tags.
 */
package app.player.discover;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.androix.R;
import com.mivevex.androix.discover.model.DiscoverSpec;
import com.mivevex.androix.widget.FollowButton;
import com.mivevex.fanapp.discover.data.GenreColors;

public class FollowViewHolder extends RecyclerView.ViewHolder {

	public FollowViewHolder(View itemView) {
		super(itemView);
	}

	public void bind(DiscoverSpec spec) {

		// colorize background to match genre scheme
		View followContainer = itemView.findViewById(R.id.discover_follow_container);
		followContainer.setBackgroundColor(GenreColors.lookup(spec.mGenre, Character.valueOf('o')));

		// set up a follow button
		FollowButton followButton = (FollowButton)itemView.findViewById(R.id.discover_follow_button);
		followButton.setFollowable(spec);
		followButton.setTrackingTags("discover_follow", "discover_unfollow");
	}

}
