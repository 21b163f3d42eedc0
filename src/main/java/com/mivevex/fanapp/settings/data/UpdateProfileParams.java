package com.mivevex.fanapp.settings.data;

/**
 * Object used to update a fan's profile.
 */
public class UpdateProfileParams {
	private String mName;
	private String mBio;
	private String mLocation;
	private String mWebsiteUrl;
	private Long mImageID;
	private String mImageHash;
	private Long mBannerID;
	private Long mCustomBannerImageID;
	private String mCustomBannerImageHash;

	@SuppressWarnings("unused")
	private UpdateProfileParams() { }

	public UpdateProfileParams(Long imageID, String imageHash) {
		mName = null;
		mBio = null;
		mLocation = null;
		mWebsiteUrl = null;

		// The image ID and hash are kept only as a pair. If either is null, both stay null.
		if (null != imageID && null != imageHash) {
			mImageID = imageID;
			mImageHash = imageHash;
		}

		mBannerID = null;
		mCustomBannerImageID = null;
		mCustomBannerImageHash = null;
	}

	/**
	 * Sets only the name. Every other field is null.
	 */
	public UpdateProfileParams(String name) {
		mName = name;
		mBio = null;
		mLocation = null;
		mWebsiteUrl = null;
		mImageID = null;
		mImageHash = null;
		mBannerID = null;
		mCustomBannerImageID = null;
		mCustomBannerImageHash = null;
	}

	/**
	 * Update the user's profile.
	 *
	 * @param name User's desired name.
	 * @param bio User's profile description.
	 * @param location Location text for the user's profile.
	 * @param websiteURL Website URL that's part of the user's profile.
	 * @param imageID ID of image to use for user's profile.
	 * @param imageHash Hash of image.
	 * @param bannerID ID of precanned banner to use for fan page.
	 * @param customBannerImageID ID of custom banner to use for fan page.
	 * @param customBannerImageHash Hash of custom banner image.
	 */
	public UpdateProfileParams(String name,
								String bio,
								String location,
								String websiteURL,
								Long imageID,
								String imageHash,
								Long bannerID,
								Long customBannerImageID,
								String customBannerImageHash) {
		mName = name;
		mBio = bio;
		mLocation = location;
		mWebsiteUrl = websiteURL;

		if (null != imageID && null != imageHash) {
			mImageID = imageID;
			mImageHash = imageHash;
		}

		// Precedence: a positive bannerID wins. Otherwise a complete custom ID and hash pair is
		// used. Otherwise a bannerID of exactly 0 is kept as 0. For example, bannerID 0 with a
		// full custom pair keeps the custom image and leaves mBannerID null. A negative or null
		// bannerID without the pair leaves all banner fields null.
		if (null != bannerID && bannerID.longValue() > 0) {
			mBannerID = bannerID;
		} else if (null != customBannerImageID && null != customBannerImageHash) {
			mCustomBannerImageID = customBannerImageID;
			mCustomBannerImageHash = customBannerImageHash;
		} else if (null != bannerID && bannerID.longValue() == 0) {
			mBannerID = (long)0;
		}
	}
}
