/*
 * Checks CurrencyFormatter against a small currency table that is loaded once into its static
 * state. The tests cover plain amounts, whole-amount prices, minimum prices, fallbacks for unknown
 * codes and the buy button text. buyText wraps a currency and a price in a Purchasable so that
 * getBuyButtonText can be reached.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;

import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Prices as the buy buttons and buy screen write them, from the store's currency table: symbol,
 * places, fallbacks for unknown codes, whole amounts without decimals, and the code added after
 * dollar amounts that aren't US dollars.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatterTest {

    /**
     * Runs once before any test, because loadCurrencyInfo fills the static table that every
     * formatter call reads; XTS has an empty prefix and no minimum prices.
     */
    @BeforeClass
    public static void loadTable() throws Exception {
        // the shape of currency_data's "currencies"
        CurrencyFormatter.loadCurrencyInfo(new JSONObject("{"
                + "\"USD\": {\"prefix_utf8\": \"$\", \"places\": 2, \"long\": \"US Dollar\", \"small_min_price\": 1, \"medium_min_price\": 5},"
                + "\"AUD\": {\"prefix_utf8\": \"$\", \"places\": 2, \"small_min_price\": 1.5, \"medium_min_price\": 7},"
                + "\"JPY\": {\"prefix_utf8\": \"¥\", \"places\": 0, \"small_min_price\": 100, \"medium_min_price\": 500},"
                + "\"XTS\": {\"prefix_utf8\": \"\", \"places\": 2}}"));
    }

    @Test
    public void amountsFollowTheirCurrency() {
        // Places come from the table: USD has 2, so 3.5 becomes "$3.50", while JPY has 0 and keeps
        // 1200 whole.
        assertEquals("$3.50", CurrencyFormatter.formatCurrency("USD", 3.5).toString());
        assertEquals("¥1200", CurrencyFormatter.formatCurrency("JPY", 1200).toString());
        // With an empty prefix the code is written after the amount instead, still with 2 places.
        assertEquals("5.00 XTS", CurrencyFormatter.formatCurrency("XTS", 5).toString());
        assertEquals("unknown codes fall back to dollars", "$2.00", CurrencyFormatter.formatCurrency("ZZZ", 2).toString());

        // formatPrice drops the decimals only for whole amounts: 7.0 gives "$7" but 7.25 keeps
        // both places, and JPY's 0 places cut 7.25 to "¥7".
        assertEquals("$7", CurrencyFormatter.formatPrice(7.0, "USD").toString());
        assertEquals("$7.25", CurrencyFormatter.formatPrice(7.25, "USD").toString());
        assertEquals("¥7", CurrencyFormatter.formatPrice(7.25, "JPY").toString());
        // formatPriceWithPlaces keeps the places and appends the code, even for US dollars.
        assertEquals("$7.00 USD", CurrencyFormatter.formatPriceWithPlaces(7, "USD").toString());

        assertEquals("$1.00", CurrencyFormatter.formatSmallMinPrice("USD").toString());
        // The second argument picks the minimum: "a" gives AUD's medium_min_price of 7, and "t"
        // gives its small_min_price of 1.5.
        assertEquals(7.0, CurrencyFormatter.getMinPriceFor(new PurchaseInfo("AUD", false, 0, false, true), "a"), 0);
        assertEquals(1.5, CurrencyFormatter.getMinPriceFor(new PurchaseInfo("AUD", false, 0, false, true), "t"), 0);
        // An unknown code has no minimum to fall back to, so the lookup throws instead of using
        // dollars.
        assertThrows(RuntimeException.class,
                () -> CurrencyFormatter.getMinPriceFor(new PurchaseInfo("ZZZ", false, 0, false, true), "t"));
        // Asked directly, an unknown code gives an empty symbol but still 2 places.
        assertEquals("", CurrencyFormatter.getSymbol("ZZZ"));
        assertEquals(2, CurrencyFormatter.getDecimalPlaces("ZZZ"));
    }

    @Test
    public void buyButtonsNameThePriceAndOtherDollars() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The code is added only after a dollar sign that isn't US dollars; an open price adds "or
        // more", and an open price of 0 asks for a price instead.
        assertEquals("Buy $9.00", buyText(res, "USD", true, 9));
        assertEquals("Buy $9.00 AUD", buyText(res, "AUD", true, 9));
        assertEquals("Buy $4.50 AUD or more", buyText(res, "AUD", false, 4.5));
        assertEquals("Buy ¥900 or more", buyText(res, "JPY", false, 900));
        assertEquals("Name your price", buyText(res, "USD", false, 0));
    }

    @Test
    public void dollarAmountsKeepTheirPointUnderACommaLocale() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Locale before = Locale.getDefault();
        // Germany writes decimals with a comma, yet the expected text keeps the point.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Buy $4.50 AUD or more", buyText(res, "AUD", false, 4.5));
        } finally {
            // The default locale is JVM-wide state; restoring it in finally keeps a failed
            // assertion from changing later tests.
            Locale.setDefault(before);
        }
    }

    /**
     * The metadata is the same on every call, so only the currency, the fixed-price flag and the
     * price change the text.
     */
    private static String buyText(Resources res, String currency, boolean setPrice, double price) {
        PurchasableMetaData data = new PurchasableMetaData("a", 3001, "Tagus Lights", 2001, "Glass Harbor",
                new long[0], true, true, false, 0, null, null, new long[0]);
        PurchaseInfo info = new PurchaseInfo(currency, setPrice, price, false, true);
        Purchasable purchasable = new Purchasable() {
            @Override
            public PurchasableMetaData getPurchasableMetadata() {
                return data;
            }

            @Override
            public PurchaseInfo getPurchaseInfo() {
                return info;
            }
        };
        return CurrencyFormatter.getBuyButtonText(res, purchasable).toString();
    }
}
