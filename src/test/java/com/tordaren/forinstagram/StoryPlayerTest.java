/*
 * Drives the explore grid's story player under Robolectric with taps, swipes and drags, and checks
 * which tray and item show, which media source the activity's single ExoPlayer holds and how the
 * free daily story views are spent. PlayerTestBase supplies the setup: addCarolStories must run
 * before loginAs, which builds the activity. It also supplies the helpers that read or move the
 * player fragment, such as tapRight, position and shownPk. Each item shown for the first time
 * raises usedViewCount by one, and a second showing spends nothing. Once the free views are spent,
 * the next move opens the premium screen instead of the player.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tordaren.forinstagram.PojoObjects.ReelItem;

import org.junit.Test;

import unnamed.BillingFragment;
import unnamed.StoryItemPagerAdapter;

public class StoryPlayerTest extends PlayerTestBase {

    @Test
    public void watchingFromExploreUntilTheFreeViewsAreSpent() throws Exception {
        addCarolStories("3005 100 2"); // a video without a DASH manifest, after carol's picture
        loginAs("alice", "alicepw");

        // the first tap on a tray shows the helper, with the free views left; Ok opens the player
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.rvGridStory);
        // Position 0 of the grid is bob's tray; the first tap on any tray shows the helper dialog
        // rather than the player, so player() is still null.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNull(player());
        TextView counter = fragment("explore_helper").getView().findViewById(R.id.txtDialogFreeCounter);
        // Three free views before any is spent; the three first showings below (3001, 3002, 3003)
        // bring getFreeStoryViewCount down to 0.
        assertEquals("3 Free Story Views Available Today", counter.getText().toString());
        fragment("explore_helper").getView().findViewById(R.id.txtOk).performClick();
        idle();
        assertNull(fragment("explore_helper"));
        assertNotNull(player());
        assertArrayEquals(new int[]{0, 0}, position());
        assertEquals("3001", shownPk());
        // Opening the player on 3001 spends the first view.
        assertEquals(1, activity.usedViewCount);

        // right: bob's next item, a video with a DASH manifest
        tapRight();
        assertArrayEquals(new int[]{0, 1}, position());
        ReelItem video = shownItem();
        assertEquals("3002", video.pk);
        assertEquals(2, activity.usedViewCount);
        // The page view of item 1 in tray 0's pager; its frame must hold exactly one child, the
        // PlayerView added for the video.
        FrameLayout frame = (FrameLayout) ((StoryItemPagerAdapter) player().adapter.storyPagers.get(0).getAdapter()).itemViews.get(1);
        assertEquals(1, frame.getChildCount());
        PlayerView playerView = (PlayerView) frame.getChildAt(0);
        // The PlayerView must show the activity's single shared player, with its controls hidden.
        assertSame(activity.player, playerView.getPlayer());
        assertFalse(playerView.getUseController());
        DashMediaSource dash = (DashMediaSource) activity.player.getMediaSource();
        // The DASH source must be built from the manifest text itself, and that text must point at
        // the local service, so the video's data loads from it.
        assertEquals(video.video_dash_manifest, new String(dash.getManifestBytes()));
        assertTrue(video.video_dash_manifest.contains(service.url()));
        assertTrue(activity.player.getPlayWhenReady());
        assertFalse(activity.player.isStopped());

        // left: back to the picture, and the video stops; seen again, it spends nothing
        tapLeft();
        assertArrayEquals(new int[]{0, 0}, position());
        // Leaving a video stops the player and drops its source, so nothing keeps playing behind a
        // picture.
        assertTrue(activity.player.isStopped());
        assertNull(activity.player.getMediaSource());
        // Still 2, because 3001 was counted when it was first shown.
        assertEquals(2, activity.usedViewCount);
        tapLeft(); // the first item of the first tray: nothing changes
        assertArrayEquals(new int[]{0, 0}, position());

        // right twice: bob's video again, then the next tray (carol)
        tapRight();
        assertEquals("3002", shownPk());
        assertEquals(1, frame.getChildCount()); // the earlier PlayerView was replaced
        assertTrue(activity.player.getMediaSource() instanceof DashMediaSource);
        tapRight();
        // 3002 is bob's last item, so a move right from it goes to item 0 of carol's tray; 3003 is
        // new and spends the third view.
        assertArrayEquals(new int[]{1, 0}, position());
        assertEquals("carol", activity.getStoryList().get(1).user.username);
        assertEquals(3, activity.usedViewCount);
        // The count is 0, yet there is no premium screen: showing the last free view is allowed,
        // and only a later move is blocked.
        assertEquals(0, activity.getFreeStoryViewCount());
        assertNull(premiumScreen());

        // a drag down not past 160 px snaps back; past it, the player slides away and is dismissed
        dragDown(150);
        assertNotNull(player());
        assertEquals(0f, player().getView().getY(), 0f);
        dragDown(250);
        assertNull(player());
        // Dismissing the player by a drag also stops the shared player.
        assertTrue(activity.player.isStopped());

        // the free views are spent: reopening a tray is blocked at once, and Cancel leaves no player
        tapTray(1);
        // With 0 views left, the tap goes straight to the premium screen and no player is made.
        assertNotNull(premiumScreen());
        assertNull(player());
        closePremiumScreen();
        assertNull(premiumScreen());
        assertNull(player());
        // Closing the premium screen spends nothing.
        assertEquals(3, activity.usedViewCount);
    }

    @Test
    public void theExploreHelperOutlivesARecreatedScreen() throws Exception {
        loginAs("alice", "alicepw");
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.rvGridStory);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // recreate destroys the activity and builds a new one, so the activity field must be read
        // again from the controller; the helper is then expected on the new activity under the
        // same tag.
        controller.recreate();
        activity = controller.get();
        idle();

        // Ok on the recreated helper closes it; the next tap opens the player with no helper
        fragment("explore_helper").getView().findViewById(R.id.txtOk).performClick();
        idle();
        assertNull(fragment("explore_helper"));
        // The flag set by Ok must hold on the new activity, so the next tap skips the helper.
        assertTrue(activity.exploreHelperShown);
        // The new activity's story list may still be empty, and the grid has no holder at position
        // 0 until it is filled.
        waitFor(() -> activity.getStoryList().size() > 0);
        // Read the grid again, because the earlier reference belongs to the destroyed activity.
        grid = activity.findViewById(R.id.rvGridStory);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNull(fragment("explore_helper"));
        assertEquals("3001", shownPk());
    }

    @Test
    public void aSwipeChangesTrayAndAVideoWithoutManifestPlaysItsFirstVersionUntilABlockedMove() throws Exception {
        addCarolStories("3005 100 2", "3006 90 1");
        loginAs("alice", "alicepw");
        openTray(0);
        swipeLeft(); // a sideways swipe moves to the next tray
        assertArrayEquals(new int[]{1, 0}, position());
        // 3003 is carol's first item, so the swipe spent the second view (3001 spent the first).
        assertEquals("3003", shownPk());
        tapRight();
        ReelItem video = shownItem();
        assertEquals("3005", video.pk);
        // This item has no manifest, so the player must use a plain extractor source on the first
        // entry of video_versions.
        assertNull(video.video_dash_manifest);
        ExtractorMediaSource source = (ExtractorMediaSource) activity.player.getMediaSource();
        assertEquals(Uri.parse(video.video_versions.get(0).url), source.getUri());
        assertTrue(source.getUri().toString().startsWith(service.url()));
        assertTrue(activity.player.getPlayWhenReady());
        // 3001, 3003 and 3005 make three: the last free view.
        assertEquals(3, activity.usedViewCount);

        // past the last free view: the premium screen opens, the player closes and the video stops
        tapRight();
        assertTrue(premiumScreen() instanceof BillingFragment);
        assertNull(player());
        assertTrue(activity.player.isStopped());
        assertNull(activity.player.getMediaSource());
        // Carol's tray holds 3003, 3005 and 3006; index 2 is the item the blocked move tried to
        // open.
        ReelItem blocked = activity.getStoryList().get(1).items.get(2);
        assertEquals("3006", blocked.pk);
        // The blocked view is kept in preferences as "1003:" followed by taken_at times 1000; for
        // example, a taken_at of 1600 gives "1003:1600000".
        assertEquals("1003:" + Long.parseLong(blocked.taken_at) * 1000L,
                MainApplication.preferences.getString("pendingStoryView", null));
        // Cancel leaves the player closed and the count at 3, because the blocked item was never
        // counted.
        closePremiumScreen();
        assertNull(player());
        assertTrue(activity.player.isStopped());
        assertEquals(3, activity.usedViewCount);
    }

    /**
     * Fakes a finger moving left from 90% of the pager's width in ten steps of 8% each, ending at
     * 10% (0.9 − 10 × 0.08 = 0.1), with the whole move taking 120 ms; the tests expect this to
     * page forward.
     */
    private void swipeLeft() {
        androidx.viewpager.widget.ViewPager pager = pager();
        float y = pager.getHeight() / 2f, x = pager.getWidth() * 0.9f;
        // Every event shares one down time t, and event times rise 10 ms per move, so the pager
        // sees a quick fling rather than a slow drag.
        long t = android.os.SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Advances the main looper's clock by one second, so the pager's settling scroll and its
        // page-change callbacks finish before the caller reads the position.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
