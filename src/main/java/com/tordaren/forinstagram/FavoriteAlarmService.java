/*
 * Runs as a queued background job that checks the saved account's favorite users for story items
 * not yet recorded as seen. onHandleWork loads the cookies, the saved user and the REST service,
 * sends one reels request covering every favorite pk, then re-arms the alarm. For each unseen item
 * it either downloads the media, when the owner is in the autosave map, or posts a notification.
 * The seen map is saved once after the loop if anything new was found. Cookies and user are
 * static, so they survive across jobs until resetConfiguration clears them.
 */
package com.tordaren.forinstagram;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.WebService.CookieSession;
import com.tordaren.forinstagram.PojoObjects.ReelItem;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoObjects.User;
import com.tordaren.forinstagram.WebService.IRest;
import com.tordaren.forinstagram.WebService.ServiceGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoriteAlarmService extends JobIntentService {

    private static final String TAG = FavoriteAlarmService.class.getName();
    /**
     * Shared across job runs. It is reloaded from preferences only when it is null or has no
     * cookies, so a non-empty jar stays in use until resetConfiguration.
     */
    private static CookieSession cookieJar = new CookieSession();
    /**
     * Loaded lazily from MainActivity.getSavedUser. Its pk keys the favorites and autosave lookups
     * and the reels request.
     */
    private static SelfUser currentUser;
    /**
     * Built from the cookie jar on first use by this instance. It is not rebuilt if the static jar
     * is replaced while this instance lives.
     */
    private IRest serviceI;
    /**
     * Fixed id under which JobIntentService groups all work queued for this service.
     */
    private static final int JOB_ID = 1000;

    /**
     * Starts at 2 and is pre-incremented for each notification, so child ids begin at 3 and stay
     * clear of the group summary's id 0. It resets whenever a new service instance is created.
     */
    int mNotificationId = 2;

    /**
     * Entry point for callers that queues the intent. onHandleWork does not read the intent's
     * extras.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FavoriteAlarmService.class, JOB_ID, work);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onHandleWork: alarm executed");
        // Must run before the story call, because it fills cookieJar, currentUser and serviceI,
        // which that call uses.
        initializeConfiguration();
        executeFavoriteStoryCall();

        // Schedules the next alarm whether the check found anything, found nothing or failed.
        AlarmReceiver.setAlarm(getApplicationContext(), false);

        stopSelf();
    }

    public void initializeConfiguration() {

        // Preferences fall back to an empty JSON object when no cookies were saved. In that case
        // the story call below does nothing.
        if (cookieJar == null || cookieJar.cookies.size() == 0) {
            String jsonCookie = MainApplication.preferences.getString("instagramCookies", "{}");
            cookieJar = (new Gson()).fromJson(jsonCookie, CookieSession.class);
        }

        // executeFavoriteStoryCall reads currentUser.pk, so it depends on a saved user being
        // present here.
        if (currentUser == null) {
            currentUser = MainActivity.getSavedUser();
        }

        if (serviceI == null) {
            serviceI = ServiceGenerator.createServiceI(IRest.class, cookieJar);
        }
    }

    public void executeFavoriteStoryCall() {

        // With no cookies the whole check is skipped and no request is sent.
        if (cookieJar != null && cookieJar.cookies.size() != 0) {

            Log.d(TAG, "executeFavoriteStoryCall EXECUTED");
            HashMap<String, SearchUser> userHashMap = MainActivity.getFavorites(currentUser.pk);
            HashMap<String, String> users = MainActivity.getAutosaveUsers(currentUser.pk);
            HashMap<String, String> watchedMap = MainActivity.getSeenReelItems();
            final List<String> favoritePks = new ArrayList<>();

            // Only the keys are used, and the SearchUser values are ignored. An empty favorites
            // map ends the check before any request is sent.
            favoritePks.addAll(userHashMap.keySet());
            if (favoritePks.size() == 0) {
                return;
            }

            CallExecutor.execute(serviceI.getReelByUser(RequestHelper.buildReelsRequest(favoritePks, cookieJar, currentUser.pk), "4", RequestParams.create()), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {

                        if (response.body() != null) {

                            Log.d(TAG, "executeFavoriteStoryCall success");
                            String result;
                            // If reading the body fails, the result falls back to an empty object.
                            // Every lookup below then throws and is logged as no active story.
                            try {
                                result = response.body().string();
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = "{}";
                            }
                            Gson gson = new Gson();
                            JsonElement element = new JsonParser().parse(result);
                            JsonObject object = element.getAsJsonObject();
                            boolean broadcastNeeded = false;
                            // Each favorite is looked up separately. A missing reel, a missing
                            // field or a bad item throws into the per-user catch, so one user's
                            // failure does not stop the others.
                            for (int j = 0; j < favoritePks.size(); j++) {
                                try {
                                    // For pk "123", the items come from reels, then "123", then
                                    // items, and the owner comes from reels, then "123", then
                                    // user. A user with no current story has no entry and lands in
                                    // the catch.
                                    JsonArray mediaArray = object.get("reels").getAsJsonObject().get(favoritePks.get(j)).getAsJsonObject().get("items").getAsJsonArray();
                                    JsonObject userObject = object.get("reels").getAsJsonObject().get(favoritePks.get(j)).getAsJsonObject().get("user").getAsJsonObject();
                                    User user = gson.fromJson(userObject, User.class);
                                    Log.d(TAG, "executeFavoriteStoryCall found active story");
                                    List<ReelItem> reelItems = gson.fromJson(mediaArray, new TypeToken<List<ReelItem>>() {
                                    }.getType());
                                    for (ReelItem si : reelItems) {
                                        // An item counts as new when its pk is absent from the
                                        // seen map. Adding it here makes later runs skip it, so
                                        // each item triggers at most one download or notification.
                                        if (watchedMap.get(si.pk) == null) {
                                            Log.d(TAG, "executeFavoriteStoryCall found new story");
                                            // set first so the map is saved even if the steps below throw
                                            broadcastNeeded = true;
                                            watchedMap.put(si.pk, si.pk);
                                            // When the owner's pk is in the autosave map, the
                                            // media is downloaded, and the download posts its own
                                            // notification. Other owners get a plain new-story
                                            // notification for each new item.
                                            if (users.get(user.pk) != null) {
                                                downloadReel(si, user.username);
                                            } else {
                                                createNotification(user.username, false);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Log.d(TAG, "executeFavoriteStoryCall no active story " + ex.getMessage());
                                }
                            }
                            // The map is written back only when at least one item was added, so
                            // runs with nothing new do not save it.
                            if (broadcastNeeded) {
                                MainActivity.saveSeenReelItems(watchedMap);
                            }

                        } else
                            Log.d(TAG, "executeFavoriteStoryCall failed #1");
                    } else
                        Log.d(TAG, "executeFavoriteStoryCall failed #2");

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "executeFavoriteStoryCall failed #3 " + t.getMessage());
                }
            });
        }

    }

    public void downloadReel(ReelItem reelItem, String userName) {
        String url;
        String fMediaName;
        // media_type 2 is saved as an .mp4 from the first video version. Any other value takes the
        // first image candidate as a .jpg. The millisecond timestamp in the name keeps files from
        // the same user apart.
        if (reelItem.media_type == 2) {
            url = reelItem.video_versions.get(0).url;
            fMediaName = userName + "_" + System.currentTimeMillis() + ".mp4";
        } else {
            url = reelItem.image_versions2.candidates.get(0).url;
            fMediaName = userName + "_" + System.currentTimeMillis() + ".jpg";
        }
        // An empty url skips the download, and no notification is posted for that item.
        if (!url.equals("")) {

            CallExecutor.execute(serviceI.downloadFileWithDynamicUrlSync(url, RequestParams.create()), new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                    if (response.isSuccessful()) {
                        Log.d(TAG, "downloadFileWithDynamicUrlSync success");

                        // The result of the disk write decides between the saved-to-gallery text
                        // and the plain new-story text.
                        boolean writtenToDisk = RequestHelper.writeResponseBodyToDisk(response.body(), fMediaName, getApplicationContext());

                        if (writtenToDisk) {
                            createNotification(userName, true);
                        } else {
                            createNotification(userName, false);
                        }

                    } else {
                        Log.d(TAG, "downloadFileWithDynamicUrlSync failed #1");
                        // An unsuccessful HTTP status or a network failure also falls back to the
                        // plain notification, so the user is still told about the story.
                        createNotification(userName, false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "downloadFileWithDynamicUrlSync failed #2");
                    createNotification(userName, false);
                }
            });
        }
    }

    /**
     * Builds a notification that opens MainActivity, clearing any activities above it. isAutoSave
     * switches both the title and the text.
     */
    private void createNotification(String userName, boolean isAutoSave) {

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A one-shot pending intent with request code 0 can be sent only once.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, flags);
        String desc = userName + " has a new story, click and watch anonymously now!";
        String header = "New Story!";
        if (isAutoSave) {
            desc = userName + " has a new story, we saved it to your gallery for you!";
            header = "Story Magnet Caught Something!";
        }

        // On Android O and later, a group summary is posted under the fixed id 0 and replaced each
        // time. A child notification with a fresh id is posted alongside it, so several new
        // stories stack into one group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            NotificationCompat.Builder groupNotification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.status_icon)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary2))
                    .setContentTitle(header)
                    .setContentText(desc)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(pendingIntent)
                    .setGroupSummary(true)
                    .setGroup(getString(R.string.default_notification_group_id))
                    .setAutoCancel(true);

            NotificationCompat.Builder simpleNotification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.status_icon)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary2))
                    .setContentTitle(header)
                    .setContentText(desc)
                    .setShowWhen(true)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentIntent(pendingIntent)
                    .setGroup(getString(R.string.default_notification_group_id))
                    .setAutoCancel(true);

            notificationManager.notify(0, groupNotification.build());
            notificationManager.notify(++mNotificationId, simpleNotification.build());

        } else {
            // Before O, only the single notification is posted, with maximum priority and no group
            // summary.
            NotificationManager mNotificationManager =
                    (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.status_icon)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary2))
                    .setContentTitle(header)
                    .setContentText(desc)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setGroup(getString(R.string.default_notification_group_id))
                    .setShowWhen(true)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true).build();
            mNotificationManager.notify(++mNotificationId, notification);
        }
    }

    /**
     * Clears the shared static session, so the next job reloads cookies and user from storage.
     * serviceI belongs to each instance and is not cleared here.
     */
    public static void resetConfiguration() {
        cookieJar = null;
        currentUser = null;
    }

}
