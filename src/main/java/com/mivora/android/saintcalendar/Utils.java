/*
 * Downloads pages from a saints calendar site and picks them apart with regular expressions to
 * fill a Giorno for a given month and day, or for the current date. A day page is first turned
 * into a list of [path, prefix, name] entries by stampaSanti1 or stampaSanti2. The first entry's
 * detail page is then fetched, and its meta pairs, death date, fallback description and image are
 * pulled out. The remaining entries become an HTML list through santiHtmlList, which drops that
 * first entry. All downloads go through getUrlContent, which reads into a static buffer and is
 * therefore synchronized.
 */
package com.mivora.android.saintcalendar;

import android.text.format.DateFormat;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Utils {
    /**
     * Scratch buffer that getUrlContent reads every response through; it is shared by all calls,
     * which is why that method is synchronized on the class.
     */
    private static char[] sBuffer = new char[512];
    private static String sUserAgent = null;
    private static final int HTTP_STATUS_OK = 200;

    /**
     * Base that both the day paths of the form /MM/dd/ and the detail paths read from a day page,
     * which begin with a slash, are appended to.
     */
    private static String URLBASE = "http://www.santiebeati.it";


    /**
     * Month and day are placed in the path as they stand; buildOggi passes two-digit values such
     * as "03" and "05". The first listed saint becomes the main one, and its detail page supplies
     * name, date, description and image.
     */
    public static Giorno buildGiorno(String mese, String giorno)
            throws SimpleWikiHelper.ApiException, SimpleWikiHelper.ParseException {

        Giorno santogiorno = new Giorno();
        LinkedList<LinkedList<String>> listasanti;
        String stringa = null;
        Pattern xml_pattern;
        Pattern immagine_pattern;
        Matcher m;
        Matcher m1;
        boolean matchFound;
        LinkedList<String> gruppo = new LinkedList<String>();
        Map<String, String> mappaRisorse = null;
        String nome;
        String datamorte;
        String descrizione;
        String altrisanti;
        String altradescrizione;
        String immagine = "";


        listasanti = stampaSanti1(URLBASE + "/" + mese + "/" + giorno + "/");
        santogiorno.setSantiMatrix(listasanti);
        // Every later step reads entry 0, so an empty day page ends here as a ParseException.
        if (listasanti.isEmpty())
            throw new SimpleWikiHelper.ParseException("No saints in the day's page", null);


        // The first entry's path is opened as the detail page.
        stringa = getUrlContent(URLBASE + listasanti.get(0).get(0));


        // With DOTALL on, group 1 is the title, group 2 the repeated meta-tag block, and groups 3
        // and 4 its property and content parts.
        xml_pattern = Pattern
                .compile("(?s)<HEAD(?m:.+)<TITLE>(.*)</TITLE>(?m:.*?)" +
                        "(<meta property=\"(.*)\" content=\"(.*)\"(?:[^<]*)/>(?:\\s*))+"
                );
        // Finds the first img tag written with border="0" and captures its src; without one the
        // image stays "".
        immagine_pattern = Pattern.compile("(?m).*" +
                "<img src=\"([^\"]*)\" border=\"0\">");

        m = xml_pattern.matcher(stringa);
        // Every group of every match is appended in order, four per match, so index 1 below is
        // group 2 of the first match and index 2 is group 3. If nothing matches, the get(1) calls
        // below throw IndexOutOfBoundsException.
        do {
            matchFound = m.find();
            if (matchFound == true) {
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    try {
                        gruppo.add(m.group(i));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } while (matchFound);


        m1 = immagine_pattern.matcher(stringa);
        matchFound = m1.find();
        if (matchFound == true) {
            immagine = m1.group(1);
        }


        // Both og:title and og:description must be among the pairs, since the map returns null for
        // a missing key and replace and trim are called on the results.
        mappaRisorse = matriceRicerche(gruppo.get(1));
        // The longer suffix is removed before the shorter one so that its leading "su" is not left
        // behind; trim then drops the space before it.
        nome = mappaRisorse.get("og:title").replace("su santiebeati.it", "").replace("santiebeati.it", "").trim();
        datamorte = datamorte(gruppo.get(1));
        patrono(gruppo.get(1));
        descrizione = mappaRisorse.get("og:description");
        altrisanti = santiHtmlList(listasanti);
        altradescrizione = altradescrizione(gruppo.get(2));
        santogiorno.setNome(nome);
        santogiorno.setData(datamorte);
        // A description that is empty or only whitespace falls back to the text altradescrizione
        // cut from the page body.
        if (!descrizione.trim().equals(""))
            santogiorno.setDescrizione(descrizione);
        else
            santogiorno.setDescrizione(altradescrizione);
        santogiorno.setImmagine(immagine);
        santogiorno.setAltrisanti(altrisanti);
        return santogiorno;

    }


    /**
     * Reads its argument as a local file path through fileToString, not as a URL, and gathers href
     * and link text of each matching anchor.
     */
    public static void stampaSanti(String url_) {
        // get the document
        LinkedList<String> gruppo = new LinkedList<String>();
        Pattern xml_pattern;
        Matcher m;
        boolean matchFound;
        String stringa = null;


        stringa = fileToString(url_);
        xml_pattern = Pattern
                .compile("<A CLASS=\"santiebeati_linktesto\" HREF=\"(\\S+)\" " +
                        "TARGET=\"_blank\">(.+?)</A>");
        m = xml_pattern.matcher(stringa);

        do {
            matchFound = m.find();
            if (matchFound) {
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    try {
                        gruppo.add(m.group(i));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } while (matchFound);
    }


    /*-restituisce una LinkedList di LinkedList di stringhe contenente informazioni sul singolo santo
      -url di ingresso indica il calendario di una giornata
      -i dati sono indicati seguendo lo schema
        url
        prefisso nome
        nome
    */
    public static LinkedList<LinkedList<String>> stampaSanti1(String url_) throws SimpleWikiHelper.ApiException {
        // get the document
        LinkedList<LinkedList<String>> listaGruppi = new LinkedList<LinkedList<String>>();
        LinkedList<String> gruppo = null;
        Pattern xml_pattern;
        String stringa = "";
        Matcher m;
        boolean matchFound;

        // A failed download is raised; a page without entries gives an empty list.
        stringa = getUrlContent(url_);
        // Each match yields href, small-font prefix and the bold name after it; for example <a
        // href="/d/1" title="t"><b><FONT SIZE="-2">San </FONT>Mario</b></a> gives ["/d/1", "San ",
        // "Mario"].
        xml_pattern = Pattern
                .compile("<a href=\"(.+?)\" title=\"(?:.*)\"><b><FONT SIZE=\"-2\">(.*?)</FONT>(.+?)</b></a>");
        m = xml_pattern.matcher(stringa);

        do {
            matchFound = m.find();
            // A fresh list per iteration keeps every entry of listaGruppi separate; the one made
            // after the final failed find is simply dropped.
            gruppo = new LinkedList<String>();
            if (matchFound) {
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    try {
                        gruppo.add(m.group(i));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                listaGruppi.addLast(gruppo);
            }
        } while (matchFound);
        return listaGruppi;
    }


    /**
     * Same extraction as stampaSanti1, but an entry whose href equals dettaglio goes first, so
     * callers reading entry 0 get that saint. If several hrefs equal it, the last one ends up
     * first; if none does, page order is kept.
     */
    public static LinkedList<LinkedList<String>> stampaSanti2(String url_, String dettaglio)
            throws SimpleWikiHelper.ApiException {
        // get the document
        LinkedList<LinkedList<String>> listaGruppi = new LinkedList<LinkedList<String>>();
        LinkedList<String> gruppo = null;
        Pattern xml_pattern;
        Matcher m;
        boolean matchFound;
        String stringa = "";

        stringa = getUrlContent(url_);
        xml_pattern = Pattern
                .compile("<a href=\"(.+?)\" title=\"(?:.*)\"><b><FONT SIZE=\"-2\">(.*?)</FONT>(.+?)</b></a>");

        m = xml_pattern.matcher(stringa);
        do {
            matchFound = m.find();
            gruppo = new LinkedList<String>();
            boolean first = false;
            if (matchFound) {
                first = m.group(1).equals(dettaglio);
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    try {
                        gruppo.add(m.group(i));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (first) {
                    listaGruppi.addFirst(gruppo);
                } else {
                    listaGruppi.addLast(gruppo);
                }
            }
        } while (matchFound);
        return listaGruppi;
    }


    /**
     * Reads the whole file in 1024-character chunks; a missing file or any other IOException gives
     * null rather than "".
     */
    protected static String fileToString(String filePath) {
        String fileData = null;
        try {
            fileData = "";
            FileReader r = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(r);
            StringBuffer fileBuffer = new StringBuffer(1000);

            char[] buf = new char[1024];
            int numRead = 0;

            while ((numRead = reader.read(buf)) != -1) {
                String readData = String.valueOf(buf, 0, numRead);
                fileBuffer.append(readData);
                buf = new char[1024];
            }
            reader.close();
            fileData = fileBuffer.toString();

        } catch (IOException ex) {
            fileData = null;
        }
        return fileData;
    }

    /**
     * The greedy DOTALL prefix backtracks from the end, so the last red FONT that is followed by a
     * bold part wins. The result is "" on no match and is not trimmed.
     */
    public static String nomesanto(String gruppoS) {
        Pattern xml_pattern;
        String result = "";
        boolean matchFound;
        Matcher m;

        xml_pattern = Pattern.compile("(?s)<FONT(?m:.+)COLOR=\"#FF3300\">" +
                "(?:[^<]*)<b>(.+?)</b></FONT>");

        m = xml_pattern.matcher(gruppoS);
        matchFound = m.find();

        if (matchFound) {
            result = m.group(1);
        }
        return result;

    }

    /**
     * Lazy parts make this take the first red FONT after a paragraph with align=center; "" when
     * absent.
     */
    public static String datamorte(String gruppoS) {
        Pattern xml_pattern;
        String result = "";
        boolean matchFound;
        Matcher m;

        xml_pattern = Pattern.compile("(?s)<p(?m:.+?)align=center><FONT(?m:.+?)COLOR=\"#FF3300\">(.+?)</FONT>");

        m = xml_pattern.matcher(gruppoS);
        matchFound = m.find();

        if (matchFound) {
            result = m.group(1);
        }
        return result.trim();
    }

    /**
     * Text of the first FONT whose tag begins with COLOR="#FFFFFF", up to the first closing FONT,
     * trimmed; "" if none.
     */
    public static String descrizione(String gruppoS) {
        Pattern xml_pattern;
        String result = "";
        boolean matchFound;
        Matcher m;

        //<FONT COLOR="#FFFFFF">
        xml_pattern = Pattern.compile("(?s)<FONT COLOR=\"#FFFFFF\".*?>(.+?)</FONT>");

        m = xml_pattern.matcher(gruppoS);
        matchFound = m.find();

        if (matchFound) {
            result = m.group(1);
        }


        return result.trim();
    }

    /**
     * Matches only the exact markup, with two spaces after FONT and the "Patronato: " label, and
     * returns the white FONT text after it trimmed, or "".
     */
    public static String patrono(String gruppoS) {
        Pattern xml_pattern;
        String result = "";
        boolean matchFound;
        Matcher m;

        xml_pattern = Pattern.compile("(?s)<P><FONT  COLOR=\"#FF3300\">Patronato: </FONT>" +
                "<FONT  COLOR=\"#FFFFFF\">(.+?)</FONT>");

        m = xml_pattern.matcher(gruppoS);
        matchFound = m.find();

        if (matchFound) {
            result = m.group(1);
        }
        return result.trim();
    }

    /**
     * Case-insensitive and DOTALL, so <p> also matches <P>. The capture runs from a paragraph
     * after the first <TD> up to the first author label, and "" is returned when that label is
     * missing.
     */
    public static String altradescrizione(String gruppoS) {
        Pattern xml_pattern;
        String result = "";
        boolean matchFound;
        Matcher m1;

        xml_pattern = Pattern.compile("(?si)<TD>" +
                "(?m:.+?)" +
                "<p>(.*?)<P><FONT COLOR=\"#FF3300\"><br>Autore: </FONT>"

        );

        m1 = xml_pattern.matcher(gruppoS);
        matchFound = m1.find();
        if (matchFound) {
            result = m1.group(1);
        }

        return result.trim();
    }

    /**
     * Pull content from the given URL and return as a string.
     */
    public static synchronized String getUrlContent(String url) throws SimpleWikiHelper.ApiException {
        // A new client per call; its connection manager is shut down in the finally block on every
        // path, including the status exception.
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        try {
            HttpResponse response = client.execute(request);

            // Check if server response is valid
            StatusLine status = response.getStatusLine();
            // Any status other than 200 becomes an ApiException carrying the status line.
            if (status.getStatusCode() != HTTP_STATUS_OK) {
                throw new SimpleWikiHelper.ApiException("Invalid response from server: " +
                        status.toString());
            }

            // Pull content stream from response
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            // The body is always decoded as ISO-8859-1, whatever charset the response declares.
            Reader reader = new InputStreamReader(inputStream, "ISO-8859-1");
            CharArrayWriter contentBuffer = new CharArrayWriter();
            int read;
            // Only the count just read is copied out of the shared buffer, so characters left by
            // an earlier call are never included.
            while ((read = reader.read(sBuffer)) != -1) {
                contentBuffer.write(sBuffer, 0, read);
            }

            String riga = contentBuffer.toString();
            riga = StringEscapeUtils.unescapeJavaScript(riga);
            return riga;
        } catch (IOException e) {
            throw new SimpleWikiHelper.ApiException("Problem communicating with API", e);
        } finally {
            // clean up connections
            client.getConnectionManager().shutdown();
        }
    }


    public static String santiHtmlList(LinkedList<LinkedList<String>> listasanti) {
        return santiHtmlList(listasanti, URLBASE);
    }

    /**
     * Needs more than one entry. Otherwise it returns "" and leaves the list as it is. Links are
     * made absolute against urlbase, the site the list was read from.
     */
    public static String santiHtmlList(LinkedList<LinkedList<String>> listasanti, String urlbase) {
        String url;
        String nome;
        String prefisso;
        String result = "";
        if (listasanti.size() > 1) {
            result = "";
            // Removes the first entry from the caller's own list, the saint already shown as the
            // main one.
            listasanti.removeFirst();
            result = "<ul >\n";
            // Example: a second entry ["/d/2", "San ", "Luca"] becomes <li><a href="BASE/d/2" >San
            // Luca</a></li>, with BASE being urlbase.
            for (LinkedList<String> santi : listasanti) {
                url = santi.get(0);
                prefisso = santi.get(1);
                nome = santi.get(2);
                // The href is unescaped before it is escaped again. This keeps entities already in
                // the page, such as &amp;, from being escaped twice.
                result += "<li><a href=\"" +
                        StringEscapeUtils.escapeHtml(urlbase + StringEscapeUtils.unescapeHtml(url)) +
                        "\" >" + StringEscapeUtils.escapeHtml(prefisso + nome) + "</a></li>\n";
            }
            result += "</ul>";
        }
        return result.trim();
    }


    /**
     * Reads the site's saint-of-the-day resource first to learn which detail path to put first,
     * then proceeds like buildGiorno for the device's current date.
     */
    public static Giorno buildOggi() throws SimpleWikiHelper.ApiException, SimpleWikiHelper.ParseException {

        Giorno santogiorno = new Giorno();
        LinkedList<LinkedList<String>> listasanti;
        String codice_santo;
        String stringa = null;
        Pattern xml_pattern;
        Pattern immagine_pattern;
        Matcher m;
        Matcher m1;
        boolean matchFound;
        LinkedList<String> gruppo = new LinkedList<String>();
        Map<String, String> mappaRisorse = null;
        String nome;
        String datamorte;
        String descrizione;
        String altrisanti;
        String altradescrizione;
        String immagine = "";
        String url_;

        url_ = URLBASE + "/ilsantodelgiorno.txt";
        // Captures the path from /dettaglio/ on, out of the first absolute link to the site after
        // a td; the dots in the host part match any character.
        xml_pattern = Pattern.compile("(?s)<td" +
                ".*?" +
                "<a href=\"http://www.santiebeati.it(/dettaglio/.*?)\"" +
                ".*?" +
                "><font");

        stringa = getUrlContent(url_);
        m = xml_pattern.matcher(stringa);
        matchFound = m.find();
        // With no match codice_santo stays "", and since every href has at least one character,
        // stampaSanti2 then keeps page order.
        codice_santo = "";
        if (matchFound == true) {
            codice_santo += m.group(1);
        }
        // Zero-padded fields, e.g. 5 March gives "03" and "05" and the day path /03/05/.
        Date date = new Date();
        String mese = (String) DateFormat.format("MM", date);
        String giorno = (String) DateFormat.format("dd", date);

        listasanti = stampaSanti2(URLBASE + "/" +
                mese + "/" + giorno + "/", codice_santo);
        santogiorno.setSantiMatrix(listasanti);
        if (listasanti.isEmpty())
            throw new SimpleWikiHelper.ParseException("No saints in the day's page", null);

        // From here on the steps match buildGiorno's, except that each captured group is also
        // printed to standard output.
        stringa = getUrlContent(URLBASE + listasanti.get(0).get(0));
        xml_pattern = Pattern
                .compile("(?s)<HEAD(?m:.+)<TITLE>(.*)</TITLE>(?m:.*?)" +
                        "(<meta property=\"(.*)\" content=\"(.*)\"(?:[^<]*)/>(?:\\s*))+"
                );
        immagine_pattern = Pattern.compile("(?m).*" +
                "<img src=\"([^\"]*)\" border=\"0\">");
        m = xml_pattern.matcher(stringa);
        do {
            matchFound = m.find();
            if (matchFound == true) {
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    try {
                        gruppo.add(m.group(i));
                        System.out.println("gruppo " + i + " : - " + m.group(i) + " -");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } while (matchFound);
        m1 = immagine_pattern.matcher(stringa);
        matchFound = m1.find();
        if (matchFound == true) {
            immagine = m1.group(1);
        }
        mappaRisorse = matriceRicerche(gruppo.get(1));
        nome = mappaRisorse.get("og:title").replace("su santiebeati.it", "").replace("santiebeati.it", "").trim();
        datamorte = datamorte(gruppo.get(1));
        patrono(gruppo.get(1));
        descrizione = mappaRisorse.get("og:description");
        altrisanti = santiHtmlList(listasanti);
        altradescrizione = altradescrizione(gruppo.get(2));
        santogiorno.setNome(nome);
        santogiorno.setData(datamorte);
        if (!descrizione.trim().equals(""))
            santogiorno.setDescrizione(descrizione);
        else
            santogiorno.setDescrizione(altradescrizione);
        santogiorno.setImmagine(immagine);
        santogiorno.setAltrisanti(altrisanti);
        return santogiorno;
    }


    /**
     * Maps each meta property to its content; a later tag with the same property replaces the
     * earlier value, and text without tags gives an empty map.
     */
    private static Map<String, String> matriceRicerche(String string) {
        // (?s) takes effect mid-pattern, so the property capture stays within one line while the
        // content may span lines. The tag must end in "/> with no space. Example: <meta
        // property="og:title" content="San Mario"/> maps og:title to San Mario.
        Pattern p = Pattern.compile("<meta property=\"(.*)\" content=\"(?s)(.*?)\"/>");
        Matcher m = p.matcher(string);
        boolean matchFound;
        Map<String, String> result = new HashMap<String, String>();
        do {
            matchFound = m.find();
            if (matchFound) {
                result.put(m.group(1), m.group(2));
            }
        } while (matchFound);
        return result;
    }

}
