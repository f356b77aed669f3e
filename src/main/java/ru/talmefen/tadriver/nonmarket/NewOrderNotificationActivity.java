/*
 * Shows incoming orders one at a time in a dialog-styled activity, where the driver can take an
 * order with an arrival time in minutes, cancel it, or close every pending one. Order identifiers
 * come from the launching intent and later intents and wait in a queue. Once the service is bound,
 * pollNextOrder turns the next identifier into an Order through the service, and showOrderInfo
 * draws it. Service callbacks for order list changes, server messages, distance and GPS then
 * redraw, switch or close the popup. Opening and closing the time-button panel sends reserve and
 * unreserve messages, and the server's reply can start a countdown held in timerThread.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import ru.talmefen.tadriver.nonmarket.databinding.NewOrderDialogBinding;

/**
 * The order on screen is orderShown, and ordersToShow holds only the identifiers still waiting, so
 * every "total new orders" label shows the queue size plus one.
 */
public class NewOrderNotificationActivity extends ModActivity {
    /** The id this popup registers its service callbacks under. */
    static final String ACTIVITY_ID = "SDA";

    /**
     * Window for an autotake order. The countdown shown for it is this value minus the seconds
     * elapsed since the order's receive_time.
     */
    private final static long AUTOTAKE_TIMEOUT_SEC = 25;

    /**
     * Unit whose boarding_time_variants last built the minute buttons. It is compared by
     * reference, so the buttons are rebuilt only when a different unit object arrives.
     */
    private TAUnit currentUnit;
    /**
     * Set by pollNextOrder and cleared at the end of showOrderInfo, so timers are set up only on
     * the first draw of a newly polled order and not on later refreshes.
     */
    private boolean isAnotherOrder;
    /**
     * True when the running timer is the reservation countdown started by a positive reserve
     * reply, and false when it counts down the order's driver_time. Closing the panel or pressing
     * the take button stops the timer only in the first case.
     */
    private boolean isTimerModeSelect = false;
    /**
     * The current countdown, or null when none runs. Any earlier instance is interrupted before it
     * is replaced or dropped.
     */
    private CountdownToZeroThread timerThread;
    /**
     * race_id of the recording loaded into playRecordButtonDelegate, so redrawing the same order
     * does not recreate the delegate. 0 means nothing has been loaded yet.
     */
    private long recordId = 0;
    /**
     * Whether the previous draw was in correction mode. The correction-mode visibility changes are
     * applied only when that mode is entered.
     */
    private boolean needCorrectionMode = false;
    private PlayRecordButtonDelegate playRecordButtonDelegate;
    private NewOrderDialogBinding binding;

