/*
 * Runs a form screen that records one ketone reading, or edits one passed in, and hands it back to
 * the caller as an activity result. onCreate builds a fixed-index list of PropertySheetItem rows:
 * a date row, five measurement rows, a note row and, for new entries only, two reminder rows. A
 * PropertySheetAdapter shows these rows and reports clicks back through itemClick, which opens a
 * date/time, measurement or reminder-time dialog. Those dialogs write display text into the rows
 * and, for measurements, the SI value into mKetoParameters. On save, onSave rebuilds a KetoneModel
 * and, when reminder rows exist, a KetoModel from that shared state, and returns them with flags
 * telling the caller what changed.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.firebase_models.KetoModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements PropertySheetAdapterListener so that row clicks arrive in itemClick with the row
 * index and the clicked view.
 */
public class NewKetoActivity extends ProgressDialogBase implements PropertySheetAdapter.PropertySheetAdapterListener {

    private final String TAG = NewKetoActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private PropertySheetAdapter mAdapter;
    /**
     * Row list shared with mAdapter. Every method reads and writes rows by the fixed POSITION_
     * indexes, so inserting or reordering rows in onCreate shifts all of them.
     */
    private ArrayList<PropertySheetItem> mPropertySheetItemArray;
    private SharedPreferences mSp;
    /**
     * m24hFormat mirrors the "24hourformat" preference and decides which time format the date and
     * reminder rows are written and parsed in. mSaveMeasurement and mSaveReminders are returned to
     * the caller as flags. The two OLD flags hold the reminder checkbox states loaded from the
     * passed KetoModel, so onSave can detect a change.
     */
    private boolean m24hFormat, mSaveMeasurement,mSaveReminders,mReminderMorningOLD,mReminderNightOLD;
    /**
     * Row indexes in mPropertySheetItemArray. Indexes 1, 4, 7, 9 and 11 hold blank
     * PropertySheetItem() rows and have no constant. The two reminder rows exist only for a new
     * entry, so the list then has 14 rows, and 11 otherwise.
     */
    private final int
            POSITION_DATE=0,
            POSITION_KETONE_URINE=2,
            POSITION_KETONE_BLOOD=3,
            POSITION_SPECIFIC_GRAVITIY=5,
            POSITION_GLUCOSE=6,
            POSITION_FLUID=8,
            POSITION_NOTE=10,
            POSITION_REMINDER_MORNING=12,
            POSITION_REMINDER_NIGHT=13;

    /**
     * Measurement values in SI units, indexed 0 urine ketone, 1 blood ketone, 2 specific gravity,
     * 3 blood glucose, 4 fluid. -1 marks a value not entered, and getKetoneModel writes it as the
     * string "-1.0".
     */
    private float []mKetoParameters;

