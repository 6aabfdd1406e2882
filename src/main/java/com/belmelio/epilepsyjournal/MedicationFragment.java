/*
 * Shows the user's medications as a sectioned RecyclerView list and keeps alarms, image files and
 * storage in step with each edit: local SQL through DbHelper when no Firebase user is signed in,
 * Firebase otherwise. The items passed to create(), plus a diet card row when the "ketoenable"
 * preference is on, go to a background loader. The loader gives each medication a bitmap and
 * appends the rows one by one, then organizedMeds regroups them under Current, Past and no-date
 * header rows. Tapping a header collapses or expands its section by moving rows between
 * mMedicationList and the mCurrent, mPast and mUnknown holding lists. The hosting activity is
 * reached through a static OnMedicationListener and sends finished edits back through onResult.
 */
package com.belmelio.epilepsyjournal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Receives card clicks and reminder toggles from MedicationAdapter, and relays selection, FAB
 * presses, changes and load completion to the activity.
 */
public class MedicationFragment extends ProgressDialogFragmentBase implements MedicationAdapter.MedicationAdapterListener {

    private static final String TAG = "MedicationFragment";

    private FloatingActionButton fab;
    /**
     * Position of the selected row in mMedicationList, or -1 when none; it is read from the
     * adapter on each card click and reset to -1 after a delete.
     */
    private int mSelected = -1;
    private RecyclerView mRecyclerView;
    private DietModelCard dmc;
    private Context mContext;
    private DbHelper mDbHelper;
    private MedicationAdapter mAdapter;
    /**
     * Rows the adapter shows, header rows included; organizedMeds replaces it with a new list, so
     * the adapter must be handed each new instance.
     */
    private ArrayList<MedicationItem> mMedicationList;
    /**
     * Rows hidden while the Current section is collapsed, stored in reverse display order; empty
     * means the section is expanded.
     */
    private ArrayList<MedicationItem> mCurrent;
    private ArrayList<MedicationItem> mPast;
    private ArrayList<MedicationItem> mUnknown;
    /**
     * The list the loader consumes, taken from the fragment arguments in onCreate and copied again
     * in onCreateView.
     */
    private ArrayList<MedicationItem> temp;
    private FirebaseUser mFirebaseUser;
    private FirebaseStorage mFirebaseStorage;
    private AsyncMedicationBitmapLoader mLoader;
    private View mCardView;
    /**
     * Result of the one-time read of the Realtime Database ".info/connected" flag; cloud image
     * downloads are tried only when it is true.
     */
    private boolean mConnected;


    /**
     * Static, so every instance shares the activity set by the latest onCreate; it is assigned
     * only when the activity implements OnMedicationListener, and each call on it assumes it is
     * set.
     */
    private static OnMedicationListener listener;

    public interface OnMedicationListener {
        void onCardClick(int position, View cardView);
        void onFabClick();
        void onMedicationChanged(boolean changed);
        void onLoadingComplete();
    }

    public MedicationFragment(){
        //Required empty constructor
    }

