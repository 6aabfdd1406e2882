/*
 * Drives the medication section end to end under Robolectric. Each test seeds medications,
 * seizures, diets or preferences through DbHelper and shared preferences, then opens MainActivity
 * and follows its medications menu into MedicationSectionActivity and from there the
 * new-medication form. It checks the stored records, the card texts, the AlarmManager schedule,
 * the notifications and the charts. Helpers wait for background loading by looping the main
 * looper, find form rows by position or by leading text, and answer date, time and photo dialogs.
 * Most expectations are computed from the current date and the default time zone, so they hold on
 * any day.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoModel;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.BarData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medications, their reminders and the boot receiver, reached from the main screen's menu. */
@Config(qualifiers = "w411dp-h2000dp")
public class MedicationsTest extends AppTest {
    /**
     * DAY is the date form the records use for start, end and dose dates; HM turns alarm trigger
     * times into local hour:minute so they can be matched with the times typed in.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd"), HM = new SimpleDateFormat("HH:mm");
    /**
     * Set by medicationsRequest, so a test can later send the section's result back to the main
     * screen and open its menu again.
     */
    private MainActivity main;
    /**
     * The intent the main screen started for the section; receiveResult needs this same intent to
     * route the section's result back to main.
     */
    private Intent mainRequest;
    /**
     * Counter behind med's request codes: the n-th medication seeded in a test gets n * 2000, so
     * the first gets 2000, the id under which its notification is looked up later.
     */
    private int requestCodes;

    /** Background work (AsyncTask, storage) ends on the main looper: loop it until done, at most ~10 s. */
    private static void until(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, and the sleep gives work on other threads
        // time to post its results before the looper is drained again.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        // One more idle runs the callbacks posted by the step that made the condition true, so the
        // views show its result.
        idle();
    }

