/*
 * Feeds a RecyclerView list that mixes medication cards, a ketogenic-diet card and section
 * headers, choosing the row kind from each MedicationItem's type. getItemViewType returns that
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in. The
 * list, context and listener live in static fields set by the constructor so the static view
 * holders can reach them, and constructing a new adapter replaces them for every holder. Selection
 * is a single static position changed by card taps and setSelected, and taps and checkbox changes
 * are passed on through MedicationAdapterListener. The constructor must run before any holder is
 * created, because holders load fonts through the static context.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MedicationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MedicationAdapter";
    /**
     * Shared by all adapters and holders: it is the one list last given to a constructor or to
     * setMedicationList, and holder positions index straight into it.
     */
    private static List<MedicationItem> medicationList;
    private static Context context;
    private static MedicationAdapterListener listener;

    /**
     * Repetition labels from resources; only entry 0 is shown, for items with frequency 0.
     */
    private String[] mRepetitionRates;
    /**
     * Two labels for every-other-day items, picked by day parity in onBindViewHolder.
     */
    private String[] mEveryOtherDays;

    /**
     * Static so the static view holders can read it; each new adapter starts with none selected.
     * NO_POSITION (-1) means no card is highlighted.
     */
    private static int mSelected = RecyclerView.NO_POSITION;

    /**
     * Holds the views of one medication card and wires its clicks. The listeners read the
     * adapter's static list and listener when the click happens, and they use getAdapterPosition
     * so they act on the row's current position.
     */
    public static class MedicationViewHolder extends RecyclerView.ViewHolder {
        protected TextView startDate;
        protected TextView endDate;
        protected TextView name;
        protected TextView dose;
        protected AutoResizeTextView times;
        protected TextView repetition;
        protected CheckBox reminder;
        protected ImageView image;
        protected CardView cardView;

        public MedicationViewHolder(View v) {
            super(v);

            startDate = v.findViewById(R.id.medication_card_date_start);
            endDate = v.findViewById(R.id.medication_card_date_end);
            name = v.findViewById(R.id.medication_card_name);
            dose = v.findViewById(R.id.medication_card_dose);
            times = v.findViewById(R.id.medication_card_times);
            repetition = v.findViewById(R.id.medication_card_repetition);
            reminder = v.findViewById(R.id.medication_card_reminder);
            image = v.findViewById(R.id.medication_card_image);
            cardView = v.findViewById(R.id.card_view);

            // Reads the font through the adapter's static context, so an adapter must already
            // exist; the font file is loaded again for each holder.
            Typeface face = Typeface.createFromAsset(context.getAssets(), "OpenSans-Semibold.ttf");
            name.setTypeface(face);
            // Lets the times text shrink down to size 10 so it fits the card.
            times.setMinTextSize(10f);

            // Calls main activity and updates medication
            reminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MedicationItem item;
                    CheckBox view;

                    // The checkbox has already flipped when onClick runs, so isChecked gives the
                    // new state; it is stored on the item before the listener is told.
                    view = (CheckBox) v;
                    boolean toggle = view.isChecked();
                    item = medicationList.get(getAdapterPosition());
                    item.setReminder(toggle);
                    listener.notificationToggled(getAdapterPosition(), toggle);
                }
            });

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the medication's bitmap in a dialog titled with its name; the positive
                    // button only dismisses it.
                    ImageView imageView = new ImageView(context);
                    imageView.setImageBitmap(medicationList.get(getAdapterPosition()).getImage());
                    imageView.setPadding(0, 10, 0, 10);
                    new AlertDialog.Builder(context).setView(imageView)
                            .setTitle(medicationList.get(getAdapterPosition()).getName()).setPositiveButton(
                            context.getString(R.string.dialog_button_positive),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            });

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the highlighted card clears the highlight, and tapping any other
                    // card moves the highlight there. Nothing is redrawn here, so the new colour
                    // appears only once rows are rebound.
                    mSelected = mSelected == getAdapterPosition() ? RecyclerView.NO_POSITION : getAdapterPosition();

                    listener.cardClick(getAdapterPosition(), v);
                }
            });
        }
    }

    /**
     * Section header row: the whole view is the CardView, holding a title and an expand arrow.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected ImageView arrow;
        protected CardView headerCard;

        public HeaderViewHolder(View v) {
            super(v);

            headerCard = (CardView) v;
            title = v.findViewById(R.id.header_card_title);
            arrow = v.findViewById(R.id.header_card_arrow);
            Typeface face = Typeface.createFromAsset(context.getAssets(), "AllerDisplay.ttf");
            title.setTypeface(face);
        }
    }

    /**
     * Stores its arguments in the static fields, resets the selection, then loads the two label
     * arrays.
     */
    public MedicationAdapter(Context context, MedicationAdapterListener listener,
                      List<MedicationItem> medicationList) {
        super();

        MedicationAdapter.medicationList = medicationList;
        MedicationAdapter.context = context;
        MedicationAdapter.listener = listener;
        mSelected = RecyclerView.NO_POSITION;

        mRepetitionRates = context.getResources().getStringArray(R.array.newmedication_repetition);
        mEveryOtherDays = context.getResources().getStringArray(R.array.medication_frequency_secondday);

    }

    public void getImage() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case matches a value from getItemViewType; a type outside these three falls through
        // to a plain medication card.
        switch (viewType) {
            case MedicationItem.PHARMA_MEDS:
                View medicationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_medication_v4, parent, false);
                return new MedicationViewHolder(medicationView);
            case MedicationItem.KETO_MEDS:
                View ketoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_diet_v3, parent, false);
                // Diet rows reuse KetoDietAdapter's holder, which is given the static context.
                return new KetoDietAdapter.KetoDietViewHolder(ketoView, context);
            case MedicationItem.HEADER_MEDS:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_header, parent, false);
                return new HeaderViewHolder(headerView);
        }

        // Default medication card
        View medicationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_medication_v4, parent, false);
        return new MedicationViewHolder(medicationView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        MedicationItem item = medicationList.get(pos);

        switch (holder.getItemViewType()) {
            case MedicationItem.PHARMA_MEDS:
                MedicationViewHolder medicationViewHolder = (MedicationViewHolder) holder;

                // Null, empty or single-space dates leave the field blank rather than going to the
                // converter.
                if (item.getStartTime() != null && !item.getStartTime().equals(" ") && !item.getStartTime().equals("")) {
                    medicationViewHolder.startDate.setText(MedicationSectionActivity.dateFormatConverter(item.getStartTime()));
                } else {
                    medicationViewHolder.startDate.setText("");
                }

                if (item.getEndTime() != null && !item.getEndTime().equals(" ") && !item.getEndTime().equals("")) {
                    medicationViewHolder.endDate.setText(MedicationSectionActivity.dateFormatConverter(item.getEndTime()));
                } else {
                    medicationViewHolder.endDate.setText("");
                }

                medicationViewHolder.name.setText(item.getName());
                StatisticsMedications sm = StatisticsMedications.getInstance(context);
                medicationViewHolder.dose.setText(sm.getCurrentDose(item.getDose()));
                medicationViewHolder.times.setText(makeTimeString(item.getTimes()));
                medicationViewHolder.reminder.setChecked(item.isReminder());
                // Wraps the item's bitmap so it is drawn with 5-pixel rounded corners.
                RoundedBitmapDrawable rb = RoundedBitmapDrawableFactory.create(context.getResources(), item.getImage());
                rb.setCornerRadius(5f);
                medicationViewHolder.image.setImageDrawable(rb);

                // Light grey marks the selected row. Every other card is reset to white, because
                // recycled holders keep the colour of the last row they showed.
                if (pos == mSelected){
                    medicationViewHolder.cardView.setCardBackgroundColor(Color.LTGRAY);
                } else {
                    medicationViewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                }

                // If medtime is no period
                if (item.getTimes()[0].equals(context.getString(R.string.medication_notime))) {
                    medicationViewHolder.repetition.setVisibility(View.GONE);
                    medicationViewHolder.reminder.setVisibility(View.GONE);
                } else {
                    medicationViewHolder.repetition.setVisibility(View.VISIBLE);
                    medicationViewHolder.reminder.setVisibility(View.VISIBLE);

                    switch (item.getFrequency()) {
                        case 0:
                            medicationViewHolder.repetition.setText(mRepetitionRates[0]);
                            break;
                        case 1: {
                            Calendar c = Calendar.getInstance();
                            // Every-other-day parity compares today's day number (days since 1
                            // January 1970) with the stored first day, as the alarms do. For
                            // example, day 20004 against 20002 gives |20004-20002|%2 = 0, which
                            // selects mEveryOtherDays[0]; day 20003 would give 1.
                            int difference = Math.abs(MedicationFragment.dayNumber(c) - item.getDayofweek()) % 2;
                            medicationViewHolder.repetition.setText(difference == 0 ? mEveryOtherDays[0] : mEveryOtherDays[1]);
                            break;
                        }
                        // getWeekdays is indexed by Calendar day constants, from 1 for Sunday to 7
                        // for Saturday, and index 0 is empty, so the stored day must be in 1 to 7.
                        case 2: {
                            DateFormatSymbols dfs = DateFormatSymbols.getInstance();
                            String[] dow = dfs.getWeekdays();
                            medicationViewHolder.repetition.setText(dow[item.getDayofweek()]);
                            break;
                        }
                        // Frequencies other than 0, 1 and 2 show no repetition text.
                        default:
                            medicationViewHolder.repetition.setText("");
                            break;
                    }
                }

                break;
            case MedicationItem.KETO_MEDS:
                KetoDietAdapter.KetoDietViewHolder ketoDietViewHolder = (KetoDietAdapter.KetoDietViewHolder) holder;

                // Same selection rule as the medication cards, except that an unselected diet card
                // goes back to the primary colour.
                if (pos == mSelected) {
                    ketoDietViewHolder.card.setCardBackgroundColor(Color.LTGRAY);
                } else {
                    ketoDietViewHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                ketoDietViewHolder.title.setText(context.getString(R.string.app_keto_name));
                // The end date and the trend section of the shared diet layout are hidden in this
                // list.
                ketoDietViewHolder.dateEndText.setVisibility(View.INVISIBLE);

                ketoDietViewHolder.trendSection.setVisibility(View.GONE);

                KetoDietAdapter.setDietCardDetails(context, item.getDietModelCard(), ketoDietViewHolder);
                break;
            case MedicationItem.HEADER_MEDS:
                final HeaderViewHolder ht = (HeaderViewHolder) holder;
                ht.title.setText(item.getName());

                // Loader if more meds to display
                if (pos == medicationList.size() - 1 || medicationList.get(pos + 1).getType() == MedicationItem.HEADER_MEDS)
                    item.setReminder(false);
                else
                    item.setReminder(true);

                // The header's reminder flag is reused to mean "rows follow this header". It is
                // false when the header is last or is directly followed by another header. The
                // last-row test comes first, so pos + 1 is never read past the end. The flag picks
                // the expand-more or the expand-less arrow.
                if (item.isReminder())
                    ht.arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_more_purple_24dp));
                else
                    ht.arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_less_purple_24dp));

                // A new listener is attached on each bind. It reads the holder's position at click
                // time and rebinds that header afterwards, so its arrow is worked out again.
                ht.headerCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.cardClick(ht.getAdapterPosition(), v);
                        notifyItemChanged(ht.getAdapterPosition());
                    }
                });

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is the view type, which lets rows of different kinds share one list.
        MedicationItem item = medicationList.get(position);

        return item.getType();
    }

    /**
     * Joins the converted reminder times and skips slots holding the string "null"; t_array needs
     * at least MAX_REMINDERS entries. Each time gets three trailing spaces, except slot 3 in
     * 12-hour mode. For example, in 12-hour mode with slots A, null, B, C, the result is A plus
     * three spaces, then B plus three spaces, then C.
     */
    private String makeTimeString(String[] t_array) {
        String timeString = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        for (int i = 0; i < context.getResources().getInteger(R.integer.MAX_REMINDERS); i++) {
            if (!prefs.getBoolean("24hourformat", false) && i == 3) {
                timeString += t_array[i].equals("null") ? "" : MainActivity.timeFormatConverter(context, t_array[i], null, false);
            } else {
                timeString += t_array[i].equals("null") ? "" : MainActivity.timeFormatConverter(context, t_array[i], null, false) + "   ";
            }
        }

        return timeString;
    }

    /**
     * Takes the row at pos out of the shared list and animates its removal; unlike removeItem, it
     * leaves the saved image file in place.
     */
    public void remove(int pos) {
        MedicationItem item = medicationList.get(pos);

        if (medicationList.contains(item)) {
            medicationList.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * Slides the view out over 250 ms and clears the selection. Only when the animation ends does
     * it delete the item's saved image, remove the item at the index captured now and announce the
     * removal.
     */
    public void removeItem(final int toRemove, View view) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        fadeOut.setDuration(250);

        notifyDataSetChanged();

        mSelected = RecyclerView.NO_POSITION;

        view.setAnimation(fadeOut);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The file path is built from the item's image name, so the item is read here
                // before it is removed from the list.
                String path = context.getFilesDir().getPath() + "/" +
                        medicationList.get(toRemove).getImageName() + ".png";

                File local = new File(path);
                local.delete();
                medicationList.remove(toRemove);
                notifyItemRemoved(toRemove);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Empties the list held so far, then points the shared static field at the new list; no change
     * is announced here.
     */
    public void setMedicationList(ArrayList<MedicationItem> list) {
        medicationList.clear();
        medicationList = list;
    }

    /**
     * Flips the item's reminder flag, redraws every row, and returns the value the flag had before
     * the flip.
     */
    public boolean toggleNotification(int position) {
        MedicationItem item = medicationList.get(position);
        boolean toggle = item.isReminder();
        toggle = !toggle;
        item.setReminder(toggle);
        notifyDataSetChanged();

        return !toggle;
    }

    /**
     * Redraws every row, so the old card loses its highlight and the new one turns grey; passing
     * NO_POSITION clears the highlight.
     */
    public void setSelected(int pos) {
        mSelected = pos;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }

    @Override
    public int getItemCount() {
        return medicationList.size();
    }

    /**
     * Callbacks to the hosting screen: reminder toggles with their new state, and taps on
     * medication or header cards with the row position and view.
     */
    public interface MedicationAdapterListener {
        void notificationToggled(int position, boolean toggle);

        void cardClick(int position, View v);

        void setMedChanged(boolean b);
    }
}
