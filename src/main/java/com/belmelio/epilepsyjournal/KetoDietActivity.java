/*
 * Shows a keto diet's history cards and a comparison page as two tabs of a ViewPager, and returns
 * the edited diet list to the screen that started it. The list of diet cards and the comparison
 * stats arrive as intent extras. The cards are sorted newest first by start date, and each card
 * gets trends against the next older one. Adding or editing a diet runs NewKetoDietActivity for a
 * result, updates the list, saves it (local DbHelper when nobody is signed in to Firebase,
 * otherwise the Firebase database) and then finishes. With the "getGraph" extra, the activity
 * instead exports card and graph bitmaps to private files and returns the graph file name.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.belmelio.epilepsyjournal.firebase_models.DietModel;
import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.DietStatsModel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KetoDietActivity extends ProgressDialogBase
        implements KetoDietHistoryFragment.OnKetoDietHistoryListener{

    //Variables
    private final String TAG = "KetoDiet";
    /**
     * Number of pager tabs; getPageTitle indexes the ketodiet_page_titles array by position, so
     * that array needs at least this many entries.
     */
    private final int NUM_OF_PAGES = 2;

    //Public Static Variables
    public static final float MCT_CAL = 8.3f;
    /**
     * Calorie factors per unit of each macronutrient, applied in calculateTotalCalories; MCT_CAL
     * is also used to find the MCT share of calories.
     */
    public static final int CARBS_CAL = 4;
    public static final int PROTEIN_CAL = 4;
    public static final int FAT_CAL = 9;

    //Date formats
    public static SimpleDateFormat formatDateDiet = new SimpleDateFormat("MMM. d, yyyy");

    //Components
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private DietPagerAdapter mAdapter;
    private TabLayout mTabLayout;

    //Fragments
    private KetoDietHistoryFragment mKetoDietHistoryFragment;
    private KetoDietCompareFragment mKetoDietCompareFragment;

    //Lists
    private ArrayList<DietModelCard> mDietModelCardList;
    private ArrayList<DietStatsModel> mDietStatsModelList;

    //Helpers
    private DatabaseReference mFirebaseDatabaseRef; //Create database reference
    private FirebaseUser mFirebaseUser;

    //Flag & Identifiers
    private final int NEWDIET_INTENT = 1;
    private final int EDITDIET_INTENT = 2;

    /**
     * Current pager page (0 history, 1 compare); onCreateOptionsMenu picks the menu from it.
     */
    private int mPage;
    /**
     * Index into mDietModelCardList of the selected history card, or -1 when none is selected.
     */
    private int mSelected;

    /**
     * Set by add, edit, delete or the fragment callback; when true, leaving the screen saves the
     * list before finishing.
     */
    private boolean mDietChanged;
    /**
     * True while there are no diets; the history menu is then not inflated.
     */
    private boolean noDiet;

    //Calculate total number of calories.
    public static int calculateTotalCalories(int type, float carbs, float protein, float fat, float mct){
        // The MCT term is multiplied by type, so type 0 ignores MCT. Example: carbs 10, protein
        // 20, fat 90 gives 40+80+810 = 930; with type 1 and mct 10 it adds 83 for 1013.
        return Math.round((carbs * CARBS_CAL) + (PROTEIN_CAL * protein) +
                (FAT_CAL * fat) + (type * MCT_CAL * mct));
    }

    //Return the diet string on the main screen given the diet values.
    public static String calculateDiet(Context mContext, int mType, float carbs, float protein, float fat, float mct){
        float mRatio;
        int mMctPercentage;
        int mCaloriesRounded = KetoDietActivity.calculateTotalCalories(mType, carbs, protein, fat, mct); //Calculate total calories
        String s;

        // Type 0 is the classic diet and any other type uses the MCT format and formula.
        if(mType == 0) {
            //if Classic calculate ratio
            mRatio = (fat / (carbs + protein));
            // Ratio, type label and rounded calories fill the format resource, and the calories
            // suffix is appended. Example: fat 90 over carbs 10 plus protein 20 gives 3.0.
            s = String.format(mContext.getString(R.string.newketodiet_title_classic), mRatio,
                    mContext.getString(R.string.newketodiet_type_classic), mCaloriesRounded)
            + mContext.getString(R.string.newketodiet_calories);
        }else {
            //if MCT calculate ratio and percentage of MCTs
            mRatio = ((mct + fat) / (carbs + protein));
            // MCT share of total calories as a whole percent. Example: mct 10 with the numbers
            // above gives 83 / 1013 * 100, about 8.19, which rounds to 8.
            mMctPercentage = Math.round(mct * MCT_CAL / mCaloriesRounded * 100f);
            s = String.format(mContext.getString(R.string.newketodiet_title_mct), mRatio, mMctPercentage,
            mContext.getString(R.string.newketodiet_type_mct_abr), mCaloriesRounded)
            + mContext.getString(R.string.newketodiet_calories);
        }
        return s;
    }

    //Calculate stats for each diet against the next diet in the list.
    private void calculateRemainingStats() {
        // An empty list has nothing to compare.
        if(mDietModelCardList.size() < 1) return;

        for (int i = 0; i < mDietModelCardList.size(); i++) {
            // The list is sorted newest first, so i + 1 is the next older diet. The oldest card
            // has no predecessor and gets NO_TREND for all three values.
            if(i == mDietModelCardList.size() - 1){ //if latest diet over the current one is not available
                mDietModelCardList.get(i).setAvgSeizuresTrend(KetoActivity.NO_TREND);
                mDietModelCardList.get(i).setAvgMorningTrend(KetoActivity.NO_TREND);
                mDietModelCardList.get(i).setAvgNightTrend(KetoActivity.NO_TREND);
            }else {
                //else calculate new stats
                mDietModelCardList.get(i).setAvgSeizuresTrend(KetoActivity.
                        calculateTrend(mDietModelCardList.get(i).getAvgSeizures(), mDietModelCardList.get(i + 1).getAvgSeizures()));
                mDietModelCardList.get(i).setAvgMorningTrend(KetoActivity.
                        calculateTrend(mDietModelCardList.get(i).getAvgMorning(), mDietModelCardList.get(i + 1).getAvgMorning()));
                mDietModelCardList.get(i).setAvgNightTrend(KetoActivity.
                        calculateTrend(mDietModelCardList.get(i).getAvgNight(), mDietModelCardList.get(i + 1).getAvgNight()));
            }
        }
    }

    //Return to main screen.
    private void closeKetoDiet(boolean reload){
        // The caller receives the whole list under "newlist" plus the reload flag, and decides
        // what to refresh.
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("newlist", mDietModelCardList);
        returnIntent.putExtra("reload", reload);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    //Save Diet List into Database.
    private void saveDietList(final boolean reload) {
        // With no signed-in Firebase user, diets are stored locally. The table is cleared and
        // every card is reinserted, so the stored rows match the list exactly, IDs included.
        if(mFirebaseUser == null){
            //Local
            DbHelper mDbHelper = DbHelper.getInstance(this);
            mDbHelper.deleteAllRecords("ketodiet"); //Delete old list
            for(int i = 0; i < mDietModelCardList.size(); i++){
                mDbHelper.insertDiet(mDietModelCardList.get(i).getDietModel());
            }
            closeKetoDiet(reload);
        }else {
            //Online
            //delete existing diet list tied to user
            mFirebaseDatabaseRef.child(mFirebaseUser.getUid()).
                    child("keto").child("diet").removeValue();
            //save diet list
            Map<String, Object> childTaskUpdates = new HashMap<>();
            String key;
            for(int i = 0; i < mDietModelCardList.size(); i++){
                // push().getKey() only generates a unique key on the client; no data is written at
                // that location.
                key = mFirebaseDatabaseRef.child(mFirebaseUser.getUid() + "/ketodiet")
                        .push().getKey();
                Map<String, Object> postValues = mDietModelCardList.get(i).getDietModel().toMap();
                // Paths are relative to the root reference, so the whole list goes to the database
                // in one updateChildren call.
                childTaskUpdates.put("/" + mFirebaseUser.getUid() + "/keto/diet/" + key, postValues);
            }

            final KetoDietActivity activity = this;
            mFirebaseDatabaseRef.updateChildren(childTaskUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // A failed write shows an alert, but the activity still closes and returns the
                    // list.
                    if (!task.isSuccessful())
                        utility.alert(activity, task.getException().getLocalizedMessage());
                    closeKetoDiet(reload);
                }

            });
        }
    }

    //Read Bitmap and Save Image
    public String createImageFromBitmap(Bitmap bitmap, String fileName) {
        // Compresses the bitmap as JPEG at quality 100 into memory, then writes it to an
        // app-private file with the given name (MODE_PRIVATE replaces an existing file). Returns
        // the name on success, or null when any exception occurs.
        String fileNameFinal;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            fileNameFinal = fileName;
            FileOutputStream fileOutputStream = openFileOutput(fileNameFinal,
                    Context.MODE_PRIVATE);
            fileOutputStream.write(bytes.toByteArray());
            fileOutputStream.close();
            return fileNameFinal;
        } catch (Exception e) {
            e.printStackTrace();
            fileNameFinal = null;
        }
        return fileNameFinal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled add or edit leaves the list and the
        // change flag untouched.
        if (resultCode == RESULT_OK) {
            DietModel aDietModel = data.getParcelableExtra("result");
            DietModelCard dietModelCard = new DietModelCard(aDietModel);
            mDietChanged = true; //Previous data was modified. Flag is used to save data.
            switch (requestCode) {
                case NEWDIET_INTENT:
                    // The first diet added to an empty list enables the history menu again.
                    if(mDietModelCardList.size() == 0){
                        noDiet = false;
                        invalidateOptionsMenu();
                    }
                    //Adding a New Diet
                    long aId = 0;
                    for (DietModel diet : mDietModelCardList) {
                        if(diet.getId() > aId){
                            aId = diet.getId(); //Get highest ID
                        }
                    }
                    dietModelCard.setId(aId + 1); //Generate new unique ID
                    mDietModelCardList.add(dietModelCard);

                    //Display on History Fragment
                    Collections.sort(mDietModelCardList, new dateCompare());
                    for(int i = 0; i < mDietModelCardList.size() - 1; i++){
                        if(mDietModelCardList.get(i + 1).getDate_end().equals(" ")){ //If last end date does not exist
                            mDietModelCardList.get(i + 1).setDate_end(mDietModelCardList.get(i).getDate_start()); //Set last end date to current last start date
                        }
                    }
                    if(mKetoDietHistoryFragment != null){ //If fragment exists, display changes
                        mKetoDietHistoryFragment.setDate(mDietModelCardList);
                    }
                    break;
                case EDITDIET_INTENT:
                    //Editing a Diet
                    mDietModelCardList.remove(mSelected); //Remove old diet
                    mDietModelCardList.add(mSelected, dietModelCard); //Add new diet

                    //Display on History Fragment
                    Collections.sort(mDietModelCardList, new dateCompare());
                    for(int i = 0; i < mDietModelCardList.size() - 1; i++){
                        if(mDietModelCardList.get(i + 1).getDate_end().equals(" ")){ //If last end date does not exist
                            mDietModelCardList.get(i + 1).setDate_end(mDietModelCardList.get(i).getDate_start()); //set last end date to current last start date
                        }
                    }
                    if(mKetoDietHistoryFragment != null){ //If fragment exists, update changes
                        mKetoDietHistoryFragment.setDate(mDietModelCardList);
                    }
                    break;
            }
            // After any add or edit the list is saved, and saveDietList always ends in
            // closeKetoDiet, so this screen finishes and asks the caller to reload.
            saveDietList(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Unchanged data finishes without writing anything.
        if(mDietChanged){
            saveDietList(false); //Save diet list
        }else {
            closeKetoDiet(false); //Finish activity
        }
    }

    @Override
    public void onCardClick(int position, View view) {
        // Position comes from the history fragment; -1 means the card was deselected.
        mSelected = position;
        invalidateOptionsMenu(); //Change diet options menu
        if(mKetoDietHistoryFragment != null) mKetoDietHistoryFragment.setSelected(mSelected); //Update current card selected in fragment

        //Change color of toolbar and tab layout given selected status
        //Not Selected
        if(mSelected == -1){
            mToolbar.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
            mTabLayout.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
        }else {//Selected
            // Gray toolbar and tabs show that selection mode is active; onCreateOptionsMenu then
            // shows the edit and delete menu.
            mToolbar.setBackgroundColor(Color.GRAY);
            mTabLayout.setBackgroundColor(Color.GRAY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set Language
        LanguageHelper.setLanguage(KetoDietActivity.this);

        setContentView(R.layout.activity_keto_diet);

        //Get View References
        mToolbar = findViewById(R.id.toolbar9);

        //Set Toolbar
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);

        //Create Firebase Instances
        mFirebaseUser = FirebaseAuth.getInstance().getCurrentUser(); //Get user information
        mFirebaseDatabaseRef = FirebaseDatabaseUtility.getFirebaseDatabase().getReference(); //Get database

        //Initialize variables
        mPage = 0;
        mSelected = -1; //No card selected

        //Get information passed in
        mDietModelCardList = getIntent().getParcelableArrayListExtra("list");
        mDietStatsModelList = getIntent().getParcelableArrayListExtra("compare");

        if(mDietModelCardList == null){
            mDietModelCardList = new ArrayList<>();
            mDietStatsModelList = new ArrayList<>();
            noDiet = true;
        }else {
            noDiet = false;
            // Sorting must come first, because the trends compare neighbouring cards.
            Collections.sort(mDietModelCardList, new dateCompare());
            calculateRemainingStats();
        }

        mDietChanged = false; //In case diet gets modified

        //Get View References
        mViewPager = (ViewPager) findViewById(R.id.keto_diet_fragmet_pager);

        //Set PagerAdapter
        mAdapter = new DietPagerAdapter(getSupportFragmentManager());

        //Set animation
        mViewPager.setPageTransformer(true, new MainActivity.ZoomOutPageTransformer());

        mViewPager.setAdapter(mAdapter);
        mTabLayout = findViewById(R.id.pager_tab_layout);
        mTabLayout.setupWithViewPager(mViewPager);
        //Set PageChange Listener
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moving to the compare page clears any card selection, since edit and delete act
                // only on the history page.
                mPage = position;
                if (position == 1) { //If fragment is compare
                    mSelected = -1; //Clear selection
                    mToolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    mTabLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    if (mKetoDietHistoryFragment != null) {
                        mKetoDietHistoryFragment.setSelected(mSelected); //Update selected card
                    }
                }
                invalidateOptionsMenu(); //Refresh Options Menu
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });
        // Graph export mode: the task runs after 1 s, giving the pager time to create its
        // fragments before their bitmaps are read.
        if(getIntent().getBooleanExtra("getGraph", false)){
            showProgressDialog(getString(R.string.report_working));
            mDelayHandler.postDelayed(exportGraphTask, 1000);
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so the delayed export task runs
     * on the UI thread.
     */
    private Handler mDelayHandler = new Handler();

    //Export graph
    Runnable exportGraphTask=new Runnable() {
        @Override
        public void run() {
            //Get bitmaps of card and graph
            Bitmap cardBitmap = mKetoDietHistoryFragment.getBitmap();
            // The card image is written only when the history fragment returns a bitmap; the file
            // is named "card".
            if(cardBitmap != null) createImageFromBitmap(cardBitmap, "card");

            //Move to compare page to take graph bitmap
            mViewPager.setCurrentItem(1);

            //Wait and save bitmap
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap graphBitmap = mKetoDietCompareFragment.getBitmap();
            String graphBitmapPath = createImageFromBitmap(graphBitmap, "graph");

            //Return result
            Intent returnIntent = new Intent();
            // The "graph" extra holds the file name in private storage, or null if writing failed.
            returnIntent.putExtra("graph", graphBitmapPath);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            hideProgressDialog();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Page 0 with a selection inflates the edit and delete menu and uses a done icon, so home
        // clears the selection. Page 0 without a selection shows the main menu only when diets
        // exist. Page 1 shows the compare menu.
        if(mPage == 0){
            if (mSelected != -1) { //Selected Options Menu
                getMenuInflater().inflate(R.menu.menu_keto_diet, menu);
                mToolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
            }else {
                if(!noDiet) { //If diet list is not empty
                    getMenuInflater().inflate(R.menu.menu_keto_diet_main, menu); //History Options Menu
                }
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            }
        }else {
            getMenuInflater().inflate(R.menu.menu_keto_diet_compare, menu); //Compare Options Menu
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent intent = new Intent(this, NewKetoDietActivity.class);
                // The selected diet goes to NewKetoDietActivity, and the edited result comes back
                // through onActivityResult as EDITDIET_INTENT.
                intent.putExtra("dietedit", mDietModelCardList.get(mSelected).getDietModel());
                startActivityForResult(intent, EDITDIET_INTENT);
                return true;
            case R.id.action_delete:
                mDietChanged = true; //Data changed.
                if(mKetoDietHistoryFragment != null) {
                    // The history fragment removes the selected item. Delete uses break, not
                    // return, so it reaches the menu refresh below.
                    mKetoDietHistoryFragment.removeItem(); //Remove selected item
                }
                mSelected = -1;
                mToolbar.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
                mTabLayout.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
                // noDiet is set when the list holds one entry at this point, which hides the main
                // menu afterwards.
                if(mDietModelCardList.size() == 1){
                    noDiet = true;
                }
                break;
            case R.id.action_data:
                // The action is passed to the compare fragment only once it exists.
                if(mKetoDietCompareFragment != null){
                    mKetoDietCompareFragment.changeDataSet();
                }
                return true;
            case android.R.id.home:
                // Home clears a selection if one exists; otherwise it saves and finishes if data
                // changed, or just finishes.
                if (mSelected != -1) { //If a card is selected
                    mSelected = -1; //Clear selection
                    if(mKetoDietHistoryFragment != null) {
                        mKetoDietHistoryFragment.setSelected(mSelected);
                    }
                    mToolbar.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
                    mTabLayout.setBackgroundColor(ContextCompat.getColor(KetoDietActivity.this, R.color.colorPrimary));
                    invalidateOptionsMenu();
                }else if(mDietChanged){ //Else if changed occurred
                    saveDietList(false); //Save diet
                }else { //Else finish current activity and return to previous
                    closeKetoDiet(false);
                }
                return true;
            default:
                // Unknown items are reported as handled without refreshing the menu.
                return true;
        }
        // Reached only from the delete case, to rebuild the menu for the cleared selection.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onDietChange(boolean b) {
        // The history fragment reports its own changes, which decide whether leaving saves.
        mDietChanged = b;
    }

    @Override
    public void onFABClick() {
        // Started with no extras, so NewKetoDietActivity creates a new diet, which returns as
        // NEWDIET_INTENT.
        Intent intent = new Intent(KetoDietActivity.this, NewKetoDietActivity.class);
        startActivityForResult(intent, NEWDIET_INTENT);
    }

    /**
     * Keeps the created fragments in the activity's fields, so menu actions and the export task
     * can call them directly. Each fragment is created once and reused.
     */
    private class DietPagerAdapter extends FragmentStatePagerAdapter {
        public DietPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        //Returns the fragment that corresponds to the position selected
        @Override
        public Fragment getItem(int i){
            switch (i){
                case 0:
                    if(mKetoDietHistoryFragment == null){
                        mKetoDietHistoryFragment = KetoDietHistoryFragment.create(mDietModelCardList);
                    }
                    return mKetoDietHistoryFragment;
                case 1:
                    if(mKetoDietCompareFragment == null){
                        mKetoDietCompareFragment = KetoDietCompareFragment.create(mDietStatsModelList);
                    }
                    return mKetoDietCompareFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed whenever notifyDataSetChanged is called.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles come from a string array indexed by page position.
            String mTitle[] = getResources().getStringArray(R.array.ketodiet_page_titles);
            return mTitle[position];
        }
    }

    //Class to compare the diets based on date
    public static class dateCompare implements Comparator<DietModelCard> {
        @Override
        public int compare(DietModelCard o1, DietModelCard o2) {
            // These initial dates are never compared: parsing either assigns both or returns 0.
            Date aDate1 = new Date();
            Date aDate2 = new Date();
            try {
                aDate1 = formatDateDiet.parse(o1.getDate_start());
                aDate2 = formatDateDiet.parse(o2.getDate_start());
            }catch (Exception e){
                return 0;
            }
            return aDate2.compareTo(aDate1);
        }
    }
}