    /**
     * Today moved by plusDays, in stored date form; day(-30) is thirty days ago, and Calendar.add
     * rolls over month and year ends.
     */
    private static String day(int plusDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plusDays);
        return DAY.format(c.getTime());
    }

    private MedicationItem med(String name, String start, String end, String dose, int frequency, int dow, boolean reminder, String image, String... times) {
        // A medication holds four time slots. Arrays.copyOf pads with Java nulls, and the loop
        // turns them into the text "null", the form stored records use, so two times give [t1, t2,
        // "null", "null"].
        String[] t = Arrays.copyOf(times, 4);
        for (int i = times.length; i < 4; i++) t[i] = "null";
        // Tests that need alarms for this item call MedicationFragment.addAlarms on the returned
        // object.
        MedicationItem item = new MedicationItem(0, start, end, name, dose, t, frequency, dow, reminder, image, null, ++requestCodes * 2000);
        DbHelper.getInstance(app).insertMedication(item);
        return item;
    }

    private Intent medicationsRequest() {
        // Starts the main screen and idles so its start-up work ends before the menu item is
        // chosen; the intent it then starts for a result is what the section activity is built
        // from.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_medications));
        mainRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return mainRequest;
    }

    private MedicationSectionActivity openMedications() throws Exception {
        // Builds the section from main's own request, so it gets whatever main put in it, and
        // returns only after the list has loaded.
        return loaded(Robolectric.buildActivity(MedicationSectionActivity.class, medicationsRequest()).setup().get());
    }

    private static MedicationSectionActivity loaded(MedicationSectionActivity section) throws Exception {
        // Waits until the list is not empty and its first entry has type 2, the entry type the
        // section headers use.
        final MedicationFragment list = fragment(section, MedicationFragment.class);
        // The section headers come in when loading has ended.
        until(() -> !list.getMedicationList().isEmpty() && list.getMedicationList().get(0).getType() == 2);
        // Returns the same activity so the call can wrap a build, as openMedications does.
        return section;
    }

    /** The picture row opens the chooser; the photo a camera app would take is written where it asks. */
    private File photoRow(NewMedicationActivity form, RecyclerView rows) throws Exception {
        deviceWithCamera();
        // Clicking the picture row starts a chooser for a result. Its first EXTRA_INITIAL_INTENTS
        // entry is the camera intent, and that intent's EXTRA_OUTPUT URI names the file to write.
        // peek leaves the started intent in place, so the test can later take it with getNext to
        // send the result.
        row(rows, app.getString(R.string.medication_image)).performClick();
        Intent camera = (Intent) shadowOf(form).peekNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The file is made under public Downloads, named by the last segment of the output URI;
        // tests write their image into it before returning the camera result.
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        // mkdirs creates the Downloads folder if it is missing, so the caller's FileOutputStream
        // can open the file.
        shot.getParentFile().mkdirs();
        return shot;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty ARGB bitmap is encoded as PNG, so a stream gets real image bytes of a known
        // size: png(40, 30) decodes back to 40x30.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The stored medication's picture as "width x height". */
    private String storedPicture() {
        // Loads <image name>.png of the first stored medication from the app's files; a missing or
        // undecodable file gives "none".
        Bitmap image = BitmapFactory.decodeFile(new File(app.getFilesDir(), DbHelper.getInstance(app).processMedications(false).get(0).getImageName() + ".png").getPath());
        return image == null ? "none" : image.getWidth() + "x" + image.getHeight();
    }

    private static <T extends Fragment> T fragment(MedicationSectionActivity section, Class<T> type) {
        // Returns the first attached fragment of the given type. When there is none, the test
        // fails with the type's name.
        for (Fragment f : section.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName());
    }

    /** The texts a view shows, joined with "|". */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A TextView with empty text adds nothing. Children are visited depth-first in child
        // order, so the joined string follows the layout, e.g. "Keppra|500 mg|" for the start of a
        // card.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static View row(RecyclerView rows, int position) {
        // Idling first lets pending adapter updates bind their holders. A position that is not
        // laid out has no holder, and the call then fails.
        idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(RecyclerView rows, String text) {
        idle();
        // Checks only laid-out children. The label plus "|" must start the row's text, so "Weekly"
        // matches a row whose first text is exactly "Weekly" and not a longer label that begins
        // with it. Finding a row by its text keeps working when added rows shift the positions.
        for (int i = 0; i < rows.getChildCount(); i++) if (texts(rows.getChildAt(i)).startsWith(text + "|")) return rows.getChildAt(i);
        throw new AssertionError(text);
    }

    private static void pick(View row, int year, int month, int day) {
        // Opens the row's date dialog, sets the date and confirms. The month is zero-based as in
        // DatePicker, so (2024, 0, 1) is 1 January 2024.
        row.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void time(View row, int hour, int minute, int button) {
        // Opens the row's time dialog, sets the picker and presses the given button. Tests confirm
        // with BUTTON_POSITIVE and delete the time row with BUTTON_NEUTRAL.
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.time_picker2)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.time_picker2)).setMinute(minute);
        dialog.getButton(button).performClick();
        idle();
    }

    private List<ScheduledAlarm> alarms() {
        // The shadow lists the alarms currently set, so cancelled alarms drop out.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Each alarm as "<medication or keto request code> HH:mm", sorted. */
    private List<String> scheduled() {
        List<String> set = new ArrayList<>();
        // The saved intent shows what kind of alarm it is. Keto reminders carry an int "reminder"
        // extra, and medication reminders carry "medName", which gives entries such as "keto 1047
        // 21:45" and "Keppra 08:00". Sorting makes the comparison independent of the order in
        // which alarms were set.
        for (ScheduledAlarm alarm : alarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            set.add((fired.hasExtra("reminder") ? "keto " + fired.getIntExtra("reminder", 0) : fired.getStringExtra("medName")) + " " + HM.format(alarm.getTriggerAtMs()));
        }
        Collections.sort(set);
        return set;
    }

    private static float bars(BarData data) {
        float sum = 0;
        // Adds up the Y values of the first data set, i.e. the seizures counted in the bars; three
        // days with one seizure each give 3.
        for (int i = 0; i < data.getDataSetByIndex(0).getEntryCount(); i++) sum += data.getDataSetByIndex(0).getEntryForIndex(i).getY();
        return sum;
    }

    private static int weekday(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar's day of week in the default zone, from Sunday = 1 to Saturday = 7.
        return c.get(Calendar.DAY_OF_WEEK);
    }

    private static int weekdayIn(int days) {
        // The weekday a given number of days from today, in Calendar's 1..7 numbering: shift to
        // 0..6, add, wrap modulo 7 and shift back. Friday (6) plus 3 gives (6 - 1 + 3) % 7 + 1 =
        // 2, Monday.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + days) % 7 + 1;
    }

    /** The new-medication form opened by request, with its name (unless null) and dose typed in. */
    private static NewMedicationActivity form(Intent request, String name, String dose) {
        // Row 0 holds the name and row 1 the dose, each with an edit text. A null name leaves row
        // 0 empty, so the first save is refused, which cameraPhotoIsKeptUprightAfterARefusedSave
        // needs.
        NewMedicationActivity form = Robolectric.buildActivity(NewMedicationActivity.class, request).setup().get();
        RecyclerView rows = form.findViewById(R.id.new_medication_recyclerview);
        if (name != null) ((EditText) row(rows, 0).findViewById(R.id.propertysheet_item_edittext)).setText(name);
        ((EditText) row(rows, 1).findViewById(R.id.propertysheet_item_edittext)).setText(dose);
        return form;
    }

    private void storeOpenDiet() {
        // The end date is a single space, the open-ended value the records use (as in med), so
        // this diet is still running and the keto entry is listed.
        DietModel diet = new DietModel();
        diet.setDate_start("2025-03-01");
        diet.setDate_end(" ");
        diet.setProtein("10");
        diet.setCarbs("5");
        diet.setFat("60");
        diet.setMct("0");
        DbHelper.getInstance(app).insertDiet(diet);
    }

    @Test
    public void listShowsCurrentPastAndNoDataWithImagesAndTheKetoDiet() throws Exception {
        // Writes a 7x5 picture under the name "keppra", the image name given to Keppra below, so
        // its entry carries that picture while "none" gets the default drawable.
        MedicationFragment.saveLocalImage(app, "keppra", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        // Keppra has no end and goes under Current; Depakine ended in 2023 and goes under Past;
        // Lorazepam has no start and no time and goes under No data.
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, true, "keppra", "08:00", "20:00");
        med("Depakine", "2023-01-01", "2023-06-01", "300 mg", 2, 3, false, "none", "09:00");
        med("Lorazepam", " ", " ", "1 mg", 0, 0, false, "none", app.getString(R.string.medication_notime));
        // With keto enabled and an open diet, a type-1 keto entry follows the current medications.
        prefs().edit().putBoolean("ketoenable", true).commit();
        storeOpenDiet();

        MedicationSectionActivity section = openMedications();
        List<MedicationItem> rows = fragment(section, MedicationFragment.class).getMedicationList();
        List<String> names = new ArrayList<>();
        for (MedicationItem m : rows) names.add(m.getType() == 1 ? "keto" : m.getName());
        // The headers are list entries too, so the list has seven entries for three medications
        // and the diet.
        assertEquals(Arrays.asList("Current", "Keppra", "keto", "Past", "Depakine", "No data", "Lorazepam"), names);
        assertEquals(7, rows.get(1).getImage().getWidth());
        assertEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.med_default).getWidth(), rows.get(4).getImage().getWidth());
        String shown = texts(section.findViewById(R.id.medication_cardlist));
        // The card shows both times in 12-hour form, each followed by three spaces, then frequency
        // 0 as "Daily" and the start date in medium form.
        assertTrue(shown, shown.contains("Keppra|500 mg|08:00 AM   08:00 PM   |Daily|Jan. 1, 2024|"));
        assertTrue(shown, shown.contains(app.getString(R.string.app_keto_name)));
    }

    @Test
    public void newMedicationFromTheFormIsStoredListedRemindedAndPassedBack() throws Exception {
        MedicationSectionActivity section = openMedications();
        // The floating button starts the form for a result; the request is kept so the form's
        // result can be sent back with it.
        section.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
        NewMedicationActivity form = form(request, "Keppra", "500 mg");
        RecyclerView rows = form.findViewById(R.id.new_medication_recyclerview);
        // Row 3 is the start date and row 4 the end date; an end of 1 December 2023 before a start
        // of 1 January 2024 must be refused.
        pick(row(rows, 3), 2024, 0, 1);
        pick(row(rows, 4), 2023, 11, 1);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        assertFalse(form.isFinishing());
        assertEquals(app.getString(R.string.dialog_message_error_invalid_date), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The neutral button of the end-date dialog clears the end, which the stored record later
        // shows as the open value " ".
        row(rows, 4).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The form allows at most four time rows, the four stored slots; the click that would add
        // a fifth shows the max-reminders toast.
        for (int i = 0; i < 4; i++) row(rows, app.getString(R.string.medication_more_times)).performClick();
        assertEquals(app.getString(R.string.medication_max_reminders), ShadowToast.getTextOfLatestToast());
        // Weekly from tomorrow, picked after the time rows moved it down, then two time rows deleted.
        row(rows, "Weekly").performClick();
        // Rows 8 to 11 are the four time rows. Row 11 is deleted before row 10, so the first
        // deletion does not move the second row's position.
        time(row(rows, 8), 8, 30, DialogInterface.BUTTON_POSITIVE);
        time(row(rows, 9), 20, 0, DialogInterface.BUTTON_POSITIVE);
        time(row(rows, 11), 0, 0, DialogInterface.BUTTON_NEUTRAL);
        time(row(rows, 10), 0, 0, DialogInterface.BUTTON_NEUTRAL);
        CheckBox reminder = row(rows, app.getString(R.string.medication_setreminder)).findViewById(R.id.propertysheet_item_checkbox);
        // The checkbox is marked pressed before the click, as a touch would leave it.
        reminder.setPressed(true);
        reminder.performClick();

        // A 40x30 PNG in the cache serves as the file the gallery hands over.
        File photo = new File(app.getCacheDir(), "pill.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        deviceWithCamera();
        row(rows, app.getString(R.string.medication_image)).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // The chooser's result is a content URI. The shadow resolver answers its DATA column with
        // the file's path, so the form can read the picture from that file.
        Uri picked = Uri.parse("content://com.example.gallery/photos/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{photo.getPath()}});
        shadowOf(form.getContentResolver()).setCursor(picked, cursor);
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // A valid form finishes on save, and its result intent is handed to the section as the
        // system would hand it.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(form.isFinishing());
        shadowOf(section).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        idle();

        MedicationItem stored = DbHelper.getInstance(app).processMedications(false).get(0);
        // Start and end are concatenated, so the open end " " shows as the space before the times.
        // The times keep their slot order with "null" in the unused slots, and frequency 2 is the
        // weekly choice.
        assertEquals("Keppra 500 mg 2024-01-01 [08:30, 20:00, null, null] 2 true", stored.getName() + " " + stored.getDose() + " "
                + stored.getStartTime() + stored.getEndTime() + Arrays.toString(stored.getTimes()) + " " + stored.getFrequency() + " " + stored.isReminder());
        // Weekly from tomorrow stores tomorrow's weekday.
        assertEquals(weekdayIn(1), stored.getDayofweek());
        assertTrue(new File(app.getFilesDir(), stored.getImageName() + ".png").exists());
        // The new medication is the first entry after the Current header.
        assertEquals(stored.getId(), fragment(section, MedicationFragment.class).getMedicationList().get(1).getId());
        // Two set times give two alarms, each repeating every seven days on tomorrow's weekday.
        assertEquals(2, alarms().size());
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(TimeUnit.DAYS.toMillis(7), alarm.getIntervalMs());
            assertEquals(weekdayIn(1), weekday(alarm.getTriggerAtMs()));
        }
        String shown = texts(section.findViewById(R.id.medication_cardlist));
        assertTrue(shown, shown.contains("Keppra|500 mg|08:30 AM   08:00 PM   |"));

        // Leaving the section returns medicationchanged = true. Once main gets that result, its
        // next menu click passes the new list in the "medicationlist" extra.
        section.onBackPressed();
        assertTrue(shadowOf(section).getResultIntent().getBooleanExtra("medicationchanged", false));
        shadowOf(main).receiveResult(mainRequest, Activity.RESULT_OK, shadowOf(section).getResultIntent());
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_medications));
        ArrayList<MedicationItem> passed = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableArrayListExtra("medicationlist");
        assertEquals("Keppra", passed.get(0).getName());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void editAddsToTheDoseHistoryAndKeepsTheRepeatDay() throws Exception {
        // Weekly, on the weekday three days from today, with one reminder time.
        med("Keppra", "2024-01-01", " ", "500 mg", 2, weekdayIn(3), true, "none", "08:00");
        MedicationSectionActivity section = openMedications();
        RecyclerView cards = section.findViewById(R.id.medication_cardlist);
        // Clicking a card selects it, and the edit menu item then opens the form filled with that
        // medication.
        row(cards, 1).performClick();
        section.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
        NewMedicationActivity form = Robolectric.buildActivity(NewMedicationActivity.class, request).setup().get();
        // In this form, clicking the dose row opens a dialog with a text field.
        row(form.<RecyclerView>findViewById(R.id.new_medication_recyclerview), 1).performClick();
        AlertDialog dose = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dose.findViewById(R.id.dialog_edittext)).setText("750 mg");
        dose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(section).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        // The section shows a progress dialog while it stores the change, so the checks wait until
        // it closes.
        until(() -> !section.isProgressDialogShowing());

        List<MedicationItem> stored = DbHelper.getInstance(app).processMedications(false);
        assertEquals(1, stored.size());
        // The dose becomes a history of "dose§date¶" entries with the newest first. The seeded
        // "500 mg" had no date, so it keeps an empty date, and the new 750 mg is dated today.
        // Frequency and weekday stay unchanged.
        assertEquals("750 mg§" + day(0) + "¶500 mg§¶ 2 " + weekdayIn(3), stored.get(0).getDose() + " " + stored.get(0).getFrequency() + " " + stored.get(0).getDayofweek());
        assertEquals(1, alarms().size());
        // The single alarm is set again on the weekday it had.
        assertEquals(weekdayIn(3), weekday(alarms().get(0).getTriggerAtMs()));
        assertTrue(texts(cards), texts(cards).contains("Keppra|750 mg|"));
    }

    @Test
    public void deleteRemovesTheMedicationItsAlarmsAndImage() throws Exception {
        MedicationFragment.saveLocalImage(app, "keppra", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        // Alarms are set for Keppra so that there is something for the delete to cancel.
        MedicationFragment.addAlarms(app, med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, true, "keppra", "08:00", "20:00"));
        med("Depakine", "2024-06-01", " ", "300 mg", 0, 0, false, "none", "09:00");
        MedicationSectionActivity section = openMedications();
        RecyclerView cards = section.findViewById(R.id.medication_cardlist);
        // Select the card, then delete it from the menu; the deletion ends when the progress
        // dialog closes.
        row(cards, 1).performClick();
        section.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        until(() -> !section.isProgressDialogShowing());

        List<MedicationItem> stored = DbHelper.getInstance(app).processMedications(false);
        assertEquals("Depakine", stored.get(0).getName());
        assertEquals(1, stored.size());
        assertTrue(alarms().isEmpty());
        // The deletion also removes the keppra.png picture from the app's files.
        assertFalse(new File(app.getFilesDir(), "keppra.png").exists());
        assertFalse(texts(cards).contains("Keppra"));
        section.onBackPressed();
        assertTrue(shadowOf(section).getResultIntent().getBooleanExtra("medicationchanged", false));
    }

    @Test
    public void reminderCheckboxOnTheCardSetsAndCancelsTheAlarms() throws Exception {
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, false, "none", "08:00", "20:30");
        MedicationSectionActivity section = openMedications();
        CheckBox reminder = row(section.<RecyclerView>findViewById(R.id.medication_cardlist), 1).findViewById(R.id.medication_card_reminder);
        // Ticking the box sets one alarm per stored time and saves reminder = true; unticking
        // cancels both alarms and saves false.
        reminder.performClick();
        assertEquals(Arrays.asList("Keppra 08:00", "Keppra 20:30"), scheduled());
        assertTrue(DbHelper.getInstance(app).processMedications(false).get(0).isReminder());

        reminder.performClick();
        assertTrue(alarms().isEmpty());
        assertFalse(DbHelper.getInstance(app).processMedications(false).get(0).isReminder());
        section.onBackPressed();
        assertTrue(shadowOf(section).getResultIntent().getBooleanExtra("medicationchanged", false));
    }

    @Test
    public void firedRemindersPostTheirNotifications() throws Exception {
        MedicationFragment.saveLocalImage(app, "keppra", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        // The dose is a two-entry history; the notification text is expected to show 750 mg, the
        // entry with the later date.
        MedicationFragment.addAlarms(app, med("Keppra", "2024-01-01", " ", "500 mg§2024-01-01¶750 mg§2025-01-01¶", 0, 0, true, "keppra", "08:00"));
        // Only one keto alarm comes from this model, since two notifications are counted in all.
        KetoActivity.setReminders(app, new KetoModel(true, "7:15", false, "21:00"));
        // Each scheduled alarm's saved intent is handed straight to the receiver, as if the alarm
        // had fired.
        for (ScheduledAlarm alarm : alarms()) new MedicationAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, notifications.size());
        // The medication notification is posted under its request code, 2000.
        Notification med = notifications.getNotification(2000);
        assertEquals(app.getString(R.string.medication_alarmreceiver), med.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Keppra 750 mg", med.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The large icon is the stored 7x5 picture.
        assertEquals(7, ((android.graphics.drawable.BitmapDrawable) med.getLargeIcon().loadDrawable(app)).getBitmap().getWidth());
        // Tapping either notification opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(med.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification keto = notifications.getNotification(1046);
        assertEquals(app.getString(R.string.keto_reminder_title), keto.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(keto.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void afterARebootTheRemindersThatAreOnAreSetAgain() throws Exception {
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, true, "none", "08:00", "20:30");
        med("Depakine", "2024-06-01", " ", "300 mg", 0, 0, false, "none", "09:00");
        // A night reminder is switched on in the preferences, with its time.
        prefs().edit().putBoolean("reminder_night", true).putString("reminder_night_time", "21:45").commit();
        // The boot broadcast reaches the app's receiver. It sets again Keppra's two alarms
        // (reminder on), leaves Depakine out (reminder off) and schedules the night reminder,
        // which appears as "keto 1047".
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(Arrays.asList("Keppra 08:00", "Keppra 20:30", "keto 1047 21:45"), scheduled());
    }

    @Test
    public void timelineAndEffectivenessFollowTheSeizuresAndDoses() throws Exception {
        // The dose is 500 mg from 200 days ago and 1000 mg from 30 days ago.
        med("Keppra", day(-200), " ", "500 mg§" + day(-200) + "¶1000 mg§" + day(-30) + "¶", 0, 0, false, "none", "08:00");
        String[] types = app.getResources().getStringArray(R.array.seizure_types);
        // Two first-type seizures fall in the 500 mg period and one second-type seizure falls in
        // the 1000 mg period.
        for (int ago : new int[]{100, 50}) DbHelper.getInstance(app).insertSeizure(seizure(day(-ago), "10:00", "1:00", types[0]));
        DbHelper.getInstance(app).insertSeizure(seizure(day(-5), "10:00", "1:00", types[1]));
        MedicationSectionActivity section = openMedications();

        CombinedChart timeline = section.findViewById(R.id.medication_timeline_chart);
        // All three seizures are in the bars, and the one medication gives a single line data set.
        assertEquals(3f, bars(timeline.getData().getBarData()), 0f);
        assertEquals(1, timeline.getData().getLineData().getDataSetCount());
        // Only the second type: the filter stays when the legend's medication choice is confirmed.
        section.onOptionsItemSelected(new RoboMenuItem(R.id.action_seizuretypes));
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        ListView choices = filter.getListView();
        // Clicking the first type toggles it off, which leaves only the second type's single
        // seizure.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1f, bars(timeline.getData().getBarData()), 0f);
        section.findViewById(R.id.medication_timeline_legend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1f, bars(timeline.getData().getBarData()), 0f);

        MedicationEffectivenessFragment effectiveness = fragment(section, MedicationEffectivenessFragment.class);
        List<String> therapies = new ArrayList<>();
        // Each child page of the effectiveness fragment describes one therapy; sorting the texts
        // puts Therapy 0 first.
        for (Fragment page : effectiveness.getChildFragmentManager().getFragments()) therapies.add(texts(page.getView()));
        Collections.sort(therapies);
        assertEquals(2, therapies.size());
        // The fifth text is the seizure count in each dose period: two at 500 mg and one at 1000
        // mg.
        assertTrue(therapies.get(0), therapies.get(0).matches("Therapy 0\\|[^|]*\\|[^|]*\\|[^|]*\\|2\\|\\d+\\|Keppra\\|500 mg\\|"));
        assertTrue(therapies.get(1), therapies.get(1).matches("Therapy 1\\|[^|]*\\|[^|]*\\|[^|]*\\|1\\|\\d+\\|Keppra\\|1000 mg\\|"));
    }

    /** The first alarm comes at the time on the first fitting day after now; later ones every 1, 2 or 7 days. */
    @Test
    public void alarmTimesFollowTheRepeatRule() {
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK);
        // frequency, stored weekday (every other day: first day number), first fitting day from today, repeat in days
        int[][] cases = {{0, 0, 0, 1}, {1, MedicationFragment.dayNumber(now), 0, 2}, {2, weekdayIn(3), 3, 7}, {2, today, 0, 7}};
        for (int[] c : cases) {
            // Each case uses request code 4000 and the times 06:15 and 22:40, which differ in
            // HH:mm so each alarm can be found by its time.
            MedicationItem item = new MedicationItem(1, "2024-01-01", " ", "Keppra", "500 mg", new String[]{"06:15", "22:40", "null", "null"}, c[0], c[1], true, "none", null, 4000);
            MedicationFragment.addAlarms(app, item);
            for (String time : new String[]{"06:15", "22:40"}) {
                Calendar first = Calendar.getInstance();
                first.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
                first.set(Calendar.MINUTE, Integer.parseInt(time.substring(3)));
                // A first time that is not after now moves on by the repeat interval. At 23:00,
                // for example, the daily 06:15 alarm is expected tomorrow, and the weekly 22:40
                // alarm from today is expected in seven days.
                first.add(Calendar.DATE, c[2]);
                while (!first.after(now)) first.add(Calendar.DATE, c[3]);
                ScheduledAlarm alarm = null;
                // Finds the alarm whose local HH:mm equals the time.
                for (ScheduledAlarm a : alarms()) if (HM.format(a.getTriggerAtMs()).equals(time)) alarm = a;
                String at = Arrays.toString(c) + " " + time;
                // Compared in whole minutes, because the expected Calendar keeps the seconds of
                // now.
                assertEquals(at, first.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
                assertEquals(at, TimeUnit.DAYS.toMillis(c[3]), alarm.getIntervalMs());
            }
            // Both alarms are cancelled, so the next case starts from an empty schedule.
            MedicationFragment.removeAlarms(app, item);
            assertTrue(alarms().isEmpty());
        }
    }

    /** On a Saturday, every other day starting tomorrow is shown as tomorrow and first reminds on Sunday. */
    @Test
    public void everyOtherDayStartingTomorrowOnASaturday() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The finally block puts back the real default zone for the tests that follow.
        try {
            // The local day is moved on to the coming Saturday.
            int toSaturday = (Calendar.SATURDAY - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) + 7) % 7;
            // toSaturday is the number of days from today in UTC to the next Saturday, 0 on a
            // Saturday. A zone offset of that many whole days makes the local date that Saturday
            // while the clock time stays the same. For a UTC Wednesday (4) it is (7 - 4 + 7) % 7 =
            // 3 days.
            TimeZone.setDefault(new SimpleTimeZone((int) TimeUnit.DAYS.toMillis(toSaturday), "Saturday"));
            MedicationSectionActivity section = openMedications();
            section.findViewById(R.id.fab).performClick();
            Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
            NewMedicationActivity form = form(request, "Keppra", "500 mg");
            RecyclerView rows = form.findViewById(R.id.new_medication_recyclerview);
            // Choosing every other day marks its row "Starting tomorrow".
            row(rows, "Every other day").performClick();
            assertTrue(texts(row(rows, "Every other day")).contains("|Starting tomorrow|"));
            CheckBox reminder = row(rows, app.getString(R.string.medication_setreminder)).findViewById(R.id.propertysheet_item_checkbox);
            reminder.setPressed(true);
            reminder.performClick();
            form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
            back(form, section, request);

            String shown = texts(section.findViewById(R.id.medication_cardlist));
            // The card shows the default 08:00 AM and "tomorrow" in place of a start date.
            assertTrue(shown, shown.contains("Keppra|500 mg|08:00 AM   |tomorrow|"));
            assertEquals(1, alarms().size());
            // With the local day a Saturday, the first reminder falls on Sunday.
            assertEquals(Calendar.SUNDAY, weekday(alarms().get(0).getTriggerAtMs()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Opening the timeline tab, and then leaving, while the list still loads. */
    @Test
    public void timelineTabAndLeavingWhileTheListLoads() throws Exception {
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, false, "none", "08:00");
        Intent request = medicationsRequest();
        List<Runnable> loading = new ArrayList<>();
        // Background tasks are queued in loading instead of run, so the list is still empty when
        // the timeline tab opens.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<MedicationSectionActivity> controller = Robolectric.buildActivity(MedicationSectionActivity.class, request).setup();
        assertTrue(fragment(controller.get(), MedicationFragment.class).getMedicationList().isEmpty());
        controller.get().<ViewPager>findViewById(R.id.medication_pager).setCurrentItem(1);
        // One second of looper time lets the page change and its menu work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Neither the menu of the timeline tab nor the load ending after the screen has gone may fail.
        controller.get().onBackPressed();
        // The full teardown comes first, then the queued loads run against the destroyed screen;
        // the test passes if nothing throws.
        controller.pause().stop().destroy();
        for (Runnable load : loading) load.run();
        idle();
    }

    @Test
    public void afterTheScreenIsRecreatedTheKetoCardIsListedOnceAndTheTimelineOpens() throws Exception {
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, false, "none", "08:00");
        prefs().edit().putBoolean("ketoenable", true).commit();
        storeOpenDiet();
        ActivityController<MedicationSectionActivity> controller = Robolectric.buildActivity(MedicationSectionActivity.class, medicationsRequest()).setup();
        loaded(controller.get());
        // recreate builds a new activity from the saved state, and loaded waits for its list
        // again.
        controller.recreate();

        List<String> names = new ArrayList<>();
        for (MedicationItem m : fragment(loaded(controller.get()), MedicationFragment.class).getMedicationList()) names.add(m.getType() == 1 ? "keto" : m.getName());
        // The keto entry appears once, and the Past and No data headers are listed even with
        // nothing under them.
        assertEquals(Arrays.asList("Current", "Keppra", "keto", "Past", "No data"), names);
        controller.get().<ViewPager>findViewById(R.id.medication_pager).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The timeline starts after 31 January; a therapy from 30 March is marked in March, its second month. */
    @Test
    public void therapyLinesFallInTheMonthTheTherapyStarts() throws Exception {
        // Two years back, so the whole timeline lies in the past.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
        // A seizure on 10 February gives the timeline its data.
        DbHelper.getInstance(app).insertSeizure(seizure(year + "-02-10", "10:00", "1:00", app.getResources().getStringArray(R.array.seizure_types)[0]));
        med("Keppra", year + "-01-10", " ", "500 mg§" + year + "-01-10¶1000 mg§" + year + "-03-30¶", 0, 0, false, "none", "08:00");
        MedicationSectionActivity section = openMedications();
        section.<ViewPager>findViewById(R.id.medication_pager).setCurrentItem(1);
        // The show-therapies menu item draws a limit line for each dose change within the
        // timeline.
        section.onOptionsItemSelected(new RoboMenuItem(R.id.action_showtherapies));

        List<LimitLine> lines = section.<CombinedChart>findViewById(R.id.medication_timeline_chart).getXAxis().getLimitLines();
        assertEquals(1, lines.size());
        // Only the 30 March change gets a line, at x = 1; the 10 January start lies before the
        // timeline.
        assertEquals(1f, lines.get(0).getLimit(), 0f);
    }

    @Test
    public void afterARebootALineThatFailsInTheMedicationFileSkipsOnlyItself() throws Exception {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), app.getString(R.string.medication_filename)))) {
            // Each record is a tab-separated line in the order of MedicationItem's fields, with
            // the times joined by "_". The blank line between the two records is the one that
            // cannot be read.
            out.write("1\t2024-01-01\t \tKeppra\t500 mg\t08:00_20:30\t0\t0\t1\tnone\t2000\n\n");
            out.write("2\t2024-06-01\t \tDepakine\t300 mg\t09:00\t0\t0\t1\tnone\t4000\n");
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Both records on either side of the blank line are scheduled, and Keppra's "08:00_20:30"
        // gives two alarms.
        assertEquals(Arrays.asList("Depakine 09:00", "Keppra 08:00", "Keppra 20:30"), scheduled());
    }

    /** A camera photo is kept when the first save is refused for a missing name, and is stored upright. */
    @Test
    public void cameraPhotoIsKeptUprightAfterARefusedSave() throws Exception {
        MedicationSectionActivity section = openMedications();
        section.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
        NewMedicationActivity form = form(request, null, "500 mg");
        RecyclerView rows = form.findViewById(R.id.new_medication_recyclerview);
        // The 40x30 JPEG is written to the file the camera intent named.
        File shot = photoRow(form, rows);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // As camera apps do, the photo is tagged upright.
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        // The camera result is OK with no data intent, so the form reads the photo from the output
        // file.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        // The save is refused for the missing name, and the photo must survive that refusal.
        assertEquals(app.getString(R.string.medication_name_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) row(rows, 0).findViewById(R.id.propertysheet_item_edittext)).setText("Keppra");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(form.isFinishing());
        back(form, section, request);
        // The stored picture keeps the size 40x30, so it is still the right way up, and the
        // camera's file has been deleted.
        assertEquals("40x30", storedPicture());
        assertFalse(shot.exists());
    }

    /** A gallery picture whose provider gives no file path is read from the provider. */
    @Test
    public void galleryPhotoWithoutAFilePathIsStored() throws Exception {
        MedicationSectionActivity section = openMedications();
        section.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
        NewMedicationActivity form = form(request, "Keppra", "500 mg");
        RecyclerView rows = form.findViewById(R.id.new_medication_recyclerview);
        photoRow(form, rows);
        Uri picked = Uri.parse("content://com.example.gallery/photos/8");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        // The DATA column is null, so there is no file path and the form must read the provider's
        // stream.
        cursor.setResults(new Object[][]{{null}});
        shadowOf(form.getContentResolver()).setCursor(picked, cursor);
        // The stream registered for the URI holds a 40x30 PNG.
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(40, 30)));
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));

        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        back(form, section, request);
        assertEquals("40x30", storedPicture());
    }

    /** Editing a medication with a photo: the photo chooser is cancelled and the form saved. */
    @Test
    public void aCancelledPhotoChoiceKeepsTheStoredPhoto() throws Exception {
        MedicationFragment.saveLocalImage(app, "keppra", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        med("Keppra", "2024-01-01", " ", "500 mg", 0, 0, false, "keppra", "08:00");
        MedicationSectionActivity section = openMedications();
        row(section.<RecyclerView>findViewById(R.id.medication_cardlist), 1).performClick();
        section.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent request = shadowOf(section).getNextStartedActivityForResult().intent;
        NewMedicationActivity form = Robolectric.buildActivity(NewMedicationActivity.class, request).setup().get();
        photoRow(form, form.findViewById(R.id.new_medication_recyclerview));
        // Cancelling the chooser and then saving keeps the image name "keppra" and its 7x5 file.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        shadowOf(section).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        until(() -> !section.isProgressDialogShowing());

        assertEquals("keppra", DbHelper.getInstance(app).processMedications(false).get(0).getImageName());
        assertEquals("7x5", storedPicture());
    }
}
