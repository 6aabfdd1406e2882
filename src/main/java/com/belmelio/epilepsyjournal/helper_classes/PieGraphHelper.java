package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.belmelio.epilepsyjournal.R;

import java.util.ArrayList;

/**
 * This class configures and handles the pie graphs displayed throughout the app.
 * <p/>
 * Example of use:
 * Context context = this;
 * PieChart chart = (PieChart) findViewById(R.id.stats_layout).findViewById(R.id.pieChart_frequency);
 * PieGraphHelper helper = new PieGraphHelper(context, 400);
 * helper.initializeGraph(chart);
 * helper.updatePlot(data, labels);
 */

public class PieGraphHelper {

    private static final int[] PIE_COLORS = {
            Color.rgb(249, 49, 243),
            Color.rgb(165, 5, 160),
            Color.rgb(166, 4, 109),
            Color.rgb(152, 18, 58),
            Color.rgb(5, 33, 165),
            Color.rgb(38, 206, 215),
            Color.rgb(126, 245, 245),
            Color.rgb(250, 37, 69),
            Color.rgb(210, 77, 201),
            Color.rgb(172, 43, 163),
            Color.rgb(39, 94, 175),
            Color.rgb(4, 210, 210),
            Color.rgb(209, 5, 56),
            Color.rgb(65, 37, 177),
            Color.rgb(208, 6, 82),
            Color.rgb(249, 51, 125),
            Color.rgb(84, 216, 203),
            Color.rgb(18, 3, 156),
            Color.rgb(233, 32, 238),
            Color.rgb(26, 244, 234),
            Color.rgb(108, 39, 118),
            Color.rgb(187, 4, 169),
            Color.rgb(63, 243, 239),
            Color.rgb(19, 22, 159),
            Color.rgb(132, 251, 239)
    };

    private Typeface tf;
    private PieChart pieChart;
    private Context context;
    private int size;

    public PieGraphHelper(Context context, int size) {
        this.context = context;
        this.size = size;
    }


    /**
     * Configures the pie graph.
     *
     * @param pieChart Pie graph.
     */
    public void initializeGraph(PieChart pieChart) {
        // This must run before setSize or updatePlot, which use pieChart and tf without null
        // checks.
        this.pieChart = pieChart;

        // Minimum size in pixels from the constructor, applied to both sides so the chart stays
        // square.
        pieChart.setMinimumWidth(size);
        pieChart.setMinimumHeight(size);

        tf = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");

        pieChart.setCenterTextTypeface(Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf"));
        // Slices show shares of the total, formatted by the PercentFormatter set in updatePlot.
        pieChart.setUsePercentValues(true);
        pieChart.setDescription("");
        pieChart.setExtraOffsets(0.f, 0.f, 0.f, 0.f);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.WHITE);

        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        pieChart.setHoleRadius(58f);
        // A radius a little larger than the hole leaves a thin translucent ring around it.
        pieChart.setTransparentCircleRadius(61f);

        // disable rotation of the chart by touch
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);

        // entry label styling
        pieChart.setCenterTextSize(18f);
        pieChart.setDrawEntryLabels(false);
        pieChart.setEntryLabelColor(Color.BLACK);
    }

    /**
     * Manually set the size of the graph.
     *
     * @param width  Width of the graph in pixels.
     * @param height Height of the graph in pixels.
     */
    public void setSize(int width, int height) {
        pieChart.setMinimumWidth(width);
        pieChart.setMinimumHeight(height);
    }

    /**
     * Updates the pie graph to display new data input. A different colour is assigned to each segment on the graph,
     * unless there is no data for that segment (in which case it's not displayed).
     *
     * @param data   Data intended for graph in the form of an (ordered) int array. Zero values are omitted.
     * @param labels The labels that accompany each int of data, presented as a String array.
     */
    public void updatePlot(int[] data, String[] labels) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        TypedArray colorsArray = context.getResources().obtainTypedArray(R.array.pie_colors);
        ArrayList<Integer> colors = new ArrayList<>();
        // NOTE: The order of the entries when added to the chart is the same
        // as the order of the colors in the colors array.

        for (int i = 0; i < data.length; i++) {
            // Only exact zeros are skipped, so negative values still become entries. If every
            // value is zero the chart gets an empty data set and draws no slices.
            if (data[i] != 0) {
                // labels must be at least as long as data wherever data is nonzero, or this throws
                // an index exception.
                entries.add(new PieEntry(data[i], labels[i]));
                // The colour is picked by the value's original position i, not by its slice
                // position, so a category keeps its colour when earlier zero values are dropped.
                // It wraps with modulo, e.g. data {0, 5, 3} with 4 colours gives slices coloured 1
                // and 2. Colours must be added in the same order as entries.
                colors.add(colorsArray.getColor(i % colorsArray.length(), 0));
            }
        }
        // The TypedArray must not be read after recycle, so this stays after the loop.
        colorsArray.recycle();

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);

        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.BLACK);
        pieData.setValueTypeface(tf);

        pieChart.setData(pieData);

        // undo all highlights
        pieChart.highlightValue(null);

        pieChart.invalidate();
    }

}
