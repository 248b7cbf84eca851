package com.github.mikephil.charting.data;

/** Stand-in for the chart library (not served here): one slice's value and label. */
public class PieEntry {
    private final float value;

    /** The label is not drawn by this stand-in. */
    public PieEntry(float value, String label) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
