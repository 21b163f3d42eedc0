/*
 * Fills a context line that explains why a new release is in the feed, choosing the text by the
 * story's follow type. bind records the story for getStory and returns early for anything that is
 * not a NewReleaseStory. Otherwise it formats an HTML string resource with label, album, artist or
 * band names, and hides the line when a case lacks its data. The context view is looked up on
 * every bind rather than cached.
 */
package app.feed.holder2;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.mivevex.androix.R;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.story.NewReleaseStory;
import com.mivevex.fanapp.home.data.story.Story;

public class NewReleaseHolder extends StoryViewHolder {

  public Story story;

  public NewReleaseHolder(View itemView) {
    super(itemView);
  }

  @Override
  public Story getStory() {
    return story;
  }

  @Override
  public void bind(int position, int count, int newStoryCount, Story story, boolean hasPlayer, View.OnClickListener discoverTagTapListener) {
    this.story = story;
    // Other story types are still stored and returned by getStory, but the context view is left as
    // the last bind made it.
    if (!(story instanceof NewReleaseStory)) {
      return;
    }

    Resources res = itemView.getResources();

    NewReleaseStory releaseStory = (NewReleaseStory) story;
    TextView contextView = itemView.findViewById(R.id.context);
    String contextFollowType = releaseStory.getFollowType();
    // Visibility is reset to VISIBLE first because a recycled holder may have hidden it; each case
    // below hides it again when it has nothing to show.
    contextView.setVisibility(View.VISIBLE);
    switch (contextFollowType) {
      case "direct_band_follow":
        // Direct band follows show context only for label-like releases, passing the label the
        // item is also on, then the album title and the artist, in that argument order.
        if (releaseStory.isLabelish()) {
          String label = releaseStory.getItemAlsoOn();
          String album = releaseStory.getItemTitle();
          String artist = releaseStory.getBandName();
          contextView.setText(Utils.fromHtml(res.getString(R.string.new_release_context_direct_band_follow, label, album, artist)));
        } else {
          contextView.setVisibility(View.GONE);
        }
        break;
      case "label_mate_follow":
        DeprecatedFeedBandInfo labelInfo = releaseStory.getLabelInfo();
        DeprecatedFeedBandInfo bandInfo = releaseStory.getBandInfo();
        // The line appears only when label info is present; the label's name fills the first
        // placeholder and the band's name the second.
        if (labelInfo != null) {
          contextView.setText(Utils.fromHtml(res.getString(R.string.new_release_context_label_mate_follow, labelInfo.getName(), bandInfo.getName())));
        } else {
          contextView.setVisibility(View.GONE);
        }
        break;
      // Same shape as the label-mate case, with a different string resource.
      case "band_label_follow":
        labelInfo = releaseStory.getLabelInfo();
        bandInfo = releaseStory.getBandInfo();
        if (labelInfo != null) {
          contextView.setText(Utils.fromHtml(res.getString(R.string.new_release_context_band_label_follow, labelInfo.getName(), bandInfo.getName())));
        } else {
          contextView.setVisibility(View.GONE);
        }
        break;
    }
  }
}
