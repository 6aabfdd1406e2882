package com.belmelio.epilepsyjournal;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trends, sharing and the three PDF reports, reached from the main screen's menu. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest extends AppTest {
    private MainActivity main;
    private Intent request;
    private int picked;

    /** Two seizures, 2 and 50 hours back (same hour of day): a Tonic one with rescue, VNS and a trigger, and an Absence one. */
    private MainActivity start() {
        String[] a = ago(2), b = ago(50);
        SeizureModel s = seizure(a[0], a[1], "2:00", "Tonic");
        s.setRescuemed("1");
        s.setVns("0:20");
        s.setTrigger("Stress");
        DbHelper.getInstance(app).insertSeizure(s);
        DbHelper.getInstance(app).insertSeizure(seizure(b[0], b[1], "1:00", "Absence"));
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return main;
    }

    private static String[] ago(int hours) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()).split(" ");
    }

    /** Runs the main looper while background work goes on, at most ~30 s. */
    private static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
    }

    /** The screen the main screen started for a result, built as the system would. */
    private <T extends Activity> T open(Class<T> type) {
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().visible().get();
    }

    /** The next request the screen makes for a result, waiting for it. */
    private static Intent requested(Activity screen) throws Exception {
        final IntentForResult[] next = new IntentForResult[1];
        until(() -> (next[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        return next[0].intent;
    }

    /** Answers the screen's ACTION_CREATE_DOCUMENT with a file of ours, as the document picker would. */
    private Uri pick(Activity screen, int title) throws Exception {
        Intent create = requested(screen);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("application/pdf", create.getType());
        assertEquals(app.getString(title), create.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(app.getCacheDir(), "report" + ++picked + ".pdf");
        Uri uri = Uri.fromFile(file);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new FileOutputStream(file));
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** The next activity started with this action, skipping others. */
    private Intent started(String action) throws Exception {
        final Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && action.equals(next[0].getAction()));
        return next[0];
    }

    /** Opens the report as its viewer would: checks its size and title and returns its text. */
    private String read(Uri uri, PDRectangle size, int title, int images) throws Exception {
        try (PDDocument document = PDDocument.load(new File(uri.getPath()))) {
            assertEquals(1, document.getNumberOfPages());
            assertEquals(size.toString(), document.getPage(0).getMediaBox().toString());
            int count = 0;
            for (COSName ignored : document.getPage(0).getResources().getXObjectNames()) count++;
            assertEquals(images, count);
            String text = new PDFTextStripper().getText(document);
            assertTrue(text, text.startsWith(app.getString(title)));
            return text;
        }
    }

    /** Per data set of a chart on the page: the sum of its values; for a pie, its slices as label=value. */
    private static String data(View page, int chart) {
        ChartData data = ((Chart<?>) page.findViewById(chart)).getData();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            DataSet<?> set = data.getDataSetByIndex(i);
            float sum = 0;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e instanceof PieEntry) text.append(((PieEntry) e).getLabel()).append('=').append((int) e.getY()).append(' ');
                sum += e.getY();
            }
            if (!(set instanceof PieDataSet)) text.append((int) sum).append(' ');
        }
        return text.toString().trim();
    }

    /** Turns the trends pager to a page, as a swipe would, and returns the page's view. */
    private static View page(TrendsActivity trends, int position) {
        ((ViewPager) trends.findViewById(R.id.trends_pager)).setCurrentItem(position);
        idle();
        return trends.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.trends_pager + ":" + position).getView();
    }

    @Test
    public void trendPagesShowTheRecords() throws Exception {
        prefs().edit().putBoolean("vnsenable", true).commit();
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_trends));
        TrendsActivity trends = open(TrendsActivity.class);

        // Seizures, rescue and VNS in the last week, 4 weeks and 12 months.
        View counts = page(trends, 0);
        for (int chart : new int[]{R.id.bar_lastweek, R.id.bar_lastmonth, R.id.bar_lastyear}) assertEquals("2 1 1", data(counts, chart));
        // Minutes: 2:00 + 1:00; the rescue and VNS seizure lasted 2:00.
        assertEquals("3 2 2", data(page(trends, 1), R.id.bar_lastweek));
        // By hour, weekday and month, with a seizure, a VNS and a rescue bar for each.
        View period = page(trends, 2);
        int hour = Integer.parseInt(ago(2)[1].substring(0, 2));
        assertEquals(2f, ((Chart<?>) period.findViewById(R.id.bar_day)).getData().getDataSetByIndex(0).getEntryForIndex(3 * hour).getY(), 0f);
        assertEquals("4 4", data(period, R.id.bar_month) + " " + data(period, R.id.bar_year));
        assertEquals("0:31-1:00=1 1:01-2:00=1", data(page(trends, 3), R.id.pie3));
        assertEquals("Absence=1 Tonic=1", data(page(trends, 4), R.id.pie1));
        assertEquals("Stress=1 No data=1", data(page(trends, 5), R.id.pie2));
        assertEquals("No data=2", data(page(trends, 7), R.id.pie3));
    }

    @Test
    public void trendMinutesKeepWhatCameBeforeABlankDuration() throws Exception {
        // Stored before the two of start(): a 1:00 seizure, then one whose duration was left blank.
        String[] a = ago(3), b = ago(4);
        DbHelper.getInstance(app).insertSeizure(seizure(a[0], a[1], "1:00", "Tonic"));
        DbHelper.getInstance(app).insertSeizure(seizure(b[0], b[1], " ", "Tonic"));
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_trends));
        TrendsActivity trends = open(TrendsActivity.class);

        // Minutes in the four weeks: 1:00 + 2:00 + 1:00; the rescue seizure lasted 2:00.
        assertEquals("4 2", data(page(trends, 1), R.id.bar_lastmonth));
    }

    @Test
    public void shareSendsTheVisiblePageAsPng() throws Exception {
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, new IntentFilter(Intent.ACTION_SEND, "image/png"));
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_trends));
        TrendsActivity trends = open(TrendsActivity.class);
        page(trends, 4);

        // Tapping the share item: the menu calls the screen first, then the provider fills its list.
        trends.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_trends));
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                ((Toolbar) trends.findViewById(R.id.toolbar6)).getMenu().findItem(R.id.action_share_trends));
        RoboSubMenu targets = new RoboSubMenu(trends);
        provider.onPrepareSubMenu(targets);
        ((RoboMenuItem) targets.getItem(0)).click();

        Intent send = started(Intent.ACTION_SEND);
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(target + " image/png Epilepsy Journal com.belmelio.epilepsyjournal.fileprovider",
                send.getComponent() + " " + send.getType() + " " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + png.getAuthority());
        Bitmap image = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(png));
        View container = trends.findViewById(R.id.trend_container);
        assertEquals(container.getWidth() + "x" + container.getHeight(), image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void trendsPdfIsSavedToThePickedDocumentAndOpened() throws Exception {
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_trends));
        TrendsActivity trends = open(TrendsActivity.class);
        trends.onOptionsItemSelected(new RoboMenuItem(R.id.action_generatepdftrends));
        Uri uri = pick(trends, R.string.pdftrends_filename);

        Intent view = started(Intent.ACTION_VIEW);
        assertEquals(uri + " application/pdf", view.getData() + " " + view.getType());
        // No SIM: the device locale (en-US) chooses Letter. Images: the distribution bars, five pies, the logo.
        String text = read(uri, PDRectangle.LETTER, R.string.report_trends_title, 7);
        for (String title : Arrays.copyOfRange(app.getResources().getStringArray(R.array.trends_page_titles), 2, 8)) assertTrue(title, text.contains(title));
    }

    @Test
    public void trendsPdfIsSavedAfterTheScreenIsRotated() throws Exception {
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_trends));
        ActivityController<TrendsActivity> controller = Robolectric.buildActivity(TrendsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().visible();
        // The pages the report draws from were made before the rotation and come back restored.
        page(controller.get(), 2);
        controller.recreate();
        TrendsActivity trends = controller.get();
        trends.onOptionsItemSelected(new RoboMenuItem(R.id.action_generatepdftrends));
        Uri uri = pick(trends, R.string.pdftrends_filename);

        assertEquals(uri, started(Intent.ACTION_VIEW).getData());
        read(uri, PDRectangle.LETTER, R.string.report_trends_title, 7);
    }

    @Test
    public void medicationPdfHoldsCardsTimelineAndEffectiveness() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DbHelper.getInstance(app).insertMedication(new MedicationItem(0, "2024-01-01", " ", "Keppra", "500 mg",
                new String[]{"08:00", "20:00", "null", "null"}, 0, 1, false, "keppra", null, 1));
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_medications));
        MedicationSectionActivity meds = open(MedicationSectionActivity.class);
        until(() -> !meds.isProgressDialogShowing());
        int cards = ((MedicationFragment) meds.getSupportFragmentManager().getFragments().get(0)).getFullMedicationList().size();
        meds.onOptionsItemSelected(new RoboMenuItem(R.id.action_medicationpdf));
        Uri uri = pick(meds, R.string.pdfmedication_filename);

        assertEquals(uri, started(Intent.ACTION_VIEW).getData());
        // One image per list row (headers included), the timeline, the effectiveness chart and the logo.
        read(uri, PDRectangle.A4, R.string.app_medication_name, cards + 3);
    }

    @Test
    public void ketoPdfHoldsSnapshotsComparisonAndDietCard() throws Exception {
        KetoActivity keto = ketoWithDiet();
        keto.onOptionsItemSelected(new RoboMenuItem(R.id.action_ketopdf));
        graphs(keto);
        Uri uri = pick(keto, R.string.pdfKeto_filename);

        assertEquals(uri, started(Intent.ACTION_VIEW).getData());
        // Week, month and year snapshots, the comparison graph, the diet card and the logo.
        read(uri, PDRectangle.LETTER, R.string.report_keto_title, 6);
    }

    @Test
    public void cancelledKetoReportTakesItsProgressDialogAway() throws Exception {
        KetoActivity keto = ketoWithDiet();
        // First the diet screen that prepares the pictures is cancelled, then the document picker.
        keto.onOptionsItemSelected(new RoboMenuItem(R.id.action_ketopdf));
        assertTrue(keto.isProgressDialogShowing());
        shadowOf(keto).receiveResult(requested(keto), Activity.RESULT_CANCELED, null);
        assertFalse(keto.isProgressDialogShowing());
        keto.onOptionsItemSelected(new RoboMenuItem(R.id.action_ketopdf));
        graphs(keto);
        shadowOf(keto).receiveResult(requested(keto), Activity.RESULT_CANCELED, null);
        assertFalse(keto.isProgressDialogShowing());
    }

    @Test
    public void reportsRunHandsBackEachDocumentAndTheMainScreenOpensThem() throws Exception {
        prefs().edit().putBoolean("ketoenable", true).putBoolean("openketoreport", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storeDiet();
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_reports));
        List<Uri> uris = new ArrayList<>();
        int[] titles = {R.string.pdftrends_filename, R.string.pdfmedication_filename, R.string.pdfKeto_filename};
        for (Class<? extends Activity> type : Arrays.asList(TrendsActivity.class, MedicationSectionActivity.class, KetoActivity.class)) {
            Activity screen = open(type);
            assertTrue(request.getBooleanExtra("generateOnly", false));
            if (screen instanceof KetoActivity) graphs(screen);
            Uri uri = pick(screen, titles[uris.size()]);
            uris.add(uri);
            until(screen::isFinishing);
            Intent result = shadowOf(screen).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(result.getBooleanExtra("generateOnly", false));
            assertEquals(uri, result.getParcelableExtra("uri"));
            assertTrue(new File(uri.getPath()).length() > 0);
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        }
        // Only the main screen opens them, in order, once all three are written (newest start comes first here).
        List<Uri> opened = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) opened.add(0, next.getData());
        }
        assertEquals(uris, opened);
    }

    /** The keto screen opened from the main screen's menu and loaded, with one diet stored. */
    private KetoActivity ketoWithDiet() throws Exception {
        prefs().edit().putBoolean("ketoenable", true).commit();
        storeDiet();
        start().onOptionsItemSelected(new RoboMenuItem(R.id.action_keto));
        KetoActivity keto = open(KetoActivity.class);
        until(() -> !keto.isProgressDialogShowing());
        return keto;
    }

    /** An open classic diet started 30 days back. */
    private void storeDiet() {
        DietModel d = new DietModel();
        d.setDate_start(KetoDietActivity.formatDateDiet.format(new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)));
        d.setDate_end(" ");
        d.setType(0);
        d.setProtein("20.0");
        d.setCarbs("10.0");
        d.setFat("60.0");
        d.setMct("0.0");
        d.setNote(" ");
        DbHelper.getInstance(app).insertDiet(d);
    }

    /** The keto screen's report first has the diet screen save its card and comparison graph. */
    private void graphs(Activity keto) throws Exception {
        Intent get = requested(keto);
        assertTrue(get.getBooleanExtra("getGraph", false));
        KetoDietActivity diets = Robolectric.buildActivity(KetoDietActivity.class, get).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new File(app.getFilesDir(), "card").length() > 0 && new File(app.getFilesDir(), "graph").length() > 0);
        shadowOf(keto).receiveResult(get, shadowOf(diets).getResultCode(), shadowOf(diets).getResultIntent());
    }
}
