package com.belmelio.epilepsyjournal;

/**
 * Data for one card in CalendarAdapter. The constructor used fixes the card type. Fields that
 * constructor does not set stay null or false.
 */
public class CalendarItem {

    /**
     * These values are also the RecyclerView view types, so they must stay distinct.
     */
    public static final int SEIZURE = 1;
    public static final int NOTE = 2;
    public static final int KETONES = 3;
    private String time;
    private String duration;
    private String seizureType;
    private String trigger;
    private String activity;
    private String location;
    private String noteText;
    private String ketoneUrine;
    private String ketoneBlood;
    private String specificGravity;
    private String glucoseBlood;
    private String fluid;
    private boolean rescuemed;
    private boolean vns;
    private boolean note;
    private boolean night;
    /**
     * Links the card to an entry in an outside items list. CalendarAdapter never reads it.
     */
    private int arraypos;
    private int type;

    /**
     * Constructor for a Seizure card used in CalendarAdapter.
     * @param arraypos The position number of the items array in the CalendarAdapter ArrayList.
     * @param time The Storage time formatted as hh:mm in a String.
     * @param duration The Storage duration.
     * @param seizureType The Storage seizureType.
     * @param rescuemed The Storage rescuemed.
     * @param vns The Storage vns.
     * @param note The Storage note.
     * @param trigger The Storage trigger.
     * @param activity The Storage activity.
     * @param location The Storage location.
     */
    public CalendarItem(int arraypos, String time, String duration, String seizureType, boolean rescuemed, boolean vns, boolean note, String trigger, String activity, String location) {
        // Ketone fields and noteText stay null, and night stays false.
        this.arraypos = arraypos;
        this.time = time;
        this.duration = duration;
        this.seizureType = seizureType;
        this.rescuemed = rescuemed;
        this.vns = vns;
        this.note = note;
        this.trigger = trigger;
        this.activity = activity;
        this.location = location;
        this.type = SEIZURE;
    }

    /**
     * Constructor for a Note card used in CalendarAdapter.
     * @param arraypos The position number of the items array in the CalendarAdapter ArrayList.
     * @param noteText The Storage notes field.
     */
    public CalendarItem(int arraypos, String noteText) {
        // The note flag stays false even though note text is set, so getCardNote reports false for
        // note cards.
        this.arraypos = arraypos;
        this.noteText = noteText;
        // A fixed string that is not a clock time. The adapter never shows a note card's time. As
        // a string, "99:99" sorts after every "HH:mm" value.
        this.time = "99:99";
        this.type = NOTE;
    }

    /**
     * Constructor for a Ketone card used in CalendarAdapter.
     * @param arraypos The position number of the items array in the CalendarAdapter ArrayList.
     * @param time The Storage time formatted as hh:mm in a String.
     * @param ketoneUrine The Storage urine field.
     * @param ketoneBlood The Storage blood field.
     * @param specificGravity The Storage gravity field.
     * @param glucoseBlood The Storage glucose field.
     * @param fluid The Storage fluid field.
     * @param note The Storage note field or not.
     * @param night true if the reading was taken at night.
     */
    public CalendarItem(int arraypos, String time, String ketoneUrine, String ketoneBlood, String specificGravity, String glucoseBlood, String fluid, boolean note, boolean night) {
        // Seizure fields and noteText stay null, and rescuemed and vns stay false.
        this.arraypos = arraypos;
        this.time = time;
        this.ketoneUrine = ketoneUrine;
        this.ketoneBlood = ketoneBlood;
        this.specificGravity = specificGravity;
        this.glucoseBlood = glucoseBlood;
        this.fluid = fluid;
        this.type = KETONES;
        this.note = note;
        this.night = night;
    }

    /**
     * Gets the current arraypos value.
     * @return Storage arraypos.
     */
    public int getArraypos() {
        return arraypos;
    }

    /**
     * Gets the Storage activity field.
     * @return The activity field of a Storage object as a String or null.
     */
    public String getCardActivity() {
        return activity;
    }

    /**
     * Gets the Storage duration field.
     * @return The duration field of a Storage object as a String or null.
     */
    public String getCardDuration() {
        return duration;
    }

    /**
     * Gets the Storage location field.
     * @return The location field of a Storage object as a String or null.
     */
    public String getCardLocation() {
        return location;
    }

    /**
     * Gets whether the Storage object has a Note or not.
     * @return Storage note as a boolean.
     */
    public boolean getCardNote() {
        // True when the entry has a note attached. The adapter then shows the note icon.
        return note;
    }

    /**
     * Gets a Storage object's Notes.
     * @return The note field of a Storage object as a String or null.
     */
    public String getCardNoteText() {
        return noteText;
    }

    /**
     * Gets the Storage seizureType field.
     * @return The seizureType field of a Storage object as a String or null.
     */
    public String getCardSeizureType() {
        return seizureType;
    }

    /**
     * Gets the Storage time field.
     * @return The time field of a Storage object as a String or null.
     */
    public String getCardTime() {
        return time;
    }

    /**
     * Gets the Storage trigger field.
     * @return The trigger field of a Storage object as a String or null.
     */
    public String getCardTrigger() { return trigger; }

