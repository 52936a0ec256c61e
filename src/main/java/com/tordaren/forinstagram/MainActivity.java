/*
 * The app's single activity hosts every screen as a fragment in one container and switches between
 * them from the bottom bar. It keeps the shared state that the screens read through it. Account
 * state is static and backed by preferences: apiSession's cookies, currentUser and selfUser are
 * restored in onCreate and swapped together by setCurrentUserPk and logout. Both Retrofit services
 * hold that same apiSession. startSession loads the account's favorites, fills Explore's story
 * tray and schedules the background check through AlarmReceiver. The activity also counts story
 * views against the free-view limits that RequestHelper checks, and reads the subscription flag
 * that billing keeps.
 */
package com.tordaren.forinstagram;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.tordaren.forinstagram.Ads.CloseAd;
import com.tordaren.forinstagram.Billing.BillingConstants;
import com.tordaren.forinstagram.Helper.CallExecutor;
import com.tordaren.forinstagram.Helper.RequestHelper;
import com.tordaren.forinstagram.Helper.RequestParams;
import com.tordaren.forinstagram.PojoObjects.SearchUser;
import com.tordaren.forinstagram.PojoObjects.SelfUser;
import com.tordaren.forinstagram.PojoObjects.TrayItem;
import com.tordaren.forinstagram.PojoResult.ReelsTrayResult;
import com.tordaren.forinstagram.WebService.CookieSession;
import com.tordaren.forinstagram.WebService.IRest;
import com.tordaren.forinstagram.WebService.ServiceGenerator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import unnamed.BillingFragment;
import unnamed.BillingManager;
import unnamed.ExploreFragment;
import unnamed.FavoritesFragment;
import unnamed.LoginWebFragment;
import unnamed.SearchFragment;
import unnamed.SettingsFragment;

public class MainActivity extends AppCompatActivity implements BillingManager.BillingCallback {
    private static final String TAG = MainActivity.class.getName();
    private static final Gson gson = new Gson();

    /** The current account's cookies; one object whose contents change with the account. */
    public static CookieSession apiSession = new CookieSession();
    /**
     * Every method in this class sets selfUser and currentUser together, to the same account.
     */
    public static SelfUser selfUser;
    public static SelfUser currentUser;

    public TextView titleText;
    public View backButton;
    public View profileActions;
    public TextView btnFavorite;
    public TextView btnAutosave;
    private View bottomBar;

    public Picasso picasso;
    public IRest instagramApi;
    public IRest downloadApi;
    public FirebaseRemoteConfig remoteConfig;
    public FirebaseDatabase database;
    public SimpleExoPlayer player;

    /**
     * Stays null until loadFavorites runs, and is null again after logout. getServiceStatusMessage
     * treats null the same as empty.
     */
    public HashMap<String, SearchUser> favorites;
    public HashMap<String, String> autosaveUsers;
    public boolean favoritesHelperShown;
    public boolean autosaveHelperShown;
    public boolean exploreHelperShown;
    public boolean isStartingPlayerView = false;
    /**
     * Set before the billing dialog opens, so a second tap cannot open another one while the first
     * is still being created.
     */
    public boolean isStartingBillingFragment = false;
    /**
     * Runs once when storage permission is granted, then is cleared in onRequestPermissionsResult.
     */
    public Handler pendingActionHandler;
    public AlertDialog ratingDialog;
    public boolean enrolledInSurvey = false;
    public CloseAd closeAd;
    public boolean closeAdShown = false;

    // The free-view state, kept in preferences (see RequestHelper for the rules); nothing sets
    // freeViewStartTime or unlockTime, which stay 0.
    public int lifetimeViewCount;
    public int usedViewCount;
    public long periodStartTime;
    public long lastFreeViewTime;
    public long freeViewStartTime;
    public long unlockTime;
    public long firstLoginDate;

