/*
 * Parses one package's JSON into immutable fields and derives pricing and purchase metadata from
 * them when the object is built. The constructor first fills the base id, title and art ids, then
 * every raw field, and only afterwards calls hasDownload, isPurchasable, isPreorder and
 * getLabelId, which read those fields, to build the PurchaseInfo and one or two
 * PurchasableMetaData objects. The other getters return stored values or apply fallbacks, such as
 * album fields falling back to download fields, and stock rules in which -1 means no value was
 * given.
 */
package com.mivevex.androix.talrevia.model;

import android.text.TextUtils;

import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.purchasing.data.Discount;

import org.json.JSONArray;
import org.json.JSONObject;

import json.JsonUtils;

public class PackageDetails extends PackageDetailsLite implements Purchasable {

    /**
     * Upper bound on any quantity offered for purchase, applied by getMaxPurchasableQuantity even
     * when stock and limits are larger.
     */
    private static final int       MAX_PURCHASABLE_QUANTITY           = 9;
    /**
     * Shipping exception modes that isNonShippedPackage treats as not shipped.
     */
    public static final String     SHIPPING_EXCEPTION_MODE_NO_SHIPPING  = "n";
    public static final String     SHIPPING_EXCEPTION_MODE_WILL_CALL    = "w";

    private final String           mTypeName;
    private final long             mTypeId;
    private final String           mDescription;
    private final long             mAlbumArtId;
    private final long             mReleaseDate;
    private final long             mAlbumReleaseDate;
    private final String           mAlbumTitle;
    private final String           mArtist;
    private final long             mBandId;
    private final int              mEditionSize;
    private final int              mFulfillmentDays;
    private final long             mLabelId;
    private final long             mSellingBandId;
    private final String           mLabelName;
    private final boolean          mNewDescFormat;
    private final int              mQuantityAvailable;
    private final int              mQuantityAdjusted;
    private final int              mQuantitySold;
    private final int              mQuantityLimits;
    private final boolean          mQuantityWarning;
    private final long             mDownloadArtId;
    private final String           mDownloadArtist;
    private final String           mDownloadTitle;
    private final String           mDownloadType;
    private final long             mDownloadId;
    private final boolean          mDownloadHasAudio;
    private final boolean          mSubscriberOnly;

    private final String           mUrl;
    private final String           mShippingExceptionMode;
    private final String           mCountry;
    private final String           mOptionTitle;
    private final PackageOption[]  mOptions;
    private final Discount         mBandDiscount;
    private final Discount         mSellingBandDiscount;
    private final PurchaseInfo     mPurchaseInfo;
    private final PurchasableMetaData mPurchasableMetaData;
    private final PurchasableMetaData mDownloadMetaData;


