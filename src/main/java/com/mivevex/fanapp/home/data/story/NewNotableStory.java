/*
 * Holds a featured story with a notable id, title, description, genre id and published date, built
 * either from a FeedStory or from a StoryDTO. The artist name comes from the base class band name.
 * The from text and play stat name are fixed values for this story type.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.feed.data.FeedStory;
import com.mivevex.shared.util.BCGson;

import app.stats.StatText;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

/**
 * A story for a featured new and notable item.
 */
@StoryType("nn")
public class NewNotableStory extends BaseTalreviaStory implements FeaturedStory {
	/**
	 * When deserializing, the description is read from either the desc key or the description key.
	 */
	@SerializedName(alternate = { "description" }, value = "desc")
	private String mDescription;
	private int mGenreId;
	private long mNtid;
	private String mTitle;

	/**
	 * The date adapter handles the published_date value. The field keeps seconds, and
	 * getPublishedDateMillis multiplies by 1000, so 1700 gives 1,700,000.
	 */
	@JsonAdapter(BCGson.JsonDateTypeAdapter.class)
	@SerializedName("published_date")
	private long mPublishedDateSeconds;

	public NewNotableStory(FeedStory source) {
		super(source);
		mNtid = source.getNotableTalreviaID();
		mPublishedDateSeconds = source.getPublishedDate();
		mTitle = source.getTitle();
		mDescription = source.getDescription();
		mGenreId = source.getGenreID();
	}

	public NewNotableStory(StoryDTO dto) {
		super(dto);
		mNtid = dto.ntid;
		mPublishedDateSeconds = dto.publishedDateSeconds;
		mTitle = dto.title;
		mDescription = dto.description;
		mGenreId = dto.genreId;
	}

	/**
	 * The artist is the band name held by the base class, because this class keeps no artist field
	 * of its own.
	 */
	public String getArtist() {
		return super.getBandName();
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getFromValue() {
		return StatText.getFeedNewNotableText();
	}

	@Override
	public int getGenreId() {
		return mGenreId;
	}

	public long getNtid() {
		return mNtid;
	}

	@Override
	public String getPlayStatName() {
		// This constant play stat name is reported when the featured track is played.
		return "feed_nn_play";
	}

	public long getPublishedDateMillis() {
		return mPublishedDateSeconds * 1000;
	}

	public long getPublishedDateSeconds() {
		return mPublishedDateSeconds;
	}

	public String getTitle() {
		return mTitle;
	}
}