    /**
     * Text formats of the date row title and, in 12-hour mode, of its subtitle and the reminder
     * titles. Parsing and formatting must use the same pattern, so changing one breaks reading
     * back rows written with the other; both use the default locale.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("EEEE MMM. d, yyyy"), formatTime = new SimpleDateFormat("hh:mm a");

    /** method to show the date/time picker dialog*/
    private void dateTimePicker() {

        final View view = View.inflate(this, R.layout.date_time_picker, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);

        // Two calendars let the date and the time come from separate parsed values: the date title
        // parses to midnight of its day, the time-only subtitle to that time on the epoch day.
        Calendar calendar = Calendar.getInstance();
        Calendar timepicker = Calendar.getInstance();
        Date date = calendar.getTime();
        Date time = timepicker.getTime();

        // If the date fails to parse, both stay at the current moment; if only the time fails, the
        // parsed date is kept and the time is now. Either way the pickers open with usable values
        // after the toast.
        try {
            date = formatDate.parse(mPropertySheetItemArray.get(POSITION_DATE).getTitle());
            if (m24hFormat) {
                time =  KetoActivity.formatTime24.parse(mPropertySheetItemArray.get(POSITION_DATE).getSubtitle());
                timePicker.setIs24HourView(true);
            } else {
                time = formatTime.parse(mPropertySheetItemArray.get(POSITION_DATE).getSubtitle());
                timePicker.setIs24HourView(false);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Wrong Date/Time Format", Toast.LENGTH_SHORT).show();
        }
        calendar.setTime(date);
        timepicker.setTime(time);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // setHour and setMinute exist from API 23; older versions use setCurrentHour and
        // setCurrentMinute, which take the same 0-23 hour and minute values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            timePicker.setMinute(timepicker.get(Calendar.MINUTE));
            timePicker.setHour(timepicker.get(Calendar.HOUR_OF_DAY));
        } else {
            timePicker.setCurrentMinute(timepicker.get(Calendar.MINUTE));
            timePicker.setCurrentHour(timepicker.get(Calendar.HOUR_OF_DAY));
        }
        //Date/Time picker dialog set button
        view.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Combines the picker's date with its hour and minute; seconds are zero, so
                // writing back through the formats loses nothing they show.
                GregorianCalendar calendarTemp;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    calendarTemp = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
                } else {
                    calendarTemp = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                            datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
                // Writes in the same formats that dateTimePicker and getKetoneModel parse with,
                // which keeps the round trip through row 0 working.
                mPropertySheetItemArray.get(POSITION_DATE).setTitle(formatDate.format(calendarTemp.getTime()));
                if (m24hFormat) {
                    mPropertySheetItemArray.get(POSITION_DATE).setSubtitle(KetoActivity.formatTime24.format(calendarTemp.getTime()));
                } else {
                    mPropertySheetItemArray.get(POSITION_DATE).setSubtitle(formatTime.format(calendarTemp.getTime()));
                }
                mAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        dialog.setView(view);
        dialog.show();

        //scroll the dialog to its bottom once shown
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.date_time_scroll);
        // Posted so the scroll runs once the shown dialog's views have been laid out and the
        // scroll view knows its content height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /** method to build the reminder KetoModel from the list*/
    private KetoModel getKetoModel (){

        // Empty strings stand for reminders without a time.
        String reminderMorning ="";
        String reminderNight ="";
        // A reminder row gets a subtitle only once a time is set for it, by timePicker or
        // setKetoModel. An empty subtitle therefore means its title is still the prompt text and
        // no time is taken.
        if (! mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).getSubtitle().equals("")) {
            reminderMorning = mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).getTitle();

