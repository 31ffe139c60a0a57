/*
 * Checks that HelperBuilder picks the helper class by the default locale's language: Italian,
 * Spanish of any country, else English.
 */
package com.mivora.android.saintcalendar;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class HelperBuilderTest {

    /**
     * Taken when the test instance is built, so restoreLocale can put back the JVM-wide default
     * that helperFor changes.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void picksItalianSpanishOfAnyRegionOrElseEnglish() {
        assertEquals(ExtendedWikiHelper.class, helperFor(Locale.ITALY));
        assertEquals(ExtendedWikiHelperES.class, helperFor(new Locale("es", "ES")));
        assertEquals(ExtendedWikiHelperES.class, helperFor(new Locale("es", "MX")));
        assertEquals(ExtendedWikiHelperEN.class, helperFor(Locale.US));
        assertEquals(ExtendedWikiHelperEN.class, helperFor(Locale.FRANCE));
    }

    private static Class<?> helperFor(Locale locale) {
        Locale.setDefault(locale);
        return HelperBuilder.build(Locale.getDefault()).getClass();
    }
}