    /**
     * Gets the type of object type of this CalendarItem object.
     * @return SEIZURE, NOTE or KETONES.
     */
    public int getCardType() {
        // Set only by the constructors. With no setter, a card cannot change type.
        return type;
    }

    /**
     * Gets the Storage fluid field.
     * @return The fluid field of a Storage object as a String or null.
     */
    public String getFluid() {
        return fluid;
    }

    /**
     * Gets the Storage glucoseBlood field.
     * @return The glucoseBlood field of a Storage object as a String or null.
     */
    public String getGlucoseBlood() {
        return glucoseBlood;
    }

    /**
     * Gets the Storage ketoneBlood field.
     * @return The ketoneBlood field of a Storage object as a String or null.
     */
    public String getKetoneBlood() {
        return ketoneBlood;
    }

    /**
     * Gets the Storage ketoneUrine field.
     * @return The ketoneUrine field of a Storage object as a String or null.
     */
    public String getKetoneUrine() {
        return ketoneUrine;
    }

    /**
     * Gets the Storage rescuemed field.
     * @return True or false if this seizure event used rescue medication.
     */
    public boolean getRescueMed() {
        return rescuemed;
    }

    /**
     * Gets the Storage specificGravity field.
     * @return The specificGravity field of a Storage object as a String or null.
     */
    public String getSpecificGravity() {
        return specificGravity;
    }

    /**
     * Gets the Storage vns field.
     * @return True or false if this seizure event used VNS.
     */
    public boolean getVns() {
        return vns;
    }

    /**
     * Gets the night field.
     * @return true if night, false otherwise
     */
    public boolean isNight() {
        return night;
    }

    /**
     * Sets the arraypos value to link the CalendarAdapter data items to the ArrayList items array.
     * @param arraypos The position number of items in the items ArrayList.
     */
    public void setArraypos(int arraypos) {
        // Nothing here checks the range. The value must be kept in step with the position it names
        // in the outside list.
        this.arraypos = arraypos;
    }

    /**
     * Sets the activity field.
     * @param activity The data to insert in the Storage object as a String.
     */
    public void setCardActivity(String activity) {
        // Setters never change the card type. A field that the card's type does not display stays
        // hidden.
        this.activity = activity;
    }

    /**
     * Sets the duration field.
     * @param duration The data to insert in the Storage object as a String.
     */
    public void setCardDuration(String duration) {
        this.duration = duration;
    }

    /**
     * Sets the location field.
     * @param location The data to insert in the Storage object as a String.
     */
    public void setCardLocation(String location) {
        this.location = location;
    }

    /**
     * Sets the note field.
     * @param note The data to insert in the Storage object as a boolean.
     */
    public void setCardNote(boolean note) {
        this.note = note;
    }

    /**
     * Sets the note text field.
     * @param noteText The data to insert in the Storage object as a String.
     */
    public void setCardNoteText(String noteText) {
        this.noteText = noteText;
    }

    /**
     * Sets the seizureType field.
     * @param seizureType The data to insert in the Storage object as a String.
     */
    public void setCardSeizureType(String seizureType) {
        this.seizureType = seizureType;
    }

    /**
     * Sets the time field.
     * @param time The data to insert in the Storage object as a String.
     */
    public void setCardTime(String time) {
        this.time = time;
    }

    /**
     * Sets the trigger field.
     * @param trigger The data to insert in the Storage object as a String.
     */
    public void setCardTrigger(String trigger) {
        this.trigger = trigger;
    }

    /**
     * Sets the fluid field.
     * @param fluid The fluid field of a Storage object as a String or null.
     */
    public void setFluid(String fluid) {
        this.fluid = fluid;
    }

    /**
     * Sets the Storage glucoseBlood field.
     * @param glucoseBlood The data to insert in the Storage object as a String.
     */
    public void setGlucoseBlood(String glucoseBlood) {
        this.glucoseBlood = glucoseBlood;
    }

    /**
     * Sets the Storage ketoneBlood field.
     * @param ketoneBlood The data to insert in the Storage object as a String.
     */
    public void setKetoneBlood(String ketoneBlood) {
        this.ketoneBlood = ketoneBlood;
    }

    /**
     * Sets the Storage ketoneUrine field.
     * @param ketoneUrine The data to insert in the Storage object as a String.
     */
    public void setKetoneUrine(String ketoneUrine) {
        this.ketoneUrine = ketoneUrine;
    }

    /**
     * Sets the Storage rescuemed field.
     * @param rescuemed The data to insert in the Storage object as a boolean.
     */
    public void setRescueMed(boolean rescuemed) {
        this.rescuemed = rescuemed;
    }

    /**
     * Sets the Storage specificGravity field.
     * @param specificGravity The data to insert in the Storage object as a String.
     */
    public void setSpecificGravity(String specificGravity) {
        this.specificGravity = specificGravity;
    }

    /**
     * Sets the Storage vns field.
     * @param vns The data to insert in the Storage object as a boolean.
     */
    public void setVns(boolean vns) {
        this.vns = vns;
    }
}
