// Stand-in for MPAndroidChart's YAxis: an inverted axis puts its minimum at the top.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean mInverted = false;

    public void setInverted(boolean enabled) {
        mInverted = enabled;
    }

    public boolean isInverted() {
        return mInverted;
    }

    public void setDrawZeroLine(boolean enabled) {
    }
}
