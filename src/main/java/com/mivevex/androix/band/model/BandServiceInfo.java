/*
 * Pairs a band with service fields: service id, new date and service count. It can be built from a
 * bootstrap FanInfo.BandService or from a JSON object, and both routes produce a BandFull. The
 * bootstrap route fills only the profile fields and passes empty show, discography, merch and
 * artist lists, so that band has no items and isLabel is false.
 */
package com.mivevex.androix.band.model;

import com.mivevex.fanapp.user.data.FanInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class BandServiceInfo {

	private final long mBandId;
	private final long mServiceId;
	private final long mNewDate;
	private final int mServiceCount;
	private final BandFull mBandInfo;

	public BandServiceInfo(final long bandId, final long serviceId, final long newDate, final int serviceCount, final BandFull bandInfo) {
		mBandId = bandId;
		mServiceId = serviceId;
		mNewDate = newDate;
		mServiceCount = serviceCount;
		mBandInfo = bandInfo;
	}

	public BandServiceInfo(final FanInfo.BandService service) {
		mBandId = service.getBandID();
		mServiceId = service.getServiceId();
		// A missing new date becomes 0, so getNewDate can stay primitive.
		mNewDate = service.getNewDate() == null ? 0 : service.getNewDate();
		mServiceCount = service.getServiceCount();
		final FanInfo.BandService.Band band = service.getBandInfo();
		// Bootstrap bands are always marked as not followed.
		mBandInfo = new BandFull(band.getID(), band.getName(), band.getBio(), band.getImageID(), band.getHeaderImageID(),
				false, band.getBandcampUrl(), band.getLocation(), new ArrayList<BandShow>(), BandSite.fromBootstrap(band.getSites()),
				new ArrayList<DiscographyItem>(), new ArrayList<MerchographyItem>(), new ArrayList<LabelArtist>(), band.getNavbarTitles());
	}

	/**
	 * Missing numeric fields read as 0. band_info must be present because BandFull.parseJSON reads
	 * from the object it is given.
	 */
	public static BandServiceInfo fromJSON(final JSONObject serviceJSON) {
		final long bandId = serviceJSON.optLong("band_id");
		final long serviceId = serviceJSON.optLong("service_id");
		final long newDate = serviceJSON.optLong("new_date");
		final int serviceCount = serviceJSON.optInt("service_count");
		final BandFull bandInfo = BandFull.parseJSON(serviceJSON.optJSONObject("band_info"));

		return new BandServiceInfo(bandId, serviceId, newDate, serviceCount, bandInfo);
	}

	public long getBandId() {
		return mBandId;
	}

	public BandFull getBandInfo() {
		return mBandInfo;
	}

	public long getNewDate() {
		return mNewDate;
	}

	public int getServiceCount() {
		return mServiceCount;
	}

	public long getServiceId() {
		return mServiceId;
	}

}
