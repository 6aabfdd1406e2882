/*
 * Holds one entry of the medication list, whose kind is set by the constructor used: a medication
 * with dose, times, schedule, reminder flag and image; a diet entry that wraps a DietModelCard and
 * copies its start and end dates; or a header row carrying only text in name. Items are passed
 * around as Parcelables, so writeToParcel and the Parcel constructor must keep the same field
 * order. The Bitmap and the DietModelCard are not written, so an unparcelled item has both null.
 * Static helpers turn the reminder flag and times array into strings.
 */
package com.belmelio.epilepsyjournal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.belmelio.epilepsyjournal.firebase_models.DietModelCard;

public class MedicationItem implements Parcelable {
    /**
     * Values stored in type to mark which kind of item this is; type is the last int in the
     * Parcel.
     */
    public static final int PHARMA_MEDS = 0;
    public static final int KETO_MEDS = 1;
    public static final int HEADER_MEDS = 2;

    private long id;
    private String startTime;
    private String endTime;
    private String name;
    private String dose;
    /**
     * Starts as four null slots; the header and diet constructors keep this default, while the
     * medication constructor and setTimes store the given array reference itself.
     */
    private String[] times = new String[4];
    private int frequency;
    private int dayofweek;
    private boolean reminder;
    private String imageName;
    private Bitmap image;
    private int requestCode;

    private int type;

    private DietModelCard dietModelCard;

    /**
     * Leaves type at 0, which equals PHARMA_MEDS, with every other field at its default.
     */
    public MedicationItem() {
    }

    public MedicationItem(long id, String startTime, String endTime, String name, String dose,
                          String[] times, int frequency, int dayofweek, boolean reminder,
                          String imageName, Bitmap image, int requestCode) {
        this.type = PHARMA_MEDS;

        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.name = name;
        this.dose = dose;
        this.times = times;
        this.frequency = frequency;
        this.dayofweek = dayofweek;
        this.reminder = reminder;
        this.imageName = imageName;
        this.image = image;
        this.requestCode = requestCode;
    }

    public MedicationItem(DietModelCard dm) {
        this.type = KETO_MEDS;

        dietModelCard = dm;
        startTime = dm.getDate_start();
        endTime = dm.getDate_end();
    }

    /**
     * Header rows set reminder to true and keep the header text in name.
     */
    public MedicationItem(String header_text) {
        this.type = HEADER_MEDS;
        this.reminder = true;

        this.name = header_text;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one without the other
     * makes later fields read shifted values.
     */
    private MedicationItem(Parcel in) {
        id = in.readLong();
        startTime = in.readString();
        endTime = in.readString();
        name = in.readString();
        dose = in.readString();
        times = in.createStringArray();
        frequency = in.readInt();
        dayofweek = in.readInt();
        // The reminder flag travels as an int, 1 for true and 0 for false.
        reminder = in.readInt() == 1;
        imageName = in.readString();
        requestCode = in.readInt();

        type = in.readInt();
    }

    public static final Parcelable.Creator<MedicationItem> CREATOR = new Parcelable.Creator<MedicationItem>() {
        @Override
        public MedicationItem createFromParcel(Parcel in) {
            return new MedicationItem(in);
        }

        @Override
        public MedicationItem[] newArray(int size) {
            return new MedicationItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(name);
        dest.writeString(dose);
        dest.writeStringArray(times);
        dest.writeInt(frequency);
        dest.writeInt(dayofweek);
        dest.writeInt(reminder ? 1 : 0);
        dest.writeString(imageName);
        dest.writeInt(requestCode);

        dest.writeInt(type);
    }

    /**
     * Uses the same 1/0 encoding that writeToParcel uses for the flag.
     */
    public static String reminderToString(boolean reminder) {
        return reminder ? "1" : "0";
    }

    /**
     * Appends each entry followed by an underscore, keeping the trailing one: {"a", "b"} gives
     * "a_b_", an empty array gives "", a null entry appears as the text null, and a null array
     * throws NullPointerException.
     */
    public static String timesToString(String[] times) {
        String str = "";
        for (int i = 0; i < times.length; i++) {
            str += times[i] + "_";
        }

        return str;
    }

    public int getDayofweek() {
        return dayofweek;
    }

    public DietModelCard getDietModelCard() {
        return dietModelCard;
    }

    public String getDose() {
        return dose;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getFrequency() {
        return frequency;
    }


    public long getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getImageName() {
        return imageName;
    }

    public String getName() {
        return name;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getStartTime() {
        return startTime;
    }

    public String[] getTimes() {
        return times;
    }

    /**
     * For a header or diet item, the default four null slots give "null_null_null_null_".
     */
    public String getTimesString() {
        return timesToString(getTimes());
    }

    public int getType() {
        return type;
    }



    public boolean isReminder() {
        return reminder;
    }

    public void setDayofweek(int dayofweek) {
        this.dayofweek = dayofweek;
    }

    public void setDietModelCard(DietModelCard dietModelCard) {
        this.dietModelCard = dietModelCard;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTimes(String[] times) {
        this.times = times;
    }

    public void setType(int type) {
        this.type = type;
    }
}
