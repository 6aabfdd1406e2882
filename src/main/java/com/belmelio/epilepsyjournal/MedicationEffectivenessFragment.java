/*
 * Shows how well each therapy worked: a bar chart plots per-therapy effectiveness values from the
 * shared StatisticsMedications instance, and a ViewPager below it holds one TherapyFragment page
 * per therapy with its dates, seizure figures and medication list. Chart and pager are kept in
 * step both ways: selecting a bar moves the pager to the page whose index is the bar's x value,
 * and swiping to a page highlights the bar at that x, so bar x values and page indices must match.
 * Left and right buttons step through pages with wrap-around. After the statistics change,
 * updateDate replots the chart, rebuilds every page and jumps to the newest therapy.
 */
package com.belmelio.epilepsyjournal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.belmelio.epilepsyjournal.helper_classes.BarGraphMainHelper;

public class MedicationEffectivenessFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "MedicationEffectivenessFragment";

    private BarChart mChart;
    private StatisticsMedications mStatsMeds;
    private ViewPager mViewPager;
    private LinearLayout mView;
    private BarGraphMainHelper mGraphHelper;

    /**
     * The arguments bundle is empty; the fragment reads all its data from StatisticsMedications
     * when its view is built.
     */
    public static MedicationEffectivenessFragment create() {
        MedicationEffectivenessFragment fragment = new MedicationEffectivenessFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Replays the chart's draw-in animation over 800 ms on both axes; mChart is assigned in
     * onCreateView, so this must only run after the view exists.
     */
    public void animate() {
        mChart.animateXY(800, 800);
    }

    /**
     * Page count is read live from mStatsMeds, and each page is created from its index alone so it
     * fetches its own data.
     */
    private class TherapyPageAdapter extends FragmentStatePagerAdapter {

        TherapyPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mStatsMeds.getTherapySize();
        }

        @Override
        public Fragment getItem(int position) {
            return TherapyFragment.create(position);
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged in updateDate discard and recreate
         * every page, so pages show updated therapy data instead of cached views.
         */
        @Override
        public int getItemPosition (Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * One therapy page, identified only by its index in StatisticsMedications; the index lives in
     * the arguments so it survives the pager recreating the fragment.
     */
    public static class TherapyFragment extends Fragment {
        public static final String ARG_PAGE = "page";

        private int pageNumber;

        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageNumber = getArguments().getInt(ARG_PAGE);
        }

        /**
         * Inflates a row without attaching it so its layout params come from mainLayout, fills
         * name and dose, then appends it; rows with altColor get a primary-colour background at
         * alpha 15 of 255 to stripe the list.
         */
        private void addMedItem(ViewGroup mainLayout, String name, String dosage, boolean altColor) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View item = inflater.inflate(R.layout.medicationitem, mainLayout, false);

            AutoResizeTextView tvMed = item.findViewById(R.id.meditem_name);
            tvMed.setText(name);

            AutoResizeTextView tvDose = item.findViewById(R.id.meditem_dose);
            tvDose.setText(dosage);

            if (altColor) {
                item.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                item.getBackground().setAlpha(15);
            }

            mainLayout.addView(item);
        }

        public static TherapyFragment create(int pageNumber) {
            TherapyFragment fragment = new TherapyFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE, pageNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater
                    .inflate(R.layout.fragment_therapy_v2, container, false);

            AutoResizeTextView avg_seizures = rootView.findViewById(R.id.therapy_avg_seizures);
            TextView tTitle = rootView.findViewById(R.id.therapy_title);
            TextView tDates = rootView.findViewById(R.id.therapy_dates);
            AutoResizeTextView seiz_total = rootView.findViewById(R.id.therapy_seizures);
            AutoResizeTextView day_total = rootView.findViewById(R.id.therapy_days);
            TextView seiz_label = rootView.findViewById(R.id.therapy_avg_seizures_label);
            ViewGroup layItem = rootView.findViewById(R.id.therapy_meds_layout);

            StatisticsMedications sm = StatisticsMedications.getInstance(getContext());
            StatisticsMedications.TherapyItem item = sm.getTherapyItem(pageNumber);
            // The multiplier scales the per-day average to a period and picks the matching label:
            // 1 keeps the day label, 7 the week label, 28 the month label; any other value keeps
            // the day label but still multiplies.
            int multip = sm.getMultiplier();

            int resId = R.string.medication_effectiveness_avg_day;
            switch (multip) {
                case 1:
                    break;
                case 7:
                    resId = R.string.medication_effectiveness_avg_week;
                    break;
                case 28:
                    resId = R.string.medication_effectiveness_avg_month;
                    break;
            }

            seiz_label.setText(getString(resId));
            tTitle.setText(getString(R.string.medication_effectiveness_therapy_label) + " " + pageNumber);
            tDates.setText(KetoDietActivity.formatDateDiet.format(item.getStartDate())
                    + " - " + KetoDietActivity.formatDateDiet.format(item.getEndDate()));

            // Example: an average of 0.5 seizures per day with multiplier 7 shows as 3.50; the
            // format uses the default locale, so the decimal separator may be a comma.
            avg_seizures.setText(String.format("%.2f", item.getAvgSeizure() * multip));
            seiz_total.setText(String.valueOf(item.getTotalSeizure()));
            day_total.setText(String.valueOf(item.getTotalDays()));

            String[] meds = item.getMedArray();
            String[] doses = item.getDoseArray();

            // Odd rows (1, 3, ...) are striped; doses is read with the same index, so it must be
            // at least as long as meds.
            for (int i = 0; i < meds.length; i++) addMedItem(layItem, meds[i], doses[i], i % 2 == 1);

            return rootView;
        }
    }


    /**
     * Draws the page at its current size, so mView must already be laid out with non-zero width
     * and height or createBitmap throws. RGB_565 has no alpha channel, so the canvas is filled
     * white first to give a solid background.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.WHITE);
        mView.draw(c);
        return bitmap;
    }

    public View getPDFView() {
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_medication_effectiveness, container, false);

        mView = rootView.findViewById(R.id.effectivness_page);
        mChart = rootView.findViewById(R.id.effectiveness_graph);
        mViewPager = rootView.findViewById(R.id.effectiveness_viewpager);

        // mStatsMeds must be set before the pager adapter is attached, because the adapter's
        // getCount reads it.
        mStatsMeds = StatisticsMedications.getInstance(getContext());

        mGraphHelper = new BarGraphMainHelper(getContext(), 5);
        mGraphHelper.initializeGraph(mChart);
        mGraphHelper.updatePlot(mStatsMeds.getTherapyEffectiveness());

        PagerAdapter mPagerAdapter = new TherapyPageAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Highlights the bar whose x equals the new page index, in data set 0.
                mChart.highlightValue(new Highlight(position, 0));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // The bar's x value is cast to a page index, so bars are expected at whole-number
                // positions 0 to count minus 1.
                mViewPager.setCurrentItem((int) e.getX());
            }

            @Override
            public void onNothingSelected() {}
        });

        rootView.findViewById(R.id.therapy_right).setOnClickListener(this);
        rootView.findViewById(R.id.therapy_left).setOnClickListener(this);

        // Opens on the newest therapy, which is the last page.
        int last = mStatsMeds.getTherapySize() - 1;
        mViewPager.setCurrentItem(last);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.therapy_left:
                int index = mViewPager.getCurrentItem();
                // Left from the first page wraps to the last, right from the last wraps to the
                // first; with three therapies, right on page 2 goes to page 0 and left on page 0
                // goes to page 2.
                mViewPager.setCurrentItem(index == 0 ? mStatsMeds.getTherapySize() - 1 : index - 1);
                break;
            case R.id.therapy_right:
                index = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(index == mStatsMeds.getTherapySize() - 1 ? 0 : index + 1);
                break;
        }
    }

    /**
     * Replots first, then notifies the adapter so every page is rebuilt against the new therapy
     * count, and finally selects the newest therapy.
     */
    public void updateDate() {
        mGraphHelper.updatePlot(mStatsMeds.getTherapyEffectiveness());

        mViewPager.getAdapter().notifyDataSetChanged();
        int last = mStatsMeds.getTherapySize() - 1;
        mViewPager.setCurrentItem(last);
    }
}
