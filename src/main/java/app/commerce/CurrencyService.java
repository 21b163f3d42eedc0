package app.commerce;

import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.FanAppAPI;
import com.mivevex.shared.data.Country;
import com.mivevex.shared.network.JsonRequest;
import com.mivevex.shared.util.BCLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.connectivity.JsonRequestRunner;
import app.util.CurrencyFormatter;

/**
 * The store's currencies: exchange rates for the price conversion shown on the buy screen, the
 * countries a buyer can pick with the currency each pays in, and where VAT is added. The currency
 * table also feeds CurrencyFormatter, whose formatting waits for the first load.
 */
public class CurrencyService {
  private static final BCLog LOG = BCLog.apiLog;
  private static final CurrencyService instance = new CurrencyService();

  /** Units of each currency per US dollar. */
  private final Map<String, Double> rates = new ConcurrentHashMap<>();
  private final Set<String> vatCountries = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private boolean loading;

  public static CurrencyService getInstance() {
    return instance;
  }

  /**
   * Fetches /api/mobile/24/currency_data: {"currencies": {code: {rate, plural, long, prefix_utf8,
   * places, small_min_price, medium_min_price}}, "vat_countries": [country codes]}. A load already
   * under way is not repeated; a failed one can be retried by calling again.
   */
  public void loadCurrencies() {
    synchronized (this) {
      if (loading) {
        return;
      }
      loading = true;
    }
    JsonRequestRunner.execute(new JsonRequest("/api/mobile/" + FanAppAPI.DEFAULT_API_VERSION + "/currency_data"))
        .onValue(new Promise.ValueCallback<JSONObject>() {
          @Override
          public void accept(JSONObject json) {
            apply(json);
            finishLoad();
          }
        })
        .onError(new Promise.ErrorCallback() {
          @Override
          public void onFailure(String message, Throwable error) {
            LOG.error(error, "Could not load currencies: ", message);
            finishLoad();
          }
        });
  }

  private synchronized void finishLoad() {
    loading = false;
  }

  private void apply(JSONObject json) {
    JSONObject currencies = json.optJSONObject("currencies");
    if (currencies != null) {
      Iterator<String> codes = currencies.keys();
      while (codes.hasNext()) {
        String code = codes.next();
        JSONObject currency = currencies.optJSONObject(code);
        if (currency != null && currency.optDouble("rate", 0) > 0) {
          rates.put(code, currency.optDouble("rate"));
        }
      }
      CurrencyFormatter.loadCurrencyInfo(currencies);
    }
    JSONArray vat = json.optJSONArray("vat_countries");
    if (vat != null) {
      vatCountries.clear();
      for (int i = 0; i < vat.length(); i++) {
        vatCountries.add(vat.optString(i).toUpperCase(Locale.ROOT));
      }
    }
  }

  /**
   * Every country, by name, each with its own currency when the store sells in it and US dollars
   * otherwise.
   */
  public List<Country> getCountries() {
    List<Country> countries = new ArrayList<>();
    for (String code : Locale.getISOCountries()) {
      countries.add(getCountryByCode(code));
    }
    final Collator collator = Collator.getInstance();
    Collections.sort(countries, new Comparator<Country>() {
      @Override
      public int compare(Country a, Country b) {
        return collator.compare(a.getCommonName(), b.getCommonName());
      }
    });
    return countries;
  }

  public Country getCountryByCode(String code) {
    Country local = Country.get(code);
    return rates.containsKey(local.getCurrencyCode()) ? local : new Country(code, "USD");
  }

  /**
   * Converts through the dollar rates, e.g. 10 EUR to GBP at 0.9 EUR and 0.8 GBP per dollar gives
   * 8.89. Without a rate for either currency the amount is returned unconverted.
   */
  public double convertPrice(double amount, String fromCurrency, String toCurrency) {
    if (fromCurrency == null || fromCurrency.equalsIgnoreCase(toCurrency)) {
      return amount;
    }
    Double from = rates.get(fromCurrency);
    Double to = rates.get(toCurrency);
    if (from == null || to == null) {
      return amount;
    }
    return amount / from * to;
  }

  /**
   * Whether prices shown to a buyer in this country include VAT.
   */
  public boolean isVatRequired(Country country) {
    return country != null && country.getCode() != null && vatCountries.contains(country.getCode().toUpperCase(Locale.ROOT));
  }
}
