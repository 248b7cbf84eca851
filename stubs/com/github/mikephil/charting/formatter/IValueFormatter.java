package com.github.mikephil.charting.formatter;

/** Stand-in for the chart library (not served here): turns a slice's value into its label. */
public interface IValueFormatter {
    String getFormattedValue(float value);
}
