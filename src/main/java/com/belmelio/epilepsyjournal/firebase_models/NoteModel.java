/*
 * A note record in the shape Firebase maps by reflection: a no-argument constructor plus getters
 * and setters. toMap gives the same three fields as a key-value map.
 */
package com.belmelio.epilepsyjournal.firebase_models;

import com.google.firebase.database.Exclude;
import com.belmelio.epilepsyjournal.LocalizationHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One calendar note: its date as "yyyy-MM-dd" and the note text.
 */
public class NoteModel {

    private long id;
    private String date;
    private String note;

    /**
     * Firebase needs a public no-argument constructor for class mapping.
     */
    public NoteModel() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        // What is stored is the result of LocalizationHelper.replaceNonstandardDigits, so getDate
        // can differ from the string passed in.
        this.date = LocalizationHelper.replaceNonstandardDigits(date);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // id goes in boxed as a Long; a null date or note stays a null value, which HashMap
        // accepts.
        result.put("id", id);
        result.put("date", date);
        result.put("note", note);

        return result;
    }
}
