/*
 * A saved discover filter, with spec ID, name, and genre, tag, location and format given by IDs
 * and names. It converts both ways with DiscoverArgs: the constructor stores a null geoname as 0,
 * and toArgs() writes the location back as a decimal string, so "no location" comes back as "0",
 * the default location. equals and hashCode use the IDs, the name and the format, but not
 * genreNormName or tagName.
 */
package com.mivevex.fanapp.discover.data;

import com.google.gson.annotations.SerializedName;

import util.ObjectUtils;
import util.StringUtils;

public class DiscoverSpec
{
  @SerializedName("spec_id")
  private long id;

  @SerializedName("spec_name")
  private String name;

  private String format;

  private long formatTypeID;

  private int genreID;
  private String genreNormName;

  private long geonameID;
  private String geonameName;

  private long tagID;
  private String tagName;

  private DiscoverSpec()
  {
  }

  public DiscoverSpec(DiscoverArgs args)
  {
    this.genreNormName = args.getGenre();
    this.tagName = args.getTag();
    // Long.parseLong throws NumberFormatException on a non-numeric geoname. Example: "2643743"
    // becomes 2643743.
    this.geonameID = args.getGeoname() == null ? 0 : Long.parseLong(args.getGeoname());
    this.format = args.getFormat();
  }

  public boolean equals(Object object)
  {
    if (!(object instanceof DiscoverSpec))
    {
      return false;
    }

    DiscoverSpec spec = (DiscoverSpec) object;

    // A spec built from DiscoverArgs leaves id, genreID and tagID at 0, so two such specs that
    // differ only in genre or tag compare equal.
    return spec.getID() == getID()
        && ObjectUtils.areEqual(spec.getName(), getName())
        && spec.getGenreID() == getGenreID()
        && spec.getGeonameID() == getGeonameID()
        && spec.getTagID() == getTagID()
        && ObjectUtils.areEqual(spec.getFormat(), getFormat());
  }

  public String getFormat()
  {
    return this.format;
  }

  public long getFormatTypeID()
  {
    return this.formatTypeID;
  }

  public int getGenreID()
  {
    return this.genreID;
  }

  public String getGenreNormName()
  {
    return this.genreNormName;
  }

  public long getGeonameID()
  {
    return this.geonameID;
  }

  public String getGeonameName()
  {
    return this.geonameName;
  }

  public long getID()
  {
    return this.id;
  }

  public String getName()
  {
    return this.name;
  }

  public long getTagID()
  {
    return this.tagID;
  }

  public String getTagName()
  {
    return this.tagName;
  }

  public int hashCode()
  {
    return ObjectUtils.hash(getClass(), getID(), getGenreID(), getGeonameID(), getTagID(), getFormat(), getName());
  }

  public DiscoverArgs toArgs()
  {
    // The DiscoverArgs constructor turns empty strings into null. A geonameID of 0 becomes "0",
    // which normalized() later sets to null.
    return new DiscoverArgs(getGenreNormName(), getTagName(),
        String.valueOf(getGeonameID()), getFormat());
  }

  public String toKey()
  {
    // Built with string concatenation, so a null genre, tag or format appears as "null".
    return getGenreNormName() + "," + getTagName() + "," + getGenreNormName() + "," + getGeonameID() + "," + getFormat();
  }

  public String toString()
  {
    return getID() + "," + getGenreNormName() + "," + getTagName() + "," + getGenreNormName() + "," + getGeonameID() + "," + getGenreNormName() + "," + getFormat();
  }

}
