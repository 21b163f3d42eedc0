/*
 * Deprecated list of deleted item strings with a sync date in seconds, plus a static version check
 * against VERSION 1.
 */
package com.mivevex.fanapp.collection.data;

import android.annotation.SuppressLint;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class DeprecatedDeletedCollectionItemsResponse extends EmptyResponse
{
    private List<String> mItems;
    @SerializedName("sync_date")
    private long mSyncDateSeconds;

    private DeprecatedDeletedCollectionItemsResponse()
    {
        mItems = new LinkedList<>();
    }

    @SuppressLint("Assert")
    public static void checkVersion(int version)
    {
        // Only assertions perform the check, so when assertions are disabled, as they are by
        // default, any version passes silently.
        assert(version == VERSION);
    }

    public List<String> getDeletedItems()
    {
        return mItems;
    }

    public long getSyncDateMillis()
    {
        // Converts seconds to milliseconds in long arithmetic; for example, 60 gives 60000.
        return mSyncDateSeconds * 1000;
    }

    public static final int VERSION = 1;

}
