/*
 * Wraps a track parsed by ServerTrackInfo with the data needed to sell it on its own: a
 * PurchaseInfo read from the same JSON, and metadata typed as a single track ("t").
 */
package com.mivevex.androix.talrevia.model;

import com.mivevex.androix.model.ServerTrackInfo;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UnownedTalreviaTrack extends ServerTrackInfo implements Purchasable {

    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableData;

    public UnownedTalreviaTrack(JSONObject json, String domain) throws JSONException {
        super(json);
        mPurchaseInfo = new PurchaseInfo(json);
        // Built once from the fields as ServerTrackInfo set them: the track's own art id, its own
        // is_purchasable (false when missing), no preorder and no package ids, with domain passed
        // through as given.
        mPurchasableData = new PurchasableMetaData("t", trackId, title, bandId, bandName, 
                new long[] {artId}, true, json.optBoolean("is_purchasable"), false, 
                labelId, labelName, domain, new long[0]);
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and Objects.equals still
     * compare by identity; only direct calls with this static type compare by track id.
     */
    public boolean equals(UnownedTalreviaTrack track) {
        return this.trackId == track.trackId;
    }

    @Override public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableData;
    }

    @Override public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }
}
