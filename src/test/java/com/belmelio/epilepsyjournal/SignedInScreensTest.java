/*
 * Drives the app's screens while signed in and checks that what they write lands under the user's
 * node in the database and in storage, and that screens started afresh read it back. The helpers
 * node, cloud and store read and write paths below the uid through the same database object the
 * app uses, and until runs the main looper while background work completes. Each test starts
 * MainActivity through main(), which sets the shared main field that cards and noteDialog use. It
 * then walks to the screen under test by taking the started intent with next and opening it with
 * open. Sections cover notes, keto, medications with photos and alarms after a reboot, and
 * settings export, delete and import.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneUnitsModel;
import com.belmelio.epilepsyjournal.firebase_models.MedicationModel;
import com.belmelio.epilepsyjournal.firebase_models.NoteModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.github.mikephil.charting.charts.CombinedChart;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in through the auth stand-in, the screens store under <uid>/ and read it back from there. */
public class SignedInScreensTest extends AppTest {
    /**
     * Every path read or written here is prefixed with this uid, and signIn gives the app the same
     * one, so reads here meet what the app wrote.
     */
    private static final String UID = "user-1";
    /**
     * Uses the app's own record date format, so it compares equal to the dates the screens store
     * for the current day.
     */
    private final String today = Statistics.recordDateFormat.format(new Date());
    /**
     * Set by main(); cards and noteDialog act on it, so a test must call main() before either.
     */
    private MainActivity main;

    @Before
    public void signIn() {
        // Runs before every test and ahead of any activity start, so the app sees a signed-in user
        // from its first read.
        System.setProperty("firebase.auth.uid", UID);
        System.setProperty("firebase.auth.email", "user@example.com");
    }

    /** Background work ends on the main looper: loop it until done, at most ~5 s. */
    private static void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so work that has already finished costs no
        // waiting.
        for (int i = 0; i < 250 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails here instead of letting the test go
        // on with half-finished work.
        assertTrue(done.call());
    }