    /**
     * getStoryList returns this same list object, and refreshStories refills it in place, so
     * anyone holding it sees each refresh.
     */
    private final List<TrayItem> storyList = new ArrayList<>();
    private ExploreFragment exploreFragment;
    private SearchFragment searchFragment;
    private BillingManager billingManager;
    private BillingFragment subscriptionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        titleText = findViewById(R.id.titleText);
        backButton = findViewById(R.id.backButton);
        profileActions = findViewById(R.id.profileActions);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnAutosave = findViewById(R.id.btnAutosave);
        bottomBar = findViewById(R.id.bottomBar);
        // Pops only the top back-stack entry, returning from a pushed screen such as a profile.
        backButton.setOnClickListener(v -> getSupportFragmentManager().popBackStack());
        findViewById(R.id.navExplore).setOnClickListener(v -> showTopScreen(exploreFragment, "explore"));
        findViewById(R.id.navSearch).setOnClickListener(v -> showTopScreen(searchFragment, "search"));
        findViewById(R.id.navFavorites).setOnClickListener(v -> showTopScreen(new FavoritesFragment(), "favorites"));
        findViewById(R.id.navSettings).setOnClickListener(v -> showTopScreen(new SettingsFragment(), "settings"));
        // The click listeners read these fields only when tapped, so creating the fragments after
        // setting the listeners is fine.
        exploreFragment = new ExploreFragment();
        searchFragment = new SearchFragment();

        picasso = new Picasso.Builder(this).build();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        database = FirebaseDatabase.getInstance();
        player = new SimpleExoPlayer.Builder(this).build();
        // Both services are built on the same apiSession object, so cookie changes on login,
        // account switch or logout reach them without rebuilding.
        instagramApi = ServiceGenerator.createServiceI(IRest.class, apiSession);
        downloadApi = ServiceGenerator.createServiceI(IRest.class, apiSession);
        billingManager = new BillingManager(this, this);

        SharedPreferences prefs = MainApplication.preferences;
        favoritesHelperShown = prefs.getBoolean("favoritesHelperShown", false);
        autosaveHelperShown = prefs.getBoolean("autosaveHelperShown", false);
        exploreHelperShown = prefs.getBoolean("exploreHelperShown", false);
        // The counts are stored as longs and narrowed to int here.
        lifetimeViewCount = (int) prefs.getLong("lifetimeViewCount", 0);
        usedViewCount = (int) prefs.getLong("usedViewCount", 0);
        periodStartTime = prefs.getLong("periodStartTime", 0);
        lastFreeViewTime = prefs.getLong("lastFreeViewTime", 0);
        firstLoginDate = prefs.getLong("firstLoginDate", 0);

