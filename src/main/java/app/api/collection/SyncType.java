/*
 * Kinds of sync pass; INDIVIDUAL_UPDATE leaves the store's page count untouched.
 */
package app.api.collection;

public enum SyncType {
    INITIAL,
    NEW,
    UPDATES,
    DELETIONS,
    INDIVIDUAL_UPDATE
}
