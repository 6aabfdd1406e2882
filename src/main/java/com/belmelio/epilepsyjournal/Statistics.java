/*
 * Turns seizure journal entries into summary figures and chart series for display. A caller builds
 * it with the lists of known seizure types, triggers, activities and locations, passes entries one
 * at a time to addEntry, then reads getStats for formatted text and single figures, or
 * getStatsGraphs and the array getters for per-slot counts. addEntry parses each entry's date and
 * time and drops unparseable or future ones. It hands accepted entries to sortDateTime, which
 * files them into hour, day, week, month and year slots relative to the current clock, and to
 * sortDuration, which keeps the running minimum, maximum and mean length. All results build up in
 * instance fields that nothing here resets, so recounting needs a fresh instance.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/**
 * Windows such as the last week or the last 12 months are measured from the clock at the moment
 * each entry is added, not when results are read, so entries added at different moments are placed
 * against slightly different reference points.
 */
public class Statistics {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Values stored for retrieval elsewhere
     */
    //Descriptive statements (strings)
    public static final String key_sincelastseizuretime = "SINCELASTSEIZURETIME";
    /**
     * Each key names one value in the Bundle from getStats; the time-since and longest-gap keys
     * hold text from processTimeSince, and the longest-gap from/to keys hold dates formatted
     * without the weekday.
     */
    public static final String key_avgsincelastseizuretime = "AVGSINCELASTSEIZURE";
    public static final String key_longestsincelastseizuretime = "LONGESTSINCELASTSEIZURE";
    public static final String key_longestseizurefreefrom = "LONGESTSEIZUREFREEFROM";
    public static final String key_longestseizurefreeto = "LONGESTSEIZUREFREETO";

    //Data
    public static final String key_lastseizuredate = "LASTSEIZUREDATE";
    /**
     * Duration keys hold m:ss text; for example, an average of 90000 ms is stored as 1:30.
     */
    public static final String key_durationavg = "DURATIONAVG";
    public static final String key_durationmax = "DURATIONMAX";
    public static final String key_durationmin = "DURATIONMIN";
    /**
     * Unlike its neighbours this key holds a double: the number of events divided by the number of
     * rescue medication uses counted from ¶ marks.
     */
    public static final String key_rescuemed = "RESCUEMED";
    public static final String key_sincelastrescuemedusedtime = "SINCELASTRESCUEMEDUSEDTIME";
    public static final String key_lastrescuemeduseddate = "LASTRESCUEMEDUSEDDATE";
    public static final String key_vnssincelastusedtime = "VNSSINCELASTUSEDTIME";
    public static final String key_vnslastuseddate = "VNSLASTUSEDDATE";
    /**
     * Both VNS averages are doubles whose divisor is the number of events that had VNS.
     */
    public static final String key_vnsavguse = "VNSAVGUSE";
    public static final String key_vnsavgsequentialuses = "VNSAVGSEQUENTIALUSES";

    //Tallies and most common
    public static final String key_seizuretype = "SEIZURETYPE";
    /**
     * The plain type, trigger, activity and location keys hold int arrays indexed like the name
     * arrays; the mostcommon keys hold an index or -1, and the mostcommonstring keys hold the
     * matching name or an empty string.
     */
    public static final String key_seizuretrigger = "SEIZURETRIGGER";
    public static final String key_seizuretypemostcommon = "SEIZURETYTEMOSTCOMMON";
    public static final String key_seizuretriggermostcommon = "SEIZURETRIGGERMOSTCOMMON";
    public static final String key_seizuretypemostcommonstring = "SEIZURETYTEMOSTCOMMONSTRING";
    public static final String key_seizuretriggermostcommonstring = "SEIZURETRIGGERMOSTCOMMONSTRING";
    public static final String key_seizureactiviy = "SEIZUREACTIVITY";
    public static final String key_seizurelocation = "SEIZURELOCATION";
    public static final String key_seizureactivitymostcommon = "SEIZUREACTIVITYMOSTCOMMON";
    public static final String key_seizureactivitymostcommonstring = "SEIZUREACTIVITYMOSTCOMMONSTRING";
    public static final String key_seizurelocationmostcommon = "SEIZURELOCATIONMOSTCOMMON";
    public static final String key_seizurelocationmostcommonstring = "SEIZURELOCATIONMOSTCOMMONSTRING";
    public static final String key_firstseizuredate = "FIRSTSEIZUREDATE";
    public static final String key_numberofevents = "NUMBEROFEVENTS";

    //Trends
    public static final String key_trends_seizurecountweek = "TRENDS_SEIZURECOUNTWEEK";
    /**
     * Keys used by getStatsGraphs; each holds an int array whose slot layout is that of the field
     * it is filled from.
     */
    public static final String key_trends_seizurecountmonth = "TRENDS_SEIZURECOUNTMONTH";
    public static final String key_trends_seizurecountyear = "TRENDS_SEIZURECOUNTYEAR";
    public static final String key_trends_seizurecountweekrescue = "TRENDS_SEIZURECOUNTWEEKRESCUE";
    public static final String key_trends_seizurecountmonthrescue = "TRENDS_SEIZURECOUNTMONTHRESCUE";
    public static final String key_trends_seizurecountyearrescue = "TRENDS_SEIZURECOUNTYEARRESCUE";
    public static final String key_trends_seizurecountweekvns = "TRENDS_SEIZURECOUNTWEEKVNS";
    public static final String key_trends_seizurecountmonthvns = "TRENDS_SEIZURECOUNTMONTHVNS";
    public static final String key_trends_seizurecountyearvns = "TRENDS_SEIZURECOUNTYEARVNS";
    public static final String key_trends_seizureperiodday = "TRENDS_SEIZUREPERIODDAY";
    public static final String key_trends_seizureperiodweek = "TRENDS_SEIZUREPERIODWEEK";
    public static final String key_trends_seizureperiodyear = "TRENDS_SEIZUREPERIODYEAR";
    public static final String key_trends_seizureperioddayrescue = "TRENDS_SEIZUREPERIODDAYRESCUE";
    public static final String key_trends_seizureperiodweekrescue = "TRENDS_SEIZUREPERIODWEEKRESCUE";
    public static final String key_trends_seizureperiodyearrescue = "TRENDS_SEIZUREPERIODYEARRESCUE";
    public static final String key_trends_seizureperioddayvns = "TRENDS_SEIZUREPERIODDAYVNS";
    public static final String key_trends_seizureperiodweekvns = "TRENDS_SEIZUREPERIODWEEKVNS";
    public static final String key_trends_seizureperiodyearvns = "TRENDS_SEIZUREPERIODYEARVNS";
    public static final String key_trends_seizuretypeweek = "TRENDS_SEIZURETYPEWEEK";
    public static final String key_trends_seizuretypemonth = "TRENDS_SEIZURETYPEMONTH";
    public static final String key_trends_seizuretypeyear = "TRENDS_SEIZURETYPEYEAR";
    public static final String key_trends_triggertypeweek = "TRENDS_TRIGGERTYPEWEEK";
    public static final String key_trends_triggertypemonth = "TRENDS_TRIGGERTYPEMONTH";
    public static final String key_trends_triggertypeyear = "TRENDS_TRIGGERTYPEYEAR";
    public static final String key_trends_activityweek = "TRENDS_ACTIVITYWEEK";
    public static final String key_trends_activitymonth = "TRENDS_ACTIVITYMONTH";
    public static final String key_trends_activityyear = "TRENDS_ACTIVITYYEAR";
    public static final String key_trends_locationweek = "TRENDS_LOCATIONWEEK";
    public static final String key_trends_locationmonth = "TRENDS_LOCATIONMONTH";
    public static final String key_trends_locationyear = "TRENDS_LOCATIONYEAR";
    /**
     * Each of these arrays holds three counts in the order week, month, year.
     */
    public static final String key_trends_numseizures = "TRENDS_NUMSEIZURES";
    public static final String key_trends_numstriggers = "TRENDS_NUMSTRIGGERS";
    public static final String key_trends_numsactivities = "TRENDS_NUMSACTIVITIES";
    public static final String key_trends_numslocations = "TRENDS_NUMSLOCATIONS";
    /**
     * Seven-bucket duration histograms; incrementDuration sets the bucket bounds.
     */
    public static final String key_trends_durationhistogramweek = "TRENDS_DURATIONHISTOWEEK";
    public static final String key_trends_durationhistogrammonth = "TRENDS_DURATIONHISTOMONTH";
    public static final String key_trends_durationhistogramyear = "TRENDS_DURATIONHISTOYEAR";
    /**
     * Summed durations in milliseconds per slot, with the same slot layout as the matching count
     * arrays.
     */
    public static final String key_trends_seizuredurationweek = "TRENDS_SEIZUREDURATIONWEEK";
    public static final String key_trends_seizuredurationmonth = "TRENDS_SEIZUREDURATIONMONTH";
    public static final String key_trends_seizuredurationyear = "TRENDS_SEIZUREDURATIONYEAR";
    public static final String key_trends_seizuredurationweekrescuemed = "TRENDS_SEIZUREDURATIONWEEKRESCUEMED";
    public static final String key_trends_seizuredurationmonthrescuemed = "TRENDS_SEIZUREDURATIONMONTHRESCUEMED";
    public static final String key_trends_seizuredurationyearrescuemed = "TRENDS_SEIZUREDURATIONYEARRESCUEMED";
    public static final String key_trends_seizuredurationweekvns = "TRENDS_SEIZUREDURATIONWEEKVNS";
    public static final String key_trends_seizuredurationmonthvns = "TRENDS_SEIZUREDURATIONMONTHVNS";
    public static final String key_trends_seizuredurationyearvns = "TRENDS_SEIZUREDURATIONYEARVNS";

