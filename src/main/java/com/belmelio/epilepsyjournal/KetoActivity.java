/*
 * Shows ketogenic-diet measurements next to seizure counts on week, month and year pages, keeps
 * daily reminder alarms, and renders the same screen into a one-page PDF report. On creation two
 * background loaders read ketone entries and seizure records into one StatisticsKeto object. They
 * read from the local DbHelper when no user is signed in, otherwise from the user's node in the
 * Firebase Realtime Database. A shared volatile finished flag lets whichever loader completes
 * second call updateDisplay, which pushes chart data to the cached page fragments, recomputes
 * averages and percentage trends, and fills the stats panel through setStats. New measurements,
 * diet-list edits and each step of the report flow come back through onActivityResult. The report
 * task captures each pager page as a bitmap on the UI thread while its background thread waits on
 * that same flag.
 */
package com.belmelio.epilepsyjournal;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.DietStatsModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneUnitsModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class KetoActivity extends ProgressDialogBase implements KetoFragment.OnKetoFragmentListener {

    private static final String TAG = "KetoActivityLog";

    /**
     * Scale target handed to MainActivity.getResizedBitmap as a ratio over each bitmap's density.
     * It is read from preferences with a default of 200, lowered by 25 on each out-of-memory
     * retry, and written back after a successful report. Being static, a lowered value is also
     * seen by later instances in the same process.
     */
    public static float pdfKetoResolution;

    /**
     * Request codes for the two daily reminder PendingIntents, also sent as the reminder extra;
     * setAlarm and cancelAlarm must use the same code for a cancel to find the alarm set earlier.
     */
    private static int REMINDER_REQUESTCODE_MORNING = 1046;
    private static int REMINDER_REQUESTCODE_NIGHT = 1047;

    public static SimpleDateFormat formatTime24 = new SimpleDateFormat("HH:mm");
    /**
     * Preference keys for reminder flags and times when no user is signed in; AsyncKetonesLoader
     * reads them back with the defaults 9:00 and 21:00.
     */
    public static final String SP_REMINDER_MORNING = "reminder_morning";
    public static final String SP_REMINDER_MORNING_TIME = "reminder_morning_time";
    public static final String SP_REMINDER_NIGHT = "reminder_night";
    public static final String SP_REMINDER_NIGHT_TIME = "reminder_night_time";

    /**
     * Request codes that route results in onActivityResult: a new measurement, a diet-list edit,
     * and the graph step of the report flow.
     */
    private final int NEWKETO_INTENT = 1;
    private final int NEWKETODIET_INTENT = 2;
    private final int GETGRAPH_INTENT = 3;

    /**
     * Week, month and year pages; KetoPageAdapter handles positions 0 to 2 and returns null for
     * any other.
     */
    private static final int NUM_OF_PAGES = 3;

    private DbHelper mDbHelper;

    private RelativeLayout mView;

    private ViewPager mViewPager;

    private KetoPageAdapter mAdapter;

    private TextView mCategoryStrip;
    /**
     * Labels for the measurement categories; mCategorySelected indexes into this array and selects
     * StatisticsKeto's per-category data.
     */
    private String[] mCategories;

    /**
     * Persisted under keto_category, so the last chosen category returns on the next launch.
     */
    private int mCategorySelected;

    /**
     * Holds every loaded ketone entry and the per-diet statistics; it is replaced by a fresh
     * instance when the diet list is reloaded, so entries are not counted twice.
     */
    private StatisticsKeto mStatsKeto;

    /**
     * Seizure counts per period: index 0 holds getSeizuresCurrent with true and index 1 with
     * false, matching the morning and night fields that setStats fills.
     */
    private int[] mSeizureWeek;
    private float mKetonesLevelMorningWeek;
    private float mKetonesLevelNightWeek;
    private int[] mSeizureMonth;
    private float mKetonesLevelMorningMonth;
    private float mKetonesLevelNightMonth;
    private int[] mSeizureYear;
    private float mKetonesLevelMorningYear;
    private float mKetonesLevelNightYear;

    /**
     * Bundle from the starting intent with seizure-count arrays under TRENDS_SEIZURECOUNTWEEK,
     * MONTH and YEAR, passed unchanged to the fragments' charts.
     */
    private Bundle mGraphStats;

    private AutoResizeTextView mSeizureNight;
    private AutoResizeTextView mSeizureMorning;
    private AutoResizeTextView mKetoneLevelMorning;
    private AutoResizeTextView mKetoneLevelNight;

    private AutoResizeTextView mSeizureMorningTrend;
    private AutoResizeTextView mSeizureNightTrend;
    private AutoResizeTextView mKetoneLevelMorningTrend;
    private AutoResizeTextView mKetoneLevelNightTrend;

    private ImageView mKetoneLevelNightTrendImage;
    private ImageView mKetoneLevelMorningTrendImage;
    private ImageView mSeizureMorningTrendImage;
    private ImageView mSeizureNightTrendImage;

    private View mMorningIcon;
    private TextView mMorningTitle;
    private View mNightIcon;
    private TextView mNightTitle;

    /**
     * Percentage trends from calculateTrend, laid out like the matching count and level fields;
     * any of them may hold NO_TREND.
     */
    private int[] mSeizureWeekTrend;
    private int mKetonesLevelMorningWeekTrend;
    private int mKetonesLevelNightWeekTrend;
    private int[] mSeizureMonthTrend;
    private int mKetonesLevelMorningMonthTrend;
    private int mKetonesLevelNightMonthTrend;
    private int[] mSeizureYearTrend;
    private int mKetonesLevelMorningYearTrend;
    private int mKetonesLevelNightYearTrend;

    /**
     * NO_TREND is what calculateTrend returns when no percentage can be given, and both trend
     * setters answer it by blanking the text and hiding the arrow; NO_DATA is the average value
     * calculateTrend treats as missing input.
     */
    public static final int NO_TREND = 999999;
    public static final int NO_DATA = -1;

    private FirebaseUser mFirebaseUser;
    private DatabaseReference mFirebaseDatabaseRef;
    private AsyncKetonesLoader mKetoneLoader;
    private AsyncSeizureLoader mSeizureLoader;
    /**
     * Handshake flag shared across threads. Each loader flips it, and the one that finds it
     * already true runs updateDisplay; GenerateKetoPDF later reuses it as its wait condition while
     * pages are captured.
     */
    private volatile boolean finished;

    private ArrayList<DietModelCard> mDietList;
    /**
     * Set by the caller to produce the report without user interaction: updateDisplay then starts
     * onGeneratePDF, and a successful save closes the activity through closeKeto.
     */
    private boolean mGenerateOnly;

    /**
     * Created lazily by KetoPageAdapter and kept here so updateDisplay can push new data. Each
     * stays null until the pager first asks for its page, and null ones are skipped both in
     * updateDisplay and in the PDF.
     */
    private KetoFragment mKetoWeekFragment;
    private KetoFragment mKetoMonthFragment;
    private KetoFragment mKetoYearFragment;

    private FloatingActionButton mFab;

    private Context mContext;

    /**
     * Current reminder settings. They are sent to NewKetoActivity, replaced by its result, and
     * filled by AsyncKetonesLoader from preferences or from the database.
     */
    private KetoModel mReminderModel;

    private SharedPreferences mSp;

    /**
     * Set when the diet list comes back with a reload request, so that updateDisplay reopens the
     * diet screen once the fresh data is shown; updateDisplay then clears it.
     */
    private boolean mDietReload;

    /**
     * Out-of-memory retries made so far for the report; onPostExecute allows four before giving
     * up.
     */
    private int retryCount;

    /**
     * Request code for the system create-document picker; GENERATEPDF below is the permission
     * request code used where that picker is not available.
     */
    private final int CREATE_FILE = 101;

    private final int GENERATEPDF = 0;

    /**
     * Returns true when external storage writes are allowed. On API 23 and up without the grant it
     * starts a permission request with permissionNum as its code and returns false, so the caller
     * must continue from onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted(int permissionNum) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionNum);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Dispatches on the request code for RESULT_OK only. Each branch reads the extras its
     * sub-activity put in the result intent, so data is used without a null check everywhere
     * except CREATE_FILE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case (NEWKETO_INTENT):
                    mReminderModel = data.getParcelableExtra("resultKeto");
                    KetoneModel ketones = data.getParcelableExtra("resultKetones");
                    boolean saveKetones = data.getBooleanExtra("resultSaveMeasurment", false);
                    boolean saveReminders = data.getBooleanExtra("resultSaveReminder", false);
                    // Reminders are scheduled before saving, so the alarms follow the new settings
                    // even when only the reminder part changed.
                    if (saveReminders) {
                        setReminders(this, mReminderModel);
                    }
                    // Saves locally or to the database; the measurement id is derived from the
                    // stats object before the entry is added to it on the next lines.
                    saveKetoneMeasurement(ketones, mReminderModel, saveKetones, saveReminders);
                    if (saveKetones) {
                        // Adding the entry in memory avoids a full reload; sortDietStats receives
                        // it with the diet list for the per-diet figures, and updateDisplay
                        // redraws.
                        mStatsKeto.addEntry(ketones);
                        mStatsKeto.sortDietStats(mDietList, ketones);
                        updateDisplay();
                    }
                    break;
                case (NEWKETODIET_INTENT):
                    // The old list is cleared and then replaced by the returned one. If the result
                    // lacks newlist the field becomes null, which the reload branch below turns
                    // into an empty list.
                    mDietList.clear();
                    mDietList = data.getParcelableArrayListExtra("newlist");
                    // A reload restarts the whole load: counts, trends and the stats object are
                    // reset, and finished is cleared so that the two new loaders go through the
                    // handshake again.
                    if (data.getBooleanExtra("reload", false)) {
                        mDietReload = true;
                        finished = false;
                        mSeizureWeek = new int[2];
                        mSeizureMonth = new int[2];
                        mSeizureYear = new int[2];
                        mSeizureWeekTrend = new int[2];
                        mSeizureMonthTrend = new int[2];
                        mSeizureYearTrend = new int[2];
                        mStatsKeto = new StatisticsKeto(this);
                        if (mDietList == null) {
                            mDietList = new ArrayList<>();
                        }
                        mSeizureLoader = new AsyncSeizureLoader();
                        mSeizureLoader.execute();
                        mKetoneLoader = new AsyncKetonesLoader();
                        mKetoneLoader.execute(mDietList);
                    }
                    break;
                case (GETGRAPH_INTENT):
                    // The graph step finished; the next step asks the system where to save the
                    // PDF.
                    createFile();
                    break;
                case (CREATE_FILE):
                    if (data != null) {
                        Uri uri = data.getData();
                        Log.i("Location", uri.toString());
                        // The chosen document uri goes to the report task, which writes the PDF
                        // through the content resolver.
                        new GenerateKetoPDF(findViewById(R.id.keto_view), uri).execute();
                    }
                    break;
            }
        } else if (requestCode == GETGRAPH_INTENT || requestCode == CREATE_FILE) {
            // The keto report was cancelled: the dialog onGeneratePDF showed goes with it.
            hideProgressDialog();
        }
    }

    /**
     * Sets the result with the current diet list before the default back handling, so the caller
     * receives it; closeKeto itself also calls finish.
     */
    @Override
    public void onBackPressed() {
        closeKeto(null);
        super.onBackPressed();
    }

    /**
     * Wires up the toolbar, pager and stats views. It then reads the diet list, graph stats and
     * generateOnly flag from the starting intent and starts both loaders; the loaders' dialog and
     * updateDisplay rely on the views and fields set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_keto);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar7);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.app_keto_name));
        setSupportActionBar(toolbar);
        mContext = this;
        mDbHelper = DbHelper.getInstance(this);
        mStatsKeto = new StatisticsKeto(this);
        mReminderModel = new KetoModel();
        mView = (RelativeLayout) findViewById(R.id.keto_view);
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseDatabaseRef = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
        mFab = (FloatingActionButton) findViewById(R.id.keto_fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newKetoIntent = new Intent(KetoActivity.this, NewKetoActivity.class);
                newKetoIntent.putExtra("reminders", mReminderModel);
                startActivityForResult(newKetoIntent, NEWKETO_INTENT);
            }
        });
        mViewPager = (ViewPager) findViewById(R.id.keto_viewpager);
        mAdapter = new KetoPageAdapter(getSupportFragmentManager());
        // ZoomOutPageTransformer animates swipes; passing true draws the pages in reverse order.
        mViewPager.setPageTransformer(true, new MainActivity.ZoomOutPageTransformer());
        mViewPager.setAdapter(mAdapter);
        PagerTabStrip pts = (PagerTabStrip) findViewById(R.id.keto_pager_tab_strip);
        ViewPager.LayoutParams pts_params = (ViewPager.LayoutParams) pts.getLayoutParams();
        // Marking the tab strip as decor keeps it as a fixed header of the pager rather than
        // treating it as a page.
        pts_params.isDecor = true;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes the stats panel with the period of the newly selected page.
                setStats(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mSeizureNight = (AutoResizeTextView) findViewById(R.id.keto_stats_total_seizure_value);
        mSeizureMorning = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_seizures_value);
        mKetoneLevelMorning = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_morning_value);
        mKetoneLevelNight = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_night_value);
        mKetoneLevelMorningTrend = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_morning_trend);
        mKetoneLevelNightTrend = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_night_trend);
        mSeizureMorningTrend = (AutoResizeTextView) findViewById(R.id.keto_stats_avg_seizures_trend);
        mSeizureNightTrend = (AutoResizeTextView) findViewById(R.id.keto_stats_total_seizure_trend);
        mSeizureNightTrendImage = (ImageView) findViewById(R.id.keto_stats_total_seizure_image);
        mSeizureMorningTrendImage = (ImageView) findViewById(R.id.keto_stats_avg_seizure_trend_image);
        mKetoneLevelMorningTrendImage = (ImageView) findViewById(R.id.keto_stats_avg_morning_trend_image);
        mKetoneLevelNightTrendImage = (ImageView) findViewById(R.id.keto_stats_avg_night_trend_image);
        mMorningIcon = findViewById(R.id.keto_stats_morning_icon);
        mMorningTitle = (TextView) findViewById(R.id.keto_stats_morning_title);
        mNightIcon = findViewById(R.id.keto_stats_night_icon);
        mNightTitle = (TextView) findViewById(R.id.keto_stats_night_title);

        // The diet list, graph-stat bundle and flag come from the caller; the list may be null,
        // which is handled below.
        mDietList = getIntent().getParcelableArrayListExtra("ketodietlist");
        mGraphStats = getIntent().getBundleExtra("ketographstats");
        mGenerateOnly = getIntent().getBooleanExtra("generateOnly", false);
        mSeizureWeek = new int[2];
        mSeizureMonth = new int[2];
        mSeizureYear = new int[2];
        mSeizureWeekTrend = new int[2];
        mSeizureMonthTrend = new int[2];
        mSeizureYearTrend = new int[2];
        mDietReload = false;
        finished = false;
        // Without a diet list, both loaders still start with an empty one, so the handshake
        // completes and the seizure counts are read.
        if (mDietList == null) {
            mDietList = new ArrayList<>();
        }
        mSeizureLoader = new AsyncSeizureLoader();
        mSeizureLoader.execute();
        mKetoneLoader = new AsyncKetonesLoader();
        mKetoneLoader.execute(mDietList);
        mCategories = getResources().getStringArray(R.array.keto_categories);
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the resolution saved after the last successful report, or 200; retryCount starts at
        // zero so each activity gets its own four retries.
        pdfKetoResolution = mSp.getFloat("pdfKetoResolution",200);
        retryCount = 0;
        mCategorySelected = mSp.getInt("keto_category", 0);
        mCategoryStrip = (TextView) findViewById(R.id.keto_centerstrip);
        mCategoryStrip.setText(mCategories[mCategorySelected]);
        mCategoryStrip.setTypeface(Typeface.createFromAsset(this.getAssets(), "OpenSans-Semibold.ttf"));
        mCategoryStrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chooser with the stored category pre-checked.
                optionsDialog(getString(R.string.keto_categories), mCategories, mSp.getInt("keto_category", 0));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keto_main, menu);
        return true;
    }

    /**
     * Cancelling the loaders flags them as cancelled, so their onPostExecute does not run after
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mKetoneLoader != null) {
            mKetoneLoader.cancel(true);
        }
        if (mSeizureLoader != null) {
            mSeizureLoader.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The diet item opens the diet screen and the report item starts the report flow. Any
        // other item, including the toolbar's back arrow, returns to the caller through closeKeto.
        switch (item.getItemId()) {
            case R.id.action_ketodiet:
                onKetoDiet();
                break;
            case R.id.action_ketopdf:
                onGeneratePDF();
                break;
            default:
                closeKeto(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted GENERATEPDF request starts the report; with a null uri, GenerateKetoPDF
        // writes into the public Downloads folder.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case (GENERATEPDF):
                    new GenerateKetoPDF(findViewById(R.id.keto_view), null).execute();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Orders diet cards by ascending id using Long.compareTo.
     */
    public class idCompareCard implements Comparator<DietModelCard> {
        @Override
        public int compare(DietModelCard e1, DietModelCard e2) {
            Long id1 = e1.getId();
            Long id2 = e2.getId();
            return id1.compareTo(id2);
        }
    }

    /**
     * The same ascending-id ordering for diet statistics entries.
     */
    public class idCompareStats implements Comparator<DietStatsModel> {
        @Override
        public int compare(DietStatsModel e1, DietStatsModel e2) {
            Long id1 = e1.getId();
            Long id2 = e2.getId();
            return id1.compareTo(id2);
        }
    }

    /**
     * Shows a seizure trend. NO_TREND clears the text and hides the arrow, and zero shows 0% with
     * no arrow. A rise uses the positive color, the up arrow and a plus sign, so 25 becomes +25%.
     * A fall uses the negative color and the down arrow, and -25 prints as -25% because the minus
     * comes from the number.
     */
    public static void seizureTrendSetter(Context context, TextView trendText, ImageView trendImage, int trend) {
        String units = "";
        if (trend == NO_TREND) {
            trendText.setText("");
            trendImage.setVisibility(View.INVISIBLE);
        } else {
            if (trend == 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.negativeSeizureTrend));
                trendImage.setVisibility(View.INVISIBLE);
            } else if (trend > 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.positiveSeizureTrend));
                trendImage.setVisibility(View.VISIBLE);
                trendImage.setImageResource(R.drawable.ic_trend_up_v3_red);
                units = "+";
            } else if (trend < 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.negativeSeizureTrend));
                trendImage.setVisibility(View.VISIBLE);
                trendImage.setImageResource(R.drawable.ic_trend_down_v2_blue_24dp);
            }
            trendText.setText(units + String.valueOf(trend) + "%");
        }
    }

    /**
     * Same layout as seizureTrendSetter, but every case uses the single ketone color and purple
     * arrows, so the direction shows only through the arrow and the sign.
     */
    public static void ketoneTrendSetter(Context context, TextView trendText, ImageView trendImage, int trend) {
        String units = "";
        if (trend == NO_TREND) {
            trendText.setText("");
            trendImage.setVisibility(View.INVISIBLE);
        } else {
            if (trend == 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.ketoneTrend));
                trendImage.setVisibility(View.INVISIBLE);
            } else if (trend > 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.ketoneTrend));
                trendImage.setVisibility(View.VISIBLE);
                trendImage.setImageResource(R.drawable.ic_trend_up_v3_purple);
                units = "+";
            } else if (trend < 0) {
                trendText.setTextColor(ContextCompat.getColor(context, R.color.ketoneTrend));
                trendImage.setVisibility(View.VISIBLE);
                trendImage.setImageResource(R.drawable.ic_trend_down_v2_purple_24dp);
            }
            trendText.setText(units + String.valueOf(trend) + "%");
        }
    }

    /**
     * Serves the three period fragments. Each is built once from mStatsKeto and mGraphStats and
     * then reused, so later changes reach them only through updateDisplay.
     */
    private class KetoPageAdapter extends FragmentStatePagerAdapter {

        public KetoPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Passes the morning (true) and night (false) ketone series for the chosen
                    // category, plus the period's limit line.
                    if (mKetoWeekFragment == null) {
                        mKetoWeekFragment = KetoFragment.create(position, mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK"),
                                mStatsKeto.getKetones(StatisticsKeto.WEEK, true, mCategorySelected),
                                mStatsKeto.getKetones(StatisticsKeto.WEEK, false, mCategorySelected),
                                mStatsKeto.getLimitLine(StatisticsKeto.WEEK));
                    }
                    return mKetoWeekFragment;
                case 1:
                    if (mKetoMonthFragment == null) {
                        mKetoMonthFragment = KetoFragment.create(position, mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH"),
                                mStatsKeto.getKetones(StatisticsKeto.MONTH, true, mCategorySelected),
                                mStatsKeto.getKetones(StatisticsKeto.MONTH, false, mCategorySelected),
                                mStatsKeto.getLimitLine(StatisticsKeto.MONTH));
                    }
                    return mKetoMonthFragment;
                case 2:
                    if (mKetoYearFragment == null) {
                        mKetoYearFragment = KetoFragment.create(position, mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR"),
                                mStatsKeto.getKetones(StatisticsKeto.YEAR, true, mCategorySelected),
                                mStatsKeto.getKetones(StatisticsKeto.YEAR, false, mCategorySelected),
                                mStatsKeto.getLimitLine(StatisticsKeto.YEAR));
                    }
                    return mKetoYearFragment;
            }
            return null;
        }

        /**
         * POSITION_NONE makes the pager treat every page as changed whenever the adapter is
         * notified.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from graph_title shifted by one, so position 0 shows entry 1 and entry 0
            // is not used here.
            return getResources().getStringArray(R.array.graph_title)[position + 1];
        }
    }

    /**
     * Lets the user pick metric or US units for the selected category. The choice is stored as a
     * boolean preference, and the screen is redrawn with updateDisplay.
     */
    @Override
    public void onUnitsClick() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String[] tempArray;
        final String category;
        // Category 4 uses fluid units, category 3 glucose units, every other category ketone units. List item 1 stands
        // for US units and is stored as true.
        if (mCategorySelected == StatisticsKeto.MEASUREMENT_FLUID) {
            tempArray = getResources().getStringArray(R.array.newketo_units_fluids);
            category = "fluids_units_us";
        } else {
            tempArray = getResources().getStringArray(R.array.newketo_units_ketones);
            category = mCategorySelected == StatisticsKeto.MEASUREMENT_GLUCOSE ? "glucose_units_us" : "ketone_units_us";
        }
        int unitsSelected;
        // A stored true preselects list item 1.
        if (sp.getBoolean(category, false)) {
            unitsSelected = 1;
        } else {
            unitsSelected = 0;
        }
        alert.setTitle(getString(R.string.newketo_units_select)).setSingleChoiceItems(tempArray, unitsSelected, null)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The checked row is read only when OK is pressed; the item listener is
                        // null, so nothing changes before that.
                        ListView lw = ((AlertDialog) dialog).getListView();
                        int unitsSelected = lw.getCheckedItemPosition();
                        boolean valueUSUnits = unitsSelected == 1;
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(category, valueUSUnits);
                        editor.commit();
                        updateDisplay();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * Percent change from prevAvg to currentAvg, rounded. For example, current 5 and previous 4
     * give 5/4 - 1 = 0.25, so 25; current 3 and previous 4 give -25. The int seizure counts passed
     * by updateDisplay widen to float automatically.
     */
    public static int calculateTrend(float currentAvg, float prevAvg) {
        if (currentAvg == KetoActivity.NO_DATA || prevAvg == KetoActivity.NO_DATA) { //case 1, not enough data available
            return KetoActivity.NO_TREND;
        } else if (prevAvg == 0 && currentAvg == 0) { //case 2, 0 means no change from 0 to 0 0%
            return 0;
        } else if (prevAvg == 0 && currentAvg > 0) { //case 3, division by 0
            return KetoActivity.NO_TREND;
        } else {
            float trend = (currentAvg / prevAvg) - 1;
            int percentage = Math.round(trend * 100); //from 0.25 to 25%
            return percentage;
        }
    }

    /**
     * Central refresh, run once both loaders are done and after any change of data, category or
     * units. It updates the fragments that exist, recomputes levels and trends for all periods,
     * fills the panel for the visible page, copies per-diet averages into the cards and hides the
     * loading dialog.
     */
    private void updateDisplay() {
        if (mKetoWeekFragment != null) {
            mKetoWeekFragment.updateData(mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK"),
                    mStatsKeto.getKetones(StatisticsKeto.WEEK, true, mCategorySelected),
                    mStatsKeto.getKetones(StatisticsKeto.WEEK, false, mCategorySelected));
            mKetoWeekFragment.addLimitLine(mStatsKeto.getLimitLine(StatisticsKeto.WEEK));
        }
        if (mKetoMonthFragment != null) {
            mKetoMonthFragment.updateData(mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH"),
                    mStatsKeto.getKetones(StatisticsKeto.MONTH, true, mCategorySelected),
                    mStatsKeto.getKetones(StatisticsKeto.MONTH, false, mCategorySelected));
            mKetoMonthFragment.addLimitLine(mStatsKeto.getLimitLine(StatisticsKeto.MONTH));
        }
        if (mKetoYearFragment != null) {
            mKetoYearFragment.updateData(mCategorySelected, mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR"),
                    mStatsKeto.getKetones(StatisticsKeto.YEAR, true, mCategorySelected),
                    mStatsKeto.getKetones(StatisticsKeto.YEAR, false, mCategorySelected));
            mKetoYearFragment.addLimitLine(mStatsKeto.getLimitLine(StatisticsKeto.YEAR));
        }
        // Averages for the chosen category; the Previous variants supply the prior period for each
        // trend.
        mKetonesLevelMorningWeek = mStatsKeto.getKetoneLevel(StatisticsKeto.WEEK, true, mCategorySelected);
        mKetonesLevelNightWeek = mStatsKeto.getKetoneLevel(StatisticsKeto.WEEK, false, mCategorySelected);
        mKetonesLevelMorningMonth = mStatsKeto.getKetoneLevel(StatisticsKeto.MONTH, true, mCategorySelected);
        mKetonesLevelNightMonth = mStatsKeto.getKetoneLevel(StatisticsKeto.MONTH, false, mCategorySelected);
        mKetonesLevelMorningYear = mStatsKeto.getKetoneLevel(StatisticsKeto.YEAR, true, mCategorySelected);
        mKetonesLevelNightYear = mStatsKeto.getKetoneLevel(StatisticsKeto.YEAR, false, mCategorySelected);
        mKetonesLevelMorningWeekTrend = calculateTrend(mKetonesLevelMorningWeek, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.WEEK, true, mCategorySelected));
        mKetonesLevelNightWeekTrend = calculateTrend(mKetonesLevelNightWeek, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.WEEK, false, mCategorySelected));
        mKetonesLevelMorningMonthTrend = calculateTrend(mKetonesLevelMorningMonth, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.MONTH, true, mCategorySelected));
        mKetonesLevelNightMonthTrend = calculateTrend(mKetonesLevelNightMonth, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.MONTH, false, mCategorySelected));
        mKetonesLevelMorningYearTrend = calculateTrend(mKetonesLevelMorningYear, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.YEAR, true, mCategorySelected));
        mKetonesLevelNightYearTrend = calculateTrend(mKetonesLevelNightYear, mStatsKeto.getKetoneLevelPrevious(StatisticsKeto.YEAR, false, mCategorySelected));
        // Seizure counts take no category argument, so these figures are the same whichever
        // category is selected.
        mSeizureWeek[0] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.WEEK, true);
        mSeizureWeek[1] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.WEEK, false);
        mSeizureMonth[0] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.MONTH, true);
        mSeizureMonth[1] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.MONTH, false);
        mSeizureYear[0] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.YEAR, true);
        mSeizureYear[1] = mStatsKeto.getSeizuresCurrent(StatisticsKeto.YEAR, false);
        mSeizureWeekTrend[0] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.WEEK, true), mStatsKeto.getSeizuresPrevious(StatisticsKeto.WEEK, true));
        mSeizureWeekTrend[1] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.WEEK, false), mStatsKeto.getSeizuresPrevious(StatisticsKeto.WEEK, false));
        mSeizureMonthTrend[0] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.MONTH, true), mStatsKeto.getSeizuresPrevious(StatisticsKeto.MONTH, true));
        mSeizureMonthTrend[1] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.MONTH, false), mStatsKeto.getSeizuresPrevious(StatisticsKeto.MONTH, false));
        mSeizureYearTrend[0] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.YEAR, true), mStatsKeto.getSeizuresPrevious(StatisticsKeto.YEAR, true));
        mSeizureYearTrend[1] = calculateTrend(mStatsKeto.getSeizuresCurrent(StatisticsKeto.YEAR, false), mStatsKeto.getSeizuresPrevious(StatisticsKeto.YEAR, false));
        // The panel and the cards are filled only after every field above is set.
        setStats(mViewPager.getCurrentItem());
        updateDietStats();
        hideProgressDialog();
        // In generate-only mode every refresh starts the report flow, which shows its own dialog.
        if (mGenerateOnly) {
            onGeneratePDF();
        }
        // Cleared before onKetoDiet, so the diet screen opens only once per reload.
        if (mDietReload) {
            mDietReload = false;
            onKetoDiet();
        }
    }

    /**
     * Shows the progress dialog, which GenerateKetoPDF.onPostExecute later hides, and opens
     * KetoDietActivity in graph mode with the diet list and comparison stats.
     */
    private void onGeneratePDF() {
        showProgressDialog(getString(R.string.report_working));
        Intent reportKetoIntent = new Intent(KetoActivity.this, KetoDietActivity.class);
        reportKetoIntent.putExtra("getGraph", true);
        reportKetoIntent.putExtra("list", mDietList);
        reportKetoIntent.putExtra("compare", mStatsKeto.getDietStats());
        // An OK result continues to createFile through the GETGRAPH_INTENT branch of
        // onActivityResult.
        startActivityForResult(reportKetoIntent, GETGRAPH_INTENT);
    }

    /**
     * Opens the diet editor with the cards and the per-diet stats; its result replaces mDietList
     * and may request a full reload.
     */
    private void onKetoDiet() {
        Intent ketoDietIntent = new Intent(KetoActivity.this, KetoDietActivity.class);
        ketoDietIntent.putParcelableArrayListExtra("list", mDietList);
        ketoDietIntent.putParcelableArrayListExtra("compare", mStatsKeto.getDietStats());
        startActivityForResult(ketoDietIntent, NEWKETODIET_INTENT);
    }

    /**
     * Builds the one-page report. Bitmaps are captured on the UI thread: doInBackground draws one
     * page image, calls publishProgress with the next page index, and waits on this task until
     * onProgressUpdate has switched the pager, captured the page into graphs and set finished.
     */
    private class GenerateKetoPDF extends AsyncTask<Void, Integer, PDDocument> {
        /**
         * Layout values in PDF points; graphWidth and graphHeight start with defaults that the
         * constructor replaces.
         */
        private final int spacing = 10;
        private int graphHeight = 240;
        private int graphWidth = 200 / 2;
        private int graphY;
        private int graphSpacingHorizontal;
        private int graphSpacingVertical;
        private PDPage page;
        private final Uri uri;
        /**
         * Set when doInBackground ran out of memory, so onPostExecute retries at a lower
         * resolution instead of reporting a general error.
         */
        private boolean memoryError;
        /**
         * Latest page capture, written on the UI thread and read by the background thread under
         * this task's lock.
         */
        private Bitmap graphs;

        /**
         * Uses Letter paper for the location strings US, MX and CA and A4 otherwise; all sizes
         * follow the page and the shape of view v.
         */
        public GenerateKetoPDF(View v, Uri location) {
            String location_name = MainActivity.getLocationString(mContext, mSp);
            if (location_name.equals("US") || location_name.equals("MX") || location_name.equals("CA")) {
                page = new PDPage(PDRectangle.LETTER);
            } else {
                page = new PDPage(PDRectangle.A4);
            }
            // Three graphs fit across the page: Letter is 612 points wide, so 612/3 - 30 = 174,
            // and A4 gives 168 after the int cast.
            graphWidth = (int) (page.getMediaBox().getWidth() / 3 - spacing * 3);
            // Height keeps the view's aspect ratio; multiplying before dividing keeps integer
            // precision, so a 1080x1920 view gives 174*1920/1080 = 309.
            graphHeight = graphWidth * v.getHeight() / v.getWidth();
            // Converts back to a width that is close to graphWidth apart from rounding, e.g. 309 *
            // 1080/1920 = 173.8, cast to 173; it is the horizontal step between graphs.
            graphSpacingHorizontal = (int) (graphHeight * ((double) v.getWidth() / (double) v.getHeight()));
            graphSpacingVertical = graphHeight + spacing;
            uri = location;
        }

        /**
         * Starts at the week page and captures it here on the UI thread; the other two pages are
         * captured from onProgressUpdate.
         */
        @Override
        protected void onPreExecute() {
            mViewPager.setCurrentItem(0);
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            graphs = getBitmap();
        }

        @Override
        protected PDDocument doInBackground(Void... params) {
            PDDocument document = new PDDocument();
            document.addPage(page);
            // The graph row sits at 55% of the page height, measured from the bottom as PDF
            // coordinates are, e.g. 792 * 0.55 = 435 points on Letter.
            graphY = (int) (page.getMediaBox().getHeight() * 0.55f);
            try {
                PDPageContentStream content = new PDPageContentStream(document, page);
                PDType0Font font;
                // Picks a font asset by the device language code; any language not listed uses
                // OpenSans-Regular.
                if (Locale.getDefault().getLanguage().equals("ja")) {
                    font = PDType0Font.load(document, getAssets().open("TakaoPGothic.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("ka")) {
                    font = PDType0Font.load(document, getAssets().open("bpg_glaho.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("hi")) {
                    font = PDType0Font.load(document, getAssets().open("Halant-Medium.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("iw")) {
                    font = PDType0Font.load(document, getAssets().open("DejaVuSans-Oblique.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("zh")) {
                    font = PDType0Font.load(document, getAssets().open("Simplified_Chinese_Fonts.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("ar")) {
                    font = PDType0Font.load(document, getAssets().open("Amiri-Regular.ttf"));
                } else if (Locale.getDefault().getLanguage().equals("ko")) {
                    font = PDType0Font.load(document, getAssets().open("2593-UnDotum.ttf"));
                } else {
                    font = PDType0Font.load(document, getAssets().open("OpenSans-Regular.ttf"));
                }
                // Header, graphs and logo all draw into the same content stream, which is closed
                // before the document is returned for saving.
                MainActivity.generateHeader(mContext, content, document, page, font, getString(R.string.report_keto_title));
                generateGraphs(content, document, page, font);
                MainActivity.generateCompanyLogo(mContext, content, document, page);
                content.close();
                return document;
            } catch (OutOfMemoryError e) {
                memoryError = true;
                IOUtils.closeQuietly(document);
                return null;
            } catch (Exception e) {
                memoryError = false;
                Log.i("PDF", "Error with PDF");
                IOUtils.closeQuietly(document);
                return null;
            }
        }

        /**
         * Runs on the UI thread while doInBackground waits. It switches to the requested page,
         * captures it, sets finished and wakes the waiting thread with notify under the same lock.
         */
        @Override
        protected void onProgressUpdate(Integer... positions) {
            synchronized (this) {
                mViewPager.setCurrentItem(positions[0]);
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finished = true;
                graphs = getBitmap();
                notify();
            }
        }

        @Override
        protected void onPostExecute(PDDocument result) {
            // A null result means failure, and memoryError tells which kind.
            if (result == null) {
                if (memoryError) {
                    hideProgressDialog();
                    // Allows up to four retries, each 25 lower: 200 drops to 175, 150, 125 and 100
                    // before the memory error is shown.
                    if (retryCount < 4) {
                        retryCount++;
                        pdfKetoResolution -= 25;
                        new KetoActivity.GenerateKetoPDF(findViewById(R.id.keto_view), uri).execute();
                    } else {
                        hideProgressDialog();
                        utility.alert(mContext, getString(R.string.dialog_message_error_memory));
                    }
                } else {
                    hideProgressDialog();
                    utility.alert(mContext, "Unknown Error", "Please email us at: support@appmaker.example");
                }
            } else {
                // Stores the resolution that worked, compared as ints, so later reports start from
                // it.
                int resolution_saved = (int) mSp.getFloat("pdfKetoResolution", 200);
                int resolution = (int) pdfKetoResolution;
                if (resolution_saved != resolution) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putFloat("pdfKetoResolution", pdfKetoResolution);
                    editor.commit();
                }
                hideProgressDialog();
                try {
                    // Without a uri the file goes to the public Downloads folder under the
                    // localized report name; with one it is written through the content resolver.
                    if (uri == null) {
                        File fileToSave = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.pdfKeto_filename));
                        String fileToSavePath = fileToSave.getAbsolutePath();
                        result.save(fileToSavePath);
                        result.close();
                        // Generate-only callers get control back at once; others see the report
                        // opened.
                        if (mGenerateOnly) {
                            closeKeto(null);
                        } else {
                            MainActivity.openReport(mContext, fileToSavePath);
                        }
                    } else {
                        result.save(KetoActivity.this.getContentResolver().openOutputStream(uri));
                        result.close();
                        if (mGenerateOnly) {
                            closeKeto(uri);
                        } else {
                            MainActivity.openReport(mContext, uri);
                        }
                    }
                } catch (Exception e) {
                    utility.alert(mContext, getString(R.string.dialog_message_error_pdf));
                }
            }
        }

        /**
         * Draws the title and subtitle, then the three period graphs side by side, then the two
         * saved images from private storage below them. The calling thread blocks between pages
         * until the UI thread has captured the next one.
         */
        private void generateGraphs(PDPageContentStream content, PDDocument document, PDPage page, PDType0Font pdType0Font) throws IOException {
            content.beginText();
            content.setFont(pdType0Font, 15);
            String title = getString(R.string.keto_avg_ketones_title);
            // Centers the title by treating each character as about 8 points wide and subtracting
            // half of that width from the page middle.
            content.newLineAtOffset(page.getMediaBox().getWidth() / 2 - (title.length() * 4), graphY + graphSpacingVertical);
            content.showText(title);
            String subtitle = getString(R.string.report_keto_subtitle);
            int offset = subtitle.length() * 4;
            // newLineAtOffset is relative to the title's start. Because offset cancels the length
            // term, the subtitle moves exactly one third of the page width left and
            // graphSpacingVertical + 50 points down.
            content.newLineAtOffset(offset - page.getMediaBox().getWidth() / 3 - (subtitle.length() * 4), -graphSpacingVertical - 50);
            content.showText(subtitle);
            content.endText();
            // The lock is held while drawing and released only inside wait, which is what lets
            // onProgressUpdate enter its synchronized block.
            synchronized (this) {
                if (mKetoWeekFragment != null) {
                    content.drawImage(LosslessFactory.createFromImage(document, graphs), 3 * spacing, graphY, graphWidth, graphHeight);
                }
                // Asks the UI thread for the month page, clears the flag and waits until the
                // capture sets it again; the loop keeps waiting if woken before that.
                publishProgress(1);
                finished = false;
                while (!finished) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Each graph moves right by graphSpacingHorizontal + spacing, so x is 30, 30 +
                // step and 30 + 2 * step.
                if (mKetoMonthFragment != null) {
                    content.drawImage(LosslessFactory.createFromImage(document, graphs), 3 * spacing + 1 * (graphSpacingHorizontal + spacing), graphY, graphWidth, graphHeight);
                }
                publishProgress(2);
                finished = false;
                while (!finished) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (mKetoYearFragment != null) {
                    content.drawImage(LosslessFactory.createFromImage(document, graphs), 3 * spacing + 2 * (graphSpacingHorizontal + spacing), graphY, graphWidth, graphHeight);
                }
                Bitmap ketoBitmap = null;
                try {
                    // Reads the file named graph from app-private storage and scales it like the
                    // page captures. Any failure, including a missing file, leaves the bitmap
                    // null, and that image is skipped.
                    FileInputStream savedGraph = mContext.openFileInput("graph");
                    ketoBitmap = BitmapFactory.decodeStream(savedGraph);
                    savedGraph.close();
                    ketoBitmap = MainActivity.getResizedBitmap(ketoBitmap, pdfKetoResolution / ketoBitmap.getDensity());
                } catch (Exception e) {
                    ketoBitmap = null;
                }
                if (ketoBitmap != null) {
                    // Drawn under the left graph with the same extra 50-point drop as the
                    // subtitle.
                    content.drawImage(LosslessFactory.createFromImage(document, ketoBitmap), 3 * spacing, graphY - graphSpacingVertical - 50, graphWidth, graphHeight);
                    ketoBitmap.recycle();
                }
                try {
                    FileInputStream savedGraph = mContext.openFileInput("card");
                    ketoBitmap = BitmapFactory.decodeStream(savedGraph);
                    savedGraph.close();
                    ketoBitmap = MainActivity.getResizedBitmap(ketoBitmap, pdfKetoResolution / ketoBitmap.getDensity());
                } catch (Exception e) {
                    ketoBitmap = null;
                }
                if (ketoBitmap != null) {
                    // The card image is placed to the right at a fixed width of 200 points with
                    // its height scaled to keep its aspect ratio, e.g. a 400x300 bitmap becomes
                    // 200x150.
                    content.drawImage(LosslessFactory.createFromImage(document, ketoBitmap), 3 * spacing + graphSpacingHorizontal + 6 * spacing, graphY - graphSpacingVertical, 200, ketoBitmap.getHeight() * 200 / ketoBitmap.getWidth());
                    ketoBitmap.recycle();
                }
            }
        }
    }

    /**
     * Renders mView onto a white RGB_565 bitmap of its current size, then has
     * MainActivity.getResizedBitmap scale it by pdfKetoResolution over the bitmap's density, e.g.
     * 200/400 = 0.5. It must run on the UI thread after layout; a zero width or height makes
     * createBitmap throw.
     */
    private Bitmap getBitmap() {
        Bitmap tempbitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.RGB_565);
        Canvas c = new Canvas(tempbitmap);
        c.drawColor(Color.WHITE);
        mView.draw(c);
        Bitmap convertedBitmap = MainActivity.getResizedBitmap(tempbitmap, pdfKetoResolution / tempbitmap.getDensity());
        return convertedBitmap;
    }

    /**
     * Schedules a daily inexact wake-up broadcast to MedicationAlarmReceiver starting at cal. With
     * FLAG_UPDATE_CURRENT and alarmId as the request code, setting the same id again replaces the
     * earlier alarm rather than adding one.
     */
    private static void setAlarm(Context context, Calendar cal, int alarmId) {
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        intent.setAction("com.belmelio.epilepsyjournal.medalarm");
        intent.putExtra("reminder", alarmId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), TimeUnit.DAYS.toMillis(1), pendingIntent);
    }

    /**
     * Arms or cancels the morning and night alarms from the model. Times are split on the colon,
     * so 21:30 gives hour 21 and minute 30; a value without two numeric parts throws.
     */
    public static void setReminders(Context context, KetoModel reminderModel) {
        Calendar now = Calendar.getInstance();
        if (reminderModel.isReminderMorning()) {
            String[] morningParsed = reminderModel.getReminderMorningTime().split(":");
            Calendar calMorning = Calendar.getInstance();
            calMorning.set(Calendar.HOUR_OF_DAY, Integer.valueOf(morningParsed[0]));
            calMorning.set(Calendar.MINUTE, Integer.valueOf(morningParsed[1]));
            // A time already past today starts tomorrow, so 9:00 set at 10:15 first fires the next
            // morning.
            if (now.after(calMorning)) {
                calMorning.add(Calendar.DATE, 1);
            }
            setAlarm(context, calMorning, REMINDER_REQUESTCODE_MORNING);
        } else {
            cancelAlarm(context, REMINDER_REQUESTCODE_MORNING);
        }
        if (reminderModel.isReminderNight()) {
            String[] nightParsed = reminderModel.getReminderNightTime().split(":");
            Calendar calNight = Calendar.getInstance();
            calNight.set(Calendar.HOUR_OF_DAY, Integer.valueOf(nightParsed[0]));
            calNight.set(Calendar.MINUTE, Integer.valueOf(nightParsed[1]));
            if (now.after(calNight)) {
                calNight.add(Calendar.DATE, 1);
            }
            setAlarm(context, calNight, REMINDER_REQUESTCODE_NIGHT);
        } else {
            cancelAlarm(context, REMINDER_REQUESTCODE_NIGHT);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same receiver, action and request code as setAlarm; extras
     * are not part of PendingIntent matching, so it finds the alarm to cancel.
     */
    private static void cancelAlarm(Context context, int alarmId) {
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        intent.setAction("com.belmelio.epilepsyjournal.medalarm");
        PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Persists a new measurement, the reminder settings, or both: to DbHelper and preferences when
     * signed out, otherwise to the user's node in the database. The id is one past
     * getLastKetoneMeasurementID, e.g. 41 after 40.
     */
    private void saveKetoneMeasurement(KetoneModel newKetones, KetoModel reminderModel, boolean saveKetones, boolean saveReminders) {
        newKetones.setId(mStatsKeto.getLastKetoneMeasurementID() + 1);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (mFirebaseUser == null) {
            if (saveKetones) {
                mDbHelper.insertKetone(newKetones);
            }
            if (saveReminders) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SP_REMINDER_MORNING, reminderModel.isReminderMorning());
                editor.putString(SP_REMINDER_MORNING_TIME, reminderModel.getReminderMorningTime());
                editor.putBoolean(SP_REMINDER_NIGHT, reminderModel.isReminderNight());
                editor.putString(SP_REMINDER_NIGHT_TIME, reminderModel.getReminderNightTime());
                editor.commit();
            }
        } else {
            if (saveKetones) {
                // The three unit preferences are written to keto/units with every saved
                // measurement; AsyncKetonesLoader copies them back into preferences on load.
                KetoneUnitsModel units = new KetoneUnitsModel(sp.getBoolean("ketone_units_us", false),
                        sp.getBoolean("glucose_units_us", false), sp.getBoolean("fluids_units_us", false));
                Map<String, Object> updateValues = new HashMap<>();
                Map<String, Object> postValues = units.toMap();
                updateValues.put("/" + mFirebaseUser.getUid() + "/keto/units", postValues);
                mFirebaseDatabaseRef.updateChildren(updateValues);
                // push() is used here only to generate a unique key; the entry itself is written
                // under keto/ketones.
                String newPostKey = mFirebaseDatabaseRef.child(mFirebaseUser.getUid() + "/ketoketones").push().getKey();
                postValues = newKetones.toMap();
                updateValues = new HashMap<>();
                updateValues.put("/" + mFirebaseUser.getUid() + "/keto/ketones/" + newPostKey, postValues);
                mFirebaseDatabaseRef.updateChildren(updateValues);
            }
            if (saveReminders) {
                Map<String, Object> updateValues = new HashMap<>();
                Map<String, Object> postValues = reminderModel.toMap();
                updateValues.put("/" + mFirebaseUser.getUid() + "/keto/reminders", postValues);
                mFirebaseDatabaseRef.updateChildren(updateValues);
            }
        }
    }

    /**
     * Fills the stats panel for pager position 0, 1 or 2 with that period's counts, levels and
     * trends; any other position changes nothing.
     */
    private void setStats(int pos) {
        switch (pos) {
            case 0: // zero indexed position correlating with Weekly graph tab
                mSeizureMorning.setText(String.valueOf(mSeizureWeek[0]));
                mSeizureNight.setText(String.valueOf(mSeizureWeek[1]));
                mKetoneLevelMorning.setText(String.format("%.1f", mKetonesLevelMorningWeek));
                ketoneTrendSetter(KetoActivity.this, mKetoneLevelMorningTrend, mKetoneLevelMorningTrendImage, mKetonesLevelMorningWeekTrend);
                // For specific gravity and fluid only the first value is shown: the night field
                // and its trend are blanked, and the morning and night labels are hidden.
                if (mCategorySelected == StatisticsKeto.MEASUREMENT_SPECIFIC_GRAVITY || mCategorySelected == StatisticsKeto.MEASUREMENT_FLUID) {
                    mKetoneLevelNight.setText("");
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, NO_TREND);
                    mMorningIcon.setVisibility(View.GONE);
                    mMorningTitle.setVisibility(View.GONE);
                    mNightIcon.setVisibility(View.INVISIBLE);
                    mNightTitle.setText("");
                } else {
                    mKetoneLevelNight.setText(String.format("%.1f", mKetonesLevelNightWeek));
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, mKetonesLevelNightWeekTrend);
                    mMorningIcon.setVisibility(View.VISIBLE);
                    mMorningTitle.setText(getString(R.string.keto_avg_morning));
                    mMorningTitle.setVisibility(View.VISIBLE);
                    mNightIcon.setVisibility(View.VISIBLE);
                    mNightTitle.setText(getString(R.string.keto_avg_night));
                }
                seizureTrendSetter(KetoActivity.this, mSeizureMorningTrend, mSeizureMorningTrendImage, mSeizureWeekTrend[0]);
                seizureTrendSetter(KetoActivity.this, mSeizureNightTrend, mSeizureNightTrendImage, mSeizureWeekTrend[1]);
                break;
            case 1: // zero indexed position correlating with Monthly graph tab
                mSeizureMorning.setText(String.valueOf(mSeizureMonth[0]));
                mSeizureNight.setText(String.valueOf(mSeizureMonth[1]));
                mKetoneLevelMorning.setText(String.format("%.1f", mKetonesLevelMorningMonth));
                ketoneTrendSetter(KetoActivity.this, mKetoneLevelMorningTrend, mKetoneLevelMorningTrendImage, mKetonesLevelMorningMonthTrend);
                if (mCategorySelected == StatisticsKeto.MEASUREMENT_SPECIFIC_GRAVITY || mCategorySelected == StatisticsKeto.MEASUREMENT_FLUID) {
                    mKetoneLevelNight.setText("");
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, NO_TREND);
                    mMorningIcon.setVisibility(View.GONE);
                    mMorningTitle.setVisibility(View.GONE);
                    mNightIcon.setVisibility(View.INVISIBLE);
                    mNightTitle.setText("");
                } else {
                    mKetoneLevelNight.setText(String.format("%.1f", mKetonesLevelNightMonth));
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, mKetonesLevelNightMonthTrend);
                    mMorningIcon.setVisibility(View.VISIBLE);
                    mMorningTitle.setText(getString(R.string.keto_avg_morning));
                    mMorningTitle.setVisibility(View.VISIBLE);
                    mNightIcon.setVisibility(View.VISIBLE);
                    mNightTitle.setText(getString(R.string.keto_avg_night));
                }
                seizureTrendSetter(KetoActivity.this, mSeizureMorningTrend, mSeizureMorningTrendImage, mSeizureMonthTrend[0]);
                seizureTrendSetter(KetoActivity.this, mSeizureNightTrend, mSeizureNightTrendImage, mSeizureMonthTrend[1]);
                break;
            case 2:
                mSeizureMorning.setText(String.valueOf(mSeizureYear[0]));
                mSeizureNight.setText(String.valueOf(mSeizureYear[1]));
                mKetoneLevelMorning.setText(String.format("%.1f", mKetonesLevelMorningYear));
                ketoneTrendSetter(KetoActivity.this, mKetoneLevelMorningTrend, mKetoneLevelMorningTrendImage, mKetonesLevelMorningYearTrend);
                if (mCategorySelected == StatisticsKeto.MEASUREMENT_SPECIFIC_GRAVITY || mCategorySelected == StatisticsKeto.MEASUREMENT_FLUID) {
                    mKetoneLevelNight.setText("");
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, NO_TREND);
                    mMorningIcon.setVisibility(View.GONE);
                    mMorningTitle.setVisibility(View.GONE);
                    mNightIcon.setVisibility(View.INVISIBLE);
                    mNightTitle.setText("");
                } else {
                    mKetoneLevelNight.setText(String.format("%.1f", mKetonesLevelNightYear));
                    ketoneTrendSetter(KetoActivity.this, mKetoneLevelNightTrend, mKetoneLevelNightTrendImage, mKetonesLevelNightYearTrend);
                    mMorningIcon.setVisibility(View.VISIBLE);
                    mMorningTitle.setText(getString(R.string.keto_avg_morning));
                    mMorningTitle.setVisibility(View.VISIBLE);
                    mNightIcon.setVisibility(View.VISIBLE);
                    mNightTitle.setText(getString(R.string.keto_avg_night));
                }
                seizureTrendSetter(KetoActivity.this, mSeizureMorningTrend, mSeizureMorningTrendImage, mSeizureYearTrend[0]);
                seizureTrendSetter(KetoActivity.this, mSeizureNightTrend, mSeizureNightTrendImage, mSeizureYearTrend[1]);
                break;
        }
    }

    /**
     * Single-choice picker for the category. OK stores the checked index under keto_category,
     * updates the strip label and redraws all data for the new category.
     */
    private void optionsDialog(String title, final String[] tempArray, int checked) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title).setSingleChoiceItems(tempArray, checked, null)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        ListView lw = ((AlertDialog) dialog).getListView();
                        mCategorySelected = lw.getCheckedItemPosition();
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putInt("keto_category", mCategorySelected);
                        editor.commit();
                        mCategoryStrip.setText(mCategories[mCategorySelected]);
                        updateDisplay();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /* called from updateDisplay; copies the per-diet averages into the matching diet cards */
    private void updateDietStats() {
        ArrayList<DietStatsModel> stats = mStatsKeto.getDietStats();
        int type ;
        // Category 1 reads type 2 averages from the stats and every other category reads type 1;
        // type 0 is used below for seizures.
        if (mCategorySelected == 1) {
            type = 2;
        } else {
            type = 1;
        }
        for (int i = 0; i < stats.size(); i++) {
            int j = 0;
            // Linear search by id: the first matching card is updated, and cards with no stats
            // entry keep their old values.
            while (j < mDietList.size()) {
                //increase j until found the correct entry
                if (stats.get(i).getId() == mDietList.get(j).getId()) {
                    mDietList.get(j).setKetoneCategory(type);
                    mDietList.get(j).setAvgMorning(stats.get(i).getAvg(true, type));
                    mDietList.get(j).setAvgNight(stats.get(i).getAvg(false, type));
                    mDietList.get(j).setAvgSeizures(stats.get(i).getAvg(false, 0));
                    break;
                }
                j++;
            }
        }
    }

    /**
     * Loads ketone entries and reminder settings. When signed out, the work happens in
     * doInBackground and the handshake runs in onPostExecute. When signed in, doInBackground only
     * registers single-shot database listeners, and their callbacks do the work and the handshake.
     */
    private class AsyncKetonesLoader extends AsyncTask<ArrayList<DietModelCard>, Void, Integer> {
        /**
         * Shadows the activity's mSp; it is set in onPreExecute before doInBackground reads it.
         */
        private SharedPreferences mSp;

        @Override
        protected void onPreExecute() {
            String info;
            if (mFirebaseUser == null) {
                info = getString(R.string.dialog_message_loading_local);
            } else {
                info = getString(R.string.dialog_message_loading_user) + " " + mFirebaseUser.getEmail();
            }
            mSp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The dialog stays up until updateDisplay hides it.
            showProgressDialog(info);
        }

        @Override
        protected Integer doInBackground(final ArrayList<DietModelCard>... params) {
            int nullValuesReplaced = 0;
            for (DietModelCard event : params[0]) {
                // Each diet card goes through sortDateTime before any entries are matched against
                // the list.
                mStatsKeto.sortDateTime(event);
            }
            if (mFirebaseUser == null) {
                // Fills mStatsKeto and the per-diet stats from the local database.
                nullValuesReplaced = mDbHelper.processKetones(mStatsKeto, mDietList);
                mReminderModel.setReminderMorning(mSp.getBoolean(SP_REMINDER_MORNING, false));
                mReminderModel.setReminderMorningTime(mSp.getString(SP_REMINDER_MORNING_TIME, "9:00"));
                mReminderModel.setReminderNight(mSp.getBoolean(SP_REMINDER_NIGHT, false));
                mReminderModel.setReminderNightTime(mSp.getString(SP_REMINDER_NIGHT_TIME, "21:00"));
            } else {
                // Reminder settings come from keto/reminders, or fall back to both reminders off
                // at 9:00 and 21:00.
                mFirebaseDatabaseRef.child(mFirebaseUser.getUid()).child("keto").child("reminders").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            mReminderModel = dataSnapshot.getValue(KetoModel.class);
                        } else {
                            mReminderModel.setReminderMorning(false);
                            mReminderModel.setReminderMorningTime("9:00");
                            mReminderModel.setReminderNight(false);
                            mReminderModel.setReminderNightTime("21:00");
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // Copies the stored units into preferences with apply, so onUnitsClick and later
                // saves see them.
                mFirebaseDatabaseRef.child(mFirebaseUser.getUid()).child("keto").child("units").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            KetoneUnitsModel units = dataSnapshot.getValue(KetoneUnitsModel.class);
                            SharedPreferences.Editor editor = mSp.edit();
                            editor.putBoolean("ketone_units_us", units.isUnitsKetones());
                            editor.putBoolean("glucose_units_us", units.isUnitsGlucose());
                            editor.putBoolean("fluids_units_us", units.isUnitsFluid());
                            editor.apply();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // This callback is the loader's completion point when signed in: it adds every
                // entry, then takes part in the finished handshake.
                mFirebaseDatabaseRef.child(mFirebaseUser.getUid()).child("keto").child("ketones").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            KetoneModel ketones = postSnapshot.getValue(KetoneModel.class);
                            mStatsKeto.addEntry(ketones);
                            mStatsKeto.sortDietStats(mDietList, ketones);
                        }
                        if (finished) {
                            updateDisplay();
                        } else {
                            finished = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            return nullValuesReplaced;
        }

        @Override
        protected void onPostExecute(Integer msg) {
            if (mContext != null) {
                // Signed-in completion happens in the ketones callback instead, so here the
                // handshake runs only for the local path.
                if (mFirebaseUser == null) {
                    if (finished) {
                        updateDisplay();
                    } else {
                        finished = true;
                    }
                }
            }
        }
    }

    /**
     * Counterpart for seizure records with the same handshake, reading local records through
     * DbHelper.processSeizures or the user's records node in the database.
     */
    private class AsyncSeizureLoader extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(final Void... params) {
            int nullValuesReplaced = 0;
            if (mFirebaseUser == null) {
                nullValuesReplaced = mDbHelper.processSeizures(mStatsKeto, mDietList);
            } else {
                mFirebaseDatabaseRef.child(mFirebaseUser.getUid()).child("records").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            SeizureModel eventModel = postSnapshot.getValue(SeizureModel.class);
                            // Seizures go only into the per-diet stats through sortDietStats; no
                            // addEntry call is made for them.
                            mStatsKeto.sortDietStats(mDietList, eventModel);
                        }
                        if (finished) {
                            updateDisplay();
                        } else {
                            finished = true;
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            return nullValuesReplaced;
        }

        @Override
        protected void onPostExecute(Integer msg) {
            if (mContext != null) {
                if (mFirebaseUser == null) {
                    if (finished) {
                        updateDisplay();
                    } else {
                        finished = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the diet list, the generateOnly flag and the report uri to the caller, then
     * finishes. For a uri it asks utility.obtainDurablePermission to keep access beyond this
     * activity; a refusal is only logged.
     */
    private void closeKeto(Uri uri) {
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("newketolist", mDietList);
        returnIntent.putExtra("generateOnly", mGenerateOnly);
        returnIntent.putExtra("uri", uri);
        if (uri != null) {
            if (!utility.obtainDurablePermission(getApplicationContext().getContentResolver(), uri)) {
                Log.i("Location", "Not Granted: " + uri.getPath());
            }
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * On API 19 and up it asks the system picker for a PDF location named after the report,
     * answered in the CREATE_FILE branch. Below that it requests storage permission, and a grant
     * writes the report to Downloads.
     */
    private void createFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pdfKeto_filename));
            startActivityForResult(intent, CREATE_FILE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GENERATEPDF);
        }
    }

}
