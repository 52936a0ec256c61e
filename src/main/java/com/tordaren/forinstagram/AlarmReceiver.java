/*
 * Schedules and receives a one-shot alarm that wakes the device and hands each firing to
 * FavoriteAlarmService as queued work. setAlarm reads the refresh mode from MainActivity's
 * preferences and turns it into a delay with getIntervalMs. It registers one broadcast
 * PendingIntent, identified by this receiver class and request code 0. isAlarmSet looks up that
 * same PendingIntent without creating it. AlarmManager.set fires only once, so checking goes on
 * only if setAlarm is called again after a check.
 */
package com.tordaren.forinstagram;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the favorites' check (FavoriteAlarmService) at the interval of the refresh mode. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is passed on unchanged, and the check runs as queued work rather
        // than inside this short broadcast call.
        FavoriteAlarmService.enqueueWork(context, intent);
    }

    /** Milliseconds between two checks in each refresh mode. */
    public static long getIntervalMs(String mode) {
        // mode must not be null, since a switch on a null String throws. Unknown strings,
        // including the default "normal", fall to 15 minutes (900,000 ms). Example: "fast" gives 5
        // * 60 * 1000 = 300,000 ms.
        switch (mode) {
            case "vslow": return 60 * 60 * 1000L;
            case "slow": return 30 * 60 * 1000L;
            case "fast": return 5 * 60 * 1000L;
            case "vfast": return 2 * 60 * 1000L;
            default: return 15 * 60 * 1000L;
        }
    }

    /** Milliseconds a fast mode may run before the app changes it back; 0 for the other modes. */
    public static long getFastModeLimitMs(String mode) {
        // Example: "vfast" may run 12 * 60 * 60 * 1000 = 43,200,000 ms, counted from
        // MainActivity.getModeChangedTime(). A result of 0 means no limit, which setAlarm tests
        // with limit > 0.
        switch (mode) {
            case "fast": return 36 * 60 * 60 * 1000L;
            case "vfast": return 12 * 60 * 60 * 1000L;
            default: return 0;
        }
    }

    /**
     * Sets the next check from the refresh mode, replacing a set one unless keepSetAlarm is true
     * and one is set. A fast mode used longer than its limit is first changed back to slow, to
     * rest the account.
     */
    public static void setAlarm(Context context, boolean keepSetAlarm) {
        // Returning early leaves a pending alarm's time untouched, so reopening the app does not
        // push the next check later.
        if (keepSetAlarm && isAlarmSet(context)) {
            return;
        }
        String mode = MainActivity.getRefreshMode();
        long now = System.currentTimeMillis();
        long limit = getFastModeLimitMs(mode);
        // Example: "vfast" chosen 13 hours ago is past its 12-hour limit, so from here on checks
        // run every 30 minutes. The stored change time is reset to now so the slow mode's clock
        // starts fresh.
        if (limit > 0 && now - MainActivity.getModeChangedTime() >= limit) {
            mode = "slow";
            MainActivity.setRefreshMode(mode);
            MainActivity.setModeChangedTime(now);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with a PendingIntent equal to a pending one replaces that alarm, so
        // this receiver keeps at most one check scheduled. RTC_WAKEUP fires at a wall-clock time
        // and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, now + getIntervalMs(mode), alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static boolean isAlarmSet(Context context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
        // this call only looks.
        return alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static PendingIntent alarmIntent(Context context, int flags) {
        // Every call builds the same explicit intent with request code 0, which is what makes the
        // intents from setAlarm and isAlarmSet match.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
