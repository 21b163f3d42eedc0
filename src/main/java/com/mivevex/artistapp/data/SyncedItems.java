package com.mivevex.artistapp.data;

import com.mivevex.shared.util.BCGson;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One list of a band's data (merch items, unshipped orders, fans, activity feed, messages) as the
 * last sync that changed it sent it.
 */
public class SyncedItems<T> {
    private List<T> mItems = Collections.emptyList();
    private Date mDate;

    public List<T> getItems() {
        return mItems;
    }

    /**
     * The date of the sync that last changed the items, null before any.
     */
    public Date getDate() {
        return mDate;
    }

    public boolean update(List<T> items) {
        return update(new Date(), items);
    }

    /**
     * Takes the items when they differ from the held ones; returns whether they did. A null list
     * counts as empty.
     */
    public boolean update(Date date, List<T> items) {
        List<T> newItems = items == null ? Collections.<T>emptyList() : items;
        if (sameJson(mItems, newItems)) {
            return false;
        }
        mItems = newItems;
        mDate = date;
        return true;
    }

    /**
     * Compares two values by their JSON, so Gson data without equals compares by content.
     */
    static boolean sameJson(Object a, Object b) {
        Gson gson = BCGson.getCustomGson();
        return gson.toJsonTree(a).equals(gson.toJsonTree(b));
    }
}