    public PackageDetails(JSONObject json) {
        // The base class gets the id, title and the image_id of each entry in the arts array, so
        // getId, getTitle and getImageIds already work later in this constructor.
        super(json.optLong("id"), json.optString("title"), PackageDetails.getImageIds(json));

        mTypeName = json.optString("type_name");
        mTypeId = json.optLong("type_id");
        mDescription = JsonUtils.getString(json, "description");
        mAlbumArtId = json.optLong("album_art_id");
        mReleaseDate = Utils.parseDate(JsonUtils.getString(json, "release_date"));
        mAlbumReleaseDate = Utils.parseDate(JsonUtils.getString(json, "album_release_date"));
        mAlbumTitle = JsonUtils.getString(json, "album_title");
        mArtist = JsonUtils.getString(json, "artist");
        mBandId = json.optLong("band_id");
        // -1 marks an absent edition size.
        mEditionSize = json.optInt("edition_size", -1);
        mFulfillmentDays = json.optInt("fulfillment_days", 0);
        mLabelId = json.optLong("label_id", 0L);
        mSellingBandId = json.optLong("selling_band_id", 0L);
        mLabelName = JsonUtils.getString(json, "label");
        // True only when the key is present, not JSON null and equal to 1; any other number gives
        // false.
        mNewDescFormat = !(json.isNull("new_desc_format")) && (1 == json.optInt("new_desc_format"));
        // Quantities default to -1 when absent; getMaxPurchasableQuantity, isPurchasable and
        // isInStock read -1 as "not given" rather than as a count.
        mQuantityAvailable = json.optInt("quantity_available", -1);
        mQuantityAdjusted = json.optInt("quantity_adjusted", -1);
        mQuantitySold = json.optInt("quantity_sold", -1);
        mQuantityLimits = json.optInt("quantity_limits", -1);
        mQuantityWarning = json.optBoolean("quantity_warning", false);
        mDownloadArtId = json.optLong("download_art_id", 0L);
        mDownloadArtist = JsonUtils.getString(json, "download_artist");
        mDownloadTitle = JsonUtils.getString(json, "download_title");
        // A missing or JSON-null type becomes "_", so the field is never null and such downloads
        // are never reported as tracks.
        mDownloadType = json.isNull("download_type") ? "_" : json.optString("download_type");
        mDownloadId = json.optLong("download_id", 0L);
        // If there's no "download_has_audio" field, assume true
        mDownloadHasAudio = json.optBoolean("download_has_audio", true);
        mSubscriberOnly = JsonUtils.getBoolean(json, "subscriber_only");

        mUrl = JsonUtils.getString(json, "url");
        mShippingExceptionMode = JsonUtils.getString(json, "shipping_exception_mode");
        mCountry = JsonUtils.getString(json, "country");
        mOptionTitle = JsonUtils.getString(json, "options_title");
        // Options are parsed only when an options title is present; otherwise the empty array
        // makes hasOptions return false.
        if (mOptionTitle != null) {
            mOptions = PackageOption.parseJSON(json.optJSONArray("options"));
        }
        else {
            mOptions = new PackageOption[0];
        }

        JSONObject discounts = json.optJSONObject("discounts");
        // Captured now so the download metadata below can carry it as its single image id.
        long downloadBandId = mDownloadArtId;

        if (discounts != null) {
            JSONObject bandDiscount = discounts.optJSONObject("band");
            JSONObject sellingBandDiscount = discounts.optJSONObject("selling_band");

            if (bandDiscount != null) {
                mBandDiscount = Discount.parse(bandDiscount);
            }
            else {
                mBandDiscount = null;
            }

            if (sellingBandDiscount != null) {
                mSellingBandDiscount = Discount.parse(sellingBandDiscount);
            }
            else {
                mSellingBandDiscount = null;
            }
        }
        else {
            mBandDiscount = null;
            mSellingBandDiscount = null;
        }

        String currency = json.optString("currency");
        boolean isSetPrice = JsonUtils.getBoolean(json, "is_set_price");
        // A missing price defaults to 1.0; packages are never gifts here, and the download flag
        // comes from hasDownload, whose fields are already set above.
        double price = json.optDouble("price", 1.0);
        boolean isGift = false;
        boolean isPurchaseDownload = hasDownload();
        mPurchaseInfo = new PurchaseInfo(currency, isSetPrice, price, isGift, isPurchaseDownload);

        String url = mUrl;
        long id = mDownloadId;
        long bandId = getId();
        String type =  mDownloadType;
        String name = getTitle();
        String albumTitle = mDownloadTitle;
        long[] imageIds = getImageIds();
        String owner = mDownloadArtist;
        // These calls read mQuantityAvailable, mReleaseDate, mLabelId, mSellingBandId and mBandId,
        // so they must stay after those assignments; called earlier they would see default zero
        // values.
        boolean isAvailable = isPurchasable();
        boolean isPreorder = isPreorder();
        long labelId = getLabelId();
        // Metadata for the physical package itself: it uses the package's own id, title and art
        // ids with the band, artist, label, URL and both discounts, plus an empty id array.
        mPurchasableMetaData = new PurchasableMetaData("p",
                                                       bandId,
                                                       name,
                                                       mBandId,
                                                       mArtist,
                                                       imageIds,
                                                       false,
                                                       isAvailable,
                                                       isPreorder,
                                                       labelId,
                                                       mLabelName,
                                                       url,
                                                       new long [0],
                                                       mBandDiscount,
                                                       mSellingBandDiscount);
        // Download metadata exists only when hasDownload is true; otherwise getDownloadMetaData
        // returns null, so callers must check for it.
        if (hasDownload()) {
            mDownloadMetaData = new PurchasableMetaData(type,
                                                        id,
                                                        albumTitle,
                                                        mBandId,
                                                        owner,
                                                        new long[] {downloadBandId},
                                                        true,
                                                        isAvailable,
                                                        isPreorder,
                                                        labelId,
                                                        mLabelName,
                                                        null,
                                                        new long[] {});
        }
        else {
            mDownloadMetaData = null;
        }
    }

