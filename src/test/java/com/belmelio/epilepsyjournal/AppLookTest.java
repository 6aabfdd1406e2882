/*
 * Robolectric tests of widget text fitting and style, theme picks across a rotation, language
 * switching, About links and the purchase dialogs. Each test drives activities through menu items
 * and taps, reads the intents they start from Robolectric's shadows, and calls idle after most
 * steps so posted main-thread work has run before preferences, views and dialog text are checked.
 * app and prefs() come from AppTest.
 */
package com.belmelio.epilepsyjournal;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Measured text sizes need real font metrics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLookTest extends AppTest {

    protected static void idle() {
        // Advances the main looper's clock by one second, running posted tasks and delayed work up
        // to then, such as the runnable utility.alert posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ActivityController<MainActivity> main() {
        // setup() runs create, start and resume; visible() attaches the window so views are laid
        // out and can be clicked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        idle();
        return main;
    }

    /** The screen the main menu item starts, as MainActivity starts it. */
    private static Intent fromMenu(MainActivity main, int item, boolean forResult) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        // Each call takes the next queued intent; startActivityForResult calls land in a different
        // queue from startActivity calls, so forResult must match how the menu item starts its
        // screen.
        return forResult ? shadowOf(main).getNextStartedActivityForResult().intent : shadowOf(main).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        idle();
        // Runs idle first so dialogs shown from posted work exist; the cast fails if the newest
        // dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static String lastAlert() {
        // Reads the newest platform AlertDialog, the kind utility.alert builds, so it can differ
        // from what dialog() returns.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A home-screen widget as a launcher adds it, then sizes it to sideDp. */
    private int widget(int sideDp) {
        int id = widgets().createWidget(WidgetProvider.class, R.layout.widget_button);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sideDp);
        // WidgetProvider fits to the smaller of width and height, so with height twice sideDp the
        // width alone sets the text size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sideDp * 2);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        return id;
    }

    /** The widget fits its text to its smaller side, keeps the chosen style and opens a new seizure. */
    private void assertWidget(int id, int sideDp, int style) {
        View view = widgets().getViewFor(id);
        TextView text = view.findViewById(R.id.widget_text);
        assertEquals(app.getString(R.string.button_text), text.getText().toString());
        // The same dp-to-pixel conversion WidgetProvider uses, so px is its target; at a density
        // of 2, 40 dp gives 80 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sideDp, app.getResources().getDisplayMetrics());
        // The label fits the smaller side, and a pixel larger it would not.
        Paint paint = new Paint(text.getPaint());
        assertTrue(paint.measureText(text.getText().toString()) <= px && paint.getFontSpacing() <= px);
        // refitText stops once its failing bound is at most 0.5 above the result, so with widths
        // growing with size, the result plus 1 must already fail.
        paint.setTextSize(text.getTextSize() + 1);
        assertTrue(paint.measureText(text.getText().toString()) > px || paint.getFontSpacing() > px);
        assertEquals(MainActivity.WIDGET_LIST[style], shadowOf(view.getBackground()).getCreatedFromResId());

        // The click fires the PendingIntent the provider attached; the intent it starts rebuilds
        // MainActivity, which must go on to start NewSeizureActivity for a result.
        view.performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        assertEquals(NewSeizureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Taps the item on a page of the themes screen. */
    private static void choose(ThemeActivity themes, int page, int item) {
        ViewPager pager = themes.findViewById(R.id.theme_pager);
        pager.setCurrentItem(page);
        idle();
        // Finds the page by the tag FragmentPagerAdapter gives its fragments, built from the
        // pager's view id and the position.
        View view = themes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.theme_pager + ":" + page).getView();
        RecyclerView list = view.findViewById(R.id.theme_recyclerview);
        // findViewHolderForAdapterPosition returns null for items not laid out, which is why the
        // activity is made visible.
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
        idle();
    }

    @Test
    public void widgetShowsTheChosenStyleAtAFittingSizeAndOpensANewSeizure() {
        // Written before the widgets exist, so onUpdate reads style 2 when each is sized.
        prefs().edit().putInt("preferenceWidget", 2).commit();
        int small = widget(40);
        int large = widget(180);
        // Both a small and a large side must fit exactly, so the size really scales rather than
        // staying fixed.
        assertWidget(small, 40, 2);
        assertWidget(large, 180, 2);
    }

    @Test
    public void themePicksAreKeptAndTheTutorialOpensOnPageOne() {
        // Created with the default style 0, so the final check proves existing widgets are redrawn
        // with the newly picked style.
        int id = widget(60);
        MainActivity main = main().get();
        Intent request = fromMenu(main, R.id.action_themes, true);
        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class, request).setup().visible().get();
        // Per the checks below, item 2 on page 0 sets the button style and item 1 on page 1 the
        // widget style.
        choose(themes, 0, 2);
        choose(themes, 1, 1);
        View open = themes.findViewById(R.id.open_button);
        View box = themes.findViewById(R.id.video_box);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        idle();
        assertEquals(View.VISIBLE, box.getVisibility());
        themes.findViewById(R.id.close_button).performClick();
        idle();
        // Closing hides the box as INVISIBLE, not GONE, so its space in the layout stays.
        assertEquals(View.INVISIBLE, box.getVisibility());
        choose(themes, 2, ThemeActivity.PREFERENCE_THEME_LINE);
        themes.onBackPressed();
        // Read right after the back press with no idle, so the picks must already be visible in
        // the preferences by then.
        assertEquals(2, prefs().getInt(ThemeActivity.PREFERENCE_BUTTON, -1));
        assertEquals(1, prefs().getInt(ThemeActivity.PREFERENCE_WIDGET, -1));
        assertEquals(ThemeActivity.PREFERENCE_THEME_LINE, prefs().getInt(ThemeActivity.PREFERENCE_THEMES, -1));

        // Hands ThemeActivity's result to the waiting MainActivity, which then shows the graph and
        // draws its floating button with WIDGET_LIST[2].
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.graph).getVisibility());
        FloatingActionButton fab = main.findViewById(R.id.fab_new_seizure);
        assertEquals(MainActivity.WIDGET_LIST[2], shadowOf(fab.getDrawable()).getCreatedFromResId());
        assertWidget(id, 60, 1);
    }

    @Test
    public void themePicksMadeAroundARotationAreKept() {
        Intent request = fromMenu(main().get(), R.id.action_themes, true);
        ActivityController<ThemeActivity> themes = Robolectric.buildActivity(ThemeActivity.class, request).setup().visible();
        // One pick before the rotation, one after it.
        choose(themes.get(), 0, 2);
        // Destroys and rebuilds ThemeActivity as a configuration change would, so the pick made
        // before it must survive into the one made after.
        themes.recreate();
        choose(themes.get(), 1, 1);
        themes.get().onBackPressed();
        assertEquals(2, prefs().getInt(ThemeActivity.PREFERENCE_BUTTON, -1));
        assertEquals(1, prefs().getInt(ThemeActivity.PREFERENCE_WIDGET, -1));
    }

    @Test
    public void languageChangesTheAppAndKeepsEveryWidget() {
        int small = widget(40);
        int large = widget(180);
        ActivityController<MainActivity> main = main();
        Intent request = fromMenu(main.get(), R.id.action_settings, true);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content_frame);
        ListPreference language = (ListPreference) fragment.findPreference("Default_Language");
        // Value "1" must switch the default locale to German.
        assertEquals(21, language.getEntries().length);
        language.setValue("1");
        idle();
        assertEquals("de", Locale.getDefault().getLanguage());

        MainActivity before = main.get();
        settings.get().onBackPressed();
        shadowOf(before).receiveResult(request, Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        idle();
        // A new instance here shows MainActivity recreated itself after the language result.
        assertTrue(main.get() != before);
        // Rebuilds each widget view from its latest RemoteViews, so the checks below see what the
        // provider last sent.
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(small);
        widgets().reconstructWidgetViewAsIfPhoneWasRotated(large);
        // assertWidget compares against the label in the new language, so both widgets must have
        // been rebuilt and refitted; style 0 is the preference's default since none was set.
        assertWidget(small, 40, 0);
        assertWidget(large, 180, 0);
    }

    @Test
    public void aboutLinksStartTheirIntentsAndDonateEndsUnpaid() {
        // About is started with startActivity, not for a result, hence false.
        Intent intent = fromMenu(main().get(), R.id.action_about, false);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        idle();
        about.findViewById(R.id.about_email).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(about.getString(R.string.settings_developeremail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        about.findViewById(R.id.about_facebook).performClick();
        assertEquals(about.getString(R.string.settings_developerwebsite), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_twitter).performClick();
        assertEquals("https://twitter.com/" + about.getString(R.string.settings_twitter), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_youtube).performClick();
        assertEquals("http://www.youtube.com/channel/" + about.getString(R.string.settings_youtube), shadowOf(about).getNextStartedActivity().getDataString());

        about.onOptionsItemSelected(new RoboMenuItem(R.id.action_donate));
        // The donate list must offer one entry per purchase_options item, and a positive answer
        // with no purchase made ends in the default purchase error alert.
        assertEquals(about.getResources().getStringArray(R.array.purchase_options).length, dialog().getListView().getAdapter().getCount());
        assertEquals("n/a - Small donation", dialog().getListView().getAdapter().getItem(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastAlert().startsWith(about.getString(R.string.purchase_error_default)));
    }

    @Test
    public void removeAdsStaysUnpaidAndRestoreFindsNothing() {
        MainActivity main = main().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        // Neither the positive answer nor the neutral one below hides the ad view, and the neutral
        // one reports that nothing was found.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lastAlert().startsWith(main.getString(R.string.purchase_error_default)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ads));
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(main.getString(R.string.settings_editlist_itemnotfound), lastAlert());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }
}
