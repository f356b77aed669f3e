/*
 * Shows a small draggable window over other apps with the current order's waiting time, a blinking
 * status light and the running total, refreshed from the owning service. The owner checks
 * canBeShown and, if needed, calls requestPermission, then calls show() to inflate and attach the
 * window before setOrder(), because each refresh writes into views that show() looks up. While the
 * order is active a Handler reruns the calculation every second until the status passes
 * STATUS_IN_PROGRESS. hide() stops that loop, detaches the window and saves its position as
 * fractions of the screen size for the next show(). Window coordinates count from the bottom-left
 * corner, so vertical touch motion is inverted.
 */
package ru.talmefen.tadriver.nonmarket;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

class ExternalTaxometer {
    static final String ASK_PERMISSION = "external_taxometer_ask_permission";

    /**
     * Implemented by the owner and called when a touch ends with less than TOUCH_DELTA pixels of
     * net movement.
     */
    static interface Callback {
        void onClick();
    }

    private final SharedPreferences mPref;
    private final WindowManager mWindowManager;
    private final DisplayMetrics mDisplayMetrics;
    private final Context mContext;
    private boolean mIsViewShown = false;
    private View mView;
    private WindowManager.LayoutParams mParams;
    /**
     * Created on the constructing thread, so the update loop and the delayed restore animation run
     * on that thread's looper.
     */
    private final Handler mHandler = new Handler();
    /**
     * Interval in milliseconds between recalculations while the order is active.
     */
    private final int UPDATE_DELAY = 1000;
    private final Callback mCallback;
    private ImageView mIvStatus;
    private TextView mTvWaiting;
    private TextView mTvTotal;
    /**
     * Last formatted waiting time; the status light flips only when this text changes.
     */
    private String mLastWaitTime;
    /**
     * Selects which of the two light images is shown; toggled each time the waiting-time text
     * changes.
     */
    private boolean mTickTock;
    private Order mCurrentOrder;

    ExternalTaxometer(Context context, SharedPreferences pref, Callback callback) {
        mContext = context;
        mPref = pref;
        mCallback = callback;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
    }

    Order getCurrentOrder() {
        return mCurrentOrder;
    }

    /**
     * Statuses up to STATUS_IN_PROGRESS are treated as still running and start the one-second
     * loop, with an immediate run so the display updates without waiting; later statuses get a
     * single calculation and no loop.
     */
    void setOrder(Order order) {
        this.mCurrentOrder = order;

        if (mCurrentOrder.status <= CommonFunctions.STATUS_IN_PROGRESS) {
            // Clears a run already queued by an earlier setOrder before scheduling a new one.
            mHandler.removeCallbacks(mUpdateCallback);
            mHandler.postDelayed(mUpdateCallback, UPDATE_DELAY);
            mUpdateCallback.run();
        } else {
            // The context must be a TalmefenService, or this cast throws ClassCastException.
            TalmefenService service = (TalmefenService) mContext;
            updateInfo(mCurrentOrder.calculateTotal(service.getTimestampWithTimeCorrection(),
                    service.getSpecialZones()));
        }
    }


    /**
     * Each run recomputes the total from the service's corrected clock and special zones and
     * redraws; it reschedules itself only while the status is at most STATUS_IN_PROGRESS, and a
     * canceled order also closes the window.
     */
    final private Runnable mUpdateCallback = new Runnable() {
        @Override
        public void run() {
            Log.d("TADRIVER", "external taxometer update");
            TalmefenService service = (TalmefenService) mContext;
            Order.CalculationResult result = mCurrentOrder.calculateTotal(service.getTimestampWithTimeCorrection(),
                    service.getSpecialZones());

            updateInfo(result);

            if (mCurrentOrder.status > CommonFunctions.STATUS_IN_PROGRESS) {
                Log.d("TADRIVER", "external taxometer status changed, update interrupted: " + mCurrentOrder.status);
                mHandler.removeCallbacks(mUpdateCallback);

                if (mCurrentOrder.status == CommonFunctions.STATUS_CANCELED) {
                    ExternalTaxometer.this.hide();
                }
                return;
            }

            mHandler.postDelayed(mUpdateCallback, UPDATE_DELAY);
        }
    };