    /**
     * Puts the list and diet card into the arguments, which onCreate and onCreateView read back by
     * the same two keys.
     */
    public static MedicationFragment create(ArrayList<MedicationItem> medicationItems, DietModelCard dmc){
        MedicationFragment fragment = new MedicationFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("medication",medicationItems);
        bundle.putParcelable("dietmodelcard",dmc);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the fragment and the adapter agreeing on the selection and rebinds that one row.
     */
    public void setSelected(int selected) {
        mSelected = selected;
        mAdapter.setSelected(selected);
        mAdapter.notifyItemChanged(selected);
    }

    /**
     * Parses each date with recordDateFormat and falls back to formatDateDiet; either string
     * failing both gives 0, and a null date2 means now. For example, an end date of tomorrow
     * against null returns 1, so organizedMeds counts that item as current.
     */
    private int dateCompare(String date1,@Nullable String date2){
        Date d1;
        Date d2;
        try {
            d1 = Statistics.recordDateFormat.parse(date1);
        } catch (Exception e) {
            try {
                d1 = KetoDietActivity.formatDateDiet.parse(date1);
            } catch (ParseException e1) {
                return 0;
            }
        }
        if(date2 == null){
            d2 = new Date();
        } else {
            try {
                try {
                    d2 = Statistics.recordDateFormat.parse(date2);
                } catch (ParseException e) {
                    d2 = KetoDietActivity.formatDateDiet.parse(date2);
                }
            } catch (ParseException e1) {
                return 0;
            }
        }
        if(d1.before(d2))
            return -1;
        else if(d1.after(d2))
            return 1;
        else
            return 0;
    }
    /**
     * Orders items by start date, earliest first, using the same two-format parsing; an unparsable
     * start makes the pair compare equal, and Collections.sort is stable, so such items keep their
     * relative order.
     */
    public class dateCompare implements Comparator<MedicationItem> {

        @Override
        public int compare(MedicationItem a, MedicationItem b) {
            Date date1;
            Date date2;
            try{
                date1 = Statistics.recordDateFormat.parse(a.getStartTime());
            }catch (Exception e){
                try {
                    date1 = KetoDietActivity.formatDateDiet.parse(a.getStartTime());
                } catch (ParseException e1) {
                    return 0;
                }
            }

            try{
                date2 = Statistics.recordDateFormat.parse(b.getStartTime());
            }catch (Exception e){
                try {
                    date2 = KetoDietActivity.formatDateDiet.parse(b.getStartTime());
                } catch (ParseException e1) {
                    return 0;
                }
            }
            return date1.compareTo(date2);
        }

    }

    /**
     * Marks the list changed, deletes the record from SQL or Firebase, cancels its alarms and
     * removes its image and row; the image and row are taken at mSelected, so callers pass the
     * selected position as viewID.
     */
    public void onDelete(int viewID){
        setMedChanged(true);
        MedicationItem deletedMed = mMedicationList.get(viewID);
        if(mFirebaseUser == null){
            mDbHelper.deleteSQLEntry("medications",deletedMed.getId());
        } else{
            mDbHelper.removeMedicationFromFirebase(deletedMed);
        }
        removeAlarms(mContext,deletedMed);
        deleteImage(mSelected);
        mMedicationList.remove(mSelected);
        mAdapter.notifyItemRemoved(mSelected);
        // Row 0 is always the Current header, so mSelected-1 is at least 0 here; a header just
        // above the removed row is rebound now that the row below it is gone.
        if(mMedicationList.get(mSelected-1).getType() == MedicationItem.HEADER_MEDS){
            mAdapter.notifyItemChanged(mSelected-1);
        }
        mSelected = -1;

        // Returns the floating button to its resting position.
        fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
    }
    /**
     * "none" marks an item with no picture. Otherwise the PNG in the app files directory is
     * deleted and, when signed in, the same-named object under the user's uid in Firebase Storage
     * too; neither result is checked.
     */
    private void deleteImage(int position){
        String imageName = mMedicationList.get(position).getImageName();
        if(imageName.equals("none")){
            return;
        }
        String path = mContext.getFilesDir().getPath() + "/" + imageName + ".png";
        File imageFile = new File(path);
        imageFile.delete();
        if(mFirebaseUser != null){
            mFirebaseStorage.getReferenceFromUrl(getString(R.string.firebase_storage_url))
                    .child(mFirebaseUser.getUid()).child(imageName + ".png").delete();
        }
    }

    /**
     * Header rows already present are dropped. A missing start or a null end goes to unknown, a
     * blank end counts as current, and an end after now also counts as current. Any other end,
     * including one equal to now or unparsable, since dateCompare gives 0, counts as past. Items A
     * (blank end), B (ended last year) and C (start "") give [Current header, A, Past header, B,
     * no-date header, C]. All three headers are added even for empty sections.
     */
    private ArrayList<MedicationItem> organizedMeds(ArrayList<MedicationItem> mList){
        ArrayList<MedicationItem> current = new ArrayList<>();
        ArrayList<MedicationItem> past = new ArrayList<>();
        ArrayList<MedicationItem> unknown = new ArrayList<>();
        for(MedicationItem m : mList){
            if(m.getType() == MedicationItem.HEADER_MEDS)
                continue;
            else if(m.getStartTime() == null || m.getEndTime() == null || m.getStartTime().equals(" ") || m.getStartTime().equals("") ){
                unknown.add(m);
            }else if(m.getEndTime().equals(" ") || m.getEndTime().equals("")){
                current.add(m);
            }else if(dateCompare(m.getEndTime(),null) == 1){
                current.add(m);
            } else{
                past.add(m);
            }
        }
        Collections.sort(current,new dateCompare());
        Collections.sort(past,new dateCompare());
        current.add(0, new MedicationItem(getString(R.string.medication_section_current)));
        current.add(new MedicationItem(getString(R.string.medication_section_past)));
        current.addAll(past);
        current.add(new MedicationItem(getString(R.string.nodata)));
        current.addAll(unknown);
        return current;
    }

    /**
     * Only relays the flag to the activity.
     */
    @Override
    public void setMedChanged(boolean changed){
        listener.onMedicationChanged(changed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() instanceof OnMedicationListener){
            listener = (OnMedicationListener) getActivity();
        }

        // Assumes the arguments were set through create().
        Bundle bundle = getArguments();
        temp = bundle.getParcelableArrayList("medication");
        dmc = bundle.getParcelable("dietmodelcard");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_medications,container,false);
        mRecyclerView = view.findViewById(R.id.medication_cardlist);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        // Reset on each view creation; the connection check below may set it before the loader
        // starts.
        mConnected = false;
        mContext = getContext();
        mDbHelper = DbHelper.getInstance(mContext);
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        mFirebaseStorage = FirebaseStorage.getInstance();
        mMedicationList = new ArrayList<>();
        mCurrent = new ArrayList<>();
        mPast = new ArrayList<>();
        mUnknown = new ArrayList<>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The diet card row is added to a copy of the incoming list before loading, so it goes
        // through the same path as the medications and a recreated view adds it only once.
        if(temp != null)
            temp = new ArrayList<>(getArguments().<MedicationItem>getParcelableArrayList("medication"));
        // The preference defaults to false, so the diet card row is added only when the user
        // enabled it and a card was passed in.
        if(pref.getBoolean("ketoenable",false)){
            if(dmc != null) {
                temp.add(new MedicationItem(dmc));
            }
        }

        // Signed out, loading starts right away. Signed in, it waits for the one-time connection
        // read, so mConnected is known before any download is tried.
        if(temp != null) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null){
                mLoader = new AsyncMedicationBitmapLoader();
                mLoader.execute(temp);
            }else{
                DatabaseReference connectedRef = FirebaseDatabaseUtility.getFirebaseDatabase().getReference(".info/connected");
                connectedRef.addListenerForSingleValueEvent(new ValueEventListener(){
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The value is unboxed straight to a primitive boolean.
                        boolean connected = dataSnapshot.getValue(Boolean.class);
                        if(connected) {
                            mConnected = true;
                        } else {
                            mConnected = false;
                        }
                        mLoader = new AsyncMedicationBitmapLoader();
                        mLoader.execute(temp);
                    }

                    // A cancelled read starts no load, so the list stays empty.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
        }
        // The adapter gets the same list instance the loader appends to, so each progress update
        // shows up at once.
        mAdapter = new MedicationAdapter(mContext,this,mMedicationList);
        mRecyclerView.setAdapter(mAdapter);


        fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onFabClick();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running would reach this fragment after it has left its screen.
        if(mLoader != null)
            mLoader.cancel(true);
    }

