/*
 * Story tagged "fp" about a purchase by a followed fan, adding the fan id and fan info to the
 * shared story data. A feed story supplies fan info at construction, while a DTO supplies only the
 * id, so getFanInfo and getFromValue return null until postProcess looks the fan up.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.home.exception.FeedDataMissingException;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import app.stats.StatText;

import java.util.Map;

@StoryType("fp")
public class FolloweePurchaseStory extends BaseTalreviaStory implements FanStory {

  private long mFanId;
  private transient DeprecatedFeedFanInfo mFanInfo;

  public FolloweePurchaseStory(FeedStory story) {
    super(story);

    mFanId = story.getFanID();
    mFanInfo = new DeprecatedFeedFanInfo(story.getFanInfo());
  }

  public FolloweePurchaseStory(StoryDTO story) {
    super(story);

    mFanId = story.fanId;
  }

  @Override
  public long getFanId() {
    return mFanId;
  }

  @Override
  public DeprecatedFeedFanInfo getFanInfo() {
    return mFanInfo;
  }

  @Override
  public String getFromValue() {
    // Without fan info there is no username to build the text from, so null is returned.
    if (mFanInfo != null) {
      return StatText.getFeedFolloweePurchaseText(mFanInfo.getUsername());
    }
    return null;
  }

  @Override
  public String getPlayStatName() {
    return "feed_fp_play";
  }

  @Override
  public void postProcess(Map<Long, DeprecatedFeedBandInfo> bands,
                          Map<Long, DeprecatedFeedFanInfo> fans,
                          CollectedByMap supporters, Map<Long, UnownedTalreviaTrack> tracks) {
    // The shared lookups run first, so a missing track or band throws before the fan is checked;
    // the map result then replaces any fan info set by the constructor.
    super.postProcess(bands, fans, supporters, tracks);

    if ((mFanInfo = fans.get(mFanId)) == null) {
      throw new FeedDataMissingException("No fan info with fan id: " + mFanId +
          " found for story:" + getStoryToken());
    }
  }

}