    /**
     * Needs show() to have run, since the light and both text views are assigned there. The light
     * blinks only while waiting counts, meaning status WAITING_FOR_CLIENT, or IN_PROGRESS with
     * start_waiting above 0; otherwise it stays grey.
     */
    private void updateInfo(Order.CalculationResult result) {
        if ((mCurrentOrder.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT) || ((mCurrentOrder.status == CommonFunctions.STATUS_IN_PROGRESS) && (mCurrentOrder.start_waiting > 0))) {
            String wt = Order.timeToStr(result.waitingTime);
            // Two updates that format to the same text keep the current image, and the next
            // differing text switches grey to red or back, so the blink rate follows the text's
            // resolution rather than UPDATE_DELAY.
            if (!wt.equals(mLastWaitTime)) {
                mTickTock = !mTickTock;
                mLastWaitTime = wt;
            }

            if (mTickTock) {
                mIvStatus.setImageResource(R.drawable.traffic_light_grey);
            } else {
                mIvStatus.setImageResource(R.drawable.traffic_light_red_crop);
            }
        } else {
            mIvStatus.setImageResource(R.drawable.traffic_light_grey);
        }
        mTvWaiting.setText(Order.timeToStr(result.waitingTime));
        // Colors are ARGB: opaque dark green when no waiting time has accrued, opaque red once it
        // is positive.
        if (result.waitingTime <= 0) {
            mTvWaiting.setTextColor(0xFF007700);
        } else {
            mTvWaiting.setTextColor(0xFFFF0000);
        }

        // The total is rounded with the tariff's rounding step and followed by a space and the
        // currency name for the order's unit.
        String total = TDecimal.roundPrice(result.total, mCurrentOrder.tarif.rounding_price) + " " + mContext.getResources().getString(CommonFunctions.getCurrencyId2(mCurrentOrder.unit));
        mTvTotal.setText(total);
    }

    boolean getViewShown() {
        return mIsViewShown;
    }

    /**
     * Below API 23 the overlay permission is granted at install time, so only newer systems need
     * the runtime check.
     */
    static boolean canBeShown(Context context) {
        boolean isOk = false;
        if (Build.VERSION.SDK_INT < 23) {
            isOk = true;
        } else if (Settings.canDrawOverlays(context)) {
            isOk = true;
        }
        return isOk;
    }

