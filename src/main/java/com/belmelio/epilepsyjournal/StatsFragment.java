/*
 * Shows one page of a swipeable statistics view, chosen by a page number passed in the fragment
 * arguments, with values read by key from a Bundle of precomputed statistics. create packs the
 * page number and the optional statistics Bundle into the arguments. onCreate unpacks them and
 * loads the title array and two fonts. onCreateView then picks a layout for that page and fills
 * it. When the vnsenable preference is off, page numbers above 3 are shifted up by three so those
 * three pages are skipped, and updateStats only swaps the stored Bundle, so new values appear the
 * next time the view is created.
 */
package com.belmelio.epilepsyjournal;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class StatsFragment extends Fragment {
    /**
     * Argument key for the page index, read in onCreate and read again in onCreateView whenever
     * the page shift is recomputed.
     */
    public static final String ARG_PAGE = "page";
    /**
     * Optional argument key for the statistics Bundle; it is absent when create gets null, and the
     * pages then show a loading or empty text.
     */
    public static final String ARG_STATS = "stats";

    /**
     * Page index actually displayed, which can differ from the ARG_PAGE argument after
     * onCreateView shifts it past the three pages tied to vnsenable.
     */
    private int mPageNumber;
    private Bundle mStats;
    /**
     * Page titles indexed directly by page number, so the array needs an entry for every page from
     * 0 to 13.
     */
    private String[] mTitles;
    private Typeface tf_bold;
    private Typeface tf_regular;


    /**
     * Sets the arguments before the fragment is attached, which onCreate depends on; a null
     * statsdata is left out rather than stored.
     */
    public static StatsFragment create(int pageNumber, Bundle statsdata) {
        StatsFragment fragment = new StatsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        if (null != statsdata) {
            args.putBundle(ARG_STATS, statsdata);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty constructor for the framework to recreate the fragment; a fragment built only this way
     * has no arguments, so getArguments in onCreate would return null unless setArguments is
     * called first.
     */
    public StatsFragment() {
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page comes from the arguments rather than the saved state, so a recreated fragment
        // gets the same page back.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mStats = getArguments().getBundle(ARG_STATS);
        mTitles = getResources().getStringArray(R.array.stats_title);
        // Fonts are loaded once per fragment so every onCreateView call can reuse them: bold for
        // the main value, regular for titles and secondary values.
        tf_bold = Typeface.createFromAsset(getActivity().getAssets(), "AllerDisplay.ttf");
        tf_regular = Typeface.createFromAsset(getActivity().getAssets(), "AllerRegular.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;

        AutoResizeTextView titletext;
        AutoResizeTextView clocktext;
        TextView titletext_pg2;

        // Without the vnsenable preference, pages 4 to 6 are hidden: argument 4 becomes page 7,
        // argument 10 becomes 13, and argument 11 becomes 14, which falls into the default branch.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("vnsenable", false)) {
            if (mPageNumber > 3) {
                // Shifted from the argument, so a view created again keeps the same page.
                mPageNumber = getArguments().getInt(ARG_PAGE) + 3;
            }
        }

        // Most cases share one layout with a title view and a value view and break out to the
        // common typeface step at the end; case 3 and default return early because they use other
        // layouts and never assign those two views.
        switch (mPageNumber) {
            case 0:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                String loading = getResources().getString(R.string.dialog_message_loading_short);

                // Page 0 is the only page that shows a loading message while no statistics Bundle
                // has been given; the other pages stay blank.
                clocktext.setText(mStats == null ? loading : mStats.getString("SINCELASTSEIZURETIME"));
                break;
            case 1:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("AVGSINCELASTSEIZURE"));
                break;
            case 2:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("LONGESTSINCELASTSEIZURE"));
                break;
            case 3:
                // The seizure duration page has its own layout, with average, maximum and minimum
                // values.
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_pg2_v2, container, false);
                titletext_pg2 = (TextView) rootView.findViewById(R.id.textstats_title_pg2);
                TextView textavg = (TextView) rootView.findViewById(R.id.textstats_avg);
                TextView textmax = (TextView) rootView.findViewById(R.id.textstats_max);
                TextView textmin = (TextView) rootView.findViewById(R.id.textstats_min);

                titletext_pg2.setText(mTitles[mPageNumber]);
                titletext_pg2.setTypeface(tf_regular);

                // No data is detected by comparing the time since the last seizure with the nodata
                // string, so the duration values are blanked in that case even if the Bundle
                // carries them.
                if (mStats == null || mStats.getString("SINCELASTSEIZURETIME").equals(getString(R.string.nodata))) {
                    textavg.setText("");
                    textmax.setText("");
                    textmin.setText("");
                    return rootView;
                } else {
                    textavg.setText(mStats.getString("DURATIONAVG"));
                    textmax.setText(mStats.getString("DURATIONMAX"));
                    textmin.setText(mStats.getString("DURATIONMIN"));

                    // The average is shown in bold and the two bounds stay regular.
                    textavg.setTypeface(tf_bold);
                    textmax.setTypeface(tf_regular);
                    textmin.setTypeface(tf_regular);

                    return rootView;
                }
            case 4:
                // Pages 4 to 6 can only be reached when vnsenable is on, because otherwise the
                // shift above skips them.
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("VNSSINCELASTUSEDTIME"));
                break;
            case 5:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                // The value is shown only when there is a Bundle and its VNSSINCELASTUSEDTIME
                // differs from the nodata string; the inner break skips the blanking line below,
                // and every other path falls through to it.
                if (mStats != null) {
                    if (!mStats.getString("VNSSINCELASTUSEDTIME").equals(getString(R.string.nodata))) {
                        // The double is formatted through a string resource template and then
                        // passed through LocalizationHelper.replaceNonstandardDigits before
                        // display.
                        String useperday = String.format(getString(R.string.stats_rescuemedstats_content),mStats.getDouble("VNSAVGUSE"));
                        clocktext.setText(LocalizationHelper.replaceNonstandardDigits(useperday));
                        break;
                    }
                }

                clocktext.setText("");
                break;
            case 6:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                if (mStats != null) {
                    // Uses the same gate as page 5, keyed on the last VNS use time, but shows the
                    // average number of sequential uses.
                    if (!mStats.getString("VNSSINCELASTUSEDTIME").equals(getString(R.string.nodata))) {
                        String useperday = String.format(getString(R.string.stats_average_num),mStats.getDouble("VNSAVGSEQUENTIALUSES"));
                        clocktext.setText(LocalizationHelper.replaceNonstandardDigits(useperday));
                        break;
                    }
                }

                clocktext.setText("");
                break;
            case 7:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                // The outer if has no braces, so the whole inner if is its body; a null Bundle and
                // a nodata value both reach the blanking line.
                if (mStats != null)
                    if (!mStats.getString("SINCELASTRESCUEMEDUSEDTIME").equals(getString(R.string.nodata))) {
                        clocktext.setText(mStats.getString("SINCELASTRESCUEMEDUSEDTIME"));
                        break;
                    }

                clocktext.setText("");
                break;
            case 8:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                if (mStats != null)
                    if (!mStats.getString("SINCELASTRESCUEMEDUSEDTIME").equals(getString(R.string.nodata))) {
                        // The rescue medication time is the gate here, and the RESCUEMED double is
                        // formatted with the same template that page 5 uses.
                        String useperday = String.format(getString(R.string.stats_rescuemedstats_content), mStats.getDouble("RESCUEMED"));
                        clocktext.setText(LocalizationHelper.replaceNonstandardDigits(useperday));
                        break;
                    }

                clocktext.setText("");
                break;
            // Pages 9 to 12 show the most common type, trigger, activity and location strings
            // straight from the Bundle.
            case 9:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("SEIZURETYTEMOSTCOMMONSTRING"));
                break;
            case 10:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("SEIZURETRIGGERMOSTCOMMONSTRING"));
                break;
            case 11:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("SEIZUREACTIVITYMOSTCOMMONSTRING"));
                break;
            case 12:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                clocktext.setText(mStats == null ? "" : mStats.getString("SEIZURELOCATIONMOSTCOMMONSTRING"));
                break;
            case 13:
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_v2, container, false);
                titletext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_title);
                clocktext = (AutoResizeTextView) rootView.findViewById(R.id.textstats_clock);
                titletext.setText(mTitles[mPageNumber]);

                // The event count is stored as an int, so it is converted to text here; a null
                // Bundle gives an empty value.
                clocktext.setText(mStats == null ? "" : String.valueOf(mStats.getInt("NUMBEROFEVENTS")));
                break;

            default:
                // Any page past 13, such as 14 reached through the shift above, gets a placeholder
                // layout titled with the one-based page number, e.g. page 14 shows step 15.
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_stats_pg3, container, false);
                TextView title = (TextView) rootView.findViewById(R.id.textstats_title);
                title.setText(getString(R.string.stats_template_step, mPageNumber + 1));
                return rootView;
        }

        // Only the cases that break reach this point, and all of them have assigned titletext and
        // clocktext.
        titletext.setTypeface(tf_regular);
        clocktext.setTypeface(tf_bold);

        return rootView;
    }

    /**
     * Only replaces the stored Bundle; views already created keep their text until onCreateView
     * runs again.
     */
    public void updateStats(Bundle stats) {
        mStats = stats;
    }
}
