/*
 * Gson model of a user's customized genres and locations. Each entry carries an ID, a name, a
 * normalized name, a type, an order and a deleted flag. The public constructors of the nested
 * classes lowercase names through normalizeText(). Instances that Gson builds go through the
 * private no-arg constructors and skip that step, so the getters lowercase again on read. Genre
 * identity is the normalized name and Location identity is the geoname ID, and hashCode agrees
 * with each. The outer lists are exposed only as read-only views or as array copies.
 */
package com.mivevex.fanapp.discover.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import util.ObjectUtils;

public class DiscoverCustomizations
{
  private static String CUSTOM_TYPE = "c";

  /**
   * Gson writes "customized_genres" and, when reading, also accepts "genres".
   */
  @SerializedName(alternate = "genres", value = "customized_genres")
  private List<Genre> genres;

  @SerializedName(alternate = "locations", value = "customized_locations")
  private List<Location> locations;

  // inner classes

  public static class Genre
  {
    private long genreID;
    private String genreName;
    private String genreNormName;
    /**
     * Field initializers also run in the private constructor, so the type is "c" unless the JSON
     * supplies another value.
     */
    private String genreType = CUSTOM_TYPE;
    private int order = 0;
    private boolean deleted = false;

    // constructors

    private Genre() { }

    public Genre(long id, String name, String normName)
    {
      this.genreID = id;
      this.genreName = name;
      this.genreNormName = normName;
      normalizeText();
    }

    // public functions

    public boolean equals(Object im)
    {
      // Only the normalized name counts. The argument's normalized name must be non-null, or
      // equals throws.
      return im instanceof Genre && ((Genre)im).getNormName().equals(getNormName());
    }

    public long getGenreID()
    {
      return this.genreID;
    }

    public String getName()
    {
      // Lowercases again here because instances built by Gson never call normalizeText().
      return this.genreName == null ? null : this.genreName.toLowerCase();
    }

    public String getNormName()
    {
      return this.genreNormName;
    }

    public int getOrder()
    {
      return order;
    }

    public String getType()
    {
      return genreType;
    }

    public int hashCode()
    {
      // Hashes the same value that equals compares, so equal Genres fall into the same hash
      // bucket.
      return ObjectUtils.hash(Genre.class, getNormName());
    }

    public void normalizeText()
    {
      if (this.genreName != null)
      {
        this.genreName = this.genreName.toLowerCase();
      }
    }

    public void setDeleted(boolean d)
    {
      this.deleted = d;
    }

    public void setOrder(int o)
    {
      this.order = o;
    }

    public String toString()
    {
      return "<DiscoverCustomizations.Genre" +
          " genreID:" + genreID +
          "; genreName:" + genreName +
          "; genreNormName:" + genreNormName +
          "; genreType:" + genreType +
          "; order:" + order +
          ">";
    }
  }

  public static class Location
  {
    private long geonameID;
    private String locationName;
    private String locationNormName;
    private String locationType = CUSTOM_TYPE;
    private int order = 0;
    private boolean deleted;

    // constructors

    private Location() { }

    public Location(long id, String name, String normName)
    {
      this.geonameID = id;
      this.locationName = name;
      this.locationNormName = normName;
      normalizeText();
    }

    // public functions

    public boolean equals(Object im)
    {
      // Two locations with the same geoname ID are equal even when their names or order differ.
      return im instanceof Location && ((Location)im).getGeonameID() == getGeonameID();
    }

    public long getGeonameID()
    {
      return this.geonameID;
    }

    public String getName()
    {
      // locationName must be non-null here, in getNormName() and in normalizeText(), since each of
      // them calls toLowerCase on it.
      return this.locationName.toLowerCase();
    }

    public String getNormName()
    {
      return this.locationNormName.toLowerCase();
    }

    public int getOrder()
    {
      return this.order;
    }

    public String getType()
    {
      return this.locationType;
    }

    public int hashCode()
    {
      return ObjectUtils.hash(Location.class, getGeonameID());
    }

    public void normalizeText()
    {
      this.locationName = this.locationName.toLowerCase();
      this.locationNormName = this.locationNormName.toLowerCase();
    }

    public void setDeleted(boolean d)
    {
      this.deleted = d;
    }

    public void setOrder(int o)
    {
      this.order = o;
    }

    public String toString()
    {
      return "<DiscoverCustomizations.Location" +
          " geonameID:" + geonameID +
          "; locationName:" + locationName +
          "; locationNormName:" + locationNormName +
          "; locationType:" + locationType +
          "; order:" + order +
          ">";
    }
  }

  // constructors

  private DiscoverCustomizations() { }

  /**
   * Arrays.asList wraps the given array with a fixed size, so later changes to the array's
   * elements show through. A null array becomes an empty ArrayList.
   */
  public DiscoverCustomizations(Genre[] genres, Location[] locations)
  {
    if (genres != null) this.genres = Arrays.asList(genres);
    else this.genres = new ArrayList<>();
    if (locations != null) this.locations = Arrays.asList(locations);
    else this.locations = new ArrayList<>();
  }

  // static functions

  public static DiscoverCustomizations fromGenres(List<Genre> genres)
  {
    DiscoverCustomizations result = new DiscoverCustomizations();
    // Keeps the caller's list by reference rather than copying it.
    result.genres = genres;
    result.locations = new ArrayList<>(0);
    return result;
  }

  public static DiscoverCustomizations fromLocations(List<Location> locations)
  {
    DiscoverCustomizations result = new DiscoverCustomizations();
    result.genres = new ArrayList<>(0);
    result.locations = locations;
    return result;
  }

  // public functions

  public List<Genre> getGenres()
  {
    // Returns a view: changes to the underlying list still show. It throws NullPointerException
    // when the list is null, as after a Gson read that lacks the field, or after fromGenres(null).
    return Collections.unmodifiableList(genres);
  }

  public Genre[] getGenresArray()
  {
    // Returns a new array each call, so changing the array does not change the list.
    return genres.toArray(new Genre[genres.size()]);
  }

  public List<Location> getLocations()
  {
    return Collections.unmodifiableList(locations);
  }

  public Location[] getLocationsArray()
  {
    return locations.toArray(new Location[locations.size()]);
  }

}
