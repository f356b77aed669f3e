/*
 * Image view that fits each new image, centred, inside the view and switches on double tap between
 * that fitted view and the image at its intrinsic size. In intrinsic-size mode, dragging pans the
 * image. The shared matrix, isScaled, savedMatrix and the tap coordinates carry state from one
 * touch event to the next.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewZoomable extends AppCompatImageView {

    public ImageViewZoomable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Captured at construction and later replaced by new Matrix objects on a double tap or a drag.
     * Each new image reapplies whichever matrix this field holds at that moment.
     */
    Matrix matrix = getImageMatrix();

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable == null) return;
        setScaleType(ScaleType.MATRIX);
        isScaled = true;
        // Uses the current view size, which is zero until the view has been laid out.
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio and centres the result. For example, a 1000x500 image in a
        // 400x400 view is scaled by 0.4 to 400x200 and shifted down by 100.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm == null) return;
        setScaleType(ScaleType.MATRIX);
        isScaled = true;
        RectF src = new RectF(0, 0, bm.getWidth(), bm.getHeight()),
                dst = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    /**
     * Release time of the previous tap, in wall-clock milliseconds, used to detect double taps.
     */
    long lastTapTime = 0;
    float tapX, tapY;
    boolean isButtonPressed = false;
    Matrix savedMatrix;

    /**
     * True while the image is fitted to the view, false while it is shown at intrinsic size.
     */
    boolean isScaled = true;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so multi-touch variants compare equal to the
        // base actions.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isButtonPressed = true;
                // A copy taken at touch-down, so each MOVE applies the total finger offset to this
                // starting matrix instead of adding offsets together.
                savedMatrix = new Matrix(getImageMatrix());
                tapX = event.getX();
                tapY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                isButtonPressed = false;
                long cTime = System.currentTimeMillis();
                // double tap toggles between fit-to-view and original size
                if (cTime - lastTapTime < 200) {

                    if (isScaled) {
                        matrix = new Matrix();
                        int sx = getDrawable().getIntrinsicWidth(),
                                sy = getDrawable().getIntrinsicHeight();
                        // Identity scale, centred. For example, a 1000x500 image in a 400x400 view
                        // gets a translation of (-300, -50), which shows its middle at 1:1.
                        matrix.postTranslate((getWidth() - sx) * 1f / 2, (getHeight() - sy) * 1f / 2);


                    } else {
                        // Refits the image the same way setImageDrawable does.
                        RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
                                dst = new RectF(0, 0, getWidth(), getHeight());
                        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    }
                    setImageMatrix(matrix);
                    isScaled = !isScaled;
                }
                lastTapTime = cTime;
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only at intrinsic size. The translation is the finger's
                // displacement since ACTION_DOWN.
                if (isButtonPressed && !isScaled) {
                    float sx = event.getX() - tapX,
                            sy = event.getY() - tapY;
                    matrix = new Matrix(savedMatrix);
                    matrix.postTranslate(sx, sy);
                    setImageMatrix(matrix);
                }
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }
}
