/*
 * Holds one entry of a fan's feed, with field names and aliases steering Gson's JSON mapping, or
 * built directly through the constructors, one of which copies an inbox message. The two-letter
 * storyType code drives behaviour: static switch methods turn it into stat event names and
 * referrer text, and two fixed sets decide whether the story is playable or shows a band
 * thumbnail. Instance state that changes after loading covers comment counters, the seen time in
 * epoch seconds, the referrer, and lazily created values (the follow context and the talrevia
 * key). The nested FollowContext carries band, label and item details for follow stories and is
 * read by showSnippetForFollowType.
 */
package com.mivevex.fanapp.feed.data;

import com.mivevex.fanapp.discover.data.DiscoverSpec;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.message.data.MessageDetails;
import com.mivevex.fanapp.message.data.VideoInfo;
import com.mivevex.fanapp.talrevia.data.TalreviaCollectors;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import app.stats.StatText;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeedStory {

  /**
   * Story type codes stored in storyType; each one keys the stat switches, referrerForType and the
   * two type sets below.
   */
  public static final String TYPE_ALBUM_OF_THE_DAY = "ad";
  public static final String TYPE_BLOG_UNIT = "bu";
  public static final String TYPE_DISCOVER_FOLLOW = "df";
  public static final String TYPE_FOLLOWEE_PURCHASE = "fp";
  public static final String TYPE_FOLLOWEE_SUBSCRIPTION = "fs";
  public static final String TYPE_INBOX_MESSAGE = "im";
  public static final String TYPE_NEW_FOLLOWER = "nf";
  public static final String TYPE_NEW_NOTABLE = "nn";
  public static final String TYPE_NEW_RELEASE = "nr";
  public static final String TYPE_NONFOLLOWEE_PURCHASE = "np";
  public static final String TYPE_SUBSCRIPTION_MESSAGE = "sm";
  public static final String TYPE_SUGGESTED_FAN = "sf";
  public static final String TYPE_SUBSCRIPTION_THANKS = "st";

  /**
   * Values compared against followType; showSnippetForFollowType has cases for only three of these
   * five, so direct label and label band follows always yield false there.
   */
  public static final String FOLLOW_TYPE_BAND_LABEL = "band_label_follow";
  public static final String FOLLOW_TYPE_DIRECT_LABEL = "direct_label_follow";
  public static final String FOLLOW_TYPE_DIRECT_BAND = "direct_band_follow";
  public static final String FOLLOW_TYPE_LABEL_BAND = "label_band_follow";
  public static final String FOLLOW_TYPE_LABEL_MATE = "label_mate_follow";

  /**
   * Five types whose stories can be played; HashSet.contains returns false for a null storyType,
   * so an untyped story is never playable.
   */
  private static final Set<String> PLAYABLE_STORY_TYPES;
  static {
    PLAYABLE_STORY_TYPES = new HashSet<>();
    PLAYABLE_STORY_TYPES.add(TYPE_NEW_RELEASE);
    PLAYABLE_STORY_TYPES.add(TYPE_FOLLOWEE_PURCHASE);
    PLAYABLE_STORY_TYPES.add(TYPE_DISCOVER_FOLLOW);
    PLAYABLE_STORY_TYPES.add(TYPE_ALBUM_OF_THE_DAY);
    PLAYABLE_STORY_TYPES.add(TYPE_NEW_NOTABLE);
  }

  /**
   * Shares new release and discover follow with the playable set; stories built from
   * MessageDetails are inbox messages and so always fall in here.
   */
  private static final Set<String> BAND_THUMBNAIL_STORY_TYPES;
  static {
    BAND_THUMBNAIL_STORY_TYPES = new HashSet<>();
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_NEW_RELEASE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_INBOX_MESSAGE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_SUBSCRIPTION_THANKS);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_SUBSCRIPTION_MESSAGE);
    BAND_THUMBNAIL_STORY_TYPES.add(TYPE_DISCOVER_FOLLOW);
  }


  // for who / what info
  private long bandID;
  private String bandName;
  /**
   * Can hold 0 when assigned by the MessageDetails constructor or by JSON, because only
   * setProfileImageID filters zero; getProfileImageID hides that value on the way out.
   */
  private Long profileImageID;
  private Long artID;
  private String artist;

  /**
   * Gson accepts either JSON name when reading and writes featured_track_id; null means no
   * featured track, which makes isStreamable false.
   */
  @SerializedName(value = "featured_track_id", alternate = "featured_track")
  private Long featuredTrackID;

  /**
   * Stays 0 when absent, and isStreamable needs it strictly above zero, so a track with an ID but
   * no duration does not stream.
   */
  private float featuredTrackDuration;
  private boolean featuredTrackCustom;
  private String featuredTrackTitle;
  private int featuredTrackNumber;
  private String albumTitle;
  private String title;
  private String itemTitle;

  /**
   * Read from either desc or description; isEditorialInfoValid accepts fullText in its place.
   */
  @SerializedName(value = "desc", alternate = "description")
  private String description;

  private String fullText;
  private boolean isPreorder;
  /**
   * Total comment count, moved by incrementNumComments and decrementNumComments; the decrement
   * clamps it at zero.
   */
  private int numComments;
  /**
   * Reset only by clearNewCommentCount in this class, separately from numComments.
   */
  private int newCommentCount;
  private long lastSeenCommentID;
  private String newestCommentToken;
  private long newestCommentID;
  private boolean isCommentsUpdated;
  private boolean commentsDone;
  private String messageClass;
  private String messageToken;
  private String itemURL;
  private String audioStreamURL;
  private String messageType;
  private String message;
  private String storyType;
  private String why;
  private String bandURL;
  private String bandLocation;
  private String bandGenre;
  private int genreID;
  private Long messageArtID;
  private Long messageImageID;
  /**
   * Left null together with messageImageID when the message details report no image.
   */
  private Double messageImageAspect;
  private List<Tag> tags;

  @SerializedName("ntid")
  private long notableTalreviaID;

  private Long albumID;
  private long labelID;
  private String label;
  private String accountBandName;
  private VideoInfo videoInfo;
  private long videoID;
  private long talreviaID;
  private String talreviaType;
  private String talreviaTitle;
  private DiscoverSpec discoverSpec;

  private UnownedTalreviaTrack trackInfo;
  private String storyToken;

  private long itemArtID;
  private String itemArtist;

  private long fanID;
  private FeedFanInfo fanInfo;

  private FeedBandInfo bandInfo;

  /**
   * Filled from the JSON key context; may still be null after loading, which getFollowContext and
   * showSnippetForFollowType each handle.
   */
  @SerializedName("context")
  private FollowContext followContext;

  private String followType; // for messages about follows
  private long itemID;
  private String itemType;
  private String url;
  private long storyID;
  private String currency;
  private double price;
  private boolean isSusbscriptionItem;
  /**
   * Default true; Gson builds the object through the no-argument constructor, so the initializer
   * stands whenever the JSON leaves this field out.
   */
  private boolean hasDigitalDownload = true;
  private boolean isSubscriptionOnly;
  private boolean isPurchasable;
  private boolean isSetPrice;

  private boolean labelish;

  private long saleItemID;
  private String saleItemType;
  private long sellingBandID;
  private String sellingBandName;
  private long serviceID;
  private String serviceName;

  private String serviceURLFragment;

  private String itemAlsoOn;

  private TalreviaCollectors collectors;
  private boolean merchSoldOut;
  private List<Long> merchIDs;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long purchaseDate;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long purchased;

  // times are stored as seconds since the epoch
  // when converting these to native java times, remember to multiply by 1000

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long addedDate;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long publishedDate;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long modDate;

  private long newDate;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long added;

  @JsonAdapter(BCGson.JsonDateTypeAdapter.class)
  private long updated;

  private boolean unreadActivity;
  private long messageID;
  /**
   * Epoch seconds behind getDate, setDate and getJavaDate.
   */
  private long storyDate;
  private long messageDate;
  private boolean ackWhenSeen;
  private long seenDate; // set when feed story is viewed

  private String referrer;

  private long subscriptionID;

  private boolean requireEmail;

  /**
   * Leaves every field at its Java default except hasDigitalDownload.
   */
  public FeedStory() {}

  public FeedStory(String storyType) {
    this.storyType = storyType;
  }

  /**
   * Builds a story around a single track with a preset referrer; a later makeReferrer call
   * overwrites that referrer.
   */
  public FeedStory(String storyType, String storyToken, UnownedTalreviaTrack trackInfo,
      String itemURL, String referrer) {
    this.storyType = storyType;
    this.storyToken = storyToken;
    this.trackInfo = trackInfo;
    this.itemURL = itemURL;
    this.referrer = referrer;
  }

  /**
   * Copies an inbox message into story form with storyType fixed to TYPE_INBOX_MESSAGE; the artist
   * name and artist image become bandName and profileImageID.
   */
  public FeedStory(MessageDetails details) {
    bandID = details.getBandID();
    bandName = details.getArtistName();
    profileImageID = details.getArtistImageID();
    storyType = TYPE_INBOX_MESSAGE;
    artID = details.getArtID();
    commentsDone = details.getCommentsDone();
    isSubscriptionOnly = details.isSubscriberExclusive();
    messageClass = details.getMessageClass();
    messageToken = details.getToken();
    messageType = details.getMessageType();
    message = details.getMessage();
    messageDate = details.getMessageDate();
    messageID = details.getMessageID();
    // Without an image both message image fields stay null rather than taking whatever the details
    // report.
    if (details.hasImage()) {
      messageImageID = details.getMessageImageID();
      messageImageAspect = details.getMessageImageAspect();
    }
    seenDate = details.getSeenDate();
    ackWhenSeen = details.getAckWhenSeen();
    talreviaID = details.getTalreviaID();
    talreviaType = details.getTalreviaType();
    talreviaTitle = details.getTalreviaTitle();
    videoInfo = details.getVideoInfo();
  }

  /**
   * A null storyType throws NullPointerException, since Java switches on a String by calling its
   * hashCode; any other unmatched code yields the generic feed_buy, so the result is never null.
   */
  public static String buyStatForType(String storyType) {
    switch (storyType) {
      case FeedStory.TYPE_ALBUM_OF_THE_DAY:
        return "feed_ad_buy";
      case FeedStory.TYPE_NEW_NOTABLE:
        return "feed_nn_buy";
      default:
        return "feed_buy";
    }
  }

  /**
   * Returns null for types without a follow action, for example an inbox message code, so callers
   * must check before logging.
   */
  public static String followStatForType(String storyType) {
    switch (storyType) {
      case FeedStory.TYPE_NEW_RELEASE:
        return "feed_nr_follow";
      case FeedStory.TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_follow";
      case FeedStory.TYPE_DISCOVER_FOLLOW:
        return "feed_df_follow";
      case FeedStory.TYPE_SUGGESTED_FAN:
        return "feed_sf_follow";
      case FeedStory.TYPE_NEW_FOLLOWER:
        return "feed_nf_follow";
      case FeedStory.TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_follow";
      default:
        return null;
    }
  }

  /**
   * Covers the six follow types plus album of the day and new notable; every other code gets null.
   */
  public static String playStatForType(String storyType) {
    switch (storyType) {
      case FeedStory.TYPE_NEW_RELEASE:
        return "feed_nr_play";
      case FeedStory.TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_play";
      case FeedStory.TYPE_DISCOVER_FOLLOW:
        return "feed_df_play";
      case FeedStory.TYPE_SUGGESTED_FAN:
        return "feed_sf_play";
      case FeedStory.TYPE_NEW_FOLLOWER:
        return "feed_nf_play";
      case FeedStory.TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_play";
      case FeedStory.TYPE_ALBUM_OF_THE_DAY:
        return "feed_ad_play";
      case FeedStory.TYPE_NEW_NOTABLE:
        return "feed_nn_play";
      default:
        return null;
    }
  }

  /**
   * Builds human-readable referrer text through StatText; the two purchase types also need the
   * purchasing fan's username.
   */
  public static String referrerForType(String storyType, FeedFanInfo fanInfo) {
    String userName;
    switch (storyType) {
      case FeedStory.TYPE_ALBUM_OF_THE_DAY:
        return StatText.getFeedAlbumOfTheDayText();
      case FeedStory.TYPE_DISCOVER_FOLLOW:
        return StatText.getFeedDiscoverFollowText();
      case FeedStory.TYPE_FOLLOWEE_PURCHASE:
        // With no fan info there is no username to show, so the referrer is null rather than
        // partial text.
        if (fanInfo != null) {
          userName = fanInfo.getUsername();
          return StatText.getFeedFolloweePurchaseText(userName);
        } else {
          return null;
        }
      case FeedStory.TYPE_NEW_NOTABLE:
        return StatText.getFeedNewNotableText();
      case FeedStory.TYPE_NONFOLLOWEE_PURCHASE:
        if (fanInfo != null) {
          userName = fanInfo.getUsername();
          return StatText.getFeedNonfolloweePurchaseText(userName);
        } else {
          return null;
        }
      case FeedStory.TYPE_NEW_RELEASE:
        return StatText.getFeedNewReleaseText();
      default:
        return null;
    }
  }

  /**
   * All thirteen TYPE_ codes have a view stat here, so null comes back only for codes outside that
   * set.
   */
  public static String viewStatForType(String storyType) {
    switch (storyType) {
      case FeedStory.TYPE_NEW_RELEASE:
        return "feed_nr_view";
      case FeedStory.TYPE_FOLLOWEE_PURCHASE:
        return "feed_fp_view";
      case FeedStory.TYPE_DISCOVER_FOLLOW:
        return "feed_df_view";
      case FeedStory.TYPE_SUGGESTED_FAN:
        return "feed_sf_view";
      case FeedStory.TYPE_NEW_FOLLOWER:
        return "feed_nf_view";
      case FeedStory.TYPE_NONFOLLOWEE_PURCHASE:
        return "feed_np_view";
      case FeedStory.TYPE_ALBUM_OF_THE_DAY:
        return "feed_ad_view";
      case FeedStory.TYPE_FOLLOWEE_SUBSCRIPTION:
        return "feed_fs_view";
      case FeedStory.TYPE_INBOX_MESSAGE:
        return "feed_im_view";
      case FeedStory.TYPE_SUBSCRIPTION_THANKS:
        return "feed_st_view";
      case FeedStory.TYPE_SUBSCRIPTION_MESSAGE:
        return "feed_sm_view";
      case FeedStory.TYPE_BLOG_UNIT:
        return "feed_bu_view";
      case FeedStory.TYPE_NEW_NOTABLE:
        return "feed_nn_view";
      default:
        return null;
    }
  }

  /**
   * Same shape as buyStatForType: two special types and a non-null fallback.
   */
  public static String wishlistStatForType(String storyType) {
    switch (storyType) {
      case FeedStory.TYPE_ALBUM_OF_THE_DAY:
        return "feed_ad_wishlist";
      case FeedStory.TYPE_NEW_NOTABLE:
        return "feed_nn_wishlist";
      default:
        return "feed_wishlist";
    }
  }

  /**
   * Leaves numComments and lastSeenCommentID untouched.
   */
  public void clearNewCommentCount() {
    newCommentCount = 0;
  }

  /**
   * Guards against more decrements than increments: from 0 the count goes to -1, a warning is
   * logged and it is reset to 0.
   */
  public void decrementNumComments() {
    numComments--;
    if (numComments < 0) {
      BCLog.dataLog.warn("comment count went negative, recovering");
      numComments = 0;
    }
  }

  public String getAccountBandName() {
    return accountBandName;
  }

  public boolean getAckWhenSeen() {
    return ackWhenSeen;
  }

  public long getAdded() {
    return added;
  }

  public long getAddedDate() {
    return addedDate;
  }

  public Long getAlbumID() {
    return albumID;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public Long getArtID() {
    return artID;
  }

  public String getArtist() {
    return artist;
  }

  public String getAudioStreamURL() {
    return audioStreamURL;
  }

  public String getBandGenre() {
    return bandGenre;
  }

  public long getBandID() {
    return bandID;
  }

  public FeedBandInfo getBandInfo() {
    return bandInfo;
  }

  public String getBandLocation() {
    return bandLocation;
  }

  public String getBandName() {
    return bandName;
  }

  public String getBandURL() {
    return bandURL;
  }

  public TalreviaCollectors getCollectors() {
    return collectors;
  }

  public String getCurrency() {
    return currency;
  }

  /**
   * Returns storyDate in epoch seconds, not milliseconds.
   */
  public long getDate() {
    return storyDate;
  }

  public String getDescription() {
    return description;
  }

  public DiscoverSpec getDiscoverSpec() {
    return discoverSpec;
  }

  public long getFanID() {
    return fanID;
  }

  public FeedFanInfo getFanInfo() {
    return fanInfo;
  }

  public float getFeaturedTrackDuration() {
    return featuredTrackDuration;
  }

  public Long getFeaturedTrackID() {
    return featuredTrackID;
  }

  public int getFeaturedTrackNumber() {
    return featuredTrackNumber;
  }

  public String getFeaturedTrackTitle() {
    return featuredTrackTitle;
  }

  /**
   * Never returns null: a missing context is replaced by an empty one and kept, so later calls see
   * the same object and any names set on it.
   */
  public FollowContext getFollowContext() {
    if (followContext == null) {
      followContext = new FollowContext();
    }
    return followContext;
  }

  public String getFollowType() {
    return followType;
  }

  public String getFullText() {
    return fullText;
  }

  public int getGenreID() {
    return genreID;
  }

  public String getItemAlsoOn() {
    return itemAlsoOn;
  }

  public long getItemArtID() {
    return itemArtID;
  }

  public String getItemArtist() {
    return itemArtist;
  }

  public long getItemID() {
    return itemID;
  }

  public String getItemTitle() {
    return itemTitle;
  }

  public String getItemType() {
    return itemType;
  }

  public String getItemURL() {
    return itemURL;
  }

  /**
   * Converts seconds to milliseconds for Date, so storyDate 90 gives a Date 90000 ms after the
   * epoch.
   */
  public Date getJavaDate() {
    return new Date(storyDate * 1000L);
  }

  public String getLabel() {
    return label;
  }

  public Long getLabelID() {
    return labelID;
  }

  public long getLastSeenCommentID() {
    return lastSeenCommentID;
  }

  public List<Long> getMerchIDs() {
    return merchIDs;
  }

  public String getMessage() {
    return message;
  }

  public Long getMessageArtID() {
    return messageArtID;
  }

  public String getMessageClass() {
    return messageClass;
  }

  public long getMessageDate() {
    return messageDate;
  }

  public long getMessageID() {
    return messageID;
  }

  public Double getMessageImageAspect() {
    return messageImageAspect;
  }

  public Long getMessageImageID() {
    return messageImageID;
  }

  public String getMessageToken() {
    return messageToken;
  }

  public String getMessageType() {
    return messageType;
  }

  public long getModDate() {
    return modDate;
  }

  public int getNewCommentCount() {
    return newCommentCount;
  }

  public long getNewestCommentID() {
    return newestCommentID;
  }

  public String getNewestCommentToken() {
    return newestCommentToken;
  }

  public long getNotableTalreviaID() {
    return notableTalreviaID;
  }

  public int getNumComments() {
    return numComments;
  }

  public double getPrice() {
    return price;
  }

  /**
   * Examples: a stored 0 returns null, 7 returns 7, null returns null.
   */
  public Long getProfileImageID() {
    // an id of zero means there is no image
    if (profileImageID != null && profileImageID == 0) {
      return null;
    }
    return profileImageID;
  }

  public long getPublishedDate() {
    return publishedDate;
  }

  public long getPurchaseDate() {
    return purchaseDate;
  }

  public long getPurchased() {
    return purchased;
  }

  public String getReferrer() {
    return referrer;
  }

  public long getSaleItemID() {
    return saleItemID;
  }

  public String getSaleItemType() {
    return saleItemType;
  }

  public long getSeenDate() {
    return seenDate;
  }

  public long getSellingBandID() {
    return sellingBandID;
  }

  public String getSellingBandName() {
    return sellingBandName;
  }

  public long getServiceID() {
    return serviceID;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceURLFragment() {
    return serviceURLFragment;
  }

  public long getStoryID() {
    return storyID;
  }

  public String getStoryToken() {
    return storyToken;
  }

  public String getStoryType() {
    return storyType;
  }

  public long getSubscriptionID() {
    return subscriptionID;
  }

  public List<Tag> getTags() {
    return tags;
  }

  public String getTitle() {
    return title;
  }

  public UnownedTalreviaTrack getTrackInfo() {
    return trackInfo;
  }

  public long getTalreviaID() {
    return talreviaID;
  }

  /**
   * Concatenates type and ID on first call and caches the result, for example type a with ID 42
   * gives a42; a null type becomes the text null.
   */
  public String getTalreviaKey() {
    if (talreviaKey == null) {
      talreviaKey = talreviaType + talreviaID;
    }
    return talreviaKey;
  }

  /**
   * Cached result of getTalreviaKey; once set it is not recomputed if talreviaType or talreviaID
   * change.
   */
  private String talreviaKey;

  public String getTalreviaTitle() {
    return talreviaTitle;
  }

  public String getTalreviaType() {
    return talreviaType;
  }

  public long getUpdated() {
    return updated;
  }

  public String getUrl() {
    return url;
  }

  public long getVideoID() {
    return videoID;
  }

  public VideoInfo getVideoInfo() {
    return videoInfo;
  }

  public String getWhy() {
    return why;
  }

  public boolean hasDigitalDownload() {
    return hasDigitalDownload;
  }

  public boolean hasUnreadActivity() {
    return unreadActivity;
  }

  /**
   * No upper bound; pairs with decrementNumComments.
   */
  public void incrementNumComments() {
    numComments++;
  }

  // talrevia type shortcuts

  public boolean isAlbum() {
    // talreviaType must be non-null here, or equals throws NullPointerException.
    return talreviaType.equals("a");
  }

  /**
   * A band info object with a null name counts as invalid, same as no object.
   */
  public boolean isBandInfoValid() {
    if (bandInfo == null || bandInfo.getName() == null) {
      return false;
    }
    return true;
  }

  public boolean isBandThumbnailStoryType() {
    return BAND_THUMBNAIL_STORY_TYPES.contains(storyType);
  }

  /**
   * This tests itemType, not talreviaType, and itemType must be non-null.
   */
  public boolean isBundle() {
    return itemType.equals("b");
  }

  public boolean isCommentsDone() {
    return commentsDone;
  }

  public boolean isCommentsUpdated() {
    return isCommentsUpdated;
  }

  public boolean isDiscoverInfoValid() {
    if (discoverSpec == null) {
      return false;
    }
    return true;
  }

  /**
   * Needs both a heading (title or itemTitle) and a body (description or fullText); title present
   * with both body fields null gives false.
   */
  public boolean isEditorialInfoValid() {
    boolean valid = true;
    if (title == null && itemTitle == null) {
      valid = false;
    }
    if (description == null && fullText == null) {
      valid = false;
    }
    return valid;
  }

  public boolean isFanInfoValid() {
    return fanInfo != null;
  }

  public boolean isFeaturedTrackCustom() {
    return featuredTrackCustom;
  }

  public boolean isLabelish() {
    return labelish;
  }

  public boolean isMerchSoldOut() {
    return merchSoldOut;
  }

  /**
   * Membership test against the fixed five-type set.
   */
  public boolean isPlayableStoryType() {
    return PLAYABLE_STORY_TYPES.contains(storyType);
  }

  public boolean isPreorder() {
    return isPreorder;
  }

  public boolean isPurchasable() {
    return isPurchasable;
  }

  public boolean isRequireEmail() {
    return requireEmail;
  }

  public boolean isSetPrice() {
    return isSetPrice;
  }

  /**
   * Goes through the getters, so a null ID or a zero or negative duration both mean not
   * streamable.
   */
  public boolean isStreamable() {
    return (getFeaturedTrackID() != null) && (getFeaturedTrackDuration() > 0.0f);
  }

  public boolean isSubscriptionOnly() {
    return isSubscriptionOnly;
  }

  public boolean isSusbscriptionItem() {
    return isSusbscriptionItem;
  }

  /**
   * Replaces any referrer passed to a constructor, possibly with null for types referrerForType
   * does not handle or when fanInfo is missing.
   */
  public void makeReferrer() {
    referrer = referrerForType(storyType, fanInfo);
  }

  /**
   * Stores seconds to match the other timestamps, and also drops ackWhenSeen so the story is not
   * acknowledged again.
   */
  public void markSeen() {
    seenDate = System.currentTimeMillis() / 1000;
    ackWhenSeen = false;
  }

  public void setAccountBandName(String accountBandName) {
    this.accountBandName = accountBandName;
  }

  public void setBandGenre(String bandGenre) {
    this.bandGenre = bandGenre;
  }

  public void setBandInfo(FeedBandInfo bandInfo) {
    this.bandInfo = bandInfo;
  }

  public void setBandLocation(String bandLocation) {
    this.bandLocation = bandLocation;
  }

  public void setBandName(String bandName) {
    this.bandName = bandName;
  }

  public void setBandURL(String bandURL) {
    this.bandURL = bandURL;
  }

  public void setCollectors(TalreviaCollectors collectors) {
    this.collectors = collectors;
  }

  public void setCommentsUpdated(boolean commentsUpdated) {
    isCommentsUpdated = commentsUpdated;
  }

  public void setDate(long date) {
    storyDate = date;
  }

  public void setFanInfo(FeedFanInfo fanInfo) {
    this.fanInfo = fanInfo;
  }

  public void setFeaturedTrackDuration(float duration) {
    featuredTrackDuration = duration;
  }

  public void setFeaturedTrackTitle(String title) {
    featuredTrackTitle = title;
  }

  public void setItemArtID(long artID) {
    itemArtID = artID;
  }

  public void setItemArtist(String artist) {
    this.itemArtist = artist;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setMessageDate(long messageDate) { this.messageDate = messageDate; }

  /**
   * A zero is ignored rather than stored, so setting 5 and then 0 leaves 5; null is stored and
   * clears the ID.
   */
  public void setProfileImageID(Long profileImageID) {
    if (profileImageID != null && profileImageID == 0) {
      return;
    }
    this.profileImageID = profileImageID;
  }

  /**
   * Updates seenDate like markSeen but leaves ackWhenSeen as it is.
   */
  public void setSeenNow() {
    seenDate = System.currentTimeMillis() / 1000;
  }

  public void setSellingBandName(String sellingBandName) {
    this.sellingBandName = sellingBandName;
  }

  public void setStoryType(String storyType) {
    this.storyType = storyType;
  }

  public void setTrackInfo(UnownedTalreviaTrack trackInfo) {
    this.trackInfo = trackInfo;
  }

  /**
   * A null followType throws NullPointerException at the switch; label mate and band label follows
   * always show a snippet.
   */
  public boolean showSnippetForFollowType() {
    boolean show = false;
    switch (followType) {
      case FOLLOW_TYPE_LABEL_MATE:
        show = true;
        break;
      case FOLLOW_TYPE_BAND_LABEL:
        show = true;
        break;
      case FOLLOW_TYPE_DIRECT_BAND:
        // Reads the field directly instead of getFollowContext, so a missing context yields false
        // without creating one.
        show = (followContext != null && followContext.isLabelish());
        break;
    }
    return show;
  }

  /**
   * Band, label and item details that explain a follow story, loaded from the context JSON object.
   */
  public static class FollowContext {

    private long bandID;
    private String bandName;
    private long labelID;
    private String labelName;
    private String itemArtist;
    private String itemTitle;
    private String itemAlsoOn;
    private boolean labelish;

    /**
     * Private, so only code inside FeedStory can call it directly, as getFollowContext does to
     * create an empty context.
     */
    private FollowContext() {}

    public long getBandID() {
      return bandID;
    }

    public String getBandName() {
      return bandName;
    }

    public String getItemAlsoOn() {
      return itemAlsoOn;
    }

    public String getItemArtist() {
      return itemArtist;
    }

    public String getItemTitle() {
      return itemTitle;
    }

    public long getLabelID() {
      return labelID;
    }

    public String getLabelName() {
      return labelName;
    }

    /**
     * Separate from the outer labelish field; showSnippetForFollowType reads this one for direct
     * band follows.
     */
    public boolean isLabelish() {
      return labelish;
    }

    /**
     * Only the band and label names can be changed after loading; the IDs and item fields have no
     * setters and come from JSON.
     */
    public void setBandName(String bandName) {
      this.bandName = bandName;
    }

    public void setLabelName(String labelName) {
      this.labelName = labelName;
    }

  }
}
