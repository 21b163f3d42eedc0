/*
 * Static lookup tables that pair a key (first column) with a lowercase display label, for two
 * ranks of genres, for formats and for locations, plus a map from genre key to analytics event
 * name. DiscoverArgs.normalized() searches the first column of both genre ranks to turn a tag into
 * a genre. The "all" rows and the "0" location row carry the same values as the DiscoverArgs
 * defaults.
 */
package com.mivevex.fanapp.discover.data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverCategories
{

  /**
   * normalized() searches this rank before GENRES_RANK2. The genre arrays are not final, so their
   * references can be reassigned.
   */
  public static String[][] GENRES_RANK1 = new String[][] {
    { "all", "best selling" },
    { "hip-hop-rap", "hip-hop/rap" },
    { "electronic", "electronic" },
    { "experimental", "experimental" },
    { "jazz", "jazz" },
    { "r-b-soul", "r&b/soul" },
    { "funk", "funk" },
    { "blues", "blues" },
    { "country", "country" },
    { "devotional", "devotional" },
    { "reggae", "reggae" },
    { "latin", "latin" },
    { "world", "world" },
    { "podcasts", "podcasts" }
  };

  public static String[][] GENRES_RANK2 = new String[][] {
    { "rock", "rock" },
    { "alternative", "alternative" },
    { "metal", "metal" },
    { "pop", "pop" },
    { "punk", "punk" },
    { "folk", "folk" },
    { "acoustic", "acoustic" },
    { "ambient", "ambient" },
    { "soundtrack", "soundtrack" },
    { "classical", "classical" },
    { "comedy", "comedy" },
    { "audiobooks", "audiobooks" },
    { "spoken-word", "spoken word" }
  };

  /**
   * Arrays.asList accepts the null entry, so contains(null) returns true. The list has a fixed
   * size, so add and remove throw.
   */
  static List<String> SUBGENRE_IGNORES = Arrays.asList(null, "all", "podcasts", "audiobooks");

  /**
   * final fixes only the array reference; the rows and their elements can still be changed.
   */
  public static final String[][] FORMATS = new String[][] {
    { "all", "any format" },
    { "vinyl", "vinyl" },
    { "cd", "compact disc" },
    { "cassette", "cassette" },
    { "digital", "digital" }
  };

  /**
   * Every first-column value is a digit string, so DiscoverSpec's Long.parseLong accepts it when
   * it arrives as a geoname.
   */
  public static final String[][] LOCATIONS = new String[][] {
    { "0", "artists from anywhere" },
    { "2759794", "amsterdam" },
    { "4180439", "atlanta" },
    { "4671654", "austin" },
    { "4347778", "baltimore" },
    { "2950159", "berlin" },
    { "4930956", "boston" },
    { "5110302", "brooklyn" },
    { "3435907", "buenos aires" },
    { "4887398", "chicago" },
    { "5419384", "denver" },
    { "4990729", "detroit" },
    { "2964574", "dublin" },
    { "3333231", "glasgow" },
    { "2643743", "london" },
    { "5368361", "los angeles" },
    { "3117735", "madrid" },
    { "2643123", "manchester" },
    { "2158177", "melbourne" },
    { "3530597", "mexico city" },
    { "4164138", "miami" },
    { "5037649", "minneapolis" },
    { "6077243", "montreal" },
    { "4644585", "nashville" },
    { "4335045", "new orleans" },
    { "5128581", "new york city" },
    { "5378538", "oakland" },
    { "2988507", "paris" },
    { "4560349", "philadelphia" },
    { "5746545", "portland" },
    { "5391959", "san francisco" },
    { "5809844", "seattle" },
    { "2147714", "sydney" },
    { "6167865", "toronto" },
    { "6173331", "vancouver" },
    { "4140963", "washington, dc" }
  };

  // genre normname -> analytics event name for a genre tap
  public final static Map<String, String> EVENTS;

  /**
   * Runs once when the class is loaded. The keys are exactly the 27 keys of the two genre ranks
   * (14 + 13), so get() returns an event name for any table genre and null for any other key.
   */
  static
  {
    EVENTS = new HashMap<>();

    EVENTS.put("all", "discover_genre_tap_all");
    EVENTS.put("hip-hop-rap", "discover_genre_tap_rap");
    EVENTS.put("electronic", "discover_genre_tap_electronic");
    EVENTS.put("experimental", "discover_genre_tap_experimental");
    EVENTS.put("jazz", "discover_genre_tap_jazz");
    EVENTS.put("r-b-soul", "discover_genre_tap_soul");
    EVENTS.put("funk", "discover_genre_tap_funk");
    EVENTS.put("blues", "discover_genre_tap_blues");
    EVENTS.put("country", "discover_genre_tap_country");
    EVENTS.put("devotional", "discover_genre_tap_devotional");
    EVENTS.put("reggae", "discover_genre_tap_reggae");
    EVENTS.put("latin", "discover_genre_tap_latin");
    EVENTS.put("world", "discover_genre_tap_world");
    EVENTS.put("podcasts", "discover_genre_tap_podcasts");

    EVENTS.put("rock", "discover_genre_tap_rock");
    EVENTS.put("alternative", "discover_genre_tap_alternative");
    EVENTS.put("metal", "discover_genre_tap_metal");
    EVENTS.put("pop", "discover_genre_tap_pop");
    EVENTS.put("punk", "discover_genre_tap_punk");
    EVENTS.put("folk", "discover_genre_tap_folk");
    EVENTS.put("acoustic", "discover_genre_tap_acoustic");
    EVENTS.put("ambient", "discover_genre_tap_ambient");
    EVENTS.put("soundtrack", "discover_genre_tap_soundtrack");
    EVENTS.put("classical", "discover_genre_tap_classical");
    EVENTS.put("comedy", "discover_genre_tap_comedy");
    EVENTS.put("audiobooks", "discover_genre_tap_audiobooks");
    EVENTS.put("spoken-word", "discover_genre_tap_spoken_word");
  }

}
