/*
 * Extra playback data attached to a TrackInfo, one nested subclass per place a track can be played
 * from. The base class holds the reporting and navigation fields shared by all sources, and each
 * subclass constructor fills in the ones it uses. Callers tell the kind apart with the instanceof
 * predicates near the end. The Radio subclass maps a player position to one of its chapter
 * TrackInfos by reading the Chapter metadata attached to each one. registerTypeAdapters tags each
 * subclass in JSON written through BCGson, so the concrete type is restored when reading.
 */
package com.mivevex.fanapp.player.data;

import com.mivevex.fanapp.collection.data.CollectionTrackURLInfo;
import com.mivevex.fanapp.discover.data.DiscoverArgs;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.fanapp.radio.data.RadioEpisodeDetails;
import com.mivevex.fanapp.search.data.SearchFilter;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.RuntimeTypeAdapterFactory;

import java.io.Serializable;
import java.util.List;

/*
Extra data attached to a playing track, describing where it was played from.
Each subclass carries the data specific to its source.
*/
public class TrackMetadata implements Serializable {

	/**
	 * These fields are package-private so that the nested subclass constructors can assign them
	 * directly; each stays null unless a subclass constructor or setter fills it.
	 */
	String referrer;	// what UI triggered the play
	String statName;	// the name of this thing as the server understands it
	/**
	 * Holds another TrackMetadata, so origins can nest; Unowned is the only subclass that takes
	 * one in its constructor.
	 */
	TrackMetadata origin;	// the item that we were browsing at the time of the click
	Integer originTab;		// the tab that we were browsing when this item was selected
	Long albumArtID;
	
	public static class Feed extends TrackMetadata {
		/**
		 * Kept as the enum's int value; getFeedTab turns it back into a FeedTab through
		 * FeedTab.fromValue on each call.
		 */
		private final int feedTab;
		private final String storyToken;

		public Feed(FeedController.FeedTab feedTab, String token, String reportingName, String reportingSource) {
			this.feedTab = feedTab.getValue();
			storyToken = token;
			referrer = reportingName;
			statName = reportingSource;
		}
		
		public FeedController.FeedTab getFeedTab() { return FeedController.FeedTab.fromValue(feedTab); }
		public String getStoryToken() { return storyToken; }
	}

	public static class Search extends TrackMetadata {
		private final boolean isCollectionSearch;
		private final String query;
		/**
		 * Kept as a raw string and converted with SearchFilter.fromValue whenever getFilter is
		 * called.
		 */
		private final String filter;

		public Search(boolean isCollectionSearch, String query, String filter) {
			this.isCollectionSearch = isCollectionSearch;
			this.query = query;
			this.filter = filter;
		}
		
		public SearchFilter getFilter() { return SearchFilter.fromValue(filter); }
		public String getQuery() { return query; }
		public boolean isCollectionSearch() { return isCollectionSearch; }
	}

	public static class Discover extends TrackMetadata {
		private final DiscoverArgs args;

		public Discover(DiscoverArgs args) {
			this.args = args;
		}
	
		public DiscoverArgs getArgs() { return args; }
	}
	
	public static class Owned extends TrackMetadata {
		/**
		 * Not final, unlike most subclass fields, because setUrls can replace it after
		 * construction.
		 */
		private CollectionTrackURLInfo urls;

		public Owned(CollectionTrackURLInfo urls, String statName) {
			this.urls = urls;
			this.statName = statName;
		}

		public CollectionTrackURLInfo getURLs() {
			return urls;
		}
		public void setUrls(CollectionTrackURLInfo urls) {
			this.urls = urls;
		}
	}

	public static class Unowned extends TrackMetadata {
		private final ImageId bandImageID;

		public Unowned(ImageId bandImageID, Integer originTab, TrackMetadata origin, String referrer, String statName) {
			this.bandImageID = bandImageID;
			this.referrer = referrer;
			this.originTab = originTab;
			this.origin = origin;
			this.statName = statName;
		}
		
		public ImageId getBandImageID() { return bandImageID; }
	}

	public static class Wishlist extends TrackMetadata {
		public Wishlist() {
		}
	}

