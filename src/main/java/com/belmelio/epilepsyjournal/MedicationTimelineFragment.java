/*
 * Plots seizures together with medication dose timelines on one combined chart, with a legend
 * naming each medication. Two boolean masks decide what is drawn: mSeizureTypesSelected picks
 * which seizure types from the argument list feed the seizure series, and mSelected picks which
 * dose timelines appear, index-aligned with mTitles and the dose collection. Multi-choice dialogs
 * edit each mask in place, and their OK buttons redraw; tapping the legend opens the medication
 * dialog. updateDate rebuilds the medication mask and titles from the current statistics,
 * reselecting every medication, and redraws chart and legend.
 */
package com.belmelio.epilepsyjournal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.belmelio.epilepsyjournal.helper_classes.CombinedGraphHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class MedicationTimelineFragment extends Fragment {
    private final String TAG = "MedicationTimelineFragment";

    private CombinedChart mChart;
    private RelativeLayout mView;
    private StatisticsMedications mSm;
    private CombinedGraphHelper mGraphHelper;

    private boolean[] mSeizureTypesSelected;
    private boolean[] mSelected;
    private boolean selectAll;
    private boolean selectAllMeds;

    private ViewGroup mLegend;
    private String[] mSeizureTypes;
    private String[] mTitles;

    public MedicationTimelineFragment() {}

    /**
     * Ticking a box writes straight into mSelected, so OK only has to redraw the chart and legend
     * from that array.
     */
    private void changeLegendSet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.action_medications))
                .setMultiChoiceItems(mTitles, mSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mSelected[which] = isChecked;
                            }
                        })
                .setPositiveButton(getString(R.string.dialog_button_positive), null)
                .setNegativeButton(getString(R.string.dialog_button_negative), null)
                .setNeutralButton(getString(R.string.dialog_button_all_none), null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Buttons are fetched after show() because the dialog creates them then; listeners set on
        // them directly replace the builder's auto-dismiss, so each handler closes the dialog
        // itself and All/None can act while it stays open.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mGraphHelper.updateData(mSm.getSeizureSubSet(mSeizureTypesSelected), mSm.getMedicationDoses(), mSelected);
                KetoDietCompareFragment.addLegend(getContext(), mLegend, mTitles, mSelected);
                dialog.dismiss();
            }
        });

        final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All/None toggle: selectAllMeds starts true, so the first press clears every box
                // and the next ticks all. The list view's checks are set too, since filling the
                // array alone does not change the visible checkboxes.
                Arrays.fill(mSelected, !selectAllMeds);

                ListView myPopup = dialog.getListView();
                if (myPopup != null) {
                    for (int i = 0; i < myPopup.getCount(); i++) {
                        myPopup.setItemChecked(i, !selectAllMeds);
                    }
                }

                selectAllMeds = !selectAllMeds;
            }
        });

        // Clearing the transformation method shows button labels as written instead of the theme's
        // transformed form, such as all caps.
        positiveButton.setTransformationMethod(null);
        negativeButton.setTransformationMethod(null);
        neutralButton.setTransformationMethod(null);
    }

    /**
     * Seizure type names travel in the arguments under seizureList and are read back in onCreate;
     * they become the dialog choices and set the length of mSeizureTypesSelected.
     */
    public static MedicationTimelineFragment create(String[] seizureTypes) {
        MedicationTimelineFragment fragment = new MedicationTimelineFragment();
        Bundle args = new Bundle();
        args.putStringArray("seizureList", seizureTypes);
        fragment.setArguments(args);
        return fragment;
    }


    public void animate() {
        mChart.animateX(800);
    }

    /**
     * Follows the same pattern as changeLegendSet for mSeizureTypesSelected; confirming runs
     * updateDate, which also resets the medication choice to all selected.
     */
    public void changeSeizureSet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getString(R.string.trends_page_title_1))
                .setMultiChoiceItems(mSeizureTypes, mSeizureTypesSelected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                mSeizureTypesSelected[which] = isChecked;
                            }
                        })
                .setPositiveButton(getString(R.string.dialog_button_positive), null)
                .setNegativeButton(getString(R.string.dialog_button_negative), null)
                .setNeutralButton(getString(R.string.dialog_button_all_none), null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                updateDate();
                dialog.dismiss();
            }
        });

        final Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // selectAll flips the same way: the first press deselects every seizure type.
                Arrays.fill(mSeizureTypesSelected, !selectAll);

                ListView myPopup = dialog.getListView();
                if (myPopup != null) {
                    for (int i = 0; i < myPopup.getCount(); i++) {
                        myPopup.setItemChecked(i, !selectAll);
                    }
                }

                selectAll = !selectAll;
            }
        });

        positiveButton.setTransformationMethod(null);
        negativeButton.setTransformationMethod(null);
        neutralButton.setTransformationMethod(null);
    }

    public View getPDFView() {
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSeizureTypes = getArguments().getStringArray("seizureList");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_medication_timeline,
                container, false);

        mView = rootView.findViewById(R.id.medication_timeline_view);
        mChart = rootView.findViewById(R.id.medication_timeline_chart);
        mLegend = rootView.findViewById(R.id.medication_timeline_legend);
        TextView xAxis = rootView.findViewById(R.id.medication_timeline_xlabel);

        mSm = StatisticsMedications.getInstance(getContext());

        // Both arrays are sized to the dose collection so index i of mSelected, mTitles and the
        // collection refer to the same medication; every medication starts selected.
        mSelected = new boolean[mSm.getMedicationDoses().size()];
        mTitles = new String[mSm.getMedicationDoses().size()];
        Arrays.fill(mSelected, true);

        // The toggle flags start true to match the all-selected masks, so the first All/None press
        // clears.
        selectAll = true;
        selectAllMeds = true;
        mSeizureTypesSelected = new boolean[mSeizureTypes.length];
        Arrays.fill(mSeizureTypesSelected, true);

        mGraphHelper = new CombinedGraphHelper(getActivity(), 3);
        mGraphHelper.initializeGraph(mChart);
        mGraphHelper.updateData(mSm.getSeizureSubSet(mSeizureTypesSelected),
                mSm.getMedicationDoses(), mSelected);

        // The caption spans from the statistics start date to now, each as abbreviated month and
        // year, with the axis label on a second line.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM. yyyy");
        Calendar endDate = Calendar.getInstance();
        String txt = sdf.format(mSm.getStartDate().getTime()) + " - " +
                sdf.format(endDate.getTime());

        xAxis.setText(txt + "\n" + getString(R.string.medication_timeline_xaxis_label));

        // Copying into a list gives indexed access in the collection's iteration order, the order
        // both masks assume.
        ArrayList <StatisticsMedications.MedicationTimeline> d = new ArrayList<>(mSm.getMedicationDoses());

        for (int i = 0; i < d.size(); i++) {
            mTitles[i] = d.get(i).getTitle();
        }

        KetoDietCompareFragment.addLegend(getContext(), mLegend, mTitles, mSelected);

        mLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLegendSet();
            }
        });

        return rootView;
    }

    /**
     * True asks the helper to draw a limit line at each therapy change; false removes every x-axis
     * limit line and invalidates the chart so the removal shows at once.
     */
    public void showTherapies(boolean isChecked) {
        if (isChecked){
            mGraphHelper.addLimitLines(mSm.getTherapyChanges());
        } else {
            mChart.getXAxis().removeAllLimitLines();
            mChart.invalidate();
        }
    }

    /**
     * New arrays replace the old ones because the number of medications may have changed, so any
     * earlier medication deselection is dropped; the seizure-type mask is kept.
     */
    public void updateDate() {
        mSelected = new boolean[mSm.getMedicationDoses().size()];
        mTitles = new String[mSm.getMedicationDoses().size()];
        Arrays.fill(mSelected, true);

        ArrayList <StatisticsMedications.MedicationTimeline> d = new ArrayList<>(mSm.getMedicationDoses());

        for (int i = 0; i < d.size(); i++) {
            mTitles[i] = d.get(i).getTitle();
        }

        mGraphHelper.updateData(mSm.getSeizureSubSet(mSeizureTypesSelected),
                mSm.getMedicationDoses(), mSelected);

        KetoDietCompareFragment.addLegend(getContext(), mLegend, mTitles, mSelected);

    }
}
