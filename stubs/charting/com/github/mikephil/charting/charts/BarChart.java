// Stands in for MPAndroidChart; not the library: a plain chart that keeps its data and draws it simply.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;

/**
 * Stacked bars at their x values with x and y axis labels. A tap selects the bar under it, or
 * clears the selection; there is no zoom or drag.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean scaleYEnabled = true;
    private boolean highlightFullBarEnabled;
    private boolean fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Kept only: no right axis is drawn here. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Nothing zooms here; isScaleYEnabled is kept only. */
    public void setPinchZoom(boolean enabled) {
    }

    public boolean isScaleYEnabled() {
        return scaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    /** No grid background, bar shadow or values above the bars are drawn here: these three keep nothing. */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    /** A tap always selects the whole bar here, so this is kept only. */
    public boolean isHighlightFullBarEnabled() {
        return highlightFullBarEnabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        highlightFullBarEnabled = enabled;
    }

    /** Widens the x range by half a bar on each side, so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        range();
    }

    @Override
    public void setData(BarData data) {
        super.setData(data);
        range();
    }

    /** xMin, xMax, yMin, yMax (10% headroom) of the data, or null without entries; sets xAxis.mAxisRange. */
    private float[] range() {
        BarData data = getData();
        if (data == null) {
            return null;
        }
        float[] r = {Float.MAX_VALUE, -Float.MAX_VALUE, 0f, 0f};
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                r[0] = Math.min(r[0], e.getX());
                r[1] = Math.max(r[1], e.getX());
                float[] stack = stack(e);
                r[2] = Math.min(r[2], stack[0]);
                r[3] = Math.max(r[3], stack[1]);
            }
        }
        if (r[0] > r[1]) {
            return null;
        }
        float pad = fitBars ? data.getBarWidth() / 2f : 0f;
        r[0] -= pad;
        r[1] += pad;
        if (!Float.isNaN(axisLeft.getAxisMinimum())) {
            r[2] = axisLeft.getAxisMinimum();
        }
        if (r[3] <= r[2]) {
            r[3] = r[2] + 1f;
        }
        r[3] += (r[3] - r[2]) * 0.1f;
        xAxis.mAxisRange = r[1] - r[0];
        return r;
    }

    /** The lowest and highest point of a bar: negative values stack down from 0, others up. */
    private static float[] stack(BarEntry e) {
        float[] s = {0f, 0f};
        for (float v : vals(e)) {
            s[v < 0 ? 0 : 1] += v;
        }
        return s;
    }

    private static float[] vals(BarEntry e) {
        return e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
    }

    /** The area of the bars within the content: room is left for the axis labels. */
    private RectF plotRect(RectF content) {
        RectF p = new RectF(content);
        p.top += axisLeft.getTextSize() * dp / 2f;
        if (axisLeft.isEnabled()) {
            p.left += axisLeft.getTextSize() * dp * 4f;
        }
        if (xAxis.isEnabled()) {
            p.bottom -= xAxis.getTextSize() * dp * 1.5f;
        }
        return p;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        float[] r = range();
        if (r == null) {
            return;
        }
        RectF p = plotRect(content);
        float sx = p.width() / (r[1] - r[0]);
        float sy = p.height() / (r[3] - r[2]);
        paint.setStyle(Paint.Style.FILL);
        drawYLabels(canvas, axisLeft, p.left - dp * 4f, Paint.Align.RIGHT, p, r);

        BarData data = getData();
        float half = data.getBarWidth() / 2f;
        canvas.save();
        canvas.clipRect(p);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = p.left + (e.getX() - half - r[0]) * sx;
                float right = p.left + (e.getX() + half - r[0]) * sx;
                float[] vals = vals(e);
                float[] ends = {0f, 0f};
                float[] stack = stack(e);
                float top = p.bottom - (stack[1] - r[2]) * sy;
                for (int j = 0; j < vals.length; j++) {
                    int side = vals[j] < 0 ? 0 : 1;
                    float from = p.bottom - (ends[side] - r[2]) * sy;
                    ends[side] += vals[j];
                    float to = p.bottom - (ends[side] - r[2]) * sy;
                    paint.setColor(set.getColor(j));
                    canvas.drawRect(left, Math.min(from, to), right, Math.max(from, to), paint);

                    String text = format(set.getValueFormatter(), vals[j]);
                    if (text == null || text.isEmpty()) {
                        continue;
                    }
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize() * dp);
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(text, (left + right) / 2f, (from + to) / 2f + paint.getTextSize() / 3f, paint);
                }
                // The selected bar gets a dark grey outline in this stub, unlike MPAndroidChart,
                // which covers it with the data set's translucent highlight colour.
                if (isHighlighted(e.getX(), s)) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dp * 2f);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawRect(left, top, right, p.bottom - (stack[0] - r[2]) * sy, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
        canvas.restore();

        if (!xAxis.isEnabled() || data.getDataSets().isEmpty()) {
            return;
        }
        // One label under each bar of the first data set, skipped where it would overlap the last.
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(xAxis.getTextSize() * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        float y = p.bottom + paint.getTextSize() * 1.2f;
        float lastRight = -Float.MAX_VALUE;
        IBarDataSet set = data.getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float x = set.getEntryForIndex(i).getX();
            String text = format(xAxis.getValueFormatter(), x);
            float cx = p.left + (x - r[0]) * sx;
            float w = paint.measureText(text);
            if (cx - w / 2f < lastRight) {
                continue;
            }
            canvas.drawText(text, cx, y, paint);
            lastRight = cx + w / 2f + dp * 4f;
        }
    }

    /** Five labels from the lowest to the highest value, with a grid line at each. */
    private void drawYLabels(Canvas canvas, YAxis axis, float x, Paint.Align align, RectF p, float[] r) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setTextSize(axis.getTextSize() * dp);
        paint.setTextAlign(align);
        // The padded range is cut into four equal steps here, so labels can land on uneven
        // numbers, unlike MPAndroidChart, which rounds the label step to a round figure.
        for (int k = 0; k <= 4; k++) {
            float value = r[2] + (r[3] - r[2]) * k / 4f;
            float y = p.bottom - p.height() * k / 4f;
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(p.left, y, p.right, y, paint);
            paint.setColor(axis.getTextColor());
            canvas.drawText(format(axis.getValueFormatter(), value), x, y + paint.getTextSize() / 3f, paint);
        }
    }

    private boolean isHighlighted(float x, int dataSetIndex) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight h : highlighted) {
            if (h != null && h.getX() == x && h.getDataSetIndex() == dataSetIndex) {
                return true;
            }
        }
        return false;
    }

    /** A tap selects the bar under it and tells the listener, or clears the selection. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // In this stub the gesture start is reported only when the finger lifts, right before the
        // tap, unlike MPAndroidChart, which reports it on the touch down.
        if (gestureListener != null) {
            gestureListener.onChartGestureStart(event, ChartGesture.NONE);
            gestureListener.onChartSingleTapped(event);
        }
        BarEntry found = null;
        int foundSet = -1;
        float[] r = range();
        if (r != null) {
            RectF p = plotRect(contentRect());
            float x = r[0] + (event.getX() - p.left) / p.width() * (r[1] - r[0]);
            float half = getData().getBarWidth() / 2f;
            for (int s = 0; s < getData().getDataSets().size() && found == null; s++) {
                IBarDataSet set = getData().getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount() && found == null; i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    if (Math.abs(e.getX() - x) <= half) {
                        found = e;
                        foundSet = s;
                    }
                }
            }
        }
        // A second tap on the bar that is already selected keeps it selected here, unlike
        // MPAndroidChart, which clears the selection on such a tap.
        if (found != null) {
            Highlight h = new Highlight(found.getX(), foundSet);
            highlightValues(new Highlight[]{h});
            if (selectionListener != null) {
                selectionListener.onValueSelected(found, h);
            }
        } else {
            highlightValues(null);
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        }
        if (gestureListener != null) {
            gestureListener.onChartGestureEnd(event, ChartGesture.SINGLE_TAP);
        }
        performClick();
        return true;
    }
}
