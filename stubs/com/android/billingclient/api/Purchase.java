// Stand-in of Play Billing 4.0 : Purchase, an immutable snapshot of an owned purchase.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class Purchase {
    private final String sku;
    private final String type;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    Purchase(String sku, String type, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.sku = sku;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    String getType() {
        return type;
    }

    Purchase acknowledged() {
        return new Purchase(sku, type, purchaseToken, purchaseState, true);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always holds the one SKU given to the constructor; the Play library reads the SKUs from the
     * purchase's JSON, which can name several.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    @Override
    public String toString() {
        return "Purchase{" + sku + ", state " + purchaseState + ", acknowledged " + acknowledged + "}";
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
