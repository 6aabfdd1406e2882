/*
 * Runs the form for adding or editing a medication as a list of PropertySheetItem rows in a
 * RecyclerView, and on save returns a MedicationItem to the caller as the activity result. Row
 * indices are kept in the POSITION_* fields. Every handler that inserts or removes dose rows or
 * reminder-time rows shifts those fields and the adapter's selected radio together, so later
 * lookups still find their rows. An edit starts when the intent carries a "medicationedit" parcel:
 * setMedication fills and expands the rows before the adapter is built. A picture runs from
 * itemClick through the storage permission, the takePicture chooser and onActivityResult for the
 * preview; configurePic stores it locally at save time and uploads it when a user is signed in.
 * The rescue-medication checkbox moves the reminder and repetition rows into a side list and
 * brings them back.
 */
package com.belmelio.epilepsyjournal;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the adapter's listener, so every tap on a row arrives in itemClick with the row's
 * current index and the tapped view.
 */
public class NewMedicationActivity extends ProgressDialogBase implements PropertySheetAdapter.PropertySheetAdapterListener {

    private final String TAG = "NewMedicationActivity";

    //Recyclerview
    private RecyclerView mRecyclerView;
    /**
     * Backing list shared with the adapter, so a list index is an adapter position. Each insert or
     * remove after the adapter exists is paired with a notify call and with shifts of the
     * POSITION_* fields below it.
     */
    private ArrayList<PropertySheetItem> mPropertySheetItemArray;
    /**
     * Holds the rows hidden while the rescue checkbox is selected. They are added from the highest
     * index down, so the list is in reverse order, and itemClick walks it backwards to restore
     * them.
     */
    private ArrayList<PropertySheetItem> mPropertySheetItemTempArray;

    private FirebaseUser mFirebaseUser;
    private FirebaseStorage mFirebaseStorage;

    private PropertySheetAdapter mAdapter;

    private Context mContext;
    /**
     * Label for a new reminder-time row. With the 24-hour preference the last three characters of
     * the default time string are cut off.
     */
    private String formatedTime;
    /**
     * The dose dialog currently shown; dateSetListener finds its date view through this field, so
     * the field must point at the open dialog when a date is picked.
     */
    private AlertDialog mDoseChangeDialog;

    /**
     * Starting values follow the add order in onCreate: 0 name, 1 dose, 2 blank, 3 start, 4 end, 5
     * blank, 6 rescue checkbox, 7 blank, 8 first reminder time, 9 more-times, 10 blank, 11 to 13
     * the repetition radios, 14 blank, 15 reminder checkbox, 16 blank, 17 picture. This layout
     * assumes three repetition texts. The fields are not final because added rows shift them;
     * POSITION_NAME is never changed.
     */
    private int POSITION_NAME = 0;
    private int POSITION_DOSE = 1;
    private int POSITION_STARTDATE = 3;
    private int POSITION_ENDDATE = 4;
    private int POSITION_RESCUMED = 6;
    private int POSITION_REMINDER_TIME = 8;
    private int POSITION_ADDMORE_TIME = 9;
    private int POSITION_INTERVAL_DAILY = 11;
    private int POSITION_INTERVAL_SECONDDAT = 12;
    private int POSITION_INTERVAL_WEEKLY = 13;
    private int POSITION_REMINDERS = 15;
    private int POSITION_PICTURE = 17;

    /**
     * True when the intent carried a medication. Only then are dose rows tappable and the dose
     * saved as a list of dated entries.
     */
    private boolean editMode;

    /**
     * Both codes are 1. The picker and onActivityResult use TAKE_PICTURE, and the storage
     * permission request uses the literal 1.
     */
    private final int REQUEST_IMAGE_CAPTURE = 1;
    private final int TAKE_PICTURE = 1;

    /**
     * File that camera apps write into through the FileProvider URI; a gallery pick without a file
     * path is also copied here. Each exit from the options menu deletes it.
     */
    private File mPhotoTempFile;

    /**
     * Path of the picture to decode. Null means no picture was taken or picked in this session,
     * and getNewMedication then reuses the bitmap already in the picture row.
     */
    private String mPhotoTempFileName;
    /**
     * Day offset from today for the every-second-day repetition; itemClick toggles it between 0
     * and 1.
     */
    private int mSecondDayFrequencyTime;
    /**
     * Day offset from today for the weekly repetition; itemClick cycles it through 0 to 7.
     */
    private int mWeekFrequencyTime;
    /**
     * Number of reminder-time rows, starting with the one default row and capped at MAX_REMINDERS
     * in itemClick.
     */
    private int mNumOfTimes = 1;
    /**
     * Index of the picture row when the chooser was started; onActivityResult puts the new bitmap
     * into that row.
     */
    private int mReqPos;
    /**
     * -1 marks a new medication, for which getNewMedication takes the next id; an edit keeps the
     * stored id.
     */
    private long mID = -1;
    /**
     * "none" makes getNewMedication use the default drawable. Otherwise it is the timestamp set by
     * createImageFile or the stored image name, and it names both the local copy and the uploaded
     * object.
     */
    private String mPictureName = "none";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Resources resources;
        Intent i;

        LanguageHelper.setLanguage(this);

        setContentView(R.layout.activity_new_medication);

        //Set up toolbar
        Toolbar toolbar = findViewById(R.id.toolbar4);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Null when nobody is signed in; configurePic then skips the upload.
        mFirebaseUser =  FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseStorage = FirebaseStorage.getInstance();

        resources = getResources();

        mContext = this;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String timeText = resources.getString(R.string.medication_default_time);

        // The same "24hourformat" preference picks the parse pattern in timePicker, so both agree
        // on the time text.
        if (sharedPreferences.getBoolean("24hourformat", false)) {
            formatedTime = timeText.substring(0,timeText.length()-3);

        }else{
            formatedTime = timeText;
        }

        //Get medication from intent
        i = getIntent();
        // Present only when editing. onActivityResult reads it again on a cancelled pick to
        // restore the stored picture name.
        MedicationItem medicationItem = i.getParcelableExtra("medicationedit");

        //Recyclerview
        mRecyclerView = findViewById(R.id.new_medication_recyclerview);

