/*
 * Builds the row list for a band message that is neither a release nor a thanks message.
 * getItemCount and getLayoutId both rebuild the list from the story, so the count and the view
 * types stay in step for the same story state.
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
 * A band's message that is neither a release nor a thanks: header, its image or video, its text,
 * and the comments footer.
 */
public class DefaultMessageLayout implements StoryLayout {
  @Override
  public boolean matches(Story story) {
    if (!(story instanceof DeprecatedMessageStory)) {
      return false;
    }
    DeprecatedMessageStory message = (DeprecatedMessageStory) story;
    // Release and thanks messages fail here and are matched by ReleaseMessageLayout and
    // ThanksMessageLayout instead.
    return !message.isReleaseStory() && !message.isThanksStory();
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
    List<Integer> rows = new ArrayList<>(4);
    rows.add(R.id.bulk_message_header);
    // Video wins over an image, so a message that has both gets only the video row.
    if (story.isVideoStory()) {
      rows.add(R.id.bulk_message_video);
    } else if (story.getMessageImageId() != null) {
      rows.add(R.id.bulk_message_image);
    }
    if (!TextUtils.isEmpty(story.getMessage())) {
      rows.add(R.id.bulk_message_text);
    }
    // The list has two to four rows. For example, a text-only message gives header, text and
    // footer, which is three rows.
    rows.add(R.id.bulk_message_footer_comments);
    return rows;
  }
}
