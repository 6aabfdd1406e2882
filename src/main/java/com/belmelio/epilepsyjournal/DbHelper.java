/*
 * Stores the journal's seizures, calendar notes, ketone readings, keto diet periods and
 * medications in one SQLite database, with one table for each, reached through a shared helper
 * from getInstance. Private cursorTo* methods turn the current cursor row into a model object. The
 * get*, process* and export* methods walk a table and hand each mapped row to a list, a statistics
 * object or a tab-separated file. Seizures, notes and medications can also be written under the
 * signed-in user's id in the Firebase Realtime Database. onCreate builds the current schema in one
 * step, while onUpgrade adds tables and columns step by step.
 */
package com.belmelio.epilepsyjournal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.MedicationModel;
import com.belmelio.epilepsyjournal.firebase_models.NoteModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("SpellCheckingInspection")
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Filled lazily by getInstance and kept for the life of the process, so every caller that goes
     * through getInstance shares one helper and one open database.
     */
    private static DbHelper mDbHelper = null;

    private static final String TAG = "DbHelper";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old version, so each new
     * version needs its own step in the onUpgrade switch, and onCreate must produce the same final
     * schema for new installs.
     */
    private static final int DATABASE_VERSION = 6;

    private static final String DATABASE_NAME = "SeizureDatabase";

    /**
     * The column-name constants key ContentValues and cursor lookups, while the CREATE TABLE
     * strings spell the same names out literally, so a rename must be made in both places or
     * getColumnIndex returns -1.
     */
    private static final String _ID = "_id";

    //seizure table

    private static final String DATE = "date";
    private static final String TIME = "time";
    private static final String DURATION = "duration";
    private static final String RESCUEMED = "rescuemed";
    private static final String TYPE = "type";
    private static final String TRIGGER = "trigger";
    private static final String ACTIVITY = "activity";
    private static final String NOTE = "note";
    private static final String VNS = "vns";
    private static final String RESCUEMEDTIMES = "rescuemedtimes";
    private static final String LOCATION = "location";

    /**
     * Schema for the seizure table in its newest form; onCreate runs it for new installs, whereas
     * older databases gain note, vns and rescuemedtimes through ALTER TABLE in onUpgrade. Every
     * field is text, including the rescue-medication flag.
     */
    private String DATABASE_CREATE = "CREATE TABLE seizuredetails(_id INTEGER PRIMARY KEY, " +
            "date TEXT, time TEXT, duration TEXT, rescuemed TEXT, type TEXT, trigger TEXT, " +
            "activity TEXT, location TEXT, note TEXT, vns TEXT, rescuemedtimes TEXT)";

    //notes table

    private String NOTE_DATABASE_CREATE = "CREATE TABLE calendarnotes(_id INTEGER PRIMARY KEY, " +
            "date TEXT, note TEXT )";

    //ketone table

    private static final String URINE = "urine";
    private static final String BLOOD = "blood";
    private static final String GRAVITY = "gravity";
    private static final String GLUCOSE = "glucose";
    private static final String FLUID = "fluid";
    private static final String NIGHTMEASUREMENT = "nightmeasurement";

    /**
     * Ketone measurements are kept as text; the export treats the exact text "-1.0" as no value
     * and writes "-". nightmeasurement holds 1 or 0.
     */
    private String KETONE_DATABASE_CREATE = "CREATE TABLE ketones(_id INTEGER PRIMARY KEY, date " +
            "TEXT, time TEXT, urine TEXT, blood TEXT, gravity TEXT, glucose TEXT, " +
            "fluid TEXT, note TEXT, nightmeasurement INTEGER )";

    //ketodiet table

    private static final String DATE_START = "date_start";
    private static final String DATE_END = "date_end";
    private static final String PROTEIN = "protein";
    private static final String CARBS = "carbs";
    private static final String FAT = "fat";
    private static final String MCT = "mct";
    private static final String UNITS_PROTEIN = "units_protein";
    private static final String UNITS_CARBS = "units_carbs";
    private static final String UNITS_FAT = "units_fat";
    private static final String UNITS_MCT = "units_mct";

    /**
     * Each units_* column holds 1 when the model's matching *_units_oz flag is set and 0
     * otherwise, as written by insertDiet and read back by cursorToDietModel.
     */
    private String KETODIET_DATABASE_CREATE = "CREATE TABLE ketodiet(_id " +
            "INTEGER PRIMARY KEY, date_start TEXT, date_end TEXT, type INTEGER, protein TEXT, " +
            "carbs TEXT, fat TEXT, mct TEXT, note TEXT, units_protein INTEGER, units_carbs INTEGER, " +
            "units_fat INTEGER, units_mct INTEGER )";

    //medication table

    private static final String TIMES = "times";
    private static final String FREQUENCY = "frequency";
    private static final String DAYOFWEEK = "dayofweek";
    private static final String REMINDER = "reminder";
    private static final String NAME = "name";
    private static final String DOSE = "dose";
    private static final String IMAGENAME = "imagename";
    private static final String REQUESTCODE = "requestcode";

    /**
     * Dose times live as one underscore-joined string in times, and reminder as 1 or 0; onUpgrade
     * creates this table at the end of every case that reaches its break.
     */
    private String MEDICATION_DATABASE_CREATE = "CREATE TABLE medications(_id INTEGER PRIMARY KEY, " +
            "date_start TEXT, date_end TEXT, name TEXT, dose TEXT, times TEXT, frequency INTEGER, " +
            "dayofweek INTEGER, reminder INTEGER, imagename TEXT, requestcode INTEGER )";

    /**
     * Highest medication _id seen by processMedications. It starts at -1, so the first row read
     * replaces it, and it is package-visible, so code in the same package can read it.
     */
    long lastMedicationId = -1;

    /**
     * Private, so the shared instance is made only through getInstance with the fixed name and
     * version.
     */
    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lets a caller open a database with another name, cursor factory or version; such an instance
     * is separate from the getInstance one but still runs this class's onCreate and onUpgrade.
     */
    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Maps the current ketodiet row; the cursor must already sit on a row. Each units column
     * becomes true only for a stored 1, so 0 or any other value reads as false.
     */
    private DietModel cursorToDietModel(Cursor cursor) {
        DietModel model = new DietModel();
        model.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        model.setDate_start(cursor.getString(cursor.getColumnIndex(DATE_START)));
        model.setDate_end(cursor.getString(cursor.getColumnIndex(DATE_END)));
        model.setType(cursor.getInt(cursor.getColumnIndex(TYPE)));
        model.setProtein(cursor.getString(cursor.getColumnIndex(PROTEIN)));
        model.setCarbs(cursor.getString(cursor.getColumnIndex(CARBS)));
        model.setFat(cursor.getString(cursor.getColumnIndex(FAT)));
        model.setMct(cursor.getString(cursor.getColumnIndex(MCT)));
        model.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
        model.setProtein_units_oz(cursor.getInt(cursor.getColumnIndex(UNITS_PROTEIN)) == 1);
        model.setCarbs_units_oz(cursor.getInt(cursor.getColumnIndex(UNITS_CARBS)) == 1);
        model.setFat_units_oz(cursor.getInt(cursor.getColumnIndex(UNITS_FAT)) == 1);
        model.setMct_units_oz(cursor.getInt(cursor.getColumnIndex(UNITS_MCT)) == 1);
        return model;
    }

    /**
     * Maps the current ketones row, keeping the measurements as the stored strings and turning
     * nightmeasurement into a boolean that is true only for 1.
     */
    private KetoneModel cursorToKetoneModel(Cursor cursor) {
        KetoneModel model = new KetoneModel();
        model.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        model.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
        model.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
        model.setKetoneUrine(cursor.getString(cursor.getColumnIndex(URINE)));
        model.setKetoneBlood(cursor.getString(cursor.getColumnIndex(BLOOD)));
        model.setSpecificGravity(cursor.getString(cursor.getColumnIndex(GRAVITY)));
        model.setGlucoseBlood(cursor.getString(cursor.getColumnIndex(GLUCOSE)));
        model.setFluid(cursor.getString(cursor.getColumnIndex(FLUID)));
        model.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
        model.setNightMeasurement(cursor.getInt(cursor.getColumnIndex(NIGHTMEASUREMENT)) == 1);
        return model;
    }

    /**
     * Maps the current medications row; every column is looked up by name, so the query must
     * select all of them.
     */
    private MedicationItem cursorToMedicationModel(Cursor cursor) {
        MedicationItem item = new MedicationItem();
        item.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        item.setStartTime(cursor.getString(cursor.getColumnIndex(DATE_START)));
        item.setEndTime(cursor.getString(cursor.getColumnIndex(DATE_END)));
        item.setName(cursor.getString(cursor.getColumnIndex(NAME)));
        item.setDose(cursor.getString(cursor.getColumnIndex(DOSE)));

        // The stored times text is split on underscores, so "08:00_20:00" gives two entries, and
        // text with no underscore gives a one-element array.
        String med_times = cursor.getString(cursor.getColumnIndex(TIMES));
        item.setTimes(med_times.split("_"));

        item.setFrequency(cursor.getInt(cursor.getColumnIndex(FREQUENCY)));
        item.setDayofweek(cursor.getInt(cursor.getColumnIndex(DAYOFWEEK)));
        item.setReminder(cursor.getInt(cursor.getColumnIndex(REMINDER)) == 1);
        item.setImageName(cursor.getString(cursor.getColumnIndex(IMAGENAME)));
        item.setRequestCode(cursor.getInt(cursor.getColumnIndex(REQUESTCODE)));
        return item;
    }

    /**
     * Maps the current calendarnotes row to its id, date and note text.
     */
    private NoteModel cursorToNoteModel(Cursor cursor) {
        NoteModel model = new NoteModel();
        model.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        model.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
        model.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
        return model;
    }

    /**
     * Maps the current seizuredetails row; the base columns are read in every case, while note,
     * vns and rescuemedtimes are read only when the open database's version is above the threshold
     * checked for each.
     */
    private SeizureModel cursorToSeizureModel(Cursor cursor) {
        SeizureModel model = new SeizureModel();
        model.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        model.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
        model.setTime(cursor.getString(cursor.getColumnIndex(TIME)));
        model.setDuration(cursor.getString(cursor.getColumnIndex(DURATION)));
        model.setRescuemed(cursor.getString(cursor.getColumnIndex(RESCUEMED)));
        model.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
        model.setTrigger(cursor.getString(cursor.getColumnIndex(TRIGGER)));
        model.setActivity(cursor.getString(cursor.getColumnIndex(ACTIVITY)));
        model.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
        // Once open, the database reports the version the helper was built with, which is 6 for
        // the getInstance helper, so all three branches run; they only skip columns for a helper
        // opened with a lower version.
        if (getReadableDatabase().getVersion() > 1) {
            model.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
        }
        if (getReadableDatabase().getVersion() > 2) {
            model.setVns(cursor.getString(cursor.getColumnIndex(VNS)));
        }
        if (getReadableDatabase().getVersion() > 3) {
            model.setRescuemedtimes(cursor.getString(cursor.getColumnIndex(RESCUEMEDTIMES)));
        }
        return model;
    }

    /**
     * Builds one tab-separated export line, whose column order must stay in step with
     * getKetoneHeader. Conversions use the same preference keys as the header and default to SI
     * when a key is unset. Converted values are written with a decimal point in every locale, as
     * the import reads them.
     */
    private String cursorToStringKetones(Context context, Cursor cursor) {
        // Preferences are read once per row; each of the three unit keys switches one column
        // between the stored value and a converted one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String result = "";
        result = result.concat(cursor.getString(cursor.getColumnIndex(DATE)) + "\t");
        result = result.concat(String.valueOf(cursor.getString(cursor.getColumnIndex(TIME))));

        String urine = cursor.getString(cursor.getColumnIndex(URINE));

        // The match is on the exact text "-1.0"; any other text is written as stored or parsed and
        // converted as a number.
        if (urine.equals("-1.0")) {
            result = result.concat("\t-");
        } else {
            if (prefs.getBoolean("ketone_units_us", false)) {
                // With ketone_units_us set, the value is multiplied by 10 and printed with two
                // decimals, so a stored "1.5" is written as "15.00".
                float ketone_urine = Float.parseFloat(urine);
                ketone_urine = ketone_urine * 10.0f;

                result = result.concat("\t" + String.format(Locale.US, "%.2f", ketone_urine));

            } else {
                result = result.concat("\t" + urine);
            }
        }

        String blood = cursor.getString(cursor.getColumnIndex(BLOOD));
        String gravity = cursor.getString(cursor.getColumnIndex(GRAVITY));

        // Blood ketones and specific gravity are never converted, matching the header, which
        // labels blood with SI units only and gravity with no units.
        if (blood.equals("-1.0")) {
            blood = "-";
        }

        if (gravity.equals("-1.0")) {
            gravity = "-";
        }

        result = result.concat("\t" + blood + "\t" + gravity);

        String glucose = cursor.getString(cursor.getColumnIndex(GLUCOSE));

        if (glucose.equals("-1.0")) {
            result = result.concat("\t-");
        } else {
            // With glucose_units_us set, the value is multiplied by 18, so a stored "5.0" is
            // written as "90.00".
            if (prefs.getBoolean("glucose_units_us", false)) {
                float ketone_glucose = Float.parseFloat(glucose);
                ketone_glucose = ketone_glucose * 18.0f;

                result = result.concat("\t" + String.format(Locale.US, "%.2f", ketone_glucose));
            } else {
                result = result.concat("\t" + glucose);
            }
        }

        String fluid = cursor.getString(cursor.getColumnIndex(FLUID));

        if (fluid.equals("-1.0")) {
            result = result.concat("\t-");
        } else {
            // With fluids_units_us set, the value is divided by 29.5735, so a stored "500" is
            // written as "16.91".
            if (prefs.getBoolean("fluids_units_us", false)) {
                float ketone_fluid = Float.parseFloat(fluid);
                ketone_fluid = ketone_fluid / 29.5735f;
                result = result.concat("\t" + String.format(Locale.US, "%.2f", ketone_fluid));
            } else {
                result = result.concat("\t" + fluid);
            }
        }

        // The night flag picks one of two localized labels, so this field holds text in the device
        // language rather than 1 or 0.
        result = result.concat("\t" + context.getString(cursor.getInt(cursor.getColumnIndex(NIGHTMEASUREMENT)) == 1 ? R.string.keto_avg_night : R.string.keto_avg_morning));

        // The note is written last as stored; a null note becomes the text "null" through string
        // concatenation.
        result = result.concat("\t" + cursor.getString(cursor.getColumnIndex(NOTE)));
        return result;
    }

    /**
     * Builds one tab-separated seizure line with the fields date, time, duration, rescue label,
     * type, trigger, activity and location, then vns and note when the schema has them.
     */
    private String cursorToStringSeizures(Context context, Cursor cursor) {
        String result = "";
        result = result.concat(cursor.getString(cursor.getColumnIndex(DATE)) + "\t");
        result = result.concat(cursor.getString(cursor.getColumnIndex(TIME)) + "\t");
        result = result.concat(cursor.getString(cursor.getColumnIndex(DURATION)) + "\t");
        // A rescuemed value of exactly "1" becomes the localized rescue-medication label; anything
        // else becomes two spaces, so the field is never empty.
        String string_rescuemed = cursor.getString(cursor.getColumnIndex(RESCUEMED)).equals("1") ? context.getString(R.string.seizure_rescue_med) : "  ";
        result = result.concat(string_rescuemed + "\t");
        result = result.concat(cursor.getString(cursor.getColumnIndex(TYPE)) + "\t");
        result = result.concat(cursor.getString(cursor.getColumnIndex(TRIGGER)) + "\t");
        result = result.concat(cursor.getString(cursor.getColumnIndex(ACTIVITY)) + "\t");
        result = result.concat(String.valueOf(cursor.getString(cursor.getColumnIndex(LOCATION))));
        // A null vns and a single-space vns both export as two spaces; any other stored text
        // exports as the localized VNS label.
        if (this.getReadableDatabase().getVersion() > 2) {
            if (cursor.getString(cursor.getColumnIndex(VNS)) == null) {
                result = result.concat("\t" + "  ");
            } else {
                String query_vns = cursor.getString(cursor.getColumnIndex(VNS)).equals(" ") ? "  " : context.getString(R.string.seizure_vns);
                result = result.concat("\t" + query_vns);

            }
        }
        // A null note exports as two spaces; otherwise the stored note is written unchanged.
        if (this.getReadableDatabase().getVersion() > 1) {
            String result_notes = cursor.getString(cursor.getColumnIndex(NOTE)) != null ? cursor.getString(cursor.getColumnIndex(NOTE)) : "  ";
            result = result.concat("\t" + result_notes);
        }
        return result;
    }

    /**
     * synchronized, so two threads calling it first at the same time cannot each build a helper.
     * The application context is stored rather than the caller's, so an Activity passed in is not
     * held by the static field.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper(context.getApplicationContext());
        }
        return mDbHelper;
    }

    /**
     * Builds the nine column titles that head the ketone export, in the order
     * cursorToStringKetones writes its fields. The unit suffixes on urine, glucose and fluid
     * follow the same preference keys, so a header and the rows built with the same preferences
     * agree.
     */
    public static String getKetoneHeader(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String ketone_export = "";
        ketone_export = ketone_export.concat(context.getString(R.string.settings_export_date) + "\t");
        ketone_export = ketone_export.concat(context.getString(R.string.settings_export_time) + "\t");
        ketone_export = ketone_export.concat(context.getString(R.string.newketo_category_urine));
        if (prefs.getBoolean("ketone_units_us", false)) {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_us) + "]");
        } else {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_si) + "]");
        }

        // Blood is labelled with SI units in every case because its values are never converted.
        ketone_export = ketone_export.concat("\t" + context.getString(R.string.newketo_category_blood) + " [" + context.getString(R.string.newketo_units_si) + "]" + "\t");
        ketone_export = ketone_export.concat(context.getString(R.string.newketo_category_specific_gravity) + "\t");
        ketone_export = ketone_export.concat(context.getString(R.string.newketo_category_blood_glucose));
        if (prefs.getBoolean("glucose_units_us", false)) {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_us) + "]");
        } else {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_si) + "]");
        }

        ketone_export = ketone_export.concat("\t" + context.getString(R.string.newketo_category_fluid));
        if (prefs.getBoolean("fluids_units_us", false)) {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_us_fluid) + "]");
        } else {
            ketone_export = ketone_export.concat(" [" + context.getString(R.string.newketo_units_si_fluid) + "]");
        }
        ketone_export = ketone_export.concat("\t" + context.getString(R.string.newketo_category_type));

        ketone_export = ketone_export.concat("\t" + context.getString(R.string.dialog_title_note));

        return ketone_export;
    }

    /**
     * Writes one seizure under a new push key at /uid/records; the write is sent without waiting
     * for a result. A signed-in user is required, and each call adds a new record, so uploading
     * the same seizure twice gives two entries.
     */
    @SuppressWarnings("ConstantConditions")
    private void saveToFirebase(SeizureModel model) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

        // push().getKey() only generates a unique key on the device; nothing is written until
        // updateChildren below.
        String key = tempDatabase.child(user.getUid() + "/records").push().getKey();
        Map<String, Object> postValues = model.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + user.getUid() + "/records/" + key, postValues);
        tempDatabase.updateChildren(childUpdates);

    }

    /**
     * Removes every medication under the user's node whose "id" field equals the item's local id,
     * so duplicates go together. The lookup is a one-time asynchronous read, so the removal
     * happens later in the callback.
     */
    @SuppressWarnings("ConstantConditions")
    void removeMedicationFromFirebase(final MedicationItem item) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
        final Query checkDuplicates1 = tempDatabase.child(user.getUid()).child("medications").orderByChild("id").equalTo(item.getId());

        checkDuplicates1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    tempDatabase.child(user.getUid()).child("medications").child(child.getKey()).removeValue();
                }
            }

            // A cancelled read is ignored, so nothing is removed and the caller is not told.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Uploads a medication, converted through MedicationModel, as a new push-keyed child of
     * /uid/medications; calling it again for the same item adds another child instead of replacing
     * one.
     */
    @SuppressWarnings("ConstantConditions")
    void saveMedicationToFirebase(MedicationItem item) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
        String key = tempDatabase.child(user.getUid() + "/medications").push().getKey();

        Map<String, Object> postValues = new MedicationModel(item).toMap();
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + user.getUid() + "/medications/" + key, postValues);
        tempDatabase.updateChildren(childUpdates);

    }

    /**
     * Same pattern as saveMedicationToFirebase, for notes under /uid/notes.
     */
    @SuppressWarnings("ConstantConditions")
    void saveNoteToFirebase(NoteModel item) {

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

        String key = tempDatabase.child(user.getUid() + "/notes").push().getKey();
        Map<String, Object> postValues = item.toMap();

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/" + user.getUid() + "/notes/" + key, postValues);
        tempDatabase.updateChildren(childUpdates);

    }

    /**
     * Overwrites the Firebase medication whose "id" field matches item.getId(), after a one-time
     * read to find its key.
     */
    void replaceMedicationInFirebaseById(final Context context, final MedicationItem item) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
        final Query checkDuplicates1 = tempDatabase.child(user.getUid()).child("medications").orderByChild("id").equalTo(item.getId());


        checkDuplicates1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With a single match, setValue replaces that child's whole contents; zero or
                // several matches write nothing and show an alert with the count instead.
                if (dataSnapshot.getChildrenCount() == 1) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        tempDatabase.child(user.getUid()).child("medications").child(child.getKey()).setValue(new MedicationModel(item));
                    }
                } else {
                    utility.alert(context, "More than one record found: " + String.valueOf(dataSnapshot.getChildrenCount()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


    }

    //DELETE

    public void deletLastSeizure() {
        // Deletes the seizure with the highest _id; on an empty table MAX gives NULL and no row
        // matches. An SQLException leaves the transaction unmarked, so endTransaction rolls the
        // delete back.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

            db.execSQL("DELETE FROM seizuredetails WHERE _id = (SELECT MAX(_id) FROM seizuredetails)");

            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            Log.i(TAG, "Error while trying to delete last from database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A null where clause deletes every row of the named table, inside one transaction that rolls
     * back on SQLException.
     */
    public void deleteAllRecords(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();

            db.delete(table, null, null);

            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            Log.i(TAG, "Error while trying to delete all seizure from database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the row with this _id from the given table and returns whether at least one row
     * went; the id is a long, so it is concatenated into the where clause without quoting.
     */
    public boolean deleteSQLEntry(String table, long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(table, _ID + "=" + id, null) > 0;
    }

    /**
     * Like replaceMedicationInFirebaseById but matches the push key itself, so at most one child
     * can match; a key that is not found shows the alert with a count of 0.
     */
    void replaceMedicationInFirebaseByKey(final Context context, final MedicationItem item, String key) {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final DatabaseReference tempDatabase = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
        final Query checkDuplicates1 = tempDatabase.child(user.getUid()).child("medications").orderByKey().equalTo(key);


        checkDuplicates1.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getChildrenCount() == 1) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        tempDatabase.child(user.getUid()).child("medications").child(child.getKey()).setValue(new MedicationModel(item));
                    }
                } else {
                    utility.alert(context, "More than one record found: " + String.valueOf(dataSnapshot.getChildrenCount()));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });


    }

    //--------------ALL EXPORTS------------------------

    public int exportKetones(Context context, Uri uri) {
        // Writes the header and then one line per ketone row to the document behind uri, returning
        // the number of data rows written; the header is not counted.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ketones", null);
        // On an empty result isAfterLast is already true, so the loop is skipped, only the header
        // is written and 0 is returned.
        cursor.moveToFirst();
        int n = 0;
        PrintStream ps = null;
        try {
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            ps = new PrintStream(outputStream);

            ps.println(getKetoneHeader(context));
            while (!cursor.isAfterLast()) {
                ps.println(cursorToStringKetones(context, cursor));
                cursor.moveToNext();
                n++;
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Error while trying to get ketones from database");
        } finally {
            // Closed on the error path too, so the rows written so far reach the file.
            if (ps != null) ps.close();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Same output as the Uri version, written to a file that is created if missing and overwritten
     * if present, since FileWriter opens without append.
     */
    public int exportKetones(Context context, File file) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ketones", null);
        cursor.moveToFirst();
        int n = 0;
        BufferedWriter bufferedWriter = null;
        try {

            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(getKetoneHeader(context));
            bufferedWriter.newLine();
            while (!cursor.isAfterLast()) {
                String message = cursorToStringKetones(context, cursor);
                bufferedWriter.write(message);
                bufferedWriter.newLine();
                cursor.moveToNext();
                n++;
            }
            bufferedWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Error while trying to get ketones from database");
        } finally {
            // Closed on the error path too, so the buffered rows reach the file.
            IOUtils.closeQuietly(bufferedWriter);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Writes one line per seizure with no header line, returning the count of rows written.
     */
    public int exportSeizues(Context context, Uri uri) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails", null);
        cursor.moveToFirst();

        int n = 0;
        PrintStream ps = null;
        try {
            OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
            ps = new PrintStream(outputStream);

            while (!cursor.isAfterLast()) {
                ps.println(cursorToStringSeizures(context, cursor));
                cursor.moveToNext();
                n++;
            }
            ps.close();

        } catch (Exception e) {
            Log.i(TAG, "Error while trying to get seizure from database");
        } finally {
            // Closed on the error path too, so the rows written so far reach the file.
            if (ps != null) ps.close();
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;

    }

    /**
     * File counterpart of the Uri seizure export; the file is created or overwritten, and a
     * failure part way leaves only the rows written before it.
     */
    public int exportSeizues(Context context, File file) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails", null);
        cursor.moveToFirst();

        int n = 0;
        BufferedWriter bufferedWriter = null;
        try {

            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            FileWriter fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);

            while (!cursor.isAfterLast()) {
                String message = cursorToStringSeizures(context, cursor);
                bufferedWriter.write(message);
                bufferedWriter.newLine();
                cursor.moveToNext();
                n++;
            }
            bufferedWriter.close();

        } catch (Exception e) {
            Log.i(TAG, "Error while trying to get seizure from database");
        } finally {
            // Closed on the error path too, so the buffered rows reach the file.
            IOUtils.closeQuietly(bufferedWriter);
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;

    }

    //NOTES

    boolean updateNote(NoteModel update) {
        // Rewrites the date and text of the note whose _id equals update.getId(); returns false
        // when no row has that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DATE, update.getDate());
        cv.put(NOTE, update.getNote());

        return db.update("calendarnotes", cv, _ID + "=" + update.getId(), null) > 0;
    }

    /**
     * Counts seizure rows only; the other tables are not included.
     */
    public long getDbSize() {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "seizuredetails");
    }

    /**
     * Collects ketone readings for seven months in a row, starting at the calendar's month, with
     * one query per month matching dates whose text starts with "yyyy-MM". The calendar is cloned,
     * so the caller's instance is not moved.
     */
    public ArrayList<KetoneModel> getKetones(Calendar calendar) {
        ArrayList<KetoneModel> kmList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
        Calendar temp_date = (Calendar) calendar.clone();

        // A calendar in March gives the prefixes for March through September; one in November runs
        // into the next year, since Calendar.add carries the month over into the year.
        for (int i = 0; i < 7; i++) {
            // Only rows whose date text begins with the formatted year and month match, so a date
            // stored in any other layout is never returned.
            Cursor cursor = db.query(true, "ketones", null, DATE + " LIKE ?", new String[]{df.format(temp_date.getTime()) + "%"}, null, null, null, null);
            cursor.moveToFirst();
            // The month is advanced before the rows are read, which is fine because the query has
            // already run with the earlier month.
            temp_date.add(Calendar.MONTH, 1);
            try {
                while (!cursor.isAfterLast()) {
                    KetoneModel model = cursorToKetoneModel(cursor);
                    kmList.add(model);
                    cursor.moveToNext();
                }

            } catch (Exception e) {
                Log.i(TAG, "Error while trying to get seizure from database");
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return kmList;
    }

    /**
     * Returns "date time" of the seizure with the highest _id, or an empty string when the table
     * is empty; a null column becomes the text "null" through String.valueOf.
     */
    public String getLastRecordDateTime() {
        SQLiteDatabase db = this.getReadableDatabase();
        String result = "";
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails ORDER BY " + _ID + " DESC LIMIT 1", null);
        if (cursor.moveToFirst()) {
            result = String.valueOf(cursor.getString(cursor.getColumnIndex(DATE)));
            result = result.concat(" ");
            result = result.concat(String.valueOf(cursor.getString(cursor.getColumnIndex(TIME))));
        }
        cursor.close();
        return result;
    }

    /**
     * Same seven-month window as getKetones, applied to calendar notes.
     */
    public ArrayList<NoteModel> getNotes(Calendar calendar) {
        ArrayList<NoteModel> noteList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
        Calendar temp_date = (Calendar) calendar.clone();

        for (int i = 0; i < 7; i++) {
            Cursor cursor = db.query(true, "calendarnotes", null, DATE + " LIKE ?", new String[]{df.format(temp_date.getTime()) + "%"}, null, null, null, null);
            cursor.moveToFirst();
            temp_date.add(Calendar.MONTH, 1);
            try {
                while (!cursor.isAfterLast()) {
                    NoteModel model = cursorToNoteModel(cursor);
                    noteList.add(model);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.i(TAG, "Error while trying to get seizure from database");
            } finally {
                if (!cursor.isClosed()) cursor.close();
            }
        }
        return noteList;
    }

    /**
     * Same seven-month window for seizures. An exception in one month is logged and the loop moves
     * on to the next month, keeping rows already added.
     */
    public ArrayList<SeizureModel> getSeizures(Calendar calendar) {
        ArrayList<SeizureModel> smList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM");
        Calendar temp_date = (Calendar) calendar.clone();
        for (int i = 0; i < 7; i++) {
            Cursor cursor = db.query(true, "seizuredetails", null, DATE + " LIKE ?", new String[]{df.format(temp_date.getTime()) + "%"}, null, null, null, null);
            cursor.moveToFirst();
            temp_date.add(Calendar.MONTH, 1);
            try {
                while (!cursor.isAfterLast()) {
                    SeizureModel model = cursorToSeizureModel(cursor);
                    smList.add(model);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.i(TAG, "Error while trying to get seizure from database");
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return smList;
    }

    //INSERT

    public void insertDiet(DietModel model) {
        // Inserts one diet period in its own transaction with the units flags stored as 1 or 0. A
        // failed insert is logged and rolled back, and the caller is not told.
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DATE_START, model.getDate_start());
            cv.put(DATE_END, model.getDate_end());
            cv.put(TYPE, model.getType());
            cv.put(PROTEIN, model.getProtein());
            cv.put(CARBS, model.getCarbs());
            cv.put(FAT, model.getFat());
            cv.put(MCT, model.getMct());
            cv.put(NOTE, model.getNote());
            cv.put(UNITS_PROTEIN, model.isProtein_units_oz() ? 1 : 0);
            cv.put(UNITS_CARBS, model.isCarbs_units_oz() ? 1 : 0);
            cv.put(UNITS_FAT, model.isFat_units_oz() ? 1 : 0);
            cv.put(UNITS_MCT, model.isMct_units_oz() ? 1 : 0);

            db.insertOrThrow("ketodiet", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.i(TAG, "Error while trying to add new diet to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts one ketone reading the same way; the new row id is not returned, but lastKetoneID
     * can read the highest id afterwards.
     */
    public void insertKetone(KetoneModel model) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DATE, model.getDate());
            cv.put(TIME, model.getTime());
            cv.put(URINE, model.getKetoneUrine());
            cv.put(BLOOD, model.getKetoneBlood());
            cv.put(GRAVITY, model.getSpecificGravity());
            cv.put(GLUCOSE, model.getGlucoseBlood());
            cv.put(FLUID, model.getFluid());
            cv.put(NOTE, model.getNote());
            cv.put(NIGHTMEASUREMENT, model.isNightMeasurement() ? 1 : 0);

            db.insertOrThrow("ketones", null, cv);
            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.i(TAG, "Error while trying to add new ketone to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a medication; times go in through getTimesString, and cursorToMedicationModel later
     * splits that text on underscores.
     */
    public void insertMedication(MedicationItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DATE_START, item.getStartTime());
            cv.put(DATE_END, item.getEndTime());
            cv.put(NAME, item.getName());
            cv.put(DOSE, item.getDose());
            cv.put(TIMES, item.getTimesString());
            cv.put(FREQUENCY, item.getFrequency());
            cv.put(DAYOFWEEK, item.getDayofweek());
            cv.put(REMINDER, item.isReminder() ? 1 : 0);
            cv.put(IMAGENAME, item.getImageName());
            cv.put(REQUESTCODE, item.getRequestCode());

            // The item keeps the id the database gave it, so later updates and deletes find it.
            item.setId(db.insertOrThrow("medications", null, cv));
            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.i(TAG, "Error while trying to add new seizure to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a calendar note with just its date and text; the database assigns the _id, which is
     * not copied back into the note.
     */
    public void insertNote(NoteModel note) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DATE, note.getDate());
            values.put(NOTE, note.getNote());

            db.insertOrThrow("calendarnotes", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.i(TAG, "Error while trying to add new seizure to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts a seizure, adding note, vns and rescuemedtimes only when the open version is above
     * each threshold, the same checks cursorToSeizureModel makes when reading.
     */
    public void insertSeizure(SeizureModel seizureModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(DATE, seizureModel.getDate());
            values.put(TIME, seizureModel.getTime());
            values.put(DURATION, seizureModel.getDuration());
            values.put(RESCUEMED, seizureModel.getRescuemed());
            values.put(TYPE, seizureModel.getType());
            values.put(TRIGGER, seizureModel.getTrigger());
            values.put(ACTIVITY, seizureModel.getActivity());
            values.put(LOCATION, seizureModel.getLocation());
            if (db.getVersion() > 1) values.put(NOTE, seizureModel.getNote());
            if (db.getVersion() > 2) values.put(VNS, seizureModel.getVns());
            if (db.getVersion() > 3)
                values.put(RESCUEMEDTIMES, seizureModel.getRescuemedtimes());

            db.insertOrThrow("seizuredetails", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e1) {
            e1.printStackTrace();
            Log.i(TAG, "Error while trying to add new seizure to database");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the largest ketone _id with a MAX query, which returns one row even for an empty
     * table; there the value is NULL and getLong gives 0, so 0 means there are no readings.
     */
    public long lastKetoneID() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("ketones", new String[]{"MAX(_id)"}, null, null, null, null, null);
        long id = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }
        cursor.close();
        // This closes the helper's shared database; the next getReadableDatabase or
        // getWritableDatabase call on the helper opens it again.
        db.close();
        return id;
    }

    /**
     * Runs only when the database file does not exist yet and creates all five tables at the
     * current schema; onUpgrade is not called for such a database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
        db.execSQL(NOTE_DATABASE_CREATE);
        db.execSQL(KETONE_DATABASE_CREATE);
        db.execSQL(KETODIET_DATABASE_CREATE);
        db.execSQL(MEDICATION_DATABASE_CREATE);
    }

    /**
     * Each case falls through to the next, so an old database gets every later step in order. For
     * example, a version 3 database gets the ketones and ketodiet tables, then the rescuemedtimes
     * column, and then the medications table after the switch.
     */
    @SuppressWarnings("FallThrough")
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE seizuredetails ADD COLUMN " + NOTE + " TEXT");
                db.execSQL(NOTE_DATABASE_CREATE);
            case 2:
                db.execSQL("ALTER TABLE seizuredetails ADD COLUMN " + VNS + " TEXT");
            case 3:
                db.execSQL(KETONE_DATABASE_CREATE);
                db.execSQL(KETODIET_DATABASE_CREATE);
            case 4:
                db.execSQL("ALTER TABLE seizuredetails ADD COLUMN " + RESCUEMEDTIMES + " TEXT");
            // A version 5 database only lacks the medications table, so case 5 breaks straight to
            // it.
            case 5:
                break;
            // Any other old version returns with no changes and skips the medications table.
            default:
                return;
        }

        db.execSQL(MEDICATION_DATABASE_CREATE);

    }

    /**
     * Reads every diet period and wraps each in a DietModelCard in table order; an error ends the
     * loop and returns the cards built so far.
     */
    public ArrayList<DietModelCard> processKetoDiet() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ketodiet", null);
        cursor.moveToFirst();
        ArrayList<DietModelCard> modelCardList = new ArrayList<>();
        try {

            while (!cursor.isAfterLast()) {
                DietModel model = cursorToDietModel(cursor);
                modelCardList.add(new DietModelCard(model));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error while trying to get ketodiet from database");
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
        return modelCardList;
    }

    /**
     * Gives every ketone reading to statisticsKeto twice: addEntry records it, and sortDietStats
     * places it against the diet cards passed in, which processKetoDiet can supply. Returns the
     * number of rows processed.
     */
    public int processKetones(StatisticsKeto statisticsKeto, ArrayList<DietModelCard> dietList) {
        int n = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM ketones", null);
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                KetoneModel model = cursorToKetoneModel(cursor);
                statisticsKeto.addEntry(model);
                statisticsKeto.sortDietStats(dietList, model);
                cursor.moveToNext();
                n++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Error while trying to get ketones from database");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Returns every medication and raises lastMedicationId to the largest id met. With saveToCloud
     * set, each one is also pushed to Firebase as a new child, so repeated calls add duplicates
     * there.
     */
    public ArrayList<MedicationItem> processMedications(boolean saveToCloud) {

        ArrayList<MedicationItem> medicationList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM medications", null);
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                MedicationItem item = cursorToMedicationModel(cursor);
                if (item.getId() > lastMedicationId) {
                    lastMedicationId = item.getId();
                }
                medicationList.add(item);

                if (saveToCloud) {
                    saveMedicationToFirebase(item);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.i(TAG, "Error while trying to get medications from database");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return medicationList;
    }

    /**
     * Gives every seizure to statistics, optionally uploads each as a new record, and raises the
     * statistics' last seizure id to the largest _id seen; returns the row count.
     */
    public int processSeizures(Statistics statistics, boolean saveToCloud) {
        int n = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails", null);
        cursor.moveToFirst();
        try {
            while (!cursor.isAfterLast()) {
                SeizureModel model = cursorToSeizureModel(cursor);
                if (saveToCloud) saveToFirebase(model);

                if (model.getId() > statistics.getLastSeizureID()) {
                    statistics.setLastSeizureID(model.getId());
                }

                statistics.addEntry(model);
                cursor.moveToNext();
                n++;
            }

        } catch (Exception e) {
            Log.i(TAG, "Error while trying to get seizure from database");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Places every seizure against the diet cards through sortDietStats without adding it to the
     * overall statistics; returns the number processed.
     */
    public int processSeizures(StatisticsKeto statisticsKeto, ArrayList<DietModelCard> dietArrayList) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails", null);
        cursor.moveToFirst();
        int n = 0;
        try {
            while (!cursor.isAfterLast()) {
                SeizureModel model = cursorToSeizureModel(cursor);
                statisticsKeto.sortDietStats(dietArrayList, model);
                cursor.moveToNext();
                n++;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.i(TAG, "Error while trying to get seizure from database");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    /**
     * Passes only each seizure's date and type to statisticsMedications.addSeizure and returns the
     * count.
     */
    public int processSeizures(StatisticsMedications statisticsMedications) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM seizuredetails", null);
        cursor.moveToFirst();
        int n = 0;
        try {
            while (!cursor.isAfterLast()) {
                SeizureModel model = cursorToSeizureModel(cursor);
                statisticsMedications.addSeizure(model.getDate(), model.getType());
                cursor.moveToNext();
                n++;
            }
        } catch (Exception e2) {
            Log.i(TAG, "Error while trying to get seizure from database");
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return n;
    }

    //UPDATE

    public boolean updateKetones(KetoneModel model) {
        // Rewrites every ketone field of the row whose _id equals model.getId(); returns true only
        // when a row changed.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DATE, model.getDate());
        cv.put(TIME, model.getTime());
        cv.put(URINE, model.getKetoneUrine());
        cv.put(BLOOD, model.getKetoneBlood());
        cv.put(GRAVITY, model.getSpecificGravity());
        cv.put(GLUCOSE, model.getGlucoseBlood());
        cv.put(FLUID, model.getFluid());
        cv.put(NOTE, model.getNote());
        cv.put(NIGHTMEASUREMENT, model.isNightMeasurement() ? 1 : 0);

        return db.update("ketones", cv, _ID + "=" + model.getId(), null) > 0;
    }

    /**
     * Rewrites every medication column for item.getId(); an id with no matching row changes
     * nothing and returns false.
     */
    public boolean updateMedication(MedicationItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(DATE_START, item.getStartTime());
        cv.put(DATE_END, item.getEndTime());
        cv.put(NAME, item.getName());
        cv.put(DOSE, item.getDose());
        cv.put(TIMES, item.getTimesString());
        cv.put(FREQUENCY, item.getFrequency());
        cv.put(DAYOFWEEK, item.getDayofweek());
        cv.put(REMINDER, item.isReminder() ? 1 : 0);
        cv.put(IMAGENAME, item.getImageName());
        cv.put(REQUESTCODE, item.getRequestCode());

        return db.update("medications", cv, _ID + "=" + item.getId(), null) > 0;
    }

    /**
     * Updates a seizure, writing the later columns only when the open version allows, under the
     * same rule as insertSeizure.
     */
    public boolean updateSeizure(SeizureModel updateModel) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DATE, updateModel.getDate());
        cv.put(TIME, updateModel.getTime());
        cv.put(DURATION, updateModel.getDuration());
        cv.put(RESCUEMED, updateModel.getRescuemed());
        cv.put(TYPE, updateModel.getType());
        cv.put(TRIGGER, updateModel.getTrigger());
        cv.put(ACTIVITY, updateModel.getActivity());
        cv.put(LOCATION, updateModel.getLocation());
        if (db.getVersion() > 1) cv.put(NOTE, updateModel.getNote());
        if (db.getVersion() > 2) cv.put(VNS, updateModel.getVns());
        if (db.getVersion() > 3) cv.put(RESCUEMEDTIMES, updateModel.getRescuemedtimes());

        return db.update("seizuredetails", cv, _ID + "=" + updateModel.getId(), null) > 0;
    }
}
