/*
 * Shows a three-column grid of drawable thumbnails and tracks which position is chosen. The
 * factory packs the page number, the selected position and the drawable list into the fragment
 * arguments, and onCreate reads them back. onCreateView builds the grid, and its adapter reads the
 * fragment's selected and page fields directly on every bind. A tap stores the new position in
 * both the field and the arguments, then rebinds every cell so only the chosen one shows a
 * checkmark.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class ThemeFragment extends Fragment
{
    private static final String ARG_SELECTED = "selected_item";
    private static final String ARG_LIST = "list_item";
    private static final String ARG_PAGE = "page";
    private final String TAG = "ThemeFragment";

    private int selected, page;
    private int[] list;
    private ThemeViewAdapter adapter;

    /**
     * Values go through a Bundle rather than fields so they survive the system recreating the
     * fragment; onCreate reads all three keys from the arguments.
     */
    public static ThemeFragment create(int page, int selected_item_type, int[] items_type)
    {
        ThemeFragment themeFragment = new ThemeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED, selected_item_type);
        args.putIntArray(ARG_LIST, items_type);
        args.putInt(ARG_PAGE, page);
        themeFragment.setArguments(args);

        return themeFragment;
    }

    public int getSelected()
    {
        return selected;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // selected is a position in list, not a drawable id, because the adapter compares it with
        // the bound position.
        selected = getArguments().getInt(ARG_SELECTED);
        list = getArguments().getIntArray(ARG_LIST);
        page = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_theme, container, false);

        // Three columns: with eleven items, the last row holds two cells.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(container.getContext(), 3);
        RecyclerView recyclerView = view.findViewById(R.id.theme_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);

        // Being an inner class, the adapter sees later changes to selected and page, but they only
        // show once the cells are rebound.
        adapter = new ThemeViewAdapter(container.getContext(), list);
        recyclerView.setAdapter(adapter);

        return view;
    }

    public void setSelected(int mSelected)
    {
        selected = mSelected;
    }

    public class ThemeViewAdapter extends RecyclerView.Adapter<ThemeHolder>
    {
        private Context context;
        private int[] itemList;

        public ThemeViewAdapter(Context context, int[] itemList)
        {
            this.context = context;
            this.itemList = itemList;
        }

        @Override
        public int getItemCount()
        {
            return itemList.length;
        }

        @Override
        public void onBindViewHolder(ThemeHolder holder, int position)
        {
            // Each entry of itemList is loaded as a resource id and scaled to 200 by 200 pixels
            // before it is placed in the cell.
            Picasso.with(context).load(itemList[position]).resize(200, 200).into(holder.item);
            // The checkmark animation replays on every bind of the selected cell, including the
            // rebind after a tap.
            if(selected == position)
            {
                holder.checkmark.setVisibility(View.VISIBLE);
                holder.checkmark.startAnimation(AnimationUtils.loadAnimation(context, R.anim.image_click));
            }
            else
            {
                holder.checkmark.setVisibility(View.INVISIBLE);
            }

            int height, width;
            ViewGroup.LayoutParams layoutParams = holder.item.getLayoutParams();
            // Sizes are converted from dp to pixels. On a screen of density 2.0, page 2 gives
            // 400-pixel-tall cells spanning the column width, and any other page gives 200 by 200
            // pixel squares.
            if(page == 2)
            {
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else
            {
                height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            }
            // The holder's existing LayoutParams object is edited in place instead of being
            // replaced.
            layoutParams.height = height;
            layoutParams.width = width;
        }

        @Override
        public ThemeHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View theme = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_theme, null);
            ThemeHolder holder = new ThemeHolder(theme);
            return holder;
        }
    }

    public class ThemeHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView item, checkmark;
        public CardView card;

        public ThemeHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
            item = itemView.findViewById(R.id.theme_item);
            checkmark = itemView.findViewById(R.id.theme_checkmark);
            card = itemView.findViewById(R.id.theme_cardview);
        }

        @Override
        public void onClick(View v)
        {
            // If the tapped item is no longer in the adapter, this is -1, so after the rebind no
            // cell shows a checkmark.
            selected = this.getAdapterPosition();
            // Kept in the arguments, so a recreated fragment starts from this selection.
            getArguments().putInt(ARG_SELECTED, selected);
            // A full rebind is needed because the previously checked cell must also be redrawn to
            // hide its mark.
            adapter.notifyDataSetChanged();
        }
    }
}
