/*
 * Robolectric tests that drive the main screen through menus, buttons and card taps, then check
 * what reaches the database, the calendar cards, the statistics pager and the graph pager. Forms
 * are opened from the intent the main screen queued for a result, and their result intent is
 * handed back through `request`, so `open` must run before `save`. `settle` advances the main
 * looper after each step so posted work and short delays finish before assertions. Records and
 * preferences are stored before `start`, because the screens read them while being set up.
 */
package com.belmelio.epilepsyjournal;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Seizure records, notes, calendar cards, statistics pages and main graphs, run from the main screen. */
@Config(qualifiers = "w411dp-h1500dp")
public class SeizureJournalTest extends AppTest {

    /** The form's timer pulses its text with an animator; frozen test time would replay its frames forever. */
    @Before
    public void instantAnimations() {
        // A duration scale of zero makes every animator jump to its end value, and this runs
        // before each test.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
    }

    /** Today, an hour ago (at midnight before 1 am): on today's cards and in the last 24 hours. */
    private static SeizureModel recent(String duration, String type) {
        // Worked example: at 14:20 the record gets today's date and 13:20; at 00:30 the hour back
        // falls on yesterday, so the time becomes 00:00 and the record still lands on today's
        // card.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        String[] t = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()).split(" ");
        String today = Statistics.recordDateFormat.format(new java.util.Date());
        return seizure(today, t[0].equals(today) ? t[1] : "00:00", duration, type);
    }

    private static void settle() {
        // Fifty milliseconds of simulated time lets posted tasks and short delays run, so lists
        // and pagers are filled before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private MainActivity start() {
        // `setup()` carries the activity through create, start and resume, and `visible()`
        // attaches and lays out its views so cards and pages have child views to find.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle();
        return activity;
    }

    private DbHelper db() {
        return DbHelper.getInstance(app);
    }

    private static RecyclerView cards(MainActivity main) {
        return main.findViewById(R.id.calendar_list);
    }

