// Stand-in for MPAndroidChart's LineDataSet: entries drawn as one line in a colour, a width and a
// circle radius. Fill and circle-hole calls are kept but not drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private int mColor = 0xFF000000;
    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = new ArrayList<Entry>(entries);
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleColor(int color) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setFillColor(int color) {
    }
}
