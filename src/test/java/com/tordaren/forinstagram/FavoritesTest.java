/*
 * Tests the profile's star (favorite) and magnet (autosave) buttons through the drawable resource
 * each one shows. It also checks the local lists kept for account 1001 and the copies written to
 * the database file. stored reads that file as JSON and walks root, then 1001, then 1002 (bob).
 * notices counts alert dialogs shown so far, to check that one-time notices appear only once.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AutosaveHelperDialog;
import unnamed.FavoritesHelperDialog;
import unnamed.ProfileFragment;

@Config(qualifiers = "w360dp-h1000dp")
public class FavoritesTest extends AppTestBase {

    private int icon(TextView button) {
        // getCreatedFromResId gives the drawable's resource id, so icons compare as R.drawable
        // values.
        return shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The database node root/1001/1002, or null. */
    private JsonElement stored(String root) throws Exception {
        File file = new File(activity.getFilesDir(), "firebase-database.json");
        JsonObject node = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()))).getAsJsonObject();
        // A missing level returns null, as does a missing 1002 under 1001.
        for (String key : new String[]{root, "1001"}) {
            if (!node.has(key)) {
                return null;
            }
            node = node.getAsJsonObject(key);
        }
        return node.get("1002");
    }

    /** The notices (alert dialogs) shown so far. */
    private static long notices() {
        // Counts every AlertDialog shown since the test began, whether still open or closed.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count();
    }

    @Test
    public void theStarKeepsAFavoriteThatFavoritesListsAndItsRemovalClearsIt() throws Exception {
        loginAs("alice", "alicepw");
        SearchProfileTest.openProfile(this, "bob");
        assertEquals(R.drawable.star, icon(activity.btnFavorite));

        activity.btnFavorite.performClick();
        idle();
        // One star tap stores bob locally and in the database, opens the favorites helper and
        // shows one notice.
        assertEquals(R.drawable.star_yellow, icon(activity.btnFavorite));
        assertEquals("bob", MainActivity.getFavorites("1001").get("1002").username);
        assertEquals("bob", ((JsonObject) stored("favorites")).get("username").getAsString());
        assertTrue(fragment("favorites_helper") instanceof FavoritesHelperDialog);
        assertEquals(1, notices());
        fragment("favorites_helper").getView().findViewById(R.id.txtOk).performClick();
        idle();

        activity.findViewById(R.id.navFavorites).performClick();
        idle();
        RecyclerView list = activity.findViewById(R.id.rvFavorites);
        // The favorites row shows the username, then the full name.
        assertEquals(Arrays.asList("bob", "Bob Builder"), texts(list));
        // Tapping the row opens bob's profile again, with the star still filled.
        SearchProfileTest.click(list, "bob");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ProfileFragment);
        assertEquals(R.drawable.star_yellow, icon(activity.btnFavorite));

        activity.btnFavorite.performClick();
        idle();
        assertEquals(R.drawable.star, icon(activity.btnFavorite));
        assertTrue(MainActivity.getFavorites("1001").isEmpty());
        assertNull(stored("favorites"));
        // the helper's Ok was tapped and the notice seen: neither shows again
        assertNull(fragment("favorites_helper"));
        assertEquals(1, notices());

        activity.findViewById(R.id.navFavorites).performClick();
        idle();
        // With no favorites left, the empty message is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtFavoritesEmpty).getVisibility());
    }

    @Test
    public void theMagnetFirstShowsItsHelperThenTurnsAutosaveOnAndOffWithStorage() throws Exception {
        loginAs("alice", "alicepw");
        SearchProfileTest.openProfile(this, "bob");
        assertEquals(R.drawable.magnet, icon(activity.btnAutosave));

        activity.btnAutosave.performClick();
        idle();
        assertTrue(fragment("autosave_helper") instanceof AutosaveHelperDialog);
        // The first magnet tap only opens the helper; autosave is not switched on yet.
        assertTrue(MainActivity.getAutosaveUsers("1001").isEmpty());

        // Ok taps the magnet again: without storage permission it is asked first
        fragment("autosave_helper").getView().findViewById(R.id.txtOk).performClick();
        idle();
        assertNull(fragment("autosave_helper"));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Grants the permission, then delivers the result by hand with request code 1, as the
        // system would after the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(R.drawable.magnet_filled, icon(activity.btnAutosave));
        assertEquals(Collections.singleton("1002"), MainActivity.getAutosaveUsers("1001").keySet());
        // The database holds true under autosave, 1001, 1002.
        assertTrue(stored("autosave").getAsBoolean());
        // made a favorite first
        assertEquals(R.drawable.star_yellow, icon(activity.btnFavorite));
        assertTrue(MainActivity.getFavorites("1001").containsKey("1002"));
        ((DialogFragment) fragment("favorites_helper")).dismiss();

        // A second tap turns autosave off but leaves the favorite in place.
        activity.btnAutosave.performClick();
        idle();
        assertEquals(R.drawable.magnet, icon(activity.btnAutosave));
        assertTrue(MainActivity.getAutosaveUsers("1001").isEmpty());
        assertNull(stored("autosave"));
        assertTrue(MainActivity.getFavorites("1001").containsKey("1002"));

        // removing the favorite removes its autosave too
        activity.btnAutosave.performClick();
        activity.btnFavorite.performClick();
        idle();
        assertEquals(R.drawable.magnet, icon(activity.btnAutosave));
        assertTrue(MainActivity.getAutosaveUsers("1001").isEmpty());
        assertNull(stored("autosave"));
        assertTrue(MainActivity.getFavorites("1001").isEmpty());
        assertNull(stored("favorites"));
    }
}