    /**
     * Hourly counts over the last 24 hours. Slot 23 is the hour containing the moment the entry
     * was added, and slot 0 is the hour that began 23 hours before it.
     */
    private int mSeizureCountDay[];
    /**
     * Daily counts over the last 7 days, with slot 6 being today and slot 0 six days ago.
     */
    private int mSeizureCountWeek[];
    /**
     * Four week slots: 0 to 2 hold the earlier weeks of the past month and 3 holds the last 7
     * days; sortDateTime shows a worked example.
     */
    private int mSeizureCountMonth[];
    /**
     * Monthly counts for the last 12 calendar months, with slot 11 being the current month and
     * slot 0 eleven months back.
     */
    private int mSeizureCountYear[];
    /**
     * Yearly counts for the last 10 calendar years, with slot 9 being the current year; older
     * entries are not counted here.
     */
    private int mSeizureCountAllYears[];
    /**
     * The RescueMed and VNS arrays mirror the seizure count arrays above with the same slot
     * layouts, but count only entries flagged for that treatment.
     */
    private int mRescueMedCountDay[];
    private int mRescueMedCountWeek[];
    private int mRescueMedCountMonth[];
    private int mRescueMedCountYear[];
    private int mRescueMedCountAllYears[];
    private int mVNSCountDay[];
    private int mVNSCountWeek[];
    private int mVNSCountMonth[];
    private int mVNSCountYear[];
    private int mVNSCountAllYears[];

    /**
     * Counts entries that parsed and were not in the future. addEntry raises it before calling
     * sortDateTime, which relies on it being 1 for the first accepted entry.
     */
    private int mNumOfEvents;
    /**
     * Counts entries with a non-zero duration; it is the divisor of the running mean in
     * sortDuration.
     */
    private int mNumOfNonZeroEvents;
    /**
     * Set only through setLastSeizureID and read only through getLastSeizureID.
     */
    private long mLastSeizureID;

    /**
     * Earliest and latest seizure instants seen so far.
     */
    private Date mFirstSeizure;
    private Date mLastSeizure;
    /**
     * Durations are held as Date objects whose millisecond value is the length; for example, a
     * 1:30 seizure is new Date(90000).
     */
    private Date mDurationAvg;
    private Date mDurationMax;
    private Date mDurationMin;
    /**
     * Holds one Date per accepted entry, in the order added; getStats sorts a copy of it to find
     * the gaps between seizures.
     */
    private List<Date> mSeizureDates;

    /**
     * Latest instant of an entry flagged for rescue medication.
     */
    private Date mLastRescueMedUsedDate;
    /**
     * Total number of ¶ marks found in rescue medication times across all entries; getStats uses
     * it both as a divisor and as the has-data test.
     */
    private int mNumOfRescueMedUsed;

    private Date mLastVnsUsedDate;
    /**
     * Counts entries that had VNS; the field below adds up their #-separated VNS items.
     */
    private int mNumOfVnsSeizures;
    private int mTotalNumOfVns;

    /**
     * All-time tallies, where slot i counts entries naming the i-th string of the matching name
     * array.
     */
    private int mSeizureTypes[];
    private int mSeizureTriggers[];
    private int mSeizureActivities[];
    private int mSeizureLocations[];
    /**
     * Known names passed to the constructor. Matching against them uses exact equals, so case and
     * spacing must agree.
     */
    private String[] mStrSeizureTypes;
    private String[] mStrSeizureTriggers;
    private String[] mStrSeizureActivities;
    private String[] mStrSeizureLocations;

    /**
     * All-time distributions by hour of day (0 to 23), day of week (0 Sunday to 6 Saturday) and
     * month (0 January to 11 December).
     */
    private int mSeizureTimeDay[];
    private int mSeizureTimeWeek[];
    private int mSeizureTimeYear[];

    /**
     * The same three distributions limited to rescue medication entries, and below that to VNS
     * entries.
     */
    private int mSeizureTimeDayRescue[];
    private int mSeizureTimeWeekRescue[];
    private int mSeizureTimeYearRescue[];

    private int mSeizureTimeDayVns[];
    private int mSeizureTimeWeekVns[];
    private int mSeizureTimeYearVns[];

    /**
     * Type, trigger, activity and location tallies limited to the week, month and year windows
     * used by sortDateTime.
     */
    private int mSeizureTypeWeek[];
    private int mSeizureTypeMonth[];
    private int mSeizureTypeYear[];

    private int mTriggersTypeWeek[];
    private int mTriggersTypeMonth[];
    private int mTriggersTypeYear[];

    private int mActivityWeek[];
    private int mActivityMonth[];
    private int mActivityYear[];

    private int mLocationWeek[];
    private int mLocationMonth[];
    private int mLocationYear[];

    /**
     * For each category, slot 0 is the week, 1 the month and 2 the year. Each slot counts entries
     * in that window with at least one recognised name, so it can serve as the denominator for the
     * tallies above.
     */
    private int mTrendsNumSeizure[];
    private int mTrendsNumTriggers[];
    private int mTrendsNumActivities[];
    private int mTrendsNumLocations[];

    /**
     * Per-window duration histograms with seven buckets each.
     */
    private int mDurationHistogramWeek[];
    private int mDurationHistogramMonth[];
    private int mDurationHistogramYear[];

    /**
     * Summed durations in milliseconds for each time slot, laid out like the matching count
     * arrays.
     */
    private int mSeizureDurationWeek[];
    private int mSeizureDurationMonth[];
    private int mSeizureDurationYear[];
    private int mSeizureDurationWeekRescueMed[];
    private int mSeizureDurationMonthRescueMed[];
    private int mSeizureDurationYearRescueMed[];
    private int mSeizureDurationWeekVNS[];
    private int mSeizureDurationMonthVNS[];
    private int mSeizureDurationYearVNS[];

    /**
     * Parses an entry's date and time joined by one space. The pattern has no seconds field, so
     * every parsed instant has zero seconds.
     */
    public static SimpleDateFormat recordFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Used for string resources and for reading the default shared preferences.
     */
    Context context;

