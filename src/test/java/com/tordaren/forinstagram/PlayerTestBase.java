/*
 * Helpers that drive the story player the way a user would, for the tests that extend this class.
 * Trays are opened from the Explore grid, and touches are sent straight into the player's
 * ViewPager. The main looper is then run forward so scrolls and animations settle. A position
 * pairs the outer pager's tray index with that tray's inner pager item index, and is mapped
 * through the activity's story list to a pk. watchUntilPremium builds on these to record how far
 * playback gets before the premium BillingFragment dialog interrupts it.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tordaren.forinstagram.PojoObjects.ReelItem;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.BillingFragment;
import unnamed.StoryPlayerFragment;

/** Drives the story player as a user does: taps on a tray, taps left and right, drags down. */
public abstract class PlayerTestBase extends AppTestBase {

    /** Gives carol (alice's second tray) more stories, newest last: pk, age in minutes, media type. */
    protected void addCarolStories(String... stories) throws Exception {
        // Starts with the existing story's exact JSON, so after the replacement it stays first and
        // the new ones follow. For example "3006 90 2" becomes pk 3006, 90 minutes old, media_type
        // 2, with the video file and a thumbnail; any other media type gets the image file.
        StringBuilder json = new StringBuilder("{\"pk\": \"3003\", \"age_minutes\": 120, \"media_type\": 1, \"media\": \"green.jpg\"}");
        for (String story : stories) {
            // Each argument needs three space-separated fields, or f[1] or f[2] throws
            // ArrayIndexOutOfBoundsException.
            String[] f = story.split(" ");
            json.append(", {\"pk\": \"").append(f[0]).append("\", \"age_minutes\": ").append(f[1])
                    .append(", \"media_type\": ").append(f[2]).append(", \"media\": \"")
                    .append(f[2].equals("2") ? "video1.mp4\", \"thumbnail\": \"gray.jpg\"}" : "yellow.jpg\"}");
        }
        String text = new String(Files.readAllBytes(data.toPath()));
        String old = "{\"pk\": \"3003\", \"age_minutes\": 120, \"media_type\": 1, \"media\": \"green.jpg\"}";
        // The match is exact text, so any change to spacing or field order in the data file fails
        // here instead of leaving the data unchanged.
        if (!text.contains(old)) {
            throw new IllegalStateException("carol's story is not in the data");
        }
        Files.write(data.toPath(), text.replace(old, json.toString()).getBytes());
    }

    /** Taps the Explore cell at that position; the first time, passes the helper dialog with Ok. */
    protected void tapTray(int position) {
        RecyclerView grid = activity.findViewById(R.id.rvGridStory);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The helper dialog only shows on the first tap, so the Ok click is conditional.
        if (fragment("explore_helper") != null) {
            fragment("explore_helper").getView().findViewById(R.id.txtOk).performClick();
            idle();
        }
    }

    protected StoryPlayerFragment openTray(int position) {
        tapTray(position);
        StoryPlayerFragment player = player();
        assertNotNull("the player is shown", player);
        return player;
    }

    protected StoryPlayerFragment player() {
        return (StoryPlayerFragment) fragment("story_player");
    }

    protected ViewPager pager() {
        return player().getView().findViewById(R.id.viewPager);
    }

    /** The tray and item positions the player shows. */
    protected int[] position() {
        int tray = pager().getCurrentItem();
        // storyPagers is indexed by the same tray index as the outer pager.
        return new int[]{tray, player().adapter.storyPagers.get(tray).getCurrentItem()};
    }

    /** The pk of the item the player shows. */
    protected String shownPk() {
        int[] p = position();
        return activity.getStoryList().get(p[0]).items.get(p[1]).pk;
    }

    protected ReelItem shownItem() {
        int[] p = position();
        return activity.getStoryList().get(p[0]).items.get(p[1]);
    }

    protected BillingFragment premiumScreen() {
        BillingFragment screen = (BillingFragment) fragment("billing");
        // A BillingFragment left in the manager after its dialog closed counts as no screen, so
        // callers can test for null to know whether the premium screen is up.
        return screen != null && screen.getDialog() != null && screen.getDialog().isShowing() ? screen : null;
    }

    protected void tapRight() {
        // Taps at 80% of the width and mid-height; tapLeft uses 10%, so the two land on opposite
        // sides of the player.
        tap(pager().getWidth() * 0.8f, pager().getHeight() / 2f);
    }

    protected void tapLeft() {
        tap(pager().getWidth() * 0.1f, pager().getHeight() / 2f);
    }

    protected void tap(float x, float y) {
        ViewPager pager = pager();
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 80 ms after the down at the same point, a short press with no movement
        // rather than a drag.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the pager's scroll
    }

    /** Drags down by dy px from the middle of the player, then lets its animation run. */
    protected void dragDown(float dy) {
        ViewPager pager = pager();
        float x = pager.getWidth() / 2f, y = 100;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move covers 70% of dy before the up reaches the full distance, so the pager sees a
        // drag in progress. For example, dragDown(250) goes from y 100 to 275, then releases at
        // 350.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy * 0.7f, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
        // One second of looper time lets the animation started by the release finish before
        // callers check player().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps right until the premium screen shows (closing the player) or the last item is reached; the pks shown before it. */
    protected List<String> watchUntilPremium() {
        List<String> watched = new ArrayList<>();
        watched.add(shownPk());
        // At most 20 taps, so a player that never stops cannot loop forever.
        for (int i = 0; i < 20 && premiumScreen() == null; i++) {
            int[] before = position();
            tapRight();
            // Stops without recording when the premium screen shows, because its pk was not
            // watched. It also stops when the position did not change, which means the last item
            // was reached.
            if (premiumScreen() != null || java.util.Arrays.equals(before, position())) {
                break;
            }
            watched.add(shownPk());
        }
        return watched;
    }

    protected void closePremiumScreen() {
        // Throws NullPointerException if no premium screen is showing, so call it only after
        // premiumScreen() returns non-null.
        premiumScreen().getView().findViewById(R.id.txtCancel).performClick();
        idle();
    }

    protected static List<String> texts(BillingFragment screen, int id) {
        View view = screen.getView().findViewById(id);
        return texts(view);
    }
}
