/*
 * Shows eight swipeable trend charts built from int arrays and label arrays passed in the
 * launching intent, and can export six of them to a one-page PDF. The pager adapter creates one
 * TrendsFragment per page and stores it in a field, which both the page-change listener and the
 * report task read. A report starts with a file request: a document picker on KitKat and later, or
 * a storage-permission request before that. A background task then draws the page while asking the
 * main thread to switch pages, so each chart is on screen before its bitmap is taken. The pdf and
 * genPDF flags and pdfResolution are state shared by the listener, the adapter and the task, and
 * an out-of-memory failure retries at a lower resolution.
 */
package com.belmelio.epilepsyjournal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.ViewGroup;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Extends ProgressDialogBase, whose showProgressDialog and hideProgressDialog bracket each report
 * run.
 */
public class TrendsActivity extends ProgressDialogBase{
    private final static  String TAG = "TrendsActivity";
    /**
     * Each of the eight fragment fields matches one pager position, from 0 for
     * mSeizureCountFragment to 7 for mLocationFragment. A field stays null until the adapter
     * instantiates that page, so the listener and the task's setup code check for null first.
     */
    private TrendsFragment mSeizureCountFragment;
    private TrendsFragment mSeizureDurationFragment;
    private TrendsFragment mSeizurePeriodFragment;
    private TrendsFragment mDurationFragment;
    private TrendsFragment mSeizureTypeFragment;
    private TrendsFragment mTriggerTypeFragment;
    private TrendsFragment mActivityFragment;
    private TrendsFragment mLocationFragment;
    /**
     * Set when the menu is built; setShareIntent ignores calls made before then.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Int arrays keyed by names such as TRENDS_SEIZURECOUNTWEEK, from the "graphstats" extra; the
     * adapter only reads them when it builds a page in getItem.
     */
    private Bundle mGraphStats;
    /**
     * Label arrays keyed seizuretypes, triggertypes, activitytypes and locationtypes, from the
     * "graphtitles" extra.
     */
    private Bundle mGraphTitles;
    private ViewPager mViewPager;
    private SharedPreferences mSp;
    /**
     * True from a report task's onPreExecute until its onPostExecute; while it is true, page
     * changes do not restart chart animations.
     */
    private boolean pdf;
    /**
     * Set when a report is requested and cleared when the file picker is cancelled; the adapter
     * passes its value to pie-chart fragments only at the moment they are created.
     */
    private boolean genPDF = false;
    /**
     * Report resolution, loaded from the pdfTrendsResolution preference (default 200), lowered by
     * 25 on each out-of-memory retry and written back only after a successful report. Being public
     * and static, it is shared by every instance and readable from other classes.
     */
    public static float pdfResolution;
    private Context mContext;
    /**
     * Out-of-memory retries made so far; only reset in onCreate, so the cap applies across all
     * reports made in one activity instance.
     */
    private int retryCount;
    /**
     * Request code for the document picker; the two codes below are permission request codes
     * chosen by whether the report is generate-only.
     */
    private final static int CREATE_FILE = 101;
    private final static int GENERATETRENDS = 1;
    private final static int GENERATETRENDSONLY = 2;
    /**
     * Copied from onGenerateReport so the permission callback can start the task in the same mode.
     */
    private boolean mGenerateOnly;
    /**
     * Pager page count, and also the exclusive upper bound of the report loop in generateGraphs.
     */
    private static final int NUM_OF_PAGES = 8;
    /**
     * Kept so onPostExecute can call notifyDataSetChanged after a report.
     */
    private TrendsPagerAdapter mAdapter;

