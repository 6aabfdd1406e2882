/*
 * Collects ketone, glucose, specific gravity and fluid readings, seizures and diet start dates
 * into fixed time slots, and turns them into averages and counts. Callers feed entries one at a
 * time. addEntry sorts a KetoneModel into current and previous week, month and year sums.
 * sortDietStats counts a seizure into the trend counters and attaches seizures and readings to the
 * diet card that spans them. sortDateTime(DietModelCard) flags the slot a diet started in. Every
 * slot is measured back from the clock at the moment each entry is sorted, and the getters read
 * the unit preferences on each call and scale the stored sums then.
 */
package com.belmelio.epilepsyjournal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;
import com.belmelio.epilepsyjournal.firebase_models.DietStatsModel;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Each sum array is paired with a count array of the same shape, and averages are only formed when
 * read. In two-row arrays row 0 is morning and row 1 is night. Week arrays have 7 day slots with
 * index 6 for today. Month arrays have 4 slots of about a week, with index 3 for the last 7 days.
 * Year arrays have 12 month slots with index 11 for the current month.
 */
public class StatisticsKeto {
    private final String TAG = "statisticsKeto";
    /**
     * These select the time frame in every getter that takes one. Any other value falls out of the
     * switch to that getter's empty result: 0, -1 or null.
     */
    public static final int WEEK = 0;
    public static final int MONTH = 1;
    public static final int YEAR = 2;
    /**
     * Used as the morning argument of the getters. True selects row or index 0 and false selects
     * 1.
     */
    public static final boolean MORNING = true;
    public static final boolean NIGHT = false;
    /**
     * Holds one DietStatsModel per diet card id. Each is created the first time sortDietStats
     * finds an entry inside that diet.
     */
    private ArrayList<DietStatsModel> mDietStats;

    private Context mContext;
    /**
     * Set after the first failed incrementSeizure, so the alert in sortDietStats appears at most
     * once per instance.
     */
    private boolean errorMessageShown = false;
    /**
     * Seizure counts per span. Index 0 is for seizures before SEIZURE_MORNING_NIGHT_CUTOFF o'clock
     * and index 1 for the rest. sortCurrentTrends fills the current arrays and sortPastTrends
     * fills the previous ones.
     */
    private int[] mSeizuresCurrentWeek;
    private int[] mSeizuresCurrentMonth;
    private int[] mSeizuresCurrentYear;
    private int[] mSeizuresPreviousWeek;
    private int[] mSeizuresPreviousMonth;
    private int[] mSeizuresPreviousYear;
    /**
     * Flags set by sortDateTime(DietModelCard) for the slot in which a diet started. They use the
     * same layout as the week, month and year reading slots and are returned as they are by
     * getLimitLine.
     */
    private boolean[] mDietStartWeek;
    private boolean[] mDietStartMonth;
    private boolean[] mDietStartYear;
    /**
     * Urine ketone sums by morning/night row and slot, with the count of readings behind each sum
     * in the array that follows. The blood ketone and glucose arrays below use the same layout.
     */
    private float[][] mKetonesWeek_Urine;
    private int[][] mNumOfKetonesWeek_Urine;
    private float[][] mKetonesMonth_Urine;
    private int[][] mNumOfKetonesMonth_Urine;
    private float[][] mKetonesYear_Urine;
    private int[][] mNumOfKetonesYear_Urine;
    /**
     * Previous-span totals hold only a morning/night pair with no slots, so each yields one
     * average for the whole span.
     */
    private float[] mKetonesPreviousWeek_Urine;
    private int[] mNumOfKetonesPreviousWeek_Urine;
    private float[] mKetonesPreviousMonth_Urine;
    private int[] mNumOfKetonesPreviousMonth_Urine;
    private float[] mKetonesPreviousYear_Urine;
    private int[] mNumOfKetonesPreviousYear_Urine;
    private float[][] mKetonesWeek_Blood;
    private int[][] mNumOfKetonesWeek_Blood;
    private float[][] mKetonesMonth_Blood;
    private int[][] mNumOfKetonesMonth_Blood;
    private float[][] mKetonesYear_Blood;
    private int[][] mNumOfKetonesYear_Blood;
    private float[] mKetonesPreviousWeek_Blood;
    private int[] mNumOfKetonesPreviousWeek_Blood;
    private float[] mKetonesPreviousMonth_Blood;
    private int[] mNumOfKetonesPreviousMonth_Blood;
    private float[] mKetonesPreviousYear_Blood;
    private int[] mNumOfKetonesPreviousYear_Blood;
    private float[][] mGlucoseWeek_Blood;
    private int[][] mNumOfGlucoseWeek_Blood;
    private float[][] mGlucoseMonth_Blood;
    private int[][] mNumOfGlucoseMonth_Blood;
    private float[][] mGlucoseYear_Blood;
    private int[][] mNumOfGlucoseYear_Blood;
    private float[] mGlucosePreviousWeek_Blood;
    private int[] mNumOfGlucosePreviousWeek_Blood;
    private float[] mGlucosePreviousMonth_Blood;
    private int[] mNumOfGlucosePreviousMonth_Blood;
    private float[] mGlucosePreviousYear_Blood;
    private int[] mNumOfGlucosePreviousYear_Blood;
    /**
     * Specific gravity and fluid have no morning/night split. Their current arrays are a single
     * row of slots, and only index 0 of the two-element previous arrays is ever written or read.
     */
    private float[] mSpecificGravityWeek;
    private int[] mNumOfSpecificGravityWeek;
    private float[] mSpecificGravityMonth;
    private int[] mNumOfSpecificGravityMonth;
    private float[] mSpecificGravityYear;
    private int[] mNumOfSpecificGravityYear;
    private float[] mSpecificGravityPreviousWeek;
    private int[] mNumOfSpecificGravityPreviousWeek;
    private float[] mSpecificGravityPreviousMonth;
    private int[] mNumOfSpecificGravityPreviousMonth;
    private float[] mSpecificGravityPreviousYear;
    private int[] mNumOfSpecificGravityPreviousYear;
    private float[] mFluidWeek;
    private int[] mNumOfFluidWeek;
    private float[] mFluidMonth;
    private int[] mNumOfFluidMonth;
    private float[] mFluidYear;
    private int[] mNumOfFluidYear;
    private float[] mFluidPreviousWeek;
    private int[] mNumOfFluidPreviousWeek;
    private float[] mFluidPreviousMonth;
    private int[] mNumOfFluidPreviousMonth;
    private float[] mFluidPreviousYear;
    private int[] mNumOfFluidPreviousYear;
    /**
     * The largest KetoneModel id passed to addEntry. It stays -1 until an id above -1 arrives.
     */
    private long mLastKetonesID;

    /**
     * The time of day in which seizure counts are split.
     *
     * 12 -> 0 to 11, 12 to 23
     *
     */
    public static final int SEIZURE_MORNING_NIGHT_CUTOFF = 12;
    /**
     * The types of measurements possible
     */
    public static final int MEASUREMENT_KETONE_URINE = 0;
    public static final int MEASUREMENT_KETONE_BLOOD = 1;
    public static final int MEASUREMENT_SPECIFIC_GRAVITY = 2;
    public static final int MEASUREMENT_GLUCOSE = 3;
    public static final int MEASUREMENT_FLUID = 4;

