/*
 * Draws counts of seizures, VNS use and rescue medication as filled lines over a time window
 * chosen at construction: 24 hours, 7 days, 4 weeks, 12 months or 10 years. initializeGraph must
 * run before updatePlot or getLegendHeight. It stores the chart and installs an x-axis formatter
 * that labels each bucket index by counting back from now, with the last index being the current
 * hour, day, week, month or year. updatePlot builds one data set per enabled series and fits the
 * y-axis top and value-label limit to the data.
 */
package com.belmelio.epilepsyjournal.helper_classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.belmelio.epilepsyjournal.MainActivity;
import com.belmelio.epilepsyjournal.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Class for initializing and updating the line graph of seizures, rescue medication and VNS usage
 */

public class LineGraphMainHelper {
    private final String TAG = "LineGraphMainHelper";

    private Typeface tf;
    private Context c;
    /**
     * One of the GRAPH_ constants, which picks the x label count, the index-to-label mapping and
     * the value-label limit.
     */
    private int graph;

    private LineChart lineChart;

    public final int GRAPH_DAY = 0;
    public final int GRAPH_WEEK = 1;
    public final int GRAPH_MONTH = 2;
    public final int GRAPH_YEAR = 3;
    public final int GRAPH_ALLYEARS = 4;


    /**
     * Every element is plotted, zeros included, with x equal to its bucket index; the area under
     * the line is filled in the series color.
     */
    private LineDataSet getLineDataSet(int[] data, String label, int color) {
        ArrayList<Entry> yValues = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            yValues.add(new Entry(i, data[i]));
        }

        LineDataSet dataSet = new LineDataSet(yValues, label);
        dataSet.setColor(color);
        dataSet.setDrawCircles(false);
        dataSet.setCircleColor(color);
        dataSet.setCircleRadius(2f);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(color);
        dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

//define value text
        dataSet.setValueTextColor(color);
        dataSet.setDrawValues(true);
        dataSet.setValueTextSize(8f);


        return dataSet;
    }

    public float getLegendHeight() {
        return lineChart.getLegend().mNeededHeight;
    }

    public LineGraphMainHelper(Context c, int graph) {
        this.c = c;
        this.graph = graph;

    }

    public void initializeGraph(LineChart lineChart) {
        this.lineChart = lineChart;

        tf = Typeface.createFromAsset(c.getAssets(), "AllerRegular.ttf");
        lineChart.setDescription("");

// enable touch gestures
        lineChart.setTouchEnabled(true);

// enable scaling and dragging
        lineChart.setDragEnabled(true);
        lineChart.setScaleEnabled(true);

// if disabled, scaling can be done on x- and y-axis separately
        lineChart.setPinchZoom(true);

        lineChart.setExtraBottomOffset(5f);

//edit legend
        Legend l = lineChart.getLegend();
        l.setEnabled(true);
        l.setTypeface(tf);
        l.setWordWrapEnabled(true);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);


//edit left axis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTypeface(tf);
        // A top of 4.5 with granularity 1 shows whole counts 0 to 4 with headroom; updatePlot
        // raises it for larger values.
        leftAxis.setAxisMaxValue(4.5f);
        leftAxis.setGranularity(1f);
        leftAxis.setDrawGridLines(true);

//edit right axis
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

