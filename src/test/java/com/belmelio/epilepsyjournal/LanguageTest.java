/*
 * Checks that a stored language choice sets both the JVM default locale and the app's resource
 * configuration, and that with nothing stored the device locale decides the index returned.
 */
package com.belmelio.epilepsyjournal;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class LanguageTest extends AppTest {

    @Test
    public void storedLanguageIsAppliedAtStart() {
        prefs().edit().putString("Default_Language", "1").commit();
        LanguageHelper.setLanguage(app);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void deviceLanguagePicksTheDefaultWhenNothingIsStored() {
        Locale.setDefault(new Locale("nl"));
        // A Dutch device locale gives index 10; a Turkish one gives 0.
        assertEquals(10, LanguageHelper.getCurrentLanguage(app));
        Locale.setDefault(new Locale("tr"));
        assertEquals(0, LanguageHelper.getCurrentLanguage(app));
    }
}
