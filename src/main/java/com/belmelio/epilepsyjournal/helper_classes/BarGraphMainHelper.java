/*
 * Configures an interactive MPAndroidChart bar chart for one of six views and fills it with either
 * one float series or up to three overlaid count series. initializeGraph must run first. It stores
 * the chart, loads the typeface and installs an x-axis formatter that labels slot indices relative
 * to the current time, so for the five time views the highest slot is the present hour, day, week,
 * month or year. Both update methods build their series through getBarDataSet, raise the y-axis
 * top when values reach 4, and set the value-label limit from the bar count. Preferences decide
 * which extra series are drawn.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.belmelio.epilepsyjournal.MainActivity;
import com.belmelio.epilepsyjournal.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BarGraphMainHelper {

    private Context context;
    /**
     * View type, one of the GRAPH_ constants; it fixes the x-axis label count and which branch the
     * formatter takes.
     */
    private int graph;
    private Typeface tf;
    public static final int GRAPH_DAY=0, GRAPH_WEEK=1, GRAPH_MONTH=2, GRAPH_YEAR=3, GRAPH_ALL_YEARS=4, GRAPH_EFFECTIVENESS=5;
    private BarChart barChart;

    private final String TAG = "LineGraphMainHelper";

    //constructor
    public BarGraphMainHelper(Context context, int graph) {
        this.context = context;
        this.graph = graph;
    }

    /**
     * Builds one series with bar i at x = i. Bars are filled with the color at alpha 150 of 255,
     * so overlapping series show through, while value text keeps the full color. This float
     * overload also sets the accent color for highlighted bars, and updatePlot(float[]) makes
     * those bars tappable.
     */
    private BarDataSet getBarDataSet(float[] data, String label, int color) {

        ArrayList<BarEntry> entries = new ArrayList<>();
        for(int i=0; i<data.length; ++i) {
            entries.add(new BarEntry(i, data[i]));
        }

        BarDataSet temp_dataset = new BarDataSet(entries, label);
        temp_dataset.setColor(ColorUtils.setAlphaComponent(color, 150));
        temp_dataset.setValueTextColor(color);
        temp_dataset.setDrawValues(true);
        temp_dataset.setValueTextSize(8f);
        int accentColor = ContextCompat.getColor(context,R.color.colorAccent);
        temp_dataset.setHighLightColor(accentColor);
        return temp_dataset;
    }

    /**
     * Same as the float overload but for count arrays, and it sets no highlight color.
     */
    private BarDataSet getBarDataSet(int[] data, String label, int color) {

        ArrayList<BarEntry> entries = new ArrayList<>();
        for(int i=0; i<data.length; ++i) {
            entries.add(new BarEntry(i, data[i]));
        }

        BarDataSet temp_dataset = new BarDataSet(entries, label);
        temp_dataset.setColor(ColorUtils.setAlphaComponent(color, 150));
        temp_dataset.setValueTextColor(color);
        temp_dataset.setDrawValues(true);
        temp_dataset.setValueTextSize(8f);
        return temp_dataset;
    }

    /**
     * Returns the default display's height in pixels, falling back to the older getWidth and
     * getHeight when getSize is missing at runtime.
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.y;
    }

    /**
     * Works like getScreenHeight but returns the width.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager)
                context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        try {
            display.getSize(size);
        } catch (NoSuchMethodError ignore) {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size.x;
    }

    public void initializeGraph(BarChart barChart) {

        this.barChart = barChart;

        //set typeface
        tf = Typeface.createFromAsset(context.getAssets(), "AllerRegular.ttf");

        //disable description
        barChart.setDescription("");

        // enable touch gestures
        barChart.setTouchEnabled(true);

        // enable scaling and dragging
        barChart.setDragEnabled(true);
        barChart.setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        barChart.setPinchZoom(true);

        barChart.setExtraBottomOffset(5f);

        // Tapping starts disabled; updatePlot(float[]) turns it on for the single-series view.
        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);

        barChart.setFitBars(true);

        //set legend
        Legend legend = barChart.getLegend();
        legend.setEnabled(true);
        legend.setTypeface(tf);
        legend.setWordWrapEnabled(true);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);

        //set yaxis
        YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTypeface(tf);
        // Starts the y axis at a fixed 0 to 4.5. The update methods raise the maximum when the
        // data reaches 4 and set it back to 4.5 for a later, smaller data set.
        leftAxis.setAxisMaxValue(4.5f);
        leftAxis.setGranularity(1f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        YAxis rightAxis = barChart.getAxisRight();
        rightAxis.setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        int label_count;
        // Label counts follow the slot counts: 12 for months and 10 for years. Every other view,
        // including day and effectiveness, gets about 5.
        switch (graph) {
            case GRAPH_WEEK:
            case GRAPH_MONTH:
            default:
                label_count = 5;
                break;
            case GRAPH_YEAR:
                label_count=12;
                break;
            case GRAPH_ALL_YEARS:
                label_count=10;
                break;
        }
        xAxis.setLabelCount(label_count, false);      //about the given number of labels, not forced
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The current time is read on every call, so labels follow the clock each time the
                // axis is redrawn rather than staying fixed at setup.
                Date date = Calendar.getInstance().getTime();
                // Month from pattern "M" is 1 to 12; DAY_OF_WEEK below is 1 for Sunday through 7.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M");
                int curr_month_simpledateformat = Integer.valueOf(simpleDateFormat.format(date));
                int current_week_number = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
                int current_year = Integer.valueOf(yearFormat.format(date));

                Calendar week_calendar = Calendar.getInstance();
                @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("dd.MM");

                switch(graph) {
                    // (int)(value + 0.5) rounds a non-negative slot to the nearest integer. Slot
                    // 23 is the current hour and each lower slot steps one hour back, so slot 0 is
                    // 23 hours ago. Minutes are zeroed before the Date goes to
                    // MainActivity.timeFormatConverter.
                    case GRAPH_DAY:
                        //change current day calendar according to value
                        week_calendar.add(Calendar.HOUR_OF_DAY, (23-(int)(value + 0.5))*-1);
                        week_calendar.set(Calendar.MINUTE, 0);
                        String formatted_hour = MainActivity.timeFormatConverter(context, null,
                                week_calendar.getTime(), false);
                        return formatted_hour;
                    case GRAPH_WEEK:
                        // Slot 6 is today. Example: with today Wednesday (4), slot 6 gives (6 + 4)
                        // % 7 + 1 = 4, Wednesday, and slot 0 gives 5, the Thursday six days back.
                        // The result always lies in 1 to 7, matching getShortWeekdays.
                        current_week_number = ((int) (value + 0.5) + current_week_number) % 7 + 1;
                        return DateFormatSymbols.getInstance().getShortWeekdays()[current_week_number];
                    case GRAPH_MONTH:
                        // Slot 3 ends today and each lower slot ends one week earlier. The start
                        // is set six days before the end, so each label shows a seven-day
                        // "dd.MM-dd.MM" range.
                        week_calendar.add(Calendar.WEEK_OF_YEAR, (3-(int)(value + 0.5))*-1);
                        String end = df.format(week_calendar.getTime());
                        week_calendar.add(Calendar.WEEK_OF_YEAR, -1);
                        week_calendar.add(Calendar.DATE, 1);
                        String start = df.format(week_calendar.getTime());
                        return start+"-"+end;
                    case GRAPH_YEAR:
                        // The 1-based current month m acts as the zero-based index of the
                        // following month. Slot 11 therefore gives (11 + m) % 12 = m - 1, the
                        // current month, and slot 0 gives the month eleven back. Example: for May,
                        // m = 5 and slot 11 gives index 4, May.
                        curr_month_simpledateformat = ((int) (value + 0.5) + curr_month_simpledateformat) % 12;
                        return DateFormatSymbols.getInstance().getShortMonths()[curr_month_simpledateformat];
                    case GRAPH_ALL_YEARS:
                        // Slot 9 is the current year and slot 0 is nine years earlier, which
                        // matches the ten labels.
                        current_year = -9 + (int) (value + 0.5)
                                + current_year;
                        return String.valueOf(current_year);
                    case GRAPH_EFFECTIVENESS:
                        // The effectiveness view labels each bar with its own rounded slot index.
                        current_year = (int) (value + 0.5);
                        return String.valueOf(current_year);
                }
                // Reached only for a graph value outside the six constants; it prints the raw
                // float.
                return String.valueOf(value);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
    }

    public void updatePlot(float[] data) {

        BarDataSet dataset = getBarDataSet(data, "", ContextCompat.getColor(context,R.color.colorGraphBars));
        BarData final_dataset = new BarData(dataset);
        final_dataset.setBarWidth(0.9f);
        // Allows value labels on every bar of this single series. The chart draws values only
        // while the entry count is below this limit.
        barChart.setMaxVisibleValueCount(data.length + 1);

        // At 4 or more, the fixed 4.5 top is replaced by the right-axis maximum that getYMax
        // reports, plus 4.5; when that value is 6, the top becomes 10.5. Smaller data restores the
        // 4.5 set in initializeGraph.
        if(final_dataset.getYMax()>=4f) {
            barChart.getAxisLeft().setAxisMinValue(0f);
            barChart.getAxisLeft().setAxisMaxValue(final_dataset.getYMax(YAxis.AxisDependency.RIGHT)+4.5f);
        } else {
            barChart.getAxisLeft().setAxisMaxValue(4.5f);
        }

        barChart.setData(final_dataset);
        // A single series needs no legend. Tapping a bar highlights it in the accent color set by
        // getBarDataSet.
        barChart.getLegend().setEnabled(false);
        barChart.setHighlightPerTapEnabled(true);
    }

    /**
     * The series are overlaid at the same x with width 0.9 and are not grouped, so the arrays may
     * differ in length. Seizures are always shown, then VNS and rescue as the preferences allow,
     * giving one to three data sets.
     */
    public void updatePlot(int[] data1, int[] data2, int[] data3) {

        ArrayList<IBarDataSet> final_dataset = new ArrayList<>();
        // Counts the shown series; the value-label limit below multiplies the slot count by it.
        int dataset_count = 1;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //add seizures
        String label = context.getString(R.string.graph_label_seizure);
        int color = ContextCompat.getColor(context,R.color.colorGraphBars);
        BarDataSet temp_dataset = getBarDataSet(data1, label, color);
        final_dataset.add(temp_dataset);

        //add vns
        if(preferences.getBoolean("showvns", true)
                && preferences.getBoolean("vnsenable", false)) {
            // VNS needs vnsenable stored as true, since it defaults to false, and showvns left on,
            // which is its default.
            ++dataset_count;
            label = context.getString(R.string.graph_label_vns);
            color = ContextCompat.getColor(context,R.color.colorGraphBarsVNS);
            // data3 feeds the VNS series and data2 the rescue series.
            temp_dataset = getBarDataSet(data3, label, color);
            final_dataset.add(temp_dataset);
        }

        //add rescue medication
        if(preferences.getBoolean("showrescuemed", true)) {
            // Rescue medication is shown when the preference was never set.
            ++dataset_count;
            label = context.getString(R.string.graph_label_rescuemed);
            color = ContextCompat.getColor(context,R.color.colorGraphBarsRescue);
            temp_dataset = getBarDataSet(data2, label, color);
            final_dataset.add(temp_dataset);
        }

        BarData final_barData = new BarData(final_dataset);
        final_barData.setBarWidth(0.9f);

        // Applies the same y-axis rule as updatePlot(float[]), checked against the tallest bar
        // across all shown series.
        if(final_barData.getYMax()>=4f) {
            barChart.getAxisLeft().setAxisMinValue(0f);
            barChart.getAxisLeft().setAxisMaxValue(final_barData.getYMax(YAxis.AxisDependency.RIGHT)+4.5f);
        } else {
            barChart.getAxisLeft().setAxisMaxValue(4.5f);
        }

        //set max visible count
        switch (graph) {
            // Example: a week view showing VNS and rescue has 7*3 = 21 bars, and the limit is one
            // more, since values are drawn only while the entry count is below it.
            // GRAPH_EFFECTIVENESS sets no limit here and keeps the chart's existing one.
            case GRAPH_DAY:
                barChart.setMaxVisibleValueCount(24*dataset_count + 1);
                break;
            case GRAPH_WEEK:
                barChart.setMaxVisibleValueCount(7*dataset_count + 1);
                break;
            case GRAPH_MONTH:
                barChart.setMaxVisibleValueCount(4*dataset_count + 1);
                break;
            case GRAPH_YEAR:
                barChart.setMaxVisibleValueCount(12*dataset_count + 1);
                break;
            case GRAPH_ALL_YEARS:
                barChart.setMaxVisibleValueCount(10*dataset_count + 1);
                break;
        }

        //finally save to graph
        barChart.setData(final_barData);

    }
}
