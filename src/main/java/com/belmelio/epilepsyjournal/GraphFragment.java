/*
 * Shows one page of seizure, rescue medication and VNS counts as either a line chart or a bar
 * chart, and can render that page to a bitmap. create() packs the page number and the three count
 * arrays into the fragment arguments, which onCreate reads back. onCreate also reads the saved
 * theme preference and builds the matching chart helper. onCreateView then shows only the matching
 * chart and plots the data. Later, updateDate copies new counts into the stored arrays and
 * replots, and getBitmap draws the laid-out container for PDF output.
 */
package com.belmelio.epilepsyjournal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.belmelio.epilepsyjournal.helper_classes.BarGraphMainHelper;
import com.belmelio.epilepsyjournal.helper_classes.LineGraphMainHelper;

public class GraphFragment extends Fragment {
    /**
     * Argument keys written by create and read back in onCreate.
     */
    public static final String ARG_PAGE = "page";
    public static final String ARG_DATA = "data";
    public static final String ARG_DATA_RESCUEMED = "data_rescuemed";
    public static final String ARG_DATA_VNS = "data_vns";
    public static final String TAG = "GraphFragment";

    private View mContainer;
    private BarGraphMainHelper mBarGraphHelper;
    private BarChart mBarChart;
    private int mPageNumber;
    private int[] mSeizureCount;
    private int[] mRescueMedCount;
    private int[] mVnsCount;
    private int theme;
    private LineChart mChart;
    private LineGraphMainHelper mLineGraphHelper;

    /**
     * Use this factory instead of the constructor, because onCreate reads the page and data from
     * the arguments set here.
     */
    public static GraphFragment create(int pageNumber, int[] seizuresData, int[] rescueMedData, int[] vnsData) {
        GraphFragment fragment = new GraphFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putIntArray(ARG_DATA, seizuresData);
        args.putIntArray(ARG_DATA_RESCUEMED,rescueMedData);
        args.putIntArray(ARG_DATA_VNS,vnsData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The container must already be laid out, since a zero width or height would make
     * Bitmap.createBitmap throw. RGB_565 has no alpha, so the canvas is filled white before the
     * view is drawn onto it. The result is then scaled by the ratio of
     * MainActivity.pdfGeneralResolution to the bitmap density.
     */
    private Bitmap makeBitmap() {
        int width = mContainer.getWidth();
        int height = mContainer.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        mContainer.draw(canvas);
        return MainActivity.getResizedBitmap(bitmap, MainActivity.pdfGeneralResolution / bitmap.getDensity());
    }

    public Bitmap getBitmap() {
        return makeBitmap();
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Android recreates fragments through this no-argument constructor, restoring the arguments
     * from create.
     */
    public GraphFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mSeizureCount = getArguments().getIntArray(ARG_DATA);
        mRescueMedCount = getArguments().getIntArray(ARG_DATA_RESCUEMED);
        mVnsCount = getArguments().getIntArray(ARG_DATA_VNS);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The theme defaults to 1 when no preference is stored, which selects bar graphs.
        theme = pref.getInt("preferenceThemes",1);
        // Theme 0 draws line graphs, any other theme draws bar graphs
        if (theme == 0) {
            mLineGraphHelper = new LineGraphMainHelper(getActivity(), mPageNumber);
        }
        else {
            mBarGraphHelper = new BarGraphMainHelper(getActivity(),mPageNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_graph_v2, container, false);
        TextView mTitle = rootView.findViewById(R.id.graph_title);
        // mPageNumber is used as an index into the graph_title array, so it must lie within that
        // array's bounds.
        String title = getResources().getStringArray(R.array.graph_title)[mPageNumber];
        mTitle.setText(title);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "AllerRegular.ttf");
        mTitle.setTypeface(tf);
        mContainer = rootView.findViewById(R.id.graph_container);
        mChart = rootView.findViewById(R.id.graph);
        mBarChart = rootView.findViewById(R.id.graph_bars);
        // Only the helper built in onCreate for this theme is non-null, so this branch must test
        // the same condition.
        if (theme == 0) {
            mBarChart.setVisibility(View.GONE);
            mChart.setVisibility(View.VISIBLE);
            mLineGraphHelper.initializeGraph(mChart);
            mLineGraphHelper.updatePlot(mSeizureCount,mRescueMedCount,mVnsCount);
        }
        else {
            mChart.setVisibility(View.GONE);
            mBarChart.setVisibility(View.VISIBLE);
            mBarGraphHelper.initializeGraph(mBarChart);
            mBarGraphHelper.updatePlot(mSeizureCount,mRescueMedCount,mVnsCount);
        }
        return rootView;
    }

    /**
     * The new counts are copied into the existing arrays rather than replacing them. Each new
     * array must be no longer than the stored one, or arraycopy throws. A shorter array leaves the
     * tail unchanged: stored length 7 with new length 5 keeps the old values at indices 5 and 6.
     */
    public void updateDate(int[] seizureData, int[] rescueMedData, int[] vnsData) {
        System.arraycopy(seizureData, 0, mSeizureCount, 0, seizureData.length);
        System.arraycopy(rescueMedData, 0, mRescueMedCount, 0, rescueMedData.length);
        System.arraycopy(vnsData, 0, mVnsCount, 0, vnsData.length);
        // Replots with whichever helper the theme chose in onCreate.
        if (theme == 0) {
            mLineGraphHelper.updatePlot(mSeizureCount,mRescueMedCount,mVnsCount);
        }
        else {
            mBarGraphHelper.updatePlot(mSeizureCount,mRescueMedCount,mVnsCount);
        }
    }
}
