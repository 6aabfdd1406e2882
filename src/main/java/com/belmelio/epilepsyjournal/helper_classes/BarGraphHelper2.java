/*
 * Configures one MPAndroidChart bar chart for a day, week, year or month view and fills it with
 * counts, one bar per time slot. The constructor fixes the context and the view type.
 * initializeGraph must run first, because it stores the chart and loads the typeface that each
 * update method reuses for value text. The view type decides the x-axis labels, the value-label
 * limit and whether a legend is built. One of three update methods then replaces the chart data: a
 * single series, three series grouped side by side, or the shown series overlaid at the same x.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BarGraphHelper2 {

    private Context context;
    /**
     * View type, one of the GRAPH_ constants; the x-axis formatter reads it again each time it
     * runs.
     */
    private int graph;
    /**
     * Loaded in initializeGraph and applied to the legend, both axes and the value text of every
     * update.
     */
    private Typeface tf;
    public static final int GRAPH_DAY=0, GRAPH_WEEK=1, GRAPH_YEAR=2, GRAPH_MONTH=3;
    /**
     * Chart given to initializeGraph; every update method writes into it, so that call must come
     * first.
     */
    private BarChart barChart;

    //constructor
    public BarGraphHelper2(Context context, int graph) {
        this.context = context;
        this.graph = graph;
    }

    /**
     * Unboxes the list into a primitive array of the same size, in iteration order, which is the
     * form Legend.setCustom takes. An empty list gives an empty array, and a null element throws
     * NullPointerException on unboxing.
     */
    public int[] convertIntegers(List<Integer> integers)
    {
        int[] ret = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }

    public void initializeGraph(BarChart barChart) {

        this.barChart = barChart;

        //set typeface
        tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        //disable description
        barChart.setDescription("");

        //disable grid background
        barChart.setDrawGridBackground(false);

        //make bars start and end at left and right side
        barChart.setFitBars(true);

        //disable highlight for any touch inside graph
        barChart.setHighlightPerTapEnabled(false);
        barChart.setHighlightPerDragEnabled(false);

        //disable all zooming
        barChart.setPinchZoom(false);
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleEnabled(false);

        //include legend if week data
        if(graph==GRAPH_WEEK) {

            // The legend is built from the preferences as they are at initialization. Colors and
            // labels are appended in pairs, so each color index matches its label.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            List<Integer> colors = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            String[] graphLabels = context.getResources().getStringArray(R.array.graph_lables);

            colors.add(ContextCompat.getColor(context, R.color.colorGraphBars));
            // Label indices 0, 1 and 2 of this string array are used, so the array needs at least
            // three entries.
            labels.add(graphLabels[0]);

            //check for vns
            if(preferences.getBoolean("showvns", true)
                    && preferences.getBoolean("vnsenable", false)) {
                // VNS is listed only when vnsenable is stored as true, since it defaults to false,
                // and showvns, which defaults to true, has not been turned off.
                colors.add(ContextCompat.getColor(context, R.color.colorGraphBarsVNS));
                labels.add(graphLabels[1]);
            }

            //check for rescue medication
            if(preferences.getBoolean("showrescuemed", true)) {
                // Rescue medication is listed when the preference was never set.
                colors.add(ContextCompat.getColor(context, R.color.colorGraphBarsRescue));
                labels.add(graphLabels[2]);
            }

            Legend legend = barChart.getLegend();
            legend.setTypeface(tf);
            legend.setEnabled(true);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setTextSize(8f);
            legend.setYOffset(15f);
            legend.setCustom(convertIntegers(colors), labels.toArray(new String[0]));
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            legend.setWordWrapEnabled(true);
        }

        //set xaxis
        int maxLabels;
        // Caps how many bars get value labels, one per slot: 24 hours, 7 days or 12 months. The
        // month view sets nothing and keeps the chart's existing limit.
        switch(graph) {
            case GRAPH_DAY:
                maxLabels = 24;
                barChart.setMaxVisibleValueCount(maxLabels);
                break;
            case GRAPH_WEEK:
                maxLabels = 7;
                barChart.setMaxVisibleValueCount(maxLabels);
                break;
            case GRAPH_YEAR:
                maxLabels = 12;
                barChart.setMaxVisibleValueCount(maxLabels);
                break;
            case GRAPH_MONTH:
                break;
        }

        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelCount(5, false);      //about 5 labels, not forced
        // Granularity 1 keeps axis labels on whole slot indices, so the formatter receives
        // integral slot values.
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Maps a slot index to its label; Math.round absorbs small float drift in the axis
                // value.
                switch(graph) {
                    case GRAPH_DAY:
                        // Example: value 13 becomes "13:00", which is passed to
                        // MainActivity.timeFormatConverter together with a null Date.
                        String timeFormat = String.format("%02d:00", Math.round(value));
                        timeFormat = MainActivity.timeFormatConverter(context, timeFormat, null, false);
                        return timeFormat;
                    case GRAPH_WEEK:
                        // getShortWeekdays is indexed by Calendar day constants, starting at 1 for
                        // Sunday, with an empty entry at 0. The +1 therefore maps slot 0 to Sunday
                        // and slot 6 to Saturday.
                        return DateFormatSymbols.getInstance().getShortWeekdays()[Math.round(value)+1];
                    case GRAPH_YEAR:
                        // getShortMonths starts at index 0 for January, so slot 11 gives December.
                        return DateFormatSymbols.getInstance().getShortMonths()[Math.round(value)];
                    case GRAPH_MONTH:
                        return String.valueOf(Math.round(value));
                }
                // Reached only for a view type outside the four constants.
                return String.valueOf(Math.round(value));
            }
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        //set yaxis
        YAxis axis = barChart.getAxisLeft();
        axis.setTypeface(tf);
        axis.setLabelCount(5, false);       //about 5 labels, not forced
        axis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Both y axes start at zero and step by whole units, which matches integer counts.
        axis.setAxisMinValue(0);
        axis.setGranularity(1f);

        // The right axis gets the same setup, so both sides show matching labels.
        axis = barChart.getAxisRight();
        axis.setTypeface(tf);
        axis.setLabelCount(5, false);       //about 5 labels, not forced
        axis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axis.setAxisMinValue(0);
        axis.setGranularity(1f);

    }

    /**
     * Builds one series with bar i at x = i. A width of 0.9 leaves a 0.1 gap between neighbouring
     * bars.
     */
    public void updatePlot(int[] data) {

        ArrayList<BarEntry> entries = new ArrayList<>();

        for(int i=0; i<data.length; ++i) {
            entries.add(new BarEntry(i, data[i]));
        }

        BarDataSet dataset = new BarDataSet(entries, "");
        dataset.setColor(ContextCompat.getColor(context, R.color.colorGraphBars));

        ArrayList<IBarDataSet> final_dataset = new ArrayList<>();
        final_dataset.add(dataset);

        BarData barData = new BarData(final_dataset);
        barData.setValueTextSize(10f);
        barData.setValueTypeface(tf);
        barData.setBarWidth(0.9f);

        barChart.setData(barData);
    }

    /**
     * Places three series side by side in each slot. The loop runs over data1.length, so data2 and
     * data3 must be at least that long; any extra values are ignored.
     */
    public void updatePlotGroup(int[] data1, int[] data2, int[] data3) {

        ArrayList<BarEntry> entries1 = new ArrayList<>();
        ArrayList<BarEntry> entries2 = new ArrayList<>();
        ArrayList<BarEntry> entries3 = new ArrayList<>();

        for(int i=0; i<data1.length; ++i) {
            entries1.add(new BarEntry(i, data1[i]));
            entries2.add(new BarEntry(i, data2[i]));
            entries3.add(new BarEntry(i, data3[i]));
        }

        BarDataSet dataset1 = new BarDataSet(entries1, "");
        dataset1.setColor(ContextCompat.getColor(context, R.color.colorGraphBars));

        BarDataSet dataset2 = new BarDataSet(entries2, "");
        // data2 is drawn in the rescue color and data3 in the VNS color, the same pairing
        // updatePlotOverlay uses.
        dataset2.setColor(ContextCompat.getColor(context, R.color.colorGraphBarsRescue));

        BarDataSet dataset3 = new BarDataSet(entries3, "");
        dataset3.setColor(ContextCompat.getColor(context, R.color.colorGraphBarsVNS));

        ArrayList<IBarDataSet> final_dataset = new ArrayList<>();
        final_dataset.add(dataset1);
        final_dataset.add(dataset2);
        final_dataset.add(dataset3);

        BarData barData = new BarData(final_dataset);
        barData.setValueTextSize(10f);
        barData.setValueTypeface(tf);
        barData.setBarWidth(0.3f);
        // groupBars repositions the bars group by group, starting at x = 0. Each group spans 3 ×
        // (0.3 + 0.01) + 0.09 = 1.02 x-units, made up of bar width, bar space and group space.
        barData.groupBars(0f, 0.09f, 0.01f);

        barChart.setData(barData);
    }

    /**
     * Draws the shown series at the same x positions, overlaid in one data set. The seizure series
     * is always shown; VNS and rescue follow the same preference rules as the legend. data1.length
     * sets the slot count, so each other shown array must be at least that long.
     */
    public void updatePlotOverlay(int[] data1, int[] data2, int[] data3) {

        ArrayList<DataBars> values = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int color1 = ContextCompat.getColor(context, R.color.colorGraphBars);
        int color2 = ContextCompat.getColor(context, R.color.colorGraphBarsVNS);
        int color3 = ContextCompat.getColor(context, R.color.colorGraphBarsRescue);
        // Alpha 150 of 255 makes each bar about 59% opaque, so overlapping bars show through one
        // another.
        values.add(new DataBars(data1, Color.argb(150,Color.red(color1),Color.green(color1),Color.blue(color1))));

        //check for vns preference
        if(sharedPreferences.getBoolean("showvns", true)
                && sharedPreferences.getBoolean("vnsenable", false))
            values.add(new DataBars(data3, Color.argb(150,Color.red(color2),Color.green(color2),Color.blue(color2))));
        if(sharedPreferences.getBoolean("showrescuemed", true))
            values.add(new DataBars(data2, Color.argb(150,Color.red(color3),Color.green(color3),Color.blue(color3))));

        //add to dataset
        ArrayList<BarEntry> entries = new ArrayList<>();
        // One color per shown series; the inner loop writes the same colors again for every slot.
        int[] colors = new int[values.size()];

        // Entries are added slot by slot, with the series in the same order each time, so entry k
        // belongs to series k % values.size(). BarDataSet cycles its colors by entry index, which
        // pairs each bar with its series color. Example: with all three series shown, entries 0 to
        // 2 are slot 0's seizure, VNS and rescue bars, and entry 3 is slot 1's seizure bar.
        for(int i=0; i<data1.length; ++i) {

            int index = 0;
            List<BarEntry> temp_list = new ArrayList<>();
            for(DataBars value : values) {
                temp_list.add(new BarEntry(i, value.getValue(i), ""));

                //assign color
                colors[index] = value.getColor();
                ++index;
            }

            entries.addAll(temp_list);
        }

        BarDataSet dataset = new BarDataSet(entries, "");
        //set colors
        dataset.setColors(colors);

        //adding datasets to barchart
        ArrayList<IBarDataSet> final_dataset = new ArrayList<>();
        final_dataset.add(dataset);
        BarData barData = new BarData(final_dataset);
        barData.setValueTextSize(10f);
        barData.setValueTypeface(tf);
        barData.setBarWidth(0.9f);

        barChart.setData(barData);
        // Clears any highlight left from the previous data; invalidate then redraws at once.
        barChart.highlightValue(null);
        barChart.invalidate();
    }
}
