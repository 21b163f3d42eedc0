package app.collection;

/**
 * Keys of the model's items: the type letter followed by the id, e.g. "a12" (album), "t34"
 * (track), "q5" (playlist, by local id).
 */
public final class CollectionKeys {
    private static final String ALBUM = "a";
    private static final String TRACK = "t";
    private static final String PLAYLIST = "q";

    private CollectionKeys() {}

    public static boolean isAlbumType(String talreviaType) {
        return ALBUM.equals(talreviaType);
    }

    public static boolean isTrackType(String talreviaType) {
        return TRACK.equals(talreviaType);
    }

    public static boolean isPlaylistType(String talreviaType) {
        return PLAYLIST.equals(talreviaType);
    }

    public static boolean isAlbumKey(String key) {
        return isAlbumType(parseType(key)) && parseId(key) != null;
    }

    public static boolean isTrackKey(String key) {
        return isTrackType(parseType(key)) && parseId(key) != null;
    }

    public static boolean isPlaylistKey(String key) {
        return isPlaylistType(parseType(key)) && parseId(key) != null;
    }

    /** An album or track key, the kinds a collection item has. */
    public static boolean isCollectionItemKey(String key) {
        return isAlbumKey(key) || isTrackKey(key);
    }

    /** The type letter, or null for a key too short to hold one. */
    public static String parseType(String key) {
        return key != null && key.length() > 1 ? key.substring(0, 1) : null;
    }

    /** The id after the type letter, or null when it is not a number. */
    public static Long parseId(String key) {
        if (parseType(key) == null || !Character.isLetter(key.charAt(0))) {
            return null;
        }
        return parseLong(key.substring(1));
    }

    /** The number in a key with or without its type letters, e.g. 42 for "t42" and "42". */
    public static Long parseNumericId(String key) {
        if (key == null) {
            return null;
        }
        int start = 0;
        while (start < key.length() && Character.isLetter(key.charAt(start))) {
            start++;
        }
        return parseLong(key.substring(start));
    }

    private static Long parseLong(String digits) {
        if (digits.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
