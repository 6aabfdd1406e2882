/*
 * Shows the keto diet history as a vertical list of DietModelCard rows and passes taps and diet
 * changes to the hosting activity through OnKetoDietHistoryListener. The card list arrives in the
 * arguments bundle from create, is read in onCreate and handed to a KetoDietAdapter in
 * onCreateView, and setDate replaces the adapter when a new list comes in. A card tap runs from
 * the adapter to cardClick and on to the activity. The activity can then call removeItem or
 * setSelected, and both act on the selection and view recorded by that tap. getBitmap renders the
 * first row as an image.
 */
package com.belmelio.epilepsyjournal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;

import java.util.ArrayList;

public class KetoDietHistoryFragment extends Fragment implements KetoDietAdapter.KetoDietAdapterListener {
    private static final String TAG = "KetoDietHistoryFragment";
    private RecyclerView mRecyclerView;
    private FloatingActionButton mFab;
    private ArrayList<DietModelCard> mDietModelCardList;
    /**
     * Static, so every instance shares it, and it points to the last activity that implemented the
     * interface when an instance was created.
     */
    private static OnKetoDietHistoryListener listener;
    /**
     * Adapter position of the selected card, which stays -1 until a tap or setSelected sets it.
     */
    private int mSelected = -1;
    /**
     * Card view from the last tap, passed back to the adapter when that card is removed.
     */
    private View mCardView;

    public interface OnKetoDietHistoryListener {
        void onFABClick();

        void onCardClick(int position, View v);

        void onDietChange(boolean changed);
    }

    public KetoDietHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the list under "historycards", the same key onCreate reads it back from.
     */
    public static KetoDietHistoryFragment create(ArrayList<DietModelCard> dietModelCards) {
        KetoDietHistoryFragment fragment = new KetoDietHistoryFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("historycards", dietModelCards);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get reference to listener
        if (getActivity() instanceof OnKetoDietHistoryListener) {
            listener = (OnKetoDietHistoryListener) getActivity();
        }
        mDietModelCardList = getArguments().getParcelableArrayList("historycards");
    }

    /**
     * Only valid after onCreateView, since it uses mRecyclerView.
     */
    public void setDate(ArrayList<DietModelCard> dietModelCardList) {
        mDietModelCardList = dietModelCardList;
        // A new adapter takes the new list; the old one still holds the list it was built with.
        mRecyclerView.setAdapter(new KetoDietAdapter(getContext(), this, mDietModelCardList));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_keto_diet_history,
                container, false);
        mRecyclerView = rootView.findViewById(R.id.ketodiet_cardlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // set adapter on list
        RecyclerView.Adapter mAdapter = new KetoDietAdapter(getContext(), this,
                mDietModelCardList);
        mRecyclerView.setAdapter(mAdapter);

        mFab = rootView.findViewById(R.id.ketodiet_fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFABClick();
            }
        });
        return rootView;
    }

    @Override
    public void cardClick(int adapterPosition, View v) {
        // Takes the selection from the adapter rather than from the adapterPosition argument, so
        // the stored index matches the adapter's own state.
        mSelected = ((KetoDietAdapter)mRecyclerView.getAdapter()).getSelected();
        mCardView = v;
        // send selected position to activity via interface
        listener.onCardClick(mSelected, v);
    }

    public Bitmap getBitmap() {
        // With an empty list there is no row to draw, and null is returned.
        if (mDietModelCardList.size() > 0) {
            // reset scroll position
            mRecyclerView.scrollToPosition(0);
            // Only the first attached child is drawn, so the image holds a single card at its
            // laid-out size.
            View v1 = mRecyclerView.getChildAt(0);
            Bitmap b = Bitmap.createBitmap(v1.getWidth(),
                    v1.getHeight(), Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            v1.draw(c);
            return b;
        }
        return null;
    }

    public void removeItem() {
        KetoDietAdapter mAdapter = (KetoDietAdapter) mRecyclerView.getAdapter();
        // The adapter notifies once the card is really removed.
        mAdapter.removeItem(mSelected, mCardView);
        // Slides the button back to its resting offset of zero.
        mFab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
    }

    public void setSelected(int mSelected) {
        this.mSelected = mSelected;
        ((KetoDietAdapter) mRecyclerView.getAdapter()).setSelected(mSelected);
        // Rebinds every row, so both the old and the new selection redraw.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setDietChanged(boolean changed) {
        // Adapter callback passed straight through to the activity.
        listener.onDietChange(changed);
    }
}
