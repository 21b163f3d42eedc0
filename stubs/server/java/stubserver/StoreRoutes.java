// Stand-in for the store's web API: logins and accounts, checkout (card and PayPal payments are
// always declined: nothing is ever paid), cards and addresses, redeem codes, the artist-app calls,
// uploads, the images and audio, and the plain web pages the app opens.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Year;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubData.Album;
import stubserver.StubData.Band;
import stubserver.StubData.Fan;
import stubserver.StubData.MerchOrder;
import stubserver.StubData.OrderItem;
import stubserver.StubData.Own;
import stubserver.StubData.Pkg;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Page;
import stubserver.StubServer.Req;

import static stubserver.Media.escape;
import static stubserver.Media.field;
import static stubserver.StubData.arr;
import static stubserver.StubData.dateText;
import static stubserver.StubData.now;
import static stubserver.StubData.o;
import static stubserver.StubServer.invalid;
import static stubserver.StubServer.notFound;

/** Registers the account, checkout, artist-app, upload, media and page routes. */
class StoreRoutes {
    static final String ACCOUNT = "/api/account/1/";
    static final String CHECKOUT = "/api/checkout/4/";
    static final String ARTIST = "/api/artistapp/2/";

    private final StubServer server;
    private final StubData d;

    StoreRoutes(StubServer server, StubData data) {
        this.server = server;
        this.d = data;
    }

    void register() {
        server.on("/oauth_login", this::login);
        server.on("/oauth_token", this::refresh);
        server.on(ACCOUNT + "check_login", this::checkLogin);
        server.on(ACCOUNT + "check_email", this::checkEmail);
        server.on(ACCOUNT + "check_email_verified", r -> o("ok", true, "verified", !r.needFan().unverified));
        server.on(ACCOUNT + "check_username", r -> o("available", usernameFree(r.str("username")) == null));
        server.on(ACCOUNT + "signup", this::signup);
        server.on(ACCOUNT + "forgot_password", this::forgotPassword);
        server.on(ACCOUNT + "delete_account", this::deleteAccount);
        server.on(CHECKOUT + "group_orders", this::groupOrders);
        server.on(CHECKOUT + "start_paypal_checkout", this::startPaypal);
        server.on(CHECKOUT + "submit_credit_card_order", this::submitOrder);
        server.on(CHECKOUT + "submit_saved_card_order", this::submitOrder);
        server.on(CHECKOUT + "purchase_extras", r -> o("gift_card_balance", r.needFan().giftCardBalance));
        server.on(CHECKOUT + "shipping_and_tax", this::shippingAndTax);
        server.on(CHECKOUT + "trader_details", this::traderDetails);
        server.on(CHECKOUT + "mobile_receipt", this::receipt);
        server.on(CHECKOUT + "saved_purchase_prefs", this::purchasePrefs);
        server.on("/api/card/1/delete_stored_card", r -> {
            r.needFan().storedCard = null;
            return new JsonObject();
        });
        server.on("/api/shipping_address/2/delete_default_address", r -> {
            r.needFan().addressId = null;
            return new JsonObject();
        });
        server.on(FanRoutes.MOBILE + "currency_data", r -> currencyData());
        server.on(FanRoutes.MOBILE + "free_download", this::freeDownload);
        server.onPrefix("/download/", this::download);
        server.on("/api/card/1/store_card", this::storeCard);
        server.on("/api/shipping_address/2/address_info", this::addressInfo);
        server.on(FanRoutes.MOBILE + "redeem_code", this::redeem);
        server.on(ARTIST + "login_sync", r -> sync(r, true));
        server.on(ARTIST + "band_sync", r -> sync(r, false));
        server.on(ARTIST + "merch_orders", this::merchOrders);
        server.on(ARTIST + "mark_as_shipped", r -> markShipped(r, true));
        server.on(ARTIST + "mark_as_unshipped", r -> markShipped(r, false));
        server.on(ARTIST + "update_order_address", r -> orderAddress(r, false));
        server.on(ARTIST + "revert_order_address", r -> orderAddress(r, true));
        server.on(ARTIST + "update_band_settings", this::bandSettings);
        server.on(ARTIST + "set_band_image", this::bandImage);
        server.on(ARTIST + "stats_graphs", this::statsGraphs);
        server.on("/api/artistapp/3/stats_sales", this::statsSales);
        server.on(ARTIST + "stats_plays", this::statsPlays);
        server.on("/upload", this::upload);
        server.onPrefix("/img/", this::image);
        server.onPrefix("/stream/", this::stream);
        server.on("/page/spreedly_cc_form/1/card", this::cardPage);
        server.on("/page/spreedly_cc_form/1/cvv", this::cvvPage);
        server.on("/page/shipping_address/1/mobile_app_address_form", this::addressPage);
        server.on("/paypal/checkout", this::paypalPage);
        server.on("/cart/checkout_continue", r -> Page.redirect(paypalUrl(cart(r))));
        server.on("/cart/checkout_booboo", r -> Page.html(Media.page("Payment not completed", "<p>" + escape(r.str("msg")) + "</p>")));
        for (String legal : new String[]{"/terms_of_use", "/privacy", "/copyright", "/help", "/faq", "/policy"}) {
            server.on(legal, this::legalPage);
        }
    }

    // logins and accounts

    private Object login(Req r) throws Fail {
        if (!"password".equals(r.str("grant_type"))) {
            throw new Fail(400, "unsupported_grant_type", "grant_type must be password");
        }
        String username = r.str("username");
        if (username == null || username.isBlank()) {
            throw new Fail(400, "bad_username", "a username or email is required").field("username", "required");
        }
        Fan fan = d.fanByName(username.trim());
        if (fan == null) {
            throw new Fail(400, "bad_username", "no account with that username or email").field("username", "invalid");
        }
        if (!fan.password.equals(r.str("password"))) {
            throw new Fail(400, "bad_password", "the password is not right").field("password", "incorrect");
        }
        if (fan.noFan) {
            throw new Fail(400, "not_a_fan", "the account has no fan account");
        }
        return d.issueTokens(fan);
    }

    private Object refresh(Req r) throws Fail {
        Fan fan = "refresh_token".equals(r.str("grant_type")) ? d.useRefreshToken(r.str("refresh_token")) : null;
        if (fan == null || fan.deleted) {
            throw new Fail(400, "invalid_grant", "the refresh token is unknown");
        }
        return d.issueTokens(fan);
    }

    private JsonArray bandsOf(Fan f) {
        List<JsonElement> list = new ArrayList<>();
        for (long id : f.memberOf) {
            Band b = d.bands.get(id);
            list.add(o("band_id", b.id, "band_name", b.name, "is_label", b.isLabel));
        }
        return arr(list);
    }

    private Object checkLogin(Req r) throws Fail {
        String name = r.str("username");
        if (name == null || name.isBlank()) {
            throw invalid("username", "required");
        }
        Fan f = d.fanByName(name.trim());
        JsonArray accounts = new JsonArray();
        if (f != null) {
            accounts.add(o("email", f.email, "user_id", f.id, "username", f.username, "fan_id", f.noFan ? null : f.id, "last_login_date", now(),
                    "bands", bandsOf(f), "is_private_fan", f.privateWishlist, "two_factor_required", false));
        }
        return o("ok", f != null, "accounts", accounts);
    }