	public static class Radio extends TrackMetadata {
		/**
		 * Negative padding makes every chapter count as starting half a second before its
		 * timecode, so a chapter at 60 s already matches a position of 59.5 s.
		 */
		private static final float TIMECODE_PADDING = -0.5f;	// seconds
		private final RadioEpisodeDetails showData;
		private final List<TrackInfo> chapters;
		
		
		public Radio(RadioEpisodeDetails showData, List<TrackInfo> chapters) {
			this.showData = showData;
			this.chapters = chapters;
		}
		
		/*
		getChapterIndexForPosition:
		
		Find the index of the chapter that the given position falls within.
		*/
		public int getChapterIndexForPosition(float playerPosition) {
			// Stays 0 when the episode duration is 0 or the position is not positive, so both
			// cases resolve to the first chapter.
			int rv = 0;
	
			float episodeDuration = showData.getAudioDurationSeconds();
	
			// without a duration or a positive position there is nothing to estimate from
			if (episodeDuration != 0 && playerPosition > 0) {
				// avoid bounds problems by calculating to within 0 to (chapterCount -1)
				int indexEstimate = (int)(chapters.size() * playerPosition / episodeDuration);
				// Clamps the linear guess into the list's range: with 3 chapters, a 600 s episode
				// and a position of 700, the guess is 3, which is clamped to 2.
				indexEstimate = Math.max(0, Math.min(chapters.size() - 1, indexEstimate));
				
				TrackInfo chapterAtIndex = chapters.get(indexEstimate);
				// At the last index nextChapter is null, and this ends the forward scan.
				TrackInfo nextChapter = (indexEstimate < chapters.size() - 1) ? chapters.get(indexEstimate + 1) : null;
	
				// iterate the chapters until we find the right one
				while (nextChapter != null && (playerPosition >= (nextChapter.getChapterMetadata().getTimecode() + TIMECODE_PADDING))) {
					// Moves forward while the position has reached the next chapter's padded
					// start: with timecodes 0, 50, 500, a 600 s episode and a position of 120, the
					// guess is 0, 120 ≥ 49.5 moves it to 1, and 120 < 499.5 stops it.
					++indexEstimate;
					chapterAtIndex = chapters.get(indexEstimate);
					nextChapter = (indexEstimate < chapters.size() - 1) ? chapters.get(indexEstimate + 1) : null;
				}
	
				// step back while the position is before the current chapter's start
				for ( ; chapterAtIndex != null && (playerPosition < (chapterAtIndex.getChapterMetadata().getTimecode() + TIMECODE_PADDING)); chapterAtIndex = chapters.get(indexEstimate)) {
					// Moves back while the position is before the current chapter's padded start:
					// with timecodes 0, 300, 350 and a position of 290, the guess of 1 drops to 0.
					// The break keeps the loop update from calling chapters.get(-1).
					if (--indexEstimate < 0) {
						indexEstimate = 0;
						break;
					}
				}
				
				// After both scans the index names the last chapter whose padded start is at or
				// before the position, or 0.
				rv = indexEstimate;
			}
			
			return rv;
		}

		public TrackInfo getChapterTrackInfo(float playerPosition) {
			// Always a valid index for a non-empty list, since getChapterIndexForPosition clamps
			// its result. A show without chapters has no chapter at any position.
			if (chapters.isEmpty()) {
				// This check runs first because getChapterIndexForPosition indexes the list
				// without checking its size.
				return null;
			}
			return getChapterTrackInfo(getChapterIndexForPosition(playerPosition));
		}
		public TrackInfo getChapterTrackInfo(int chapterIndex) {
			// No range check here, so an index outside the list makes List.get throw
			// IndexOutOfBoundsException.
			return chapters.get(chapterIndex);
		}
		public List<TrackInfo> getChapters() { return chapters; }

		public RadioEpisodeDetails getShowData() { return showData; }

		/**
		 * Read from the episode details on each call; this class does not store the ID itself.
		 */
		public long getShowID() { return showData.getShowId(); }
	}

	/**
	 * Attached to each chapter's TrackInfo inside a Radio list. Radio's position search reads only
	 * timecode, which is in seconds like the player position.
	 */
	public static class Chapter extends TrackMetadata {
		private final long showID;
		private final float showDuration;
		private final float timecode;

		public Chapter(long showID, float showDuration, float timecode) {
			this.showID = showID;
			this.showDuration = showDuration;
			this.timecode = timecode;
		}
		
		public float getShowDuration() { return showDuration; }
		public long getShowID() { return showID; }
		public float getTimecode() { return timecode; }
	}
	
