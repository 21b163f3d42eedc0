package app.model;

/**
 * Whether the fan has downloaded anything; the collection opens on its downloads when they have.
 */
public enum DownloadState {
    DOWNLOADED,
    NOT_DOWNLOADED
}
