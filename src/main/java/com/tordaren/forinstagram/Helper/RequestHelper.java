/*
 * Static helpers for the screens. They save downloaded media into a public pictures folder, build
 * the reels request form, write favorite and autosave entries to Firebase, log events to Logcat
 * and convert dp to pixels. They also answer the free-view rules. Those checks only read
 * MainActivity's counters, timestamps and remote-config limits. markStoryViewed in MainActivity is
 * what moves that state forward.
 */
package com.tordaren.forinstagram.Helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.tordaren.forinstagram.MainActivity;
import com.tordaren.forinstagram.MainApplication;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.WebService.CookieSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class RequestHelper {
    private static final String TAG = RequestHelper.class.getName();

    /** The media folder that the download toasts name. */
    public static File getMediaFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Blindstory Media");
    }

    public static boolean writeResponseBodyToDisk(ResponseBody body, String fileName, Context context) {
        File folder = getMediaFolder();
        // The result of mkdirs is not checked. An existing folder is fine, and a folder that can't
        // be made shows up as a stream failure below, which returns false.
        folder.mkdirs();
        // A file of the same name in the folder is overwritten. Try-with-resources closes both
        // streams on every path.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            byte[] buffer = new byte[8192];
            // Copies 8 KB at a time until read returns -1 at the end of the stream, so a large
            // video is never held whole in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "writeResponseBodyToDisk failed " + e.getMessage());
            return false;
        }
    }

    /** The reels request for these user or highlight ids, as the session's user. */
    public static RequestBody buildReelsRequest(List<String> ids, CookieSession session, String userPk) {
        // Example: ids ["1", "2"] go in the single form field user_ids as the JSON text ["1","2"].
        // The CSRF token is taken from the session's csrftoken cookie.
        return new FormBody.Builder()
                .add("user_ids", new Gson().toJson(ids))
                .add("_uid", userPk)
                .add("_csrftoken", String.valueOf(session.cookies.get("csrftoken")))
                .build();
    }

    public static void addFavorite(FirebaseDatabase database, String userPk, SearchUser user) {
        // Entries live under favorites/<account pk>/<favorite pk>, so adding the same favorite
        // again overwrites its entry instead of adding a duplicate.
        database.getReference("favorites/" + userPk).child(user.pk).setValue(user);
    }

    public static void removeFavorite(FirebaseDatabase database, String userPk, String favoritePk) {
        database.getReference("favorites/" + userPk).child(favoritePk).removeValue();
    }

    public static void addAutosave(FirebaseDatabase database, String userPk, String autosavePk) {
        // Only the key's presence carries meaning; the stored value is always true.
        database.getReference("autosave/" + userPk).child(autosavePk).setValue(true);
    }

    public static void removeAutosave(FirebaseDatabase database, String userPk, String autosavePk) {
        database.getReference("autosave/" + userPk).child(autosavePk).removeValue();
    }

    public static void reportAutosaveCount(Context context, String autosavePk, int count) {
        // Example: autosavePk "42" with count 3 logs the params {42=3}.
        logEventWithParams(context, "autosave_count", Collections.singletonMap(autosavePk, String.valueOf(count)));
    }

    public static void logEvent(Context context, String name) {
        logEventWithParams(context, name, Collections.emptyMap());
    }

    public static void logEvent(Context context, String name, Map<String, String> params) {
        logEventWithParams(context, name, params);
    }

    public static void logEventWithParams(Context context, String name, Map<String, String> params) {
        // Events only reach Logcat at info level; nothing here sends them anywhere else.
        Log.i(TAG, "event " + name + " " + params);
    }

    public static float dpToPx(float dp, Context context) {
        // Example: 8 dp on a screen of density 2.0 gives 16.0 px. The result is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // The free-view rules. With a view quota, getFreeViewCount() views make a block, and a block's
    // period (getFreeViewPeriod()) starts at its first view (periodStartTime). Without one, one
    // free view per RequestParams.freeViewPeriod after the last one (lastFreeViewTime).

    /** Views left in the current block: none used yet, or a block started and not spent. */
    public static boolean isQuotaAvailable(MainActivity activity) {
        // Example with free_view_count 5: usedViewCount 7 leaves 7 % 5 = 2, so views remain; 10
        // leaves 0, so the block is spent. The periodStartTime test runs first, so nothing is
        // divided before the first block. After that, free_view_count must not be 0, since int % 0
        // throws.
        return activity.periodStartTime == 0 || activity.usedViewCount % activity.getFreeViewCount() != 0;
    }

    /** The current block's period has passed, so a new block may start. */
    public static boolean isQuotaReset(MainActivity activity) {
        // While periodStartTime is still 0, the difference is the whole clock time, so this stays
        // true until the first block starts.
        return System.currentTimeMillis() - activity.periodStartTime >= activity.getFreeViewPeriod();
    }

    public static boolean isIntervalElapsed(MainActivity activity, long since) {
        // Uses the fixed 24-hour RequestParams.freeViewPeriod, not the remote free_view_period_ms.
        // A since of 0 counts as elapsed.
        return System.currentTimeMillis() - since >= RequestParams.freeViewPeriod;
    }

    /** Free views are offered at all. */
    public static boolean hasFreeView(MainActivity activity) {
        return activity.getFreeViewCount() > 0;
    }

    public static boolean hasFreeViewsLeft(MainActivity activity) {
        if (activity.usesViewQuota()) {
            // A spent block still allows a view once its period has passed; markStoryViewed then
            // starts the next block.
            return isQuotaAvailable(activity) || isQuotaReset(activity);
        }
        // Both must hold: 24 hours have passed since the last free view, and remote config offers
        // free views at all.
        return isIntervalElapsed(activity, activity.lastFreeViewTime) && hasFreeView(activity);
    }

    /** In daily-limit mode the block is the day's views. */
    public static boolean hasDailyViewsLeft(MainActivity activity) {
        // Same test as the quota branch of hasFreeViewsLeft, applied whatever view_quota_enabled
        // says.
        return isQuotaAvailable(activity) || isQuotaReset(activity);
    }

    /** Bonus views: the first bonus_view_count views of all are free. */
    public static boolean hasBonusViewsLeft(MainActivity activity) {
        // Example: bonus_view_count 3 gives true for lifetime counts 0, 1 and 2. lifetimeViewCount
        // also grows for subscribed users.
        return activity.lifetimeViewCount < activity.remoteConfig.getLong("bonus_view_count");
    }

    public static boolean isViewAllowedSince(MainActivity activity, long since) {
        // since is a wall-clock time in milliseconds, and a view is already allowed at that exact
        // millisecond.
        return System.currentTimeMillis() >= since;
    }

    public static boolean isUnlockActive(long unlockTime) {
        // The unlock lasts up to but not including unlockTime, so an unlockTime of 0 is inactive.
        return System.currentTimeMillis() < unlockTime;
    }

    public static void savePendingStoryView(MainActivity activity, String userPk, long takenAtMs) {
        // Only one pending view is kept. A later call replaces the stored "<pk>:<ms>" text, for
        // example "123:5000" for user 123 and time 5000.
        MainApplication.preferences.edit()
                .putString("pendingStoryView", userPk + ":" + takenAtMs).apply();
    }
}
