/*
 * Shows a three-tab medication screen (list, timeline, effectiveness) and can export those tabs
 * onto a single PDF page. When medications are added, edited or deleted, AsyncRecordReloader
 * resets the shared StatisticsMedications instance and refills it with seizures. It reads them
 * from the local DbHelper, or from the signed-in user's "records" node in the Firebase database,
 * then refreshes the two chart fragments. MedicationReport builds the PDF on a background thread
 * that pauses after each step so the UI thread can scroll the list or switch tabs, then draws the
 * now-visible views into the document. On exit the pharmaceutical medications, the change flag,
 * the generate-only flag and an optional report URI go back to the caller.
 */
package com.belmelio.epilepsyjournal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The list fragment reports card clicks, loading, FAB presses and changes through the implemented
 * callback interface; the selection kept in mSelected drives the toolbar color and the menu shown.
 */
public class MedicationSectionActivity extends ProgressDialogBase implements MedicationFragment.OnMedicationListener {

    private final String TAG = MedicationSectionActivity.class.getSimpleName();

    /**
     * NO_ACTION is also the "nothing selected" value of mSelected; it equals -1, the value
     * List.indexOf returns for a missing item.
     */
    private static final int NO_ACTION          = -1;
    private static final int ADD_MEDICATION     = 1;
    private static final int EDIT_MEDICATION    = 2;
    private static final int CREATE_FILE        = 101;

    private final int NUM_OF_PAGES = 3;

    /**
     * Request code for the storage permission; onRequestPermissionsResult restarts report
     * generation only for this code.
     */
    private static final int MEDREPORT = 1;

    private MedicationPagerAdapter mAdapter;
    private MedicationFragment mMedicationFragment;
    private MedicationTimelineFragment mMedicationTimelineFragment;
    private MedicationEffectivenessFragment mMedicationEffectivenessFragment;

    private SharedPreferences mSp;

    private Context mContext;

    private TabLayout mTabLayout;
    private Toolbar mToolbar;
    private ViewPager mViewPager;

    /**
     * Tab index kept by the page listener; onCreateOptionsMenu picks the menu from it.
     */
    private int mPage;
    /**
     * Counts out-of-memory retries of MedicationReport; it is reset only in onCreate, so it adds
     * up across reports in one activity instance.
     */
    private int retryCount;

    /**
     * Read from preferences (default 200), lowered by 25 on each memory retry and written back
     * after a successful report.
     */
    private float pdfMedResolution;

    private String[] mSeizureTypes;

    private int mSelected = NO_ACTION;
    /**
     * Set through the fragment callback and returned to the caller in onExit.
     */
    private boolean mMedicationChanged;
    /**
     * When the caller asks for it, the report starts as soon as the list has loaded and the
     * activity exits once the file is saved.
     */
    private boolean mGenerateOnly;
    /**
     * True while a report is being built; tab changes then skip the chart animations.
     */
    private boolean pdf;
    /**
     * Checked state of the therapies menu item, kept here because the menu is re-inflated on every
     * invalidateOptionsMenu.
     */
    private boolean showTherapies;

    /**
     * Rebuilds the medication statistics: onPreExecute resets them on the UI thread, the
     * background step loads seizures, and a completion step refreshes the chart fragments and
     * hides the dialog.
     */
    private class AsyncRecordReloader extends AsyncTask<Void, Void, Void> {

        private FirebaseUser mFirebaseUser;
        private StatisticsMedications mMedStats;
        private DbHelper mDbHelper;

