package com.mivevex.fanapp.purchasing.data;

/**
 * One bought item on a receipt. Type "p" is a package, whose digital download (if any) is
 * described by the download fields.
 */
public class MobileReceiptItem {
    private String itemType;
    private String title;
    private String title2;
    private String artist;
    private Long artId;
    private Long packageImageId;
    private String merchType;
    private Integer fulfillmentDays;
    private boolean hasDownload;
    private Long downloadId;
    private String downloadType;
    private boolean hasAudio;
    private boolean hasShipping;
    private boolean isPreorder;
    private Long preorderReleaseSeconds;

    public String getItemType() {
        return itemType;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The download's own title when it differs from the item title, e.g. the album of a package.
     */
    public String getTitle2() {
        return title2;
    }

    public String getArtist() {
        return artist;
    }

    public Long getArtId() {
        return artId;
    }

    public Long getPackageImageId() {
        return packageImageId;
    }

    public String getMerchType() {
        return merchType;
    }

    public Integer getFulfillmentDays() {
        return fulfillmentDays;
    }

    public boolean isHasDownload() {
        return hasDownload;
    }

    public Long getDownloadId() {
        return downloadId;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean getHasShipping() {
        return hasShipping;
    }

    public boolean isPreorder() {
        return isPreorder;
    }

    public Long getPreorderReleaseSeconds() {
        return preorderReleaseSeconds;
    }
}
