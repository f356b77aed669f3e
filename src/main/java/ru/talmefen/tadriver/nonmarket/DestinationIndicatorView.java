/*
 * Draws one stop marker on a vertical route line: an outlined filled circle centered in the view,
 * with line segments above, below, both or neither depending on the stop's role. setType chooses
 * the role and requests a redraw. onSizeChanged computes the center and circle bounds that onDraw
 * uses, so drawing relies on the view having been sized first.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DestinationIndicatorView extends View {
    /**
     * SINGLE draws no segment, START only the lower one, END only the upper one and MIDDLE both.
     */
    enum IndicatorType {
        SINGLE, START, MIDDLE, END
    }

    private IndicatorType indicatorType = IndicatorType.SINGLE;
    private Paint strokePaint, startPaint, endPaint, midPaint;
    private RectF oval, ovalStroke;

    private int height;
    private int halfHeight;
    private int halfWidth;

    public DestinationIndicatorView(Context context) {
        super(context);
        initColors();
    }

    public DestinationIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public DestinationIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    public void setType(IndicatorType indicatorType) {
        this.indicatorType = indicatorType;
        invalidate();
    }

    /**
     * Start and single stops are filled with the OK color, end stops with the error color and
     * middle stops with the mark background; the outline and segments use the accent color.
     */
    private void initColors() {
        strokePaint = new Paint();
        strokePaint.setColor(getContext().getResources().getColor(R.color.colorAccent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
        startPaint = new Paint();
        startPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationOK));
        startPaint.setStyle(Paint.Style.FILL);
        endPaint = new Paint();
        endPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationError));
        endPaint.setStyle(Paint.Style.FILL);
        midPaint = new Paint();
        midPaint.setColor(getContext().getResources().getColor(R.color.colorDestinationMarkBg));
        midPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        halfWidth = w / 2;
        // The radius is a sixth of the width. A 60 by 90 px view gets center (30,45), radius 10
        // and oval (20,35)-(40,55). The outline bounds are one pixel larger on each side,
        // (19,34)-(41,56).
        int dx=w/6;
        height = h;
        halfHeight = h / 2;
        oval = new RectF(halfWidth - dx, halfHeight - dx, halfWidth + dx, halfHeight + dx);
        ovalStroke = new RectF(halfWidth - dx - 1, halfHeight - dx - 1, halfWidth + dx + 1, halfHeight + dx + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indicatorType != IndicatorType.START && indicatorType != IndicatorType.SINGLE)
            canvas.drawLine(halfWidth, 0, halfWidth, halfHeight, strokePaint);
        if (indicatorType != IndicatorType.END && indicatorType != IndicatorType.SINGLE) {
            canvas.drawLine(halfWidth, halfHeight, halfWidth, height, strokePaint);
        }
        // MIDDLE is the only case the switch leaves on this default.
        Paint paint = midPaint;
        switch (indicatorType) {
            case START:
            case SINGLE:
                paint=startPaint;
                break;
            case END:
                paint=endPaint;
                break;
        }
        // The outline is drawn first and the fill on top, so the fill covers the inside of the
        // outline's ring.
        canvas.drawOval(ovalStroke, strokePaint);
        canvas.drawOval(oval, paint);
    }
}
