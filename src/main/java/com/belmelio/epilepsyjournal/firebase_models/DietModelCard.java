/*
 * Extends a diet period with summary figures: average seizures, morning and night averages, a
 * trend value for each, and a ketone category. It can be built from a DietModel by copying each
 * base field through the setters, and turned back into a plain DietModel with getDietModel, which
 * leaves the summary figures behind. Parceling writes the base fields through the parent first and
 * then appends the seven extra values; the parcel constructor reads them back in that same order.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;

public class DietModelCard extends DietModel{
    private float avgSeizures;
    private int avgSeizuresTrend;
    private float avgMorning;
    private int avgMorningTrend;
    private float avgNight;
    private int avgNightTrend;
    private int ketoneCategory;

    public DietModelCard(){

    }

    /**
     * Copies the base fields through the setters, so both dates go through the digit replacement a
     * second time; the averages and trends start at -1 and the ketone category at 0 until set.
     */
    public DietModelCard(DietModel dietModel){
        setId(dietModel.getId());
        setDate_start(dietModel.getDate_start());
        setDate_end(dietModel.getDate_end());
        setType(dietModel.getType());
        setProtein(dietModel.getProtein());
        setCarbs(dietModel.getCarbs());
        setFat(dietModel.getFat());
        setMct(dietModel.getMct());
        setNote(dietModel.getNote());
        setProtein_units_oz(dietModel.isProtein_units_oz());
        setCarbs_units_oz(dietModel.isCarbs_units_oz());
        setFat_units_oz(dietModel.isFat_units_oz());
        setMct_units_oz(dietModel.isMct_units_oz());
        avgSeizures = -1;
        avgSeizuresTrend = -1;
        avgMorning = -1;
        avgMorningTrend = -1;
        avgNight = -1;
        avgNightTrend = -1;
        ketoneCategory = 0;
    }

    /**
     * super(in) must run first so that the base fields are consumed before the extra ones,
     * mirroring writeToParcel.
     */
    protected DietModelCard(Parcel in) {
        super(in);
        avgSeizures = in.readFloat();
        avgSeizuresTrend = in.readInt();
        avgMorning = in.readFloat();
        avgMorningTrend = in.readInt();
        avgNight = in.readFloat();
        avgNightTrend = in.readInt();
        ketoneCategory = in.readInt();
    }

    /**
     * A separate CREATOR makes unparceling return this subclass with its extra fields, rather than
     * a plain DietModel.
     */
    public static final Creator<DietModelCard> CREATOR = new Creator<DietModelCard>() {
        @Override
        public DietModelCard createFromParcel(Parcel in) {
            return new DietModelCard(in);
        }

        @Override
        public DietModelCard[] newArray(int size) {
            return new DietModelCard[size];
        }
    };

    public float getAvgMorning() {
        return avgMorning;
    }

    public int getAvgMorningTrend() {
        return avgMorningTrend;
    }

    public float getAvgNight() {
        return avgNight;
    }

    public int getAvgNightTrend() {
        return avgNightTrend;
    }

    public float getAvgSeizures() {
        return avgSeizures;
    }

    public int getAvgSeizuresTrend() {
        return avgSeizuresTrend;
    }

    /**
     * Builds a new DietModel holding only the base fields; the averages, trends and ketone
     * category are not carried over, and changes to the returned object do not reach this card.
     */
    public DietModel getDietModel() {
        DietModel dietModel = new DietModel();
        dietModel.setId(this.getId());
        dietModel.setDate_start(this.getDate_start());
        dietModel.setDate_end(this.getDate_end());
        dietModel.setType(this.getType());
        dietModel.setProtein(this.getProtein());
        dietModel.setCarbs(this.getCarbs());
        dietModel.setFat(this.getFat());
        dietModel.setMct(this.getMct());
        dietModel.setProtein_units_oz(this.isProtein_units_oz());
        dietModel.setCarbs_units_oz(this.isCarbs_units_oz());
        dietModel.setFat_units_oz(this.isFat_units_oz());
        dietModel.setMct_units_oz(this.isMct_units_oz());
        dietModel.setNote(this.getNote());
        return dietModel;
    }

    public int getKetoneCategory() {
        return ketoneCategory;
    }

    public void setAvgMorning(float avgMorning) {
        this.avgMorning = avgMorning;
    }

    public void setAvgMorningTrend(int avgMorningTrend) {
        this.avgMorningTrend = avgMorningTrend;
    }

    public void setAvgNight(float avgNight) {
        this.avgNight = avgNight;
    }

    public void setAvgNightTrend(int avgNightTrend) {
        this.avgNightTrend = avgNightTrend;
    }

    public void setAvgSeizures(float avgSeizures) {
        this.avgSeizures = avgSeizures;
    }

    public void setAvgSeizuresTrend(int avgSeizuresTrend) {
        this.avgSeizuresTrend = avgSeizuresTrend;
    }

    public void setKetoneCategory(int ketoneCategory) {
        this.ketoneCategory = ketoneCategory;
    }

    /**
     * The extra values are appended after the parent's fields; their float and int order must
     * match the parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(avgSeizures);
        dest.writeInt(avgSeizuresTrend);
        dest.writeFloat(avgMorning);
        dest.writeInt(avgMorningTrend);
        dest.writeFloat(avgNight);
        dest.writeInt(avgNightTrend);
        dest.writeInt(ketoneCategory);
    }
}
