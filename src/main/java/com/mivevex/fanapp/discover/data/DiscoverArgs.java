/*
 * Holds the filters for one discover query: genre, tag, location ID, media format and page, read
 * and written by Gson under short keys. The setters and the four-string constructor store empty
 * strings as null. normalized() returns a copy with defaults resolved: with no genre or tag it
 * sets the default genre, it moves a tag that names a ranked genre into the genre, and it sets a
 * default location or format to null. cacheKey() and equals() both compare through that copy, and
 * neither one looks at page.
 */
package com.mivevex.fanapp.discover.data;

import com.mivevex.shared.data.Genre;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiscoverArgs implements Serializable
{
  /**
   * genreIsDefault() treats this value and null alike, and normalized() sets it as the genre when
   * neither genre nor tag is set.
   */
  public static String DEFAULT_FORMAT = "all";
  public static String DEFAULT_GENRE = "all";
  /**
   * DiscoverSpec stores a null geoname as 0, so its toArgs() produces "0" here; normalized() turns
   * that back into null.
   */
  public static String DEFAULT_LOCATION = "0";

  private boolean following;

  @SerializedName("g")
  private String genre; // genre normname

  @SerializedName("t")
  private String tag; // a tag name

  @SerializedName("gn")
  private String geoname; // a geoname ID

  @SerializedName("f")
  private String format; // media format

  /**
   * Each constructor except the copy constructor starts this at 0; cacheKey() and equals() ignore
   * it.
   */
  @SerializedName("p")
  private int page;

  // constructors

  public DiscoverArgs()
  {
    this.page = 0;
  }

  /**
   * normalized() uses this copy so that it never changes the instance it is called on.
   */
  public DiscoverArgs(DiscoverArgs other)
  {
    this.genre = other.genre;
    this.tag = other.tag;
    this.geoname = other.geoname;
    this.format = other.format;
    this.page = other.page;
  }

  public DiscoverArgs(Genre genre)
  {
    this.genre = genre.getNormalizedName();
    this.page = 0;
  }

  public DiscoverArgs(String genre, String tag, String geoname, String format)
  {
    this.genre = nullIfEmpty(genre);
    this.tag = nullIfEmpty(tag);
    this.geoname = nullIfEmpty(geoname);
    this.format = nullIfEmpty(format);
    this.page = 0;
  }

  // public functions

  // key for caching results, built from the normalized args
  public String cacheKey()
  {
    // Example: tag "jazz" with no genre normalizes to genre "jazz" (a GENRES_RANK1 key), which
    // gives "g:jazz:t::gn::f:". Null parts are written as empty text.
    DiscoverArgs a = normalized();
    String gKey = a.genre == null ? "" : a.genre;
    String tKey = a.tag == null ? "" : a.tag;
    String gnKey = a.geoname == null ? "" : a.geoname;
    String fKey = a.format == null ? "" : a.format;
    return "g:" + gKey + ":t:" + tKey + ":gn:" + gnKey + ":f:" + fKey;
  }

  // compares the normalized genre, tag, geoname and format (page is ignored)
  public boolean equals(DiscoverArgs other)
  {
    // Because the parameter is DiscoverArgs, this overloads Object.equals; a call made through an
    // Object reference, as collections make it, does not reach this method. Example: {tag "rock"}
    // and {genre "rock", tag "rock"} both normalize to genre "rock" with no tag, so they are
    // equal.
    if (other == null) return false;
    DiscoverArgs us = normalized();
    DiscoverArgs them = other.normalized();
    if (!((us.genre == null && them.genre == null) || (us.genre != null && us.genre.equals(them.genre)))) return false;
    if (!((us.tag == null && them.tag == null) || (us.tag != null && us.tag.equals(them.tag)))) return false;
    if (!((us.geoname == null && them.geoname == null) || (us.geoname != null && us.geoname.equals(them.geoname)))) return false;
    if (!((us.format == null && them.format == null) || (us.format != null && us.format.equals(them.format)))) return false;
    return true;
  }

  public boolean formatIsDefault()
  {
    return format == null || format.equals(DEFAULT_FORMAT);
  }

  // creates new DiscoverArgs: the tag becomes the genre if it names one, else it stays a tag
  public DiscoverArgs fromTag(String tag)
  {
    // tag must be non-null, because tag.equals is called on it. The result starts from a fresh
    // instance with page 0, so the fields of this instance are not used.
    String genre = null;
    for (Genre g : Genre.values())
    {
      if (!tag.equals(g.normalizedName)) continue;
      genre = tag;
      tag = null;
      break;
    }
    return new DiscoverArgs().setGenre(genre).setTag(tag);
  }

  public boolean genreIsDefault()
  {
    return genre == null || genre.equals(DEFAULT_GENRE);
  }

  public boolean getFollowing()
  {
    return this.following;
  }

  public String getFormat()
  {
    return format;
  }

  public String getGenre()
  {
    return genre;
  }

  public String getGeoname()
  {
    return geoname;
  }

  public int getPage()
  {
    return this.page;
  }

  public String getTag()
  {
    return tag;
  }

  public boolean locationIsDefault()
  {
    return geoname == null || geoname.equals(DEFAULT_LOCATION);
  }

  // returns a copy with genre/tag resolved and default location and format made null
  public DiscoverArgs normalized()
  {
    DiscoverArgs result = new DiscoverArgs(this);
    // Only one of the three branches runs. In the second branch, a tag that matches no first
    // column in either rank stays as the tag, and the genre stays null.
    if (result.genre == null && result.tag == null)
    {
      // no genre or tag: use the default genre
      result.genre = DEFAULT_GENRE;
    }
    else
    if (result.tag != null && result.genre == null)
    {
      // tag names a top-level genre
      for (String[] g : DiscoverCategories.GENRES_RANK1)
      {
        // No break is needed here: after a match the tag is null, so no later row can match it.
        if (g[0].equals(result.tag))
        {
          result.genre = g[0];
          result.tag = null;
        }
      }
      for (String[] g : DiscoverCategories.GENRES_RANK2)
      {
        if (g[0].equals(result.tag))
        {
          result.genre = g[0];
          result.tag = null;
        }
      }
    }
    else
    if (result.tag != null && result.tag.equals(result.genre))
    {
      // tag matches genre
      result.tag = null;
    }
    // The location and format defaults become null, but a genre of "all" is kept as it is.
    if (result.geoname != null && result.geoname.equals(DEFAULT_LOCATION))
    {
      result.geoname = null;
    }
    if (result.format != null && result.format.equals(DEFAULT_FORMAT))
    {
      result.format = null;
    }
    return result;
  }

  /**
   * Only null and "" become null; a string of spaces is kept.
   */
  public String nullIfEmpty(String val)
  {
    return val == null || val.isEmpty() ? null : val;
  }

  public DiscoverArgs setFormat(String format)
  {
    this.format = nullIfEmpty(format);
    return this;
  }

  public DiscoverArgs setGeoname(String geoname)
  {
    this.geoname = nullIfEmpty(geoname);
    return this;
  }

  public DiscoverArgs setGenre(String genre)
  {
    this.genre = nullIfEmpty(genre);
    return this;
  }

  /**
   * The page is stored unchecked: no range test, and no conversion through nullIfEmpty.
   */
  public DiscoverArgs setPage(int page)
  {
    this.page = page;
    return this;
  }

  public DiscoverArgs setTag(String tag)
  {
    this.tag = nullIfEmpty(tag);
    return this;
  }

  public boolean tagIsDefault()
  {
    // A tag that equals the genre counts as default, which matches the third branch of
    // normalized().
    return tag == null || (genre != null && tag.equals(genre));
  }

  /**
   * Prints the raw fields, not the normalized ones.
   */
  public String toString()
  {
    return "<DiscoverArgs" +
        " genre:" + genre +
        "; tag:" + tag +
        "; geoname:" + geoname +
        "; format:" + format +
        "; page:" + page +
        ">";
  }

}
