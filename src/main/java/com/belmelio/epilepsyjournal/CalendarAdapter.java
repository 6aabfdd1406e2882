/*
 * Shows a journal's calendar entries in a RecyclerView as one of three card layouts (seizure,
 * note, ketone readings), chosen by each item's card type. onCreateViewHolder inflates the layout
 * for a type, and onBindViewHolder fills it from the matching CalendarItem. The selected position
 * and the listener are static fields, so every adapter instance and all holders share them.
 * Tapping a card toggles that shared selection and reports the position to the listener.
 * setSelected stores a position and redraws everything, and the selected card is drawn grey with
 * its extra rows expanded.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = CalendarAdapter.class.getCanonicalName();

    /**
     * Static, so each new adapter replaces the listener that all existing holders call back into.
     */
    private static CalendarListener listener;
    private Context context;
    /**
     * Position of the highlighted card, or -1 when no card is selected. It is static, so the value
     * outlives any one adapter instance.
     */
    private static int mSelected = -1;
    /**
     * Replaced wholesale by addCards; its order defines the adapter positions used by selection
     * and by the listener callbacks.
     */
    private ArrayList<CalendarItem> itemArrayList;
    /**
     * Read from preferences only once, in the constructor, so a changed setting takes effect only
     * when a new adapter is built.
     */
    private boolean m24hFormat;

    /**
     * Constructor.
     * @param context The application context.
     * @param listener The listener that will be notified on certain actions.
     */
    public CalendarAdapter(Context context, CalendarListener listener) {

        this.context=context;
        // Assigned through the class name because the field is static.
        CalendarAdapter.listener=listener;
        itemArrayList=new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        m24hFormat = prefs.getBoolean("24hourformat", false);
    }

    /**
     * Adds data to display.
     * @param itemArrayList The data items as an ArrayList.
     */
    public void addCards(ArrayList<CalendarItem> itemArrayList) {
        // Swaps the list reference without calling notify, so the RecyclerView shows the new items
        // only after the caller triggers a notify or a new layout.
        this.itemArrayList=itemArrayList;
    }

    @Override
    public int getItemCount() {
        return itemArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The card type (SEIZURE, NOTE or KETONES) doubles as the view type, so onCreateViewHolder
        // receives it and picks the layout.
        return itemArrayList.get(position).getCardType();
    }

    /**
     * Gets the view item selected by the user.
     * @return The position number in the RecyclerView.
     */
    public int getSelected() {
        return mSelected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Each case casts the holder to the class that onCreateViewHolder made for that view type;
        // a type matching no case binds nothing.
        CalendarItem it=itemArrayList.get(position);

        switch (viewHolder.getItemViewType()) {

            case CalendarItem.SEIZURE:

                ItemHolder_SEIZURE holder_seizure = (ItemHolder_SEIZURE) viewHolder;

                // Rescue medication wins over VNS: an item flagged for both gets the
                // rescue-medication background.
                if (it.getRescueMed()) {
                    holder_seizure.seizureLayout.setBackgroundResource(R.drawable.rounded_corner_rescuemed);
                } else if (it.getVns()) {
                    holder_seizure.seizureLayout.setBackgroundResource(R.drawable.rounded_corner_vns);
                } else {
                    holder_seizure.seizureLayout.setBackgroundResource(R.drawable.rounded_corner_seizure);
                }

                // The selected card expands: its grey colour matches the description area, and the
                // trigger, activity and location rows become visible. GONE on the other cards
                // removes those rows from the layout.
                if (position == mSelected) {
                    holder_seizure.cardView.setCardBackgroundColor(Color.LTGRAY);
                    holder_seizure.descriptionLayout.setBackgroundColor(Color.LTGRAY);
                    holder_seizure.triggerGroup.setVisibility(View.VISIBLE);
                    holder_seizure.activityGroup.setVisibility(View.VISIBLE);
                    holder_seizure.locationGroup.setVisibility(View.VISIBLE);
                } else {
                    holder_seizure.cardView.setCardBackgroundColor(Color.WHITE);
                    holder_seizure.descriptionLayout.setBackgroundColor(Color.WHITE);
                    holder_seizure.triggerGroup.setVisibility(View.GONE);
                    holder_seizure.activityGroup.setVisibility(View.GONE);
                    holder_seizure.locationGroup.setVisibility(View.GONE);
                }

                // Stored times are "HH:mm" strings; with the 24-hour preference off they are
                // converted for display, for example "14:05" becomes "02:05 PM".
                if (m24hFormat)
                    holder_seizure.cardTimeText.setText(it.getCardTime());
                else
                    holder_seizure.cardTimeText.setText(timeTo12HourFormat(it.getCardTime()));

                holder_seizure.durationText.setText(it.getCardDuration());
                holder_seizure.seizureTypeText.setText(it.getCardSeizureType());
                holder_seizure.triggerText.setText(it.getCardTrigger());
                holder_seizure.activityText.setText(it.getCardActivity());
                holder_seizure.locationText.setText(it.getCardLocation());

                // INVISIBLE rather than GONE keeps the icon's space, so card layouts line up
                // whether or not a note exists.
                if (it.getCardNote())
                    holder_seizure.noteIcon.setVisibility(View.VISIBLE);
                else
                    holder_seizure.noteIcon.setVisibility(View.INVISIBLE);

                break;

            case CalendarItem.NOTE:

                ItemHolder_NOTE holder_note = (ItemHolder_NOTE)viewHolder;

                // Note cards only change colour when selected; they have no rows to expand.
                if (position == mSelected) {
                    holder_note.cardView.setCardBackgroundColor(Color.LTGRAY);
                } else {
                    holder_note.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardNoteBackgroud));
                }

                holder_note.noteText.setText(it.getCardNoteText());

                break;

            case CalendarItem.KETONES:

                ItemHolder_KETONE holder_ketone = (ItemHolder_KETONE)viewHolder;

                if (position == mSelected) {
                    holder_ketone.cardView.setCardBackgroundColor(Color.LTGRAY);
                    holder_ketone.descriptionLayout.setBackgroundColor(Color.LTGRAY);
                    holder_ketone.gravityGroup.setVisibility(View.VISIBLE);
                    holder_ketone.glucoseGroup.setVisibility(View.VISIBLE);
                    holder_ketone.fluidGroup.setVisibility(View.VISIBLE);
                } else {
                    holder_ketone.cardView.setCardBackgroundColor(Color.WHITE);
                    holder_ketone.descriptionLayout.setBackgroundColor(Color.WHITE);
                    holder_ketone.gravityGroup.setVisibility(View.GONE);
                    holder_ketone.glucoseGroup.setVisibility(View.GONE);
                    holder_ketone.fluidGroup.setVisibility(View.GONE);
                }

                if (m24hFormat)
                    holder_ketone.cardTimeText.setText(it.getCardTime());
                else
                    holder_ketone.cardTimeText.setText(timeTo12HourFormat(it.getCardTime()));

                holder_ketone.urineText.setText(it.getKetoneUrine());
                holder_ketone.bloodText.setText(it.getKetoneBlood());
                holder_ketone.gravityText.setText(it.getSpecificGravity());
                holder_ketone.glucoseText.setText(it.getGlucoseBlood());
                holder_ketone.fluidText.setText(it.getFluid());

                if (it.getCardNote())
                    holder_ketone.noteIcon.setVisibility(View.VISIBLE);
                else
                    holder_ketone.noteIcon.setVisibility(View.INVISIBLE);

                // The night flag picks between the two icon drawables.
                holder_ketone.morningIcon.setImageResource(it.isNight() ? R.drawable.ic_brightness_3_purple_24dp : R.drawable.ic_wc_sunny_purple_24dp);

                break;

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        // create a new view
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View v;

        // Any type other than NOTE or KETONES falls back to the seizure layout, so holder is
        // always assigned before the return.
        switch (itemType) {

            case CalendarItem.SEIZURE:

                v = inflater.inflate(R.layout.card_seizure, viewGroup, false);
                holder = new ItemHolder_SEIZURE(v);

                break;

            case CalendarItem.NOTE:

                v = inflater.inflate(R.layout.card_note, viewGroup, false);
                holder = new ItemHolder_NOTE(v);

                break;

            case CalendarItem.KETONES:

                v = inflater.inflate(R.layout.card_ketone, viewGroup, false);
                holder = new ItemHolder_KETONE(v);

                break;

            default:

                v = inflater.inflate(R.layout.card_seizure, viewGroup, false);
                holder = new ItemHolder_SEIZURE(v);

        }

        return holder;
    }

    /**
     * Parses with "HH:mm" and reformats with "hh:mm a" in the default locale. Any exception,
     * including a null or unparsable input, is swallowed, and the input string is returned
     * unchanged.
     */
    private String timeTo12HourFormat(String time24h) {
        SimpleDateFormat fmt12h = new SimpleDateFormat("hh:mm a");
        SimpleDateFormat fmt24h = new SimpleDateFormat("HH:mm");
        String time12h = time24h;
        try
        {
            time12h=fmt12h.format(fmt24h.parse(time24h));
        }
        catch(Exception e){}
        return time12h;
    }

    /**
     * Sets the item selected by the user.
     * @param mSelected The position number in the RecyclerView.
     */
    public void setSelected(int mSelected) {
        // notifyDataSetChanged rebinds every visible card, so both the old and the new selection
        // are redrawn.
        CalendarAdapter.mSelected = mSelected;
        notifyDataSetChanged();
    }

    /**
     * Looks up every view once at creation so onBindViewHolder can fill recycled cards without
     * repeated lookups.
     */
    private static class ItemHolder_SEIZURE extends RecyclerView.ViewHolder {

        protected TextView cardTimeText, durationText, seizureTypeText, triggerText, activityText, locationText;
        protected ImageView noteIcon;
        protected CardView cardView;
        protected RelativeLayout seizureLayout, descriptionLayout;
        protected LinearLayout triggerGroup, activityGroup, locationGroup;

        /**
         * Constructor.
         * @param itemView The parent view.
         */
        public ItemHolder_SEIZURE(View itemView) {
            super(itemView);

            cardTimeText = (TextView)itemView.findViewById(R.id.seizure_card_time);
            durationText = (TextView)itemView.findViewById(R.id.seizure_card_duration);
            seizureTypeText = (TextView)itemView.findViewById(R.id.seizure_card_type);
            noteIcon = (ImageView) itemView.findViewById(R.id.seizure_card_note);
            cardView = (CardView)itemView.findViewById(R.id.seizure_card_view);
            triggerGroup = (LinearLayout)itemView.findViewById(R.id.seizure_card_trigger_group);
            activityGroup = (LinearLayout)itemView.findViewById(R.id.seizure_card_activity_group);
            locationGroup = (LinearLayout)itemView.findViewById(R.id.seizure_card_location_group);
            triggerText = (TextView)itemView.findViewById(R.id.seizure_card_trigger);
            activityText = (TextView)itemView.findViewById(R.id.seizure_card_activity);
            locationText = (TextView)itemView.findViewById(R.id.seizure_card_location);
            seizureLayout = (RelativeLayout)itemView.findViewById(R.id.seizure_card_layout);
            descriptionLayout = (RelativeLayout)itemView.findViewById(R.id.seizure_card_description);

            // Reports the holder's current adapter position, which stays correct after the list
            // shifts; the listener decides what to do with the note.
            noteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.itemNote(getAdapterPosition());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected card again clears the selection (-1); tapping another
                    // card selects it. This only updates the shared field and requests no redraw,
                    // so the highlight changes when something next rebinds, such as a setSelected
                    // call.
                    mSelected = (mSelected == getAdapterPosition())? -1 : getAdapterPosition();
                    listener.itemClick(getAdapterPosition());
                }
            });
        }
    }

    private static class ItemHolder_NOTE extends RecyclerView.ViewHolder {

        protected TextView noteText;
        protected CardView cardView;

        public ItemHolder_NOTE(View itemView) {
            super(itemView);

            noteText = (TextView)itemView.findViewById(R.id.note_card_text);
            cardView = (CardView)itemView.findViewById(R.id.note_card_view);

            // Note cards have no note icon, so only the whole-card tap is wired, with the same
            // toggle as the other holders.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelected = (mSelected == getAdapterPosition())? -1 : getAdapterPosition();
                    listener.itemClick(getAdapterPosition());
                }
            });
        }
    }

    private static class ItemHolder_KETONE extends RecyclerView.ViewHolder {

        protected TextView cardTimeText, urineText, bloodText, gravityText, glucoseText, fluidText;
        protected ImageView noteIcon, morningIcon;
        protected CardView cardView;
        protected RelativeLayout cardLayout, descriptionLayout;
        protected LinearLayout gravityGroup, glucoseGroup, fluidGroup;

        /**
         * Constructor.
         * @param itemView The parent view.
         */
        public ItemHolder_KETONE(View itemView) {
            super(itemView);
            cardTimeText = (TextView)itemView.findViewById(R.id.ketone_card_time);
            urineText = (TextView)itemView.findViewById(R.id.ketone_card_urine);
            bloodText = (TextView)itemView.findViewById(R.id.ketone_card_blood);
            gravityText = (TextView)itemView.findViewById(R.id.ketone_card_gravity);
            glucoseText = (TextView)itemView.findViewById(R.id.ketone_card_glucose);
            fluidText = (TextView)itemView.findViewById(R.id.ketone_card_fluid);
            noteIcon = (ImageView)itemView.findViewById(R.id.ketone_card_note);
            morningIcon = (ImageView)itemView.findViewById(R.id.ketone_card_morning);

            // Same note-icon callback as the seizure holder, so the listener gets the position
            // whatever the card type.
            noteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.itemNote(getAdapterPosition());
                }
            });

            cardView = (CardView)itemView.findViewById(R.id.ketone_card_view);
            cardLayout = (RelativeLayout)itemView.findViewById(R.id.ketone_card_layout);
            descriptionLayout = (RelativeLayout)itemView.findViewById(R.id.ketone_card_description);

            gravityGroup = (LinearLayout)itemView.findViewById(R.id.ketone_card_gravity_group);
            glucoseGroup = (LinearLayout)itemView.findViewById(R.id.ketone_card_glucose_group);
            fluidGroup = (LinearLayout)itemView.findViewById(R.id.ketone_card_fluid_group);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelected = (mSelected == getAdapterPosition())? -1 : getAdapterPosition();
                    listener.itemClick(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Implemented by the adapter's owner: itemClick fires on any card tap after the selection
     * toggle, and itemNote fires on a note-icon tap.
     */
    public interface CalendarListener {
        void itemClick(int position);
        void itemNote(int position);
    }
}
