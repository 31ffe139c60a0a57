/*
 * Calls each locale's helper directly against SaintSites' data and checks the page sections: the
 * name under the title, the image, the death date with the description, and the other saints. A
 * replacement server that answers only chosen paths drives the failure cases: a missing page gives
 * ApiException, a day page without saints ParseException. getRandomWord is checked for its words
 * and for needing prepareUserAgent.
 */
package com.mivora.android.saintcalendar;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.Html;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three helpers' pages, read from the stand-in sites of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SaintPagesTest {

    /**
     * In the helpers' dd/MM/yyyy form: 5 March, so SaintSites.day(site, 3, 5) gives the list the
     * site serves for that day, and the date is never today.
     */
    private static final String PAST_DATE = "05/03/2020";
    private HttpServer sites;

    @Before
    public void startSites() throws Exception {
        sites = SaintSites.start();
    }

    @After
    public void stopSites() {
        sites.stop(0);
    }

    @Test
    public void italianPageForAPastDateHoldsTheFirstSaintOfTheDayAndTheOthers() throws Exception {
        List<String[]> saints = SaintSites.day("it", 3, 5);
        String page = prepared(new ExtendedWikiHelper()).getPageContent(PAST_DATE, false);

        assertSaint(page, "==Santo del Giorno==\n", saints.get(0));
        // The text after the "Altri santi" heading.
        assertOthers(page.split("==Altri santi==\n")[1], saints);
    }

    @Test
    public void italianPageForTodayIsHeadedByTheFeaturedSaint() throws Exception {
        SimpleWikiHelper helper = prepared(new ExtendedWikiHelper());
        String page = helper.getPageContent(helper.getDataOggi(), false);

        // Today the Italian helper takes the featured saint, the second of the day's list, not the
        // first.
        assertSaint(page, "==Santo del Giorno==\n", SaintSites.featured());
    }

    @Test
    public void spanishPageHoldsTheFirstSaintAndTheOthersAndItsNameSection() throws Exception {
        List<String[]> saints = SaintSites.day("es", 3, 5);
        ExtendedWikiHelperES helper = prepared(new ExtendedWikiHelperES());
        String page = helper.getPageContent(PAST_DATE, false);

        assertSaint(page, "==El Santo del d&iacute;a==\n", saints.get(0));
        assertOthers(page.split("==Otros santos==\n")[1], saints);
        // getNomeSanto's result runs from the title's closing "==" through the name's line, with
        // the name escaped.
        assertEquals("==\n<h3><bold>" + html(saints.get(0)[1]) + "</bold></h3>\n", helper.getNomeSanto(page));
    }

    @Test
    public void englishPageHoldsTheFirstSaintAndLinksToTheDaysSaints() throws Exception {
        List<String[]> saints = SaintSites.day("en", 3, 5);
        ExtendedWikiHelperEN helper = prepared(new ExtendedWikiHelperEN());
        String page = helper.getPageContent(PAST_DATE, false);
        String[] first = saints.get(0);

        // The English name is expected as is, not HTML-escaped.
        assertEquals("==\n<h3><bold>" + first[1] + "</bold></h3>\n", helper.getNomeSanto(page));
        assertTrue(page.contains(first[3]));
        // Relative image paths are made absolute against the site.
        assertTrue(page.contains("src=http://www.catholic.org" + first[4]));
        String more = page.split("== More Saints of the Day ==\n")[1];
        // The others become an unordered list of absolute links to each saint's page, the first
        // saint included.
        assertTrue(more.startsWith("<ul >\n<li><a href='http://www.catholic.org/saints/saint.php?saint_id="));
        for (String[] saint : saints) {
            assertTrue(more.contains("' >" + saint[1] + "</a></li>"));
        }
    }

    @Test
    public void pagesThatTheSitesDoNotServeGiveApiException() throws Exception {
        // Every path answers 404, for the Italian dated page, its today page, and the English
        // page.
        serveOnly(Map.of());
        SimpleWikiHelper italian = prepared(new ExtendedWikiHelper());
        assertThrows(SimpleWikiHelper.ApiException.class, () -> italian.getPageContent(PAST_DATE, false));
        assertThrows(SimpleWikiHelper.ApiException.class, () -> italian.getPageContent(italian.getDataOggi(), false));
        assertThrows(SimpleWikiHelper.ApiException.class,
                () -> prepared(new ExtendedWikiHelperEN()).getPageContent(PAST_DATE, false));

        // The day's list is there, its first saint's page is not.
        serveOnly(Map.of("/03/05/", "<a href=\"/dettaglio/99\" title=\"\"><b><FONT SIZE=\"-2\"></FONT>San Nessuno</b></a>"));
        // The list parses, but fetching /dettaglio/99 gets 404.
        assertThrows(SimpleWikiHelper.ApiException.class, () -> italian.getPageContent(PAST_DATE, false));
    }

    @Test
    public void aDayPageWithoutSaintsGivesParseException() throws Exception {
        // Both pages answer 200 but hold no saint links.
        serveOnly(Map.of("/03/05/", "<html></html>", "/saints/sofd.php", "<html></html>"));
        assertThrows(SimpleWikiHelper.ParseException.class,
                () -> prepared(new ExtendedWikiHelper()).getPageContent(PAST_DATE, false));
        assertThrows(SimpleWikiHelper.ParseException.class,
                () -> prepared(new ExtendedWikiHelperEN()).getPageContent(PAST_DATE, false));
    }

    @Test
    public void randomWordIsAListedWordOfLettersDigitsAndSpaces() throws Exception {
        List<String> listed = new ArrayList<>();
        for (String[] word : SaintSites.DATA.get("word")) {
            listed.add(word[1]);
        }
        ExtendedWikiHelperES helper = prepared(new ExtendedWikiHelperES());
        List<String> given = new ArrayList<>();
        // Twenty tries, since a try may give null; at least one word must come back.
        for (int i = 0; i < 20; i++) {
            String word = helper.getRandomWord();
            if (word != null) {
                given.add(word);
            }
        }

        assertFalse(given.isEmpty());
        for (String word : given) {
            // Each word must match one of saints.txt's word lines and have only ASCII letters,
            // digits and spaces.
            assertTrue(word, word.matches("[A-Za-z0-9 ]+") && listed.contains(word));
        }
    }

    @Test
    public void randomWordNeedsThePreparedUserAgent() {
        // Without prepareUserAgent the helper throws ApiException with this message.
        SimpleWikiHelper.ApiException e = assertThrows(SimpleWikiHelper.ApiException.class,
                () -> new ExtendedWikiHelperES().getRandomWord());
        assertEquals("User-Agent string must be prepared", e.getMessage());
    }

    private static <T extends SimpleWikiHelper> T prepared(T helper) {
        helper.prepareUserAgent(RuntimeEnvironment.getApplication());
        return helper;
    }

    /** In place of the stand-in sites: a server that answers only these paths, each with its page. */
    private void serveOnly(Map<String, String> pages) throws IOException {
        sites.stop(0);
        // Same address and port 80 as SaintSites, so the helpers' URLs still reach it; this
        // handler ignores the Host header and matches on the path alone.
        sites = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sites.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = page == null ? new byte[0] : page.getBytes(ISO_8859_1);
            // A length of -1 tells HttpServer that no body follows, as for every 404 here.
            exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        sites.start();
    }

    private static String html(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }

    /** The page starts with the saint's name under the title, then its image, date and description. */
    private static void assertSaint(String page, String title, String[] saint) {
        assertTrue(page, page.startsWith(title + "<h3><bold>" + html(saint[1]) + "</bold></h3>\n"));
        // The image keeps an absolute http URL ending in the saint's image path.
        assertTrue(page.contains("<img src=\"http://") && page.contains(saint[4] + "\" />"));
        // The death date closes its paragraph and the description follows straight after.
        assertTrue(page.contains(html(saint[2]) + "</font></p>" + html(saint[3])));
    }

    /** The other saints of the day are there and the first is not. */
    private static void assertOthers(String others, List<String[]> saints) {
        // Html.fromHtml strips the list markup, so names are checked as plain text.
        String text = Html.fromHtml(others).toString();
        for (String[] saint : saints.subList(1, saints.size())) {
            assertTrue(text, text.contains(saint[1]));
        }
        // The first saint heads the page and must not repeat among the others.
        assertFalse(text.contains(saints.get(0)[1]));
    }
}