    /**
     * Opens the system screen where the user allows this package to draw over other apps; on older
     * systems nothing happens.
     */
    static void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    /**
     * x and y are given from the top-left, and the call does nothing if the window is already
     * shown. With restorePosition the window first appears at (x, y) and then slides to the saved
     * position clamped to the screen; otherwise it opens directly at the saved position.
     */
    void show(int x, int y, boolean restorePosition) {
        if (!this.mIsViewShown && mWindowManager != null) {
            mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);

            // Gravity is BOTTOM, so y becomes a distance from the bottom edge; for example, on a
            // 1920-pixel-high screen y = 300 turns into 1620.
            y = mDisplayMetrics.heightPixels - y;

            mView = View.inflate(this.mContext, R.layout.external_taxometer, null);

            if (mView == null) {
                return;
            }

            mIvStatus = mView.findViewById(R.id.ivStatus);
            mTvWaiting = mView.findViewById(R.id.tvWaiting);
            mTvTotal = mView.findViewById(R.id.tvTotalSum);

            mSafeRect = getSafeDimensions();

            final int[] lastPosition = new int[2];
            // Saved positions are fractions of the screen size and default to the given point, so
            // a first show with nothing saved lands at (x, y); for example, fraction 0.5 on a
            // 1080-pixel-wide screen gives 540.
            lastPosition[0] = (int) (mDisplayMetrics.widthPixels * mPref.getFloat(LAST_POS_X, (float) x / mDisplayMetrics.widthPixels));
            lastPosition[1] = (int) (mDisplayMetrics.heightPixels * mPref.getFloat(LAST_POS_Y, (float) y / mDisplayMetrics.heightPixels));


            mParams = new WindowManager.LayoutParams();
            if (restorePosition) {
                mParams.y = y;
                mParams.x = x;
            } else {
                mParams.y = lastPosition[1];
                mParams.x = lastPosition[0];
            }
            mParams.width = this.mContext.getResources().getDimensionPixelSize(R.dimen.external_Taxometer_width);
            mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // API 26 and later accept only TYPE_APPLICATION_OVERLAY for windows drawn over other
            // apps, while older systems use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= 26) {
                mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            // Not focusable, so key input and focus stay with the app underneath.
            mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            mParams.format = PixelFormat.TRANSLUCENT;
            mParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

            try {
                mWindowManager.addView(mView, mParams);
            } catch (Exception e) {
                // Обработка ошибки, если представление не может быть добавлено
                return;
            }
            // Set only after addView succeeds, so a failed add leaves hide() and updateViewLayout
            // inactive.
            mIsViewShown = true;

            if (restorePosition) {
                // y is reassigned above, so the lambda needs this final copy.
                final int startY = y;
                // Delayed 100 ms so the attached view has been measured and its measured size can
                // be used for clamping.
                mHandler.postDelayed(() -> {
                    if (lastPosition[0] < mSafeRect.left) {
                        lastPosition[0] = mSafeRect.left;
                    } else if (lastPosition[0] + mView.getMeasuredWidth() > mSafeRect.right) {
                        lastPosition[0] = mSafeRect.right - mView.getMeasuredWidth();
                    }

                    // In bottom-origin coordinates mSafeRect.bottom is 0 and mSafeRect.top is the
                    // highest allowed y, so these checks keep the window between the bottom edge
                    // and the status bar.
                    if (lastPosition[1] < mSafeRect.bottom) {
                        lastPosition[1] = mSafeRect.bottom;
                    }

                    if (lastPosition[1] + mView.getMeasuredHeight() > mSafeRect.top) {
                        lastPosition[1] = mSafeRect.top - mView.getMeasuredHeight();
                    }

                    moveToShowPostion(x, lastPosition[0], startY, lastPosition[1]);
                }, 100);

            }

            mView.setOnTouchListener(touchListener);
        }
    }

    void hide() {
        // Saves the position as fractions of the last measured screen size so the next show()
        // scales it to a rotated or different screen; for example, x = 540 on a 1080-pixel width
        // is stored as 0.5.
        if (mView != null && this.mIsViewShown) {
            mHandler.removeCallbacks(mUpdateCallback);
            if (mWindowManager != null) {
                mWindowManager.removeView(mView);
                this.mIsViewShown = false;
            }

            SharedPreferences.Editor editor = mPref.edit();
            editor.putFloat(LAST_POS_X, (float) mParams.x * 1.0f / mDisplayMetrics.widthPixels);
            editor.putFloat(LAST_POS_Y, (float) mParams.y * 1.0f / mDisplayMetrics.heightPixels);
            editor.apply();
        }
    }

    private static final String LAST_POS_Y = "external_taxometer_position_y_relative";
    private static final String LAST_POS_X = "external_taxometer_position_x_relative";

    /**
     * Maximum net drag distance in pixels for a touch to count as a tap.
     */
    private final static double TOUCH_DELTA = 5;
    private float mTouchX;
    private float mTouchY;
    private float deltaSumX;
    private float deltaSumY;
    /**
     * Drag bounds in bottom-origin coordinates, where top is the screen height minus the status
     * bar and bottom is 0; refreshed at each touch down.
     */
    private Rect mSafeRect;
    /**
     * Set on the first ACTION_DOWN and cleared on UP or CANCEL; a further DOWN while it is set
     * does not reset the drag.
     */
    private boolean mIsTouchDown = false;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            if ((event.getAction() == MotionEvent.ACTION_DOWN) && !mIsTouchDown) {
                mIsTouchDown = true;

                deltaSumX = deltaSumY = 0;

                mTouchX = event.getRawX();
                mTouchY = event.getRawY();

                mSafeRect = getSafeDimensions();
            }

            if ((event.getAction() == MotionEvent.ACTION_MOVE) && mIsTouchDown) {
                // Deltas are taken from the previous event, and their running sums equal the net
                // displacement since the down event.
                float dX = event.getRawX() - mTouchX;
                float dY = event.getRawY() - mTouchY;

                deltaSumX += dX;
                deltaSumY += dY;

                mTouchX = event.getRawX();
                mTouchY = event.getRawY();

                int pX = (int) (mParams.x + dX);
                if (pX < mSafeRect.left) {
                    pX = mSafeRect.left;
                } else {
                    if (pX + mView.getMeasuredWidth() > mSafeRect.right) {
                        pX = mSafeRect.right - mView.getMeasuredWidth();
                    }
                }

                boolean update = false;
                if (pX != mParams.x) {
                    update = true;
                    mParams.x = pX;
                }

                // Raw y grows downward while mParams.y grows upward from the bottom, so the
                // vertical delta is subtracted.
                int pY = (int) (mParams.y - dY);
                if (pY < mSafeRect.bottom) {
                    pY = mSafeRect.bottom;
                } else {
                    if (pY + mView.getMeasuredHeight() > mSafeRect.top) {
                        pY = mSafeRect.top - mView.getMeasuredHeight();
                    }
                }

                if (pY != mParams.y) {
                    update = true;
                    mParams.y = pY;
                }


                // The window is laid out again only when clamping leaves a real change, so a drag
                // pressed against an edge skips the call.
                if (update) {
                    updateViewLayout();
                }
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                mIsTouchDown = false;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                mIsTouchDown = false;
                // For example, ending 3 pixels right and 4 down gives a distance of 5, which is
                // not below TOUCH_DELTA, so it counts as a drag rather than a tap.
                double delta = Math.sqrt(deltaSumX * deltaSumX + deltaSumY * deltaSumY);
                if (delta < TOUCH_DELTA) {
                    viewTaped();
                    v.performClick();
                }
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };

    private void viewTaped() {
        if (mCallback != null) {
            mCallback.onClick();
        }
    }

    /**
     * Runs two 500 ms animators that share one decelerate interpolator, one for x and one for y;
     * each frame writes its coordinate into mParams and lays out the window again.
     */
    private void moveToShowPostion(int fromX, final int toX, int fromY, final int toY) {
        DecelerateInterpolator dc = new DecelerateInterpolator();
        ValueAnimator va = ValueAnimator.ofInt(fromX, toX);
        va.setInterpolator(dc);
        va.addUpdateListener(animation -> {
            mParams.x = (Integer) animation.getAnimatedValue();
            updateViewLayout();
        });
        va.setDuration(500);
        va.start();

        ValueAnimator va1 = ValueAnimator.ofInt(fromY, toY);
        va1.setInterpolator(dc);
        va1.addUpdateListener(animation -> {
            mParams.y = (Integer) animation.getAnimatedValue();
            updateViewLayout();
        });
        va1.setDuration(500);
        va1.start();
    }

    private Rect getSafeDimensions() {
        // The status bar height is looked up by resource name and treated as 0 when the system
        // does not define it.
        final int statusBarHeightID = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (statusBarHeightID > 0) {
            statusBarHeight = mContext.getResources().getDimensionPixelOffset(statusBarHeightID);
        }

        // Also refreshes mDisplayMetrics, which hide() later uses to turn the position into
        // fractions.
        mWindowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
        return new Rect(0, mDisplayMetrics.heightPixels - statusBarHeight, mDisplayMetrics.widthPixels, 0);
    }

    private void updateViewLayout() {
        // Skipped when the view is detached or hidden, so animation frames after hide() do not
        // touch a removed view.
        if (ViewCompat.isAttachedToWindow(mView) && mIsViewShown) {
            mWindowManager.updateViewLayout(mView, mParams);
        }
    }
}
