// Stand-in for MPAndroidChart's ILineDataSet: what LineChart draws of a line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    float getCircleRadius();
}
