/*
 * Carries one seizure journal entry, keyed by a numeric id, between the Firebase Realtime Database
 * and Android Parcels, and its other eleven fields are all strings. Firebase fills it through the
 * empty constructor and the setters, where date, time and duration pass through
 * LocalizationHelper.replaceNonstandardDigits. toMap supplies the same values for writes.
 * writeToParcel and the private Parcel constructor round-trip the fields through CREATOR in one
 * fixed order. hasVns is derived from vns and is excluded from Firebase mapping.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;

import java.util.HashMap;
import java.util.Map;

public class SeizureModel implements Parcelable {

    private long id;
    private String date;
    private String time;
    private String duration;
    private String vns;
    private String rescuemed;
    private String rescuemedtimes;
    private String type;
    private String trigger;
    private String activity;
    private String location;
    private String note;

    /**
     * Firebase needs this constructor to create the object before it calls the setters.
     */
    public SeizureModel() {

    }

    /**
     * This constructor is private, so Parcel reconstruction can only go through CREATOR. It reads
     * the id and then eleven strings, in the exact order writeToParcel writes them.
     */
    private SeizureModel(Parcel in) {
        id = in.readLong();
        date = in.readString();
        time = in.readString();
        duration = in.readString();
        vns = in.readString();
        rescuemed = in.readString();
        rescuemedtimes = in.readString();
        type = in.readString();
        trigger = in.readString();
        activity = in.readString();
        location = in.readString();
        note = in.readString();
    }

    public static final Creator<SeizureModel> CREATOR = new Creator<SeizureModel>() {
        @Override
        public SeizureModel createFromParcel(Parcel in) {
            return new SeizureModel(in);
        }

        @Override
        public SeizureModel[] newArray(int size) {
            return new SeizureModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getActivity() {
        return activity;
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getNote() {
        return note;
    }

    public String getRescuemed() {
        return rescuemed;
    }

    public String getRescuemedtimes() {
        return rescuemedtimes;
    }

    public String getTime() {
        return time;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getType() {
        return type;
    }

    public String getVns() {
        return vns;
    }

    @Exclude
    public boolean hasVns() {
        if (vns == null)
            return false;
        return !vns.equals(" ");
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * Only date, time and duration go through replaceNonstandardDigits; the other setters store
     * their input unchanged.
     */
    public void setDate(String date) {
        this.date = LocalizationHelper.replaceNonstandardDigits(date);
    }

    public void setDuration(String duration) {
        this.duration = LocalizationHelper.replaceNonstandardDigits(duration);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setRescuemed(String rescuemed) {
        this.rescuemed = rescuemed;
    }

    public void setRescuemedtimes(String rescuemedtimes) {
        this.rescuemedtimes = rescuemedtimes;
    }

    public void setTime(String time) {
        this.time = LocalizationHelper.replaceNonstandardDigits(time);
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVns(String vns) {
        this.vns = vns;
    }

    /**
     * The keys match the getter-derived property names, so the map holds what an object write
     * would store. hasVns is left out of the map.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("date", date);
        result.put("time", time);
        result.put("duration", duration);
        result.put("vns", vns);
        result.put("rescuemed", rescuemed);
        result.put("rescuemedtimes", rescuemedtimes);
        result.put("type", type);
        result.put("trigger", trigger);
        result.put("activity", activity);
        result.put("location", location);
        result.put("note", note);

        return result;
    }

    /**
     * This field order is the Parcel layout, and any change to it must be made the same way in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(duration);
        dest.writeString(vns);
        dest.writeString(rescuemed);
        dest.writeString(rescuemedtimes);
        dest.writeString(type);
        dest.writeString(trigger);
        dest.writeString(activity);
        dest.writeString(location);
        dest.writeString(note);
    }
}