    /** The node at <uid>/path, read back through the database replacement. */
    private static DataSnapshot node(String path) {
        // A one-element array, because the anonymous listener can only write through an
        // effectively final variable.
        final DataSnapshot[] read = new DataSnapshot[1];
        FirebaseDatabaseUtility.getFirebaseDatabase().getReference().child(UID + "/" + path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { read[0] = snapshot; }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The single-value callback is delivered on the main looper, so this idle is what fills
        // read[0] before it is returned.
        idle();
        return read[0];
    }

    /**
     * Keeps the children in the order the snapshot yields them, so get(0) is the first child.
     */
    private static List<DataSnapshot> cloud(String path) {
        List<DataSnapshot> children = new ArrayList<>();
        for (DataSnapshot child : node(path).getChildren()) children.add(child);
        return children;
    }

    /**
     * Writes straight to the database without going through any screen, to seed data that a screen
     * must then read; a null value clears the path, as the import test does with keto.
     */
    private static void store(String path, Object value) {
        FirebaseDatabaseUtility.getFirebaseDatabase().getReference().child(UID + "/" + path).setValue(value);
    }

    private File storageFile(String name) {
        // Builds the on-disk path where uploaded images end up under the files directory: a folder
        // named from the storage URL resource, then the uid, then the image name with .png. Tests
        // check an upload or a delete by whether this file exists.
        return new File(app.getFilesDir(), "firebase-storage/" + app.getString(R.string.firebase_storage_url).substring(5) + "/" + UID + "/" + name + ".png");
    }

    private MainActivity main() {
        // setup() runs create, start and resume; visible() also shows the window, so clicks and
        // RecyclerView layout work.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    private static Intent next(Activity activity) {
        // Taking the intent removes it from the shadow's queue, so each call returns the next
        // activity started for a result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** On a device, extras cross a process boundary, so lists arrive as copies. */
    private static <T extends Activity> T open(Class<T> type, Intent request) {
        // Fails early with a clear message if the screen started a different activity than the one
        // expected.
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, copy(request)).setup().visible().get();
    }

    private static androidx.appcompat.app.AlertDialog dialog() {
        // The dialogs read through here are AndroidX ones; noteDialog and export read framework
        // dialogs through ShadowAlertDialog instead.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles after the click so that work posted by the button's listener has run before the
        // caller asserts.
        idle();
    }

    private int cards() {
        return ((RecyclerView) main.findViewById(R.id.calendar_list)).getAdapter().getItemCount();
    }

    private void noteDialog(int menuItem, String text) {
        // Add, edit and delete each show a framework AlertDialog whose content view, when text is
        // given, is treated as the text field.
        main.onOptionsItemSelected(new RoboMenuItem(menuItem));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Passing null skips both the cast and the text entry, as the delete call does.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void notesAreStoredUnderTheUserShownAsCardsEditedAndDeleted() {
        main();
        noteDialog(R.id.action_add_note, "Doctor visit");
        NoteModel note = cloud("notes").get(0).getValue(NoteModel.class);
        // Joined into one string so a single assertion checks both that the date is today and the
        // note text.
        assertEquals(today + " Doctor visit", note.getDate() + " " + note.getNote());
        assertEquals(1, cards());
        // The tap selects card 0, so the edit and delete menu items that follow act on that note.
        tap(main, R.id.calendar_list, 0);
        noteDialog(R.id.action_edit, "Dose raised");
        // Still one child after the edit shows that editing rewrites the stored note instead of
        // adding a second one.
        assertEquals(1, cloud("notes").size());
        assertEquals("Dose raised", cloud("notes").get(0).getValue(NoteModel.class).getNote());
        tap(main, R.id.calendar_list, 0);
        noteDialog(R.id.action_delete, null);
        assertTrue(cloud("notes").isEmpty());
        assertEquals(0, cards());
    }

    // ----- keto -----

    private Intent ketoRequest;

    private KetoActivity openKeto() throws Exception {
        // The keto menu path is switched on through this preference; commit, unlike apply,
        // finishes the write before main() starts.
        prefs().edit().putBoolean("ketoenable", true).commit();
        main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_keto));
        // Kept in a field so the test can later hand the keto screen's result back to main with
        // the same request.
        ketoRequest = next(main);
        KetoActivity keto = open(KetoActivity.class, ketoRequest);
        // The keto screen loads from the cloud behind a progress dialog, so waiting for it to
        // close means the returned screen has finished loading.
        until(() -> !keto.isProgressDialogShowing());
        return keto;
    }