    // Puts the items of collapsed sections back below their headers
    public void addAll(){
        // The header indices are taken before anything is inserted. With 2 hidden current items
        // and 3 hidden past items, the headers sit at 0, 1 and 2; once the current items are back,
        // the past header is at 3, and once the past items are back, the unknown header is at 7.
        // The adapter is not notified here; onResult refreshes it afterwards.
        int headCurrPos = 0;
        int headPastPos = mCurrent.size()+1;
        int headUnkPos = mCurrent.size()+1+mPast.size()+1;
        if(mCurrent.size()>0){
            int addCount = 1;
            // The holding lists are in reverse display order, so walking them from the end
            // restores the original order below the header.
            for(int i=mCurrent.size()-1;i>=0;i--){
                mMedicationList.add(headCurrPos+addCount,mCurrent.get(i));
                mCurrent.remove(i);
                addCount++;
            }
        }
        if(mPast.size()>0){
            int addCount = 1;
            for(int i=mPast.size()-1;i>=0;i--){
                mMedicationList.add(headPastPos+addCount,mPast.get(i));
                mPast.remove(i);
                addCount++;
            }
        }
        if(mUnknown.size()>0){
            int addCount = 1;
            for(int i=mUnknown.size()-1;i>=0;i--){
                mMedicationList.add(headUnkPos+addCount,mUnknown.get(i));
                mUnknown.remove(i);
                addCount++;
            }
        }
    }

