package com.mivevex.fanapp.purchasing.data;

import java.io.Serializable;

import org.json.JSONObject;

import json.JsonUtils;

/**
 * A percentage discount a band or selling band gives its subscribers. Type "a" is an artist
 * service (subscription) discount and "c" a code discount, as in checkout's DiscountType.
 */
public class Discount implements Serializable {
    private final long id;
    private final String type;
    private final int percent;

    public Discount(long id, String type, int percent) {
        this.id = id;
        this.type = type;
        this.percent = percent;
    }

    /**
     * Reads "id", "type" and "percent".
     */
    public static Discount parse(JSONObject json) {
        return new Discount(json.optLong("id"), JsonUtils.getString(json, "type"), json.optInt("percent"));
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Starts working out the price a subscriber pays.
     */
    public static Calculation apply(double price) {
        return new Calculation(price);
    }

    /**
     * Collects the band and selling-band discounts and the fan's subscriptions. finish applies the
     * largest discount whose band the fan subscribes to; discounts never add up.
     */
    public static class Calculation {
        private final double price;
        private long bandId;
        private Discount bandDiscount;
        private long sellingBandId;
        private Discount sellingBandDiscount;
        private long[] subscribedBandIds = new long[0];

        Calculation(double price) {
            this.price = price;
        }

        public Calculation bandSubscriptionDiscount(long bandId, Discount discount) {
            this.bandId = bandId;
            this.bandDiscount = discount;
            return this;
        }

        public Calculation sellingBandSubscriptionDiscount(long sellingBandId, Discount discount) {
            this.sellingBandId = sellingBandId;
            this.sellingBandDiscount = discount;
            return this;
        }

        public Calculation subscribedBandIds(long[] bandIds) {
            this.subscribedBandIds = bandIds == null ? new long[0] : bandIds;
            return this;
        }

        public DiscountedResult finish() {
            Discount applied = null;
            if (bandDiscount != null && isSubscribed(bandId)) {
                applied = bandDiscount;
            }
            if (sellingBandDiscount != null && isSubscribed(sellingBandId)
                    && (applied == null || sellingBandDiscount.getPercent() > applied.getPercent())) {
                applied = sellingBandDiscount;
            }
            if (applied == null || applied.getPercent() <= 0) {
                return new DiscountedResult(price, price, null);
            }
            // Rounded to cents, e.g. 7.00 at 15% gives 5.95.
            double finalPrice = Math.round(price * (100 - applied.getPercent())) / 100.0;
            return new DiscountedResult(price, finalPrice, applied);
        }

        private boolean isSubscribed(long id) {
            for (long subscribed : subscribedBandIds) {
                if (subscribed == id) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class DiscountedResult {
        private final double originalPrice;
        private final double finalPrice;
        private final Discount appliedDiscount;

        public DiscountedResult(double originalPrice, double finalPrice, Discount appliedDiscount) {
            this.originalPrice = originalPrice;
            this.finalPrice = finalPrice;
            this.appliedDiscount = appliedDiscount;
        }

        public boolean isDiscounted() {
            return appliedDiscount != null && finalPrice < originalPrice;
        }

        public double getFinalPrice() {
            return finalPrice;
        }

        /**
         * Null when no discount applies.
         */
        public Discount getAppliedDiscount() {
            return appliedDiscount;
        }
    }
}