    /**
     * Allocates every sum and count at its fixed size, all starting at zero. Before any entry is
     * added, getKetoneLevel returns 0, getKetoneLevelPrevious returns -1 and getKetones returns
     * arrays filled with -1.
     */
    public StatisticsKeto(Context context) {
        mContext = context;

        mDietStats = new ArrayList<>();

        mSeizuresCurrentWeek = new int[2];
        mSeizuresCurrentMonth = new int[2];
        mSeizuresCurrentYear = new int[2];
        mSeizuresPreviousWeek = new int[2];
        mSeizuresPreviousMonth = new int[2];
        mSeizuresPreviousYear = new int[2];

        mDietStartWeek = new boolean[7];
        mDietStartMonth = new boolean[4];
        mDietStartYear = new boolean[12];

        mKetonesWeek_Urine = new float[2][7];
        mNumOfKetonesWeek_Urine = new int[2][7];
        mKetonesMonth_Urine = new float[2][4];
        mNumOfKetonesMonth_Urine = new int[2][4];
        mKetonesYear_Urine = new float[2][12];
        mNumOfKetonesYear_Urine = new int[2][12];
        mKetonesPreviousWeek_Urine = new float[2];
        mNumOfKetonesPreviousWeek_Urine = new int[2];
        mKetonesPreviousMonth_Urine = new float[2];
        mNumOfKetonesPreviousMonth_Urine = new int[2];
        mKetonesPreviousYear_Urine = new float[2];
        mNumOfKetonesPreviousYear_Urine = new int[2];

        mKetonesWeek_Blood = new float[2][7];
        mNumOfKetonesWeek_Blood = new int[2][7];
        mKetonesMonth_Blood = new float[2][4];
        mNumOfKetonesMonth_Blood = new int[2][4];
        mKetonesYear_Blood = new float[2][12];
        mNumOfKetonesYear_Blood = new int[2][12];
        mKetonesPreviousWeek_Blood = new float[2];
        mNumOfKetonesPreviousWeek_Blood = new int[2];
        mKetonesPreviousMonth_Blood = new float[2];
        mNumOfKetonesPreviousMonth_Blood = new int[2];
        mKetonesPreviousYear_Blood = new float[2];
        mNumOfKetonesPreviousYear_Blood = new int[2];

        mGlucoseWeek_Blood = new float[2][7];
        mNumOfGlucoseWeek_Blood = new int[2][7];
        mGlucoseMonth_Blood = new float[2][4];
        mNumOfGlucoseMonth_Blood = new int[2][4];
        mGlucoseYear_Blood = new float[2][12];
        mNumOfGlucoseYear_Blood = new int[2][12];
        mGlucosePreviousWeek_Blood = new float[2];
        mNumOfGlucosePreviousWeek_Blood = new int[2];
        mGlucosePreviousMonth_Blood = new float[2];
        mNumOfGlucosePreviousMonth_Blood = new int[2];
        mGlucosePreviousYear_Blood = new float[2];
        mNumOfGlucosePreviousYear_Blood = new int[2];

        mSpecificGravityWeek = new float[7];
        mNumOfSpecificGravityWeek = new int[7];
        mSpecificGravityMonth = new float[4];
        mNumOfSpecificGravityMonth = new int[4];
        mSpecificGravityYear = new float[12];
        mNumOfSpecificGravityYear = new int[12];
        mSpecificGravityPreviousWeek = new float[2];
        mNumOfSpecificGravityPreviousWeek = new int[2];
        mSpecificGravityPreviousMonth = new float[2];
        mNumOfSpecificGravityPreviousMonth = new int[2];
        mSpecificGravityPreviousYear = new float[2];
        mNumOfSpecificGravityPreviousYear = new int[2];

        mFluidWeek = new float[7];
        mNumOfFluidWeek = new int[7];
        mFluidMonth = new float[4];
        mNumOfFluidMonth = new int[4];
        mFluidYear = new float[12];
        mNumOfFluidYear = new int[12];
        mFluidPreviousWeek = new float[2];
        mNumOfFluidPreviousWeek = new int[2];
        mFluidPreviousMonth = new float[2];
        mNumOfFluidPreviousMonth = new int[2];
        mFluidPreviousYear = new float[2];
        mNumOfFluidPreviousYear = new int[2];

        mLastKetonesID = -1;
    }

    /**
     * Averages the per-slot averages of one row, so each slot with readings weighs the same
     * however many readings it holds. Take sums 2.0 over 2 readings and 3.0 over 1 reading, with
     * other slots empty. The result is (1.0 + 3.0) / 2 = 2.0, not 5.0 / 3. Empty slots are
     * skipped, and a row with no readings gives 0.
     */
    private float calcualteAvgKetoneLevel(float[] dataArray, int[] numArray, int measurementType) {
        // The unit preferences are read on every call, so a changed setting applies at the next
        // read without sorting any entry again.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        float conversionFactor = 1;
        // Each category converts by its own unit setting, so enabling only the fluid setting scales
        // only fluids. Blood ketones and specific gravity always keep factor 1. For example, a
        // glucose slot summing 9.0 over 2 readings gives 9.0 × 18 / 2 = 81.0.
        if(measurementType == MEASUREMENT_GLUCOSE && sharedPref.getBoolean("glucose_units_us", false)){
            conversionFactor = (float)18;
        }else if (measurementType == MEASUREMENT_KETONE_URINE && sharedPref.getBoolean("ketone_units_us", false)){
            conversionFactor = 10;
        }else if (measurementType == MEASUREMENT_FLUID && sharedPref.getBoolean("fluids_units_us", false)){
            conversionFactor = (float)0.033814058;
        }

        int numOfDays = 0;
        float avg = 0;
        for(int i = 0; i < dataArray.length; i++) {
            if(numArray[i] != 0) {
                // The factor is applied per slot before dividing. Since it is the same for every
                // slot, the result equals scaling the final average.
                avg = (avg + (((dataArray[i] * conversionFactor) / numArray[i])));
                numOfDays += 1;
            }
        }

        if(numOfDays == 0){
            return 0;
        }else{
            return avg / numOfDays;
        }
    }

    /**
     * Returns an array of the entries from a specific time period
     * @param dataArray The sum of the entries, broken down into periods
     * @param numArray The number of values in the arrays, broken down into periods
     * @return Array of floats of length numEntries. If no data for that time period, then value is -1
     */
    private float[] calculateAvgKetones(float[] dataArray, int[] numArray, int measurementType) {
        // Each slot becomes its own average scaled by the unit factor. The result has the same
        // length as the input row: 7 for a week, 4 for a month and 12 for a year.
        float[] retArr = new float[dataArray.length];
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        float conversionFactor = 1;
        // Uses the same preference keys and factors as calcualteAvgKetoneLevel. With US glucose
        // units on, a glucose slot summing 10.0 over 2 readings gives 10.0 × 18 / 2 = 90.0.
        if(measurementType == MEASUREMENT_GLUCOSE && sharedPref.getBoolean("glucose_units_us", false)){
            conversionFactor = (float)18;
        }else if (measurementType == MEASUREMENT_KETONE_URINE && sharedPref.getBoolean("ketone_units_us", false)){
            conversionFactor = 10;
        }else if (measurementType == MEASUREMENT_FLUID && sharedPref.getBoolean("fluids_units_us", false)){
            conversionFactor = (float)0.033814058;
        }
        for(int i = 0; i < dataArray.length; i++){
            // An empty slot becomes -1 and is never divided. With factor 1, sums {4.0, 0, 9.0}
            // over counts {2, 0, 3} give {2.0, -1, 3.0}.
            if(numArray[i] == 0){
                retArr[i] = -1;
            } else{
                retArr[i] = ((dataArray[i] * conversionFactor) / numArray[i]);
            }

        }
        return retArr;
    }

