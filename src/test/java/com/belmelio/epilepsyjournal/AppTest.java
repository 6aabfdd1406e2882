package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On a device, extras cross a process boundary, so lists arrive as copies. */
    protected static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(AppTest.class.getClassLoader());
        return copy;
    }

    /** Hands the result of a finished screen back to the one that started it. */
    protected static void back(Activity from, Activity to, Intent request) {
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), copy(shadowOf(from).getResultIntent()));
        idle();
    }

    /** The row at position of a list, laid out on a tall screen. */
    protected static View row(Activity activity, int list, int position) {
        RecyclerView view = activity.findViewById(list);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static void tap(Activity activity, int list, int position) {
        row(activity, list, position).performClick();
        idle();
    }

    /** As on a device: Downloads lies in the shared external storage, writing is allowed and a camera app exists. */
    protected void deviceWithCamera() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
