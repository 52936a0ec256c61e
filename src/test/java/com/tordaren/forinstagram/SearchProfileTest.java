/*
 * Covers the Search tab and the profiles it opens. The static click and openProfile helpers find
 * rows by their visible text and take an AppTestBase, so other tests can reuse them. Tests rewrite
 * the data file between steps to make a user disappear or become followed. They then check the
 * search results, the profile's counts and sections, the player opened from a section, and the
 * subscription and storage-permission steps before a download.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.tordaren.forinstagram.Billing.BillingConstants;
import com.tordaren.forinstagram.Helper.RequestHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BillingFragment;
import unnamed.ProfileFragment;
import unnamed.SearchFragment;
import unnamed.StoryPlayerFragment;

/**
 * The 1000dp height lets the lists lay out every row the tests count, since getChildCount counts
 * only laid-out rows.
 */
@Config(qualifiers = "w360dp-h1000dp")
public class SearchProfileTest extends AppTestBase {

    private RecyclerView results() {
        return activity.findViewById(R.id.rvSearch);
    }

    /** Clicks the first shown row that holds the text. */
    static void click(RecyclerView list, String text) {
        // Walks laid-out children, not the adapter, so a row that is off screen cannot be clicked;
        // the first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // The failure message lists the texts shown, so a missing row is easy to diagnose.
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Opens a user's profile from the Search screen, as a tap on its row does. */
    static void openProfile(AppTestBase test, String username) throws Exception {
        MainActivity activity = test.activity;
        // Goes through the bottom navigation each time, so it also works when a profile is already
        // open, as a second call in one test needs.
        activity.findViewById(R.id.navSearch).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.rvSearch);
        ((EditText) activity.findViewById(R.id.etxtSearch)).setText(username);
        // Results arrive asynchronously, so it waits for the name before clicking.
        waitFor(() -> texts(list).contains(username));
        click(list, username);
        // The profile replaces what fragmentContainer holds; waiting on the container confirms the
        // navigation finished.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ProfileFragment);
        idle();
    }

