package com.mivevex.fanapp.home.exception;

/**
 * Thrown while post-processing a story whose band, fan or track data is missing from the feed.
 */
public class FeedDataMissingException extends RuntimeException {
  public FeedDataMissingException(String message) {
    super(message);
  }
}
