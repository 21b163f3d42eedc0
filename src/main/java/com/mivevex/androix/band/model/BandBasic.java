/*
 * Holds a band's core profile (id, name, bio, image ids, follow state) and builds it from a JSON
 * object. Follow behaviour comes from FollowController.DefaultFollowable, and getController
 * supplies the app-wide band follow controller. The searchable-name fields are filled only through
 * the ISearchableCollectionItem setters. Image ids and the follow flag are boxed so that an absent
 * value stays null.
 */
package com.mivevex.androix.band.model;

import com.mivevex.androix.controller.FollowController;
import com.mivevex.androix.model.ISearchableCollectionItem;

import java.io.Serializable;

import services.AppServices;

import org.json.JSONObject;

public class BandBasic extends FollowController.DefaultFollowable implements ISearchableCollectionItem, Serializable {

	private final boolean mImageIsArt;
	private final Long mHeaderImageId;
	/**
	 * Null means the follow state is unknown, which isFollowed reports as not followed.
	 */
	private final Boolean mIsFollowed;
	private Long mImageId;
	private String mName;
	private long mId;
	private String mBio;
	private String mSearchableName;
	private String mSearchableBandName;
	/**
	 * Stays false until setIsFromLoggedInRequest is called.
	 */
	private boolean mIsFromLoggedInRequest;

	/**
	 * Takes primitive ids. Here a header id of -1 stands for "none" and is stored as null. This is
	 * the only constructor that can set imageIsArt.
	 */
	public BandBasic(final long id, final String name, final String bio, final long imageId, final long headerImageId, final boolean isFollowed,
			final boolean imageIsArt) {
		mId = id;
		mName = name;
		mBio = bio;
		// Autoboxed from a primitive, so on this path the image id is never null.
		mImageId = imageId;
		mHeaderImageId = headerImageId == -1 ? null : headerImageId;
		mImageIsArt = imageIsArt;
		mIsFollowed = isFollowed;
	}

	/**
	 * Nullable ids are stored as given, and imageIsArt is always false on this path.
	 */
	public BandBasic(final long id, final String name, final String bio, final Long imageId, final Long headerImageId, final Boolean isFollowed) {
		mId = id;
		mName = name;
		mBio = bio;
		mImageId = imageId;
		mHeaderImageId = headerImageId;
		mImageIsArt = false;
		mIsFollowed = isFollowed;
	}

	public static BandBasic parseJSON(final JSONObject jband) {
		// Fall back to "id" when "band_id" is absent
		long id = jband.optLong("band_id", -1);
		if (id == -1) {
			id = jband.optLong("id");
		}

		final String name = jband.optString("name");
		String bio = jband.isNull("bio") ? null : jband.optString("bio");
		// A whitespace-only bio such as "  " becomes null, so callers only need to test for null.
		if (bio != null && bio.trim().isEmpty()) {
			bio = null;
		}

		// isNull is true for both a missing key and JSON null, and either yields a null id.
		final Long image_id = !jband.isNull("image_id") ? jband.optLong("image_id") : null;
		final Long header_image_id = !jband.isNull("header_image_id") ? jband.optLong("header_image_id", -1) : null;

		// The follow state is passed as null, so parsed bands report isFollowed false.
		return new BandBasic(id, name, bio, image_id, header_image_id, null);
	}

	public String getBio() {
		return mBio;
	}

	@Override
	public FollowController<FollowController.Followable> getController() {
		return AppServices.getBandFollowController();
	}

	public Long getHeaderImageId() {
		return mHeaderImageId;
	}

	@Override
	public long getID() {
		return mId;
	}

	public Long getImageId() {
		return mImageId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getSearchableBandName() {
		return mSearchableBandName;
	}

	@Override
	public String getSearchableName() {
		return mSearchableName;
	}

	public boolean imageIsArt() {
		return mImageIsArt;
	}

	public boolean isFollowed() {
		return Boolean.TRUE.equals(mIsFollowed);
	}

	public boolean isFromLoggedInRequest() {
		return mIsFromLoggedInRequest;
	}

	public void setBio(final String bio) {
		mBio = bio;
	}

	public void setId(final long id) {
		mId = id;
	}

	public void setImageId(final Long imageId) {
		mImageId = imageId;
	}

	public void setIsFromLoggedInRequest(final boolean isLoggedIn) {
		mIsFromLoggedInRequest = isLoggedIn;
	}

	public void setName(final String name) {
		mName = name;
	}

	@Override
	public void setSearchableBandName(final String searchableBandName) {
		mSearchableBandName = searchableBandName;
	}

	@Override
	public void setSearchableName(final String searchableName) {
		mSearchableName = searchableName;
	}

}
