/*
 * Holds four strings, for seizures, triggers, activities and locations, as one Firebase record.
 * Firebase builds it through the empty constructor and the setters. toMap returns the same four
 * values for database writes, under keys that match the getter property names. Values are stored
 * and returned unchanged, with no digit processing.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class OptionsModel {

    private String seizures;
    private String triggers;
    private String activities;
    private String locations;

    public OptionsModel() {
    }

    public OptionsModel(String seizures, String triggers, String activities, String locations) {
        this.seizures = seizures;
        this.triggers = triggers;
        this.activities = activities;
        this.locations = locations;
    }

    public String getActivities() {
        return activities;
    }

    public String getLocations() {
        return locations;
    }

    public String getSeizures() {
        return seizures;
    }

    public String getTriggers() {
        return triggers;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    public void setLocations(String locations) {
        this.locations = locations;
    }

    public void setSeizures(String seizures) {
        this.seizures = seizures;
    }

    public void setTriggers(String triggers) {
        this.triggers = triggers;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("seizures", seizures);
        result.put("triggers", triggers);
        result.put("activities", activities);
        result.put("locations", locations);

        return result;
    }
}