    //Constructor
    public Statistics(Context context, String[] strSeizureTypes, String[] strSeizureTriggers,
                      String[] strActivities, String[] strLocations) {

        //Sets context and language
        this.context = context;
        LanguageHelper.setLanguage(context);

        //Saves the array of all possible entries for seizures, triggers, activities and locations
        this.mStrSeizureTypes = strSeizureTypes;
        // The name arrays are kept as given and set the length of every matching tally array, so
        // none may be null, and slot i of a tally always refers to name i.
        this.mStrSeizureTriggers = strSeizureTriggers;
        this.mStrSeizureActivities = strActivities;
        this.mStrSeizureLocations = strLocations;

        //Reset counts
        mSeizureCountDay = new int[24];
        // These sizes fix the slot layouts: 24 hours, 7 days, 4 weeks, 12 months and 10 years.
        // sortDateTime indexes only within these bounds.
        mSeizureCountWeek = new int[7];
        mSeizureCountMonth = new int[4];
        mSeizureCountYear = new int[12];
        mSeizureCountAllYears = new int[10];

        mRescueMedCountDay = new int[24];
        mRescueMedCountWeek = new int[7];
        mRescueMedCountMonth = new int[4];
        mRescueMedCountYear = new int[12];
        mRescueMedCountAllYears = new int[10];

        mVNSCountDay = new int[24];
        mVNSCountWeek = new int[7];
        mVNSCountMonth = new int[4];
        mVNSCountYear = new int[12];
        mVNSCountAllYears = new int[10];

        // The event counters start at zero, which getStats treats as having no data.
        mNumOfEvents = 0;
        mNumOfNonZeroEvents = 0;
        mLastSeizureID = 0;

        //Resets the DateTimes
        mFirstSeizure = new Date();
        // The last-seen and maximum values start at a fixed instant before 1970, so any real date
        // or any duration of zero or more compares after them. mFirstSeizure and mDurationMin
        // start at construction time, so an earlier entry or any realistic duration compares below
        // them.
        mLastSeizure = new Date(-10800000);
        mDurationAvg = new Date(-10800000);
        mDurationMax = new Date(-10800000);
        mDurationMin = new Date();
        // Filled by sortDateTime, one Date per accepted entry.
        mSeizureDates = new ArrayList<>();

        //Resets DateTimes for RescueMed use
        mLastRescueMedUsedDate = new Date(-10800000);
        // Zero here makes getStats report no rescue medication data until a ¶ mark is counted.
        mNumOfRescueMedUsed = 0;

        //Resets DateTimes for VNS use
        mLastVnsUsedDate = new Date(-10800000);
        mNumOfVnsSeizures = 0;
        mTotalNumOfVns = 0;

        //Resets tallies
        mSeizureTypes = new int[mStrSeizureTypes.length];
        // Tally arrays take their sizes from the name arrays so that indices line up one to one.
        mSeizureTriggers = new int[mStrSeizureTriggers.length];
        mSeizureActivities = new int[mStrSeizureActivities.length];
        mSeizureLocations = new int[mStrSeizureLocations.length];
        mSeizureTimeDay = new int[24];
        mSeizureTimeWeek = new int[7];
        mSeizureTimeYear = new int[12];
        mSeizureTimeDayRescue = new int[24];
        mSeizureTimeWeekRescue = new int[7];
        mSeizureTimeYearRescue = new int[12];
        mSeizureTimeDayVns = new int[24];
        mSeizureTimeWeekVns = new int[7];
        mSeizureTimeYearVns = new int[12];
        mSeizureTypeWeek = new int[mStrSeizureTypes.length];
        mSeizureTypeMonth = new int[mStrSeizureTypes.length];
        mSeizureTypeYear = new int[mStrSeizureTypes.length];
        mTriggersTypeWeek = new int[mStrSeizureTriggers.length];
        mTriggersTypeMonth = new int[mStrSeizureTriggers.length];
        mTriggersTypeYear = new int[mStrSeizureTriggers.length];
        mActivityWeek = new int[mStrSeizureActivities.length];
        mActivityMonth = new int[mStrSeizureActivities.length];
        mActivityYear = new int[mStrSeizureActivities.length];
        mLocationWeek = new int[mStrSeizureLocations.length];
        mLocationMonth = new int[mStrSeizureLocations.length];
        mLocationYear = new int[mStrSeizureLocations.length];
        // Three slots each: week, month, year.
        mTrendsNumSeizure = new int[3];
        mTrendsNumTriggers = new int[3];
        mTrendsNumActivities = new int[3];
        mTrendsNumLocations = new int[3];
        // Seven duration buckets per window, matching the branches in incrementDuration.
        mDurationHistogramWeek = new int[7];
        mDurationHistogramMonth = new int[7];
        mDurationHistogramYear = new int[7];
        // The duration sums use the same 7, 4 and 12 slot sizes as the week, month and year count
        // arrays.
        mSeizureDurationWeek = new int[7];
        mSeizureDurationMonth = new int[4];
        mSeizureDurationYear = new int[12];
        mSeizureDurationWeekRescueMed = new int[7];
        mSeizureDurationMonthRescueMed = new int[4];
        mSeizureDurationYearRescueMed = new int[12];
        mSeizureDurationWeekVNS = new int[7];
        mSeizureDurationMonthVNS = new int[4];
        mSeizureDurationYearVNS = new int[12];
    }

    /**
     * Parses an m:ss duration and adds it, in milliseconds, to dur, returning the new total. For
     * example, 1:30 added to 0 gives 90000. If either number cannot be read, dur comes back
     * unchanged, so a bad duration adds nothing to a sum.
     */
    private int addDuration(String duration, int dur) {
        int min;
        int sec;

        try {
            Scanner scan = new Scanner(duration);
            scan.useDelimiter(":");
            min = scan.nextInt();
            sec = scan.nextInt();
        } catch (Exception e) {
            return dur;
        }

        dur += min * 60 * 1000;
        dur += sec * 1000;

        return dur;
    }

    //Returns {months, total days, hours, minutes, seconds}
    private long[] calculateDifference(long duration) {

        // Months are whole 30-day blocks and days are total whole days, not what is left after the
        // months; processTimeSince uses only days through seconds. For example, 90061000 ms gives
        // {0, 1, 1, 1, 1}.
        long months = duration / (1000L * 60 * 60 * 24 * 30);

        long days = duration / (1000L * 60 * 60 * 24);
        duration %= (1000L * 60 * 60 * 24);

        long hours = duration / (1000L * 60 * 60);
        duration %= (1000L * 60 * 60);

        long minutes = duration / (1000L * 60);
        duration %= (1000L * 60);

        long seconds = duration / 1000;

        return new long[]{months, days, hours, minutes, seconds};
    }

    //Returns {months, total days, hours, minutes, seconds}
    private long[] calculateDifference(Date dateStart, Date dateEnd) {
        // Splits the span from dateStart to dateEnd in the same way; an end before the start gives
        // negative parts.
        long diff = dateEnd.getTime() - dateStart.getTime();

        long months = diff / (1000L * 60 * 60 * 24 * 30);

        long days = diff / (1000L * 60 * 60 * 24);
        diff %= (1000L * 60 * 60 * 24);

        long hours = diff / (1000L * 60 * 60);
        diff %= (1000L * 60 * 60);

        long minutes = diff / (1000L * 60);
        diff %= (1000L * 60);

        long seconds = diff / 1000;

        return new long[]{months, days, hours, minutes, seconds};
    }

    /**
     * Parses an m:ss duration and adds one to its bucket in a seven-slot histogram; unparseable
     * input changes nothing.
     */
    private void incrementDuration(int array[], String duration) {

        int min;
        int sec;

        try {
            Scanner scan = new Scanner(duration);
            scan.useDelimiter(":");
            min = scan.nextInt();
            sec = scan.nextInt();
        } catch (Exception e) {
            return;
        }

        min *= 60;
        min *= 1000;
        sec *= 1000;

        long dur = min + sec;

        // The buckets are 0 for 0:00, then 1 up to 30 s, 2 up to 1 min, 3 up to 2 min, 4 up to 5
        // min, 5 up to 10 min, and 6 above that. Values are whole seconds, so the one-millisecond
        // gaps between ranges are never hit. For example, 2:30 is 150000 ms and lands in slot 4,
        // and a negative value matches no range and lands in slot 6.
        if (dur == 0) {
            array[0]++;
        } else if (isBetween((double)dur, 1.0, 30000.0)) {
            array[1]++;
        } else if (isBetween((double)dur, 30001.0, 60000.0)) {
            array[2]++;
        } else if (isBetween((double)dur, 60001.0, 120000.0)) {
            array[3]++;
        } else if (isBetween((double)dur, 120001.0, 300000.0)) {
            array[4]++;
        } else if (isBetween((double)dur, 300001.0, 600000.0)) {
            array[5]++;
        } else {
            array[6]++;
        }
    }

    /**
     * Adds one to the slot whose reference name equals the whole entry, stopping at the first
     * match, and returns 1 on a match or 0 otherwise. A single space means blank and counts
     * nothing. The loop is bounded by array.length, so reference must be at least that long.
     */
    private int incrementStat(int array[], String reference[], String entry) {

        if (!entry.equals(" ")) {

            //Loop through the list of all possible entries
            for (int i = 0; i < array.length; i++) {

                //Check if the string for seizure i matches the string from the database
                if (reference[i].equals(entry)) {

                    //Increment it
                    array[i]++;

                    //Return YES
                    return 1;
                }
            }
        }

        //Return no, no match
        return 0;
    }