    /**
     * Gets the number of days between two dates
     * @param date1 Calendar
     * @param date2 Calendar
     * @return Number of days between a date1 and date2
     */
    private long getDaysBetween(Calendar date1, Calendar date2) {
        // Works on copies so the callers' calendars keep their times. Both are moved to midnight,
        // the absolute difference is taken, and toDays drops any remainder. From 1 March 23:00 to
        // 3 March 01:00 it returns 2, and swapping the arguments gives the same.
        Calendar tempCal1 = Calendar.getInstance();
        tempCal1.setTimeInMillis(date1.getTimeInMillis());
        Calendar tempCal2 = Calendar.getInstance();
        tempCal2.setTimeInMillis(date2.getTimeInMillis());

        tempCal1.set(Calendar.HOUR_OF_DAY, 0);
        tempCal1.set(Calendar.MINUTE, 0);
        tempCal1.set(Calendar.SECOND, 0);
        tempCal1.set(Calendar.MILLISECOND, 0);

        tempCal2.set(Calendar.HOUR_OF_DAY, 0);
        tempCal2.set(Calendar.MINUTE, 0);
        tempCal2.set(Calendar.SECOND, 0);
        tempCal2.set(Calendar.MILLISECOND, 0);

        return TimeUnit.MILLISECONDS.toDays(
                Math.abs(tempCal2.getTimeInMillis() - tempCal1.getTimeInMillis()));
    }