    /**
     * Sets the language before inflating the layout so strings resolve in it, wires the pager and
     * its listener, reads the chart data extras and, when the caller asks for generateOnly, starts
     * the report flow at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_trends);

        final Toolbar toolbar = findViewById(R.id.toolbar6);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.app_trends_name));
        setSupportActionBar(toolbar);

        mContext = this;
        pdf = false;
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // Starting resolution for a report; a value lowered by earlier memory retries and then
        // saved is picked up here.
        pdfResolution = mSp.getFloat("pdfTrendsResolution",200);
        retryCount = 0;
        mViewPager = (ViewPager) findViewById(R.id.trends_pager);
        mAdapter = new TrendsPagerAdapter(getSupportFragmentManager());

        mViewPager.setPageTransformer(true, new MainActivity.ZoomOutPageTransformer());
        mViewPager.setAdapter(mAdapter);

        PagerTabStrip pagerTabStrip = findViewById(R.id.pager_tab_strip);
        ViewPager.LayoutParams params = (ViewPager.LayoutParams)pagerTabStrip.getLayoutParams();
        // Marking the tab strip as a decor view makes ViewPager keep it as fixed chrome instead of
        // treating it as a page.
        params.isDecor = true;

        // onPageSelected animates every fragment that exists, not only the selected one. It skips
        // all of them while a report runs, because the report task itself moves the pager from
        // page to page.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                if (mSeizureCountFragment != null && !pdf) {
                    mSeizureCountFragment.animate();
                }
                if (mSeizureDurationFragment != null && !pdf) {
                    mSeizureDurationFragment.animate();
                }
                if (mSeizurePeriodFragment != null && !pdf) {
                    mSeizurePeriodFragment.animate();
                }
                if (mSeizureTypeFragment != null && !pdf) {
                    mSeizureTypeFragment.animate();
                }
                if (mTriggerTypeFragment != null && !pdf) {
                    mTriggerTypeFragment.animate();
                }
                if (mActivityFragment != null && !pdf) {
                    mActivityFragment.animate();
                }
                if (mLocationFragment != null && !pdf) {
                    mLocationFragment.animate();
                }
                if (mDurationFragment != null && !pdf) {
                    mDurationFragment.animate();
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Intent intent = getIntent();
        mGraphStats = intent.getBundleExtra("graphstats");
        mGraphTitles = intent.getBundleExtra("graphtitles");

        // The generateOnly flag travels through onGenerateReport, the task and onFinish, which
        // then returns the result to the caller instead of opening the PDF.
        boolean generateonly = intent.getBooleanExtra("generateOnly", false);
        if (generateonly) {
            onGenerateReport(generateonly);
        }
    }

    /**
     * The share provider gets an intent as soon as the menu exists and again each time a target is
     * picked, so the image is re-captured from whatever page is showing at that moment.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trends, menu);

        MenuItem item = menu.findItem(R.id.action_share_trends);
        mShareActionProvider = (ShareActionProvider)
                MenuItemCompat.getActionProvider(item);

        mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                setShareIntent(createShareIntent());
                return true;
            }
        });
        setShareIntent(createShareIntent());
        return true;
    }
    /**
     * Sums an int array: {3, 0, 4} gives 7. An empty array gives 0, the sum wraps on int overflow,
     * and a null array throws NullPointerException from the for-each loop.
     */
    public static int arrayTotal(int[] intArray) {
        int sum = 0;
        for(int i:intArray) {
            sum = sum+i;
        }
        return sum;
    }
    /**
     * Captures the trend container into a bitmap the size of the view, writes it as PNG to
     * temp.png in the cache directory and returns an ACTION_SEND intent that points at it through
     * the FileProvider authority. Returns null when the view is missing or has zero width or
     * height, as before the first layout.
     */
    private Intent createShareIntent() {
        View view = findViewById(R.id.trend_container);

        if (view != null && (view.getWidth() != 0) && (view.getHeight() != 0)) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);

