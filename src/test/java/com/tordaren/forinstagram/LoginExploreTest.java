/*
 * Exercises login and the Explore screen through the AppTestBase helpers. A failed login keeps the
 * login fragment and leaves no current user. A good login shows the followed trays, which are
 * narrowed by the search text. A pull to refresh reloads them after the data file is rewritten,
 * and the session survives a fresh activity start.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.LoginWebFragment;
import unnamed.StoryAdapter;

public class LoginExploreTest extends AppTestBase {

    @Test
    public void wrongPasswordLeavesTheLoginScreenUp() throws Exception {
        launch();
        assertTrue(fragment("login") instanceof LoginWebFragment);
        submitLogin("alice", "wrong");
        // Waits real time before idle() so the login attempt's result can arrive; the assertions
        // below depend on that result being in.
        Thread.sleep(200);
        idle();
        assertTrue(fragment("login") instanceof LoginWebFragment);
        assertNull(fragment("explore"));
        assertNull(MainActivity.currentUser);
    }

    @Test
    public void loginShowsTheFollowedTraysThatFilterAndRefresh() throws Exception {
        loginAs("alice", "alicepw");
        assertEquals("alice", MainActivity.currentUser.username);
        RecyclerView grid = activity.findViewById(R.id.rvGridStory);
        StoryAdapter adapter = (StoryAdapter) grid.getAdapter();
        // The data file gives this user two followed trays; the search text below narrows them to
        // one.
        assertEquals(2, adapter.getItemCount());
        assertTrue(texts(grid).containsAll(java.util.Arrays.asList("bob", "carol")));

        ((EditText) activity.findViewById(R.id.etxtSearch)).setText("bo");
        idle();
        assertEquals(java.util.Collections.singletonList("bob"), texts(grid));

        // carol's story ends; a pull to refresh reloads the tray
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()))
                .replace("\"stories\": [{\"pk\": \"3003\"", "\"stories\": [], \"old\": [{\"pk\": \"3003\"").getBytes());
        ((EditText) activity.findViewById(R.id.etxtSearch)).setText("");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener with no
        // getter. Reflection reads it so the test can call onRefresh directly, as a real pull
        // gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, so the later check that it is off shows the app ended
        // the refresh itself.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The reload is asynchronous. The count dropping to one shows the edited data, with the
        // second tray's story moved out of the stories list, was read.
        waitFor(() -> adapter.getItemCount() == 1);
        assertEquals("bob", activity.getStoryList().get(0).user.username);
        assertTrue(!swipe.isRefreshing());

        // the session is kept: a new start goes straight to Explore
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("explore"));
    }
}
