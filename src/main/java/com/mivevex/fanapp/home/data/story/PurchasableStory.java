/*
 * Declares what the feed needs to offer a story's item for sale: price and currency, the band and
 * label that sell it, its images, related packages, and flags for preorder, set price, digital
 * download and purchasability.
 */
package com.mivevex.fanapp.home.data.story;

import com.mivevex.fanapp.home.data.DeprecatedFeedBandInfo;

/**
 * A story about an item that can be bought.
 */
public interface PurchasableStory extends Story {
  boolean freeRequiresEmail();
  String getCurrency();
  String getItemTitle();
  DeprecatedFeedBandInfo getLabelInfo();
  double getPrice();
  long getPurchasableBandId();
  long getPurchasableId();
  long[] getPurchasableImageIds();
  Long getPurchasableLabelId();
  String getPurchasableType();
  String getPurchaseableArtist();
  long[] getRelatedPackageIds();
  boolean hasDigitalDownload();
  boolean isPreorder();
  boolean isPurchasable();
  boolean isSetPrice();
  boolean purchasableImagesAreArt();
}