            // Every capture overwrites the same cache file, so a content URI handed out earlier
            // reads the newest image.
            File cachePath = new File(getCacheDir(), "temp.png");
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.belmelio.epilepsyjournal.fileprovider", cachePath);
            try {
                // Write failures are only printed; the intent is still built and returned with the
                // URI.
                FileOutputStream stream = new FileOutputStream(cachePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();

                bitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Generate the share Intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The file is only marked for deletion at VM exit, so it stays readable by the
            // receiving app after this returns.
            cachePath.deleteOnExit();
            return shareIntent;
        }
        return null;
    }
    /**
     * Ends the activity with RESULT_OK and the extras generateOnly and uri. The uri is null when
     * the report went to the Downloads folder or when no report was made, as with the Up button.
     * For a picked document it asks utility.obtainDurablePermission to keep access, and only logs
     * when that returns false.
     */
    private void onFinish(boolean generateOnly, Uri uri) {
        Intent intent = new Intent();
        intent.putExtra("generateOnly", generateOnly);
        intent.putExtra("uri", uri);
        if (uri != null) {
            if(!utility.obtainDurablePermission(mContext.getContentResolver(), uri)) {
                Log.i("Location", "Not Granted: " + uri.getPath());
            }
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * genPDF is set before the file request, so pie fragments built from here on are created with
     * it true.
     */
    private void onGenerateReport(boolean generateOnly) {
        genPDF = true;
        mGenerateOnly = generateOnly;
        createFile();
    }
    /**
     * Both branches end in a callback that starts GenerateTrendsPDFTask: onActivityResult with the
     * picked URI, or onRequestPermissionsResult with a null URI.
     */
    private void createFile(){
        // On KitKat and later the user picks the destination in the document picker, which
        // suggests the pdftrends_filename name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.pdftrends_filename));
            startActivityForResult(intent, CREATE_FILE);
        } else {
            // Before KitKat the report is written to the public Downloads folder, which needs the
            // storage write permission; the request code records the mode, but the callback reads
            // mGenerateOnly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mGenerateOnly ? GENERATETRENDSONLY : GENERATETRENDS);
        }
    }
    /**
     * Starts the task only when the first requested permission was granted and the request code is
     * one of this class's two codes; on denial nothing happens and genPDF stays true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == GENERATETRENDS || requestCode == GENERATETRENDSONLY) {
                new GenerateTrendsPDFTask(mGenerateOnly, null).execute();
            }
        }
    }
    /**
     * A picked document starts the task with its URI, in the mode saved by onGenerateReport.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns without a result, so no report is generated and pie pages
        // made afterwards start in screen mode.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode==CREATE_FILE && data!= null) {
                Uri uri = data.getData();
                Log.i("Location", uri.toString());
                new GenerateTrendsPDFTask(mGenerateOnly, uri).execute();
            }
        } else {
            genPDF = false;
        }
    }
    /**
     * Returns true when the write permission is held, or on API levels below 23. Otherwise it
     * starts a request with the given code and returns false, leaving the outcome to
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted(int ref) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ref);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
    /**
     * Each handled item still falls through to the superclass call. Up ends the activity through
     * onFinish with no URI, so the caller receives RESULT_OK with generateOnly false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_generatepdftrends:
                onGenerateReport(false);
                break;
            case R.id.action_share_trends:
                setShareIntent(createShareIntent());
                break;
            case android.R.id.home:
                onFinish(false, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the report. onPreExecute switches pie fragments to report mode on the main thread,
     * and doInBackground lays out one page, trading control with onProgressUpdate through
     * generateGraphs for each chart. onPostExecute then restores screen mode and either saves the
     * document or retries. All waiting uses this task object's own monitor.
     */
    private class GenerateTrendsPDFTask extends AsyncTask<Void, Integer, PDDocument> {
        private boolean generateOnly;
        /**
         * Pie label text size restored after the report (origSize) and used while it runs
         * (reportSize).
         */
        private float origSize = 11.0f;
        private float reportSize = 14.0f;
        private final Uri uri;
        /**
         * Set by doInBackground so onPostExecute can tell an OutOfMemoryError, which is retried,
         * from any other failure.
         */
        private boolean memoryError;
        /**
         * Handshake flag between the two threads: generateGraphs clears it and waits, and
         * onProgressUpdate sets it after the page switch. It is volatile and is also only touched
         * under the task's monitor.
         */
        private volatile boolean finished;
        GenerateTrendsPDFTask(boolean generateOnly, Uri uri) {
            super();
            this.generateOnly = generateOnly;
            this.uri = uri;
        }

        /**
         * pdf stays true until the report is done, so page changes made by the report do not
         * restart chart animations. The pager starts on page 2, the first page drawn into the
         * report.
         */
        @Override
        protected void onPreExecute() {
            pdf = true;
            showProgressDialog(getString(R.string.report_working));
            // Only fragments the pager has already created are switched here; onProgressUpdate
            // switches the rest as they appear.
            if (mDurationFragment != null) {
                mDurationFragment.setGeneratePDF(true);
                mDurationFragment.setPieTextSize(reportSize);
            }
            if (mSeizureTypeFragment != null) {
                mSeizureTypeFragment.setGeneratePDF(true);
                mSeizureTypeFragment.setPieTextSize(reportSize);
            }
            if (mTriggerTypeFragment != null) {
                mTriggerTypeFragment.setGeneratePDF(true);
                mTriggerTypeFragment.setPieTextSize(reportSize);
            }
            if (mActivityFragment != null) {
                mActivityFragment.setGeneratePDF(true);
                mActivityFragment.setPieTextSize(reportSize);
            }
            if (mLocationFragment != null) {
                mLocationFragment.setGeneratePDF(true);
                mLocationFragment.setPieTextSize(reportSize);
            }
            mViewPager.setCurrentItem(2);
        }

        /**
         * Runs on the main thread for each publishProgress(j) from generateGraphs. It cannot enter
         * its synchronized block until the background thread calls wait() and releases the
         * monitor, so it never sets finished before generateGraphs has cleared it.
         */
        @Override
        protected void onProgressUpdate(Integer... page) {
            synchronized (this) {
                // Makes the requested chart page current so its fragment is showing before
                // generateGraphs takes its bitmap.
                mViewPager.setCurrentItem(page[0]);
                // Report mode and text size are set again on every step, which also covers pie
                // fragments the pager created after onPreExecute, when their fields were still
                // null.
                if (mDurationFragment != null) {
                    mDurationFragment.setGeneratePDF(true);
                    mDurationFragment.setPieTextSize(reportSize);
                }
                if (mSeizureTypeFragment != null) {
                    mSeizureTypeFragment.setGeneratePDF(true);
                    mSeizureTypeFragment.setPieTextSize(reportSize);
                }
                if (mTriggerTypeFragment != null) {
                    mTriggerTypeFragment.setGeneratePDF(true);
                    mTriggerTypeFragment.setPieTextSize(reportSize);
                }
                if (mActivityFragment != null) {
                    mActivityFragment.setGeneratePDF(true);
                    mActivityFragment.setPieTextSize(reportSize);
                }
                if (mLocationFragment != null) {
                    mLocationFragment.setGeneratePDF(true);
                    mLocationFragment.setPieTextSize(reportSize);
                }
                // The 500 ms pause runs on the main thread while it holds the monitor, so the
                // background thread stays blocked for at least that long after each page switch.
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // wake the background thread waiting in generateGraphs
                finished = true;
                notify();
            }
        }
        /**
         * Creates a one-page document, writes the header, charts and logo through one content
         * stream, and returns the document still open for onPostExecute to save. Any failure
         * closes the document and returns null, and memoryError tells onPostExecute which kind of
         * failure occurred.
         */
        @Override
        protected PDDocument doInBackground(Void... p) {

            PDDocument document = new PDDocument();

            String locationString = MainActivity.getLocationString(mContext, mSp);

            PDPage page;
            // The page is Letter size for the US, MX and CA location codes and A4 otherwise;
            // generateGraphs takes every coordinate from this page's media box.
            if(locationString.equals("US") || locationString.equals("MX") || locationString.equals("CA")) {
                page = new PDPage(PDRectangle.LETTER);
            }
            else {
                page = new PDPage(PDRectangle.A4);
            }
            document.addPage(page);
            try{
                    PDPageContentStream contentStream = new PDPageContentStream(document, page);
                    // Picks the body font from the device language: a dedicated font file for each
                    // of ja, ka, hi, iw, zh, ar and ko, and OpenSans-Regular for any other
                    // language.
                    PDType0Font font = PDType0Font.load(document,
                            Locale.getDefault().getLanguage().equals(("ja")) ? getAssets().open("TakaoPGothic.ttf") : //body font
                                    Locale.getDefault().getLanguage().equals(("ka")) ? getAssets().open("bpg_glaho.ttf") :
                                            Locale.getDefault().getLanguage().equals(("hi")) ? getAssets().open("Halant-Medium.ttf") :
                                                    Locale.getDefault().getLanguage().equals(("iw")) ? getAssets().open("DejaVuSans-Oblique.ttf") :
                                                            Locale.getDefault().getLanguage().equals(("zh")) ? getAssets().open("Simplified_Chinese_Fonts.ttf") :
                                                                    Locale.getDefault().getLanguage().equals(("ar")) ? getAssets().open("Amiri-Regular.ttf") :
                                                                            Locale.getDefault().getLanguage().equals(("ko")) ? getAssets().open("2593-UnDotum.ttf") :
                                                                                    getAssets().open("OpenSans-Regular.ttf"));

                    // add title
                    MainActivity.generateHeader(mContext, contentStream, document, page, font, getString(R.string.report_trends_title));

                    // Blocks this thread several times while the main thread switches pages; see
                    // generateGraphs.
                    generateGraphs(contentStream, document, page, font);

                    // company logo
                    MainActivity.generateCompanyLogo(mContext, contentStream, document, page);

                    // PDFBox requires the content stream to be closed before the document is
                    // saved, which onPostExecute does.
                    contentStream.close();

                return document;
                }
            catch(OutOfMemoryError e){

                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; it
                // leads to a lower-resolution retry.
                memoryError = true;
                IOUtils.closeQuietly(document);
                return null;
            }
            catch(Exception e) {
                // Every other failure, including an IOException from fonts or images, is reported
                // without a retry.
                memoryError = false;
                IOUtils.closeQuietly(document);
                Log.i("PDF", "Error with PDF");
                return null;
            }
        }

        /**
         * Puts the pie fragments back into screen mode at origSize before looking at the result,
         * so the charts return to normal whether or not the report succeeded.
         */
        @Override
        protected void onPostExecute(PDDocument doc) {
            if (mDurationFragment != null) {
                mDurationFragment.setGeneratePDF(false);
                mDurationFragment.setPieTextSize(origSize);
            }
            if (mSeizureTypeFragment != null) {
                mSeizureTypeFragment.setGeneratePDF(false);
                mSeizureTypeFragment.setPieTextSize(origSize);
            }
            if (mTriggerTypeFragment != null) {
                mTriggerTypeFragment.setGeneratePDF(false);
                mTriggerTypeFragment.setPieTextSize(origSize);
            }
            if (mActivityFragment != null) {
                mActivityFragment.setGeneratePDF(false);
                mActivityFragment.setPieTextSize(origSize);
            }
            if (mLocationFragment != null) {
                mLocationFragment.setGeneratePDF(false);
                mLocationFragment.setPieTextSize(origSize);
            }
			// Because getItemPosition returns POSITION_NONE, this makes the pager rebuild the
			// pages it holds so they redraw in screen mode.
			mAdapter.notifyDataSetChanged();
            if (doc != null) {

                // Saves the resolution only when it differs from the stored value after truncation
                // to int. After one memory retry the stored 200 and the current 175 differ, so 175
                // becomes the starting resolution for the next report.
                if ((int) mSp.getFloat("pdfTrendsResolution", 200) != (int) pdfResolution) {
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putFloat("pdfTrendsResolution", pdfResolution);
                    editor.commit();
                }
                hideProgressDialog();
                pdf = false;

                try {
                    // A null URI means the permission path, so the file goes to the public
                    // Downloads folder under the pdftrends_filename name.
                    if (uri == null) {
                        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        File file = new File(downloads, getString(R.string.pdftrends_filename));
                        doc.save(file.getAbsolutePath());
                        doc.close();
                        // In generate-only mode the activity ends and hands the result back to its
                        // caller; otherwise the report is opened through MainActivity.openReport.
                        if (generateOnly) {
                            onFinish(generateOnly, null);
                        } else {
                            MainActivity.openReport(mContext, file.getAbsolutePath());
                        }
                    } else {
                        // A picked document is written through the content resolver's output
                        // stream for that URI.
                        doc.save(getContentResolver().openOutputStream(uri));
                        doc.close();
                        if (generateOnly) {
                            onFinish(generateOnly, uri);
                        } else {
                            MainActivity.openReport(mContext, uri);
                        }
                    }

                } catch (Exception e) {
                    // Any failure while saving or opening shows the PDF error dialog; the progress
                    // dialog is already hidden by this point.
                    utility.alert(mContext, getString(R.string.dialog_message_error_pdf));
                }
            } else {
                // A retry sets pdf again in its onPreExecute.
                pdf = false;
                // Memory failures retry in the same mode and with the same URI at 25 less
                // resolution, at most four times per activity instance. 200 becomes 175, 150, 125
                // and then 100, and a fifth failure shows the memory error dialog.
                if(memoryError){
                    hideProgressDialog();
                    if(retryCount < 4) {
                        retryCount += 1;
                        pdfResolution = pdfResolution - 25;
                        genPDF = true;
                        new GenerateTrendsPDFTask(generateOnly, uri).execute();
                    }
                    else {
                        utility.alert(mContext,
                                getString(R.string.dialog_message_error_memory));
                    }
                }
                else{
                    // Other failures end with a generic error dialog and no retry.
                    hideProgressDialog();
                    utility.alert(mContext, "Unknown Error", "Please email us at: support@app.example");
                }

            }
        }

        /**
         * Runs on the background thread and holds the task's monitor for the whole loop. For each
         * report page j from 2 to 7 it publishes j, clears finished and waits until
         * onProgressUpdate has shown that page, then draws it. Page 2 becomes a full-width bar
         * strip under three time-frame labels, and pages 3 to 7 a row of five pies. Pages 0 and 1
         * are not drawn into the report.
         */
        private void generateGraphs(PDPageContentStream contentStream, PDDocument document, PDPage page,  PDType0Font font) throws IOException {

            // Begin the Content stream
            Bitmap bm;
            String[] pageTitles = getResources().getStringArray(R.array.trends_page_titles);
            String[] timeFrameStr = getResources().getStringArray(R.array.trends_page_distribution_titles);
            // Vertical anchor of the bar section, measured from the page bottom as PDF coordinates
            // are: on Letter (792 pt high) this is 792/3*2 + 150 = 678.
            float startY = (page.getMediaBox().getHeight()/3)*2 + 150;
            // Each pie is the page width divided by 7.5: on Letter 612/7.5 = 81.6, truncated to 81
            // pt. Pies hang 40 pt below the two-thirds line, at 488 on Letter.
            float pageFactor = 7.5f;
            int pie_pos_y = (int) ((page.getMediaBox().getHeight() / 3) * 2 - 40);
            int pie_graph_width = (int) (page.getMediaBox().getWidth() / pageFactor);
            // Left edge of the first pie; each pie moves it right by width*1.4, so on Letter the
            // five pies start at 35, 148, 261, 374 and 487, and the last ends at 568 of 612.
            int pie_pos_x = 35;

            // Titles use a semibold face, except in the languages that have their own body font,
            // which keep that font for titles too.
            PDType0Font scaleFont;
            if (Locale.getDefault().getLanguage().equals(("ja")) || Locale.getDefault().getLanguage().equals(("ka"))
                    || Locale.getDefault().getLanguage().equals(("hi")) || Locale.getDefault().getLanguage().equals(("iw"))
                    || Locale.getDefault().getLanguage().equals(("zh")) || Locale.getDefault().getLanguage().equals(("ar"))
                    || Locale.getDefault().getLanguage().equals(("ko"))) {
                scaleFont = font;
            } else {
                scaleFont = PDType0Font.load(document, getAssets().open("OpenSans-Semibold.ttf"));
            }
            // The monitor is this task object, the same one onProgressUpdate synchronizes on, so
            // wait() here hands it to the main thread.
            synchronized (this) {
                for (int j = 2; j < NUM_OF_PAGES; j++) {
                    // PAGES:
                    // SeizureCount
                    // SeizureDuration
                    // SeizurePeriod
                    // TimesinDay
                    // SeizureType
                    // TriggerType
                    // Activity
                    // Location
                    switch(j) {
                        case 2: {
                            // this is SeizurePeriod Page,
                            // which is rendered differently
                            // with a bar chart
                            publishProgress(j);
                            // finished must be cleared before wait() and while the monitor is
                            // still held; onProgressUpdate cannot run its block until then, so the
                            // wake-up is not lost. The loop also absorbs spurious wake-ups, and an
                            // interrupt is only printed before the wait resumes.
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The title and the three time-frame labels share one text block. Each
                            // newLineAtOffset is relative to the start of the previous line, so
                            // each offset first undoes the previous centring and then applies the
                            // next.
                            contentStream.beginText();
                            contentStream.setFont(scaleFont, 12);
                            // Centring assumes about 6 pt per character at 12 pt, so half a width
                            // of length*3 is subtracted from the page centre.
                            contentStream.newLineAtOffset((page.getMediaBox().getWidth() / 2) - pageTitles[j].length() * 3, startY);
                            MainActivity.bidiReorder(contentStream, pageTitles[j], null, 12, document, getBaseContext());
                            contentStream.setFont(font, 12);
                            // Moves 20 pt down and re-centres from the title onto label 1, which
                            // ends up centred at width/2.
                            contentStream.newLineAtOffset(pageTitles[j].length() * 3 - timeFrameStr[1].length() * 3, -20);
                            MainActivity.bidiReorder(contentStream, timeFrameStr[1], null, 12, document, getBaseContext());
                            // Lands label 0 centred at width/2 - width/3 = width/6, which is 102
                            // pt on Letter.
                            contentStream.newLineAtOffset(timeFrameStr[1].length() * 3 - (page.getMediaBox().getWidth() / 3) - timeFrameStr[0].length() * 3, 0);
                            MainActivity.bidiReorder(contentStream, timeFrameStr[0], null, 12, document, getBaseContext());
                            // Lands label 2 centred at 5*width/6, 510 pt on Letter, so the three
                            // labels sit over the left, middle and right thirds of the bar strip.
                            contentStream.newLineAtOffset(timeFrameStr[0].length() * 3 + ((page.getMediaBox().getWidth() / 3) * 2) - timeFrameStr[2].length() * 3, 0);
                            MainActivity.bidiReorder(contentStream, timeFrameStr[2], null, 12, document, getBaseContext());
                            contentStream.endText();

                            // The bitmap is taken here on the background thread, after the main
                            // thread has shown page 2.
                            bm = mSeizurePeriodFragment.getBitmap();
                            PDImageXObject ximage = LosslessFactory.createFromImage(document, bm);
                            // Drawn 20 pt in from each side and 120 pt tall, with its top 20 pt
                            // below the title baseline: on Letter it is 572 pt wide and spans y
                            // 538 to 658.
                            contentStream.drawImage(ximage, 20, startY - 140, page.getMediaBox().getWidth()-40, 120);
                            bm.recycle();
                            continue;
                        }
                        case 3: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Pies follow pager order: duration, seizure type, trigger type,
                            // activity and location.
                            getPie(contentStream, document, page, scaleFont, mDurationFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                        case 4: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getPie(contentStream, document, page, scaleFont, mSeizureTypeFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                        case 5: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getPie(contentStream, document, page, scaleFont, mTriggerTypeFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                        case 6: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getPie(contentStream, document, page, scaleFont, mActivityFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                        case 7: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getPie(contentStream, document, page, scaleFont, mLocationFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                        default: {
                            publishProgress(j);
                            finished = false;
                            while (!finished) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            getPie(contentStream, document, page, scaleFont, mSeizureTypeFragment, pageTitles[j], 12/*fontSize*/,
                                    pie_graph_width, pie_pos_x, pie_pos_y);
                            pie_pos_x = (int) (pie_pos_x + pie_graph_width * 1.4);
                            continue;
                        }
                    }
                }
            }
        }
        /**
         * Writes a title at (x + align, y), then scales the fragment's bitmap to the given width,
         * keeping its aspect ratio, and draws it 20 pt below y. With width 81 and an 8-character
         * title, align is 40 - 24 = 16. A 400 x 500 bitmap becomes 500*81/400 = 101 pt tall by
         * integer division, and at y 488 it spans y 367 to 468.
         */
        private void getPie(final PDPageContentStream contentStream, PDDocument document, PDPage page,
                            final PDType0Font font, final TrendsFragment fragment, final String title, final int fontSize,final int width,
                            final int x, final int y) throws IOException {
            int aligntitle = 0;
            // Titles over 15 characters start at the pie's left edge and are left to
            // printWrapText; shorter ones are centred with the same 3 pt per character estimate.
            if (title.length()>15) {
                aligntitle = 0;
            } else {
                aligntitle = (width / 2) - title.length() * 3;
            }

            contentStream.beginText();
            contentStream.setFont(font, fontSize);
            contentStream.newLineAtOffset(aligntitle + x, y);
            MainActivity.printWrapText(contentStream, title, 0, 30, 18, font, 0, document, getBaseContext());
            contentStream.endText();

            Bitmap bm = fragment.getBitmap();
            PDImageXObject ximage = LosslessFactory.createFromImage(document, bm);
            int height = bm.getHeight()*width/bm.getWidth();
            contentStream.drawImage(ximage, x, y - height - 20, width, height);
            // Recycled once the image object has been created from it.
            bm.recycle();
        }
    }

    /**
     * FragmentPagerAdapter keeps its fragments in the FragmentManager, so later visits to a
     * position reuse the stored fragment, and the fields give the activity direct handles to them.
     */
    private class TrendsPagerAdapter extends FragmentPagerAdapter {
        public TrendsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged drop and rebuild the attached pages
         * instead of keeping their views.
         */
        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

        /**
         * Titles come from trends_page_titles, which generateGraphs also indexes up to position 7.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String[] pageTitles = getResources().getStringArray(R.array.trends_page_titles);

            return pageTitles[position];
        }

        /**
         * Fragments restored after the activity is recreated skip getItem, so the fields are also
         * set from the fragment the pager shows.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TrendsFragment fragment = (TrendsFragment) super.instantiateItem(container, position);
            switch (position) {
                case 0: mSeizureCountFragment = fragment; break;
                case 1: mSeizureDurationFragment = fragment; break;
                case 2: mSeizurePeriodFragment = fragment; break;
                case 3: mDurationFragment = fragment; break;
                case 4: mSeizureTypeFragment = fragment; break;
                case 5: mTriggerTypeFragment = fragment; break;
                case 6: mActivityFragment = fragment; break;
                case 7: mLocationFragment = fragment; break;
            }
            return fragment;
        }

        /**
         * Positions 0 to 2 build fragments from nine arrays each: plain, RESCUE and VNS series for
         * three time frames. Positions 3 to 7 build pie fragments that also take genPDF, three
         * time-frame arrays, labels and one extra array. A fragment already held in its field is
         * returned instead of being rebuilt.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    if (mSeizureCountFragment == null) {
                        mSeizureCountFragment = TrendsFragment.create(
                                position,
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEKRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTHRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEARRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEKVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTHVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEARVNS")
                        );
                    }
                    return mSeizureCountFragment;
                }
                case 1: {
                    if (mSeizureDurationFragment == null) {
                        mSeizureDurationFragment = TrendsFragment.create(
                                position,
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONWEEK"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONMONTH"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONYEAR"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONWEEKRESCUEMED"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONMONTHRESCUEMED"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONYEARRESCUEMED"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONWEEKVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONMONTHVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREDURATIONYEARVNS")
                        );

                    }
                    return mSeizureDurationFragment;
                }
                case 2: {
                    if (mSeizurePeriodFragment == null) {
                        mSeizurePeriodFragment = TrendsFragment.create(
                                position,
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODDAY"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODWEEK"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODYEAR"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODDAYRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODWEEKRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODYEARRESCUE"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODDAYVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODWEEKVNS"),
                                mGraphStats.getIntArray("TRENDS_SEIZUREPERIODYEARVNS")
                        );

                    }
                    return mSeizurePeriodFragment;
                }
                case 3: {
                    if (mDurationFragment == null) {
                        // Duration bins are labelled with fixed strings instead of graphtitles,
                        // and no extra count array is passed.
                        mDurationFragment = TrendsFragment.create(
                                genPDF,
                                position,
                                mGraphStats.getIntArray("TRENDS_DURATIONHISTOWEEK"),
                                mGraphStats.getIntArray("TRENDS_DURATIONHISTOMONTH"),
                                mGraphStats.getIntArray("TRENDS_DURATIONHISTOYEAR"),
                                new String[]{"0:00", "0:01-0:30", "0:31-1:00",
                                        "1:01-2:00", "2:01-5:00", "5:01-10:00",
                                        ">10:00"},
                                null
                        );

                    }
                    return mDurationFragment;
                }
                case 4: {
                    if (mSeizureTypeFragment == null) {
                        // The last argument holds, for each time frame (week, month, year), the
                        // summed seizure counts minus the matching TRENDS_NUMSEIZURES entry; week
                        // counts summing to 7 with TRENDS_NUMSEIZURES[0] = 5 give 2. The trigger,
                        // activity and location pages build the same kind of array from their own
                        // totals.
                        mSeizureTypeFragment = TrendsFragment.create(
                                genPDF,
                                position,
                                mGraphStats.getIntArray("TRENDS_SEIZURETYPEWEEK"),
                                mGraphStats.getIntArray("TRENDS_SEIZURETYPEMONTH"),
                                mGraphStats.getIntArray("TRENDS_SEIZURETYPEYEAR"),
                                mGraphTitles.getStringArray("seizuretypes"),
                                new int[]{arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK")) - mGraphStats.getIntArray("TRENDS_NUMSEIZURES")[0],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH")) - mGraphStats.getIntArray("TRENDS_NUMSEIZURES")[1],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR")) - mGraphStats.getIntArray("TRENDS_NUMSEIZURES")[2]}
                        );

                    }
                    return mSeizureTypeFragment;
                }
                case 5: {
                    if (mTriggerTypeFragment == null) {
                        mTriggerTypeFragment = TrendsFragment.create(
                                genPDF,
                                position,
                                mGraphStats.getIntArray("TRENDS_TRIGGERTYPEWEEK"),
                                mGraphStats.getIntArray("TRENDS_TRIGGERTYPEMONTH"),
                                mGraphStats.getIntArray("TRENDS_TRIGGERTYPEYEAR"),
                                mGraphTitles.getStringArray("triggertypes"),
                                new int[]{arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK")) - mGraphStats.getIntArray("TRENDS_NUMSTRIGGERS")[0],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH")) - mGraphStats.getIntArray("TRENDS_NUMSTRIGGERS")[1],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR")) - mGraphStats.getIntArray("TRENDS_NUMSTRIGGERS")[2]}
                        );

                    }
                    return mTriggerTypeFragment;
                }
                case 6: {
                    if (mActivityFragment == null) {
                        mActivityFragment = TrendsFragment.create(
                                genPDF,
                                position,
                                mGraphStats.getIntArray("TRENDS_ACTIVITYWEEK"),
                                mGraphStats.getIntArray("TRENDS_ACTIVITYMONTH"),
                                mGraphStats.getIntArray("TRENDS_ACTIVITYYEAR"),
                                mGraphTitles.getStringArray("activitytypes"),
                                new int[]{arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK")) - mGraphStats.getIntArray("TRENDS_NUMSACTIVITIES")[0],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH")) - mGraphStats.getIntArray("TRENDS_NUMSACTIVITIES")[1],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR")) - mGraphStats.getIntArray("TRENDS_NUMSACTIVITIES")[2]}

                        );

                    }
                    return mActivityFragment;
                }
                case 7: {
                    if (mLocationFragment == null) {
                        mLocationFragment = TrendsFragment.create(
                                genPDF,
                                position,
                                mGraphStats.getIntArray("TRENDS_LOCATIONWEEK"),
                                mGraphStats.getIntArray("TRENDS_LOCATIONMONTH"),
                                mGraphStats.getIntArray("TRENDS_LOCATIONYEAR"),
                                mGraphTitles.getStringArray("locationtypes"),
                                new int[]{arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTWEEK")) - mGraphStats.getIntArray("TRENDS_NUMSLOCATIONS")[0],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTMONTH")) - mGraphStats.getIntArray("TRENDS_NUMSLOCATIONS")[1],
                                        arrayTotal(mGraphStats.getIntArray("TRENDS_SEIZURECOUNTYEAR")) - mGraphStats.getIntArray("TRENDS_NUMSLOCATIONS")[2]}
                        );

                    }
                    return mLocationFragment;
                }
            }
            // Only reached for a position outside 0 to 7, which getCount never produces.
            return null;
        }
    }
}