    private Object checkEmail(Req r) throws Fail {
        String email = r.str("email");
        if (email == null || !email.contains("@")) {
            throw invalid("email", "invalid");
        }
        Fan f = d.fanByName(email.trim());
        boolean member = f != null && !f.memberOf.isEmpty();
        boolean label = member && f.memberOf.stream().anyMatch(id -> d.bands.get(id).isLabel);
        return o("ok", true, "affiliations", o("fan", f != null && f.memberOf.isEmpty(), "band_member", member, "is_label", label,
                "fan_already_linked_email", f != null && f.emails.size() > 1));
    }

    /** Null when the username can be taken, else the validation error. */
    private String usernameFree(String username) {
        if (username == null || !username.matches("[A-Za-z0-9_]{3,30}")) {
            return "invalid";
        }
        for (Fan f : d.fans.values()) {
            if (f.username.equalsIgnoreCase(username)) {
                return "in_use";
            }
        }
        return null;
    }

    private Object signup(Req r) throws Fail {
        String email = r.str("email");
        String password = r.str("password");
        String username = r.str("username");
        Fail fail = new Fail(400, "invalid", "the sign-up has errors");
        Fan existing = email == null ? null : d.fanByName(email);
        // with user_id: a fan login for that artist user, who proves it with the user's email and password
        Fan artist = r.has("user_id") ? d.fans.get(r.lng("user_id", 0)) : null;
        if (r.has("user_id")) {
            if (artist == null || artist.deleted || artist.memberOf.isEmpty() || existing != artist) {
                fail.field("email", "invalid");
            } else if (!artist.password.equals(password)) {
                fail.field("password", "incorrect");
            }
        } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            fail.field("email", "invalid");
        } else if (existing != null) {
            fail.field("email", existing.memberOf.isEmpty() ? "existing_fan" : "linked_elsewhere");
        }
        if (artist == null && (password == null || password.length() < 8)) {
            fail.field("password", "invalid");
        }
        String nameError = usernameFree(username);
        if (nameError != null) {
            fail.field("username", nameError);
        }
        if (!r.bool("terms")) {
            fail.field("terms", "not_accepted");
        }
        if (!fail.validation.isEmpty()) {
            throw fail;
        }
        if (artist != null) {
            artist.username = username;
            artist.noFan = false;
            return d.issueTokens(artist);
        }
        Fan f = new Fan();
        f.id = d.newId();
        f.username = username;
        f.name = username;
        f.email = email;
        f.emails.add(email);
        f.password = password;
        f.unverified = true; // no confirmation mail goes out from here
        d.fans.put(f.id, f);
        return d.issueTokens(f);
    }

    private Object forgotPassword(Req r) throws Fail {
        String email = r.str("email");
        if (email == null || !email.contains("@")) {
            throw invalid("email", "invalid");
        }
        if (d.fanByName(email.trim()) == null) {
            // the words the app reads as its own "no account" text
            throw invalid("email", "user not found");
        }
        return o("ok", true);
    }

    private Object deleteAccount(Req r) throws Fail {
        Fan f = r.needFan();
        f.deleted = true;
        d.dropSessions(f);
        return o("deleted", true);
    }

    // checkout

    static long cents(double amount) {
        return Math.round(amount * 100);
    }

    static JsonObject money(long cents, String currency) {
        return o("amount", cents, "currency", currency);
    }

    private String country(JsonObject item, String billing, JsonObject prefs) {
        JsonObject address = item.has("shipping_address") && item.get("shipping_address").isJsonObject() ? item.getAsJsonObject("shipping_address") : null;
        if (address != null && address.has("country_code")) {
            return address.get("country_code").getAsString().toUpperCase(Locale.ROOT);
        }
        if (billing != null && !billing.isEmpty()) {
            return billing.toUpperCase(Locale.ROOT);
        }
        return prefs != null && prefs.has("country_code") ? prefs.get("country_code").getAsString().toUpperCase(Locale.ROOT) : "US";
    }

    private long shippingCents(Pkg p, int quantity, String country) {
        double first = p.country.equalsIgnoreCase(country) ? p.shippingDomestic : p.shippingIntl;
        return cents(first + p.shippingAdditional * (quantity - 1));
    }

    private long convert(long amount, String from, String to) {
        Map<String, Double> rates = d.seed.currencyRates;
        if (to == null || !rates.containsKey(to) || !rates.containsKey(from)) {
            return amount;
        }
        return Math.round(amount * rates.get(from) / rates.get(to));
    }

    /** Groups the sale items into one order per seller and currency, with totals from the catalogue. */
    List<JsonObject> orders(JsonArray items, String buyerCurrency, String billingCountry, JsonObject prefs, Fan fan) throws Fail {
        if (items == null || items.isEmpty()) {
            throw invalid("items", "required");
        }
        // no billing country given: a fan's saved card, which the app pays with unless told
        // otherwise and whose country the submit taxes by, bills the order
        if ((billingCountry == null || billingCountry.isEmpty()) && fan != null && fan.storedCard != null) {
            billingCountry = fan.storedCard.get("country").getAsString();
        }
        Map<String, List<JsonObject>> groups = new LinkedHashMap<>();
        for (JsonElement e : items) {
            JsonObject sale = e.getAsJsonObject().deepCopy();
            String type = sale.has("item_type") ? sale.get("item_type").getAsString() : null;
            long id = sale.has("item_id") ? sale.get("item_id").getAsLong() : 0;
            if (!d.exists(type, id)) {
                throw invalid("items", "not_found");
            }
            int quantity = sale.has("quantity") ? sale.get("quantity").getAsInt() : 1;
            Pkg pkg = "p".equals(type) ? d.packages.get(id) : null;
            if (quantity < 1 || pkg == null && quantity != 1) {
                throw invalid("quantity", "invalid");
            }
            if (pkg != null && quantity > pkg.quantityAvailable) {
                throw invalid("quantity", pkg.quantityAvailable == 0 ? "sold_out" : "too_many");
            }
            String currency = d.currencyOf(type, id);
            long catalog = cents(d.priceOf(type, id));
            long offered = catalog;
            if (sale.has("unit_price") && sale.get("unit_price").isJsonObject()) {
                JsonObject price = sale.getAsJsonObject("unit_price");
                offered = convert(price.get("amount").getAsLong(), price.has("currency") ? price.get("currency").getAsString() : currency, currency);
            }
            Album album = pkg != null ? null : "t".equals(type) ? d.tracks.get(id).album : d.albums.get(id);
            boolean namedPrice = album != null && album.setPrice != null && !album.setPrice;
            if (offered < catalog) {
                throw invalid("unit_price", "below_minimum");
            }
            sale.add("unit_price", money(namedPrice ? offered : catalog, currency));
            sale.addProperty("quantity", quantity);
            Band seller = d.bandOf(type, id);
            long trader = seller.labelId != null ? seller.labelId : seller.id;
            groups.computeIfAbsent(trader + ":" + currency, k -> new ArrayList<>()).add(sale);
        }
        List<JsonObject> orders = new ArrayList<>();
        for (List<JsonObject> lines : groups.values()) {
            String currency = lines.get(0).getAsJsonObject("unit_price").get("currency").getAsString();
            String country = country(lines.get(0), billingCountry, prefs);
            double rate = d.seed.taxRates.getOrDefault(country, 0.0);
            long sub = 0, ship = 0, tax = 0;
            boolean hasShipping = false, addressMissing = false;
            JsonArray out = new JsonArray();
            for (JsonObject sale : lines) {
                String type = sale.get("item_type").getAsString();
                long id = sale.get("item_id").getAsLong();
                int quantity = sale.get("quantity").getAsInt();
                long lineSub = sale.getAsJsonObject("unit_price").get("amount").getAsLong() * quantity;
                long lineShip = 0;
                if ("p".equals(type)) {
                    hasShipping = true;
                    addressMissing |= !sale.has("shipping_address") || !sale.get("shipping_address").isJsonObject();
                    lineShip = shippingCents(d.packages.get(id), quantity, country);
                    Pkg p = d.packages.get(id);
                    sale.add("package_info", o("id", id, "type_id", p.typeId, "type_display", p.typeName, "image_id", p.imageId));
                }
                long lineTax = Math.round((lineSub + lineShip) * rate);
                Band b = d.bandOf(type, id);
                sale.add("display", o("artist_name", b.name, "item_title", d.titleOf(type, id),
                        "item_title_2", "p".equals(type) ? d.packages.get(id).typeName : "t".equals(type) ? "digital track" : "digital album",
                        "image_id", d.artOf(type, id), "item_id", id, "currency", currency, "preorder", false,
                        "sub_total", money(lineSub, currency), "shipping", money(lineShip, currency), "tax", money(lineTax, currency),
                        "total", money(lineSub + lineShip + lineTax, currency)));
                out.add(sale);
                sub += lineSub;
                ship += lineShip;
                tax += lineTax;
            }
            long total = sub + ship + tax;
            List<String> methods = new ArrayList<>(List.of("paypal", "credit_card"));
            if (fan != null && fan.storedCard != null) {
                methods.add("saved_card");
            }
            List<String> unfinished = new ArrayList<>();
            if (hasShipping && addressMissing) {
                unfinished.add("SHIPPING_INFO");
            }
            if (fan == null || fan.storedCard == null) {
                unfinished.add("PAYMENT_DETAILS");
            }
            String buyer = buyerCurrency == null || buyerCurrency.isEmpty() ? currency : buyerCurrency;
            orders.add(o("items", out, "currency", currency, "computed_country", country, "has_shipping", hasShipping,
                    "is_physical_gift", false, "tax_rate", rate, "allowed_payment_methods", arr(methods),
                    "unfinished_business", arr(unfinished),
                    "totals", o("sub_total", money(sub, currency), "shipping", money(ship, currency), "tax", money(tax, currency),
                            "total", money(total, currency), "total_estimate", money(convert(total, currency, buyer), buyer),
                            "additional_contribution_total", money(0, currency))));
        }
        return orders;
    }

    private JsonObject userInfo(Fan fan) {
        if (fan == null) {
            return null;
        }
        return o("verify_card", fan.storedCard != null, "stored_card", fan.storedCard == null ? null : d.cardJson(fan.storedCard),
                "payment_preference", fan.storedCard != null ? "c" : "p");
    }

    private Object groupOrders(Req r) throws Fail {
        List<JsonObject> orders = orders(r.arr("items"), r.str("currency"), r.str("billing_country"), r.obj("client_prefs"), r.fan);
        return o("orders", arr(orders), "user_info", userInfo(r.fan));
    }

    /** A cart: the order being paid, which the payment pages and receipts look up. */
    private JsonObject newCart(JsonObject order, Fan fan, String method) {
        long id = d.newId();
        JsonObject cart = o("id", id, "sig", d.sign("cart:" + id), "token", d.randomToken(10), "fan_id", fan == null ? null : fan.id,
                "order", order, "method", method, "status", "pending", "payment_id", d.newId());
        d.carts.put(id, cart);
        return cart;
    }

    private JsonObject cart(Req r) throws Fail {
        JsonObject cart = d.carts.get(r.lng("cart_id", 0));
        String sig = r.has("sig") ? r.str("sig") : null;
        String token = r.has("token") ? r.str("token") : null;
        if (cart == null || !(cart.get("sig").getAsString().equals(sig) || cart.get("token").getAsString().equals(token))) {
            throw notFound("cart");
        }
        return cart;
    }

    private String paypalUrl(JsonObject cart) {
        return d.baseUrl() + "/paypal/checkout?cart_id=" + cart.get("id").getAsLong() + "&token=" + cart.get("token").getAsString();
    }

    private Object startPaypal(Req r) throws Fail {
        JsonObject item = r.obj("item");
        if (item == null) {
            throw invalid("item", "required");
        }
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject prefs = r.obj("client_prefs");
        JsonObject order = orders(items, null, null, prefs, r.fan).get(0);
        JsonObject cart = newCart(order, r.fan, "paypal");
        return o("url", paypalUrl(cart), "client_id", d.randomToken(8), "cart_id", cart.get("id"), "token", cart.get("token"));
    }

    /** Checks the order and its payment, then declines it: the stand-in never takes a payment. */
    private Object submitOrder(Req r) throws Fail {
        Fan fan = r.needFan();
        JsonObject payment = r.obj("payment");
        if (payment == null) {
            throw invalid("payment", "required");
        }
        String country = payment.has("country_code") ? payment.get("country_code").getAsString() : null;
        List<JsonObject> orders = orders(r.arr("items"), null, country, null, fan);
        if (orders.size() != 1) {
            throw invalid("items", "several_sellers");
        }
        JsonObject order = orders.get(0);
        JsonObject total = r.obj("total");
        JsonObject computed = order.getAsJsonObject("totals").getAsJsonObject("total");
        if (total == null || total.get("amount").getAsLong() != computed.get("amount").getAsLong()) {
            throw new Fail(409, "total_changed", "the order total has changed; review the order").field("total", "changed");
        }
        if (order.get("has_shipping").getAsBoolean() && order.getAsJsonArray("unfinished_business").toString().contains("SHIPPING_INFO")) {
            throw invalid("shipping_address", "required");
        }
        boolean saved = r.path.endsWith("submit_saved_card_order");
        if (saved) {
            if (fan.storedCard == null || payment.get("saved_card_id") == null
                    || payment.get("saved_card_id").getAsLong() != fan.storedCard.get("id").getAsLong()) {
                throw invalid("saved_card_id", "invalid");
            }
        } else if (!payment.has("token") || !d.cardTokens.containsKey(payment.get("token").getAsString())) {
            throw invalid("token", "invalid");
        }
        JsonObject cart = newCart(order, fan, saved ? "saved_card" : "credit_card");
        cart.addProperty("status", "declined");
        throw new Fail(402, "card_declined", "The card was declined; nothing was charged.");
    }

    private Object shippingAndTax(Req r) throws Fail {
        Pkg p = d.packages.get(r.needLong("package_id"));
        if (p == null) {
            throw notFound("package");
        }
        int quantity = (int) Math.max(1, r.lng("quantity", 1));
        String country = r.has("country") ? r.str("country").toUpperCase(Locale.ROOT) : "US";
        String currency = r.has("currency") ? r.str("currency") : p.currency;
        double amount = r.has("item_amount") ? Double.parseDouble(r.str("item_amount")) : p.price;
        if (amount < p.price) {
            throw invalid("item_amount", "below_minimum");
        }
        long ship = convert(shippingCents(p, quantity, country), p.currency, currency);
        long tax = Math.round((cents(amount) * quantity + ship) * d.seed.taxRates.getOrDefault(country, 0.0));
        String zip = r.str("us_zip");
        String state = "US".equals(country) && zip != null && zip.length() >= 2
                ? (zip.startsWith("97") ? "OR" : zip.startsWith("1") ? "NY" : zip.startsWith("9") ? "CA" : "TX") : null;
        return o("shipping", o("amt", ship / 100.0), "tax", o("amt", tax / 100.0), "us_state", state);
    }

    private Object traderDetails(Req r) throws Fail {
        Band b = d.bands.get(r.needLong("band_id"));
        if (b == null) {
            throw notFound("band");
        }
        return o("name", b.name, "address", b.locationText, "email", b.subdomain + "@artists.example",
                "registration_number", "REG-" + b.id, "policy_url", d.baseUrl() + "/policy?band_id=" + b.id);
    }

    private Object receipt(Req r) throws Fail {
        JsonObject cart = cart(r);
        if (!"paid".equals(cart.get("status").getAsString())) {
            throw new Fail(402, "not_paid", "this order was not paid (" + cart.get("status").getAsString() + ")");
        }
        return o("receipt", o("items", cart.getAsJsonObject("order").get("items")));
    }

    private Object purchasePrefs(Req r) throws Fail {
        Fan fan = r.needFan();
        return o("stored_card", fan.storedCard == null ? null : d.cardJson(fan.storedCard),
                "default_shipping_address", fan.addressId == null ? null : d.addresses.get(fan.addressId));
    }

    private Object storeCard(Req r) throws Fail {
        Fan fan = r.needFan();
        JsonObject card = d.cardTokens.get(r.str("token"));
        if (card == null) {
            throw invalid("token", "invalid");
        }
        if (r.has("name")) {
            card.addProperty("full_name", r.str("name"));
        }
        fan.storedCard = card;
        return o("success", true, "card", d.cardJson(card));
    }

    private Object addressInfo(Req r) throws Fail {
        long id = r.needLong("address_id");
        JsonObject address = d.addresses.get(id);
        if (address == null || !d.sign("address:" + id).equals(r.str("sig"))) {
            throw notFound("address");
        }
        return address;
    }

    /** Currencies with their rate (units per US dollar) and the countries that charge VAT. */
    private JsonObject currencyData() {
        JsonObject currencies = new JsonObject();
        d.seed.currencyRates.forEach((code, usdValue) -> {
            java.util.Currency c = java.util.Currency.getInstance(code);
            currencies.add(code, o("rate", 1 / usdValue, "long", c.getDisplayName(Locale.US), "plural", c.getDisplayName(Locale.US) + "s",
                    "prefix_utf8", c.getSymbol(Locale.US), "places", c.getDefaultFractionDigits(),
                    "small_min_price", 1.0 / usdValue, "medium_min_price", 5.0 / usdValue));
        });
        List<String> vat = new ArrayList<>();
        d.seed.taxRates.forEach((country, rate) -> {
            if (rate > 0) {
                vat.add(country);
            }
        });
        return o("currencies", currencies, "vat_countries", arr(vat));
    }

    /** An item taken for free (name your price, paying nothing): its download links. */
    private Object freeDownload(Req r) throws Fail {
        String type = r.str("talrevia_type");
        long id = r.needLong("talrevia_id");
        if (!"a".equals(type) && !"t".equals(type) || !d.exists(type, id)) {
            throw notFound("item " + type + id);
        }
        Album a = "t".equals(type) ? d.tracks.get(id).album : d.albums.get(id);
        if (a.setPrice == null || a.setPrice || d.priceOf(type, id) > 0) {
            throw new Fail(402, "not_free", "this item has to be bought");
        }
        if (r.fan == null || a.requireEmail) {
            Fail fail = new Fail(400, "invalid", "an email address is needed for the download");
            if (!r.has("email") || !r.str("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                fail.field("email", "invalid");
            }
            if (!r.has("country")) {
                fail.field("country", "required");
            }
            if (!fail.validation.isEmpty()) {
                throw fail;
            }
        }
        if (r.fan != null && d.owned(r.fan, type, id) == null) {
            Own o = new Own();
            o.type = type;
            o.id = id;
            o.added = now();
            o.modDate = o.added;
            r.fan.collection.add(o);
        }
        float seconds = 0;
        for (StubData.Track t : a.tracks) {
            seconds += "a".equals(type) || t.id == id ? t.duration : 0;
        }
        String kind = "a".equals(type) ? ".zip" : ".wav";
        return o("formats", arr(List.of(
                o("name", "wav", "description", "WAV (16-bit, 8 kHz)", "size", (Media.wavSize(seconds, false) / 1024) + " KB",
                        "url", d.baseUrl() + "/download/" + type + id + kind, "extra", false),
                o("name", "wav-hq", "description", "WAV (16-bit, 16 kHz)", "size", (Media.wavSize(seconds, true) / 1024) + " KB",
                        "url", d.baseUrl() + "/download/" + type + id + kind + "?hq=1", "extra", true))));
    }

    /** /download/t4006.wav, or /download/a3002.zip with one WAV per track. */
    private Object download(Req r) throws Fail {
        String name = r.path.substring("/download/".length());
        String type = name.substring(0, 1);
        long id;
        try {
            id = Long.parseLong(name.substring(1).replaceFirst("\\..*$", ""));
        } catch (NumberFormatException e) {
            throw notFound("download");
        }
        if (!d.exists(type, id) || "p".equals(type)) {
            throw notFound("download");
        }
        boolean hq = r.bool("hq");
        if ("t".equals(type)) {
            return new Page(200, "audio/wav", Media.wav(id, d.tracks.get(id).duration, hq), null);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (StubData.Track t : d.albums.get(id).tracks) {
                zip.putNextEntry(new java.util.zip.ZipEntry(String.format(Locale.US, "%02d %s.wav", t.num, t.title)));
                zip.write(Media.wav(t.id, t.duration, hq));
                zip.closeEntry();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return new Page(200, "application/zip", bytes.toByteArray(), null);
    }

    private Object redeem(Req r) throws Fail {
        Fan fan = r.needFan();
        String code = r.str("code");
        if (code == null || code.replace("-", "").trim().length() < 9) {
            throw invalid("code", "invalid");
        }
        String wanted = code.replace("-", "").trim().toUpperCase(Locale.ROOT);
        for (StubData.Code c : d.seed.redeemCodes) {
            if (c.code.replace("-", "").equals(wanted)) {
                if (c.usedBy != null) {
                    throw invalid("code", "used");
                }
                c.usedBy = fan.id;
                if (d.owned(fan, c.type, c.id) == null) {
                    Own o = new Own();
                    o.type = c.type;
                    o.id = c.id;
                    o.added = now();
                    o.modDate = o.added;
                    o.redeemed = true;
                    fan.collection.add(o);
                }
                return o("talrevia_id", c.id, "talrevia_type", c.type);
            }
        }
        throw invalid("code", "invalid");
    }

    // artist app

    private Band memberBand(Req r) throws Fail {
        Fan fan = r.needFan();
        Band b = d.bands.get(r.needLong("band_id"));
        if (b == null) {
            throw notFound("band");
        }
        if (!fan.memberOf.contains(b.id) && (b.labelId == null || !fan.memberOf.contains(b.labelId))) {
            throw new Fail(403, "forbidden", "not a member of this band");
        }
        return b;
    }

    /** The label's artist named by artist_band_id, or null for the whole band (0 or the band itself). */
    private Band artistOf(Req r, Band b) throws Fail {
        long id = r.lng("artist_band_id", 0);
        if (id == 0 || id == b.id) {
            return null;
        }
        Band artist = d.bands.get(id);
        if (artist == null || artist.labelId == null || artist.labelId != b.id) {
            throw notFound("artist of band " + b.id);
        }
        return artist;
    }

    /** Whether a sale of bandId counts for b: its own, or a label's artist's; only the artist's when one is given. */
    private boolean sellsFor(long bandId, Band b, Band artist) {
        if (artist != null) {
            return bandId == artist.id;
        }
        Band seller = d.bands.get(bandId);
        return bandId == b.id || seller != null && seller.labelId != null && seller.labelId == b.id;
    }

    private static boolean shipped(MerchOrder o) {
        return o.items.stream().allMatch(i -> i.shipped != null);
    }

    private JsonObject merchOrderJson(MerchOrder o) {
        List<JsonElement> items = new ArrayList<>();
        for (OrderItem i : o.items) {
            Pkg p = d.packages.get(i.packageId);
            items.add(o("sale_item_id", i.saleItemId, "package_id", i.packageId, "item_title", p.title, "image_id", p.imageId,
                    "quantity", i.quantity, "price", i.price, "currency", i.currency, "ship_date", i.shipped));
        }
        return o("payment_id", o.paymentId, "band_id", o.bandId, "date", o.date, "buyer_name", o.buyerName,
                "buyer_email", o.buyerEmail, "buyer_note", o.buyerNote, "ship_to", o.address,
                "address_edited", !o.address.equals(o.originalAddress), "items", arr(items), "shipped", shipped(o));
    }

    private Object merchOrders(Req r) throws Fail {
        Band b = memberBand(r);
        Band artist = artistOf(r, b);
        long before = r.lng("before_time", Long.MAX_VALUE);
        boolean wantShipped = r.bool("shipped");
        String terms = r.has("search_terms") ? r.str("search_terms").toLowerCase(Locale.ROOT) : null;
        int shippedCount = 0, unshippedCount = 0;
        List<MerchOrder> list = new ArrayList<>();
        for (MerchOrder o : d.seed.merchOrders) {
            if (!sellsFor(o.bandId, b, artist)) {
                continue;
            }
            if (shipped(o)) {
                shippedCount++;
            } else {
                unshippedCount++;
            }
            String text = (o.buyerName + " " + o.buyerEmail + " " + o.items.stream().map(i -> d.packages.get(i.packageId).title).toList())
                    .toLowerCase(Locale.ROOT);
            if (shipped(o) == wantShipped && o.date < before && (terms == null || text.contains(terms))) {
                list.add(o);
            }
        }
        list.sort((x, y) -> Long.compare(y.date, x.date));
        List<JsonElement> out = new ArrayList<>();
        for (MerchOrder o : list.subList(0, Math.min(list.size(), FanRoutes.PAGE))) {
            out.add(merchOrderJson(o));
        }
        return o("order_counts", o("shipped", shippedCount, "unshipped", unshippedCount), "orders", arr(out),
                "has_more", list.size() > FanRoutes.PAGE);
    }

    private MerchOrder order(Band b, Req r) throws Fail {
        long paymentId = r.needLong("payment_id");
        for (MerchOrder o : d.seed.merchOrders) {
            if (o.paymentId == paymentId && sellsFor(o.bandId, b, null)) {
                return o;
            }
        }
        throw notFound("order");
    }

    private Object markShipped(Req r, boolean ship) throws Fail {
        MerchOrder o = order(memberBand(r), r);
        List<Long> ids = new ArrayList<>();
        r.arr("sale_item_ids").forEach(e -> ids.add(e.getAsLong()));
        long date = r.lng("date", now());
        int count = 0;
        for (OrderItem i : o.items) {
            if (ids.contains(i.saleItemId) && (i.shipped != null) != ship) {
                i.shipped = ship ? date : null;
                count++;
            }
        }
        return o("update_count", count);
    }

    private Object orderAddress(Req r, boolean revert) throws Fail {
        MerchOrder o = order(memberBand(r), r);
        if (revert) {
            o.address = o.originalAddress.deepCopy();
            return o("update_count", 1);
        }
        JsonObject address = r.obj("address");
        if (address == null) {
            throw invalid("address", "required");
        }
        for (String key : new String[]{"name", "street", "city", "country_code"}) {
            if (!address.has(key) || address.get(key).getAsString().isBlank()) {
                throw invalid(key, "required");
            }
        }
        o.address = address;
        return o("update_count", 1);
    }

    private Object bandSettings(Req r) throws Fail {
        Band b = memberBand(r);
        String name = r.str("name") != null ? r.str("name").trim() : b.name;
        String bio = r.has("bio") ? r.str("bio") : b.bio;
        String location = r.str("location_text") != null ? r.str("location_text").trim() : b.locationText;
        List<String> codes = new ArrayList<>();
        if (name.isEmpty()) {
            codes.add("nameEmpty");
        } else if (name.length() > 100) {
            codes.add("nameTooLong");
        }
        if (bio != null && bio.length() > 400) {
            codes.add("bioTooLong");
        }
        if (location == null || location.isEmpty()) {
            codes.add("locationEmpty");
        }
        long genreId = r.lng("genre_id", b.genreId);
        if (d.genre((int) genreId) == null) {
            codes.add("genreIdBad");
        }
        List<String> tags = new ArrayList<>();
        if (r.has("tags_text")) {
            for (String t : r.str("tags_text").split(",")) {
                if (!t.isBlank()) {
                    tags.add(t.trim().toLowerCase(Locale.ROOT));
                }
            }
        } else {
            tags.addAll(b.tags);
        }
        if (tags.size() > 5) {
            codes.add("tagTooMany");
        }
        for (int i = 0; i < Math.min(tags.size(), 5); i++) {
            if (tags.get(i).length() > 32) {
                codes.add("tagTooLong_" + i);
            }
        }
        List<StubData.Site> sites = new ArrayList<>();
        JsonArray siteParams = r.has("sites") ? r.arr("sites") : null;
        if (siteParams != null) {
            if (siteParams.size() > 5) {
                codes.add("siteTooMany");
            }
            for (int i = 0; i < Math.min(siteParams.size(), 5); i++) {
                String url = siteParams.get(i).getAsString().trim();
                if (url.length() > 100) {
                    codes.add("siteTooLong_" + i);
                } else if (!url.matches("(https?://)?[\\w.-]+\\.[a-z]{2,}(/\\S*)?")) {
                    codes.add("siteBadFormat_" + i);
                }
                StubData.Site site = new StubData.Site();
                site.url = url.startsWith("http") ? url : "https://" + url;
                site.title = url.replaceFirst("https?://", "");
                sites.add(site);
            }
        }
        if (!codes.isEmpty()) {
            Fail fail = new Fail(400, codes.get(0), "the settings have errors");
            codes.forEach(c -> fail.field(c.replaceAll("(TooLong|TooMany|Empty|Bad|BadFormat|IdBad)(_\\d)?$", ""), c));
            throw fail;
        }
        b.name = name;
        b.bio = bio;
        b.locationText = location;
        b.genreId = (int) genreId;
        b.tags = tags;
        if (siteParams != null) {
            b.sites = sites;
        }
        return o("tags_text", String.join(", ", tags));
    }

    private Object bandImage(Req r) throws Fail {
        Band b = memberBand(r);
        String id = r.str("id");
        if (id == null || id.equals("0")) {
            b.imageId = 0;
            return new JsonObject();
        }
        long imageId = Long.parseLong(id);
        if (!d.uploads.containsKey(imageId) || !d.uploadHashes.get(imageId).equals(r.str("hash"))) {
            throw new Fail(400, "bioImageFileMissing", "no such upload").field("id", "bioImageFileMissing");
        }
        b.imageId = imageId;
        return o("image_id", imageId);
    }

    /** Sales of the band's items: digital ones from the fans' collections, merch from its orders. */
    private List<JsonObject> sales(Band b, Band artist, long from, long to) {
        List<JsonObject> sales = new ArrayList<>();
        for (Fan f : d.fans.values()) {
            for (Own o : f.collection) {
                Band seller = d.exists(o.type, o.id) ? d.bandOf(o.type, o.id) : null;
                if (seller != null && !o.redeemed && sellsFor(seller.id, b, artist) && o.added >= from && o.added < to) {
                    sales.add(o("date", o.added, "band_id", seller.id, "item_type", o.type, "item_id", o.id, "item_title", d.titleOf(o.type, o.id),
                            "quantity", 1, "amount", d.priceOf(o.type, o.id), "currency", d.currencyOf(o.type, o.id), "buyer_name", f.name));
                }
            }
        }
        for (MerchOrder m : d.seed.merchOrders) {
            for (OrderItem i : m.items) {
                if (sellsFor(m.bandId, b, artist) && m.date >= from && m.date < to) {
                    sales.add(o("date", m.date, "band_id", m.bandId, "item_type", "p", "item_id", i.packageId, "item_title", d.packages.get(i.packageId).title,
                            "quantity", i.quantity, "amount", i.price * i.quantity, "currency", i.currency, "buyer_name", m.buyerName));
                }
            }
        }
        sales.sort((x, y) -> Long.compare(y.get("date").getAsLong(), x.get("date").getAsLong()));
        return sales;
    }

    private Object statsSales(Req r) throws Fail {
        Band b = memberBand(r);
        // the two dates bound the period whichever way round they come
        long start = r.lng("start_date", 0), end = r.lng("end_date", Long.MAX_VALUE);
        return o("items", arr(sales(b, artistOf(r, b), Math.min(start, end), Math.max(start, end))));
    }

    /** Plays of the band's tracks (type t) or albums (type a) in the period, from the fans' play events. */
    private Object statsPlays(Req r) throws Fail {
        Band b = memberBand(r);
        Band artist = artistOf(r, b);
        long start = r.lng("start_date", 0), end = r.lng("end_date", Long.MAX_VALUE);
        boolean perTrack = "t".equals(r.str("type"));
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (long[] play : d.plays.values()) {
            StubData.Track t = d.tracks.get(play[0]);
            if (t != null && play[1] >= Math.min(start, end) && play[1] < Math.max(start, end) && sellsFor(t.album.bandId, b, artist)) {
                counts.merge(perTrack ? t.id : t.album.id, 1, Integer::sum);
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (Album a : d.albums.values()) {
            if (!sellsFor(a.bandId, b, artist)) {
                continue;
            }
            if (!perTrack) {
                list.add(o("id", a.id, "type", "a", "title", a.title, "art_id", StubData.artId(a), "plays", counts.getOrDefault(a.id, 0)));
            }
            for (StubData.Track t : perTrack ? a.tracks : List.<StubData.Track>of()) {
                list.add(o("id", t.id, "type", "t", "title", t.title, "album_title", a.title, "art_id", StubData.artId(a),
                        "plays", counts.getOrDefault(t.id, 0)));
            }
        }
        list.sort((x, y) -> Integer.compare(y.get("plays").getAsInt(), x.get("plays").getAsInt()));
        return o("tralbums", arr(list));
    }

    /** Items sold and revenue per day over the 30 days before end, and the follower count. */
    private JsonObject graphs(Band b, Band artist, long end) {
        long start = end - 30 * 86400L;
        long[] perDay = new long[30];
        double[] amountPerDay = new double[30];
        for (JsonObject sale : sales(b, artist, start, end)) {
            int day = (int) ((sale.get("date").getAsLong() - start) / 86400);
            perDay[day] += sale.get("quantity").getAsLong();
            amountPerDay[day] += sale.get("amount").getAsDouble();
        }
        long followed = artist != null ? artist.id : b.id;
        int followers = 0;
        for (Fan f : d.fans.values()) {
            followers += !f.deleted && f.followsBands.containsKey(followed) ? 1 : 0;
        }
        return o("start_date", start, "end_date", end, "sales", perDay, "revenue", amountPerDay, "followers", followers);
    }

    private Object statsGraphs(Req r) throws Fail {
        Band b = memberBand(r);
        return o("graphs", graphs(b, artistOf(r, b), r.lng("end_date", now())));
    }

    /**
     * The artist app's sync: the user and the server info, then either the user's bands (a login
     * sync of a user with several, who picks one) or one band with all its sections.
     */
    private Object sync(Req r, boolean login) throws Fail {
        Fan fan = r.needFan();
        long impersonated = r.lng("impersonated_user_id", 0);
        // This stub has no admin role, so it refuses any impersonated id other than the caller's
        // own, whoever sends it, even though the error text speaks of admins.
        if (impersonated > 0 && impersonated != fan.id) {
            throw new Fail(403, "forbidden", "only an admin can sync as another user");
        }
        if (fan.memberOf.isEmpty()) {
            throw new Fail(403, "no_band", "no band");
        }
        JsonObject json = o("user", o("user_id", fan.id, "name", fan.name, "username", fan.username),
                "server_info", server.fanRoutes.serverInfo(fan));
        if (login && fan.memberOf.size() > 1) {
            List<JsonElement> bands = new ArrayList<>();
            for (long id : fan.memberOf) {
                bands.add(o("band_id", id, "name", d.bands.get(id).name, "is_label", d.bands.get(id).isLabel));
            }
            json.add("bands", arr(bands));
            return json;
        }
        Band b = login ? d.bands.get(fan.memberOf.get(0)) : memberBand(r);
        long syncDate = r.lng("sync_date", now());
        Map<Long, JsonObject> types = new java.util.TreeMap<>();
        List<JsonElement> merch = new ArrayList<>();
        for (Pkg p : d.packages.values()) {
            types.put(p.typeId, o("id", p.typeId, "name", p.typeName));
            if (sellsFor(p.bandId, b, null)) {
                merch.add(d.packageJson(p));
            }
        }
        List<MerchOrder> orders = new ArrayList<>();
        for (MerchOrder o : d.seed.merchOrders) {
            if (sellsFor(o.bandId, b, null) && !shipped(o)) {
                orders.add(o);
            }
        }
        orders.sort((x, y) -> Long.compare(y.date, x.date));
        List<JsonElement> unshipped = new ArrayList<>();
        orders.forEach(o -> unshipped.add(merchOrderJson(o)));
        // fans: the band's followers; the activity feed: sales, follows and comments, newest first
        List<JsonObject> fans = new ArrayList<>();
        List<JsonObject> feed = new ArrayList<>();
        for (Fan f : d.fans.values()) {
            Long since = f.deleted ? null : f.followsBands.get(b.id);
            if (since != null) {
                fans.add(o("fan_id", f.id, "name", f.name, "username", f.username, "image_id", f.imageId > 0 ? f.imageId : null,
                        "location", f.location, "date_followed", since));
                feed.add(o("type", "follow", "date", since, "fan_id", f.id, "fan_name", f.name));
            }
        }
        fans.sort((x, y) -> Long.compare(y.get("date_followed").getAsLong(), x.get("date_followed").getAsLong()));
        for (JsonObject sale : sales(b, null, 0, syncDate + 1)) {
            sale.addProperty("type", "sale");
            feed.add(sale);
        }
        List<JsonElement> messages = new ArrayList<>();
        for (StubData.Message m : d.messages.values()) {
            if (m.bandId != b.id) {
                continue;
            }
            List<JsonElement> comments = new ArrayList<>();
            for (StubData.Comment c : m.comments) {
                if (!c.deleted) {
                    Fan author = d.fans.get(c.fanId);
                    comments.add(o("comment_id", c.id, "date", c.date, "text", c.text, "fan_id", c.fanId, "fan_name", author.name));
                    feed.add(o("type", "comment", "date", c.date, "fan_id", c.fanId, "fan_name", author.name, "message_id", m.id, "text", c.text));
                }
            }
            messages.add(o("message_id", m.id, "date", m.date, "text", m.text, "to_fan_id", m.toFanId, "album_id", m.albumId,
                    "num_comments", comments.size(), "comments", arr(comments)));
        }
        feed.sort((x, y) -> Long.compare(y.get("date").getAsLong(), x.get("date").getAsLong()));
        json.add("band", o("band_id", b.id, "name", b.name, "is_label", b.isLabel, "image_id", b.imageId));
        json.add("merch", o("types", arr(types.values()), "items", arr(merch)));
        // the sync's graphs run to the end of its day, so two syncs of one day see the same ones
        json.add("graphs", graphs(b, null, (syncDate / 86400 + 1) * 86400));
        json.add("unshipped_orders", arr(unshipped));
        json.add("fans", arr(fans));
        json.add("activity_feed", arr(feed.subList(0, Math.min(feed.size(), 50))));
        json.add("messages", arr(messages));
        return json;
    }

    // uploads

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The multipart upload the upload info points at: checks Policy and Signature, keeps the file. */
    private Object upload(Req r) throws Fail {
        String type = r.contentType == null ? "" : r.contentType;
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            throw new Fail(400, "bad_request", "expected a multipart form");
        }
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.UTF_8);
        Map<String, String> fields = new LinkedHashMap<>();
        byte[] file = null;
        String fileName = null;
        int pos = indexOf(r.body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(r.body, boundary, start);
            if (next < 0 || start >= r.body.length) {
                break;
            }
            int headerEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String headers = new String(r.body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            byte[] content = java.util.Arrays.copyOfRange(r.body, headerEnd + 4, next - 2);
            if (headers.contains("filename=")) {
                file = content;
                fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        if (!d.uploadPolicy.equals(fields.get("Policy")) || !d.uploadSignature.equals(fields.get("Signature"))) {
            throw new Fail(403, "bad_signature", "the upload policy or signature is not valid");
        }
        if (file == null || file.length == 0) {
            throw new Fail(400, "no_file", "no file in the upload");
        }
        long id = d.newId();
        String hash;
        try {
            hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(file)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        d.uploads.put(id, file);
        d.uploadHashes.put(id, hash);
        return o("id", String.valueOf(id), "name", fileName, "server", d.hostPort(), "hash", hash);
    }

    // media

    /** /img/a0000013001_10.jpg (artwork) or /img/0000011001_10.jpg (an image): an upload, or a made-up PNG. */
    private Object image(Req r) throws Fail {
        String name = r.path.substring("/img/".length());
        String digits = name.replaceFirst("^a", "").replaceFirst("_.*$", "").replaceFirst("\\..*$", "");
        long id;
        try {
            id = Long.parseLong(digits);
        } catch (NumberFormatException e) {
            throw notFound("image");
        }
        byte[] upload = d.uploads.get(id);
        if (upload != null) {
            boolean png = upload.length > 4 && upload[1] == 'P' && upload[2] == 'N';
            return new Page(200, png ? "image/png" : "image/jpeg", upload, null);
        }
        return new Page(200, "image/png", Media.png(id, 64), null);
    }

    /** /stream/t4001.wav (a track) or /stream/r6001.wav (a radio show). */
    private Object stream(Req r) throws Fail {
        String name = r.path.substring("/stream/".length()).replace(".wav", "");
        long id;
        try {
            id = Long.parseLong(name.substring(1));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            throw notFound("stream");
        }
        float seconds;
        if (name.startsWith("t") && d.tracks.containsKey(id)) {
            seconds = d.tracks.get(id).duration;
        } else if (name.startsWith("r") && d.episodes.containsKey(id)) {
            seconds = 0;
            for (StubData.EpTrack t : d.episodes.get(id).tracks) {
                seconds += d.tracks.get(t.trackId).duration;
            }
        } else {
            throw notFound("stream");
        }
        return new Page(200, "audio/wav", Media.wav(id, seconds, r.bool("hq")), null);
    }

    // web pages

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    private static final String SUBMIT_SCRIPT = "<script>function submitting(f){if(window.bcAppInterface)"
            + "bcAppInterface.postMessage('formEvent-submitting');document.getElementById('submit').disabled=true;return true;}"
            + "function enableSubmit(){document.getElementById('submit').disabled=false;}</script>";

    /** The card form: checks the card and hands the app a payment-method token (no payment is made here). */
    private Object cardPage(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (r.method.equals("POST")) {
            String number = r.has("number") ? r.str("number").replaceAll("[\\s-]", "") : "";
            int month = (int) r.lng("month", 0);
            int year = (int) r.lng("year", 0);
            if (!r.has("full_name")) {
                errors.put("full_name", "Enter the name on the card");
            }
            // The card number is checked only for digits and the Luhn sum, and no card issuer is
            // contacted. Any Luhn-valid test number of 12 or more digits passes and is given a
            // token.
            if (!number.matches("\\d+") || !luhn(number)) {
                errors.put("number", "This card number is not valid");
            }
            if (month < 1 || month > 12) {
                errors.put("month", "Enter a month from 1 to 12");
            }
            if (year < Year.now().getValue() || year > Year.now().getValue() + 20) {
                errors.put("year", "Enter the expiry year");
            }
            if (!r.has("cvv") || !r.str("cvv").matches("\\d{3,4}")) {
                errors.put("cvv", "Enter the 3 or 4 digit security code");
            }
            if (errors.isEmpty()) {
                String token = "card_" + d.randomToken(10);
                String[] brand = number.startsWith("4") ? new String[]{"Visa", "visa"} : number.startsWith("5") ? new String[]{"Mastercard", "master"}
                        : number.startsWith("3") ? new String[]{"American Express", "american_express"} : new String[]{"Card", "card"};
                String country = r.has("billing_country") ? r.str("billing_country").toUpperCase(Locale.ROOT) : "US";
                d.cardTokens.put(token, o("id", d.newId(), "token", token, "last4", number.substring(number.length() - 4),
                        "brand", brand[0], "brand_slug", brand[1], "exp_month", month, "exp_year", year, "country", country,
                        "expired", false, "full_name", r.str("full_name")));
                return Page.redirect("bc-card-token://established?payment_method_token=" + token + "&full_name=" + enc(r.str("full_name"))
                        + "&last4=" + number.substring(number.length() - 4) + "&brand=" + enc(brand[0]) + "&brand_slug=" + brand[1]
                        + "&billing_country=" + country + "&month=" + month + "&year=" + year + "&expired=false"
                        + (r.has("save_card") ? "&save_card=1" : ""));
            }
        }
        StringBuilder body = new StringBuilder("<form method=\"post\" onsubmit=\"return submitting(this)\">");
        body.append(field("Name on card", "full_name", r.str("full_name"), errors.get("full_name")))
                .append(field("Card number", "number", "", errors.get("number")))
                .append(field("Expiry month", "month", r.str("month"), errors.get("month")))
                .append(field("Expiry year", "year", r.str("year"), errors.get("year")))
                .append(field("Security code", "cvv", "", errors.get("cvv")))
                .append(field("Billing country code", "billing_country", r.has("billing_country") ? r.str("billing_country") : "US", null));
        if (r.bool("show_save_card")) {
            body.append("<input type=\"hidden\" name=\"show_save_card\" value=\"1\"><label><input type=\"checkbox\" name=\"save_card\" value=\"1\" checked style=\"width:auto\"> Save this card</label>");
        }
        body.append("<p><button id=\"submit\" type=\"submit\">Use this card</button></p></form>").append(SUBMIT_SCRIPT);
        return Page.html(Media.page("Card details", body.toString()));
    }

    /** The security code check of the saved card. */
    private Object cvvPage(Req r) {
        String error = null;
        Fan fan = r.has("session") ? d.pageFan(r.str("session")) : r.fan;
        if (r.method.equals("POST")) {
            if (fan == null || fan.storedCard == null) {
                error = "There is no saved card to check";
            } else if (!r.has("cvv") || !r.str("cvv").matches("\\d{3,4}")) {
                error = "Enter the 3 or 4 digit security code";
            } else {
                return Page.redirect("bc-cvv://verified");
            }
        }
        String card = fan == null || fan.storedCard == null ? "no saved card"
                : fan.storedCard.get("brand").getAsString() + " ending " + fan.storedCard.get("last4").getAsString();
        String body = "<p>" + escape(card) + "</p><form method=\"post\" onsubmit=\"return submitting(this)\">"
                + "<input type=\"hidden\" name=\"session\" value=\"" + d.pageSession(fan) + "\">"
                + field("Security code", "cvv", "", null)
                + "<div class=\"error\" id=\"cvv_error\"" + (error == null ? " style=\"display:none\">Enter the security code" : ">" + escape(error)) + "</div>"
                + "<p><button id=\"submit\" type=\"submit\">Verify</button></p></form>" + SUBMIT_SCRIPT
                + "<script>function showCVVValidationError(){document.getElementById('cvv_error').style.display='block';}</script>";
        return Page.html(Media.page("Security code", body));
    }

    /** The shipping address form; a saved address goes back to the app as bc-shipping-address://established?address_id&sig[&save_address]. */
    private Object addressPage(Req r) {
        Map<String, String> errors = new LinkedHashMap<>();
        Fan fan = r.has("session") ? d.pageFan(r.str("session")) : r.fan;
        JsonObject seed = null;
        if (r.has("seed_address_id")) {
            long seedId = r.lng("seed_address_id", 0);
            if (d.sign("address:" + seedId).equals(r.str("seed_address_info_params_sig"))) {
                seed = d.addresses.get(seedId);
            }
        }
        String[] keys = {"name", "street", "street_2", "city", "state", "zip", "country_code"};
        if (r.method.equals("POST")) {
            for (String key : new String[]{"name", "street", "city", "country_code"}) {
                if (!r.has(key)) {
                    errors.put(key, "Required");
                }
            }
            String country = r.has("country_code") ? r.str("country_code").toUpperCase(Locale.ROOT) : "";
            if (!country.isEmpty() && !country.matches("[A-Z]{2}")) {
                errors.put("country_code", "Use a two-letter country code");
            }
            if (List.of("US", "GB", "DE", "PT").contains(country) && !r.has("zip")) {
                errors.put("zip", "Required");
            }
            if (errors.isEmpty()) {
                long id = d.newId();
                JsonObject address = o("address_id", id, "signature", d.sign("address:" + id), "country_code", country,
                        "country", new Locale("", country).getDisplayCountry(Locale.US));
                for (String key : keys) {
                    if (!key.equals("country_code") && r.has(key)) {
                        address.addProperty(key, r.str(key).trim());
                    }
                }
                d.addresses.put(id, address);
                if (fan != null && (r.has("save_address") || "settings".equals(r.str("context")))) {
                    fan.addressId = id;
                }
                return Page.redirect("bc-shipping-address://established?address_id=" + id + "&sig=" + d.sign("address:" + id)
                        + (r.has("save_address") ? "&save_address=1" : ""));
            }
        }
        StringBuilder body = new StringBuilder("<form method=\"post\" onsubmit=\"return submitting(this)\">")
                .append("<input type=\"hidden\" name=\"session\" value=\"").append(d.pageSession(fan)).append("\">");
        if (r.has("context")) {
            body.append("<input type=\"hidden\" name=\"context\" value=\"").append(escape(r.str("context"))).append("\">");
        }
        String[] labels = {"Name", "Street", "Street (line 2)", "City", "State or region", "Postal code", "Country code"};
        for (int i = 0; i < keys.length; i++) {
            String value = r.has(keys[i]) ? r.str(keys[i]) : seed != null && seed.has(keys[i]) ? seed.get(keys[i]).getAsString() : "";
            body.append(field(labels[i], keys[i], value, errors.get(keys[i])));
        }
        if ("true".equals(r.str("show_save_address"))) {
            body.append("<label><input type=\"checkbox\" name=\"save_address\" value=\"1\" checked style=\"width:auto\"> Save this address</label>");
        }
        body.append("<p><button id=\"submit\" type=\"submit\">Use this address</button></p></form>").append(SUBMIT_SCRIPT);
        return Page.html(Media.page("Shipping address", body.toString()));
    }

    /** The PayPal stand-in: shows the order; paying it always ends declined (err=1, phase 1). */
    private Object paypalPage(Req r) throws Fail {
        JsonObject cart = cart(r);
        JsonObject total = cart.getAsJsonObject("order").getAsJsonObject("totals").getAsJsonObject("total");
        String amount = String.format(Locale.US, "%.2f %s", total.get("amount").getAsLong() / 100.0, total.get("currency").getAsString());
        if (r.method.equals("POST")) {
            cart.addProperty("status", "declined");
            return Page.redirect(d.baseUrl() + "/cart/checkout_booboo?msg=" + enc("PayPal declined the payment of " + amount)
                    + "&err=1&phase=1&cart_id=" + cart.get("id").getAsLong() + "&payment_id=" + cart.get("payment_id").getAsLong()
                    + "&sig=" + cart.get("sig").getAsString() + "&return_url=");
        }
        String body = "<p>Pay " + escape(amount) + " with PayPal</p><form method=\"post\">"
                + "<input type=\"hidden\" name=\"cart_id\" value=\"" + cart.get("id").getAsLong() + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + cart.get("token").getAsString() + "\">"
                + "<p><button id=\"submit\" type=\"submit\">Continue</button></p></form>";
        return Page.html(Media.page("PayPal", body));
    }

    private Object legalPage(Req r) {
        String title = switch (r.path) {
            case "/terms_of_use" -> "Terms of use";
            case "/privacy" -> "Privacy policy";
            case "/copyright" -> "Copyright policy";
            case "/policy" -> "Return policy" + (d.bands.containsKey(r.lng("band_id", 0)) ? " of " + d.bands.get(r.lng("band_id", 0)).name : "");
            default -> "Help";
        };
        return Page.html(Media.page(title, "<p>" + escape(title) + " of the test store. Every purchase here is declined; "
                + "nothing is ever charged.</p>"));
    }
}
