/*
 * Holds one series of bar values with its color; getValue indexes the shared array directly,
 * without bounds handling.
 */
package com.belmelio.epilepsyjournal.helper_classes;

//To be used with bargraph in statistics
public class DataBars {

    private int [] values;
    private int color;

    public DataBars(int [] values, int color) {
        this.values = values;
        this.color = color;
    }

    public int getValue(int index) {
        return values[index];
    }

    public int getColor() {
        return color;
    }
}
