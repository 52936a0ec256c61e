/*
 * Tests the background check for favorites' new stories and its settings screen. The check is
 * driven by hand: alarmFires calls AlarmReceiver directly, checks that it queued job 1000, then
 * runs FavoriteAlarmService's work on a separate thread and collects the notifications it posted.
 * addStory edits the service's data copy so the next check finds a new story. Favorites and
 * autosave users are stored for account 1001, the account alice logs in as. nextAlarmMinutes reads
 * back the scheduled alarm to check each refresh mode's interval.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.slider.Slider;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.PojoObjects.SearchUser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


public class FavoriteCheckTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    private void favorite(String pk) {
        HashMap<String, SearchUser> favorites = MainActivity.getFavorites("1001");
        favorites.put(pk, new SearchUser());
        MainActivity.saveFavorites("1001", favorites);
    }

    /** A new story for the owner of the story pk "before", made one minute ago. */
    private void addStory(String before, String pk, String media) throws Exception {
        // Inserts the new item just before the item whose pk is "before", by replacing that item's
        // opening text, so it lands in the same owner's list. Every occurrence is replaced, so
        // that text must occur once in the data. Example: addStory("3003", "3006", "red.jpg") puts
        // {"pk": "3006", "age_minutes": 1, ...} ahead of 3003.
        String item = "{\"pk\": \"" + before + "\"";
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace(item, "{\"pk\": \"" + pk
                + "\", \"age_minutes\": 1, \"media_type\": 1, \"media\": \"" + media + "\"}, " + item).getBytes());
    }

    /** The alarm's broadcast enqueues the job, which runs on a worker thread as JobIntentService's does. */
    private List<String> alarmFires() throws Exception {
        // Clears earlier notifications so only this run's are returned.
        notifications.cancelAll();
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(1000));
        FavoriteAlarmService job = Robolectric.buildService(FavoriteAlarmService.class).create().get();
        Thread worker = new Thread(() -> job.onHandleWork(new Intent()));
        worker.start();
        // Waits at most ten seconds for the check; whatever it has posted by then is what gets
        // collected.
        worker.join(10000);
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Group summaries are skipped, so each entry is one story notice, formatted as "title:
            // text" and then sorted to make the order fixed.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                posted.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Collections.sort(posted);
        return posted;
    }

    private long nextAlarmMinutes() {
        long at = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
        // Rounds to the nearest minute by adding 30 s before dividing: an alarm 899 500 ms away
        // gives (899500 + 30000) / 60000 = 15.
        return (at - System.currentTimeMillis() + 30000) / 60000;
    }

    @Test
    public void theAlarmNotifiesNewStoriesOnceSavesAutosavedOnesAndSetsTheNextAlarm() throws Exception {
        favorite("1002");
        favorite("1003");
        MainActivity.saveAutosaveUsers("1001", new HashMap<>(Collections.singletonMap("1003", "1003")));
        loginAs("alice", "alicepw");
        assertTrue(AlarmReceiver.isAlarmSet(context));
        assertNotNull(notifications.getNotificationChannel("new_stories"));

        alarmFires(); // the first check takes up the stories there now
        // Empties the media folder so the later check on saved files sees only what the next run
        // saves.
        for (File f : RequestHelper.getMediaFolder().listFiles()) {
            f.delete();
        }
        // The notices below show 3005 going to bob and 3006 to carol; only carol (1003) is on the
        // autosave list, so only her story is saved.
        addStory("3001", "3005", "yellow.jpg");
        addStory("3003", "3006", "red.jpg");
        assertEquals(List.of("New Story!: bob has a new story, click and watch anonymously now!",
                "Story Magnet Caught Something!: carol has a new story, we saved it to your gallery for you!"), alarmFires());
        File[] saved = RequestHelper.getMediaFolder().listFiles();
        // The saved file is named from the username and a number, e.g. carol_ followed by digits,
        // and holds exactly the bytes of red.jpg.
        assertTrue(saved.length == 1 && saved[0].getName().matches("carol_\\d+\\.jpg"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin/media/red.jpg").toPath()), Files.readAllBytes(saved[0].toPath()));
        // 15 minutes, the interval the next test shows for normal mode.
        assertEquals(15, nextAlarmMinutes());

        // A check with nothing new posts nothing: stories already notified are not notified again.
        assertEquals(List.of(), alarmFires());
    }

    private long nextAlarmIn(String mode, long hoursSinceChange) {
        MainActivity.setRefreshMode(mode);
        // Backdates the mode change by the given hours, then reschedules; setAlarm may also drop
        // an expired fast mode back to slow, which getRefreshMode then shows.
        MainActivity.setModeChangedTime(System.currentTimeMillis() - hoursSinceChange * 3600 * 1000L);
        AlarmReceiver.setAlarm(context, false);
        return nextAlarmMinutes();
    }

    @Test
    public void eachModeHasItsIntervalAndAFastModeRestsAfterItsHours() {
        // Intervals in minutes: vslow 60, slow 30, normal 15, fast 5, vfast 2. fast still holds at
        // 35 hours and vfast at 11, so vfast is still the mode afterwards.
        assertEquals("60 30 15 5 2 vfast", nextAlarmIn("vslow", 1000) + " " + nextAlarmIn("slow", 1000) + " " + nextAlarmIn("normal", 1000)
                + " " + nextAlarmIn("fast", 35) + " " + nextAlarmIn("vfast", 11) + " " + MainActivity.getRefreshMode());
        // vfast at 12 hours and fast at 36 hours have run out: each falls back to slow's 30
        // minutes, and the stored mode is rewritten to slow.
        assertEquals("30 slow 30 slow", nextAlarmIn("vfast", 12) + " " + MainActivity.getRefreshMode() + " "
                + nextAlarmIn("fast", 36) + " " + MainActivity.getRefreshMode());
        // The fallback also resets the mode-change time to now.
        assertTrue(System.currentTimeMillis() - MainActivity.getModeChangedTime() < 60000);
    }

    private TextView openAdvancedSettings() throws Exception {
        loginAs("alice", "alicepw");
        return showAdvancedSettings();
    }

    private TextView showAdvancedSettings() {
        activity.findViewById(R.id.navSettings).performClick();
        idle();
        activity.findViewById(R.id.txtAdvancedSettings).performClick();
        idle();
        assertEquals("Advanced Settings", activity.titleText.getText().toString());
        return activity.findViewById(R.id.txtStatus);
    }

    /** Moves the slider as a finger does: the value, then the end of the touch. */
    @SuppressWarnings("unchecked")
    private AlertDialog slideTo(float value) throws Exception {
        // The touch listeners sit in a private field of Slider's superclass, so reflection reaches
        // them to send onStopTrackingTouch; the dialog appears only after that call, not after
        // setValue alone.
        Slider slider = activity.findViewById(R.id.sliderPeriodConfig);
        slider.setValue(value);
        Field f = Slider.class.getSuperclass().getDeclaredField("touchListeners");
        f.setAccessible(true);
        for (Slider.OnSliderTouchListener l : (List<Slider.OnSliderTouchListener>) f.get(slider)) {
            l.onStopTrackingTouch(slider);
        }
        idle();
        // Moving to a faster mode must bring up the Disclaimer dialog, which the caller then
        // answers.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Disclaimer"));
        return dialog;
    }

    @Test
    public void aFastModeNeedsTheDisclaimerContinueKeepsItCancelGoesBackToNormal() throws Exception {
        favorite("1002");
        TextView status = openAdvancedSettings();
        assertEquals("Service Status: Running " + R.drawable.circle_green,
                status.getText() + " " + shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.txtStatusSubtitle).getVisibility());

        // 0.75 on the slider is fast: Continue keeps it, reschedules at 5 minutes and shows a
        // confirmation starting "Fast mode activated.".
        slideTo(0.75f).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("fast", MainActivity.getRefreshMode());
        assertEquals(5, nextAlarmMinutes());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).startsWith("Fast mode activated."));
        TextView label = activity.findViewById(R.id.txtSubtitlePeriodConfig);
        assertEquals("Fast", label.getText().toString());

        // 1.0 is vfast: Cancel discards it and falls back to normal, not to the fast mode chosen
        // before.
        slideTo(1.0f).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("normal", MainActivity.getRefreshMode());
        assertEquals(15, nextAlarmMinutes());
        assertEquals("Normal (Recommended)", label.getText().toString());
    }

    @Test
    public void withoutFavoritesTheStatusIsYellowAndAFavoriteStarredInTheSessionIsChecked() throws Exception {
        // With no favorites the check reports Not Running in yellow, and the subtitle tells how to
        // start it.
        TextView status = openAdvancedSettings();
        assertEquals("Service Status: Not Running " + R.drawable.circle_yellow,
                status.getText() + " " + shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("Add someone to Favorites to get notified when they publish a story.",
                ((TextView) activity.findViewById(R.id.txtStatusSubtitle)).getText().toString());

        // the first favorite, starred on a profile: with no restart, the check is set and running
        SearchProfileTest.openProfile(this, "bob");
        activity.btnFavorite.performClick();
        idle();
        // The first star sets the alarm straight away, and the status screen turns green.
        assertTrue(AlarmReceiver.isAlarmSet(context));
        status = showAdvancedSettings();
        assertEquals("Service Status: Running " + R.drawable.circle_green,
                status.getText() + " " + shadowOf(status.getCompoundDrawables()[0]).getCreatedFromResId());
    }
}
