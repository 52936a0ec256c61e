/*
 * Holds the product ids for two sets of subscription plans and picks which set to offer.
 * getSkuList reads the weekly-subscription flag from the passed MainActivity and returns the
 * second set when it is on, and the first set otherwise. Requests for in-app items always get an
 * empty list.
 */
package com.tordaren.forinstagram.Billing;

import com.android.billingclient.api.BillingClient;
import com.tordaren.forinstagram.MainActivity;

import java.util.Arrays;
import java.util.List;

public class BillingConstants {


//    v1

    public static final String SKU_PREMIUM_1_MONTH = "story_premium_subs_1";
    public static final String SKU_PREMIUM_6_MONTH = "story_default_subs_6";
    public static final String SKU_PREMIUM_12_MONTH = "story_default_subs_12";

    /**
     * Empty, so a request with the INAPP item type returns an empty list under either plan set.
     */
    private static final String[] IN_APP_SKUS = {};

    // SKUs for our subscriptions
    private static final String[] SUBSCRIPTIONS_SKUS = {
            SKU_PREMIUM_1_MONTH, SKU_PREMIUM_6_MONTH, SKU_PREMIUM_12_MONTH
    };



//  v2

    public static final String SKU_V2_PREMIUM_1_WEEK = "story_weekly_subs";
    public static final String SKU_V2_PREMIUM_1_MONTH = "story_monthly_subs";
    public static final String SKU_V2_PREMIUM_12_MONTH = "story_yearly_subs";

    // SKUs for our subscriptions
    private static final String[] SUBSCRIPTIONS_SKUS_V2 = {
            SKU_V2_PREMIUM_1_WEEK, SKU_V2_PREMIUM_1_MONTH, SKU_V2_PREMIUM_12_MONTH
    };


    private BillingConstants() {}

    public static final List<String> getSkuList(String itemType,MainActivity activity) {


        // The flag is read on every call, so the returned list follows the activity's current
        // state. The activity must not be null.
        if (activity.getWeeklySubsState()) {
            return itemType.equals(BillingClient.SkuType.INAPP) ?
                    Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS_V2);
        } else {
            return itemType.equals(BillingClient.SkuType.INAPP) ?
                    Arrays.asList(IN_APP_SKUS) : Arrays.asList(SUBSCRIPTIONS_SKUS);
        }
    }




}
