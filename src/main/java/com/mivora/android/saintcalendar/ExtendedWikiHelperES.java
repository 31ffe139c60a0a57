/*
 * Produces the Spanish saint-of-the-day page. getPageContent turns a dd/MM/yyyy date into a Giorno
 * from UtilsES.buildGiorno (or scrapes a page, depending on TIPOURL), escapes its fields and lays
 * them out as text split by =title= heading lines, the first carrying TITOLO_NOME_SANTO.
 * formatWikiText then rewrites each heading line into an h2 through the shared FormatRule list and
 * puts STYLE_SHEET in front. getNomeSanto splits the same kind of text into sections and returns
 * what follows the saint title, falling back to that formatting. The patterns and rules are
 * compiled once in the static block and shared by every instance, while getRandomWord queries a
 * random-page API on its own.
 */
package com.mivora.android.saintcalendar;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedWikiHelperES extends SimpleWikiHelper {

	public static final String WIKI_AUTHORITY = "wiktionary";
	public static final String WIKI_LOOKUP_HOST = "lookup";
	private static final String WIKTIONARY_RANDOM = "http://en.wiktionary.org/w/api.php?action=query&list=random&format=json";
	static final String STYLE_SHEET = "<style>h2 {font-size:1.2em;font-weight:normal;} a {color:#6688cc;} ol {padding-left:1.5em;} blockquote {margin-left:0em;} .interProject, .noprint {display:none;} li, blockquote {margin-top:0.5em;margin-bottom:0.5em;}</style>";
	public static final String MIME_TYPE = "text/html";
	public static final String ENCODING = "utf-8";
	private static final Pattern sValidSections;	
	private static final Pattern sSectionSplit;
	private static final Pattern sInvalidWord;
	private static final String STUB_SECTION = "\n=Stub section=";
	private static final int RANDOM_TRIES = 3;
	private static final List<FormatRule> sFormatRules;
	/**
	 * escapeHtml turns the accented letter into an HTML entity, so this heading text is
	 * HTML-escaped; being static it hides the superclass field of the same name, and
	 * getTitoloSanto is how shared code reaches this Spanish value.
	 */
	public static final String TITOLO_NOME_SANTO = StringEscapeUtils.escapeHtml("El Santo del d\u00eda");

	
	static {

		
		// The title goes into the regex unquoted, and the pattern is used with matches(), so a
		// section heading must equal one alternative in full, ignoring case.
		sValidSections = Pattern.compile(
                "(" + TITOLO_NOME_SANTO + "|nome|descrizione|altri)",
                Pattern.CASE_INSENSITIVE);
		// MULTILINE lets ^ match at each line start and DOTALL lets the body span lines; the
		// lookahead stops a match just before the next line starting with =, so a section is found
		// only when another heading follows it. Group 1 is the heading text.
		sSectionSplit = Pattern.compile("^=+(.+?)=+.+?(?=^=)",
                Pattern.MULTILINE | Pattern.DOTALL);
		// Any character other than an ASCII letter, digit or space; one such character rejects a
		// random title.
		sInvalidWord = Pattern.compile("[^A-Za-z0-9 ]");
		sFormatRules = new ArrayList<FormatRule>();
		// Turns a heading line into an h2 wrapped in a closing and reopening ordered list: ==Otros
		// santos== becomes </ol><h2><bold>Otros santos</bold></h2><ol>, and the separator == ==
		// yields an h2 holding a single space.
		sFormatRules.add(new FormatRule("^=+(.+?)=+","</ol><h2><bold>$1</bold></h2><ol>",Pattern.MULTILINE));
	}
	
	
    /**
     * Makes up to RANDOM_TRIES fetches and returns the first title made only of letters, digits
     * and spaces, or null when every try is rejected. A malformed JSON reply ends the loop at once
     * with ParseException instead of retrying, and ApiException from getUrlContent passes straight
     * through.
     */
    public String getRandomWord() throws ApiException, ParseException {
        for (int i = 0; i < RANDOM_TRIES; i++) {
            String content = getUrlContent(WIKTIONARY_RANDOM);
            try {
                JSONObject response = new JSONObject(content);
                JSONArray pages = response.getJSONObject("query").getJSONArray(
                        "random");
                // Only the first entry of the random list is checked on each try.
                String randomWord = pages.getJSONObject(0).getString("title");
                if (randomWord != null) {
                    if (!sInvalidWord.matcher(randomWord).find())
                        return randomWord;
                }
            } catch (JSONException e) {
                throw new ParseException("Problem parsing API response", e);
            }
        }
        return null;
    }
       
    
    /**
     * Gives today's date in the dd/MM/yyyy form that getPageContent parses and that the cache in
     * SimpleWikiHelper compares against.
     */
    @Override
    public String getDataOggi() throws ApiException, ParseException {
  		String giorno = (String) DateFormat.format("dd/MM/yyyy", new Date());
      return giorno;
    }


    
	/**
	 * Returns null for null input or when the rules leave an empty string; otherwise the rewritten
	 * text with STYLE_SHEET in front.
	 */
	@Override
	public String formatWikiText(String wikiText) {
		String html = null;
		if (wikiText != null) {
			HashSet<String> stubSectionTitles = new HashSet<String>();
			StringBuilder formatted = new StringBuilder();

			// apply formatting rules
			for (FormatRule rule : sFormatRules) {
			
					wikiText = rule.apply(wikiText);
				
			}

			if (!TextUtils.isEmpty(wikiText)) {
				formatted.append(wikiText);
				// Inserting at index 0 puts the stylesheet before the body already appended.
				formatted.insert(0, STYLE_SHEET);
				html = formatted.toString();
			}
		}

		return html;
	}
	
    /**
     * Scans sections in order and, for the first whose heading matches sValidSections, returns the
     * part of that section after the saint title; if no section matches, it formats the whole
     * input as formatWikiText would. Null input gives null.
     */
    public String getNomeSanto(String contenutoSanto) {
        String santoHtml = null;
        if (contenutoSanto != null) {
            HashSet<String> stubSectionTitles = new HashSet<String>();
            StringBuilder formatted = new StringBuilder();

            // only extract valid sections
            Matcher sectionMatcher = sSectionSplit.matcher(contenutoSanto);
            while (sectionMatcher.find()) {
                String sectionTitle = sectionMatcher.group(1);

                // skip existing sections
                if (stubSectionTitles.contains(sectionTitle))
                    continue;

                // the first valid section gives the text after the saint title
                Matcher validMatcher = sValidSections.matcher(sectionTitle);
                if (validMatcher.matches()) {
               		String sezione = sectionMatcher.group();
                	// split treats the title as a regex; element 1 is the text between its first
                	// and second occurrence, or to the end of the section.
                	santoHtml = sezione.split(getTitoloSanto())[1];
                    return santoHtml;
                    
                }
            } //fine while
  
            // apply formatting rules
            for (FormatRule rule : sFormatRules) {
                contenutoSanto = rule.apply(contenutoSanto);
                
            }

            if (!TextUtils.isEmpty(contenutoSanto)) {
                formatted.append(contenutoSanto);
                formatted.insert(0, STYLE_SHEET);
                santoHtml = formatted.toString();
           
            }
            
        }

        return santoHtml;
    }
    
	
	/**
	 * Builds the page text for pageName in dd/MM/yyyy form. TIPOURL, fixed in SimpleWikiHelper as
	 * SantiBeati, picks the source: a scraped CEI page, a Giorno from UtilsES, or a feed. Each
	 * branch extracts what it can of name, image, date, description and other saints, and the
	 * result uses the heading layout that formatWikiText and getNomeSanto read.
	 */
	@Override
	public String getPageContent(String pageName, boolean expandTemplates) throws ApiException, ParseException {
		
		String pageTitle = Uri.encode(pageName);
		String expandSuffix = expandTemplates ? WIKTIONARY_EXPAND_TEMPLATES
				: "";
		
		

		String testo_paragrafo_andrea = "";
		String content_andrea = "";
		Giorno testoSantiBeati =new Giorno();
		if (TIPOURL.equalsIgnoreCase("CEI")) {
			content_andrea= getUrlContent(String.format("http://www.chiesacattolica.it/cci_new_v3/s2magazine/moduli/SANTO_LITURGIA_PERCORSI/santo.jsp?data="+pageName,pageTitle,expandSuffix));
		} else if (TIPOURL.equalsIgnoreCase("SantiBeati")) {
			// data richiesta
			String mese="";
			String giorno="";
			boolean isDataOggi=false;
			// A date that fails to parse is ignored, leaving mese and giorno as empty strings for
			// buildGiorno.
			try{
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				Date data = formatter.parse(pageName);
				mese =(String) DateFormat.format("MM", data);
				giorno=(String) DateFormat.format("dd", data);
				isDataOggi=(DateFormat.format("dd/MM/yyyy", data).equals(DateFormat.format("dd/MM/yyyy", new Date())));	  
      }catch (Exception e){
      }

      if (isDataOggi){
    	  testoSantiBeati = UtilsES.buildGiorno(mese,giorno);
      } else{
    	  testoSantiBeati = UtilsES.buildGiorno(mese,giorno);
      }

		} else{
			content_andrea = getUrlContent(String.format("http://www.santiebeati.it/ilsantodelgiornogoogle.xml", pageTitle,expandSuffix));}
		

		String nome_andrea ="";
		String icona_andrea ="";
		String data_death_andrea ="";
		String descri_andrea ="";
		String altri_andrea ="";

		if (TIPOURL.equalsIgnoreCase("CEI")) {
			// nome del santo
			nome_andrea = content_andrea.split("<td class=\"modulo_santo_nome\">",2)[1].split("</td>",2)[0].trim();
	
	    	// descriz del santo
			descri_andrea = content_andrea.split("<div class=\"modulo_santo_descrizione\">",2)[1].split("</div>",2)[0].trim();
	
	    	// altri del santo
			altri_andrea = content_andrea.split("<div class=\"modulo_santo_altri_santi\">",2)[1].split("</div>",2)[0].trim();
		
			// icona del santo
			icona_andrea = 	content_andrea.split("<div class=\"modulo_santo_foto\">",2)[1].split("</div>",2)[0].split("<img")[1].split(">")[0].trim();
			// Name, description, other saints and image are each cut from the text after the first
			// occurrence of a class marker up to the next closing tag; for the image only the
			// attributes of its img tag are kept, so here they are put back into a fresh img tag.
			icona_andrea = 	"<img " + icona_andrea+">";
			
			// Relative image paths are made absolute and capped at 120px high.
			icona_andrea = 	icona_andrea.replaceAll("src=\"/cci_new","style=\"max-height: 120px;\" src=\"http://www.chiesacattolica.it/cci_new");
			
			// data del santo
			content_andrea = content_andrea.split(">",2)[1];
			// After everything up to the first > is dropped, the date is the text before the first
			// closing anchor.
			data_death_andrea = content_andrea.split("</a>",2)[0].trim();
			
		} else if (TIPOURL.equalsIgnoreCase("SantiBeati")) {
			// nome del santo
			nome_andrea = StringEscapeUtils.escapeHtml(testoSantiBeati.getNome());

	    	// descriz del santo
			descri_andrea =  StringEscapeUtils.escapeHtml(Html.fromHtml(testoSantiBeati.getDescrizione()).toString());
			
	    	// altri del santo
			altri_andrea = testoSantiBeati.getAltrisanti();
			// Round-tripping through Html parses the markup and writes it back as Android's own
			// HTML; a null list is left untouched.
			if (altri_andrea != null) {
				altri_andrea = Html.toHtml(Html.fromHtml(altri_andrea));
			}

		
			// data del santo
			data_death_andrea = StringEscapeUtils.escapeHtml(testoSantiBeati.getData());
			
			// An image is emitted only when the Giorno has a non-blank path; the escaped path, in
			// quotes, becomes the src inside a centred paragraph at least 121px high.
			if (testoSantiBeati.getImmagine()!=null && !testoSantiBeati.getImmagine().trim().equals("")){
				testo_paragrafo_andrea = "\"" + StringEscapeUtils.escapeHtml(testoSantiBeati.getImmagine().trim()) + "\"";
				icona_andrea = 	"<p style=\"min-height: 121px; height:auto ! important;\" align=\"center\"><img src="+testo_paragrafo_andrea+" /></p>";
			} else icona_andrea="";
			
		} else{
			
			// Feed branch: only the date is taken, as the text after the first <b> up to the first
			// </font>.
			testo_paragrafo_andrea = content_andrea.split("<b>",2)[1];
			data_death_andrea = testo_paragrafo_andrea.split("</font>",2)[0].trim();
	}
		String content =StringEscapeUtils.unescapeHtml(nome_andrea);
		// titolo santo su piu righe
		if (content.length()>12){
			// Names over 12 characters are rebuilt from their <br>-separated pieces: each trimmed,
			// non-empty piece is appended after a space, and once the running chunk passes 12
			// characters it is flushed with a trailing space. For Uno dos<br>tres cuatro the chunk
			// is " Uno dos" (8), then " Uno dos tres cuatro" (20), which is flushed, giving " Uno
			// dos tres cuatro ".
			String strPRe="";
			String strFin="";
			for (String strA: content.split("<br>")){
				strA=strA.trim();
				if (strA.length()>0) strFin+= " "+strA;

				if (strFin.length()>12){strPRe +=strFin+ " ";strFin="";}
			}
			content = strPRe + strFin;
		}

		content = StringEscapeUtils.unescapeHtml(content);
		
		
		// The CEI and feed layouts use the rebuilt content, while the SantiBeati layout uses
		// nome_andrea directly.
		String json_form_andrea ="";
		if (TIPOURL.equalsIgnoreCase("CEI")) {
        // The ==...== lines become h2 headings in formatWikiText; the first carries
        // TITOLO_NOME_SANTO so sValidSections in getNomeSanto can find it, and the == == lines act
        // as blank separators.
        json_form_andrea = "=="+ TITOLO_NOME_SANTO + "=="+"\n"+"<h3><bold>"+ content+"</bold></h3>"+
        		"\n"+"== =="+"\n"+"<p style=\"min-height: 121px; height:auto ! important;\" align=\"center\">"+icona_andrea+"</p>"+
        
        "\n"+"== =="+"\n"+descri_andrea+
        "\n"+"==Otros santos=="+
        "\n"+altri_andrea+
        "\n";
		

       // Font size 1 is raised to 2 in both quoted and unquoted attribute forms.
       json_form_andrea = json_form_andrea.replaceAll("size=\"1\"","size=\"2\"").replaceAll("size=1","size=2");
		} else if (TIPOURL.equalsIgnoreCase("SantiBeati")) {
	        json_form_andrea = "=="+ TITOLO_NOME_SANTO + "=="+"\n"+"<h3><bold>"+ nome_andrea+"</bold></h3>"+
	        		"\n"+"== =="+"\n"+icona_andrea+
	        
	        "\n"+"== =="+
	        "\n"+"<p  align=\"center\"><font size=\"2\">"+ data_death_andrea +"</font></p>"+descri_andrea+
	        ""+
	        "\n"+"==Otros santos=="+
	        "\n"+altri_andrea+
	        "\n";
			

	       json_form_andrea = json_form_andrea.replaceAll("size=\"1\"","size=\"2\"").replaceAll("size=1","size=2");
			} else {
			// Any other source yields only a template wrapper around the rebuilt content.
			json_form_andrea ="{{wotd|"+ content +"|n|n}}";
		}
        Log.v(LOG_TAG, "content: \n" + content);
        return json_form_andrea;
	}

	/**
	 * Supplies the Spanish title to getNomeSanto and to callers that hold this object as a
	 * SimpleWikiHelper.
	 */
	@Override
	public String getTitoloSanto() {
		return TITOLO_NOME_SANTO;
	}
	

	
    /**
     * Holds a compiled regex and its replacement; apply replaces every match, and $1-style
     * references in the replacement insert the captured groups. The two-argument constructor
     * compiles with no flags.
     */
    public static class FormatRule {
        private Pattern mPattern;
        private String mReplaceWith;

        public FormatRule(String regex, String replaceWith, int flags) {
            mPattern = Pattern.compile(regex, flags);
            mReplaceWith = replaceWith;
        }

        public FormatRule(String regex, String replaceWith) {
            this(regex, replaceWith, 0);
        }

        public String apply(String wikiText) {
            Matcher m = mPattern.matcher(wikiText);
            return m.replaceAll(mReplaceWith);
        }
    }
	
}