        // use a linear layout manager
        LinearLayoutManager mLayoutManager =  new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mPropertySheetItemArray = new ArrayList<>();
        mPropertySheetItemTempArray = new ArrayList<>();

        //Recyclerview data
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_pill_purple_24dp, resources.getString(R.string.medication_name)));
        // When adding, this row is read with getEdittext as the single dose. When editing,
        // onCreate swaps it for a title-and-subtitle row.
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, resources.getString(R.string.medicaiton_dose)));
        mPropertySheetItemArray.add(new PropertySheetItem());

        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_event_purple_24dp, getString(R.string.newketodiet_add_start_date), "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.newketodiet_add_end_date), "", PropertySheetItem.NONE));



        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, getString(R.string.seizure_rescue_med), "", PropertySheetItem.CHECKBOX, false));

        mPropertySheetItemArray.add(new PropertySheetItem());

        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_schedule_purple_24dp, formatedTime, "", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem(PropertySheetItem.NONE, resources.getString(R.string.medication_more_times),"", PropertySheetItem.NONE));
        mPropertySheetItemArray.add(new PropertySheetItem());

        // One subtext per repetition. Daily has none. Every second day shows the first entry of
        // the secondday array, matching an offset of 0. Weekly shows today's weekday name,
        // matching an offset of 0; the weekdays array is indexed by the Calendar values 1 to 7.
        String[] texts = resources.getStringArray(R.array.newmedication_repetition);
        String[] subtexts = new String[3];
        subtexts[0] = "";
        subtexts[1] = resources.getString(R.string.medication_frequency_subtext) + " " +
                resources.getStringArray(R.array.medication_frequency_secondday)[0];
        subtexts[2] = resources.getString(R.string.medication_frequency_subtext) + " " +
                DateFormatSymbols.getInstance().getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];

        for (int j = 0; j< texts.length; j++){

            // Only the daily radio is preselected, and only for a new medication; for an edit
            // setMedication selects the stored repetition.
            mPropertySheetItemArray.add(new PropertySheetItem(j==0?R.drawable.ic_event_purple_24dp:PropertySheetItem.NONE, texts[j], subtexts[j], PropertySheetItem.RADIO, j==0&&medicationItem==null));


        }
        mPropertySheetItemArray.add(new PropertySheetItem());
        mPropertySheetItemArray.add(new PropertySheetItem(R.drawable.ic_notifications_purple_24dp, resources.getString(R.string.medication_setreminder), "", PropertySheetItem.CHECKBOX, false));
        mPropertySheetItemArray.add(new PropertySheetItem());
        // The picture row must stay last. getNewMedication and setMedication read it as size()-1,
        // and the reminder checkbox as size()-3.
        mPropertySheetItemArray.add(new PropertySheetItem(BitmapFactory.decodeResource(getResources(), R.drawable.med_default), resources.getString(R.string.medication_image), "", PropertySheetItem.NONE));


        //Add fields depending on record data
        if (medicationItem!=null) {

            // The stored bitmap is loaded by image name before setMedication copies it into the
            // picture row.
            medicationItem.setImage(MedicationFragment.getLocalImage(this,medicationItem.getImageName()));
            mID = medicationItem.getId();
            // The edit-text dose row is replaced by a display row, which setMedication fills and
            // follows with one row per further dose.
            mPropertySheetItemArray.remove(POSITION_DOSE);
            mPropertySheetItemArray.add(POSITION_DOSE,new PropertySheetItem(PropertySheetItem.NONE, "", "", PropertySheetItem.NONE));



            setMedication(medicationItem);

            editMode = true;


            findViewById(R.id.new_medication_title).setVisibility(View.GONE);

            // Covers every dose row, since the last one sits at POSITION_STARTDATE-2. The last
            // gets the add icon and the others the edit icon. Example: three doses push the start
            // date to 5, so rows 1 and 2 get edit and row 3 gets add. This replaces any icon
            // setMedication chose.
            for (int j = POSITION_DOSE; j < POSITION_STARTDATE-1; j++) {

                mPropertySheetItemArray.get(j).setIconright(j==POSITION_STARTDATE-2?R.drawable.ic_add_black_24dp:R.drawable.ic_mode_edit_black_24dp);

            }
        }else{

            editMode = false;

        }



        // The adapter receives the same list object, so later changes to the list show once the
        // matching notify call runs.
        mAdapter = new PropertySheetAdapter(this,this, mPropertySheetItemArray);

        mRecyclerView.setAdapter(mAdapter);

        // The radio can only be set once the adapter exists: daily, or the stored repetition.
        mAdapter.setRadioButton(POSITION_INTERVAL_DAILY + (medicationItem==null ? 0 : medicationItem.getFrequency()));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // REQUEST_IMAGE_CAPTURE has the same value, so this branch also covers it.
        if (requestCode == TAKE_PICTURE){

            //From selection dialog
            if (resultCode == RESULT_OK){
                Bitmap myImage;                                          //Bitmap from writable directory

                // Check if request was from gallery or camera by checking bitmap of intent
                boolean isCamera = false; //default from gallery
                // A camera given EXTRA_OUTPUT writes to that URI and may return no data, which is
                // taken as a camera result.
                if(data == null || data.getData() == null) {
                    //data is null which means file is stored at the location we passed in
                    isCamera = true; //got from camera
                } else {
                    //using intent to get data -- here might still be camera
                    final String action = data.getAction();
                    if(action == null) {
                        isCamera = false; //got from gallery
                    } else {
                        // A returned intent that has data but carries the capture action is still
                        // treated as coming from the camera.
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                if(isCamera) {
                    // The camera result is read from the file created in takePicture.
                    mPhotoTempFileName = mPhotoTempFile.getAbsolutePath();
                } else {
                    //else pick up from gallery as usual
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // For a gallery pick, the file path is read from the MediaStore DATA column of
                    // the returned URI. A picture without one is copied into the temp file.
                    Cursor cursor = this.getContentResolver().query(data.getData(),  filePathColumn, null, null, null);
                    // Reset so the copy below runs whenever the cursor yields no path.
                    mPhotoTempFileName = null;
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && columnIndex >= 0)
                                mPhotoTempFileName = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                    }
                    if (mPhotoTempFileName == null) {
                        // The picked content is streamed into the temp file. Any exception only
                        // prints its stack trace, and the temp path is used anyway.
                        try (InputStream in = getContentResolver().openInputStream(data.getData());
                             OutputStream out = new FileOutputStream(mPhotoTempFile)) {
                            IOUtils.copy(in, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mPhotoTempFileName = mPhotoTempFile.getAbsolutePath();
                    }
                }
                // opens image using inSampleSize to reduce memory
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass reads only the image size, without allocating pixels.
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(mPhotoTempFileName, options);
                // Integer division of the image height by the card height. Example: a 3000 px tall
                // image and a 200 px card give 15; BitmapFactory rounds this down to a power of
                // two, 8, and treats values below 1 as 1.
                int sampleSize = options.outHeight/getResources().getDimensionPixelSize(R.dimen.medication_card_height);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeFile(mPhotoTempFileName, options); //bitmap from file

                //corrects rotation
                myImage = correctRotation(mPhotoTempFileName,bitmap);
                // The preview goes into the row recorded when the chooser was started.
                mPropertySheetItemArray.get(mReqPos).setBitmap(myImage);

                mAdapter.notifyDataSetChanged();


            }else{
                // On cancel the temp file is removed and the row falls back to the default image.
                // With no photo taken or picked before, the picture name goes back to the stored
                // one, or "none" for a new medication, so it never names a file that was not saved.
                if (mPhotoTempFile!=null) {
                    //delete file
                    mPhotoTempFile.delete();
                }
                // Cleared so that leaving the activity does not try to delete it again.
                mPhotoTempFile = null;
                if (mPhotoTempFileName == null) {
                    MedicationItem stored = getIntent().getParcelableExtra("medicationedit");
                    mPictureName = stored == null ? "none" : stored.getImageName();
                }
                Bitmap user_default = BitmapFactory.decodeResource(getResources(), R.drawable.med_default);
                mPropertySheetItemArray.get(mReqPos).setBitmap(user_default);


            }

        }


    }

    /**
     * Makes a timestamp the new picture name and returns a .jpg path for it in the public
     * Downloads directory. Only the File object is built here; the camera app writes the bytes.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_Hmmss").format(new Date());
        mPictureName = timeStamp ;

        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mPictureName+".jpg");

    }

    /**
     * Reads the EXIF orientation tag at the path and rotates the bitmap by 90, 180 or 270 degrees.
     * Any other value, including a missing tag, leaves it as it is. An unreadable file only prints
     * the exception and returns the bitmap unchanged.
     */
    public Bitmap correctRotation(String path, Bitmap bm) {

        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bm = rotateImage(bm, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bm = rotateImage(bm, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bm = rotateImage(bm, 270);
                    break;

                default:
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * The source is recycled, so callers must use only the returned bitmap afterwards. The
     * rotation uses bilinear filtering.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return bmRotated;
    }

    /**
     * Opens the add-or-edit dialog for a dose row. A position equal to the last dose row,
     * POSITION_STARTDATE-2, turns the dialog into an add; any other position edits that row. A
     * non-null dose prefills the text and adds a delete button, and a null date shows today.
     */
    private void newDoseDialog(final int position, @Nullable String dose, @Nullable final String date) {

        View viewInflated = View.inflate(this, R.layout.dialog_dose_change, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(NewMedicationActivity.this);
        builder.setView(viewInflated)
                .setPositiveButton(getString(position==POSITION_STARTDATE-2?R.string.settings_editlist_addbutton:R.string.dialog_button_positive), null)
                .setNegativeButton(getString(R.string.dialog_button_negative), null)

                .setTitle(getString(position==POSITION_STARTDATE-2?R.string.medicaiton_dose_change:R.string.medicaiton_dose_edit));
        if (dose!=null) {
            builder.setNeutralButton(getString(R.string.deletealert_positive), null);
        }
        // The buttons are created with null listeners and then replaced after show(). The
        // replacement lets an empty dose keep the dialog open, where the default handling would
        // dismiss it on any click.
        mDoseChangeDialog = builder.create();
        mDoseChangeDialog.show();

        mDoseChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText editText = mDoseChangeDialog.findViewById(R.id.dialog_edittext);
                TextView textViewDate = mDoseChangeDialog.findViewById(R.id.dialog_dateChange);

                // Empty input only marks the field with an error; the dialog stays open.
                if (TextUtils.isEmpty(editText.getText().toString())) {

                    editText.setError(getString(R.string.signin_error_invalidtext));

                }else{


                    if (position==POSITION_STARTDATE-2) {

                        // A new dose goes in at the top of the dose rows, so the newest shows
                        // first. The date text becomes its subtitle.
                        mPropertySheetItemArray.add(POSITION_DOSE, new PropertySheetItem(PropertySheetItem.NONE, editText.getText().toString(), textViewDate.getText().toString(), R.drawable.ic_mode_edit_black_24dp));
                        mAdapter.notifyItemInserted(POSITION_DOSE);
                        // Every row below the insert moves down one, so the selected repetition
                        // radio index moves with them.
                        mAdapter.setRadioButton(mAdapter.getSelectedRadioButton() + 1);
                        // Example: with one dose, start date 3 becomes 4 and picture 17 becomes
                        // 18. Every field after the dose block moves by one.
                        POSITION_STARTDATE++;
                        POSITION_ENDDATE++;
                        POSITION_RESCUMED++;
                        POSITION_REMINDER_TIME++;
                        POSITION_ADDMORE_TIME++;
                        POSITION_INTERVAL_DAILY++;
                        POSITION_INTERVAL_SECONDDAT++;
                        POSITION_INTERVAL_WEEKLY++;
                        POSITION_REMINDERS++;
                        POSITION_PICTURE++;

                    }else{

                        // Editing updates the row in place, and the positions stay as they are.
                        mPropertySheetItemArray.get(position).setTitle(editText.getText().toString());
                        mPropertySheetItemArray.get(position).setSubtitle(textViewDate.getText().toString());
                        mAdapter.notifyItemChanged(position);

                    }

                    mDoseChangeDialog.dismiss();

                }
            }
        });
        mDoseChangeDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting mirrors the insert: the row goes, and the radio and all positions after
                // the dose block move up by one.
                mPropertySheetItemArray.remove(position);
                mAdapter.notifyItemRemoved(position);
                mAdapter.setRadioButton(mAdapter.getSelectedRadioButton() - 1);
                POSITION_STARTDATE--;
                POSITION_ENDDATE--;
                POSITION_RESCUMED--;
                POSITION_REMINDER_TIME--;
                POSITION_ADDMORE_TIME--;
                POSITION_INTERVAL_DAILY--;
                POSITION_INTERVAL_SECONDDAT--;
                POSITION_INTERVAL_WEEKLY--;
                POSITION_REMINDERS--;
                POSITION_PICTURE--;

                mDoseChangeDialog.dismiss();

            }
        });
        mDoseChangeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mDoseChangeDialog.cancel();

            }
        });

        // Get new
        TextView textViewDate = mDoseChangeDialog.findViewById(R.id.dialog_dateChange);
        // Dates in this dialog use formatDateDiet, the display format that getNewMedication parses
        // back.
        final Calendar myCalendar = Calendar.getInstance();
        textViewDate.setText(date==null?KetoDietActivity.formatDateDiet.format(myCalendar.getTime()):date);

        if (dose!=null){

            EditText editText = mDoseChangeDialog.findViewById(R.id.dialog_edittext);
            editText.setText(dose);
        }

        // The date picker opens on the row's original date when one was passed. A parse failure is
        // ignored and leaves today.
        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar myCalendar2 = Calendar.getInstance();
                if (date!=null){
                    try {
                        myCalendar2.setTime(KetoDietActivity.formatDateDiet.parse(date));
                    }catch (Exception e){}
                }

                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, dateSetListener, myCalendar2.get(Calendar.YEAR), myCalendar2.get(myCalendar2.MONTH), myCalendar2.get(myCalendar2.DAY_OF_MONTH));
                datePickerDialog.show();

            }
        });


    }

    /**
     * Writes the picked date into the date view of the dialog held in mDoseChangeDialog. The
     * picker's zero-based month goes straight into Calendar.set.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            TextView textViewDate = mDoseChangeDialog.findViewById(R.id.dialog_dateChange);
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.set(year, monthOfYear, dayOfMonth);
            textViewDate.setText(KetoDietActivity.formatDateDiet.format(myCalendar.getTime()));
        }

    };

    /**
     * Builds the MedicationItem from the rows. After an alert it returns null when the name or
     * dose is empty or the end date is before the start, and the caller then keeps the activity
     * open.
     */
    private MedicationItem getNewMedication() {

        String name;
        String dose = "";
        String startTime;
        String endTime;
        // Four slots. The loop below runs MAX_REMINDERS times, so that integer must not exceed 4.
        String[] reminderTimes = new String[4];

        int frequency;
        int dayoftheweek = 0;
        boolean showreminders;
        Bitmap image;
        long id;
        int requestCode;


        name = mPropertySheetItemArray.get(POSITION_NAME).getEdittext();

        if (name==null||name.isEmpty()){

            utility.alert(this,getResources().getString(R.string.medication_name_error));
            return null;

        }

        if (editMode){

            // Each dose row is written as title, "§", date, "¶", with the date moved from the
            // display format to the record format. An unparseable subtitle gives an empty date.
            // Example: rows "10 mg" and "5 mg" give "10 mg§d1¶5 mg§d2¶", which setMedication
            // splits again.
            for (int i = POSITION_DOSE; i < POSITION_STARTDATE-1; i++) {

                String time = "";
                try {
                    Date date = KetoDietActivity.formatDateDiet.parse(mPropertySheetItemArray.get(i).getSubtitle());
                    time = Statistics.recordDateFormat.format(date);
                } catch (ParseException e) {}

                dose+=mPropertySheetItemArray.get(i).getTitle()+"§"+time+"¶";
            }

        }else{

            // Without edit mode there is a single dose, typed into the edit text.
            dose = mPropertySheetItemArray.get(POSITION_DOSE).getEdittext();

            if (dose==null||dose.isEmpty()){

                utility.alert(this,getResources().getString(R.string.medication_dose_error));
                return null;

            }

        }


        // A single space marks an unset date; setMedication shows the add prompt again for it.
        startTime = " ";
        endTime = " ";
        Date firstDate = null;

        try{
            // While the title is still the add-date prompt it fails to parse, and the date stays a
            // space.
            firstDate = KetoDietActivity.formatDateDiet.parse(mPropertySheetItemArray.get(POSITION_STARTDATE).getTitle());
            startTime = Statistics.recordDateFormat.format(firstDate);
        }catch (Exception e){}

        try{
            Date date = KetoDietActivity.formatDateDiet.parse(mPropertySheetItemArray.get(POSITION_ENDDATE).getTitle());
            endTime = Statistics.recordDateFormat.format(date);
            // End before start is rejected only when both dates parse.
            if (firstDate!=null){
                if (date.before(firstDate)){
                    utility.alert(this, getString(R.string.dialog_message_error_invalid_date));
                    return null;
                }
            }
        }catch (Exception e){}


        int cardHeight = getResources().getDimensionPixelSize(R.dimen.medication_card_height);
        Bitmap photo;
        // Three cases. "none" uses the default drawable. A named picture with nothing new in this
        // session reuses the bitmap in the last row. A new picture goes through configurePic,
        // which also stores and uploads it.
        if (mPictureName.equals("none")){
            photo = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.med_default);
        }else{
            if (mPhotoTempFileName==null){
                photo = mPropertySheetItemArray.get(mPropertySheetItemArray.size()-1).getBitmap();
            }else{

                photo = configurePic(cardHeight);

            }
        }
        // New medications get the next id, edited ones keep theirs
        DbHelper dbHelper = DbHelper.getInstance(this);
        // Validation has already run, so a rejected save does not advance the counter. Example: a
        // counter of 7 gives id 8 and leaves the counter at 8.
        id = mID;
        if (id == -1) {
            id = dbHelper.lastMedicationId+1;
            dbHelper.lastMedicationId = id;
        }
        // The current time in milliseconds, cast to int and made positive, is taken as the request
        // code.
        requestCode = Math.abs( (int) System.currentTimeMillis());

        // A rescue medication stores the no-time text in the first slot and "null" in the rest,
        // with no reminders and frequency 0. setMedication checks that first slot to restore the
        // checkbox.
        if (mPropertySheetItemArray.get(POSITION_RESCUMED).getSelection()){

            reminderTimes[0] = getString(R.string.medication_notime);
            for(int i = 1; i< reminderTimes.length; i++){
                reminderTimes[i] = "null";
            }

            showreminders = false;
            frequency = 0;

        } else{

            //Times
            for(int i = 0; i< getResources().getInteger(R.integer.MAX_REMINDERS); i++){

                // The first mNumOfTimes rows from POSITION_REMINDER_TIME are converted to the
                // stored time format. The remaining slots get "null", where setMedication stops
                // reading.
                if (i<mNumOfTimes){
                    reminderTimes[i] = MainActivity.timeFormatConverter(getBaseContext(),mPropertySheetItemArray.get(POSITION_REMINDER_TIME+i).getTitle(),null,true);
                }else{
                    reminderTimes[i] = "null";
                }

            }

            //Frequency
            frequency = mAdapter.getSelectedRadioButton() - POSITION_REMINDER_TIME - mNumOfTimes - 2;
            if (frequency<0) {frequency = 0;}

            Calendar calendar = Calendar.getInstance();

            switch (frequency){

                case 1:
                    // Stores the day number reached by adding the chosen offset to today.
                    calendar.add(Calendar.DAY_OF_WEEK, mSecondDayFrequencyTime);
                    dayoftheweek = MedicationFragment.dayNumber(calendar);

                    break;

                case 2:
                    // Stores the Calendar weekday (1 is Sunday, 7 is Saturday) reached by adding
                    // the offset to today. Example: Monday (2) plus 3 gives Thursday (5); an
                    // offset of 7 gives today's weekday.
                    calendar.add(Calendar.DAY_OF_WEEK, mWeekFrequencyTime);
                    dayoftheweek = calendar.get(Calendar.DAY_OF_WEEK);
                    break;

            }

            // The reminder checkbox is third from the end. It is read only on this branch, because
            // the rescue case has its rows moved out.
            showreminders = mPropertySheetItemArray.get(mPropertySheetItemArray.size()-3).getSelection();
        }



        MedicationItem newMedication = new MedicationItem(id,startTime,endTime,name,dose,reminderTimes,frequency,dayoftheweek,showreminders,mPictureName,photo, requestCode);

        return newMedication;

    }

    /**
     * Decodes the new picture at card size and rotates it upright. It then saves the image locally
     * under mPictureName and, for a signed-in user, uploads it as PNG to the user's folder in the
     * storage bucket. The upload runs asynchronously; only a failure is reported, and the photo is
     * returned without waiting.
     */
    private Bitmap configurePic(int cardHeight) {
        Bitmap photo;

        // opens image using inSampleSize to reduce memory
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(mPhotoTempFileName, options);
        int sampleSize = options.outHeight/cardHeight;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        bitmap = BitmapFactory.decodeFile(mPhotoTempFileName, options); //bitmap from file

        //corrects rotation
        photo = correctRotation(mPhotoTempFileName,bitmap);

        //Save locally
        MedicationFragment.saveLocalImage(getBaseContext(),mPictureName,photo);

        // if logged in save to storage
        if (mFirebaseUser != null){

            // The context is captured here for use in the upload's failure callback.
            final Context context = getBaseContext();

            StorageReference imageReference = mFirebaseStorage.getReferenceFromUrl(getString(R.string.firebase_storage_url)).child(
                    mFirebaseUser.getUid()).child(mPictureName + ".png");

            //Saves a copy of photo to storage bucket
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on the bytes.
            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            UploadTask uploadTask = imageReference.putBytes(byteArray);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    utility.alert(context,exception.getMessage());

                }
            });

        }
        return photo;
    }

    /**
     * Fills the rows from a stored medication before the adapter exists, so it edits the list with
     * no notify calls. For each extra dose or time row it shifts the positions below it.
     */
    private void setMedication(MedicationItem medication){

        mPropertySheetItemArray.get(POSITION_NAME).setEdittext(medication.getName());

        // String.split drops trailing empty strings, so "10 mg§x¶" yields one element and takes
        // the single-dose branch, which shows only the dose text and not its date.
        String[] doses = medication.getDose().split("¶");
        if (doses.length==1){
            String[] elements = doses[0].split("§");
            mPropertySheetItemArray.get(POSITION_DOSE).setTitle(elements[0]);

        }else {

            for (int i = 0; i < doses.length; i++) {
                String[] elements = doses[i].split("§");

                // A segment holding only "§" splits to an empty array and is skipped.
                if (elements.length==0){continue;}

                String subtest = "";

                if (elements.length>1){
                    subtest = MedicationSectionActivity.dateFormatConverter(elements[1]);
                }
                int rightIcon = R.drawable.ic_mode_edit_black_24dp;

                if (i == 0) {
                    mPropertySheetItemArray.get(POSITION_DOSE).setTitle(elements[0]);
                    mPropertySheetItemArray.get(POSITION_DOSE).setSubtitle(subtest);
                    mPropertySheetItemArray.get(POSITION_DOSE).setIconright(R.drawable.ic_mode_edit_black_24dp);

                } else {

                    // An entry without a date gets the add icon here. The loop in onCreate then
                    // resets the icons of every dose row.
                    if (elements.length==1){
                        rightIcon = R.drawable.ic_add_black_24dp;
                    }
                    // Later doses are inserted in stored order under the first, and each insert
                    // moves every position after the dose block down one.
                    mPropertySheetItemArray.add(POSITION_DOSE + i, new PropertySheetItem(PropertySheetItem.NONE, elements[0], subtest, rightIcon));
                    POSITION_STARTDATE++;
                    POSITION_ENDDATE++;
                    POSITION_RESCUMED++;
                    POSITION_REMINDER_TIME++;
                    POSITION_ADDMORE_TIME++;
                    POSITION_INTERVAL_DAILY++;
                    POSITION_INTERVAL_SECONDDAT++;
                    POSITION_INTERVAL_WEEKLY++;
                    POSITION_REMINDERS++;
                    POSITION_PICTURE++;

                }
            }
        }

        //Start date
        if (medication.getStartTime()==null||medication.getStartTime().equals(" ")||medication.getStartTime().equals("")) {

            mPropertySheetItemArray.get(POSITION_STARTDATE).setTitle(getString(R.string.newketodiet_add_start_date));

        }else{

            mPropertySheetItemArray.get(POSITION_STARTDATE).setTitle(MedicationSectionActivity.dateFormatConverter(medication.getStartTime()));
            mPropertySheetItemArray.get(POSITION_STARTDATE).setSubtitle(getString(R.string.newketodiet_start_date));
        }

        //End date
        if (medication.getEndTime()==null||medication.getEndTime().equals(" ")||medication.getEndTime().equals("")) {

            mPropertySheetItemArray.get(POSITION_ENDDATE).setTitle(getString(R.string.newketodiet_add_end_date));

        }else{

            mPropertySheetItemArray.get(POSITION_ENDDATE).setTitle(MedicationSectionActivity.dateFormatConverter(medication.getEndTime()));
            mPropertySheetItemArray.get(POSITION_ENDDATE).setSubtitle(getString(R.string.newketodiet_end_date));
        }
        //Times
        for(int i = 0; i< getResources().getInteger(R.integer.MAX_REMINDERS); i++) {

            if (medication.getTimes()[i].equals("null")){break;}

            if (i==0) {

                //Get item
                String time = MainActivity.timeFormatConverter(this, medication.getTimes()[i], null, false);
                PropertySheetItem item = mPropertySheetItemArray.get(POSITION_REMINDER_TIME + i);
                // A rescue medication's no-time marker is shown as the default time, so the
                // restored row holds a normal time.
                item.setTitle(time.equals(getString(R.string.medication_notime)) ? formatedTime : time);

            }else{

                String time = MainActivity.timeFormatConverter(this, medication.getTimes()[i], null, false);
                mPropertySheetItemArray.add(POSITION_REMINDER_TIME + i, new PropertySheetItem(PropertySheetItem.NONE, time, "", PropertySheetItem.NONE));

                mNumOfTimes++;
                POSITION_ADDMORE_TIME++;
                POSITION_INTERVAL_DAILY++;
                POSITION_INTERVAL_SECONDDAT++;
                POSITION_INTERVAL_WEEKLY++;
                POSITION_REMINDERS++;
                POSITION_PICTURE++;

            }

        }

        //Frequency
        String[] dayOfWeek = getResources().getStringArray(R.array.medication_frequency_secondday);
        // Radios start two rows past the more-times row. Example: one time puts more-times at 9,
        // so frequency 0 selects 11, daily. onCreate later calls setRadioButton with the same
        // index.
        int position = medication.getFrequency() + POSITION_ADDMORE_TIME + 2;
        mPropertySheetItemArray.get(position).setSelection(true);
        switch (medication.getFrequency()){

            case 1:

                // Only the parity of the distance between today and the stored first day picks
                // the subtitle: even gives entry 0, odd gives entry 1.
                int diff = Math.abs(MedicationFragment.dayNumber(Calendar.getInstance())-medication.getDayofweek()) % 2;
                String dayofweek = diff != 0 ? dayOfWeek[1] : dayOfWeek[0];
                // Saving again keeps the stored day unless the row is tapped.
                mSecondDayFrequencyTime = diff;
                mPropertySheetItemArray.get(position).setSubtitle(dayofweek);

                break;

            case 2:

                mPropertySheetItemArray.get(position).setSubtitle(DateFormatSymbols.getInstance().getWeekdays()[medication.getDayofweek()]);
                // Offset from today's weekday to the stored one, wrapped to 0 to 6. Example:
                // stored Friday (6) and today Tuesday (3) give (6-3+7)%7 = 3.
                mWeekFrequencyTime = (medication.getDayofweek() - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;

                break;

        }

        // Must run before the rescue block below, which moves the reminder checkbox out of the
        // list and would change what size()-3 points at.
        mPropertySheetItemArray.get(mPropertySheetItemArray.size()-3).setSelection(medication.isReminder());

        //Picture
        mPictureName = medication.getImageName();
        // The picture row stays last because the rescue removal stops just above POSITION_PICTURE.
        mPropertySheetItemArray.get(mPropertySheetItemArray.size()-1).setBitmap(medication.getImage());

        if (medication.getTimes()[0].equals(getString(R.string.medication_notime))){


            // The rows from the first time through the blank above the picture move into the side
            // list, last first. The positions are left unchanged, because clearing the checkbox
            // puts the rows back at the same indices.
            mPropertySheetItemArray.get(POSITION_RESCUMED).setSelection(true);

            for (int i=POSITION_PICTURE-1; i>=POSITION_REMINDER_TIME; i--){

                mPropertySheetItemTempArray.add(mPropertySheetItemArray.get(i));
                mPropertySheetItemArray.remove(i);


            }

        }else{

            mPropertySheetItemArray.get(POSITION_RESCUMED).setSelection(false);

        }


    }

    /**
     * Runs only when some app handles ACTION_IMAGE_CAPTURE. It creates the temp file and a
     * FileProvider URI for it, builds one explicit camera intent per camera app, and offers them
     * in a chooser beside a gallery pick. The result comes back to onActivityResult with
     * TAKE_PICTURE.
     */
    private void takePicture(){

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // Create the File where the photo should go
            try {
                mPhotoTempFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                utility.alert(this,getString(R.string.dialog_message_error_file));
                return;

            }
            // Continue only if the File was successfully created
            Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", mPhotoTempFile);

            if (mPhotoTempFile != null) {

                List<Intent> cameraIntentList = new ArrayList<>();
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                PackageManager packageManager = getPackageManager();

                List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                for(ResolveInfo res : listCam) {
                    String packageName = res.activityInfo.packageName;

                    Intent intent = new Intent(captureIntent);

                    intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
                    intent.setPackage(packageName);

                    // Each camera app is granted read and write access to the URI by package,
                    // because the chooser starts these explicit intents directly.
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    cameraIntentList.add(intent);

                }

                //Intent for Gallery
                Intent galleryIntent = new Intent();

                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_PICK);


                //Create chooser to camera and gallery intents
                Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

                // The camera intents become extra entries in the chooser, next to the apps that
                // answer the gallery pick.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntentList.toArray(new Parcelable[cameraIntentList.size()]));
                startActivityForResult(chooserIntent, TAKE_PICTURE);
            }

        }
    }

    /**
     * Opens a TimePicker preset from the row's title, parsed with the 12- or 24-hour pattern from
     * the preference; a title that does not parse falls back to now. Set writes the new time back
     * to the row. Delete removes the row and shifts the rows below it.
     */
    private void timePicker(final int position){

        View viewInflated = View.inflate(this, R.layout.time_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TimePicker picker1 = (TimePicker) viewInflated.findViewById(R.id.time_picker2);
        SimpleDateFormat timeformat;
        final Boolean format24;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("24hourformat", false)) {
            timeformat = new SimpleDateFormat("HH:mm");
            format24 = true;


        }else{
            timeformat = new SimpleDateFormat("hh:mm a");
            format24 = false;

        }
        picker1.setIs24HourView(format24);

        Calendar calendar = Calendar.getInstance();
        Date time;
        try{
            // The parsed date carries only the hour and minute, which are all the picker reads.
            time = timeformat.parse(mPropertySheetItemArray.get(position).getTitle());
        }catch (Exception e){

            time = calendar.getTime();
        }
        calendar.setTime(time);

        // API 23 brought setHour and setMinute; older releases use the setCurrent methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            picker1.setMinute(calendar.get(Calendar.MINUTE));
            picker1.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        }else{
            picker1.setCurrentMinute(calendar.get(Calendar.MINUTE));
            picker1.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }

        // Set the custom layout as alert dialog view
        builder.setView(viewInflated)


                .setPositiveButton(getString(R.string.dialog_button_set), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            calendar.set(calendar.HOUR_OF_DAY, picker1.getHour());
                            calendar.set(calendar.MINUTE, picker1.getMinute());
                        }else{
                            calendar.set(calendar.HOUR_OF_DAY, picker1.getCurrentHour());
                            calendar.set(calendar.MINUTE, picker1.getCurrentMinute());
                        }
                        // The row title is rebuilt by timeFormatConverter from the chosen hour and
                        // minute.
                        mPropertySheetItemArray.get(position).setTitle(MainActivity.timeFormatConverter(getApplicationContext(),null, calendar.getTime(),false));
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.deletealert_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        mPropertySheetItemArray.remove(position);
                        // The selected radio shifts up with the removed row.
                        mAdapter.setRadioButton(mAdapter.getSelectedRadioButton() - 1);
                        mAdapter.notifyItemRemoved(position);
                        // POSITION_REMINDER_TIME stays put. Only the count and the positions after
                        // the time rows move up.
                        mNumOfTimes--;
                        POSITION_ADDMORE_TIME--;
                        POSITION_INTERVAL_DAILY--;
                        POSITION_INTERVAL_SECONDDAT--;
                        POSITION_INTERVAL_WEEKLY--;
                        POSITION_REMINDERS--;
                        POSITION_PICTURE--;
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Reuses the seizure form's menu, which supplies the action_save item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_newseizure, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent = new Intent();
        switch (item.getItemId()) {

            // Up returns RESULT_CANCELED with "result" set to "Cancel" and drops the temp picture.
            case android.R.id.home:

                // Default intent return values
                intent.putExtra("result", "Cancel");
                setResult(RESULT_CANCELED, intent);
                if (mPhotoTempFile!=null) {
                    mPhotoTempFile.delete();
                }
                finish();
                return true;

            case R.id.action_save:

                // On invalid input the activity stays open so the user can correct it; a taken
                // photo is kept for the next save.
                MedicationItem medicationItem = getNewMedication();
                if (medicationItem == null){
                    return false;

                }

                // The caller reads the built medication from the "medicationitem" extra.
                intent.putExtra("medicationitem", medicationItem);

                // Default intent return values
                setResult(RESULT_OK, intent);
                // By now configurePic has saved any new picture under mPictureName, so the temp
                // file is no longer needed.
                if (mPhotoTempFile!=null) {
                    mPhotoTempFile.delete();
                }


                finish();
                return true;

            default:

                // Default intent return values
                intent.putExtra("result", "Default");
                setResult(RESULT_CANCELED, intent);
                if (mPhotoTempFile!=null) {
                    mPhotoTempFile.delete();
                }
                finish();
                return true;
        }
    }

    /**
     * Returns true when write access is granted or the API level is below 23. Otherwise it
     * requests the permission with the given code and returns false, and
     * onRequestPermissionsResult resumes the flow.
     */
    public boolean isStoragePermissionGranted(int requestCode) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; code 1 is the one
        // itemClick passes.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == 1){

            takePicture();
        }
    }

    /**
     * Dispatches a row tap. The more-times row, the picture row and the repetition radios are
     * found by title, so they match wherever shifts have moved them. The time rows, the rescue
     * checkbox, the dates and the dose rows are found by the POSITION_* fields.
     */
    @Override
    public void itemClick(int position, View view, int id) {
        final PropertySheetItem item = mPropertySheetItemArray.get(position);
        Resources resources = getResources();
        String[] repetitionText = resources.getStringArray(R.array.newmedication_repetition);

        if (item.getTitle().equals(resources.getString(R.string.medication_more_times))){

            if (mNumOfTimes<getResources().getInteger(R.integer.MAX_REMINDERS)) {

                //Users add new reminders
                mPropertySheetItemArray.add(position, position == POSITION_REMINDER_TIME ?
                        new PropertySheetItem(R.drawable.ic_schedule_purple_24dp, formatedTime, "", PropertySheetItem.NONE) :
                        new PropertySheetItem(PropertySheetItem.NONE, formatedTime, "", PropertySheetItem.NONE));
                // The radios sit below the inserted row, so the selected index moves down one with
                // them.
                mAdapter.setRadioButton(mAdapter.getSelectedRadioButton() + 1);
                mAdapter.notifyItemInserted(position);
                mNumOfTimes++;
                POSITION_ADDMORE_TIME++;
                POSITION_INTERVAL_DAILY++;
                POSITION_INTERVAL_SECONDDAT++;
                POSITION_INTERVAL_WEEKLY++;
                POSITION_REMINDERS++;
                POSITION_PICTURE++;

            }else{

                Toast.makeText(this, getResources().getString(R.string.medication_max_reminders), Toast.LENGTH_LONG).show();

            }

        } else if (item.getTitle().equals(resources.getString(R.string.medication_image))){

            mReqPos = position;

            // Passes 1 so that a grant later reaches takePicture through
            // onRequestPermissionsResult.
            if(isStoragePermissionGranted(1)) {

                takePicture();
            }
        } else if (item.getTitle().equals(repetitionText[0])) {

            mAdapter.notifyDataSetChanged();

        } else if (item.getTitle().equals(repetitionText[1])){

            String[] dayOfWeek = resources.getStringArray(R.array.medication_frequency_secondday);

            // Toggles between 0 and 1, and the subtitle shows the matching entry of the secondday
            // array.
            mSecondDayFrequencyTime = ++mSecondDayFrequencyTime % 2;
            mPropertySheetItemArray.get(position).setSubtitle(resources.getString(R.string.medication_frequency_subtext) + " " + dayOfWeek[mSecondDayFrequencyTime]);

            mAdapter.notifyDataSetChanged();

        }else if (item.getTitle().equals(repetitionText[2])){

            Calendar myCalendar = Calendar.getInstance();
            // Cycles 0, 1, …, 7, 0. Example: on a Wednesday an offset of 2 shows Friday, and both
            // 0 and 7 show Wednesday.
            mWeekFrequencyTime = ++mWeekFrequencyTime % 8;
            myCalendar.add(Calendar.DAY_OF_WEEK, mWeekFrequencyTime);

            mPropertySheetItemArray.get(position).setSubtitle(resources.getString(R.string.medication_frequency_subtext) + " " + DateFormatSymbols.getInstance().getWeekdays()[myCalendar.get(Calendar.DAY_OF_WEEK)]);

            mAdapter.notifyDataSetChanged();

        }else if (position>=POSITION_REMINDER_TIME&&position<POSITION_ADDMORE_TIME){

            // Any reminder-time row, from the first one up to the row before more-times.
            timePicker(position);

        }else if (position==POSITION_RESCUMED) {

            // A tap on the row body toggles the selection here. When the tapped view is the
            // CheckBox itself, the selection is only read.
            if (!(view instanceof CheckBox)) {
                mPropertySheetItemArray.get(position).setSelection(!mPropertySheetItemArray.get(position).getSelection());
                mAdapter.notifyItemChanged(position);
            }

            if (mPropertySheetItemArray.get(position).getSelection()){

                // Removal runs from the highest index down, so the indices still to remove stay
                // valid. The rows from the first time through the blank above the picture go to
                // the side list.
                for (int i=POSITION_PICTURE-1; i>=POSITION_REMINDER_TIME; i--){

                    mPropertySheetItemTempArray.add(mPropertySheetItemArray.get(i));
                    mPropertySheetItemArray.remove(i);
                    mAdapter.notifyItemRemoved(i);

                }

            }else{

                int j = 0;
                // Walking the side list backwards restores the original order. Example: rows 8, 9
                // and 10 were saved as 10, 9, 8, so 8 returns to index 8, then 9 to 9 and 10 to
                // 10.
                for (int i=mPropertySheetItemTempArray.size()-1; i>=0; i--){

                    mPropertySheetItemArray.add(POSITION_REMINDER_TIME+j, mPropertySheetItemTempArray.get(i));
                    mPropertySheetItemTempArray.remove(i);
                    mAdapter.notifyItemInserted(POSITION_REMINDER_TIME+j);
                    j++;
                }

            }


        }else if (position==POSITION_STARTDATE||position==POSITION_ENDDATE){

            Calendar myCalendar = Calendar.getInstance();
            try {
                // The add-date prompt fails to parse, so the picker opens on today.
                myCalendar.setTime(KetoDietActivity.formatDateDiet.parse(mPropertySheetItemArray.get(position).getTitle()));
            }catch (Exception e){}

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                    // The picker's month is zero-based, which is what GregorianCalendar takes.
                    GregorianCalendar gCalendar = new GregorianCalendar(i,i1,i2);
                    mPropertySheetItemArray.get(position).setTitle(KetoDietActivity.formatDateDiet.format(gCalendar.getTime()));
                    mPropertySheetItemArray.get(position).setSubtitle(position==POSITION_STARTDATE ? getString(R.string.newketodiet_start_date) : getString(R.string.newketodiet_end_date));
                    mAdapter.notifyItemChanged(position);

                }
            },myCalendar.get(Calendar.YEAR), myCalendar.get(myCalendar.MONTH), myCalendar.get(myCalendar.DAY_OF_MONTH));

            if (position==POSITION_ENDDATE){
                // Only the end date gets Delete. It restores the prompt, which getNewMedication
                // then saves as a space.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.deletealert_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPropertySheetItemArray.get(position).setTitle(getString(R.string.newketodiet_add_end_date));
                        mPropertySheetItemArray.get(position).setSubtitle("");
                        mAdapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                });
            }

            datePickerDialog.show();


        }else if (position>=POSITION_DOSE&&position<POSITION_STARTDATE-1&&editMode){


            // A row with no date opens an empty add-style dialog with today's date. Otherwise the
            // dialog is prefilled and offers Delete.
            if (mPropertySheetItemArray.get(position).getSubtitle().equals("")){

                newDoseDialog(position,null,null);

            }else {

                newDoseDialog(position, mPropertySheetItemArray.get(position).getTitle(), mPropertySheetItemArray.get(position).getSubtitle());
            }

        }

    }
}
