package com.mivevex.androix.discover;

/**
 * Posted on DiscoverController.genreObservable when the browse tab's genres changed.
 */
public class GenresChangedEvent {
}
