/*
 * Builds an editable form for one seizure record as rows in a RecyclerView. When editing, it fills
 * the form from a SeizureModel passed in the intent. On save it turns the rows back into a
 * SeizureModel, which it returns as the activity result. The POSITION_* fields hold row indices,
 * and every place that adds or removes a rescue-medicine dose row shifts the indices of the rows
 * below it so later lookups still hit the right row. A one-second Handler timer counts the seizure
 * duration while it runs. Row taps reach itemClick, which opens pickers and choice dialogs that
 * write back into the row list and into boolean selection arrays parallel to the option lists from
 * the intent.
 */
package com.belmelio.epilepsyjournal;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;

/**
 * Receives row taps from PropertySheetAdapter through itemClick; the activity itself is passed to
 * the adapter's constructor in onCreate.
 */
public class NewSeizureActivity extends AppCompatActivity implements PropertySheetAdapter.PropertySheetAdapterListener {

    private final String TAG = "NewSeizureActivity";

    private RecyclerView mRecyclerView;
    private PropertySheetAdapter mAdapter;
    /**
     * Backing list of the adapter, changed in place; each change is followed by the matching
     * notify call so the RecyclerView redraws the affected rows.
     */
    private ArrayList<PropertySheetItem> mPropertySheetItemArray;
    /**
     * VNS times as 'm:ss' strings in the order they were entered; joined with '#' for the model
     * and with tabs for the row title.
     */
    private ArrayList<String> seizureVNS;
    /**
     * Each flag array has one entry per option in the matching string array from the intent
     * (triggers, activities, types), true when that option is selected.
     */
    private boolean[] mSeizureTrigger;
    private boolean[] mSeizureActivity;
    private boolean[] mSeizureMain;
    /**
     * Working copy of the flags while a multiple-choice dialog is open; Ok hands this array to the
     * field for the row that opened the dialog.
     */
    private boolean[] mMultiSelected;
    /**
     * Index into seizureLocation, or -1 when no location is chosen.
     */
    private int mSeizureLocation;
    /**
     * Preselected index for the rescue medicine dialog; it is set to -1 in onCreate and not
     * changed afterwards, so that dialog opens with nothing chosen.
     */
    private int mRescueMeds;
    /**
     * Row indices into mPropertySheetItemArray for the layout built in onCreate with VNS enabled.
     * POSITION_DATETIME, POSITION_DURATION and POSITION_VNS are not changed. The rest drop by one
     * when VNS is off and move by one for each dose row added or removed. POSITION_RESCUEMED is
     * the rescue-medicine header row, and doses are inserted above it.
     */
    private int POSITION_DATETIME = 0;
    private int POSITION_DURATION = 2;
    private int POSITION_VNS = 3;
    private int POSITION_RESCUEMED = 4;
    private int POSITION_TYPE = 6;
    private int POSITION_TRIGGER = 8;
    private int POSITION_ACTIVITY = 10;
    private int POSITION_LOCATION = 12;
    private int POSITION_NOTE = 14;
    private boolean mVNSEnabled;
    private String[] seizureType;
    private String[] seizureTrigger;
    private String[] seizureActivity;
    private String[] seizureLocation;
    private String[] rescueMeds;
    /**
     * Choice held by the single-choice dialog while it is open.
     */
    private int mSelected;
    private boolean m24hFormat;
    /**
     * The date-time row stores its date and time as text in these patterns and is parsed back with
     * the same patterns, so the row text and these formats must stay in step; SimpleDateFormat
     * uses the default locale for day and month names.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("EEEE MMM. d, yyyy");
    private SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat formatTime24 = new SimpleDateFormat("HH:mm");
    /**
     * Wall-clock milliseconds when the timer started; elapsed time is always recomputed from it.
     */
    private long mStartTime;
    private Handler mTimerHandler = new Handler();
    /**
     * True while timerRunnable is scheduled. It also decides whether taps on the duration and VNS
     * rows stop or record the timer, and whether new doses get a time stamp.
     */
    private boolean mCallbackPresent = false;
    /**
     * Updates the duration row once a second while the timer runs.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // Elapsed time is recomputed from the start time on each tick rather than counted, so
            // late ticks add no drift; e.g. 125000 ms gives 125 s, which is 2 minutes and 5
            // seconds.
            int elapsed = (int) (System.currentTimeMillis() - mStartTime) / 1000;
            int minutes = elapsed / 60;
            int seconds = elapsed % 60;
            // Written as total minutes and two-digit seconds, e.g. '2:05', the same form
            // durationPicker reads and the model stores.
            mPropertySheetItemArray.get(POSITION_DURATION).setTitle(String.format("%d:%02d", minutes, seconds));
            mPropertySheetItemArray.get(POSITION_DURATION).setTextRightAnimate(true);
            mAdapter.notifyItemChanged(POSITION_DURATION);
            // Reschedules itself every second until removeCallbacks is called in itemClick,
            // onCreate or onDestroy.
            mTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Add 'Edit list' item to View Layout
     *
     * @param text
     * @param container
     */
    private void addItem(String text, final ViewGroup container) {
        // Inflates one row per VNS time. Its delete button removes both the row and the first
        // equal string from seizureVNS, so the list and the dialog stay matched even with
        // duplicate times.
        final LayoutInflater inflater = LayoutInflater.from(this);
        final ViewGroup item = (ViewGroup) inflater.inflate(R.layout.editlist_item, container, false);
        final TextView textView = (TextView) item.findViewById(R.id.settings_editlist_itemtext);
        textView.setText(text);
        View button = item.findViewById(R.id.settings_editlist_itembutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                container.removeView(item);
                // Looks the time up by the row's text rather than by a stored index, because
                // indices shift as other rows are removed.
                int i = findTextPosition(textView.getText().toString(), seizureVNS);
                if (i >= 0) {
                    seizureVNS.remove(i);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_editlist_itemnotfound), Toast.LENGTH_SHORT).show();
                }
            }
        });
        container.addView(item);
    }

    /**
     * Add a Rescue Med to Properties Layout
     *
     * @param rescuemedtimes
     */
    private void addRescueMed(String rescuemedtimes) {
        // Parses the saved dose string: records are split on '¶' and fields on '§'. E.g. '2:05
        // (14:30)§Med' gives elapsed '2:05', clock '14:30' and subtitle 'Med'. A trailing '¶'
        // yields no empty record because String.split drops trailing empty strings.
        String s[] = rescuemedtimes.split("¶");
        for (int i = 0; i < s.length; i++) {
            String[] meds = s[i].split("§");
            String name = meds[0];
            String subtitle = " ";
            // time[0] is the elapsed part and time[1] the bracketed clock part.
            String[] time = meds[0].split(" ");
            // Every stored dose has its clock part in parentheses, "-:--" when there was none.
            if (meds[0].contains("(")) {
                String rescueTime;
                // A missing or '-:--' clock stays '-:--'. Otherwise the clock goes through
                // MainActivity.timeFormatConverter with false, whereas rescueMedToString passes
                // true when saving.
                if (time.length == 1 || time[1].replace('(', ' ').replace(')', ' ').trim().equals("-:--")) {
                    rescueTime = "-:--";
                } else {
                    rescueTime = MainActivity.timeFormatConverter(this, time[1].replace('(', ' ').replace(')', ' ').trim(), null, false);
                }
                // An elapsed part of '-:--' leaves the title as just '-:--', the same title
                // rescueMedUsed makes when no timer was running.
                name = time[0].equals("-:--") ? time[0] : time[0] + " (" + rescueTime + ")";
                if (meds.length > 1) {
                    subtitle = meds[1];
                }
                // Inserting at the header index places the dose just above the header.
                // Incrementing every lower index afterwards keeps each pointing at its row, so
                // doses keep the order they were saved in.
                mPropertySheetItemArray.add(POSITION_RESCUEMED, new PropertySheetItem(PropertySheetItem.NONE, name, subtitle, R.drawable.ic_clear_black_24dp));
                mAdapter.notifyItemInserted(POSITION_RESCUEMED);
                POSITION_RESCUEMED++;
                POSITION_TYPE++;
                POSITION_TRIGGER++;
                POSITION_ACTIVITY++;
                POSITION_LOCATION++;
                POSITION_NOTE++;
            }
        }
    }

    /**
     * Show a Date/Time Picker
     */
    private void dateTimePicker() {
        // Opens a dialog with date and time pickers preset from the date-time row and writes the
        // chosen moment back into that row.
        View view = View.inflate(NewSeizureActivity.this, R.layout.date_time_picker, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        // Both values start as now, so if parsing the row text fails the pickers fall back to the
        // current date and time; if only the time fails, the parsed date is kept.
        Calendar calendar = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        Date date = calendar.getTime();
        Date time = calendar2.getTime();
        try {
            // Only the calendar date of this parse and the hour and minute of the next one are
            // used below.
            date = formatDate.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getTitle());
            if (m24hFormat) {
                time = formatTime24.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
                timePicker.setIs24HourView(true);
            } else {
                time = formatTime.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
                timePicker.setIs24HourView(false);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Wrong Date/Time Format", Toast.LENGTH_SHORT).show();
        }
        calendar.setTime(date);
        calendar2.setTime(time);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // setHour and setMinute exist from API 23; older versions use the deprecated current-hour
        // and current-minute setters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setMinute(calendar2.get(Calendar.MINUTE));
            timePicker.setHour(calendar2.get(Calendar.HOUR_OF_DAY));
        } else {
            timePicker.setCurrentMinute(calendar2.get(Calendar.MINUTE));
            timePicker.setCurrentHour(calendar2.get(Calendar.HOUR_OF_DAY));
        }
        view.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Seconds are left at zero, since the row keeps only hours and minutes.
                Calendar calendar = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getHour(),
                            timePicker.getMinute());
                } else {
                    calendar = new GregorianCalendar(datePicker.getYear(),
                            datePicker.getMonth(),
                            datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(),
                            timePicker.getCurrentMinute());
                }
                // Writes in the same formats the row is later parsed with, honouring the 24-hour
                // preference.
                mPropertySheetItemArray.get(POSITION_DATETIME).setTitle(formatDate.format(calendar.getTime()));
                if (m24hFormat) {
                    mPropertySheetItemArray.get(POSITION_DATETIME).setSubtitle(formatTime24.format(calendar.getTime()));
                } else {
                    mPropertySheetItemArray.get(POSITION_DATETIME).setSubtitle(formatTime.format(calendar.getTime()));
                }
                mAdapter.notifyDataSetChanged();
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.date_time_scroll);
        // Posted so the scroll runs after the dialog has been laid out, bringing the bottom of the
        // picker layout into view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Creates a Hour:Munute:Second Picker
     *
     * @param position
     * @param container
     */
    private void durationPicker(final int position, final LinearLayout container) {
        // Used both for the duration row and for adding a VNS time; only the duration row is
        // preset from its text, and the VNS case starts at 0:00:00.
        View view = View.inflate(NewSeizureActivity.this, R.layout.duration_picker, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final NumberPicker hour = (NumberPicker) view.findViewById(R.id.hour);
        final NumberPicker minute = (NumberPicker) view.findViewById(R.id.minute);
        final NumberPicker seconds = (NumberPicker) view.findViewById(R.id.seconds);
        String duration = mPropertySheetItemArray.get(position).getTitle();
        Scanner scanner = new Scanner(duration);
        scanner.useDelimiter(":");
        int hourVal = 0, minuteVal = 0, secondsVal = 0;
        // The title is 'minutes:seconds' as this activity writes it, or has a third part read as
        // seconds; e.g. '75:09' reads 75 then 9, and the else branch turns that into 1 h 15 min 9
        // s.
        if (position == POSITION_DURATION) {
            hourVal = scanner.nextInt();
            minuteVal = scanner.nextInt();
            if (scanner.hasNext()) {
                secondsVal = scanner.nextInt();
            } else {
                // "minutes:seconds" form: split total minutes into hours and minutes
                secondsVal = minuteVal;
                minuteVal = hourVal % 60;
                hourVal = hourVal / 60;
            }
        }
        // The hour wheel allows up to 1500 hours.
        hour.setMaxValue(1500);
        hour.setMinValue(0);
        hour.setValue(hourVal);
        hour.setWrapSelectorWheel(true);
        minute.setMaxValue(59);
        minute.setMinValue(0);
        minute.setValue(minuteVal);
        minute.setWrapSelectorWheel(true);
        seconds.setMaxValue(59);
        seconds.setMinValue(0);
        seconds.setValue(secondsVal);
        seconds.setWrapSelectorWheel(true);
        view.findViewById(R.id.duration_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position == POSITION_VNS) {
                    // Results are always written as total minutes and seconds, e.g. 1 h 15 min 9 s
                    // becomes '75:09'.
                    String vns = String.format("%d:%02d", minute.getValue() + (hour.getValue() * 60), seconds.getValue());
                    seizureVNS.add(vns);
                    // The new time joins seizureVNS and appears in the open VNS edit dialog
                    // through container; the VNS row title is refreshed only when that dialog's Ok
                    // or Cancel calls updateVNSstring.
                    addItem(vns, container);
                } else {
                    mPropertySheetItemArray.get(POSITION_DURATION).setTitle(String.format("%d:%02d", minute.getValue() + (hour.getValue() * 60), seconds.getValue()));
                    mAdapter.notifyItemChanged(POSITION_DURATION);
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(view);
        alertDialog.show();
    }

    /**
     * Shows Edit VNS dialog
     */
    private void editVNS() {
        // Snapshot taken so Cancel can restore the list, because adds and deletes in the dialog
        // change seizureVNS at once.
        final ArrayList<String> savedVns = new ArrayList<>(seizureVNS);

        final LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutTransition layoutTransition = new LayoutTransition();
        container.setLayoutTransition(layoutTransition);
        container.setPadding(16, 0, 16, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // Use the theme's horizontal divider between list items
        TypedArray ta = obtainStyledAttributes(new int[]{android.R.attr.dividerHorizontal});
        Drawable horizontalDivider = ta.getDrawable(0);
        ta.recycle();
        container.setDividerDrawable(horizontalDivider);

        // Add each item to the layout container
        for (int index = 0; index < seizureVNS.size(); index++) {
            addItem(seizureVNS.get(index), container);
        }

        // Show the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seizure_vns_edit))
                .setView(container)
                .setPositiveButton(getString(R.string.dialog_button_positive), null)
                .setNegativeButton(getString(R.string.dialog_button_negative), null)
                .setNeutralButton(getString(R.string.settings_editlist_addbutton), null);
        final AlertDialog dialog = builder.create();
        // Button listeners are set after the dialog is shown rather than through the builder, so
        // tapping Add opens the duration picker while this dialog stays open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btn_positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btn_negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button btn_neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btn_positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateVNSstring();
                        dialog.dismiss();
                    }
                });
                btn_negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        seizureVNS.clear();
                        seizureVNS.addAll(savedVns);
                        updateVNSstring();
                        dialog.dismiss();
                    }
                });
                btn_neutral.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        durationPicker(POSITION_VNS, container);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Show Options Dialog with Multiple Choice
     *
     * @param dialogOptions
     */
    private void extendedOptionsDialogCheckBox(final String[] dialogOptions, boolean[] preSelection, String title, final int position) {

        // mMultiSelected is a copy of the array that was passed in, so ticks stay in the dialog
        // until Ok stores the copy into the field matching the row that opened the dialog.
        mMultiSelected = preSelection.clone();
        LayoutInflater inflater = getLayoutInflater();
        View dialogTitle = inflater.inflate(R.layout.dialog_title, null);
        final TextView tv = (TextView) dialogTitle.findViewById(R.id.dialog_title);
        tv.setText(title);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(dialogTitle)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // position is the row index passed from itemClick, matched against the
                        // current POSITION_* values to choose which field receives the copy;
                        // Cancel leaves every field untouched because only the copy was edited.
                        if (position == POSITION_TYPE) {
                            mSeizureMain = mMultiSelected;
                        } else if (position == POSITION_TRIGGER) {
                            mSeizureTrigger = mMultiSelected;
                        } else if (position == POSITION_ACTIVITY) {
                            mSeizureActivity = mMultiSelected;
                        }
                        // setOptions refreshes the text of all four choice rows, not only the one
                        // that opened the dialog.
                        setOptions();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setMultiChoiceItems(dialogOptions, mMultiSelected, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mMultiSelected[which] = isChecked;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show Options Dialog with Single Choice
     *
     * @param dialogOptions
     */
    private void extendedOptionsDialogRadio(final String[] dialogOptions, final int icon, int selected, String title) {

        mMultiSelected = new boolean[seizureTrigger.length];
        // mSelected starts at the preselected index and follows each tap, so Ok without a tap
        // keeps the preselection.
        mSelected = selected;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogTitle = inflater.inflate(R.layout.dialog_title, null);
        final TextView tv = (TextView) dialogTitle.findViewById(R.id.dialog_title);
        final TextView tvn = (TextView) dialogTitle.findViewById(R.id.dialog_note);
        tv.setText(title);
        // icon is -1 only for the rescue medicine dialog, which shows the note view in the title.
        tvn.setVisibility(icon == -1 ? View.GONE : View.VISIBLE);
        builder.setCustomTitle(dialogTitle)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // For rescue meds, Ok adds a dose row for the chosen medicine instead of
                        // storing a selection.
                        // Ok with no medicine chosen adds no dose.
                        if (icon != R.drawable.ic_place_purple_24dp) {
                            if (mSelected >= 0) rescueMedUsed(rescueMeds[mSelected]);
                        } else {
                            // For the location dialog Ok stores the index, including -1 when
                            // nothing was chosen.
                            mSeizureLocation = mSelected;
                        }
                        setOptions();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setSingleChoiceItems(dialogOptions, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelected = which;
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Find and return the position of text in list
     *
     * @param text
     * @param list
     * @return
     */
    private int findTextPosition(String text, ArrayList<String> list) {
        // Returns the first index whose string equals text, or -1, which is the not-found signal
        // addItem checks.
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).equals(text)) return i;
        return -1;
    }

    /**
     * Convert multi-selection dialog flags to String
     *
     * @param option
     * @param select
     */
    private String getMultiStringSelection(String[] option, boolean[] select) {
        // Joins the selected options with '#' in option order, e.g. options {A, B, C} with flags
        // {true, false, true} give 'A#C'. With nothing selected it returns a single space, which
        // setOptions treats as none and the model stores as the empty value. select must not be
        // longer than option.
        String choices = "";
        for (int i = 0; i < select.length; i++) {
            if (select[i]) {
                choices += option[i] + "#";
            }
        }
        if (choices.length() > 0) return choices.substring(0, choices.length() - 1);
        else return " ";
    }

    /**
     * Convert the Properties View back to a Seizure Model
     *
     * @return
     */
    private SeizureModel getNewSeizureModel() {
        // Returns null after an alert when the row's date or time cannot be parsed or lies in the
        // future; the caller then keeps the activity open.
        SeizureModel model = new SeizureModel();
        Date date = null, time = null;
        try {
            date = formatDate.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getTitle());
            if (m24hFormat) {
                time = formatTime24.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
            } else {
                time = formatTime.parse(mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
            }
        } catch (Exception e) {
            Toast.makeText(this, "Wrong Date/Time Format", Toast.LENGTH_SHORT).show();
            utility.alert(this,
                    getResources().getString(R.string.dialog_message_error_invalid_date),
                    mPropertySheetItemArray.get(POSITION_DATETIME).getTitle() + " - " +
                            mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
            return null;
        }
        // The displayed text is reformatted into fixed 'yyyy-MM-dd' and 'HH:mm' strings, the form
        // setSeizureModel reads back.
        SimpleDateFormat simpledateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpletimeFormat = new SimpleDateFormat("HH:mm");
        model.setDate(simpledateFormat.format(date));
        model.setTime(simpletimeFormat.format(time));
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar seizureDT = Calendar.getInstance();
        try {
            // Date and time are recombined because each was parsed alone; e.g. today's date with
            // 23:59 is later than now until that minute and is rejected.
            seizureDT.setTime(dateTimeFormat.parse(model.getDate() + " " + model.getTime()));
            if (seizureDT.getTime().after(Calendar.getInstance().getTime())) {
                utility.alert(this,
                        getResources().getString(R.string.dialog_message_error_invalid_date),
                        mPropertySheetItemArray.get(POSITION_DATETIME).getTitle() + " - " +
                                mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
                return null;
            }
        } catch (Exception e) {
            utility.alert(this,
                    getResources().getString(R.string.dialog_message_error_invalid_date),
                    mPropertySheetItemArray.get(POSITION_DATETIME).getTitle() + " - " +
                            mPropertySheetItemArray.get(POSITION_DATETIME).getSubtitle());
            return null;
        }
        model.setDuration(mPropertySheetItemArray.get(POSITION_DURATION).getTitle());
        model.setVns(getVnsString());
        // Dose rows sit between the VNS row (or the duration row when VNS is off) and the rescue
        // header, so a gap above 1 means at least one dose; e.g. with VNS on and two doses the
        // header is at 6, and 6 - 3 = 3.
        int rescueposition = mVNSEnabled ? POSITION_VNS : POSITION_DURATION;
        boolean rescueused = POSITION_RESCUEMED - rescueposition > 1;
        model.setRescuemed(rescueused ? "1" : "0");
        if (rescueused) model.setRescuemedtimes(rescueMedToString());
        else model.setRescuemedtimes(" ");
        model.setType(getMultiStringSelection(seizureType, mSeizureMain));
        model.setTrigger(getMultiStringSelection(seizureTrigger, mSeizureTrigger));
        model.setActivity(getMultiStringSelection(seizureActivity, mSeizureActivity));
        model.setLocation(mSeizureLocation >= 0 ? seizureLocation[mSeizureLocation] : " ");
        // An empty or missing note is stored as a single space, like the other empty fields.
        String note = mPropertySheetItemArray.get(POSITION_NOTE).getEdittext();
        note = (note == null || note.equals("")) ? " " : note.toString();
        model.setNote(note);
        return model;
    }

    /**
     * Get VNS timer as a String
     *
     * @return
     */
    private String getVnsString() {
        // Joins VNS times with '#', e.g. ['1:30', '2:45'] gives '1:30#2:45'; an empty list gives a
        // single space, which setSeizureModel reads back as no times.
        String vnsString = "";
        for (int i = 0; i < seizureVNS.size(); i++) {
            vnsString += seizureVNS.get(i) + "#";
        }
        if (vnsString.length() > 0) vnsString = vnsString.substring(0, vnsString.length() - 1);
        else vnsString = " ";
        return vnsString;
    }

    /**
     * Save Rescue Med properties as a String
     *
     * @return
     */
    private String rescueMedToString() {
        String rescuemedtimes = "";
        // Reads the rows from the one after the VNS or duration row up to the header; e.g. with
        // VNS on and the header at 6, the loop runs for i = 1 and 2 and reads rows 4 and 5.
        int startposition = mVNSEnabled ? POSITION_VNS : POSITION_DURATION;
        int rescueMeds = POSITION_RESCUEMED - startposition;
        for (int i = 1; i < rescueMeds; i++) {
            PropertySheetItem rescuemed = mPropertySheetItemArray.get(startposition + i);
            // The title is 'elapsed (clock)' or just '-:--'; the clock between the parentheses is
            // passed through MainActivity.timeFormatConverter with true before saving.
            String name = rescuemed.getTitle().split(" ")[0];
            String rescuetime = "-:--";
            if (!name.equals("-:--")) {
                rescuetime = MainActivity.timeFormatConverter(
                        this,
                        rescuemed.getTitle().substring(rescuemed.getTitle().indexOf('(') + 1, rescuemed.getTitle().indexOf(')')),
                        null,
                        true);
            }
            // Each record ends with '¶', the last one included, in the form addRescueMed parses,
            // e.g. '2:05 (14:30)§Med¶'.
            rescuemedtimes += rescuemed.getTitle().split(" ")[0] + " (" + rescuetime + ")" + "§" + rescuemed.getSubtitle() + "¶";
        }
        return rescuemedtimes;
    }

    /**
     * Add used Rescue Med to Properties View
     *
     * @param rescuemed
     */
    private void rescueMedUsed(String rescuemed) {
        // While the timer runs, stamps the dose with the elapsed time and the current clock;
        // otherwise both are '-:--' and the title is just '-:--'.
        int elapsed = (int) (System.currentTimeMillis() - mStartTime) / 1000;
        int minutes = elapsed / 60;
        int seconds = elapsed % 60;
        String rescueDuration = mCallbackPresent ? String.format("%d:%02d", minutes, seconds) : "-:--";
        String rescueTime = mCallbackPresent ? (m24hFormat ? formatTime24.format(Calendar.getInstance().getTime()) : formatTime.format(Calendar.getInstance().getTime())) : "-:--";
        // A null name, or the option matching default_seizure_type_14, is shown with the generic
        // rescue medicine label.
        if (rescuemed == null || rescuemed.equals(getString(R.string.default_seizure_type_14))) {
            rescuemed = getString(R.string.seizure_rescue_med);
        }
        String time = !rescueDuration.equals("-:--") ? rescueDuration + " (" + rescueTime + ")" : rescueDuration;
        // Inserted above the header as in addRescueMed, then every index from the header down
        // moves by one.
        mPropertySheetItemArray.add(POSITION_RESCUEMED, new PropertySheetItem(PropertySheetItem.NONE, time, rescuemed, R.drawable.ic_clear_black_24dp));
        mAdapter.notifyItemInserted(POSITION_RESCUEMED);
        POSITION_RESCUEMED++;
        POSITION_TYPE++;
        POSITION_TRIGGER++;
        POSITION_ACTIVITY++;
        POSITION_LOCATION++;
        POSITION_NOTE++;
    }

    /**
     * Convert string multi-selection to a boolean flag
     *
     * @param option
     * @param items
     */
    private boolean[] getSelectionFlags(String[] option, String items) {
        // Reverses getMultiStringSelection: each '#'-separated name sets the flag of the first
        // equal option, e.g. 'A#C' with options {A, B, C} gives {true, false, true}. Names not
        // among the options are ignored, and the single space stored for none matches nothing
        // unless an option is a single space.
        String[] selected = items.split("#");
        boolean[] flag = new boolean[option.length];
        for (int i = 0; i < selected.length; i++) {
            for (int j = 0; j < option.length; j++) {
                if (option[j].equals(selected[i])) {
                    flag[j] = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Get the index of an option from string
     * Returns -1 if not found
     *
     * @param option
     * @param value
     * @return
     */
    private int getIndex(String[] option, String value) {
        // Exact, case-sensitive match; a stored location no longer in the list gives -1 and shows
        // as no location.
        for (int i = 0; i < option.length; i++) {
            if (option[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Update Properties View to show selected items
     */
    private void setOptions() {
        // Each choice row shows its selections joined with ', ' under a subtitle. When
        // getMultiStringSelection reports none with a single space, the row falls back to its
        // placeholder title with an empty subtitle.
        String type = getMultiStringSelection(seizureType, mSeizureMain);
        if (!type.equals(" ")) {
            mPropertySheetItemArray.get(POSITION_TYPE).setTitle(type.replaceAll("#", ", "));
            mPropertySheetItemArray.get(POSITION_TYPE).setSubtitle(getString(R.string.seizure_type_subtitle));
        } else {
            mPropertySheetItemArray.get(POSITION_TYPE).setTitle(getString(R.string.seizure_type_title));
            mPropertySheetItemArray.get(POSITION_TYPE).setSubtitle("");
        }
        mAdapter.notifyItemChanged(POSITION_TYPE);
        String trigger = getMultiStringSelection(seizureTrigger, mSeizureTrigger);
        if (!trigger.equals(" ")) {
            mPropertySheetItemArray.get(POSITION_TRIGGER).setTitle(trigger.replaceAll("#", ", "));
            mPropertySheetItemArray.get(POSITION_TRIGGER).setSubtitle(getString(R.string.seizure_trigger_subtitle));
        } else {
            mPropertySheetItemArray.get(POSITION_TRIGGER).setTitle(getString(R.string.seizure_trigger_title));
            mPropertySheetItemArray.get(POSITION_TRIGGER).setSubtitle("");
        }
        mAdapter.notifyItemChanged(POSITION_TRIGGER);
        String activity = getMultiStringSelection(seizureActivity, mSeizureActivity);
        if (!activity.equals(" ")) {
            mPropertySheetItemArray.get(POSITION_ACTIVITY).setTitle(activity.replaceAll("#", ", "));
            mPropertySheetItemArray.get(POSITION_ACTIVITY).setSubtitle(getString(R.string.seizure_activity_subtitle));
        } else {
            mPropertySheetItemArray.get(POSITION_ACTIVITY).setTitle(getString(R.string.seizure_activity_title));
            mPropertySheetItemArray.get(POSITION_ACTIVITY).setSubtitle("");
        }
        mAdapter.notifyItemChanged(POSITION_ACTIVITY);
        if (mSeizureLocation >= 0) {
            mPropertySheetItemArray.get(POSITION_LOCATION).setTitle(seizureLocation[mSeizureLocation]);
            mPropertySheetItemArray.get(POSITION_LOCATION).setSubtitle(getString(R.string.seizure_location_subtitle));
        } else {
            mPropertySheetItemArray.get(POSITION_LOCATION).setTitle(getString(R.string.seizure_location_title));
            mPropertySheetItemArray.get(POSITION_LOCATION).setSubtitle("");
        }
        mAdapter.notifyItemChanged(POSITION_LOCATION);
    }

    /**
     * Convert the Seizure Model to View
     *
     * @param model
     */
    private void setSeizureModel(SeizureModel model) {
        // Expects the date as 'yyyy-MM-dd', and the month is lowered by one because Calendar
        // months count from 0. Calendar.set keeps the current clock time, so a missing time shows
        // the present hour and minute.
        Calendar calendar = Calendar.getInstance();
        String date[] = model.getDate().split("-");
        calendar.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
        String time = model.getTime();
        if (time == null) {
            time = m24hFormat ? formatTime24.format(calendar.getTime()) : formatTime.format(calendar.getTime());
        } else if (!m24hFormat) {
            try {
                time = formatTime.format(formatTime24.parse(time));
            } catch (Exception ignored) {
            }
        }
        mPropertySheetItemArray.get(POSITION_DATETIME).setTitle(formatDate.format(calendar.getTime()));
        mPropertySheetItemArray.get(POSITION_DATETIME).setSubtitle(time);
        // A missing duration shows as '0:00', the same text a new seizure starts with.
        String duration = model.getDuration() == null ? "0:00" : model.getDuration();
        mPropertySheetItemArray.get(POSITION_DURATION).setTitle(duration);
        if (mVNSEnabled) {
            // A missing VNS string, or the single-space empty value, gives an empty list;
            // otherwise the '#'-separated times are copied into a new modifiable list. VNS data is
            // loaded only when the VNS row exists.
            seizureVNS = model.getVns() == null ? new ArrayList<String>() : model.getVns().split("#")[0].equals(" ") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(model.getVns().split("#")));
            updateVNSstring();
        }
        if (model.getRescuemed() == null) {
            model.setRescuemed("0");
        }
        // A null flag counts as no doses; '1' with no dose string adds one undated dose with the
        // generic label.
        if (model.getRescuemed().equals("1")) {
            String rescuemedtimes = model.getRescuemedtimes();
            if (rescuemedtimes == null) {
                rescuemedtimes = "-:-- (-:--)" + "§" + getString(R.string.seizure_rescue_med);
            }
            // Runs before POSITION_NOTE and setOptions are used below, since it shifts those
            // indices by one per dose.
            addRescueMed(rescuemedtimes);
        }
        if (model.getType() != null) mSeizureMain = getSelectionFlags(seizureType, model.getType());
        if (model.getTrigger() != null) mSeizureTrigger = getSelectionFlags(seizureTrigger, model.getTrigger());
        if (model.getActivity() != null) mSeizureActivity = getSelectionFlags(seizureActivity, model.getActivity());
        if (model.getLocation() != null) mSeizureLocation = getIndex(seizureLocation, model.getLocation());
        if (model.getNote() != null) mPropertySheetItemArray.get(POSITION_NOTE).setEdittext(model.getNote());
        setOptions();
    }

    /**
     * Shows VNS timer properties as String
     */
    private void updateVNSstring() {
        // Joins the times with tabs as the title, with the VNS label as subtitle, or puts the VNS
        // label back as title when the list is empty; itemClick finds the VNS row by that label in
        // either place.
        String vns = "";
        for (int i = 0; i < seizureVNS.size(); i++) {
            vns += seizureVNS.get(i);
            if (i < seizureVNS.size() - 1) {
                vns += "\t";
            }
        }
        if (vns.equals("") || vns.equals(" ")) {
            mPropertySheetItemArray.get(POSITION_VNS).setTitle(getString(R.string.seizure_vns));
            mPropertySheetItemArray.get(POSITION_VNS).setSubtitle("");
        } else {
            mPropertySheetItemArray.get(POSITION_VNS).setTitle(vns);
            mPropertySheetItemArray.get(POSITION_VNS).setSubtitle(getString(R.string.seizure_vns));
        }
        mAdapter.notifyItemChanged(POSITION_VNS);
    }

    @Override
    public void itemClick(int position, View v, int id) {
        // Rows are recognised by icon or by label text rather than by index, so the order of these
        // checks matters. Dose rows, which have no left icon, are matched only by lying between
        // the VNS or duration row and the rescue header.
        if (position < 0) return;
        int rescuePositionStart = mVNSEnabled ? POSITION_VNS : POSITION_DURATION;
        PropertySheetItem item = mPropertySheetItemArray.get(position);
        if (item.getLeftIcon() == R.drawable.ic_event_purple_24dp) {
            dateTimePicker();
        } else if (item.getSubtitle().replaceAll("\n", " ").equals(getResources().getString(R.string.seizure_duration))) {
            if (mTimerHandler == null) return;
            // While the timer runs, tapping the duration row stops it and clears the right-hand
            // text; once stopped, the same tap opens the duration picker.
            if (!mCallbackPresent) {
                durationPicker(POSITION_DURATION, null);
            } else {
                mTimerHandler.removeCallbacks(timerRunnable);
                mCallbackPresent = false;
                mPropertySheetItemArray.get(POSITION_DURATION).setTextRight("");
                mAdapter.notifyItemChanged(POSITION_DURATION);
            }
        } else if (item.getTitle().replaceAll("\n", " ").equals(getString(R.string.seizure_vns))
                || item.getSubtitle().replaceAll("\n", " ").equals(getString(R.string.seizure_vns))) {
            // With the timer stopped the row opens the VNS edit dialog; while it runs, each tap
            // records the current duration as a VNS time.
            if (!mCallbackPresent) {
                editVNS();
            } else {
                // If the title still shows the placeholder label, the label moves to the subtitle
                // and the title becomes the first time; later taps append with a tab, as
                // updateVNSstring does.
                if (item.getTitle().replaceAll("\n", " ").equals(getString(R.string.seizure_vns))) {
                    item.setSubtitle(getString(R.string.seizure_vns));
                    String duration = mPropertySheetItemArray.get(POSITION_DURATION).getTitle();
                    item.setTitle(duration);
                } else {
                    String duration = mPropertySheetItemArray.get(POSITION_DURATION).getTitle();
                    String vnsString = item.getTitle() + "\t" + duration;
                    item.setTitle(vnsString);
                }
                seizureVNS.add(mPropertySheetItemArray.get(POSITION_DURATION).getTitle());
                mAdapter.notifyItemChanged(POSITION_VNS);
            }
        } else if (item.getTitle().replaceAll("\n", " ").equals(getString(R.string.seizure_rescue_med))) {
            // With only one medicine configured the dose is added directly, without a dialog.
            if (rescueMeds.length == 1) {
                rescueMedUsed(null);
            } else {
                extendedOptionsDialogRadio(rescueMeds, -1, mRescueMeds, getString(R.string.seizure_rescue_med));
            }
        } else if (item.getLeftIcon() == R.drawable.ic_seizure_purple_24dp) {
            extendedOptionsDialogCheckBox(seizureType, mSeizureMain, getString(R.string.seizure_type_title), position);
        } else if (item.getLeftIcon() == R.drawable.ic_assistant_photo_purple_24dp) {
            extendedOptionsDialogCheckBox(seizureTrigger, mSeizureTrigger, getString(R.string.seizure_trigger_title), position);
        } else if (item.getLeftIcon() == R.drawable.ic_directions_run_purple_24dp) {
            extendedOptionsDialogCheckBox(seizureActivity, mSeizureActivity, getString(R.string.seizure_activity_title), position);
        } else if (item.getLeftIcon() == R.drawable.ic_place_purple_24dp) {
            extendedOptionsDialogRadio(seizureLocation, R.drawable.ic_place_purple_24dp, mSeizureLocation, getString(R.string.seizure_location_title));
        } else if (position > rescuePositionStart && position < POSITION_RESCUEMED) {
            // Only a tap on the row's image view deletes the dose, and other taps on a dose row do
            // nothing; the lower indices then move up by one.
            if (!(v instanceof ImageView)) {
                return;
            }
            mPropertySheetItemArray.remove(position);
            POSITION_RESCUEMED--;
            POSITION_TYPE--;
            POSITION_TRIGGER--;
            POSITION_ACTIVITY--;
            POSITION_LOCATION--;
            POSITION_NOTE--;
            mAdapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void onBackPressed() {

        // Back asks for confirmation and finishes without setting a result; the negative button
        // keeps the form open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_seizure_exit))
                .setMessage(getString(R.string.dialog_message_seizure_exit))
                .setPositiveButton(getString(R.string.dialog_button_seizure_position), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_new_seizure);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar2);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.new_seizure_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        seizureVNS = new ArrayList<>();
        // The option arrays come from the intent and must all be present: their lengths size the
        // flag arrays below, and seizureTrigger's length is also read in
        // extendedOptionsDialogRadio.
        seizureType = this.getIntent().getStringArrayExtra("seizures");
        seizureTrigger = this.getIntent().getStringArrayExtra("triggers");
        seizureActivity = this.getIntent().getStringArrayExtra("activities");
        seizureLocation = this.getIntent().getStringArrayExtra("locations");
        rescueMeds = this.getIntent().getStringArrayExtra("rescuemeds");
        mRescueMeds = -1;
        mPropertySheetItemArray = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        m24hFormat = sp.getBoolean("24hourformat", false);
        mVNSEnabled = sp.getBoolean("vnsenable", false);

        // Rows are added in the order the POSITION_* defaults expect; the empty PropertySheetItem
        // entries at 1, 5, 7, 9, 11 and 13 sit between the data rows.
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_event_purple_24dp,
                formatDate.format(calendar.getTime()),
                m24hFormat ? formatTime24.format(calendar.getTime()) : formatTime.format(calendar.getTime()), PropertySheetItem.NONE)); //0
        mPropertySheetItemArray.add(new PropertySheetItem());//1
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_timer_purple_24dp,
                "0:00",
                getResources().getString(R.string.seizure_duration),
                getString(R.string.seizure_duration_stop)));//2
        // Without VNS there is no row 3, so every index from the rescue header down drops by one.
        if (mVNSEnabled) {
            mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.seizure_vns), "", ""));//3
        } else {
            POSITION_RESCUEMED--;
            POSITION_TYPE--;
            POSITION_TRIGGER--;
            POSITION_ACTIVITY--;
            POSITION_LOCATION--;
            POSITION_NOTE--;
        }
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_pill_purple_24dp,
                MainActivity.wrapString(getResources().getString(R.string.seizure_rescue_med), 23),
                "", PropertySheetItem.NONE));//4
        mPropertySheetItemArray.add(new PropertySheetItem());//5
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_seizure_purple_24dp,
                getResources().getString(R.string.seizure_type_title),
                "", PropertySheetItem.NONE));//6
        mPropertySheetItemArray.add(new PropertySheetItem());//7
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_assistant_photo_purple_24dp,
                getResources().getString(R.string.seizure_trigger_title),
                "", PropertySheetItem.NONE));//8
        mPropertySheetItemArray.add(new PropertySheetItem());//9
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_directions_run_purple_24dp,
                getResources().getString(R.string.seizure_activity_title),
                "", PropertySheetItem.NONE));//10
        mPropertySheetItemArray.add(new PropertySheetItem());//11
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_place_purple_24dp,
                getResources().getString(R.string.seizure_location_title),
                "", PropertySheetItem.NONE));//12
        mPropertySheetItemArray.add(new PropertySheetItem());//13
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_pin2d_left_purple_24dp,
                getResources().getString(R.string.seizure_addnote_title)));//14

        mAdapter = new PropertySheetAdapter(this, this, mPropertySheetItemArray);
        mRecyclerView.setAdapter(mAdapter);
        mSeizureMain = new boolean[seizureType.length];
        mSeizureTrigger = new boolean[seizureTrigger.length];
        mSeizureActivity = new boolean[seizureActivity.length];
        mSeizureLocation = -1;
        // Start your timer
        mStartTime = System.currentTimeMillis();
        // The first tick runs at once, so the duration row starts updating immediately.
        mTimerHandler.postDelayed(timerRunnable, 0);
        // And keep track that a timer exists
        mCallbackPresent = true;

        // if we are editing a seizure, populate fields
        SeizureModel s = getIntent().getParcelableExtra("seizure");
        if (s != null) {
            // Editing an existing seizure stops the timer and replaces the defaults with the saved
            // values, so the duration and VNS rows behave as in the stopped state.
            mTimerHandler.removeCallbacks(timerRunnable);
            // And keep track that the timer doesn't exist
            mCallbackPresent = false;
            mPropertySheetItemArray.get(POSITION_DURATION).setTextRight("");
            setSeizureModel(s);
            // A full refresh, because setSeizureModel changes many rows.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_newseizure, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the runnable from rescheduling itself after the activity is
        // destroyed.
        if (mTimerHandler != null) {
            mTimerHandler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent data = new Intent();
        switch (item.getItemId()) {
            case R.id.action_save:
                // A null model means validation failed and an alert is showing, so the activity
                // stays open instead of finishing.
                SeizureModel s = getNewSeizureModel();
                if (s == null) return true;
                data.putExtra("result", s);
                setResult(RESULT_OK, data);
                break;
            case android.R.id.home: //i.e.: back arrow
                // The navigation icon set in onCreate returns RESULT_CANCELED with a 'Cancel'
                // marker and, unlike back, asks for no confirmation.
                data.putExtra("result", "Cancel");
                setResult(RESULT_CANCELED, data);
                break;
            default:
                data.putExtra("result", "Default");
                setResult(RESULT_CANCELED, data);
                break;
        }
        // Every path except a failed save finishes with the result set above.
        finish();
        return true;
    }
}
