// Stand-in of Play Billing 4.0 : BillingClient, no billing service: answers unpaid; products come from a JSON file.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    private static final Object LOCK = new Object();
    /** Owned purchases; only {@link #grantPurchaseForTest} adds to it. */
    private static final List<Purchase> OWNED = new ArrayList<>();
    /** Built clients that are connected. */
    private static final List<BillingClient> CONNECTED = new ArrayList<>();
    /** The SKU of each purchase flow launched, in order; for a test to read. */
    private static final List<String> LAUNCHED = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the Play library uses it to reach the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        /**
         * Does nothing, and build() succeeds without it; the Play library's build() throws
         * IllegalArgumentException unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Marks the client connected and calls onBillingSetupFinished with OK before returning, and it
     * never calls onBillingServiceDisconnected; the Play library binds to the billing service and
     * answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (LOCK) {
            ready = true;
            if (!CONNECTED.contains(this)) {
                CONNECTED.add(this);
            }
        }
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        synchronized (LOCK) {
            return ready;
        }
    }

    public void endConnection() {
        synchronized (LOCK) {
            ready = false;
            CONNECTED.remove(this);
        }
    }

    /**
     * Answers OK for any feature, even when not connected, while the Play library can answer
     * FEATURE_NOT_SUPPORTED or SERVICE_DISCONNECTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK, "");
    }

    /** Answers the asked SKUs of the asked type found in the product list, in the asked order. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onSkuDetailsResponse(disconnected(), new ArrayList<>());
            return;
        }
        Map<String, SkuDetails> products;
        try {
            products = readProducts();
        } catch (IOException | RuntimeException e) {
            responseListener.onSkuDetailsResponse(
                result(BillingResponseCode.ERROR, "Cannot read product list: " + e), new ArrayList<>());
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products.get(sku);
            if (details != null && (params.getSkuType() == null || params.getSkuType().equals(details.getType()))) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    /** Answers a new mutable list of the owned purchases of that type. */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>());
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        synchronized (LOCK) {
            for (Purchase purchase : OWNED) {
                if (purchase.getType().equals(skuType)) {
                    owned.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned);
    }

    /** Returns OK, then (posted to the main thread) reports that the user cancelled: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        synchronized (LOCK) {
            LAUNCHED.add(params.getSkuDetails() == null ? null : params.getSkuDetails().getSku());
        }
        new Handler(Looper.getMainLooper()).post(() ->
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "No billing service in this build"), null));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * Answers within the call on the caller's thread, as the query methods here also do, unlike
     * the Play library, which answers later.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (!isReady()) {
            responseListener.onAcknowledgePurchaseResponse(disconnected());
            return;
        }
        boolean found = false;
        synchronized (LOCK) {
            for (int i = 0; i < OWNED.size(); i++) {
                if (OWNED.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    OWNED.set(i, OWNED.get(i).acknowledged());
                    found = true;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(found
            ? result(BillingResponseCode.OK, "")
            : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase with that token"));
    }

    // Test hooks: only a test's own call may use them; the app's code never calls them.

    /**
     * Test only: adds an owned, unacknowledged, PURCHASED subscription with a new token and reports it
     * with onPurchasesUpdated(OK, [purchase]) to every connected client (at once on the main thread,
     * else posted to it).
     */
    public static void grantPurchaseForTest(String sku) {
        Purchase purchase = new Purchase(sku, SkuType.SUBS, "test-token-" + UUID.randomUUID(),
            Purchase.PurchaseState.PURCHASED, false);
        List<BillingClient> clients;
        synchronized (LOCK) {
            OWNED.add(purchase);
            clients = new ArrayList<>(CONNECTED);
        }
        Runnable report = () -> {
            for (BillingClient client : clients) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }

    /** Test only: forgets every owned purchase, launched flow and connected client (an earlier test's). */
    public static void resetForTest() {
        synchronized (LOCK) {
            OWNED.clear();
            LAUNCHED.clear();
            CONNECTED.clear();
        }
    }

    /** Test only: the SKUs of the purchase flows launched since the last reset, in order. */
    public static List<String> launchedSkusForTest() {
        synchronized (LOCK) {
            return new ArrayList<>(LAUNCHED);
        }
    }

    /** Test only: whether the owned purchase of that SKU has been acknowledged (null: none owned). */
    public static Boolean isAcknowledgedForTest(String sku) {
        synchronized (LOCK) {
            for (Purchase purchase : OWNED) {
                if (purchase.getSkus().contains(sku)) {
                    return purchase.isAcknowledged();
                }
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected");
    }

    /** Product list: JSON array of {sku, type, price, price_micros, currency}; path from -Dbilling.products. */
    private static Map<String, SkuDetails> readProducts() throws IOException {
        String path = System.getProperty("billing.products", "stubs/billing-products.json");
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        Map<String, SkuDetails> products = new HashMap<>();
        for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
            JsonObject o = element.getAsJsonObject();
            String sku = o.get("sku").getAsString();
            products.put(sku, new SkuDetails(sku, o.get("type").getAsString(), o.get("price").getAsString(),
                o.get("price_micros").getAsLong(), o.get("currency").getAsString()));
        }
        return products;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }
}
