/*
 * Robolectric tests that drive the keto screens as a user would, checking their results in the
 * database, the preferences, the alarm manager and the views. Each test seeds readings, seizures
 * or diets through DbHelper first, then opens MainActivity with keto enabled and picks the keto
 * menu item. Each screen after that is built from the intent its parent started for a result,
 * copied through a parcel. A finished screen's result goes back with back(). The fields main,
 * ketoRequest and listRequest carry those requests between helpers, so openKeto must run before
 * diets, and diets before reopened or addDiet.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ketone readings, reminders, units, diets and their comparison, reached from the main screen's keto menu. */
public class KetoTest extends AppTest {
    /**
     * Adapter positions of rows in the reading form's list, used with tap and row.
     */
    private static final int URINE = 2, GLUCOSE = 6, FLUID = 8, NOTE = 10, NIGHT_REMINDER = 13;
    private static final int FORM = R.id.new_keto_recyclerview, DIET_FORM = R.id.new_keto_diet_recyclerview;
    /**
     * Set by openKeto; tests that leave the dashboard hand its result back here with ketoRequest.
     */
    private MainActivity main;
    /**
     * ketoRequest started the dashboard; listRequest is the latest diet-list request, replaced by
     * diets and reopened so back() always answers the list that is open now.
     */
    private Intent ketoRequest, listRequest;

