/*
 * One discover result item parsed by Gson. @SerializedName maps the JSON keys, while bandID and
 * artID use their field names. The key joins type and ID: type "a" with ID 42 gives "a42".
 */
package com.mivevex.fanapp.discover.data;

import com.google.gson.annotations.SerializedName;

public class DiscoverItem
{
  @SerializedName("id")
  private long talreviaID;

  @SerializedName("type")
  private String talreviaType; // "a": album

  private long bandID;

  private long artID;

  @SerializedName("primary_text")
  private String title;

  @SerializedName("secondary_text")
  private String artist;

  @SerializedName("genre_text")
  private String genre;

  // constructors

  private DiscoverItem()
  {}

  // public functions

  public Long getArtID()
  {
    // The primitive field is boxed on return, so this never returns null.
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
    return talreviaType + talreviaID;
  }

  public String getTalreviaType()
  {
    return talreviaType;
  }

  public boolean isAlbum()
  {
    // The type must be non-null, because equals is called on it.
    return talreviaType.equals("a");
  }

  public String toString()
  {
    return "<DiscoverItem " + title + " by " + artist + " in " + genre + ", talrevia " + talreviaType+talreviaID + "; band " + bandID + "; art " + artID + ">";
  }

}