    /**
     * Hidden rows come first and visible rows, headers included, last, so the result is not in
     * display order.
     */
    public ArrayList<MedicationItem> getFullMedicationList(){
        ArrayList<MedicationItem> full = new ArrayList<>();
        full.addAll(mCurrent);
        full.addAll(mPast);
        full.addAll(mUnknown);
        full.addAll(mMedicationList);
        return full;
    }

    /**
     * Returns the live list, so changes by the caller change what the adapter shows.
     */
    public ArrayList<MedicationItem> getMedicationList(){
        return mMedicationList;
    }

    public MedicationItem getSelected(int position){
        return mMedicationList.get(position);
    }

    /**
     * Indexes the currently attached child views, which are not adapter positions once the list
     * scrolls.
     */
    public View getChild(int position){
        return mRecyclerView.getChildAt(position);
    }

    public int getChildCount(){
        return mRecyclerView.getChildCount();
    }

    public void scrollToPosition(int position){
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * Counts header rows too, so this is true after any load that reached organizedMeds.
     */
    public boolean isMedication(){
        return !(mMedicationList.size() <= 0);
    }

    /**
     * A header click toggles its section and reports -1 so the activity treats it as no selection;
     * any other row reports the adapter's selected position.
     */
    @Override
    public void cardClick(int position, View view) {
        mSelected = mAdapter.getSelected();
        mCardView = view;
        if(mMedicationList.get(position).getType() == MedicationItem.HEADER_MEDS){
            onHeader(position);
            listener.onCardClick(-1,view);
        }
        else{
            listener.onCardClick(mSelected,view);
        }
    }

    @Override
    public void notificationToggled(int position,boolean isChecked) {
        onNotificationChange(position,isChecked);
    }

    /**
     * The section is found by comparing the header text with the localized section strings, and
     * any other header is taken as the no-date one. To collapse, rows between this header and the
     * next one are moved out from the bottom up, so the indices still to be visited stay valid.
     * With the Current header at 0, rows 1 to 3 and Past at 4, mCurrent receives rows 3, 2 and 1;
     * expanding then puts mCurrent[2] back at 1, mCurrent[1] at 2 and mCurrent[0] at 3.
     */
    private void onHeader(int position){
        if(mMedicationList.get(position).getName().equals(getString(R.string.medication_section_current))){
            int setPosition = -1;
            if(mCurrent.size() == 0) {
                for(MedicationItem m : mMedicationList){
                    if(m.getType() == MedicationItem.HEADER_MEDS && m.getName().equals(getString(R.string.medication_section_past))){
                        setPosition = mMedicationList.indexOf(m);
                    }
                }
                // If the Past header is not found, setPosition stays -1 and nothing is collapsed.
                for(int i=setPosition-1;i>position;i--){
                    mCurrent.add(mMedicationList.get(i));
                    mMedicationList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            } else{

                int addCount = 1;
                for(int i=mCurrent.size()-1;i>=0;i--){
                    mMedicationList.add(position+addCount,mCurrent.get(i));
                    mCurrent.remove(i);
                    mAdapter.notifyItemInserted(position+addCount);
                    addCount++;
                }
            }
        }else if(mMedicationList.get(position).getName().equals(getString(R.string.medication_section_past))){
            int setPosition = -1;
            if(mPast.size() == 0) {
                for(MedicationItem m : mMedicationList){
                    if(m.getType() == MedicationItem.HEADER_MEDS && m.getName().equals(getString(R.string.nodata))){
                        setPosition = mMedicationList.indexOf(m);
                    }
                }
                for(int i=setPosition-1;i>position;i--){
                    mPast.add(mMedicationList.get(i));
                    mMedicationList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            }else{
                int addCount = 1;
                for(int i=mPast.size()-1;i>=0;i--){
                    mMedicationList.add(position+addCount,mPast.get(i));
                    mPast.remove(i);
                    mAdapter.notifyItemInserted(position+addCount);
                    addCount++;
                }
            }
        }
        else{
            // The no-date section is the last one, so collapsing it takes every row below its
            // header.
            if(mUnknown.size() == 0){
                for(int i=mMedicationList.size()-1;i>position;i--){
                    mUnknown.add(mMedicationList.get(i));
                    mMedicationList.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            } else{
                int addCount = 1;
                for(int i=mUnknown.size()-1;i>=0;i--){
                    mMedicationList.add(position+addCount,mUnknown.get(i));
                    mUnknown.remove(i);
                    mAdapter.notifyItemInserted(position+addCount);
                    addCount++;
                }
            }
        }
    }

    /**
     * The reminder flag is set before the alarms are added or removed, and the item is then saved
     * to SQL or Firebase, so both stores and the alarms agree with the switch.
     */
    public void onNotificationChange(int position, boolean isChecked){
        setMedChanged(true);
        mMedicationList.get(position).setReminder(isChecked);
        MedicationItem changedMed = mMedicationList.get(position);
        if(changedMed.isReminder()){
            addAlarms(mContext,changedMed);
        } else {
            removeAlarms(mContext, changedMed);
        }
        if (mFirebaseUser == null){
            mDbHelper.updateMedication(changedMed);
        } else {
            mDbHelper.replaceMedicationInFirebaseById(mContext,changedMed);
        }


        mAdapter.notifyItemChanged(position);
    }

    /**
     * Request code 1 adds a new item and 2 replaces the one at mSelected. The item's bitmap is
     * reloaded from its local file, falling back to the default drawable, and its alarms are set
     * or cancelled from its reminder flag before it is saved.
     */
    public void onResult(Context context, int requestcode,MedicationItem item){
        Bitmap image = getLocalImage(context,item.getImageName());
        if(image == null){
            image = BitmapFactory.decodeResource(context.getResources(),R.drawable.med_default);
        }
        item.setImage(image);
        setMedChanged(true);
        StatisticsMedications.getInstance(context);
        if(item.isReminder()){
            addAlarms(mContext,item);
        } else{
            removeAlarms(mContext,item);
        }
        switch (requestcode){
            case 1:
                if (mFirebaseUser == null){
                    mDbHelper.insertMedication(item);
                } else {
                    mDbHelper.saveMedicationToFirebase(item);
                }
                // Collapsed rows are put back first so organizedMeds sees every item when it
                // rebuilds the sections.
                addAll();
                mMedicationList.add(item);
                break;
            case 2:

                MedicationItem changedItem = mMedicationList.get(mSelected);
                // Cancels the alarms of the item as it was before the edit.
                removeAlarms(mContext,changedItem);
                // deleteImage reads the old row still at mSelected, so only the previous picture
                // is removed, and only when the image name changed.
                if(!changedItem.getImageName().equals(item.getImageName())){
                    deleteImage(mSelected);
                }
                if (mFirebaseUser == null){
                    mDbHelper.updateMedication(item);
                } else {
                    mDbHelper.replaceMedicationInFirebaseById(mContext,item);
                }
                mMedicationList.remove(mSelected);
                mMedicationList.add(mSelected,item);
                break;
        }
        // Regroups the list, hands the new instance to the adapter and scrolls to the item
        // wherever it landed.
        mMedicationList = organizedMeds(mMedicationList);
        mAdapter.setMedicationList(mMedicationList);
        mRecyclerView.scrollToPosition(mMedicationList.indexOf(item));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each time is "hour:minute"; "null" and the no-time string are skipped, and a time that fails
     * to parse ends the method, leaving later times as they are. The request code must match
     * addAlarms: code 1000 with "08:30" gives 1000 + 510 = 1510.
     */
    public static void removeAlarms(Context context,MedicationItem item){
        for(int i=0;i<item.getTimes().length;i++){
            if(item.getTimes()[i].equals("null") || item.getTimes()[i].equals(context.getString(R.string.medication_notime)))
                continue;
            String time[] = item.getTimes()[i].split(":");
            int hour,min;
            try{
                hour = Integer.parseInt(time[0]);
                min = Integer.parseInt(time[1]);
            }catch (Exception e){
                return;
            }
            int requestCode = item.getRequestCode() + (hour*60) + min;
            MedicationFragment.cancelAlarm(context,requestCode);
        }
    }
    /**
     * Frequency 0 repeats every day, 1 every second day and 2 every week. Only the hour and minute
     * of today's calendar are set, and a time that fails to parse ends the method just as in
     * removeAlarms.
     */
    public static void addAlarms(Context context, MedicationItem item){
        for(int i=0;i<item.getTimes().length;i++){
            String t = item.getTimes()[i];
            if(t.equals("null") || t.equals(context.getString(R.string.medication_notime)))
                continue;
            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            String time[] = t.split(":");
            int hour,min;
            try{
                hour = Integer.parseInt(time[0]);
                min = Integer.parseInt(time[1]);
                calendar.set(Calendar.HOUR_OF_DAY,hour);
                calendar.set(Calendar.MINUTE,min);
            }catch (Exception e){
                return;
            }
            int duration = 1;
            switch (item.getFrequency()){
                case 0:
                    break;
                // With day number 19000 stored and today at 19003, the gap of 3 is odd, so the
                // first alarm moves to 19004.
                case 1:
                    // For every-other-day medication, an odd gap between today's day number and
                    // the stored first day moves the first alarm to tomorrow, so it stays on the
                    // item's day parity.
                    if(Math.abs(dayNumber(now)-item.getDayofweek())%2!=0) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    duration = 2;
                    break;
                // Here the stored value is compared with Calendar.DAY_OF_WEEK (1 is Sunday): on a
                // Wednesday (4) with Monday (2) stored, (2 - 4 + 7) % 7 = 5 days ahead, and the
                // same weekday gives 0.
                case 2:
                    // For weekly medication, the first alarm is moved ahead to the stored weekday.
                    calendar.add(Calendar.DAY_OF_MONTH, (item.getDayofweek() - now.get(Calendar.DAY_OF_WEEK) + 7) % 7);
                    duration = 7;
                    break;
            }
            // A time already past moves on by one period, which keeps the weekday or day parity: a
            // daily 08:00 alarm set at 09:00 first rings tomorrow at 08:00.
            if(now.after(calendar)){
                calendar.add(Calendar.DAY_OF_MONTH,duration);
            }
            int requestCode = item.getRequestCode() + (hour*60) + min;
            MedicationFragment.setAlarm(context,calendar,duration,requestCode,item);
        }
    }

    /**
     * Days since 1 January 1970 in local time. An every-other-day item stores the day number of
     * its first day, so its days are those of the same parity, also across weeks.
     */
    public static int dayNumber(Calendar c){
        // Adding the zone and DST offsets makes the count roll over at local midnight: at 01:00
        // local time in UTC+2 the UTC instant is still 23:00 of the day before, and the 2 added
        // hours carry it into the local date.
        return (int) TimeUnit.MILLISECONDS.toDays(c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
    }

    /**
     * The progress dialog opens before the work starts. Images are fetched off the main thread,
     * each finished item is appended on the main thread through onProgressUpdate, and
     * onPostExecute groups the whole list into sections.
     */
    private class AsyncMedicationBitmapLoader extends AsyncTask<ArrayList<MedicationItem>,MedicationItem,Integer>{


        /**
         * Written by the download callback and read by getCloudImage once doneFlag is set.
         */
        private Bitmap image;

        /**
         * Volatile because the download callback sets it on the main thread while the background
         * thread polls it.
         */
        private volatile boolean doneFlag;

        @Override
        protected void onPreExecute() {
            String message;
            if(mFirebaseUser == null) {
                message = getString(R.string.dialog_message_loading_local);
            }
            else {
                message = getString(R.string.dialog_message_loading_user) + " " + mFirebaseUser.getEmail();
            }
            showProgressDialog(mContext,message);
        }

        @Override
        protected Integer doInBackground(ArrayList<MedicationItem>... params) {
            ArrayList<MedicationItem> medications = params[0];
            for(int i=0;i<medications.size();i++){
                // Rows that are not PHARMA_MEDS, such as the diet card, pass through without an
                // image.
                if(medications.get(i).getType() != MedicationItem.PHARMA_MEDS){
                    publishProgress(medications.get(i));
                    continue;
                }
                String name = medications.get(i).getImageName();
                Bitmap image = getLocalImage(mContext,name);
                // Images are looked up in order: the local file, then a cloud download saved
                // locally for next time, then the default drawable.
                if(image == null) {
                    if (mFirebaseUser != null && mConnected && !name.equals("none")) {
                        image = getCloudImage(name);
                        if (image != null) {
                            saveLocalImage(mContext, name, image);
                        } else {
                            image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.med_default);
                        }
                    } else {
                        image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.med_default);
                    }
                }
                medications.get(i).setImage(image);
                publishProgress(medications.get(i));
            }
            return medications.size();
        }

        private Bitmap getCloudImage(String name){
            StorageReference imageRef = mFirebaseStorage.getReferenceFromUrl(getString(R.string.firebase_storage_url))
                    .child(mFirebaseUser.getUid()).child(name + ".png");
            // Long.MAX_VALUE as the limit lets getBytes accept a download of any size.
            final long IMAGE_SIZE = Long.MAX_VALUE;
            doneFlag = false;
            imageRef.getBytes(IMAGE_SIZE).addOnCompleteListener(new OnCompleteListener<byte[]>() {
                @Override
                public void onComplete(@NonNull Task<byte[]> task) {
                    if(task.isSuccessful()){
                        image = BitmapFactory.decodeByteArray(task.getResult(),0,task.getResult().length);
                    }else{
                        image = null;
                    }
                    doneFlag = true;
                }
            });
            // Block this background thread until the download has finished
            while(!doneFlag){
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return image;
        }
        @Override
        protected void onProgressUpdate(MedicationItem... values) {
            // mContext is set in onCreateView, and rows are appended only once it is set.
            if(mContext != null){
                mMedicationList.add(values[0]);
                mRecyclerView.getAdapter().notifyItemInserted(mMedicationList.size()-1);
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Replaces the progressively filled list with the sectioned one, closes the dialog and
            // tells the activity loading has ended.
            mMedicationList = organizedMeds(mMedicationList);
            mAdapter.setMedicationList(mMedicationList);
            mAdapter.notifyDataSetChanged();
            hideProgressDialog();
            listener.onLoadingComplete();
        }
    }

    /**
     * Reads name.png from the app files directory. A missing file or any other failure returns
     * null, and callers then fall back to the default drawable.
     */
    public static Bitmap getLocalImage(Context context, String name){
        String path = context.getFilesDir().getPath() + "/" + name + ".png";

        File file = new File(path);
        Bitmap image;
        try{
            FileInputStream fis = new FileInputStream(file);
            image = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (Exception e){
            image = null;
        }
        return image;
    }
    /**
     * Writes the bitmap as PNG, where the quality value is ignored because PNG is lossless.
     * Failures are only printed, and the stream is closed in finally whether or not writing
     * worked.
     */
    public static void saveLocalImage(Context context, String name, Bitmap image){
        OutputStream out = null;
        File file = new File(context.getFilesDir().getPath()+"/"+name+".png");
        try{
            out = new BufferedOutputStream(new FileOutputStream(file));
            image.compress(Bitmap.CompressFormat.PNG,100,out);

        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The request code keeps each dose time's PendingIntent apart, and FLAG_UPDATE_CURRENT
     * refreshes the extras of one that already exists. The alarm first fires at the calendar time
     * and then repeats every duration days, with inexact delivery, so the system may shift it.
     */
    public static void setAlarm(Context context, Calendar calendar,int duration, int requestCode, MedicationItem item){
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        intent.setAction("com.belmelio.epilepsyjournal.medalarm");
        intent.putExtra("medName",item.getName());
        intent.putExtra("medDose",item.getDose());
        intent.putExtra("medImageName",item.getImageName());
        intent.putExtra("medRequestCode",item.getRequestCode());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), TimeUnit.DAYS.toMillis(duration), alarmIntent);
    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same receiver, action and
     * request code finds the alarm that setAlarm registered.
     */
    private static void cancelAlarm(Context context, int requestCode){
        Intent intent = new Intent(context, MedicationAlarmReceiver.class);
        intent.setAction("com.belmelio.epilepsyjournal.medalarm");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
