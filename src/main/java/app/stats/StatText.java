/*
 * Supplies the short tag strings that identify app screens and feed items in stats. Each TextKey
 * holds two tags, one for Android and one for iOS, and getTextFor picks between them from the
 * platform configuration read at call time. The feed purchase, follower, suggested fan and
 * collection getters append a caller-given key name through joinKeys, giving text of the form
 * "tag-name"; the rest return the bare tag.
 */
package app.stats;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.Locale;

public final class StatText {
    /**
     * Each constant passes its Android tag first and its iOS tag second, and the constructor
     * stores them in that order.
     */
    public enum TextKey {
        FEED_NEW_RELEASE("aafeednr", "iafeednr"),
        FEED_FOLLOWEE_PURCHASE("aafeedfp", "iafeedfp"),
        FEED_NONFOLLOWEE_PURCHASE("aafeednp", "iafeednp"),
        FEED_NEW_FOLLOWER("aafeednf", "iafeednf"),
        FEED_SUGGESTED_FAN("aafeedsf", "iafeedsf"),
        FEED_DISCOVER_FOLLOW("aafeeddf", "iafeeddf"),
        FEED_NEW_NOTABLE("aafeednn", "iafeednn"),
        FEED_ALBUM_OF_THE_DAY("aafeedad", "iafeedad"),
        DISCOVER("aadisc", "iadisc"),
        BCWEEKLY("aabcw", "iabcw"),
        WISHLIST("aawl", "iawl"),
        FAN_COLLECTION("aafancollection", "iafancollection"),
        SEARCH("aasearch", "iasearch"),
        CAR("aacar", "iacar"),
        BAND_PROFILE("aabandprofile", "iabandprofile"),
        BAND_MINI_PROFILE("aabandminiprofile", "iabandminiprofile"),
        PUSH_NOTIFICATION("aapushnotification", "iapushnotification");

        /**
         * Returned when the configuration reports Android; mIosText is used otherwise.
         */
        private final String mAndroidText;
        private final String mIosText;

        TextKey(String stringAa, String stringIa) {
            mAndroidText = stringAa;
            mIosText = stringIa;
        }

        /**
         * Any platform type other than Android gets the iOS tag, not only iOS itself.
         */
        public String getText(Configuration config) {
            return config.getPlatformType() == Configuration.PlatformType.Android ? mAndroidText : mIosText;
        }
    }

    public static String getFeedNewReleaseText() {
            return getTextFor(TextKey.FEED_NEW_RELEASE);
        }

    /**
     * Example: on Android with keyName "42" this returns "aafeedfp-42".
     */
    public static String getFeedFolloweePurchaseText(String keyName) {
        return joinKeys(getTextFor(TextKey.FEED_FOLLOWEE_PURCHASE), keyName);
    }

    public static String getFeedNonfolloweePurchaseText(String keyName) {
        return joinKeys(getTextFor(TextKey.FEED_NONFOLLOWEE_PURCHASE), keyName);
    }

    public static String getFeedNewFollowerText(String keyName) {
        return joinKeys(getTextFor(TextKey.FEED_NEW_FOLLOWER), keyName);
    }

    public static String getFeedSuggestedFanText(String keyName) {
        return joinKeys(getTextFor(TextKey.FEED_SUGGESTED_FAN), keyName);
    }

    public static String getFeedDiscoverFollowText() {
        return getTextFor(TextKey.FEED_DISCOVER_FOLLOW);
    }

    public static String getFeedNewNotableText() {
        return getTextFor(TextKey.FEED_NEW_NOTABLE);
    }

    public static String getFeedAlbumOfTheDayText() {
        return getTextFor(TextKey.FEED_ALBUM_OF_THE_DAY);
    }

    public static String getDiscoverText() {
        return getTextFor(TextKey.DISCOVER);
    }

    public static String getBcWeeklyText() {
        return getTextFor(TextKey.BCWEEKLY);
    }

    public static String getWishlistText() {
        return getTextFor(TextKey.WISHLIST);
    }

    public static String getFanCollectionText(String keyName) {
        return joinKeys(getTextFor(TextKey.FAN_COLLECTION), keyName);
    }

    public static String getSearchText() {
        return getTextFor(TextKey.SEARCH);
    }

    public static String getCarText() {
        return getTextFor(TextKey.CAR);
    }

    public static String getSolroLorText() {
        return getTextFor(TextKey.BAND_PROFILE);
    }

    public static String getBandMiniProfileText() {
        return getTextFor(TextKey.BAND_MINI_PROFILE);
    }

    /**
     * The configuration is read afresh on every call rather than cached.
     */
    public static String getTextFor(TextKey key) {
        Configuration config = Platform.getConfiguration();
        return key.getText(config);
    }

    /**
     * Joins with a hyphen under an English locale; a null argument is formatted as the text
     * "null", so joinKeys("aawl", null) gives "aawl-null".
     */
    public static String joinKeys(String a, String b) {
        return String.format(Locale.ENGLISH, "%s-%s", a, b);
    }
}
