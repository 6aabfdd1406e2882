/*
 * Builds and restyles an MPAndroidChart line chart of diet statistics for a list of DietStatsModel
 * entries. initializeGraph must run first, because it stores the chart and the legend background
 * view and sets the font, gestures, legend and axes once. updatePlot rebuilds the data on every
 * call. It turns each checked model's float series into one or two LineDataSets: getLineData
 * builds morning or single series with white circle holes, and getNightLineData builds night
 * series with black holes and dashes. Both builders treat -1 as no reading.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.belmelio.epilepsyjournal.R;
import com.belmelio.epilepsyjournal.firebase_models.DietStatsModel;

import java.util.ArrayList;

/**
 * Class to initialize and update the line graph of the diet statistics
 */

public class LineGraphHelper {
    private Typeface tf;

    private Context c;
    private View legendBackground;

    private LineChart lineChart;

    /**
     * Reads the legend width the chart last computed, so it needs initializeGraph to have stored a
     * chart.
     */
    public float getLegendWidth() {
        return lineChart.getLegend().mNeededWidth;
    }

    public LineGraphHelper(Context c) {
        this.c = c;
    }

    /**
     * Each array index becomes the x value, so a skipped -1 leaves a gap without shifting later
     * points: {2, -1, 5} gives entries (0,2) and (2,5).
     */
    private LineDataSet getLineData(float[] data, String label, int color) {
        ArrayList<Entry> yValues = new ArrayList<>();

        // -1 marks a missing value
        for (int i = 0; i < data.length; i++) {
            if (data[i] != -1)
                yValues.add(new Entry(i, data[i]));
        }

        LineDataSet dataSet = new LineDataSet(yValues, label);
        dataSet.setColor(color);
        dataSet.setLineWidth(2f);
        dataSet.setDrawCircles(true);
        dataSet.setCircleColor(color);
        dataSet.setCircleColorHole(Color.WHITE);
        dataSet.setCircleHoleRadius(3f);
        dataSet.setCircleRadius(4f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

//define value text
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(10f);
        dataSet.setValueTextColor(color);

        return dataSet;
    }

    /**
     * Same filtering and styling as getLineData except for the black hole and the dashed line,
     * which set the night series apart from the morning one drawn in the same color.
     */
    private LineDataSet getNightLineData(float[] data, String label, int color) {
        ArrayList<Entry> yValues = new ArrayList<>();

        // -1 marks a missing value
        for (int i = 0; i < data.length; i++) {
            if (data[i] != -1)
                yValues.add(new Entry(i, data[i]));
        }

        LineDataSet dataSet = new LineDataSet(yValues, label);
        dataSet.setColor(color);
        dataSet.setLineWidth(2f);
        dataSet.setDrawCircles(true);
        dataSet.setCircleColor(color);
        dataSet.setCircleColorHole(Color.BLACK);
        dataSet.setCircleHoleRadius(3f);
        dataSet.setCircleRadius(4f);
        dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);

//define value text
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(10f);
        dataSet.setValueTextColor(color);
        dataSet.enableDashedLine(5f, 5f, 0f);

        return dataSet;
    }

    public void initializeGraph(LineChart lineChart, View legendBg) {
        this.lineChart = lineChart;
        this.legendBackground = legendBg;
        tf = Typeface.createFromAsset(c.getAssets(), "OpenSans-Regular.ttf");
        lineChart.setDescription("");

        lineChart.setDrawGridBackground(false);
        // enable touch gestures
        lineChart.setTouchEnabled(true);
//        // enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);
//        // if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(true);

//edit legend
        Legend l = lineChart.getLegend();
        l.setEnabled(true);
        l.setTypeface(tf);
        l.setWordWrapEnabled(true);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setForm(Legend.LegendForm.CIRCLE);

        // Replaces the per-dataset legend with two fixed keys whose white and black circles match
        // the hole colors of the morning and night series, so the legend tells time of day rather
        // than model.
        l.setCustom(new int[]{Color.WHITE, Color.BLACK}, new String[]{"Morning", "Night"});

//edit left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTypeface(tf);

//edit right axis
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

//edit x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Keeps x labels on whole indexes, matching the integer x values given to each Entry.
        xAxis.setGranularity(1);
        xAxis.setAxisMinValue(0f);
    }

    /**
     * checkedItemList runs parallel to dietStatsModels and must be at least as long.
     * selectedOption picks the measure: 0 (seizures) and 3 (specific gravity) give one series per
     * model, while 1, 2 and 4 give a morning (true) and a night (false) series. Any other value
     * plots nothing.
     */
    public void updatePlot(ArrayList<DietStatsModel> dietStatsModels, int selectedOption, boolean[] checkedItemList) {
        Resources res = c.getResources();
        TypedArray statsColors = res.obtainTypedArray(R.array.pie_colors);
        LineData data = new LineData();
        //edit legend
        if (selectedOption == 0 || selectedOption == 3) {
            // The Morning/Night legend only applies to the split measures, so it and its
            // background are hidden for the single-series options.
            lineChart.getLegend().setEnabled(false);
            legendBackground.setVisibility(View.INVISIBLE);
        } else {
            lineChart.getLegend().setEnabled(true);
            legendBackground.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < dietStatsModels.size(); i++) {

            if (checkedItemList[i]) {
                LineDataSet dataSet;

                switch (selectedOption) {
                    case 0:
                        // Colors cycle by model index, so with five colors the sixth model reuses
                        // the first. continue skips the shared add at the loop end because this
                        // set was already added.
                        data.addDataSet(getLineData(dietStatsModels.get(i).getSeizures(), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0)));
                        continue;
                    case 1:
                        data.addDataSet(getLineData(dietStatsModels.get(i).getKetonesUrine(true), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0)));
                        dataSet = getNightLineData(dietStatsModels.get(i).getKetonesUrine(false), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0));
                        break;
                    case 2:
                        data.addDataSet(getLineData(dietStatsModels.get(i).getKetonesBlood(true), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0)));
                        dataSet = getNightLineData(dietStatsModels.get(i).getKetonesBlood(false), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0));
                        break;
                    case 3:
                        dataSet = getLineData(dietStatsModels.get(i).getSpecificGravity(), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0));
                        break;
                    case 4:
                        data.addDataSet(getLineData(dietStatsModels.get(i).getGlucoseBlood(true), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0)));
                        dataSet = getNightLineData(dietStatsModels.get(i).getGlucoseBlood(false), dietStatsModels.get(i).getTitle()
                                , statsColors.getColor(i % statsColors.length(), 0));
                        break;
                    default:
                        continue;
                }
                data.addDataSet(dataSet);
            }
        }
        // Released only after the loop because every color lookup above reads from it.
        statsColors.recycle();
        // One unit past the last index leaves room right of the final point, so a last index of 6
        // ends the axis at 7.
        lineChart.getXAxis().setAxisMaxValue(data.getXMax() + 1);
        lineChart.setPadding(0,20,0,0);
        // The limit equals the last x index, e.g. 6 for indexes 0 to 6. The chart weighs it
        // against the total entry count of all sets to decide whether value labels are drawn.
        lineChart.setMaxVisibleValueCount((int) data.getXMax());
        lineChart.setData(data);

        // setData does not redraw by itself, so the view is invalidated to show the new sets.
        lineChart.invalidate();
    }
}
