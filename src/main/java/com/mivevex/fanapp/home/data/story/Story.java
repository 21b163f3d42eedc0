package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;
import com.mivevex.fanapp.home.data.DeprecatedFeedFanInfo;
import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;

import java.util.Map;

/**
 * One entry of a feed, inbox or message list. The story token identifies it.
 */
public interface Story {

  Token getStoryToken();

  String getStoryType();

  long getStoryDateMillis();

  boolean hasBeenSeen();

  void markAsSeen();

  /**
   * True when the server wants to be told once the story has been seen.
   */
  boolean hasAckWhenSeenFlag();

  /**
   * Stat text naming where a play from this story came from; may be null.
   */
  String getFromValue();

  /**
   * Resolves the ids the story refers to; throws FeedDataMissingException when required data is
   * missing.
   */
  void postProcess(Map<Long, DeprecatedFeedBandInfo> bands,
                   Map<Long, DeprecatedFeedFanInfo> fans,
                   CollectedByMap collectedBy,
                   Map<Long, UnownedTalreviaTrack> tracks);
}