//edit x axis
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(tf);
        xAxis.setAxisMinValue(0f);
        // Gives one label per bucket for year (12) and all-years (10). Day, week and month ask for
        // about 5, without forcing exact placement.
        if (this.graph == GRAPH_YEAR)
            xAxis.setLabelCount(12, false);
        else if (this.graph == GRAPH_ALLYEARS)
            xAxis.setLabelCount(10, false);
        else
            xAxis.setLabelCount(5, false);
        xAxis.setGranularity(1f);

        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Read from the clock on each label, so labels follow the current date rather than
                // setup time.
                Date currentDate = Calendar.getInstance().getTime();
                int currentMonth = Integer.valueOf(new SimpleDateFormat("M").format(currentDate));
                int currentDayOfWeek = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                int currentYear = Integer.valueOf(new SimpleDateFormat(("yyyy")).format(currentDate));
                // This local Calendar shadows the context field, hence LineGraphMainHelper.this.c
                // in the day case.
                Calendar c = Calendar.getInstance();

                SimpleDateFormat df = new SimpleDateFormat("dd.MM");
                Calendar c2 = Calendar.getInstance();
                int graphTime = 24;
                switch (graph) {
                    case GRAPH_DAY:
                        // (int) (value + .5) rounds to the nearest index. Index 23 is the current
                        // hour and index 0 is 23 hours back; value 20 moves 3 hours back before
                        // the minutes are zeroed.
                        c2.add(Calendar.HOUR_OF_DAY, ((graphTime - 1) - (int) (value + .5)) * -1);
                        c2.set(Calendar.MINUTE, 0);
                        return MainActivity.timeFormatConverter(LineGraphMainHelper.this.c, null, c2.getTime(), false);
                    case GRAPH_WEEK:
                        // getShortWeekdays is 1-based with an empty first element, hence +1. On a
                        // Wednesday (4), index 6 gives 10 % 7 + 1 = 4, Wednesday, and index 0
                        // gives Thursday.
                        int i = (currentDayOfWeek + (int) (value + .5));
                        return DateFormatSymbols.getInstance().getShortWeekdays()[((i % 7) + 1)];
                    case GRAPH_MONTH:
                        int weeksInGraph = 4;
                        // Each index is a 7-day span: index 3 ends today, and index 0 ends three
                        // weeks earlier. An end of 28.05 gives the label 22.05-28.05.
                        c.add(Calendar.WEEK_OF_MONTH, ((weeksInGraph - 1) - (int) (value + .5)) * -1);
                        String endDay = df.format(c.getTime());
                        c.add(Calendar.WEEK_OF_MONTH, -1);
                        c.add(Calendar.DAY_OF_MONTH, 1);
                        String startDay = df.format(c.getTime());
                        return startDay + "-" + endDay;
                    case GRAPH_YEAR:
                        // currentMonth is 1-based and getShortMonths 0-based, so index 11 lands on
                        // this month: in May, 5 + 11 = 16 and 16 % 12 = 4, May. Index 0 gives June
                        // of the previous year.
                        int monthIndex = (currentMonth + (int) (value + .5));
                        return DateFormatSymbols.getInstance().getShortMonths()[monthIndex % 12];
                    case GRAPH_ALLYEARS:
                        // Index 9 is the current year and index 0 nine years earlier.
                        return String.valueOf(currentYear - 9 + (int) (value + .5));
                    default:
                        return String.valueOf(value);
                }
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
    }

    /**
     * Each array holds one count per bucket of this window. Seizures are always plotted, and the
     * others only when their preferences allow.
     */
    public void updatePlot(int[] seizureData, int[] rescueMedData, int[] vnsData) {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Counts the extra series added, 0 to 2, for the value-label limit below.
        int temp = 0;
        dataSets.add(getLineDataSet(seizureData, c.getString(R.string.graph_label_seizure)
                , ContextCompat.getColor(c, R.color.colorGraphBars)));

        // VNS needs its display switch, on by default, and the VNS feature flag, off by default.
        if (sharedPref.getBoolean("showvns", true) && sharedPref.getBoolean("vnsenable", false)) {
            dataSets.add(getLineDataSet(vnsData, c.getString(R.string.graph_label_vns)
                    , ContextCompat.getColor(c, R.color.colorGraphBarsVNS)));
            temp++;
        }
        if (sharedPref.getBoolean("showrescuemed", true)) {
            dataSets.add(getLineDataSet(rescueMedData, c.getString(R.string.graph_label_rescuemed)
                    , ContextCompat.getColor(c, R.color.colorGraphBarsRescue)));
            temp++;
        }

        LineData data = new LineData(dataSets);

        // Once a value reaches 4 the fixed 4.5 top would leave no headroom, so the top is raised.
        // Smaller data restore 4.5, because an earlier plot may have raised it.
        if (data.getYMax() >= 4) {
            lineChart.getAxisLeft().setAxisMinValue(0f);
            lineChart.getAxisLeft().setAxisMaxValue(data.getYMax(YAxis.AxisDependency.RIGHT) + 4.5f);
        } else {
            lineChart.getAxisLeft().setAxisMaxValue(4.5f);
        }
        // Points per set times number of sets, plus one, since the chart draws values only while
        // the entry count is below the limit. Day with both extras gives 24 * 3 + 1 = 73, so value
        // labels stay on when fully zoomed out.
        switch (graph) {
            case GRAPH_DAY:
                lineChart.setMaxVisibleValueCount(24 * (1 + temp) + 1);
                break;
            case GRAPH_WEEK:
                lineChart.setMaxVisibleValueCount(7 * (1 + temp) + 1);
                break;
            case GRAPH_MONTH:
                lineChart.setMaxVisibleValueCount(4 * (1 + temp) + 1);
                break;
            case GRAPH_YEAR:
                lineChart.setMaxVisibleValueCount(12 * (1 + temp) + 1);
                break;
            case GRAPH_ALLYEARS:
                lineChart.setMaxVisibleValueCount(10 * (1 + temp) + 1);
        }

        lineChart.setData(data);
    }
}
