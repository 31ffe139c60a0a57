/*
 * Picks a helper by the device locale and titles the window from it. It then fetches and formats
 * today's page on a worker thread, and shows the HTML, or the escaped error message, in a WebView
 * on the UI thread.
 */
package com.mivora.android.saintcalendar;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Launcher: shows today's saint page in the device's language, read off the UI thread.
 */
public class SaintCalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        setContentView(webView);

        final SimpleWikiHelper helper = HelperBuilder.build(Locale.getDefault());
        // Done on the UI thread before the worker uses the helper; an unprepared helper's
        // getRandomWord throws ApiException.
        helper.prepareUserAgent(this);
        // The Spanish title is HTML-escaped.
        setTitle(Html.fromHtml(helper.getTitoloSanto()).toString());

        new Thread(() -> {
            String html;
            try {
                html = helper.formatWikiText(helper.getPageContentCached(helper.getDataOggi(), false));
            } catch (SimpleWikiHelper.ApiException | SimpleWikiHelper.ParseException e) {
                html = StringEscapeUtils.escapeHtml(e.getMessage());
            }
            // A final copy for the lambda, since html is assigned in either branch.
            final String page = html;
            runOnUiThread(() -> webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null));
        }).start();
    }
}