    /**
     * Start of the current year's counts: midnight on the first day of the month, 11 months back.
     * For 15 June 2024 this gives 1 July 2023.
     */
    private static Calendar currentYearStart() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The day is set to 1 before stepping back the months, so the month add never has to clamp
        // a day such as 31 to a shorter month.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, -11);
        return start;
    }

    /**
     * Trend statistics for the seizures. Counts current seizures in their respective week/month/year.
     * @param seizure SeizureModel to be sorted
     */
    private void sortCurrentTrends(SeizureModel seizure) {
        Calendar seizureDate = Calendar.getInstance();
        Date tmpDate;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The date and time text is joined and parsed as yyyy-MM-dd HH:mm. Text in any other form
        // ends the call without counting anything.
        try {
            tmpDate = date.parse(seizure.getDate() + " " + seizure.getTime());
        } catch (Exception ex) {
            return;
        }
        seizureDate.setTime(tmpDate);

        // Midnight six days ago marks the start of the current 7-day span; for 15 June that is 9
        // June. The milliseconds keep their current value.
        Calendar tmpPastWeek = Calendar.getInstance();
        tmpPastWeek.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastWeek.set(Calendar.MINUTE, 0);
        tmpPastWeek.set(Calendar.SECOND, 0);
        tmpPastWeek.add(Calendar.DAY_OF_YEAR, -6);

        // Starts at now and steps back one month on each pass of the loop below.
        Calendar tmpPastMonth = Calendar.getInstance();

        // Seizures before the current year's start get no current count at all.
        Calendar tmpPastYear = currentYearStart();

        if (seizureDate.before(tmpPastYear)) {
            return;
        }

        // Only the month field is compared here. Every seizure that gets this far is on or after
        // the year start, and the 12 passes visit all 12 month values. So each such seizure adds
        // one to the morning or night year total.
        for (int j = 11; j >= 0; j--) {
            if(seizureDate.get(Calendar.MONTH) == tmpPastMonth.get(Calendar.MONTH)) {
                if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                    mSeizuresCurrentYear[0]++;
                }
                else {
                    mSeizuresCurrentYear[1]++;
                }
                break;
            }
            else {
                tmpPastMonth.add(Calendar.MONTH, -1);
            }
        }

        // Start of the current four-slot month: one month back at midnight, plus 4 days. For 15
        // June that is 19 May, and three 7-day steps from there reach 9 June, where the current
        // week begins.
        tmpPastMonth = Calendar.getInstance();
        tmpPastMonth.add(Calendar.MONTH, -1);
        tmpPastMonth.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastMonth.set(Calendar.MINUTE, 0);
        tmpPastMonth.set(Calendar.SECOND, 0);
        tmpPastMonth.add(Calendar.DAY_OF_YEAR, 4);

        if (seizureDate.getTime().after(tmpPastMonth.getTime())) {
            // A seizure in the last 7 days adds to the month total and then to the week total. The
            // week loop ends at midnight tomorrow, so a seizure dated after that still counts for
            // the month but not for the week.
            if (seizureDate.getTime().after(tmpPastWeek.getTime())) {
                if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                    mSeizuresCurrentMonth[0]++;
                }
                else {
                    mSeizuresCurrentMonth[1]++;
                }
                for (int j = 0; j < 7; j++) {
                    tmpPastWeek.add(Calendar.DATE, 1);
                    if (seizureDate.getTime().before(tmpPastWeek.getTime())) {
                        if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                            mSeizuresCurrentWeek[0]++;
                        }
                        else {
                            mSeizuresCurrentWeek[1]++;
                        }
                        break;
                    }
                }
            }
            else {
                // An older seizure in the month falls in one of three 7-day steps from the month
                // start, 19 May to 9 June for 15 June. Only the morning/night total is kept, not
                // which step it was.
                for (int j = 0; j < 3; j++) {
                    tmpPastMonth.add(Calendar.WEEK_OF_YEAR, 1);
                    if (seizureDate.getTime().before(tmpPastMonth.getTime())) {
                        if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                            mSeizuresCurrentMonth[0]++;
                        }
                        else {
                            mSeizuresCurrentMonth[1]++;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sorts the date/time of the entry into their respective month/week
     * @param keto The entry to sort
     */
    private void sortDateTime(KetoneModel keto) {
        Calendar dateTime = Calendar.getInstance();
        Date tmpDate;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Same parse rule as for seizures. A reading whose date or time text does not match is
        // dropped from every slot.
        try {
            tmpDate = date.parse(keto.getDate() + " " + keto.getTime());
        } catch (Exception ex) {
            return;
        }
        dateTime.setTime(tmpDate);

        Calendar tmpPastWeek = Calendar.getInstance();
        tmpPastWeek.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastWeek.set(Calendar.MINUTE, 0);
        tmpPastWeek.set(Calendar.SECOND, 0);
        tmpPastWeek.add(Calendar.DAY_OF_YEAR, -6);

        // tmpPastYear walks back one month per pass from now, and tmpPreviousYear stays exactly
        // one year behind it. Each pass therefore pairs a current year month slot with the same
        // month a year earlier.
        Calendar tmpPastYear = Calendar.getInstance();

        Calendar tmpPreviousYear = Calendar.getInstance();
        tmpPreviousYear.add(Calendar.YEAR, -1);

        // A reading always matches one month value. If its year is that slot's year it goes to
        // slot j. If its year is one earlier it goes to the previous-year totals, and any other
        // year is dropped at the break. For 15 June 2024, March 2024 lands in slot 8, March 2023
        // in the previous year, and March 2022 nowhere.
        for (int j = 11; j >= 0; j--) {
            if(dateTime.get(Calendar.MONTH) == tmpPastYear.get(Calendar.MONTH)) {
                if(dateTime.get(Calendar.YEAR) == tmpPastYear.get(Calendar.YEAR)) {
                    // Ketones and glucose are split by the reading's own night flag, not by its
                    // hour as seizures are.
                    sortMorningNight(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesYear_Urine, mNumOfKetonesYear_Urine, j);
                    sortMorningNight(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesYear_Blood, mNumOfKetonesYear_Blood, j);
                    sortMorningNight(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucoseYear_Blood, mNumOfGlucoseYear_Blood, j);
                    sortEntry(dateTime, keto.getSpecificGravity(), mSpecificGravityYear, mNumOfSpecificGravityYear, j);
                    sortEntry(dateTime, keto.getFluid(), mFluidYear, mNumOfFluidYear, j);

                }
                else if(dateTime.get(Calendar.YEAR) == tmpPreviousYear.get(Calendar.YEAR)){
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesPreviousYear_Urine, mNumOfKetonesPreviousYear_Urine);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesPreviousYear_Blood, mNumOfKetonesPreviousYear_Blood);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucosePreviousYear_Blood, mNumOfGlucosePreviousYear_Blood);
                    sortEntryPreviousTimePeriod(dateTime, keto.getSpecificGravity(), mSpecificGravityPreviousYear, mNumOfSpecificGravityPreviousYear);
                    sortEntryPreviousTimePeriod(dateTime, keto.getFluid(), mFluidPreviousYear, mNumOfFluidPreviousYear);
                }
                break;
            }
            else {
                tmpPastYear.add(Calendar.MONTH, -1);
                tmpPreviousYear.add(Calendar.MONTH, -1);
            }
        }

        Calendar tmpPastMonth = Calendar.getInstance();
        tmpPastMonth.add(Calendar.MONTH, -1);
        tmpPastMonth.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastMonth.set(Calendar.MINUTE, 0);
        tmpPastMonth.set(Calendar.SECOND, 0);
        tmpPastMonth.add(Calendar.DAY_OF_YEAR, 4);

        if (dateTime.getTime().after(tmpPastMonth.getTime())) {
            // A reading in the last 7 days goes to month slot 3 and then to its day slot. One in
            // the three earlier steps goes to month slot 0, 1 or 2. For 15 June, a reading on 30
            // May misses the first step end (26 May) and meets the second (2 June), so it lands in
            // month slot 1.
            if (dateTime.getTime().after(tmpPastWeek.getTime())) {
                sortMorningNight(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesMonth_Urine, mNumOfKetonesMonth_Urine, 3);
                sortMorningNight(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesMonth_Blood, mNumOfKetonesMonth_Blood, 3);
                sortMorningNight(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucoseMonth_Blood, mNumOfGlucoseMonth_Blood, 3);
                sortEntry(dateTime, keto.getSpecificGravity(), mSpecificGravityMonth, mNumOfSpecificGravityMonth, 3);
                sortEntry(dateTime, keto.getFluid(), mFluidMonth, mNumOfFluidMonth, 3);
                // The day slot is the first j whose end, the midnight after day j, is later than
                // the reading. For 15 June, a reading on 12 June at 08:00 passes the 10, 11 and 12
                // June midnights and lands in slot 3.
                for (int j = 0; j < 7; j++) {
                    tmpPastWeek.add(Calendar.DATE, 1);
                    if (dateTime.getTime().before(tmpPastWeek.getTime())) {
                        sortMorningNight(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesWeek_Urine, mNumOfKetonesWeek_Urine, j);
                        sortMorningNight(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesWeek_Blood, mNumOfKetonesWeek_Blood, j);
                        sortMorningNight(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucoseWeek_Blood, mNumOfGlucoseWeek_Blood, j);
                        sortEntry(dateTime, keto.getSpecificGravity(), mSpecificGravityWeek, mNumOfSpecificGravityWeek, j);
                        sortEntry(dateTime, keto.getFluid(), mFluidWeek, mNumOfFluidWeek, j);
                        break;
                    }
                }
            }
            else {
                for (int j = 0; j < 3; j++) {
                    tmpPastMonth.add(Calendar.WEEK_OF_YEAR, 1);
                    if (dateTime.getTime().before(tmpPastMonth.getTime())) {
                        sortMorningNight(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesMonth_Urine, mNumOfKetonesMonth_Urine, j);
                        sortMorningNight(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesMonth_Blood, mNumOfKetonesMonth_Blood, j);
                        sortMorningNight(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucoseMonth_Blood, mNumOfGlucoseMonth_Blood, j);
                        sortEntry(dateTime, keto.getSpecificGravity(), mSpecificGravityMonth, mNumOfSpecificGravityMonth, j);
                        sortEntry(dateTime, keto.getFluid(), mFluidMonth, mNumOfFluidMonth, j);
                        break;
                    }
                }
            }
        }

        // The previous month is the current month start moved back 4 weeks. For 15 June it covers
        // 21 April to 19 May in four 7-day steps, ending where the current month slots begin.
        Calendar tmpPreviousMonth = Calendar.getInstance();
        tmpPreviousMonth.add(Calendar.MONTH, -1);
        tmpPreviousMonth.set(Calendar.HOUR_OF_DAY, 0);
        tmpPreviousMonth.set(Calendar.MINUTE, 0);
        tmpPreviousMonth.set(Calendar.SECOND, 0);
        tmpPreviousMonth.add(Calendar.DAY_OF_YEAR, 4);
        tmpPreviousMonth.add(Calendar.WEEK_OF_YEAR, -4);

        // The previous week is the 7 days before the current week, 2 June to 9 June for 15 June. A
        // reading from the current week passes all 7 steps without matching, so it is not added.
        Calendar tmpPreviousWeek = Calendar.getInstance();
        tmpPreviousWeek.set(Calendar.HOUR_OF_DAY, 0);
        tmpPreviousWeek.set(Calendar.MINUTE, 0);
        tmpPreviousWeek.set(Calendar.SECOND, 0);
        tmpPreviousWeek.add(Calendar.DAY_OF_YEAR, -6);
        tmpPreviousWeek.add(Calendar.WEEK_OF_YEAR, -1);
        if (dateTime.getTime().after(tmpPreviousWeek.getTime())) {
            for (int j = 0; j < 7; j++) {
                tmpPreviousWeek.add(Calendar.DATE, 1);
                if (dateTime.getTime().before(tmpPreviousWeek.getTime())) {
                    // A reading in the previous week adds to one morning/night total. The day it
                    // fell on is not kept.
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesPreviousWeek_Urine, mNumOfKetonesPreviousWeek_Urine);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesPreviousWeek_Blood, mNumOfKetonesPreviousWeek_Blood);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucosePreviousWeek_Blood, mNumOfGlucosePreviousWeek_Blood);
                    sortEntryPreviousTimePeriod(dateTime, keto.getSpecificGravity(), mSpecificGravityPreviousWeek, mNumOfSpecificGravityPreviousWeek);
                    sortEntryPreviousTimePeriod(dateTime, keto.getFluid(), mFluidPreviousWeek, mNumOfFluidPreviousWeek);
                    break;
                }
            }
        }
        if (dateTime.getTime().after(tmpPreviousMonth.getTime())) {
            for (int j = 0; j < 4; j++) {
                tmpPreviousMonth.add(Calendar.WEEK_OF_YEAR, 1);
                // As with the previous week, only the total for the whole 4-week span grows, not
                // the step the reading fell in.
                if (dateTime.getTime().before(tmpPreviousMonth.getTime())) {
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneUrine(), keto.isNightMeasurement(), mKetonesPreviousMonth_Urine, mNumOfKetonesPreviousMonth_Urine);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getKetoneBlood(), keto.isNightMeasurement(), mKetonesPreviousMonth_Blood, mNumOfKetonesPreviousMonth_Blood);
                    sortMorningNightPreviousTimePeriod(dateTime, keto.getGlucoseBlood(), keto.isNightMeasurement(), mGlucosePreviousMonth_Blood, mNumOfGlucosePreviousMonth_Blood);
                    sortEntryPreviousTimePeriod(dateTime, keto.getSpecificGravity(), mSpecificGravityPreviousMonth, mNumOfSpecificGravityPreviousMonth);
                    sortEntryPreviousTimePeriod(dateTime, keto.getFluid(), mFluidPreviousMonth, mNumOfFluidPreviousMonth);
                    break;
                }
            }
        }
    }

    /**
     * Sorts an entry into an array. Entries of "-1.0" are skipped
     * @param dateTime The date/time of the entry
     * @param entry The entry to sort
     * @param dataArray The complete array of all data in the surrounding time frame
     * @param numArray The number of entries array for the surrounding time frame
     * @param location The location the entry is in the array
     */
    public static void sortEntry(Calendar dateTime, String entry, float[] dataArray, int[] numArray, int location) {
        // The parse runs before the check, so the entry must be numeric text even when it is the
        // skip marker. Only the exact text -1.0 is skipped, so -1 or -1.00 is added as a value.
        float entryVal = Float.parseFloat(entry);
        if(!entry.equals("-1.0")) {
            dataArray[location] += entryVal;
            numArray[location] += 1;
        }
    }

    /**
     * Adds an entry to the previous time period totals. Entries of "-1.0" are skipped
     * @param dateTime The date/time of the entry
     * @param entry The entry to sort
     * @param dataArray The complete array of all data in the surrounding time frame
     * @param numArray The number of entries array for the surrounding time frame
     */
    private void sortEntryPreviousTimePeriod(Calendar dateTime, String entry, float[] dataArray, int[] numArray) {
        // Writes only index 0, which is the index getKetoneLevelPrevious reads for specific
        // gravity and fluid.
        float entryVal = Float.parseFloat(entry);
        if(!entry.equals("-1.0")) {
            dataArray[0] += entryVal;
            numArray[0] += 1;
        }
    }

    /**
     * Sorts an entry into an array. Takes into account whether or not it is a night reading
     * @param dateTime The date/time of the entry
     * @param entry The entry to sort
     * @param night Boolean true for night readings, false for morning readings
     * @param dataArray The complete array of all data in the surrounding time frame
     * @param numArray The number of entries array for the surrounding time frame
     * @param location The location the entry is in the array
     */
    public static void sortMorningNight(Calendar dateTime, String entry, boolean night, float[][] dataArray, int[][] numArray, int location) {
        // Uses the same parse-then-skip rule as sortEntry. A night reading goes to row 1 and any
        // other reading to row 0, at the given slot.
        float entryVal = Float.parseFloat(entry);
        if(entry.equals("-1.0")){
            return;
        }
        if(night){
            dataArray[1][location] += entryVal;
            numArray[1][location] += 1;
        }else{
            dataArray[0][location] += entryVal;
            numArray[0][location] += 1;
        }
    }

    /**
     * Adds an entry to the previous time period totals. Takes into account whether or not it is a night reading
     * @param dateTime The date/time of the entry
     * @param entry The entry to sort
     * @param night Boolean true if night reading, false if morning reading
     * @param dataArray The complete array of all data in the surrounding time frame
     * @param numArray The number of entries array for the surrounding time frame
     */
    private void sortMorningNightPreviousTimePeriod(Calendar dateTime, String entry, boolean night, float[] dataArray, int[] numArray) {
        // Same rule as sortMorningNight, but into one morning/night pair for the whole span.
        float entryVal = Float.parseFloat(entry);
        if(entry.equals("-1.0")){
            return;
        }

         if(night){
             dataArray[1] += entryVal;
             numArray[1] += 1;
         }else{
             dataArray[0] += entryVal;
             numArray[0] += 1;
         }
    }

    /**
     * Trend statistics for the seizures. Counts seizures in their respective previous week/month/year.
     * @param seizure SeizureModel to be sorted
     */
    private void sortPastTrends(SeizureModel seizure) {
        Calendar seizureDate = Calendar.getInstance();
        Date tmpDate;
        // A seizure whose text fails to parse counts in no previous span.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            tmpDate = date.parse(seizure.getDate() + " " + seizure.getTime());
        }
        catch (Exception ex) {
            return;
        }
        seizureDate.setTime(tmpDate);

        // The same spans as for readings. For 15 June the previous month is 21 April to 19 May and
        // the previous week is 2 to 9 June. Each gives only a morning/night total.
        Calendar tmpPreviousMonth = Calendar.getInstance();
        tmpPreviousMonth.add(Calendar.MONTH, -1);
        tmpPreviousMonth.set(Calendar.HOUR_OF_DAY, 0);
        tmpPreviousMonth.set(Calendar.MINUTE, 0);
        tmpPreviousMonth.set(Calendar.SECOND, 0);
        tmpPreviousMonth.add(Calendar.DAY_OF_YEAR, 4);
        tmpPreviousMonth.add(Calendar.WEEK_OF_YEAR, -4);

        Calendar tmpPreviousWeek = Calendar.getInstance();
        tmpPreviousWeek.set(Calendar.HOUR_OF_DAY, 0);
        tmpPreviousWeek.set(Calendar.MINUTE, 0);
        tmpPreviousWeek.set(Calendar.SECOND, 0);
        tmpPreviousWeek.add(Calendar.DAY_OF_YEAR, -6);
        tmpPreviousWeek.add(Calendar.WEEK_OF_YEAR, -1);
        if (seizureDate.getTime().after(tmpPreviousWeek.getTime())) {
            for (int j = 0; j < 7; j++) {
                tmpPreviousWeek.add(Calendar.DATE, 1);
                if (seizureDate.getTime().before(tmpPreviousWeek.getTime())) {
                    if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                        mSeizuresPreviousWeek[0]++;
                    }
                    else {
                        mSeizuresPreviousWeek[1]++;
                    }
                    break;
                }
            }
        }
        if (seizureDate.getTime().after(tmpPreviousMonth.getTime())) {
            for (int j = 0; j < 4; j++) {
                tmpPreviousMonth.add(Calendar.WEEK_OF_YEAR, 1);
                if (seizureDate.getTime().before(tmpPreviousMonth.getTime())) {
                    if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                        mSeizuresPreviousMonth[0]++;
                    }
                    else {
                        mSeizuresPreviousMonth[1]++;
                    }
                    break;
                }
            }
        }

        // The same cutoff as sortCurrentTrends. Seizures after it are left to the current counts
        // (the previous week and 4 weeks are counted above), and the year before it forms the
        // previous year. For 15 June 2024 that is 1 July 2022 to 1 July 2023.
        Calendar currentPastYear = currentYearStart();
        if (!seizureDate.before(currentPastYear)) {
            return;
        }

        currentPastYear.add(Calendar.YEAR, -1);
        if (seizureDate.before(currentPastYear)) {
            return;
        }

        // Only the month is compared. The two checks above already confine the seizure to the year
        // before the current year start, so every seizure reaching the loop adds one to a
        // previous-year total.
        Calendar tmpPastMonth = Calendar.getInstance();
        tmpPastMonth.add(Calendar.YEAR, -1);
        for (int j = 11; j >= 0; j--) {
            if(seizureDate.get(Calendar.MONTH) == tmpPastMonth.get(Calendar.MONTH)) {
                if (seizureDate.get(Calendar.HOUR_OF_DAY) < SEIZURE_MORNING_NIGHT_CUTOFF) {
                    mSeizuresPreviousYear[0]++;
                }
                else {
                    mSeizuresPreviousYear[1]++;
                }
                break;
            }
            else {
                tmpPastMonth.add(Calendar.MONTH, -1);
            }
        }
    }

    /**
     * Adds an entry into the processing ketogenic statistics repository
     * @param keto The most recent entry to be added
     */
    public void addEntry(KetoneModel keto) {
        // Keeps the largest id seen, whatever order entries arrive in, then sorts the reading into
        // the slots. The diet statistics are left alone here; sortDietStats fills them separately.
        if (keto.getId() > mLastKetonesID) {
            mLastKetonesID = keto.getId();
        }
        sortDateTime(keto);
    }

    /**
     * Returns the live list, so it reflects later sortDietStats calls, and changes made through it
     * reach this object.
     */
    public ArrayList<DietStatsModel> getDietStats() { return mDietStats; }

    /**
     * Gets the average ketone reading for the specified time period
     * @param timeFrame Timeframe from which to analyze readings
     * @return Average reading over the smaller timeframes that have data, 0 if none
     */
    public float getKetoneLevel(int timeFrame, boolean morning, int measurementChoice) {
        // morning true selects row 0 and false selects row 1. Specific gravity and fluid ignore
        // it.
        int morningInt = 1;
        if(morning){
            morningInt = 0;
        }
        // Each case returns from one of its branches. A measurementChoice that matches none runs
        // on into the next case and, after YEAR, reaches the final return of 0.
        switch (timeFrame) {
            case WEEK:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    // For a week this averages the day averages that have readings. Morning urine
                    // days averaging 1.5 and 2.5, with factor 1, give 2.0.
                    return calcualteAvgKetoneLevel(mKetonesWeek_Urine[morningInt], mNumOfKetonesWeek_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD){
                    return calcualteAvgKetoneLevel(mKetonesWeek_Blood[morningInt], mNumOfKetonesWeek_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE){
                    return calcualteAvgKetoneLevel(mGlucoseWeek_Blood[morningInt], mNumOfGlucoseWeek_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY){
                    return calcualteAvgKetoneLevel(mSpecificGravityWeek, mNumOfSpecificGravityWeek, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID){
                    return calcualteAvgKetoneLevel(mFluidWeek, mNumOfFluidWeek, measurementChoice);
                }
            case MONTH:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    return calcualteAvgKetoneLevel(mKetonesMonth_Urine[morningInt], mNumOfKetonesMonth_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD){
                    return calcualteAvgKetoneLevel(mKetonesMonth_Blood[morningInt], mNumOfKetonesMonth_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE){
                    return calcualteAvgKetoneLevel(mGlucoseMonth_Blood[morningInt], mNumOfGlucoseMonth_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY){
                    return calcualteAvgKetoneLevel(mSpecificGravityMonth, mNumOfSpecificGravityMonth, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID){
                    return calcualteAvgKetoneLevel(mFluidMonth, mNumOfFluidMonth, measurementChoice);
                }
            case YEAR:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    return calcualteAvgKetoneLevel(mKetonesYear_Urine[morningInt], mNumOfKetonesYear_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD){
                    return calcualteAvgKetoneLevel(mKetonesYear_Blood[morningInt], mNumOfKetonesYear_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE){
                    return calcualteAvgKetoneLevel(mGlucoseYear_Blood[morningInt], mNumOfGlucoseYear_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY){
                    return calcualteAvgKetoneLevel(mSpecificGravityYear, mNumOfSpecificGravityYear, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID){
                    return calcualteAvgKetoneLevel(mFluidYear, mNumOfFluidYear, measurementChoice);
                }
        }

        return 0;
    }

    /**
     * Gets the previous time periods average ketone reading
     * @param timeFrame Timeframe from which to analyze readings
     * @return Average reading of the previous time period, -1 if none
     */
    public float getKetoneLevelPrevious(int timeFrame, boolean morning, int measurementChoice) {
        // The single previous total is divided by its count directly, so this is a mean over all
        // readings, not a mean of slot means. For example, 6.0 summed over 4 morning blood
        // readings gives 1.5.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        float conversionFactor = 1;
        if(measurementChoice == MEASUREMENT_GLUCOSE && sharedPref.getBoolean("glucose_units_us", false)){
            conversionFactor = (float)18;
        }else if (measurementChoice == MEASUREMENT_KETONE_URINE && sharedPref.getBoolean("ketone_units_us", false)){
            conversionFactor = 10;
        }else if (measurementChoice == MEASUREMENT_FLUID && sharedPref.getBoolean("fluids_units_us", false)){
            conversionFactor = (float)0.033814058;
        }

        int morningInt = 1;
        if(morning){
            morningInt = 0;
        }

        switch (timeFrame) {
            case WEEK:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    // -1 signals no readings in the previous span. getKetoneLevel gives 0 for the
                    // same case in a current span.
                    if(mNumOfKetonesPreviousWeek_Urine[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousWeek_Urine[morningInt] * conversionFactor) / mNumOfKetonesPreviousWeek_Urine[morningInt];
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    if(mNumOfKetonesPreviousWeek_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousWeek_Blood[morningInt] * conversionFactor) / mNumOfKetonesPreviousWeek_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    if(mNumOfGlucosePreviousWeek_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mGlucosePreviousWeek_Blood[morningInt] * conversionFactor) / mNumOfGlucosePreviousWeek_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    // Specific gravity and fluid always use index 0, so the morning argument has
                    // no effect for them.
                    if(mNumOfSpecificGravityPreviousWeek[0] == 0){
                        return -1;
                    }
                    return (mSpecificGravityPreviousWeek[0] * conversionFactor) / mNumOfSpecificGravityPreviousWeek[0];
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    if(mNumOfFluidPreviousWeek[0] == 0){
                        return -1;
                    }
                    return (mFluidPreviousWeek[0] * conversionFactor) / mNumOfFluidPreviousWeek[0];
                }
            case MONTH:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    if(mNumOfKetonesPreviousMonth_Urine[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousMonth_Urine[morningInt] * conversionFactor) / mNumOfKetonesPreviousMonth_Urine[morningInt];
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    if(mNumOfKetonesPreviousMonth_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousMonth_Blood[morningInt] * conversionFactor) / mNumOfKetonesPreviousMonth_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    if(mNumOfGlucosePreviousMonth_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mGlucosePreviousMonth_Blood[morningInt] * conversionFactor) / mNumOfGlucosePreviousMonth_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    if(mNumOfSpecificGravityPreviousMonth[0] == 0){
                        return -1;
                    }
                    return (mSpecificGravityPreviousMonth[0] * conversionFactor) / mNumOfSpecificGravityPreviousMonth[0];
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    if(mNumOfFluidPreviousMonth[0] == 0){
                        return -1;
                    }
                    return (mFluidPreviousMonth[0] * conversionFactor) / mNumOfFluidPreviousMonth[0];
                }
            case YEAR:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    if(mNumOfKetonesPreviousYear_Urine[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousYear_Urine[morningInt] * conversionFactor) / mNumOfKetonesPreviousYear_Urine[morningInt];
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    if(mNumOfKetonesPreviousYear_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mKetonesPreviousYear_Blood[morningInt] * conversionFactor) / mNumOfKetonesPreviousYear_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    if(mNumOfGlucosePreviousYear_Blood[morningInt] == 0){
                        return -1;
                    }
                    return (mGlucosePreviousYear_Blood[morningInt] * conversionFactor) / mNumOfGlucosePreviousYear_Blood[morningInt];
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    if(mNumOfSpecificGravityPreviousYear[0] == 0){
                        return -1;
                    }
                    return (mSpecificGravityPreviousYear[0] * conversionFactor) / mNumOfSpecificGravityPreviousYear[0];
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    if(mNumOfFluidPreviousYear[0] == 0){
                        return -1;
                    }
                    return (mFluidPreviousYear[0] * conversionFactor) / mNumOfFluidPreviousYear[0];
                }
        }

        // Reached for a time frame other than WEEK, MONTH or YEAR, or for a measurement that no
        // branch matches.
        return -1;
    }

    /**
     * Gets the average ketone for the specific period broken down into smaller periods (Per day, Per month, Etc..)
     * @param timeFrame Timeframe from which to analyze readings
     * @param measurementChoice Measurement
     * @return Array of averages
     */
    public float[] getKetones(int timeFrame, boolean morning, int measurementChoice) {
        // Returns a new array from calculateAvgKetones, with one value per slot and -1 where a
        // slot is empty. For WEEK that is 7 values, the last one for today.
        int morningInt = 1;
        if(morning){
            morningInt = 0;
        }
        switch (timeFrame) {
            case WEEK:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    return calculateAvgKetones(mKetonesWeek_Urine[morningInt], mNumOfKetonesWeek_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    return calculateAvgKetones(mKetonesWeek_Blood[morningInt], mNumOfKetonesWeek_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    return calculateAvgKetones(mGlucoseWeek_Blood[morningInt], mNumOfGlucoseWeek_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    return calculateAvgKetones(mSpecificGravityWeek, mNumOfSpecificGravityWeek, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    return calculateAvgKetones(mFluidWeek, mNumOfFluidWeek, measurementChoice);
                }
            case MONTH:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    return calculateAvgKetones(mKetonesMonth_Urine[morningInt], mNumOfKetonesMonth_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    return calculateAvgKetones(mKetonesMonth_Blood[morningInt], mNumOfKetonesMonth_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    return calculateAvgKetones(mGlucoseMonth_Blood[morningInt], mNumOfGlucoseMonth_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    return calculateAvgKetones(mSpecificGravityMonth, mNumOfSpecificGravityMonth, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    return calculateAvgKetones(mFluidMonth, mNumOfFluidMonth, measurementChoice);
                }
            case YEAR:
                if (measurementChoice == MEASUREMENT_KETONE_URINE) {
                    return calculateAvgKetones(mKetonesYear_Urine[morningInt], mNumOfKetonesYear_Urine[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_KETONE_BLOOD) {
                    return calculateAvgKetones(mKetonesYear_Blood[morningInt], mNumOfKetonesYear_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_GLUCOSE) {
                    return calculateAvgKetones(mGlucoseYear_Blood[morningInt], mNumOfGlucoseYear_Blood[morningInt], measurementChoice);
                }else if (measurementChoice == MEASUREMENT_SPECIFIC_GRAVITY) {
                    return calculateAvgKetones(mSpecificGravityYear, mNumOfSpecificGravityYear, measurementChoice);
                }else if (measurementChoice == MEASUREMENT_FLUID) {
                    return calculateAvgKetones(mFluidYear, mNumOfFluidYear, measurementChoice);
                }
        }

        // null for an unknown time frame or measurement, so callers must check before reading the
        // array.
        return null;
    }

    public long getLastKetoneMeasurementID() {
        return mLastKetonesID;
    }

    /**
     * Returns an array of the periods in the time frame for which
     * a start diet card was scheduled
     * @param timeFrame The timeframe to look up
     * @return An array of booleans corresponding to the timePeriods in the timeFrame
     */
    public boolean[] getLimitLine(int timeFrame) {
        // Returns the field arrays themselves, so a caller's writes change later results.
        switch (timeFrame) {
            case WEEK:
                return mDietStartWeek;
            case MONTH:
                return mDietStartMonth;
            case YEAR:
                return mDietStartYear;
        }

        return null;
    }

    /**
     * Gets the seizure count for the specified time period
     * @param timeFrame Timeframe from which to analyze readings
     * @return The seizure count for the specified time period
     */
    public int getSeizuresCurrent(int timeFrame, boolean morning) {
        // morning true selects the count of seizures before SEIZURE_MORNING_NIGHT_CUTOFF o'clock.
        int morningInt = 1;
        if(morning){
            morningInt = 0;
        }
        // Counts only grow as sortDietStats is called, and no method of this class resets them.
        // Feeding the same seizure twice counts it twice.
        switch (timeFrame) {
            case WEEK:
                return mSeizuresCurrentWeek[morningInt];
            case MONTH:
                return mSeizuresCurrentMonth[morningInt];
            case YEAR:
                return mSeizuresCurrentYear[morningInt];
        }

        return 0;
    }

    /**
     * Gets the seizure count for the previous specified time period
     * @param timeFrame Timeframe from which to analyze readings
     * @return The seizure count for the specified time period
     */
    public int getSeizuresPrevious(int timeFrame, boolean morning) {
        int morningInt = 1;
        if(morning){
            morningInt = 0;
        }
        // Week and month come from the fixed 7-day and 4-week spans in sortPastTrends. The year
        // count comes only from seizures in the year before currentYearStart.
        switch (timeFrame) {
            case WEEK:
                return mSeizuresPreviousWeek[morningInt];
            case MONTH:
                return mSeizuresPreviousMonth[morningInt];
            case YEAR:
                return mSeizuresPreviousYear[morningInt];
        }

        return 0;
    }

    /**
     * Sorts the dateTime so that we know when to drop the diet start limit line on the graph
     * @param dietCard The dietCard entry to sort
     */
    public void sortDateTime(DietModelCard dietCard){
        Calendar dateTime = Calendar.getInstance();
        Date tmpDate;
        SimpleDateFormat date = new SimpleDateFormat("MMM. d, yyyy");
        // The start date is parsed with the MMM. d, yyyy pattern, at midnight. Text in another
        // form ends the call with no flag set.
        try {
            tmpDate = date.parse(dietCard.getDate_start());
        } catch (Exception ex) {
            return;
        }
        dateTime.setTime(tmpDate);

        Calendar tmpPastWeek = Calendar.getInstance();
        tmpPastWeek.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastWeek.set(Calendar.MINUTE, 0);
        tmpPastWeek.set(Calendar.SECOND, 0);
        tmpPastWeek.add(Calendar.DAY_OF_YEAR, -6);

        Calendar tmpPastYear = Calendar.getInstance();

        // Unlike the year loop for readings, the month and year must both match, so a start more
        // than 11 months back sets no year flag. For 15 June 2024, a start on 3 March 2024 sets
        // slot 8.
        for (int j = 11; j >= 0; j--) {
            if (dateTime.get(Calendar.MONTH) == tmpPastYear.get(Calendar.MONTH) && dateTime.get(Calendar.YEAR) == tmpPastYear.get(Calendar.YEAR)) {
                mDietStartYear[j] = true;
                break;
            }
            else {
                tmpPastYear.add(Calendar.MONTH, -1);
            }
        }

        Calendar tmpPastMonth = Calendar.getInstance();
        tmpPastMonth.add(Calendar.MONTH, -1);
        tmpPastMonth.set(Calendar.HOUR_OF_DAY, 0);
        tmpPastMonth.set(Calendar.MINUTE, 0);
        tmpPastMonth.set(Calendar.SECOND, 0);
        tmpPastMonth.add(Calendar.DAY_OF_YEAR, 4);

        // A start inside the last 7 days flags month slot 3 and its day slot. An earlier start
        // within the month flags one of slots 0 to 2. Flags are only ever set to true, so starts
        // from several cards add up.
        if (dateTime.getTime().after(tmpPastMonth.getTime())) {
            if (dateTime.getTime().after(tmpPastWeek.getTime())) {
                mDietStartMonth[3] = true;
                for (int j = 0; j < 7; j++) {
                    tmpPastWeek.add(Calendar.DATE, 1);
                    if (dateTime.getTime().before(tmpPastWeek.getTime())) {
                        mDietStartWeek[j] = true;
                        break;
                    }
                }
            }
            else {
                for (int j = 0; j < 3; j++) {
                    tmpPastMonth.add(Calendar.WEEK_OF_YEAR, 1);
                    if (dateTime.getTime().before(tmpPastMonth.getTime())) {
                        mDietStartMonth[j] = true;
                        break;
                    }
                }
            }
        }
    }
    /**
     * Sorts through processing statistics for a seizure or ketone entry
     * @param dietCardList List of diets occurring
     * @param entry Entry that is being sorted
     */
    public void sortDietStats(ArrayList<DietModelCard> dietCardList, Object entry) {
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        Calendar entryDate = Calendar.getInstance();
        SimpleDateFormat date = new SimpleDateFormat("MMM. d, yyyy");
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Seizures and ketone readings are told apart by runtime type. Any other type keeps
        // entryDate at the current time and increments nothing.
        boolean isSeizure = entry instanceof SeizureModel;
        boolean isKetone = entry instanceof KetoneModel;

        // Seizure trend counters are updated before any diet is checked, so a seizure counts
        // toward the trends even when no diet covers it. Ketone readings reach the time slots only
        // through addEntry.
        if (isSeizure) {
            SeizureModel seizure = (SeizureModel) entry;
            sortCurrentTrends(seizure);
            sortPastTrends(seizure);
            // If this parse fails, the trend methods have already returned early for the same
            // text, so the seizure is counted nowhere.
            try {
                entryDate.setTime(dateTime.parse(seizure.getDate() + " " + seizure.getTime()));
            } catch (Exception ex) {
                return;
            }
        }
        else if (isKetone) {
            KetoneModel keto = (KetoneModel) entry;
            try {
                entryDate.setTime(dateTime.parse(keto.getDate() + " " + keto.getTime()));
            } catch (Exception ex) {
                return;
            }
        }

        // Cards are checked in list order, and the first one whose span holds the entry takes it;
        // the break below stops the search. A card whose dates fail to parse ends the whole call,
        // so cards after it are not checked.
        for (int i = 0; i < dietCardList.size(); i++) {
            DietModelCard dietCard = dietCardList.get(i);
            try {
                startDate.setTime(date.parse(dietCard.getDate_start()));
                // Only an end date of exactly one space counts as an open diet, which runs to the
                // current time whatever end date an earlier card in this list set.
                if (!dietCardList.get(i).getDate_end().equals(" ")) {
                    endDate.setTime(date.parse(dietCard.getDate_end()));
                } else {
                    endDate = Calendar.getInstance();
                }
            }
            catch (Exception ex) {
                return;
            }

            // Both bounds are strict and the dates parse to midnight. So an entry exactly at the
            // start midnight, or later on a closed diet's end day, belongs to no card.
            if (entryDate.after(startDate) && entryDate.before(endDate)) {
                // The index counts whole 28-day blocks from the start day. An entry 30 days in
                // gives 1, and one 27 days in gives 0.
                int week = (int) getDaysBetween(startDate, entryDate) / 28;
                int dietIndex = -1;
                // The existing DietStatsModel is found by card id, so each diet has one
                // accumulator.
                for (int j = 0; j < mDietStats.size(); j++) {
                    if (mDietStats.get(j).getId() == dietCard.getId()) {
                        dietIndex = j;
                        break;
                    }
                }

                // Created on the first matching entry. The diet text comes from
                // KetoDietActivity.calculateDiet, with the card's protein, carbs, fat and mct
                // parsed as floats.
                if (dietIndex == -1) {
                    String diet = KetoDietActivity.calculateDiet(mContext, dietCard.getType(), Float.parseFloat(dietCard.getProtein()), Float.parseFloat(dietCard.getCarbs()), Float.parseFloat(dietCard.getFat()), Float.parseFloat(dietCard.getMct()));
                    // Counts calendar months from start to end, then adds 3. A diet from January
                    // to March of one year gives 2 + 3 = 5. For an open diet the end is now.
                    int numOfWeeks = (endDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) * 12 + endDate.get(Calendar.MONTH) - startDate.get(Calendar.MONTH);
                    numOfWeeks += 3;
                    // The last argument is the diet's length in whole days from getDaysBetween.
                    mDietStats.add(new DietStatsModel(dietCard.getId(), numOfWeeks, diet, getDaysBetween(startDate, endDate)));
                    dietIndex = mDietStats.size() - 1;
                }

                if (isSeizure) {
                    try {
                        // An exception from incrementSeizure is caught and reported by a single
                        // alert per instance. After that, failures are passed over without notice.
                        mDietStats.get(dietIndex).incrementSeizure(week);
                    }
                    catch (Exception ex) {
                        if (!errorMessageShown) {
                            utility.alert(mContext, "Keto Error,\nPlease email us at help@app.example");
                            errorMessageShown = true;
                        }
                    }
                }
                else if (entry instanceof KetoneModel) {
                    // The reading is passed on with its parsed date and its 28-day block index.
                    mDietStats.get(dietIndex).incrementKetones(entryDate, (KetoneModel) entry, week);
                }
                break;
            }
        }
    }
}
