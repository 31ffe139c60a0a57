/*
 * STAND-IN, not the real sites: one small HTTP server on 127.0.0.1 port 80 that answers, by the
 * Host header, for the saints' web sites the app reads (santiebeati.it, the Spanish site of UtilsES,
 * catholic.org) and for Wiktionary's random-word API, from the data in stubs/saints.txt. The JVM
 * reaches it through stubs/hosts (-Djdk.net.hosts.file), so the app's URLs stay as they are. Its
 * pages carry only what the app's patterns read; any other path answers 404.
 */
package com.mivora.android.saintcalendar;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaintSites {

    private static final int SAINTS_A_DAY = 4;
    private static final Pattern DAY_PATH = Pattern.compile("/(\\d\\d)/(\\d\\d)/");
    private static final Map<String, String> SITES = Map.of(
            "www.santiebeati.it", "it", "www.santopedia.com", "es", "www.catholic.org", "en");
    private static final Map<String, String> SAINT_PATHS = Map.of(
            "it", "/dettaglio/", "es", "/santo/", "en", "/saints/saint.php?saint_id=");
    private static final Random RANDOM = new Random();
    /** The lines of saints.txt by their first field: it, es, en or word. */
    static final Map<String, List<String[]>> DATA = new HashMap<>();

    static {
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/saints.txt"))) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.split("\\|");
                    DATA.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
                }
            }
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the server; the caller stops it. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            String body = answer(exchange.getRequestHeaders().getFirst("Host"),
                    exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
            byte[] bytes = (body == null ? "Not found" : body).getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * A site's (it, es or en) saints of a day, each {site, name, death, description, image path}:
     * the same date always gives the same list, the next date another one.
     */
    public static List<String[]> day(String site, int month, int day) {
        List<String[]> saints = DATA.get(site);
        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < SAINTS_A_DAY; i++) {
            list.add(saints.get((month * 31 + day + i) % saints.size()));
        }
        return list;
    }

    /** Today's featured saint of santiebeati.it: never the first of the day's list. */
    public static String[] featured() {
        LocalDate today = LocalDate.now();
        return day("it", today.getMonthValue(), today.getDayOfMonth()).get(1);
    }

    private static String answer(String host, String path, String query) {
        String site = SITES.get(host);
        String pathAndQuery = query == null ? path : path + "?" + query;
        if ("en.wiktionary.org".equals(host) && path.equals("/w/api.php") && query.contains("list=random")) {
            List<String[]> words = DATA.get("word");
            return "{\"query\":{\"random\":[{\"title\":\"" + words.get(RANDOM.nextInt(words.size()))[1] + "\"}]}}";
        }
        if (site == null) {
            return null;
        }
        Matcher date = DAY_PATH.matcher(path);
        if (site.equals("it") && path.equals("/ilsantodelgiorno.txt")) {
            String[] saint = featured();
            return "<table><tr><td class=\"santo\"><a href=\"http://www.santiebeati.it" + saintPath(saint)
                    + "\" target=\"_top\"><font size=\"2\">" + saint[1] + "</font></a></td></tr></table>\n";
        } else if (!site.equals("en") && date.matches()) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String[] saint : day(site, Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)))) {
                page.append("<a href=\"").append(saintPath(saint)).append("\" title=\"").append(saint[1])
                        .append("\"><b><FONT SIZE=\"-2\"></FONT>").append(saint[1]).append("</b></a><br>\n");
            }
            return page.append("</body></html>\n").toString();
        } else if (site.equals("en") && path.equals("/saints/sofd.php")) {
            Map<String, String> params = new HashMap<>();
            for (String param : query.split("&")) {
                params.put(param.split("=", 2)[0], param.split("=", 2)[1]);
            }
            StringBuilder page = new StringBuilder("<div id=\"saintsSofd\">\n<h3>More Saints of the Day</h3>\n<div class=\"row\">\n");
            for (String[] saint : day("en", Month.valueOf(params.get("month").toUpperCase()).getValue(),
                    Integer.parseInt(params.get("day")))) {
                page.append("<a href=\"").append(saintPath(saint)).append("\" class=\"list-group-item\">")
                        .append(saint[1]).append("</a>\n");
            }
            return page.append("</div>\n<div class=\"spacer-large\"></div>\n</div>\n").toString();
        }
        for (String[] saint : DATA.get(site)) {
            if (pathAndQuery.equals(saintPath(saint))) {
                return saintPage(host, saint);
            }
        }
        return null;
    }

    private static String saintPath(String[] saint) {
        return SAINT_PATHS.get(saint[0]) + DATA.get(saint[0]).indexOf(saint);
    }

    private static String saintPage(String host, String[] saint) {
        String image = "http://" + host + saint[4];
        switch (saint[0]) {
            case "it":
                // Utils reads the head's og: meta tags and, from there to the last meta tag, the
                // date paragraph and the image.
                return "<HTML>\n<HEAD>\n<TITLE>" + saint[1] + "</TITLE>\n"
                        + "<meta property=\"og:title\" content=\"" + saint[1] + " su santiebeati.it\"/>\n"
                        + "<meta property=\"og:description\" content=\"" + saint[3] + "\"/>\n</HEAD>\n<BODY>\n"
                        + "<p align=center><FONT SIZE=\"-1\" COLOR=\"#FF3300\">" + saint[2] + "</FONT></p>\n"
                        + "<img src=\"" + image + "\" border=\"0\">\n"
                        + "<meta itemprop=\"image\" content=\"" + image + "\"/>\n</BODY>\n</HTML>\n";
            case "es":
                return "<html><body>\n<FONT SIZE=\"+1\" COLOR=\"#FF3300\"><b>" + saint[1] + "</b></FONT>\n"
                        + "<p align=center><FONT SIZE=\"-1\" COLOR=\"#FF3300\">" + saint[2] + "</FONT></p>\n"
                        + "<img src=\"" + image + "\" border=\"0\">\n"
                        + "<FONT COLOR=\"#FFFFFF\">" + saint[3] + "</FONT>\n</body></html>\n";
            default:
                // Utils_EN's description pattern takes the signs before its div too: nothing stands there.
                return "<div id=\"saintContent\">\n<p>" + saint[3] + "</p>\n</div>\n"
                        + "<div id=\"saintNextPrevContent\"></div>\n<h1>" + saint[1] + "</h1>\n"
                        + "<div id=\"saintImage\"><img src=\"" + saint[4] + "\" alt=\"\"></div>\n";
        }
    }
}
