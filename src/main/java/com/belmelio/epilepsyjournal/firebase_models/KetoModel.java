/*
 * Holds the keto reminder settings, a morning and a night on/off flag each with a time string, and
 * moves them between the Firebase Realtime Database and Android Parcels. Time strings given to the
 * four-argument constructor or to the time setters pass through
 * LocalizationHelper.replaceNonstandardDigits before they are stored. Values restored from a
 * Parcel are taken exactly as they were written.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;

import java.util.HashMap;
import java.util.Map;

public class KetoModel implements Parcelable {

    private boolean reminderMorning;
    private String reminderMorningTime;
    private boolean reminderNight;
    private String reminderNightTime;

    /**
     * Firebase needs this no-argument constructor to build the object before it fills the fields
     * through the setters.
     */
    public KetoModel() {
    }

    public KetoModel(boolean reminderMorning, String reminderMorningTime, boolean reminderNight, String reminderNightTime) {
        this.reminderMorning = reminderMorning;
        this.reminderMorningTime = LocalizationHelper.replaceNonstandardDigits(reminderMorningTime);
        this.reminderNight = reminderNight;
        this.reminderNightTime = LocalizationHelper.replaceNonstandardDigits(reminderNightTime);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The booleans arrive as
     * ints, and only 1 counts as true. The time strings are not run through
     * replaceNonstandardDigits again here.
     */
    protected KetoModel(Parcel in) {
        reminderMorning = in.readInt() == 1;
        reminderMorningTime = in.readString();
        reminderNight = in.readInt() == 1;
        reminderNightTime = in.readString();
    }

    public static final Creator<KetoModel> CREATOR = new Creator<KetoModel>() {
        @Override
        public KetoModel createFromParcel(Parcel in) {
            return new KetoModel(in);
        }

        @Override
        public KetoModel[] newArray(int size) {
            return new KetoModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getReminderMorningTime() {
        return reminderMorningTime;
    }

    public String getReminderNightTime() {
        return reminderNightTime;
    }

    public boolean isReminderMorning() {
        return reminderMorning;
    }

    public boolean isReminderNight() {
        return reminderNight;
    }

    public void setReminderMorning(boolean reminderMorning) {
        this.reminderMorning = reminderMorning;
    }

    public void setReminderMorningTime(String reminderMorningTime) {
        this.reminderMorningTime = LocalizationHelper.replaceNonstandardDigits(reminderMorningTime);
    }

    public void setReminderNight(boolean reminderNight) {
        this.reminderNight = reminderNight;
    }

    public void setReminderNightTime(String reminderNightTime) {
        this.reminderNightTime = LocalizationHelper.replaceNonstandardDigits(reminderNightTime);
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("reminderMorning", reminderMorning);
        result.put("reminderMorningTime", reminderMorningTime);
        result.put("reminderNight", reminderNight);
        result.put("reminderNightTime", reminderNightTime);

        return result;
    }

    /**
     * Writes two int/string pairs, with a true flag as 1 and false as 0. Any change to this order
     * must be made the same way in the Parcel constructor, or values are read into the wrong
     * fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reminderMorning ? 1 : 0);
        dest.writeString(reminderMorningTime);
        dest.writeInt(reminderNight ? 1 : 0);
        dest.writeString(reminderNightTime);
    }
}
