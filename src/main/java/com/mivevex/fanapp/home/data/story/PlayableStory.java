package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

/**
 * A story with a track that can be played from the feed.
 */
public interface PlayableStory extends Story {
  long getPlayableTrackId();
  UnownedTalreviaTrack getPlayableTrackInfo();
  boolean isPlayable();
  String getPlayStatName();
}
