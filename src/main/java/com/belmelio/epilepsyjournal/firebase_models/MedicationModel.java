/*
 * Mirrors a MedicationItem as a flat Firebase record and converts it back. The MedicationItem
 * constructor copies every field and passes the start, end and times strings through
 * LocalizationHelper.replaceNonstandardDigits. The setters that Firebase uses store values as
 * given. toMap yields the same fields for database writes, and toMedicationItem rebuilds an item
 * by splitting the times string on underscores.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;
import com.belmelio.epilepsyjournal.MedicationItem;

import java.util.HashMap;
import java.util.Map;

public class MedicationModel {

    private long id;
    private String startDate;
    private String endDate;
    private String name;
    private String dose;
    private String times;
    private int frequency;
    private int dayofweek;
    private boolean reminder;
    private String imagename;
    private int requestcode;

    /**
     * Empty constructor for Firebase, which then fills the fields through the setters.
     */
    public MedicationModel() {
    }

    /**
     * startDate and endDate come from the item's getStartTime and getEndTime. times comes from
     * getTimesString and is the string that toMedicationItem later splits on underscores.
     */
    public MedicationModel(MedicationItem medicationItem) {
        this.id = medicationItem.getId();
        this.startDate = LocalizationHelper.replaceNonstandardDigits(medicationItem.getStartTime());
        this.endDate = LocalizationHelper.replaceNonstandardDigits(medicationItem.getEndTime());
        this.name = medicationItem.getName();
        this.dose = medicationItem.getDose();
        this.times = LocalizationHelper.replaceNonstandardDigits(medicationItem.getTimesString());
        this.frequency = medicationItem.getFrequency();
        this.dayofweek = medicationItem.getDayofweek();
        this.reminder = medicationItem.isReminder();
        this.imagename = medicationItem.getImageName();
        this.requestcode = medicationItem.getRequestCode();
    }

    /**
     * Leaves every other field at its default (0, false or null). A model built this way has a
     * null times, so toMedicationItem cannot be called on it until setTimes has been used.
     */
    public MedicationModel(String name, String dose) {
        this.name = name;
        this.dose = dose;
    }

    public int getDayofweek() {
        return dayofweek;
    }

    public String getDose() {
        return dose;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getId() {
        return id;
    }

    public String getImagename() {
        return imagename;
    }

    public String getName() {
        return name;
    }

    /**
     * Because this boolean getter uses a get prefix, Firebase maps it to the property reminder,
     * which matches the map key.
     */
    public boolean getReminder() {
        return reminder;
    }

    public int getRequestcode() {
        return requestcode;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTimes() {
        return times;
    }

    public void setDayofweek(int dayofweek) {
        this.dayofweek = dayofweek;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setImagename(String imagename) {
        this.imagename = imagename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public void setRequestcode(int requestcode) {
        this.requestcode = requestcode;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTimes(String times) {
        this.times = times;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("startDate", startDate);
        result.put("endDate", endDate);
        result.put("name", name);
        result.put("dose", dose);
        result.put("times", times);
        result.put("frequency", frequency);
        result.put("dayofweek", dayofweek);
        result.put("reminder", reminder);
        result.put("imagename", imagename);
        result.put("requestcode", requestcode);

        return result;
    }

    /**
     * times must not be null. It is split on underscores, so "08:00_20:00" becomes the two entries
     * "08:00" and "20:00". The argument after imagename is always passed as null.
     */
    public MedicationItem toMedicationItem() {
        return new MedicationItem(id, startDate, endDate, name, dose, times.split("_"), frequency, dayofweek, reminder, imagename, null, requestcode);
    }
}