    /**
     * Splits the entry on # and adds one to slot i for every piece equal to reference[i], so a
     * repeated piece counts twice. It returns 1 if any piece matched, which means the caller's
     * trend counter rises by at most one per entry however many pieces match.
     */
    private int incrementStatMulti(int array[], String reference[], String entry) {

        boolean no_match = true;

        if (!entry.equals(" ")) {

            //Split by seizure/questionaire subitem
            String temp[] = entry.split("#");

            //Loop through the list of all possible entries
            for (int i = 0; i < reference.length; i++) {

                //Loop through split variable
                for (int j = 0; j < temp.length; j++) {

                    //Check if the string for seizure i matches the string from the database
                    if (reference[i].equals(temp[j])) {

                        //Increment it
                        array[i]++;

                        //At least one match found
                        no_match = false;

                    }
                }
            }
        }

        //Return true or false
        if (no_match == false) return 1;
        else return 0;
    }

    /**
     * Inclusive at both ends.
     */
    public static boolean isBetween(double x, double lower, double upper) {
        return lower <= x && x <= upper;
    }

    /**
     * Formats a span in milliseconds as a day count followed by h:mm:ss. Minutes and seconds are
     * padded to two digits but hours are not; for example, 3 days 4 h 5 min 6 s becomes 3 days
     * 4:05:06, using the day or days resource. A negative day count matches no branch and gets no
     * day prefix.
     */
    private String processTimeSince(long milliseconds) {

        //Strings to trim the time difference data into legible portions
        String since_days = "";
        String since_hrs = "";
        String since_min = "";
        String since_sec = "";

        //Calculate the time difference
        long temp[] = calculateDifference(milliseconds);

        //If it is exactly 1 day
        if (temp[1] == 1) {
            since_days = String.valueOf(temp[1]) + " " + context.getString(R.string.day) + " ";
        } else if (temp[1] > 1 || temp[1] == 0) {
            since_days = String.valueOf(temp[1]) + " " + context.getString(R.string.days) + " ";
        }

        //Set the strings
        since_hrs = since_days + String.valueOf(temp[2]);
        since_min = String.valueOf(temp[3]);
        since_sec = String.valueOf(temp[4]);

        //Return the legible, processed time
        return since_hrs + ":" +
                (temp[3] < 10 ? "0" : "") + since_min + ":"
                + (temp[4] < 10 ? "0" : "") + since_sec;
    }

    /**
     * Formats the span from date1 to date2 in the same way; it is used for time since an event,
     * ending now, and for the longest gap between seizures.
     */
    private String processTimeSince(Date date1, Date date2) {

        //Strings to trim the time difference data into legible portions
        String since_days = "";
        String since_hrs = "";
        String since_min = "";
        String since_sec = "";

        //Calculate the time difference
        long temp[] = calculateDifference(date1, date2);

        //If it is exactly 1 day
        if (temp[1] == 1) {
            since_days = String.valueOf(temp[1]) + " " + context.getString(R.string.day) + " ";
        } else if (temp[1] > 1 || temp[1] == 0) {
            since_days = String.valueOf(temp[1]) + " " + context.getString(R.string.days) + " ";
        }

        //Set the strings
        since_hrs = since_days + String.valueOf(temp[2]);
        since_min = String.valueOf(temp[3]);
        since_sec = String.valueOf(temp[4]);

        //Return the legible, processed time
        return since_hrs + ":" +
                (temp[3] < 10 ? "0" : "") + since_min + ":"
                + (temp[4] < 10 ? "0" : "") + since_sec;
    }

