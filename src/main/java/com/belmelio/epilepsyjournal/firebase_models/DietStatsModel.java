/*
 * Collects the statistics of one diet over a fixed number of entries: a seizure count per entry; a
 * sum and a count per entry for urine ketones, blood ketones and blood glucose, each split into
 * morning and night rows; and a sum and count per entry for specific gravity. Callers size the
 * model with entriesCount and then feed it through incrementSeizure and incrementKetones, which
 * hands the sum and count arrays to StatisticsKeto. The per-entry getters divide sums by counts
 * and give -1 where the count is zero, and getAvg reduces a whole category to one number.
 * Two-dimensional arrays are parceled as a row count followed by each row.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.belmelio.epilepsyjournal.StatisticsKeto;

import java.util.Calendar;

public class DietStatsModel implements Parcelable {
    /**
     * Category codes for getAvg; only seizures, urine ketones and blood ketones are averaged
     * there, and any other code returns 0.
     */
    public static final int CATEGORY_SEIZURES = 0;
    public static final int CATEGORY_KETONE_URINE = 1;
    public static final int CATEGORY_KETONE_BLOOD = 2;
    public static final int CATEGORY_SPECIFIC_GRAVITY = 3;
    public static final int CATEGORY_GLUCOSE_BLOOD = 4;

    // ------------------------------------------------------------------------
    // Classes Properties
    private long id;
    private String title;
    /**
     * One seizure count per entry, index 0 to entriesCount-1.
     */
    private float[] seizures;
    /**
     * Row 0 holds morning sums and row 1 night sums, paired entry by entry with the matching count
     * array.
     */
    private float[][] ketoneUrine;
    private int[][] ketoneUrineCount;
    private float[][] ketoneBlood;
    private int[][] ketoneBloodCount;
    private float[][] glucoseBlood;
    private int[][] glucoseBloodCount;
    private float[] specificGravity;
    private int[] specificGravityCount;
    /**
     * Days the diet covers; it is the divisor of the seizure average in getAvg.
     */
    private long dietDays;

    /**
     * Every array starts at length entriesCount and filled with zeros; the morning/night arrays
     * get two rows.
     */
    public DietStatsModel(long id, int entriesCount, String title, long dietDays){
        this.id = id;
        this.title = title;
        this.seizures = new float[entriesCount];
        this.ketoneUrine = new float[2][entriesCount];
        this.ketoneUrineCount = new int[2][entriesCount];
        this.ketoneBlood = new float[2][entriesCount];
        this.ketoneBloodCount = new int[2][entriesCount];
        this.glucoseBlood = new float[2][entriesCount];
        this.glucoseBloodCount = new int[2][entriesCount];
        this.specificGravity = new float[entriesCount];
        this.specificGravityCount = new int[entriesCount];
        this.dietDays = dietDays;
    }

    /**
     * Reads in the order writeToParcel writes, which puts the title after all the arrays.
     */
    protected DietStatsModel(Parcel in) {
        id = in.readLong();
        seizures = in.createFloatArray();
        ketoneUrine = read2DArray(in);
        ketoneUrineCount = read2DArrayInt(in);
        ketoneBlood = read2DArray(in);
        ketoneBloodCount = read2DArrayInt(in);
        glucoseBlood = read2DArray(in);
        glucoseBloodCount = read2DArrayInt(in);
        specificGravity = in.createFloatArray();
        specificGravityCount = in.createIntArray();
        title = in.readString();
        dietDays = in.readLong();
    }

    public static final Creator<DietStatsModel> CREATOR = new Creator<DietStatsModel>() {
        @Override
        public DietStatsModel createFromParcel(Parcel in) {
            return new DietStatsModel(in);
        }

        @Override
        public DietStatsModel[] newArray(int size) {
            return new DietStatsModel[size];
        }
    };

    // ------------------------------------------------------------------------
    // Private Methods
    private float calculateAverage(float sum, float count){
        if(count == 0){
            return -1;
        }
        return sum / count;
    }

    /**
     * Reads what write2DArray writes: the row count, then for each row its length and its values.
     * The length is read first so the row can be allocated before readFloatArray fills it.
     */
    private float[][] read2DArray(Parcel in){
        int size = in.readInt();
        float[][] newArray = new float[size][];
        for (int i = 0; i < size; i++) {
            newArray[i] = new float[in.readInt()];
            in.readFloatArray(newArray[i]);
        }
        return newArray;
    }

    /**
     * The int counterpart of read2DArray, used for the count arrays.
     */
    private int[][] read2DArrayInt(Parcel in){
        int size = in.readInt();
        int[][] newArray = new int[size][];
        for (int i = 0; i < size; i++) {
            newArray[i] = new int[in.readInt()];
            in.readIntArray(newArray[i]);
        }
        return newArray;
    }

    /**
     * Skips -1 entries, so an array of only -1 entries sums to 0.
     */
    private float sum(float[] array){
        float sum = 0.0f;
        for(float v : array){
            if(v != -1) {
                sum += v;
            }
        }

        return sum;
    }

    /**
     * Counts are added as they are, with no -1 skipping.
     */
    private int sum(int[] array){
        int sum = 0;
        for(int v : array){
            sum += v;
        }
        return sum;
    }

    /**
     * Writes the row count, then each row's length before the row itself, so read2DArray can
     * allocate each row before filling it.
     */
    private void write2DArray(float[][] array, Parcel out){
        out.writeInt(array.length);
        for (float[] anArray : array) {
            out.writeInt(anArray.length);
            out.writeFloatArray(anArray);
        }
    }

    private void write2DArrayInt(int[][] array, Parcel out){
        out.writeInt(array.length);
        for (int[] anArray : array) {
            out.writeInt(anArray.length);
            out.writeIntArray(anArray);
        }
    }

    // ------------------------------------------------------------------------
    // Public Methods
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * morning selects row 0 and night row 1; the flag has no effect for seizures. Seizures become
     * a rate per 28 days: 6 seizures over 42 diet days give 6 / 42 * 28 = 4. For ketones, the sums
     * of all entries are divided by the total count, so entries with more readings weigh more:
     * sums 3.0 and 1.0 with counts 2 and 1 average 4 / 3 ≈ 1.33.
     */
    public float getAvg(boolean morning, int category){
        int index = morning ? 0 : 1;

        switch (category){
            case CATEGORY_SEIZURES:
                if(dietDays == 0){
                    return -1;
                }
                else {
                    return (sum(seizures) / dietDays) * 28;                              // Seizures per 28 days average
                }
            case CATEGORY_KETONE_URINE:
                return calculateAverage(sum(ketoneUrine[index]), sum(ketoneUrineCount[index]));     // Get average ketones
            case CATEGORY_KETONE_BLOOD:
                return calculateAverage(sum(ketoneBlood[index]), sum(ketoneBloodCount[index]));     // Get average ketones
            default:
                return 0;
        }
    }

    /**
     * Mean per entry: a sum of 10.2 from 2 readings gives 5.1, and an entry without readings gives
     * -1. A new array is returned each call, and the stored sums are left as they are.
     */
    public float[] getGlucoseBlood(boolean morning){
        int index = morning ? 0 : 1;
        float[] result = new float[glucoseBlood[index].length];

        for (int i = 0; i < glucoseBlood[index].length; i++) {
            if(glucoseBloodCount[index][i] == 0){
                result[i] = -1;
            }
            else {
                result[i] = glucoseBlood[index][i] / glucoseBloodCount[index][i];
            }
        }

        return result;
    }

    public long getId() {
        return id;
    }

    /**
     * Same per-entry mean and -1 rule as getGlucoseBlood, for blood ketones.
     */
    public float[] getKetonesBlood(boolean morning){
        int index = morning ? 0 : 1;
        float[] result = new float[ketoneBlood[index].length];

        for (int i = 0; i < ketoneBlood[index].length; i++) {
            if(ketoneBloodCount[index][i] == 0){
                result[i] = -1;
            }
            else {
                result[i] = ketoneBlood[index][i] / ketoneBloodCount[index][i];
            }
        }

        return result;
    }

    /**
     * Same per-entry mean and -1 rule, for urine ketones.
     */
    public float[] getKetonesUrine(boolean morning){
        int index = morning ? 0 : 1;
        float[] result = new float[ketoneUrine[index].length];

        for (int i = 0; i < ketoneUrine[index].length; i++) {
            if(ketoneUrineCount[index][i] == 0){
                result[i] = -1;
            }
            else {
                result[i] = ketoneUrine[index][i] / ketoneUrineCount[index][i];
            }
        }

        return result;
    }

    /**
     * Returns the stored array itself, so a caller writing to it changes the seizure counts here.
     */
    public float[] getSeizures() {
        return seizures;
    }

    /**
     * Specific gravity has no morning/night split, so a single row is averaged per entry.
     */
    public float[] getSpecificGravity() {
        float[] result = new float[specificGravity.length];

        for (int i = 0; i < specificGravity.length; i++) {
            if(specificGravityCount[i] == 0){
                result[i] = -1;
            }
            else {
                result[i] = specificGravity[i] / specificGravityCount[i];
            }
        }

        return result;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Passes each measurement of the KetoneModel to StatisticsKeto, together with the date, the
     * night flag, entriesCount and this model's sum and count arrays for that measurement.
     * Specific gravity goes through sortEntry, which takes no night flag.
     */
    public void incrementKetones(Calendar date, KetoneModel ketoneModel, int entriesCount){
        StatisticsKeto.sortMorningNight(date, ketoneModel.getKetoneUrine(), ketoneModel.isNightMeasurement(),
                this.ketoneUrine, this.ketoneUrineCount, entriesCount);
        StatisticsKeto.sortMorningNight(date, ketoneModel.getKetoneBlood(), ketoneModel.isNightMeasurement(),
                this.ketoneBlood, this.ketoneBloodCount, entriesCount);
        StatisticsKeto.sortMorningNight(date, ketoneModel.getGlucoseBlood(), ketoneModel.isNightMeasurement(),
                this.glucoseBlood, this.glucoseBloodCount, entriesCount);

        StatisticsKeto.sortEntry(date, ketoneModel.getSpecificGravity(), this.specificGravity, this.specificGravityCount, entriesCount);
    }

    /**
     * entry must lie between 0 and entriesCount-1, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public void incrementSeizure(int entry){
        this.seizures[entry]++;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Replaces the whole array; its length then decides how many entries getSeizures returns.
     */
    public void setSeizures(float[] seizures) {
        this.seizures = seizures;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This order is the parcel format the parcel constructor reads back, with the title and then
     * dietDays written last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeFloatArray(seizures);
        write2DArray(ketoneUrine, dest);
        write2DArrayInt(ketoneUrineCount, dest);
        write2DArray(ketoneBlood, dest);
        write2DArrayInt(ketoneBloodCount, dest);
        write2DArray(glucoseBlood, dest);
        write2DArrayInt(glucoseBloodCount, dest);
        dest.writeFloatArray(specificGravity);
        dest.writeIntArray(specificGravityCount);
        dest.writeString(title);
        dest.writeLong(dietDays);
    }
}
