/*
 * Plots one statistic over time for several keto diets on a single line chart, with a two-column
 * legend that lists only the diets in use. The diet stats come in through the arguments bundle set
 * by create. onCreate selects every diet and the first category, and onCreateView draws the plot
 * and builds the legend. Two dialogs change the category or the set of diets, and both update the
 * plot through the shared LineGraphHelper only when the positive button is pressed. getBitmap
 * renders the chart area to an image.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.belmelio.epilepsyjournal.firebase_models.DietStatsModel;
import com.belmelio.epilepsyjournal.helper_classes.LineGraphHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class KetoDietCompareFragment extends Fragment {
    private final String TAG = "KetoDietCompareFragment";

    public static final String ARG_KETO_DIET_STATS = "dietStats";

    /**
     * Index-aligned with mDietSelected and mDietTiles: entry i of each belongs to the same diet.
     */
    private ArrayList<DietStatsModel> mDietStats;

    /**
     * Area drawn by getBitmap.
     */
    private RelativeLayout mView;
    private LineChart mLineChart;
    private LineGraphHelper mLineGraphHelper;
    private ViewGroup mLegend;

    private TextView mYLabel;
    private String[] mDataCategories;
    /**
     * Index into mDataCategories and the category passed to the graph helper.
     */
    private int mCategorySelected;

    private String[] mDietTiles;
    private boolean[] mDietSelected;

    public KetoDietCompareFragment() {}

    /**
     * Passes the stats through the arguments bundle, so they survive when the framework re-creates
     * the fragment through the empty constructor.
     */
    public static KetoDietCompareFragment create(ArrayList<DietStatsModel> dietStats) {
        KetoDietCompareFragment f = new KetoDietCompareFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_KETO_DIET_STATS, dietStats);
        f.setArguments(args);

        return f;
    }

    /**
     * Rebuilds the legend from scratch, with two diets per row and only the selected ones.
     * selected must be at least as long as dataTitles.
     */
    public static void addLegend(Context context, ViewGroup legend, String[] dataTitles, boolean[] selected) {
        legend.removeAllViews();

        TypedArray colorsTypedArray = context.getResources().obtainTypedArray(R.array.pie_colors);
        ArrayList<String> tempArray = new ArrayList<>();
        ArrayList<Integer> tempColorsArray = new ArrayList<>();

        for (int i = 0; i < dataTitles.length; i++) {
            if (selected[i]) {
                tempArray.add(dataTitles[i]);
                // The colour is chosen by the diet's index in the full list, not among the
                // selected ones, so a diet keeps its colour when others are hidden. With 5
                // colours, diet 6 uses colour 6 % 5 = 1.
                tempColorsArray.add(colorsTypedArray.getColor(i % colorsTypedArray.length(), 0));
            }
        }

        // With nothing selected, one blank entry in the trend-section colour is added, so the
        // legend stays visible and clickable.
        if (tempArray.size() == 0) {
            addLegendEntry(context, legend, " ", ContextCompat.getColor(context, R.color.diet_card_trends_section), null, Color.BLACK);
        } else {
            for (int i = 0; i < tempArray.size(); i += 2) {
                String dataTitle = null;
                String dataTitle2 = null;
                int color = 0;
                int color2 = 0;

                // An odd count leaves the last row with one diet; its second title is null, so
                // addLegendEntry hides the second half. For example, three diets give rows (0,1)
                // and (2).
                if ((i + 1) >= tempArray.size()) {
                    dataTitle = tempArray.get(i);
                    color = tempColorsArray.get(i);
                } else {
                    dataTitle = tempArray.get(i);
                    color = tempColorsArray.get(i);
                    dataTitle2 = tempArray.get(i+1);
                    color2 = tempColorsArray.get(i+1);
                }

                addLegendEntry(context, legend, dataTitle, color, dataTitle2, color2);
            }
        }

        // The TypedArray is released only after every colour has been read from it.
        colorsTypedArray.recycle();
    }

    /**
     * entryTitle must not be null. A title such as "Classic - Week 1" is split into two lines at "
     * - ".
     */
    public static void addLegendEntry(Context context, ViewGroup legend, String entryTitle, int entryColor, String entryTitle2, int entryColor2) {
        View legendEntry = LayoutInflater.from(context).inflate(R.layout.legenditem, legend, false);

        View colorBlock = legendEntry.findViewById(R.id.legenditem_color);
        TextView title = (TextView) legendEntry.findViewById(R.id.legenditem_title);

        View colorBlock2 = legendEntry.findViewById(R.id.legenditem2_color);
        TextView title2 = (TextView) legendEntry.findViewById(R.id.legenditem2_title);

        colorBlock.setBackgroundColor(entryColor);
        title.setText(entryTitle.replace(" - ", "\n"));

        if (entryTitle2 == null) {
            // INVISIBLE rather than GONE, so a single entry keeps the same column width as a full
            // row.
            colorBlock2.setVisibility(View.INVISIBLE);
            title2.setVisibility(View.INVISIBLE);
        } else {
            colorBlock2.setVisibility(View.VISIBLE);
            title2.setVisibility(View.VISIBLE);

            colorBlock2.setBackgroundColor(entryColor2);
            title2.setText(entryTitle2.replace(" - ", "\n"));
        }

        legend.addView(legendEntry);
    }

    private void changeLegendSet() {
        AlertDialog.Builder mChooseDietsDialogBuilder = new AlertDialog.Builder(getContext());
        mChooseDietsDialogBuilder.setTitle(getString(R.string.ketodiet_diets));
        // A copy of the choices made before the dialog opened, which the negative button writes
        // back.
        final boolean[] opened = mDietSelected == null ? null : mDietSelected.clone();
        mChooseDietsDialogBuilder.setMultiChoiceItems(mDietTiles, mDietSelected, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Checks are written straight into mDietSelected; Cancel puts back the choice the
                // dialog opened with. The plot and legend only refresh on the positive button.
                mDietSelected[which] = isChecked;
            }
        }).setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLineGraphHelper.updatePlot(mDietStats, mCategorySelected, mDietSelected);
                addLegend(getContext(), mLegend, mDietTiles, mDietSelected);

                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (opened != null) System.arraycopy(opened, 0, mDietSelected, 0, opened.length);
                dialog.dismiss();
            }
        });

        AlertDialog chooseDietsDialog = mChooseDietsDialogBuilder.create();
        chooseDietsDialog.show();
    }

    public void changeDataSet() {
        AlertDialog.Builder mChooseCategoryDialogBuilder = new AlertDialog.Builder(getContext());
        mChooseCategoryDialogBuilder.setTitle(getString(R.string.keto_categories));
        // The null listener means a tap only moves the radio check; the choice is read from the
        // list's checked position when the positive button is pressed.
        mChooseCategoryDialogBuilder.setSingleChoiceItems(mDataCategories, mCategorySelected, null)
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ListView mChooseCategoryDialogList = ((AlertDialog) dialog).getListView();

                        mCategorySelected = mChooseCategoryDialogList.getCheckedItemPosition();
                        mLineGraphHelper.updatePlot(mDietStats, mCategorySelected, mDietSelected);
                        mYLabel.setText(mDataCategories[mCategorySelected]);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel leaves mCategorySelected and the plot as they were.
                        dialog.dismiss();
                    }
                });

        AlertDialog chooseCategoryDialog = mChooseCategoryDialogBuilder.create();
        chooseCategoryDialog.show();
    }

    public Bitmap getBitmap() {
        // mView must already be laid out, because Bitmap.createBitmap throws when the width or
        // height is 0. The white fill goes first, so transparent parts of the view come out white
        // in the image.
        Bitmap returnedBitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(returnedBitmap);
        // Draw background
        canvas.drawColor(Color.WHITE);
        // Draw views
        mView.draw(canvas);

        return returnedBitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are always set when the fragment is made through create. Every diet starts
        // selected and the first category is shown.
        mDietStats = getArguments().getParcelableArrayList(ARG_KETO_DIET_STATS);
        mCategorySelected = 0;
        if (mDietStats != null) {
            mDietSelected = new boolean[mDietStats.size()];
            Arrays.fill(mDietSelected, true);
        }

        mDataCategories = getResources().getStringArray(R.array.ketodiet_categories_compare);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_keto_diet_compare, container, false);

        mView = (RelativeLayout) rootView.findViewById(R.id.keto_compare_view);
        mLineChart = (LineChart) rootView.findViewById(R.id.keto_compare_chart);
        mLegend = (ViewGroup) rootView.findViewById(R.id.keto_compare_legend);
        mYLabel = (TextView) rootView.findViewById(R.id.keto_compare_ylabel);
        View vMyRectangle = rootView.findViewById(R.id.keto_compare_legend_background);

        mLineGraphHelper = new LineGraphHelper(getActivity());
        mLineGraphHelper.initializeGraph(mLineChart, vMyRectangle);
        // The plot is drawn before the legend is built, using the state that onCreate set up.
        mLineGraphHelper.updatePlot(mDietStats, mCategorySelected, mDietSelected);
        mYLabel.setText(mDataCategories[mCategorySelected]);

        // The legend background is made 1.2 times the width the helper reports and converted from
        // dp to px: 100 dp at density 2 gives 120 dp = 240 px.
        float dpWidth = mLineGraphHelper.getLegendWidth();
        int calculatedLegendWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth * 1.2f, getResources().getDisplayMetrics());
        vMyRectangle.getLayoutParams().width = calculatedLegendWidth;
        vMyRectangle.requestLayout();

        // Titles and the legend are built only when stats came in, but the click listener below is
        // added in every case.
        if (mDietStats != null) {
            mDietTiles = new String[mDietStats.size()];
            for (int i = 0; i < mDietStats.size(); i++) {
                mDietTiles[i] = mDietStats.get(i).getTitle();
            }
            addLegend(getContext(), mLegend, mDietTiles, mDietSelected);
        }
        mLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLegendSet();
            }
        });

        return rootView;
    }
}
