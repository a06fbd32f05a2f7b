// Stand-in for MPAndroidChart's LineData: the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = new ArrayList<ILineDataSet>(dataSets);
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * Does nothing here; MPAndroidChart sets it on each data set.
     */
    public void setDrawValues(boolean enabled) {
    }
}
