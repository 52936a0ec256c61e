/*
 * Builds the main activity once under Robolectric against a local service, whose address goes in
 * through the service.url system property, then prints the texts on screen and the last URL loaded
 * in the web view; it prints and asserts nothing.
 */
package com.tordaren.forinstagram;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServiceStandIn;

/** The start: Robolectric hosts the app against the service stand-in and prints the screen's texts. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ServiceStandIn service = ServiceStandIn.start();
        System.setProperty("service.url", service.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so the texts read next include
        // what those callbacks put on screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("On screen: " + AppTestBase.texts(activity.getWindow().getDecorView()));
        WebView webView = activity.findViewById(R.id.webView);
        if (webView != null) {
            System.out.println("Web page: " + shadowOf(webView).getLastLoadedUrl());
        }
        service.stop();
    }
}
