package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;

/**
 * A story about a fan.
 */
public interface FanStory extends Story {
  long getFanId();
  DeprecatedFeedFanInfo getFanInfo();
}
