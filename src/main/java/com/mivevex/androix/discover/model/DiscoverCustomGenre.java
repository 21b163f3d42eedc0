/*
 * Models a genre as a discover customization item that supplies its own name strings and the genre
 * JSON key names, while DiscoverCustomItem holds the type, ID, order and deleted flag and builds
 * JSON from those keys. Items are built from a JSON array or from DiscoverCustomizations genres,
 * and the static helpers wrap each source entry in one item per element, in the same order. The
 * normalized name is also the selector value, so a genre is picked by that string rather than by
 * its numeric ID.
 */
package com.mivevex.androix.discover.model;

import com.mivevex.fanapp.discover.data.DiscoverCustomizations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverCustomGenre extends DiscoverCustomItem
{
  /**
   * Key names are returned by the getters below and read by DiscoverCustomItem for both parsing
   * and output, so a renamed key changes the format on both sides.
   */
  private static final String JSON_KEY_ID = "genre_id";
  private static final String JSON_KEY_TYPE = "genre_type";
  private static final String JSON_KEY_NAME = "genre_name";
  private static final String JSON_KEY_NORM_NAME = "genre_norm_name";

  private final String mName;
  private final String mNormName;

  /**
   * Always builds a CUSTOM item with order 0; callers set a real position later through setOrder.
   */
  public DiscoverCustomGenre(long pId, String pNormName, String pName)
  {
    super(pId, 0);
    mNormName = pNormName;
    mName = pName;
  }

  /**
   * Goes through the base no-argument constructor, so the ID is -1, the type is CUSTOM and the
   * order is 0.
   */
  public DiscoverCustomGenre(String pNormName, String pName)
  {
    mNormName = pNormName;
    mName = pName;
  }

  /**
   * The base constructor reads type, ID, order and deleted from the same object; a missing name or
   * norm name becomes an empty string, not null.
   */
  public DiscoverCustomGenre(JSONObject pGenreJSON)
  {
    super(pGenreJSON);
    mName = pGenreJSON.optString(JSON_KEY_NAME);
    mNormName = pGenreJSON.optString(JSON_KEY_NORM_NAME);
  }

  /**
   * Copies ID and order from the customization genre; the type is always CUSTOM here.
   */
  public DiscoverCustomGenre(DiscoverCustomizations.Genre pGenre)
  {
    super(pGenre.getGenreID(), pGenre.getOrder());
    mNormName = pGenre.getNormName();
    mName = pGenre.getName();
  }

  /**
   * Each array slot becomes one item; a slot that is not an object yields null from optJSONObject,
   * and the constructor then fails on it.
   */
  public static List<DiscoverCustomItem> fromJSON(JSONArray pGenresJSON)
  {
    List<DiscoverCustomItem> genresList = new ArrayList<DiscoverCustomItem>();
    for (int i = 0; i < pGenresJSON.length(); i++)
    {
      genresList.add(new DiscoverCustomGenre(pGenresJSON.optJSONObject(i)));
    }

    return genresList;
  }

  /**
   * Iterates the list directly, so a null list throws.
   */
  public static List<DiscoverCustomItem> fromDiscoverCustomizations(List<DiscoverCustomizations.Genre> pGenres)
  {
    List<DiscoverCustomItem> genresList = new ArrayList<DiscoverCustomItem>();
    for (DiscoverCustomizations.Genre g : pGenres)
    {
      genresList.add(new DiscoverCustomGenre(g));
    }

    return genresList;
  }

  @Override
  public String getName()
  {
    // Lowercases with Locale.US so the result does not depend on the device locale; a null name is
    // passed through as null.
    return mName != null ? mName.toLowerCase(Locale.US) : mName;
  }

  @Override
  public String getNormName()
  {
    return mNormName;
  }

  /**
   * Genres are selected by normalized name, unlike locations, which use the numeric ID.
   */
  @Override
  public String getSelectorValue()
  {
    return getNormName();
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
