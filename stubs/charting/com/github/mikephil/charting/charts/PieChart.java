// Stands in for MPAndroidChart; not the library: a plain chart that keeps its data and draws it simply.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

/** A ring of slices proportional to the values, each with its value, and text in the hole. */
public class PieChart extends Chart<PieData> {
    private boolean drawCenterText = true;
    private CharSequence centerText;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    /** Kept only: the ring always has its hole here. */
    private boolean drawHoleEnabled = true;
    /** Kept only: the hole is not filled here. */
    private int holeColor = Color.WHITE;
    /** Kept only: no translucent ring is drawn round the hole. */
    private int transparentCircleAlpha = 100;
    /** In percent of the radius. */
    private float holeRadius = 50f;
    private boolean usePercentValues;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** No entry labels are drawn here: this and their colour and size keep nothing. */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Kept only: the chart is not turned by touch here. */
    public boolean isRotationEnabled() {
        return rotationEnabled;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public boolean isDrawHoleEnabled() {
        return drawHoleEnabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHoleEnabled = enabled;
    }

    public int getHoleColor() {
        return holeColor;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public int getTransparentCircleAlpha() {
        return transparentCircleAlpha;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setEntryLabelColor(int color) {
    }

    public void setEntryLabelTextSize(float size) {
    }

    /** When set, each value is handed to the formatter as its percent share of the total. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        PieDataSet set = getData().getDataSetByIndex(0);
        float total = 0f;
        for (PieEntry e : set.getValues()) {
            total += Math.abs(e.getY());
        }
        if (total == 0f) {
            return;
        }
        float textSize = set.getValueTextSize() * dp;
        // Room for the lines and values outside the ring.
        float radius = Math.min(content.width(), content.height()) / 2f / (1f + set.getValueLinePart1Length()) - textSize;
        if (radius <= 0f) {
            return;
        }
        float cx = content.centerX();
        float cy = content.centerY();
        float inner = radius * holeRadius / 100f;
        float ring = (radius + inner) / 2f;
        RectF oval = new RectF(cx - ring, cy - ring, cx + ring, cy + ring);
        float gap = (float) Math.toDegrees(set.getSliceSpace() * dp / ring);
        float outer = radius * (1f + set.getValueLinePart1Length());

        float angle = rotationAngle;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = 360f * Math.abs(e.getY()) / total;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius - inner);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + gap / 2f, Math.max(0f, sweep - gap), false, paint);

            double mid = Math.toRadians(angle + sweep / 2f);
            float cos = (float) Math.cos(mid);
            float sin = (float) Math.sin(mid);
            paint.setStrokeWidth(dp);
            paint.setColor(set.getValueLineColor());
            canvas.drawLine(cx + cos * radius, cy + sin * radius, cx + cos * outer, cy + sin * outer, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(cos < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            paint.setTextSize(textSize);
            paint.setColor(set.getValueTextColor());
            float value = usePercentValues ? Math.abs(e.getY()) / total * 100f : e.getY();
            canvas.drawText(format(set.getValueFormatter(), value), cx + cos * outer, cy + sin * outer, paint);
            angle += sweep;
        }

        if (drawCenterText && centerText != null && inner > 0f) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(12f * dp);
            int width = (int) (inner * 1.4f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
