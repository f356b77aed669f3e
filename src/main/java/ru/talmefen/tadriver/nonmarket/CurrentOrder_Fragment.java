/*
 * The fragment is the order screen for one taxi order. It moves the order from pickup to finish,
 * shows the running fare and controls the map. Before arrival, timer1 drives a countdown. After
 * arrival, timer2 calls timer2Callback, which recalculates the fare through calculateTotal, and a
 * full redrawTaxometer happens only when the row structure changes. Each button handler changes
 * the shared Order, stores a text command through DBAdapter and sends it when the activity's
 * service is connected. Server acknowledgements come back through the on*ACKMessage and
 * orderStatusChanged methods, which take fromServer=true paths so commands are not sent again.
 * Nothing works until onServiceConnected has run; onCreateView calls it when the service is
 * already bound, and onResume calls it again.
 */
package ru.talmefen.tadriver.nonmarket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.TileStates;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class CurrentOrder_Fragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key that onSaveInstanceState writes and onCreateView reads, so a recreated fragment
     * reopens the same order.
     */
    private static final String ORDER_ID_OPTION = "order_id";
    /**
     * Cached root view. onCreateView returns it as is on later calls, so finding views and adding
     * listeners happen once per fragment instance.
     */
    private View v;
    private Group timer1Layout;
    private TextView timer1Text;
    private TextView tvRecordProgress;
    private FloatingActionButton bListenRecord;
    private ProgressBar listenProgress;
    private ConstraintLayout clOrderInfo;
    private NestedScrollView nsvOrderInfo;
    private RecyclerView taximeterView;
    private TextView totalSummTitle;
    private TextView totalSummStr;
    private TextView alreadyPaidTitle;
    private TextView alreadyPaidStr;
    private TextView toLabel;
    private LinearLayout llToAddresses;
    private TextView tvComment;
    private View badGPSLayout;
    private View goodGPSLayout;
    private View clientInformedLayout;
    private ImageView animatedPause;
    private TextView optionsText;
    private MaterialButton ibShare;
    private MaterialButton callBtnSmall;
    private ImageButton ibToggleMap;

    private ImageButton ibMapZoomIn;
    private ImageButton ibMapZoomOut;
    private ImageButton ibMapShowRoute;
    private ImageButton ibMapShowCar;
    private ImageButton ibMapAutoScale;
    /**
     * Created in redrawTaxometer only while an address still needs correction before arrival. It
     * is released in onDestroy.
     */
    private PlayRecordButtonDelegate playRecordButtonDelegate;
    private Button arrived_at_the_boardingBtn;
    private Button boardingBtn;
    private Button waitBtn;
    private Button arrivedBtn;
    private Button raceBtn;
    private Button continueBtn;
    private Button cancelBtn;
    private Button callBtn;
    /**
     * Countdown thread. It runs only while the order is taken or deferred, and each tick calls
     * timer1Callback.
     */
    private Timer1Thread timer1;
    /**
     * Update thread for the waiting-for-client and in-progress states, with timer2Callback as its
     * callback. Code that starts a new one interrupts or checks the old one first, so two threads
     * don't run at once.
     */
    private Timer2Thread timer2;
    /**
     * Used only when the layout has no ivPause view. It replaces the animated pause icon and is
     * attached to continueBtn while waiting.
     */
    private pauseThread pth;
    /**
     * Zero means "follow the service's current order". Every lookup checks order_id > 0 first, and
     * onServiceConnected adopts the current order's id when this is still zero.
     */
    private long order_id = 0;
    /**
     * Set by tapping toLabel. The in-progress redraw respects it, and the pre-arrival redraw
     * resets it to false.
     */
    private boolean isToAddressesHidden = false;
    static String STACK_NAME = "CurrentOrder";
    /**
     * When set, the next onPause skips the floating taximeter overlay. onPause clears it again
     * whenever the service is available, so the skip applies once.
     */
    boolean newOrderDialogWillBeShown = false;
    long closeCountDownTimerLength = 0; //if not 0, close dialog which will appear after finishing order
    /**
     * Static, so every instance shares it. onCreateView overwrites it from the selected colour
     * schema before any option rows are built.
     */
    private static int TAXIMETER_OPTION_COLOR = 0xFF99DD99;
    /**
     * Number of distance-type fare rows the adapter was built with: zone distances plus one when
     * the distance increase is active on a metered order. calculateTotal compares its own count to
     * this to decide whether the row list must be rebuilt.
     */
    private int currentOrderDistancesCount = 0;

    /**
     * True while the pre-arrival screen shows the listen-record button. It keeps redrawTaxometer
     * from creating a second PlayRecordButtonDelegate on every redraw.
     */
    private boolean recordAvailable = false;
    /**
     * Race id of the record loaded into the delegate. setRecord is called again only when the
     * first address needing correction changes to another race.
     */
    private long recordId = 0L;

    /**
     * Snapshot of the grid transfers used in the last redraw. transfersChanged compares new
     * calculations against it.
     */
    private ArrayList<Order.TransferRaceInfo> currentTransfers;

    /**
     * System.nanoTime() taken when the good-GPS banner appeared. Zero means the banner isn't
     * counting down.
     */
    private long goodGPSShowStart = 0L;
    /**
     * Runs on each timer2 tick. It resolves the order (finished order first, then by id, then
     * current), recalculates the fare, may pop up the client-app share dialog, and toggles the
     * bad/good GPS banners. If no order is found, it stops timer2.
     */
    private final Timer2Thread.Callback timer2Callback = new Timer2Thread.Callback() {
        @Override
        public void onUpdate() {
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity != null && activity.talmefenService != null) {
                Order order = activity.talmefenService.getFinishedOrder();
                if (order == null) {
                    if (order_id > 0)
                        order = activity.talmefenService.getOrderById(order_id, -1, -1);
                    else
                        order = activity.talmefenService.getCurrentOrder();
                }
                if (order != null) {
                    calculateTotal(order);

                    // The share dialog opens at most once per Order object: isClientsAppShareShown
                    // is set once the ride time passes the threshold, even when the stored
                    // preference blocks the dialog. For example, clientsapp_auto_share_minutes =
                    // 2.5 gives a threshold of 150 in the units of getRideTime.
                    if (order.allow_clientsapp_share == 1 && !order.isClientsAppShareShown) {
                        if (order.getRideTime(activity.talmefenService.getTimestampWithTimeCorrection()) >= (long) (order.clientsapp_auto_share_minutes * 60f)) {
                            // The preference holds the last order id the share dialog was shown
                            // for. It stops a repeat for the same order after the in-memory flag
                            // is lost.
                            if (activity.sPref.getLong("last_app_share_order_id", 0) != order.id) {
                                showShareAppDialog(activity, order);
                            }
                            order.isClientsAppShareShown = true;
                        }
                    }

                    // The bad-GPS banner is meaningful only when the fare depends on distance: not
                    // during paused waiting and not for fixed-price orders. Any other case falls
                    // to the else branch.
                    if (!activity.talmefenService.checkNavigationWorking() &&
                            order.start_waiting == 0 && order.fix_price.isZero()) {
                        badGPSLayout.setVisibility(View.VISIBLE);
                        goodGPSShowStart = 0L;
                        goodGPSLayout.setVisibility(View.GONE);
                    } else {
                        // A switch from bad to good shows the good banner and starts its timer,
                        // but only in the same metered, not-waiting case. Otherwise the bad banner
                        // is just hidden.
                        if (badGPSLayout.getVisibility() == View.VISIBLE) {
                            if (order.start_waiting == 0 && order.fix_price.isZero()) {
                                goodGPSLayout.setVisibility(View.VISIBLE);
                                goodGPSShowStart = System.nanoTime();
                            }
                            badGPSLayout.setVisibility(View.GONE);
                        }
                    }
                    // The good-GPS banner disappears 3 seconds after it was shown: 3,000,000,000
                    // ns from nanoTime.
                    if (goodGPSShowStart != 0 && System.nanoTime() - goodGPSShowStart > 3000000000l) {
                        goodGPSShowStart = 0;
                        goodGPSLayout.setVisibility(View.GONE);
                    }
                } else {
                    // With no order left for this screen, the update thread is interrupted and the
                    // field cleared. A later arrival or boarding acknowledgement then starts a
                    // fresh one.
                    if (timer2 != null) {
                        timer2.interrupt();
                        try {
                            timer2.join();
                            timer2 = null;
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
    };
    private MapView mapView;
    /**
     * Polls the tile overlay every 200 ms until every tile is up to date, then shows the map with
     * a transition. initMap schedules the first check after 500 ms.
     */
    private final Runnable checkMapLoadedRunnable = new Runnable() {
        @Override
        public void run() {
            TileStates state = mapView.getOverlayManager().getTilesOverlay().getTileStates();
            if (state.getTotal() == state.getUpToDate()) {
                TransitionManager.beginDelayedTransition((ViewGroup) v);
                mapView.setVisibility(View.VISIBLE);
            } else
                handler.postDelayed(checkMapLoadedRunnable, 200);
        }
    };

    /**
     * True only between ACTION_DOWN and ACTION_UP/CANCEL. Scroll and zoom events that code causes,
     * such as drawMap or zoomToBoundingBox, then do not switch the mode to OTHER.
     */
    private boolean isMapUserTouched = false;
    /**
     * AUTO makes drawMap fit the view automatically. ROUTE and CAR are applied again after the map
     * is resized. OTHER is set after any manual move or zoom, so the driver's view is left alone.
     */
    private MapMode mapMode = MapMode.AUTO;
    /**
     * Expanded means the map fills the parent and shows its control buttons. The portrait layout
     * listener leaves the top margin alone while this is true.
     */
    private boolean isMapExpanded = false;

    /**
     * Built by redrawTaxometer. calculateTotal feeds it new results through updateInfo, and a
     * false return triggers a full rebuild.
     */
    private TaximeterAdapter taximeterAdapter;

    /**
     * Changing to a new order, or to zero, re-enables the action buttons that finish or cancel
     * disabled. Setting the same nonzero id again changes nothing. Each button is null-checked
     * because this can run before onCreateView.
     */
    void setOrderId(long order_id) {
        if (order_id == this.order_id && order_id != 0) return;

        if (arrived_at_the_boardingBtn != null) arrived_at_the_boardingBtn.setEnabled(true);
        if (boardingBtn != null) boardingBtn.setEnabled(true);
        if (arrivedBtn != null) arrivedBtn.setEnabled(true);
        if (waitBtn != null) waitBtn.setEnabled(true);
        if (continueBtn != null) continueBtn.setEnabled(true);
        if (cancelBtn != null) cancelBtn.setEnabled(true);
        if (raceBtn != null) raceBtn.setEnabled(true);
        this.order_id = order_id;
    }

    long getOrderId() {
        return order_id;
    }

    /**
     * A null order is resolved the same way as elsewhere. The order's share settings are packed
     * into a Bundle and shown through the service dialog of the clients-app share type, together
     * with the saved login, password and server IP list.
     */
    private void showShareAppDialog(MainMaterialActivity activity, Order order) {
        if (order == null) {
            order = activity.talmefenService.getFinishedOrder();
            if (order == null) {
                if (order_id > 0)
                    order = activity.talmefenService.getOrderById(order_id, -1, -1);
                else
                    order = activity.talmefenService.getCurrentOrder();
            }
            if (order == null) return;
        }

        Bundle options = new Bundle();
        options.putInt("clientsapp_share_allow_qrcode", order.clientsapp_share_allow_qrcode);
        options.putInt("clientsapp_share_allow_messages", order.clientsapp_share_allow_messages);
        options.putLong("order_id", order.id);
        options.putString("phone", order.call_from_phone);
        options.putString("clientsapp_share_text", order.clientsapp_share_text);
        options.putString("clientsapp_share_link", order.clientsapp_share_link);
        options.putString("clientsapp_auto_share_sound", order.clientsapp_auto_share_sound);
        options.putInt("clientsapp_auto_share_close_seconds",
                order.clientsapp_auto_share_close_seconds);
        final ArrayList<String> list = CommonFunctions.LoadIPFromSPrefs(activity.sPref);
        CommonFunctions.showServiceDialog(activity, activity.sPref.getString("login", ""),
                activity.sPref.getString("password", ""), list,
                ServiceDialogActivity.TYPE_CLIENTSAPP_SHARE, options);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // order_id is restored before the cached-view check, so it holds even when the existing
        // view is reused.
        if (savedInstanceState != null) {
            order_id = savedInstanceState.getLong(ORDER_ID_OPTION);
        }
        if (v != null) {
            return v;
        }
        final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) {
            // Without an activity nothing is inflated, and v is still null here.
            return v;
        }
        v = inflater.inflate(R.layout.current_order_fragment, container, false);

        // Schema 0 selects the darker option colour; any other schema selects the lighter one.
        if (activity.selected_schema == 0) TAXIMETER_OPTION_COLOR = 0xFF336633;
        else TAXIMETER_OPTION_COLOR = 0xFF99DD99;
        timer1Layout = v.findViewById(R.id.timer1Layout);
        timer1Text = v.findViewById(R.id.timer1Text);
        listenProgress = v.findViewById(R.id.pbTimeLeft);
        // The bar works in percent (0..100). timer1Callback sets it to the share of the pickup
        // window still left.
        if (listenProgress != null) {
            listenProgress.setProgress(0);
            listenProgress.setMax(100);
        }
        taximeterView = v.findViewById(R.id.rvTaximeter);
        taximeterView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is off, so the fare list doesn't take part in its parent's nested
        // scroll.
        taximeterView.setNestedScrollingEnabled(false);

        totalSummTitle = v.findViewById(R.id.totalStr);
        totalSummStr = v.findViewById(R.id.tvTotalSum);
        alreadyPaidTitle = v.findViewById(R.id.alreadyPaidTitle);
        alreadyPaidStr = v.findViewById(R.id.alreadyPaidStr);

        // Both GPS banners start hidden. Only timer2Callback and finish_order change them
        // afterwards.
        badGPSLayout = v.findViewById(R.id.badGPSLayout);
        if (badGPSLayout != null) badGPSLayout.setVisibility(View.GONE);
        goodGPSLayout = v.findViewById(R.id.goodGPSLayout);
        if (goodGPSLayout != null) goodGPSLayout.setVisibility(View.GONE);

        clientInformedLayout = v.findViewById(R.id.clientInformedLayout);

        toLabel = v.findViewById(R.id.toLabel);
        toLabel.setOnClickListener(this);
        llToAddresses = v.findViewById(R.id.llToAddresses);
        tvComment = v.findViewById(R.id.commentStr);
        // The comment stays hidden until redrawTaxometer finds a non-empty order.comment. Its text
        // colour and quote icon follow the schema.
        if (tvComment != null) {
            tvComment.setVisibility(View.GONE);
            if (activity.selected_schema == 0) {
                tvComment.setTextColor(0xFF222222);
                tvComment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_day, 0, 0, 0);
            } else {
                tvComment.setTextColor(0xFFFFFFFF);
                tvComment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_night, 0, 0, 0);
            }
        }

        optionsText = v.findViewById(R.id.optionsText);

        arrived_at_the_boardingBtn = v.findViewById(R.id.arrived_at_the_boardingBtn);
        boardingBtn = v.findViewById(R.id.boardingBtn);
        arrivedBtn = v.findViewById(R.id.arrivedBtn);
        raceBtn = v.findViewById(R.id.raceBtn);
        waitBtn = v.findViewById(R.id.waitBtn);
        continueBtn = v.findViewById(R.id.continueBtn);
        cancelBtn = v.findViewById(R.id.cancelBtn);
        callBtn = v.findViewById(R.id.callBtn);
        callBtnSmall = v.findViewById(R.id.ibCallClient);

        bListenRecord = v.findViewById(R.id.fabListen);
        tvRecordProgress = v.findViewById(R.id.tvRecordTimer);

        animatedPause = v.findViewById(R.id.ivPause);
        // The animated pause icon starts its animation at once but stays hidden until
        // start_waiting shows it. Without this view, start_waiting falls back to a pauseThread on
        // continueBtn.
        if (animatedPause != null) {
            AnimatedVectorDrawableCompat pauseDrawable = AnimatedVectorDrawableCompat.create(getActivity(),
                    R.drawable.pause_animated);
            if (pauseDrawable != null) {
                animatedPause.setImageDrawable(pauseDrawable);
                pauseDrawable.start();
            }
            animatedPause.setVisibility(View.GONE);
        }

        arrived_at_the_boardingBtn.setOnClickListener(this);
        boardingBtn.setOnClickListener(this);
        waitBtn.setOnClickListener(this);
        continueBtn.setOnClickListener(this);
        raceBtn.setOnClickListener(this);
        arrivedBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        callBtn.setOnClickListener(this);
        callBtnSmall.setOnClickListener(this);

        mapView = v.findViewById(R.id.mvOrder);
        nsvOrderInfo = v.findViewById(R.id.nsvOrderInfo);
        clOrderInfo = v.findViewById(R.id.clOrderInfo);
        // In portrait, the map's top margin follows the info panel: it is the smaller of the
        // scroll view height and its content height. With a 600 px scroll view and 420 px of
        // content, the map starts 420 px down, right under the visible info.
        if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // While the map is expanded, toggleMapSize has set the margin to 0, and the
                // listener must not undo that.
                if (isMapExpanded)
                    return;
                int mvTop = nsvOrderInfo.getMeasuredHeight();
                int clTop = clOrderInfo.getMeasuredHeight();
                // applyTo lays the screen out again: only a new margin is applied, or layout never ends
                if (((ConstraintLayout.LayoutParams) mapView.getLayoutParams()).topMargin == Math.min(clTop, mvTop)) {
                    return;
                }
                ConstraintSet cs = new ConstraintSet();
                cs.clone((ConstraintLayout) v);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, Math.min(clTop, mvTop));
                cs.applyTo((ConstraintLayout) v);
            });
        }

        ibToggleMap = v.findViewById(R.id.bEnlargeMap);
        if (ibToggleMap != null) {
            ibToggleMap.setOnClickListener(view1 -> toggleMapSize());
        }

        ibMapZoomIn = v.findViewById(R.id.bMapZoomIn);
        if (ibMapZoomIn != null)
            ibMapZoomIn.setOnClickListener(view1 -> {
                mapView.getController().zoomIn();
                setMapMode(MapMode.OTHER);
            });
        ibMapZoomOut = v.findViewById(R.id.bMapZoomOut);
        if (ibMapZoomOut != null)
            ibMapZoomOut.setOnClickListener(view1 -> {
                mapView.getController().zoomOut();
                setMapMode(MapMode.OTHER);
            });
        ibMapShowRoute = v.findViewById(R.id.bMapShowRoute);
        if (ibMapShowRoute != null)
            ibMapShowRoute.setOnClickListener(view1 -> showWholeRoute());
        ibMapShowCar = v.findViewById(R.id.bMapShowDriver);
        if (ibMapShowCar != null)
            ibMapShowCar.setOnClickListener(view1 -> showMapDriver());
        ibMapAutoScale = v.findViewById(R.id.bMapAutoScale);
        if (ibMapAutoScale != null)
            ibMapAutoScale.setOnClickListener(view1 -> {
                // Auto-scale redraws at once. Passing null makes updateMap resolve the order
                // itself.
                setMapMode(MapMode.AUTO);
                updateMap(activity, null);
            });
        ibShare = v.findViewById(R.id.ibShareApp);
        if (ibShare != null)
            ibShare.setOnClickListener(view1 -> showShareAppDialog(activity, null));

        // onResume calls onServiceConnected as well, so the order is wired up either now or when
        // the fragment resumes.
        if (activity.talmefenService != null) {
            onServiceConnected(activity);
        }

        return v;
    }

    private void initMap(MainMaterialActivity activity) {
        // Tile setup depends on whether the service reports its own tile server as available.
        CommonFunctions.initMap(activity, mapView,
                activity.talmefenService.isOurTileServerAvailable());
        // The map centre is moved by (0, -40) in osmdroid's centre-offset units.
        mapView.setMapCenterOffset(0, -40);
        // The touch listener returns false so the MapView still handles the gesture. It only
        // records whether a finger is down.
        mapView.setOnTouchListener((v1, event) -> {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    isMapUserTouched = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isMapUserTouched = false;
                    break;
            }
            return false;
        });
        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER);
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                if (isMapUserTouched)
                    setMapMode(MapMode.OTHER);
                return false;
            }
        });
        // First map-loaded check after 500 ms. checkMapLoadedRunnable then keeps polling every 200
        // ms.
        handler.postDelayed(checkMapLoadedRunnable, 500);
    }

    /**
     * Stores the mode and colours the matching button with work_mode and the others with
     * colorAccent. OTHER highlights none of them. Without a context, the mode is left unchanged.
     */
    private void setMapMode(MapMode newMode) {
        Context ctx = getContext();
        if (ctx == null)
            return;
        mapMode = newMode;
        Log.d("TADRIVER", "mapModeSet: " + mapMode.toString());
        switch (mapMode) {
            case ROUTE:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                break;
            case CAR:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                break;
            case AUTO:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.work_mode)));
                break;
            case OTHER:
                ViewCompat.setBackgroundTintList(ibMapShowRoute,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapShowCar,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                ViewCompat.setBackgroundTintList(ibMapAutoScale,
                        ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorAccent)));
                break;
        }
    }

    /**
     * Fits the view to the order's route: it takes the min/max latitude and longitude of all route
     * points, widens the box and zooms with animation. Fewer than two points leaves the map as it
     * is.
     */
    private void showWholeRoute() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;
        Order order = activity.talmefenService.getFinishedOrder();
        if (order == null) {
            if (order_id > 0)
                order = activity.talmefenService.getOrderById(order_id, -1, -1);
            else
                order = activity.talmefenService.getCurrentOrder();
        }
        if (order == null || order.routePoints.size()<2)
            return;

        // Integer extremes are start values: the first route point always replaces them, because
        // real coordinates lie inside ±180.
        double minLat = Integer.MAX_VALUE;
        double maxLat = Integer.MIN_VALUE;
        double minLon = Integer.MAX_VALUE;
        double maxLon = Integer.MIN_VALUE;

        for (GeoPoint gp : order.routePoints) {
            if (gp.getLatitude() < minLat) minLat = gp.getLatitude();
            if (gp.getLatitude() > maxLat) maxLat = gp.getLatitude();
            if (gp.getLongitude() < minLon) minLon = gp.getLongitude();
            if (gp.getLongitude() > maxLon) maxLon = gp.getLongitude();
        }

        BoundingBox box = new BoundingBox(maxLat, maxLon, minLat, minLon);
        // increaseByScale(1.35) widens the span 35% around its centre. A latitude span of 0.10°
        // becomes 0.135°, so the end points don't sit on the edge.
        mapView.zoomToBoundingBox(box.increaseByScale(1.35f), true);
        setMapMode(MapMode.ROUTE);
    }

    /**
     * Centres the map on the service's last good location at zoom 17, animated over 200 ms. A
     * latitude of exactly 0 counts as no fix. The mode becomes CAR even when no location is
     * available.
     */
    private void showMapDriver() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;

        Location loc = activity.talmefenService.lastOKlocation;
        if (loc != null && loc.getLatitude() != 0) {
            mapView.getController().animateTo(new GeoPoint(loc.getLatitude(),
                    loc.getLongitude()), 17.0, 200L);
        }
        setMapMode(MapMode.CAR);
    }

    /**
     * Switches between the normal and the full-size map by editing a ConstraintSet cloned from the
     * root, with a delayed transition for animation. Expanding pins the map to the parent's bottom
     * (and right in landscape) and shows the zoom/route/car/auto buttons. Collapsing attaches it
     * back above alreadyPaidStr and hides them.
     */
    private void toggleMapSize() {
        ConstraintSet cs = new ConstraintSet();
        cs.clone((ConstraintLayout) getView());
        TransitionManager.beginDelayedTransition((ViewGroup) getView());

        if (isMapExpanded) {
            ibToggleMap.setImageResource(R.drawable.ic_zoom_out_map);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // The collapsed portrait margin uses the same min(content, scroll view) height as
                // the global layout listener in onCreateView, so the listener finds it already
                // correct.
                int mvTop = nsvOrderInfo.getMeasuredHeight();
                int clTop = clOrderInfo.getMeasuredHeight();
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, alreadyPaidStr.getId(), ConstraintSet.TOP);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, Math.min(clTop, mvTop));
            } else {
                cs.connect(mapView.getId(), ConstraintSet.RIGHT, R.id.glMidVertical, ConstraintSet.LEFT);
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, alreadyPaidStr.getId(), ConstraintSet.TOP);
            }
            cs.setVisibility(ibMapZoomIn.getId(), View.GONE);
            cs.setVisibility(ibMapZoomOut.getId(), View.GONE);
            cs.setVisibility(ibMapShowRoute.getId(), View.GONE);
            cs.setVisibility(ibMapShowCar.getId(), View.GONE);
            cs.setVisibility(ibMapAutoScale.getId(), View.GONE);
        } else {
            ibToggleMap.setImageResource(R.drawable.ic_zoom_in_map);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                cs.setMargin(mapView.getId(), ConstraintSet.TOP, 0);
            } else {
                cs.connect(mapView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                cs.connect(mapView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            }
            cs.setVisibility(ibMapZoomIn.getId(), View.VISIBLE);
            cs.setVisibility(ibMapZoomOut.getId(), View.VISIBLE);
            cs.setVisibility(ibMapShowRoute.getId(), View.VISIBLE);
            cs.setVisibility(ibMapShowCar.getId(), View.VISIBLE);
            cs.setVisibility(ibMapAutoScale.getId(), View.VISIBLE);
        }
        // The size change moves the visible area, so after 500 ms the route or car view is applied
        // again for those modes. AUTO and OTHER are left alone.
        handler.postDelayed(() -> {
            switch (mapMode) {
                case ROUTE:
                    showWholeRoute();
                    break;
                case CAR:
                    showMapDriver();
                    break;
                default:
                    break;
            }
        }, 500);
        // The flag flips before applyTo: the layout pass that applyTo triggers runs the portrait
        // listener, which must already see the new state.
        isMapExpanded = !isMapExpanded;
        cs.applyTo((ConstraintLayout) getView());
    }

    /**
     * Computes the fare with the corrected clock and special zones, then either updates the screen
     * in place or rebuilds it. A full redrawTaxometer happens when a metered order's grid
     * transfers changed, when the number of distance rows changed, or when the adapter reports it
     * can't apply the result. The computed total is returned in every case, or zero without an
     * activity.
     */
    @NonNull
    private TDecimal calculateTotal(Order order) {
        final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) {
            return new TDecimal(0, 0);
        }
        Order.CalculationResult res = order.calculateTotal(activity.talmefenService.getTimestampWithTimeCorrection(),
                activity.talmefenService.getSpecialZones());
        TDecimal sum = res.total;

        if (order.fix_price.isZero() && transfersChanged(res.gridTransfers)) {
            redrawTaxometer();
            return sum;
        }

        // For example, a positive paid increase distance plus two zone distances gives 3. If
        // redrawTaxometer last built rows for 2, the row list is rebuilt.
        int distances_count = res.distanceIncreasePayedDistance.isPositive() ? 1 : 0;
        distances_count += order.getZoneDistances().size();
        if (distances_count != currentOrderDistancesCount) {
            redrawTaxometer();
            return sum;
        }

        // With no adapter yet, only the labels below are updated. With an adapter, a false return
        // from updateInfo means the rows no longer match, so they are rebuilt.
        if (taximeterAdapter == null || taximeterAdapter.updateInfo(res)) {
            // A result with zero waiting time labels the cancel button as refusing without a fine.
            if (res.waitingTime == 0)
                cancelBtn.setText(getString(R.string.refuse_order_without_fine));
            else
                cancelBtn.setText(getString(R.string.refuse_order));
            String sumStr = res.total.toString() +
                    " " + getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
            totalSummStr.setText(sumStr);

            // bank card
            if (res.alreadyPaid.isPositive()) {
                // alreadyPaidStr is written only when something was paid. Otherwise its previous
                // text stays, and redrawTaxometer decides whether it is visible.
                String str = res.alreadyPaid.toString()
                        + " " + getString(CommonFunctions.getCurrencyId2(order.unit));
                alreadyPaidStr.setText(str);
            }
            // With debt allowed, a card payment and nothing left to pay, only the card line
            // remains: the amount-due title and value are hidden and the method returns early.
            if (order.allow_debt == 1 && res.alreadyPaid.isPositive() && !res.total.isPositive()) {
                alreadyPaidTitle.setText("Банк. картой:");
                totalSummTitle.setVisibility(View.GONE);
                totalSummStr.setVisibility(View.GONE);
                return sum;
            }

            // With debt allowed, the two lines split card and cash. Otherwise they read as already
            // paid and still to pay.
            if (order.allow_debt == 1) {
                alreadyPaidTitle.setText("Банк. картой:");
                totalSummTitle.setText("Наличными:");
            } else {
                alreadyPaidTitle.setText("Уже оплачено:");
                totalSummTitle.setText("К оплате:");
            }

            totalSummTitle.setVisibility(View.VISIBLE);
            totalSummStr.setVisibility(View.VISIBLE);
        } else {
            redrawTaxometer();
        }
        return sum;
    }

    /**
     * Compares the stored transfer snapshot with a new list, position by position. Any difference
     * in start zone, end zone or price counts as a change, as does a different size or only one
     * list being null. Two null lists count as unchanged.
     */
    private boolean transfersChanged(ArrayList<Order.TransferRaceInfo> transfers) {
        // only one of them is null
        if (currentTransfers == null && transfers != null ||
                currentTransfers != null && transfers == null)
            return true;

        if (currentTransfers != null) {
            if (currentTransfers.size() != transfers.size())
                return true;
            for (int i = 0; i < currentTransfers.size(); i++) {
                Order.TransferRaceInfo ti1 = currentTransfers.get(i);
                Order.TransferRaceInfo ti2 = transfers.get(i);
                if (ti1.startZoneId != ti2.startZoneId ||
                        ti1.endZoneId != ti2.endZoneId ||
                        (TDecimal.compare(ti1.price, ti2.price) != 0))
                    return true;
            }
        }
        return false;
    }

    /**
     * A local press stamps start_waiting with the corrected clock, toggles suburb time, stores the
     * command with its timestamp and sends it without. The order list is saved even if no order
     * was found. With fromServer, only the buttons and pause indicator change, because the order
     * was already updated.
     */
    private void start_waiting(boolean fromServer) {
        if (!fromServer) {
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity != null && activity.talmefenService != null) {
                Order order;
                if (order_id > 0)
                    order = activity.talmefenService.getOrderById(order_id, -1, -1);
                else
                    order = activity.talmefenService.getCurrentOrder();
                if (order != null) {
                    order.start_waiting = activity.talmefenService.getTimestampWithTimeCorrection();
                    order.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());

                    final DBAdapter dbAdapter = new DBAdapter(activity);
                    // For order 42 the sent command is "waiting 42 1 0 0". The stored copy appends
                    // the start time, for example "waiting 42 1 0 0 5000".
                    String command = "waiting " + order.id + " 1 0 0";
                    dbAdapter.insertCommand(command + " " + order.start_waiting);
                    dbAdapter.close();

                    activity.talmefenService.sendMessage(command);
                }
                activity.talmefenService.saveCurrentOrders();
            }
        }
        waitBtn.setVisibility(View.GONE);
        waitBtn.setText(R.string.waiting2);
        continueBtn.setVisibility(View.VISIBLE);
        if (animatedPause != null) {
            animatedPause.setVisibility(View.VISIBLE);
        } else {
            pth = new pauseThread(continueBtn);
            pth.start();
        }
    }

    /**
     * Closes an open waiting interval: the elapsed time is added to order.waiting, start_waiting
     * is cleared and suburb time toggled. The interval is stored and sent as "waiting <id> 0 0
     * <elapsed>". Nothing is recorded if no interval was open. With fromServer, only the UI is
     * reset.
     */
    private void stop_waiting(boolean fromServer) {
        if (!fromServer) {
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity != null && activity.talmefenService != null) {
                Order order;
                if (order_id > 0)
                    order = activity.talmefenService.getOrderById(order_id, -1, -1);
                else
                    order = activity.talmefenService.getCurrentOrder();
                if (order != null) {
                    if (order.start_waiting > 0) {
                        // Example: start_waiting 5000 and corrected time 5090 add 90 to
                        // order.waiting, and the command sends 90.
                        long waiting = activity.talmefenService.getTimestampWithTimeCorrection() - order.start_waiting;
                        order.waiting += waiting;
                        order.start_waiting = 0;
                        order.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());
                        // A total waiting time above 100000 is set back to 0 and reported through
                        // CustomExceptionHandler, with the order id in the message.
                        if (order.waiting > 100000) {
                            order.waiting = 0;
                            CustomExceptionHandler.sendToServer(activity,
                                    "TOO LONG WAITING (id " + order.id + ")", false);
                        }
                        final DBAdapter dbAdapter = new DBAdapter(activity);
                        String command = "waiting " + order.id + " 0 0 " + waiting;
                        dbAdapter.insertCommand(command + " " + activity.talmefenService.getTimestampWithTimeCorrection());
                        dbAdapter.close();

                        activity.talmefenService.sendMessage(command);

                        activity.talmefenService.saveCurrentOrders();
                    }
                }
            }
        }
        waitBtn.setVisibility(View.VISIBLE);
        continueBtn.setVisibility(View.GONE);
        continueBtn.setText(R.string.continue1);
        // The blink thread is interrupted and then joined, so it has ended before the field is
        // cleared and the button is reused.
        if (animatedPause != null) {
            animatedPause.setVisibility(View.GONE);
        } else if (pth != null) {
            pth.interrupt();
            try {
                pth.join();
            } catch (InterruptedException e) {
            }
            pth = null;
        }
    }

    /**
     * Hides every step-specific widget: countdown, fare list, address list and all action buttons.
     * Each caller then shows the set that fits its state. Comment, totals and options text are
     * left untouched.
     */
    private void hideAll() {
        timer1Layout.setVisibility(View.GONE);
        taximeterView.setVisibility(View.GONE);

        toLabel.setVisibility(View.GONE);
        llToAddresses.setVisibility(View.GONE);

        arrived_at_the_boardingBtn.setVisibility(View.GONE);
        boardingBtn.setVisibility(View.GONE);
        arrivedBtn.setVisibility(View.GONE);
        continueBtn.setVisibility(View.GONE);
        waitBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        callBtn.setVisibility(View.GONE);
        callBtnSmall.setVisibility(View.GONE);
        clientInformedLayout.setVisibility(View.GONE);
        raceBtn.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // The record player delegate is released here, not in onDestroyView, because the cached
        // view can outlive view destruction.
        if (playRecordButtonDelegate != null) {
            playRecordButtonDelegate.destroy();
            playRecordButtonDelegate = null;
        }
        super.onDestroy();
    }

    /**
     * Unless a new-order dialog is about to open, leaving the screen during an active order shows
     * the floating taximeter overlay. An active order is one past taken and before complete, whose
     * id is 0 or matches order_id. If the overlay can't be shown, the overlay-permission dialog
     * opens, unless the stored preference says not to ask. Both timers are stopped, and onResume
     * restarts them through onServiceConnected.
     */
    @Override
    public void onPause() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null) {
            if (!newOrderDialogWillBeShown) {
                Log.d("TADRIVER","pause ex tax");
                Order order = activity.talmefenService.getCurrentOrder();
                if (order != null && (order.id == 0 || order.id == order_id) &&
                        order.status > CommonFunctions.STATUS_TAKEN && order.status < CommonFunctions.STATUS_COMPLETE) {
                    if (ExternalTaxometer.canBeShown(activity)) {
                        int[] loc = new int[2];
                        // The overlay is placed just below the total sum on screen. With the text
                        // at (40, 900) and 60 px tall, the overlay starts at (40, 960).
                        totalSummStr.getLocationOnScreen(loc);
                        activity.talmefenService.showExternalTaxometer(loc[0],
                                loc[1] + totalSummStr.getMeasuredHeight());
                    } else {
                        if (activity.sPref.getBoolean("external_taxometer_ask_permission", true)) {
                            final ArrayList<String> list = CommonFunctions.LoadIPFromSPrefs(activity.sPref);
                            CommonFunctions.showServiceDialog(activity, activity.sPref.getString("login", ""),
                                    activity.sPref.getString("password", ""), list,
                                    ServiceDialogActivity.TYPE_OVERLAY_PERMISSION, null);
                        }
                    }
                }
            } else Log.d("TADRIVER","pause NO ex tax");
            newOrderDialogWillBeShown = false;
        }
        if (timer1 != null) {
            timer1.interrupt();
            timer1 = null;
        }
        if (timer2 != null) {
            timer2.interrupt();
            timer2 = null;
        }
        mapView.onPause();
        super.onPause();
    }

    /**
     * Finishes the trip. It enforces the minimum trip duration and closes any open waiting, then
     * records drop-off zone and finish time and computes the final total. It stores and sends the
     * finish_order and free commands, and hands the order to the service as finished. Buttons are
     * disabled until the finish acknowledgement arrives, and the service is then asked to say the
     * sum and pick the next current order.
     */
    private void finish_order() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null) {
            Order order;
            if (order_id > 0)
                order = activity.talmefenService.getOrderById(order_id, -1, -1);
            else
                order = activity.talmefenService.getCurrentOrder();
            if (isMapExpanded) toggleMapSize();
            if (timer2 != null) timer2.interrupt();
            // The order is gone, for example already removed by the service, so the screen is
            // left.
            if (order == null) {
                order_id = 0;
                activity.backPressed();
                return;
            }
            long curr_time = activity.talmefenService.getTimestampWithTimeCorrection();
            // Tariffs of type 1 are exempt. For others, finishing too soon after boarding is
            // refused: boarded at 1000, now 1100 and a minimum of 300 gives 100 < 300, so the
            // forbidden dialog opens and nothing is recorded.
            if (order.unit != null && order.tarif != null && order.tarif.type != 1
                    && (curr_time - order.boarding_time3) < order.unit.min_trip_duration) {
                final AlertDialog alert = new AlertDialog.Builder(activity).create();
                alert.setTitle(getResources().getString(R.string.forbidden));
                alert.setMessage(getResources().getString(R.string.finish_deny_msg));
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                        (dialog, which) -> alert.dismiss());
                alert.show();
                return;
            }
            // The open waiting interval is closed first, so order.waiting includes it before the
            // total and the finish command are built. The order is looked up again after
            // stop_waiting.
            if (order.start_waiting > 0) {
                stop_waiting(false);
                if (order_id > 0)
                    order = activity.talmefenService.getOrderById(order_id, -1, -1);
                else
                    order = activity.talmefenService.getCurrentOrder();
            }
            // Every order gets an entry for the zone it ends in, even with no distance driven
            // there, so the drop-off zone is part of the distances and fare.
            if (order.getDistanceInZone(order.currentZoneId) == null) {
                DistancesInZone dInZ = new DistancesInZone(0, 1, 0);
                order.addNewZone(order.currentZoneId, dInZ);
            }
            order.dropOffZoneId = order.currentZoneId;
            order.finish_time = curr_time;
            TDecimal res = calculateTotal(order);
            final DBAdapter dbAdapter = new DBAdapter(activity);
            // Only orders the server knows (positive id) or orders with a driver_order_id send
            // finish_order. The command holds id, waiting, suburb time, distances, total, finish
            // time, driver_order_id and transfers. Only the stored copy ends in " r".
            if (order.id > 0 || !order.driver_order_id.isEmpty()) {
                String coord = order.getDistancesString(true);
                String transfers = order.getTransfersInfo(false);
                String command = "finish_order " + order.id + " " + order.waiting + " " +
                        order.getSuburbTime(curr_time) + " " +
                        coord + " " + res + " " + curr_time + " " +
                        order.driver_order_id + " " + transfers;
                dbAdapter.insertCommand(command + " r");
                if (activity.talmefenService.isConnected())
                    activity.talmefenService.sendMessage(command);
            }
            // "free" is always stored and is sent when connected, even for orders that send no
            // finish_order.
            dbAdapter.insertCommand("free");
            if (activity.talmefenService.isConnected())
                activity.talmefenService.sendMessage("free");
            order.status = CommonFunctions.STATUS_COMPLETE;
            activity.talmefenService.setFinishedOrder(order);

            activity.talmefenService.removeCurrentOrderFromOrdersList();
            waitBtn.setEnabled(false);
            continueBtn.setEnabled(false);
            arrivedBtn.setEnabled(false);
            raceBtn.setEnabled(false);
            if (pth != null) {
                pth.interrupt();
                try {
                    pth.join();
                } catch (InterruptedException e) {
                }
                pth = null;
            }
            continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            badGPSLayout.setVisibility(View.GONE);
            goodGPSLayout.setVisibility(View.GONE);
            if (activity.talmefenService != null) {
                // The total is rounded to 2 decimals before it is spoken. say_summ == 1 on the
                // unit switches the spoken amount on.
                activity.talmefenService.sayFinalSum(TDecimal.roundPrice(res, 2).toFloat(),
                        order.unit.currency, order.unit.say_summ == 1);
                activity.talmefenService.setNewCurrentOrder();
            }
        }
    }

    /**
     * Reason comes from the cancel dialog's item index: 0 for the driver refusing, 1 for the
     * client refusing, 2 for the client not coming out. The service performs the cancellation. The
     * buttons stay disabled until onCancelACKMessage leaves the screen.
     */
    private void cancel_order(int reason) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;
        Order order;
        if (order_id > 0)
            order = activity.talmefenService.getOrderById(order_id, -1, -1);
        else
            order = activity.talmefenService.getCurrentOrder();
        if (order == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }

        activity.talmefenService.cancelOrder(order_id, reason);
        cancelBtn.setEnabled(false);
        arrived_at_the_boardingBtn.setEnabled(false);
        boardingBtn.setEnabled(false);
        activity.talmefenService.saveCurrentOrders();
    }

    /**
     * Starts the metered trip. A local press records the boarding command and a fresh taximeter
     * snapshot, sets the boarding zone and, for grid tariffs, the transfer start zone, then moves
     * the order to in progress. fromServer skips all of that. Both paths collapse the map and
     * switch the UI to the in-progress buttons.
     */
    private void boarding(boolean fromServer) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null) {
            Order order;
            if (order_id > 0)
                order = activity.talmefenService.getOrderById(order_id, -1, -1);
            else
                order = activity.talmefenService.getCurrentOrder();
            if (isMapExpanded) toggleMapSize();
            if (!fromServer) {
                if (order == null) {
                    order_id = 0;
                    activity.backPressed();
                    return;
                }
                // A second press, or a press after the server already moved the order on, is
                // ignored.
                if (order.status >= CommonFunctions.STATUS_IN_PROGRESS) return;
                long curr_time = activity.talmefenService.getTimestampWithTimeCorrection();

                // Waiting before boarding is not carried into the trip.
                order.waiting = 0;
                final DBAdapter dbAdapter = new DBAdapter(activity);
                dbAdapter.insertCommand("boarding " + order.id + " " + curr_time + " r");
                order.boardingZoneId = order.currentZoneId;
                if (order.boardingZoneId != 0) {
                    DistancesInZone dInZ = new DistancesInZone(0, 1, 0);
                    order.addNewZone(order.boardingZoneId, dInZ);
                }
                // The transfer start zone is set only once, and only if the current zone belongs
                // to the grid tariff's zones.
                if (order.gridTariff != null && order.transferStartZoneId == 0) {
                    if (order.gridTariff.getZone_ids().contains(order.currentZoneId))
                        order.transferStartZoneId = order.currentZoneId;
                }
                String tax = order.getTaximeterInfo(curr_time);
                // The stored taximeter command for this order is passed to removeCommand before
                // the new snapshot is stored with the current time.
                dbAdapter.removeCommand("taximeter order_id=" + order.id);
                dbAdapter.insertCommand(tax + " " + curr_time);
                dbAdapter.close();

                order.status = CommonFunctions.STATUS_IN_PROGRESS;
                order.boarding_time3 = curr_time;
                // Free distance restarts from the tariff's full amount at boarding, and
                // redrawTaxometer shows what has been used of it.
                order.freeDistanceLeft = order.tarif.free_distance;
                order.toggleSuburbTime(() -> activity.talmefenService.getTimestampWithTimeCorrection());

                // The order list is saved only while order.waiting is below 100000.
                if (order.waiting < 100000) {
                    activity.talmefenService.saveCurrentOrders();
                }
                if (activity.talmefenService.isConnected()) {
                    activity.talmefenService.sendMessage("boarding " + order.id + " " + curr_time);
                    activity.talmefenService.sendMessage(tax);
                }
            }

            hideAll();
            taximeterView.setVisibility(View.VISIBLE);
            waitBtn.setVisibility(View.VISIBLE);
            arrivedBtn.setVisibility(View.VISIBLE);

            redrawTaxometer();
        }
    }

    /**
     * Marks arrival at the pickup point. A fresh location is sent with the command. If the unit
     * forbids arriving far away and the first address is accurate, an arrival farther than the
     * allowed radius is refused. On success the order waits for the client, the countdown stops
     * and timer2 starts.
     */
    private void arrived_at_the_boarding() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;
        Order order;
        if (order_id > 0)
            order = activity.talmefenService.getOrderById(order_id, -1, -1);
        else
            order = activity.talmefenService.getCurrentOrder();
        if (order == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }
        if (isMapExpanded) toggleMapSize();
        
        double lon = 0;
        double lat = 0;

        // A location is used only if it is newer than 10 by the corrected clock. Otherwise the
        // command carries 0 for both coordinates and the distance rule is skipped.
        if (activity.talmefenService.lastOKlocation != null && (activity.talmefenService.getTimestampWithTimeCorrection() - activity.talmefenService.lastOKlocation.getTime() < 10)) {
            lon = activity.talmefenService.lastOKlocation.getLongitude();
            lat = activity.talmefenService.lastOKlocation.getLatitude();
            if (order.unit != null && order.unit.deny_arriving_without_location == 1
                    && order.unit.deny_arriving_without_location_radius > 0
                    && order.addresses.size() > 0) {
                if (order.addresses.get(0).precision == Address.PRECISION_ACCURATE) {
                    float[] res = new float[1];
                    Location.distanceBetween(activity.talmefenService.lastOKlocation.getLatitude(),
                            activity.talmefenService.lastOKlocation.getLongitude(),
                            order.addresses.get(0).lat, order.addresses.get(0).lon, res);
                    int distance = (int) res[0];
                    // Example: a radius of 300 and a measured 450 is refused, and the message
                    // shows 300 and the excess of 150.
                    if (distance > order.unit.deny_arriving_without_location_radius) {
                        final AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(getResources().getString(R.string.forbidden));
                        alert.setMessage(getResources().getString(R.string.arriving_deny_msg,
                                order.unit.deny_arriving_without_location_radius,
                                distance - order.unit.deny_arriving_without_location_radius));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                (dialog, which) -> alert.dismiss());
                        alert.show();
                        return;
                    }
                }
            }
        }
        long curr_time = activity.talmefenService.getTimestampWithTimeCorrection();
        final DBAdapter dbAdapter = new DBAdapter(activity);

        dbAdapter.insertCommand("arrived_at_the_boarding " + order.id + " " + lon + " " +
                lat + " " + curr_time + " r");
        if (activity.talmefenService.isConnected())
            activity.talmefenService.sendMessage("arrived_at_the_boarding " + order.id + " " + lon + " " +
                lat + " " + curr_time);
        order.status = CommonFunctions.STATUS_WAITING_FOR_CLIENT;
        order.boarding_time2 = curr_time;

        // The free-distance allowance and the first-coordinate flag are reset at arrival, as
        // boarding does for distance.
        order.freeDistanceLeft = order.tarif.free_distance;
        order.isFirstCoordinates = true;
        if (timer1 != null) timer1.interrupt();
        // A new timer2 is started here without checking for an old one.
        timer2 = new Timer2Thread(500, timer2Callback);
        timer2.start();

        hideAll();
        taximeterView.setVisibility(View.VISIBLE);

        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);

        redrawTaxometer();
        // The service is told this is now its current order, so later lookups by getCurrentOrder
        // find it.
        activity.talmefenService.setCurrentOrder(order);

        activity.talmefenService.saveCurrentOrders();
    }

    /**
     * Rebuilds the destination rows. Tapping a row opens an external map app with a geo: URI for
     * that address.
     */
    private void addToAddresses(final Order order) {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) {
            return;
        }

        llToAddresses.removeAllViews();

        final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CommonFunctions.generateAddressesList(order, activity.selected_schema, llToAddresses, p,
                inflater, addressId -> {
            if (activity.talmefenService != null) {
                Order order1 = activity.talmefenService.getFinishedOrder();
                if (order1 == null) {
                    if (order_id > 0)
                        order1 = activity.talmefenService.getOrderById(order_id, -1, -1);
                    else
                        order1 = activity.talmefenService.getCurrentOrder();
                }
                // The tapped index is checked against the order as it is now, because the list may
                // have changed since the rows were drawn.
                if (order1 != null && addressId < order1.addresses.size()) {
                    Address a = order1.addresses.get(addressId);
                    Intent intent;
                    try {
                        String url = "geo:0,0?q=";
                        // An address without coordinates (0,0) is searched by its text. Otherwise
                        // the query is "lat, lon (text)", so the app gets the point and a label.
                        if (a.lat == 0 && a.lon == 0) {
                            url = "geo:0,0?q=" + URLEncoder.encode(a.toString(), "UTF-8").replace("+","%20");
                        } else {
                            String query = a.lat + ", " + a.lon + " (" + a + ")";
                            query = URLEncoder.encode(query, "UTF-8");
                            // URLEncoder writes spaces as "+", which geo: queries would keep
                            // literally. "Main St 5" becomes "Main%20St%205".
                            query = query.replace("+", "%20");

                            url += query;
                        }
                        intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        final AlertDialog alert = new AlertDialog.Builder(activity).create();
                        alert.setTitle(getResources().getString(R.string.error));
                        alert.setMessage(getResources().getString(R.string.nav_not_found) + ".");
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                (dialog, which) -> alert.dismiss());
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Resolves the order when none is given, then lets the order refresh its trip path. The
     * callback draws the map with the last good location, and auto-fit is on only in AUTO mode.
     * The service is checked again inside the callback because the callback can run after the
     * service is gone.
     */
    void updateMap(final MainMaterialActivity activity, Order order) {
        if (order == null) {
            order = activity.talmefenService.getFinishedOrder();
            if (order == null) {
                if (order_id > 0)
                    order = activity.talmefenService.getOrderById(order_id, -1, -1);
                else
                    order = activity.talmefenService.getCurrentOrder();
            }
            if (order == null) return;
        }

        order.updateTripPath(order1 -> {
            if (activity.talmefenService != null)
                CommonFunctions.drawMap(activity, mapView, activity.talmefenService.lastOKlocation,
                    order1, mapMode == MapMode.AUTO);
        });

    }

    /**
     * Rebuilds the whole fare list from the order and tariff. It also rebuilds updatableHash,
     * which maps (type, key) to a row position so calculateTotal can update values in place. It
     * then sets the options text, share button, cancel label and record button, and finally which
     * widgets show for the order's status. A fixed-price order gets one trip row. A metered order
     * gets either grid-transfer rows or the tariff breakdown.
     */
    private void redrawTaxometer() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;

        Order order = activity.talmefenService.getFinishedOrder();
        if (order == null) {
            if (order_id > 0)
                order = activity.talmefenService.getOrderById(order_id, -1, -1);
            else
                order = activity.talmefenService.getCurrentOrder();
        }
        if (order == null) {
            return;
        }
        updateMap(activity, order);

        int currencyId = CommonFunctions.getCurrencyId(order.unit);
        String currencySymbol = getString(currencyId);
        final String mText = currencySymbol + "/" + getResources().getString(R.string.min2);
        final String kmText =  currencySymbol + "/" + getResources().getString(R.string.km);
        // "0.##" drops trailing zeros: 5.0 prints as "5" and 2.5 as "2.5".
        DecimalFormat df = new DecimalFormat("0.##");
        ArrayList<TaximeterRowData> list = new ArrayList<>();
        HashMap<TaximeterAdapter.UpdatableIndex, Integer> updatableHash = new HashMap<>();
        boolean useTransfersInfo = false;

        if (!order.fix_price.isZero()) {
            // The trip row shows the fixed price without the deferred increase and the delta,
            // which get their own rows. For example, 500 - 50 - (-20) = 470.
            TDecimal trip_price = TDecimal.sub(order.fix_price, order.increase_defer);
            trip_price = TDecimal.sub(trip_price, order.delta_price);

            list.add(new TaximeterRowData(getString(R.string.trip),
                    currencySymbol, TaximeterRowData.Type.quantity, trip_price.toString(),
                    1, null));
        } else {
            // The snapshot is stored for transfersChanged. It is taken only for metered orders, so
            // fixed-price orders keep the last metered value.
            currentTransfers = order.getCurrentTransfers(false);
            if (order.gridTariff != null) {
                SparseArray<SpecialZoneGeometry> geom = activity.talmefenService.getSpecialZoneGeometry();
                // When the grid tariff produced transfers, one row per transfer replaces the whole
                // tariff breakdown. A zone without geometry is titled as unknown.
                if (currentTransfers != null && !currentTransfers.isEmpty()) {
                    for (Order.TransferRaceInfo ti : currentTransfers) {
                        SpecialZoneGeometry geomStart = geom.get(ti.startZoneId);
                        String startTitle = geomStart != null ? geomStart.title : getString(R.string.unknown);
                        SpecialZoneGeometry geomEnd = geom.get(ti.endZoneId);
                        String endTitle = geomEnd != null ? geomEnd.title : getString(R.string.unknown);
                        list.add(new TaximeterRowData(getString(R.string.taximeter_transfer,
                                startTitle, endTitle), currencySymbol, TaximeterRowData.Type.quantity,
                                ti.price.toString(), 1, null));
                    }
                    useTransfersInfo = true;
                }
            }

            // The breakdown rows are skipped when transfers are used or when
            // tarif_minimal_is_final is 1.
            if (!useTransfersInfo && order.tarif.tarif_minimal_is_final != 1) {
                if (!order.tarif.tarif_landing.isZero()) {
                    list.add(new TaximeterRowData(getString(R.string.landing), currencySymbol,
                            TaximeterRowData.Type.quantity, order.tarif.tarif_landing.toString(),
                            1, null));
                }

                if (order.boardingZoneId != 0 && order.tarif.specialZonesId != 0) {
                    SpecialZonesInfo si = activity.talmefenService.getSpecialZones()
                            .get(order.tarif.specialZonesId);
                    if (si != null) {
                        SpecialZonesInfo.Tariff st = si.tariffs.get(order.boardingZoneId);
                        if (st != null) {
                            if (!st.pickup_price.isZero()) {
                                SpecialZoneGeometry geom = activity.talmefenService.getSpecialZoneGeometry()
                                        .get(order.boardingZoneId);
                                if (geom != null) {
                                    list.add(new TaximeterRowData(getString(R.string.boarding_in_zone,
                                            geom.title), currencySymbol,
                                            TaximeterRowData.Type.quantity, st.pickup_price.toString(),
                                            1, null));
                                }
                            }
                        }
                    }
                }

                // The free-distance row shows the amount used out of the full allowance: full 2.0
                // with 0.5 left shows 1.5 of "/ 2.00" plus the km label. With nothing left, the
                // full amount shows.
                if (order.tarif.free_distance > 0) {
                    TDecimal freeFull = TDecimal.fromFloat(order.tarif.free_distance);
                    TDecimal freeLeft;
                    if (order.freeDistanceLeft > 0) {
                        freeLeft = TDecimal.fromFloat(order.freeDistanceLeft);
                        freeLeft = TDecimal.sub(freeFull, freeLeft);
                    } else freeLeft = freeFull;

                    list.add(new TaximeterRowData(getString(R.string.free_distance), "",
                            TaximeterRowData.Type.distance, " / " + String.format(Locale.getDefault(),
                            "%.2f", order.tarif.free_distance) + " " + getResources().getString(R.string.km),
                            freeLeft, null));
                    // Distance keys used in this method: -3 for free distance, 0 for city
                    // distance, -1 for suburb distance, -2 for the distance increase, and a zone
                    // id for distance inside that zone.
                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance,
                            -3), list.size() - 1);
                }
                if (!order.tarif.tarif_distance.isZero()) {
                    list.add(new TaximeterRowData(getString(R.string.distance), kmText, TaximeterRowData.Type.distance,
                            order.tarif.tarif_distance.toString(), order.getCityDistance(), null));
                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance,
                            0), list.size() - 1);
                }
                if (order.hasCityBorders()) {
                    list.add(new TaximeterRowData(getString(R.string.distance_suburb), kmText,
                            TaximeterRowData.Type.distance, order.tarif.tarif_distance_suburb.toString(),
                            order.getSuburbDistance(), null));
                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance,
                            -1), list.size() - 1);
                }

                // Zone rows follow the order in which zones were entered. Each priced zone can add
                // an entrance-count row and a distance row, the distance rounded to 2 decimals.
                // Zones with no tariff, geometry or prices add nothing.
                for (int zId : order.getZonesOrder()) {
                    DistancesInZone distInZ = order.getDistanceInZone(zId);
                    if (distInZ == null) continue;
                    if (order.tarif.specialZonesId != 0) {
                        SpecialZonesInfo si = activity.talmefenService.getSpecialZones()
                                .get(order.tarif.specialZonesId);
                        if (si != null) {
                            SpecialZonesInfo.Tariff st = si.tariffs.get(zId);
                            if (st != null) {
                                SpecialZoneGeometry geom = activity.talmefenService.getSpecialZoneGeometry()
                                        .get(zId);
                                if (geom != null) {
                                    if (!st.enter_price.isZero()) {
                                        list.add(new TaximeterRowData(getString(R.string.crossing_the_zone,
                                                geom.title), currencySymbol,
                                                TaximeterRowData.Type.quantity, st.enter_price.toString(),
                                                distInZ.entrance_count, null));

                                        updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.zone_entrance_count,
                                                zId), list.size() - 1);
                                    }

                                    if (!st.distance_price.isZero()) {
                                        list.add(new TaximeterRowData(getString(R.string.distance_in_zone,
                                                geom.title), kmText, TaximeterRowData.Type.distance, st.distance_price.toString(),
                                                TDecimal.fromFloat(Order.round2(distInZ.distance, 2)), null));

                                        updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance,
                                                zId), list.size() - 1);
                                    }
                                }
                            }
                        }
                    }
                }

                // Only one free-time row is shown, chosen by freeTimeType: total time uses time
                // key 5 and trip-and-waiting uses key 3. Minutes are multiplied by 60 for
                // timeToStr, so 2.5 becomes 150.
                if (order.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime) {
                    if (order.tarif.free_total_time > 0) {
                        list.add(new TaximeterRowData(getString(R.string.free_total_time), "",
                                TaximeterRowData.Type.time, " / " +
                                Order.timeToStr((long) Math.round(order.tarif.free_total_time * 60)),
                                0, null));
                        updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                                5), list.size() - 1);
                    }
                } else if (order.tarif.freeTimeType == Tarif.FreeTimeType.TripAndWaiting) {
                    if (order.tarif.free_trip_time > 0) {
                        list.add(new TaximeterRowData(getString(R.string.free_trip_time), "",
                                TaximeterRowData.Type.time, " / " +
                                Order.timeToStr((long) Math.round(order.tarif.free_trip_time * 60)),
                                0, null));
                        updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                                3), list.size() - 1);
                    }
                }

                // Trip time uses time key 1. Suburb trip time uses key 2 and appears only when
                // city borders exist and either time rate is nonzero.
                if (!order.tarif.tarif_time.isZero()) {
                    list.add(new TaximeterRowData(getString(R.string.trip_time), mText, TaximeterRowData.Type.time,
                            order.tarif.tarif_time.toString(), 0, null));
                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                            1), list.size() - 1);
                }

                if (order.hasCityBorders() && (!order.tarif.tarif_time.isZero() ||
                        !order.tarif.tarif_time_suburb.isZero())) {
                    list.add(new TaximeterRowData(getString(R.string.trip_time_suburb), mText,
                            TaximeterRowData.Type.time, order.tarif.tarif_time_suburb.toString(),
                            0, null));
                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                            2), list.size() - 1);
                }

                if (order.dropOffZoneId != 0 && order.tarif.specialZonesId != 0) {
                    SpecialZonesInfo si = activity.talmefenService.getSpecialZones()
                            .get(order.tarif.specialZonesId);
                    if (si != null) {
                        SpecialZonesInfo.Tariff st = si.tariffs.get(order.dropOffZoneId);
                        if (st != null) {
                            if (!st.dropoff_price.isZero()) {
                                SpecialZoneGeometry geom = activity.talmefenService.getSpecialZoneGeometry()
                                        .get(order.dropOffZoneId);
                                if (geom != null) {
                                    list.add(new TaximeterRowData(getString(R.string.dropoff_in_zone,
                                            geom.title), currencySymbol,
                                            TaximeterRowData.Type.quantity, st.dropoff_price.toString(),
                                            1, null));
                                }
                            }
                        }
                    }
                }
            }
        }

        // The distance-increase row needs a metered order without transfers. Its title shows the
        // threshold through df, and it starts at 0 until calculateTotal fills it.
        if (order.fix_price.isZero() && !useTransfersInfo && order.isDistanceIncreaseActive()) {
            list.add(new TaximeterRowData(getString(R.string.increase_distance,
                    df.format(order.tarif.increase_distance_threshold)), kmText,
                    TaximeterRowData.Type.distance,
                    order.tarif.increase_distance_tarif.toString(), new TDecimal(0, 0), null));
            updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.distance,
                    -2), list.size() - 1);
        }

        // The free-waiting row uses the after-start minutes with key 4. When those round to 0 it
        // uses total free time with key 5, which is the fixed-price case. Example: 0 after-start
        // minutes and free_total_time 3 give 180 with type 5.
        if (order.tarif.free_waiting_after_start > 0 || (!order.fix_price.isZero() &&
                order.tarif.free_total_time > 0)) {
            int type = 4;
            long val = Math.round(order.tarif.free_waiting_after_start * 60);
            if (val == 0) {
                val = Math.round(order.tarif.free_total_time * 60);
                type = 5;
            }
            list.add(new TaximeterRowData(getString(R.string.free_waiting), "",
                    TaximeterRowData.Type.time, " / " + Order.timeToStr(val),
                    0, null));
            updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                    type), list.size() - 1);
        }
        // The waiting row is always present, keyed time 0, whatever the price type.
        list.add(new TaximeterRowData(getString(R.string.waiting), mText,
                TaximeterRowData.Type.waiting_time, order.tarif.tarif_waiting.toString(), 0, null));
        updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.time,
                0), list.size() - 1);

        StringBuilder options = new StringBuilder();
        StringBuilder optionsFix = new StringBuilder();

        // Every option name is appended to the options summary. A fixed-price order also builds
        // one combined line with signed surcharges, such as "A (+50 <currency>+10%), B". A metered
        // order gets a plain title row for a free option, a quantity row for a fixed surcharge,
        // and an updatable percent row keyed by option id.
        for (Map.Entry<Long, CarOption> entry : order.carOptions.entrySet()) {
            CarOption co = entry.getValue();

            options.append(co.title).append(", ");

            if (!order.fix_price.isZero()) {
                if (optionsFix.length() > 0)
                    optionsFix.append(", ");
                optionsFix.append(co.title);
                if (!co.price_fix.isZero() || !co.price_percent.isZero()) {
                    optionsFix.append(" (");
                    if (!co.price_fix.isZero()) {
                        if (co.price_fix.isPositive()) {
                            optionsFix.append("+");
                        }
                        optionsFix.append(co.price_fix.toString()).append(" ").append(
                                getResources().getString(currencyId));
                    }
                    if (!co.price_percent.isZero()) {
                        if (co.price_percent.isPositive()) {
                            optionsFix.append("+");
                        }
                        optionsFix.append(co.price_percent.toString()).append("%");
                    }

                    optionsFix.append(")");
                }
            } else {
                if (co.price_fix.isZero() && co.price_percent.isZero()) {
                    list.add(new TaximeterRowData(co.title, "", TaximeterRowData.Type.title,
                            "", 0, TAXIMETER_OPTION_COLOR));
                    continue;
                }

                if (!co.price_fix.isZero()) {
                    list.add(new TaximeterRowData(co.title, currencySymbol,
                            TaximeterRowData.Type.quantity, co.price_fix.toString(),
                            0, TAXIMETER_OPTION_COLOR));
                }
                if (!co.price_percent.isZero()) {
                    list.add(new TaximeterRowData(co.title, "% " + currencySymbol,
                            TaximeterRowData.Type.price, co.price_percent.toString(),
                            new TDecimal(0, 0), TAXIMETER_OPTION_COLOR));

                    updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.option,
                            (int) co.id), list.size() - 1);
                }
            }
        }

        if (!order.fix_price.isZero() && optionsFix.length() > 0) {
            list.add(new TaximeterRowData(optionsFix.toString(), "",
                    TaximeterRowData.Type.title, "", 0, TAXIMETER_OPTION_COLOR));
        }

        String optStr = options.toString();

        // Deferred increase, rush increase and price delta each add their title to the summary and
        // their own row; positive amounts are coloured green.
        if (!order.increase_defer.isZero()) {
            optStr += getString(R.string.deffered_increase_title) + ", ";
            list.add(new TaximeterRowData(getString(R.string.deffered_increase_title), currencySymbol,
                    TaximeterRowData.Type.quantity, order.increase_defer.toString(), 0,
                    Color.rgb(20, 255, 20)));
        }

        if (!order.increase_rush_order.isZero()) {
            optStr += getString(R.string.rush_order_increase_title) + ", ";
            list.add(new TaximeterRowData(getString(R.string.rush_order_increase_title), currencySymbol,
                    TaximeterRowData.Type.quantity, order.increase_rush_order.toString(), 0,
                    Color.rgb(20, 255, 20)));
        }

        if (order.delta_price.isPositive()) {
            optStr += getString(R.string.delta_price_positive) + ", ";
            list.add(new TaximeterRowData(getString(R.string.delta_price_positive), currencySymbol,
                    TaximeterRowData.Type.quantity, order.delta_price.toString(), 0,
                    Color.rgb(20, 255, 20)));
        } else if (!order.delta_price.isZero()){
            optStr += getString(R.string.delta_price_negative) + ", ";
            list.add(new TaximeterRowData(getString(R.string.delta_price_negative), currencySymbol,
                    TaximeterRowData.Type.quantity, order.delta_price.toString(), 0, null));
        }

        // Each part ends in ", ", so the last two characters are cut off: "A, B, " becomes "A, B".
        if (optStr.length() > 2) {
            optStr = optStr.substring(0, optStr.length() - 2);
        }

        // A client below the unit's count of finished orders is marked new: the unit's label, in
        // red HTML, goes in front of the summary, with a separator only if the summary is not
        // empty.
        if (order.unit.new_client_orders_count > 0 &&
                order.client_finished_orders_count < order.unit.new_client_orders_count) {
            optStr = "<font color='red'>" + order.unit.new_client_label + "</font>" +
                    (optStr.isEmpty() ? "" : ", ") + optStr;
        }

        optionsText.setText(Html.fromHtml(optStr), TextView.BufferType.SPANNABLE);
        // The options line is shown only before arrival and only when it has text. Later states
        // hide it.
        if (optStr.length() == 0 || order.status > CommonFunctions.STATUS_TAKEN) optionsText.setVisibility(View.GONE);
        else optionsText.setVisibility(View.VISIBLE);

        if (activity.selected_schema == 0) {
            optionsText.setTextColor(0xFF336633);
        } else {
            optionsText.setTextColor(0xFF99DD99);
        }

        if (!order.max_discount.isZero()) {
            // The discount appears as a negative amount.
            list.add(new TaximeterRowData(getString(R.string.discount), currencySymbol,
                    TaximeterRowData.Type.quantity, TDecimal.invertSign(order.max_discount).toString(),
                    1, null));
        }
        if (order.fix_price.isZero() && !order.bank_card_increase2Client.isZero()) {
            list.add(new TaximeterRowData(getString(R.string.bank_card_increase2client), currencySymbol,
                    TaximeterRowData.Type.price, order.bank_card_increase2Client.toString(), new TDecimal(0, 0),
                    null));

            updatableHash.put(new TaximeterAdapter.UpdatableIndex(TaximeterAdapter.UpdatableType.increase,
                    0), list.size() - 1);
        }

        // Computed the same way calculateTotal counts distance rows, so an unchanged structure
        // doesn't trigger another rebuild.
        currentOrderDistancesCount = order.getZoneDistances().size() +
                (order.isDistanceIncreaseActive() && order.fix_price.isZero() ? 1 : 0);

        taximeterAdapter = new TaximeterAdapter(list, updatableHash, activity.selected_schema);
        taximeterView.setAdapter(taximeterAdapter);
        // A fresh adapter replaces the old one. With no item animator, frequent value updates
        // don't animate.
        taximeterView.setItemAnimator(null);
        taximeterAdapter.notifyDataSetChanged();

        // The share button shows only during the trip and only when client-app sharing is allowed.
        ibShare.setVisibility(order.status == CommonFunctions.STATUS_IN_PROGRESS && order.allow_clientsapp_share == 1 ?
                View.VISIBLE : View.GONE);

        // Waiting beyond the free time, in the corrected-clock unit. The end point is now while
        // waiting for the client and the boarding time after that. Example: now 1300, arrival
        // 1000, free_waiting 3 and no stored waiting gives 300 - 180 = 120 ≥ 0, so the cancel
        // button says refuse (with fine).
        long waitingOverFree = (order.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT ? activity.talmefenService.getTimestampWithTimeCorrection() :
                order.boarding_time3) - order.boarding_time2
                - (long) order.tarif.free_waiting * 60L + order.waiting;
        if (waitingOverFree >= 0) {
            cancelBtn.setText(getResources().getString(R.string.refuse_order));
        }

        // first address which needs correction has a record to listen to
        long correctionRaceId = 0L;
        boolean needCorrection = false;
        for (int i = 0; i < order.addresses.size(); i++) {
            if (order.addresses.get(i).need_correction == 1) {
                correctionRaceId = order.addresses.get(i).race_id;
                needCorrection = true;
                break;
            }
        }

        // Every state past taken/deferred is handled here and returns. The listen-record controls
        // are only for the pre-arrival state below.
        if (order.status != CommonFunctions.STATUS_TAKEN && order.status != CommonFunctions.STATUS_DEFERRED) {
            bListenRecord.hide();
            tvRecordProgress.setVisibility(View.GONE);
            switch (order.status) {
                case CommonFunctions.STATUS_WAITING_FOR_CLIENT:
                    hideAll();
                    // The client-informed badge appears when call2_status is above 0 or the
                    // sms2/push2 statuses are above 1.
                    if (order.call2_status <= 0 && order.sms2_status <= 1 && order.push2_status <= 1)
                        clientInformedLayout.setVisibility(View.GONE);
                    else
                        clientInformedLayout.setVisibility(View.VISIBLE);
                    toLabel.setVisibility(View.VISIBLE);
                    llToAddresses.setVisibility(View.VISIBLE);
                    if (!order.comment.isEmpty()) {
                        tvComment.setText(order.comment);
                        tvComment.setVisibility(View.VISIBLE);
                    } else {
                        tvComment.setVisibility(View.GONE);
                    }
                    taximeterView.setVisibility(View.VISIBLE);
                    boardingBtn.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    callBtn.setVisibility(View.VISIBLE);
                    break;
                case CommonFunctions.STATUS_IN_PROGRESS:
                    hideAll();
                    taximeterView.setVisibility(View.VISIBLE);
                    toLabel.setVisibility(View.VISIBLE);
                    if (!isToAddressesHidden)
                        llToAddresses.setVisibility(View.VISIBLE);
                    if (!order.comment.isEmpty()) {
                        tvComment.setText(order.comment);
                        tvComment.setVisibility(View.VISIBLE);
                    } else {
                        tvComment.setVisibility(View.GONE);
                    }
                    if (order.start_waiting > 0)
                        continueBtn.setVisibility(View.VISIBLE);
                    else
                        waitBtn.setVisibility(View.VISIBLE);
                    arrivedBtn.setVisibility(View.VISIBLE);
                    // The race button appears only when grid transfers replaced the tariff rows.
                    if (useTransfersInfo)
                        raceBtn.setVisibility(View.VISIBLE);
                    callBtnSmall.setVisibility(View.VISIBLE);
                    break;
                case CommonFunctions.STATUS_COMPLETE:
                    hideAll();
                    taximeterView.setVisibility(View.VISIBLE);
                    // A finished order shows just the fare list. calculateTotal fills the totals
                    // for it.
                    calculateTotal(order);
                    break;
            }
            addToAddresses(order);
            // The already-paid line is hidden unless the order allows cashless payment
            // (max_cashless positive) or allows debt with a positive max_debt.
            if (!order.max_cashless.isPositive() &&
                    (order.allow_debt != 1 || !order.max_debt.isPositive())) {
                alreadyPaidTitle.setVisibility(View.GONE);
                alreadyPaidStr.setVisibility(View.GONE);
                return;
            }
            alreadyPaidTitle.setVisibility(View.VISIBLE);
            alreadyPaidStr.setVisibility(View.VISIBLE);
            return;
        }

        // Before arrival, a record is offered for the first address that needs correction. The
        // delegate is created when the button first appears, and the record is reloaded only when
        // the race id changes.
        if (needCorrection) {
            if (!recordAvailable) {
                ArrayList<String> ips = CommonFunctions.LoadIPFromSPrefs(activity.sPref);
                playRecordButtonDelegate = new PlayRecordButtonDelegate(bListenRecord, tvRecordProgress,
                        null, null, ips, activity);
                bListenRecord.show();
            }
            if (correctionRaceId != recordId) {
                playRecordButtonDelegate.setRecord(correctionRaceId, true);
                recordId = correctionRaceId;
            }
        } else {
            bListenRecord.hide();
            tvRecordProgress.setVisibility(View.GONE);
        }
        recordAvailable = needCorrection;
        isToAddressesHidden = false;
        addToAddresses(order);
        if (order.comment.isEmpty()) {
            tvComment.setVisibility(View.GONE);
        } else {
            tvComment.setText(order.comment);
            tvComment.setVisibility(View.VISIBLE);
        }
        // hideAll runs after the address and comment setup, then only the pre-arrival widgets are
        // shown again: countdown, addresses, arrival, cancel and call.
        hideAll();
        // The countdown is filled at once, without waiting for timer1's first tick.
        timer1Callback.onTick();
        totalSummTitle.setVisibility(View.GONE);
        totalSummStr.setVisibility(View.GONE);
        alreadyPaidTitle.setVisibility(View.GONE);
        alreadyPaidStr.setVisibility(View.GONE);
        timer1Layout.setVisibility(View.VISIBLE);
        toLabel.setVisibility(View.VISIBLE);
        if (!isToAddressesHidden)
            llToAddresses.setVisibility(View.VISIBLE);
        arrived_at_the_boardingBtn.setVisibility(View.VISIBLE);

        // arriving is allowed only when no other order is in progress
        ArrayList<Order> currentOrders = activity.talmefenService.getCurrentOrders();
        boolean noOtherActiveOrders = true;
        for (int i = 0; i < currentOrders.size(); i++) {
            // Orders that are only taken or deferred don't count, nor does this order itself. Any
            // other order past taken blocks the arrival button.
            if (currentOrders.get(i).status > CommonFunctions.STATUS_TAKEN && currentOrders.get(i).status != CommonFunctions.STATUS_DEFERRED &&
                    currentOrders.get(i).id != order.id)
                noOtherActiveOrders = false;
        }
        // The badge uses the first-stage statuses with the same limits: call above 0, SMS or push
        // above 1.
        if (order.call1_status <= 0 && order.sms1_status <= 1 && order.push1_status <= 1)
            clientInformedLayout.setVisibility(View.GONE);
        else
            clientInformedLayout.setVisibility(View.VISIBLE);
        arrived_at_the_boardingBtn.setEnabled(noOtherActiveOrders);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves the order by id or current order, falling back to the finished order, and
     * dispatches on the clicked view. Handlers that change state resolve the order again inside
     * their dialogs, because the order may change while a dialog is open.
     */
    @Override
    public void onClick(View v) {
        final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;

        Order order;
        if (order_id > 0)
            order = activity.talmefenService.getOrderById(order_id, -1, -1);
        else
            order = activity.talmefenService.getCurrentOrder();
        if (order == null) order = activity.talmefenService.getFinishedOrder();
        if (order == null) return;
        switch (v.getId()) {
            case R.id.toLabel:
                // Addresses can be collapsed only between arrival and the end of the trip, and
                // only when rows exist. Expanding restores the comment too.
                if (order.status >= CommonFunctions.STATUS_WAITING_FOR_CLIENT && order.status <= CommonFunctions.STATUS_IN_PROGRESS &&
                        llToAddresses.getChildCount() > 0) {
                    isToAddressesHidden = !isToAddressesHidden;
                    if (isToAddressesHidden) {
                        llToAddresses.setVisibility(View.GONE);
                    } else {
                        llToAddresses.setVisibility(View.VISIBLE);
                        if (!order.comment.isEmpty()) {
                            tvComment.setText(order.comment);
                            tvComment.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case R.id.callBtn:
            case R.id.ibCallClient:
                // The dialog is stored in activity.alert so the button lambdas can dismiss it.
                // Inside, the unit's driver2client_callback chooses the call path: 1 prefers a
                // server callback, 0 always dials directly, and -1 (unit not found) dials directly
                // when online but not connected.
                activity.alert = new AlertDialog.Builder(activity).create();
                activity.alert.setTitle(getResources().getString(R.string.confirm));
                activity.alert.setMessage(getResources().getString(R.string.call_client) + "?");
                activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                        (dialog, which) -> {
                    activity.alert.dismiss();
                    if (activity.talmefenService == null) return;

                    Order o;
                    if (order_id > 0)
                        o = activity.talmefenService.getOrderById(order_id, -1, -1);
                    else
                        o = activity.talmefenService.getCurrentOrder();

                    if (o == null) return;
                    ArrayList<TAUnit> units = activity.talmefenService.getUnits();
                    int allowCall2Client = -1;
                    // The unit's settings come from the service's unit list, matched by id. The
                    // value stays -1 when no unit matches.
                    for (int i = 0; i < units.size(); i++) {
                        if (units.get(i).id == o.unit.id) {
                            allowCall2Client = units.get(i).driver2client_callback;
                            break;
                        }
                    }
                    if (allowCall2Client == 1) {
                        if (activity.talmefenService.isConnected()) {
                            activity.talmefenService.sendMessage("call2client " + o.id);
                        } else if (CommonFunctions.isOnline(activity)) {
                            CallPhone callPhone = new CallPhone(o.call_from_phone);
                            callPhone.call(activity);
                        } else {
                            if (!CommonFunctions.isOnline(activity)) {
                                final AlertDialog alert = new AlertDialog.Builder(activity).create();
                                alert.setTitle(getResources().getString(R.string.error));
                                alert.setMessage(getResources().getString(R.string.no_internet_connection));
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                        (dialog1, which1) -> alert.dismiss());
                                alert.show();
                            } else {
                                final AlertDialog alert = new AlertDialog.Builder(activity).create();
                                alert.setTitle(getResources().getString(R.string.error));
                                alert.setMessage(getResources().getString(R.string.no_server_connection));
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                        (dialog1, which1) -> alert.dismiss());
                                alert.show();
                            }
                        }
                    }  else if (allowCall2Client == 0) {
                        CallPhone callPhone = new CallPhone(o.call_from_phone);
                        callPhone.call(activity);
                    }  else {
                        if (CommonFunctions.isOnline(activity)) {
                            if (activity.talmefenService.isConnected()) {
                                activity.talmefenService.sendMessage("call2client " + o.id);
                            } else {
                                CallPhone callPhone = new CallPhone(o.call_from_phone);
                                callPhone.call(activity);
                            }
                        } else {
                            final AlertDialog alert = new AlertDialog.Builder(activity).create();
                            alert.setTitle(getResources().getString(R.string.error));
                            alert.setMessage(getResources().getString(R.string.no_internet_connection));
                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                    (dialog1, which1) -> alert.dismiss());
                            alert.show();
                        }
                    }
                });
                activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                        (dialog, which) -> activity.alert.dismiss());
                activity.alert.show();
                break;
            case R.id.cancelBtn:
                final CharSequence[] items1;
                // The item index becomes the cancel reason. Deferred orders offer only the
                // driver's own refusal, and "client does not come out" appears only while waiting
                // for the client.
                ArrayList<CharSequence> list = new ArrayList<>();
                list.add(getResources().getString(R.string.i_refuse));
                if (order.status != CommonFunctions.STATUS_DEFERRED) {
                    list.add(getResources().getString(R.string.client_refused));
                    if (activity.talmefenService != null && order.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT)
                        list.add(getResources().getString(R.string.client_does_not_come_out));
                }
                items1 = list.toArray(new CharSequence[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.specify_reason_cancellation));
                builder.setItems(items1, (dialog, item) -> {
                    if (activity.talmefenService == null) {
                        return;
                    }
                    Order order1;
                    if (order_id > 0)
                        order1 = activity.talmefenService.getOrderById(order_id, -1, -1);
                    else
                        order1 = activity.talmefenService.getCurrentOrder();
                    if (item == 0) {
                        final AlertDialog alert1 = new AlertDialog.Builder(activity).create();
                        alert1.setTitle(getResources().getString(R.string.order_cancellation));
                        // A deferred order uses 1, so no fine is mentioned. Otherwise the waiting
                        // is measured as in redrawTaxometer, but with the unit's free_waiting. A
                        // negative result means the free time isn't over, so the driver's fine is
                        // shown.
                        long waiting = order1.status == CommonFunctions.STATUS_DEFERRED ? 1 : (order1.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT ?
                                (activity.talmefenService.getTimestampWithTimeCorrection() - order1.boarding_time2) :
                                (order1.boarding_time3 - order1.boarding_time2))
                                - (long) order1.unit.free_waiting * 60L + order1.waiting;
                        // The fine is printed with two decimals and a trailing ",00"/".00" is
                        // removed: 150.00 shows as "150" and 150.50 stays.
                        String totalStr = (waiting < 0 ? (getResources().getString(R.string.refuse_order_quest) + "\n" +
                                getResources().getString(R.string.fine_str) + " " +
                                String.format(Locale.getDefault(), "%.02f", order1.unit.driver_fine)
                                        .replace(",00", "").replace(".00", "") +
                                " " + getResources().getString(CommonFunctions.getCurrencyId(order1.unit)))
                                : getResources().getString(R.string.refuse_order_without_fine));
                        alert1.setMessage(totalStr);
                        alert1.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                (dialog12, which) -> {
                            alert1.dismiss();
                            cancel_order(0);
                        });
                        alert1.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.close),
                                (dialog1, which) -> alert1.dismiss());
                        alert1.show();
                    } else if (item == 1) {
                        // Units that don't let drivers cancel offer a call to the dispatcher
                        // instead.
                        if (order1.unit.allow_driver_cancel_order) {
                            final AlertDialog alert1 = new AlertDialog.Builder(activity).create();
                            alert1.setTitle(getResources().getString(R.string.confirm));
                            alert1.setMessage(getResources().getString(R.string.customer_refused_quest));
                            alert1.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                    (dialog12, which) -> {
                                alert1.dismiss();
                                cancel_order(1);
                            });
                            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                    (dialog1, which) -> alert1.dismiss());
                            alert1.show();
                        } else {
                            final AlertDialog alert1 = new AlertDialog.Builder(activity).create();
                            alert1.setTitle(getResources().getString(R.string.forbidden));
                            alert1.setMessage(getResources().getString(R.string.cant_cancel_by_driver));
                            alert1.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.call_to_dispatcher),
                                    (dialog1, which) -> {
                                alert1.dismiss();
                                CommonFunctions.callOperator(activity,
                                        activity.talmefenService, activity.selected_schema);
                            });
                            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                    (dialog1, which) -> alert1.dismiss());
                            alert1.show();
                        }
                    } else if (item == 2) {
                        if (order1.unit.allow_driver_cancel_order) {
                            long waiting = (order1.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT ?
                                    (activity.talmefenService.getTimestampWithTimeCorrection() - order1.boarding_time2) :
                                    (order1.boarding_time3 - order1.boarding_time2))
                                    - (long) order1.unit.free_waiting * 60L + order1.waiting;
                            final AlertDialog alert1 = new AlertDialog.Builder(activity).create();
                            // While free waiting is still running, the dialog has no Yes button,
                            // so the client-no-show cancellation can't be confirmed.
                            if (waiting < 0) {
                                alert1.setTitle(getResources().getString(R.string.forbidden));
                                alert1.setMessage(getResources().getString(R.string.free_waiting_not_elapsed));
                            } else {
                                alert1.setTitle(getResources().getString(R.string.confirm));
                                alert1.setMessage(getResources().getString(R.string.cancel_order_quest));
                                alert1.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                                        (dialog12, which) -> {
                                    alert1.dismiss();
                                    cancel_order(2);
                                });
                            }
                            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                    (dialog1, which) -> alert1.dismiss());
                            alert1.show();
                        } else {
                            final AlertDialog alert1 = new AlertDialog.Builder(activity).create();
                            alert1.setTitle(getResources().getString(R.string.forbidden));
                            alert1.setMessage(getResources().getString(R.string.cant_cancel_by_driver));
                            alert1.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.call_to_dispatcher),
                                    (dialog1, which) -> {
                                alert1.dismiss();
                                CommonFunctions.callOperator(activity,
                                        activity.talmefenService, activity.selected_schema);
                            });
                            alert1.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.close),
                                    (dialog1, which) -> alert1.dismiss());
                            alert1.show();
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.close), null);
                builder.show();
                break;
            case R.id.arrived_at_the_boardingBtn:
                // A deferred order can't be arrived at yet; the driver only gets an information
                // dialog. Units without driver confirmations skip the pickup-address confirmation.
                if (order.status == CommonFunctions.STATUS_DEFERRED) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.taken_deferred_click_title)
                            .setMessage(R.string.taken_deferred_click_message)
                            .setPositiveButton(R.string.close, null)
                            .create().show();
                } else if (order.unit.driver_confirmations == 0) {
                    arrived_at_the_boarding();
                } else {
                    activity.alert = new AlertDialog.Builder(activity).create();
                    activity.alert.setTitle(getResources().getString(R.string.boarding_place_quest));
                    if (order.addresses.size() > 0)
                        activity.alert.setMessage(getResources().getString(R.string.landing_place) +
                                " " + order.addresses.get(0));
                    else activity.alert.setMessage(getResources().getString(R.string.landing_place) + " ---");
                    activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                            (dialog12, which) -> {
                        activity.alert.dismiss();
                        arrived_at_the_boarding();
                    });
                    activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                            (dialog1, which) -> activity.alert.dismiss());
                    activity.alert.show();
                }
                break;
            case R.id.boardingBtn:
                // Boarding asks for confirmation only when the unit requires driver confirmations.
                if (order.unit.driver_confirmations == 0) {
                    boarding(false);
                } else {
                    activity.alert = new AlertDialog.Builder(activity).create();
                    activity.alert.setTitle(getResources().getString(R.string.confirm));
                    activity.alert.setMessage(getResources().getString(R.string.lets_go));
                    activity.alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.yes),
                            (dialog, which) -> {
                        activity.alert.dismiss();
                        boarding(false);
                    });
                    activity.alert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.cancel),
                            (dialog1, which) -> activity.alert.dismiss());
                    activity.alert.show();
                }
                break;
            case R.id.waitBtn:
                // Manual waiting is blocked on metered total-time tariffs until ride time reaches
                // free_total_time × 60. It is also blocked whenever idle speed and idle start
                // delay are both set; the message shows both values.
                if (order.fix_price.isZero() && order.tarif.freeTimeType == Tarif.FreeTimeType.TotalTime &&
                        order.getRideTime(activity.talmefenService.getTimestampWithTimeCorrection()) <
                                order.tarif.free_total_time * 60) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.function_unavailable)
                            .setMessage(getString(R.string.waiting_disabled_total_time))
                            .setPositiveButton(R.string.close, null)
                            .create().show();
                } else if (order.tarif.idle_speed > 0 && order.tarif.idle_start_after_seconds > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.function_unavailable)
                            .setMessage(getString(R.string.waiting_disabled_message,
                                    order.tarif.idle_speed, order.tarif.idle_start_after_seconds))
                            .setPositiveButton(R.string.close, null)
                            .create().show();
                } else {
                    start_waiting(false);
                }
                break;
            case R.id.continueBtn:
                // Ending a wait is blocked under the same idle-speed settings as starting one.
                if (order.tarif.idle_speed > 0 && order.tarif.idle_start_after_seconds > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.function_unavailable)
                            .setMessage(getString(R.string.waiting_disabled_message,
                                    order.tarif.idle_speed, order.tarif.idle_start_after_seconds))
                            .setPositiveButton(R.string.close, null)
                            .create().show();
                } else {
                    stop_waiting(false);
                }
                break;
            case R.id.arrivedBtn:
                activity.alert = new AlertDialog.Builder(activity)
                        .setTitle(getResources().getString(R.string.confirm))
                        .setMessage(getResources().getString(R.string.finish_order_quest))
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            activity.alert.dismiss();
                            finish_order();
                        })
                        .setNeutralButton(R.string.no, null)
                        .create();
                activity.alert.show();
                break;
            case R.id.raceBtn:
                // The order captured at click time is used for the transfer. The taximeter is then
                // sent and the orders saved.
                final Order raceOrder = order;
                activity.alert = new AlertDialog.Builder(activity)
                        .setMessage(R.string.race_confirmation)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            raceOrder.fixTransfer();
                            if (activity.talmefenService != null) {
                                activity.talmefenService.sendTaximeter();
                                activity.talmefenService.saveCurrentOrders();
                            }
                        })
                        .setNeutralButton(R.string.no, null)
                        .create();
                activity.alert.show();
                break;
        }
    }

    /**
     * Connects the screen to the service's order state. It restores the back timer, sets up the
     * map, resolves the order (taking over the current order's id when none is set), picks the
     * timer for the status, restores the waiting display and redraws. With no order at all, it
     * reports the service's command log and leaves the screen.
     */
    void onServiceConnected(final MainMaterialActivity activity) {
        if (closeCountDownTimerLength > 0 && getParentFragment() != null) {
            ((MainFragment) getParentFragment()).showBackTimer(closeCountDownTimerLength);
        }
        initMap(activity);
        Order order;
        if (order_id > 0)
            order = activity.talmefenService.getOrderById(order_id, -1, -1);
        else {
            order = activity.talmefenService.getCurrentOrder();
            if (order != null)
                order_id = order.id;
        }
        if (order == null)
            order = activity.talmefenService.getFinishedOrder();
        if (order != null) {
            Order currentOrder = activity.talmefenService.getCurrentOrder();
            if (currentOrder == null) currentOrder = activity.talmefenService.getFinishedOrder();
            // order_id still holds the earlier value here. The overlay is hidden only when this
            // screen shows the service's current or finished order.
            if (currentOrder != null && currentOrder.id == order_id)
                activity.talmefenService.hideExternalTaxometer();
            order_id = order.id;
            // Existing timers are interrupted first, because onResume calls this method again.
            if (timer1 != null) timer1.interrupt();
            if (timer2 != null) timer2.interrupt();
            if (order.status == CommonFunctions.STATUS_TAKEN || order.status == CommonFunctions.STATUS_DEFERRED) {
                timer1 = new Timer1Thread(timer1Callback);
                timer1.start();
            } else if (order.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT || order.status == CommonFunctions.STATUS_IN_PROGRESS) {
                timer2 = new Timer2Thread(500, timer2Callback);
                timer2.start();
            }
            // fromServer=true only restores the paused UI; the waiting start is not recorded
            // again.
            if (order.start_waiting != 0L)
                start_waiting(true);

            redrawTaxometer();
        } else {
            CustomExceptionHandler.sendToServer(activity,
                    "NULL order onServiceConnected/onCreate (CurrentOrderActivity)!!!! order_id=" +
                        order_id + "\n" + activity.talmefenService.command_log.toString(), false);
            order_id = 0;
            activity.backPressed();
        }
    }

    /**
     * Handles the server's boarding acknowledgement for this order only. timer2 is usually running
     * since arrival, so it is started only if missing. redrawTaxometer then sets the final
     * visibility from the order's status.
     */
    void onBoardingACKMessage(long orderId) {
        if (orderId != order_id) return;
        if (timer1 != null) timer1.interrupt();
        if (timer2 == null) {
            timer2 = new Timer2Thread(500, timer2Callback);
            timer2.start();
        }

        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);
        waitBtn.setVisibility(View.VISIBLE);
        arrivedBtn.setVisibility(View.VISIBLE);

        redrawTaxometer();
    }

    /**
     * The arrival acknowledgement always replaces timer2 with a new thread, unlike the local
     * arrival path.
     */
    void onArrivedACKMessage(long orderId) {
        if (orderId != order_id) return;

        if (timer1 != null) timer1.interrupt();
        if (timer2 != null) timer2.interrupt();
        timer2 = new Timer2Thread(500, timer2Callback);
        timer2.start();
        hideAll();
        taximeterView.setVisibility(View.VISIBLE);
        boardingBtn.setVisibility(View.VISIBLE);
        cancelBtn.setVisibility(View.VISIBLE);
        callBtn.setVisibility(View.VISIBLE);
        redrawTaxometer();
    }

    void onCancelACKMessage(MainMaterialActivity activity, long orderId) {
        if (orderId != order_id) return;
        order_id = 0;
        activity.backPressed();
    }

    /**
     * After the finish acknowledgement the trip buttons stay disabled. If the unit sets a close
     * delay and the order allows no cashless payment, the parent shows a back timer. The length is
     * kept so onServiceConnected can show it again after recreation.
     */
    void onFinishACKMessage(MainMaterialActivity activity, long orderId) {
        if (orderId != order_id) return;
        waitBtn.setEnabled(false);
        continueBtn.setEnabled(false);
        arrivedBtn.setEnabled(false);
        raceBtn.setEnabled(false);
        if (timer2 != null) timer2.interrupt();
        continueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        Order finalOrder = activity.talmefenService.getFinishedOrder();
        if (finalOrder != null &&
                finalOrder.unit.secs_close_order_dialog > 0 &&
                finalOrder.max_cashless.isZero()) {
            closeCountDownTimerLength = finalOrder.unit.secs_close_order_dialog;
            if (getParentFragment() != null) {
                ((MainFragment) getParentFragment()).showBackTimer(closeCountDownTimerLength);
            }
        }

        if (pth != null) {
            pth.interrupt();
            try {
                pth.join();
            } catch (InterruptedException e) {
            }
            pth = null;
        }
        redrawTaxometer();
    }

    /**
     * The screen closes only when the service has neither the changed order nor a finished order.
     * Otherwise it redraws.
     */
    void orderChanged(Order order, MainMaterialActivity activity) {
        if (order == null && activity.talmefenService.getFinishedOrder() == null) {
            order_id = 0;
            activity.backPressed();
            return;
        }

        redrawTaxometer();
    }

    /**
     * Client position updates for other orders are ignored. The map is redrawn without refreshing
     * the trip path.
     */
    void onClientCoordinatesChanged(Order order) {
        if (order.id != order_id)
            return;
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null)
            return;
        CommonFunctions.drawMap(activity, mapView, activity.talmefenService.lastOKlocation,
                order, mapMode == MapMode.AUTO);
    }

    /**
     * Server-driven status changes call the fromServer variants, so the order isn't changed and no
     * command is sent back.
     */
    void orderStatusChanged(int status) {
        switch (status) {
            case CommonFunctions.ACTION_START_WAITING:
                start_waiting(true);
                waitBtn.setText(R.string.waiting2);
                break;
            case CommonFunctions.ACTION_END_WAITING:
                stop_waiting(true);
                waitBtn.setText(R.string.waiting2);
                break;
            case CommonFunctions.ACTION_BOARDING:
                boarding(true);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(ORDER_ID_OPTION, order_id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is resumed before onServiceConnected runs initMap and draws on it.
        mapView.onResume();
        final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null)
            onServiceConnected(activity);

        // An expanded map is collapsed, so the screen comes back with the order info visible.
        if (isMapExpanded) toggleMapSize();
    }

    /**
     * Pickup countdown. A preset order time gives order_time - now. Otherwise the deadline is
     * driver_receive_time + boarding_time × 60. Example: received at 1000 with boarding_time 10
     * gives a deadline of 1600. At 1300, 300 is left and the bar shows 300 / 600 × 100 = 50. At or
     * past the deadline, the text turns red and the bar goes to 0.
     */
    private final Timer1Thread.Timer1Callback timer1Callback = () -> {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null)
            return;
        if (activity.talmefenService == null)
            return;
        long timeLeft;
        Order order;
        if (order_id > 0)
            order = activity.talmefenService.getOrderById(order_id, -1, -1);
        else
            order = activity.talmefenService.getCurrentOrder();
        if (order != null) {
            if (order.order_time > 0)
                timeLeft = order.order_time - activity.talmefenService.getTimestampWithTimeCorrection();
            else
                timeLeft = order.driver_receive_time - activity.talmefenService.getTimestampWithTimeCorrection() + order.boarding_time * 60L;
            timer1Text.setText(Order.timeToStr(timeLeft));
            if (timeLeft <= 0) {
                listenProgress.setProgress(0);
                if (activity.selected_schema == 0) {
                    timer1Text.setTextColor(0xFFDD0000);
                } else {
                    timer1Text.setTextColor(0xFFFF0000);
                }
            } else {
                if (order.order_time > 0)
                    listenProgress.setProgress(Float.valueOf((float)timeLeft/(order.order_time-order.driver_receive_time) *
                            100).intValue());
                else listenProgress.setProgress(Float.valueOf((float)timeLeft/(order.boarding_time*60) * 100).intValue());
                if (activity.selected_schema == 0) {
                    timer1Text.setTextColor(0xFF000000);
                } else {
                    timer1Text.setTextColor(0xFFFFFFFF);
                }
            }
        }
    };

    /**
     * Fills in the id only when none is set. Unlike setOrderId, it leaves the buttons' enabled
     * state alone.
     */
    void onSetOrderId(long orderId) {
        if (this.order_id == 0) {
            this.order_id = orderId;
        }
    }

    /**
     * Shows the idle countdown on whichever button is visible: wait when no interval is open,
     * continue during waiting. The number is appended in 70% size, so 15 shows as "<label> 15". -1
     * restores the plain label.
     */
    void onIdleTimer(MainMaterialActivity activity, int timeLeft) {
        if (activity.talmefenService == null) return;
        Order order = activity.talmefenService.getCurrentOrder();
        if (order.id != order_id) return;
        if (order.start_waiting == 0) {
            if (timeLeft == -1) {
                waitBtn.setText(R.string.waiting2);
            } else {
                SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.waiting2));
                SpannableString str = new SpannableString(" " + timeLeft);
                str.setSpan(new RelativeSizeSpan(0.7f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(str);
                waitBtn.setText(text, TextView.BufferType.SPANNABLE);
            }
        } else {
            if (timeLeft == -1) {
                continueBtn.setText(R.string.continue1);
            } else {
                SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.continue1));
                SpannableString str = new SpannableString(" " + timeLeft);
                str.setSpan(new RelativeSizeSpan(0.7f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(str);
                continueBtn.setText(text, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * One slot shared by the waiting, failure and receipt dialogs. Each dialog's dismiss listener
     * clears it, so a non-null value means a dialog is open.
     */
    AlertDialog receiptDialog = null;
    /**
     * Shows the receipt_failed dialog, closing whatever dialog is in the slot. It is scheduled 60
     * s after waitingForReceipt unless a receipt cancels it.
     */
    Runnable receiptTimeout = () -> {
        Context context = getContext();
        if (context == null) return;
        if (receiptDialog != null) receiptDialog.dismiss();
        receiptDialog = new AlertDialog.Builder(context)
                .setMessage(R.string.receipt_failed)
                .setOnDismissListener(dialog -> receiptDialog = null)
                .setNegativeButton(R.string.close, null)
                .create();
        receiptDialog.show();
    };
    /**
     * Main-looper handler for map polling, re-centering after resize, the receipt timeout and the
     * receipt animation.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onStop() {
        super.onStop();
        // The pending timeout is dropped, so the failure dialog won't appear while the fragment is
        // stopped.
        handler.removeCallbacks(receiptTimeout);
    }

    /**
     * Shows the waiting dialog and schedules the 60 s failure timeout. The image animation starts
     * 100 ms later, once the image has a height: it slides up from its own height over 2 s, 100
     * repeats.
     */
    void waitingForReceipt() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.wait_for_receipt, null);
        ImageView image = content.findViewById(R.id.ivReceiptImage);

        Context context = getContext();
        if (context == null) return;
        receiptDialog = new AlertDialog.Builder(context)
                .setView(content)
                .setOnDismissListener(dialog -> receiptDialog = null)
                .create();
        receiptDialog.show();

        if (image != null) {
            handler.postDelayed(() -> {
                Animation animation = new TranslateAnimation(0, 0, image.getHeight(), 0);
                animation.setInterpolator(new DecelerateInterpolator(1.2f));
                animation.setDuration(2000);
                animation.setRepeatCount(100);

                image.startAnimation(animation);
            }, 100);
        }
        handler.postDelayed(receiptTimeout, 60000);
    }

    /**
     * Closes the waiting dialog, cancels the scheduled timeout and runs it at once, so the failure
     * dialog appears immediately.
     */
    void stopWaitingForReceipt() {
        if (receiptDialog != null) receiptDialog.dismiss();
        handler.removeCallbacks(receiptTimeout);
        receiptTimeout.run();
    }

    void onReceipt(String message) {
        onReceipt(getContext(), message);
    }

    /** The receipt in its dialog over the given screen's context (the history shows it so too). */
    void onReceipt(Context context, String message) {
        // The waiting dialog and timeout are cleared before the message is parsed, so a real
        // receipt is never followed by the failure dialog.
        if (receiptDialog != null) receiptDialog.dismiss();
        handler.removeCallbacks(receiptTimeout);

        try {
            // The message is URL-encoded JSON. Decoding happens before the null-context check, and
            // ReceiptInfo parses the decoded text.
            String json = URLDecoder.decode(message, "UTF-8");
            if (context == null) {
                return;
            }
            ReceiptInfo receiptInfo = new ReceiptInfo(json);
            // The receipt always uses the day dialog theme, whatever the app schema.
            receiptDialog = new AlertDialog.Builder(context,
                    R.style.DayThemeDialog)
                    .setOnDismissListener(dialog -> receiptDialog = null)
                    .create();

            View content = LayoutInflater.from(context).inflate(R.layout.receipt_layout, null);
            TextView ownerText = content.findViewById(R.id.tvTaxiOwner);
            if (ownerText != null) {
                ownerText.setText(receiptInfo.ownerName);
            }
            TextView innText = content.findViewById(R.id.tvINN);
            if (innText != null) {
                innText.setText("ИНН: " + receiptInfo.ownerINN);
            }
            TextView typeText = content.findViewById(R.id.tvReceiptType);
            if (typeText != null) {
                // The header starts generic and is replaced by the SELL or RETURN variant for
                // those two types.
                String text = "КАССОВЫЙ ЧЕК. ";
                switch (receiptInfo.receiptType) {
                    case SELL:
                        text = "КАССОВЫЙ ЧЕК. ПРИХОД";
                        break;
                    case RETURN:
                        text = "КАССОВЫЙ ЧЕК. ВОЗВРАТ";
                        break;
                }
                typeText.setText(text);
            }
            TextView operationText = content.findViewById(R.id.tvOperationTitle);
            if (operationText != null) {
                operationText.setText(receiptInfo.operationTitle);
            }
            TextView priceText = content.findViewById(R.id.tvPrice);
            if (priceText != null) {
                // One item line: total × 1.000 = total, printed with the device locale's decimal
                // separator.
                priceText.setText(String.format(Locale.getDefault(), "%.2f × 1.000 =%.2f",
                        receiptInfo.getTotal(), receiptInfo.getTotal()));
            }
            TextView sumText = content.findViewById(R.id.tvTotalSum);
            TextView sumNDSText = content.findViewById(R.id.tvSumNoVAT);
            TextView totalText = content.findViewById(R.id.tvTotalReceived);
            if (sumText != null && sumNDSText != null && totalText != null) {
                String text = String.format(Locale.getDefault(), "=%.2f", receiptInfo.getTotal());
                sumText.setText(text);
                sumNDSText.setText(text);
                totalText.setText(text);
            }

            TextView cashTitleText = content.findViewById(R.id.tvCashTitle);
            TextView cashText = content.findViewById(R.id.tvCash);
            if (cashTitleText != null && cashText != null) {
                // A zero cash or cashless amount hides both its title and value.
                if (receiptInfo.cashSum == 0) {
                    cashTitleText.setVisibility(View.GONE);
                    cashText.setVisibility(View.GONE);
                } else {
                    cashText.setText(String.format(Locale.getDefault(), "=%.2f", receiptInfo.cashSum));
                }
            }

            TextView cashlessTitleText = content.findViewById(R.id.tvCashlessTitle);
            TextView cashlessText = content.findViewById(R.id.tvCashless);
            if (cashlessTitleText != null && cashlessText != null) {
                if (receiptInfo.cashlessSum == 0) {
                    cashlessTitleText.setVisibility(View.GONE);
                    cashlessText.setVisibility(View.GONE);
                } else {
                    cashlessText.setText(String.format(Locale.getDefault(), "=%.2f", receiptInfo.cashlessSum));
                }
            }

            TextView snText = content.findViewById(R.id.tvSN);
            if (snText != null) {
                snText.setText(receiptInfo.kktSn);
            }
            TextView fnChecksnText = content.findViewById(R.id.tvFNSN);
            if (fnChecksnText != null) {
                fnChecksnText.setText(receiptInfo.fnSn);
            }
            TextView dochn = content.findViewById(R.id.tvDocN);
            if (dochn != null) {
                dochn.setText(receiptInfo.documentNumber);
            }
            TextView fiscalSignText = content.findViewById(R.id.tvFiscalSign);
            if (fiscalSignText != null) {
                fiscalSignText.setText(receiptInfo.fiscalSign);
            }
            TextView rnkktText = content.findViewById(R.id.tvRNKKT);
            if (rnkktText != null) {
                rnkktText.setText(receiptInfo.kktRn);
            }
            TextView dateText = content.findViewById(R.id.tvDate);
            if (dateText != null) {
                dateText.setText(receiptInfo.dateForDisplay);
            }
            TextView ofdText = content.findViewById(R.id.tvOFD);
            if (ofdText != null) {
                ofdText.setText(receiptInfo.OFDName);
            }
            TextView fnsText = content.findViewById(R.id.tvFNSSite);
            if (fnsText != null) {
                fnsText.setText(receiptInfo.FNSSite);
            }

            ImageView qr = content.findViewById(R.id.ivQRCode);
            if (qr != null) {
                try {
                    // Locale.ENGLISH keeps "." as the decimal point whatever the device locale, so
                    // a total of 123.4 is written "s=123.40". The string packs date, total, fn
                    // serial, document number, fiscal sign and numeric receipt type into a 150×150
                    // bitmap.
                    Bitmap qrBitmap = QRCode.from(String.format(Locale.ENGLISH,
                            "t=%s&s=%.2f&fn=%s&i=%s&fp=%s&n=%d",
                            receiptInfo.dateForQR, receiptInfo.getTotal(), receiptInfo.fnSn,
                            receiptInfo.documentNumber, receiptInfo.fiscalSign,
                            receiptInfo.receiptType.toInt())
                    ).withSize(150, 150).bitmap();
                    qr.setImageBitmap(qrBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            receiptDialog.setView(content);

            // Back and outside touches are disabled, so only the Close button dismisses the
            // receipt.
            receiptDialog.setCancelable(false);
            receiptDialog.setCanceledOnTouchOutside(false);
            receiptDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.close), (DialogInterface.OnClickListener) null);
            receiptDialog.show();
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.d("TADRIVER", e.getLocalizedMessage());
        }
    }

    /**
     * Captures the drawer layout and sends it to the service with the order's id. Schema 0 fills
     * the background white; any other schema leaves it transparent.
     */
    public void makeScreenshot() {
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null || activity.talmefenService == null)
            return;

        Order order = activity.talmefenService.getFinishedOrder();
        if (order == null) {
            if (order_id > 0)
                order = activity.talmefenService.getOrderById(order_id, -1, -1);
            else
                order = activity.talmefenService.getCurrentOrder();
        }
        if (order == null)
            return;

        int color;
        if(activity.selected_schema == 0) {
            color = Color.WHITE;
        } else {
            color = Color.TRANSPARENT;
        }

        String encodedImage = CommonFunctions.makeScreenshot(activity.findViewById(R.id.drawer_layout), color);
        activity.talmefenService.sendTaximeterImage(order.id, encodedImage);
    }
}
