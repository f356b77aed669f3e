/*
 * Draws four white corner brackets, each made of two 80-pixel lines starting 20 pixels in from the
 * view's edges, over whatever lies beneath the view.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

class FrameOverlay extends View {
    Paint paint;
    int width, height;

    public FrameOverlay(Context context) {
        super(context);
        paint = new Paint();
        // Alpha 230 of 255 keeps the lines slightly see-through.
        paint.setARGB(230, 255, 255, 255);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These hold encoded MeasureSpec values rather than pixel sizes; onDraw replaces them with
        // the laid-out size before drawing.
        width = widthMeasureSpec;
        height = heightMeasureSpec;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        width = getWidth();
        height = getHeight();

        canvas.drawLine(20, 20, 100, 20, paint);
        canvas.drawLine(20, 20, 20, 100, paint);

        // For example, with a width of 720 the top-right horizontal stroke runs from x = 700 to x
        // = 620.
        canvas.drawLine(width - 20, 20, width - 100, 20, paint);
        canvas.drawLine(width - 20, 20, width - 20, 100, paint);

        canvas.drawLine(20, height - 20, 100, height - 20, paint);
        canvas.drawLine(20, height - 20, 20, height - 100, paint);

        canvas.drawLine(width - 20, height - 20, width - 100, height - 20, paint);
        canvas.drawLine(width - 20, height - 20, width - 20, height - 100, paint);

    }
}
