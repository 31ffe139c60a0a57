package com.mivora.android.saintcalendar;

import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Italian helper: builds the saint-of-the-day page from santiebeati.it as text with "=="-headings
 * that the format rule turns into HTML.
 */
public class ExtendedWikiHelper extends SimpleWikiHelper {

	// "==Altri santi==" becomes "</ol><h2><bold>Altri santi</bold></h2><ol>".
	private static final ExtendedWikiHelperES.FormatRule sFormatRule = new ExtendedWikiHelperES.FormatRule(
			"^=+(.+?)=+", "</ol><h2><bold>$1</bold></h2><ol>", Pattern.MULTILINE);

	/**
	 * A null text gives null, and so does text that the rule turns into an empty string, so the
	 * caller never gets a page made of the style sheet alone.
	 */
	@Override
	public String formatWikiText(String wikiText) {
		if (wikiText == null)
			return null;
		String html = sFormatRule.apply(wikiText);
		return TextUtils.isEmpty(html) ? null : ExtendedWikiHelperES.STYLE_SHEET + html;
	}

	/**
	 * pageName is dd/MM/yyyy: today takes the site's featured saint, any other date the first of
	 * that day's list. An unparsable date is ignored and buildGiorno gets empty month and day.
	 */
	@Override
	public String getPageContent(String pageName, boolean expandTemplates) throws ApiException, ParseException {
		String mese = "";
		String giorno = "";
		// Only the dd/MM/yyyy strings are compared, so the time of day does not matter.
		boolean isDataOggi = false;
		try {
			// The default parser is lenient, so an out-of-range day such as 32/01/2020 rolls over
			// into the next month instead of failing.
			Date data = new SimpleDateFormat("dd/MM/yyyy").parse(pageName);
			mese = (String) DateFormat.format("MM", data);
			giorno = (String) DateFormat.format("dd", data);
			isDataOggi = DateFormat.format("dd/MM/yyyy", data).equals(DateFormat.format("dd/MM/yyyy", new Date()));
		} catch (Exception e) {
		}
		Giorno santo = isDataOggi ? Utils.buildOggi() : Utils.buildGiorno(mese, giorno);

		String icona = "";
		if (santo.getImmagine() != null && !santo.getImmagine().trim().equals(""))
			icona = "<p style=\"min-height: 121px; height:auto ! important;\" align=\"center\"><img src=\""
					+ StringEscapeUtils.escapeHtml(santo.getImmagine().trim()) + "\" /></p>";
		// Going through Html.fromHtml and then escaping shows the description as plain text: its
		// tags are dropped, not rendered.
		String descrizione = StringEscapeUtils.escapeHtml(Html.fromHtml(santo.getDescrizione()).toString());

		// The other saints are put in as they come, since they are already an HTML list.
		return "==" + TITOLO_NOME_SANTO + "==\n<h3><bold>" + StringEscapeUtils.escapeHtml(santo.getNome()) + "</bold></h3>"
				+ "\n== ==\n" + icona
				+ "\n== ==\n<p  align=\"center\"><font size=\"2\">" + StringEscapeUtils.escapeHtml(santo.getData())
				+ "</font></p>" + descrizione
				+ "\n==Altri santi==\n" + santo.getAltrisanti() + "\n";
	}

	@Override
	public String getTitoloSanto() {
		return TITOLO_NOME_SANTO;
	}
}
