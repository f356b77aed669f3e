package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A triangle pointing down from the autotake info card to the status card below it. It is filled
 * like a CardView on the current theme: light cards on a light background, dark ones otherwise.
 */
public class ArrowView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float[] hsv = new float[3];
        Color.colorToHSV(ContextExtensionsKt.getColorFromAttr(context, android.R.attr.colorBackground, new TypedValue(), true), hsv);
        paint.setColor(hsv[2] > 0.5f ? 0xffffffff : 0xff424242);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w / 2f, h);
        path.close();
        canvas.drawPath(path, paint);
    }
}
