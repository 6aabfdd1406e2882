/*
 * Lets the user build or edit a keto diet as a list of property-sheet rows: start and end dates,
 * diet type, protein, carbs, fat, an MCT row present only for the MCT type, and a note. Tapping a
 * row goes through itemClick, which opens a date picker, a type chooser or a weight dialog.
 * Weights are held in grams in mDietParameters, and mDietUnits records whether each was entered in
 * ounces. After each accepted type or weight change, checkValues decides whether enough is known
 * for KetoDietActivity.calculateDiet to put the result in the heading. When a DietModel arrives as
 * the "dietedit" extra, setDietModel fills the rows first; saving turns the rows back into a
 * DietModel with getDiet and returns it as the "result" extra.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelio.epilepsyjournal.firebase_models.DietModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Activity used to create or modify a keto diet
 */

public class NewKetoDietActivity extends ProgressDialogBase implements PropertySheetAdapter.PropertySheetAdapterListener, DatePickerDialog.OnDateSetListener {
    private final String TAG = "com.belmelio.epilepsyjournal.NewKetoDietActivity";

    /**
     * Single-space placeholder stored for an unset end date and for an empty note; setDietModel
     * treats it as no note when reading one back.
     */
    private final String NO_DATE = " ";
    /**
     * Fixed row indexes in mPropertySheetItemArray. Row 3 is a blank default item, and the weight
     * rows map to mDietParameters by position minus 4 (protein 4 → 0, MCT 7 → 3). Without the MCT
     * row, 7 is a blank item and the note is at 8, so the list has 9 rows. Inserting MCT at 7
     * pushes those two rows to 8 and 9.
     */
    private final int POSITION_DATE_START = 0;
    private final int POSITION_DATE_END = 1;
    private final int POSITION_TYPE = 2;
    private final int POSITION_PROTEIN = 4;
    private final int POSITION_CARBS = 5;
    private final int POSITION_FAT = 6;
    private final int POSITION_MCT = 7;
    private final int POSITION_NOTE_NO_MCT = 8;
    private final int POSITION_NOTE_MCT = 9;

    private Context mContext;
    /**
     * Date row (start or end) whose picker is open; itemClick sets it and onDateSet writes the
     * chosen date back to that row.
     */
    private int editPosition;

    // title inside activity
    private TextView mTitle;

    // recyclerview
    private RecyclerView mRecyclerView;
    private PropertySheetAdapter mAdapter;

    // used in recyclerview
    private ArrayList<PropertySheetItem> mPropertySheetItemArray;

    // data
    private float[] mDietParameters;
    /**
     * Both arrays are indexed protein 0, carbs 1, fat 2, MCT 3. Parameters hold grams, and a unit
     * flag is true when the value was typed in ounces. A zero parameter means not entered yet.
     */
    private boolean[] mDietUnits;

    // used in dialogs
    private int mDietType;
    /**
     * Item selected in the type dialog (preselected or last tapped), applied when the positive
     * button is pressed.
     */
    private int mSelected;

    /**
     * Index of the note row, switched between 8 and 9 whenever the MCT row is added or removed, so
     * that getDiet and setDietModel read the right row; itemClick also uses it to know whether row
     * 7 is the MCT row.
     */
    private int POSITION_NOTE = POSITION_NOTE_NO_MCT;

    /**
     * Method used to check if all the parameters to calculate the diet are present or not
     *
     * @return true if all the parameters are present, false otherwise
     */
    private boolean checkValues() {
        // Each failed check resets the heading to the plain activity name, so an earlier result
        // does not stay showing once a required value reads zero.
        if (mDietType == -1) {
            mTitle.setText(getString(R.string.app_newketodiet_name));
            return false;
        }

        if (mDietParameters[0] == 0) {
            mTitle.setText(getString(R.string.app_newketodiet_name));
            return false;
        }

        if (mDietParameters[1] == 0) {
            mTitle.setText(getString(R.string.app_newketodiet_name));
            return false;
        }

        if (mDietParameters[2] == 0) {
            mTitle.setText(getString(R.string.app_newketodiet_name));
            return false;
        }

        // Type 0 needs no MCT weight; any other type needs it. Example: type 0 with protein 10,
        // carbs 5, fat 80 and MCT 0 passes.
        if (mDietType != 0) {
            if (mDietParameters[3] == 0) {
                mTitle.setText(getString(R.string.app_newketodiet_name));
                return false;
            }
        }

        return true;
    }

