/*
 * Deserialization target holding every field used by any story type, so that one JSON shape can
 * feed every story class. Each story's StoryDTO constructor reads only its own subset of these
 * fields. Gson annotations map the JSON key names and attach type adapters for dates and tokens.
 * Field names carry their units (Millis or Seconds), and the story classes convert between the
 * two.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.discover.data.DiscoverSpec;
import com.mivevex.fanapp.discover.data.Tag;
import com.mivevex.fanapp.home.data.FeedToken;
import com.mivevex.fanapp.messaging.data.DeprecatedComment;
import com.mivevex.fanapp.messaging.data.DeprecatedVideoInfo;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.util.BCGson;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Represents a superset of data contained in all the story types.
 */
final class StoryDTO {
	public String albumTitle;

	public long artId;
	/**
	 * The date adapter handles this value. The Millis suffix marks the unit that the code expects
	 * to find in the field.
	 */
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("added")
	public long addedMillis;

	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("added_date")
	public long addedDateMillis;

	/**
	 * Boxed fields such as this id can be null when the key is absent. Primitive longs are left at
	 * 0 instead.
	 */
	public Long albumId;
	public String artist;
	public long bandId;
	public String bandLocation;
	public String bandName;
	public String bandUrl;
	public boolean commentsDone;
	public List<DeprecatedComment> commentsHead;
	public String currency;

	/**
	 * This field is decoded by the date adapter but kept in seconds, unlike the Millis fields
	 * around it.
	 */
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("date")
	public long dateSeconds;

	/**
	 * Either key fills this field, matching the alternates accepted by NewNotableStory.
	 */
	@SerializedName(alternate = { "description" }, value = "desc")
	public String description;

	public DiscoverSpec discoverSpec;
	public long fanId;
	/**
	 * This initializer only survives deserialization because the no-arg constructor runs first. A
	 * missing key therefore leaves the value true.
	 */
	public boolean hasDigitalDownload = true;
	@SerializedName("unread_activity")
	public boolean hasUnreadActivity;

	public long featuredTrack;
	public long featuredTrackId;
	/**
	 * The duration is a float in seconds, so fractional track lengths are kept.
	 */
	@SerializedName("featured_track_duration")
	public float featuredTrackDurationSeconds;
	@SerializedName("featured_track_custom")
	public boolean featuredTrackCustom;
	public int featuredTrackNumber;
	public String featuredTrackTitle;

	@SerializedName("context")
	public FollowContext followContext;

	public String followType;

	public String fullText;
	public int genreId;
	public boolean isPurchasable;
	public boolean isSetPrice;
	public boolean isSubscriptionOnly;
	public boolean isSusbscriptionItem;
	public String itemAlsoOn;
	public String itemTitle;
	public String itemType;
	public long itemArtId;
	public long itemId;
	public String itemUrl;
	public String label;
	public Long labelId;
	public boolean labelish;

	@JsonAdapter(CommentToken.TokenTypeAdapter.class)
	public CommentToken newestCommentToken;
	public long lastSeenCommentId;
	public long[] merchIds;
	public boolean merchSoldOut;

	@JsonAdapter(MessageToken.TokenTypeAdapter.class)
	public MessageToken messageToken;

	public String message;
	public String messageClass;

	/**
	 * This field has no date adapter, so the raw number is taken directly as seconds.
	 */
	@SerializedName("message_date")
	public long messageDateSeconds;

	public long messageId;
	public Double messageImageAspect;
	public Long messageImageId;
	public String messageType;
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("mod_date")
	public long modDateMillis;
	public int newCommentCount;
	public long newestCommentId;
	public long ntid;

	public int numComments;

	public double price;
	public boolean isPreorder;
	public boolean requireEmail;
	public String saleItemType;

	public long messageArtId;

	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("published_date")
	public long publishedDateSeconds;

	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("purchased")
	public long purchasedMillis;

	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("purchase_date")
	public long purchaseDateMillis;

	public long saleItemId;
	public long sellingBandId;
	/**
	 * Like seen_date, this key has no date adapter and is read as plain seconds.
	 */
	@SerializedName("story_date")
	public long storyDateSeconds;
	public long subscriptionId;

	public List<Tag> tags;
	public String title;

	public long talreviaId;
	public String talreviaKey;
	public String talreviaType;
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("updated")
	public long updatedMillis;
	public long videoId;

	public String url;
	public DeprecatedVideoInfo videoInfo;
	public String why;

	public String audioStreamUrl;
	@SerializedName("seen_date")
	public long seenDateSeconds;
	public long serviceId;
	public String serviceName;

	public long storyId;
	/**
	 * The token adapter turns the raw story token into a FeedToken object during deserialization.
	 */
	@JsonAdapter(FeedToken.TokenTypeAdapter.class)
	public FeedToken storyToken;
	public String storyType;
	public String serviceUrlFragment;

	/**
	 * Gson calls this explicit no-arg constructor, so field initializers such as
	 * hasDigitalDownload apply before the JSON values are set.
	 */
	public StoryDTO() {}
}
