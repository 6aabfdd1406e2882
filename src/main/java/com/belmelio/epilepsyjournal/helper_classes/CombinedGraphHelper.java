/*
 * Sets up and fills an MPAndroidChart CombinedChart for the statistics screens, where bars on the
 * right axis show counts and lines on the left axis show either morning and evening measurements
 * or medication doses. The page mode chosen in the constructor selects the x-axis labels:
 * weekdays, week ranges, months, or month numbers counted from the medication start date.
 * initializeGraph must be called before either updateData or addLimitLines, because it stores the
 * chart and the typeface they use. In each data array the index is the x position, and a line
 * value of -1 marks a missing point.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.belmelio.epilepsyjournal.R;
import com.belmelio.epilepsyjournal.StatisticsMedications;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CombinedGraphHelper {

    private Context context;
    private CombinedChart combinedChart;
    private Typeface tf;

    /**
     * One of the GRAPH_* constants; it selects the axis label format, the visible value count and
     * the line mode.
     */
    private int page;
    public static final int GRAPH_WEEK = 0, GRAPH_MONTH = 1, GRAPH_YEAR = 2, GRAPH_MEDICATION_TIMELINE = 3;

    public CombinedGraphHelper(Context context, int page) {
        this.context = context;
        this.page = page;
    }

    /**
     * Builds one line series with x equal to the array index; -1 entries are left out, so the line
     * joins the nearest existing points instead of dropping to -1.
     */
    private LineDataSet getLineData(int [] dataPoints, String label, int color) {
        ArrayList<Entry> entries = new ArrayList<>();
        for(int i=0; i<dataPoints.length; i++) {
            if(dataPoints[i] != -1)
                entries.add(new Entry(i, dataPoints[i]));
        }

        LineDataSet lineDataSet = new LineDataSet(entries, label);
        lineDataSet.setColor(color);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setCircleColor(color);
        lineDataSet.setCircleRadius(4f);
        lineDataSet.setDrawCircles(true);
        lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setValueTextColor(color);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        return lineDataSet;
    }

    /**
     * Float version of the line builder; it matches the int version except that it draws straight
     * segments on the medication timeline and smoothed curves on all other pages.
     */
    private LineDataSet getLineData(float [] dataPoints, String label, int color) {
        ArrayList<Entry> entries = new ArrayList<>();
        for(int i=0; i<dataPoints.length; i++) {
            if(dataPoints[i] != -1)
                entries.add(new Entry(i, dataPoints[i]));
        }

        LineDataSet lineDataSet = new LineDataSet(entries, label);
        lineDataSet.setColor(color);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setCircleColor(color);
        lineDataSet.setCircleRadius(4f);
        lineDataSet.setDrawCircles(true);

        if(page == GRAPH_MEDICATION_TIMELINE)
            lineDataSet.setMode(LineDataSet.Mode.LINEAR);
        else
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        lineDataSet.setDrawValues(true);
        lineDataSet.setValueTextSize(10f);
        lineDataSet.setValueTextColor(color);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        return lineDataSet;
    }

    /**
     * Wraps the counts in a single DataBars and makes one BarEntry per index, so bar x positions
     * match the line x positions. The bars go on the right axis, in the bar color at alpha 150 so
     * lines behind them stay visible.
     */
    private BarData getBarData(int [] dataPoint) {
        ArrayList<DataBars> listDataBars = new ArrayList<>();
        listDataBars.add(new DataBars(dataPoint, ContextCompat.getColor(context, R.color.colorGraphBars)));

        ArrayList<BarEntry> bars = new ArrayList<>();

        for(int i=0; i<dataPoint.length; i++) {
            float iF = i;
            ArrayList<BarEntry> tempBars = new ArrayList<>();

            for(DataBars d: listDataBars) {
                BarEntry b = new BarEntry(iF, d.getValue(i), "");
                tempBars.add(b);
            }

            bars.addAll(tempBars);
        }

        BarDataSet barDataSet = new BarDataSet(bars, "");
        barDataSet.setColor(ColorUtils.setAlphaComponent((ContextCompat.getColor(context, R.color.colorGraphBars)), 150));
        barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);

        ArrayList<IBarDataSet> iBarDataSets = new ArrayList<>();
        iBarDataSets.add(barDataSet);

        BarData barData = new BarData(iBarDataSets);
        barData.setValueTextSize(10);
        barData.setValueTypeface(tf);
        // A width of 0.9 leaves a small gap between neighboring bars spaced 1 apart.
        barData.setBarWidth(.9f);

        return barData;
    }

    public void initializeGraph(CombinedChart combinedChart) {
        this.combinedChart = combinedChart;
        // Stored in the field so getBarData can apply it to the bar value labels later.
        tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");
        StatisticsMedications stMedications = StatisticsMedications.getInstance(context);

        combinedChart.setDescription("");
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);

        combinedChart.setHighlightFullBarEnabled(false);
        combinedChart.setHighlightPerTapEnabled(false);
        combinedChart.setHighlightPerDragEnabled(false);
        combinedChart.setExtraBottomOffset(5f);

        // Bars are drawn first so the lines stay on top of them.
        combinedChart.setDrawOrder(new CombinedChart.DrawOrder[] {
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });

        combinedChart.getLegend().setEnabled(false);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinValue(0f);
        // The right count axis starts at 0–4 in steps of 1; updateData widens it when a bar
        // reaches 4.
        rightAxis.setAxisMaxValue(4f);
        rightAxis.setGranularity(1f);
        rightAxis.setTypeface(tf);
        rightAxis.setTextColor(ContextCompat.getColor(context, R.color.colorGraphBars));
        rightAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.colorGraphBars));

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ContextCompat.getColor(context, R.color.ketonesColorNight));
        leftAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.ketonesColorNight));

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setTypeface(Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf"));
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        if(page == GRAPH_MEDICATION_TIMELINE)
            xAxis.setLabelCount(stMedications.getGraphSize() <= StatisticsMedications.MIN_MONTH ? stMedications.getGraphSize() : StatisticsMedications.MIN_MONTH, false);

        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                switch (page) {

                    case GRAPH_WEEK:
                        // Day-of-week runs from 1 (Sunday) to 7, the same range the short weekday
                        // array uses. Example: on a Tuesday (3), x=6 gives (6+3)%7+1 = 3, which is
                        // Tuesday, so the last point is today and x=0 is the following weekday of
                        // the previous week.
                        int nameDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        return DateFormatSymbols.getInstance().getShortWeekdays()[((Math.round(value) + nameDay)%7)+1];

                    case GRAPH_MONTH:
                        Calendar finalWeek = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");

                        // Moves back (3 - x) weeks, so x=3 is the current week. The label then
                        // spans from six days before that end day through the end day, giving
                        // seven days per bar.
                        finalWeek.add(Calendar.WEEK_OF_MONTH, (3 - Math.round(value))*(-1));

                        String displayDate = sdf.format(finalWeek.getTime());
                        finalWeek.add(Calendar.WEEK_OF_MONTH, -1);
                        finalWeek.add(Calendar.DAY_OF_MONTH, 1);

                        displayDate = sdf.format(finalWeek.getTime()) + "-" + displayDate;
                        return  displayDate;

                    case GRAPH_YEAR:
                        int nameMonth = Calendar.getInstance().get(Calendar.MONTH);
                        // Months are 0-based. Example: in March (2), x=11 gives (11+2+1)%12 = 2,
                        // March, so the last point is the current month and x=0 is the month after
                        // it a year earlier.
                        return DateFormatSymbols.getInstance().getShortMonths()[((Math.round(value) + nameMonth + 1)) % 12];

                    case GRAPH_MEDICATION_TIMELINE:
                        Calendar currentTime = Calendar.getInstance();
                        currentTime.setTime(stMedications.getStartDate().getTime());

                        // Each x step adds one month to the medication start date; the label is
                        // the 1-based month number.
                        currentTime.add(Calendar.MONTH, Math.round(value));
                        return String.valueOf(currentTime.get(Calendar.MONTH)+1);

                    default: return String.valueOf(Math.round(value));
                    }
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        // The chart draws value labels only while fewer entries than this are visible; an unknown
        // page returns before the limit is set.
        int numVisible = 0;
        switch(page) {
            case GRAPH_WEEK: numVisible = 7; break;
            case GRAPH_MONTH: numVisible = 4; break;
            case GRAPH_YEAR: numVisible = 12; break;
            case GRAPH_MEDICATION_TIMELINE: numVisible = stMedications.getGraphSize(); break;
            default: return;
        }

        combinedChart.setMaxVisibleValueCount(numVisible);
    }

    public void updateData(int[] countData, float[] morningMeasurements, float[] eveningMeasurements) {
        CombinedData combinedData = new CombinedData();

        // Lines are set first so getYMax below sees only the measurement lines, before the bars
        // are added.
        LineData lineData = new LineData();
        lineData.addDataSet(getLineData(morningMeasurements, "", ContextCompat.getColor(context, R.color.ketonesColorMorning)));
        lineData.addDataSet(getLineData(eveningMeasurements, "", ContextCompat.getColor(context, R.color.ketonesColorNight)));

        combinedData.setData(lineData);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");

        combinedChart.getAxisLeft().setAxisMinValue(0f);
        // Doubling the highest reading leaves space above the lines. Example: a peak of 3.2 gives
        // a left axis of 0–6.4.
        combinedChart.getAxisLeft().setAxisMaxValue(combinedData.getYMax()*2);

        combinedData.setData(getBarData(countData));
        combinedData.setValueTypeface(tf);

        if(combinedData.getYMax(YAxis.AxisDependency.RIGHT) >= 4f) {
            combinedChart.getAxisRight().setAxisMinValue(0f);
            // Example: a highest bar of 5 gives a right axis of 0–7. Below 4 the default 0–4
            // is used.
            combinedChart.getAxisRight().setAxisMaxValue(combinedData.getYMax(YAxis.AxisDependency.RIGHT) + 2);
        } else {
            combinedChart.getAxisRight().setAxisMaxValue(4f);
        }

        // Adding half a unit on each side keeps the first and last bars whole. Example: 7 points
        // span -0.5 to 6.5.
        combinedChart.getXAxis().setAxisMinValue(combinedData.getXMin() - 0.5f);
        combinedChart.getXAxis().setAxisMaxValue(combinedData.getXMax() + 0.5f);

        combinedChart.setData(combinedData);
        combinedChart.getData().setHighlightEnabled(false);
        combinedChart.invalidate();
    }

    //MEDICATION GRAPH
    public void updateData(int[] countData, ArrayList<StatisticsMedications.MedicationTimeline> medications, boolean[] mCheckedItems) {
        CombinedData combinedData = new CombinedData();

        LineData lineData = new LineData();

        TypedArray b = context.getResources().obtainTypedArray(R.array.pie_colors);

        for(int i=0; i<medications.size(); i++) {
            if(mCheckedItems[i])
                lineData.addDataSet(getLineData(medications.get(i).getMedicationDose(), "", b.getColor(i%17, 0)));
        }

        combinedData.setData(lineData);
        b.recycle();

        // Computed from the dose lines only, before the bars are added, so the axis starts 10%
        // below the smallest dose. Example: a lowest dose of 100 starts the axis at 90.
        combinedChart.getAxisLeft().setAxisMinValue(combinedData.getYMin() - combinedData.getYMin() * 0.1f);
        combinedChart.getAxisLeft().setLabelCount(6, false);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");

        combinedData.setData(getBarData(countData));
        combinedData.setValueTypeface(tf);

        if(combinedData.getYMax(YAxis.AxisDependency.RIGHT) >= 4f) {
            combinedChart.getAxisRight().setAxisMinValue(0f);
            combinedChart.getAxisRight().setAxisMaxValue(combinedData.getYMax(YAxis.AxisDependency.RIGHT) + 2);
        } else {
            combinedChart.getAxisRight().setAxisMaxValue(4f);
        }

        combinedChart.getXAxis().setAxisMinValue(combinedData.getXMin() - 0.5f);
        combinedChart.getXAxis().setAxisMaxValue(combinedData.getXMax() + 0.5f);

        combinedChart.setData(combinedData);
        combinedChart.getData().setHighlightEnabled(false);
        combinedChart.invalidate();
    }

    /**
     * Draws a dashed vertical line at each index marked true. The lines accumulate on the x axis,
     * so calling this again adds to the lines already there.
     */
    public void addLimitLines(boolean [] dietChanges) {
        for (int i = 0; i < dietChanges.length; i++) {
            if(dietChanges[i]) {
                LimitLine ll = new LimitLine(i);
                ll.setLineColor(ContextCompat.getColor(context, R.color.dietChangeColor));
                ll.enableDashedLine(15f, 15f, 0f);

                combinedChart.getXAxis().addLimitLine(ll);
            }
        }

        combinedChart.invalidate();
    }

}
