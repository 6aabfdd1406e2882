/*
 * Lets the user pick a button style, a widget style and a theme on three swipeable pages, then
 * stores the choices in the default shared preferences when leaving. The original values are read
 * at launch, and each page's ThemeFragment is created with its original selection and a drawable
 * list. On back or home, the current selections are compared with those originals. A video panel
 * can slide up from the bottom while the second page is shown and is closed when another page is
 * selected, and the result intent tells the caller through themeedited whether anything was saved.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ThemeActivity extends AppCompatActivity {
    /** Shared Preferences Keys and Values **/
    public static final String PREFERENCE_THEMES = "preferenceThemes";
    /**
     * Preference keys under which the selected index for each page is stored as an int.
     */
    public static final String PREFERENCE_WIDGET = "preferenceWidget";
    public static final String PREFERENCE_BUTTON = "preferenceButton";
    /**
     * Values for PREFERENCE_THEMES, matching the positions in themeList; BAR is the default when
     * nothing is stored yet.
     */
    public static final int PREFERENCE_THEME_LINE = 0;
    public static final int PREFERENCE_THEME_BAR = 1;

    /** TAG for Debugging **/
    private final String TAG = "ThemeActivity";

    /** Number of Theme Pages available **/
    private final int NUM_OF_PAGES = 3;

    /** Array of theme drawables **/
    private int[] themeList = {R.drawable.theme_line, R.drawable.theme_bar};
    /**
     * Drawables offered on the button and widget pages, taken from the widgetlist intent extra;
     * null if the caller passed none.
     */
    private int[] widgetList;

    /** View Pager and Adpater **/
    private ViewPager mViewPager;
    private ThemePagerAdapter mAdapter;

    /** Variables to store the original preferences at Launch **/
    private int orig_button;
    /**
     * Snapshot of the stored choices at launch, used both as each page's initial selection and as
     * the baseline for detecting a change on close.
     */
    private int orig_widget;
    private int orig_theme;

    /** Fragment for each section of viewpager **/
    private ThemeFragment mButtonFragment;
    private ThemeFragment mWidgetFragment;
    private ThemeFragment mThemeFragment;

    /** Convenience varaible for context **/
    private Context mContext;

    /** SharedPreferences singleton to save user theme preferences **/
    private SharedPreferences mSp;

    /** Variables for the reveal animation **/
    private boolean videoOpen;
    /**
     * videoOpen tracks whether the panel was opened, so leaving page 1 only animates it away when
     * needed.
     */
    private View videoBox;
    private View openButton;
    /**
     * This field is static, so every onCreate replaces the reference; it comes from the framework
     * fragment manager, not the support one used by the pager.
     */
    private static VideoFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so any locale it sets is in place when the layout and the
        // toolbar title strings are loaded.
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_themes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar6);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.app_themewidget_name));
        setSupportActionBar(toolbar);

        mContext = this;

        videoOpen = false;
        videoFragment = (VideoFragment) getFragmentManager().findFragmentById(R.id.video_fragment_container);
        videoBox = findViewById(R.id.video_box);
        // The panel and the open button both start hidden; the page listener reveals the button
        // only on page 1.
        videoBox.setVisibility(View.INVISIBLE);

        openButton = findViewById(R.id.open_button);
        openButton.setVisibility(View.INVISIBLE);
        openButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openVideo();
            }
        });

        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        orig_button = mSp.getInt(PREFERENCE_BUTTON, 0);
        orig_widget = mSp.getInt(PREFERENCE_WIDGET, 0);
        // The theme falls back to PREFERENCE_THEME_BAR, while the button and widget fall back to
        // index 0.
        orig_theme = mSp.getInt(PREFERENCE_THEMES, PREFERENCE_THEME_BAR);

        //Get Calling Intent to get widget list
        Intent intent = getIntent();
        widgetList = intent.getIntArrayExtra("widgetlist");

        //Initialize ViewPager and Adapter
        mViewPager = (ViewPager) findViewById(R.id.theme_pager);

        // Pages restored after the activity is recreated skip getItem, so their fragments are
        // taken from the fragment manager under the tags the pager adapter gives them.
        mButtonFragment = (ThemeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.theme_pager + ":0");
        mWidgetFragment = (ThemeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.theme_pager + ":1");
        mThemeFragment = (ThemeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.theme_pager + ":2");

        //Initialize custom adapter for viewpager
        mAdapter = new ThemePagerAdapter(getSupportFragmentManager());
        // The fields looked up above are in place before the adapter is set, so getItem reuses
        // them instead of creating duplicates.
        mViewPager.setAdapter(mAdapter);

        //TabLayout maps viewpager to user friendly tab layout
        TabLayout mSlidingTabLayout = (TabLayout) findViewById(R.id.pager_tab_layout);
        mSlidingTabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On page 1 the open button is placed one panel height below its rest position and
                // slid up over 100 ms.
                if (position == 1) {
                    openButton.setTranslationY(videoBox.getHeight());
                    openButton.setVisibility(View.VISIBLE);
                    openButton.animate().translationY(0).setDuration(100);
                }
                else {
                    // Any other page closes an open panel first, then slides the button down by
                    // its own height and hides it from the Runnable handed to
                    // VideoActivity.runOnAnimationEnd.
                    if (videoOpen) {
                        closeVideo();
                    }
                    VideoActivity.runOnAnimationEnd(openButton.animate().translationYBy(openButton.getHeight()).setDuration(100), new Runnable() {
                        @Override
                        public void run() {
                            openButton.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });

        ((ImageView) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
    }

    private void openVideo () {
        videoOpen = true;
        videoFragment.setVideoId("TS_6Sb1MRXE");
        openButton.setVisibility(View.INVISIBLE);
        // A hidden panel is first moved one full height below its place so it can slide in; if it
        // already rests at 0, the animation is not started again.
        if (videoBox.getVisibility() != View.VISIBLE) {
            videoBox.setTranslationY(videoBox.getHeight());
            videoBox.setVisibility(View.VISIBLE);
        }

        if (videoBox.getTranslationY() > 0) {
            videoBox.animate().translationY(0).setDuration(300);
        }
    }

    private void closeVideo() {
        videoOpen = false;
        videoFragment.pause();
        openButton.setVisibility(View.VISIBLE);
        // translationYBy is relative, so a panel resting at 0 ends one full height down, which
        // matches the offset openVideo starts from.
        VideoActivity.runOnAnimationEnd(videoBox.animate().translationYBy(videoBox.getHeight()).setDuration(300), new Runnable() {
            @Override
            public void run() {
                videoBox.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home goes through the same save-and-finish path as back.
            onCloseActivity();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, because onCloseActivity sets the result and finishes the activity
        // itself.
        onCloseActivity();
    }

    private void onCloseActivity() {
        // Starting from the originals means a page whose fragment was never created keeps its
        // stored value and cannot count as a change.
        int theme_button = orig_button;
        int theme_widget = orig_widget;
        int theme_theme = orig_theme;

        //Attempt to retrieve the fragment before checking - if they've been viewed they should be loaded into memory
        if(mButtonFragment != null) theme_button = mButtonFragment.getSelected();
        if(mWidgetFragment != null) theme_widget = mWidgetFragment.getSelected();
        if(mThemeFragment != null) theme_theme = mThemeFragment.getSelected();

        // Any single difference saves all three values; e.g. originals 0, 0, 1 and a widget choice
        // of 2 write 0, 2, 1.
        boolean isModified = (orig_button != theme_button || orig_widget != theme_widget || orig_theme != theme_theme);

        if (isModified) {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(PREFERENCE_BUTTON, theme_button);
            editor.putInt(PREFERENCE_WIDGET, theme_widget);
            editor.putInt(PREFERENCE_THEMES, theme_theme);
            // commit writes synchronously, so the values are stored before finish returns the
            // result to the caller.
            editor.commit();

            isModified = true;
        }

        Intent intent = new Intent();
        intent.putExtra("themeedited", isModified);
        // RESULT_OK is returned in both cases; the caller tells them apart through the themeedited
        // extra.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Keeps each page's fragment in the activity fields so onCloseActivity can read their
     * selections.
     */
    private class ThemePagerAdapter extends FragmentPagerAdapter {

        public ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Instantiate a new fragment (or reuse current instance)
            switch(position) {
                case 0:
                    // Pages 0 and 1 share the widget drawable list and page 2 uses themeList; each
                    // page starts at its stored choice.
                    if(mButtonFragment == null) mButtonFragment = ThemeFragment.create(position, orig_button, widgetList);
                    return mButtonFragment;
                case 1:
                    if(mWidgetFragment == null) mWidgetFragment = ThemeFragment.create(position, orig_widget, widgetList);
                    return mWidgetFragment;
                case 2:
                    if(mThemeFragment == null) mThemeFragment = ThemeFragment.create(position, orig_theme, themeList);
                    return mThemeFragment;
            }
            // Positions outside 0 to 2 get null; getCount keeps the pager within that range.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every item as changed whenever notifyDataSetChanged is called,
            // so the pager rebuilds its pages then.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return NUM_OF_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] titles = ThemeActivity.this.getResources().getStringArray(R.array.themes_page_titles);
            // The title array must hold at least NUM_OF_PAGES entries.
            return titles[position];
        }
    }

}
