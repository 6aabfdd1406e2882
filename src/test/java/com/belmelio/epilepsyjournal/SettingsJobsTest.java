/*
 * Drives the Settings screen the way a user reaches it from the main screen's menu, under
 * Robolectric, and checks what each setting job leaves in the database, in preferences and on the
 * main screen. Helpers open Settings from a freshly set-up MainActivity, click preferences by key
 * in the fragment held in the content frame, answer the document pickers that export and import
 * start, and poll until the progress dialog is gone. Export and import tests round-trip records
 * through the texts the pickers' streams receive. The other tests cover option-list editing,
 * delete dialogs, display switches and the contact email intent.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.github.mikephil.charting.charts.BarChart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobsTest extends AppTest {

    /**
     * Builds, sets up and shows a new MainActivity, then idles so work posted during setup has run
     * before a test looks at its lists, pager or menu.
     */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return activity;
    }

    /** Settings as the main menu opens it. */
    private static SettingsActivity settings(MainActivity main) {
        // Settings is started from the same intent the menu item produced, so it gets the extras
        // it would get in the app; if the menu started nothing, reading .intent throws and the
        // test stops.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The cast holds only while Settings places a framework PreferenceFragment in
        // R.id.content_frame.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Preference pref(Activity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    private static void click(Activity settings, String key) {
        // performClick needs the fragment's preference screen as its parent; idling afterwards
        // lets any dialog or activity start the click posts show up.
        pref(settings, key).performClick(fragment(settings).getPreferenceScreen());
        idle();
    }

    /** Answers the document picker the screen just opened with uri, and returns its request. */
    private static Intent pick(Activity activity, Uri uri) {
        // Takes the next activity started for a result, so callers must answer pickers in the
        // order the screen opens them; the OK result carries the uri as data under that same
        // request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        return request;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 400 times with 25 ms sleeps, about ten seconds, idling each round so
        // results posted from background work are delivered; the final assert fails the test if
        // the condition never became true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the export into two documents and returns their texts: seizures, ketones. */
    private static String[] export(final SettingsActivity settings) throws Exception {
        // Each uri gets its own in-memory stream on the content resolver, so whatever the export
        // writes to a picked document can be read back as text.
        ByteArrayOutputStream seizures = new ByteArrayOutputStream();
        ByteArrayOutputStream ketones = new ByteArrayOutputStream();
        Uri seizureUri = Uri.parse("content://docs/seizures");
        Uri ketoneUri = Uri.parse("content://docs/ketones");
        shadowOf(settings.getContentResolver()).registerOutputStream(seizureUri, seizures);
        shadowOf(settings.getContentResolver()).registerOutputStream(ketoneUri, ketones);
        click(settings, "exportdata");
        // The first picker answered is the seizures document and the second the ketones one; the
        // asserts check the create-document action and the suggested file name each picker
        // carries.
        Intent request = pick(settings, seizureUri);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals(settings.getString(R.string.export_filename), request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(settings.getString(R.string.export_filename_ketones), pick(settings, ketoneUri).getStringExtra(Intent.EXTRA_TITLE));
        waitFor(() -> !settings.isProgressDialogShowing());
        // The done message must lead the latest alert once the progress dialog closes, so a failed
        // export stops the test here.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(settings.getString(R.string.settings_exporteddata_done)));
        return new String[]{seizures.toString(), ketones.toString()};
    }

    private static void importFile(final SettingsActivity settings, String text) throws Exception {
        // The uri includes the text's hash, so imports of different texts register separate
        // streams.
        Uri uri = Uri.parse("content://docs/import" + text.hashCode());
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        click(settings, "importdata");
        // Import opens a get-content picker, not a create-document one.
        assertEquals(Intent.ACTION_GET_CONTENT, pick(settings, uri).getAction());
        waitFor(() -> !settings.isProgressDialogShowing());
    }

    @Test
    public void exportedFilesImportBackAsTheSameRecords() throws Exception {
        // With both US-unit switches on, the export shows converted values: stored urine 4.0 comes
        // out as 40.00 and glucose 5.0 as 90.00.
        prefs().edit().putBoolean("ketone_units_us", true).putBoolean("glucose_units_us", true).commit();
        DbHelper db = DbHelper.getInstance(app);
        // The first seizure fills every optional field and the second leaves them unset, so both
        // full and blank columns are checked.
        SeizureModel full = seizure("2024-03-05", "14:05", "1:30", "Tonic");
        full.setRescuemed("1");
        full.setVns("0:10#0:40");
        full.setTrigger("Stress");
        full.setActivity("Sleep");
        full.setLocation("Home");
        full.setNote("after lunch");
        db.insertSeizure(full);
        db.insertSeizure(seizure("2024-03-06", "08:00", "0:45", "Absence"));
        KetoneModel ketone = new KetoneModel();
        ketone.setDate("2024-03-05");
        ketone.setTime("07:30");
        ketone.setKetoneUrine("4.0");
        // A blood value of -1.0 is written by the export as a dash.
        ketone.setKetoneBlood("-1.0");
        ketone.setSpecificGravity("1.020");
        ketone.setGlucoseBlood("5.0");
        ketone.setFluid("250.0");
        ketone.setNightMeasurement(true);
        ketone.setNote("fasting");
        db.insertKetone(ketone);

        SettingsActivity settings = settings(main());
        String[] exported = export(settings);
        // Seizure rows have no header line and ten tab-separated columns; unset fields appear as
        // one or two spaces, and rescue medication and VNS appear as words.
        assertEquals("2024-03-05\t14:05\t1:30\tRescue medication\tTonic\tStress\tSleep\tHome\tVNS\tafter lunch\n"
                + "2024-03-06\t08:00\t0:45\t  \tAbsence\t \t \t \t  \t \n", exported[0]);
        // The ketone text starts with the header line from DbHelper, then one row per reading,
        // with the night flag written as Night.
        String[] ketoneLines = exported[1].split("\n");
        assertEquals(DbHelper.getKetoneHeader(app), ketoneLines[0]);
        assertEquals("2024-03-05\t07:30\t40.00\t-\t1.020\t90.00\t250.0\tNight\tfasting", ketoneLines[1]);

        // Both tables are emptied so that only the following imports can bring the records back.
        db.deleteAllRecords("seizuredetails");
        db.deleteAllRecords("ketones");
        importFile(settings, exported[0]);
        // The appended line has too few fields; the later re-export matching the first one shows
        // it added no row while the valid lines imported.
        importFile(settings, exported[1] + "2024-03-07\tbroken line\n");
        assertEquals(2, db.getDbSize());
        // Comparing whole texts from a second export checks every field survived the round trip,
        // including the conversion back from US figures.
        String[] again = export(settings);
        assertEquals(exported[0], again[0]);
        assertEquals(exported[1], again[1]);
    }

    @Test
    public void usUnitsExportedWithADecimalCommaImportBack() throws Exception {
        // The German default locale formats numbers with a decimal comma; the contains check still
        // requires 40.00 with a point, and importing that text must give it back unchanged.
        Locale.setDefault(Locale.GERMANY);
        prefs().edit().putBoolean("ketone_units_us", true).commit();
        DbHelper db = DbHelper.getInstance(app);
        KetoneModel ketone = new KetoneModel();
        ketone.setDate("2024-03-05");
        ketone.setTime("07:30");
        ketone.setKetoneUrine("4.0");
        ketone.setKetoneBlood("-1.0");
        // Every optional value except urine is -1.0, so only the urine value goes through number
        // formatting.
        ketone.setSpecificGravity("-1.0");
        ketone.setGlucoseBlood("-1.0");
        ketone.setFluid("-1.0");
        ketone.setNote("fasting");
        db.insertKetone(ketone);

        SettingsActivity settings = settings(main());
        String ketones = export(settings)[1];
        assertTrue(ketones, ketones.contains("\t40.00\t"));
        db.deleteAllRecords("ketones");
        importFile(settings, ketones);
        assertEquals(ketones, export(settings)[1]);
    }

    @Test
    public void exportWritesThePickedFilesWhenTheDeviceTurnsBetweenThePickers() throws Exception {
        DbHelper.getInstance(app).insertSeizure(seizure("2024-03-06", "08:00", "0:45", "Absence"));
        ByteArrayOutputStream seizures = new ByteArrayOutputStream();
        Uri seizureUri = Uri.parse("content://docs/seizures");
        Uri ketoneUri = Uri.parse("content://docs/ketones");
        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        click(controller.get(), "exportdata");
        pick(controller.get(), seizureUri);
        // The second picker's request is taken before the recreate, because the rebuilt activity
        // must accept a result for a request its earlier instance started.
        Intent second = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // recreate rebuilds Settings as a configuration change does, so the seizure uri chosen
        // before it must survive for the export to write there.
        SettingsActivity settings = controller.recreate().get();
        shadowOf(settings.getContentResolver()).registerOutputStream(seizureUri, seizures);
        shadowOf(settings.getContentResolver()).registerOutputStream(ketoneUri, new ByteArrayOutputStream());
        shadowOf(settings).receiveResult(second, Activity.RESULT_OK, new Intent().setData(ketoneUri));
        waitFor(() -> !settings.isProgressDialogShowing());
        // The row reaching the seizures stream shows the export used the uri picked before the
        // recreate.
        assertEquals("2024-03-06\t08:00\t0:45\t  \tAbsence\t \t \t \t  \t \n", seizures.toString());
    }

    /** The confirmation dialog Settings shows last. */
    private static androidx.appcompat.app.AlertDialog dialog() {
        // Idles first so a dialog posted by the last click is already showing; the cast requires
        // Settings to build appcompat dialogs.
        idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Leaves Settings with Back and hands its result to the main screen. */
    private static void leave(MainActivity main, SettingsActivity settings) {
        // Back finishes Settings with its result intent; handing it to main under the original
        // request lets MainActivity apply the changed settings as it would on return.
        settings.onBackPressed();
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
    }

    @Test
    public void editedOptionListsReachTheNewSeizureScreenAfterARestart() {
        MainActivity main = main();
        SettingsActivity settings = settings(main);
        // The keys line up by index with the extras checked later on the new seizure screen, the
        // last being locations.
        String[] keys = {"editseizures", "edittriggers", "editactivities", "editlocations"};
        for (int i = 0; i < 4; i++) {
            click(settings, keys[i]);
            Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
            ActivityController<EditListActivity> controller = Robolectric.buildActivity(EditListActivity.class, request).setup();
            EditListActivity edit = controller.get();
            ViewGroup rows = edit.findViewById(R.id.settings_editlist);
            if (i == 3) {
                // Every row can go but the last; reset brings the defaults back.
                for (int n = rows.getChildCount(); n > 0; n--) rows.getChildAt(0).findViewById(R.id.settings_editlist_itembutton).performClick();
                // The loop clicks delete on the first row once per starting row; one row remains,
                // so the last row cannot be removed.
                assertEquals(1, rows.getChildCount());
                edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_editlist_default));
                // The reset action restores exactly the built-in seizure_location array.
                assertEquals(app.getResources().getStringArray(R.array.seizure_location).length, rows.getChildCount());
            }
            // Adding an item opens a dialog whose custom view holds the EditText as its first
            // child; the positive button appends "Mine i" to the list.
            edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_editlist_additem));
            ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mine " + i);
            answer(DialogInterface.BUTTON_POSITIVE);
            edit = controller.recreate().get();              // turning the device keeps the edits
            edit.onBackPressed();
            // The edit screen's result goes back to Settings under the request it was started
            // with, as the system would deliver it.
            shadowOf(settings).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        }
        leave(main, settings);
        // Locations are saved as one '#'-joined string; after the reset the defaults end with
        // Other, and the new item follows it.
        assertTrue(prefs().getString("options_locations", "").endsWith("#Other#Mine 3"));

        // A fresh MainActivity has to read the lists from preferences, so this checks they were
        // saved and not only held in memory.
        MainActivity restarted = main();
        restarted.findViewById(R.id.fab_new_seizure).performClick();
        Intent newSeizure = shadowOf(restarted).getNextStartedActivityForResult().intent;
        String[] extras = {"seizures", "triggers", "activities", "locations"};
        for (int i = 0; i < 4; i++) {
            String[] list = newSeizure.getStringArrayExtra(extras[i]);
            assertEquals("Mine " + i, list[list.length - 1]);
        }
    }

    @Test
    public void deleteLastAndDeleteAllAskFirst() {
        DbHelper db = DbHelper.getInstance(app);
        db.insertSeizure(seizure("2024-03-05", "14:05", "1:30", "Tonic"));
        db.insertSeizure(seizure("2024-03-06", "08:00", "0:45", "Absence"));
        db.insertSeizure(seizure("2024-03-07", "09:00", "0:20", "Absence"));
        SettingsActivity settings = settings(main());

        // Delete-last asks first and names the newest record's date and time, here the 2024-03-07
        // 09:00 seizure.
        click(settings, "deletelast");
        assertEquals(settings.getString(R.string.deletealert_last, "2024-03-07", "09:00"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, db.getDbSize());
        // After the positive answer, the newest remaining record is the 2024-03-06 08:00 one.
        assertEquals("2024-03-06 08:00", db.getLastRecordDateTime());

        click(settings, "deleteall");
        // A negative answer must leave both records; only the positive one empties the table,
        // after which the preference summary shows the confirmation text.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, db.getDbSize());
        click(settings, "deleteall");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getDbSize());
        assertEquals(settings.getString(R.string.settings_deleteallconfirmation), pref(settings, "deleteall").getSummary());
    }

    @Test
    public void signedInDeleteLastStillFindsTheRecordAfterTurningTheDevice() {
        DbHelper.getInstance(app).insertSeizure(seizure("2024-03-05", "14:05", "1:30", "Tonic"));
        // These properties give a signed-in user id and email, so the main screen starts signed
        // in.
        System.setProperty("firebase.auth.uid", "user-1");
        System.setProperty("firebase.auth.email", "user@example.com");
        MainActivity main = main();                          // uploads the local record at sign-in
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Settings is recreated right after setup, so delete-last runs on a rebuilt instance and
        // must still name the one record.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().recreate().get();
        click(settings, "deletelast");
        assertEquals(settings.getString(R.string.deletealert_last, "2024-03-05", "14:05"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** The time the first card of the day shows. */
    private static String cardTime(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.calendar_list);
        // Creates and binds a holder for position 0 by hand instead of reading on-screen children,
        // so the result does not depend on layout.
        RecyclerView.ViewHolder card = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(card, 0);
        return ((TextView) card.itemView.findViewById(R.id.seizure_card_time)).getText().toString();
    }

    @Test
    public void switchesChangeWhatTheMainScreenShows() {
        // Dated today at 00:01, the seizure is the day's first card, which the 12-hour default
        // shows as 12:01 AM.
        SeizureModel s = seizure(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "00:01", "1:00", "Tonic");
        s.setRescuemed("1");
        DbHelper.getInstance(app).insertSeizure(s);
        MainActivity main = main();
        assertEquals("12:01 AM", cardTime(main));
        SettingsActivity settings = settings(main);
        // The show-VNS switch stays disabled until the VNS switch is turned on.
        assertFalse(pref(settings, "showvns").isEnabled());
        for (String key : new String[]{"24hourformat", "vnsenable", "showrescuemed", "ketoenable"}) click(settings, key);
        assertTrue(pref(settings, "showvns").isEnabled());
        leave(main, settings);

        assertEquals("00:01", cardTime(main));
        // After these switches, the stats pager has 14 pages, the day bar chart has two data sets
        // and the keto menu item is visible.
        assertEquals(14, ((ViewPager) main.findViewById(R.id.stats_pager)).getAdapter().getCount());
        BarChart day = main.findViewById(R.id.graph_bars);
        assertEquals(2, day.getData().getDataSetCount());
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_keto).isVisible());
    }

    @Test
    public void emailUsSendsToTheDeveloper() {
        SettingsActivity settings = settings(main());
        click(settings, "emailus");
        // The email intent is started plainly, not for a result, so the plain started-activity
        // queue is read.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(settings.getString(R.string.settings_developeremail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