        @Override
        protected Void doInBackground(Void... params) {
            // Local case: seizures come from the database on the background thread, and
            // onPostExecute finishes the work.
            if (mFirebaseUser == null) {
                mDbHelper.processSeizures(mMedStats);
            }
            else    {
                        // Signed-in case: this only registers a one-time listener and returns at
                        // once, so onPostExecute skips this case and onDataChange does the
                        // completion steps instead.
                        FirebaseDatabaseUtility.getFirebaseDatabase().getReference()
                        .child(mFirebaseUser.getUid())
                        .child("records")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override public void onCancelled(DatabaseError databaseError) {}

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Each child of "records" is read as a SeizureModel, and only its
                                // date and type are passed to the statistics.
                                for(DataSnapshot ds : dataSnapshot.getChildren()) {
                                    SeizureModel sm  = ds.getValue(SeizureModel.class);
                                    mMedStats.addSeizure(sm.getDate(), sm.getType());
                                }
                                // Same completion order as the local case: seizure records first,
                                // then the medication list, then chart refresh.
                                mMedStats.initSeizureRecords();
                                mMedStats.addMedicationList(mMedicationFragment.getFullMedicationList());
                                if (mMedicationTimelineFragment != null)
                                    mMedicationTimelineFragment.updateDate();
                                if (mMedicationEffectivenessFragment != null)
                                    mMedicationEffectivenessFragment.updateDate();
                                hideProgressDialog();
                            }
                        });
            }

            return null;
        }

        @Override protected void onPostExecute(Void result) {
            if (mFirebaseUser == null) {
                mMedStats.initSeizureRecords();
                mMedStats.addMedicationList(mMedicationFragment.getFullMedicationList());
                if (mMedicationTimelineFragment != null)
                    mMedicationTimelineFragment.updateDate();
                if (mMedicationEffectivenessFragment != null)
                    mMedicationEffectivenessFragment.updateDate();
                hideProgressDialog();
            }
        }

        /**
         * Runs on the UI thread before the background step: captures the current user and
         * singletons, then resets the statistics with the seizure types before any seizure is
         * added.
         */
        @Override protected void onPreExecute() {
            mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            mMedStats = StatisticsMedications.getInstance(mContext);
            mDbHelper = DbHelper.getInstance(mContext);

            String loadingMessage = getString(R.string.dialog_message_loading_local);

            if (mFirebaseUser != null) {
                loadingMessage = getString(R.string.dialog_message_loading_user) + " "
                        + mFirebaseUser.getEmail();
            }

            showProgressDialog(loadingMessage);
            mMedStats.resetStats(mSeizureTypes);
            mMedStats.addMedicationList(mMedicationFragment.getFullMedicationList());
            mMedStats.initTherapyArray();
        }
    }

    /**
     * Re-formats a record date into the diet date format; text that fails to parse is returned
     * unchanged.
     */
    public static String dateFormatConverter(String date) {
        try {
            Date parsed = Statistics.recordDateFormat.parse(date);
            date = KetoDietActivity.formatDateDiet.format(parsed);
        } catch (ParseException e) {}
        return date;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled screens change nothing.
        if (resultCode == RESULT_OK) { switch (requestCode) {
            case ADD_MEDICATION:
            case EDIT_MEDICATION:
                MedicationItem item = data.getParcelableExtra("medicationitem");
                // The timeline menu depends on isMedication, so the menu is refreshed when the
                // list was empty before this result.
                if (!mMedicationFragment.isMedication())
                    invalidateOptionsMenu();
                mMedicationFragment.onResult(this, requestCode, item);
                // Selects the added or edited card; if the item is not found, indexOf gives -1,
                // which equals NO_ACTION, so no card is selected.
                onCardClick(mMedicationFragment.getMedicationList().indexOf(item), null);

                // The statistics depend on the medication list, so they are rebuilt after every
                // add or edit.
                new AsyncRecordReloader().execute();
                break;
            case CREATE_FILE:
                if (data != null) {
                    // URI picked in the system create-document screen; the report is written
                    // there.
                    Uri uri = data.getData();
                    Log.i("Location", uri.toString());
                    new MedicationReport(uri).execute();
                }
                break;
        }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like leaving through the toolbar, returning results without a report URI.
        onExit(null);
    }

    @Override
    public void onCardClick(int position, View v) {
        // Stores the selection, refreshes the menu and passes it to the list fragment; a gray
        // toolbar and tab bar mark selection mode, primary color marks none.
        mSelected = position;
        invalidateOptionsMenu();
        if (mMedicationFragment != null) {
            mMedicationFragment.setSelected(mSelected);
        }

        if (mSelected == NO_ACTION) {
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        else {
            mToolbar.setBackgroundColor(Color.GRAY);
            mTabLayout.setBackgroundColor(Color.GRAY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_medication_section);

        // Kept for the inner tasks, which need a Context for singletons, dialogs and PDF helpers.
        mContext = this;
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        pdfMedResolution = mSp.getFloat("pdfMedResolution", 200.0f);
        retryCount = 0;

        pdf = false;
        showTherapies = false;

        // Caller extras: seizure types for the statistics and timeline, the medication list, the
        // last keto diet card and the generate-only flag.
        mSeizureTypes = getIntent().getStringArrayExtra("seizureTypes");
        ArrayList<MedicationItem> medicationList = getIntent().getParcelableArrayListExtra("medicationlist");
        DietModelCard dmc = getIntent().getParcelableExtra("lastketodiet");
        mGenerateOnly = getIntent().getBooleanExtra("generateOnly", false);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        mViewPager = findViewById(R.id.medication_pager);
        // A limit of 2 with three pages keeps every fragment alive, so the report can capture
        // views of tabs that are not on screen and the fragment fields stay valid.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                mPage = position;
                // Opening the timeline tab leaves selection mode, since item actions belong to the
                // list tab.
                if (position == 1) {
                    mSelected = NO_ACTION;
                    mToolbar.setBackgroundColor(ContextCompat.getColor(
                            getApplicationContext(), R.color.colorPrimary));
                    mTabLayout.setBackgroundColor(ContextCompat.getColor(
                            getApplicationContext(), R.color.colorPrimary));

                    if (mMedicationFragment != null)
                        mMedicationFragment.setSelected(mSelected);
                    // The chart animation is skipped while a report is being generated.
                    if (!pdf)
                        mMedicationTimelineFragment.animate();
                }

                else if (position == 2) {
                    if (!pdf)
                        mMedicationEffectivenessFragment.animate();
                }
                invalidateOptionsMenu();
            }

            @Override public void onPageScrollStateChanged(int state) {}
        });

        // The statistics receive the caller's medication list before any fragment is created.
        StatisticsMedications statMedications = StatisticsMedications.getInstance(this);
        statMedications.addMedicationList(medicationList);

        // After a recreation the pager shows the restored pages without asking getItem for them,
        // so the fields are taken from the restored fragments.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof MedicationFragment) mMedicationFragment = (MedicationFragment) f;
            else if (f instanceof MedicationTimelineFragment) mMedicationTimelineFragment = (MedicationTimelineFragment) f;
            else if (f instanceof MedicationEffectivenessFragment) mMedicationEffectivenessFragment = (MedicationEffectivenessFragment) f;
        }
        // getItem reuses any fragment fields already filled from the restored fragments above.
        mAdapter = new MedicationPagerAdapter(getSupportFragmentManager(), medicationList,dmc);
        mViewPager.setAdapter(mAdapter);

        mTabLayout = findViewById(R.id.pager_tab_layout);
        // Tab titles come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // List tab: a selection shows item actions with a done icon as navigation; otherwise the
        // main menu.
        if (mPage == 0) {
            if (mSelected != NO_ACTION) {
                getMenuInflater().inflate(R.menu.menu_medications, menu);
                mToolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
                return true;
            }
            else
                getMenuInflater().inflate(R.menu.menu_medications_main, menu);
        }

        else if (mPage == 1) {
            // Timeline actions appear only when there is at least one medication. The therapies
            // checkbox, when shown, mirrors showTherapies.
            if (mMedicationFragment.isMedication())
                getMenuInflater().inflate(R.menu.menu_medications_timeline, menu);
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            // findItem returns null when the timeline menu was not inflated (no medications),
            // hence the check.
            MenuItem showTherapy = menu.findItem(R.id.action_showtherapies);
            if (showTherapy != null)
                showTherapy.setChecked(showTherapies);

            return true;
        }

        else {
            // Effectiveness tab: the main menu appears only when there is at least one medication.
            if (mMedicationFragment.isMedication())
                getMenuInflater().inflate(R.menu.menu_medications_main, menu);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        return true;
    }

    @Override
    public void onFabClick() {
        Intent newMedication = new Intent(this, NewMedicationActivity.class);
        // The result arrives in onActivityResult under ADD_MEDICATION.
        startActivityForResult(newMedication, ADD_MEDICATION);
    }

    @Override
    public void onLoadingComplete() {
        // In generate-only mode the report waits for this callback, because it captures the list's
        // cards.
        if (mGenerateOnly)  {
            onGenerateReport();
        }
    }

    @Override
    public void onMedicationChanged(boolean added) {
        mMedicationChanged = added;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home leaves the screen when nothing is selected; otherwise it only leaves
                // selection mode.
                if (mSelected == NO_ACTION)
                    onExit(null);
                else    {
                    mSelected = NO_ACTION;
                    mMedicationFragment.setSelected(mSelected);
                    mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.action_delete:

                // After the delete, the statistics get the remaining list before the reload
                // rebuilds them.
                if (mMedicationFragment != null)
                    mMedicationFragment.onDelete(mSelected);

                mSelected = NO_ACTION;
                mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
                mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

                StatisticsMedications
                        .getInstance(this)
                        .addMedicationList(mMedicationFragment.getFullMedicationList());

                new AsyncRecordReloader().execute();
                invalidateOptionsMenu();
                break;

            case R.id.action_edit:
                Intent newMedication = new Intent(this, NewMedicationActivity.class);
                // The selected item is passed for editing; the result comes back under
                // EDIT_MEDICATION.
                newMedication.putExtra("medicationedit", mMedicationFragment.getSelected(mSelected));
                startActivityForResult(newMedication, EDIT_MEDICATION);
                break;

            case R.id.action_medicationpdf:
                onGenerateReport();
                break;

            case R.id.action_notification:
                // Flips the reminder flag of the selected item.
                if (mMedicationFragment != null)
                    mMedicationFragment.onNotificationChange(mSelected, !mMedicationFragment.getSelected(mSelected).isReminder());
                break;

            case R.id.action_seizuretypes:
                mMedicationTimelineFragment.changeSeizureSet();
                break;

            case R.id.action_showtherapies:
                // The new state is the inverse of the current check mark; storing it lets the
                // re-inflated menu show it.
                showTherapies = !item.isChecked();
                item.setChecked(showTherapies);
                mMedicationTimelineFragment.showTherapies(showTherapies);
                break;
        }
        return true;
    }

    private void createFile() {
        // On KitKat and later the user picks the destination, and the result returns under
        // CREATE_FILE; on older versions the storage permission is requested under MEDREPORT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

            // Filter to only show results that can be "opened", such as a file (as opposed to a list of contacts or timezones)
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Create a file with the requested MIME type.
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pdfmedication_filename));

            startActivityForResult(intent, CREATE_FILE);
        }
        else { // Check for the external storage permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MEDREPORT);
        }
    }

    private void onExit(Uri uri)    {
        // An empty list is returned if the list fragment was never created.
        ArrayList<MedicationItem> list = new ArrayList<>();
        if (mMedicationFragment != null) {
            mMedicationFragment.addAll();
            list = mMedicationFragment.getMedicationList();
        }

        // Keep only items of type 0 before passing the list along
        for (int i = list.size()-1; i >= 0; i--) {
            if (list.get(i).getType() != MedicationItem.PHARMA_MEDS)
                list.remove(i);
        }

        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("medicationlist", list);
        intent.putExtra("medicationchanged", mMedicationChanged);
        intent.putExtra("generateOnly", mGenerateOnly);
        // The URI is non-null only when a generate-only report was written to a picked document.
        intent.putExtra("uri", uri);
        // Tries to keep lasting access to the URI for the caller; a failure is only logged, and
        // the result is still returned.
        if (uri != null && !utility.obtainDurablePermission(this.getApplicationContext().getContentResolver(), uri)) {
            Log.i("Location", "Not Granted: "+ uri.getPath());
        }
        setResult(RESULT_OK, intent);

        finish();
    }

    private void onGenerateReport() {
        // Every report starts by choosing where to write the file.
        createFile();
    }

    public boolean isStoragePermissionGranted(int code) {
        // From Android M on, a missing permission is requested and false is returned; the answer
        // arrives in onRequestPermissionsResult with the given code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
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
        // Only the first grant result is checked, and only the MEDREPORT code restarts the report.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == MEDREPORT) {
            onGenerateReport();
        }
    }

    /**
     * Serves the three tabs and creates each fragment lazily, storing it in the activity's fields.
     */
    private class MedicationPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<MedicationItem> medicationItems;
        private DietModelCard dmc;

        MedicationPagerAdapter(FragmentManager fm, ArrayList<MedicationItem> medicationItems, DietModelCard dmc)   {
            super(fm);
            this.medicationItems = medicationItems;
            this.dmc = dmc;
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // An existing fragment is reused, so restored or earlier fragments are not
                    // duplicated.
                    if (mMedicationFragment == null)
                        mMedicationFragment = MedicationFragment.create(medicationItems, dmc);
                    return mMedicationFragment;
                case 1:
                    if (mMedicationTimelineFragment == null)
                        mMedicationTimelineFragment = MedicationTimelineFragment.create(mSeizureTypes);
                    return mMedicationTimelineFragment;
                case 2:
                    if (mMedicationEffectivenessFragment == null)
                        mMedicationEffectivenessFragment = MedicationEffectivenessFragment.create();
                    return mMedicationEffectivenessFragment;
                default:
                    return null;
            }
        }

        /**
         * Forces the pager to refresh its pages whenever the data set changes
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title array is indexed by position, so it needs at least NUM_OF_PAGES entries.
            return getResources().getStringArray(R.array.medication_page_title)[position];
        }
    }

    /**
     * Builds the PDF off the UI thread. The field page (0 list, 1 timeline, 2 effectiveness) tells
     * onProgressUpdate which UI step to do, and x and y track the drawing position in PDF points.
     */
    private class MedicationReport extends AsyncTask<Void, Integer, PDDocument> {
        private Uri uri;
        private boolean memoryError;

        /**
         * Created in onPreExecute with a Letter or A4 size depending on the country.
         */
        private PDPage PDpage;
        /**
         * Current chart bitmap; for the effectiveness chart it is made on the UI thread in
         * onProgressUpdate and read by the background thread.
         */
        private Bitmap graph;
        private int cardWidth;

        /**
         * Handshake flag between the background thread and onProgressUpdate; volatile because both
         * threads read and write it.
         */
        private volatile boolean finished;
        private int x, y = 0, page;

        MedicationReport (Uri uri) {
            this.uri = uri;
        }

        /**
         * Must be called while holding this task's monitor, as generateMeds does. publishProgress
         * queues onProgressUpdate on the UI thread, and wait releases the monitor so that step can
         * enter, set finished and notify; the loop re-checks the flag after any other wake-up.
         */
        private void changePage(int position) {
            publishProgress(position);
            finished = false;
            while(!finished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void generateMeds(PDPageContentStream contentStream, PDDocument document, PDPage page)
                throws IOException {

            synchronized(this) {

                // One card per medication is drawn down the left half of the page, in one or more
                // columns.
                for (int i = 0; i < mMedicationFragment.getFullMedicationList().size(); i++) {

                    // Asks the UI thread to scroll the list to i+1 before this card is captured.
                    changePage(i+1);

                    int index = i;
                    // Indexes past the attached children use the last child: with 8 children, i =
                    // 9 reads child 7.
                    if (i >= mMedicationFragment.getChildCount())
                        index = mMedicationFragment.getChildCount()-1;

                    View medCard = mMedicationFragment.getChild(index);
                    // With no view at that index, i-- retries the same medication after another
                    // scroll step.
                    if (medCard == null)   {
                        finished = false;
                        i--;
                        continue;
                    }
                    // Height keeps the view's aspect ratio: on A4, cardWidth 148 and a 1080x540
                    // view give 74 points, moving y from 741 to 662 with the 5-point gap.
                    int height = (cardWidth * medCard.getHeight()) / medCard.getWidth();
                    y -= height;
                    y -= 5;

                    contentStream.drawImage(
                            LosslessFactory.createFromImage(document,
                                    getMedCard(medCard)),
                            x, y, cardWidth, height);

                    // check if we need to add a new row.
                    if (y < 80) {
                        // Once y drops below 80 points from the bottom, the next card starts a new
                        // column 10 points to the right, back at 100 points below the top.
                        x = x + cardWidth + 10;
                        y = (int) page.getMediaBox().getHeight() - 100;
                    }
                }

                // time-line begins
                x = (int) page.getMediaBox().getWidth() / 2 + 50;
                y = (int) page.getMediaBox().getHeight() - 100;
                // this.page is needed because the PDPage parameter named page hides the field.
                this.page = 1;
                changePage(0);

                View card = mMedicationTimelineFragment.getPDFView();
                if (card == null)
                    finished = false;
                else {

                    // Chart width is the page width / 2.7, 220 points on A4, with height taken
                    // from the view's ratio.
                    int width = (int) (page.getMediaBox().getWidth() / 2.7f);
                    int height = (width * card.getHeight()) / card.getWidth();
                    y -= height;

                    // The view is drawn onto a white RGB_565 bitmap and resized with
                    // pdfMedResolution divided by the bitmap density, e.g. 200 / 400 = 0.5.
                    Bitmap bitmap = Bitmap.createBitmap(card.getWidth(),
                            card.getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    card.draw(canvas);

                    graph = MainActivity.getResizedBitmap(bitmap,
                            pdfMedResolution/bitmap.getDensity());
                    contentStream.drawImage(
                            LosslessFactory.createFromImage(document, graph),
                            x, y, width, height);

                    // The timeline bitmap is released once embedded; graph is refilled for the
                    // effectiveness chart in the next step.
                    graph.recycle();

                    // Medication effectiveness begins
                    this.page = 2;
                    // In this step the UI thread shows the effectiveness tab and stores its chart
                    // in graph.
                    changePage(0);

                    // This view supplies only the size; the image drawn is graph. y continues
                    // below the timeline with an extra 30-point gap.
                    card = mMedicationEffectivenessFragment.getPDFView();
                    if (card == null)
                        finished = false;
                    else {
                        width = (int) (page.getMediaBox().getWidth() / 2.7f);
                        height = (width * card.getHeight()) / card.getWidth();

                        y -= height;
                        y -= 30;

                        contentStream.drawImage(
                                LosslessFactory.createFromImage(document, graph),
                                x, y, width, height);
                    }
                }
            }
        }

        /**
         * Renders a list card on a light gray background, without alpha, resized by the same
         * resolution ratio as the charts.
         */
        private Bitmap getMedCard(View card)    {

            Bitmap bitmap = Bitmap.createBitmap(card.getWidth(),
                    card.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            canvas.drawColor(Color.LTGRAY);

            card.draw(canvas);

            return MainActivity.getResizedBitmap(bitmap,
                    pdfMedResolution/bitmap.getDensity());
        }

        @Override
        protected PDDocument doInBackground(Void... voids) {
            // The whole report is drawn on this single page.
            PDDocument document = new PDDocument();
            document.addPage(PDpage);

            // PDPage locations (x, y) = (0, 0) is the bottom left corner.
            y = (int) PDpage.getMediaBox().getHeight() - 100;

            try {
                PDPageContentStream contentStream = new PDPageContentStream(document, PDpage);
                InputStream inputStream;

                // The font is chosen from the default locale's language so the header text has
                // matching glyphs; other languages use OpenSans.
                if (Locale.getDefault().getLanguage().equals("ja"))
                    inputStream = getAssets().open("TakaoPGothic.ttf");
                else if(Locale.getDefault().getLanguage().equals("ka"))
                    inputStream = getAssets().open("bpg_glaho.ttf");
                else if(Locale.getDefault().getLanguage().equals("hi"))
                    inputStream = getAssets().open("Halant-Medium.ttf");
                else if(Locale.getDefault().getLanguage().equals("iw"))
                    inputStream = getAssets().open("DejaVuSans-Oblique.ttf");
                else if(Locale.getDefault().getLanguage().equals("zh"))
                    inputStream = getAssets().open("Simplified_Chinese_Fonts.ttf");
                else if(Locale.getDefault().getLanguage().equals("ar"))
                    inputStream = getAssets().open("Amiri-Regular.ttf");
                else if(Locale.getDefault().getLanguage().equals("ko"))
                    inputStream = getAssets().open("2593-UnDotum.ttf");
                else
                    inputStream = getAssets().open("OpenSans-Regular.ttf");

                PDType0Font ttfFont = PDType0Font.load(document, inputStream);

                MainActivity.generateHeader(mContext, contentStream, document, PDpage, ttfFont,
                        getString(R.string.app_medication_name));

                // Order on the page: header, medication cards and charts, logo; the stream is
                // closed before the document is returned.
                generateMeds(contentStream, document, PDpage);

                MainActivity.generateCompanyLogo(mContext, contentStream, document, PDpage);

                contentStream.close();
            }
            catch (OutOfMemoryError error)  {
                IOUtils.closeQuietly(document);
                document = null;
                memoryError = true;
            }
            catch (Exception e) {
                IOUtils.closeQuietly(document);
                document = null;
                memoryError = false;
                Log.i("PDF", "Error with PDF");
            }

            return document;
        }

        @Override
        protected void onPostExecute(PDDocument document) {
            // A null document either starts a retry or ends with an alert.
            if (document == null) {
                if (memoryError)	{
                    hideProgressDialog();
                    // Up to four retries, each 25 lower: 200 becomes 175, 150, 125 and 100, and
                    // the fifth failure shows the memory alert. The screen-on flag stays set while
                    // retrying.
                    if (retryCount < 4) {
                        retryCount++;
                        pdfMedResolution -= 25;

                        MedicationReport pdf = new MedicationReport(uri);
                        pdf.execute();
                    }
                    else    {
                        hideProgressDialog();
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        utility.alert(mContext, getString(R.string.dialog_message_error_memory));
                    }
                }
                else	{
                    hideProgressDialog();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    utility.alert(mContext, "Unknown Error",
                            "Please email us at: support@journal-app.example");
                }
                return;
            }

            // Saved only when the whole-number part changed, e.g. 175 after one retry against the
            // stored 200.
            if ((int) mSp.getFloat("pdfMedResolution", 200.0f) != (int) pdfMedResolution) {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putFloat("pdfMedResolution", pdfMedResolution);
                editor.commit();
            }

            // Clearing pdf re-enables chart animations on tab changes.
            pdf = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideProgressDialog();

            try {
                if (uri == null) {
                    // Without a URI the file goes to the public Downloads folder under a fixed
                    // name.
                    File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(folder, getString(R.string.pdfmedication_filename));
                    document.save(file.getAbsolutePath());
                    document.close();
                    // Generate-only mode returns to the caller instead of opening the report.
                    if (mGenerateOnly)
                        onExit(null);
                    else
                        MainActivity.openReport(mContext, file.getAbsolutePath());
                }

                else    {
                    // The report is written through the content resolver to the picked document.
                    OutputStream mOutputStream = getContentResolver().openOutputStream(uri);
                    document.save(mOutputStream);
                    document.close();
                    if (mGenerateOnly)
                        onExit(uri);
                    else
                        MainActivity.openReport(mContext, uri);
                }
            } catch (Exception e)   {
                // Any failure while saving or opening shows the PDF error alert.
                utility.alert(mContext, getString(R.string.dialog_message_error_pdf));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            synchronized(this) {

                // Page 0 scrolls the list to the requested card, page 1 shows the timeline tab,
                // and page 2 shows the effectiveness tab, pauses 500 ms on the UI thread, then
                // resizes that chart into graph.
                if (page == 0)
                    mMedicationFragment.scrollToPosition(values[0]);
                else if (page == 1)
                    mViewPager.setCurrentItem(1);
                else if (page == 2) {

                    mViewPager.setCurrentItem(2);
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Bitmap bitmap = mMedicationEffectivenessFragment.getBitmap();
                    graph = MainActivity.getResizedBitmap(bitmap,
                            pdfMedResolution/bitmap.getDensity());
                }

                // Releases the background thread waiting in changePage.
                finished = true;
                notify();
            }
        }

        @Override
        protected void onPreExecute() {
            // Without the permission the task is cancelled; on Android M and later the permission
            // answer can restart it through onRequestPermissionsResult.
            if(!isStoragePermissionGranted(MEDREPORT))   {
                cancel(true);
                return;
            }

            showProgressDialog(getString(R.string.action_generatepdf));
            // The screen stays on during generation; onPostExecute clears this flag on every path
            // except a retry.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String country = MainActivity.getLocationString(mContext, mSp);
            // Letter size is used for US, MX and CA; other locations get A4.
            if (country.equals("US") || country.equals("MX") || country.equals("CA") )
                PDpage = new PDPage(PDRectangle.LETTER);
            else
                PDpage = new PDPage(PDRectangle.A4);

            pdf = true;

            // determine best location and size
            int width = (int) (PDpage.getMediaBox().getWidth()/4);
            x = ((int) (PDpage.getMediaBox().getWidth()/2) - width) / 2 + 20;

            // 10 to 22 medications: two columns of width / 5; on A4, 119 each, so x = (297 - 238)
            // / 2 + 20 = 49.
            if (mMedicationFragment.getFullMedicationList().size() > 9) {
                width = (int) (PDpage.getMediaBox().getWidth()/5);
                int area = (int) (PDpage.getMediaBox().getWidth()/2);
                int total = width * 2;
                x = (area - total) / 2 + 20;
            }
            // More than 22: three columns of width / 6; on A4, 99 each, so x = (297 - 297) / 2 +
            // 20 = 20.
            if (mMedicationFragment.getFullMedicationList().size() > 22) {
                width = (int) (PDpage.getMediaBox().getWidth()/6);
                int area = (int) (PDpage.getMediaBox().getWidth()/2);
                int total = width * 3;
                x = (area - total) / 2 + 20;
            }
            cardWidth = width;

            // The first step captures the list, so the list tab is shown with all cards and
            // scrolled to the top.
            page = 0;
            mViewPager.setCurrentItem(0);
            mMedicationFragment.addAll();
            mMedicationFragment.scrollToPosition(0);
        }
    }

}