    /**
     * Method used to get a DietModel object from the parameters inserted in the dialogs
     * @return a DietModel
     */
    private DietModel getDiet() {
        DietModel model = new DietModel();
        // An edited diet keeps its id.
        DietModel edited = getIntent().getParcelableExtra("dietedit");
        if (edited != null) model.setId(edited.getId());

        model.setDate_start(mPropertySheetItemArray.get(POSITION_DATE_START).getTitle());

        // An end date left blank is stored as the NO_DATE placeholder.
        if (mPropertySheetItemArray.get(POSITION_DATE_END).getTitle().equals(NO_DATE))
            model.setDate_end(NO_DATE);
        else
            model.setDate_end(mPropertySheetItemArray.get(POSITION_DATE_END).getTitle());

        // Any missing required value makes getDiet return null, which onOptionsItemSelected turns
        // into an error alert instead of a save.
        if (mDietType == -1)
            return null;
        else
            model.setType(mDietType);

        if (mDietParameters[0] == 0)
            return null;
        else {
            // Weights go out as String.valueOf text in grams, e.g. 56.699f becomes "56.699", which
            // setDietModel reads back with Float.parseFloat.
            model.setProtein(String.valueOf(mDietParameters[0]));
            model.setProtein_units_oz(mDietUnits[0]);
        }

        if (mDietParameters[1] == 0)
            return null;
        else {
            model.setCarbs(String.valueOf(mDietParameters[1]));
            model.setCarbs_units_oz(mDietUnits[1]);
        }

        if (mDietParameters[2] == 0)
            return null;
        else {
            model.setFat(String.valueOf(mDietParameters[2]));
            model.setFat_units_oz(mDietUnits[2]);
        }

        // MCT is required only for type 1, but its value and unit are written for every type; for
        // a diet never given an MCT weight that value is 0.0.
        if ((mDietParameters[3] == 0) && (mDietType == 1))
            return null;
        else {
            model.setMct(String.valueOf(mDietParameters[3]));
            model.setMct_units_oz(mDietUnits[3]);
        }

        // Notes come from the editable text of the current note row; empty or missing text is
        // saved as the NO_DATE placeholder.
        String notes = mPropertySheetItemArray.get(POSITION_NOTE).getEdittext();
        if ((notes == null) || (notes.equals(""))) {
            notes = NO_DATE;
        }
        model.setNote(notes);

        return model;
    }

