/*
 * Keeps per-currency formatting data, loaded from a JSON object keyed by currency code, and turns
 * amounts and purchasable items into display text. loadCurrencyInfo fills six tables (symbol,
 * decimal places, long name, plural, small and medium minimum price) and wakes threads waiting in
 * awaitCurrencyInfo. Most formatting methods call awaitCurrencyInfo first, so they block until the
 * first load has happened. Purchase labels pick a string resource by the item's pricing mode
 * (fixed, name-your-price or flexible). They apply subscription discounts where the metadata
 * reports them and format the price with the loaded symbol and places.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mivevex.androix.R;
import com.mivevex.androix.purchasing.model.Purchasable;
import com.mivevex.androix.purchasing.model.PurchasableMetaData;
import com.mivevex.androix.purchasing.model.PurchaseInfo;
import com.mivevex.androix.shared.util.Utils;
import com.mivevex.fanapp.purchasing.data.Discount;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import services.AppServices;

import org.json.JSONObject;

import textformat.TextFormatter;

public class CurrencyFormatter
{
    /**
     * Each table is replaced as a whole by loadCurrencyInfo; readers use whichever reference is
     * current when they read it, without taking the lock.
     */
    private static volatile HashMap<String,String> symbols = new HashMap<String,String>();
    private static volatile HashMap<String,Integer> decimalPlaces = new HashMap<String,Integer>();
    private static volatile HashMap<String,String> names = new HashMap<String,String>();
    private static volatile HashMap<String,String> plurals = new HashMap<String,String>();
    private static volatile HashMap<String,Double> smallMinPrices = new HashMap<String,Double>();
    private static volatile HashMap<String,Double> mediumMinPrices = new HashMap<String,Double>();
    private static final Object loadLock = new Object();
    /**
     * Guarded by loadLock; set to true by the first load and never reset.
     */
    private static boolean loaded = false;

    public static void loadCurrencyInfo( final JSONObject rates )
    {
        synchronized( loadLock )
        {
            // Entries are added or overwritten per code; codes absent from a later load keep their
            // earlier values. Changes go into copies that replace the tables once complete, so
            // readers outside the lock never see a table while it is being changed.
            HashMap<String,String> newSymbols = new HashMap<String,String>( symbols );
            HashMap<String,Integer> newDecimalPlaces = new HashMap<String,Integer>( decimalPlaces );
            HashMap<String,String> newNames = new HashMap<String,String>( names );
            HashMap<String,String> newPlurals = new HashMap<String,String>( plurals );
            HashMap<String,Double> newSmallMinPrices = new HashMap<String,Double>( smallMinPrices );
            HashMap<String,Double> newMediumMinPrices = new HashMap<String,Double>( mediumMinPrices );
            // For each code, fields missing from its object take the defaults of the JSON
            // accessors: empty strings, 0 places and NaN minimum prices. An empty symbol makes
            // formatCurrency and formatPlainPrice append the code after the amount instead.
            Iterator<String> it = rates.keys();
            while( it.hasNext() )
            {
                String key = it.next();
                JSONObject rateData = rates.optJSONObject( key );
                String plural = rateData.optString( "plural" );
                String longName = rateData.optString( "long" );
                String symbol = rateData.optString( "prefix_utf8" );
                int places = rateData.optInt( "places" );
                double smallMin = rateData.optDouble( "small_min_price" );
                double mediumMin = rateData.optDouble( "medium_min_price" );

                newSymbols.put( key, symbol );
                newDecimalPlaces.put( key, places );
                newNames.put( key, longName );
                newPlurals.put( key, plural );
                newSmallMinPrices.put( key, smallMin );
                newMediumMinPrices.put( key, mediumMin );
            }

            symbols = newSymbols;
            decimalPlaces = newDecimalPlaces;
            names = newNames;
            plurals = newPlurals;
            smallMinPrices = newSmallMinPrices;
            mediumMinPrices = newMediumMinPrices;
            loaded = true;
            // Wakes every thread blocked in awaitCurrencyInfo, so it sees loaded set without
            // waiting out its one-second timeout.
            loadLock.notifyAll();
        }
    }

    /**
     * True once loadCurrencyInfo has run.
     */
    public static boolean isLoaded()
    {
        synchronized( loadLock )
        {
            return loaded;
        }
    }

    /**
     * Called at the start of most formatters, so any of them running before the first load blocks
     * until that load arrives. An interrupt is logged and the wait goes on.
     */
    private static void awaitCurrencyInfo()
    {
        synchronized( loadLock )
        {
            while( !loaded )
            {
                // Block until loadCurrencyInfo has run, rechecking every second.
                try
                {
                    loadLock.wait( 1000 );
                }
                catch ( InterruptedException e )
                {
                    BCLog.dataLog.error( e, "Waiting for currency info when interruption happened." );
                }
            }
        }
    }

    /**
     * Unknown codes fall back to a dollar sign and two places. Only zero versus nonzero places
     * matters, since any nonzero count prints two decimals. For example, a code with 0 places and
     * symbol S formats 1200.0 as S1200. A code with an empty symbol and 2 places formats 3.5 as
     * 3.50, then a space and the code.
     */
    public static CharSequence formatCurrency( String currencyCode, double amount )
    {
        awaitCurrencyInfo();
        String symbol = symbols.containsKey( currencyCode ) ? symbols.get( currencyCode ) : "$";
        int places = decimalPlaces.containsKey( currencyCode ) ? decimalPlaces.get( currencyCode ) : 2;

        String postFix = "";
        if( TextUtils.isEmpty( symbol ) )
            postFix = " " + currencyCode;

        return String.format( Locale.US, symbol+"%"+( places != 0 ? ".2" : ".0" )+"f" + postFix, amount );
    }

    /**
     * Always shows the currency's places and appends the code. For a code with symbol S and 2
     * places, 5 becomes S5.00, then a space and the code.
     */
    public static CharSequence formatPriceWithPlaces( double amount, String currencyCode )
    {
        return formatAmount( amount, currencyCode, true, true, true );
    }

    /**
     * No code is appended, and whole amounts drop decimals. For a 2-place currency with symbol S,
     * 5 becomes S5 while 5.5 becomes S5.50.
     */
    public static CharSequence formatPrice( double amount, String currencyCode )
    {
        return formatAmount( amount, currencyCode, false, true, false );
    }

    /**
     * Both callers pass withSymbol true. Places come from getDecimalPlaces unless withPlaces is
     * false and the amount is whole or the code is unknown; then no decimals are shown. Java's
     * formatter rounds half up, so 5.5 in an unknown code prints as 6. An unknown code also gets
     * no symbol, unlike formatCurrency's dollar fallback.
     */
    private static CharSequence formatAmount( double amount,
                                              String currencyCode,
                                              boolean withPlaces,
                                              boolean withSymbol,
                                              boolean withCode )
    {
        awaitCurrencyInfo();
        // An amount counts as whole when truncating it to int leaves it unchanged.
        boolean fractional = (int)amount != amount;

        String symbol = !withSymbol || !symbols.containsKey( currencyCode ) ? "" : symbols.get( currencyCode );
        int places = !withPlaces && ( !fractional || !decimalPlaces.containsKey( currencyCode ) ) ? 0 : getDecimalPlaces( currencyCode );
        String code = withCode ? " "+currencyCode : "";

        return String.format( Locale.US, symbol + "%." + places + "f" + code, amount );
    }

    /**
     * Checks the pricing modes in the order fixed, name-your-price, flexible and uses the first
     * that holds. The price shown is the listed one, without the discounts getPurchaseText
     * applies. If no mode holds, the text is the literal Unknown.
     */
    public static CharSequence getTrackListText( Resources res, Purchasable purchasable )
    {
        awaitCurrencyInfo();
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();

        if( purchaseInfo.isFixedPrice() )
            return res.getString( R.string.track_list_buy_text_fixed, formatCurrency( purchaseInfo.getCurrency(), purchaseInfo.getPrice() ) );
        if( purchaseInfo.isNameYourPrice() )
            return res.getString( R.string.track_list_buy_text_nyp );
        if( purchaseInfo.isFlexiblePrice() )
            return res.getString( R.string.track_list_buy_text_flexible, formatCurrency( purchaseInfo.getCurrency(), purchaseInfo.getPrice() ) );

        return "Unknown.";
    }

    public static CharSequence getPriceText( Resources res, Purchasable purchasable )
    {
        return getPurchaseText( res, purchasable );
    }


    /**
     * Name-your-price and fixed items return without touching the currency tables. Only the
     * flexible branch formats amounts, waiting for the tables through formatPlainPrice. A
     * discounted flexible price shows both the listed and the final price.
     */
    public static CharSequence getPriceInfo( Context context, Purchasable purchasable, Discount.DiscountedResult result )
    {
        Resources res = context.getResources();
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();
        if( purchaseInfo.isNameYourPrice() )
            return res.getString( R.string.purchase_flow_price_info_no_minimum, purchaseInfo.getCurrency() );

        if( purchaseInfo.isFlexiblePrice() )
        {
            if ( result != null && result.isDiscounted() )
            {
                return TextFormatter.getFormattedText( context, R.string.purchase_flow_price_info_flexible_discounted,
                                                       purchaseInfo.getCurrency(),
                                                       formatPlainPrice( purchaseInfo.getCurrency(), purchaseInfo.getPrice() ),
                                                       formatPlainPrice( purchaseInfo.getCurrency(), result.getFinalPrice() ) );
            }
            return res.getString( R.string.purchase_flow_price_info_flexible, purchaseInfo.getCurrency(),
                                  formatPlainPrice( purchaseInfo.getCurrency(), purchaseInfo.getPrice() ) );
        }

        return res.getString( R.string.purchase_flow_price_info_fixed, purchaseInfo.getCurrency() );
    }

    /**
     * Starts from the listed price. When the metadata reports a discount, it swaps in the final
     * price after the band's and the selling party's subscription discounts, given the user's
     * subscribed band ids. The selling id is the label id when that is positive, otherwise the
     * band id again.
     */
    public static CharSequence getPurchaseText( Resources res, Purchasable purchasable )
    {
        awaitCurrencyInfo();
        String text = null;
        PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();
        double price = purchaseInfo.getPrice();

        if( purchasable.getPurchasableMetadata().hasDiscount() )
        {
            PurchasableMetaData purchasableMetaData = purchasable.getPurchasableMetadata();
            Discount discount = purchasableMetaData.getBandDiscount();
            Discount sellingBandDiscount = purchasableMetaData.getSellingBandDiscount();

            price = Discount.apply( price )
                .bandSubscriptionDiscount( purchasableMetaData.getBandId(), discount )
                .sellingBandSubscriptionDiscount( purchasableMetaData.getLabelId() <= 0 ? purchasableMetaData.getBandId() : purchasableMetaData.getLabelId(), sellingBandDiscount )
                .subscribedBandIds( AppServices.getSubscriptionController().getSubscribedBandIds() )
                .finish()
                .getFinalPrice();
        }

        // Takes this plain branch unless the code is known, its symbol is exactly a dollar sign
        // and the code is not USD. The modes are tested one after another without else, so if
        // several flags were true the last one would set the text.
        if( !symbols.containsKey( purchaseInfo.getCurrency() ) || !symbols.get( purchaseInfo.getCurrency() ).equals( "$" ) || purchaseInfo.getCurrency().equals( "USD" ) )
        {
            if( purchaseInfo.isFixedPrice() )
                text = res.getString( R.string.collection_control_buy_text_fixed, formatCurrency( purchaseInfo.getCurrency(), price ) );
            if( purchaseInfo.isNameYourPrice() )
                text = res.getString( R.string.collection_control_buy_text_nyp );
            if( purchaseInfo.isFlexiblePrice() )
                text = res.getString( R.string.collection_control_buy_text_flexible, formatPlainPrice( purchaseInfo.getCurrency(), price ) );

        }
        else
        {
            // Non-USD dollar amounts: the currency code is added after the price.
            if( purchaseInfo.isFixedPrice() )
                text = res.getString( R.string.collection_control_buy_text_fixed_with_currency, formatCurrency( purchaseInfo.getCurrency(), price ), purchaseInfo.getCurrency() );
            if ( purchaseInfo.isNameYourPrice() )
                text = res.getString( R.string.collection_control_buy_text_nyp );
            if ( purchaseInfo.isFlexiblePrice() )
                text = res.getString( R.string.collection_control_buy_text_flexible_with_currency,
                                      formatPlainPrice( purchaseInfo.getCurrency(), price ), purchaseInfo.getCurrency() );

        }

        // With no pricing mode set, text stays null and the literal Unknown is returned; otherwise
        // the resource text is parsed as HTML.
        if( text == null )
            return "Unknown.";
        return Utils.fromHtml( text );
    }

    /**
     * Preorder takes precedence over multi-package; only items that are neither show the price
     * text.
     */
    public static CharSequence getBuyButtonText( Resources res, Purchasable purchasable )
    {
        if ( purchasable.getPurchasableMetadata().isPreorder() )
        {
            return res.getString( R.string.collection_control_buy_text_preorder );

        }
        else if ( purchasable.getPurchasableMetadata().hasAdditionalPackages() )
        {
            return res.getString( R.string.collection_control_buy_text_multipackage );
        }

        return getPurchaseText( res, purchasable );
    }

    /**
     * Formats the stored minimum with formatCurrency, so its places follow that method's
     * zero-or-two rule.
     */
    public static CharSequence formatSmallMinPrice( String currencyCode )
    {
        awaitCurrencyInfo();
        return formatCurrency( currencyCode, smallMinPrices.get( currencyCode ) );
    }

    public static CharSequence formatMediumMinPrice( String currencyCode )
    {
        awaitCurrencyInfo();
        return formatCurrency( currencyCode, mediumMinPrices.get( currencyCode ) );
    }

    public static double getMinPrice( Purchasable purchasable )
    {
        return getMinPriceFor( purchasable.getPurchaseInfo(), purchasable.getPurchasableMetadata().getType() );
    }

    /**
     * Item type t selects the small minimum table and any other type the medium one. A code absent
     * from the chosen table throws a RuntimeException naming the currency.
     */
    public static double getMinPriceFor( PurchaseInfo purchaseInfo, String itemType )
    {
        awaitCurrencyInfo();

        if( itemType.equals( "t" ) )
        {
            if( !smallMinPrices.containsKey( purchaseInfo.getCurrency() ) )
                throw new RuntimeException( "Could not find small min price for "+purchaseInfo.getCurrency() );
            return smallMinPrices.get( purchaseInfo.getCurrency() );
        }

        if( !mediumMinPrices.containsKey( purchaseInfo.getCurrency() ) )
            throw new RuntimeException( "Could not find medium min price for "+purchaseInfo.getCurrency() );
        return mediumMinPrices.get( purchaseInfo.getCurrency() );
    }

    /**
     * Unknown codes give an empty string here, not the dollar fallback that formatCurrency uses.
     */
    public static String getSymbol( String currencyCode )
    {
        awaitCurrencyInfo();
        if( symbols.containsKey( currencyCode ) )
            return symbols.get( currencyCode );
        return "";
    }

    /**
     * Reads the table without waiting for a load and returns 2 for unknown codes.
     */
    public static int getDecimalPlaces( String currencyCode )
    {
        if( decimalPlaces.containsKey( currencyCode ) )
            return decimalPlaces.get( currencyCode );
        return 2;
    }

    /**
     * Follows the same symbol and places rules as formatCurrency, except that whole amounts print
     * without decimals. So 7.0 becomes S7, while 7.25 in a 2-place currency becomes S7.25.
     */
    private static CharSequence formatPlainPrice( String currencyCode, double amount )
    {
        awaitCurrencyInfo();
        String symbol = symbols.containsKey( currencyCode ) ? symbols.get( currencyCode ) : "$";
        int places = decimalPlaces.containsKey( currencyCode ) ? decimalPlaces.get( currencyCode ) : 2;

        String postFix = "";
        if( TextUtils.isEmpty( symbol ) )
            postFix = " " + currencyCode;

        // Attempt to show plain dollar amount if possible, w/o showing two decimals after it
        if( (int)amount == amount )
            return String.format( Locale.US, symbol + "%d" + postFix, (int)amount );

        return String.format( Locale.US, symbol+"%"+( places != 0 ? ".2" : ".0" )+"f" + postFix, amount );
    }
}
