/*
 * Shows the driver's orders as a list, as markers on an osmdroid map, or as a grid of stop zones,
 * together with a floating status button that opens cards for working, resting and auto-take. All
 * data comes from the service held by MainMaterialActivity. onServiceConnected builds the orders
 * adapter and the stops adapter, and the activity then pushes changes in through the
 * OrdersListInterface methods: orders, distances, stops, reservations and pickup distances. The
 * filter buttons and the view-mode menu drive switchFilterMode and switchViewMode, which call each
 * other and end in switchTab, which shows one of the stops, orders and map views, or none. Map
 * drawing works only after initMap has set isMapEnabled, and onPause clears that flag again.
 */
package ru.talmefen.tadriver.nonmarket;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.animation.ArgbEvaluatorCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import kotlin.Unit;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

/**
 * onCreateView inflates the root view once into v and fills the view fields from it. Most later
 * methods use those fields without null checks, so they must not run before onCreateView. Several
 * methods cast v to ConstraintLayout, so the layout root must be one. Order actions are passed up
 * to the parent, which is cast to MainFragment, so the fragment has to be hosted inside a
 * MainFragment.
 */
public class OrdersList_Fragment extends Fragment implements View.OnClickListener, MainMaterialActivity.OrdersListInterface {

    /**
     * Tab ids accepted by switchTab and stored in currentTab. switchTab also accepts -1, and any
     * other value, to hide all three tab views.
     */
    static final int STOPS_TAB = 0;
    static final int ORDERS_TAB = 1;
    static final int MAP_TAB = 2;

