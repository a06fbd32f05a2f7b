// Stand-in for MPAndroidChart's LineChart: a View that draws each data set as a line through its
// entries, over the x axis range and the left axis range (inverted when set). Touch, zoom,
// animation and description calls are kept but do nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void setDescription(Description description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void animateX(int durationMillis) {
    }

    /** The pixel x of a value on the x axis. */
    private float toPixelX(float x) {
        float mmRange = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        return getWidth() * (x - mXAxis.getAxisMinimum()) / mmRange;
    }

    /** The pixel y of a value on the left axis: its minimum at the bottom, or at the top inverted. */
    private float toPixelY(float y) {
        float mmShare = (y - mAxisLeft.getAxisMinimum()) / (mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        return mAxisLeft.isInverted() ? getHeight() * mmShare : getHeight() * (1f - mmShare);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        for (ILineDataSet mmSet : mData.getDataSets()) {
            mPaint.setColor(mmSet.getColor());
            mPaint.setStrokeWidth(mmSet.getLineWidth());
            List<Entry> mmEntries = mmSet.getEntries();
            for (int i = 0; i < mmEntries.size(); i++) {
                float mmX = toPixelX(mmEntries.get(i).getX());
                float mmY = toPixelY(mmEntries.get(i).getY());
                if (i > 0) {
                    canvas.drawLine(toPixelX(mmEntries.get(i - 1).getX()), toPixelY(mmEntries.get(i - 1).getY()), mmX, mmY, mPaint);
                }
                canvas.drawCircle(mmX, mmY, mmSet.getCircleRadius(), mPaint);
            }
        }
    }
}