    @Test
    public void ketoneReadingUnitsAndRemindersAreStoredUnderTheUserAndReadBack() throws Exception {
        // One seizure dated today, seeded so that the stats on the restarted keto screen can count
        // it.
        store("records/a", seizure(today, "00:01", "1:00", "Tonic").toMap());
        KetoActivity keto = openKeto();
        keto.findViewById(R.id.keto_fab).performClick();
        Intent request = next(keto);
        NewKetoActivity entry = open(NewKetoActivity.class, request);
        // Row 2 opens a value dialog. Entering 15 with the second unit option checked is stored as
        // 1.5 below, and after a fresh start it shows again as 15.0 once the units come back from
        // the cloud.
        tap(entry, R.id.new_keto_recyclerview, 2);
        ((EditText) dialog().findViewById(R.id.dialog_edittext)).setText("15");
        ((RadioButton) dialog().findViewById(R.id.dialog_option2)).setChecked(true);
        press(BUTTON_POSITIVE);
        // Row 13 holds the night reminder time. It is set to 20:30 here and then switched on
        // through its checkbox, which gives the one scheduled alarm checked below.
        tap(entry, R.id.new_keto_recyclerview, 13);
        ((TimePicker) dialog().findViewById(R.id.time_picker2)).setHour(20);
        ((TimePicker) dialog().findViewById(R.id.time_picker2)).setMinute(30);
        press(BUTTON_POSITIVE);
        View box = row(entry, R.id.new_keto_recyclerview, 13).findViewById(R.id.propertysheet_item_checkbox);
        box.setPressed(true);
        box.performClick();
        entry.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        // The save raises a dialog, which is confirmed here before the result is carried back.
        press(BUTTON_POSITIVE);
        back(entry, keto, request);

        assertEquals(1, cloud("keto/ketones").size());
        assertEquals("1.5", cloud("keto/ketones").get(0).getValue(KetoneModel.class).getKetoneUrine());
        assertTrue(node("keto/units").getValue(KetoneUnitsModel.class).isUnitsKetones());
        assertEquals("20:30", node("keto/reminders").getValue(KetoModel.class).getReminderNightTime());
        // Exactly one alarm is scheduled: the night reminder set above.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // The main screen's day shows the reading; a fresh start takes units and reminders from the cloud.
        keto.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(keto, main, ketoRequest);
        // The count of two on today's list includes the seizure seeded at the start as well as the
        // new reading.
        assertEquals(2, cards());
        // Clearing the local preferences removes the stored units flag, so the US-units check
        // below can only pass if that value is taken from the cloud; openKeto sets ketoenable
        // again.
        prefs().edit().clear().commit();
        keto = openKeto();
        // 15.0 is the stored 1.5 reading shown in the units restored from the cloud, and the
        // seizure average of 1 comes from the record seeded at the start.
        assertEquals("15.0", ((TextView) keto.findViewById(R.id.keto_stats_avg_morning_value)).getText().toString());
        assertEquals("1", ((TextView) keto.findViewById(R.id.keto_stats_avg_seizures_value)).getText().toString());
        assertTrue(prefs().getBoolean("ketone_units_us", false));
        keto.findViewById(R.id.keto_fab).performClick();
        // The reminder settings handed to the entry screen also come from the cloud, with the
        // night reminder still switched on.
        assertTrue(next(keto).<KetoModel>getParcelableExtra("reminders").isReminderNight());
    }

    @Test
    public void dietPlansAreReadFromTheUserAndABackPressAfterADeleteReturnsTheSavedList() throws Exception {
        for (int i = 1; i <= 2; i++) {
            // Two plans are written straight to the user's keto/diet node, and the loop index
            // doubles as the id. The first plan has an end date and the second has a blank end.
            store("keto/diet/k" + i, Map.of("id", i, "date_start", i == 1 ? "Jan. 1, 2024" : "Feb. 1, 2024", "date_end", i == 1 ? "Feb. 1, 2024" : " ",
                    "type", 0, "protein", "20.0", "carbs", "10.0", "fat", "60.0", "mct", "0.0", "note", " "));
        }
        KetoActivity keto = openKeto();
        keto.onOptionsItemSelected(new RoboMenuItem(R.id.action_ketodiet));
        Intent request = next(keto);
        KetoDietActivity diets = open(KetoDietActivity.class, request);
        // Both cards come from the cloud, since nothing was entered through the screen.
        assertEquals(2, ((RecyclerView) diets.findViewById(R.id.ketodiet_cardlist)).getAdapter().getItemCount());

        // Card 0 is the second stored plan: after it is deleted, the plan left carries the first
        // plan's start date.
        tap(diets, R.id.ketodiet_cardlist, 0);
        diets.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Advances the main looper's clock by one second, so tasks posted with a delay by the
        // delete also run before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Android takes the result at finish(), so it must be set by the time the screen finishes.
        diets.onBackPressed();
        // Back may finish the screen asynchronously, so the test waits for isFinishing before
        // reading the result code.
        until(diets::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(diets).getResultCode());
        List<DataSnapshot> left = cloud("keto/diet");
        assertEquals(1, left.size());
        assertEquals("Jan. 1, 2024", left.get(0).getValue(DietModel.class).getDate_start());
        back(diets, keto, request);
        keto.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The list handed back toward main holds only the one remaining plan, so the deleted plan
        // is not carried back.
        assertEquals(1, shadowOf(keto).getResultIntent().getParcelableArrayListExtra("newketolist").size());
    }

