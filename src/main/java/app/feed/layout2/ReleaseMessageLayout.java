/*
 * Builds the rows of a band message flagged as a release. The count and each row's view type come
 * from the same list, which is rebuilt on each call.
 */
package app.feed.layout2;

import android.text.TextUtils;

import com.mivevex.androix.R;
import com.mivevex.fanapp.home.data.story.Story;
import com.mivevex.fanapp.messaging.data.DeprecatedMessageStory;

import app.feed.layout.StoryLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A band's message about a release: header, its text, the released item's art and details, and
 * the comments footer.
 */
public class ReleaseMessageLayout implements StoryLayout {
  @Override
  public boolean matches(Story story) {
    return story instanceof DeprecatedMessageStory && ((DeprecatedMessageStory) story).isReleaseStory();
  }

  @Override
  public int getItemCount(Story story) {
    return rows((DeprecatedMessageStory) story).size();
  }

  @Override
  public int getLayoutId(Story story, int position) {
    return rows((DeprecatedMessageStory) story).get(position);
  }

  private List<Integer> rows(DeprecatedMessageStory story) {
    List<Integer> rows = new ArrayList<>(5);
    rows.add(R.id.bulk_message_header);
    // A text row appears only when the message has text, so the list has four or five rows. The
    // art, details and footer rows are always present.
    if (!TextUtils.isEmpty(story.getMessage())) {
      rows.add(R.id.bulk_message_text);
    }
    // The art and details rows follow the text, so they sit in the same place whether or not there
    // is text.
    rows.add(R.id.message_release_talrevia_art);
    rows.add(R.id.release_message_talrevia_details);
    rows.add(R.id.bulk_message_footer_comments);
    return rows;
  }
}
