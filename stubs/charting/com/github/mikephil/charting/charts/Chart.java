// Stands in for MPAndroidChart; not the library: a plain chart that keeps its data and draws it simply.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** A view that holds chart data and draws it plainly; no animation, zoom or drag. */
public abstract class Chart<T extends ChartData<?>> extends View {
    static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float dp;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private T data;
    protected Highlight[] highlighted;
    protected OnChartValueSelectedListener selectionListener;
    protected OnChartGestureListener gestureListener;
    /** In dp: left, top, right, bottom. */
    private final float[] extraOffsets = new float[4];

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    /** Kept only: no legend is drawn here. */
    public Legend getLegend() {
        return legend;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
    }

    public void setExtraBottomOffset(float offset) {
        extraOffsets[3] = offset;
    }

    /** Null clears the selection. The listener is not called. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** No animation here: the chart is redrawn at once. */
    public void animateY(int durationMillis, Easing easing) {
        invalidate();
    }

    static String format(ValueFormatter formatter, float value) {
        return (formatter != null ? formatter : DEFAULT_FORMATTER).getFormattedValue(value);
    }

    /** The view less its padding and extra offsets. */
    protected RectF contentRect() {
        return new RectF(getPaddingLeft() + extraOffsets[0] * dp, getPaddingTop() + extraOffsets[1] * dp,
                getWidth() - getPaddingRight() - extraOffsets[2] * dp,
                getHeight() - getPaddingBottom() - extraOffsets[3] * dp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        drawChart(canvas, contentRect());
    }

    protected abstract void drawChart(Canvas canvas, RectF content);
}
