/*
 * Deprecated list of updated item strings with a sync date in seconds, plus a static version check
 * against VERSION 1.
 */
package com.mivevex.fanapp.collection.data;

import android.annotation.SuppressLint;

import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;
import com.google.gson.annotations.SerializedName;

@Deprecated
public class DeprecatedUpdatedCollectionItemsResponse extends EmptyResponse
{
    private List<String> mItems;
    @SerializedName("sync_date")
    private long mSyncDateSeconds;

    private DeprecatedUpdatedCollectionItemsResponse()
    {
        mItems = new LinkedList<>();
    }

    @SuppressLint("Assert")
    public static void checkVersion(int version)
    {
        // Checked only through assert, so when assertions are disabled, as by default, a
        // mismatched version is not reported.
        assert(version == VERSION);
    }

    public long getSyncDateMillis()
    {
        // Seconds times 1000 in long arithmetic; for example, 5 gives 5000.
        return mSyncDateSeconds * 1000;
    }

    public List<String> getUpdatedItems()
    {
        return mItems;
    }

    public static final int VERSION = 1;

}