    private KetoActivity openKeto() throws Exception {
        // Committed before MainActivity is built, so the preference is in place when the main
        // screen is created.
        prefs().edit().putBoolean("ketoenable", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_keto));
        // The keto menu item starts the dashboard for a result; that request is kept for the
        // return to main.
        ketoRequest = next(main);
        return loaded(open(KetoActivity.class, ketoRequest));
    }

    /** The dashboard's loaders run in the background; its progress dialog must go once both are in. */
    private static KetoActivity loaded(KetoActivity keto) throws Exception {
        // Polls at most 500 times at 20 ms, about ten seconds. The real sleep lets background
        // threads finish, and idle() runs whatever they posted to the main looper. The assert
        // fails the test if the dialog is still up after that.
        for (int i = 0; i < 500 && keto.isProgressDialogShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(keto.isProgressDialogShowing());
        return keto;
    }

    private KetoDietActivity diets(KetoActivity keto) {
        keto.onOptionsItemSelected(new RoboMenuItem(R.id.action_ketodiet));
        // Kept in listRequest so that reopened and addDiet can hand the list's result back to the
        // dashboard.
        listRequest = next(keto);
        return open(KetoDietActivity.class, listRequest);
    }

    /** A saved diet list closes; the dashboard reloads and opens it again. */
    private KetoDietActivity reopened(KetoActivity keto, KetoDietActivity diets) throws Exception {
        assertTrue(diets.isFinishing());
        // The list's result goes to the dashboard, which reloads; the next started activity taken
        // after that must be the list again.
        back(diets, keto, listRequest);
        loaded(keto);
        listRequest = next(keto);
        return open(KetoDietActivity.class, listRequest);
    }

    private static <T extends Activity> T open(Class<T> type, Intent request) {
        // Fails early if the parent started a different screen than expected.
        assertEquals(type.getName(), request.getComponent().getClassName());
        // Built from a parcel copy, so the screen gets copied extras and cannot change the
        // parent's objects.
        return Robolectric.buildActivity(type, copy(request)).setup().visible().get();
    }

    private static Intent next(Activity activity) {
        // Takes the next activity the given one started for a result; each call moves on to the
        // following one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static AlertDialog dialog() {
        // Whatever dialog opened last, cast to the androidx AlertDialog the screens use.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void choose(int item) {
        // Passes item as both position and id, then confirms with OK.
        dialog().getListView().performItemClick(null, item, item);
        press(BUTTON_POSITIVE);
    }

    private static void enter(String value, boolean us) {
        ((EditText) dialog().findViewById(R.id.dialog_edittext)).setText(value);
        ((RadioButton) dialog().findViewById(us ? R.id.dialog_option2 : R.id.dialog_option1)).setChecked(true);
        press(BUTTON_POSITIVE);
    }

    private static boolean usPreselected(Activity entry, int position) {
        tap(entry, FORM, position);
        // Reads only the preselected unit; Cancel then closes the dialog so the form is left
        // unchanged.
        boolean us = ((RadioButton) dialog().findViewById(R.id.dialog_option2)).isChecked();
        press(BUTTON_NEGATIVE);
        return us;
    }

    /** Save asks "morning?" unless nothing was measured. */
    private static void save(NewKetoActivity entry, boolean morning) {
        // isFinishing is the sign that no morning question came up; then no button is pressed.
        entry.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        if (!entry.isFinishing()) press(morning ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
    }

    private static void pickDate(int daysBack) {
        // A negative daysBack picks a future date: pickDate(-1) is tomorrow.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysBack);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String day(int daysBack, SimpleDateFormat format) {
        // Counts back from the current time, so day(0, format) is today and day(1, format)
        // yesterday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysBack);
        return format.format(c.getTime());
    }

    private KetoneModel reading(int daysBack, String time, String urine, boolean night) {
        // Blood ketones and specific gravity are "-1.0"; glucose 5.0 and fluid 500.0 are the
        // values later converted to US units. The model is returned so StatisticsKeto can be fed
        // without the database.
        KetoneModel k = new KetoneModel();
        k.setDate(day(daysBack, Statistics.recordDateFormat));
        k.setTime(time);
        k.setKetoneUrine(urine);
        k.setKetoneBlood("-1.0");
        k.setSpecificGravity("-1.0");
        k.setGlucoseBlood("5.0");
        k.setFluid("500.0");
        k.setNote(" ");
        k.setNightMeasurement(night);
        DbHelper.getInstance(app).insertKetone(k);
        return k;
    }

    /** Even days back at 09:00, odd ones at 15:00. */
    private void seizures(int... daysBack) {
        // Parity picks the time: for example, 2 days back gives 09:00 and 1 day back 15:00.
        for (int d : daysBack) DbHelper.getInstance(app).insertSeizure(seizure(day(d, Statistics.recordDateFormat), d % 2 == 0 ? "09:00" : "15:00", "1:00", "Tonic"));
    }

    /** Stored newest first, as the diet list saves them: an open MCT diet and the classic one it closed. */
    private void storeDiets() {
        // type 1 runs first, so the MCT diet is inserted before the classic one. The MCT diet
        // starts 10 days back with end " " and 30 g MCT; the classic one runs from 60 to 10 days
        // back with 0 MCT.
        for (int type = 1; type >= 0; type--) {
            DietModel d = new DietModel();
            d.setDate_start(day(type == 1 ? 10 : 60, KetoDietActivity.formatDateDiet));
            d.setDate_end(type == 1 ? " " : day(10, KetoDietActivity.formatDateDiet));
            d.setType(type);
            d.setProtein("20.0");
            d.setCarbs("10.0");
            d.setFat("60.0");
            d.setMct(type == 1 ? "30.0" : "0.0");
            d.setNote(" ");
            DbHelper.getInstance(app).insertDiet(d);
        }
    }

    private KetoDietActivity addDiet(KetoActivity keto, KetoDietActivity diets, int daysBack, int type, String... amounts) throws Exception {
        // The form's rows: 0 is the start date, 2 the type dialog, and the amounts begin at row 4.
        diets.findViewById(R.id.ketodiet_fab).performClick();
        Intent request = next(diets);
        NewKetoDietActivity form = open(NewKetoDietActivity.class, request);
        tap(form, DIET_FORM, 0);
        pickDate(daysBack);
        tap(form, DIET_FORM, 2);
        choose(type);
        for (int i = 0; i < amounts.length; i++) {
            tap(form, DIET_FORM, 4 + i);
            // An amount ending " oz" is typed without that suffix in the US unit; "1 oz" becomes
            // "1" with option2 checked.
            enter(amounts[i].replace(" oz", ""), amounts[i].endsWith(" oz"));
        }
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        // The saved form's result goes to the list, which then closes and is reopened by the
        // dashboard.
        back(form, diets, request);
        return reopened(keto, diets);
    }

    /**
     * One morning reading of 1.5 and one night reading of 2.5 come from yesterday, with one
     * seizure on each of the two days before today.
     */
    @Test
    public void dashboardShowsTheCategoryLinesSeizureBarsAndAveragesOfEachPeriod() throws Exception {
        reading(1, "08:00", "1.5", false);
        reading(1, "20:00", "2.5", true);
        seizures(2, 1);
        KetoActivity keto = openKeto();

        CombinedChart week = keto.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.keto_chart);
        LineData lines = week.getData().getLineData();
        assertEquals(5f, lines.getDataSetByIndex(0).getEntryForIndex(0).getX(), 0f);
        assertEquals(1.5f, lines.getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01f);
        assertEquals(2.5f, lines.getDataSetByIndex(1).getEntryForIndex(0).getY(), 0.01f);
        // Each day holds one seizure, so the tallest bar is 1.
        assertEquals(1f, week.getData().getBarData().getYMax(), 0f);
        // All the data lies within the last two days, so each of the three pages shows the same
        // averages.
        for (int page = 0; page < 3; page++) {
            ((ViewPager) keto.findViewById(R.id.keto_viewpager)).setCurrentItem(page);
            idle();
            assertEquals("1.5", text(keto, R.id.keto_stats_avg_morning_value));
            assertEquals("2.5", text(keto, R.id.keto_stats_avg_night_value));
            assertEquals("1", text(keto, R.id.keto_stats_avg_seizures_value));
            assertEquals("1", text(keto, R.id.keto_stats_total_seizure_value));
        }
    }

    @Test
    public void seizureTrendOfEachPageComparesWithThePeriodBefore() throws Exception {
        // Nights: 3 and 5 days back this week, 9 in the week before; 41 days back is the 4 weeks
        // before (night), as is 40 (morning).
        seizures(3, 5, 9, 40, 41);
        KetoActivity keto = openKeto();
        // Expected average and total trends for page 0, then page 1. The totals match the night
        // seizures: 2 against 1 on page 0 is +100%, and 3 against 1 on page 1 is +200%.
        String[][] trends = {{"0%", "+100%"}, {"-100%", "+200%"}};
        for (int page = 0; page < 2; page++) {
            ((ViewPager) keto.findViewById(R.id.keto_viewpager)).setCurrentItem(page);
            idle();
            assertEquals(trends[page][0], text(keto, R.id.keto_stats_avg_seizures_trend));
            assertEquals(trends[page][1], text(keto, R.id.keto_stats_total_seizure_trend));
        }
    }

    @Test
    public void readingInUsUnitsIsStoredInSiShownOnDashboardAndDayAndEditableThere() throws Exception {
        // The reading is entered through the dashboard's button, and its result returns to the
        // dashboard.
        KetoActivity keto = openKeto();
        keto.findViewById(R.id.keto_fab).performClick();
        Intent request = next(keto);
        NewKetoActivity entry = open(NewKetoActivity.class, request);
        // A lone decimal mark is no number: the row stays empty.
        tap(entry, FORM, URINE);
        enter(".", false);
        assertEquals(app.getString(R.string.newketo_add_urine), ((TextView) row(entry, FORM, URINE).findViewById(R.id.propertysheet_item_title)).getText().toString());
        // Entered in US units: urine 15 mg/dL is stored as 1.5, glucose 90 mg/dL as 5.0, and 10
        // fl.oz as about 295.7 ml.
        tap(entry, FORM, URINE);
        enter("15", true);
        tap(entry, FORM, GLUCOSE);
        enter("90", true);
        tap(entry, FORM, FLUID);
        enter("10", true);
        save(entry, true);
        back(entry, keto, request);
        KetoneModel stored = DbHelper.getInstance(app).getKetones(Calendar.getInstance()).get(0);
        assertEquals("1.5", stored.getKetoneUrine());
        assertEquals("5.0", stored.getGlucoseBlood());
        assertEquals(295.7f, Float.parseFloat(stored.getFluid()), 0.1f);
        // The dashboard average follows the unit just used for urine, so 1.5 is shown as 15.0.
        assertEquals("15.0", text(keto, R.id.keto_stats_avg_morning_value));

        // Home leaves the dashboard; its result returns to the main screen, whose day list is
        // checked next.
        keto.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(keto, main, ketoRequest);
        // The day's card names each value in its unit; blood ketones, left empty, show nothing.
        View card = row(main, R.id.calendar_list, 0);
        assertEquals("Urine ketones: 15.00 mg/dL", ((TextView) card.findViewById(R.id.ketone_card_urine)).getText().toString());
        assertEquals("", ((TextView) card.findViewById(R.id.ketone_card_blood)).getText().toString());
        assertEquals("Blood glucose: 90.00 mg/dL", ((TextView) card.findViewById(R.id.ketone_card_glucose)).getText().toString());
        assertEquals("Fluid intake: 10.00 fl.oz", ((TextView) card.findViewById(R.id.ketone_card_fluid)).getText().toString());
        tap(main, R.id.calendar_list, 0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        request = next(main);
        entry = open(NewKetoActivity.class, request);
        ((EditText) row(entry, FORM, NOTE).findViewById(R.id.propertysheet_item_edittext)).setText("after dinner");
        // Answering no to the morning question marks the reading as a night measurement; the edit
        // replaces the stored reading instead of adding one.
        save(entry, false);
        back(entry, main, request);
        List<KetoneModel> edited = DbHelper.getInstance(app).getKetones(Calendar.getInstance());
        assertEquals(1, edited.size());
        assertEquals("after dinner", edited.get(0).getNote());
        assertTrue(edited.get(0).isNightMeasurement());
        assertEquals("1.5", edited.get(0).getKetoneUrine());
    }

    @Test
    public void nightReminderIsSavedAndScheduledDaily() throws Exception {
        KetoActivity keto = openKeto();
        keto.findViewById(R.id.keto_fab).performClick();
        Intent request = next(keto);
        NewKetoActivity entry = open(NewKetoActivity.class, request);
        // Only the night reminder is set and nothing is measured, so saving closes without the
        // morning question and stores no reading.
        tap(entry, FORM, NIGHT_REMINDER);
        ((TimePicker) dialog().findViewById(R.id.time_picker2)).setHour(20);
        ((TimePicker) dialog().findViewById(R.id.time_picker2)).setMinute(30);
        press(BUTTON_POSITIVE);
        View box = row(entry, FORM, NIGHT_REMINDER).findViewById(R.id.propertysheet_item_checkbox);
        // The box is marked pressed, as under a finger, before it is clicked.
        box.setPressed(true);
        box.performClick();
        save(entry, true);
        back(entry, keto, request);

        assertTrue(prefs().getBoolean(KetoActivity.SP_REMINDER_NIGHT, false));
        assertEquals("20:30", prefs().getString(KetoActivity.SP_REMINDER_NIGHT_TIME, null));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        // The alarm is compared by minutes of the day, 20 × 60 + 30, so the date it falls on does
        // not matter.
        assertEquals(20 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
        assertEquals(0, DbHelper.getInstance(app).getKetones(Calendar.getInstance()).size());
    }

    @Test
    public void unitChosenOnTheDashboardIsFollowedByItsCategoryOnEveryScreen() throws Exception {
        reading(1, "08:00", "1.5", false);
        KetoActivity keto = openKeto();
        // The centre strip chooses the category shown (item 3), and the left label chooses that
        // category's unit (item 1).
        keto.findViewById(R.id.keto_centerstrip).performClick();
        choose(3);
        keto.findViewById(R.id.keto_chart_left_label).performClick();
        choose(1);
        assertEquals("[mg/dL]", text(keto, R.id.keto_chart_left_label));
        // The 5.0 glucose reading appears as 90.0 mg/dL. The ketone unit preference stays unset,
        // because the choice belongs to glucose alone.
        assertEquals("90.0", text(keto, R.id.keto_stats_avg_morning_value));
        assertFalse(prefs().getBoolean("ketone_units_us", false));

        keto.findViewById(R.id.keto_fab).performClick();
        NewKetoActivity entry = open(NewKetoActivity.class, next(keto));
        // A new reading form preselects US units for glucose but not for urine.
        assertTrue(usPreselected(entry, GLUCOSE));
        assertFalse(usPreselected(entry, URINE));
    }

    @Test
    public void dietsAddedFromTheDashboardShowTheirCardAndCloseTheOlderDiet() throws Exception {
        seizures(30, 21, 5);
        KetoActivity keto = openKeto();
        // A classic diet from 60 days back, then an MCT diet from 10 days back with 1 oz of MCT.
        KetoDietActivity diets = addDiet(keto, diets(keto), 60, 0, "20", "10", "90");
        diets = addDiet(keto, diets, 10, 1, "20", "10", "60", "1 oz");

        // 1 oz is 28.35 g of MCT, adding about 235 kcal to 660 for 895 kcal, which is 26% MCT. Fat
        // and MCT (88.35 g) over 30 g of protein and carbs gives 2.9.
        assertEquals("2.9:1 with 26% MCT, 895 kcal", text(diets, R.id.diet_card_description));
        assertTrue(text(diets, R.id.diet_card_mct_text).endsWith("1.0 oz"));
        assertEquals("2.8", text(diets, R.id.diet_card_avg_seizures));
        assertEquals("+150%", text(diets, R.id.diet_card_trend_seizures));
        List<DietModelCard> stored = DbHelper.getInstance(app).processKetoDiet();
        assertEquals(2, stored.size());
        assertEquals(1, stored.get(0).getType());
        assertEquals(" ", stored.get(0).getDate_end());
        // The newer diet is open (end " "), and the older one ends on the day the newer one
        // starts.
        assertEquals(stored.get(0).getDate_start(), stored.get(1).getDate_end());
    }

    @Test
    public void editedDietKeepsItsIdAndDeletedDietIsGone() throws Exception {
        storeDiets();
        KetoActivity keto = openKeto();
        KetoDietActivity diets = diets(keto);
        // Card 1 is the classic diet. The edit changes row 6, its fat, to 100.
        tap(diets, R.id.ketodiet_cardlist, 1);
        diets.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent request = next(diets);
        NewKetoDietActivity form = open(NewKetoDietActivity.class, request);
        tap(form, DIET_FORM, 6);
        enter("100", false);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle();
        // The form's result keeps the id of the edited diet, 2, so the save replaces that diet
        // rather than adding another.
        assertEquals(2, ((DietModel) shadowOf(form).getResultIntent().getParcelableExtra("result")).getId());
        back(form, diets, request);
        diets = reopened(keto, diets);

        tap(diets, R.id.ketodiet_cardlist, 0);
        diets.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Moves the looper's clock one second on, so tasks posted with a delay by the delete run
        // before the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        diets.onBackPressed();
        List<DietModelCard> stored = DbHelper.getInstance(app).processKetoDiet();
        assertEquals(1, stored.size());
        assertEquals("100.0", stored.get(0).getFat());
    }

    @Test
    public void storedReadingWhoseTimeDoesNotReadIsNotSavedOverButLeftToCorrect() throws Exception {
        // A time such as "7.30" comes in with an imported file; saving asks for a readable one.
        reading(0, "7.30", "1.5", false);
        prefs().edit().putBoolean("ketoenable", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        tap(main, R.id.calendar_list, 0);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        NewKetoActivity entry = open(NewKetoActivity.class, next(main));
        // The stored time "7.30" is not a readable time, so the form stays open and the database
        // still holds the old time.
        save(entry, true);
        assertFalse(entry.isFinishing());
        assertEquals("7.30", DbHelper.getInstance(app).getKetones(Calendar.getInstance()).get(0).getTime());
    }

    @Test
    public void editedMctDietShowsItsDietKeepsItsTypeAndTakesItsWeightInTheDeviceLocale() throws Exception {
        storeDiets();
        KetoDietActivity diets = diets(openKeto());
        tap(diets, R.id.ketodiet_cardlist, 0);
        diets.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        NewKetoDietActivity form = open(NewKetoDietActivity.class, next(diets));
        // The form's title repeats the stored MCT diet's description: 10 carbs, 20 protein, 60
        // fat, 30 MCT.
        assertEquals(KetoDietActivity.calculateDiet(app, 1, 10, 20, 60, 30), text(form, R.id.new_keto_diet_title));
        // OK on the type dialog as it opens keeps the type it shows, with its MCT row.
        tap(form, DIET_FORM, 2);
        press(BUTTON_POSITIVE);
        // The MCT type keeps its MCT row, giving 10 rows in all.
        assertEquals(10, ((RecyclerView) form.findViewById(DIET_FORM)).getAdapter().getItemCount());
        // A lone decimal mark changes nothing; a device writing a decimal comma shows the fat as
        // "60,000" and takes "60,5".
        tap(form, DIET_FORM, 6);
        enter(".", false);
        // The default locale is switched only after the first entry; the next dialog then formats
        // the fat with a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        tap(form, DIET_FORM, 6);
        assertEquals("60,000", ((EditText) dialog().findViewById(R.id.dialog_edittext)).getText().toString());
        enter("60,5", false);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        DietModel saved = shadowOf(form).getResultIntent().getParcelableExtra("result");
        assertEquals(1, saved.getType());
        // "60,5" typed in the German locale is stored with a decimal point.
        assertEquals("60.5", saved.getFat());
    }

    @Test
    public void dietWithReadingsButNoSeizuresAveragesNoSeizuresAndItsZeroReadings() throws Exception {
        storeDiets();
        // The reading from 4 days back falls inside the open MCT diet, which began 10 days back.
        reading(4, "08:00", "0.0", false);
        KetoDietActivity diets = diets(openKeto());
        assertEquals("0.0", text(diets, R.id.diet_card_avg_seizures));
        assertEquals("0.0", text(diets, R.id.diet_card_avg_ketone_morning));
    }

    @Test
    public void compareDrawsTheDietsTheLegendChoosesInTheChosenCategory() throws Exception {
        storeDiets();
        seizures(30, 5);
        reading(4, "08:00", "1.5", false);
        KetoActivity keto = openKeto();
        KetoDietActivity diets = diets(keto);
        LineChart chart = diets.findViewById(R.id.keto_compare_chart);
        // One data set per stored diet.
        assertEquals(2, chart.getData().getDataSetCount());

        diets.findViewById(R.id.keto_compare_legend).performClick();
        idle();
        // Legend item 0 leaves only the MCT diet; the data menu's item 1 then switches the chart
        // to urine ketones.
        choose(0);
        assertEquals(1, chart.getData().getDataSetCount());
        assertEquals(KetoDietActivity.calculateDiet(app, 1, 10, 20, 60, 30), chart.getData().getDataSetByIndex(0).getLabel());
        diets.onOptionsItemSelected(new RoboMenuItem(R.id.action_data));
        choose(1);
        assertEquals("Urine ketones", text(diets, R.id.keto_compare_ylabel));
        // The 1.5 urine reading from 4 days back is the MCT diet's first point.
        assertEquals(1.5f, chart.getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0.01f);
    }

    @Test
    public void eachCategoryConvertsByItsOwnUnitSetting() {
        // Readings are converted when they are queried, so preferences changed after addEntry
        // still apply.
        StatisticsKeto stats = new StatisticsKeto(app);
        stats.addEntry(reading(1, "08:00", "1.5", false));
        prefs().edit().putBoolean("ketone_units_us", true).commit();
        // With ketone units in US, urine 1.5 becomes 15, while glucose 5 and fluid 500 stay in SI.
        assertEquals(15f, stats.getKetoneLevel(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_KETONE_URINE), 0.01f);
        assertEquals(5f, stats.getKetoneLevel(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_GLUCOSE), 0.01f);
        assertEquals(500f, stats.getKetoneLevel(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_FLUID), 0.01f);
        prefs().edit().putBoolean("ketone_units_us", false).putBoolean("glucose_units_us", true).commit();
        // Index 5 of the week array is yesterday. Glucose in US turns 5 into 90, and urine stays
        // 1.5.
        assertEquals(1.5f, stats.getKetones(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_KETONE_URINE)[5], 0.01f);
        assertEquals(90f, stats.getKetones(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_GLUCOSE)[5], 0.01f);
        prefs().edit().putBoolean("glucose_units_us", false).putBoolean("fluids_units_us", true).commit();
        // 500 ml ÷ 29.57 ml per fl.oz ≈ 16.9, while glucose is back in SI.
        assertEquals(16.9f, stats.getKetoneLevel(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_FLUID), 0.01f);
        assertEquals(5f, stats.getKetoneLevel(StatisticsKeto.WEEK, true, StatisticsKeto.MEASUREMENT_GLUCOSE), 0.01f);
    }

    @Test
    public void openDietListedAfterAFinishedOneRunsUntilToday() {
        storeDiets();
        ArrayList<DietModelCard> cards = DbHelper.getInstance(app).processKetoDiet();
        Collections.reverse(cards); // the finished diet first, the open one after it
        StatisticsKeto stats = new StatisticsKeto(app);
        // The seizure, 5 days back, lies only inside the open diet. One stat carrying that diet's
        // id shows its blank end date was taken as today.
        stats.sortDietStats(cards, seizure(day(5, Statistics.recordDateFormat), "09:00", "1:00", "Tonic"));
        assertEquals(1, stats.getDietStats().size());
        assertEquals(cards.get(1).getId(), stats.getDietStats().get(0).getId());
    }

    @Test
    public void dietRatioAndCaloriesCountMctOnlyForMctDiets() {
        // Carbs and protein 10 + 20 g at 4 kcal and fat 90 g at 9 kcal give 930. For type 1, 30 g
        // of MCT at 8.3 kcal adds 249, making 1179.
        assertEquals(930, KetoDietActivity.calculateTotalCalories(0, 10, 20, 90, 30));
        assertEquals(1179, KetoDietActivity.calculateTotalCalories(1, 10, 20, 90, 30));
        // Ratios are fat over protein plus carbs: 90/30 = 3.0. With MCT it is (90+30)/30 = 4.0,
        // and 249 of 1179 kcal is 21% MCT.
        assertEquals("3.0:1 Classic, 930 kcal", KetoDietActivity.calculateDiet(app, 0, 10, 20, 90, 0));
        assertEquals("4.0:1 with 21% MCT, 1179 kcal", KetoDietActivity.calculateDiet(app, 1, 10, 20, 90, 30));
    }

    @Test
    public void dietDatesAfterTodayAndIncompleteDietsAreRefused() {
        // Built without an intent, the form starts as a new diet.
        NewKetoDietActivity form = Robolectric.buildActivity(NewKetoDietActivity.class).setup().visible().get();
        tap(form, DIET_FORM, 0);
        // A start date of tomorrow is refused with the error dialog, and the row keeps today.
        pickDate(-1);
        assertEquals(app.getString(R.string.dialog_message_error_invalid_date), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(day(0, KetoDietActivity.formatDateDiet), ((TextView) row(form, DIET_FORM, 0).findViewById(R.id.propertysheet_item_title)).getText().toString());
        tap(form, DIET_FORM, 1);
        // An end date of tomorrow leaves the end row blank.
        pickDate(-1);
        assertEquals(" ", ((TextView) row(form, DIET_FORM, 1).findViewById(R.id.propertysheet_item_title)).getText().toString());

        // With no type or amounts chosen, saving leaves the form open.
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertFalse(form.isFinishing());
    }
}
