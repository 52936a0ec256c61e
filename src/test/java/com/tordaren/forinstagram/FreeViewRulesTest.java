/*
 * Tests the free-view quota against MainActivity's counters, its saved preferences and what the
 * player lets through. markStoryViewed spends a view for each new item, and the first spend in a
 * block starts that block's period. letThePeriodPass and restart move the period start back and
 * recreate the activity, to check reset and persistence. The player tests use PlayerTestBase's
 * helpers to open trays and watch until the premium screen appears, comparing the list of pks
 * watched. counter reads the premium screen's counter text.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.tordaren.forinstagram.Billing.BillingConstants;
import com.tordaren.forinstagram.Helper.RequestHelper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.BillingFragment;

/** The free-view limit: blocks of free_view_count (3) views, each for free_view_period_ms from its first view. */
public class FreeViewRulesTest extends PlayerTestBase {

    /** Moves the current block's start back by one period, as if that much time had passed. */
    private void letThePeriodPass() {
        // Moves the period start back rather than the clock forward, and saves it so a restart
        // sees the same block.
        activity.periodStartTime -= activity.getFreeViewPeriod();
        MainApplication.preferences.edit().putLong("periodStartTime", activity.periodStartTime).apply();
    }

    private MainActivity restart() {
        // Full teardown and a fresh activity, so only saved state carries over.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The counter of a premium screen opened now (then closed). */
    private String counter() {
        // Opened straight from the activity and closed again afterwards, so the test carries on
        // unchanged.
        activity.showPremiumScreen();
        idle();
        BillingFragment screen = premiumScreen();
        String text = String.join("", texts(screen, R.id.txtCounter));
        closePremiumScreen();
        return text;
    }

    @Test
    public void spendingAndTheResetOnceThePeriodHasPassed() {
        launch();
        assertTrue(activity.usesViewQuota());
        assertEquals(3, activity.getFreeViewCount());
        assertEquals(3, activity.getFreeStoryViewCount());
        assertTrue(RequestHelper.hasFreeViewsLeft(activity));

        // A view is keyed by owner pk and a second number: the same pair twice counts once, while
        // a new number or another owner spends again.
        activity.markStoryViewed("1002", 1_000_000L);
        assertEquals(2, activity.getFreeStoryViewCount());
        assertTrue(activity.periodStartTime > 0);
        long blockStart = activity.periodStartTime;
        activity.markStoryViewed("1002", 1_000_000L); // the same item again spends nothing
        assertEquals(2, activity.getFreeStoryViewCount());
        activity.markStoryViewed("1002", 2_000_000L);
        activity.markStoryViewed("1003", 1_000_000L);
        assertEquals(0, activity.getFreeStoryViewCount());
        // Three distinct items spent: 1002 twice with different numbers, then 1003.
        assertEquals(3, activity.usedViewCount);
        assertEquals(blockStart, activity.periodStartTime); // a block's period starts at its first view
        assertFalse(RequestHelper.hasFreeViewsLeft(activity));
        // With all three spent inside a running period, neither availability nor a reset holds.
        assertFalse(RequestHelper.isQuotaAvailable(activity));
        assertFalse(RequestHelper.isQuotaReset(activity));

        // kept: a restart has none left either
        restart();
        assertEquals(3, activity.usedViewCount);
        assertEquals(0, activity.getFreeStoryViewCount());
        assertFalse(RequestHelper.hasFreeViewsLeft(activity));

        // just before the period ends, still none; once it has passed, a whole new block
        activity.periodStartTime = System.currentTimeMillis() - activity.getFreeViewPeriod() + 60_000;
        assertFalse(RequestHelper.hasFreeViewsLeft(activity));
        activity.periodStartTime = blockStart;
        letThePeriodPass();
        // Once the period has passed a reset is due, and the full three are back before any new
        // view.
        assertTrue(RequestHelper.isQuotaReset(activity));
        assertTrue(RequestHelper.hasFreeViewsLeft(activity));
        assertEquals(3, activity.getFreeStoryViewCount());
        activity.markStoryViewed("1003", 2_000_000L);
        assertEquals(2, activity.getFreeStoryViewCount());
        assertFalse(RequestHelper.isQuotaReset(activity)); // the new block's period starts now

        // a block left part-used when its period passed does not carry over: a whole new block
        letThePeriodPass();
        assertEquals(3, activity.getFreeStoryViewCount());
        activity.markStoryViewed("1003", 3_000_000L);
        activity.markStoryViewed("1003", 4_000_000L);
        activity.markStoryViewed("1003", 5_000_000L);
        assertEquals(0, activity.getFreeStoryViewCount());
        assertFalse(RequestHelper.hasFreeViewsLeft(activity));
        assertEquals(restart().getFreeStoryViewCount(), 0);
    }

    @Test
    public void theCountersAgreeWithWhatThePlayerLetsThrough() throws Exception {
        // Gives carol four more stories, 3005 to 3008, so her tray holds more than one block's
        // worth.
        addCarolStories("3005 110 1", "3006 100 1", "3007 90 1", "3008 80 1");
        loginAs("alice", "alicepw");
        assertEquals("3 Free Story View Available!", counter());

        openTray(0);
        // The player stops after three items, when the premium screen appears.
        assertEquals(Arrays.asList("3001", "3002", "3003"), watchUntilPremium());
        // the screen the player opened: the whole block unlocks at the end of its period
        BillingFragment screen = premiumScreen();
        assertEquals(Arrays.asList("3 Free Story Views Unlocks in"), texts(screen, R.id.txtSubtitle1));
        String countdown = String.join("", texts(screen, R.id.txtCounter));
        // A period that has only just begun leaves between 23:50:00 and 23:59:59 on the countdown.
        assertTrue(countdown, countdown.matches("23:5\\d:\\d\\d"));
        assertEquals(0, activity.getFreeStoryViewCount());
        closePremiumScreen();

        letThePeriodPass();
        assertEquals("3 Free Story View Available!", counter());
        openTray(1); // carol: 3003 was seen, so the three after it are the new block
        // The already-seen 3003 passes without cost, then the next three use up the new block.
        assertEquals(Arrays.asList("3003", "3005", "3006", "3007"), watchUntilPremium());
        assertNotNull(premiumScreen());
    }

    @Test
    public void aStoryWatchedBeforeSpendsNothingWhenReloadedLater() throws Exception {
        loginAs("alice", "alicepw");
        openTray(0);
        assertEquals(1, activity.usedViewCount);
        // Closes the player before the reload.
        dragDown(250);
        Thread.sleep(1100); // the service's times are in seconds
        Object before = activity.getStoryList().get(0);
        activity.refreshStories();
        // Waits for a new list object, not just two trays, so the reload has really replaced the
        // old list.
        waitFor(() -> activity.getStoryList().size() == 2 && activity.getStoryList().get(0) != before);
        openTray(0);
        assertEquals("3001", shownPk());
        // The reloaded item matches the earlier view, so the count stays at one.
        assertEquals(1, activity.usedViewCount);
    }

    @Test
    public void aSubscriberPassesWhileTheStoreHasThePurchase() throws Exception {
        addCarolStories("3005 110 1");
        loginAs("alice", "alicepw");
        openTray(0);
        assertEquals(Arrays.asList("3001", "3002", "3003"), watchUntilPremium());
        closePremiumScreen();

        BillingClient.grantPurchaseForTest(BillingConstants.SKU_PREMIUM_1_MONTH);
        idle();
        assertTrue(activity.isSubscribed());
        assertEquals(0, activity.getFreeStoryViewCount()); // the free views stay spent, but do not apply
        openTray(1);
        // While subscribed, the player passes every item and opens no premium screen.
        assertEquals(Arrays.asList("3003", "3005"), watchUntilPremium());
        assertNull(premiumScreen());
        activity.markStoryViewed("1004", 1_000L);
        // Views while subscribed spend nothing: the count stays at the three from before.
        assertEquals(3, activity.usedViewCount);

        // The subscription survives a restart while the store still reports the purchase.
        assertTrue(restart().isSubscribed());

        // the store no longer has it (the subscription ended): the next start is unpaid again
        BillingClient.resetForTest();
        assertFalse(restart().isSubscribed());
    }
}
