// Stand-in of Play Billing 4.0 : AcknowledgePurchaseResponseListener, answer to acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
