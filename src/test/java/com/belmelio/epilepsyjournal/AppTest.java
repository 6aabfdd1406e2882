package com.belmelio.epilepsyjournal;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Base of the app's tests: Robolectric keeps static fields between tests, so the app's singletons
 * are cleared and each test starts as a fresh install, signed out and in English.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        System.clearProperty("firebase.auth.uid");
        System.clearProperty("firebase.auth.email");
        Locale.setDefault(Locale.US);
        clear(DbHelper.class, "mDbHelper");
        clear(StatisticsMedications.class, "statsMed");
        clear(LanguageHelper.class, "languagesKeyMap");
        clear(FirebaseDatabaseUtility.class, "mFirebaseDatabase");
        // FileProvider keeps the roots of the first test's data folder in a static cache.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    protected android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A seizure as NewSeizureActivity returns it: blank fields are single spaces, no id. */
    protected static com.belmelio.epilepsyjournal.firebase_models.SeizureModel seizure(String date, String time, String duration, String type) {
        com.belmelio.epilepsyjournal.firebase_models.SeizureModel s = new com.belmelio.epilepsyjournal.firebase_models.SeizureModel();
        s.setDate(date);
        s.setTime(time);
        s.setDuration(duration);
        s.setType(type);
        s.setRescuemed("0");
        s.setRescuemedtimes(" ");
        s.setVns(" ");
        s.setTrigger(" ");
        s.setActivity(" ");
        s.setLocation(" ");
        s.setNote(" ");
        return s;
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
