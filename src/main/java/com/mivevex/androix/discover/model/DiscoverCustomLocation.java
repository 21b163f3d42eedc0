/*
 * Models a location as a discover customization item, using the location key names and keeping
 * both a name and a normalized name. Items come from a JSON array or from DiscoverCustomizations
 * locations, one per source element in order. DiscoverCustomItem handles type, ID, order, deleted
 * state and JSON output. Selection uses the numeric ID as a string rather than a name.
 */
package com.mivevex.androix.discover.model;

import com.mivevex.fanapp.discover.data.DiscoverCustomizations;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverCustomLocation extends DiscoverCustomItem
{
  private static final String JSON_KEY_ID = "geoname_id";
  private static final String JSON_KEY_TYPE = "location_type";
  private static final String JSON_KEY_NAME = "location_name";
  private static final String JSON_KEY_NORM_NAME = "location_norm_name";

  private final String mName;
  private final String mNormName;

  /**
   * Builds a CUSTOM item at order 0.
   */
  public DiscoverCustomLocation(long pId, String pNormName, String pName)
  {
    super(pId, 0);
    mName = pName;
    mNormName = pNormName;
  }

  /**
   * Missing name fields become empty strings, while type, ID, order and deleted are read by the
   * base constructor.
   */
  public DiscoverCustomLocation(JSONObject pLocationJSON)
  {
    super(pLocationJSON);
    mName = pLocationJSON.optString(JSON_KEY_NAME);
    mNormName = pLocationJSON.optString(JSON_KEY_NORM_NAME);
  }

  /**
   * The geoname ID becomes the item ID and the customization order is kept.
   */
  public DiscoverCustomLocation(DiscoverCustomizations.Location pLocation)
  {
    super(pLocation.getGeonameID(), pLocation.getOrder());
    mName = pLocation.getName();
    mNormName = pLocation.getNormName();
  }

  /**
   * Each array slot produces one item; a slot that is not an object reaches the constructor as
   * null and throws.
   */
  public static List<DiscoverCustomItem> fromJSON(JSONArray pLocationsJSON)
  {
    List<DiscoverCustomItem> locationsList = new ArrayList<DiscoverCustomItem>();
    for (int i = 0; i < pLocationsJSON.length(); i++)
    {
      locationsList.add(new DiscoverCustomLocation(pLocationsJSON.optJSONObject(i)));
    }

    return locationsList;
  }

  /**
   * A null list throws on iteration.
   */
  public static List<DiscoverCustomItem> fromDiscoverCustomizations(List<DiscoverCustomizations.Location> pLocations)
  {
    List<DiscoverCustomItem> locationsList = new ArrayList<DiscoverCustomItem>();
    for (DiscoverCustomizations.Location l : pLocations)
    {
      locationsList.add(new DiscoverCustomLocation(l));
    }

    return locationsList;
  }

  @Override
  public String getName()
  {
    return mNormName;
  }

  @Override
  public String getNormName()
  {
    return mNormName;
  }

  @Override
  public String getSelectorValue()
  {
    // The selector is the ID as a decimal string, so ID 42 gives "42".
    return "" + getID();
  }

  @Override
  public String getTypeJSONKey()
  {
    return JSON_KEY_TYPE;
  }

  @Override
  public String getIDJSONKey()
  {
    return JSON_KEY_ID;
  }

  @Override
  public String getNameJSONKey()
  {
    return JSON_KEY_NAME;
  }

  @Override
  public String getNormNameJSONKey()
  {
    return JSON_KEY_NORM_NAME;
  }

}
