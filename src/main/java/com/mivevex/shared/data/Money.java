/*
 * Represents an amount as a long count of hundredths of a currency unit, paired with a
 * java.util.Currency, whatever that currency's own fraction digits are. Double constructors scale
 * by 100 and round. Formatting divides by 100 again and goes through one of four per-currency
 * NumberFormat caches, each returning a clone so callers never share an instance. Arithmetic and
 * comparison require matching currencies and throw otherwise. equals and hashCode use both amount
 * and currency.
 */
package com.mivevex.shared.data;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.concurrent.ConcurrentHashMap;

public final class Money implements Comparable<Money>, Serializable {
    /**
     * Keyed by currency only, so formatters take the default locale current at first use and are
     * reused afterwards. A race may build one twice, with the later put replacing the earlier.
     */
    private static ConcurrentHashMap<Currency, NumberFormat> sFormatters = new ConcurrentHashMap<>(4);
    private static ConcurrentHashMap<Currency, NumberFormat> sShortFormatters = new ConcurrentHashMap<>(4);
    private static ConcurrentHashMap<Currency, NumberFormat> sNumericFormatters = new ConcurrentHashMap<>(4);
    private static ConcurrentHashMap<Currency, NumberFormat> sNumericShortFormatters = new ConcurrentHashMap<>(4);

    public final long amount;
    public final Currency currency;

    private Money() {
        this.amount = 0l;
        this.currency = Currency.getInstance("USD");
    }

    public Money(double amount, String currencyCode) {
        // Rounds rather than truncates: 19.99 * 100 is slightly below 1999 in binary, and
        // Math.round gives 1999.
        this(Math.round(amount * 100), currencyCode);
    }

    public Money(double amount, Currency currency) {
        this(Math.round(amount * 100), currency);
    }

    public Money(long amount, String currencyCode) {
        this(amount, Currency.getInstance(currencyCode));
    }

    public Money(long amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public static String format(long amount, Currency currency) {
        return getFormatter(currency).format(amount / 100.0);
    }
    //Format the money with a numeric format
    public static String formatNumeric(long amount, Currency currency){
        // Whole amounts and zero-digit currencies drop the decimals: for USD, 1500 gives 15 while
        // 1550 keeps two digits as 15.50.
        if (currency.getDefaultFractionDigits() == 0 || (amount % 100) == 0) {
            return getNumericShortFormatter(currency).format(amount/100.0);
        } else {
            return getNumericFormatter(currency).format(amount/100.0);
        }
    }

    public static String formatShort(long amount, Currency currency) {
        // Same choice as formatNumeric but with the currency symbol, so 1500 USD shows no cents
        // and 1550 shows them.
        if (currency.getDefaultFractionDigits() == 0 || (amount % 100) == 0) {
            return getShortFormatter(currency).format(amount / 100.0);
        } else {
            return getFormatter(currency).format(amount/ 100.0);
        }
    }

    private static NumberFormat getFormatter(Currency currency) {
        NumberFormat formatter = sFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            if (currency.getDefaultFractionDigits() == 0) {
                formatter.setMinimumFractionDigits(0);
            }
            sFormatters.put(currency, formatter);
        }
        // NumberFormat is not thread-safe, so each caller gets its own copy of the cached
        // template.
        return (NumberFormat) formatter.clone();
    }

    //Get a NumberFormat instance to parse and format a number that relates to a currency
    private static NumberFormat getNumericFormatter(Currency currency) {
        NumberFormat formatter = sNumericFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getNumberInstance();
            int digits = currency.getDefaultFractionDigits();
            if (digits == 0) {
                // Parsing for a zero-digit currency stops at the decimal separator, so "500.7"
                // parses as 500.
                formatter.setParseIntegerOnly(true);
                formatter.setMinimumFractionDigits(0);
            } else {
                formatter.setMaximumFractionDigits(digits);
                formatter.setMinimumFractionDigits(digits);
            }
            sNumericFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

    private static NumberFormat getNumericShortFormatter(Currency currency) {
        NumberFormat formatter = sNumericShortFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getNumberInstance();
            int digits = currency.getDefaultFractionDigits();
            if (digits == 0){
                formatter.setParseIntegerOnly(true);
            } else {
                formatter.setMaximumFractionDigits(digits);
                formatter.setMinimumFractionDigits(0);
            }
            sNumericShortFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

    private static NumberFormat getShortFormatter(Currency currency) {
        NumberFormat formatter = sShortFormatters.get(currency);
        if (formatter == null) {
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setCurrency(currency);
            formatter.setMinimumFractionDigits(0);
            sShortFormatters.put(currency, formatter);
        }
        return (NumberFormat) formatter.clone();
    }

    /**
     * Reads a plain number such as "12.34", which the double constructor turns into 1234; "500"
     * for a zero-digit currency still becomes 50000, as the scale is always 100. Trailing text
     * after the number is ignored, and only an unreadable start returns null.
     */
    public static Money parse(String moneyString, Currency currency) {
        try {
            NumberFormat formatter = getNumericFormatter(currency);
            double amount = formatter.parse(moneyString).doubleValue();
            return new Money(amount, currency);
        } catch (ParseException e) {
            return null;
        }
    }

    public Money add(Money that) {
        if (!this.currency.equals(that.currency)) throw new RuntimeException("Cannot add moneys of different currencies!");
        // The currencies are equal by the check above, so taking that.currency is the same as
        // taking this one.
        return new Money(that.getAmount() + this.amount, that.currency);
    }

    @Override
    public int compareTo(Money o) {
        if (this.currency.equals(o.currency)) {
            return (this.amount < o.amount)? -1 : ((this.amount == o.amount)? 0 : 1);
        } else {
            throw new RuntimeException("Cannot compare Money with different currencies");
        }
    }

    /**
     * The cast truncates toward zero: 1999 at rate 0.9 is 1799.1 and becomes 1799. Both sides stay
     * in hundredths, so a per-unit rate applies directly.
     */
    public Money convertToCurrency(Currency toCurrency, double rate) {
        return new Money((long)(this.amount * rate), toCurrency);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Money) {
            Money that = (Money)obj;
            return this.currency.equals(that.currency) && this.amount == that.amount;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the currency hash with the same fold Long.hashCode uses, so values equal under
        // equals hash alike.
        return 31 * currency.hashCode() + (int)(amount ^ (amount >>> 32));
    }

    /**
     * @return The amount of this Money in whole currency units.
     */
    public double floatingAmount() {
        // Divides by 100, so 1999 gives 19.99.
        return (double)amount / 100;
    }

    public long getAmount() {
        return this.amount;
    }

    public Currency getCurrency() {
        return this.currency;
    }
    //Format the money as a numeric value
    public String toNumericString() {
        return formatNumeric(this.amount, this.currency);
    }

    public String toShortString() {
        return formatShort(this.amount, this.currency);
    }

    @Override
    public String toString() {
        return format(this.amount, this.currency);
    }
}
