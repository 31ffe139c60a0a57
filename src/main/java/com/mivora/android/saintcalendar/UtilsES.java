package com.mivora.android.saintcalendar;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Reads the Spanish saint of the day: the day's list page, then the first saint's own page. The
 * pages are in the form that Utils' public helpers read.
 */
public class UtilsES {

    private static String URLBASE = "http://www.santopedia.com";

    public static Giorno buildGiorno(String mese, String giorno)
            throws SimpleWikiHelper.ApiException, SimpleWikiHelper.ParseException {
        Giorno santogiorno = new Giorno();
        String stringa = null;

        // Each inner list holds url, name prefix and name; the url is a path relative to URLBASE.
        LinkedList<LinkedList<String>> listasanti = Utils.stampaSanti1(URLBASE + "/" + mese + "/" + giorno + "/");
        santogiorno.setSantiMatrix(listasanti);
        // This is checked before get(0), so a day with no saints gives ParseException, not an
        // index error.
        if (listasanti.isEmpty())
            throw new SimpleWikiHelper.ParseException("No saints in the day's page", null);

        stringa = Utils.getUrlContent(URLBASE + listasanti.get(0).get(0));

        // Only the first image tag with border="0" is taken. With no match the image stays "".
        Matcher m = Pattern.compile("<img src=\"([^\"]*)\" border=\"0\">").matcher(stringa);
        santogiorno.setImmagine(m.find() ? m.group(1) : "");
        santogiorno.setNome(Utils.nomesanto(stringa));
        santogiorno.setData(Utils.datamorte(stringa));
        santogiorno.setDescrizione(Utils.descrizione(stringa));
        santogiorno.setAltrisanti(Utils.santiHtmlList(listasanti, URLBASE));
        return santogiorno;
    }
}
