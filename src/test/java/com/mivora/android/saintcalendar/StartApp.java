package com.mivora.android.saintcalendar;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the test suite: the README's start command. It hosts the app under Robolectric with
 * the stand-in sites of stubs/, opens the launcher Activity in the language of -Dlang (it, es or
 * en), and prints the title and the HTML that the WebView got.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The qualifiers are set before the Activity is built, so its locale picks the helper.
        // Without -Dlang it is English.
        RuntimeEnvironment.setQualifiers(System.getProperty("lang", "en"));
        HttpServer sites = SaintSites.start();
        try {
            Activity activity = Robolectric.buildActivity(SaintCalendarActivity.class).setup().get();
            // This reuses the test's wait of up to 30 s for the WebView's page.
            String page = SaintCalendarActivityTest.shownPage(activity);
            System.out.println(activity.getTitle());
            System.out.println(page);
        } finally {
            sites.stop(0);
        }
    }
}