    // ----- medications -----

    private static MedicationFragment list(MedicationSectionActivity section) {
        // Finds the list fragment among the section's fragments; the AssertionError stops the test
        // if there is none.
        for (Fragment f : section.getSupportFragmentManager().getFragments()) if (f instanceof MedicationFragment) return (MedicationFragment) f;
        throw new AssertionError();
    }

    private MedicationSectionActivity openMedications() throws Exception {
        main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_medications));
        MedicationSectionActivity section = open(MedicationSectionActivity.class, next(main));
        // Signed in, loading starts once the connection state is read; the section headers come in at its end.
        until(() -> !list(section).getMedicationList().isEmpty() && list(section).getMedicationList().get(0).getType() == 2);
        return section;
    }

    /** The photo row opens a chooser; the gallery answers with a picture of 40x30. */
    private void pickPhoto(NewMedicationActivity form) throws Exception {
        // Written to the cache directory as a real PNG, so the app can decode it from the path the
        // cursor reports.
        File photo = new File(app.getCacheDir(), "pill.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        deviceWithCamera();
        // The photo row is the last row of the form, found through the adapter's item count.
        tap(form, R.id.new_medication_recyclerview, ((RecyclerView) form.findViewById(R.id.new_medication_recyclerview)).getAdapter().getItemCount() - 1);
        Uri picked = Uri.parse("content://com.example.gallery/photos/7");
        RoboCursor cursor = new RoboCursor();
        // The cursor answers a query on the picked content URI with a single row whose DATA column
        // holds the file's path.
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{photo.getPath()}});
        shadowOf(form.getContentResolver()).setCursor(picked, cursor);
        // Delivers the chooser's answer as the result of the request the form just started, with
        // the picked URI as its data.
        shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void medicationWithPhotoIsStoredUnderTheUserShownAgainFromTheCloudAndDeleted() throws Exception {
        // One seizure dated today, of the first configured type, seeded so that the timeline chart
        // below has a bar of height 1.
        store("records/a", seizure(today, "10:00", "1:00", app.getResources().getStringArray(R.array.seizure_types)[0]).toMap());
        MedicationSectionActivity section = openMedications();
        section.findViewById(R.id.fab).performClick();
        Intent request = next(section);
        NewMedicationActivity form = open(NewMedicationActivity.class, request);
        ((EditText) row(form, R.id.new_medication_recyclerview, 0).findViewById(R.id.propertysheet_item_edittext)).setText("Keppra");
        ((EditText) row(form, R.id.new_medication_recyclerview, 1).findViewById(R.id.propertysheet_item_edittext)).setText("500 mg");
        pickPhoto(form);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        back(form, section, request);
        // Read back from the cloud to learn the image name the app chose for the upload.
        MedicationModel stored = cloud("medications").get(0).getValue(MedicationModel.class);
        assertEquals("Keppra", stored.getName());
        File image = storageFile(stored.getImagename());
        // The upload runs in the background, so the test waits for the file to appear in storage.
        until(image::exists);

        // Started again with no local copy of the photo, the list takes it from storage; without a
        // start date the medication is listed under "No data", after the three headers.
        assertTrue(new File(app.getFilesDir(), stored.getImagename() + ".png").delete());
        MedicationSectionActivity again = openMedications();
        MedicationItem shown = list(again).getMedicationList().get(3);
        assertEquals("Keppra", shown.getName());
        assertEquals(40, shown.getImage().getWidth());
        until(() -> !again.isProgressDialogShowing());
        // A top bar of 1 matches the single seizure seeded for today.
        assertEquals(1f, ((CombinedChart) again.findViewById(R.id.medication_timeline_chart)).getData().getBarData().getYMax(), 0f);

        // Row 3 is the medication's card, and its reminder toggle is written straight to the cloud
        // record checked below.
        row(again, R.id.medication_cardlist, 3).findViewById(R.id.medication_card_reminder).performClick();
        idle();
        assertTrue(cloud("medications").get(0).getValue(MedicationModel.class).getReminder());
        tap(again, R.id.medication_cardlist, 3);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        assertTrue(cloud("medications").isEmpty());
        // The delete also removes the image from storage, in the background.
        until(() -> !image.exists());
    }

    @Test
    public void afterARebootAlarmsComeFromTheUsersCloudAndTheAlarmShowsThePhotoFromStorage() throws Exception {
        // Two medications are saved through the app's own helper. As the expected alarm list
        // shows, only the first, whose flag is true, gets an alarm after the boot; the second has
        // its flag false and no picture.
        DbHelper.getInstance(app).saveMedicationToFirebase(new MedicationItem(1, "2024-01-01", " ", "Topamax", "50 mg",
                new String[]{"08:00", "null", "null", "null"}, 0, 0, true, "topamax", null, 2000));
        DbHelper.getInstance(app).saveMedicationToFirebase(new MedicationItem(2, "2024-01-01", " ", "Keppra", "500 mg",
                new String[]{"09:00", "null", "null", "null"}, 0, 0, false, "none", null, 4000));
        // Keto reminders in the cloud; the expected list below holds only the 21:45 time from
        // them.
        store("keto/reminders", new KetoModel(false, "7:00", true, "21:45").toMap());
        // The first medication's picture, 9 pixels wide, is placed only in storage, so the
        // notification's icon has to be fetched from there.
        storageFile("topamax").getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(storageFile("topamax"))) {
            Bitmap.createBitmap(9, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivering the boot broadcast makes the app schedule its alarms again from the signed-in
        // user's cloud data.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        List<String> set = new ArrayList<>();
        Intent medAlarm = null;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Keto alarms carry a reminder extra, so the alarm without one is the medication
            // alarm, which is fired by hand below.
            if (!fired.hasExtra("reminder")) medAlarm = fired;
            set.add((fired.hasExtra("reminder") ? "keto " + fired.getIntExtra("reminder", 0) : fired.getStringExtra("medName"))
                    + " " + new SimpleDateFormat("HH:mm").format(alarm.getTriggerAtMs()));
        }
        // Sorted so that the order of scheduling does not matter; String order puts uppercase
        // before lowercase, so the medication entry comes first.
        Collections.sort(set);
        assertEquals(List.of("Topamax 08:00", "keto 1047 21:45"), set);

        // The notification is posted asynchronously, so the test waits until one exists.
        new MedicationAlarmReceiver().onReceive(app, medAlarm);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        until(() -> notifications.size() == 1);
        Notification posted = notifications.getAllNotifications().get(0);
        // A width of 9 matches the picture in storage, and the local lookup afterwards returns the
        // same picture.
        assertEquals(9, ((BitmapDrawable) posted.getLargeIcon().loadDrawable(app)).getBitmap().getWidth());
        assertEquals(9, MedicationFragment.getLocalImage(app, "topamax").getWidth());
    }

    // ----- settings -----

    private SettingsActivity settings() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Starts the intent main sent, so the settings screen sees main's extras.
        return Robolectric.buildActivity(SettingsActivity.class, next(main)).setup().get();
    }

    private static void click(Activity settings, String key) {
        // Each preference is clicked through its fragment's screen, so that preference's own click
        // handling runs as it would on a tap.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    private void leave(SettingsActivity settings) {
        settings.onBackPressed();
        // Hands the settings result to main by hand, as the system would once the settings screen
        // finishes.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle();
    }

    /** Answers the document picker the screen just opened with uri. */
    private static void pick(Activity activity, Uri uri) {
        shadowOf(activity).receiveResult(next(activity), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String[] export(SettingsActivity settings) throws Exception {
        ByteArrayOutputStream seizures = new ByteArrayOutputStream(), ketones = new ByteArrayOutputStream();
        // Each picker answer is mapped to its own in-memory stream, so the two exported files can
        // be read back separately.
        shadowOf(settings.getContentResolver()).registerOutputStream(Uri.parse("content://docs/seizures"), seizures);
        shadowOf(settings.getContentResolver()).registerOutputStream(Uri.parse("content://docs/ketones"), ketones);
        click(settings, "exportdata");
        // The export asks for two documents in turn, seizures first and then ketones, so the order
        // of these pick calls matters.
        pick(settings, Uri.parse("content://docs/seizures"));
        pick(settings, Uri.parse("content://docs/ketones"));
        until(() -> !settings.isProgressDialogShowing());
        // The done message confirms that the export has finished before the streams are read.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(settings.getString(R.string.settings_exporteddata_done)));
        return new String[]{seizures.toString(), ketones.toString()};
    }

    private static void importFile(SettingsActivity settings, String text) throws Exception {
        // The hash of the text keeps the URIs of the two imports apart.
        Uri uri = Uri.parse("content://docs/import/" + text.hashCode());
        shadowOf(settings.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        click(settings, "importdata");
        pick(settings, uri);
        until(() -> !settings.isProgressDialogShowing());
        // A last idle lets work that is posted after the progress dialog closes finish as well.
        idle();
    }

    @Test
    public void exportDeleteLastDeleteAllAndImportWorkOnTheUsersRecords() throws Exception {
        for (int i = 1; i <= 2; i++) {
            SeizureModel s = seizure("2024-03-0" + i, "08:00", "0:45", "Absence");
            s.setId(i);
            store("records/k" + i, s.toMap());
        }
        // One reading whose -1.0 blood value is exported as a dash, while the false night flag is
        // exported as Morning.
        store("keto/ketones/a", Map.of("id", 1, "date", "2024-03-05", "time", "07:30", "ketoneUrine", "4.0", "ketoneBlood", "-1.0",
                "specificGravity", "1.020", "glucoseBlood", "5.0", "fluid", "250.0", "note", "fasting", "nightMeasurement", false));
        main();
        SettingsActivity settings = settings();
        String[] exported = export(settings);
        // Seizure rows have no header line, and blank fields come out as spaces between tabs.
        assertEquals("2024-03-01\t08:00\t0:45\t  \tAbsence\t \t \t \t  \t \n2024-03-02\t08:00\t0:45\t  \tAbsence\t \t \t \t  \t \n", exported[0]);
        assertEquals(DbHelper.getKetoneHeader(app) + "\n2024-03-05\t07:30\t4.0\t-\t1.020\t5.0\t250.0\tMorning\tfasting\n", exported[1]);

        click(settings, "deletelast");
        // Delete last asks about the later of the two records, naming its date and time.
        assertEquals(app.getString(R.string.deletealert_last, "2024-03-02", "08:00"), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(BUTTON_POSITIVE);
        assertEquals(1, cloud("records").size());
        leave(settings);
        settings = settings();
        click(settings, "deleteall");
        press(BUTTON_POSITIVE);
        assertTrue(cloud("records").isEmpty());

        // Clears keto as well, so the import below starts from an empty cloud and the counts show
        // that nothing was duplicated.
        store("keto", null);
        importFile(settings, exported[0]);
        importFile(settings, exported[1]);
        assertEquals(2, cloud("records").size());
        assertEquals(1, cloud("keto/ketones").size());
        // Exporting again after the import gives back the same text for both files, so export and
        // import round-trip.
        String[] again = export(settings);
        assertEquals(exported[0], again[0]);
        assertEquals(exported[1], again[1]);
    }
}
