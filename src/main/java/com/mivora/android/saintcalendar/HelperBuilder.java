/*
 * Chooses the helper for a locale: ExtendedWikiHelper when the locale's language name reads the
 * same in the default locale and in Italian, ExtendedWikiHelperES when it names Spanish, otherwise
 * ExtendedWikiHelperEN.
 */
package com.mivora.android.saintcalendar;

import java.util.Locale;

public class HelperBuilder 
{
	public static SimpleWikiHelper build (Locale locale)
	{
		boolean lingua_italiana  = locale.getDisplayLanguage().equals(locale.getDisplayLanguage(Locale.ITALIAN));

		Locale spanish  =  new Locale("es", "ES");
		boolean lingua_spagnola  = locale.getDisplayLanguage().equals(spanish.getDisplayLanguage());
		
		SimpleWikiHelper helper;
		if (lingua_italiana)
			helper = new ExtendedWikiHelper();
		else if (lingua_spagnola)
			helper = new ExtendedWikiHelperES();
		else helper = new ExtendedWikiHelperEN();
		
		return helper;
	
	}

}
