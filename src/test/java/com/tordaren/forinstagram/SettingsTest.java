/*
 * Walks through the Settings tab: each row for a user without a subscription, adding and switching
 * accounts for a subscriber, and the support form's checks and stored message. Adding or switching
 * an account makes the app start a new MainActivity and finish the current one. restarted() swaps
 * the test's activity for one built from that started intent. The current user, the logged
 * accounts and the session cookies are read from MainActivity's static fields, which carry over
 * between activities.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LoginWebFragment;
import unnamed.SupportFragment;

public class SettingsTest extends AppTestBase {

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The app restarts itself: the started MainActivity replaces this one. */
    private void restarted() {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Building from the captured intent hands the new activity whatever the app put in that
        // intent.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
    }

    @Test
    public void eachRowDoesItsJobForAnUnpaidUserAndLogOutStaysOut() throws Exception {
        loginAs("alice", "alicepw");
        click(R.id.navSettings);
        assertEquals("alice", text(R.id.txtUsername));
        ImageView avatar = activity.findViewById(R.id.imgAvatar);
        // the picture from the service replaces the placeholder; Picasso hands it on after a delay
        waitFor(() -> {
            // Each poll moves the main looper 300 ms forward so the delayed image can be set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        assertNull(activity.findViewById(R.id.txtItemTitle));

        for (int row : new int[] {R.id.txtMembership, R.id.laySwitchUser}) { // unpaid: the premium screen
            click(row);
            assertNotNull(fragment("billing"));
            // Dismissed between rows, so each click must open a fresh billing screen.
            activity.getSubscriptionDialog().dismiss();
            idle();
        }

        // Setting the flag first shows that tapping Rate clears it as well as showing the dialog.
        activity.getSharedPreferences("RatingDialog", 0).edit().putBoolean("rated", true).commit();
        click(R.id.txtRate);
        assertTrue(activity.ratingDialog.isShowing());
        assertFalse(activity.getSharedPreferences("RatingDialog", 0).contains("rated"));
        activity.ratingDialog.dismiss();

        click(R.id.txtPolicy);
        // Each link click starts an ACTION_VIEW intent, checked by action and data together.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://legal.example/privacy-policy.php", page.getAction() + " " + page.getDataString());
        click(R.id.txtTerms);
        page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://legal.example/terms-of-use.php", page.getAction() + " " + page.getDataString());

        click(R.id.txtLogout);
        assertTrue(fragment("login") instanceof LoginWebFragment);
        assertNull(MainActivity.currentUser);
        assertTrue(MainActivity.getLoggedAccounts().isEmpty());
        // A new activity after logout still shows login, so no session was kept.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(fragment("login") instanceof LoginWebFragment);
    }

    @Test
    public void aSubscriberAddsAnAccountAndSwitchesBackAndForth() throws Exception {
        loginAs("alice", "alicepw");
        // Subscribes before opening Settings, so Membership and Switch User take the subscriber
        // path.
        BillingClient.grantPurchaseForTest("story_premium_subs_1");
        idle();
        click(R.id.navSettings);
        click(R.id.txtMembership);
        assertEquals("You already have premium, please enjoy :)", ShadowToast.getTextOfLatestToast());

        // Add account, then Back: Settings again, with the current account's session
        click(R.id.laySwitchUser);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtAddAccount).performClick();
        idle();
        // Back from the add-account login returns to Settings with the first account still active;
        // Search listing three rows shows its session still works.
        activity.onBackPressed();
        idle();
        assertEquals("alice", text(R.id.txtUsername));
        click(R.id.navSearch);
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.rvSearch)).getChildCount() == 3);
        click(R.id.navSettings);

        click(R.id.laySwitchUser);
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.layAccounts);
        assertEquals(Arrays.asList("alice"), texts(sheet));
        ShadowDialog.getLatestDialog().findViewById(R.id.txtAddAccount).performClick();
        idle();
        // Add-account mode empties the session cookies, so the new login starts without the
        // current account's session.
        assertTrue(MainActivity.apiSession.cookies.isEmpty());
        assertTrue(((LoginWebFragment) fragment("login")).addAccountMode);
        assertEquals("Add Account", text(R.id.titleText));
        submitLogin("erin", "erinpw");
        // A successful add finishes the activity, which restarted() then replaces.
        waitFor(() -> activity.isFinishing());
        restarted();
        assertEquals("erin", MainActivity.currentUser.username);
        assertNotNull(fragment("explore"));

        click(R.id.navSettings);
        assertEquals("erin", text(R.id.txtUsername));
        click(R.id.laySwitchUser);
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.layAccounts);
        // Accounts are listed in the order they were added, so row 0 switches back to the first
        // account.
        assertEquals(Arrays.asList("alice", "erin"), texts(rows));
        rows.getChildAt(0).performClick();
        idle();
        restarted();
        assertEquals("alice", MainActivity.currentUser.username);
        // Two trays again show the first account's data loaded after the switch.
        waitFor(() -> activity.getStoryList().size() == 2);
    }

    @Test
    public void supportStoresTheMessageWithTheEmailOnlyWhenBothAreFilled() throws Exception {
        loginAs("alice", "alicepw");
        click(R.id.navSettings);
        click(R.id.txtReport);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SupportFragment);
        assertEquals("Support", text(R.id.titleText));
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());
        ((EditText) activity.findViewById(R.id.etxtMessage)).setText("The check missed a story");
        // Only the message is filled, so sending is refused and nothing is stored under support.
        click(R.id.txtSendSupport);
        assertEquals("Please fill all the fields", ShadowToast.getTextOfLatestToast());
        File db = new File(activity.getFilesDir(), "firebase-database.json");
        // A database file that does not exist yet also counts as nothing stored.
        assertFalse(db.exists() && new String(Files.readAllBytes(db.toPath())).contains("support"));

        ((EditText) activity.findViewById(R.id.etxtEmail)).setText("alice@example.com");
        click(R.id.txtSendSupport);
        assertEquals("Message sent successfully", ShadowToast.getTextOfLatestToast());
        // Messages sit under the user id 1001, keyed by a generated child key, so the single entry
        // is read by taking the first key.
        JsonObject messages = JsonParser.parseString(new String(Files.readAllBytes(db.toPath())))
                .getAsJsonObject().getAsJsonObject("support").getAsJsonObject("1001");
        assertEquals(1, messages.size());
        JsonObject message = messages.getAsJsonObject(messages.keySet().iterator().next());
        // loggedInUserIdList is compared as its JSON text, a one-element array.
        assertEquals("alice@example.com|The check missed a story|alice|[\"1001\"]", message.get("email").getAsString() + "|"
                + message.get("message").getAsString() + "|" + message.get("username").getAsString() + "|" + message.get("loggedInUserIdList"));
        assertEquals(R.drawable.soft_rounded_lightgray_rectangle,
                shadowOf(activity.findViewById(R.id.txtSendSupport).getBackground()).getCreatedFromResId());
    }
}