    private static void menu(MainActivity main, int card, int item) {
        // A negative card index skips selecting a card, so the menu item runs with no card chosen;
        // the index counts laid-out child views, not adapter positions.
        if (card >= 0) cards(main).getChildAt(card).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(item));
        settle();
    }

    /**
     * Set by `open` and used by `save` as the request being answered, so each `save` must follow
     * the `open` that created its form.
     */
    private Intent request;

    /** Opens the form the main screen asked for, with its extras. */
    private NewSeizureActivity open(MainActivity main) {
        // Fails with a null pointer if the main screen queued no activity for a result.
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NewSeizureActivity.class.getName(), request.getComponent().getClassName());
        // Built with the same intent, so extras such as the record being edited reach the form.
        NewSeizureActivity form = Robolectric.buildActivity(NewSeizureActivity.class, request).setup().visible().get();
        settle();
        return form;
    }

    private void save(MainActivity main, NewSeizureActivity form) {
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        settle();
        // A form that refuses to save stays open, so this catches a rejected record before its
        // result is delivered.
        assertTrue(form.isFinishing());
        // Delivering the form's result to the main screen as the system would is what lets the
        // main screen react to the saved record.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        settle();
    }

    /** Taps the form row whose title or subtitle shows text. */
    private static void tap(NewSeizureActivity form, String text) {
        RecyclerView rows = form.findViewById(R.id.new_seizure_recyclerview);
        // Only rows currently laid out are searched, and text must match exactly; the first
        // matching row is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[]{R.id.propertysheet_item_title, R.id.propertysheet_item_subtitle}) {
                TextView t = rows.getChildAt(i).findViewById(id);
                if (t != null && t.getText().toString().equals(text)) {
                    rows.getChildAt(i).performClick();
                    settle();
                    return;
                }
            }
        }
        fail("no row " + text);
    }

    /** Ticks the given items of the open list dialog, then presses OK. */
    private static void choose(int... items) {
        press(AlertDialog.BUTTON_POSITIVE, items);
    }

    /** Ticks the given items of the open list dialog, then presses button. */
    private static void press(int button, int... items) {
        // The latest dialog is cast to the AppCompat dialog because its list view is what receives
        // the item clicks.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Each index is clicked once in the order given; with no indices, only the button is
        // pressed.
        for (int item : items) dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(button).performClick();
        settle();
    }

    private SeizureModel stored() {
        // The tests rely on this returning only today's records: the edit test also stores a 2020
        // record yet still expects exactly one.
        ArrayList<SeizureModel> all = db().getSeizures(Calendar.getInstance());
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void recordSeizureFromTheButtonWithTimerVnsRescueAndOptions() throws Exception {
        // With VNS enabled the form shows the VNS row that the test taps.
        prefs().edit().putBoolean("vnsenable", true).commit();
        // A medication with the no-time schedule is what the rescue-medication list offers; it
        // ends up at index 1 of that list.
        db().insertMedication(new MedicationItem(0, "2024-01-01", " ", "Midazolam", "5 mg",
                new String[]{app.getString(R.string.medication_notime), "null", "null", "null"}, 0, 1, false, "midazolam", null, 1));
        MainActivity main = start();
        main.findViewById(R.id.fab_new_seizure).performClick();
        NewSeizureActivity form = open(main);

        // Real time and simulated looper time both pass, so the running timer shows a non-zero
        // duration by the time it is stopped.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(form, "VNS");                                    // timer running: marks its value
        tap(form, app.getString(R.string.seizure_rescue_med));
        choose();                                            // OK with nothing chosen adds no dose
        tap(form, app.getString(R.string.seizure_rescue_med));
        choose(1);                                           // Midazolam
        tap(form, app.getString(R.string.seizure_duration)); // stops the timer
        tap(form, app.getString(R.string.seizure_type_title));
        press(AlertDialog.BUTTON_NEGATIVE, 2);               // a cancelled tick is not kept
        tap(form, app.getString(R.string.seizure_type_title));
        choose(0, 1);
        tap(form, app.getString(R.string.seizure_location_title));
        choose(2);
        ((EditText) form.findViewById(R.id.propertysheet_item_edittext)).setText("Bit tongue");
        save(main, form);

        SeizureModel s = stored();
        assertNotEquals("0:00", s.getDuration());
        // VNS was marked while the timer ran, and the duration was stopped moments later, so both
        // hold the same minute and second value.
        assertEquals(s.getDuration(), s.getVns());
        assertEquals("1", s.getRescuemed());
        // Each dose is stored as elapsed time, the clock time in brackets and the name after §,
        // ended by ¶; the earlier empty OK added none.
        assertTrue(s.getRescuemedtimes(), s.getRescuemedtimes().matches("\\d+:\\d\\d \\(\\d\\d:\\d\\d\\)§Midazolam¶"));
        // Several types are joined with '#'; location index 2 resolves to School.
        assertEquals("Tonic-clonic#Absence|School|Bit tongue", s.getType() + "|" + s.getLocation() + "|" + s.getNote());
        assertEquals(1, cards(main).getAdapter().getItemCount());
        assertEquals("Tonic-clonic#Absence", ((TextView) cards(main).getChildAt(0).findViewById(R.id.seizure_card_type)).getText().toString());
    }

    @Test
    public void futureDateIsRefusedAndPastDateIsSavedOnItsDay() {
        MainActivity main = start();
        main.findViewById(R.id.fab_new_seizure).performClick();
        NewSeizureActivity form = open(main);
        Calendar c = Calendar.getInstance();
        // The date moves to tomorrow, then two days back, to yesterday; the first pass must be
        // refused, the second is saved.
        for (int days : new int[]{1, -2}) {
            ((RecyclerView) form.findViewById(R.id.new_seizure_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
            settle();
            Dialog picker = ShadowDialog.getLatestDialog();
            c.add(Calendar.DAY_OF_MONTH, days);
            ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            picker.findViewById(R.id.date_time_set).performClick();
            settle();
            if (days > 0) {
                form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
                settle();
                assertFalse(form.isFinishing());
                assertEquals(app.getString(R.string.dialog_message_error_invalid_date),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            }
        }
        save(main, form);
        // Looking up the records of the picked day proves the record was stored on yesterday's
        // date, not today's.
        assertEquals(Statistics.recordDateFormat.format(c.getTime()), db().getSeizures(c).get(0).getDate());
        assertEquals(1, cards(main).getAdapter().getItemCount());   // the list moved to that day
    }

    @Test
    public void editFromCardKeepsIdAndStoredFieldsThenDeleteRemovesIt() {
        prefs().edit().putBoolean("vnsenable", true).commit();
        SeizureModel s = recent("1:20", "Tonic");
        // Two VNS marks in one seizure are stored joined by '#'.
        s.setVns("0:10#0:40");
        s.setRescuemed("1");
        // Placeholder dashes stand for a dose with no elapsed or clock time; the edit must carry
        // the whole string through unchanged.
        s.setRescuemedtimes("0:30 (10:05)§Midazolam¶-:-- (-:--)§Rescue medication¶");
        s.setLocation("Car");
        db().insertSeizure(s);
        // An older record on another day is what remains after the delete, which is why the
        // database size ends at one.
        db().insertSeizure(seizure("2020-01-01", "09:00", "0:10", "Absence"));
        long id = stored().getId();
        MainActivity main = start();
        menu(main, 0, R.id.action_edit);
        NewSeizureActivity form = open(main);
        ((EditText) form.findViewById(R.id.propertysheet_item_edittext)).setText("edited");
        save(main, form);

        SeizureModel edited = stored();
        assertEquals(id, edited.getId());
        // Only the note was changed, so duration, VNS marks, type and location must come back
        // exactly as stored.
        assertEquals("edited|1:20|0:10#0:40|Tonic|Car", edited.getNote() + "|" + edited.getDuration() + "|" + edited.getVns()
                + "|" + edited.getType() + "|" + edited.getLocation());
        assertEquals(s.getRescuemedtimes(), edited.getRescuemedtimes());

        menu(main, 0, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The confirmation dialog's positive button removes only the selected record from the
        // database and from today's cards.
        assertEquals(1, db().getDbSize());
        assertEquals(0, cards(main).getAdapter().getItemCount());
    }

    @Test
    public void editingARecordWithoutAReadableTimeAsksForADateInsteadOfCrashing() {
        SeizureModel s = recent("0:40", "Absence");
        // An empty time leaves no readable date-time, so saving must show the invalid-date dialog
        // and keep the form open.
        s.setTime("");                                       // as imported from a file with no time
        db().insertSeizure(s);
        MainActivity main = start();
        menu(main, 0, R.id.action_edit);
        NewSeizureActivity form = open(main);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        settle();
        assertFalse(form.isFinishing());
        assertEquals(app.getString(R.string.dialog_message_error_invalid_date),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noteIsAddedEditedAndACardsNoteIconShowsItsNote() {
        SeizureModel s = recent("0:40", "Absence");
        s.setNote("Fell asleep after");
        db().insertSeizure(s);
        MainActivity main = start();
        for (String text : new String[]{"Doctor visit", "Doctor visit, dose raised"}) {
            // "Doctor visit" has 12 characters, so the first pass adds a note with no card
            // selected; the longer second text edits card 1, the note card after the seizure card.
            menu(main, text.length() > 12 ? 1 : -1, text.length() > 12 ? R.id.action_edit : R.id.action_add_note);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText edit = (EditText) shadowOf(dialog).getView();
            // A new note starts empty; editing prefills the stored text.
            assertEquals(text.length() > 12 ? "Doctor visit" : "", edit.getText().toString());
            edit.setText(text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(2, cards(main).getAdapter().getItemCount());
            assertEquals(text, ((TextView) cards(main).getChildAt(1).findViewById(R.id.note_card_text)).getText().toString());
        }
        // The edit replaced the note instead of adding a second one.
        assertEquals(1, db().getNotes(Calendar.getInstance()).size());

        // The seizure card's note icon shows that seizure's own note as the dialog message, not
        // the separate note card.
        cards(main).getChildAt(0).findViewById(R.id.seizure_card_note).performClick();
        settle();
        assertEquals("Fell asleep after", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Page title to the page's other texts, as a user swipes through the statistics. */
    private static Map<String, String> statsPages(MainActivity main) {
        ViewPager pager = main.findViewById(R.id.stats_pager);
        Map<String, String> pages = new HashMap<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Jumping without smooth scrolling lets the page settle in one looper pass.
            pager.setCurrentItem(i, false);
            settle();
            // The pager keeps neighbouring pages attached too; keying by title means a page seen
            // several times just overwrites its own entry.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof StatsFragment)) continue;
                ArrayList<String> texts = new ArrayList<>();
                collect(f.getView(), texts);
                // The first text found is taken as the title, so each page's title must be its
                // first TextView in layout order.
                pages.put(texts.remove(0), String.join("|", texts));
            }
        }
        return pages;
    }

    private static void collect(View view, ArrayList<String> texts) {
        // Depth-first, parent before children; EditText and Button count too, since they extend
        // TextView.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Newest first, so only the newest gets the seconds Statistics adds to the last seizure. */
    private static SeizureModel[] threeRecords() {
        SeizureModel b = seizure("2024-01-07", "10:00", "2:30", "Tonic");
        b.setRescuemed("1");
        b.setRescuemedtimes("0:30 (10:01)§Midazolam¶1:30 (10:02)§Midazolam¶");
        b.setLocation("Home");
        SeizureModel a = seizure("2024-01-01", "10:00", "1:00", "Tonic#Absence");
        a.setVns("0:10#0:40");
        // Dated 9, 7 and 1 January 2024, giving gaps of 2 and 6 days and durations 0:00, 2:30 and
        // 1:00.
        return new SeizureModel[]{seizure("2024-01-09", "10:00", "0:00", "Absence"), b, a};
    }

    @Test
    public void statisticsPagesShowWhatTheRecordsImplyAndVnsPagesOnlyWithVns() {
        for (SeizureModel s : threeRecords()) db().insertSeizure(s);
        String[] title = app.getResources().getStringArray(R.array.stats_title);
        Map<String, String> pages = statsPages(start());
        // Without VNS the pager shows 11 of the 14 titles, leaving out indices 4 to 6.
        assertEquals(11, pages.size());
        for (int vnsPage = 4; vnsPage <= 6; vnsPage++) assertFalse(pages.containsKey(title[vnsPage]));
        assertTrue(pages.get(title[0]).contains(" days "));
        // The longest gap, 1 to 7 January, is exactly six days.
        assertEquals("6 days 0:00:00", pages.get(title[2]));
        // 1:45 is the mean of 2:30 and 1:00, and the minimum is 1:00, so the 0:00 record is left
        // out of these figures.
        assertEquals("1:45|2:30|1:00", pages.get(title[3]).replaceAll("[^0-9:|]", ""));
        // Three seizures over two doses, both belonging to the 7 January record, gives 1.50.
        assertTrue(pages.get(title[8]), pages.get(title[8]).startsWith("1.50"));   // seizures per rescue dose
        assertEquals("Absence|Home|3", pages.get(title[9]) + "|" + pages.get(title[12]) + "|" + pages.get(title[13]));

        prefs().edit().putBoolean("vnsenable", true).commit();
        pages = statsPages(start());
        // Enabling VNS and starting again brings back the three VNS pages.
        assertEquals(14, pages.size());
        assertTrue(pages.get(title[5]).startsWith("3.00"));
        // The one record with VNS holds two marks.
        assertEquals("2.0", pages.get(title[6]));
    }

    @Test
    public void statisticsBundleHasIntervalsDurationsAndUses() {
        String[][] lists = new String[4][];
        int[] ids = {R.array.seizure_types, R.array.seizure_trigger, R.array.seizure_activity, R.array.seizure_location};
        for (int i = 0; i < 4; i++) lists[i] = app.getResources().getStringArray(ids[i]);
        Statistics one = new Statistics(app, lists[0], lists[1], lists[2], lists[3]);
        // With no entries, the time since the last seizure reads "No data".
        assertEquals("No data", one.getStats().getString("SINCELASTSEIZURETIME"));
        one.addEntry(seizure("2024-01-01", "10:00", "0:00", "Tonic"));
        Bundle zero = one.getStats();
        // One seizure has no interval to average and no rescue dose, so both read "No data".
        assertEquals("No data|No data", zero.getString("AVGSINCELASTSEIZURE") + "|" + zero.getString("SINCELASTRESCUEMEDUSEDTIME"));
        // A single 0:00 record makes average, maximum and minimum all 0:00.
        assertEquals("0:00|0:00|0:00", zero.getString("DURATIONAVG") + "|" + zero.getString("DURATIONMAX") + "|" + zero.getString("DURATIONMIN"));

        Statistics statistics = new Statistics(app, lists[0], lists[1], lists[2], lists[3]);
        for (SeizureModel s : threeRecords()) statistics.addEntry(s);
        statistics.addEntry(seizure("2999-01-01", "10:00", "9:00", "Tonic"));   // future: ignored
        Bundle stats = statistics.getStats();
        // The 2999 record is ignored, leaving the three records.
        assertEquals(3, stats.getInt("NUMBEROFEVENTS"));
        assertEquals("6 days 0:00:00", stats.getString("LONGESTSINCELASTSEIZURE"));
        assertEquals("01 Jan. 2024, 10:00:00 AM", stats.getString("LONGESTSEIZUREFREEFROM"));
        // (6 + 2) / 2 gives 4 days; the seconds added to the newest record make only this prefix
        // fixed.
        assertTrue(stats.getString("AVGSINCELASTSEIZURE").startsWith("4 days 0:00:"));
        assertEquals("1:45|2:30|1:00", stats.getString("DURATIONAVG") + "|" + stats.getString("DURATIONMAX") + "|" + stats.getString("DURATIONMIN"));
        assertEquals(1.5, stats.getDouble("RESCUEMED"), 1e-9);  // events per dose
        // The only rescue doses belong to the 7 January record.
        assertEquals("Sun 07 Jan. 2024, 10:00:00 AM", stats.getString("LASTRESCUEMEDUSEDDATE"));
        assertEquals(3.0, stats.getDouble("VNSAVGUSE"), 1e-9);
        assertEquals(2.0, stats.getDouble("VNSAVGSEQUENTIALUSES"), 1e-9);
        assertEquals("Absence", stats.getString("SEIZURETYTEMOSTCOMMONSTRING"));   // 2 each: the first listed wins
    }

    @Test
    public void mainGraphsCountEveryPeriodAsLinesWithTheChosenSeries() {
        // With rescue medication hidden, the charts hold two series: seizures and VNS.
        prefs().edit().putInt("preferenceThemes", 0).putBoolean("vnsenable", true).putBoolean("showrescuemed", false).commit();
        SeizureModel s = recent("0:30", "Tonic");
        s.setVns("0:05");
        s.setRescuemed("1");
        db().insertSeizure(s);
        // A record from 2000 lies outside every period, so each page's maximum stays at the one
        // recent seizure.
        db().insertSeizure(seizure("2000-01-01", "10:00", "0:30", "Tonic"));
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.graph_pager);
        int shown = 0;
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Fragments are matched by page number because neighbouring pages are attached at
                // the same time.
                if (!(f instanceof GraphFragment) || ((GraphFragment) f).getPageNumber() != page) continue;
                assertEquals(View.GONE, f.getView().findViewById(R.id.graph_bars).getVisibility());
                LineChart line = f.getView().findViewById(R.id.graph);
                assertEquals(2, line.getData().getDataSetCount());
                assertEquals("VNS", line.getData().getDataSetByIndex(1).getLabel());
                assertEquals("page " + page, 1f, line.getData().getYMax(), 0f);
                shown++;
            }
        }
        // Exactly one fragment per page was found for each of the five pages.
        assertEquals(5, shown);
    }
}
