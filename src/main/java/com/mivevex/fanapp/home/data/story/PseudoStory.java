package com.mivevex.fanapp.home.data.story;

/**
 * A story made on the device rather than sent by the server; it has no paging token of its own.
 */
public interface PseudoStory extends Story {
}
