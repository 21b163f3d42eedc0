package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.mivevex.androix.R;
import com.mivevex.androix.talrevia.model.PackageDetails;

/**
 * The shipping and stock lines shown for a package.
 */
public class FulfillmentText {
    /**
     * Date, with the year, and no weekday: e.g. "March 3, 2025".
     */
    public static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC;

    /**
     * When the package ships: on its release day for a preorder, else within its fulfillment days.
     * Packages that do not ship say how they are delivered instead. Null when nothing is known.
     */
    public static CharSequence getFulfillmentDetails(Context context, PackageDetails details) {
        if (PackageDetails.SHIPPING_EXCEPTION_MODE_WILL_CALL.equals(details.getShippingExceptionMode())) {
            return context.getString(R.string.merch_fulfillment_will_call);
        }
        if (PackageDetails.SHIPPING_EXCEPTION_MODE_NO_SHIPPING.equals(details.getShippingExceptionMode())) {
            return context.getString(R.string.merch_fulfillment_no_shipping);
        }
        if (details.isPreorder()) {
            // Release dates are in seconds.
            String date = DateUtils.formatDateTime(context, details.getReleaseDate() * 1000L, DATE_FORMAT_FLAGS);
            return context.getString(R.string.ppp_shipping_estimate_preorder, date);
        }
        int days = details.getFulfillmentDays();
        if (days == 1) {
            return context.getString(R.string.ppp_shipping_estimate_singular);
        }
        if (days > 1) {
            return context.getString(R.string.ppp_shipping_estimate_plural, days);
        }
        return null;
    }

    /**
     * "Sold out", the few left when the seller warns of low stock, or the edition size. Null for a
     * package in ordinary stock.
     */
    public static CharSequence getStockDetails(Context context, PackageDetails details) {
        if (!details.isInStock() || !details.isPurchasable()) {
            return context.getString(R.string.merch_out_of_stock);
        }
        if (details.shouldShowQuantityWarning() && details.getQuantityAvailable() > 0) {
            return context.getResources().getQuantityString(R.plurals.merch_quantity_remaining,
                    details.getQuantityAvailable(), details.getQuantityAvailable());
        }
        if (details.getEditionSize() > 0) {
            return context.getString(R.string.merch_limited_edition, details.getEditionSize());
        }
        return null;
    }

    /**
     * Both lines for the buy screen, one under the other; empty when neither applies.
     */
    public static CharSequence getText(Context context, PackageDetails details) {
        CharSequence fulfillment = getFulfillmentDetails(context, details);
        CharSequence stock = getStockDetails(context, details);
        StringBuilder text = new StringBuilder();
        if (fulfillment != null) {
            text.append(fulfillment);
        }
        if (stock != null) {
            text.append(text.length() > 0 ? "\n" : "").append(stock);
        }
        return text.toString();
    }
}
