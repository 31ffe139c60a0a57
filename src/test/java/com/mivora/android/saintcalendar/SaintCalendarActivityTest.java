/*
 * Starts the launcher Activity under Robolectric while the SaintSites server runs; each test
 * starts the server before and stops it after. It checks the title and HTML the WebView gets for
 * each language, the error page when no site answers, and the cache in SharedPreferences.
 */
package com.mivora.android.saintcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.time.LocalDate;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SaintCalendarActivityTest {

    private HttpServer sites;

    @Before
    public void startSites() throws Exception {
        sites = SaintSites.start();
    }

    @After
    public void stopSites() {
        if (sites != null) {
            sites.stop(0);
        }
    }

    /** Waits for the page that the Activity's thread hands to the WebView, and returns its HTML. */
    static String shownPage(Activity activity) throws InterruptedException {
        // The WebView is the only child of the content view, put there by setContentView.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView.LoadDataWithBaseURL page = null;
        // Polls up to 300 times at 100 ms, about 30 s, idling the main looper each time so the
        // runnable posted by runOnUiThread runs.
        for (int i = 0; i < 300 && page == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(webView).getLastLoadDataWithBaseURL();
        }
        assertNotNull("no page was shown", page);
        assertEquals("text/html", page.mimeType);
        return page.data;
    }

    private static void assertShowsToday(String title, String[] saint) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(SaintCalendarActivity.class).setup().get();
        String page = shownPage(activity);

        assertEquals(title, activity.getTitle().toString());
        // The format rule turns "==title==" into "</ol><h2><bold>title</bold></h2><ol>", and the
        // name's line follows its line break; the title is escaped, so "El Santo del día" appears
        // as "El Santo del d&iacute;a".
        String heading = "<h2><bold>" + StringEscapeUtils.escapeHtml(title) + "</bold></h2><ol>\n";
        assertTrue(page, page.contains(heading + "<h3><bold>" + StringEscapeUtils.escapeHtml(saint[1]) + "</bold></h3>"));
    }

    private static String[] todaysFirst(String site) {
        LocalDate today = LocalDate.now();
        return SaintSites.day(site, today.getMonthValue(), today.getDayOfMonth()).get(0);
    }

    @Test
    @Config(qualifiers = "it")
    public void italianDeviceShowsTodaysFeaturedSaint() throws Exception {
        // The Italian helper heads today's page with the site's featured saint, which SaintSites
        // takes as the second of the day's list.
        assertShowsToday("Santo del Giorno", SaintSites.featured());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishDeviceShowsTodaysSaint() throws Exception {
        assertShowsToday("El Santo del d\u00eda", todaysFirst("es"));
    }

    @Test
    @Config(qualifiers = "en")
    public void englishDeviceShowsTodaysSaint() throws Exception {
        assertShowsToday("Saint of the Day", todaysFirst("en"));
    }

    @Test
    public void withNoSitesAndNoCacheTheErrorIsShown() throws Exception {
        sites.stop(0);
        // Set to null so stopSites skips it.
        sites = null;
        // The page is the escaped ApiException message.
        assertEquals("Problem communicating with API",
                shownPage(Robolectric.buildActivity(SaintCalendarActivity.class).setup().get()));
    }

    @Test
    public void secondOpenTheSameDayComesFromTheCacheAndOtherDatesAreNotStored() throws Exception {
        String first = shownPage(Robolectric.buildActivity(SaintCalendarActivity.class).setup().get());
        sites.stop(0);
        sites = null;
        // With no server, the second open can only show the page that the first stored.
        assertEquals(first, shownPage(Robolectric.buildActivity(SaintCalendarActivity.class).setup().get()));

        sites = SaintSites.start();
        // The cache is the "contenuti" preferences: "contenuto" holds the page and "data" its
        // date.
        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences("contenuti", 0);
        String today = cache.getString("contenuto", "");
        SimpleWikiHelper helper = HelperBuilder.build(Locale.getDefault());
        helper.prepareUserAgent(RuntimeEnvironment.getApplication());
        // A past date is fetched anew and leaves both stored values as they were.
        assertNotEquals(today, helper.getPageContentCached("05/03/2020", false));
        assertEquals(today, cache.getString("contenuto", ""));
        assertEquals(helper.getDataOggi(), cache.getString("data", ""));
    }
}