    /**
     * Timer callbacks. tick writes the seconds as two digits, for example 7 becomes "07".
     */
    CountdownToZeroThread.Callback timerCallback = new CountdownToZeroThread.Callback() {
        public void tick(long secondsLeft) {
            binding.tvTimer.setText(String.format(Locale.getDefault(),"%02d", secondsLeft));
        }

        // When the countdown reaches zero on a non-autotake order, the timer is hidden, its
        // reference dropped, and an open panel collapsed, which also sends unreserve_order.
        // Autotake orders are left as they are.
        public void finish() {
            if (!orderShown.isAutotake){
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvTimer.getId(), ConstraintSet.GONE);
                set.applyTo(binding.clNewOrderDialog);
                timerThread = null;
                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                    toggleTimeButtonsPanel();
                }
            }
        }
    };
    /**
     * Id of the autotake order for which soundNotifyThread.autotake() was last started, or -1.
     * Redrawing that same order therefore does not restart autotake.
     */
    long lastAutotakeOrderId = -1;

    private LinkedList<OrderIdentificationInfo> ordersToShow;
    private Order orderShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs.
        canCallAlarm = false;
        super.onCreate(savedInstanceState);
        // The same enter/exit animation pair is used again in finish.
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);

        // Without extras nothing is set up, and the else branch closes the activity at once.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Login = extras.getString("Login");
            Password = extras.getString("Password");
            inKioskMode = extras.getBoolean("inKioskMode");

            // On connect the activity registers under ACTIVITY_ID. The first order is polled only
            // when none is shown yet; after a pause and rebind the current order stays and only
            // the map is set up again. When the queue yields nothing, pollNextOrder has already
            // called finish and initMap is skipped.
            sConn = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    talmefenService = ((TalmefenService.ServiceBinder) binder).getService();
                    talmefenService.setCallback(ACTIVITY_ID, NewOrderNotificationActivity.this);

                    if (orderShown == null) {
                        if (!pollNextOrder()) {
                            return;
                        }
                        showOrderInfo();
                    }

                    initMap();
                }

                public void onServiceDisconnected(ComponentName name) {
                    // Only the reference is cleared; the callback registration is removed in
                    // onPause.
                    talmefenService = null;
                }
            };

            // Every rebind path uses this intent: onResume, the button handlers and
            // isOrderCanBeTaken.
            serviceIntent = new Intent(this, TalmefenService.class);

            // Missing keys read as 0 through Bundle's defaults.
            long orderId = extras.getLong("order_id");
            int exchangeProvider = extras.getInt("exchangeProvider");
            long memberId = extras.getLong("memberId");

            // The queue starts with the launching order, which is not drawn until the service
            // connects.
            ordersToShow = new LinkedList<>();
            ordersToShow.add(new OrderIdentificationInfo(orderId, memberId, exchangeProvider));

            // Schema 0 is the day theme and any other value the night theme, with 1 as the
            // default. The theme is set before inflating so the inflated views use it.
            selected_schema = sPref.getInt("color_schema", 1);
            setTheme(selected_schema == 0 ?  R.style.TransparentDialogDay :  R.style.TransparentDialogNight);
            getWindow().setStatusBarColor(Color.BLACK);
            binding = NewOrderDialogBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());

            if (selected_schema == 0){
                binding.cvTariffDescription.setCardBackgroundColor(0xffEEEEEE);
            } else {
                binding.cvTariffDescription.setCardBackgroundColor(0xff666666);
            }

            // Only the launching order is known so far, so the count starts at 1.
            binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, 1));

            // Tag 0 makes this single button take the order with arrival time 0. The shared
            // listener reads the minutes from the tag.
            binding.bTakeTimeOrder.setTag(0);
            binding.bTakeTimeOrder.setOnClickListener(takeOrderButtonClickListener);

            // This button opens or closes the time panel instead of taking the order. An open map
            // is closed first, because showing the map hides the panel. An order reserved by
            // someone else only shows a toast.
            binding.bTakeOrder.setOnClickListener(v -> {
                if (binding.mvMap.getVisibility() == View.VISIBLE){
                    toggleMap();
                }

                if (orderShown.reserved == 1) {
                    Context context = getApplicationContext();
                    if (context != null) {
                        Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // When the running timer is the reservation countdown, pressing again gives the
                // reservation up: the timer is hidden and stopped here, and the toggle below
                // closes the panel and sends unreserve_order.
                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE && isTimerModeSelect){
                    ConstraintSet set = new ConstraintSet();
                    set.clone(binding.clNewOrderDialog);
                    set.setVisibility(binding.tvTimer.getId(), ConstraintSet.GONE);
                    set.applyTo(binding.clNewOrderDialog);

                    if (timerThread != null) {
                        timerThread.interrupt();
                        timerThread = null;
                    }
                }
                toggleTimeButtonsPanel();
            });

            // Without a bound service the press only starts binding and must be repeated. Autotake
            // orders are also passed to cancelOrder. The next order is then polled, and the count
            // is the queue size plus one after that poll.
            binding.bCancel.setOnClickListener(v -> {
                if (talmefenService == null) {
                    bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                    return;
                }

                if (orderShown.isAutotake) {
                    talmefenService.cancelOrder(orderShown.id, 0);
                }
                talmefenService.removeNewOrderNotification(orderShown.id, true);

                if (!pollNextOrder()) {
                    return;
                }
                binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, ordersToShow.size() + 1));
                showOrderInfo();
            });

            // Dismisses the shown order and drains the queue, removing each queued notification,
            // so nothing is left when the activity finishes.
            binding.bClose.setOnClickListener(v -> {
                if (talmefenService == null) {
                    bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
                    return;
                }
                talmefenService.removeNewOrderNotification(orderShown.id, true);

                for (OrderIdentificationInfo oi = ordersToShow.poll(); oi != null; oi = ordersToShow.poll()){
                    talmefenService.removeNewOrderNotification(oi.id, true);
                }

                finish();
            });

            binding.bShowMap.setOnClickListener(v -> toggleMap());

            // While a finger moves on the map, the parent is told not to intercept, so the map can
            // pan inside the dialog. Up or cancel lets the parent intercept again.
            binding.mvMap.setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        binding.getRoot().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        binding.getRoot().requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        binding.getRoot().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return view.onTouchEvent(motionEvent);
            });
        } else {
            finish();
        }
    }

    /**
     * Acts only when the first address has a non-zero coordinate. Showing the map draws the trip
     * path from the service's last good location and collapses a non-autotake panel. Hiding sets
     * the panel INVISIBLE, not GONE, so it keeps its layout space. Showing needs a bound service
     * for lastOKlocation.
     */
    private void toggleMap(){
        if (orderShown.addresses.size() != 0 && (orderShown.addresses.get(0).lat != 0 || orderShown.addresses.get(0).lon != 0)) {
            if (binding.mvMap.getVisibility() == View.VISIBLE) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.mvMap.getId(), ConstraintSet.GONE);
                set.setVisibility(binding.cvTimeButtons.getId(), ConstraintSet.INVISIBLE);
                set.applyTo(binding.clNewOrderDialog);
            } else {
                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE && !orderShown.isAutotake) {
                    toggleTimeButtonsPanel();
                }
                CommonFunctions.getTripPath(this, talmefenService.lastOKlocation, orderShown, binding.mvMap);
                TransitionManager.beginDelayedTransition(binding.clNewOrderDialog);
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.mvMap.getId(), ConstraintSet.VISIBLE);
                set.setVisibility(binding.cvTimeButtons.getId(), ConstraintSet.GONE);
                set.applyTo(binding.clNewOrderDialog);

            }
        }
    }

    /**
     * Every exit plays the same animation pair as the entrance.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.show_dialog_activity, R.anim.hide_dialog_activity);
    }

    /**
     * Chooses by the panel's current visibility. Opening a non-autotake order first checks
     * isOrderCanBeTaken and, when that fails, plays the error and leaves the panel closed.
     * Otherwise it sends "reserve_order <id> <provider> <member>" if the service is connected.
     * Autotake orders open without reserving. Closing sends unreserve_order for any order and
     * stops a reservation countdown.
     */
    private void toggleTimeButtonsPanel() {
        if (binding.cvTimeButtons.getVisibility() != View.VISIBLE) {
            if (!orderShown.isAutotake && !isOrderCanBeTaken()) {
                orderCanNotBeTakenNotify();
            } else {
                if (!orderShown.isAutotake && talmefenService != null && talmefenService.isConnected()) {
                    talmefenService.sendMessage("reserve_order "+orderShown.id+" "+orderShown.exchange_provider+" "+orderShown.member_id);
                }

                binding.cvTimeButtons.setVisibility(View.VISIBLE);
                if (orderShown.isAutotake) {
                    binding.cvTimeButtons.setCardBackgroundColor(ContextCompat.getColor(this, R.color.robot_mode));
                }
                else {
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = this.getTheme();
                    theme.resolveAttribute(R.attr.colorSecondaryContainer, typedValue, true);
                    @ColorInt int infoColor = typedValue.data;
                    binding.cvTimeButtons.setCardBackgroundColor(infoColor);
                }
                binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);

                AnimationSet set = new AnimationSet(true);

                // Slides in from one dialog height above. With a measured height of 800 px it
                // moves from -800 to 0 while fading in over 250 ms.
                TranslateAnimation animate = new TranslateAnimation(
                        0,
                        0,
                        -binding.clNewOrderDialog.getMeasuredHeight(),
                        0);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

                set.addAnimation(animate);
                set.addAnimation(alphaAnimation);

                set.setDuration(250);
                binding.cvTimeButtons.clearAnimation();
                binding.cvTimeButtons.setAnimation(set);

                ViewCompat.animate(binding.cvTimeButtons);
            }
        } else {
            if (talmefenService != null && talmefenService.isConnected() && orderShown != null){
                talmefenService.sendMessage("unreserve_order "+orderShown.id+" "+orderShown.exchange_provider+" "+orderShown.member_id);
            }

            if (timerThread != null && isTimerModeSelect) {
                ConstraintSet set = new ConstraintSet();
                set.clone(binding.clNewOrderDialog);
                set.setVisibility(binding.tvTimer.getId(), ConstraintSet.GONE);
                set.applyTo(binding.clNewOrderDialog);

                timerThread.interrupt();
                timerThread = null;
            }

            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);

            AnimationSet set = new AnimationSet(true);

            TranslateAnimation animate = new TranslateAnimation(
                    0,
                    0,
                    0,
                    -binding.clNewOrderDialog.getMeasuredHeight());

            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);

            set.addAnimation(animate);
            set.addAnimation(alphaAnimation);

            set.setDuration(250);

            // INVISIBLE is set only when the slide-out ends, so for those 250 ms getVisibility
            // still reports VISIBLE to any check made meanwhile.
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    binding.cvTimeButtons.clearAnimation();
                    binding.cvTimeButtons.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            binding.cvTimeButtons.clearAnimation();
            binding.cvTimeButtons.setAnimation(set);

            ViewCompat.animate(binding.cvTimeButtons);
        }
    }

    /**
     * The error sound's player is released when playback completes.
     */
    private void orderCanNotBeTakenNotify(){
        MediaPlayer mp = MediaPlayer.create(this, R.raw.error);
        mp.start();
        mp.setOnCompletionListener(mp1 -> mp1.release());
        final Context context = getApplicationContext();
        if (context != null) {
            Toast.makeText(context, R.string.unfinished_order_str, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Binding happens on every resume because onPause always unbinds and clears talmefenService.
     */
    protected void onResume() {
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
        }
        super.onResume();
    }

    /**
     * Leaving the screen unregisters the callback, cancels any running autotake on
     * soundNotifyThread, and unbinds, so autotake does not continue in the background.
     */
    protected void onPause() {
        if (talmefenService != null) {
            talmefenService.removeCallback(ACTIVITY_ID);
            talmefenService.soundNotifyThread.cancelAutotake();
            unbindService(sConn);
            talmefenService = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The recording delegate lives as long as the activity.
        if (playRecordButtonDelegate != null) {
            playRecordButtonDelegate.destroy();
            playRecordButtonDelegate = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Each new intent adds its identifier to the queue without filtering duplicates, and the
        // count is updated at once. The shown order does not change.
        Bundle extras = intent.getExtras();
        if ( extras != null) {
            long orderId = extras.getLong("order_id");
            int exchangeProvider = extras.getInt("exchangeProvider");
            long memberId = extras.getLong("memberId");

            ordersToShow.add(new OrderIdentificationInfo(orderId, memberId, exchangeProvider));
            binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, ordersToShow.size() + 1));
        }
    }

    /**
     * Shared by every minute button and by bTakeTimeOrder, each of which carries its minutes as
     * its tag. In demo mode the first press only shows the demo dialog and records that it was
     * shown. If getCurrentOrder returns null right after the call, the main activity opens and the
     * popup closes. Otherwise the popup stays open; for autotake it then waits for the MSG_ACK
     * handled in onServerMessage.
     */
    private final View.OnClickListener takeOrderButtonClickListener = v -> {
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
            return;
        }

        if (talmefenService.getDemoMode() && !sPref.getBoolean("DEMO_ALERT_SHOWN", false)) {
            CommonFunctions.showDemoModeDialog(NewOrderNotificationActivity.this);
            SharedPreferences.Editor editor = sPref.edit();
            editor.putBoolean("DEMO_ALERT_SHOWN", true);
            editor.apply();
            return;
        }

        // The tag is always an Integer, set with 0 or with the parsed minutes when the buttons are
        // built.
        final int time = (Integer) v.getTag();
        if (orderShown.isAutotake) {
            talmefenService.specifyOrderArriveTime(orderShown.id, time);
        } else {
            talmefenService.takeOrder(orderShown.id, time, orderShown.exchange_provider, orderShown.member_id, orderShown.unit.id, orderShown.counter, orderShown.status, 0, 0);
        }
        if (talmefenService.getCurrentOrder() == null) {
            CommonFunctions.startActivity(NewOrderNotificationActivity.this, MainMaterialActivity.class, Login, Password, inKioskMode, new Bundle());
            finish();
        }
    };

    /**
     * Collects all layout changes in one ConstraintSet and applies it at the end with a
     * transition. It needs orderShown and a bound talmefenService.
     */
    private void showOrderInfo() {
        ConstraintSet set = new ConstraintSet();
        set.clone(binding.clNewOrderDialog);

        // hasCoordinates becomes true when a scanned address has both lat and lon non-zero. The
        // scan stops at the first address needing correction, and that address's race_id is the
        // recording to play.
        boolean hasCoordinates = false;
        long przId = 0;
        boolean needCorrection = false;
        for (Address a: orderShown.addresses){
            if (a.lat != 0 && a.lon != 0){
                hasCoordinates = true;
            }
            if (a.need_correction == 1){
                needCorrection = true;
                przId = a.race_id;
                break;
            }
        }

        // Correction mode shows the listen button and hides options, price, distance and the map
        // button. Because of the needCorrectionMode check these changes are queued only when the
        // mode is entered.
        if (needCorrection){
            if (!needCorrectionMode){
                set.setVisibility(binding.ibListen.getId(), ConstraintSet.VISIBLE);
                set.setVisibility(binding.tvOptions.getId(), ConstraintSet.GONE);
                set.setVisibility(binding.tvPrice.getId(), ConstraintSet.GONE);
                set.setVisibility(binding.tvDistance.getId(), ConstraintSet.GONE);
                set.setVisibility(binding.bShowMap.getId(), ConstraintSet.GONE);

                // The delegate is recreated only for a new recording id, and the previous one is
                // destroyed first.
                if (przId != recordId){
                    if (playRecordButtonDelegate != null){
                        playRecordButtonDelegate.destroy();
                    }
                    ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(sPref);
                    playRecordButtonDelegate = new PlayRecordButtonDelegate(binding.ibListen, binding.tvRecordTimer, binding.pbLoadRecording,
                            binding.clNewOrderDialog, ips, this);
                    playRecordButtonDelegate.setRecord(przId, true);
                    binding.ibListen.setImageResource(R.drawable.ic_play_arrow);
                    set.setVisibility(binding.pbLoadRecording.getId(), ConstraintSet.GONE);
                    set.setVisibility(binding.tvRecordTimer.getId(), ConstraintSet.GONE);
                    recordId = przId;
                }
            }
        } else {
            set.setVisibility(binding.ibListen.getId(), ConstraintSet.GONE);
            set.setVisibility(binding.pbLoadRecording.getId(), ConstraintSet.GONE);
            set.setVisibility(binding.tvRecordTimer.getId(), ConstraintSet.GONE);

            if (hasCoordinates){
                set.setVisibility(binding.bShowMap.getId(), ConstraintSet.VISIBLE);
            }else {
                set.setVisibility(binding.bShowMap.getId(), ConstraintSet.GONE);
            }
        }
        needCorrectionMode = needCorrection;

        // Address rows are rebuilt on every draw. Without an inflater the list stays empty.
        binding.llAddresses.removeAllViews();
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            CommonFunctions.generateAddressesList(orderShown, selected_schema, binding.llAddresses, tableParams, inflater, null);
        }

        if (orderShown.comment.isEmpty()) {
            set.setVisibility(R.id.commentStr, ConstraintSet.GONE);
        }
        else {
            binding.commentStr.setText(orderShown.comment);
            set.setVisibility(R.id.commentStr, ConstraintSet.VISIBLE);
        }

        // A positive order_time marks a deferred order. Its time is formatted with the order's own
        // time zone offset.
        if (orderShown.order_time > 0) {
            final String time = CommonFunctions.getOrderTimeStr(orderShown.order_time, orderShown.getTimeZoneOffset(), getResources().getConfiguration().locale);
            String orderTitle = getResources().getString(R.string.defferred_order_title, time);
            binding.tvDeferred.setText(orderTitle);
            set.setVisibility(binding.tvDeferred.getId(), ConstraintSet.VISIBLE);
        } else {
            set.setVisibility(binding.tvDeferred.getId(), ConstraintSet.GONE);
        }

        // Switching to a different order cancels autotake left from the previous one. Redrawing
        // the same autotake order neither cancels nor restarts it.
        if (orderShown.id != lastAutotakeOrderId) {
            talmefenService.soundNotifyThread.cancelAutotake();
        }
        // Autotake hides the header, disables the take button and opens the panel by itself. No
        // reservation is sent, because the toggle skips it for autotake orders.
        if (orderShown.isAutotake) {
            Log.d("TADRIVER", "autotake mode");
            binding.cvHeader.setVisibility(View.GONE);
            binding.bTakeOrder.setEnabled(false);
            binding.tvTitle.setText(R.string.autotake_order_title);
            if (lastAutotakeOrderId != orderShown.id) {
                lastAutotakeOrderId = orderShown.id;
                talmefenService.soundNotifyThread.autotake();
            }

            if (binding.cvTimeButtons.getVisibility() != View.VISIBLE) {
                toggleTimeButtonsPanel();
            }

            if (selected_schema == 0){
                binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_autotake_day);
            } else {
                binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_autotake_night);
            }

        } else {
            binding.cvHeader.setVisibility(View.VISIBLE);
            binding.bTakeOrder.setEnabled(true);
            binding.tvTitle.setText(R.string.new_order);
            if (orderShown.offeredByOperator) {
                Log.d("TADRIVER", "offered by operator");
                if (selected_schema == 0){
                    binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_offered_day);
                } else {
                    binding.clNewOrderDialog.setBackgroundResource(R.drawable.order_list_item_bg_offered_night);
                }
            } else {
                binding.clNewOrderDialog.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // A positive exchange_provider marks an external order. Its tariff description card shows
        // only when the text is non-empty.
        if (orderShown.exchange_provider > 0) {
            set.setVisibility(binding.tvExternalTitle.getId(), ConstraintSet.VISIBLE);
            binding.tvTariffDescription.setText(orderShown.tariff_description);
            if (!orderShown.tariff_description.equals("")){
                set.setVisibility(binding.cvTariffDescription.getId(), View.VISIBLE);
            } else {
                set.setVisibility(binding.cvTariffDescription.getId(), View.GONE);
            }
        } else {
            set.setVisibility(binding.tvExternalTitle.getId(), ConstraintSet.GONE);
        }

        // Joins the car option titles, each followed by ", ".
        final StringBuilder optionsBuilder = new StringBuilder();
        Iterator it = orderShown.carOptions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            CarOption carOption = (CarOption) pair.getValue();
            optionsBuilder.append(carOption.title);
            optionsBuilder.append(", ");
        }
        // Removes the comma of the final separator.
        if (optionsBuilder.length() > 2) {
            optionsBuilder.delete(optionsBuilder.length() - 2, optionsBuilder.length() - 1);
        }
        String optionsStr = optionsBuilder.toString();

        String messageColor;
        String orderRatingColor;
        if (selected_schema == 0){
            messageColor = getString(R.string.cashlessLightColor);
            orderRatingColor = getString(R.string.ratingLightColor);
        }else {
            messageColor = getString(R.string.cashlessDarkColor);
            orderRatingColor = getString(R.string.ratingDarkColor);
        }
        // Each block below is prepended, so the result reads: fine on its own line, then
        // late-order bonus, long-landing bonus, landing increase, cashless, tariff title, and
        // finally the car options. Tariff, cashless and landing use the schema's cashless colour,
        // and the bonuses use the rating colour.
        if (orderShown.tarif.display_title == 1) {
            optionsStr = "<font color='" + messageColor + "'>" + orderShown.tarif.title + "</font>" +
                    (orderShown.carOptions.size() > 0 ? ", " : "") + optionsStr;
        }
        if (orderShown.max_cashless.isPositive()){
            optionsStr = "<font color='" + messageColor + "'>" + getResources().getString(R.string.cashless_text) + "</font>" +
                    (optionsStr.length() > 0 ? ", " : "") + optionsStr;
        }
        if (!orderShown.adaptive_landing_increase.isZero()){
            String landingStr = getResources().getString(R.string.landing)+" +" +orderShown.adaptive_landing_increase.toString()+" " + getResources().getString(CommonFunctions.getCurrencyId2(orderShown.unit));
            optionsStr = "<font color='" + messageColor + "'>" +  landingStr+ "</font>" +
                    (optionsStr.length() > 0 ? ", " : "") + optionsStr;
        }
        if (orderShown.long_land_points != 0){
            optionsStr = "<font color='" + orderRatingColor + "'>" + getString(R.string.bonus_long_landing, orderShown.long_land_points) + "</font>" +
                    (optionsStr.length() > 0 ? ", " : "") + optionsStr;
        }
        if (orderShown.late_order_points != 0){
            optionsStr = "<font color='" + orderRatingColor + "'>" + getString(R.string.bonus_late_order, orderShown.late_order_points) + "</font>" +
                    (optionsStr.length() > 0 ? ", " : "") + optionsStr;
        }
        if (!orderShown.give_fine.isZero()){
            String fineStr = "<font color='red'>" + getString(R.string.give_fine_info, orderShown.give_fine.toString(), getString(CommonFunctions.getCurrencyId2(orderShown.unit))) +
                    "</font>";
            optionsStr = fineStr + "<br/>" + optionsStr;
        }

        // Html.fromHtml turns the font tags into coloured spans.
        binding.tvOptions.setText(Html.fromHtml(optionsStr), TextView.BufferType.SPANNABLE);

        // The length is taken from the markup string, so a value made only of tagged parts still
        // counts as non-empty.
        if (optionsStr.length() == 0) {
            set.setVisibility(binding.tvOptions.getId(), ConstraintSet.GONE);
        } else {
            set.setVisibility(binding.tvOptions.getId(), ConstraintSet.VISIBLE);
        }

        // fix_price takes precedence over pre_price. Each is summed with increase_rush_order
        // through TDecimal.add, and the pre-price is prefixed with "~ " as an estimate.
        if (!orderShown.fix_price.isZero()) {
            String fixPriceStr = TDecimal.add(orderShown.fix_price,orderShown.increase_rush_order)+" " + getResources().getString(CommonFunctions.getCurrencyId2(orderShown.unit));
            binding.tvPrice.setText(fixPriceStr);
            set.setVisibility(binding.tvPrice.getId(), ConstraintSet.VISIBLE);
        } else if (!orderShown.pre_price.isZero()) {
            String preFixPriceStr = "~ "+TDecimal.add(orderShown.pre_price, orderShown.increase_rush_order) +" " + getResources().getString(CommonFunctions.getCurrencyId2(orderShown.unit));
            binding.tvPrice.setText(preFixPriceStr);
            set.setVisibility(binding.tvPrice.getId(), ConstraintSet.VISIBLE);
        } else {
            set.setVisibility(binding.tvPrice.getId(), ConstraintSet.GONE);
        }

        // Variants are comma-separated minutes. Entries that fail to parse or are not positive are
        // skipped, and i counts only accepted buttons. Rows hold 3 buttons in portrait and 4 in
        // landscape, so "5,10,x,15,20" in portrait gives 5, 10, 15 in the first row and 20 in the
        // second. The default layout marks the first variant above a non-zero pickup_duration:
        // with pickup_duration 12, the 15 button.
        if (orderShown.unit != currentUnit) {
            currentUnit = orderShown.unit;
            String[] variants = orderShown.unit.boarding_time_variants.split(",");
            int column_count = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;
            LayoutInflater vi = getLayoutInflater();

            binding.tlTakeOrderButtons.removeAllViews();

            TableRow tr = null;
            boolean defaultBtnGenerated = false;
            int i = 0;
            for (String str : variants) {
                int minutes;
                try {
                    minutes = Integer.parseInt(str);
                } catch (Exception ignored) {
                    continue;
                }
                if (minutes <= 0) {
                    continue;
                }

                if (i % column_count == 0 || tr == null) {
                    tr = new TableRow(NewOrderNotificationActivity.this);
                    binding.tlTakeOrderButtons.addView(tr);
                }

                int btnLayout;
                if (orderShown.pickup_duration != 0 && !defaultBtnGenerated && orderShown.pickup_duration < minutes) {
                    btnLayout = R.layout.select_time_default_btn;
                    defaultBtnGenerated = true;
                }else {
                    btnLayout = R.layout.select_time_btn;
                }

                Button bTime = (Button)vi.inflate(btnLayout, tr, false);
                bTime.setTag(Integer.valueOf(str));
                bTime.setText(str + getResources().getString(R.string.min));
                bTime.setTextSize( TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                bTime.setOnClickListener(takeOrderButtonClickListener);

                tr.addView(bTime);
                i++;
            }
        }

        // Timers are set up only on the first draw after a poll. For autotake, an order received
        // 10 seconds ago gets 25 - 10 = 15 seconds.
        if (isAnotherOrder) {
            if (orderShown.isAutotake) {
                set.setVisibility(binding.tvTimer.getId(), ConstraintSet.VISIBLE);
                binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.robot_mode));

                if (timerThread != null) {
                    timerThread.interrupt();
                }
                long secondsLeft = AUTOTAKE_TIMEOUT_SEC - ((System.currentTimeMillis() / 1000L) - orderShown.receive_time);
                binding.tvTimer.setText(String.format(Locale.getDefault(),"%02d", secondsLeft));

                timerThread = new CountdownToZeroThread(secondsLeft, timerCallback);
                timerThread.start();
            } else {
                // For other orders the window is driver_time minus the elapsed time: with
                // driver_time 30 and the order received 12 seconds ago, 18 seconds are left. Any
                // old timer is hidden and stopped first, and a new one starts only for a positive
                // remainder.
                long secondsLeftUntilStart = orderShown.driver_time - ((System.currentTimeMillis() / 1000L) - orderShown.receive_time);

                if (timerThread != null) {
                    set.setVisibility(binding.tvTimer.getId(), ConstraintSet.GONE);
                    timerThread.interrupt();
                    timerThread = null;
                }

                if (secondsLeftUntilStart > 0) {
                    binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.newOrderTimer));
                    timerThread = new CountdownToZeroThread(secondsLeftUntilStart, timerCallback);
                    isTimerModeSelect = false;
                    timerThread.start();
                }

                int btnImgResId = binding.cvTimeButtons.getVisibility() != View.VISIBLE ? R.drawable.ic_expand_more : R.drawable.ic_expand_less;

                // When someone else has reserved the order, an open panel is closed, the take
                // button shows the block icon, and the timer is hidden.
                if (orderShown.reserved == 1){
                    if (binding.cvTimeButtons.getVisibility() == View.VISIBLE){
                        toggleTimeButtonsPanel();
                    }
                    binding.bTakeOrder.setIconResource(R.drawable.ic_block_black_18dp);
                    binding.bTakeOrder.setPadding(binding.bCancel.getPaddingLeft(), binding.bCancel.getPaddingTop(),
                            binding.bCancel.getPaddingRight(), binding.bCancel.getPaddingBottom());

                    set.setVisibility(binding.tvTimer.getId(), View.GONE);
                } else {
                    binding.bTakeOrder.setEnabled(true);
                    binding.bTakeOrder.setIconResource(btnImgResId);

                    if (orderShown.driver_time > 0 && secondsLeftUntilStart > 0) {
                        binding.tvTimer.setText(String.valueOf(secondsLeftUntilStart));
                        set.setVisibility(binding.tvTimer.getId(), View.VISIBLE);
                    } else {
                        binding.bTakeOrder.setPadding(binding.bCancel.getPaddingLeft(), binding.bCancel.getPaddingTop(),
                                binding.bCancel.getPaddingRight(), binding.bCancel.getPaddingBottom());
                        set.setVisibility(binding.tvTimer.getId(), View.GONE);
                    }
                }
            }
        }

        // Deferred orders and orders with counter 1 get the single take button that uses time 0;
        // all others get the minutes table.
        if (orderShown.order_time > 0 || orderShown.counter == 1) {
            binding.tvTimeButtonsTitle.setVisibility(View.GONE);
            binding.bTakeTimeOrder.setVisibility(View.VISIBLE);
            binding.tlTakeOrderButtons.setVisibility(View.GONE);
        }else {
            binding.tvTimeButtonsTitle.setVisibility(View.VISIBLE);
            binding.bTakeTimeOrder.setVisibility(View.GONE);
            binding.tlTakeOrderButtons.setVisibility(View.VISIBLE);
        }

        // Every visibility change queued in the set is applied at once with a transition.
        android.transition.TransitionManager.beginDelayedTransition(binding.clNewOrderDialog);
        set.applyTo(binding.clNewOrderDialog);

        updateDistance();

        // Cleared so later refreshes of this order keep the timer already running.
        isAnotherOrder = false;
    }

    /**
     * pickup_distance takes precedence over distance_to_get. Both are divided by 1000 for display,
     * so 2300 gives "2.3 km" through the second branch. Visibility is changed only when it
     * differs, so most updates only set text.
     */
    private void updateDistance(){
        if (orderShown != null) {
            if (orderShown.pickup_distance > 0) {
                binding.tvDistance.setText(getString(R.string.order_distance, orderShown.pickup_distance / 1000f));
                if (binding.tvDistance.getVisibility() == View.GONE) {
                    ConstraintSet set = new ConstraintSet();
                    set.clone(binding.clNewOrderDialog);
                    set.setVisibility(binding.tvDistance.getId(), ConstraintSet.VISIBLE);
                    set.applyTo(binding.clNewOrderDialog);
                }
            } else if (orderShown.distance_to_get > 0) {
                String strDistance = String.format(Locale.getDefault(), "%.01f ", (orderShown.distance_to_get / 1000f)) + getString(R.string.km);
                binding.tvDistance.setText(strDistance);
                if (binding.tvDistance.getVisibility() == View.GONE) {
                    ConstraintSet set = new ConstraintSet();
                    set.clone(binding.clNewOrderDialog);
                    set.setVisibility(binding.tvDistance.getId(), ConstraintSet.VISIBLE);
                    set.applyTo(binding.clNewOrderDialog);
                }
            }else {
                if (binding.tvDistance.getVisibility() == View.VISIBLE) {
                    ConstraintSet set = new ConstraintSet();
                    set.clone(binding.clNewOrderDialog);
                    set.setVisibility(binding.tvDistance.getId(), ConstraintSet.GONE);
                    set.applyTo(binding.clNewOrderDialog);
                }
            }
        }
    }

    /**
     * Only GPS updates trigger a redraw. The text comes from orderShown, not from the distance
     * argument.
     */
    @Override
    public void onDistanceUpdate(float distance, Location location, int intervalNo, String source) {
        if (source.equals("GPS")) {
            updateDistance();
        }
    }

    /**
     * Closes the popup when the shown order can no longer be taken. Otherwise queued identifiers
     * missing from the service's current orders are dropped; they are matched on id, provider and
     * member, and the loop runs over an array copy so removal does not disturb it. If the shown
     * order is still listed it is redrawn; if not, the canceled banner flashes and the next order
     * is polled.
     */
    public void onOrdersListChanged() {
        super.onOrdersListChanged();
        if (orderShown != null) {
            if (!isOrderCanBeTaken()) {
                finish();
                return;
            }
        }

        ArrayList<Order> orders = talmefenService.getCurrentOrders();

        for (OrderIdentificationInfo oi: ordersToShow.toArray(new OrderIdentificationInfo[0])){
            boolean found = false;
            for (Order o: orders){
                if (o.id == oi.id && o.exchange_provider == oi.exchangeProvider && o.member_id == oi.memberId){
                    found = true;
                    break;
                }
            }
            if (!found){
                ordersToShow.remove(oi);
            }
        }

        for (Order o: orders){
            if (o.equals(orderShown)){
                binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, ordersToShow.size() + 1));
                showOrderInfo();
                return;
            }
        }

        // the shown order is gone, switch to the next one
        if (!pollNextOrder()) {
            return;
        }
        animateOrderChanged();
        binding.tvTotalNewOrders.setText(getString(R.string.total_new_orders, ordersToShow.size() + 1));
        showOrderInfo();
    }

    /**
     * Fades the canceled label in over one second, reverses once, and hides it at the end, about
     * two seconds in all.
     */
    private void animateOrderChanged(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                binding.tvOrderCanceled.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        binding.tvOrderCanceled.setVisibility(View.VISIBLE);
        binding.tvOrderCanceled.startAnimation(alphaAnimation);
    }

    /**
     * Takes identifiers until the service resolves one, dropping those it cannot resolve. On an
     * empty queue it calls finish and returns false, so callers must stop. It needs a bound
     * service. An open panel for the previous order is closed, which sends unreserve_order, and
     * isAnotherOrder makes the next draw set up timers.
     */
    private boolean pollNextOrder() {
        OrderIdentificationInfo oi;
        do {
            oi = ordersToShow.poll();
            if (oi == null) {
                finish();
                return false;
            }
            orderShown = talmefenService.getOrderById(oi.id, oi.exchangeProvider, oi.memberId);
        }while (orderShown == null);
        if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
            toggleTimeButtonsPanel();
        }
        isAnotherOrder = true;
        return true;
    }

    @Override
    public void onServerMessage(int type, @NonNull Object obj) {
        super.onServerMessage(type, obj);
        // answer to reserve_order
        if (type == ConnectionThread.MSG_ORDER_RESERVED) {
            // Fields 2 to 5 are order id, provider, member and result, and field 6 holds the
            // countdown seconds. Any parse failure or missing field is swallowed by the outer
            // catch.
            final String[] params = ((String) obj).split(" ");
            try {
                long order_id = Long.parseLong(params[2]);
                int exchange_provider = Integer.parseInt(params[3]);
                int member_id = Integer.parseInt(params[4]);
                int reserve_result = Integer.parseInt(params[5]);
                if (orderShown != null && orderShown.id == order_id && orderShown.exchange_provider == exchange_provider && orderShown.member_id == member_id) {
                    // A result of 0 is handled as not reserved: the panel closes, a toast shows,
                    // and the timer is hidden.
                    if (reserve_result == 0){
                        if (binding.cvTimeButtons.getVisibility() == View.VISIBLE) {
                            toggleTimeButtonsPanel();
                        }
                        Context context = getApplicationContext();
                        if (context != null) {
                            Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG).show();
                        }
                        ConstraintSet set = new ConstraintSet();
                        set.clone(binding.clNewOrderDialog);
                        set.setVisibility(binding.tvTimer.getId(), ConstraintSet.GONE);
                        set.applyTo(binding.clNewOrderDialog);
                    } else {
                        // Any other result starts a countdown only when no timer runs, one second
                        // below the server value, so 30 gives 29. Marking it as the reservation
                        // timer lets closing the panel or pressing take stop it.
                        try {
                            if (timerThread == null) {
                                binding.tvTimer.setTextColor(ContextCompat.getColor(this, R.color.takeOrderTimer));
                                ConstraintSet set = new ConstraintSet();
                                set.clone(binding.clNewOrderDialog);

                                if (binding.cvTimeButtons.getVisibility() == View.VISIBLE){
                                    binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);
                                } else {
                                    binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);
                                }

                                set.setVisibility(binding.tvTimer.getId(), ConstraintSet.VISIBLE);
                                set.applyTo(binding.clNewOrderDialog);
                                timerThread = new CountdownToZeroThread((Integer.parseInt(params[6]) - 1), timerCallback);
                                isTimerModeSelect = true;
                                timerThread.start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        } else if (type == ConnectionThread.MSG_RESERVE_ORDER_STATUS) {
            // reservation state of an order changed
            final String[] params = ((String) obj).split(" ");
            try {
                long order_id = Long.parseLong(params[2]);
                int exchange_provider = Integer.parseInt(params[3]);
                int member_id = Integer.parseInt(params[4]);
                int reserve_result = Integer.parseInt(params[5]);
                if (orderShown != null && orderShown.id == order_id && orderShown.exchange_provider == exchange_provider && orderShown.member_id == member_id) {
                    // Result 1 shows the block icon; otherwise the arrow icon follows the panel
                    // state.
                    if (reserve_result == 1){
                        binding.bTakeOrder.setIconResource(R.drawable.ic_block_black_18dp);

                    } else {
                        if (binding.cvTimeButtons.getVisibility() == View.VISIBLE){
                            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_less);
                        } else {
                            binding.bTakeOrder.setIconResource(R.drawable.ic_expand_more);
                        }
                    }
                }
            } catch (Exception ignored) {

            }
        } else if (type == ConnectionThread.MSG_ACK) {
            // An acknowledgement of specify_arrive_time for the shown autotake order opens the
            // main activity with that OrderId and closes the popup.
            final String[] params = ((String) obj).split(" ");
            if (params.length > 3) {
                if (params[2].equals("specify_arrive_time")) {
                    long orderId = Long.parseLong(params[3]);
                    if (orderShown.id == orderId && orderShown.isAutotake) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("OrderId", orderShown.id);
                        CommonFunctions.startActivity(this, MainMaterialActivity.class, Login, Password, inKioskMode, bundle);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Called from onServiceConnected, because it needs the bound service for the tile-server
     * check.
     */
    private void initMap(){
        CommonFunctions.initMap(this, binding.mvMap, talmefenService.isOurTileServerAvailable());
    }

    /**
     * Without a service it starts binding and returns true, so callers go ahead as if the order
     * could be taken. With a service it checks against the current orders.
     */
    private boolean isOrderCanBeTaken() {
        if (talmefenService == null) {
            bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
            return true;
        }

        return TalmefenService.isOrderCanBeTaken(talmefenService.getCurrentOrders(),orderShown);
    }

    @Override
    public void onGPSStatusChanged(boolean isGPSEnabled, boolean mockDetected) {
        // The dialog stays open only while GPS is on and no mock location is detected. Any other
        // change closes it.
        if (isGPSEnabled && !mockDetected) {
            return;
        }

        finish();
    }

    /**
     * Server status changes are ignored here.
     */
    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus status) {

    }
}