    /**
     * Method used to create the alert dialog with a list of available diet types
     *
     * @param title
     * @param items
     * @param default_selected
     */
    private void optionsDialog(String title, String[] items, int default_selected) {
        // The default_selected argument is ignored and recomputed from the type row's title: 0 for
        // the classic label, 1 for the MCT label, and -1 (no preselection) for any other title,
        // such as the initial type label set in onCreate.
        String selection = mPropertySheetItemArray.get(POSITION_TYPE).getTitle();
        if (selection.equals(getString(R.string.newketodiet_type_classic)))
            default_selected = 0;
        else if (selection.equals(getString(R.string.newketodiet_type_mct)))
            default_selected = 1;
        else
            default_selected = -1;
        // OK without a tap applies the type shown as selected, not one tapped in an earlier dialog.
        if (default_selected != -1)
            mSelected = default_selected;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String[] diet_types = items;

        builder.setTitle(title)
                .setSingleChoiceItems(items, default_selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the tap; nothing changes until the positive button is
                        // pressed.
                        mSelected = which;
                    }
                })
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If no item was tapped and none was preselected, mSelected still holds
                        // its last value. On the first opening that is 0, since int fields start
                        // at 0, so OK applies the first type.
                        mDietType = mSelected;
                        if (diet_types[mSelected].equals(getString(R.string.newketodiet_type_mct))) {
                            POSITION_NOTE = POSITION_NOTE_MCT;
                            // Size 9 means the MCT row is absent, so it is inserted at 7 only
                            // once; picking MCT again leaves the list unchanged.
                            if (mPropertySheetItemArray.size() == POSITION_NOTE_MCT) {
                                mPropertySheetItemArray.add(POSITION_MCT,
                                        new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_mct), "", PropertySheetItem.NONE));
                                mAdapter.notifyItemInserted(POSITION_MCT);
                            }
                        } else {
                            POSITION_NOTE = POSITION_NOTE_NO_MCT;
                            // Any size other than 9 means the MCT row is present at 7, and it is
                            // removed.
                            if (mPropertySheetItemArray.size() != POSITION_NOTE_MCT) {
                                mPropertySheetItemArray.remove(POSITION_MCT);
                                mAdapter.notifyItemRemoved(POSITION_MCT);
                            }
                        }

                        // The type row now shows the chosen label, which the next optionsDialog
                        // call reads to preselect it.
                        mPropertySheetItemArray.get(POSITION_TYPE).setTitle(diet_types[mSelected]);
                        mPropertySheetItemArray.get(POSITION_TYPE).setSubtitle(getString(R.string.newketodiet_type_category));
                        mAdapter.notifyItemChanged(POSITION_TYPE);

                        // The heading is recalculated only when every required value is known;
                        // otherwise checkValues has already reset it.
                        if (checkValues()) {
                            mTitle.setText(KetoDietActivity.calculateDiet(mContext,
                                    mDietType,
                                    mDietParameters[0],
                                    mDietParameters[1],
                                    mDietParameters[2],
                                    mDietParameters[3]));
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Method called when a DietModel is passed as extra.
     * The fields are populated and the diet type is calculated
     *
     * @param model
     */
    private void setDietModel(DietModel model) {
        // Rows are changed here without adapter notifications; onCreate calls notifyDataSetChanged
        // after this returns.
        mPropertySheetItemArray.get(POSITION_DATE_START).setTitle(model.getDate_start());
        mPropertySheetItemArray.get(POSITION_DATE_END).setTitle(model.getDate_end());

        String[] selection = getResources().getStringArray(R.array.newketodiet_types);

        // The stored type indexes the newketodiet_types array directly, the same array that
        // optionsDialog offers.
        mDietType = model.getType();

        mPropertySheetItemArray.get(POSITION_TYPE).setTitle(selection[mDietType]);
        mPropertySheetItemArray.get(POSITION_TYPE).setSubtitle(getString(R.string.newketodiet_type_category));

        // Type 1 is the MCT diet here. POSITION_NOTE and the MCT row are set up before any weight
        // row is written, so that POSITION_MCT and POSITION_NOTE point to the right rows below.
        if (mDietType == 1) {
            POSITION_NOTE = POSITION_NOTE_MCT;
            if (mPropertySheetItemArray.size() == POSITION_NOTE_MCT) {
                mPropertySheetItemArray.add(POSITION_MCT,
                        new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_mct), "", PropertySheetItem.NONE));
            }
        } else {
            POSITION_NOTE = POSITION_NOTE_NO_MCT;
            if (mPropertySheetItemArray.size() != POSITION_NOTE_MCT) {
                mPropertySheetItemArray.remove(POSITION_MCT);
            }
        }

        // Stored weights are gram strings. For an ounce unit, the title shows grams / 28.3495;
        // e.g. 56.699 shows as 2.000 followed by the ounce label. The number and the unit must
        // stay separated by one space, because weightDialog splits the title on spaces to recover
        // the unit.
        mDietParameters[0] = Float.parseFloat(model.getProtein());
        mDietUnits[0] = model.isProtein_units_oz();
        if (model.isProtein_units_oz()) {
            mPropertySheetItemArray.get(POSITION_PROTEIN).
                    setTitle(String.format("%.3f", mDietParameters[0] / 28.3495) + " " +
                            getString(R.string.newketodiet_weight_units_ounces));
        } else {
            mPropertySheetItemArray.get(POSITION_PROTEIN).
                    setTitle(String.format("%.3f", mDietParameters[0]) + " " +
                            getString(R.string.newketodiet_weight_units_grams));
        }
        mPropertySheetItemArray.get(POSITION_PROTEIN).
                setSubtitle(getString(R.string.newketodiet_protein_category));

        mDietParameters[1] = Float.parseFloat(model.getCarbs());
        mDietUnits[1] = model.isCarbs_units_oz();
        if (model.isCarbs_units_oz()) {
            mPropertySheetItemArray.get(POSITION_CARBS).
                    setTitle(String.format("%.3f", mDietParameters[1] / 28.3495) + " " +
                            getString(R.string.newketodiet_weight_units_ounces));
        } else {
            mPropertySheetItemArray.get(POSITION_CARBS).
                    setTitle(String.format("%.3f",mDietParameters[1]) + " " +
                            getString(R.string.newketodiet_weight_units_grams));
        }
        mPropertySheetItemArray.get(POSITION_CARBS).
                setSubtitle(getString(R.string.newketodiet_carbs_category));

        mDietParameters[2] = Float.parseFloat(model.getFat());
        mDietUnits[2] = model.isFat_units_oz();
        if (model.isFat_units_oz()) {
            mPropertySheetItemArray.get(POSITION_FAT).
                    setTitle(String.format("%.3f", mDietParameters[2] / 28.3495) + " " +
                            getString(R.string.newketodiet_weight_units_ounces));
        } else {
            mPropertySheetItemArray.get(POSITION_FAT).
                    setTitle(String.format("%.3f", mDietParameters[2]) + " " +
                            getString(R.string.newketodiet_weight_units_grams));
        }
        mPropertySheetItemArray.get(POSITION_FAT).
                setSubtitle(getString(R.string.newketodiet_fat_category));

        // The MCT weight is read only for type 1; for other types mDietParameters[3] stays 0 and
        // the MCT row does not exist.
        if (mDietType == 1) {
            mDietParameters[3] = Float.parseFloat(model.getMct());
            mDietUnits[3] = model.isMct_units_oz();
            if (model.isMct_units_oz()) {
                mPropertySheetItemArray.get(POSITION_MCT).
                        setTitle(String.format("%.3f", mDietParameters[3] / 28.3495) + " " +
                                getString(R.string.newketodiet_weight_units_ounces));
            } else {
                mPropertySheetItemArray.get(POSITION_MCT).
                        setTitle(String.format("%.3f", mDietParameters[3]) + " " +
                                getString(R.string.newketodiet_weight_units_grams));
            }
            mPropertySheetItemArray.get(POSITION_MCT).
                    setSubtitle(getString(R.string.newketodiet_mct_category));
        }

        String notes = model.getNote();
        // The NO_DATE placeholder that getDiet writes for an empty note is not shown back as note
        // text.
        if ((notes != null) && !notes.equals("") && !notes.equals(NO_DATE)) {
            mPropertySheetItemArray.get(POSITION_NOTE).
                    setEdittext(model.getNote());
        }

        // Unlike the dialogs, this computes the heading without checkValues, so it relies on the
        // passed model holding every value that getDiet requires.
        mTitle.setText(KetoDietActivity.calculateDiet(this,
                mDietType,
                mDietParameters[0],
                mDietParameters[1],
                mDietParameters[2],
                mDietParameters[3]));
    }

    /**
     * Method used to create the alert dialog with the diet parameters (protein/fat/carbs/MCT)
     *
     * @param title
     * @param subtitle
     * @param position
     */
    private void weightDialog(String title, final String subtitle, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The layout supplies the number field and two radio buttons; option1 means grams and
        // option2 ounces, as the units chosen on OK show.
        View view = View.inflate(this, R.layout.dialog_weight, null);

        final EditText editText = view.findViewById(R.id.dialog_edittext);
        final RadioButton option1 = view.findViewById(R.id.dialog_option1);
        final RadioButton option2 = view.findViewById(R.id.dialog_option2);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The last unit used in any weight dialog sets the starting radio choice; it is kept in
        // default shared preferences under weight_units_us.
        if (sharedPref.getBoolean("weight_units_us", false)) {
            option2.setChecked(true);
            option1.setChecked(false);
        } else {
            option2.setChecked(false);
            option1.setChecked(true);
        }

        float parameter;

        // For a weight already entered, the unit comes from the second word of the row title
        // rather than from mDietUnits. The gram value is converted back for display, e.g. 28.3495
        // g entered in ounces shows 1.000.
        if (mDietParameters[position- 4] != 0) {
            String[] titleSplit = mPropertySheetItemArray.get(position).getTitle().split(" ");
            parameter = mDietParameters[position - 4];
            if (titleSplit[1].equals(getString(R.string.newketodiet_weight_units_grams))) {
                option1.setChecked(true);
                option2.setChecked(false);
            } else {
                option1.setChecked(false);
                option2.setChecked(true);
                parameter = (float) (parameter / 28.3495);
            }
            editText.setText(String.format("%.3f", parameter));
        }

        builder.setTitle(title)
                .setView(view)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        float parameter;
                        // Units are read from the radio buttons when OK is pressed, not from the
                        // preference.
                        String units = option1.isChecked() ?
                                getString(R.string.newketodiet_weight_units_grams) :
                                getString(R.string.newketodiet_weight_units_ounces);
                        // An empty field closes the dialog without changing the stored value or
                        // the row.
                        if (editText.getText().equals("") || (editText.getText().length() == 0)) {
                            dialog.dismiss();
                            return;
                        } else {
                            // The text shown for an existing weight follows the locale, so a
                            // decimal comma is read as a point.
                            try {
                                parameter = Float.parseFloat(editText.getText().toString().replace(',', '.'));
                            } catch (NumberFormatException e) { // not a number, such as a lone decimal mark: treated as empty input
                                dialog.dismiss();
                                return;
                            }
                        }

                        if (parameter >= 0)
                            dialog.dismiss();

                        // Ounces are converted to grams so that mDietParameters always holds
                        // grams; 2 oz becomes 56.699 g.
                        if (option2.isChecked()) {
                            parameter = (float) (parameter * 28.3495);
                        }

                        SharedPreferences.Editor editor = sharedPref.edit();
                        // commit writes synchronously, and the choice becomes the default unit for
                        // the next weight dialog.
                        editor.putBoolean("weight_units_us", option2.isChecked());
                        editor.commit();

                        mDietParameters[position - 4] = parameter;
                        mDietUnits[position - 4] = option2.isChecked();
                        // The row title shows the raw typed text, not a reformatted number,
                        // followed by one space and the unit label, the form that the weight
                        // dialog later splits.
                        mPropertySheetItemArray.get(position).
                                setTitle(editText.getText() + " " + units);
                        mPropertySheetItemArray.get(position).setSubtitle(subtitle);
                        mAdapter.notifyItemChanged(position);

                        if (checkValues()) {
                            mTitle.setText(KetoDietActivity.calculateDiet(mContext,
                                    mDietType,
                                    mDietParameters[0],
                                    mDietParameters[1],
                                    mDietParameters[2],
                                    mDietParameters[3]));
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    @Override
    public void itemClick(int position, View view, int id) {

        String title;
        int subtitle;

        // Rows map to actions by fixed position; row 3, the note row and any other position do
        // nothing here.
        switch (position) {
            case POSITION_DATE_START:
            case POSITION_DATE_END:
                // The row is remembered because onDateSet receives no row. The row's current title
                // is passed so that the picker opens on that date.
                this.editPosition = position;
                DatePickerFragment dateFragment = new DatePickerFragment();

                Bundle args = new Bundle();
                args.putString("currentdate", mPropertySheetItemArray.get(this.editPosition).getTitle());

                dateFragment.setArguments(args);
                dateFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case POSITION_TYPE:
                optionsDialog(getString(R.string.newketodiet_type),
                        getResources().getStringArray(R.array.newketodiet_types),
                        -1);
                break;

            case POSITION_PROTEIN:
                title = getString(R.string.newketodiet_protein);
                subtitle = R.string.newketodiet_protein_category;

                weightDialog(title,
                        getString(subtitle),
                        position);
                break;

            case POSITION_CARBS:
                title = getString(R.string.newketodiet_charbs);
                subtitle = R.string.newketodiet_carbs_category;

                weightDialog(title,
                        getString(subtitle),
                        position);
                break;

            case POSITION_FAT:
                title = getString(R.string.newketodiet_fat);
                subtitle = R.string.newketodiet_fat_category;

                weightDialog(title,
                        getString(subtitle),
                        position);
                break;

            case POSITION_MCT:
                // Without the MCT type, position 7 is a blank item, so the tap is ignored.
                if (POSITION_NOTE == POSITION_NOTE_MCT) {
                    title = getString(R.string.newketodiet_mct);
                    subtitle = R.string.newketodiet_mct_category;

                    weightDialog(title,
                            getString(subtitle),
                            position);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_new_keto_diet);
        Toolbar toolbar = findViewById(R.id.toolbar10);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mContext = this;

        mTitle = findViewById(R.id.new_keto_diet_title);
        mRecyclerView = findViewById(R.id.new_keto_diet_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // Four slots: protein, carbs, fat, MCT. All start at 0, meaning not entered, and type -1
        // means no type has been chosen.
        mDietParameters = new float[4];
        mDietUnits = new boolean[4];
        mDietType = -1;

        mPropertySheetItemArray = new ArrayList<>();
        // Rows are built in POSITION_ order. The two add calls without an index append blank items
        // at 3 and 7, leaving the note at 8 with no MCT row. The start date defaults to today and
        // the end date to the NO_DATE placeholder.
        mPropertySheetItemArray.add(POSITION_DATE_START,
                new PropertySheetItem(R.drawable.ic_event_purple_24dp,
                        KetoDietActivity.formatDateDiet.format(Calendar.getInstance().getTime()),
                        getString(R.string.newketodiet_start_date), PropertySheetItem.NONE));
        mPropertySheetItemArray.add(POSITION_DATE_END, new PropertySheetItem(PropertySheetItem.NONE, NO_DATE, getString(R.string.newketodiet_end_date), PropertySheetItem.NONE));
        mPropertySheetItemArray.add(POSITION_TYPE,
                new PropertySheetItem(R.drawable.ic_keto_diet_v2_purple,
                        getString(R.string.newketodiet_type),
                        "",
                        PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(POSITION_PROTEIN,
                new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_protein), "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(POSITION_CARBS,
                new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_charbs), "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(POSITION_FAT,
                new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_fat), "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(POSITION_NOTE_NO_MCT,
                new PropertySheetItem(R.drawable.ic_pin2d_left_purple_24dp, getString(R.string.seizure_addnote_title)));

        mAdapter = new PropertySheetAdapter(this, this, mPropertySheetItemArray);
        mRecyclerView.setAdapter(mAdapter);

        // When editing, the passed model fills the rows, and the whole list is then refreshed
        // because setDietModel sends no per-row notifications.
        DietModel model = getIntent().getParcelableExtra("dietedit");
        if (model != null) {
            setDietModel(model);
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
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // GregorianCalendar gives midnight of the picked day, so today is never after the current
        // time and is accepted; only later days count as future.
        Calendar selected = new GregorianCalendar(year, month, day);
        if (selected.after(Calendar.getInstance())) {
            // A future start date is refused with an alert and the row keeps its old date; a
            // future end date clears the end date instead.
            if (editPosition == POSITION_DATE_START)
                utility.alert(this,
                        getString(R.string.dialog_message_error_invalid_date));
            else
                mPropertySheetItemArray.get(this.editPosition).setTitle(NO_DATE);
        } else {
            // Past dates and today are written with the same diet date format that
            // DatePickerFragment parses.
            mPropertySheetItemArray.get(this.editPosition).setTitle(KetoDietActivity.formatDateDiet.format(selected.getTime()));
        }
        mAdapter.notifyItemChanged(this.editPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String res;
        Intent intent = new Intent();

        switch (item.getItemId()) {
            // The navigation (clear) icon cancels, and the "Cancel" string is returned in place of
            // a diet.
            case android.R.id.home:
                res = "Cancel";
                intent.putExtra("result", res);
                setResult(Activity.RESULT_CANCELED, intent);
                break;

            case R.id.action_save:
                DietModel model = getDiet();
                // An incomplete diet shows an alert and returns before finish, so the activity
                // stays open for the user to complete it.
                if (model == null) {
                    utility.alert(this, getString(R.string.dialog_message_error_nodata));
                    return true;
                } else {
                    intent.putExtra("result", model);
                    setResult(Activity.RESULT_OK, intent);
                }
                break;
            default:
                res = "Default";
                intent.putExtra("result", res);
                setResult(Activity.RESULT_CANCELED, intent);

        }

        // Every path except an incomplete save reaches here and closes the activity with the
        // result set above.
        finish();
        return true;
    }

    /**
     * Picker shown for a date row. Its chosen date goes to the host activity's onDateSet, so it
     * can only be hosted by NewKetoDietActivity.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Calendar c = Calendar.getInstance();
            Date date;
            try {
                // The row title is parsed with the same formatter used to write dates; if parsing
                // fails for any reason, such as the end-date placeholder, the picker opens on
                // today.
                date = KetoDietActivity.formatDateDiet.parse(getArguments().getString("currentdate"));
            } catch (Exception e) {
                date = c.getTime();
            }
            c.setTime(date);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The activity itself is the OnDateSetListener, hence the cast.
            return new DatePickerDialog(getActivity(), (NewKetoDietActivity) getActivity(), year, month, day);
        }

    }
}
