// Stands in for MPAndroidChart; not the library: a plain chart that keeps its data and draws it simply.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/** A stacked bar: y is the sum of its stack values. Icons are not drawn, so the icon is dropped. */
public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float[] vals, Drawable icon, Object data) {
        super(x, sum(vals), data);
        this.yVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }

    public float[] getYVals() {
        return yVals;
    }
}
