/*
 * Base for Robolectric tests that run MainActivity against a local HTTP service started through
 * ServiceStandIn. Before each test it copies the service's data file into a fresh temp folder,
 * links the media folder beside it, and starts the service on that copy. It points the app at the
 * service through the service.url system property and resets static session, alarm and billing
 * state, so each test starts fresh. Tests then call launch or loginAs, drive the main looper with
 * idle and waitFor, and read what is on screen with texts.
 */
package com.tordaren.forinstagram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ServiceStandIn;

/** Runs the app against the service stand-in, with a copy of its data (beside its media) that a test may change. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServiceStandIn service;
    protected File data;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startService() throws Exception {
        Path dir = Files.createTempDirectory("standin");
        // Tests edit this copy (FavoriteCheckTest.addStory rewrites it), so the source data file
        // is never changed by a test.
        data = Files.copy(Paths.get("stubs/standin/data.json"), dir.resolve("data.json")).toFile();
        // The media folder is linked rather than copied and sits beside data.json, where the
        // service is pointed.
        Files.createSymbolicLink(dir.resolve("media"), Paths.get("stubs/standin/media").toAbsolutePath());
        service = ServiceStandIn.start(data.getPath());
        // Set before any activity is launched so the app talks to this service.
        System.setProperty("service.url", service.url());
        MainActivity.apiSession.cookies.clear();
        FavoriteAlarmService.resetConfiguration();
        BillingClient.resetForTest();
    }

    @After
    public void stopService() {
        service.stop();
        data.delete();
    }

    protected MainActivity launch() {
        // setup() runs the activity through create, start, resume and visible; idle then runs
        // whatever those posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Submits the login page's form as the browser does, then lets the page finish. */
    protected void submitLogin(String username, String password) throws Exception {
        // The form is posted with OkHttp outside the WebView, and each Set-Cookie header is copied
        // into the WebView's CookieManager. The page-finished call then lets the app's
        // WebViewClient find the session cookies.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(service.url() + "accounts/login/ajax/")
                .post(new FormBody.Builder().add("username", username).add("password", password).build()).build()).execute();
        for (String cookie : response.headers("Set-Cookie")) {
            CookieManager.getInstance().setCookie(service.url(), cookie);
        }
        response.close();
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, service.url());
        idle();
    }

    protected MainActivity loginAs(String username, String password) throws Exception {
        launch();
        submitLogin(username, password);
        // Done once the explore fragment exists and at least one tray has loaded; a user with no
        // stories would time out here.
        waitFor(() -> fragment("explore") != null && activity.getStoryList().size() > 0);
        return activity;
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds; the stand-in answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus a looper drain, about five seconds, before
        // failing with "timed out". The sleep gives the service's threads time to answer, and idle
        // runs the callbacks they posted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, whether INVISIBLE or GONE; otherwise the walk is
        // depth-first, with a view's own non-empty text before its children's.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