        CookieSession saved = gson.fromJson(MainApplication.preferences.getString("instagramCookies", "{}"), CookieSession.class);
        // The object is cleared and refilled rather than replaced, because the services built
        // above keep a reference to it.
        apiSession.cookies.clear();
        apiSession.cookies.putAll(saved.cookies);
        currentUser = getSavedUser();
        selfUser = currentUser;
        // A session starts only when there is both a saved user and a sessionid cookie; either one
        // missing sends the user to login.
        if (currentUser != null && apiSession.cookies.containsKey("sessionid")) {
            startSession();
        } else {
            showLogin();
        }
    }

    /** Shows Explore for the current account and starts the background check of its favorites. */
    public void startSession() {
        // loadFavorites reads currentUser.pk, so currentUser must be set before this is called.
        loadFavorites(this);
        bottomBar.setVisibility(View.VISIBLE);
        showTopScreen(exploreFragment, "explore");
        refreshStories();
        // true keeps an alarm that is already pending, so opening the app does not delay the next
        // check.
        AlarmReceiver.setAlarm(getApplicationContext(), true);
    }

    private void showLogin() {
        bottomBar.setVisibility(View.GONE);
        showTopScreen(new LoginWebFragment(), "login");
    }

    private void showTopScreen(Fragment fragment, String tag) {
        // Clears the whole back stack, and the new screen is not added to it, so Back cannot
        // return to the previous top screen.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragmentWithTag(fragment, false, tag);
    }

    public void showFragment(Fragment fragment) {
        showFragmentWithTag(fragment, true, null);
    }

    public void showFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // Allows committing after the activity's state is saved, for example from a late network
        // callback, without throwing; that transaction may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    public List<TrayItem> getStoryList() {
        return storyList;
    }

    /** Reloads the tray of the followed users who have stories into Explore. */
    public void refreshStories() {
        CallExecutor.execute(instagramApi.getReelsTray(RequestParams.create()), new Callback<ReelsTrayResult>() {
            @Override
            public void onResponse(Call<ReelsTrayResult> call, Response<ReelsTrayResult> response) {
                // The list is cleared only on a usable response, so a failed refresh leaves the
                // previous tray on screen.
                if (response.isSuccessful() && response.body() != null && response.body().tray != null) {
                    storyList.clear();
                    storyList.addAll(response.body().tray);
                    // The adapter is null until Explore's view exists. Refiltering with the
                    // current search text redraws the new tray.
                    if (exploreFragment.adapter != null) {
                        exploreFragment.adapter.filter(exploreFragment.searchQuery);
                    }
                } else {
                    Log.d(TAG, "getReelsTray failed " + getErrorMessage(response));
                }
                // The pull-to-refresh spinner stops on success, HTTP error and network failure
                // alike.
                stopRefreshing();
            }

            @Override
            public void onFailure(Call<ReelsTrayResult> call, Throwable t) {
                Log.d(TAG, "getReelsTray failed " + t.getMessage());
                stopRefreshing();
            }
        });
    }

    private void stopRefreshing() {
        if (exploreFragment.swipeRefresh != null) {
            exploreFragment.swipeRefresh.setRefreshing(false);
        }
    }

    public String getErrorMessage(Response<?> response) {
        try {
            // The error body can be read only once, so this method should be called at most once
            // per response.
            String body = response.errorBody() != null ? response.errorBody().string() : "";
            String message = body.isEmpty() ? null : gson.fromJson(body, HashMap.class).get("message") + "";
            // Example: code 400 with body {"message":"login_required"} gives "HTTP 400:
            // login_required", and an empty body gives "HTTP 400". A body that isn't JSON throws
            // and falls to the catch, which returns "HTTP 400".
            return "HTTP " + response.code() + (message != null ? ": " + message : "");
        } catch (Exception e) {
            return "HTTP " + response.code();
        }
    }

    // Accounts

    public static SelfUser getSavedUser() {
        // With no stored user, Gson parses a null string to null, so this returns null.
        return gson.fromJson(MainApplication.preferences.getString("currentUser", null), SelfUser.class);
    }

    /** Makes a logged-in account current: its cookies and user. */
    public static void setCurrentUserPk(String pk) {
        // Without a stored session the default "{}" is used. The pk may also be missing from the
        // account list, which makes user null.
        String session = MainApplication.preferences.getString("session_" + pk, "{}");
        SelfUser user = getLoggedAccounts().get(pk);
        // Copies the account's session into "instagramCookies" and its user into "currentUser", so
        // the next onCreate restores this account.
        MainApplication.preferences.edit().putString("instagramCookies", session)
                .putString("currentUser", gson.toJson(user)).apply();
        apiSession.cookies.clear();
        apiSession.cookies.putAll(gson.fromJson(session, CookieSession.class).cookies);
        currentUser = user;
        selfUser = user;
        // Runs after the cookies and user have been switched, so the background check sees the new
        // account's state.
        FavoriteAlarmService.resetConfiguration();
    }

    /** Keeps a logged-in account with its session and last-login date. */
    public static void addLoggedAccount(SelfUser user, CookieSession session) {
        LinkedHashMap<String, SelfUser> accounts = getLoggedAccounts();
        // put on an existing pk replaces the user but keeps its place, since LinkedHashMap keeps
        // the order of first insertion.
        accounts.put(user.pk, user);
        MainApplication.preferences.edit().putString("loggedAccounts", gson.toJson(accounts))
                .putString("session_" + user.pk, gson.toJson(session))
                .putLong("lastLogin_" + user.pk, System.currentTimeMillis()).apply();
        // firstLoginDate is written only once, on the first login on this device; the activity's
        // firstLoginDate field is not updated here.
        if (MainApplication.preferences.getLong("firstLoginDate", 0) == 0) {
            MainApplication.preferences.edit().putLong("firstLoginDate", System.currentTimeMillis()).apply();
        }
    }

    public static LinkedHashMap<String, SelfUser> getLoggedAccounts() {
        Type type = new TypeToken<LinkedHashMap<String, SelfUser>>() {}.getType();
        // Returns a fresh copy on each call, so changes must be written back to "loggedAccounts"
        // to last.
        LinkedHashMap<String, SelfUser> accounts = gson.fromJson(MainApplication.preferences.getString("loggedAccounts", "{}"), type);
        return accounts;
    }

    public int getMaxAccounts() {
        return (int) remoteConfig.getLong("max_accounts");
    }

    public boolean isAddingAccount() {
        Fragment login = getSupportFragmentManager().findFragmentByTag("login");
        // Returns false when no fragment is tagged "login" or the login screen is not in
        // add-account mode.
        return login instanceof LoginWebFragment && ((LoginWebFragment) login).addAccountMode;
    }

    public boolean canAddAccounts() {
        // Example: subscribed, 2 accounts saved and max_accounts 3 gives true; without a
        // subscription it is always false.
        return isSubscribed() && getLoggedAccounts().size() < getMaxAccounts();
    }

    public static long getLastLoginDate(String pk) {
        return MainApplication.preferences.getLong("lastLogin_" + pk, 0);
    }

    /** The first login on this device, when an account's own date is missing. */
    public static String getLastLoginFallback() {
        // Gives "0" when no login has ever been recorded.
        return String.valueOf(MainApplication.preferences.getLong("firstLoginDate", 0));
    }

    public static String getErrorStorage() {
        return MainApplication.preferences.getString("errorStorage", "");
    }

    /** Ends the current account's session and shows the login screen. */
    public static void logout(MainActivity activity) {
        if (currentUser != null) {
            LinkedHashMap<String, SelfUser> accounts = getLoggedAccounts();
            // Removes only the account entry and its session. Its favorites_, autosave_ and
            // lastLogin_ preferences are left in place.
            accounts.remove(currentUser.pk);
            MainApplication.preferences.edit().putString("loggedAccounts", gson.toJson(accounts))
                    .remove("session_" + currentUser.pk).apply();
        }
        MainApplication.preferences.edit().remove("instagramCookies").remove("currentUser").apply();
        apiSession.cookies.clear();
        // Clears the WebView's cookies too, so the login page does not sign back in to the same
        // account.
        CookieManager.getInstance().removeAllCookies(null);
        currentUser = null;
        selfUser = null;
        activity.favorites = null;
        activity.storyList.clear();
        FavoriteAlarmService.resetConfiguration();
        // The shared state is cleared before the login screen is shown, so no screen can run a
        // request with the old account.
        activity.showLogin();
    }

    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // NEW_TASK with CLEAR_TASK ends the current task and starts a fresh one, so onCreate runs
        // again and reloads everything from preferences.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    // Favorites, autosave and seen items, kept per account in preferences

    public static void loadFavorites(MainActivity activity) {
        // Reads the per-account "favorites_<pk>" and "autosave_<pk>" entries, so currentUser must
        // not be null.
        activity.favorites = getFavorites(currentUser.pk);
        activity.autosaveUsers = getAutosaveUsers(currentUser.pk);
    }

    public static HashMap<String, SearchUser> getFavorites(String pk) {
        // A missing entry parses from "{}" to an empty map, never null.
        return gson.fromJson(MainApplication.preferences.getString("favorites_" + pk, "{}"),
                new TypeToken<HashMap<String, SearchUser>>() {}.getType());
    }

    public static void saveFavorites(String pk, HashMap<String, SearchUser> map) {
        MainApplication.preferences.edit().putString("favorites_" + pk, gson.toJson(map)).apply();
    }

    public static HashMap<String, String> getAutosaveUsers(String pk) {
        return gson.fromJson(MainApplication.preferences.getString("autosave_" + pk, "{}"),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public static void saveAutosaveUsers(String pk, HashMap<String, String> map) {
        MainApplication.preferences.edit().putString("autosave_" + pk, gson.toJson(map)).apply();
    }

    public static HashMap<String, String> getSeenReelItems() {
        // Unlike favorites, seen items are kept under one key shared by all accounts.
        return gson.fromJson(MainApplication.preferences.getString("seenReelItems", "{}"),
                new TypeToken<HashMap<String, String>>() {}.getType());
    }

    public static void saveSeenReelItems(HashMap<String, String> map) {
        MainApplication.preferences.edit().putString("seenReelItems", gson.toJson(map)).apply();
    }

    public static void setFavoritesHelperShown(boolean shown) {
        MainApplication.preferences.edit().putBoolean("favoritesHelperShown", shown).apply();
    }

    public static void setAutosaveHelperShown(boolean shown) {
        MainApplication.preferences.edit().putBoolean("autosaveHelperShown", shown).apply();
    }

    public static void setExploreHelperShown(boolean shown) {
        MainApplication.preferences.edit().putBoolean("exploreHelperShown", shown).apply();
    }

    /** The notice shows once: the first ask finds it unseen and marks it seen. */
    public boolean hasSeenNotice() {
        boolean seen = MainApplication.preferences.getBoolean("noticeSeen", false);
        // Asking also marks the notice as seen, so only the first call on a device returns false.
        MainApplication.preferences.edit().putBoolean("noticeSeen", true).apply();
        return seen;
    }

    public String getNoticeMessage() {
        return remoteConfig.getString("notice_message");
    }

    public static boolean isSearchV2Enabled() {
        // A static method, so it reads the singleton directly instead of the activity's
        // remoteConfig field.
        return FirebaseRemoteConfig.getInstance().getBoolean("search_v2_enabled");
    }

    public static void onProfileUnavailable(MainActivity activity) {
        Toast.makeText(activity.getApplicationContext(), "Profile unavailable, please try again", Toast.LENGTH_SHORT).show();
        // Pops the profile screen so the user returns to the screen they came from.
        activity.getSupportFragmentManager().popBackStack();
    }

    // Downloads

    /** Saving media is a premium feature. */
    public boolean canDownload() {
        return isSubscribed();
    }

    public void onDownloadNotAllowed() {
        showPremiumScreen();
    }

    /** True when storage may be written; otherwise asks for it and returns false. */
    public static boolean checkStoragePermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Request code 1; the answer comes back in onRequestPermissionsResult, which runs
        // pendingActionHandler.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, and the request code is ignored. On denial the handler
        // stays set and nothing runs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingActionHandler != null) {
            pendingActionHandler.sendEmptyMessage(0);
            // Cleared after sending, so one grant runs the waiting action only once.
            pendingActionHandler = null;
        }
    }

    // The background check's settings

    public static String getRefreshMode() {
        // The default "normal" maps to AlarmReceiver's default interval of 15 minutes.
        return MainApplication.preferences.getString("refreshMode", "normal");
    }

    /** A change is timed at once: setAlarm, called before the screen sets the time, reads it. */
    public static void setRefreshMode(String mode) {
        MainApplication.preferences.edit().putString("refreshMode", mode).putLong("modeChangedTime", System.currentTimeMillis()).apply();
    }

    public static void setModeChangedTime(long time) {
        // Lets AlarmReceiver restart the limit clock when it moves a fast mode back to slow.
        MainApplication.preferences.edit().putLong("modeChangedTime", time).apply();
    }

    public static long getModeChangedTime() {
        return MainApplication.preferences.getLong("modeChangedTime", 0);
    }

    public boolean shouldShowModeWarning() {
        return remoteConfig.getBoolean("mode_warning_enabled");
    }

    /** Why the check can't run, or "" when it is scheduled and can run. */
    public String getServiceStatusMessage() {
        // Checks run in order and the first one that fails gives the message. A missing sessionid
        // comes before empty favorites, which comes before an unscheduled alarm.
        if (!apiSession.cookies.containsKey("sessionid")) {
            return "Log in to check your favorites for new stories.";
        }
        if (favorites == null || favorites.isEmpty()) {
            return "Add someone to Favorites to get notified when they publish a story.";
        }
        if (!AlarmReceiver.isAlarmSet(getApplicationContext())) {
            return "The check is not scheduled. Reopen the app to start it.";
        }
        return "";
    }

    public boolean isServiceRunning() {
        // "Running" means only that all three checks passed: there is a session, there are
        // favorites and an alarm is set. It does not mean a check is running right now.
        return getServiceStatusMessage().isEmpty();
    }

    public String getServiceStatus() {
        return isServiceRunning() ? "Running" : "Not Running";
    }

    // Remote settings

    public static boolean isRestrictedMode() {
        return FirebaseRemoteConfig.getInstance().getBoolean("restricted_mode");
    }

    public static boolean isFullPriceForced() {
        return FirebaseRemoteConfig.getInstance().getBoolean("full_price_forced");
    }

    public boolean shouldShowRate() {
        return remoteConfig.getBoolean("rate_enabled");
    }

    public int getRatingPromptCount() {
        return 1;
    }

    /** The app's own rating prompt; its answers are kept in the "RatingDialog" preferences. */
    public void initRatingDialog() {
        // Only builds the dialog; showing it is left to the caller.
        ratingDialog = new AlertDialog.Builder(this)
                .setTitle("Rate us")
                .setMessage("Enjoying the app? Please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, id) -> {
                    getSharedPreferences("RatingDialog", MODE_PRIVATE).edit().putBoolean("rated", true).apply();
                    try {
                        // Opens the store page for this package. If no app handles market links,
                        // the exception is caught and only logged.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (Exception e) {
                        Log.d(TAG, "no store to rate in");
                    }
                })
                .setNegativeButton("Later", (dialog, id) -> getSharedPreferences("RatingDialog", MODE_PRIVATE).edit()
                        .putLong("laterTime", System.currentTimeMillis()).apply())
                .create();
    }

    // Free views (the trial limit) and the subscription

    public boolean isSubscribed() {
        // Reads the value that onPurchasesUpdated stored last, so it is known before billing
        // connects.
        return MainApplication.preferences.getBoolean("isSubscribed", false);
    }

    public boolean isPremiumActive() {
        return isSubscribed();
    }

    public boolean isPremium() {
        return isSubscribed();
    }

    public boolean hasEverPurchased() {
        return MainApplication.preferences.getBoolean("hasEverPurchased", false);
    }

    public boolean usesViewQuota() {
        return remoteConfig.getBoolean("view_quota_enabled");
    }

    public boolean isDailyLimitMode() {
        return remoteConfig.getBoolean("daily_limit_mode");
    }

    public int getFreeViewCount() {
        return (int) remoteConfig.getLong("free_view_count");
    }

    public long getFreeViewPeriod() {
        return remoteConfig.getLong("free_view_period_ms");
    }

    /**
     * The free views left now, as the player allows them: with a quota, a whole block once the
     * current block's period has passed (the next view starts a new block), else what is left of
     * the current block.
     */
    public int getFreeStoryViewCount() {
        // Without a quota or daily limit, at most one free view is reported: 1 once 24 hours have
        // passed since the last one, else 0.
        if (!usesViewQuota() && !isDailyLimitMode()) {
            return RequestHelper.hasFreeViewsLeft(this) ? 1 : 0;
        }
        if (RequestHelper.isQuotaReset(this)) {
            return getFreeViewCount();
        }
        // Example with free_view_count 5, usedViewCount 7 and the period not yet over: 5 - 7 % 5 =
        // 3 views are left. usedViewCount 10 gives 0 until the period ends.
        return RequestHelper.isQuotaAvailable(this) ? getFreeViewCount() - usedViewCount % getFreeViewCount() : 0;
    }

    /** Marks an item viewed; a new item seen by a user who is not subscribed spends a free view. */
    public void markStoryViewed(String userPk, long takenAtMs) {
        // "viewed_<pk>" holds the newest taken-at time seen for that user. An item that is not
        // newer, including the same item seen again, changes nothing.
        if (MainApplication.preferences.getLong("viewed_" + userPk, 0) >= takenAtMs) {
            return;
        }
        long now = System.currentTimeMillis();
        lifetimeViewCount++;
        if (!isSubscribed()) {
            // A view starts a new block when the current one is spent or its period has passed
            // (what was left of an expired block is dropped); without a quota or daily limit,
            // each free view starts its own period (the premium screen's countdown runs from it).
            int count = getFreeViewCount();
            boolean perView = !usesViewQuota() && !isDailyLimitMode();
            // free_view_count must be positive here, since int % 0 throws. Subscribed users skip
            // this block, so for them only lifetimeViewCount and viewed_ change.
            if (usedViewCount % count == 0 || RequestHelper.isQuotaReset(this) || perView) {
                // Rounds usedViewCount up to the next multiple of count. Example with count 5: an
                // expired block at 7 adds (5 - 2) % 5 = 3, making 10, and the view below makes 11,
                // so 4 views are left. A spent block at 10 adds 0.
                usedViewCount += (count - usedViewCount % count) % count;
                periodStartTime = now;
            }
            usedViewCount++;
            lastFreeViewTime = now;
        }
        // All counters are written in one apply, so the stored values always match each other.
        MainApplication.preferences.edit().putLong("viewed_" + userPk, takenAtMs)
                .putLong("lifetimeViewCount", lifetimeViewCount).putLong("usedViewCount", usedViewCount)
                .putLong("periodStartTime", periodStartTime).putLong("lastFreeViewTime", lastFreeViewTime).apply();
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void showPremiumScreen() {
        // Stops a second billing dialog while one is being opened or is already showing.
        if (isStartingBillingFragment || isSubscriptionDialogShowing()) {
            return;
        }
        isStartingBillingFragment = true;
        subscriptionDialog = new BillingFragment();
        subscriptionDialog.initialize(billingManager, this);
        subscriptionDialog.show(getSupportFragmentManager(), "billing");
    }

    public boolean isSubscriptionDialogShowing() {
        // getDialog() is null before the fragment builds its dialog and after it is gone, which
        // counts as not showing.
        return subscriptionDialog != null && subscriptionDialog.getDialog() != null && subscriptionDialog.getDialog().isShowing();
    }

    public BillingFragment getSubscriptionDialog() {
        return subscriptionDialog;
    }

    @Override
    public void onBillingClientSetupFinished() {
        Log.d(TAG, "billing client ready");
    }

    /** The store's verified purchases decide the subscription, kept for the next start. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any purchase in the list counts as subscribed, and an empty list turns the subscription
        // off.
        boolean subscribed = !purchases.isEmpty();
        // hasEverPurchased only ever turns on: once true, a later empty list keeps it true.
        MainApplication.preferences.edit().putBoolean("isSubscribed", subscribed)
                .putBoolean("hasEverPurchased", subscribed || hasEverPurchased()).apply();
    }

    public boolean getWeeklySubsState() {
        return remoteConfig.getBoolean("weekly_subs_enabled");
    }

    public String getExperimentIdentifier() {
        return remoteConfig.getString("experiment_identifier");
    }

    public boolean isSingleOffer() {
        return remoteConfig.getBoolean("single_offer");
    }

    public String getYearlySku() {
        // The weekly setting picks between the two sets of BillingConstants SKUs.
        return getWeeklySubsState() ? BillingConstants.SKU_V2_PREMIUM_12_MONTH : BillingConstants.SKU_PREMIUM_12_MONTH;
    }

    public String getHalfYearlySku() {
        // Returns null when the weekly set is active, which has no 6-month plan; callers must
        // handle a null SKU here and from getWeeklySku.
        return getWeeklySubsState() ? null : BillingConstants.SKU_PREMIUM_6_MONTH;
    }

    /** No set of BillingConstants has a 3-month plan. */
    public String getQuarterlySku() {
        return null;
    }

    public String getMonthlySku() {
        return getWeeklySubsState() ? BillingConstants.SKU_V2_PREMIUM_1_MONTH : BillingConstants.SKU_PREMIUM_1_MONTH;
    }

    public String getWeeklySku() {
        // Only the weekly set has a 1-week plan, and null otherwise.
        return getWeeklySubsState() ? BillingConstants.SKU_V2_PREMIUM_1_WEEK : null;
    }

    /** The plan of each offer slot: slot 0 the year, 1 the 6-month or month, 2 the month or week. */
    public String getOfferLayout() {
        return getWeeklySubsState() ? "12M_1M_1W" : "12M_6M_1M";
    }

    public String getYearLabelMode() {
        return remoteConfig.getString("year_label_mode");
    }

    public boolean isMonthlyPriceMode() {
        return remoteConfig.getBoolean("monthly_price_mode");
    }

    public boolean isCloseAdEnabled() {
        return remoteConfig.getBoolean("close_ad_enabled");
    }

    public void loadCloseAd(boolean show) {
        // Each call builds a new CloseAd and replaces the one held before.
        closeAd = new CloseAd(this);
    }

    public void onCloseAdFinished() {
        closeAdShown = true;
    }

    public String getCloseDialogTitle() {
        return remoteConfig.getString("close_dialog_title");
    }

    public String getCloseDialogMessage() {
        return remoteConfig.getString("close_dialog_message");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player and billing connection are released here, so neither may be used after the
        // activity is destroyed.
        player.release();
        billingManager.destroy();
    }
}