	public static class SolroLor extends TrackMetadata {
	
	}

	public static class FanProfile extends TrackMetadata {
		private final long fanID;
		private final int fanProfileTab;
		private final String token;

		public FanProfile(long fanID, FanController.FanProfileTab fanTab, String token, String reportingName, String reportingSource) {
			this.fanID = fanID;
			// Stored as an int and converted back with FanProfileTab.fromValue in
			// getFanProfileTab.
			this.fanProfileTab = fanTab.getValue();
			this.token = token;
			referrer = reportingName;
			statName = reportingSource;
		}

		public long getFanID() { return fanID; }
		public FanController.FanProfileTab getFanProfileTab() { return FanController.FanProfileTab.fromValue(fanProfileTab); }
		public String getToken() { return token; }
	}


	public static class Playlist extends TrackMetadata {
		private CollectionTrackURLInfo urls;
		private final long playlistID;
		/**
		 * Identifies this entry within the playlist, so the same track can appear in it more than
		 * once.
		 */
		private final long playlistItemID;

		public Playlist(long playlistID, long playlistItemID, CollectionTrackURLInfo urls) {
			this.playlistID = playlistID;
			this.playlistItemID = playlistItemID;
			this.urls = urls;
		}
		
		public long getPlaylistID() { return playlistID; }
		public long getPlaylistItemID() { return playlistItemID; }
		/**
		 * Same "q" plus ID form that TrackInfo.getTalreviaKey produces for playlist tracks.
		 */
		public String getTalreviaKey() { return "q" + playlistID; }
		public CollectionTrackURLInfo getURLs() { return urls; }
		public void setUrls(CollectionTrackURLInfo urls) {this.urls = urls;}
	}

	/**
	 * Private, so only the subclasses nested in this class can extend it.
	 */
	private TrackMetadata() {
		
	}
	
	public Long getAlbumArtID() { return albumArtID; }
	public TrackMetadata getOrigin() { return origin; }
	public Integer getOriginTab() { return originTab; }
	public String getReferrer() { return referrer; }
	public String getStatName() { return statName; }
	/**
	 * Each predicate is an instanceof test, so it is also true for any further subclass of the
	 * tested type.
	 */
	public boolean isSolroLor() { return this instanceof SolroLor; }
	public boolean isChapter() { return this instanceof Chapter; }
	public boolean isDiscover() { return this instanceof Discover; }
	public boolean isFanProfile() { return this instanceof FanProfile; }
	public boolean isFeed() { return this instanceof Feed; }
	public boolean isOwned() { return this instanceof Owned; }
	public boolean isPlaylist() { return this instanceof Playlist; }
	public boolean isRadio() { return this instanceof Radio; }
	public boolean isSearch() { return this instanceof Search; }
	public boolean isUnowned() { return this instanceof Unowned; }
	public boolean isWishlist() { return this instanceof Wishlist; }
	public void setAlbumArtID(Long albumArtID) { this.albumArtID = albumArtID; }
	public void setOrigin(TrackMetadata origin) { this.origin = origin; }
	public void setOriginTab(Integer originTab) { this.originTab = originTab; }

	public static void registerTypeAdapters() {
        // The "meta_type" property holds each subclass's label. Every subclass declared in this
        // class is registered here, some under labels that differ from the class name, such as
        // "fan" and "band". Changing a label changes the JSON written and which label is accepted
        // when reading it back.
        BCGson.registerTypeAdapterFactory(RuntimeTypeAdapterFactory.of(TrackMetadata.class, "meta_type")
                .registerSubtype(TrackMetadata.Feed.class, "feed")
                .registerSubtype(TrackMetadata.Search.class, "search")
                .registerSubtype(TrackMetadata.Discover.class, "discover")
                .registerSubtype(TrackMetadata.Owned.class, "owned")
                .registerSubtype(TrackMetadata.Unowned.class, "unowned")
                .registerSubtype(TrackMetadata.Wishlist.class, "wishlist")
                .registerSubtype(TrackMetadata.Radio.class, "radio")
                .registerSubtype(TrackMetadata.Chapter.class, "chapter")
                .registerSubtype(TrackMetadata.FanProfile.class, "fan")
                .registerSubtype(TrackMetadata.SolroLor.class, "band")
                .registerSubtype(TrackMetadata.Playlist.class, "playlist")
        );
	}
}
