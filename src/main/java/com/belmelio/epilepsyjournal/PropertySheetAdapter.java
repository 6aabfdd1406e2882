/*
 * Drives a RecyclerView list of property rows, each a PropertySheetItem whose type picks one of
 * six row layouts and holders. onCreateViewHolder inflates the layout for a type, onBindViewHolder
 * copies the item's icons, texts and state into the holder, and the holders send clicks to the
 * shared listener and write checkbox and edit-text changes back into the items. The item list,
 * listener, radio selection and adapter reference are static, so the most recently constructed
 * adapter supplies them to every holder. A TEXT row flagged for animation pulses its right-hand
 * text once when bound.
 */
package com.belmelio.epilepsyjournal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PropertySheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept so a radio-button tap inside a static holder class can trigger a full redraw; each new
     * adapter replaces it.
     */
    private static PropertySheetAdapter mAdapter;
    /**
     * Shared with the static holder classes, which read and write items by adapter position; every
     * holder sees the list of the last adapter built.
     */
    private static ArrayList<PropertySheetItem> propertySheetItemArrayList;
    /**
     * Row index of the checked radio button, shared by every RADIO row. Each new adapter sets it
     * to 0 until a row claims it.
     */
    private static int mRadioButtonSelected;
    /**
     * Receives each click as (position, clicked view, 0); the holders read it statically, so it
     * belongs to the last adapter built.
     */
    private static PropertySheetAdapterListener listener;
    Context context;
    private final String TAG = "PropertySheetAdapter";

    /**
     * Resetting the radio index to 0 means that, until a flagged RADIO item binds and claims the
     * index, a RADIO row at position 0 (if there is one) is drawn as checked.
     */
    public PropertySheetAdapter(Context context, PropertySheetAdapterListener listener, ArrayList<PropertySheetItem> propertySheetItemArrayList) {
        this.context = context;
        PropertySheetAdapter.listener = listener;
        PropertySheetAdapter.propertySheetItemArrayList = propertySheetItemArrayList;
        mRadioButtonSelected = 0;
        mAdapter = this;
    }

    /**
     * Pulses the given text view once: over 500 ms its color moves in HSV from stopButton_From to
     * stopButton_To while its size grows from property_righttext_min to property_righttext_max,
     * then a second 500 ms animation runs the same path backwards. With a 14px minimum and 20px
     * maximum, sizeRange is 6, so at fraction 0.5 the size is 17px on the way up and 17px again on
     * the way down.
     */
    private void textAnimator(TextView textView) {
        float[] toHsv = new float[3];
        float[] fromHsv = new float[3];
        final float[] hsv = new float[3];
        final Resources resources = context.getResources();
        // Each frame adds this range, scaled by the animated fraction, to the minimum going up or
        // subtracts it from the maximum coming down.
        final float sizeRange = resources.getDimension(R.dimen.property_righttext_max)-
                resources.getDimension(R.dimen.property_righttext_min);
        Color.colorToHSV(ContextCompat.getColor(context,R.color.stopButton_From), fromHsv);
        Color.colorToHSV(ContextCompat.getColor(context,R.color.stopButton_To), toHsv);

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(500L);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each HSV channel is interpolated linearly by the animated fraction, so hue moves
                // along its numeric range rather than around the color wheel.
                hsv[0] = fromHsv[0] + (toHsv[0] - fromHsv[0]) * animation.getAnimatedFraction();
                hsv[1] = fromHsv[1] + (toHsv[1] - fromHsv[1]) * animation.getAnimatedFraction();
                hsv[2] = fromHsv[2] + (toHsv[2] - fromHsv[2]) * animation.getAnimatedFraction();
                textView.setTextColor(Color.HSVToColor(hsv));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.property_righttext_min)+
                        sizeRange*animation.getAnimatedFraction());
            }
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // These arrays shadow the outer ones but are filled with the same two colors, so
                // the return trip mirrors the first half exactly.
                final float[] fromHsv = new float[3];
                float[] toHsv = new float[3];
                Color.colorToHSV(ContextCompat.getColor(context,R.color.stopButton_To), toHsv);
                Color.colorToHSV(ContextCompat.getColor(context,R.color.stopButton_From), fromHsv);

                ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
                anim.setDuration(500L);
                final float[] hsv = new float[3];
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Reverse interpolation: fraction 0 gives the To color and fraction 1 the
                        // From color, while the size shrinks from the maximum back to the minimum.
                        hsv[0] = toHsv[0] + (fromHsv[0] - toHsv[0]) * animation.getAnimatedFraction();
                        hsv[1] = toHsv[1] + (fromHsv[1] - toHsv[1]) * animation.getAnimatedFraction();
                        hsv[2] = toHsv[2] + (fromHsv[2] - toHsv[2]) * animation.getAnimatedFraction();
                        textView.setTextColor(Color.HSVToColor(hsv));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.property_righttext_max)-
                                sizeRange*animation.getAnimatedFraction());
                    }
                });
                anim.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        // Only the first half is started here; the return half is started from this animation's
        // onAnimationEnd, so the two run one after the other.
        anim.start();
    }


    @Override
    public int getItemCount() {
        // The size is read from the shared list each time, so items added to that list appear once
        // the adapter is notified.
        return propertySheetItemArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's stored type doubles as the view type, so it must be one of the six row
        // constants; any other value gets a divider layout and no binding.
        return propertySheetItemArrayList.get(position).getType();
    }

    /**
     * The index of the RADIO row drawn as checked; it changes when a flagged RADIO item binds,
     * when a radio row or button is clicked, or through setRadioButton.
     */
    public int getSelectedRadioButton() {
        return mRadioButtonSelected;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts the holder to the class onCreateViewHolder built for the same type,
        // which holds because both switch on the item's type.
        PropertySheetItem propertySheetItem = propertySheetItemArrayList.get(position);

        switch (holder.getItemViewType()) {
            case PropertySheetItem.DIVIDER:
                break;
            case PropertySheetItem.ICON:
                ItemHolder_ICON itemHolder_icon = (ItemHolder_ICON) holder;
                // NONE hides the icon as INVISIBLE so the row keeps its icon space; BITMAP draws
                // the item's bitmap and any other value is used as a drawable resource id.
                if(propertySheetItem.getLeftIcon() == PropertySheetItem.NONE) {
                    itemHolder_icon.iconLeft.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder_icon.iconLeft.setVisibility(View.VISIBLE);
                    if(propertySheetItem.getLeftIcon() == PropertySheetItem.BITMAP)
                        itemHolder_icon.iconLeft.setImageBitmap(propertySheetItem.getBitmap());
                    else
                        itemHolder_icon.iconLeft.setImageResource(propertySheetItem.getLeftIcon());
                }

                if(propertySheetItem.getRightIcon() == PropertySheetItem.NONE) {
                    itemHolder_icon.iconRight.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder_icon.iconRight.setVisibility(View.VISIBLE);
                    itemHolder_icon.iconRight.setImageResource(propertySheetItem.getRightIcon());
                }
                itemHolder_icon.title.setText(propertySheetItem.getTitle());
                // The subtitle must be non-null here; an empty one is set GONE so it is removed
                // from the layout rather than left as blank space.
                if(propertySheetItem.getSubtitle().equals(""))
                    itemHolder_icon.subtitle.setVisibility(View.GONE);
                else {
                    itemHolder_icon.subtitle.setVisibility(View.VISIBLE);
                    itemHolder_icon.subtitle.setText(propertySheetItem.getSubtitle());
                }
                break;
            case PropertySheetItem.CHECKBOX:
                ItemHolder_CHECKBOX itemHolder_checkbox = (ItemHolder_CHECKBOX) holder;
                if(propertySheetItem.getLeftIcon() == PropertySheetItem.NONE)
                    itemHolder_checkbox.iconLeft.setVisibility(View.INVISIBLE);
                else {
                    itemHolder_checkbox.iconLeft.setVisibility(View.VISIBLE);
                    itemHolder_checkbox.iconLeft.setImageResource(propertySheetItem.getLeftIcon());
                }
                // Reset first so a recycled holder never carries the previous row's check; the
                // item's own selection is applied after the texts.
                itemHolder_checkbox.checkBox.setChecked(false);
                itemHolder_checkbox.title.setText(propertySheetItem.getTitle());
                if(propertySheetItem.getSubtitle().equals(""))
                    itemHolder_checkbox.subtitle.setVisibility(View.GONE);
                else {
                    itemHolder_checkbox.subtitle.setVisibility(View.VISIBLE);
                    itemHolder_checkbox.subtitle.setText(propertySheetItem.getSubtitle());
                }
                itemHolder_checkbox.checkBox.setChecked(propertySheetItem.getSelection());
                break;
            case PropertySheetItem.RADIO:
                ItemHolder_RADIO itemHolder_radio = (ItemHolder_RADIO) holder;
                if(propertySheetItem.getLeftIcon() == PropertySheetItem.NONE) {
                    itemHolder_radio.iconLeft.setVisibility(View.INVISIBLE);
                } else {
                    itemHolder_radio.iconLeft.setVisibility(View.VISIBLE);
                    itemHolder_radio.iconLeft.setImageResource(propertySheetItem.getLeftIcon());
                }
                itemHolder_radio.title.setText(propertySheetItem.getTitle());
                if(propertySheetItem.getSubtitle().equals(""))
                    itemHolder_radio.subtitle.setVisibility(View.GONE);
                else {
                    itemHolder_radio.subtitle.setVisibility(View.VISIBLE);
                    itemHolder_radio.subtitle.setText(propertySheetItem.getSubtitle());
                }
                // A flagged item claims the shared radio index once and its flag is cleared, so
                // later rebinds follow user clicks rather than the flag. If rows 2 and 5 are both
                // flagged, whichever binds last wins.
                if(propertySheetItem.getSelection()) {
                    mRadioButtonSelected = position;
                    propertySheetItem.setSelection(false);
                }
                // Only the row whose position equals the shared index is checked; every other
                // RADIO row is unchecked on rebind.
                itemHolder_radio.radioButton.setChecked(mRadioButtonSelected == position);
                break;
            case PropertySheetItem.EDITTEXT:
                ItemHolder_EDITTEXT itemHolder_edittext = (ItemHolder_EDITTEXT) holder;
                if(propertySheetItem.getLeftIcon() == PropertySheetItem.NONE)
                    itemHolder_edittext.iconLeft.setVisibility(View.INVISIBLE);
                else {
                    itemHolder_edittext.iconLeft.setVisibility(View.VISIBLE);
                    itemHolder_edittext.iconLeft.setImageResource(propertySheetItem.getLeftIcon());
                }
                // The title serves as the hint; setText fires the holder's text watcher, which
                // stores the same text back into the item.
                itemHolder_edittext.editText.setHint(propertySheetItem.getTitle());
                itemHolder_edittext.editText.setText(propertySheetItem.getEdittext());
                break;
            case PropertySheetItem.TEXT:
                ItemHolder_TEXT itemHolder_text = (ItemHolder_TEXT) holder;
                if(propertySheetItem.getLeftIcon() == PropertySheetItem.NONE)
                    itemHolder_text.iconLeft.setVisibility(View.INVISIBLE);
                else {
                    itemHolder_text.iconLeft.setVisibility(View.VISIBLE);
                    if(propertySheetItem.getLeftIcon() == PropertySheetItem.BITMAP)
                        itemHolder_text.iconLeft.setImageBitmap(propertySheetItem.getBitmap());
                    else
                        itemHolder_text.iconLeft.setImageResource(propertySheetItem.getLeftIcon());
                }
                // Each bind restyles the right text bold red; while a pulse runs, the animator
                // overrides its color and size.
                itemHolder_text.textRight.setText(propertySheetItem.getTextRight());
                itemHolder_text.textRight.setTypeface(Typeface.DEFAULT_BOLD);
                itemHolder_text.textRight.setTextColor(Color.RED);
                // The flag is cleared after starting the pulse so it plays once per request and
                // not again on every rebind or scroll.
                if(propertySheetItem.getTextRightAnimate()) {
                    textAnimator(itemHolder_text.textRight);
                    propertySheetItem.setTextRightAnimate(false);
                }
                itemHolder_text.title.setText(propertySheetItem.getTitle());
                if(propertySheetItem.getSubtitle().equals(""))
                    itemHolder_text.subtitle.setVisibility(View.GONE);
                else {
                    itemHolder_text.subtitle.setVisibility(View.VISIBLE);
                    itemHolder_text.subtitle.setText(propertySheetItem.getSubtitle());
                }
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Unknown view types fall back to the divider layout, which onBindViewHolder then leaves
        // unbound.
        switch (viewType) {
            case PropertySheetItem.DIVIDER:
                itemView = inflater.inflate(R.layout.propertysheet_item_divider, parent, false);
                viewHolder = new ItemHolder_DIVIDER(itemView);
                break;
            case PropertySheetItem.ICON:
                itemView = inflater.inflate(R.layout.propertysheet_item, parent, false);
                viewHolder = new ItemHolder_ICON(itemView);
                break;
            case PropertySheetItem.CHECKBOX:
                itemView = inflater.inflate(R.layout.propertysheet_item_checkbox, parent, false);
                viewHolder = new ItemHolder_CHECKBOX(itemView);
                break;
            case PropertySheetItem.RADIO:
                itemView = inflater.inflate(R.layout.propertysheet_item_radio, parent, false);
                viewHolder = new ItemHolder_RADIO(itemView);
                break;
            case PropertySheetItem.EDITTEXT:
                itemView = inflater.inflate(R.layout.propertysheet_item_edittext, parent, false);
                viewHolder = new ItemHolder_EDITTEXT(itemView);
                break;
            case PropertySheetItem.TEXT:
                itemView = inflater.inflate(R.layout.propertysheet_item_text, parent, false);
                viewHolder = new ItemHolder_TEXT(itemView);
                break;
            default:
                itemView = inflater.inflate(R.layout.propertysheet_item_divider, parent, false);
                viewHolder = new ItemHolder_DIVIDER(itemView);
                break;
        }

        return viewHolder;
    }

    /**
     * Only stores the index; the caller must notify the adapter for the checked states on screen
     * to change.
     */
    public void setRadioButton(int position) {
        mRadioButtonSelected = position;
    }

    private static class ItemHolder_DIVIDER extends RecyclerView.ViewHolder {

        public ItemHolder_DIVIDER(View itemView) {
            super(itemView);
        }
    }

    private static class ItemHolder_RADIO extends RecyclerView.ViewHolder {

        protected ImageView iconLeft;
        protected TextView title, subtitle;
        protected RadioButton radioButton;

        public ItemHolder_RADIO(View itemView) {
            super(itemView);
            iconLeft = itemView.findViewById(R.id.propertysheet_item_iconleft);
            title = itemView.findViewById(R.id.propertysheet_item_title);
            subtitle = itemView.findViewById(R.id.propertysheet_item_subtitle);
            radioButton = itemView.findViewById(R.id.propertysheet_item_radio);

            // A row click records the selection from the row's current position but does not
            // redraw. The listener gets the row position with extra info 0.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRadioButtonSelected = getAdapterPosition();
                    listener.itemClick(getAdapterPosition(),v,0);
                }
            });

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A direct tap on the button stores its row and redraws every row, which
                    // unchecks the previously checked button; unlike a row click, this does not
                    // call the listener.
                    mRadioButtonSelected = getAdapterPosition();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private static class ItemHolder_TEXT extends RecyclerView.ViewHolder {

        protected ImageView iconLeft;
        protected TextView title, subtitle;
        protected TextView textRight;

        public ItemHolder_TEXT(View itemView) {
            super(itemView);
            iconLeft = itemView.findViewById(R.id.propertysheet_item_iconleft);
            title = itemView.findViewById(R.id.propertysheet_item_title);
            subtitle = itemView.findViewById(R.id.propertysheet_item_subtitle);
            textRight = itemView.findViewById(R.id.propertysheet_item_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TEXT rows only report clicks; they keep no editable state of their own.
                    listener.itemClick(getAdapterPosition(),v,0);
                }
            });
        }
    }

    private static class ItemHolder_CHECKBOX extends RecyclerView.ViewHolder {

        protected ImageView iconLeft;
        protected TextView title, subtitle;
        protected CheckBox checkBox;

        public ItemHolder_CHECKBOX(View itemView) {
            super(itemView);
            iconLeft = itemView.findViewById(R.id.propertysheet_item_iconleft);
            title = itemView.findViewById(R.id.propertysheet_item_title);
            subtitle = itemView.findViewById(R.id.propertysheet_item_subtitle);
            checkBox = itemView.findViewById(R.id.propertysheet_item_checkbox);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed limits write-back to user touches, so the setChecked calls made
                    // while binding leave the item's selection untouched.
                    if(buttonView.isPressed())
                        propertySheetItemArrayList.get(getAdapterPosition()).setSelection(isChecked);
                }
            });

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the CheckBox itself rather than the row, which lets it
                    // tell a tap on the box from a tap on the row.
                    listener.itemClick(getAdapterPosition(),checkBox,0);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.itemClick(getAdapterPosition(),v,0);
                }
            });
        }
    }

    private static class ItemHolder_ICON extends RecyclerView.ViewHolder {

        protected ImageView iconLeft;
        protected TextView title;
        protected TextView subtitle;
        protected ImageView iconRight;

        public ItemHolder_ICON( View itemView ) {
            super( itemView );
            iconLeft = itemView.findViewById(R.id.propertysheet_item_iconleft);
            title = itemView.findViewById(R.id.propertysheet_item_title);
            subtitle = itemView.findViewById(R.id.propertysheet_item_subtitle);
            iconRight = itemView.findViewById(R.id.propertysheet_item_iconright);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.itemClick(getAdapterPosition(),v,0);
                }
            });

            iconRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing iconRight rather than the row view lets the listener tell a tap on
                    // the right icon from a tap on the row.
                    listener.itemClick(getAdapterPosition(),iconRight,0);
                }
            });

        }
    }

    private static class ItemHolder_EDITTEXT extends RecyclerView.ViewHolder {

        protected ImageView iconLeft;
        protected EditText editText;

        public ItemHolder_EDITTEXT( View itemView ) {
            super( itemView );
            iconLeft = itemView.findViewById(R.id.propertysheet_item_iconleft);
            editText = itemView.findViewById(R.id.propertysheet_item_edittext);

            // Each edit copies the whole text into the item at the holder's current position, so
            // the item stays current without any separate save step.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    PropertySheetItem propertySheetItem = propertySheetItemArrayList.get(getAdapterPosition());
                    propertySheetItem.setEdittext(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    /**
     * Every call made by these holders passes 0 as extrainfo; position is the holder's adapter
     * position at the moment of the click.
     */
    public interface PropertySheetAdapterListener {
        void itemClick(int position, View v, int extrainfo);
    }
}
