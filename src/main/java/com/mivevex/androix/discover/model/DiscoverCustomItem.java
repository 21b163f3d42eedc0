/*
 * Defines the shared base for user-adjustable discover items such as genres and locations: each
 * has a type (precanned or custom), a numeric ID, a display order and a deleted flag. Subclasses
 * supply the JSON key names and name strings; this class uses them to parse an object and to write
 * one back. getItemsForDisplay filters and sorts a collection by order for display. Deletion of
 * precanned items is written as order -1, which the display filter then drops, so a deleted
 * precanned item disappears once its JSON is parsed again.
 */
package com.mivevex.androix.discover.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DiscoverCustomItem implements Comparable<DiscoverCustomItem>
{
  /**
   * The short codes "p" and "c" are what is written to and read from the subclass type key.
   */
  public enum Type
  {
    PRECANNED("p"),
    CUSTOM("c");

    private final String mTypeValue;

    Type(String pT)
    {
      mTypeValue = pT;
    }

    public String getValue()
    {
      return mTypeValue;
    }

    @Override
    public String toString()
    {
      return getValue();
    }

    /**
     * Only "c" maps to CUSTOM; any other value, including a missing key, is read as PRECANNED.
     */
    public static Type valueOfJSON(String pTypeValue)
    {
      if ("c".equals(pTypeValue))
      {
        return CUSTOM;
      }
      else
      {
        return PRECANNED;
      }
    }

  }

  /**
   * These four key getters are called from the base JSON constructor before subclass fields are
   * set, so overrides must return constants and must not read instance state.
   */
  public abstract String getTypeJSONKey();

  public abstract String getIDJSONKey();

  public abstract String getNameJSONKey();

  public abstract String getNormNameJSONKey();

  /**
   * Identity for equals is the ID and type together; order and deleted do not take part.
   */
  private final Type mType;
  private final long mId;
  private int mOrder;
  // used to mark a canned order item as deleted even though it can't really be taken off
  private boolean mIsDeleted;

  /**
   * No-argument items get ID -1 and order 0.
   */
  public DiscoverCustomItem()
  {
    mType = Type.CUSTOM;
    mId = -1;
  }

  public DiscoverCustomItem(long pID, int pOrder)
  {
    mType = Type.CUSTOM;
    mId = pID;
    mOrder = pOrder;
  }

  /**
   * Missing order reads as 0, missing ID as 0, and deleted is true only when the key is present,
   * non-null and true.
   */
  public DiscoverCustomItem(JSONObject pItemJSON)
  {
    mType = Type.valueOfJSON(pItemJSON.optString(getTypeJSONKey()));
    mId = pItemJSON.optLong(getIDJSONKey());
    mOrder = pItemJSON.optInt("order");
    mIsDeleted = (!pItemJSON.isNull("deleted") && pItemJSON.optBoolean("deleted"));
  }

  /**
   * Preserves the collection's iteration order in the array.
   */
  public static JSONArray toJSON(Collection<DiscoverCustomItem> pItemsList)
  {
    JSONArray r = new JSONArray();
    for (DiscoverCustomItem c : pItemsList)
    {
      r.put(c.toJSON());
    }
    return r;
  }

  /**
   * Keeps items with order 0 or above and sorts them ascending; for example orders 2, -1, 0 give a
   * list of the items with 0 then 2. A null input gives an empty list.
   */
  public static List<DiscoverCustomItem> getItemsForDisplay(Collection<DiscoverCustomItem> pFullItemList)
  {
    if (pFullItemList == null)
    {
      return new ArrayList<DiscoverCustomItem>();
    }
    List<DiscoverCustomItem> r = new ArrayList<DiscoverCustomItem>(pFullItemList.size());
    for (DiscoverCustomItem d : pFullItemList)
    {
      // only keep if not deleted and in the basket
      if (d.getOrder() >= 0)
      {
        r.add(d);
      }
    }
    // Collections.sort is stable, so items with equal order keep their input order.
    Collections.sort(r);
    return r;
  }

  /**
   * Ordering uses only the order field, so it can report 0 for items that equals treats as
   * different.
   */
  @Override
  public int compareTo(DiscoverCustomItem pAnother)
  {
    if (this.getOrder() < pAnother.getOrder())
    {
      return -1;
    }
    else if (this.getOrder() > pAnother.getOrder())
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  @Override
  public boolean equals(Object pOther)
  {
    if (pOther != null && pOther instanceof DiscoverCustomItem)
    {
      DiscoverCustomItem dci = (DiscoverCustomItem) pOther;
      return ((dci.getID() == this.getID()) && (dci.getType() == this.getType()));
    }
    else
    {
      return super.equals(pOther);
    }
  }

  public Type getType()
  {
    return mType;
  }

  public long getID()
  {
    return mId;
  }

  public abstract String getName();

  public abstract String getNormName();

  public abstract String getSelectorValue();

  public int getOrder()
  {
    return mOrder;
  }

  public void setOrder(int pOrder)
  {
    mOrder = pOrder;
  }

  public boolean isDeleted()
  {
    return mIsDeleted;
  }

  public void setDeleted(boolean pDeleted)
  {
    mIsDeleted = pDeleted;
  }

  /**
   * Writes order, type code, ID, name and norm name under the subclass keys; a JSONException is
   * rethrown unchecked.
   */
  public JSONObject toJSON()
  {
    JSONObject r = new JSONObject();
    try
    {
      r.put("order", getOrder());
      r.put(getTypeJSONKey(), getType().getValue());
      r.put(getIDJSONKey(), getID());
      r.put(getNameJSONKey(), getName());
      r.put(getNormNameJSONKey(), getNormName());
      // Only CUSTOM items carry an explicit deleted flag.
      if (mType == Type.CUSTOM)
      {
        r.put("deleted", isDeleted());
      }
      // special case for canned items to mark them as deleted
      else if (isDeleted())
      {
        // Overwrites the order written above: a deleted precanned item at order 3 is written with
        // order -1, and getItemsForDisplay hides it after it is parsed back.
        r.put("order", -1);
      }
    }
    catch (JSONException pE)
    {
      throw new RuntimeException(pE);
    }

    return r;
  }
}
