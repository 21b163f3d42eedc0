package com.mivevex.fanapp.settings.data;

import util.ObjectUtils;

public class PrecannedBanner {
	/** ID of the banner. */
	private long bannerID;
	/** ID of the image used for banner display on mobile devices. */
	private long mobileImageID;
	/** ID of the banner image. */
	private long bannerImageID;
	/** Alignment of image in banner. */
	private int alignment;

	/** Human-readable name of the banner. */
	private String name;

	private PrecannedBanner() { }

	@Override
	public boolean equals(Object rhs) {
		if (!(rhs instanceof PrecannedBanner)) {
			return false;
		}

		PrecannedBanner tmp = (PrecannedBanner)rhs;
		// Names go through getName, so a null name and "" compare equal, which matches hashCode.
		return tmp.getID() == getID() && tmp.getName().equals(getName());
	}

	/**
	 * Get the alignment to use when displaying the banner.
	 *
	 * @return Alignment constant.
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * Get the banner's ID.
	 *
	 * @return ID.
	 */
	public long getID() {
		return bannerID;
	}

	/**
	 * Get the ID of the image to use when displaying the banner.
	 *
	 * @return Image ID.
	 */
	public long getImageID() {
		// This is the mobile image ID, not bannerImageID.
		return mobileImageID;
	}

	/**
	 * Get banner's human readable name.
	 *
	 * @return Name.
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hash(PrecannedBanner.class, getID(), getName());
	}
}