    /**
     * A missing arts array yields an empty array; each entry's image_id is read in order, with 0
     * where that key is absent.
     */
    private static long[] getImageIds(JSONObject info){
        JSONArray imageIdArray = info.optJSONArray("arts");
        if (imageIdArray == null) {
            return new long[0];
        }
        long[] imageIds = new long[imageIdArray.length()];
        for (int i = 0; i < imageIds.length; i++) {
            JSONObject art = imageIdArray.optJSONObject(i);
            imageIds[i] = art.optLong("image_id");
        }
        return imageIds;
    }
    /**
     * Album fields fall back to their download counterparts: the art id when the album art id is
     * 0, and artist or title when null or empty.
     */
    public long getAlbumArtId() {
        return mAlbumArtId != 0L ? mAlbumArtId : mDownloadArtId;
    }

    public String getAlbumArtist() {
        return TextUtils.isEmpty(mArtist) ? mDownloadArtist : mArtist;
    }

    public long getAlbumReleaseDate() {
        return mAlbumReleaseDate;
    }

    public String getAlbumTitle() {
        return TextUtils.isEmpty(mAlbumTitle) ? mDownloadTitle : mAlbumTitle;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getDescription() {
        return mDescription;
    }

    public PurchasableMetaData getDownloadMetaData() {
        return mDownloadMetaData;
    }

    public int getEditionSize() {
        return mEditionSize;
    }

    public int getFulfillmentDays() {
        return mFulfillmentDays;
    }

    /**
     * A nonzero label id wins; otherwise a selling band id is used only if it is nonzero and
     * differs from the band id. For example, label 0, selling band 42 and band 7 give 42, but
     * selling band 7 gives 0.
     */
    public long getLabelId() {
        if (mLabelId != 0L) {
            return mLabelId;
        }
        else if (mSellingBandId != 0L && mSellingBandId != mBandId) {
            return mSellingBandId;
        }
        return 0L;
    }

    /**
     * Takes the smallest of the cap, the available quantity and the limit, skipping whichever of
     * the last two is -1. For example, available 5 with limit 3 gives 3, both -1 give 9, available
     * 20 with no limit gives 9, and available 0 gives 0.
     */
    public int getMaxPurchasableQuantity() {
        if (mQuantityAvailable == -1) {
            if (mQuantityLimits != -1) {
                return Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityLimits);
            }
            return MAX_PURCHASABLE_QUANTITY;
        }

        if (mQuantityLimits == -1) {
            return Math.min(MAX_PURCHASABLE_QUANTITY, mQuantityAvailable);
        }
        return Math.min(MAX_PURCHASABLE_QUANTITY, Math.min(mQuantityAvailable, mQuantityLimits));
    }

    public String getOptionTitle() {
        return mOptionTitle;
    }

    public PackageOption[] getOptions() {
        return mOptions;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableMetaData;
    }

    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    public int getQuantityAvailable() {
        return mQuantityAvailable;
    }

    public long getReleaseDate() {
        return mReleaseDate;
    }

    public String getShippingExceptionMode() {
        return mShippingExceptionMode;
    }

    public long getTypeID(){
        return mTypeId;
    }

    public CharSequence getTypeName() {
        return mTypeName;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * A nonzero download id is not enough; the download must also have audio.
     */
    public boolean hasDownload() {
        return mDownloadId != 0L && mDownloadHasAudio;
    }

    public boolean hasOptions() {
        return mOptions.length > 0;
    }

    /**
     * Release dates are treated as seconds and scaled to milliseconds against the current clock,
     * so the same object can change from preorder to released over time.
     */
    public boolean isAlbumPreorder() {
        return ((mAlbumReleaseDate * 1000L) > System.currentTimeMillis());
    }

    public boolean isDownloadATrack() {
        return mDownloadType.equals("t");
    }

    /**
     * Without a quantity warning the package is in stock unless its limit is 0; with a warning it
     * also needs a positive available count, so warning true with available -1 gives false.
     */
    public boolean isInStock() {
        return (!mQuantityWarning || mQuantityAvailable > 0) && mQuantityLimits != 0;
    }

    public boolean isNonShippedPackage() {
        return SHIPPING_EXCEPTION_MODE_WILL_CALL.equals(mShippingExceptionMode)
                || SHIPPING_EXCEPTION_MODE_NO_SHIPPING.equals(mShippingExceptionMode);
    }

    public boolean isPreorder() {
        return ((mReleaseDate * 1000L) > System.currentTimeMillis());
    }

    /**
     * Only an explicit 0 blocks purchase; -1, meaning no count was given, counts as purchasable.
     */
    public boolean isPurchasable() {
        return mQuantityAvailable != 0;
    }

    public boolean isSubscriberOnly() {
        return mSubscriberOnly;
    }

    public boolean shouldShowQuantityWarning() {
        return mQuantityWarning;
    }

}
