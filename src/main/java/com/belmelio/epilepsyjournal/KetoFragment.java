/*
 * Shows one page of keto chart data in a CombinedChart: seizure counts plus morning and night
 * readings, with markers for diet changes and a units label on the left axis. create packs the
 * page, the measurement category and the arrays into the arguments bundle. onCreate unpacks them
 * and builds the unit labels, then onCreateView hands the chart and data to CombinedGraphHelper
 * before setUnits picks the label. After onCreateView, updateData and addLimitLine let the host
 * refresh an existing page, and getBitmap snapshots the chart area at the PDF resolution. Taps on
 * the units label go to the activity through OnKetoFragmentListener.
 */
package com.belmelio.epilepsyjournal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.belmelio.epilepsyjournal.helper_classes.CombinedGraphHelper;
import com.belmelio.epilepsyjournal.helper_classes.VerticalTextView;

/**
 * Fragment which displays chart data
 */
public class KetoFragment extends Fragment {
    private static final String TAG = "KetoFragment";
    public static final String ARG_KETO_PAGE = "page";
    public static final String ARG_KETO_CATEGORY = "category";
    public static final String ARG_KETO_SEIZURE = "seizure";
    public static final String ARG_KETO_MORNING = "morning";
    public static final String ARG_KETO_NIGHT = "night";
    public static final String ARG_KETO_DIET = "diet";
    /**
     * Page index, passed to CombinedGraphHelper when the chart is built.
     */
    private int mPage;
    private int mCategory;
    private int[] mSeizures;
    private float[] mMorning;
    private float[] mNight;
    private boolean[] mDietChanges;

    private RelativeLayout mView;
    private VerticalTextView mUnitsLeft;
    private CombinedChart mChart;
    private SharedPreferences mSp;
    private CombinedGraphHelper mGraphHelper;
    private OnKetoFragmentListener listener;
    /**
     * Indexed by setUnits as 0 SI, 1 US, 2 SI fluid and 3 US fluid, so the order built in onCreate
     * must match those indexes.
     */
    String[] unitLabels;

    public KetoFragment() {

    }

    public static KetoFragment create(int page, int category, int[] seizures,
                                      float[] morning, float[] night, boolean[] diet) {
        KetoFragment fragment = new KetoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_KETO_PAGE, page);
        args.putInt(ARG_KETO_CATEGORY, category);
        args.putIntArray(ARG_KETO_SEIZURE, seizures);
        args.putFloatArray(ARG_KETO_MORNING, morning);
        args.putFloatArray(ARG_KETO_NIGHT, night);
        args.putBooleanArray(ARG_KETO_DIET, diet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get reference to listener
        if (getActivity() instanceof OnKetoFragmentListener) {
            listener = (OnKetoFragmentListener) getActivity();
        }
        mPage = getArguments().getInt(ARG_KETO_PAGE);
        mCategory = getArguments().getInt(ARG_KETO_CATEGORY);
        mSeizures = getArguments().getIntArray(ARG_KETO_SEIZURE);
        mMorning = getArguments().getFloatArray(ARG_KETO_MORNING);
        mNight = getArguments().getFloatArray(ARG_KETO_NIGHT);
        mDietChanges = getArguments().getBooleanArray(ARG_KETO_DIET);
        // units for graph left labels
        unitLabels = new String[] {
                getString(R.string.newketo_units_si),
                getString(R.string.newketo_units_us),
                getString(R.string.newketo_units_si_fluid),
                getString(R.string.newketo_units_us_fluid)};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_keto_chart, container, false);
        mSp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mView = rootView.findViewById(R.id.keto_chart_view);
        mChart = rootView.findViewById(R.id.keto_chart);
        mUnitsLeft = rootView.findViewById(R.id.keto_chart_left_label);
        // A tap on the units label is only forwarded to the activity; nothing here changes
        // mCategory or the unit preferences.
        mUnitsLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnitsClick();
            }
        });
        mGraphHelper = new CombinedGraphHelper(getActivity(), mPage);
        mGraphHelper.initializeGraph(mChart);
        // The arrays read in onCreate feed the first drawing, and updateData later overwrites them
        // in place.
        mGraphHelper.updateData(mSeizures, mMorning, mNight);
        mGraphHelper.addLimitLines(mDietChanges);
        setUnits();
        return rootView;
    }

    /**
     * Category 2 hides the label, category 4 uses fluid units, category 3 glucose units, and any other
     * category uses ketone units. Both unit preferences default to false, which selects SI.
     */
    private void setUnits() {
        String units;
        if (mCategory == StatisticsKeto.MEASUREMENT_SPECIFIC_GRAVITY) {
            units = "";
        } else if (mCategory == StatisticsKeto.MEASUREMENT_FLUID) {
            if (mSp.getBoolean("fluids_units_us", false)) {
                units = unitLabels[3];
            } else {
                units = unitLabels[2];
            }
        } else {
            // Glucose and ketone categories share unitLabels 0 and 1 but read separate
            // preferences. For example, a glucose category with "glucose_units_us" set to true
            // gives unitLabels[1], shown as "[" + label + "]".
            if (mSp.getBoolean(mCategory == StatisticsKeto.MEASUREMENT_GLUCOSE ? "glucose_units_us" : "ketone_units_us", false)) {
                units = unitLabels[1];
            } else {
                units = unitLabels[0];
            }
        }
        // The empty string set in the specific-gravity branch hides the label instead of showing
        // "[]".
        if (units.equals("")) {
            mUnitsLeft.setVisibility(View.GONE);
        } else {
            mUnitsLeft.setVisibility(View.VISIBLE);
            mUnitsLeft.setText("[" + units + "]");
        }
    }

    public void updateData(int category, int[] seizures, float[] morning, float[] night) {
        mCategory = category;
        // Writing the category back into the arguments means a re-created fragment reads the new
        // category in onCreate.
        getArguments().putInt(ARG_KETO_CATEGORY, category);
        // Copies into the arrays kept since onCreate, so each new array must be no longer than the
        // stored one or arraycopy throws IndexOutOfBoundsException. Any stored values past the new
        // length stay as they were.
        System.arraycopy(seizures, 0, mSeizures, 0, seizures.length);
        System.arraycopy(morning, 0, mMorning, 0, morning.length);
        System.arraycopy(night, 0, mNight, 0, night.length);
        // The chart is given the passed arrays themselves, which now match the stored ones up to
        // their length.
        mGraphHelper.updateData(seizures, morning, night);
        setUnits();
    }

    public void addLimitLine(boolean[] dietChanges) {
        // Same length rule as updateData: the stored array keeps its size and takes the new flags
        // from index 0.
        System.arraycopy(dietChanges, 0, mDietChanges, 0, dietChanges.length);
        mGraphHelper.addLimitLines(dietChanges);
    }

    public Bitmap getBitmap() {
        // RGB_565 has no alpha channel, so the canvas is filled white before the chart view draws
        // over it.
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The view draws at screen density, and the result is then scaled by
        // KetoActivity.pdfKetoResolution divided by the bitmap's density.
        mView.draw(canvas);
        // scale to the keto pdf resolution
        return MainActivity.getResizedBitmap(bitmap, KetoActivity.pdfKetoResolution / bitmap.getDensity());
    }

    /**
     * Implemented by the hosting activity, which onCreate keeps only when getActivity() implements
     * this interface.
     */
    public interface OnKetoFragmentListener {
        void onUnitsClick();
    }
}
