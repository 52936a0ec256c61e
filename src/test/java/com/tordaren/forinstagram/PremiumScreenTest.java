/*
 * Checks the premium subscription screen against the product list read from
 * stubs/billing-products.json. It covers the three offer slots' texts with their per-month and
 * saving figures, the highlight that follows taps, which SKU Pay launches, and what a cancelled or
 * granted purchase does. The helpers recompute the expected strings with BigDecimal, so the
 * screen's arithmetic is compared with a separate one. The second test spends the free views in
 * the player, grants the purchase through BillingClient's test hooks, and checks the limit stays
 * lifted after the activity is rebuilt.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tordaren.forinstagram.Billing.BillingConstants;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.BillingFragment;

public class PremiumScreenTest extends PlayerTestBase {

    /** The stand-in's product list: sku to {price text, micros, currency}. */
    private static Map<String, String[]> products() throws Exception {
        Map<String, String[]> products = new HashMap<>();
        // Each entry needs sku, price, price_micros and currency; a missing key makes get return
        // null and getAsString throw. A repeated sku keeps the last entry.
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/billing-products.json")))).getAsJsonArray()) {
            products.put(e.getAsJsonObject().get("sku").getAsString(), new String[]{e.getAsJsonObject().get("price").getAsString(),
                    e.getAsJsonObject().get("price_micros").getAsString(), e.getAsJsonObject().get("currency").getAsString()});
        }
        return products;
    }

    private static long micros(String[] product) {
        // Index 1 holds the price in micros, millionths of the currency unit, so 29990000 is
        // 29.99.
        return Long.parseLong(product[1]);
    }

    /** The per-month price, cut (not rounded) to cents. */
    private static String perMonth(String[] product, int months) {
        // Divides the total micros by months times one million, keeping two decimals and dropping
        // the rest. For example, 29990000 over 12000000 is 2.4991…, which gives 2.49, not 2.50.
        return product[2] + " " + BigDecimal.valueOf(micros(product)).divide(BigDecimal.valueOf(months * 1_000_000L), 2, RoundingMode.DOWN) + "/mo";
    }

    /** What the plan saves against paying the cheapest plan's price every month, in whole percent cut down. */
    private static String saving(String[] product, int months, long lowest) {
        // lowest is used as one month's price, so full is what that many months of it would cost.
        // With lowest 4990000 and the 12-month plan at 29990000, full is 59880000 and the saving
        // is 29890000. Times 100 over full gives 49.9, cut to 49.
        long full = lowest * months;
        return BigDecimal.valueOf(full - micros(product)).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(full), 0, RoundingMode.DOWN) + "% SAVE";
    }

    private View offer(BillingFragment screen, int slot) {
        // Slots are the children of layOffers in display order, so slot 0 is the first offer.
        return ((ViewGroup) screen.getView().findViewById(R.id.layOffers)).getChildAt(slot);
    }

    private static int backgroundOf(View offer) {
        // Compares the drawable resource the background was created from, which is what tells
        // selected and plain slots apart.
        return shadowOf(offer.getBackground()).getCreatedFromResId();
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Returns null for any view that is not VISIBLE, so an expectation of null means the field
        // is hidden, as for the one-month slot's header.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void theOffersTheirSelectionAndACancelledPayment() throws Exception {
        loginAs("alice", "alicepw");
        activity.showPremiumScreen();
        // The second call must not add another BillingFragment, which the count below checks.
        activity.showPremiumScreen(); // once
        idle();
        BillingFragment screen = premiumScreen();
        assertNotNull(screen);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BillingFragment).count());
        assertTrue(activity.isSubscriptionDialogShowing());

        // the offers in their slots: 12 months, 6 months, 1 month, with the stand-in's prices
        assertEquals("12M_6M_1M", activity.getOfferLayout());
        assertEquals(3, ((ViewGroup) screen.getView().findViewById(R.id.layOffers)).getChildCount());
        Map<String, String[]> products = products();
        String[] year = products.get(BillingConstants.SKU_PREMIUM_12_MONTH);
        String[] half = products.get(BillingConstants.SKU_PREMIUM_6_MONTH);
        String[] month = products.get(BillingConstants.SKU_PREMIUM_1_MONTH);
        // The lowest total price is the monthly base for every saving, as saving() expects.
        long lowest = Collections.min(Arrays.asList(micros(year), micros(half), micros(month)));
        // Columns follow ids below: header, period, period text, price, periodic price. The
        // one-month slot has a hidden header and an empty periodic price.
        String[][] expected = {
                {saving(year, 12, lowest), "12", "months", year[0], perMonth(year, 12)},
                {saving(half, 6, lowest), "6", "months", half[0], perMonth(half, 6)},
                {null, "1", "month", month[0], ""},
        };
        int[] ids = {R.id.txtOfferHeader, R.id.txtOfferPeriod, R.id.txtOfferPeriodExplanation, R.id.txtOfferPrice, R.id.txtPeriodicPrice};
        for (int slot = 0; slot < 3; slot++) {
            for (int i = 0; i < ids.length; i++) {
                assertEquals("slot " + slot + " field " + i, expected[slot][i], text(offer(screen, slot), ids[i]));
            }
        }
        // with the stand-in's list: $29.99 a year is USD 2.49 a month and saves 49 % on 12 x $4.99
        assertEquals("49% SAVE", expected[0][0]);
        assertEquals("USD 2.49/mo", expected[0][4]);
        assertEquals("33% SAVE", expected[1][0]);

        // the counter: the free views left, as the player counts them
        assertEquals("3 Free Story View Available!", text(screen.getView(), R.id.txtCounter));

        // the first slot is selected; tapping another highlights it and unhighlights the last
        int selected = R.drawable.bordered_magenta_alpha_rectangle_padding, plain = R.drawable.rounded_white_rectangle_padding;
        assertEquals(selected, backgroundOf(offer(screen, 0)));
        assertEquals(plain, backgroundOf(offer(screen, 1)));
        assertEquals(plain, backgroundOf(offer(screen, 2)));
        offer(screen, 2).performClick();
        assertEquals(plain, backgroundOf(offer(screen, 0)));
        assertEquals(selected, backgroundOf(offer(screen, 2)));
        // Each tap must reset the previously selected slot as well as set the new one, so all
        // three backgrounds are checked.
        offer(screen, 1).performClick();
        assertEquals(plain, backgroundOf(offer(screen, 2)));
        assertEquals(selected, backgroundOf(offer(screen, 1)));
        assertEquals(plain, backgroundOf(offer(screen, 0)));

        // Pay launches the flow for the selected slot's SKU; the store cancels it
        screen.getView().findViewById(R.id.txtPayment).performClick();
        idle();
        // launchedSkusForTest keeps every launch, so after the second Pay both SKUs are expected
        // in order.
        assertEquals(Collections.singletonList(BillingConstants.SKU_PREMIUM_6_MONTH), BillingClient.launchedSkusForTest());
        assertFalse(activity.isSubscribed());
        assertNotNull(premiumScreen());
        offer(screen, 2).performClick();
        screen.getView().findViewById(R.id.txtPayment).performClick();
        idle();
        assertEquals(Arrays.asList(BillingConstants.SKU_PREMIUM_6_MONTH, BillingConstants.SKU_PREMIUM_1_MONTH),
                BillingClient.launchedSkusForTest());
        assertFalse(activity.isSubscribed());

        // Cancel closes it (no close ad by default)
        assertFalse(activity.isCloseAdEnabled());
        closePremiumScreen();
        assertNull(premiumScreen());
        assertFalse(activity.isSubscriptionDialogShowing());
        assertFalse(activity.isSubscribed());
        activity.showPremiumScreen(); // it opens again
        idle();
        assertNotNull(premiumScreen());
    }

    @Test
    public void aPurchaseSubscribesForGoodAndLiftsTheLimit() throws Exception {
        // Adds three more stories to the second tray so there is something left to watch after the
        // free views run out.
        addCarolStories("3005 100 1", "3006 90 2", "3007 80 1");
        loginAs("alice", "alicepw");

        // the free views are spent in the player, which opens the premium screen
        openTray(0);
        // Three pks are watched across the first two trays before the limit stops the fourth.
        assertEquals(Arrays.asList("3001", "3002", "3003"), watchUntilPremium());
        BillingFragment screen = premiumScreen();
        assertNotNull(screen);
        // With no slot tapped, Pay launches the first slot's SKU, the 12-month plan.
        screen.getView().findViewById(R.id.txtPayment).performClick();
        idle();
        assertEquals(Collections.singletonList(BillingConstants.SKU_PREMIUM_12_MONTH), BillingClient.launchedSkusForTest());
        assertFalse(activity.isSubscribed());
        // Null means BillingClient knows no purchase yet; it turns TRUE once the purchase is
        // granted and acknowledged.
        assertNull(BillingClient.isAcknowledgedForTest(BillingConstants.SKU_PREMIUM_12_MONTH));

        // a purchase set by the test's own call: acknowledged, the screen closes, subscribed
        BillingClient.grantPurchaseForTest(BillingConstants.SKU_PREMIUM_12_MONTH);
        idle();
        assertEquals(Boolean.TRUE, BillingClient.isAcknowledgedForTest(BillingConstants.SKU_PREMIUM_12_MONTH));
        assertNull(premiumScreen());
        assertFalse(activity.isSubscriptionDialogShowing());
        assertTrue(activity.isSubscribed());

        // the player no longer limits: reopened, the rest plays, and no free view is spent
        int used = activity.usedViewCount;
        openTray(1);
        // The second tray starts at its first story and plays through the added ones with no
        // premium screen.
        assertEquals(Arrays.asList("3003", "3005", "3006", "3007"), watchUntilPremium());
        assertNull(premiumScreen());
        assertEquals(used, activity.usedViewCount);
        // A 250 px downward drag closes the player.
        dragDown(250);
        assertNull(player());

        // after a restart too: the store still has the purchase
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> fragment("explore") != null && activity.getStoryList().size() > 0);
        assertTrue(activity.isSubscribed());
        assertEquals(used, activity.usedViewCount);
        // A subscriber is shown zero free views even though usedViewCount is unchanged.
        assertEquals(0, activity.getFreeStoryViewCount());
        openTray(0);
        // All six stories of both trays now play in order from the first tray.
        assertEquals(Arrays.asList("3001", "3002", "3003", "3005", "3006", "3007"), watchUntilPremium());
        assertNull(premiumScreen());
    }
}