    /**
     * One callback object is shared by every BoxAdapter this fragment creates, both the main list
     * and the popup list opened from a map marker. Both therefore write the same dialog fields and
     * reach the same parent fragment.
     */
    private final BoxAdapter.Callbacks listAdapterCallbacks = new BoxAdapter.Callbacks() {
        @Override
        public void onChooseTimeDialogShow(Order chooseTimeOrder, TimeToArrive_DialogFragment chooseTimeDialog) {
            // Keeps the open dialog and its order so that orderReserved, reserveOrderStatus and
            // orderPickupDistance can update or dismiss the dialog when replies arrive later.
            chooseTimeDialogFragment = chooseTimeDialog;
            OrdersList_Fragment.this.chooseTimeOrder = chooseTimeOrder;
        }

        @Override
        public void onChooseTimeDialogClose(Order chooseTimeOrder) {
            // Stops the countdown thread that orderReserved started before the reservation is
            // released. join waits for the thread to end, so it no longer writes into the closing
            // dialog's timer text. An interrupt during this wait is ignored.
            if (timerStrThread != null) {
                timerStrThread.interrupt();
                try {
                    timerStrThread.join();
                } catch (InterruptedException ignored) {
                }
            }
            MainMaterialActivity mActivity = (MainMaterialActivity)getActivity();
            if(mActivity!=null && mActivity.talmefenService != null && mActivity.talmefenService.isConnected()) {
                // Releases the reservation by sending the order id, exchange provider and member
                // id, separated by spaces. This is the same triple that orderReserved and
                // reserveOrderStatus match on. When the service is missing or disconnected, no
                // message is sent.
                mActivity.talmefenService.sendMessage("unreserve_order " + chooseTimeOrder.id + " " + chooseTimeOrder.exchange_provider + " " + chooseTimeOrder.member_id);
            }
            // Cleared so that later replies, which check the field for null and isAdded, no longer
            // reach the closed dialog.
            chooseTimeDialogFragment = null;
        }

        @Override
        public void onOrderChosen(Order nearestOrder, boolean showOrderButton) {
            // Closes the popup list opened from a map marker, so choosing an order in it returns
            // straight to the map.
            if(mapListDialog!=null && mapListDialog.isShowing()) {
                mapListDialog.dismiss();
                mapListDialog = null;
            }
            // The parent only shows the order when the adapter asks for it through
            // showOrderButton.
            if(showOrderButton && getParentFragment()!=null) {
                ((MainFragment) getParentFragment()).showCurrentOrder(nearestOrder.id);
            }
        }

        @Override
        public void onConfirmOrder(Order order, int schema, boolean is_active_order_drom) {
            if(getParentFragment()!=null) {
                ((MainFragment) getParentFragment()).confirmOrder(order, schema, is_active_order_drom);
            }
        }

        @Override
        public void onSpecifyOrderTime(Order order, int min_time) {
            if(getParentFragment()!=null) {
                ((MainFragment) getParentFragment()).specifyTime(order, min_time);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that
     * constructs the fragment. All delayed UI work here goes through it: initMap retries, icon
     * animation restarts, hiding the menu, and the scroll and flash effects on the stops grid.
     */
    private final Handler handler = new Handler();

    /**
     * Swaps between two waiting icons once a second and reposts itself each time.
     * switchWorkingStatus removes it from the handler before it sets a status icon.
     */
    private final Runnable animateWaiting = new Runnable() {
        @Override
        public void run() {
            waiting_switch = !waiting_switch;
            if(waiting_switch) {
                fabCurbAndBusy.setImageResource(R.drawable.ic_waiting_1);
            } else {
                fabCurbAndBusy.setImageResource(R.drawable.ic_waiting_2);
            }
            // Reposting from inside run keeps the loop alive until removeCallbacks is called with
            // this same instance.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Hides the status button while a finger is down on the orders list and shows it again when
     * the finger lifts.
     */
    View.OnTouchListener listTouchListener = (view, event) -> {
        if(event.getAction()==MotionEvent.ACTION_DOWN) {
            hideWaitButton();
        } else if(event.getAction()==MotionEvent.ACTION_UP) {
            showWaitButton();
            // Returning false leaves the touch to the list so it can still scroll. performClick is
            // called on release so the list still reports a click.
            view.performClick();
        }
        return false;
    };

    /**
     * Applies the same hide and show rule to the stops grid. It is an item-touch listener so it
     * sees events before the grid's child views handle them. The super call returns false, so no
     * gesture is taken away from the grid.
     */
    RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if(e.getAction()==MotionEvent.ACTION_DOWN) {
                hideWaitButton();
            } else if(e.getAction()==MotionEvent.ACTION_UP) {
                showWaitButton();
            }
            return super.onInterceptTouchEvent(rv, e);
        }
    };

    /**
     * Null whenever no time-to-arrive dialog is open. The adapter callbacks set it and clear it.
     */
    private TimeToArrive_DialogFragment chooseTimeDialogFragment = null;
    /**
     * Created and added to stopsList only once, inside switchWorkingStatus; the null check there
     * keeps it from being added a second time.
     */
    private StopsAdapter.LastItemDecorator lastItemDecorator;
    private RecyclerView ordersList;
    private RecyclerView modesList;
    private RecyclerView stopsList;
    /**
     * ordersTab and stopsTab point at the same objects as ordersList and stopsList. mapTab is a
     * Group, so changing its visibility hides or shows every view in the group together.
     */
    private View ordersTab;
    private Group mapTab;
    private View stopsTab;
    Group filterGroup;
    private MaterialButton filterNewButton;
    private MaterialButton filterDeferredButton;
    private MaterialButton filterMineButton;
    private MapView mapView;
    /**
     * While true, each drawMapOverlay call reframes the camera. A drag on the map sets it to
     * false, and the fix button sets it back to true.
     */
    private boolean isMapFixed = true;
    /**
     * Set to true only at the end of initMap and back to false in onPause. drawMapOverlay returns
     * at once while it is false.
     */
    boolean isMapEnabled = false;
    private MapController mapController;
    private MaterialButton fixMapButton;
    private TextView tvSpeedInfo;
    private MaterialButton switchModeButton;
    private View modeListContainer;
    /**
     * Flipped on every run of animateWaiting to choose which of the two icons to show.
     */
    private boolean waiting_switch = false;
    private BoxAdapter ordersAdapter;
    private Order chooseTimeOrder;
    /**
     * Number of columns in the stops grid: 3 in portrait and 5 in landscape. The same count is
     * passed to the grid layout manager, the span-size lookup and the last-item decorator, so all
     * three stay consistent.
     */
    private int stopsSpan;
    private CardView cvStatusAutotake;
    private CardView cvStatusWork;
    private CardView cvStatusRest;
    private TextView tvAutotakeInfo;
    private TextView tvAutotakeBonusInfo;
    private TextView tvAutotakeFineInfo;
    private ArrowView autotakeInfoArrow;
    private CardView cvAutotakeInfo;
    private TextView tvStatusAutotake;
    private TextView permitsWaitting;
    /**
     * Last location received by distanceUpdated, and null until the first fix. drawMapOverlay
     * frames the map differently depending on whether this is null.
     */
    private Location curPos;
    private TextView breakTitle;
    Group zoneTitleGroup;
    TextView zoneTitle;
    TextView zoneDriversCount;
    MaterialButton zoneCheckInButton;
    /**
     * Popup listing the orders at a tapped map marker. Its dismiss listener sets it back to null.
     */
    private AlertDialog mapListDialog;
    TextView mapNotice;
    TextView tvGPSError;
    Button enableGPS;
    View gpsDisabledLayout;
    MaterialButtonToggleGroup filterToggleGroup;

    /**
     * MapView needs the host's lifecycle calls forwarded to it. Overlays are not redrawn here;
     * they come back only after initMap runs again.
     */
    public void onResume() {
        super.onResume();
        if(mapView != null) {
            mapView.onResume();
        }
    }

    /**
     * When the service is already bound, it re-runs the service wiring: it registers with the
     * parent, refreshes adapters and counts, and re-initialises the map.
     */
    public void onStart() {
        super.onStart();
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act != null && act.talmefenService != null) {
            onServiceConnected(act);
        }
        Log.d("TADRIVER", "orders list start");
    }

    /**
     * Forwards the detach to the MapView so it can release its own resources.
     */
    public void onDetach() {
        super.onDetach();
        if(mapView != null) {
            mapView.onDetach();
        }
    }

    /**
     * On the first attach mapView is still null, because views are only looked up in onCreateView.
     * Only a fragment that is attached again, while keeping its view, forwards the call.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(mapView != null) {
            mapView.onAttachedToWindow();
        }
        Log.d("TADRIVER", "onAttach");
    }

    /**
     * Tells the service that the list is no longer on screen, and turns off map drawing until
     * initMap runs again.
     */
    public void onPause() {
        super.onPause();

        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act!=null && act.talmefenService != null)
            act.talmefenService.setOrdersListShown(false);

        if (mapView != null) {
            // Removes the markers and zone polygons from the map. specialZonesPolygons keeps the
            // built polygons, so the next draw re-adds them without building them again.
            mapView.getOverlays().clear();
            mapView.onPause();

            isMapEnabled = false;
        }
    }

    /**
     * Root view, inflated only once. onCreateView returns the same object on every later call, so
     * the view fields, listeners and adapters set up there stay valid across view recreation.
     */
    private View v;
    /**
     * Whether the status cards are open. showWorkStatusesAnimationInProgress blocks
     * toggleWorkStatusButtons until the closing listener releases it.
     */
    private boolean isWorkStatusesShown = false;
    private boolean showWorkStatusesAnimationInProgress = false;
    /**
     * Countdown shown on the payment button while the auto-take dialog is open. The dialog's
     * dismiss listener interrupts it and clears it.
     */
    CountDownTimer autotakeOptionTimer = null;
    /**
     * Button inside the auto-take dialog. It is kept in a field so that setAutotakeOptionLeft can
     * rewrite its text from the countdown callback.
     */
    MaterialButton bPaymentInfo = null;

    FloatingActionButton fabCurbAndBusy;
    /**
     * Set to true in onCreateView and hideWaitButton, and to false in showWaitButton.
     */
    boolean isFabHidden = false;

    /**
     * Toggles the column of status cards above the status button, animated or not. Calls that
     * arrive while an animation is running are ignored; the flag is cleared only in the end
     * listeners below. That is the rest card's listener when the rest card takes part, otherwise
     * the work card's listener.
     */
    void toggleWorkStatusButtons(WorkingStatus currentStatus, boolean isAnimated) {
        if(showWorkStatusesAnimationInProgress) {
            return;
        }

        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        // With an active order, the animated opening does not show the rest card. The work card's
        // listener must then release the animation flag.
        boolean has_current_order = false;
        if(mainActivity!=null && mainActivity.talmefenService!=null && mainActivity.talmefenService.getCurrentOrder()!=null) {
            has_current_order = true;
        }
        if(isWorkStatusesShown) {
            isWorkStatusesShown = false;
            cvAutotakeInfo.setVisibility(View.GONE);
            autotakeInfoArrow.setVisibility(View.GONE);

            // Visibility is read before anything changes, so the auto-take card is animated out
            // only if it was on screen. In OFF mode the card is GONE and is skipped.
            boolean autotake_shown = cvStatusAutotake.getVisibility() == View.VISIBLE;
            // INVISIBLE, unlike GONE, keeps each card's layout space. The cards' getY values, used
            // as animation offsets, therefore stay in place for the next toggle.
            if(!isAnimated) {
                cvStatusAutotake.setVisibility(View.INVISIBLE);
                cvStatusWork.setVisibility(View.INVISIBLE);
                cvStatusRest.setVisibility(View.INVISIBLE);
                return;
            }

            // Set before the animations start. It is released by the rest card's end listener, or
            // by the work card's when the rest card does not take part.
            showWorkStatusesAnimationInProgress = true;
            if(autotake_shown) {
                AnimationSet animationSet = new AnimationSet(true);
                // The card for the status just chosen fades out in place. Every other card shrinks
                // and slides to the status button. A null status, used when the button itself is
                // tapped, makes every card shrink.
                if (currentStatus == WorkingStatus.ROBOT) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    animationSet.addAnimation(alphaAnimation);
                } else {
                    // Offset from the card's top to the vertical centre of the button. For
                    // example, a button at y 800 with height 56 and a card at y 500 gives 800 + 28
                    // - 500 = 328 px downward.
                    float fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusAutotake.getY();

                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, fromY); //fromX, toX, fromY, toY
                    // With absolute pivot values, the point (measuredWidth, measuredHeight) is the
                    // card's bottom-right corner, so the card shrinks toward that corner as it
                    // slides.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                            cvStatusAutotake.getMeasuredWidth(), cvStatusAutotake.getMeasuredHeight());
                    animationSet.addAnimation(translateAnimation);
                    animationSet.addAnimation(scaleAnimation);
                }
                // Closing is staggered. The rest card starts at 0 ms, the work card at 150 ms and
                // the auto-take card at 300 ms, and each runs for 100 ms, so the last card
                // finishes at 400 ms.
                animationSet.setDuration(100);
                animationSet.setStartOffset(300);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cvStatusAutotake.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                // Drops any animation still attached from an earlier toggle before the new set is
                // attached and started.
                cvStatusAutotake.clearAnimation();
                cvStatusAutotake.setAnimation(animationSet);
                animationSet.start();
            }

            AnimationSet animationSet = new AnimationSet(true);
            if (currentStatus == WorkingStatus.WORKING) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                animationSet.addAnimation(alphaAnimation);
            } else {
                float fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusWork.getY();

                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, fromY); //fromX, toX, fromY, toY
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                        cvStatusWork.getMeasuredWidth(), cvStatusWork.getMeasuredHeight());
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(scaleAnimation);
            }
            animationSet.setDuration(100);
            animationSet.setStartOffset(150);
            boolean finalHas_current_order = has_current_order || cvStatusRest.getVisibility() != View.VISIBLE;
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cvStatusWork.setVisibility(View.INVISIBLE);
                    // When the rest card is not shown, the work card is the last one to finish and
                    // must release the guard.
                    if(finalHas_current_order) {
                        showWorkStatusesAnimationInProgress = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });

            cvStatusWork.clearAnimation();
            cvStatusWork.setAnimation(animationSet);
            animationSet.start();

            // The rest card is animated out only if it is visible. It has no start offset, so it
            // collapses first.
            if(cvStatusRest.getVisibility()==View.VISIBLE) {
                AnimationSet animationSet2 = new AnimationSet(true);
                if (currentStatus == WorkingStatus.REST) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                    animationSet2.addAnimation(alphaAnimation);
                } else {
                    float fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusRest.getY();

                    TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, fromY); //fromX, toX, fromY, toY
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                            cvStatusRest.getMeasuredWidth(), cvStatusRest.getMeasuredHeight());
                    animationSet2.addAnimation(translateAnimation);
                    animationSet2.addAnimation(scaleAnimation);
                }
                animationSet2.setDuration(100);
                animationSet2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cvStatusRest.setVisibility(View.INVISIBLE);
                        showWorkStatusesAnimationInProgress = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                cvStatusRest.clearAnimation();
                cvStatusRest.setAnimation(animationSet2);
                animationSet2.start();
            }
        } else {
            // The auto-take card text is rebuilt every time the cards open, so it reflects the
            // current settings, the overlay permission and the paid period.
            isWorkStatusesShown = true;
            boolean autotakeShown = true;
            Context context = getContext();
            if(mainActivity != null && context != null && mainActivity.talmefenService != null) {
                TalmefenService.AutotakeParameters autotakeParameters = mainActivity.talmefenService.getAutotakeParameters();
                // In OFF mode the card is GONE, so it takes no space. autotakeShown is false,
                // which also skips its animation and the one-time hint.
                if (autotakeParameters.getAutotakeMode() == AutotakeMode.OFF) {
                    cvStatusAutotake.setVisibility(View.GONE);
                    autotakeShown = false;
                } else {
                    // The stored distance is converted back to a slider step by matchBack and then
                    // formatted. The settings dialog uses the same conversion for its slider.
                    String dst = DistanceMatcher.distanceToString(context, DistanceMatcher.matchBack(autotakeParameters.getDistance()));
                    SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.status_robot));
                    text.append("\n");

                    // Below Android Q (API 29) the overlay permission counts as granted. From Q
                    // on, Settings.canDrawOverlays decides.
                    boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context));
                    if (hasPermission) {
                        // The paid-until value is compared with elapsedRealtime in seconds, which
                        // counts seconds since boot rather than wall-clock time. For example,
                        // paid-until 5000 with 6000 s of uptime counts as expired, and the card
                        // shows the buy prompt in the disabled colour.
                        if(autotakeParameters.getAutotakeMode() == AutotakeMode.PAID && autotakeParameters.getAutotakePaidUntil() < (SystemClock.elapsedRealtime()/ 1000L)) {
                            text.append(getString(R.string.autotake_need_buy));
                            cvStatusAutotake.setCardBackgroundColor(ContextCompat.getColor(context, R.color.robot_disabled));
                        } else {
                            if(autotakeParameters.getHighPrice()) {
                                // The currency comes from the first unit only. With no units the
                                // price is shown without a currency.
                                String price = autotakeParameters.getHighPriceValue().toString(false);
                                ArrayList<TAUnit> units = mainActivity.talmefenService.getUnits();
                                if(!units.isEmpty()) {
                                    price += " " + getString(CommonFunctions.getCurrencyId2(units.iterator().next()));
                                }
                                text.append(getString(R.string.status_robot_title_with_expensive_btn, dst, price));
                            } else {
                                text.append(getString(R.string.status_robot_title, dst));
                            }
                            cvStatusAutotake.setCardBackgroundColor(ContextCompat.getColor(context, R.color.robot_mode));
                        }
                    } else {
                        text.append(getString(R.string.no_permission));
                        cvStatusAutotake.setCardBackgroundColor(ContextCompat.getColor(context, R.color.robot_disabled));
                    }
                    tvStatusAutotake.setText(text);
                }
            }
            // Without animation the cards appear at once, and the rest card is shown whether or
            // not an order is active.
            if(!isAnimated) {
                if (autotakeShown) {
                    cvStatusAutotake.setVisibility(View.VISIBLE);
                }
                cvStatusWork.setVisibility(View.VISIBLE);
                cvStatusRest.setVisibility(View.VISIBLE);
                return;
            }

            // Opening is staggered: auto-take at 0 ms, work at 150 ms, rest at 300 ms, each for
            // 100 ms. Every card grows out of the button's vertical centre back to its own place.
            showWorkStatusesAnimationInProgress = true;
            if(autotakeShown) {
                float fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusAutotake.getY();
                float toY = 0;

                // The card starts fromY pixels down, at the button centre, and moves to toY 0, its
                // laid-out position, while it scales up from zero.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromY, toY); //fromX, toX, fromY, toY
                ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                        cvStatusAutotake.getMeasuredWidth(), cvStatusAutotake.getMeasuredHeight());
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setDuration(100);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // One-time hint shown after the auto-take card finishes growing. It keeps
                        // appearing until a tap on the auto-take card stores AUTOTAKE_INFO_SHOWN
                        // in onClick.
                        if (mainActivity != null && !mainActivity.sPref.getBoolean("AUTOTAKE_INFO_SHOWN", false)) {
                            if(cvAutotakeInfo == null || tvAutotakeInfo == null || autotakeInfoArrow == null || tvAutotakeBonusInfo == null || tvAutotakeFineInfo == null) {
                                return;
                            }

                            tvAutotakeInfo.setText(HtmlCompat.fromHtml(getString(R.string.autotake_description), HtmlCompat.FROM_HTML_MODE_LEGACY));
                            boolean hasBonus = false;
                            boolean hasFine = false;
                            // The bonus line appears if any unit has a nonzero rating bonus or a
                            // positive auto-take bonus. The fine line appears if any unit has a
                            // nonzero rating fine or money fine. With no units, both lines stay
                            // hidden.
                            for(TAUnit unit : mainActivity.talmefenService.getUnits()) {
                                if(unit.autotake_rating_bonus!=0) {
                                    hasBonus = true;
                                }
                                if(unit.autotake_bonus > 0) {
                                    hasBonus = true;
                                }
                                if(unit.rating_driver_fine != 0 || unit.driver_fine != 0.0f) {
                                    hasFine = true;
                                }
                            }
                            if (hasBonus) {
                                tvAutotakeBonusInfo.setVisibility(View.VISIBLE);
                            } else {
                                tvAutotakeBonusInfo.setVisibility(View.GONE);
                            }
                            if (hasFine) {
                                tvAutotakeFineInfo.setVisibility(View.VISIBLE);
                            } else {
                                tvAutotakeFineInfo.setVisibility(View.GONE);
                            }
                            cvAutotakeInfo.setVisibility(View.VISIBLE);
                            autotakeInfoArrow.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });
                // Made visible before its animation starts because this card has no start offset.
                // The work and rest cards become visible in onAnimationStart, after their offsets,
                // so they do not show in place before they move.
                cvStatusAutotake.setVisibility(View.VISIBLE);
                cvStatusAutotake.clearAnimation();
                cvStatusAutotake.setAnimation(animationSet);
                animationSet.start();
            }

            float fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusWork.getY();
            float toY = 0;

            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, fromY, toY); //fromX, toX, fromY, toY
            ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                    cvStatusWork.getMeasuredWidth(), cvStatusWork.getMeasuredHeight());
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setDuration(100);
            animationSet.setStartOffset(150);
            // With an active order the rest card stays hidden, so the work card's listener
            // releases the animation flag. Otherwise the rest card's listener does.
            boolean finalHas_current_order = has_current_order;
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Shown only when its delayed start begins, not when the animation is
                    // scheduled.
                    cvStatusWork.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(finalHas_current_order) {
                        showWorkStatusesAnimationInProgress = false;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });

            cvStatusWork.clearAnimation();
            cvStatusWork.setAnimation(animationSet);
            animationSet.start();

            fromY = fabCurbAndBusy.getY() + fabCurbAndBusy.getHeight() / 2f - cvStatusRest.getY();
            toY = 0;

            TranslateAnimation translateAnimation2 = new TranslateAnimation(0, 0, fromY, toY); //fromX, toX, fromY, toY
            ScaleAnimation scaleAnimation2 = new ScaleAnimation(0f, 1f, 0f, 1f,
                    cvStatusRest.getMeasuredWidth(), cvStatusRest.getMeasuredHeight());
            // The rest card appears only when no order is active. Otherwise it keeps the INVISIBLE
            // state it had.
            if(!has_current_order) {
                AnimationSet animationSet2 = new AnimationSet(true);
                animationSet2.addAnimation(translateAnimation2);
                animationSet2.addAnimation(scaleAnimation2);
                animationSet2.setDuration(100);
                // A start offset of 300 ms makes this the last card to open, and its end listener
                // releases the flag.
                animationSet2.setStartOffset(300);
                animationSet2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        cvStatusRest.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showWorkStatusesAnimationInProgress = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                });

                cvStatusRest.clearAnimation();
                cvStatusRest.setAnimation(animationSet2);
                animationSet2.start();
            }
        }
    }

    /**
     * Held in a field so the button listeners built before create() can close this dialog. Those
     * listeners run only after the dialog is shown, when the field is set.
     */
    AlertDialog configAutotakeDialog;
    /**
     * Opens the auto-take settings dialog with a radius slider, a minimum-price switch and field,
     * the currency, a payment status button and a list of bonuses. Saving writes three preference
     * keys, asks the service to reload, and refreshes the status title and card text. It uses the
     * service without a null check, so the service must be bound when it is called.
     */
    private void configAutotake() {
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if (mainActivity == null) {
            return;
        }
        View view = LayoutInflater.from(mainActivity).inflate(R.layout.fragment_autotake_settings, null, false);
        if (view == null) {
            return;
        }

        // Computed before any controls are touched. Without the permission, the controls are
        // disabled but the dialog still opens and shows the permission notice.
        boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(mainActivity));
        LinearLayout llPermissionMissing = view.findViewById(R.id.llPermissionMissing);
        Button bRequestPermissions = view.findViewById(R.id.bRequestPermissions);
        SeekBar sbAutotakeRadius = view.findViewById(R.id.sbAutotakeRadius);
        final TextView tvAutotakeRadiusValue = view.findViewById(R.id.tvAutotakeRadiusValue);
        SwitchCompat swAutotakeMinPrice = view.findViewById(R.id.swAutotakeMinPrice);
        TextInputLayout tilAutotakeMinPriceValue = view.findViewById(R.id.tilAutotakeMinPriceValue);
        TextInputEditText tvAutotakeMinPriceValue = view.findViewById(R.id.tvAutotakeMinPriceValue);
        TextView tvAutotakeCurrency = view.findViewById(R.id.tvAutotakeCurrency);
        bPaymentInfo= view.findViewById(R.id.tvPaymentInfo);
        RecyclerView rvAutotakeBonuses = view.findViewById(R.id.rvAutotakeBonuses);
        // If any expected view is missing from the layout, the method returns without showing the
        // dialog.
        if(sbAutotakeRadius == null || tvAutotakeRadiusValue == null || swAutotakeMinPrice == null || tilAutotakeMinPriceValue == null ||
                tvAutotakeMinPriceValue == null || tvAutotakeCurrency == null || llPermissionMissing == null || bRequestPermissions == null ||
                bPaymentInfo == null || rvAutotakeBonuses == null) {
            return;
        }

        // Starts the permission request, closes the dialog, and collapses the status cards without
        // animation. The cards are then rebuilt with the new permission state the next time they
        // open.
        bRequestPermissions.setOnClickListener(view1 -> {
            ExternalTaxometer.requestPermission(mainActivity);
            configAutotakeDialog.cancel();
            toggleWorkStatusButtons(null, false);
        });
        // The price field is disabled here as well, but the setEnabled call from the saved switch
        // state further down runs later and overrides it.
        if(hasPermission) {
            llPermissionMissing.setVisibility(View.GONE);
        } else {
            llPermissionMissing.setVisibility(View.VISIBLE);
            sbAutotakeRadius.setEnabled(false);
            swAutotakeMinPrice.setEnabled(false);
            tilAutotakeMinPriceValue.setEnabled(false);
        }

        // When getPaidServicesVariants returns true for the auto-pickup service, the dialog closes
        // and the status cards toggle, animated, with the current status. When it returns false,
        // the dialog stays open.
        bPaymentInfo.setOnClickListener(view1 -> {
            if(mainActivity.talmefenService.getPaidServicesVariants("orders_auto_pickup")) {
                configAutotakeDialog.dismiss();
                toggleWorkStatusButtons(mainActivity.talmefenService.getWorkingStatus(), true);
            }
        });

        TalmefenService.AutotakeParameters autotakeParameters = mainActivity.talmefenService.getAutotakeParameters();
        // The slider's progress is a step index, not a distance. matchBack turns the stored
        // distance into an index here, and match turns the index back into a distance on save.
        int distance = DistanceMatcher.matchBack(autotakeParameters.getDistance());
        sbAutotakeRadius.setProgress(distance);
        tvAutotakeRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), distance));
        sbAutotakeRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvAutotakeRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        swAutotakeMinPrice.setChecked(autotakeParameters.getHighPrice());
        // The price field is enabled only while the switch is on, and it follows the switch as it
        // changes.
        tilAutotakeMinPriceValue.setEnabled(autotakeParameters.getHighPrice());
        swAutotakeMinPrice.setOnCheckedChangeListener((buttonView, isChecked) -> tilAutotakeMinPriceValue.setEnabled(isChecked));

        ArrayList<TAUnit> units = mainActivity.talmefenService.getUnits();
        String currencyText = "";
        // The loop reads the first unit and stops. With no units the currency text stays empty.
        for (TAUnit tmpUnit : units) {
            currencyText = tmpUnit.currency;
            break;
        }
        tvAutotakeCurrency.setText(currencyText);

        tvAutotakeMinPriceValue.setText(autotakeParameters.getHighPriceValue().toString());
        // Live check only: the price must parse as a float and be above zero, or the field shows
        // an error. It does not block saving; the save button repeats the same check.
        tvAutotakeMinPriceValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    float price = Float.parseFloat(s.toString());
                    if (price <= 0.0f) {
                        tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                        return;
                    }
                    tilAutotakeMinPriceValue.setError(null);
                } catch (NumberFormatException nfe) {
                    tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                }
            }
        });

        // In ON mode the payment button is hidden. For every other mode it shows either a
        // countdown of the paid time or a buy prompt.
        if(autotakeParameters.getAutotakeMode() == AutotakeMode.ON) {
            bPaymentInfo.setVisibility(View.GONE);
        } else {
            bPaymentInfo.setVisibility(View.VISIBLE);
            // Time left is paid-until minus seconds since boot. For example, 7200 - 3600 = 3600 s
            // shows "1:00:00" and disables the button. Zero or less shows the buy prompt and
            // enables it.
            long left = autotakeParameters.getAutotakePaidUntil() - (SystemClock.elapsedRealtime() / 1000L);
            if(left > 0) {
                setAutotakeOptionLeft(left);
                // CountDownTimer here is the app's own class, since android.os.CountDownTimer is
                // not imported. It gets the seconds left, cast to int, and a callback that passes
                // each remaining value to setAutotakeOptionLeft.
                autotakeOptionTimer = new CountDownTimer((int) left, this::setAutotakeOptionLeft);
                autotakeOptionTimer.start();
                if(getContext()!=null) {
                    bPaymentInfo.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_exclamation));
                }
                bPaymentInfo.setEnabled(false);
            } else {
                bPaymentInfo.setText(HtmlCompat.fromHtml(getString(R.string.autotake_payment_buy), HtmlCompat.FROM_HTML_MODE_LEGACY));
                bPaymentInfo.setIcon(null);
                bPaymentInfo.setEnabled(true);
            }
        }

        ArrayList<TAUnit> units_list = mainActivity.talmefenService.getUnits();
        final AutotakeBonusesAdapter adapter = new AutotakeBonusesAdapter(mainActivity, units_list);
        // Tapping a bonus row moves the slider to the step index that
        // DistanceMatcher.getClosestHigherDistance returns for the bonus distance. A bonus
        // distance of 0 is ignored.
        adapter.setCallback(position -> {
            BonusInfo bonus = adapter.getItem(position);
            int distanceIndex;
            int d = bonus.getDistance();
            if (d == 0) {
                return;
            }
            // A negative index leaves the slider unchanged.
            distanceIndex = DistanceMatcher.getClosestHigherDistance(d);
            if(distanceIndex >= 0) {
                sbAutotakeRadius.setProgress(distanceIndex);
            }
        });
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        rvAutotakeBonuses.setLayoutManager(layoutManager2);
        rvAutotakeBonuses.setAdapter(adapter);

        configAutotakeDialog = new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.autotake_config_title)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    // An empty, unparsable or non-positive price sets the error and returns
                    // without saving any setting.
                    float minPrice;
                    try {
                        Editable priceEditable = tvAutotakeMinPriceValue.getText();
                        if (priceEditable == null) {
                            tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                            return;
                        }
                        minPrice = Float.parseFloat(priceEditable.toString());
                        if (minPrice <= 0.0f) {
                            tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                            return;
                        }
                        tilAutotakeMinPriceValue.setError(null);
                    } catch (NumberFormatException | NullPointerException ignore) {
                        tilAutotakeMinPriceValue.setError(getString(R.string.wrong_price_format));
                        return;
                    }

                    // All three keys are written in one apply. apply updates the in-memory
                    // preferences at once, so reloadAutotakeSettings, which runs right after,
                    // already sees the new values.
                    SharedPreferences.Editor ed = mainActivity.sPref.edit();
                    ed.putFloat("AutotakeMinPriceValue", minPrice);
                    ed.putBoolean("AutotakeMinPrice", swAutotakeMinPrice.isChecked());
                    ed.putInt("AutotakeDistance", DistanceMatcher.match(sbAutotakeRadius.getProgress()));
                    ed.apply();

                    // Settings are read back from the service after the reload, so the texts below
                    // show the values it actually holds rather than the raw inputs.
                    mainActivity.talmefenService.reloadAutotakeSettings();
                    TalmefenService.AutotakeParameters parameters = mainActivity.talmefenService.getAutotakeParameters();
                    String dst = DistanceMatcher.distanceToString(mainActivity, DistanceMatcher.matchBack(parameters.getDistance()));

                    String title = "";
                    String price = "";
                    if (parameters.getHighPrice()) {
                        price = parameters.getHighPriceValue().toString(false);
                        Iterator<TAUnit> iterator = mainActivity.talmefenService.getUnits().iterator();
                        if (iterator.hasNext()) {
                            String currency = getString(CommonFunctions.getCurrencyId2(iterator.next()));
                            price += " " + currency;
                        }
                        title = getString(R.string.status_robot_title_with_expensive, dst, price);
                    } else {
                        title = getString(R.string.status_robot_title, dst);
                    }
                    // The status title line is rewritten only while the robot status is active.
                    // The auto-take card text is rewritten every time.
                    if (mainActivity.talmefenService.getWorkingStatus() == WorkingStatus.ROBOT) {
                        breakTitle.setText(title);
                    }
                    SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.status_robot));
                    text.append("\n");
                    if (parameters.getHighPrice()) {
                        text.append(getString(R.string.status_robot_title_with_expensive_btn, dst, price));
                    } else {
                        text.append(getString(R.string.status_robot_title, dst));
                    }
                    tvStatusAutotake.setText(text);
                })
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(dialog -> {
                    // Runs after both save and close. It stops the countdown so it no longer
                    // rewrites bPaymentInfo once the dialog is gone.
                    if (autotakeOptionTimer != null) {
                        autotakeOptionTimer.interrupt();
                        autotakeOptionTimer = null;
                    }
                })
        .create();

        configAutotakeDialog.show();
    }

    /**
     * Shows the time left on the payment button. For example, 3725 s becomes "1:02:05", 307 s
     * becomes "05:07" and 7 s becomes "07". At 0 the buy prompt returns and the button is enabled
     * again.
     */
    private void setAutotakeOptionLeft(long left) {
        // The countdown callback can arrive after the fragment is detached, when getString would
        // throw. This check returns first in that case.
        if(!isAdded() || bPaymentInfo == null) {
            return;
        }
        // Only an exact 0 switches to the buy prompt. Any other value is formatted as a time.
        if (left == 0) {
            bPaymentInfo.setText(HtmlCompat.fromHtml(getString(R.string.autotake_payment_buy), HtmlCompat.FROM_HTML_MODE_LEGACY));
            bPaymentInfo.setEnabled(true);
            bPaymentInfo.setIcon(null);
        } else {
            // Splits seconds into hours, minutes and seconds. For example, 3725 / 3600 = 1 h, the
            // remainder 125 gives 2 min, and 5 s are left.
            long h_left = left / 3600;
            long rest = left % 3600;
            long m_left = rest / 60;
            long s_left = rest % 60;
            StringBuilder time = new StringBuilder();
            if (h_left > 0) {
                time.append(h_left).append(":");
            }
            // Minutes are printed, padded to two digits, whenever there are hours or minutes.
            // Seconds are always padded to two digits.
            if (h_left > 0 || m_left > 0) {
                if (m_left < 10) {
                    time.append("0");
                }
                time.append(m_left).append(":");
            }
            if (s_left < 10) {
                time.append("0");
            }
            time.append(s_left);
            bPaymentInfo.setText(getString(R.string.autotake_payment_info, time.toString()));
        }
    }

    /**
     * Dispatches clicks from the status button, the three status cards, the GPS button and the
     * auto-take settings button. It does nothing when there is no activity.
     */
    @Override
    public void onClick(View view) {
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(mainActivity==null) {
            return;
        }
        WorkingStatus stat;
        int id = view.getId();
        // The status button only opens or closes the cards. The null status makes every card
        // shrink toward the button.
        if (id == R.id.fabBusyAndCurb) {
            toggleWorkStatusButtons(null, true);
        } else if (id == R.id.tvStatusRest) {
            // The chosen status is stored through the service first. The cards then close, and the
            // chosen card fades out in place.
            stat = WorkingStatus.REST;
            mainActivity.talmefenService.setWorkingStatus(stat, false);
            toggleWorkStatusButtons(stat, true);
        } else if (id == R.id.tvStatusWork) {
            stat = WorkingStatus.WORKING;
            mainActivity.talmefenService.setWorkingStatus(stat, false);
            toggleWorkStatusButtons(stat, true);
        } else if (id == R.id.tvStatusRobot) {
            // Tapping the auto-take card marks the hint as seen, even when auto-take cannot start.
            SharedPreferences.Editor ed = mainActivity.sPref.edit();
            ed.putBoolean("AUTOTAKE_INFO_SHOWN", true);
            ed.apply();

            // Uses the same overlay-permission rule as the card text: it counts as granted below
            // Android Q.
            boolean hasPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(mainActivity));
            if(hasPermission) {
                TalmefenService.AutotakeParameters autotakeParameters = mainActivity.talmefenService.getAutotakeParameters();
                // Expired paid mode: the service is asked for the paid variants and the cards
                // close, but the working status is not changed.
                if (autotakeParameters.getAutotakeMode() == AutotakeMode.PAID && autotakeParameters.getAutotakePaidUntil() < (SystemClock.elapsedRealtime() / 1000L)) {
                    mainActivity.talmefenService.getPaidServicesVariants("orders_auto_pickup");
                    toggleWorkStatusButtons(mainActivity.talmefenService.getWorkingStatus(), true);
                } else {
                    stat = WorkingStatus.ROBOT;
                    mainActivity.talmefenService.setWorkingStatus(stat, false);
                    toggleWorkStatusButtons(stat, true);
                }
            } else {
                // Without the overlay permission, this opens the settings dialog, which shows the
                // permission notice and its request button.
                configAutotake();
            }
        } else if(id == R.id.bEnableGPS) {
            mainActivity.enableGPS();
        } else if(id == R.id.bConfigAutotake) {
            configAutotake();
        }
    }

    /**
     * Polygons built from the service's special-zone geometry. They are built while this list is
     * empty and then reused on every redraw.
     */
    private final ArrayList<Polygon> specialZonesPolygons = new ArrayList<>();

    /**
     * Corrected service timestamp of the last distance recalculation. distanceUpdated recalculates
     * only when the timestamp has moved on by more than 5.
     */
    private long lastDistanceRecalcTime = 0;

    /**
     * Rebuilds every overlay: zone polygons, one marker for each distinct pickup point (several
     * orders can share one), and a marker for the driver. While isMapFixed is set, it also
     * reframes the camera.
     */
    private void drawMapOverlay(ArrayList<Order> orders) {
        if (mapView == null || !isAdded() || !isResumed() || !isMapEnabled) {
            return;
        }
        ArrayList<OverlayItem> items = new ArrayList<>();
        ArrayList<GeoPoint> markers = new ArrayList<>();

        // Previous overlays are removed first. The polygons are added before the markers overlay,
        // so the markers draw above them.
        mapView.getOverlays().clear();
        MainMaterialActivity act = (MainMaterialActivity) getActivity();

        if(act != null) {
            // Zone geometry is read from the service only while the cache is empty. After that,
            // the cached polygons are reused.
            if(act.talmefenService != null && specialZonesPolygons.size() == 0) {
                SparseArray<SpecialZoneGeometry> zones = act.talmefenService.getSpecialZoneGeometry();
                for (int i = 0; i < zones.size(); i++) {
                    SpecialZoneGeometry specialZoneGeometry = zones.valueAt(i);
                    ArrayList<GeoPoint> polygon = new ArrayList<>(specialZoneGeometry.zone_geometry.geometry);

                    // The copied ring gets its first point appended again so the polygon closes.
                    // Empty geometries are skipped.
                    if (polygon.size() != 0) {
                        polygon.add(specialZoneGeometry.zone_geometry.geometry.get(0));
                        try {
                            Polygon p = new Polygon();
                            // Translucent fill with alpha 50 out of 255, and an outline width of
                            // 0.
                            p.getFillPaint().setColor(Color.argb(50, 219, 167, 44));
                            p.getOutlinePaint().setStrokeWidth(0.0f);
                            p.setPoints(polygon);
                            p.setTitle(specialZoneGeometry.title);
                            specialZonesPolygons.add(p);
                        } catch (NullPointerException e) {
                            return;
                        }
                    }
                }
            }

            // Adds the cached zone polygons on every redraw, whether they were just built or
            // reused.
            if(specialZonesPolygons.size() > 0) {
                mapView.getOverlays().addAll(specialZonesPolygons);
            }

            // Bounds start inverted (minimum above, maximum below any point used), so the first
            // point replaces them. With a known position they start at the driver, so the frame
            // always contains the driver.
            double minX = 80;
            double minY = 180;
            double maxX = -80;
            double maxY = -180;
            if (curPos != null) {
                minX = curPos.getLatitude();
                minY = curPos.getLongitude();
                maxX = curPos.getLatitude();
                maxY = curPos.getLongitude();
            }
            // Nearest-order search: minDist starts at 50000, so only orders with a distance_to_get
            // between 0 and 50000 can become the nearest. x and y hold that order's pickup point.
            float minDist = 50000;
            double x = 0;
            double y = 0;
            boolean hasOrdersWithoutLocations = false;
            for (Order order : orders) {
                // An order counts as having a location only if its first address has a nonzero
                // latitude. All other orders set the flag that shows the map notice.
                if (order.addresses.size() > 0 && order.addresses.get(0).lat != 0) {
                    Address address = order.addresses.get(0);
                    GeoPoint currentMarker = new GeoPoint(address.lat, address.lon);
                    if (curPos != null) {
                        // The nearest order is tracked only when a position is known, and a
                        // distance of 0 or less is skipped.
                        if (order.distance_to_get > 0 && order.distance_to_get < minDist) {
                            minDist = order.distance_to_get;
                            x = address.lat;
                            y = address.lon;
                        }
                    }

                    // With a position, only orders with distance_to_get below 2000 widen the
                    // frame. Without a position, every located order does.
                    if (order.distance_to_get < 2000 || curPos == null) {
                        if (address.lat < minX) {
                            minX = address.lat;
                        }
                        if (address.lat > maxX) {
                            maxX = address.lat;
                        }
                        if (address.lon < minY) {
                            minY = address.lon;
                        }
                        if (address.lon > maxY) {
                            maxY = address.lon;
                        }
                    }

                    // Orders with equal coordinates join the existing marker instead of adding a
                    // new one, so a single tap can list them all.
                    if (markers.contains(currentMarker)) {
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).getPoint().equals(currentMarker)) {
                                MapPointInfo mapPointInfo = (MapPointInfo) items.get(i);
                                mapPointInfo.addOrder(order);
                            }
                        }
                        continue;
                    }
                    markers.add(currentMarker);
                    // Type 1 marks a marker that holds orders and type 0 marks the driver. The tap
                    // handler opens a list only for type 1.
                    MapPointInfo item = new MapPointInfo(getContext(), "", "", currentMarker, 1);
                    item.addOrder(order);
                    items.add(item);
                } else {
                    hasOrdersWithoutLocations = true;
                }
            }

            // The driver marker is added last and carries no orders.
            if (curPos != null) {
                GeoPoint currentMarker = new GeoPoint(curPos.getLatitude(), curPos.getLongitude());
                items.add(new MapPointInfo(getContext(), "", "", currentMarker, 0));
            }

            // Framing when fixed. Without a position it fits all orders, or centres on one point.
            // With a position, the nearest distance below 2000 fits the near orders, below 20000
            // fits the nearest order, and otherwise it centres on the driver.
            if (isMapFixed) {
                if (curPos == null) {
                    // Counts all orders, including those without a location. With one order, or
                    // none, the camera centres on (maxX, maxY).
                    if (orders.size() > 1) {
                        try {
                            // osmdroid's BoundingBox takes north, east, south and west in that
                            // order. If building the box or zooming throws
                            // IllegalArgumentException, the bounds are handed to
                            // CustomExceptionHandler.sendToServer and the camera is left where it
                            // was.
                            BoundingBox box = new BoundingBox(maxX, maxY, minX, minY);
                            mapView.zoomToBoundingBox(box, true);
                        } catch (IllegalArgumentException ignored) {
                            float l = -1,
                                    b = -1;
                            if(curPos != null) {
                                l = (float) curPos.getLatitude();
                                b = (float) curPos.getLongitude();
                            }
                            CustomExceptionHandler.sendToServer(getContext(), String.format(Locale.getDefault(), "Wrong map bounding box parameters %.2f, %.2f, %.2f, %.2f, current position %.2f, %.2f", maxX, maxY, minX, minY, l, b), false);
                        }
                    } else {
                        // With exactly one located order, maxX and maxY are that order's
                        // coordinates.
                        GeoPoint currentMarker = new GeoPoint(maxX, maxY);
                        mapController.animateTo(currentMarker);
                    }
                } else if (minDist < 2000f) {
                    // The box is symmetric around the driver and reaches the farthest near order.
                    // For example, a driver at latitude 55.00 with near orders from 54.98 to 55.03
                    // gives deltaX = max(0.02, 0.03) = 0.03, so the box runs from 54.97 to 55.03.
                    double deltaX = Math.max(Math.abs(curPos.getLatitude() - minX), Math.abs(curPos.getLatitude() - maxX));
                    double deltaY = Math.max(Math.abs(curPos.getLongitude() - minY), Math.abs(curPos.getLongitude() - maxY));
                    double latMax = curPos.getLatitude() + deltaX;
                    double latMin = curPos.getLatitude() - deltaX;
                    double lonMax = curPos.getLongitude() + deltaY;
                    double lonMin = curPos.getLongitude() - deltaY;
                    BoundingBox box = new BoundingBox(latMax, lonMax, latMin, lonMin);
                    mapView.zoomToBoundingBox(box, true);
                } else if (minDist < 20000f) {
                    // Only the nearest order is used, mirrored around the driver. For example, a
                    // driver at 55.00 and an order at 55.05 gives a box from 54.95 to 55.05.
                    double deltaX = Math.abs(curPos.getLatitude() - x);
                    double deltaY = Math.abs(curPos.getLongitude() - y);
                    double latMax = curPos.getLatitude() + deltaX;
                    double latMin = curPos.getLatitude() - deltaX;
                    double lonMax = curPos.getLongitude() + deltaY;
                    double lonMin = curPos.getLongitude() - deltaY;
                    BoundingBox box = new BoundingBox(latMax, lonMax, latMin, lonMin);
                    mapView.zoomToBoundingBox(box, true);
                } else {
                    // When the nearest order is 20000 or more away, or there is none, the camera
                    // just centres on the driver and keeps the zoom.
                    GeoPoint currentMarker = new GeoPoint(curPos.getLatitude(), curPos.getLongitude());
                    mapController.animateTo(currentMarker);
                }
            }

            // items overlay: displays the markers on the map
            ItemizedOverlayWithFocus<OverlayItem> markersOverlay
                    = new ItemizedOverlayWithFocus<>(
                    act, items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                // Tapping an order marker opens a dialog listing its orders, with a fresh
                // BoxAdapter that shares listAdapterCallbacks. Taps on the driver marker are
                // consumed and do nothing.
                @Override
                public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                    MapPointInfo mapPointInfo = ((MapPointInfo) item);
                    // Only type 1 markers hold orders. Every tap returns true, so the map does not
                    // handle it further.
                    if (mapPointInfo.getType() == 1) {
                        // If the service is gone, the activity binds it again and the tap is
                        // consumed without opening a list.
                        if(act.talmefenService == null) {
                            act.bindService(act.serviceIntent, act.sConn, Context.BIND_AUTO_CREATE);
                            return true;
                        }
                        ArrayList<Order> orders = mapPointInfo.getOrders();
                        AlertDialog.Builder adb = new AlertDialog.Builder(act);
                        View v = LayoutInflater.from(act).inflate(R.layout.dialog_order_list, null, false);
                        RecyclerView rvOrders = v.findViewById(R.id.lvOrders);
                        Context context = getContext();
                        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
                        rvOrders.setLayoutManager(layoutManager);
                        // Sharing the callbacks lets a choice in this dialog dismiss it through
                        // onOrderChosen.
                        final BoxAdapter boxAdapter = new BoxAdapter(act, getParentFragmentManager(), orders, listAdapterCallbacks);
                        boxAdapter.setHasStableIds(true);
                        rvOrders.setAdapter(boxAdapter);
                        boxAdapter.sortList();
                        // Clears the field on dismiss, so onOrderChosen does not act on a dialog
                        // that is already closed.
                        adb.setOnDismissListener(dialog -> mapListDialog = null);
                        adb.setView(v);

                        mapListDialog = adb.create();
                        mapListDialog.show();
                    }
                    return true;
                }

                // Long presses are consumed so the map does not react to them.
                @Override
                public boolean onItemLongPress(final int index, final OverlayItem item) {
                    return true;
                }
            });
            // Markers go on top of the polygons added earlier. invalidate redraws the map with the
            // new overlays.
            mapView.getOverlays().add(markersOverlay);
            mapView.invalidate();

            // The notice about orders without a location appears only while the map tab is
            // visible.
            if(hasOrdersWithoutLocations && mapTab.getVisibility() == View.VISIBLE) {
                mapNotice.setVisibility(View.VISIBLE);
            } else {
                mapNotice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up the map once the fragment is resumed and the service is bound, then turns drawing on
     * and draws. onServiceConnected calls it, and each successful call attaches the listeners
     * again.
     */
    private void initMap() {
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(mainActivity==null) {
            return;
        }
        // Until the fragment is added and resumed and the service is bound, it tries again every
        // 500 ms. A fragment that stays in the background keeps reposting.
        if (!isAdded() || !isResumed() || mainActivity.talmefenService == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initMap();
                }
            }, 500);
            return;
        }
        Log.d("TADRIVER", "init map");
        // The service's tile-server flag is passed to CommonFunctions.initMap along with the
        // activity and the map view.
        CommonFunctions.initMap(mainActivity, mapView, mainActivity.talmefenService.isOurTileServerAvailable());

        fixMapButton = v.findViewById(R.id.ibFixMap);
        if (fixMapButton != null) {
            // Pressing the fix button restores camera following and redraws at once, so the camera
            // snaps back to the framing rules.
            fixMapButton.setOnClickListener(view -> {
                if (!isMapFixed) {
                    isMapFixed = true;
                    fixMapButton.setIconResource(R.drawable.ic_fix_map_24dp);
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        }

        // Stored for the zoom buttons and the centring calls in drawMapOverlay.
        mapController = (MapController) mapView.getController();
        // Only a drag (down, move, up or cancel) unfixes the map; a plain tap leaves it fixed.
        // Returning false lets the map still handle the gesture.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            boolean isDown = false;
            boolean isMoved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isDown = true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE && isDown) {
                    isMoved = true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (isMoved) {
                        isMapFixed = false;
                        fixMapButton.setIconResource(R.drawable.ic_no_fix_map_24dp);
                    }
                    isMoved = false;
                    isDown = false;
                }
                return false;
            }
        });

        View mapZoomIn = v.findViewById(R.id.bMapZoomIn);
        if (mapZoomIn != null) {
            // Redraws after zooming. While the map is fixed, the redraw also applies
            // drawMapOverlay's framing rules.
            mapZoomIn.setOnClickListener(view -> {
                if (mapController != null) {
                    mapController.zoomIn();
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        }

        View mapZoomOut = v.findViewById(R.id.bMapZoomOut);
        if (mapZoomOut != null) {
            mapZoomOut.setOnClickListener(view -> {
                if (mapController != null) {
                    mapController.zoomOut();
                    drawMapOverlay(ordersAdapter.getCurrentOrders());
                }
            });
        }

        View tv_map_credits = v.findViewById(R.id.tvOSMCredits);
        if (tv_map_credits != null) {
            ((TextView) tv_map_credits).setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The flag is set before drawing because drawMapOverlay returns early without it. The
        // default zoom of 14 is applied after the first draw.
        isMapEnabled = true;
        drawMapOverlay(ordersAdapter.getCurrentOrders());
        mapController.setZoom(DEFAULT_ZOOM_LEVEL);
    }

    /**
     * Inflates the layout once, looks up every view, sets up listeners, filter badges, layout
     * managers and icons, and wires data at once if the service is already bound.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the same root view on every later call, so the setup below runs once for the
        // life of the fragment object.
        if (v != null) {
            return v;
        }
        v = inflater.inflate(R.layout.main_fragment, container, false);

        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(mainActivity == null) {
            // v is already assigned at this point, so a later call returns it without running the
            // setup below.
            return  null;
        }

        fabCurbAndBusy = v.findViewById(R.id.fabBusyAndCurb);
        fabCurbAndBusy.setOnClickListener(this);
        // The status button starts hidden. switchWorkingStatus, reached through showWaitButton,
        // shows it again.
        isFabHidden = true;
        fabCurbAndBusy.setVisibility(View.GONE);

        // The auto-take card, the work card, the rest card and the settings button all use this
        // fragment as click listener. onClick tells them apart by view id.
        cvStatusAutotake = v.findViewById(R.id.cvStatusRobot);
        tvStatusAutotake = v.findViewById(R.id.tvStatusRobot);
        if(tvStatusAutotake!=null) {
            tvStatusAutotake.setOnClickListener(this);
        }
        ImageButton bConfigAutotake = v.findViewById(R.id.bConfigAutotake);
        if (bConfigAutotake != null) {
            bConfigAutotake.setOnClickListener(this);
        }

        cvStatusWork = v.findViewById(R.id.cvStatusWork);
        TextView tvStatusWork = v.findViewById(R.id.tvStatusWork);
        if (tvStatusWork != null) {
            tvStatusWork.setOnClickListener(this);
        }
        cvStatusRest = v.findViewById(R.id.cvStatusRest);
        TextView tvStatusRest = v.findViewById(R.id.tvStatusRest);
        if (tvStatusRest != null) {
            tvStatusRest.setOnClickListener(this);
        }

        switchModeButton = v.findViewById(R.id.bViewMode);
        modeListContainer = v.findViewById(R.id.viewModesCard);
        modesList = v.findViewById(R.id.viewModesList);
        // The mode button opens or closes the mode menu and moves focus into the menu when it
        // opens. onTouchEvent closes the menu on taps outside it.
        if(switchModeButton!=null && modesList != null) {
            switchModeButton.setOnClickListener(view -> {
                if(modeListContainer.getVisibility() == View.VISIBLE) {
                    modeListContainer.setVisibility(View.GONE);
                } else {
                    modeListContainer.setVisibility(View.VISIBLE);
                    modesList.requestFocus();
                }
            });
            if(getContext()!=null) {
                // The first menu is built without a stops entry. stopsChanged rebuilds it when
                // stops appear or disappear.
                ViewModesListAdapter modesAdapter = setupViewModesListAdapter(false);
                if (modesAdapter != null) {
                    if (viewMode != null) {
                        modesAdapter.setSelected(viewMode);
                    }
                    modesList.setAdapter(modesAdapter);
                }
                LinearLayoutManager modesLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                modesList.setLayoutManager(modesLayoutManager);
            }
        }

        filterGroup = v.findViewById(R.id.filterGroup);
        filterToggleGroup = v.findViewById(R.id.tgOrdersFilter);
        if (filterToggleGroup != null) {
            // Acts only on the button that becomes checked. Unchecking the previous button in the
            // same change does not switch mode a second time.
            filterToggleGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
                if (isChecked) {
                    if (checkedId == R.id.filterNew) {
                        switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
                    } else if (checkedId == R.id.filterDeferred) {
                        switchFilterMode(BoxAdapter.OrdersFilterMode.DEFERRED);
                    } else if (checkedId == R.id.filterMine) {
                        switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
                    }
                }
            });
        }
        filterMineButton = v.findViewById(R.id.filterMine);
        filterNewButton = v.findViewById(R.id.filterNew);
        filterDeferredButton = v.findViewById(R.id.filterDeferred);

        if(getContext()!=null) {
            // colorOnSurface is used for the badge frame and colorSurfaceVariant for its digits.
            // All three filter buttons start with a zero badge until updateCounts runs.
            TypedValue typedValue = new TypedValue();
            mainActivity.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
            int normalFrameColor = typedValue.data;
            mainActivity.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, typedValue, true);
            int normalGlyphColor = typedValue.data;

            if (filterMineButton != null) {
                CountDrawable d = new CountDrawable(getContext(), normalFrameColor, normalGlyphColor, 0);
                filterMineButton.setIcon(d);
            }
            if (filterNewButton != null) {
                CountDrawable d = new CountDrawable(getContext(), normalFrameColor, normalGlyphColor, 0);
                filterNewButton.setIcon(d);
            }
            if (filterDeferredButton != null) {
                CountDrawable d = new CountDrawable(getContext(), normalFrameColor, normalGlyphColor, 0);
                filterDeferredButton.setIcon(d);
            }
        }

        mapNotice = v.findViewById(R.id.mapNotice);
        if(mapNotice != null) {
            // Tapping the map notice switches to the list, where orders without a location can be
            // seen.
            mapNotice.setOnClickListener(view -> switchViewMode(ViewMode.LIST, true));
        }
        ordersList = v.findViewById(R.id.ordersList);
        Configuration config = mainActivity.getResources().getConfiguration();
        // Landscape uses a two-column grid, portrait a single vertical list.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridLayoutManager layoutManager = new GridLayoutManager(mainActivity, 2);
            ordersList.setLayoutManager(layoutManager);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            ordersList.setLayoutManager(layoutManager);
        }
        zoneTitleGroup = v.findViewById(R.id.zoneTitleGroup);
        zoneTitle = v.findViewById(R.id.zoneTitle);
        zoneDriversCount = v.findViewById(R.id.tvDriversCount);
        zoneCheckInButton = v.findViewById(R.id.checkInButton);
        ImageView driversBackground = v.findViewById(R.id.ivDriversBG);
        if(driversBackground != null) {
            // selected_schema 0 uses the day drawable; any other value uses the night one.
            if(mainActivity.selected_schema == 0) {
                driversBackground.setImageResource(R.drawable.ic_car_stops_day);
            } else {
                driversBackground.setImageResource(R.drawable.ic_car_stops_night);
            }
        }
        if(zoneCheckInButton != null) {
            // If the driver is registered manually in the shown zone, it asks to unregister.
            // Otherwise, including automatic registration in this zone, it asks to register here.
            // The lambda parameter v hides the root-view field.
            zoneCheckInButton.setOnClickListener(v -> {
                if (stopInfoShown != null) {
                    MainMaterialActivity act = (MainMaterialActivity) getActivity();
                    if(act != null && act.talmefenService != null) {
                        boolean driver_in_current_zone = (act.talmefenService.getDriver_zone_id() == stopInfoShown.getZone_id());
                        boolean is_manual_zone = act.talmefenService.getIs_manual_driver_zone();
                        // The same test as changeRegistrationIcon, so the dialog matches the icon
                        // on the button.
                        if(driver_in_current_zone && is_manual_zone) {
                            new AlertDialog.Builder(act)
                                    .setMessage(getString(R.string.unregister_at_the_stop))
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                                        if(act.talmefenService != null) {
                                            act.talmefenService.unregisterDriverAtStop();
                                        }
                                    }).create().show();
                        } else {
                            new AlertDialog.Builder(act)
                                    .setMessage(getString(R.string.register_at_the_stop, zoneTitle.getText().toString()))
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                                        if(act.talmefenService != null) {
                                            act.talmefenService.registerDriverAtStop(stopInfoShown.getZone_id());
                                        }
                                    }).create().show();
                        }
                    }

                }

            });
        }

        MaterialButton backToAllStops = v.findViewById(R.id.backToAllStops);
        if(backToAllStops!=null) {
            // Leaves the zone view and shows the stops grid.
            backToAllStops.setOnClickListener(v -> {
                stopInfoShown = null;
                hideStopOrders();
                switchTab(STOPS_TAB);
            });
        }

        // Both lists hide the status button while touched. The orders list uses a view touch
        // listener, the stops grid an item-touch listener.
        ordersList.setOnTouchListener(listTouchListener);

        stopsList = v.findViewById(R.id.stopsList);
        stopsList.addOnItemTouchListener(itemTouchListener);
        stopsTab = stopsList;
        ordersTab = ordersList;
        mapTab = v.findViewById(R.id.mainMapTab);
        // The same span count is later passed to the span-size lookup and the last-item decorator.
        stopsSpan = 3;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            stopsSpan = 5;
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, stopsSpan);
        stopsList.setLayoutManager(gridLayoutManager);

        permitsWaitting = v.findViewById(R.id.tvPermitsWaiting);

        // The map view is only looked up here. initMap configures it once the service is bound.
        mapView = v.findViewById(R.id.mvMain);
        tvSpeedInfo = v.findViewById(R.id.tvSpeedInfo);
        tvGPSError = v.findViewById(R.id.tvGPSDisabled);
        enableGPS = v.findViewById(R.id.bEnableGPS);
        if(enableGPS!=null) {
            enableGPS.setOnClickListener(this);
        }
        gpsDisabledLayout = v.findViewById(R.id.gpsDisabledLayout);

        breakTitle = v.findViewById(R.id.tvStatusTitle);

        cvAutotakeInfo = v.findViewById(R.id.cvAutotakeInfo);
        tvAutotakeInfo = v.findViewById(R.id.tvAutotakeInfo);
        tvAutotakeBonusInfo = v.findViewById(R.id.tvAutotakeBonusInfo);
        // Tapping the bonus line in the hint opens the auto-take settings. The end-side icon is
        // the black or white settings drawable, depending on selected_schema.
        if(tvAutotakeBonusInfo != null) {
            int settingsIconId;
            if (mainActivity.selected_schema == 0) {
                settingsIconId = R.drawable.ic_settings_black_24dp;
            } else {
                settingsIconId = R.drawable.ic_settings_white_24dp;
            }
            tvAutotakeBonusInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, settingsIconId, 0);
            tvAutotakeBonusInfo.setOnClickListener(view -> configAutotake());
        }
        tvAutotakeFineInfo = v.findViewById(R.id.tvAutotakeFine);
        autotakeInfoArrow = v.findViewById(R.id.arrowView);

        TextView tvAutotakeExclusions = v.findViewById(R.id.tvAutotakeExclusions);
        if(tvAutotakeExclusions!=null) {
            tvAutotakeExclusions.setText(HtmlCompat.fromHtml(getString(R.string.autotake_disclamer_info), HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // Runs on the first creation when the service is already bound. onStart also calls
        // onServiceConnected, so both calls can happen on the first show. The adapter is created
        // only once.
        if (mainActivity.talmefenService != null) {
            onServiceConnected(mainActivity);
        }

        return v;
    }

    /**
     * Updates the check-in button's label and icon for the shown zone, so stopInfoShown must not
     * be null. The label shows an automatic or a manual registration here, and no text when the
     * driver is in another zone.
     */
    private void changeRegistrationIcon(boolean animated) {
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act != null && act.talmefenService != null) {
            // Zone ids are compared directly, so a driver in zone 0 matches the "out of stop"
            // entry.
            boolean driver_in_current_zone = (act.talmefenService.getDriver_zone_id() == stopInfoShown.getZone_id());
            boolean is_manual_zone = act.talmefenService.getIs_manual_driver_zone();
            if(driver_in_current_zone) {
                if(!is_manual_zone) {
                    zoneCheckInButton.setText(R.string.stop_registered_auto);
                } else {
                    zoneCheckInButton.setText(R.string.stop_registered);
                }
            } else {
                zoneCheckInButton.setText(null);
            }
            // The animated variants play once on a change. Without animation the static icons are
            // set.
            if (animated) {
                Context context = getContext();
                if(context == null) {
                    return;
                }
                if(driver_in_current_zone && is_manual_zone) {
                    AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(context, R.drawable.check_in_animated);
                    zoneCheckInButton.setIcon(avd);
                    if(avd != null) {
                        avd.start();
                    }
                } else {
                    AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(context, R.drawable.check_out_animated);
                    zoneCheckInButton.setIcon(avd);
                    if(avd!=null) {
                        avd.start();
                    }
                }
            } else {
                // The check-out icon appears only for a manual registration here, because that is
                // the only case where the button offers to unregister.
                if(driver_in_current_zone && is_manual_zone) {
                    zoneCheckInButton.setIconResource(R.drawable.ic_stop_check_out);
                } else {
                    zoneCheckInButton.setIconResource(R.drawable.ic_stop_check_in);
                }
            }
        }
    }

    /**
     * Builds the view-mode menu adapter, with a stops entry when stopsShown is true. It returns
     * null when there is no activity.
     */
    private ViewModesListAdapter setupViewModesListAdapter(boolean stopsShown) {
        Activity activity = getActivity();
        if(activity==null) {
            return null;
        }
        // A menu choice switches the mode without updating the menu's selection, then hides the
        // menu 100 ms later. The callback is a Kotlin function type, so it returns Unit.INSTANCE.
        return new ViewModesListAdapter(activity, stopsShown, activity.getTheme(), viewMode -> {
            switchViewMode(viewMode, false);
            handler.postDelayed(() -> modeListContainer.setVisibility(View.GONE), 100);
            return Unit.INSTANCE;
        });
    }

    /**
     * Chooses MINE whenever the driver has any own orders. Otherwise it moves from MINE, DEFERRED
     * or ALL to NEW and leaves every other mode, such as ZONE, as it is. ordersAdapter and
     * filterToggleGroup must already exist.
     */
    void switchDefaultFilteringMode() {
        Integer minesCount = ordersAdapter.getFilteredCounts().get(BoxAdapter.OrdersFilterMode.MINE);
        if(minesCount == null) {
            minesCount = 0;
        }
        // Checking the button also fires the toggle listener, so switchFilterMode can run twice
        // for the same mode.
        if(minesCount != 0) {
            filterToggleGroup.check(R.id.filterMine);
            switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
        } else {
            // A NEW filter that is already active is left as it is.
            if (ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.MINE || ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.DEFERRED || ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.ALL) {
                filterToggleGroup.check(R.id.filterNew);
                switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
            }
        }
    }

    /**
     * Sets the adapter's filter and adjusts the view. MINE forces the list. NEW returns to stops
     * if stops exist and stops were last chosen under NEW. DEFERRED leaves stops for the list. The
     * map view stays for NEW and DEFERRED.
     */
    private void switchFilterMode(BoxAdapter.OrdersFilterMode mode) {
        if (ordersAdapter == null) {
            return;
        }
        // An open zone view is closed first, because the new filter replaces the zone filter.
        if (stopInfoShown != null) {
            hideStopOrders();
            stopInfoShown = null;
        }
        // -1 is passed as the zone id for every filter that is not a zone filter.
        ordersAdapter.setFilterMode(mode, -1);
        // Recursion ends on its own. switchViewMode(STOPS) calls switchFilterMode(NEW) after
        // viewMode is already STOPS, so the NEW branch sees STOPS and does not switch again.
        switch (mode) {
            case MINE:
                if (viewMode != ViewMode.LIST) {
                    switchViewMode(ViewMode.LIST, true);
                }
                break;
            case NEW:
                if (isStopsShown && showStopsDefault) {
                    if(viewMode != ViewMode.STOPS) {
                        switchViewMode(ViewMode.STOPS, true);
                    }
                }
                break;
            case DEFERRED:
                if (viewMode == ViewMode.STOPS) {
                    switchViewMode(ViewMode.LIST, true);
                }
                break;
        }
    }

    /**
     * Changes the visible view and the mode button's icon. When refresh_menu is true, it also
     * marks the mode in the menu. STOPS also forces the NEW filter.
     */
    private void switchViewMode(ViewMode mode, boolean refresh_menu) {
        // The preference for stops is remembered only while the NEW filter is active.
        // switchFilterMode reads it when NEW is chosen again.
        if (ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.NEW) {
            showStopsDefault = (mode == ViewMode.STOPS);
        }
        // Leaving an open zone view puts the adapter back on the NEW filter.
        if (stopInfoShown != null) {
            hideStopOrders();
            ordersAdapter.setFilterMode(BoxAdapter.OrdersFilterMode.NEW, -1);
            stopInfoShown = null;
        }
        // Stored before the context check, so the mode is kept even when the fragment is detached
        // and the view is not updated.
        viewMode = mode;
        if(getContext()==null) {
            return;
        }
        switch (viewMode) {
            case LIST:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_list_24));
                switchTab(ORDERS_TAB);
                break;
            case MAP:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_map));
                switchTab(MAP_TAB);
                break;
            case STOPS:
                switchModeButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.car_brake_parking));
                switchTab(STOPS_TAB);
                // The toggle listener and the direct call both lead to switchFilterMode(NEW). Both
                // stop early because viewMode is already STOPS.
                filterToggleGroup.check(R.id.filterNew);
                switchFilterMode(BoxAdapter.OrdersFilterMode.NEW);
                break;
        }
        if (refresh_menu) {
            ViewModesListAdapter modesAdapter = (ViewModesListAdapter) modesList.getAdapter();
            if (modesAdapter != null) {
                modesAdapter.setSelected(viewMode);
            }
        }
    }

    /**
     * Sets the status button's icon, tint and title card for the working status held by the
     * service. WORKING hides the title card. REST shows a red break label. ROBOT shows the
     * auto-take radius and price, or the active-order note.
     */
    void switchWorkingStatus() {
        Context context = getContext();
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(context==null || mainActivity==null || mainActivity.talmefenService==null)
            return;

        // Removes the waiting-icon loop before a status icon replaces it.
        handler.removeCallbacks(animateWaiting);
        WorkingStatus workingStatus = mainActivity.talmefenService.getWorkingStatus();
        // The stops decorator is added here, on the first status update, using stopsSpan and 70
        // dp.
        if (lastItemDecorator == null) {
            lastItemDecorator = new StopsAdapter.LastItemDecorator(stopsSpan, CommonFunctions.DPtoPX(mainActivity, 70));
            stopsList.addItemDecoration(lastItemDecorator);
        }

        // The WORKING and ROBOT animations restart 10 s after each run ends. The restart happens
        // only while the fragment is added and the same drawable is still on the button, so an old
        // animation does not take over after a status change.
        switch (workingStatus) {
            case WORKING: {
                AnimatedVectorDrawableCompat avd;
                avd = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_status_on_duty);
                if (avd != null) {
                    AnimatedVectorDrawableCompat finalAvd = avd;
                    avd.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        public void onAnimationEnd(Drawable drawable) {
                            // Restarts the animation 10 s after each run ends, and only while the
                            // fragment is still added and this drawable is still shown.
                            handler.postDelayed(() -> {
                                if (isAdded() && fabCurbAndBusy.getDrawable() == finalAvd) {
                                    finalAvd.start();
                                }
                            }, 10000);
                        }
                    });
                    fabCurbAndBusy.setImageDrawable(avd);
                    avd.start();
                }
                // The tint comes from the work_mode colour resource.
                fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.work_mode)));
                {
                    // beginDelayedTransition animates the constraint change that follows. The
                    // spacer margin of 28 dp and the hidden title card match the layout that
                    // hideWaitButton sets.
                    ConstraintLayout constraintLayout = (ConstraintLayout) v;
                    TransitionManager.beginDelayedTransition(constraintLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 28));
                    constraintSet.setVisibility(R.id.cvStatusText, View.GONE);
                    constraintSet.applyTo(constraintLayout);

                    fabCurbAndBusy.show();
                }
            }
            break;
            case REST: {
                AnimatedVectorDrawableCompat avd;

                // REST uses a one-shot animation with no restart callback.
                avd = AnimatedVectorDrawableCompat.create(context, R.drawable.busy_animated);
                if (avd != null) {
                    fabCurbAndBusy.setImageDrawable(avd);
                    avd.start();
                }

                // REST tints the button red and turns the title text red.
                fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                breakTitle.setTextColor(Color.RED);
                if (breakTitle != null) {
                    breakTitle.setText(R.string.break_label);
                    breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }

                {
                    ConstraintLayout constraintLayout = (ConstraintLayout) v;
                    TransitionManager.beginDelayedTransition(constraintLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.setVisibility(R.id.cvStatusText, View.VISIBLE);
                    constraintSet.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, 0);

                    constraintSet.applyTo(constraintLayout);

                    fabCurbAndBusy.show();
                }
            }
            break;
            case ROBOT: {
                AnimatedVectorDrawableCompat avd;

                avd = AnimatedVectorDrawableCompat.create(context, R.drawable.avd_status_robot);
                if (avd != null) {
                    AnimatedVectorDrawableCompat finalAvd = avd;
                    avd.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        public void onAnimationEnd(Drawable drawable) {
                            handler.postDelayed(() -> {
                                if (isAdded() && fabCurbAndBusy.getDrawable() == finalAvd) {
                                    finalAvd.start();
                                }
                            }, 10000);
                        }
                    });
                    fabCurbAndBusy.setImageDrawable(avd);
                    avd.start();
                }

                // An active order gives the button and the title the disabled auto-take colour and
                // the active-order text.
                boolean has_current_order = (mainActivity.talmefenService.getCurrentOrder() != null);
                if(has_current_order) {
                    fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.robot_disabled)));
                } else {
                    fabCurbAndBusy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.robot_mode)));
                }
                if (breakTitle != null) {
                    if (has_current_order) {
                        breakTitle.setText(getString(R.string.has_active_order));
                        breakTitle.setTextColor(ContextCompat.getColor(context, R.color.robot_disabled));
                        breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    } else {
                        // Without an active order, the title shows the auto-take radius and, if a
                        // minimum price is set, the price with the first unit's currency, in the
                        // same form as the settings dialog.
                        TalmefenService.AutotakeParameters autotakeParameters = mainActivity.talmefenService.getAutotakeParameters();
                        String dst = DistanceMatcher.distanceToString(context, DistanceMatcher.matchBack(autotakeParameters.getDistance()));
                        if(autotakeParameters.getHighPrice()) {
                            String price = autotakeParameters.getHighPriceValue().toString(false);
                            Iterator<TAUnit> iterator = mainActivity.talmefenService.getUnits().iterator();
                            if(iterator.hasNext()) {
                                String currency = getString(CommonFunctions.getCurrencyId2(iterator.next()));
                                price += " " + currency;
                            }
                            breakTitle.setText(getString(R.string.status_robot_title_with_expensive, dst, price));
                        } else {
                            breakTitle.setText(getString(R.string.status_robot_title, dst));
                        }
                        breakTitle.setTextColor(ContextCompat.getColor(context, R.color.robot_mode));
                        breakTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    }

                }

                {
                    ConstraintLayout constraintLayout = (ConstraintLayout) v;
                    TransitionManager.beginDelayedTransition(constraintLayout);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    constraintSet.setVisibility(R.id.cvStatusText, View.VISIBLE);
                    constraintSet.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, 0);

                    constraintSet.applyTo(constraintLayout);

                    fabCurbAndBusy.show();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * -1 until the first switchTab call. It holds whatever value was last passed to switchTab,
     * including -1.
     */
    private int currentTab = -1;
    int getCurrentTab() {
        return currentTab;
    }

    /**
     * Shows one tab view and hides the others. The default label sits before case -1, so any
     * unknown id also hides all three views.
     */
    void switchTab(int newTab) {
        switch (newTab) {
            case ORDERS_TAB: {
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.VISIBLE);
                mapTab.setVisibility(View.GONE);
                // requestLayout follows hiding the map group so the layout around it is measured
                // again.
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
            }
            break;
            case STOPS_TAB: {
                stopsTab.setVisibility(View.VISIBLE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.GONE);
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
                // Opening the stops grid scrolls to the first position of the driver's current
                // zone, if that zone is in the grid.
                StopsAdapter stopsAdapter = ((StopsAdapter) stopsList.getAdapter());
                if (stopsAdapter != null) {
                    ArrayList<Integer> positions = stopsAdapter.getZonePositions(stopsAdapter.getCurrentZone());
                    if (!positions.isEmpty()) {
                        scrollToCurrentZone(positions.get(0));
                    }
                }
            }
            break;
            case MAP_TAB: {
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.VISIBLE);
                // Draws at once. Nothing happens until initMap has enabled map drawing.
                drawMapOverlay();
            }
            break;
            default:
            case -1: {
                stopsTab.setVisibility(View.GONE);
                ordersTab.setVisibility(View.GONE);
                mapTab.setVisibility(View.GONE);
                mapTab.requestLayout();
                mapNotice.setVisibility(View.GONE);
            }
        }
        currentTab = newTab;
    }

    void drawMapOverlay() {
        drawMapOverlay(ordersAdapter.getCurrentOrders());
    }

    private ViewMode viewMode = ViewMode.LIST;
    private StopInfo stopInfoShown = null;

    boolean isStopsShown = false;
    private boolean showStopsDefault = true;

    /**
     * Registers with the parent as its current list and wires data from the service. It creates
     * the orders adapter on the first call and only refreshes it on later ones. Then it rebuilds
     * the stops, handles a pending order to take, picks the default filter, starts the map and
     * applies the permits state.
     */
    void onServiceConnected(MainMaterialActivity mainActivity) {
        // requireParentFragment throws when there is no parent, so this needs a MainFragment
        // parent.
        MainFragment mainFragment = (MainFragment) requireParentFragment();
        mainFragment.setCurrentOrdersList(this);
        if (mainActivity.talmefenService != null) {
            mainActivity.talmefenService.setOrdersListShown(true);
            // The adapter is created once. Later calls only hand it the service's current list and
            // update the counts.
            if (ordersAdapter == null) {
                ordersAdapter = new BoxAdapter(mainActivity, getParentFragmentManager(), mainActivity.talmefenService.getCurrentOrders(), listAdapterCallbacks);
                ordersAdapter.setHasStableIds(true);
                if (ordersList != null) {
                    ordersList.setAdapter(ordersAdapter);
                    ordersListChanged(mainActivity);
                    // Every order is marked distance_changed, and a full notify follows, so the
                    // first display covers every row.
                    for (Order order : mainActivity.talmefenService.getCurrentOrders()) {
                        order.distance_changed = true;
                    }
                    ordersAdapter.notifyDataSetChanged();
                }
            } else {
                // The later-call path replaces the adapter's list and refreshes the badges, but
                // does not re-run ordersListChanged.
                ordersAdapter.setOrdersList(mainActivity.talmefenService.getCurrentOrders());
                updateCounts(mainActivity);
            }
            stopsChanged(mainActivity, true);
            // The order id from the activity is used once. It is reset to -1 right away, and the
            // adapter chooses that order 50 ms later.
            if (mainActivity.takeOrderId != -1 && ordersAdapter != null) {
                long takeOrderId = mainActivity.takeOrderId;
                handler.postDelayed(() -> ordersAdapter.chooseOrder(takeOrderId), 50);
                mainActivity.takeOrderId = -1;
            }
            // The default filter is picked after the stops are rebuilt, so a NEW filter can return
            // to stops.
            switchDefaultFilteringMode();
        }
        // The service is used below without a check, so callers must have a bound service. Both
        // callers here check for it.
        initMap();
        togglePermitsWaiting(mainActivity.talmefenService.isPermitsWaitingForConfirmation, mainFragment.isGPSTurnedOn());
    }

    /**
     * Opens the zone view for the stop zone in which the order was created, if it is found in the
     * stops info, and then asks the adapter to choose the order.
     */
    void tryToTakeOrder(long orderId) {
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(mainActivity == null) {
            return;
        }
        if(mainActivity.talmefenService != null) {
            Order order = mainActivity.talmefenService.getOrderById(orderId, 0, 0);
            if(order!=null) {
                ArrayList<StopsList> stopsLists = mainActivity.talmefenService.getStopsInfo();
                if(stopsLists.size() > 0) {
                    // The labelled break leaves both loops at the first matching zone.
                    MAIN: for(StopsList stopsList : stopsLists) {
                        for(StopInfo stopInfo : stopsList.getZones()) {
                            if(stopInfo.getId() == order.create_stop_zone_id) {
                                showStopOrders(stopInfo);
                                break MAIN;
                            }
                        }
                    }
                }
            }
        }
        // The order is chosen even when the service or the order is missing.
        if(ordersAdapter!=null) {
            ordersAdapter.chooseOrder(orderId);
        }
    }

    void orderFinished(MainMaterialActivity act,long finished_order_id) {
    }

    /**
     * Shows the orders of one stop zone in the list tab with a header for the zone. viewMode is
     * not changed, so it can still read STOPS while the list is shown.
     */
    private void showStopOrders(StopInfo newZone) {
        stopInfoShown = newZone;
        String title = newZone.getTitle();
        // Zone id 0 is titled with the out_of_stop string instead of the zone's own title.
        if(newZone.getZone_id() == 0) {
            title = getString(R.string.out_of_stop);
        }
        zoneTitle.setText(title);
        zoneDriversCount.setText(Integer.toString(newZone.getDriversCount()));

        // The zone filter takes the zone id. It stays until another setFilterMode call replaces
        // it.
        ordersAdapter.setFilterMode(BoxAdapter.OrdersFilterMode.ZONE, newZone.getZone_id());
        zoneTitleGroup.setVisibility(View.VISIBLE);
        changeRegistrationIcon(false);

        // changeRegistrationIcon runs before the tab switch and reads stopInfoShown, which was set
        // at the start of this method.
        switchTab(ORDERS_TAB);
    }

    private void hideStopOrders() {
        zoneTitleGroup.setVisibility(View.GONE);
    }

    /**
     * True in the STARTED and RESUMED states.
     */
    @Override
    public boolean isActive() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Refreshes the list, the badges, the map if enabled, and the stops grid in place. It does
     * nothing when the fragment is not added.
     */
    @Override
    public void ordersListChanged(MainMaterialActivity act) {
        if (!isAdded()) {
            return;
        }
        // A new orders list also ends the permits-waiting state, which shows the filters again.
        togglePermitsWaiting(false, ((MainFragment)requireParentFragment()).isGPSTurnedOn());
        if (ordersAdapter != null && act.talmefenService != null) {
            ArrayList<Order> orders = act.talmefenService.getCurrentOrders();
            ordersAdapter.setOrdersList(orders);
            updateCounts(act);
            if(isMapEnabled) {
                drawMapOverlay(ordersAdapter.getCurrentOrders());
            }

            // Passing false updates the existing stops adapter instead of replacing it.
            stopsChanged(act, false);
        }
    }

    /**
     * Draws the filter badges. A count above zero gets a coloured frame and white digits, and zero
     * uses the theme colours. ordersAdapter must already exist.
     */
    void updateCounts(MainMaterialActivity act) {
        HashMap<BoxAdapter.OrdersFilterMode, Integer> counts = ordersAdapter.getFilteredCounts();
        if(getContext()==null || counts == null) {
            return;
        }
        TypedValue typedValue = new TypedValue();
        act.getTheme().resolveAttribute(R.attr.colorOnSurface, typedValue, true);
        int normalFrameColor = typedValue.data;
        act.getTheme().resolveAttribute(R.attr.colorSurfaceVariant, typedValue, true);
        int normalGlyphColor = typedValue.data;

        // A missing count is treated as 0.
        if(filterMineButton != null) {
            Integer minesCount = counts.get(BoxAdapter.OrdersFilterMode.MINE);
            if (minesCount == null) {
                minesCount = 0;
            }
            int frameColor = normalFrameColor;
            int glyphColor = normalGlyphColor;
            // For example, 3 own orders give a frame in the filter_indicator_mine colour with
            // white digits, and 0 gives the theme's frame colour.
            if (minesCount > 0) {
                frameColor = ContextCompat.getColor(getContext(), R.color.filter_indicator_mine);
                glyphColor = Color.WHITE;
            }
            CountDrawable d = new CountDrawable(getContext(), frameColor, glyphColor, minesCount);
            filterMineButton.setIcon(d);
        }
        if(filterNewButton != null) {
            Integer newCount = counts.get(BoxAdapter.OrdersFilterMode.NEW);
            if (newCount == null) {
                newCount = 0;
            }
            int frameColor = normalFrameColor;
            int glyphColor = normalGlyphColor;
            if (newCount > 0) {
                frameColor = ContextCompat.getColor(getContext(), R.color.filter_indicator_new);
                glyphColor = Color.WHITE;
            }
            CountDrawable d = new CountDrawable(getContext(), frameColor, glyphColor, newCount);
            filterNewButton.setIcon(d);
        }
        if(filterDeferredButton != null) {
            Integer deferredCount = counts.get(BoxAdapter.OrdersFilterMode.DEFERRED);
            if (deferredCount == null) {
                deferredCount = 0;
            }
            int frameColor = normalFrameColor;
            int glyphColor = normalGlyphColor;
            // The deferred frame colour comes from the theme attribute deferredFrameTint, not from
            // a colour resource.
            if (deferredCount > 0) {
                TypedValue typedValue2 = new TypedValue();
                act.getTheme().resolveAttribute(R.attr.deferredFrameTint, typedValue2, true);
                frameColor = typedValue2.data;
                glyphColor = Color.WHITE;
            }
            CountDrawable d = new CountDrawable(getContext(), frameColor, glyphColor, deferredCount);
            filterDeferredButton.setIcon(d);
        }
    }

    /**
     * Stores the location, recalculates order distances when enough time has passed, shows the
     * speed, and redraws the map if it is enabled.
     */
    @Override
    public void distanceUpdated(MainMaterialActivity act, Location newLocation) {
        curPos = newLocation;
        // Throttles recalculation to when the corrected timestamp has moved on by more than 5. For
        // example, with the last run at 100, an update at 104 is skipped and one at 106
        // recalculates.
        if (act.talmefenService != null && act.talmefenService.getTimestampWithTimeCorrection() - lastDistanceRecalcTime > 5) {
            lastDistanceRecalcTime = act.talmefenService.getTimestampWithTimeCorrection();
            if (ordersAdapter != null && curPos != null) {
                ordersAdapter.recalcDistances();
            }
        }
        if(tvSpeedInfo!=null) {
            // Location speed is in metres per second. Multiplying by 3.6 gives km/h, and the
            // result is cut to an integer, so 8.5 m/s shows 30.
            tvSpeedInfo.setText(String.valueOf((int) (newLocation.getSpeed() * 3.6f)));
        }
        // The map is redrawn on every location update while drawing is enabled. That also
        // re-applies the framing if the map is fixed.
        if(isMapEnabled && ordersAdapter != null) {
            drawMapOverlay(ordersAdapter.getCurrentOrders());
        }
    }

    /**
     * Applied at the end of initMap.
     */
    static final int DEFAULT_ZOOM_LEVEL = 14;

    /**
     * Switches between the permits-waiting notice and the normal view. It returns when
     * isCurrentFragment is false; both callers here pass the parent's isGPSTurnedOn() for that
     * argument.
     */
    void togglePermitsWaiting(boolean isWaiting, boolean isCurrentFragment) {
        if (!isCurrentFragment) {
            return;
        }
        if (!isWaiting) {
            // Only when the filters were hidden does it show them again and pick a view: stops if
            // the service has any, else the list. Then it picks the default filter.
            if(filterGroup.getVisibility() != View.VISIBLE) {
                filterGroup.setVisibility(View.VISIBLE);
                MainMaterialActivity activity = (MainMaterialActivity)getActivity();
                if(activity != null) {
                    // Uses the service without a null check, so the service must be bound when
                    // waiting ends.
                    if (activity.talmefenService.getStopsInfo().isEmpty()) {
                        switchViewMode(ViewMode.LIST, true);
                    } else {
                        switchViewMode(ViewMode.STOPS, true);
                    }
                }
                switchDefaultFilteringMode();
            }
            // showWaitButton runs every time waiting ends, not only when the filters were hidden.
            showWaitButton();

            permitsWaitting.setVisibility(View.GONE);
        } else {
            // Waiting hides the filters, all tab views and the status button, and shows the
            // notice.
            filterGroup.setVisibility(View.GONE);
            switchTab(-1);
            hideWaitButton();
            permitsWaitting.setVisibility(View.VISIBLE);
            MainMaterialActivity mainActivity = (MainMaterialActivity)getActivity();
            if(mainActivity != null) {
                // The photo fragment opens only when there are pending permit requests and the
                // is_photo_fragment_shown preference is true.
                if (mainActivity.talmefenService.permitRequests.size() > 0) {
                    if (mainActivity.sPref.getBoolean("is_photo_fragment_shown", false)) {
                        MainFragment mainFragment = (MainFragment) getParentFragment();
                        if(mainFragment!=null) {
                            mainFragment.showPhotoFragment();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides the status button and the title card, animated by a delayed transition. It works only
     * while the button is visible, and it closes open status cards first.
     */
    private void hideWaitButton() {
        if(fabCurbAndBusy.getVisibility() == View.VISIBLE) {
            Context context = getContext();
            if(context==null) {
                return;
            }
            // The cards are closed without animation, so they do not stay floating after the
            // button is gone.
            if(isWorkStatusesShown) {
                toggleWorkStatusButtons(null, false);
            }

            // Uses the same 28 dp spacer margin as the WORKING layout, and also hides the button
            // through the constraint set.
            ConstraintLayout constraintLayout = (ConstraintLayout) v;
            TransitionManager.beginDelayedTransition(constraintLayout);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.setMargin(R.id.vFABSpacer, ConstraintSet.RIGHT, CommonFunctions.DPtoPX(context, 28));
            constraintSet.setVisibility(R.id.cvStatusText, View.GONE);
            constraintSet.setVisibility(R.id.fabBusyAndCurb, View.GONE);
            constraintSet.applyTo(constraintLayout);

            isFabHidden = true;
        }
    }

    /**
     * Shows the button again by re-applying the current working status. switchWorkingStatus
     * returns early without a context or service.
     */
    void showWaitButton() {
        switchWorkingStatus();
        isFabHidden = false;
    }

    @Override
    public void changeOrderType(Order oldOrder, Order newOrder) {
        ordersAdapter.replaceItem(oldOrder, newOrder);
    }

    /**
     * Refreshes the list only if the canceled id is still in the service's current list. Otherwise
     * nothing changes.
     */
    @Override
    public void orderCanceled(MainMaterialActivity act, long orderId) {
        ArrayList<Order> orders = act.talmefenService.getCurrentOrders();
        // The first match stops the loop, and the whole list, not just the order, is handed to the
        // adapter.
        for (int i = 0; i < orders.size(); i++) {
            Order currentOrder = orders.get(i);
            if (currentOrder.id == orderId) {
                ordersAdapter.setOrdersList(orders);
                return;
            }
        }
    }

    /**
     * Uses the FloatingActionButton's own hide. isFabHidden is not changed.
     */
    void bordurOrderStarted() {
        fabCurbAndBusy.hide();
    }


    /**
     * After an order is taken, the selection is cleared, the order's row is updated, and the
     * filter switches to MINE. MINE also forces the list view.
     */
    @Override
    public void orderTaken(Order currentOrder) {
        ordersAdapter.selected_order_id = 0;
        ordersAdapter.orderChanged(currentOrder);
        filterToggleGroup.check(R.id.filterMine);
        switchFilterMode(BoxAdapter.OrdersFilterMode.MINE);
    }

    @Override
    public void orderStatus(Order order) {
        ordersAdapter.orderChanged(order);
    }

    /**
     * Countdown thread for the time dialog's timer text. orderReserved replaces it, and closing
     * the dialog interrupts and joins it.
     */
    private TimerStrThread timerStrThread;

    /**
     * Updates the adapter for a reservation status message. The parameter v hides the root-view
     * field inside this method.
     */
    @Override
    public void reserveOrderStatus(int v, long id, int provider, long member_id) {
        if (ordersAdapter == null) {
            return;
        }

        // Status 1 for the order selected in the adapter, matched on id, exchange provider and
        // member id, closes an open time dialog and shows the reserved toast.
        if (v == 1 && ordersAdapter.selected_order != null && ordersAdapter.selected_order.id == id && ordersAdapter.selected_order.exchange_provider == provider && ordersAdapter.selected_order.member_id == member_id) {
            if (chooseTimeDialogFragment != null && chooseTimeDialogFragment.isAdded()) {
                chooseTimeDialogFragment.dismiss();
                Activity activity = getActivity();
                if(activity==null) {
                    return;
                }
                Context context = activity.getApplicationContext();
                if(context==null) {
                    return;
                }
                Toast toast = Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG);
                toast.show();

            }
        }
        Log.d("TADRIVER", "reserve order status " + v);
        // The adapter is updated for every status value, not only 1.
        ordersAdapter.updateReservedOrder(id, provider, member_id);
    }

    /**
     * Handles the reply to a reservation request for the order whose time dialog is open. Replies
     * for any other order are ignored.
     */
    @Override
    public void orderReserved(long new_id, int new_provider, long new_member_id, int error_code, int time_left) {
        if (chooseTimeOrder != null && chooseTimeOrder.id == new_id && chooseTimeOrder.exchange_provider == new_provider && chooseTimeOrder.member_id == new_member_id) {
            if (chooseTimeDialogFragment != null && chooseTimeDialogFragment.isAdded()) {
                // Error code 0 means success here: the dialog closes and the reserved toast
                // appears.
                if (error_code == 0) {
                    chooseTimeDialogFragment.dismiss();
                    Activity activity = getActivity();
                    if (activity != null) {
                        Context context = activity.getApplicationContext();
                        if (context != null) {
                            Toast toast = Toast.makeText(context, R.string.reserved_str, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    // Any other code shows time_left in the dialog's timer and restarts the
                    // countdown thread. Exceptions here, for example from the dialog's binding,
                    // are swallowed and the dialog stays unchanged.
                    try {
                        chooseTimeDialogFragment.getBinding().timerStr.setText(String.valueOf(time_left));
                        if (timerStrThread != null) {
                            timerStrThread.interrupt();
                        }
                        // The previous thread is interrupted but not joined before the new one
                        // takes the same text view.
                        timerStrThread = new TimerStrThread(chooseTimeDialogFragment.getBinding().timerStr, time_left);
                        timerStrThread.start();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Clears the selected order id. ordersAdapter must already exist.
     */
    @Override
    public void takeOrderCancel() {
        ordersAdapter.selected_order_id = 0;
    }

    /**
     * Rebuilds or updates the stops grid from the service. When isStart is true, or the grid has
     * no adapter yet, it builds a new adapter. Otherwise it updates the existing one and flashes
     * the zones that changed.
     */
    @Override
    public void stopsChanged(MainMaterialActivity act, boolean isStart) {
        if (act.talmefenService != null) {
            Log.d("TADRIVER", "stops msg");
            ArrayList<StopsList> stopList = act.talmefenService.getStopsInfo();
            boolean isNewStopsShown = stopList.size() > 0;
            // The mode menu is rebuilt only when stops appear or disappear. When they appear,
            // stops become the preferred view for NEW again.
            if (isStopsShown != isNewStopsShown) {
                ViewModesListAdapter modesAdapter = setupViewModesListAdapter(isNewStopsShown);
                if (modesAdapter != null) {
                    if (viewMode != null) {
                        modesAdapter.setSelected(viewMode);
                    }
                    modesList.setAdapter(modesAdapter);
                }
                isStopsShown = isNewStopsShown;
                if(isStopsShown) {
                    showStopsDefault = true;
                }
            }
            if (stopsList != null) {
                // Updates in place. updateInfo returns the adapter positions of the zones that
                // changed.
                if (!isStart && stopsList.getAdapter() != null) {
                    StopsAdapter stopsAdapter = (StopsAdapter) stopsList.getAdapter();
                    ArrayList<Integer> changedZones = stopsAdapter.updateInfo(stopList);
                    if (!changedZones.isEmpty()) {
                        // The 500 ms delay lets the grid rebind. Zones that are off screen, with
                        // no holder, or already flashing are skipped.
                        handler.postDelayed(() -> {
                            for (int i : changedZones) {
                                StopsAdapter.ViewHolder vh = (StopsAdapter.ViewHolder) stopsList.findViewHolderForAdapterPosition(i);
                                // The per-holder flag stops a second flash from starting on a zone
                                // that is still flashing.
                                if (vh == null || vh.isOrdersAnimating()) {
                                    continue;
                                }
                                vh.setOrdersAnimating(true);
                                View bg = vh.getBackgroundView();
                                View ordersIcon = vh.getOrdersBG();
                                if(bg != null && ordersIcon != null) {
                                    // The background goes from 0 to the fixed colour.
                                    // ArgbEvaluatorCompat blends alpha and each colour channel
                                    // separately.
                                    ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluatorCompat(), 0, 0xffDBA72C);
                                    colorAnim.setDuration(500L);
                                    colorAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                                    // 5 repeats in REVERSE mode give 6 runs of 500 ms, about 3 s,
                                    // and the last run ends back at 0.
                                    colorAnim.setRepeatCount(5);
                                    colorAnim.setRepeatMode(ValueAnimator.REVERSE);
                                    colorAnim.addUpdateListener(animator -> bg.setBackgroundColor((int) animator.getAnimatedValue()));
                                    int orderIconBGColor = 0;
                                    Drawable drawable;
                                    // The orders icon's background colour is read only if it is a
                                    // ColorDrawable; otherwise 0 is restored. It is cleared during
                                    // the flash and restored at the end or on cancel.
                                    if((drawable = ordersIcon.getBackground()) instanceof ColorDrawable) {
                                        orderIconBGColor = ((ColorDrawable)drawable).getColor();
                                    }
                                    int finalOrderIconBGColor = orderIconBGColor;
                                    colorAnim.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                            // Cleared when the flash starts so the flashing
                                            // background shows through the icon.
                                            ordersIcon.setBackgroundColor(0);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            bg.setBackgroundColor(0);
                                            ordersIcon.setBackgroundColor(finalOrderIconBGColor);
                                            vh.setOrdersAnimating(false);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            bg.setBackgroundColor(0);
                                            ordersIcon.setBackgroundColor(finalOrderIconBGColor);
                                            vh.setOrdersAnimating(false);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                                    colorAnim.start();
                                }
                            }
                        }, 500);
                    }
                } else {
                    // Tapping a zone opens its orders through showStopOrders. The driver's current
                    // zone and selected_schema == 1 are passed to the adapter.
                    StopsAdapter stopsAdapter = new StopsAdapter(stopList, act.talmefenService.getDriver_zone_id(), act, act.selected_schema == 1, zone -> {
                        showStopOrders(zone);
                    });
                    // The span lookup needs the same stopsSpan as the grid layout manager.
                    StopsAdapter.SpanSize spanSize = new StopsAdapter.SpanSize(stopsAdapter, stopsSpan);
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) stopsList.getLayoutManager();
                    if (gridLayoutManager != null) {
                        gridLayoutManager.setSpanSizeLookup(spanSize);
                    }
                    stopsList.setAdapter(stopsAdapter);

                    // After 500 ms, the grid scrolls to the first position of the driver's zone,
                    // if the zone is present.
                    handler.postDelayed(() -> {
                        ArrayList<Integer> positions = stopsAdapter.getZonePositions(stopsAdapter.getCurrentZone());
                        if(!positions.isEmpty()) {
                            scrollToCurrentZone(positions.get(0));
                        }
                    }, 500);

                    // Only on the first build with the NEW filter active does the view switch to
                    // stops, and only if stops exist.
                    if(isStart && ordersAdapter.getFilterMode() == BoxAdapter.OrdersFilterMode.NEW) {
                        if (isNewStopsShown) {
                            switchViewMode(ViewMode.STOPS, true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves the grid's current-zone mark when the driver's zone changes, scrolls to it and blinks
     * its frame. If a zone view is open, its check-in button is then refreshed with animation.
     */
    @Override
    public void driverRegisteredAtStop( MainMaterialActivity act,  long driverZoneId, String ZONE_NAME) {
        if(act.talmefenService != null) {
            StopsAdapter stopsAdapter = (StopsAdapter) stopsList.getAdapter();
            if (stopsAdapter != null) {
                long old_zone = stopsAdapter.getCurrentZone();
                long current_zone = act.talmefenService.getDriver_zone_id();
                // Nothing happens in the grid when the zone has not changed. The check-in button
                // is still refreshed below.
                if(old_zone != current_zone) {
                    stopsAdapter.setCurrentZone(current_zone);
                    // A zone can sit at several positions, so every old and every new position is
                    // rebound.
                    ArrayList<Integer> oldPositions = stopsAdapter.getZonePositions(old_zone);
                    for (int i : oldPositions) {
                        stopsAdapter.notifyItemChanged(i);
                    }
                    ArrayList<Integer> positions = stopsAdapter.getZonePositions(current_zone);
                    for (int i : positions) {
                        stopsAdapter.notifyItemChanged(i);
                    }

                    // The scroll starts 500 ms after the rebind. The blink starts 200 ms after
                    // that, once the scrolled-to holders exist.
                    handler.postDelayed(() -> {
                        if (!positions.isEmpty()) {
                            scrollToCurrentZone(positions.get(0));
                        }
                        handler.postDelayed(() -> {
                            for (int i : positions) {
                                AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
                                // 2 repeats give 3 fades from 0 to 1 alpha, each lasting 500 ms.
                                alpha.setRepeatCount(2);
                                alpha.setDuration(500);
                                StopsAdapter.ViewHolder vh = (StopsAdapter.ViewHolder) stopsList.findViewHolderForAdapterPosition(i);
                                if(vh==null) {
                                    continue;
                                }
                                View bg = vh.getCurrentZoneFrame();
                                if (bg != null) {
                                    bg.startAnimation(alpha);
                                }
                            }
                        }, 200);
                    }, 500);
                }
            }
            // Animated, because this follows a change in registration.
            if (stopInfoShown != null) {
                changeRegistrationIcon(true);
            }
        }
    }

    /**
     * Smoothly scrolls the stops grid to the given adapter position, using
     * StopsAdapter.CenterSmoothScroller as the scroller. Nothing happens if the grid has no layout
     * manager.
     */
    private void scrollToCurrentZone(int currentZonePos) {
        RecyclerView.LayoutManager layoutManager = stopsList.getLayoutManager();
        if (layoutManager != null) {
            RecyclerView.SmoothScroller scroller = new StopsAdapter.CenterSmoothScroller(stopsList.getContext());
            scroller.setTargetPosition(currentZonePos);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    /**
     * Updates a zone's driver count in the grid. If that zone is open, it also updates the count
     * in the header.
     */
    @Override
    public void stopInfoChanged( long zoneId, int newDrivers) {
        StopsAdapter stopsAdapter = ((StopsAdapter) stopsList.getAdapter());
        if(stopsAdapter != null) {
            stopsAdapter.updateDriverCount(zoneId, newDrivers);
        }

        // The header changes only for the zone that is currently open.
        if (stopInfoShown != null && stopInfoShown.getZone_id() == zoneId) {
            zoneDriversCount.setText(Integer.toString(newDrivers));
        }
    }

    /**
     * Updates the order's row, then updates the stops grid in place.
     */
    @Override
    public void orderChanged(Order order) {
        ordersAdapter.orderChanged(order);
        MainMaterialActivity mainActivity = (MainMaterialActivity) getActivity();
        if(mainActivity!=null) {
            // Passing false updates the existing stops adapter rather than replacing it.
            stopsChanged(mainActivity, false);
        }
    }

    /**
     * Forwards the pickup distance and pickup variant to whichever time dialog is open. The id,
     * provider and member id are not compared here.
     */
    @Override
    public void orderPickupDistance(long id, int provider,  long member_id, float distance, int pickupVariant) {
        if (chooseTimeDialogFragment != null && chooseTimeDialogFragment.isAdded()) {
            chooseTimeDialogFragment.updatePickupDistance(distance);
            chooseTimeDialogFragment.makePickupVariants(pickupVariant);
        }
    }

    /**
     * Closes the view-mode menu when a touch falls outside its visible rectangle. Raw event
     * coordinates are compared with getGlobalVisibleRect.
     */
    void onTouchEvent(MotionEvent event) {
        if(isAdded() && modeListContainer.getVisibility() == View.VISIBLE) {
            Rect r = new Rect();
            // The menu must have been laid out for getGlobalVisibleRect to give a useful
            // rectangle.
            modeListContainer.getGlobalVisibleRect(r);
            if(!r.contains((int)event.getRawX(), (int)event.getRawY())) {
                modeListContainer.setVisibility(View.GONE);
            }
        }
    }
}
