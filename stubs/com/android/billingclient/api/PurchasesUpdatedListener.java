// Stand-in of Play Billing 4.0 : PurchasesUpdatedListener, purchase updates from the store.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
