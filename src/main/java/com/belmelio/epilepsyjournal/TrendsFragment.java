/*
 * Shows one page of seizure-trend charts, chosen by the page number in its arguments. Pages 0 and
 * 1 show week, month and year bar charts built from three series each; page 1 first divides every
 * value by 60000. Page 2 shows three period bar charts, and pages 3 to 7 show three pie charts
 * with a legend. The static factories pack data into the argument bundle, onCreate reads the page
 * and pdf flag and sizes the pies, and onCreateView fills the chart fields. animate, getBitmap and
 * setPieTextSize use those fields, so they only work after the view has been created for a
 * matching page.
 */
package com.belmelio.epilepsyjournal;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.belmelio.epilepsyjournal.helper_classes.BarGraphHelper2;
import com.belmelio.epilepsyjournal.helper_classes.BarGraphMainHelper;
import com.belmelio.epilepsyjournal.helper_classes.PieGraphHelper;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public class TrendsFragment extends Fragment {
    /**
     * Argument bundle keys; the page key decides which layout onCreateView inflates and which
     * charts getBitmap draws.
     */
    public static final String ARG_TRENDS_PAGE = "page";
    public static final String ARG_TRENDS_DATA_WEEK = "data_week";
    public static final String ARG_TRENDS_DATA_MONTH = "data_month";
    public static final String ARG_TRENDS_DATA_YEAR = "data_year";
    public static final String ARG_TRENDS_DATA_WEEK_RESCUE = "data_week_rescue";
    public static final String ARG_TRENDS_DATA_MONTH_RESCUE = "data_month_rescue";
    public static final String ARG_TRENDS_DATA_YEAR_RESCUE = "data_year_rescue";
    public static final String ARG_TRENDS_DATA_WEEK_VNS = "data_week_vns";
    public static final String ARG_TRENDS_DATA_MONTH_VNS = "data_month_vns";
    public static final String ARG_TRENDS_DATA_YEAR_VNS = "data_year_vns";
    /**
     * Labels for the pie slices and the legend; only the second factory stores them.
     */
    public static final String ARG_TRENGS_TITLES = "data_titles";
    /**
     * Three extra counts, one per period; when present, each pie gets one more slice at index 0, 1
     * or 2.
     */
    public static final String ARG_TRENDS_TOTAL_NUM = "totalNum";
    private static final String TAG = "TrendsFragment";
    private int mPageNumber;
    /**
     * Loaded from resources in onCreate; entries 1 to 3 become the pie center texts.
     */
    private String[] mGraphTitles;
    private ViewGroup mLegend;
    /**
     * Pie helpers are created once per fragment instance and reused if the view is built again.
     */
    private PieGraphHelper weekGraphHelper;
    private PieGraphHelper monthGraphHelper;
    private PieGraphHelper yearGraphHelper;
    /**
     * Chart references stay null until onCreateView inflates a page that contains them.
     */
    private PieChart pieWeek;
    private PieChart pieMonth;
    private PieChart pieYear;
    private BarChart barWeek;
    private BarChart barMonth;
    private BarChart barYear;
    private BarChart barPeriodDay;
    private BarChart barPeriodMonth;

    private BarChart barPeriodYear;
    /**
     * Pie diameter in pixels, worked out from the screen size in onCreate.
     */
    private int mSize;
    /**
     * Set true in onCreate and changed through setAnimate; animate does nothing while it is false.
     */
    private boolean mAnimate;
    /**
     * onCreate overwrites this with the "pdf" argument, so setGeneratePDF only matters after
     * onCreate and before onCreateView.
     */
    private boolean generatePDF = false;

    /**
     * Factory for the bar pages: for each of week, month and year it stores a main, a rescue and a
     * VNS array. It sets no "pdf", titles or totalNum entries, so generatePDF reads false.
     */
    public static TrendsFragment create(int pageNumber, int[] x0, int[] x1, int[] x2,
                                        int[] x0R, int[] x1R, int[] x2R,
                                        int[] x0V, int[] x1V, int[] x2V) {
        TrendsFragment fragment = new TrendsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRENDS_PAGE, pageNumber);
        args.putIntArray(ARG_TRENDS_DATA_WEEK, x0);
        args.putIntArray(ARG_TRENDS_DATA_MONTH, x1);
        args.putIntArray(ARG_TRENDS_DATA_YEAR, x2);
        args.putIntArray(ARG_TRENDS_DATA_WEEK_RESCUE, x0R);
        args.putIntArray(ARG_TRENDS_DATA_MONTH_RESCUE, x1R);
        args.putIntArray(ARG_TRENDS_DATA_YEAR_RESCUE, x2R);
        args.putIntArray(ARG_TRENDS_DATA_WEEK_VNS, x0V);
        args.putIntArray(ARG_TRENDS_DATA_MONTH_VNS, x1V);
        args.putIntArray(ARG_TRENDS_DATA_YEAR_VNS, x2V);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for the pie pages: one array per period plus slice titles, optional extra counts and
     * the pdf flag.
     */
    public static TrendsFragment create(boolean pdf, int pageNumber, int[] x0, int[] x1, int[] x2, String[] titles, int[] totalNum) {
        TrendsFragment fragment = new TrendsFragment();
        Bundle args = new Bundle();
        args.putBoolean("pdf", pdf);
        args.putInt(ARG_TRENDS_PAGE, pageNumber);
        args.putIntArray(ARG_TRENDS_DATA_WEEK, x0);
        args.putIntArray(ARG_TRENDS_DATA_MONTH, x1);
        args.putIntArray(ARG_TRENDS_DATA_YEAR, x2);
        args.putStringArray(ARG_TRENGS_TITLES, titles);
        args.putIntArray(ARG_TRENDS_TOTAL_NUM, totalNum);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds new layout params of the view's own runtime class through its (width, height)
     * constructor, so the parent's params subclass is kept. Other fields such as margins are not
     * copied. Any failure, including a view with no params, is printed and the view keeps its old
     * params.
     */
    private void resizeView(View view, int newWidth, int newHeight){
        try {
            Constructor<? extends ViewGroup.LayoutParams> ctor = view.getLayoutParams().getClass().getDeclaredConstructor(int.class, int.class);
            view.setLayoutParams(ctor.newInstance(newWidth, newHeight));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the current page's charts are non-null, hence the checks. Pies sweep in over 1400 ms
     * with ease-in-out and lose their entry labels. Bars grow on both axes over 800 ms.
     */
    public void animate() {
        if (mAnimate) {
            if (pieWeek != null) {
                pieWeek.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                pieWeek.setDrawEntryLabels(false);
            }
            if (pieMonth != null) {
                pieMonth.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                pieMonth.setDrawEntryLabels(false);
            }
            if (pieYear != null) {
                pieYear.animateY(1400, Easing.EasingOption.EaseInOutQuad);
                pieYear.setDrawEntryLabels(false);
            }
            if (barPeriodDay != null) {
                barPeriodDay.animateXY(800, 800);
            }
            if (barPeriodMonth != null) {
                barPeriodMonth.animateXY(800, 800);
            }
            if (barPeriodYear != null) {
                barPeriodYear.animateXY(800, 800);
            }
            if (barWeek != null) {
                barWeek.animateXY(800, 800);
            }
            if (barMonth != null) {
                barMonth.animateXY(800, 800);
            }
            if (barYear != null) {
                barYear.animateXY(800, 800);
            }
        }
    }

    /**
     * Returns a new array one longer and leaves the input unchanged, e.g. {2, 1} plus 5 gives {2,
     * 1, 5}.
     */
    int[] appendInt(int[] arr, int element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    /**
     * Same as appendInt for strings; used to add the "no data" label after the slice titles.
     */
    String[] appendString(String[] arr, String element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    /**
     * Draws the current page's charts side by side or stacked onto one white bitmap for the PDF,
     * then scales it by the ratio of TrendsActivity.pdfResolution to the bitmap density. RGB_565
     * has no alpha channel, so every area is painted white first.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Bar pages: a strip three charts wide, sized from the week chart, e.g. 300x400 charts
        // give 900x400. One scratch bitmap is reused for week, month and year in turn, and each is
        // copied to x = 0, width and 2*width.
        if(mPageNumber == 0 || mPageNumber == 1){
            int width = barWeek.getWidth();
            int height = barWeek.getHeight();
            bitmap = Bitmap.createBitmap(width * 3, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(b);
            barWeek.draw(c);
            canvas.drawBitmap(b, 0, 0, null);
            barMonth.draw(c);
            canvas.drawBitmap(b, width, 0, null);
            barYear.draw(c);
            canvas.drawBitmap(b, 2 * width, 0, null);
            b.recycle();
        } else if (mPageNumber == 2) {
            int width = barPeriodDay.getWidth();
            int height = barPeriodDay.getHeight();
            int total_height = height + 30;
            bitmap = Bitmap.createBitmap(width * 3, total_height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            barPeriodDay.draw(c);
            canvas.drawBitmap(b, 0, 0, null);
            c.drawColor(Color.WHITE);
            barPeriodYear.draw(c);
            canvas.drawBitmap(b, 2 * width, 0, null);
            c.drawColor(Color.WHITE);
            barPeriodMonth.draw(c);
            canvas.drawBitmap(Bitmap.createScaledBitmap(b, width, total_height, true), width, 0, null);
            b.recycle();
        } else {
            int width = pieWeek.getWidth();
            int height = pieWeek.getHeight();
            bitmap = Bitmap.createBitmap(width, (int) (4.5 * height), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            pieWeek.draw(c);
            canvas.drawBitmap(b, 0, 0, null);
            c.drawColor(Color.WHITE);
            pieMonth.draw(c);
            canvas.drawBitmap(b, 0, height, null);
            b.recycle();
            b = Bitmap.createBitmap(width, (int) (2.5 * height), Bitmap.Config.RGB_565);
            c = new Canvas(b);
            c.drawColor(Color.WHITE);
            pieYear.draw(c);
            canvas.drawBitmap(b, 0, 2 * height, null);
            b.recycle();
        }
        return MainActivity.getResizedBitmap(bitmap, TrendsActivity.pdfResolution / bitmap.getDensity());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories set arguments, so getArguments is expected to be non-null here.
        mPageNumber = getArguments().getInt(ARG_TRENDS_PAGE);
        // A missing "pdf" entry reads as false, which is the case for the first factory.
        generatePDF = getArguments().getBoolean("pdf");
        mAnimate = true;
        mGraphTitles = getResources().getStringArray(R.array.graph_title);
        // w is the screen width, h is the screen height minus 100 dp, and m is 50 dp, all in
        // pixels.
        int width = BarGraphMainHelper.getScreenWidth(getActivity().getApplicationContext());
        int height = BarGraphMainHelper.getScreenHeight(getActivity().getApplicationContext())
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
        float m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());
        // pie size from the smaller root of a quadratic in the screen dimensions
        float n = -(m * 4 + width * 4 + height);
        float o = width * width + height * height / 4 - m * m;
        // The result is -n minus the square root of the discriminant, which is twice the smaller
        // root of x² + n·x + o. Example: 1080x1920 at density 3 gives h = 1620 and m = 150, so n =
        // -6540 and o = 1800000. The square root of 35571600 is about 5964.19, so mSize =
        // round(575.81) = 576.
        mSize = (int) Math.round(-n - Math.sqrt(n * n - o * 4));
    }

    @SuppressLint("ResourceAsColor")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        ViewGroup rootView;
        // The font is loaded from assets each time the view is created and applied to the chart
        // titles.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf");
        switch (mPageNumber) {
            case 0: //bar graphs page
            case 1: { //same graphs, values converted from milliseconds to minutes
                rootView = (ViewGroup)inflater
                        .inflate(R.layout.fragment_trends_bargraphs2, container, false);
                barWeek = (BarChart) rootView.findViewById(R.id.bar_lastweek);
                barMonth = (BarChart) rootView.findViewById(R.id.bar_lastmonth);
                barYear = (BarChart) rootView.findViewById(R.id.bar_lastyear);

                TextView titleWeek = (TextView) rootView.findViewById(R.id.trends_title_week);
                TextView titleMonth = (TextView) rootView.findViewById(R.id.trends_title_month);
                TextView titleYear = (TextView) rootView.findViewById(R.id.trends_title_year);
                titleWeek.setTypeface(typeface);
                titleMonth.setTypeface(typeface);
                titleYear.setTypeface(typeface);

                if(getActivity()==null) return rootView;
                BarGraphMainHelper weekHelper = new BarGraphMainHelper(getActivity(),BarGraphMainHelper.GRAPH_WEEK);
                BarGraphMainHelper monthHelper = new BarGraphMainHelper(getActivity(),BarGraphMainHelper.GRAPH_MONTH);
                BarGraphMainHelper yearHelper = new BarGraphMainHelper(getActivity(),BarGraphMainHelper.GRAPH_YEAR);

                weekHelper.initializeGraph(barWeek);
                monthHelper.initializeGraph(barMonth);
                yearHelper.initializeGraph(barYear);

                // The week and year legends are turned off; the month chart's legend is left as
                // its helper set it.
                barWeek.getLegend().setEnabled(false);
                barYear.getLegend().setEnabled(false);


                // Page 0 passes the argument arrays to the helpers unchanged.
                if(mPageNumber == 0) {
                    weekHelper.updatePlot(getArguments().getIntArray(ARG_TRENDS_DATA_WEEK), getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_VNS));

                    monthHelper.updatePlot(getArguments().getIntArray(ARG_TRENDS_DATA_MONTH), getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_VNS));

                    yearHelper.updatePlot(getArguments().getIntArray(ARG_TRENDS_DATA_YEAR), getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_VNS));
                } else {
                    // Works on copies so the in-place division below leaves the argument arrays in
                    // their original units if the view is created again.
                    int[] week = getArguments().getIntArray(ARG_TRENDS_DATA_WEEK).clone();
                    int[] weekResc = getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_RESCUE).clone();
                    int[] weekVNS = getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_VNS).clone();
                    int[] month = getArguments().getIntArray(ARG_TRENDS_DATA_MONTH).clone();
                    int[] monthResc = getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_RESCUE).clone();
                    int[] monthVNS = getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_VNS).clone();
                    int[] year = getArguments().getIntArray(ARG_TRENDS_DATA_YEAR).clone();
                    int[] yearResc = getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_RESCUE).clone();
                    int[] yearVNS = getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_VNS).clone();

                    // The rescue and VNS arrays must be at least as long as the main array of the
                    // same period. Integer division truncates, e.g. 150000 becomes 2.
                    for(int i=0; i< week.length; i++){
                        week[i] /= 1000*60;
                        weekResc[i] /= 1000*60;
                        weekVNS[i] /= 1000*60;
                    }
                    for(int i=0; i< month.length; i++){
                        month[i] /= 1000*60;
                        monthResc[i] /= 1000*60;
                        monthVNS[i] /= 1000*60;
                    }
                    for(int i=0; i< year.length; i++){
                        year[i] /= 1000*60;
                        yearResc[i] /= 1000*60;
                        yearVNS[i] /= 1000*60;
                    }

                    weekHelper.updatePlot(week, weekResc, weekVNS);

                    monthHelper.updatePlot(month, monthResc, monthVNS);

                    yearHelper.updatePlot(year, yearResc, yearVNS);
                }
                break;
            }
            case 2: {
                rootView = (ViewGroup)inflater
                        .inflate(R.layout.fragment_trends_bargraphs_period, container, false);

                barPeriodDay = (BarChart) rootView.findViewById(R.id.bar_day);
                barPeriodMonth = (BarChart) rootView.findViewById(R.id.bar_month);
                barPeriodYear = (BarChart) rootView.findViewById(R.id.bar_year);

                TextView titleDay = (TextView) rootView.findViewById(R.id.trends_distribution_title_day);
                TextView titleMonth = (TextView) rootView.findViewById(R.id.trends_distribution_title_month);
                TextView titleYear = (TextView) rootView.findViewById(R.id.trends_distribution_title_year);
                titleDay.setTypeface(typeface);
                titleMonth.setTypeface(typeface);
                titleYear.setTypeface(typeface);


                // Page 2 uses the overlay variant of the second bar helper, fed from the same
                // week, month and year keys as the bar pages.
                BarGraphHelper2 dayHelper = new BarGraphHelper2(getContext(), BarGraphHelper2.GRAPH_DAY);
                dayHelper.initializeGraph(barPeriodDay);
                dayHelper.updatePlotOverlay(getArguments().getIntArray(ARG_TRENDS_DATA_WEEK), getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_WEEK_VNS));


                BarGraphHelper2 monthHelper = new BarGraphHelper2(getContext(), BarGraphHelper2.GRAPH_WEEK);
                monthHelper.initializeGraph(barPeriodMonth);
                monthHelper.updatePlotOverlay(getArguments().getIntArray(ARG_TRENDS_DATA_MONTH), getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_MONTH_VNS));


                BarGraphHelper2 yearHelper = new BarGraphHelper2(getContext(), BarGraphHelper2.GRAPH_YEAR);
                yearHelper.initializeGraph(barPeriodYear);
                yearHelper.updatePlotOverlay(getArguments().getIntArray(ARG_TRENDS_DATA_YEAR), getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_RESCUE), getArguments().getIntArray(ARG_TRENDS_DATA_YEAR_VNS));
                break;
            }
            // Pages 3 to 7 share one pie layout and differ only in the data their arguments carry.
            case 3: // pie graphs page
            case 4:
            case 5:
            case 6:
            case 7: {
                rootView = (ViewGroup)inflater.inflate(R.layout.fragment_trends_piegraph, container, false);
                pieWeek = (PieChart) rootView.findViewById(R.id.pie1);
                pieMonth = (PieChart) rootView.findViewById(R.id.pie2);
                pieYear = (PieChart) rootView.findViewById(R.id.pie3);
                mLegend = (ViewGroup) rootView.findViewById(R.id.trends_legend);

                if(weekGraphHelper == null)
                    weekGraphHelper = new PieGraphHelper(getActivity().getBaseContext(), mSize);
                if(monthGraphHelper == null)
                    monthGraphHelper = new PieGraphHelper(getActivity().getBaseContext(), mSize);
                if(yearGraphHelper == null)
                    yearGraphHelper = new PieGraphHelper(getActivity().getBaseContext(), mSize);

                // Spaces become line breaks so each title stacks inside the pie hole, e.g. "A B"
                // becomes "A\nB".
                pieWeek.setCenterText(mGraphTitles[1].replace(" ", "\n"));
                pieMonth.setCenterText(mGraphTitles[2].replace(" ", "\n"));
                pieYear.setCenterText(mGraphTitles[3].replace(" ", "\n"));

                pieWeek.getLegend().setEnabled(false);
                pieMonth.getLegend().setEnabled(false);

                // Only the year pie can show a built-in legend. For the PDF it sits below the
                // chart, vertical, with 12-point text. On screen it is turned off and the separate
                // legend view is filled further down.
                Legend legend = pieYear.getLegend();
                if(!generatePDF){
                    legend.setEnabled(false);
                } else {
                    legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
                    legend.setOrientation(Legend.LegendOrientation.VERTICAL);
                    legend.setTextSize(12f);
                }



                int[] week;
                int[] month;
                int[] year ;


                // With totalNum present, each pie gets the period's extra count as a last slice
                // labelled "no data". For example, week {2, 1} with totalNum[0] = 5 is plotted as
                // {2, 1, 5}. totalNum must have at least three entries.
                if(getArguments().getIntArray(ARG_TRENDS_TOTAL_NUM) != null) {
                    week = getArguments().getIntArray(ARG_TRENDS_DATA_WEEK);
                    weekGraphHelper.initializeGraph(pieWeek);
                    weekGraphHelper.updatePlot(appendInt(week, getArguments().getIntArray(ARG_TRENDS_TOTAL_NUM)[0]),
                            appendString(getArguments().getStringArray(ARG_TRENGS_TITLES), getResources().getString(R.string.nodata)));

                    month = getArguments().getIntArray(ARG_TRENDS_DATA_MONTH);
                    monthGraphHelper.initializeGraph(pieMonth);
                    monthGraphHelper.updatePlot(appendInt(month, getArguments().getIntArray(ARG_TRENDS_TOTAL_NUM)[1]),
                            appendString(getArguments().getStringArray(ARG_TRENGS_TITLES), getResources().getString(R.string.nodata)));


                    year = getArguments().getIntArray(ARG_TRENDS_DATA_YEAR);

                    yearGraphHelper.initializeGraph(pieYear);
                    yearGraphHelper.updatePlot(appendInt(year, getArguments().getIntArray(ARG_TRENDS_TOTAL_NUM)[2]),
                            appendString(getArguments().getStringArray(ARG_TRENGS_TITLES), getResources().getString(R.string.nodata)));
                } else {
                    week = getArguments().getIntArray(ARG_TRENDS_DATA_WEEK);
                    weekGraphHelper.initializeGraph(pieWeek);
                    weekGraphHelper.updatePlot(week, getArguments().getStringArray(ARG_TRENGS_TITLES));

                    month = getArguments().getIntArray(ARG_TRENDS_DATA_MONTH);
                    monthGraphHelper.initializeGraph(pieMonth);
                    monthGraphHelper.updatePlot(month, getArguments().getStringArray(ARG_TRENGS_TITLES));


                    year = getArguments().getIntArray(ARG_TRENDS_DATA_YEAR);

                    yearGraphHelper.initializeGraph(pieYear);
                    yearGraphHelper.updatePlot(year, getArguments().getStringArray(ARG_TRENGS_TITLES));

                }
                // On screen all three pies get the square mSize, and the separate legend view is
                // built from the year data.
                if(!generatePDF) {
                    weekGraphHelper.setSize(mSize, mSize);
                    monthGraphHelper.setSize(mSize, mSize);
                    yearGraphHelper.setSize(mSize, mSize);


                    // One flag per year value plus one extra slot, which stays true for the
                    // appended "no data" label. Year values of zero hide their legend rows, e.g.
                    // year {4, 0, 2} gives {true, false, true, true}.
                    boolean[] display = new boolean[year.length + 1];
                    Arrays.fill(display, true);
                    for (int i = 0; i < year.length; i++) {
                        if (year[i] == 0)
                            display[i] = false;
                    }
                    if (getArguments().getIntArray(ARG_TRENDS_TOTAL_NUM) != null)
                        KetoDietCompareFragment.addLegend(
                                getContext(),
                                mLegend,
                                appendString(getArguments().getStringArray(ARG_TRENGS_TITLES), getResources().getString(R.string.nodata)),
                                display);
                    else
                        KetoDietCompareFragment.addLegend(
                                getContext(),
                                mLegend,
                                getArguments().getStringArray(ARG_TRENGS_TITLES),
                                display);
                } else {
                    // In PDF mode the year pie is given enough minimum height for the chart plus
                    // the legend's needed height, spacing and offset below it.
                    pieYear.setMinimumHeight(mSize + (int) (legend.mNeededHeight + legend.getYEntrySpace() + legend.getYOffset()));

                }
                break;
            }

            // Any other page number gets the bar layout, but no chart fields are assigned and no
            // data is plotted.
            default:
                rootView = (ViewGroup)inflater
                        .inflate(R.layout.fragment_trends_bargraphs2, container, false);
                break;
        }
        return rootView;
    }




    public void setAnimate(boolean mAnimate) {
        this.mAnimate = mAnimate;
    }


    /**
     * Needs a pie page whose charts already hold data; the same value text size is applied to all
     * three pies.
     */
    public void setPieTextSize(float textSize) {
        PieData data1 = pieWeek.getData();
        data1.setValueTextSize(textSize);
        PieData data2 = pieMonth.getData();
        data2.setValueTextSize(textSize);
        PieData data3 = pieYear.getData();
        data3.setValueTextSize(textSize);
    }

    /**
     * Takes effect at the next onCreateView; a later onCreate would reset it from the arguments.
     */
    public void setGeneratePDF(boolean b) {
        generatePDF = b;
       
    }

}
