/*
 * Shows each stored keto diet as a RecyclerView card with the start and end dates, the macro split
 * as text and as a pie chart, and averages and trends for seizures and morning and night ketones.
 * The list, the context, the listener and the selected position are static, so every adapter
 * instance shares them and the latest constructor call replaces them. A click on a card toggles
 * the shared selection and forwards to the listener. Binding paints the selected card light grey
 * and fills the rest through setDietCardDetails. The remove methods delete from the shared list
 * and then redraw the whole list.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.helper_classes.PieGraphHelper_Card;

import java.util.List;
import java.util.Locale;

public class KetoDietAdapter extends RecyclerView.Adapter<KetoDietAdapter.KetoDietViewHolder> {
    private static final String TAG = "KetoDietAdapter";

    /**
     * Static like the fields below, so it is set by whichever adapter was constructed last.
     */
    private static KetoDietAdapterListener listener;
    /**
     * Adapter position of the highlighted card, or -1 when none is selected.
     */
    private static int mSelected = -1;
    private static List<DietModelCard> dietList;
    private static Context context;

    /**
     * Finds every card view once and applies the fonts, so binding only sets text, visibility and
     * colours.
     */
    public static class KetoDietViewHolder extends RecyclerView.ViewHolder {
        protected TextView dateStartText;
        protected TextView dateEndText;
        protected TextView proteinText;
        protected TextView carbsText;
        protected TextView fatText;
        protected TextView mctText;
        protected PieChart macroPieChart;
        protected TextView description;
        protected TextView title;
        protected LinearLayout mctSection;
        protected Context holderContext;
        protected CardView card;
        protected LinearLayout trendSection;
        protected TextView avgSeizures;
        protected TextView seizuresTrend;
        protected ImageView seizuresTrendImage;
        protected TextView avgMorningKetone;
        protected TextView morningKetoneTrend;
        protected ImageView morningKetoneTrendImage;
        protected TextView avgNightKetone;
        protected TextView nightKetoneTrend;
        protected ImageView nightKetoneTrendImage;
        protected TextView avgKetoneTitle;

        public KetoDietViewHolder(View itemView, Context context) {
            super(itemView);

            holderContext = context;
            dateStartText = (TextView) itemView.findViewById(R.id.diet_card_date_start);
            dateEndText = (TextView) itemView.findViewById(R.id.diet_card_date_end);
            proteinText = (TextView) itemView.findViewById(R.id.diet_card_protein_text);
            carbsText = (TextView) itemView.findViewById(R.id.diet_card_carbs_text);
            fatText = (TextView) itemView.findViewById(R.id.diet_card_fat_text);
            mctText = (TextView) itemView.findViewById(R.id.diet_card_mct_text);
            macroPieChart = (PieChart) itemView.findViewById(R.id.diet_card_piechart);
            description = (TextView) itemView.findViewById(R.id.diet_card_description);
            title = (TextView) itemView.findViewById(R.id.diet_card_title);
            mctSection = (LinearLayout) itemView.findViewById(R.id.diet_card_mct_section);
            card = (CardView) itemView.findViewById(R.id.diet_card);
            trendSection = (LinearLayout) itemView.findViewById(R.id.diet_card_trend_section);
            avgSeizures = (TextView) itemView.findViewById(R.id.diet_card_avg_seizures);
            seizuresTrend = (TextView) itemView.findViewById(R.id.diet_card_trend_seizures);
            seizuresTrendImage = (ImageView) itemView.findViewById(R.id.diet_card_trend_seizures_image);
            avgMorningKetone = (TextView) itemView.findViewById(R.id.diet_card_avg_ketone_morning);
            morningKetoneTrend = (TextView) itemView.findViewById(R.id.diet_card_trend_ketone_morning);
            morningKetoneTrendImage = (ImageView) itemView.findViewById(R.id.diet_card_trend_ketone_morning_image);
            avgNightKetone = (TextView) itemView.findViewById(R.id.diet_card_avg_ketone_night);
            nightKetoneTrend = (TextView) itemView.findViewById(R.id.diet_card_trend_ketone_night);
            nightKetoneTrendImage = (ImageView) itemView.findViewById(R.id.diet_card_trend_ketone_night_image);
            avgKetoneTitle = (TextView) itemView.findViewById(R.id.diet_card_avg_ketone_title);

            // Both typefaces are loaded from the app assets each time a holder is created; the
            // title gets the semibold face and the other texts the regular one.
            Typeface semiBoldTypeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");
            title.setTypeface(semiBoldTypeface);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
            dateStartText.setTypeface(typeface);
            dateEndText.setTypeface(typeface);
            proteinText.setTypeface(typeface);
            carbsText.setTypeface(typeface);
            fatText.setTypeface(typeface);
            mctText.setTypeface(typeface);
            description.setTypeface(typeface);
            avgSeizures.setTypeface(typeface);
            seizuresTrend.setTypeface(typeface);
            avgMorningKetone.setTypeface(typeface);
            morningKetoneTrend.setTypeface(typeface);
            avgNightKetone.setTypeface(typeface);
            nightKetoneTrend.setTypeface(typeface);

            // The click only flips mSelected: tapping the selected card clears it to -1, and
            // tapping another card moves the selection there. This handler does not notify the
            // adapter, so the grey highlight changes on the next rebind, for example when the
            // listener calls setSelected.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mSelected = mSelected == getAdapterPosition() ? -1 : getAdapterPosition();

                    if (listener != null) {
                        listener.cardClick(getAdapterPosition(), view);
                    }
                }
            });
        }
    }

    /**
     * Callbacks to the host screen; this adapter only ever calls cardClick.
     */
    public interface KetoDietAdapterListener {
        void cardClick(final int position, final View view);
        void setDietChanged(final boolean changed);
    }

    public KetoDietAdapter(Context context, KetoDietAdapterListener listener, List<DietModelCard> diets) {
        KetoDietAdapter.dietList = diets;
        KetoDietAdapter.context = context;
        KetoDietAdapter.listener = listener;
    }

    @Override
    public KetoDietViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the XML layout params apply, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_diet_v3, parent, false);

        return new KetoDietViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(final KetoDietViewHolder holder, final int position) {
        DietModelCard diet = dietList.get(position);

        // Every bind sets the colour, so a recycled holder never keeps the grey of a card that was
        // selected earlier.
        holder.card.setCardBackgroundColor(position == mSelected ? Color.LTGRAY : ContextCompat.getColor(context, R.color.colorPrimary));

        setDietCardDetails(context, diet, holder);

        // A diet counts as ended only when its end date is neither "" nor a single space; an ended
        // diet gets an empty title, and a running one gets the current-diet label.
        boolean dietEnded = !diet.getDate_end().equals("") && !diet.getDate_end().equals(" ");
        if (dietEnded) {
            holder.title.setText("");
        } else {
            holder.title.setText(context.getString(R.string.newketdiet_card_current_diet));
        }

        if (dietEnded) {
            holder.dateEndText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the space of the end date, so cards of running and
            // ended diets have the same layout.
            holder.dateEndText.setVisibility(View.INVISIBLE);
        }

        // Category 1 gets the urine label; any other value falls through to blood.
        if (diet.getKetoneCategory() == 1) {
            holder.avgKetoneTitle.setText(context.getString(R.string.newketo_category_urine));
        } else {
            holder.avgKetoneTitle.setText(context.getString(R.string.newketo_category_blood));
        }

        // NO_DATA is a sentinel compared exactly. Other values show one decimal in the default
        // locale, for example 2.36 becomes "2.4".
        if (diet.getAvgSeizures() == KetoActivity.NO_DATA) {
            holder.avgSeizures.setText(context.getString(R.string.newketdiet_card_no_data));
        } else {
            holder.avgSeizures.setText(String.format("%.1f", diet.getAvgSeizures()));
        }
        KetoActivity.seizureTrendSetter(context, holder.seizuresTrend, holder.seizuresTrendImage, diet.getAvgSeizuresTrend());

        if (diet.getAvgMorning() == KetoActivity.NO_DATA) {
            holder.avgMorningKetone.setText(context.getString(R.string.newketdiet_card_no_data));
        } else {
            holder.avgMorningKetone.setText(String.format("%.1f", diet.getAvgMorning()));
        }
        KetoActivity.ketoneTrendSetter(context, holder.morningKetoneTrend, holder.morningKetoneTrendImage, diet.getAvgMorningTrend());

        if (diet.getAvgNight() == KetoActivity.NO_DATA) {
            holder.avgNightKetone.setText(context.getString(R.string.newketdiet_card_no_data));
        } else {
            holder.avgNightKetone.setText(String.format("%.1f", diet.getAvgNight()));
        }
        KetoActivity.ketoneTrendSetter(context, holder.nightKetoneTrend, holder.nightKetoneTrendImage, diet.getAvgNightTrend());
    }

    @Override
    public int getItemCount() {
        return dietList.size();
    }

    public void removeItem(final int position, View v) {
        // The remove animation takes 250 ms, and the listener removes the row only when it ends,
        // so the view can slide out first.
        final Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        anim.setDuration(250);
        // Cleared before the list shrinks, because a stored position would point at a different
        // card once the rows below shift up.
        mSelected = -1;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removes by the position captured when removeItem was called, so the list must
                // not be changed by other calls while the animation runs.
                dietList.remove(position);
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // With no view to animate, the row is removed at once, the same way as in
        // removeItemNoAnimation.
        if (v == null) {
            dietList.remove(position);
            notifyDataSetChanged();
        } else {
            v.startAnimation(anim);
        }
    }

    public void removeItemNoAnimation(final int position) {
        dietList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Any position is accepted without a range check; the full redraw repaints the old and the new
     * highlighted cards.
     */
    public void setSelected(final int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }

    /**
     * Static and public, so it can fill any KetoDietViewHolder. The macro strings are parsed with
     * Float.parseFloat, which throws on text that is not a number or on null. The total calories
     * and the description come from KetoDietActivity.
     */
    public static void setDietCardDetails(Context context, DietModelCard diet, KetoDietViewHolder holder) {
        float proteinGrams = Float.parseFloat(diet.getProtein());
        float carbsGrams = Float.parseFloat(diet.getCarbs());
        float fatGrams = Float.parseFloat(diet.getFat());
        float mctGrams = Float.parseFloat(diet.getMct());
        int totalCalories = KetoDietActivity.calculateTotalCalories(diet.getType(), proteinGrams, carbsGrams, fatGrams, mctGrams);

        String dietString = KetoDietActivity.calculateDiet(context, diet.getType(), proteinGrams, carbsGrams, fatGrams, mctGrams);
        holder.description.setText(dietString);

        // Each slot is that macro's share of the total calories as a rounded percent: 300 of 1500
        // calories gives 300 / 1500 * 100 = 20. Rounding can make the slots sum to 99 or 101. A
        // total of zero gives NaN or Infinity before rounding, which Math.round turns into 0 or
        // Integer.MAX_VALUE.
        int[] macros = new int[4];
        macros[0] = Math.round((proteinGrams * KetoDietActivity.PROTEIN_CAL) / ((float) totalCalories) * 100);
        macros[1] = Math.round((carbsGrams * KetoDietActivity.CARBS_CAL) / ((float) totalCalories) * 100);
        macros[2] = Math.round((fatGrams * KetoDietActivity.FAT_CAL) / ((float) totalCalories) * 100);
        macros[3] = Math.round((mctGrams * KetoDietActivity.MCT_CAL) / ((float) totalCalories) * 100);

        holder.dateStartText.setText(context.getString(R.string.newketdiet_card_start) + " " + diet.getDate_start());
        holder.dateEndText.setText(context.getString(R.string.newketdiet_card_end) + " " + diet.getDate_end());
        // The format string gets, in order, the percent, the macro label, the amount and the unit
        // abbreviation. Amounts are stored in grams and are divided by 28.3495 only for display
        // when ounces are chosen, so 56.699 g shows as 2.0 oz if the format prints one decimal.
        holder.proteinText.setText(String.format(context.getString(R.string.newketodiet_card_format), macros[0], context.getString(R.string.newketdiet_card_proteins),
                diet.isProtein_units_oz() ? proteinGrams / 28.3495D : proteinGrams,
                diet.isProtein_units_oz() ? context.getString(R.string.newketodiet_weight_units_abr_ounces) : context.getString(R.string.newketodiet_weight_units_abr_grams)));
        holder.carbsText.setText(String.format(context.getString(R.string.newketodiet_card_format), macros[1], context.getString(R.string.newketdiet_card_carbs),
                diet.isCarbs_units_oz() ? carbsGrams / 28.3495D : carbsGrams,
                diet.isCarbs_units_oz() ? context.getString(R.string.newketodiet_weight_units_abr_ounces) : context.getString(R.string.newketodiet_weight_units_abr_grams)));
        holder.fatText.setText(String.format(context.getString(R.string.newketodiet_card_format), macros[2], context.getString(R.string.newketdiet_card_fat),
                diet.isFat_units_oz() ? fatGrams / 28.3495D : fatGrams,
                diet.isFat_units_oz() ? context.getString(R.string.newketodiet_weight_units_abr_ounces) : context.getString(R.string.newketodiet_weight_units_abr_grams)));
        // Only type 1 shows the MCT row; for other types the row is INVISIBLE, so it keeps its
        // space and card heights stay the same.
        if (diet.getType() == 1) {
            holder.mctSection.setVisibility(View.VISIBLE);
            // Right-to-left text direction is forced on the MCT text alone when the default
            // language code is "iw" or "ar".
            if (Locale.getDefault().getLanguage().equals("iw") || Locale.getDefault().getLanguage().equals("ar")) {
                holder.mctText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            holder.mctText.setText(String.format(context.getString(R.string.newketodiet_card_format), macros[3], context.getString(R.string.newketdiet_card_mct),
                    diet.isMct_units_oz() ? mctGrams / 28.3495D : mctGrams,
                    diet.isMct_units_oz() ? context.getString(R.string.newketodiet_weight_units_abr_ounces) : context.getString(R.string.newketodiet_weight_units_abr_grams)));
        } else {
            holder.mctSection.setVisibility(View.INVISIBLE);
        }

        // A new helper is built on every bind and sets up the recycled chart again before it plots
        // the four percentages.
        PieGraphHelper_Card mPieGraphHelper = new PieGraphHelper_Card(context);
        mPieGraphHelper.initializeGraph(holder.macroPieChart);
        mPieGraphHelper.updatePlot(macros);
    }
}
