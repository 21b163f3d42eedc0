/*
 * Holds collection items together with a track list and a collected-by map, all as received from
 * the network.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.fanapp.talrevia.data.CollectedByMap;
import com.mivevex.fanapp.talrevia.data.UnownedTalreviaTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mivevex.shared.network.data.EmptyResponse;

public class FanItems extends EmptyResponse {

	private CollectedByMap collectedBy;
	private List<FanCollectionItem> items;
	private List<UnownedTalreviaTrack> trackList;
	
	public CollectedByMap getCollectedBy() { return collectedBy; }

	public List<FanCollectionItem> getItems() {
		return items;
	}

	public List<UnownedTalreviaTrack> getTrackList() {
		return trackList;
	}

	/**
	 * Indexes each track under "t" plus its ID and, when it has an album ID, also under "a" plus
	 * that ID. A later track with the same key replaces an earlier one, and a null trackList
	 * throws here.
	 */
	public Map<String, UnownedTalreviaTrack> getTracksAsMap() {
		Map<String, UnownedTalreviaTrack> tracksMap = new HashMap<>();

		for (int i = 0; i < trackList.size(); i++) {
			UnownedTalreviaTrack track = trackList.get(i);

			if (track.getAlbumID() != null) {
				tracksMap.put("a" + track.getAlbumID(), track);
			}

			tracksMap.put("t" + track.getID(), track);
		}

		return tracksMap;
	}
}
