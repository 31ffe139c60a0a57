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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ExtendedWikiHelperEN extends SimpleWikiHelper {

	public static final String WIKI_LOOKUP_HOST = "lookup";
	public static final String WIKI_AUTHORITY = "wiktionary";

	public static final String ENCODING = "utf-8";
	public static final String MIME_TYPE = "text/html";
	public static final String TITOLO_NOME_SANTO = "Saint of the Day";

	private static final String STYLE_SHEET = "<style>h2 {font-size:1.2em;font-weight:normal;} a {color:#6688cc;} ol {padding-left:1.5em;} blockquote {margin-left:0em;} .interProject, .noprint {display:none;} li, blockquote {margin-top:0.5em;margin-bottom:0.5em;}</style>";

	private static final int RANDOM_TRIES = 3;

	private static final String STUB_SECTION = "\n=Stub section=";

	private static final String WIKTIONARY_RANDOM = "";

	private static final Pattern sValidSections = Pattern.compile(
			"(Saint of the Day|nome|descrizione|altri)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern sSectionSplit = Pattern.compile(
			"^=+(.+?)=+.+?(?=^=)", Pattern.MULTILINE | Pattern.DOTALL);

	private static final Pattern sInvalidWord = Pattern
			.compile("[^A-Za-z0-9 ]");

	private static final List<FormatRule> sFormatRules = new ArrayList<FormatRule>();

	static {
		// Header formatting
		sFormatRules.add(new FormatRule("^=+(.+?)=+",
				"</ol><h2><bold>$1</bold></h2><ol>", Pattern.MULTILINE));
	}

	@Override
	public String getDataOggi() throws ApiException, ParseException {

		Date now = new Date();
		// Day and month are zero-padded to match the dd/MM/yyyy pattern parsed by getPageContent.
		String data = (String) DateFormat.format("dd/MM/yyyy", now);
		return data;
	}

	/**
	 * Applies the formatting rules to the given wiki text and prepends the
	 * style sheet. Returns null for null or empty results.
	 */
	@Override
	public String formatWikiText(String base) {

		String content = null;

		if (base == null)
			return null;

		final HashSet<String> filteredSections = new HashSet<String>();

		final StringBuilder result = new StringBuilder();

		content = base;

		// Apply all specified text replacement rules
		for (FormatRule rule : sFormatRules) {
			content = rule.apply(content);
		}

		// prepend the style sheet to the formatted text
		if (TextUtils.isEmpty(content)) {
			content = null;
		} else {
			content = STYLE_SHEET + content;
		}

		return content;

	}

	/**
	 * Returns the text following the saint title in the first valid section.
	 * If no valid section is found, the whole text is formatted instead.
	 */
	public String getNomeSanto(String base) {

		String content = null;

		if (base == null)
			return null;

		final HashSet<String> filteredSections = new HashSet<String>();

		final StringBuilder result = new StringBuilder();

		Matcher sectionMatch = sSectionSplit.matcher(base);
		while (sectionMatch.find()) {

			final String section = sectionMatch.group(1);

			// Skip sections already seen or not of interest
			if (filteredSections.contains(section))
				continue;

			if (!sValidSections.matcher(section).matches())
				continue;

			// Take the section text after the saint title
			content = sectionMatch.group();
			// The split argument is a regex built from the title; this holds because "Saint of the
			// Day" has no metacharacters. Index 1 assumes the title occurs in the matched section,
			// otherwise this throws ArrayIndexOutOfBoundsException.
			return content.split(getTitoloSanto())[1];

		}

		// No valid section found: format the whole text
		content = base;

		// Apply all specified text replacement rules
		for (FormatRule rule : sFormatRules) {
			content = rule.apply(content);
		}

		// prepend the style sheet to the formatted text
		if (TextUtils.isEmpty(content)) {
			content = null;
		} else {
			content = STYLE_SHEET + content;
		}

		return content;

	}

	public String getRandomWord() throws ApiException, ParseException {
		return null;
	}

	@Override
	public String getPageContent(String path, boolean expandTemplates)
			throws ApiException, ParseException {

		String mese = "";
		String nomegiorno = "";
		String content_andrea = "";

		Giorno dato = new Giorno();
		String pageTitle = Uri.encode(path);

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// A path not in dd/MM/yyyy form lands in the empty catch, leaving mese and nomegiorno
			// as empty strings passed on to buildGiorno.
			Date d = sdf.parse(path);

			// Locale.UK keeps month names in English whatever the device locale, e.g. 05/03/2024
			// gives "March" and "5".
			SimpleDateFormat sdfMese = new SimpleDateFormat("MMMM",
					java.util.Locale.UK);
			SimpleDateFormat sdfGiorno = new SimpleDateFormat("d", Locale.UK);

			mese = sdfMese.format(d);
			nomegiorno = sdfGiorno.format(d);

		} catch (Exception e) {
		}

		Giorno Oggi = Utils_EN.buildGiorno(mese, nomegiorno);

		String nome = StringEscapeUtils.escapeHtml(Oggi.getNome());
		// The description is stripped of markup by Html.fromHtml and then re-escaped, so it
		// reaches the page as plain text, while altrisanti and immagine are inserted raw.
		String descrizione = StringEscapeUtils.escapeHtml(Html.fromHtml(
				Oggi.getDescrizione()).toString());

		String altrisanti = Oggi.getAltrisanti();
		String data = StringEscapeUtils.escapeHtml(Oggi.getData());
		String immagine = Oggi.getImmagine();

		String immagine_html = "<img style=\"height: 120px; \" src=" + immagine
				+ " />";

		content_andrea = StringEscapeUtils.unescapeHtml(nome);

		// Names longer than 12 characters are rejoined from their <br> pieces; pieces are gathered
		// until the run exceeds 12 characters, and a short final run is added at the end.
		if (content_andrea.length() > 12) {

			String content_andrea_frase = "";
			String content_andrea_temp = "";
			String content_andrea_riga = "";
			String[] temp = content_andrea.split("<br>");
			for (int i = 0; i < temp.length; i++) {
				content_andrea_riga = temp[i].trim();
				if (content_andrea_riga.length() > 0) {
					content_andrea_temp += " " + content_andrea_riga;
				}

				// take a line
				if (content_andrea_temp.length() > 12) {
					content_andrea_frase += content_andrea_temp + " ";
					content_andrea_temp = "";
				}

			}

			content_andrea = content_andrea_frase + content_andrea_temp;

		}

		content_andrea = StringEscapeUtils.unescapeHtml(content_andrea);

		// Each "==" header here starts a section for sSectionSplit, and the trailing newline plus
		// final header keeps "Saint of the Day" from being the unmatched last section.
		String json_form_andrea = "==Saint of the Day==" + "\n<h3><bold>"
				+ nome + "</bold></h3>"
				+ "\n== ==\n<p style=\"min-height: 121px; height:auto ! important;\" align=\"center\">"+immagine_html+"</p>"

				+ "\n== ==\n" + descrizione + ""

				+ "\n== More Saints of the Day ==\n" + altrisanti + "\n";

		// patch dimensione testo
		json_form_andrea = json_form_andrea.replaceAll("size=\"1\"",
				"size=\"2\"");
		json_form_andrea = json_form_andrea.replaceAll("size=1", "size=2");

		Log.v("Andrea ", "content: \n" + content_andrea);

		return json_form_andrea;

	}

	/**
	 * Description of formatting that should be applied. Internally uses regular
	 * expressions like {@link Matcher#replaceAll(String)}.
	 */
	public static class FormatRule {
		private Pattern mPattern;
		private String mReplaceWith;

		public FormatRule(String find, String replace, int flags) {
			mPattern = Pattern.compile(find, flags);
			mReplaceWith = replace;
		}

		public FormatRule(String find, String replace) {
			this(find, replace, 0);
		}

		public String apply(String input) {
			final Matcher m = mPattern.matcher(input);
			return m.replaceAll(mReplaceWith);
		}
	}

	@Override
	public String getTitoloSanto() {
		return TITOLO_NOME_SANTO;
	}

}
