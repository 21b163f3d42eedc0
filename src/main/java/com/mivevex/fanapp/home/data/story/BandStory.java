package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;

/**
 * A story about a band.
 */
public interface BandStory extends Story {
  long getBandId();
  DeprecatedFeedBandInfo getBandInfo();
}
