/*
 * Builds a saint-of-the-day record from catholic.org pages fetched over HTTP. buildGiorno fetches
 * the day page and extracts the "More Saints of the Day" block. stampaSanti1 turns that block into
 * [url, name] pairs, and the first pair's page is then fetched for a description and an image.
 * santiHtmlList renders all pairs as an HTML list. The remaining helpers read a local file or pull
 * a single field out of markup with a regex, returning an empty string when nothing matches.
 */
package com.mivora.android.saintcalendar;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * Questa classe riporta i metodi utilizzati per recuperare i dati relativi alla santo del giorno.
 */
public class Utils_EN {

    private static String sUserAgent = null;

    //Costante usata nel metodo getUrlContent
    private static final int HTTP_STATUS_OK = 200;

    /**
     * Every getUrlContent call reads into this one buffer; because that method is synchronized,
     * only one call fills it at a time.
     */
    private static char[] sBuffer = new char[512];

    /**
     * Saint links and image paths on the site are relative, so this prefix is prepended to make
     * them absolute.
     */
    private static String URLBASE="http://www.catholic.org";

    public static Giorno buildGiorno(String mese, String giorno)
            throws SimpleWikiHelper.ApiException, SimpleWikiHelper.ParseException {
        Giorno santogiorno=new Giorno();

        String urlSanto="";
        String stringa = null;

        // For mese "1" and giorno "5" the query becomes month=1&day=5; both values are inserted as
        // given, without encoding.
        urlSanto=URLBASE+"/saints/sofd.php?month="+ mese+ "&day="+ giorno+"&submit=View+Saint+of+the+Day&search_term=&qqq=Saints";

        stringa= getUrlContent(urlSanto);

        String nome="San ";
        String descrizione="";
        String immagine="";
        String altrisanti;
        String altradescrizione="";
        Boolean matchFound;
        Matcher m1;
        // Captures everything between the row div under the "More Saints of the Day" heading and
        // the next large spacer div; (?s) lets the dots span lines, and the lazy quantifiers stop
        // at the nearest marker.
        Pattern santiPattern = Pattern.compile("<div id=\"saintsSofd\">(?s).*?<h3>More Saints of the Day</h3>(?s).*?<div class=\"row\">(?s)(.*?)<div class=\"spacer-large\"></div>");
        Pattern descrizionePattern = Pattern.compile("\\W*<div id=\"saintContent\">\\W*(?s)(.*?)\\W*<div id=\"saintNextPrevContent\"");
        Pattern immaginePattern = Pattern.compile("(?s)<div id=\"saintImage\">(?s).*?<img src=\"(.*?)\".*?</div>");

        Matcher m= santiPattern.matcher(stringa);
        LinkedList<String> gruppo = new LinkedList<>();
        // Collects group 1 of every match, though only the first entry is used below.
        do {
            matchFound = m.find();
            if (matchFound) {
                for (int i = 1; i < (m.groupCount() + 1); i++) {
                    try{

                    gruppo.add(m.group(i));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }while (matchFound);

        // When the block is not found, an empty string gives an empty list, which triggers the
        // exception below.
        LinkedList<LinkedList<String>> listasanti=stampaSanti1(gruppo.isEmpty() ? "" : gruppo.get(0));
        if (listasanti.isEmpty()) {
            throw new SimpleWikiHelper.ParseException("No saints in the day's page", null);
        }

        santogiorno.setSantiMatrix(listasanti);

        // Element 0 of each pair is the relative saint URL, so the first saint's page is fetched
        // by prefixing URLBASE.
        stringa = getUrlContent(URLBASE + listasanti.get(0).get(0));

        //recupero la descrizione del primo santo elencato
        m1 = descrizionePattern.matcher(stringa);
        matchFound = m1.find();
        if (matchFound) {
            // group(0) is the whole match, so the text keeps the opening saintContent div and the
            // trailing saintNextPrevContent fragment.
            descrizione = "<p>" + m1.group(0);
        }
        //recupero l'immagine del primo santo elencato
        m1= immaginePattern.matcher(stringa);
        matchFound = m1.find();
        if (matchFound) {
            immagine=m1.group(1);
        }

        nome=listasanti.get(0).get(1);
        altrisanti=santiHtmlList(listasanti);

        santogiorno.setNome(nome);
        // A blank description falls back to altradescrizione, which is still "" at this point.
        if(!descrizione.trim().equals("")) {
            santogiorno.setDescrizione(descrizione);
        }
        else{
            santogiorno.setDescrizione(altradescrizione) ;
        }
        //i link relativi vengono resi assoluti
        if(!immagine.trim().regionMatches(true, 0, "HTTP", 0, 4)) {
            immagine=URLBASE+immagine;
        }
        santogiorno.setImmagine(immagine);
        santogiorno.setAltrisanti(altrisanti);
        return santogiorno;
    }

    private static String immagine(String string) {
        return null;
    }

    public static void stampaSanti(String url){
        String stringa= fileToString(url);
        //Questa espressione regolare serve per individuare la lista dei santi e i relativi link.
        Pattern santiPattern = Pattern.compile("<A CLASS=\"santiebeati_linktesto\" HREF=\"(\\S+)\" TARGET=\"_blank\">(.+?)</A>");

        Matcher m= santiPattern.matcher(stringa);

        LinkedList<String> gruppo = new LinkedList<>();
        Boolean matchFound = false;

        do {
            matchFound = m.find();
            if (matchFound) {
                for (int i = 1; i < (m.groupCount() + 1); i++) {
                    try{

                        gruppo.add(m.group(i));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }while (matchFound);
    }

    /**
     * Each match becomes a two-element list [url, name]. Without (?s) the dots do not cross line
     * breaks, so every match lies within a single line.
     */
    public  static LinkedList<LinkedList<String>> stampaSanti1(String stringa){
        LinkedList<LinkedList<String>> listaGruppi=new LinkedList<>();

        //Il Pattern sotto serve per recuperare la url del santo e nellte parentesi per il nome del santo
        Pattern santoPattern = Pattern.compile("<a href=\"(.*)\" class=\"list-group-item\">(.*)</a>");

        Matcher m= santoPattern.matcher(stringa);

        Boolean matchFound = false;

        do {
            matchFound = m.find();
            // A fresh list is made on each pass but appended only on a match, so the last failing
            // find adds nothing.
            LinkedList<String> gruppo = new LinkedList<>();
            if (matchFound) {
                for (int i = 1; i < (m.groupCount() + 1); i++) {
                    try{

                        gruppo.add(m.group(i));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                listaGruppi.addLast(gruppo);

            }
        }while (matchFound);
        return listaGruppi;
    }

    //Questo metodo è usato per recuperare il contenuto di un file locale
    protected static String fileToString(String filePath){
        String fileData = null;
        try {
            StringBuffer fileBuffer = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(
                    new FileReader(filePath));

            char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileBuffer.append(readData);
                buf = new char[1024];
            }
            reader.close();
            fileData = fileBuffer.toString();
        } catch (IOException e) {
            return null;
        }
        return fileData;
    }

    //Questo metodo è usato per recuperare il nome del santo da una stringa contenuta
    //la url del santo del giorno
    public static String nomesanto(String gruppoS) {
        // With DOTALL on, the greedy .+ runs as far as it can and backtracks, so the match starts
        // at the first <FONT but captures the bold text of the last red FONT element that fits the
        // pattern.
        Pattern p = Pattern.compile("(?s)<FONT(?m:.+)COLOR=\"#FF3300\">(?:[^<]*)<b>(.+?)</b></FONT>");
        Matcher m= p.matcher(gruppoS);
        String result="";
        if (m.find()) {
            result = m.group(1);
        }
        return result;
    }

    //Questo metodo è usato per recuperare la data della morte del santo
    public static String datamorte(String gruppoS) {
        // The lazy quantifiers make this capture the red text of the first centered paragraph,
        // trimmed.
        Pattern p = Pattern.compile("(?s)<p(?m:.+?)align=center><FONT(?m:.+?)COLOR=\"#FF3300\">(.+?)</FONT>");
        Matcher m= p.matcher(gruppoS);
        String result="";
        if (m.find()) {
            result = m.group(1);
        }
        return result.trim();
    }

    //Questo metodo è usato per recuperare la descrizione del santo se disponibile nella url del santo del giorno
    public static String descrizione(String gruppoS) {
        // Captures the contents of the first white FONT element.
        Pattern p = Pattern.compile("(?s)<FONT COLOR=\"#FFFFFF\">(.+?)</FONT>");
        Matcher m= p.matcher(gruppoS);
        String result="";
        if (m.find()) {
            result = m.group(1);
        }
        return result.trim();
    }

    public static String patrono(String gruppoS) {
        // The double space in "<FONT  COLOR" must appear exactly as written for a match.
        Pattern p = Pattern.compile("(?s)<P><FONT  COLOR=\"#FF3300\">Patronato: </FONT><FONT  COLOR=\"#FFFFFF\">(.+?)</FONT>");
        Matcher m= p.matcher(gruppoS);
        String result="";
        if (m.find()) {
            result = m.group(1);
        }
        return result.trim();
    }

    public static String altradescrizione(String gruppoS) {
        // The (?i) flag makes the tags case-insensitive. The capture is the text after the first
        // <p> following a <TD>, up to the "Autore:" marker.
        Pattern p= Pattern.compile("(?si)<TD>(?m:.+?)<p>(.*?)<P><FONT COLOR=\"#FF3300\"><br>Autore: </FONT>");
        Matcher m= p.matcher(gruppoS);
        String result="";
        if (m.find()) {
            result = m.group(1);
        }
        return result.trim();
    }


    /**
     * A non-200 status or an IOException is raised as ApiException. The finally block shuts the
     * connection manager down on every path.
     */
    public static synchronized String getUrlContent(String url) throws SimpleWikiHelper.ApiException {
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);

        request.setHeader("User-Agent", sUserAgent);

        try {
            HttpResponse response = client.execute(request);

            /* Se la risposta non è OK, solleva un errore*/
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != HTTP_STATUS_OK) {
                throw new SimpleWikiHelper.ApiException("Invalid response from server: " +
                        status.toString());
            }

            /* In caso contrario, leggi il contenuto */
            HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();


            // ISO-8859-1 maps each byte to exactly one character, so decoding itself never fails
            // on any input.
            Reader reader = new InputStreamReader(inputStream, "ISO-8859-1");

            CharArrayWriter contentBuffer = new CharArrayWriter();
            int read;
            while ((read = reader.read(sBuffer)) != -1) {
                contentBuffer.write(sBuffer, 0, read);
            }

            // Backslash escapes such as \" or \n in the body are converted into the characters
            // they denote.
            return StringEscapeUtils.unescapeJavaScript(contentBuffer.toString());
        } catch (IOException e) {
            throw new SimpleWikiHelper.ApiException("Problem communicating with API", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    public static String santiHtmlList(LinkedList<LinkedList<String>> listasanti){
        String testo="";
        if (listasanti.size()>0){
            testo="<ul >"+"\n";
            for(LinkedList<String> gruppo:listasanti){
                String url=gruppo.get(0);
                String desc=gruppo.get(1);
                testo=testo+"<li><a href='"+ URLBASE+url+ "' >"+desc+"</a></li>"+"\n";

            }
            testo=testo+"</ul>";
        }
        return testo.trim();
    }
}
