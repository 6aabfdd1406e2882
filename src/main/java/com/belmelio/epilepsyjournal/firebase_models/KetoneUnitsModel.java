/*
 * Stores three boolean unit choices, for ketones, glucose and fluid, and moves them between
 * Firebase and Android Parcels. The booleans go into a Parcel as ints in a fixed order and are
 * read back in that same order. toMap returns them as a map keyed by their property names.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class KetoneUnitsModel implements Parcelable {

    /**
     * String constants that pair with the three flags. This class never reads them, and its map
     * keys are unitsKetones, unitsGlucose and unitsFluid instead.
     */
    public static final String US_UNITS_KETONES = "ketone_units_us";
    public static final String US_UNITS_GLUCOSE = "glucose_units_us";
    public static final String US_UNITS_FLUIDS = "fluids_units_us";

    private boolean unitsKetones;
    private boolean unitsGlucose;
    private boolean unitsFluid;

    public KetoneUnitsModel() {
    }

    /**
     * unitsFluid is a boxed Boolean that is unboxed when it is assigned to the primitive field, so
     * it must not be null.
     */
    public KetoneUnitsModel(boolean unitsKetones, boolean unitsGlucose, Boolean unitsFluid) {
        this.unitsKetones = unitsKetones;
        this.unitsGlucose = unitsGlucose;
        this.unitsFluid = unitsFluid;
    }

    /**
     * Reads ketones, glucose and fluid in the order writeToParcel writes them; only an int of 1
     * counts as true.
     */
    protected KetoneUnitsModel(Parcel in) {
        unitsKetones = in.readInt() == 1;
        unitsGlucose = in.readInt() == 1;
        unitsFluid = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isUnitsFluid() {
        return unitsFluid;
    }

    public boolean isUnitsGlucose() {
        return unitsGlucose;
    }

    public boolean isUnitsKetones() {
        return unitsKetones;
    }

    public void setUnitsFluid(boolean unitsFluid) {
        this.unitsFluid = unitsFluid;
    }

    public void setUnitsGlucose(boolean unitsGlucose) {
        this.unitsGlucose = unitsGlucose;
    }

    public void setUnitsKetones(boolean unitsKetones) {
        this.unitsKetones = unitsKetones;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("unitsKetones", unitsKetones);
        result.put("unitsGlucose", unitsGlucose);
        result.put("unitsFluid", unitsFluid);

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(unitsKetones ? 1 : 0);
        dest.writeInt(unitsGlucose ? 1 : 0);
        dest.writeInt(unitsFluid ? 1 : 0);
    }

    public static final Creator<KetoneUnitsModel> CREATOR = new Creator<KetoneUnitsModel>() {
        @Override
        public KetoneUnitsModel createFromParcel(Parcel in) {
            return new KetoneUnitsModel(in);
        }

        @Override
        public KetoneUnitsModel[] newArray(int size) {
            return new KetoneUnitsModel[size];
        }
    };


}