    private Field searchField(String name) throws Exception {
        // getDeclaredField throws NoSuchFieldException if SearchFragment has no field of that
        // name.
        Field field = SearchFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void edit(String from, String to) throws Exception {
        // Plain text replace over the whole data file: every occurrence changes, and a missing
        // from string leaves the file as it was without error.
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace(from, to).getBytes());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typingListsMatchesAndAnEmptyFieldListsSuggestedAndRecentOnce() throws Exception {
        loginAs("alice", "alicepw");
        activity.findViewById(R.id.navSearch).performClick();
        idle();
        // suggested: dave, erin (not followed); recent: carol, erin; each once
        List<String> suggestedAndRecent = Arrays.asList("dave", "erin", "carol");
        // Three rows, not four, because the user who is in both lists shows once.
        waitFor(() -> results().getChildCount() == 3);
        assertTrue(texts(results()).containsAll(suggestedAndRecent));

        EditText field = activity.findViewById(R.id.etxtSearch);
        field.setText("c");
        // Each user row gives two texts, username then full name, so two matches make four
        // strings.
        waitFor(() -> texts(results()).equals(Arrays.asList("carol", "Carol Singer", "erin", "Erin Second")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtICancel).getVisibility());

        activity.findViewById(R.id.txtICancel).performClick();
        assertEquals("", field.getText().toString());
        waitFor(() -> results().getChildCount() == 3 && texts(results()).containsAll(suggestedAndRecent));

        // Turns on useV2Search in the fragment, so the next search goes through that path and
        // shows one row.
        searchField("useV2Search").set(fragment("search"), true);
        field.setText("bob");
        waitFor(() -> results().getChildCount() == 1);
        assertEquals(Arrays.asList("bob", "Bob Builder"), texts(results()));
    }

    @Test
    public void aRowWhoseUserIsGoneSaysTheProfileIsUnavailable() throws Exception {
        loginAs("alice", "alicepw");
        activity.findViewById(R.id.navSearch).performClick();
        waitFor(() -> results() != null && results().getChildCount() == 3);
        // Changes the user's pk in the data after the row was shown, so the tapped row points at a
        // user the data no longer has.
        edit("\"pk\": \"1004\"", "\"pk\": \"1099\"");
        click(results(), "dave");
        View loading = activity.findViewById(R.id.pbLoading);
        // Checked right after the click and before any wait; it must be hidden again once the
        // error toast shows.
        assertEquals(View.VISIBLE, loading.getVisibility());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Profile unavailable, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(fragment("search").isVisible());
    }

    @Test
    public void aRowOpensTheProfileWhoseStoriesAndHighlightsOpenThePlayer() throws Exception {
        loginAs("alice", "alicepw");
        openProfile(this, "bob");
        assertEquals("bob", text(R.id.titleText));
        // Posts, followers, following and full name from the profile header.
        assertEquals(Arrays.asList("4", "3", "1", "Bob Builder"),
                Arrays.asList(text(R.id.txtPost), text(R.id.txtFollower), text(R.id.txtFollowing), text(R.id.txtFullname)));
        RecyclerView sections = activity.findViewById(R.id.rvSectionedStories);
        // The section list's texts give its headers and titles in display order.
        assertEquals(Arrays.asList("@bob", "Today's Stories", "Video", "Highlights", "Holidays"), texts(sections));
        assertEquals(View.GONE, activity.findViewById(R.id.txtPrivateAccount).getVisibility());

        click(sections, "Video");
        idle();
        StoryPlayerFragment player = (StoryPlayerFragment) fragment("story_player");
        // Tapping the Video row opens the first tray at item 1, not at its start.
        assertEquals(1, player.adapter.storyPagers.get(0).getCurrentItem());
        player.dismiss();
        idle();

        click(sections, "Holidays");
        waitFor(() -> fragment("story_player") != null);
        idle();
        player = (StoryPlayerFragment) fragment("story_player");
        // A highlight opens as a single tray holding its two items.
        assertEquals(1, player.adapter.getCount());
        assertEquals(2, player.adapter.storyPagers.get(0).getAdapter().getCount());
        player.dismiss();

        openProfile(this, "dave");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPrivateAccount).getVisibility());
        // A private account that is not followed shows only its header row and hides the favorite
        // button.
        assertEquals(Arrays.asList("@dave"), texts(activity.findViewById(R.id.rvSectionedStories)));
        assertEquals(View.GONE, activity.btnFavorite.getVisibility());

        // once followed, a private account shows its stories
        edit("[\"1002\", \"1003\"]", "[\"1002\", \"1003\", \"1004\"]");
        // Opening it again reloads the profile, so the edited follow list takes effect.
        openProfile(this, "dave");
        assertEquals(View.GONE, activity.findViewById(R.id.txtPrivateAccount).getVisibility());
        assertEquals(Arrays.asList("@dave", "Today's Stories", "Highlights"), texts(activity.findViewById(R.id.rvSectionedStories)));
    }

    @Test
    public void downloadNeedsASubscriptionThenAsksForStorageAndWritesTheFile() throws Exception {
        loginAs("alice", "alicepw");
        openProfile(this, "bob");
        activity.findViewById(R.id.imgAvatar).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        View download = viewer.findViewById(R.id.txtDownload);

        download.performClick();
        idle();
        // Without a subscription, the download opens the billing screen instead of saving.
        assertTrue(fragment("billing") instanceof BillingFragment);

        // Granting the 1-month purchase subscribes, so the next tap moves on to the storage
        // permission request.
        BillingClient.grantPurchaseForTest(BillingConstants.SKU_PREMIUM_1_MONTH);
        idle();
        download.performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Read before the grant, so the toast text and the file check use the same folder.
        File folder = RequestHelper.getMediaFolder();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants the permission in the shadow application, then calls the result callback directly
        // with request code 1 and a granted result, which lets the download go on.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Success! Downloaded in " + folder.getName() + " folder", ShadowToast.getTextOfLatestToast());
        String[] files = folder.list();
        assertEquals(1, files.length);
        // The file name must be the username, an underscore, digits and .jpg, and the file must
        // not be empty.
        assertTrue(files[0].matches("bob_\\d+\\.jpg") && new File(folder, files[0]).length() > 0);
    }
}
