/*
 * Holds one diet period as a Firebase bean: start and end dates, an integer type, protein, carbs,
 * fat and MCT amounts kept as strings, a note, and a flag per nutrient telling whether its amount
 * is in ounces. It has a no-argument constructor with getters and setters, can be passed between
 * Android components as a Parcelable, and can be flattened into a key/value map with toMap. The
 * parcel constructor and writeToParcel must handle the fields in exactly the same order. The two
 * date setters pass their value through LocalizationHelper before storing it.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;

import java.util.HashMap;
import java.util.Map;

public class DietModel implements Parcelable{

    private long id;
    private String date_start;
    private String date_end;
    private int type;
    private String protein, carbs, fat, mct;
    private String note;
    private boolean protein_units_oz, carbs_units_oz, fat_units_oz, mct_units_oz;

    /**
     * Needed so Firebase can create instances and fill them through the setters, and so
     * DietModelCard's constructors can call it implicitly.
     */
    public DietModel(){

    }

    /**
     * Reads fields in the order writeToParcel writes them; each boolean comes back from an int,
     * where 1 means true and any other value false.
     */
    protected DietModel(Parcel in) {
        id = in.readLong();
        date_start = in.readString();
        date_end = in.readString();
        type = in.readInt();
        protein = in.readString();
        carbs = in.readString();
        fat = in.readString();
        mct = in.readString();
        note = in.readString();
        protein_units_oz = in.readInt() == 1;
        carbs_units_oz = in.readInt() == 1;
        fat_units_oz = in.readInt() == 1;
        mct_units_oz = in.readInt() == 1;
    }

    /**
     * Required by the Parcelable contract so Android can rebuild a DietModel from a parcel;
     * DietModelCard declares its own.
     */
    public static final Creator<DietModel> CREATOR = new Creator<DietModel>() {
        @Override
        public DietModel createFromParcel(Parcel in) {
            return new DietModel(in);
        }

        @Override
        public DietModel[] newArray(int size) {
            return new DietModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel format shared with the parcel constructor and with DietModelCard,
     * which appends its own fields after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(date_start);
        dest.writeString(date_end);
        dest.writeInt(type);
        dest.writeString(protein);
        dest.writeString(carbs);
        dest.writeString(fat);
        dest.writeString(mct);
        dest.writeString(note);
        // Booleans are written as 1 or 0 to match the == 1 test on read.
        dest.writeInt(protein_units_oz ? 1 : 0);
        dest.writeInt(carbs_units_oz ? 1 : 0);
        dest.writeInt(fat_units_oz ? 1 : 0);
        dest.writeInt(mct_units_oz ? 1 : 0);
    }

    public String getCarbs() {
        return carbs;
    }

    public String getDate_end() {
        return date_end;
    }

    public String getDate_start() {
        return date_start;
    }

    public String getFat() {
        return fat;
    }

    public long getId() {
        return id;
    }

    public String getMct() {
        return mct;
    }

    public String getNote() {
        return note;
    }

    public String getProtein() {
        return protein;
    }

    public int getType() {
        return type;
    }

    public boolean isCarbs_units_oz() {
        return carbs_units_oz;
    }

    public boolean isFat_units_oz() {
        return fat_units_oz;
    }

    public boolean isMct_units_oz() {
        return mct_units_oz;
    }

    public boolean isProtein_units_oz() {
        return protein_units_oz;
    }

    public void setCarbs(String carbs) {
        this.carbs = carbs;
    }

    public void setCarbs_units_oz(boolean carbs_units_oz) {
        this.carbs_units_oz = carbs_units_oz;
    }

    /**
     * Unlike the other setters, the value goes through LocalizationHelper.replaceNonstandardDigits
     * first, so getDate_end can return something different from what was passed in.
     */
    public void setDate_end(String date_end) {
        this.date_end = LocalizationHelper.replaceNonstandardDigits(date_end);
    }

    /**
     * Same digit replacement as setDate_end, applied to the start date.
     */
    public void setDate_start(String date_start) {
        this.date_start = LocalizationHelper.replaceNonstandardDigits(date_start);
    }

    public void setFat(String fat) {
        this.fat = fat;
    }

    public void setFat_units_oz(boolean fat_units_oz) {
        this.fat_units_oz = fat_units_oz;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMct(String mct) {
        this.mct = mct;
    }

    public void setMct_units_oz(boolean mct_units_oz) {
        this.mct_units_oz = mct_units_oz;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setProtein(String protein) {
        this.protein = protein;
    }

    public void setProtein_units_oz(boolean protein_units_oz) {
        this.protein_units_oz = protein_units_oz;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Exclude
    public Map<String, Object> toMap(){
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", this.id);
        result.put("date_start", this.date_start);
        result.put("date_end", this.date_end);
        result.put("type", this.type);
        result.put("protein", this.protein);
        result.put("carbs", this.carbs);
        result.put("fat", this.fat);
        result.put("mct", this.mct);
        result.put("note", this.note);
        result.put("protein_units_oz", this.protein_units_oz);
        result.put("carbs_units_oz", this.carbs_units_oz);
        result.put("fat_units_oz", this.fat_units_oz);
        result.put("mct_units_oz", this.mct_units_oz);

        return result;
    }
}
