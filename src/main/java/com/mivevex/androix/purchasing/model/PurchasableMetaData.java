/*
 * Holds what a purchasable is in final fields that are set once and then read through getters and
 * a few derived checks. The shorter constructor delegates to the longer one with both discounts
 * null. The nested Builder collects values through chained setters, and its build calls the
 * shorter constructor, so metadata made by a Builder never has a discount. The constructor
 * replaces a null id array with an empty one, so getImageIds, getRelatedPackageIds and
 * hasAdditionalPackages never see null.
 */
package com.mivevex.androix.purchasing.model;

import com.mivevex.fanapp.purchasing.data.Discount;

import java.io.Serializable;

/**
 * What a purchasable is: type ("a" album, "t" track, "p" package), ids, names, images, availability
 * and the packages and subscriber discounts related to it.
 */
public class PurchasableMetaData implements Serializable {
    /**
     * Read by isAlbum, isTrack and isPackage. Any other value, including null, makes all three
     * false.
     */
    private final String   mType;
    private final long     mId;
    private final String   mTitle;
    private final long     mBandId;
    private final String   mArtist;
    /**
     * Never null after construction, because a null argument becomes an empty array.
     */
    private final long[]   mImageIds;
    private final boolean  mImagesAreArt;
    private final boolean  mIsPurchasable;
    private final boolean  mIsPreorder;
    private final long     mLabelId;
    private final String   mLabelName;
    private final String   mUrl;
    /**
     * Never null after construction. Its length alone decides hasAdditionalPackages.
     */
    private final long[]   mRelatedPackageIds;
    /**
     * Either discount may be null. hasDiscount is true when at least one of them is set.
     */
    private final Discount mBandDiscount;
    private final Discount mSellingBandDiscount;

    public PurchasableMetaData(String type, long id, String title, long bandId, String artist, long[] imageIds,
                               boolean imagesAreArt, boolean isPurchasable, boolean isPreorder, long labelId,
                               String labelName, String url, long[] relatedPackageIds) {
        // Passing null for both discounts makes hasDiscount false for any metadata made this way,
        // including everything from Builder.build.
        this(type, id, title, bandId, artist, imageIds, imagesAreArt, isPurchasable, isPreorder, labelId, labelName,
             url, relatedPackageIds, null, null);
    }

    public PurchasableMetaData(String type, long id, String title, long bandId, String artist, long[] imageIds,
                               boolean imagesAreArt, boolean isPurchasable, boolean isPreorder, long labelId,
                               String labelName, String url, long[] relatedPackageIds, Discount bandDiscount,
                               Discount sellingBandDiscount) {
        mType = type;
        mId = id;
        mTitle = title;
        mBandId = bandId;
        mArtist = artist;
        // The empty array stands in for null, so callers can loop over the ids or read their
        // length without checking first.
        mImageIds = imageIds == null ? new long[0] : imageIds;
        mImagesAreArt = imagesAreArt;
        mIsPurchasable = isPurchasable;
        mIsPreorder = isPreorder;
        mLabelId = labelId;
        mLabelName = labelName;
        mUrl = url;
        // Without this, hasAdditionalPackages would throw on a null array when it reads its
        // length.
        mRelatedPackageIds = relatedPackageIds == null ? new long[0] : relatedPackageIds;
        mBandDiscount = bandDiscount;
        mSellingBandDiscount = sellingBandDiscount;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getType() {
        return mType;
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getBandId() {
        return mBandId;
    }

    public String getArtist() {
        return mArtist;
    }

    public long[] getImageIds() {
        return mImageIds;
    }

    /**
     * True when the image ids are artwork ids; false when they are merch image ids.
     */
    public boolean imagesAreArt() {
        return mImagesAreArt;
    }

    public boolean isPurchasable() {
        return mIsPurchasable;
    }

    public boolean isPreorder() {
        return mIsPreorder;
    }

    /**
     * 0 when there is no label.
     */
    public long getLabelId() {
        return mLabelId;
    }

    public String getLabelName() {
        return mLabelName;
    }

    public String getURL() {
        return mUrl;
    }

    public long[] getRelatedPackageIds() {
        return mRelatedPackageIds;
    }

    public boolean hasAdditionalPackages() {
        // For example, related ids {12, 40} give true, and an empty array (or a null passed to the
        // constructor) gives false.
        return mRelatedPackageIds.length > 0;
    }

    public Discount getBandDiscount() {
        return mBandDiscount;
    }

    public Discount getSellingBandDiscount() {
        return mSellingBandDiscount;
    }

    public boolean hasDiscount() {
        return mBandDiscount != null || mSellingBandDiscount != null;
    }

    public boolean isAlbum() {
        // Calling equals on the literal, not on mType, means a null type yields false instead of
        // throwing.
        return "a".equals(mType);
    }

    public boolean isTrack() {
        return "t".equals(mType);
    }

    public boolean isPackage() {
        return "p".equals(mType);
    }

    /**
     * Builds metadata step by step. Unset values stay empty: no images, no related packages, no
     * label (id 0) and no URL; images count as artwork.
     */
    public static class Builder {
        private String  type;
        private long    id;
        private String  title;
        private long    bandId;
        private String  artist;
        /**
         * Starts empty, so a build without imageIds gives no images.
         */
        private long[]  imageIds = new long[0];
        /**
         * Defaults to true, so an item whose imageIds is never set counts its (empty) ids as
         * artwork.
         */
        private boolean imagesAreArt = true;
        private boolean isPurchasable;
        private boolean isPreorder;
        /**
         * Stays 0 unless label is called, and 0 is what getLabelId reports for no label.
         */
        private long    labelId;
        private String  labelName;
        private String  url;
        private long[]  relatedPackageIds = new long[0];

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder bandId(long bandId) {
            this.bandId = bandId;
            return this;
        }

        public Builder artist(String artist) {
            this.artist = artist;
            return this;
        }

        /**
         * Sets the ids and the flag together, since the flag decides what the ids refer to. A null
         * array still builds as an empty one, because the constructor replaces it.
         */
        public Builder imageIds(long[] imageIds, boolean areArt) {
            this.imageIds = imageIds;
            this.imagesAreArt = areArt;
            return this;
        }

        public Builder purchasable(boolean isPurchasable) {
            this.isPurchasable = isPurchasable;
            return this;
        }

        public Builder preorder(boolean isPreorder) {
            this.isPreorder = isPreorder;
            return this;
        }

        public Builder label(long labelId, String labelName) {
            this.labelId = labelId;
            this.labelName = labelName;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Null is accepted here; the constructor turns it into an empty array, so
         * hasAdditionalPackages reports false.
         */
        public Builder relatedPackageIds(long[] relatedPackageIds) {
            this.relatedPackageIds = relatedPackageIds;
            return this;
        }

        /**
         * Each call makes new metadata from the values set so far. Both discounts are null because
         * the shorter constructor is used.
         */
        public PurchasableMetaData build() {
            return new PurchasableMetaData(type, id, title, bandId, artist, imageIds, imagesAreArt, isPurchasable,
                                           isPreorder, labelId, labelName, url, relatedPackageIds);
        }
    }
}
