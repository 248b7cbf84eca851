package com.github.mikephil.charting.components;

/**
 * Stand-in for the chart library (not served here): a part of a chart that can be switched off.
 */
public class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
