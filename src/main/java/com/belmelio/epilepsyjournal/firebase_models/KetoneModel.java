/*
 * Carries one ketone measurement record between Firebase and Android Parcels. The record has a
 * numeric id, a date, a time, urine and blood ketone values, specific gravity, blood glucose,
 * fluid, a note and a night flag, and every reading is kept as a string. Firebase fills it through
 * the no-argument constructor and the setters, and only setDate and setTime pass their value
 * through LocalizationHelper.replaceNonstandardDigits. toMap gives the same fields as a map for
 * writes, and writeToParcel, the Parcel constructor and CREATOR round-trip the record in one fixed
 * field order.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;

import java.util.HashMap;
import java.util.Map;

public class KetoneModel implements Parcelable {
    private long id;
    private String date;
    private String time;
    private String ketoneUrine;
    private String ketoneBlood;
    private String specificGravity;
    private String glucoseBlood;
    private String fluid;
    private String note;
    private boolean nightMeasurement;

    public KetoneModel() {
    }

    /**
     * Must read the fields in the same order writeToParcel writes them: the id, then eight
     * strings, then the night flag as an int where only 1 means true.
     */
    protected KetoneModel(Parcel in) {
        id = in.readLong();
        date = in.readString();
        time = in.readString();
        ketoneUrine = in.readString();
        ketoneBlood = in.readString();
        specificGravity = in.readString();
        glucoseBlood = in.readString();
        fluid = in.readString();
        note = in.readString();
        nightMeasurement = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getFluid() {
        return fluid;
    }

    public String getGlucoseBlood() {
        return glucoseBlood;
    }

    public long getId() {
        return id;
    }

    public String getKetoneBlood() {
        return ketoneBlood;
    }

    public String getKetoneUrine() {
        return ketoneUrine;
    }

    public String getNote() {
        return note;
    }

    public String getSpecificGravity() {
        return specificGravity;
    }

    public String getTime() {
        return time;
    }

    public boolean isNightMeasurement() {
        return nightMeasurement;
    }

    /**
     * Date and time are the only fields routed through replaceNonstandardDigits; every other
     * string setter stores its input unchanged.
     */
    public void setDate(String date) {
        this.date = LocalizationHelper.replaceNonstandardDigits(date);
    }

    public void setFluid(String fluid) {
        this.fluid = fluid;
    }

    public void setGlucoseBlood(String glucoseBlood) {
        this.glucoseBlood = glucoseBlood;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKetoneBlood(String ketoneBlood) {
        this.ketoneBlood = ketoneBlood;
    }

    public void setKetoneUrine(String ketoneUrine) {
        this.ketoneUrine = ketoneUrine;
    }

    public void setNightMeasurement(boolean nightMeasurement) {
        this.nightMeasurement = nightMeasurement;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSpecificGravity(String specificGravity) {
        this.specificGravity = specificGravity;
    }

    public void setTime(String time) {
        this.time = LocalizationHelper.replaceNonstandardDigits(time);
    }

    /**
     * The keys mirror the property names Firebase derives from the getters, so the map can be
     * passed to a database update. The id goes in as a boxed Long and nightMeasurement as a
     * Boolean.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("date", date);
        result.put("time", time);
        result.put("ketoneUrine", ketoneUrine);
        result.put("ketoneBlood", ketoneBlood);
        result.put("specificGravity", specificGravity);
        result.put("glucoseBlood", glucoseBlood);
        result.put("fluid", fluid);
        result.put("note", note);
        result.put("nightMeasurement", nightMeasurement);

        return result;
    }

    /**
     * This order is the Parcel layout that the Parcel constructor reads back, so a new field has
     * to be added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(ketoneUrine);
        dest.writeString(ketoneBlood);
        dest.writeString(specificGravity);
        dest.writeString(glucoseBlood);
        dest.writeString(fluid);
        dest.writeString(note);
        dest.writeInt(nightMeasurement ? 1 : 0);
    }

    /**
     * Lets Android rebuild single instances and arrays of this type from a Parcel.
     */
    public static final Creator<KetoneModel> CREATOR = new Creator<KetoneModel>() {
        @Override
        public KetoneModel createFromParcel(Parcel in) {
            return new KetoneModel(in);
        }

        @Override
        public KetoneModel[] newArray(int size) {
            return new KetoneModel[size];
        }
    };
}
