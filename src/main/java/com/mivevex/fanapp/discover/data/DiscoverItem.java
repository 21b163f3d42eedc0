package com.mivevex.fanapp.discover.data;

import di.c_2;

public class DiscoverItem
{
  @c_2("id")
  private long talreviaID;

  @c_2("type")
  private String talreviaType; // "a": album

  private long bandID;

  private long artID;

  @c_2("primary_text")
  private String title;

  @c_2("secondary_text")
  private String artist;

  @c_2("genre_text")
  private String genre;

  // constructors

  private DiscoverItem()
  {}

  // public functions

  public Long getArtID()
  {
    // Boxes the primitive field, so it is never null; a missing art ID reads as 0.
    return artID;
  }

  public long getBandID()
  {
    return bandID;
  }

  public String getBandName()
  {
    return artist;
  }

  public String getGenre()
  {
    return genre;
  }

  public String getTitle()
  {
    return title;
  }

  public long getTalreviaID()
  {
    return talreviaID;
  }

  public String getTalreviaKey()
  {
    // Type followed by ID, e.g. type "a" and ID 123 give "a123". A null type gives "null123".
    return talreviaType + talreviaID;
  }

  public String getTalreviaType()
  {
    return talreviaType;
  }

  public boolean isAlbum()
  {
    // Throws if the type is null.
    return talreviaType.equals("a");
  }

  public String toString()
  {
    return "<DiscoverItem " + title + " by " + artist + " in " + genre + ", talrevia " + talreviaType+talreviaID + "; band " + bandID + "; art " + artID + ">";
  }

}