    /**
     * Files one entry into every time-based slot, measured from the clock now. Order matters: the
     * all-time hour, weekday and month distributions and the ten-year counts are filled first, and
     * then entries older than the 12-month window return early, so they never reach the month,
     * week or day slots. rescueMed and vns decide whether the matching treatment arrays are raised
     * as well.
     */
    private void sortDateTime(SeizureModel currentEvent, boolean rescueMed, boolean vns) {

        //Calendar holding the date and time of the seizure
        Calendar compareDate = Calendar.getInstance();

        Date currentDate;

        // Parses the same date and time text that addEntry already parsed, so this does not fail
        // for an entry addEntry accepted.
        try {
            currentDate = recordFormat.parse(currentEvent.getDate() + " " + currentEvent.getTime());
        } catch (Exception e) {
            return;
        }
        compareDate.setTime(currentDate);

        // The same object may be changed below when it becomes the last seizure.
        mSeizureDates.add(currentDate);

        //Start of the last 24 hours, on the hour
        Calendar currentDateDay = Calendar.getInstance();
        // Start of the 24-hour window: one day back, minutes and seconds zeroed, then forward one
        // hour. For example, at 14:37 this is 15:00 yesterday.
        currentDateDay.add(Calendar.DATE, -1);
        currentDateDay.set(Calendar.MINUTE, 0);
        currentDateDay.set(Calendar.SECOND, 0);
        currentDateDay.add(Calendar.HOUR_OF_DAY, 1);

        //Start of the last 7 days
        Calendar currentDateWeek = Calendar.getInstance();
        // Midnight six days ago, so the week window covers today and the six days before it.
        currentDateWeek.set(Calendar.HOUR_OF_DAY, 0);
        currentDateWeek.set(Calendar.MINUTE, 0);
        currentDateWeek.set(Calendar.SECOND, 0);
        currentDateWeek.add(Calendar.DATE, -6);

        //Now, stepped back a month at a time for the last 12 months
        Calendar currentDateMonth = Calendar.getInstance();

        // addEntry raises mNumOfEvents before calling here, so the first accepted entry replaces
        // the construction-time start value even when the entry falls after it.
        if (mNumOfEvents == 1) {
            mFirstSeizure = currentDate;
        }

        //If it is earlier, first seizure is updated
        if (currentDate.before(mFirstSeizure)) {
            mFirstSeizure = currentDate;
        }

        //If it is later, last seizure is updated
        if (currentDate.after(mLastSeizure)) {
            mLastSeizure = currentDate;

            //Copy the time into the lastSeizure so that it is relative to now
            Calendar now = Calendar.getInstance();
            Calendar newTempCal = Calendar.getInstance();

            //Set it to the last seizure date
            newTempCal.setTime(mLastSeizure);

            //Add the current seconds and set
            newTempCal.add(Calendar.SECOND, now.get(Calendar.SECOND));
            // Parsed times have zero seconds, so this gives the last seizure the current clock's
            // seconds. mLastSeizure is the same object as currentDate, so the copy in
            // mSeizureDates changes too.
            mLastSeizure.setTime(newTempCal.getTimeInMillis());
        }

        //Increment and sort seizure counts
        mSeizureTimeDay[compareDate.get(Calendar.HOUR_OF_DAY)]++;
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the minus one; MONTH is
        // already 0 for January.
        mSeizureTimeWeek[compareDate.get(Calendar.DAY_OF_WEEK) - 1]++;
        mSeizureTimeYear[compareDate.get(Calendar.MONTH)]++;

        if (rescueMed) {
            mSeizureTimeDayRescue[compareDate.get(Calendar.HOUR_OF_DAY)]++;
            mSeizureTimeWeekRescue[compareDate.get(Calendar.DAY_OF_WEEK) - 1]++;
            mSeizureTimeYearRescue[compareDate.get(Calendar.MONTH)]++;

            // Keeps the latest flagged instant whatever order the entries arrive in.
            if (currentDate.after(mLastRescueMedUsedDate)) {
                mLastRescueMedUsedDate = currentDate;
            }
        }

        if (vns) {
            mSeizureTimeDayVns[compareDate.get(Calendar.HOUR_OF_DAY)]++;
            mSeizureTimeWeekVns[compareDate.get(Calendar.DAY_OF_WEEK) - 1]++;
            mSeizureTimeYearVns[compareDate.get(Calendar.MONTH)]++;

            if (currentDate.after(mLastVnsUsedDate)) {
                mLastVnsUsedDate = currentDate;
            }
        }

        //Get current date
        Calendar currentDateAllYears = Calendar.getInstance();

        //If it's within the last 10 years, sort
        for (int q = 9; q >= 0; q--) {
            // Walks back one year at a time from the current year: slot 9 is this year and slot 0
            // is nine years ago. An older year runs through the whole loop without being counted.
            if (compareDate.get(Calendar.YEAR) == currentDateAllYears.get(Calendar.YEAR)) {
                //If it's the num of years
                mSeizureCountAllYears[q]++;

                if (rescueMed) {
                    mRescueMedCountAllYears[q]++;
                }

                if (vns) {
                    mVNSCountAllYears[q]++;
                }

                break;
            } else {
                //Step back a year
                currentDateAllYears.add(Calendar.YEAR, -1);
            }
        }

        Calendar currentDateYear = Calendar.getInstance();
        // Builds the earliest instant of the 12-month window. For example, on 15 June, going back
        // 11 months gives 15 July of the previous year; setting the first of the month and
        // stepping back one second gives the last second of the previous June.
        currentDateYear.add(Calendar.MONTH, -11);
        currentDateYear.set(Calendar.HOUR_OF_DAY, 0);
        currentDateYear.set(Calendar.MINUTE, 0);
        currentDateYear.set(Calendar.SECOND, 0);
        //Reset to first day of month
        currentDateYear.set(Calendar.DAY_OF_MONTH, 1);
        currentDateYear.add(Calendar.SECOND, -1);

        //Time is before the last 12 months
        if (compareDate.before(currentDateYear)) {
            // This early exit skips all month, week and day slots, after the all-time and yearly
            // counts above have already been made.
            return;
        }

        //Loop through to find which month it belongs to
        for (int k = 11; k >= 0; k--) {

            // Matching on MONTH alone works because the check above has already removed anything
            // outside the window. For example, in June slot 11 is June, slot 10 is May and slot 0
            // is the previous July.
            if (compareDate.get(Calendar.MONTH) == currentDateMonth.get(Calendar.MONTH)) {

                //Increment and sort seizure counts
                mSeizureCountYear[k]++;

                //Tally duration
                mSeizureDurationYear[k] = addDuration(currentEvent.getDuration(), mSeizureDurationYear[k]);

                //Tally to trends
                mTrendsNumSeizure[2] += incrementStatMulti(mSeizureTypeYear, mStrSeizureTypes, currentEvent.getType());
                mTrendsNumTriggers[2] += incrementStatMulti(mTriggersTypeYear, mStrSeizureTriggers, currentEvent.getTrigger());
                mTrendsNumActivities[2] += incrementStatMulti(mActivityYear, mStrSeizureActivities, currentEvent.getActivity());
                // Location holds a single name, so it uses the single-match tally.
                mTrendsNumLocations[2] += incrementStat(mLocationYear, mStrSeizureLocations, currentEvent.getLocation());

                //Increment duration histogram
                incrementDuration(mDurationHistogramYear, currentEvent.getDuration());

                //If using for RescueMed statistics
                if (rescueMed) {
                    mRescueMedCountYear[k]++;

                    //Tally duration
                    mSeizureDurationYearRescueMed[k] = addDuration(currentEvent.getDuration(), mSeizureDurationYearRescueMed[k]);
                }

                //If using for VNS statistics
                if (vns) {
                    mVNSCountYear[k]++;

                    //Tally duration
                    mSeizureDurationYearVNS[k] = addDuration(currentEvent.getDuration(), mSeizureDurationYearVNS[k]);
                }

                break;
            } else {
                //Step back a month
                currentDateMonth.add(Calendar.MONTH, -1);
            }
        }

        //Start of the last 4 weeks
        Calendar currentDateMonthStart = Calendar.getInstance();
        // Start of the four-week window: one month back at midnight, then forward four days. For
        // example, at noon on 30 June this is 3 June 00:00; with the week start of 24 June, slots
        // 0 to 2 cover 3 to 10, 10 to 17 and 17 to 24 June, and slot 3 covers everything after 24
        // June.
        currentDateMonthStart.add(Calendar.MONTH, -1);
        currentDateMonthStart.set(Calendar.HOUR_OF_DAY, 0);
        currentDateMonthStart.set(Calendar.MINUTE, 0);
        currentDateMonthStart.set(Calendar.SECOND, 0);
        currentDateMonthStart.add(Calendar.DAY_OF_YEAR, 4);
        // The comparisons are strict after and before, so an entry exactly at a window start is
        // not counted in that window.
        if (compareDate.getTime().after(currentDateMonthStart.getTime())) {

            // The last 7 days go to slot 3 here before the daily loop places them in a single day.
            if (compareDate.getTime().after(currentDateWeek.getTime())) {

                //Increment and sort seizure counts
                mSeizureCountMonth[3]++;
                mSeizureDurationMonth[3] = addDuration(currentEvent.getDuration(), mSeizureDurationMonth[3]);

                //Tally to trends
                mTrendsNumSeizure[1] += incrementStatMulti(mSeizureTypeMonth, mStrSeizureTypes, currentEvent.getType());
                mTrendsNumTriggers[1] += incrementStatMulti(mTriggersTypeMonth, mStrSeizureTriggers, currentEvent.getTrigger());
                mTrendsNumActivities[1] += incrementStatMulti(mActivityMonth, mStrSeizureActivities, currentEvent.getActivity());
                mTrendsNumLocations[1] += incrementStat(mLocationMonth, mStrSeizureLocations, currentEvent.getLocation());

                //Increment duration histogram
                incrementDuration(mDurationHistogramMonth, currentEvent.getDuration());

                if (rescueMed) {
                    mRescueMedCountMonth[3]++;
                    mSeizureDurationMonthRescueMed[3] = addDuration(currentEvent.getDuration(), mSeizureDurationMonthRescueMed[3]);
                }

                if (vns) {
                    mVNSCountMonth[3]++;
                    mSeizureDurationMonthVNS[3] = addDuration(currentEvent.getDuration(), mSeizureDurationMonthVNS[3]);
                }

                //Find the day of the last week it belongs to
                for (int l = 0; l < 7; l++) {

                    // Moves the boundary forward a day at a time; the first boundary the entry
                    // falls before gives its day, with slot 6 being today. The loop changes
                    // currentDateWeek, so it is no longer the week start afterwards.
                    currentDateWeek.add(Calendar.DATE, 1);

                    if (compareDate.getTime().before(currentDateWeek.getTime())) {

                        mTrendsNumSeizure[0] += incrementStatMulti(mSeizureTypeWeek, mStrSeizureTypes, currentEvent.getType());
                        mTrendsNumTriggers[0] += incrementStatMulti(mTriggersTypeWeek, mStrSeizureTriggers, currentEvent.getTrigger());
                        mTrendsNumActivities[0] += incrementStatMulti(mActivityWeek, mStrSeizureActivities, currentEvent.getActivity());
                        mTrendsNumLocations[0] += incrementStat(mLocationWeek, mStrSeizureLocations, currentEvent.getLocation());

                        //Increment duration histogram
                        incrementDuration(mDurationHistogramWeek, currentEvent.getDuration());

                        //Increment and sort seizure counts
                        mSeizureCountWeek[l]++;
                        mSeizureDurationWeek[l] = addDuration(currentEvent.getDuration(), mSeizureDurationWeek[l]);

                        if (rescueMed) {
                            mRescueMedCountWeek[l]++;
                            mSeizureDurationWeekRescueMed[l] = addDuration(currentEvent.getDuration(), mSeizureDurationWeekRescueMed[l]);
                        }

                        if (vns) {
                            mVNSCountWeek[l]++;
                            mSeizureDurationWeekVNS[l] = addDuration(currentEvent.getDuration(), mSeizureDurationWeekVNS[l]);
                        }

                        break;
                    }
                }

                // Hour slots are checked only for entries already inside the week window, which
                // always contains the last 24 hours.
                if (compareDate.getTime().after(currentDateDay.getTime())) {

                    //Find the hour of the last 24 hours it belongs to
                    for (int m = 0; m < 24; m++) {

                        // Moves the boundary forward one hour per step; slot m is the hour that
                        // ends at the first boundary the entry falls before.
                        currentDateDay.add(Calendar.HOUR_OF_DAY, 1);

                        if (compareDate.getTime().before(currentDateDay.getTime())) {

                            //Increment and sort seizure counts
                            mSeizureCountDay[m]++;

                            if (rescueMed) {
                                mRescueMedCountDay[m]++;
                            }

                            if (vns) {
                                mVNSCountDay[m]++;
                            }
                            break;
                        }
                    }
                }
            } else {
                //Find the earlier week of the last 4 weeks it belongs to
                for (int n = 0; n < 3; n++) {

                    // Moves the boundary forward one week per step from the window start; slot n
                    // ends n + 1 weeks after that start.
                    currentDateMonthStart.add(Calendar.WEEK_OF_YEAR, 1);

                    if (compareDate.getTime().before(currentDateMonthStart.getTime())) {

                        //Increment and sort seizure counts
                        mSeizureCountMonth[n]++;
                        mSeizureDurationMonth[n] = addDuration(currentEvent.getDuration(), mSeizureDurationMonth[n]);

                        //Tally to trends
                        mTrendsNumSeizure[1] += incrementStatMulti(mSeizureTypeMonth, mStrSeizureTypes, currentEvent.getType());
                        mTrendsNumTriggers[1] += incrementStatMulti(mTriggersTypeMonth, mStrSeizureTriggers, currentEvent.getTrigger());
                        mTrendsNumActivities[1] += incrementStatMulti(mActivityMonth, mStrSeizureActivities, currentEvent.getActivity());
                        mTrendsNumLocations[1] += incrementStat(mLocationMonth, mStrSeizureLocations, currentEvent.getLocation());

                        //Increment duration histogram
                        incrementDuration(mDurationHistogramMonth, currentEvent.getDuration());

                        if (rescueMed) {
                            mRescueMedCountMonth[n]++;
                            mSeizureDurationMonthRescueMed[n] = addDuration(currentEvent.getDuration(), mSeizureDurationMonthRescueMed[n]);
                        }

                        if (vns) {
                            mVNSCountMonth[n]++;
                            mSeizureDurationMonthVNS[n] = addDuration(currentEvent.getDuration(), mSeizureDurationMonthVNS[n]);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Parses an m:ss duration and updates the maximum, the minimum (ignoring zero) and the running
     * mean over non-zero durations. Unparseable input changes nothing.
     */
    private void sortDuration(String duration) {

        //Initialise
        int min;
        int sec;

        //Try to parse the string
        try {
            Scanner scan = new Scanner(duration);
            scan.useDelimiter(":");
            min = scan.nextInt();
            sec = scan.nextInt();
        } catch (Exception e) {
            return;
        }

        //Convert minutes and seconds to milliseconds
        min *= 60;
        min *= 1000;
        sec *= 1000;

        //Add to get milliseconds
        long dur = min;
        dur += sec;

        //Find the max and the min (min ignores 0 durations)
        if (dur > mDurationMax.getTime()) mDurationMax = new Date(dur);
        // A 0:00 duration can raise the maximum from its start value but never becomes the
        // minimum.
        if (dur < mDurationMin.getTime() && dur != 0) mDurationMin = new Date(dur);

        //If zero, it's not recorded
        if (dur != 0) {

            //Increment the number of non-zero seizures (used to calculate the average)
            mNumOfNonZeroEvents++;

            //Update the running average duration
            dur += ((mDurationAvg.getTime() * (mNumOfNonZeroEvents - 1)));
            // Running mean: new mean = (value + old mean × (n − 1)) / n, truncated. For example,
            // 1:00 then 2:00 gives 60000, then (120000 + 60000) / 2 = 90000. For the first
            // non-zero value the old mean is multiplied by zero, so its start value does not
            // matter.
            dur /= mNumOfNonZeroEvents;

            mDurationAvg = new Date(dur);
        }

    }

    //Adds a seizure entry to the statistics
    public void addEntry(SeizureModel currentEvent) {

        //Initialise a calendar for the entry
        Calendar tempCal = Calendar.getInstance();
        // Entries whose date and time do not parse are dropped before any counting.
        Date currentDate;

        try {
            currentDate = recordFormat.parse(currentEvent.getDate() + " " + currentEvent.getTime());
        } catch (Exception e) {
            return;
        }

        //Format the time and add to the calendar
        tempCal.setTime(currentDate);

        // Compared with the clock now, so an entry dated later is skipped and becomes countable on
        // a later pass once its time has passed.
        if (tempCal.getTime().after(Calendar.getInstance().getTime())) {
            //Entries in the future are ignored
            return;
        }

        // Called only for accepted entries and before the counts in this class; it is passed the
        // raw date and type text.
        StatisticsMedications.getInstance(context).addSeizure(currentEvent.getDate(), currentEvent.getType());

        // Must come before sortDateTime, which checks for the value 1.
        mNumOfEvents++;

        // Rescue medication counts as used only when the field is exactly the string 1.
        sortDateTime(currentEvent, currentEvent.getRescuemed().equals("1"), currentEvent.hasVns());
        sortDuration(currentEvent.getDuration());

        if (currentEvent.hasVns()) {
            mNumOfVnsSeizures++;
            // Each #-separated item counts as one VNS use; for example, a#b adds 2.
            mTotalNumOfVns += currentEvent.getVns().split("#").length;
        }

        if (currentEvent.getRescuemedtimes() != null) {
            // Counts ¶ characters by comparing the length with and without them; for example, 1¶2¶
            // adds 2.
            mNumOfRescueMedUsed += (currentEvent.getRescuemedtimes().length()
                    - currentEvent.getRescuemedtimes().replace("¶", "").length());
        }

        /* Sort Seizure Types */

        //Initialise variables
        String seizuretype = currentEvent.getType();
        // The all-time tallies below repeat the matching rules of incrementStatMulti for types,
        // triggers and activities, and of incrementStat for location, over the whole history
        // rather than a time window.
        String seizuretrigger = currentEvent.getTrigger();
        String seizureactivity = currentEvent.getActivity();
        String seizurelocation = currentEvent.getLocation();

        //If it's not blank
        if (!seizuretype.equals(" ")) {

            //Split by seizure/questionaire subitem
            String temp[] = seizuretype.split("#");

            //Loop through the list of all possible seizure entries
            for (int i = 0; i < mStrSeizureTypes.length; i++) {

                //Loop through split variable
                for (int j = 0; j < temp.length; j++) {

                    //Check if the string for seizure i matches the string from the database
                    if (mStrSeizureTypes[i].equals(temp[j])) {

                        //Increment it
                        mSeizureTypes[i]++;
                    }
                }
            }
        }

        /* Sort Seizure Triggers */

        //If it's not blank
        if (!seizuretrigger.equals(" ")) {

            //Split by seizure/questionaire subitem
            String temp1[] = seizuretrigger.split("#");

            //Loop through the list of all possible seizure entries
            for (int j = 0; j < mStrSeizureTriggers.length; j++) {

                //Loop through split variable
                for (int k = 0; k < temp1.length; k++) {

                    //Check if the string for seizure i matches the string from the database
                    if (mStrSeizureTriggers[j].equals(temp1[k])) {

                        //Increment it
                        mSeizureTriggers[j]++;
                    }
                }
            }
        }

        /* Sort Seizure Activity */

        //If it's not blank
        if (!seizureactivity.equals(" ")) {

            //Split by seizure/questionaire subitem
            String temp1[] = seizureactivity.split("#");

            //Loop through the list of all possible seizure entries
            for (int j = 0; j < mStrSeizureActivities.length; j++) {

                //Loop through split variable
                for (int k = 0; k < temp1.length; k++) {

                    //Check if the string for seizure i matches the string from the database
                    if (mStrSeizureActivities[j].equals(temp1[k])) {

                        //Increment it
                        mSeizureActivities[j]++;
                    }
                }
            }
        }

        /* Sort Seizure Location */

        //If it's not blank
        if (!seizurelocation.equals(" ")) {

            //Loop through the list of all possible seizure entries
            for (int m = 0; m < mStrSeizureLocations.length; m++) {

                //Check if the string for seizure i matches the string from the database
                if (mStrSeizureLocations[m].equals(seizurelocation)) {

                    //Increment it
                    mSeizureLocations[m]++;

                    // Only the first matching location is counted.
                    break;
                }
            }
        }
    }

    public long getLastSeizureID() {
        return mLastSeizureID;
    }

    /**
     * Returns the index of the largest count, with the lowest index winning ties, or -1 when the
     * array is empty or every count is 0. For example, {0, 3, 3} gives 1.
     */
    public int getMostCommon(int array[]) {

        int dId = 0;
        int tempCount;

        for (int i = 1; i < array.length; i++) {

            tempCount = array[i];

            if (tempCount > array[dId]) {
                dId = i;
            }
        }

        //No entries or no counts at all
        if (array.length == 0 || array[dId] == 0) {
            return -1;
        } else {
            return dId;
        }
    }

    public int getNumberOfEvents() {
        return mNumOfEvents;
    }

    /**
     * Builds the display Bundle from the accumulated fields without changing them, so it can be
     * called repeatedly; time-since values are measured against the clock at the moment of the
     * call.
     */
    public Bundle getStats() {

        //Checks the preferences for 12/24hr format
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean BoolTwentyFourhrFormat = settings.getBoolean("24hourformat", false);

        //Sets the date and time format based on the preference
        SimpleDateFormat dfd = null;
        SimpleDateFormat dfl1 = null;
        // "24hourformat" defaults to false, which gives 12-hour time with am/pm. The weekday is
        // "EEE", which every SimpleDateFormat reads ("ccc" is Android's alone).
        if (BoolTwentyFourhrFormat) {
            dfd = new SimpleDateFormat("EEE dd MMM. yyyy, HH:mm:ss");
            dfl1 = new SimpleDateFormat("dd MMM. yyyy, HH:mm:ss");
        } else {
            dfd = new SimpleDateFormat("EEE dd MMM. yyyy, hh:mm:ss a");
            dfl1 = new SimpleDateFormat("dd MMM. yyyy, hh:mm:ss a");
        }

        String mStrSinceLastSeizure, mStrAvgTimeSinceLastSeizure,
                mStrLongestTimeSinceLastSeizure;

        // Stays empty when nothing was recorded.
        String mStrLastSeizure = "";

        //Returns the time since the last seizure
        if (mNumOfEvents <= 0) {
            //If there are no seizures recorded
            mStrSinceLastSeizure = context.getResources().getString(R.string.nodata);
        } else {

            //Return time between last seizure and now
            mStrSinceLastSeizure = processTimeSince(mLastSeizure, new Date());

            //update date
            mStrLastSeizure = dfd.format(mLastSeizure);
        }

        /*
        * Since longest time since last seizure
         */

        //Initialise the date objects
        Date dateFrom = new Date();
        // Both stay at the time of this call when there are fewer than two events or no gap is
        // positive, so the from and to strings then show now.
        Date dateTo = new Date();

        //Initialise other variables
        long tempLongestTimeSinceLastSeizure = 0;
        double diffAvg = 0;
        long diff = 0;

        //Create a new list of dates
        List<Date> tempDateList = new ArrayList<>();

        //Copy the list of dates
        tempDateList.addAll(mSeizureDates);

        //At least 2 events are needed to compare
        if (mNumOfEvents <= 1) {
            mStrLongestTimeSinceLastSeizure = context.getResources().getString(R.string.nodata);
            mStrAvgTimeSinceLastSeizure = context.getResources().getString(R.string.nodata);
        } else {

            //Sort the dates
            Collections.sort(tempDateList, new Comparator<Date>() {
                public int compare(Date o1, Date o2) {
                    // A null on either side compares as equal; sortDateTime adds only parsed,
                    // non-null dates.
                    if (o1 != null && o2 != null) {
                        return o1.compareTo(o2);
                    }
                    return 0;
                }
            });

            //Find the greatest time
            for (int i = 1; i < tempDateList.size(); i++) {

                //Calculate the time between the 2 dates
                diff = tempDateList.get(i).getTime() - tempDateList.get(i - 1).getTime();

                //Calculate the sum of the differences
                diffAvg += diff;

                //Update if it's greater
                if (diff > tempLongestTimeSinceLastSeizure) {

                    //Update dates and greatest time
                    dateFrom = tempDateList.get(i - 1);
                    // The strict comparison keeps the earliest of several equally long gaps.
                    dateTo = tempDateList.get(i);
                    tempLongestTimeSinceLastSeizure = diff;
                }
            }

            //Set variables
            mStrLongestTimeSinceLastSeizure = processTimeSince(dateFrom, dateTo);

            //Calculate the average time between seizures
            diffAvg = (long) (diffAvg / (tempDateList.size() - 1));
            mStrAvgTimeSinceLastSeizure = processTimeSince((long) diffAvg);

        }

        /*
        * Duraton Data
         */

        //Create strings of the average, max and min duration
        String mStrDurationAvg = String.format("%d:%02d", mDurationAvg.getTime() / 1000 / 60, (mDurationAvg.getTime() / 1000) % 60);
        // Splits milliseconds into whole minutes and two-digit seconds, so 90000 gives 1:30;
        // minutes are not capped at 59.
        String mStrDurationMax = String.format("%d:%02d", mDurationMax.getTime() / 1000 / 60, (mDurationMax.getTime() / 1000) % 60);
        String mStrDurationMin = String.format("%d:%02d", mDurationMin.getTime() / 1000 / 60, (mDurationMin.getTime() / 1000) % 60);
        // When every duration is 0:00 the mean and minimum still hold their start values, so both
        // show 0:00 instead.
        if (mNumOfNonZeroEvents == 0) mStrDurationAvg = mStrDurationMin = "0:00";

        //Create strings for VNS data
        String mStrsinceLastVnsUsed;
        String mStrLastVnsUsedDate;
        // mLastVnsUsedDate holds a real value once a VNS entry has been counted, which is also
        // when this counter rises.
        if (mNumOfVnsSeizures > 0) {
            mStrsinceLastVnsUsed = processTimeSince(mLastVnsUsedDate, new Date());
            mStrLastVnsUsedDate = dfd.format(mLastVnsUsedDate);
        } else {
            mStrsinceLastVnsUsed = context.getResources().getString(R.string.nodata);
            mStrLastVnsUsedDate = "";
        }

        //Create strings for RescueMed use data
        String mStrsinceLastRescueMedUsed;
        String mStrRescueMedUsedDate;
        // This test uses the ¶ count, while mLastRescueMedUsedDate is set from the rescue flag, so
        // the two come from different entry fields.
        if (mNumOfRescueMedUsed > 0) {
            mStrsinceLastRescueMedUsed = processTimeSince(mLastRescueMedUsedDate, new Date());
            mStrRescueMedUsedDate = dfd.format(mLastRescueMedUsedDate);
        } else {
            mStrsinceLastRescueMedUsed = context.getResources().getString(R.string.nodata);
            mStrRescueMedUsedDate = "";
        }

        //Bundlize the variables
        Bundle data = new Bundle();
        data.putString(key_sincelastseizuretime, mStrSinceLastSeizure);
        data.putString(key_avgsincelastseizuretime, mStrAvgTimeSinceLastSeizure);
        data.putString(key_longestsincelastseizuretime, mStrLongestTimeSinceLastSeizure);
        data.putString(key_longestseizurefreefrom, dfl1.format(dateFrom));
        data.putString(key_longestseizurefreeto, dfl1.format(dateTo));
        data.putString(key_lastseizuredate, mStrLastSeizure);
        data.putString(key_durationavg, LocalizationHelper.replaceNonstandardDigits(mStrDurationAvg));
        data.putString(key_durationmax, LocalizationHelper.replaceNonstandardDigits(mStrDurationMax));
        data.putString(key_durationmin, LocalizationHelper.replaceNonstandardDigits(mStrDurationMin));
        // Events per counted rescue medication use; for example, 10 events and 4 uses give 2.5.
        double rescueMedRate = mNumOfEvents / (double)mNumOfRescueMedUsed;
        data.putDouble(key_rescuemed, rescueMedRate);
        data.putString(key_sincelastrescuemedusedtime, mStrsinceLastRescueMedUsed);
        data.putString(key_lastrescuemeduseddate, mStrRescueMedUsedDate);
        data.putIntArray(key_seizuretype, mSeizureTypes);
        data.putIntArray(key_seizuretrigger, mSeizureTriggers);
        data.putIntArray(key_seizureactiviy, mSeizureActivities);
        data.putIntArray(key_seizurelocation, mSeizureLocations);
        data.putInt(key_seizuretypemostcommon, getMostCommon(mSeizureTypes));
        data.putInt(key_seizuretriggermostcommon, getMostCommon(mSeizureTriggers));
        data.putInt(key_seizureactivitymostcommon, getMostCommon(mSeizureActivities));
        data.putInt(key_seizurelocationmostcommon, getMostCommon(mSeizureLocations));
        // A -1 from getMostCommon maps to an empty name.
        data.putString(key_seizuretypemostcommonstring, getMostCommon(mSeizureTypes) == -1 ? "" : mStrSeizureTypes[getMostCommon(mSeizureTypes)]);
        data.putString(key_seizuretriggermostcommonstring, getMostCommon(mSeizureTriggers) == -1 ? "" : mStrSeizureTriggers[getMostCommon(mSeizureTriggers)]);
        data.putString(key_seizureactivitymostcommonstring, getMostCommon(mSeizureActivities) == -1 ? "" : mStrSeizureActivities[getMostCommon(mSeizureActivities)]);
        data.putString(key_seizurelocationmostcommonstring, getMostCommon(mSeizureLocations) == -1 ? "" : mStrSeizureLocations[getMostCommon(mSeizureLocations)]);
        data.putInt(key_numberofevents, mNumOfEvents);
        // With no entries this shows the moment the instance was constructed.
        data.putString(key_firstseizuredate, dfd.format(mFirstSeizure));

        data.putString(key_vnssincelastusedtime, mStrsinceLastVnsUsed);
        data.putString(key_vnslastuseddate, mStrLastVnsUsedDate);
        // Events per VNS entry, then VNS items per VNS entry. For example, 10 events, 4 VNS
        // entries and 6 items give 2.5 and 1.5.
        double vnsAverageEvents = mNumOfEvents / (double)mNumOfVnsSeizures;
        data.putDouble(key_vnsavguse, vnsAverageEvents);
        double vnsAverageSequentialUses = mTotalNumOfVns / (double)mNumOfVnsSeizures;
        data.putDouble(key_vnsavgsequentialuses, vnsAverageSequentialUses);

        return data;
    }

    /**
     * Puts the windowed counts, the time-of-occurrence distributions, the trend tallies, the
     * histograms and the duration sums into a Bundle under the key_trends keys. The 24-hour and
     * ten-year counts are not included; they are available only through the getters.
     */
    public Bundle getStatsGraphs() {

        //Create a bundle of the graphing data
        Bundle graphingData = new Bundle();

        /* Seizure Count */

        graphingData.putIntArray(key_trends_seizurecountweek, mSeizureCountWeek);
        graphingData.putIntArray(key_trends_seizurecountmonth, mSeizureCountMonth);
        graphingData.putIntArray(key_trends_seizurecountyear, mSeizureCountYear);

        graphingData.putIntArray(key_trends_seizurecountweekrescue, mRescueMedCountWeek);
        graphingData.putIntArray(key_trends_seizurecountmonthrescue, mRescueMedCountMonth);
        graphingData.putIntArray(key_trends_seizurecountyearrescue, mRescueMedCountYear);

        graphingData.putIntArray(key_trends_seizurecountweekvns, mVNSCountWeek);
        graphingData.putIntArray(key_trends_seizurecountmonthvns, mVNSCountMonth);
        graphingData.putIntArray(key_trends_seizurecountyearvns, mVNSCountYear);

        /* Seizure Times */

        graphingData.putIntArray(key_trends_seizureperiodday, mSeizureTimeDay);
        graphingData.putIntArray(key_trends_seizureperiodweek, mSeizureTimeWeek);
        graphingData.putIntArray(key_trends_seizureperiodyear, mSeizureTimeYear);

        graphingData.putIntArray(key_trends_seizureperioddayrescue, mSeizureTimeDayRescue);
        graphingData.putIntArray(key_trends_seizureperiodweekrescue, mSeizureTimeWeekRescue);
        graphingData.putIntArray(key_trends_seizureperiodyearrescue, mSeizureTimeYearRescue);

        graphingData.putIntArray(key_trends_seizureperioddayvns, mSeizureTimeDayVns);
        graphingData.putIntArray(key_trends_seizureperiodweekvns, mSeizureTimeWeekVns);
        graphingData.putIntArray(key_trends_seizureperiodyearvns, mSeizureTimeYearVns);

        /* Seizure Type, Triggers and Activity */

        graphingData.putIntArray(key_trends_seizuretypeweek, mSeizureTypeWeek);
        graphingData.putIntArray(key_trends_seizuretypemonth, mSeizureTypeMonth);
        graphingData.putIntArray(key_trends_seizuretypeyear, mSeizureTypeYear);

        graphingData.putIntArray(key_trends_triggertypeweek, mTriggersTypeWeek);
        graphingData.putIntArray(key_trends_triggertypemonth, mTriggersTypeMonth);
        graphingData.putIntArray(key_trends_triggertypeyear, mTriggersTypeYear);

        graphingData.putIntArray(key_trends_activityweek, mActivityWeek);
        graphingData.putIntArray(key_trends_activitymonth, mActivityMonth);
        graphingData.putIntArray(key_trends_activityyear, mActivityYear);

        graphingData.putIntArray(key_trends_locationweek, mLocationWeek);
        graphingData.putIntArray(key_trends_locationmonth, mLocationMonth);
        graphingData.putIntArray(key_trends_locationyear, mLocationYear);

        // These are the per-window denominators for the type, trigger, activity and location
        // tallies above.
        graphingData.putIntArray(key_trends_numseizures, mTrendsNumSeizure);
        graphingData.putIntArray(key_trends_numstriggers, mTrendsNumTriggers);
        graphingData.putIntArray(key_trends_numsactivities, mTrendsNumActivities);
        graphingData.putIntArray(key_trends_numslocations, mTrendsNumLocations);

        /* Histogram */
        graphingData.putIntArray(key_trends_durationhistogramweek, mDurationHistogramWeek);
        graphingData.putIntArray(key_trends_durationhistogrammonth, mDurationHistogramMonth);
        graphingData.putIntArray(key_trends_durationhistogramyear, mDurationHistogramYear);

        graphingData.putIntArray(key_trends_seizuredurationweek, mSeizureDurationWeek);
        graphingData.putIntArray(key_trends_seizuredurationmonth, mSeizureDurationMonth);
        graphingData.putIntArray(key_trends_seizuredurationyear, mSeizureDurationYear);

        graphingData.putIntArray(key_trends_seizuredurationweekrescuemed, mSeizureDurationWeekRescueMed);
        graphingData.putIntArray(key_trends_seizuredurationmonthrescuemed, mSeizureDurationMonthRescueMed);
        graphingData.putIntArray(key_trends_seizuredurationyearrescuemed, mSeizureDurationYearRescueMed);

        graphingData.putIntArray(key_trends_seizuredurationweekvns, mSeizureDurationWeekVNS);
        graphingData.putIntArray(key_trends_seizuredurationmonthvns, mSeizureDurationMonthVNS);
        graphingData.putIntArray(key_trends_seizuredurationyearvns, mSeizureDurationYearVNS);

        //Return the bundle
        return graphingData;
    }

    /**
     * The getters return the field arrays themselves, so a caller that writes to one changes this
     * instance's counts.
     */
    public int[] getmRescueMedCountAllYears() {
        return mRescueMedCountAllYears;
    }

    public int[] getmRescueMedCountDay() {
        return mRescueMedCountDay;
    }

    public int[] getmRescueMedCountMonth() {
        return mRescueMedCountMonth;
    }

    public int[] getmRescueMedCountWeek() {
        return mRescueMedCountWeek;
    }

    public int[] getmRescueMedCountYear() {
        return mRescueMedCountYear;
    }

    /**
     * Slot 9 is the current year; entries from more than nine years back are absent.
     */
    public int[] getmSeizureCountAllYears() {
        return mSeizureCountAllYears;
    }

    /**
     * Slot 23 is the hour that was current when each entry was added.
     */
    public int[] getmSeizureCountDay() {
        return mSeizureCountDay;
    }

    public int[] getmSeizureCountMonth() {
        return mSeizureCountMonth;
    }

    public int[] getmSeizureCountWeek() {
        return mSeizureCountWeek;
    }

    public int[] getmSeizureCountYear() {
        return mSeizureCountYear;
    }

    public int[] getmVNSCountAllYears() {
        return mVNSCountAllYears;
    }

    public int[] getmVNSCountDay() {
        return mVNSCountDay;
    }

    public int[] getmVNSCountMonth() {
        return mVNSCountMonth;
    }

    public int[] getmVNSCountWeek() {
        return mVNSCountWeek;
    }

    public int[] getmVNSCountYear() {
        return mVNSCountYear;
    }

    /**
     * Stores the value returned by getLastSeizureID; no other code here reads it.
     */
    public void setLastSeizureID(long mLastSeizureID) {
        this.mLastSeizureID = mLastSeizureID;
    }
}
