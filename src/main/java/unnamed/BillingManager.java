/*
 * Wraps a Play Billing client for a MainActivity host. The constructor connects at once, and a
 * successful setup tells the callback, queries owned purchases, and requests subscription SKU
 * details. Every public action goes through executeWhenReady, which runs the action right away
 * when connected, or starts a new connection and runs it only if setup succeeds. Purchases from
 * queries and from the purchase flow both pass through onPurchasesUpdated and then handlePurchase,
 * which acknowledges, logs analytics, and collects PURCHASED entries into verifiedPurchases. That
 * whole list is what the callback receives.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.tordaren.forinstagram.Billing.BillingConstants;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * Cast to MainActivity in several places, so it must be one.
     */
    private final Activity activity;
    private final BillingCallback callback;
    /**
     * Cleared only in onPurchasesQueried before a full query result is added. Purchases from the
     * purchase flow are added on top of the last queried set.
     */
    private final List<Purchase> verifiedPurchases = new ArrayList<>();
    private BillingClient billingClient;
    /**
     * Set to true on an OK setup and to false on a disconnect. executeWhenReady reads it.
     */
    private boolean connected;
    /**
     * Stays -1 until the first setup result arrives. After that it holds the latest setup code,
     * including failures.
     */
    private int setupResponseCode = -1;

    public BillingManager(Activity activity, BillingCallback callback) {
        Log.d(TAG, "Creating Billing client.");
        this.activity = activity;
        this.callback = callback;
        // The client sends purchase-flow results to this object's onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build();

        Log.d(TAG, "Starting setup.");
        // onSetupSuccess runs only after an OK setup. If setup fails, only setupResponseCode
        // changes.
        connect(() -> onSetupSuccess(activity));
    }

    /**
     * Empty listener for the setup-time SKU query, whose result is discarded.
     */
    private static void ignoreInventoryResult(BillingResult queryResult, List<SkuDetails> list) {}

    private void onSetupSuccess(Activity activity) {
        callback.onBillingClientSetupFinished();

        Log.d(TAG, "Setup successful. Querying inventory.");
        refreshPurchases();
        querySkuDetails(BillingClient.SkuType.SUBS, BillingConstants.getSkuList(BillingClient.SkuType.SUBS, (MainActivity) activity), BillingManager::ignoreInventoryResult);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list reaches the callback. Cancellation and other
        // errors are only logged, and the callback is not told.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                return;
            }
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // Passes the whole accumulated list, not only the purchases in this update.
            callback.onPurchasesUpdated(billingResult, verifiedPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    public void launchPurchase(SkuDetails skuDetails) {
        launchPurchase(skuDetails, null);
    }

    public void launchPurchase(SkuDetails skuDetails, ArrayList<String> oldSkus) {
        executeWhenReady(() -> launchBillingFlow(oldSkus, skuDetails));
    }

    private void launchBillingFlow(ArrayList oldSkus, SkuDetails skuDetails) {
        Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkus != null));
        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * The connection is ended and the client nulled only while it is ready. Once it is null,
     * handlePurchase and onPurchasesQueried skip their client work.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        executeWhenReady(() -> requestSkuDetails(skuList, skuType, listener));
    }

    private void requestSkuDetails(List skuList, String skuType, SkuDetailsResponseListener listener) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(skuType);
        Log.d(TAG, "querySkuDetailsAsync skuList: " + skuList.toString());
        // The library's result and list are passed to the caller's listener unchanged.
        billingClient.querySkuDetailsAsync(params.build(),
            (billingResult, skuDetailsList) -> deliverSkuDetails(listener, billingResult, skuDetailsList));
    }

    private static void deliverSkuDetails(SkuDetailsResponseListener listener, BillingResult result, List skuDetailsList) {
        listener.onSkuDetailsResponse(result, skuDetailsList);
    }

    public int getSetupResponseCode() {
        return setupResponseCode;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Acknowledges purchases that are PURCHASED and not yet acknowledged; the acknowledgment
     * result is only logged. The dialog dismissal and analytics event run whenever the
     * subscription dialog is showing, whatever the purchase state, and read the first SKU of the
     * purchase.
     */
    private void handlePurchase(Purchase purchase) {


        if (billingClient != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseResponseListener listener = BillingManager::onAcknowledged;
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                billingClient.acknowledgePurchase(params, listener);
            }
        }

        if (activity != null && ((MainActivity) activity).isSubscriptionDialogShowing()) {
            // A failed dismissal is swallowed, so the analytics event is still logged.
            try {
                ((MainActivity) activity).getSubscriptionDialog().dismiss();
            } catch (Exception e) {

            }

            Map<String, String> eventProps = new HashMap<>();
            eventProps.put("is_weekly_enabled", String.valueOf(((MainActivity) activity).getWeeklySubsState()));
            eventProps.put("sku_id", purchase.getSkus().get(0));
            eventProps.put("lifetimeViewCountWhen", String.valueOf(((MainActivity) activity).lifetimeViewCount));
            eventProps.put("firstLoginDate", String.valueOf(((MainActivity) activity).firstLoginDate));
            eventProps.put("experiment_identifier", ((MainActivity) activity).getExperimentIdentifier());

            RequestHelper.logEvent(activity, "subscription_flow_purchase_successful", eventProps);
        }

        // Only PURCHASED purchases are collected; pending ones stop here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "Purchase not completed yet, state: " + purchase.getPurchaseState());
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        verifiedPurchases.add(purchase);

    }

    private static void onAcknowledged(BillingResult result) {
        Log.d(TAG, "onAcknowledgePurchaseResponse result: " + result.getResponseCode());
    }

    /**
     * Clears the list before passing the merged query result through onPurchasesUpdated, so the
     * list matches the query. A bad code, a null client or a null list leaves the previous list
     * untouched.
     */
    private void onPurchasesQueried(BillingResult resultCode, List<Purchase> purchaseList) {
        if (billingClient != null && resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchaseList == null) {
                Log.w(TAG, "purchaseList is null. result code (" + resultCode.getResponseCode() + ") - quitting");
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            verifiedPurchases.clear();
            onPurchasesUpdated(resultCode, purchaseList);
        } else {
            Log.w(TAG, "Billing client was null or result code (" + resultCode.getResponseCode() + ") was bad - quitting");
        }
    }

    /**
     * A synchronous feature check on the client. A non-OK code is logged and reported as
     * unsupported.
     */
    public boolean areSubscriptionsSupported2() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + result.getResponseCode());
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void refreshPurchases() {
        executeWhenReady(this::queryAllPurchases);
    }

    private void queryAllPurchases() {
        // The first elapsed time is logged right after this, so it is close to zero. The second
        // log measures the full round trip of both queries.
        final long startTime = System.currentTimeMillis();
        if (billingClient == null) {
            Log.e(TAG, "Error queryPurchases, mBillingClient is null");
            return;
        }

        Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime)
            + "ms");
        // Query in-app purchases first, then add subscriptions when they are supported.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult queryResult, List<Purchase> list2) {

                    // The subscription query is nested inside the in-app callback, so both lists
                    // are merged into list2 before onPurchasesQueried runs. The in-app queryResult
                    // is passed on, so a failed in-app query drops the merged list. A failed
                    // subscription query passes on the in-app purchases alone.
                    if (areSubscriptionsSupported2()) {

                        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(
                                    BillingResult result, List<Purchase> subsList) {
                                    Log.i(TAG,
                                        "Querying purchases and subscriptions elapsed time: "
                                            + (System.currentTimeMillis() - startTime)
                                            + "ms");
                                    Log.i(TAG, "Querying subscriptions result code: "
                                        + result.getResponseCode()
                                        + " res: " + subsList.size());

                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        list2.addAll(subsList);
                                    } else {
                                        Log.e(TAG, "Got an error response trying to query subscription purchases code: " + result.getResponseCode());
                                    }
                                    onPurchasesQueried(queryResult, list2);
                                }
                            });
                    } else if (queryResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK) {
                        // When subscriptions are unsupported, the in-app purchases are used only
                        // if their query succeeded.
                        Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        onPurchasesQueried(queryResult, list2);
                    } else {
                        Log.w(TAG, "queryPurchases() got an error response code: "
                            + queryResult.getResponseCode());
                    }
                }
            });
    }

    /**
     * Each call starts its own connection attempt with its own onSuccess.
     */
    public void connect(Runnable onSuccess) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    connected = true;
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                // Set after onSuccess has run, so during onSetupSuccess getSetupResponseCode still
                // returns the previous value, which is -1 on the first setup.
                setupResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    /**
     * Actions are not queued. If the new connection fails, the runnable never runs.
     */
    private void executeWhenReady(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

    /**
     * onBillingClientSetupFinished fires only after an OK setup from the constructor.
     * onPurchasesUpdated receives the accumulated verifiedPurchases.
     */
    public interface BillingCallback {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }
}
