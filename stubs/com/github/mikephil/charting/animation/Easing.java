// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.animation;

/** Only the names; this stand-in does not animate. */
public class Easing {
    public enum EasingOption { Linear, EaseInOutQuad }
}
