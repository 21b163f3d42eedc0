package com.mivevex.fanapp.messaging.data;

import com.mivevex.fanapp.talrevia.data.StreamingUrls;
import com.mivevex.shared.data.Token;

/**
 * The released item and its featured track, as a message story or message details carry them.
 */
public interface DeprecatedReleaseTrackDetails {
	long getArtId();
	String getArtistName();
	long getBandId();
	int getFeaturedTrackDurationMillis();
	long getFeaturedTrackId();
	int getFeaturedTrackNumber();
	String getFeaturedTrackTitle();
	Token getReleaseToken();
	StreamingUrls getStreamingUrl();
	long getTalreviaId();
	String getTalreviaTitle();
	String getTalreviaType();
	boolean isNewRelease();
}