            // Reminder times are returned in KetoActivity.formatTime24. In 12-hour mode the title
            // is parsed with formatTime and reformatted, e.g. "07:30 PM" becomes that format's
            // text for 19:30; a title that does not parse gives an empty time.
            if (!m24hFormat) {
                Date date;
                try {

                    date = formatTime.parse(reminderMorning);
                    reminderMorning = KetoActivity.formatTime24.format(date);
                } catch (Exception e) {
                    reminderMorning="";
                }
            }
        }
        if (! mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).getSubtitle().equals("")){
            reminderNight = mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).getTitle();

            if (! m24hFormat ) {
                final Date date;
                try {
                    date = formatTime.parse(reminderNight);
                    reminderNight = KetoActivity.formatTime24.format(date);
                } catch (Exception e) {
                    reminderNight="";
                }
            }
        }

        // The checkbox selections are passed as they are, whether or not a time was set for that
        // reminder.
        return new KetoModel(
                mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).getSelection(),
                reminderMorning,
                mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).getSelection(),
                reminderNight
        );
    }

    /** method to build the ketoneModel returned to the calling activity; null if the date or time row does not parse*/
    private KetoneModel getKetoneModel() {
        final KetoneModel ketoneModel = new KetoneModel();

        // date1 carries only the day from the date title and date2 only the time of day from its
        // subtitle; each is formatted separately below.
        Date date2 = null, date1 = null;
        try {
            date1 = formatDate.parse(mPropertySheetItemArray.get(POSITION_DATE).getTitle());
            if (m24hFormat) {
                date2 =  KetoActivity.formatTime24.parse(mPropertySheetItemArray.get(POSITION_DATE).getSubtitle());
            } else {
               date2 = formatTime.parse(mPropertySheetItemArray.get(POSITION_DATE).getSubtitle());
            }

        } catch (Exception e) {
            Toast.makeText(this, "Wrong Date/Time Format", Toast.LENGTH_SHORT).show();
            // Nothing is saved; the date and time can be set again through the picker.
            return null;
        }

        // The model stores a fixed yyyy-MM-dd date and a 24-hour HH:mm time whatever the display
        // settings, e.g. a subtitle of "07:30 PM" in 12-hour mode is stored as "19:30".
        // setKetoneModel splits this date on "-".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm");

        ketoneModel.setDate(simpleDateFormat.format(date1));
        ketoneModel.setTime(simpleTimeFormat.format(date2));
        // Values are always in SI units. An unentered one is -1.0f and becomes "-1.0", which
        // setKetoneModel skips when reading back.
        ketoneModel.setKetoneUrine(String.valueOf(mKetoParameters[0]));
        ketoneModel.setKetoneBlood(String.valueOf(mKetoParameters[1]));
        ketoneModel.setSpecificGravity(String.valueOf(mKetoParameters[2]));
        ketoneModel.setGlucoseBlood(String.valueOf(mKetoParameters[3]));
        ketoneModel.setFluid(String.valueOf(mKetoParameters[4]));


        // setKetoneModel turns the single space back into an empty note text.
        String s = mPropertySheetItemArray.get(POSITION_NOTE).getEdittext();
        if (s != null && !s.equals(""))
        ketoneModel.setNote(s);
        else ketoneModel.setNote(" "); //a single space stands for an empty note

        return ketoneModel;
    }

    /** method to enter a measurement value in a dialog*/
    private void measurementDialog(String title, final String subtitle, final int POSITION, final int categoryPosition) {

        // POSITION is the row index and categoryPosition the index into mKetoParameters; itemClick
        // pairs them. option1 carries the SI unit text and option2 the US one, and only option2
        // triggers a conversion.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_weight, null);
        final RadioButton option1Rb = (RadioButton) dialogView.findViewById(R.id.dialog_option1);
        final RadioButton option2Rb = (RadioButton) dialogView.findViewById(R.id.dialog_option2);
        final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edittext);
        if (POSITION == POSITION_FLUID) { //fluid units instead of the measurement units
            option1Rb.setText(getString(R.string.newketo_units_si_fluid));
            option2Rb.setText(getString(R.string.newketo_units_us_fluid));
            // The starting radio choice comes from the saved unit preference for this row type; an
            // existing value's title overrides it further down.
            if (mSp.getBoolean("fluids_units_us", false)) {
                option1Rb.setChecked(false);
                option2Rb.setChecked(true);
            } else {
                option1Rb.setChecked(true);
                option2Rb.setChecked(false);
            }
        } else {
            option1Rb.setText(getString(R.string.newketo_units_si));
            option2Rb.setText(getString(R.string.newketo_units_us));
            // The glucose row starts from its own unit setting, the other rows from the ketone one.
            if (mSp.getBoolean(POSITION == POSITION_GLUCOSE ? "glucose_units_us" : "ketone_units_us", false)) {
                option1Rb.setChecked(false);
                option2Rb.setChecked(true);
            } else {
                option1Rb.setChecked(true);
                option2Rb.setChecked(false);
            }
        }

        // Specific gravity has no unit, so neither radio is shown. It keeps the checked state
        // taken from the ketone preference, and saving writes that same state back.
        if (POSITION == POSITION_SPECIFIC_GRAVITIY) {
                option1Rb.setVisibility(View.INVISIBLE);
                option2Rb.setVisibility(View.INVISIBLE);
        } else {
            option1Rb.setVisibility(View.VISIBLE);
            if (POSITION == POSITION_KETONE_BLOOD) {
                option2Rb.setVisibility(View.INVISIBLE);
                option1Rb.setChecked(true); //only the SI unit is offered for blood ketones
            } else {
                option2Rb.setVisibility(View.VISIBLE);
            }
        }

        //Read previously entered values and modify them according to (previously saved) settings
        if (mKetoParameters[categoryPosition] != -1) {
            //if value was entered previously check what unit option is set
            float value = mKetoParameters[categoryPosition];
            // For rows with units, the second word of the title is the unit the value was entered
            // or shown in. That unit, not the current preference, picks the radio button, and the
            // stored SI value is converted back to it for display. E.g. glucose stored as 5.5 with
            // a US-unit title opens as 99.00.
            if (POSITION_SPECIFIC_GRAVITIY != POSITION) {
                String[] titleSplit = mPropertySheetItemArray.get(POSITION).getTitle().split(" ");
                //Modify the values according to previously saved preferences Using split to avoid
                // saved value (in original unit) modified according to any changes in unit settings
                if (titleSplit[1].equals(getString(R.string.newketo_units_si)) ||
                        titleSplit[1].equals(getString(R.string.newketo_units_si_fluid)) ||
                        POSITION_SPECIFIC_GRAVITIY == POSITION || POSITION_KETONE_BLOOD == POSITION) {
                    option1Rb.setChecked(true);
                    option2Rb.setChecked(false);

                } else {
                    option1Rb.setChecked(false);
                    option2Rb.setChecked(true);
                    if (POSITION_KETONE_URINE == POSITION) {
                        value *= 10;
                    } else if (POSITION_GLUCOSE == POSITION) {
                        value *= 18;
                    } else if (POSITION_FLUID == POSITION) {
                        // Fluid divides by 29.5735, so a stored 295.735 shows as 10.00.
                        value = value / 29.5735f;
                    }
                }
            }
            // Shown with two decimals, so the field may round the stored value, e.g. 0.333 appears
            // as 0.33. String.format uses the default locale, so the decimal mark may be a comma,
            // which the save parser accepts.
            editText.setText(String.format("%.2f", value));

        }

        dialogBuilder.setTitle(title)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Empty input only closes the dialog and leaves the row and the stored
                        // value unchanged.
                        if (!editText.getText().equals("") && editText.getText().length() != 0) {

                            String unit = "";
                            //Saving unit preferences
                            final SharedPreferences.Editor editor = mSp.edit();
                                float value;
                            try {
                                value = Float.parseFloat(editText.getText().toString());
                            } catch (Exception e) { //workaround to allow both dot and comma as decimal point in edittext input
                                try {
                                    // E.g. "1,5" becomes "1.5" and parses as 1.5; text such as
                                    // "1,5,2" fails both attempts and nothing is stored.
                                    value = Float.parseFloat(editText.getText().toString().replace(',', '.'));
                                } catch (NumberFormatException e2) { // not a number, such as a lone decimal mark: treated as empty input
                                    dialog.dismiss();
                                    return;
                                }
                            }
                            mSaveMeasurement =true; //marks that a measurement has been entered
                            // The unit text and the preference written follow the row kind. Fluid
                            // rows use fluids_units_us, glucose uses glucose_units_us, and every
                            // other row, specific gravity and blood ketones included, writes
                            // ketone_units_us.
                            if (POSITION == POSITION_FLUID) {
                                unit = option1Rb.isChecked() ?
                                        getString(R.string.newketo_units_si_fluid) : getString(R.string.newketo_units_us_fluid);

                                editor.putBoolean("fluids_units_us", option2Rb.isChecked());
                            }  else if (POSITION_GLUCOSE == POSITION) {
                                unit = option1Rb.isChecked() ?
                                         getString(R.string.newketo_units_si) : getString(R.string.newketo_units_us);

                                editor.putBoolean("glucose_units_us",option2Rb.isChecked());
                            } else {
                                unit = option1Rb.isChecked() ?
                                        getString(R.string.newketo_units_si) : getString(R.string.newketo_units_us);

                                editor.putBoolean("ketone_units_us",option2Rb.isChecked());
                            }
                            // commit writes synchronously, so the new preference is in place
                            // before the next dialog or setCategories reads it.
                            editor.commit();
                            if (value>0) {
                                dialog.dismiss();
                            }
                            // Undoes the display conversion so that mKetoParameters holds SI
                            // values. E.g. 99 entered in the glucose US unit stores 5.5, and 10 US
                            // fluid units store 295.735.
                            if (option2Rb.isChecked()) { //convert the value back to SI units
                                if (POSITION == POSITION_KETONE_URINE) {value=value/10;
                                } else if (POSITION == POSITION_GLUCOSE) {value=value/18;
                                } else if (POSITION == POSITION_FLUID) {value = value * 29.5735f;}
                            }

                                // The title keeps the text as typed, not the converted number,
                                // followed by a space and the unit; measurementDialog later reads
                                // that second word. Zero and negative numbers are stored like any
                                // other value.
                                mKetoParameters[categoryPosition]=value;
                                if (POSITION_SPECIFIC_GRAVITIY==POSITION)
                                mPropertySheetItemArray.get(POSITION).setTitle(String.format("%s",editText.getText().toString()));
                                else
                                mPropertySheetItemArray.get(POSITION).setTitle(String.format("%s",editText.getText().toString())+" "+unit);
                                // The category subtitle replaces the empty subtitle given in
                                // onCreate.
                                mPropertySheetItemArray.get(POSITION).setSubtitle(subtitle);
                                mAdapter.notifyItemChanged(POSITION);
                                dialog.dismiss();



                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

        @Override
    public void itemClick(int position, View view, final int categoryOrder) {

        // Maps each row to its dialog; the last argument of measurementDialog is the
        // mKetoParameters index for that row. Blank separator rows and the note row fall to
        // default and do nothing here.
        switch (position) {
            case POSITION_DATE:
                dateTimePicker();
                break;
            case POSITION_KETONE_URINE:

                measurementDialog( getString(R.string.newketo_add_urine), getString(R.string.newketo_category_urine), POSITION_KETONE_URINE, 0);
                break;
            case POSITION_SPECIFIC_GRAVITIY:

                measurementDialog( getString(R.string.newketo_add_specific_gravity), getString(R.string.newketo_category_specific_gravity),POSITION_SPECIFIC_GRAVITIY, 2);
                break;
            case POSITION_KETONE_BLOOD:

                measurementDialog( getString(R.string.newketo_add_blood), getString(R.string.newketo_category_blood), POSITION_KETONE_BLOOD, 1);
                break;
            case POSITION_GLUCOSE:

                measurementDialog( getString(R.string.newketo_add_glucose), getString(R.string.newketo_category_blood_glucose), POSITION_GLUCOSE, 3);
                break;
            case POSITION_FLUID:

                measurementDialog( getString(R.string.newketo_add_fluid), getString(R.string.newketo_category_fluid), POSITION_FLUID, 4);
                break;
            case POSITION_REMINDER_MORNING:
                // A click coming from the row's CheckBox view opens no picker, so only a click
                // elsewhere on the row asks for a time.
                if (!(view instanceof CheckBox)) {
                    timePicker( getString(R.string.newketo_set_reminder_morning), getString(R.string.newketo_category_reminder_morning),POSITION_REMINDER_MORNING);
                }
                break;
            case POSITION_REMINDER_NIGHT:
                if (!(view instanceof CheckBox)) {
                    timePicker(getString(R.string.newketo_set_reminder_night), getString(R.string.newketo_category_reminder_night),POSITION_REMINDER_NIGHT);
                }
                break;
            default:

        }
    }

    /** method to save ketoneModel */
    private void onSave(boolean night) {
        // Prepare data intent
        Intent data = new Intent();

            // Only a new entry has the reminder rows, so an edited reading returns no KetoModel
            // and no reminder flag.
            if (mPropertySheetItemArray.size() > POSITION_REMINDER_NIGHT) {
                // timePicker has already set mSaveReminders if a time was picked. The OLD flags
                // compared below stay false unless setKetoModel loaded a model.
                KetoModel ketoModel = getKetoModel();

                //reminders are saved as well when a reminder checkbox changed
                if (mReminderNightOLD != ketoModel.isReminderNight() ||
                    mReminderMorningOLD != ketoModel.isReminderMorning()) {
                    mSaveReminders =true;
                }
                data.putExtra("resultKeto", ketoModel);
                data.putExtra("resultSaveReminder",mSaveReminders);


            }
            // If the date row does not parse, getKetoneModel returns null and the activity stays
            // open with no result set.
            KetoneModel ketoneModel = getKetoneModel();
            if (ketoneModel == null) return;

            // night comes from onTypeQuestion, or is false when no urine, blood or glucose value
            // was entered.
            ketoneModel.setNightMeasurement(night);
            data.putExtra("resultKetones", ketoneModel);
            // Extra keys are matched by exact string on the receiving side, so these names must
            // not change on one side only.
            data.putExtra("resultSaveMeasurment",mSaveMeasurement);

        //Activity finished ok, return the data
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**Asks the type of the measurement (night or not) before saving it*/
    private void onTypeQuestion() {
        // The positive answer saves the reading as not a night measurement and the negative one as
        // a night measurement; the neutral button cancels and nothing is saved.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.newketo_type_question))
                .setPositiveButton(getString(R.string.dialog_button_positive_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onSave(false);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onSave(true);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {dialog.cancel();       }
                });
        builder.create().show();
    }

    /** method to set the saved detections in Recyclerview when activity opens*/
    private void setCategories(int position, int categoryPosition, boolean US_UNITS, String subtitle, String savedValue) {
        // savedValue is the SI value as getKetoneModel wrote it, e.g. "0.5". A string that is not
        // a number makes parseFloat throw NumberFormatException.
        float value = Float.parseFloat(savedValue);
        // The raw SI value is stored so that an unchanged row is saved back exactly, while the
        // title shows the converted value.
        mKetoParameters[categoryPosition] = value;
        String unit="";
        if (position == POSITION_FLUID) {
            unit = US_UNITS ?
                    getString(R.string.newketo_units_us_fluid) : getString(R.string.newketo_units_si_fluid);
        } else {
            unit = US_UNITS ?
                    getString(R.string.newketo_units_us) : getString(R.string.newketo_units_si);
        }
        // Same factors as measurementDialog: with US units, urine 0.5 shows as "5.00" and glucose
        // 5.5 as "99.00".
        if (US_UNITS) {
            if (position == POSITION_KETONE_URINE) {
                value = value * 10;
            } else if (position == POSITION_GLUCOSE) {
                value = value * 18;
            } else if (position == POSITION_FLUID) {
                value = value / 29.5735f;
            }
        }
        // Specific gravity gets no unit word; the other titles need one because measurementDialog
        // reads the unit from the second word.
        if (POSITION_SPECIFIC_GRAVITIY==position)
            mPropertySheetItemArray.get(position).setTitle(String.format("%.2f", value));
        else
        mPropertySheetItemArray.get(position).setTitle(String.format("%.2f", value)+" "+unit);
        mPropertySheetItemArray.get(position).setSubtitle(subtitle);

    }

    /** method to set keto/reminder model previously added in detections in Recyclerview when activity opens*/
    private void setKetoModel( KetoModel model) {
// Reminder times in the model are in KetoActivity.formatTime24. In 12-hour mode a time that fails
// to parse shows as the current time; in 24-hour mode the stored string is shown as it is.
Date date;
        if (!model.getReminderMorningTime().equals("")) {
            try {
                date = KetoActivity.formatTime24.parse(model.getReminderMorningTime());
            } catch (Exception e) {
                date = new Date();
            }
            // Setting the subtitle marks the row as having a time, which getKetoModel checks
            // before reading the title.
            mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).setSubtitle(getString(R.string.newketo_category_reminder_morning));
            mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).setTitle(m24hFormat ? model.getReminderMorningTime() :
                    formatTime.format(date.getTime()));
        }
        if (!model.getReminderNightTime().equals("")) {
            try {
                date = KetoActivity.formatTime24.parse(model.getReminderNightTime());
            } catch (Exception e) {
                date = new Date();
            }
            mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).setSubtitle(getString(R.string.newketo_category_reminder_night));
            mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).setTitle(m24hFormat ? model.getReminderNightTime() :
                    formatTime.format(date.getTime()));
        }
        // Indexes the reminder rows, so this method is only usable after onCreate has added them.
        mPropertySheetItemArray.get(POSITION_REMINDER_MORNING).setSelection(model.isReminderMorning());
        mPropertySheetItemArray.get(POSITION_REMINDER_NIGHT).setSelection(model.isReminderNight());

        //original to check if change has been made
        mReminderMorningOLD=model.isReminderMorning();
        mReminderNightOLD=model.isReminderNight();
    }

    /** method to set the saved RecyclerView when activity opens*/
    private void setKetoneModel(KetoneModel ketoneModel) {

        // The date is expected as yyyy-MM-dd, as getKetoneModel writes it. The month there is
        // 1-based and 0-based in Calendar, hence the -1. Calendar.set leaves the current time of
        // day in place, and a date without three dash-separated numbers throws.
        Calendar calendar = Calendar.getInstance();
        String[] splitDate = ketoneModel.getDate().split("-");
        calendar.set(Integer.valueOf(splitDate[0]), Integer.valueOf(splitDate[1]) - 1,
                Integer.valueOf(splitDate[2]));
        String time;
        // A model without a time shows the current time of day in the display format.
        if (ketoneModel.getTime() == null ) {
            time = m24hFormat? KetoActivity.formatTime24.format(calendar.getTime()) :
                    formatTime.format(calendar.getTime());
        } else {

            if (m24hFormat) {
                time =  ketoneModel.getTime();
            } else {
                // Converts the stored 24-hour time for 12-hour display; if it does not parse, the
                // stored text is shown unchanged.
                final Date date2;
                try {
                    date2 = KetoActivity.formatTime24.parse(ketoneModel.getTime());
                    time = formatTime.format(date2);
                } catch (Exception e) {
                    time = ketoneModel.getTime();
                }
            }
        }

        mPropertySheetItemArray.get(POSITION_DATE).setTitle(formatDate.format(calendar.getTime()));
        mPropertySheetItemArray.get(POSITION_DATE).setSubtitle(time);

            // Each measurement is shown only when present and not the "-1.0" unentered marker.
            // Blood ketones and specific gravity are passed false, so they always display in SI.
            if ((ketoneModel.getKetoneUrine() != null) && ! ketoneModel.getKetoneUrine().equals("-1.0")) {
                setCategories(POSITION_KETONE_URINE,0,
                mSp.getBoolean("ketone_units_us", false), getString(R.string.newketo_category_urine),ketoneModel.getKetoneUrine());
            }

            if ((ketoneModel.getKetoneBlood() != null) && !ketoneModel.getKetoneBlood().equals("-1.0")) {
                setCategories(POSITION_KETONE_BLOOD,1,
                false, getString(R.string.newketo_category_blood),ketoneModel.getKetoneBlood());
            }

            if ((ketoneModel.getSpecificGravity() != null) && !ketoneModel.getSpecificGravity().equals("-1.0")) {
                setCategories(POSITION_SPECIFIC_GRAVITIY,2,
                false, getString(R.string.newketo_category_specific_gravity),ketoneModel.getSpecificGravity());
            }

            if ((ketoneModel.getGlucoseBlood() != null) && !ketoneModel.getGlucoseBlood().equals("-1.0")) {
                setCategories(POSITION_GLUCOSE,3,
                mSp.getBoolean("glucose_units_us", false), getString(R.string.newketo_category_blood_glucose),ketoneModel.getGlucoseBlood());
            }

            if ((ketoneModel.getFluid() != null) && !ketoneModel.getFluid().equals("-1.0")) {
                setCategories(POSITION_FLUID,4,
                mSp.getBoolean("fluids_units_us", false), getString(R.string.newketo_category_fluid),ketoneModel.getFluid());
            }

        // A null note leaves the note row as onCreate built it.
        if (ketoneModel.getNote() != null) {

            if  (ketoneModel.getNote().equals(" ")) {
                mPropertySheetItemArray.get(POSITION_NOTE).setEdittext("");
            } else
            mPropertySheetItemArray.get(POSITION_NOTE).setEdittext(ketoneModel.getNote());
        }
    }

    /** method to show the reminder time picker dialog*/
    private void timePicker(String title, final String subtitle, final int POSITION) {
        View dialogView = View.inflate(this, R.layout.time_picker_keto, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final TimePicker picker = (TimePicker)dialogView.findViewById(R.id.time_picker2);

        final SimpleDateFormat format;
        // Reads the same "24hourformat" preference that onCreate copies into m24hFormat.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("24hourformat",false)) {
            format = new SimpleDateFormat("HH:mm");
            picker.setIs24HourView(true);
        } else {
            format = new SimpleDateFormat("hh:mm a");
            picker.setIs24HourView(false);
        }

        final Calendar selected = Calendar.getInstance();
        Date date;
        // The prompt title of a row without a time does not parse, so the picker then opens at the
        // current time.
        try {
            date = format.parse(mPropertySheetItemArray.get(POSITION).getTitle());
        } catch (Exception e) {
            date = selected.getTime();
        }

        // selected holds the parsed or current time; only its hour and minute are shown here and
        // then overwritten on OK.
        selected.setTime(date);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setMinute(selected.get(Calendar.MINUTE));
            picker.setHour(selected.get(Calendar.HOUR_OF_DAY));
        } else {
            picker.setCurrentMinute(selected.get(Calendar.MINUTE));
            picker.setCurrentHour(selected.get(Calendar.HOUR_OF_DAY));
        }


        alert.setTitle(title)
                .setView(dialogView)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            selected.set(Calendar.HOUR_OF_DAY, picker.getHour());
                            selected.set(Calendar.MINUTE, picker.getMinute());
                        } else {
                            selected.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                            selected.set(Calendar.MINUTE,  picker.getCurrentMinute());
                        }

                        // Choosing a time marks the reminders for saving even when the checkbox is
                        // untouched.
                        mSaveReminders=true;
                        // The title is read back by getKetoModel, which parses it with formatTime
                        // in 12-hour mode and uses it as it is in 24-hour mode.
                        mPropertySheetItemArray.get(POSITION).setTitle(MainActivity.timeFormatConverter(getApplicationContext(),null,selected.getTime(),false));
                        // The subtitle tells getKetoModel that this row now has a time.
                        mPropertySheetItemArray.get(POSITION).setSubtitle(subtitle);
                        mAdapter.notifyItemChanged(POSITION);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_new_keto);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar8);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setTitle( "");

        setSupportActionBar(toolbar);

        // All five values start as -1, the unentered marker that measurementDialog, getKetoneModel
        // and setKetoneModel check.
        mKetoParameters = new float[5];
        Arrays.fill(mKetoParameters, -1.0f);
        mRecyclerView = (RecyclerView) findViewById(R.id.new_keto_recyclerview);

        //To display items on a linear fashion
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        Calendar calendar = Calendar.getInstance();
        // mSp and m24hFormat must be set before the rows below, because the date row's subtitle
        // format depends on m24hFormat.
        mSp= PreferenceManager.getDefaultSharedPreferences(this);
        m24hFormat = mSp.getBoolean("24hourformat",false);

        mSaveMeasurement = false;
        mSaveReminders=false;

        // Rows are added in the order the POSITION_ constants expect: date at 0, blank rows at 1,
        // 4, 7 and 9, measurements at 2, 3, 5, 6 and 8, and the note at 10.
        mPropertySheetItemArray = new ArrayList<>();
        //TIME AND DATE category
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_event_purple_24dp, formatDate.format(calendar.getTime()),
                m24hFormat ? KetoActivity.formatTime24.format(calendar.getTime()) : formatTime.format(calendar.getTime()), PropertySheetItem.NONE));

        //DETECTION category
        mPropertySheetItemArray.add(new PropertySheetItem());
        // Measurement rows start with their prompt text as title and an empty subtitle.
        // onOptionsItemSelected compares titles with these prompts to tell whether a value was
        // entered.
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_drop_purple, getString(R.string.newketo_add_urine),"", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketo_add_blood),"", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_drop_purple, getString(R.string.newketo_add_specific_gravity),"", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketo_add_glucose), "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_free_breakfast_purple_24dp, getString(R.string.newketo_add_fluid), "", PropertySheetItem.NONE));

        //NOTE
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_pin2d_left_purple_24dp, getString(R.string.seizure_addnote_title)));


        mAdapter = new PropertySheetAdapter(this, this, mPropertySheetItemArray);

        mRecyclerView.setAdapter(mAdapter);

        // A "ketones" extra means an existing reading is edited; without it a new one is created
        // and the reminder rows are added.
        KetoneModel ketoneModel = getIntent().getParcelableExtra("ketones");

        if (ketoneModel==null) {

        //REMINDERS and sets the checkboxes according to saved values
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_notifications_purple_24dp, getString(R.string.newketo_set_reminder_morning), "", PropertySheetItem.CHECKBOX, false));

        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketo_set_reminder_night), "", PropertySheetItem.CHECKBOX, false));

            // setKetoModel indexes the reminder rows, so it must run after the two adds above;
            // without this extra both OLD flags stay false.
            KetoModel ketoModel = getIntent().getParcelableExtra("reminders");
            if (ketoModel != null)
                setKetoModel(ketoModel);


        } else {

        //fill the list from the saved measurement
        setKetoneModel(ketoneModel);
        // An edited reading is saved again even when only its date, time or note changed.
        mSaveMeasurement = true;
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_newseizure, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String result = "Default";
        Intent data = new Intent();
        switch (item.getItemId()){
            case R.id.action_save:
                // When the urine ketone, blood ketone and glucose rows still show their prompts,
                // the reading is saved at once as not a night measurement; specific gravity and
                // fluid are not part of this check. Otherwise onTypeQuestion asks first.
                if ((mPropertySheetItemArray.get(POSITION_KETONE_URINE).getTitle().equals(getString(R.string.newketo_add_urine))) &&
                        (mPropertySheetItemArray.get(POSITION_KETONE_BLOOD).getTitle().equals(getString(R.string.newketo_add_blood))) &&
                        mPropertySheetItemArray.get(POSITION_GLUCOSE).getTitle().equals(getString(R.string.newketo_add_glucose))){
                    onSave(false);
                } else onTypeQuestion();
                break;
            // The toolbar navigation icon cancels; the "result" extra tells the caller which path
            // was taken.
            case android.R.id.home:
                result = "Cancel";
                data.putExtra("result",result);
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                break;
            // Any other item also finishes with RESULT_CANCELED and the result "Default".
            default:
                data.putExtra("result",result);
                setResult(Activity.RESULT_CANCELED, data);
                finish();
                break;
        }
        return true;
    }
}
