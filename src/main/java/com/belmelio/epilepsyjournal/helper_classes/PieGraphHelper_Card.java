package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.belmelio.epilepsyjournal.R;

import java.util.ArrayList;

public class PieGraphHelper_Card {

    private Typeface tf;
    private PieChart pieChart;
    private Context context;
    private int size;

    public PieGraphHelper_Card(Context context) {
        this.context = context;
    }


    /**
     * Configures the pie graph.
     *
     * @param pieChart Pie graph.
     */
    public void initializeGraph(PieChart pieChart) {
        // This must run before updatePlot, which uses pieChart without a null check.
        this.pieChart = pieChart;

        pieChart.setUsePercentValues(false);
        pieChart.setDescription("");
        pieChart.setExtraOffsets(0.f, 0.f, 0.f, 0.f);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setDrawHoleEnabled(false);

        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightPerTapEnabled(false);

        // entry label styling
        pieChart.setDrawEntryLabels(false);
        pieChart.setDrawCenterText(false);
        pieChart.setDrawMarkerViews(false);

        pieChart.getLegend().setEnabled(false);
    }

    /**
     * Updates the pie graph to display new data input. A different colour is assigned to each segment on the graph,
     * unless there is no data for that segment (in which case it's not displayed).
     *
     * @param data Data intended for graph in the form of an (ordered) int array. Zero values are omitted.
     */
    public void updatePlot(int[] data) {
        ArrayList<PieEntry> entries = new ArrayList<>();

        TypedArray colorsArray = context.getResources().obtainTypedArray(R.array.pie_colors_card);
        ArrayList<Integer> colors = new ArrayList<>();

        // NOTE: The order of the entries when added to the chart is the same
        // as the order of the colors in the colors array.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                // Labels are empty because entry labels and the legend are turned off.
                entries.add(new PieEntry(data[i], ""));
                // The colour follows the value's original position i, wrapping with modulo, so
                // categories keep their colours when zeros are skipped. Colours must stay in step
                // with entries.
                colors.add(colorsArray.getColor(i % colorsArray.length(), 0));
            }
        }
        colorsArray.recycle();

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setSliceSpace(1f);
        dataSet.setSelectionShift(5f);
        // No values are drawn, so no value formatter is set.
        dataSet.setDrawValues(false);

        dataSet.setColors(colors);

        PieData pieData = new PieData(dataSet);

        pieChart.setData(pieData);

        pieChart.setDrawMarkerViews(false);
        pieChart.setDrawEntryLabels(false);

        // Clears any highlight left over from the previous data.
        pieChart.highlightValue(null);

        pieChart.invalidate();
    }

}
