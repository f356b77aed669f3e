/*
 * Holds typed references to the views of the current_order_fragment_new layout, so callers can
 * reach each button, text, map, list and marker view without repeated lookups. The two inflate
 * methods build the view tree from that layout resource and hand its root to bind. bind finds
 * every required child by id and passes them to the private constructor. bind is the only path
 * that creates an instance, so a binding exists only when every listed view was found. The object
 * keeps no state beyond these final references, which are fixed once construction ends.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

public final class CurrentOrderFragmentNewBinding implements ViewBinding {
  /**
   * The view the whole tree hangs from. getRoot returns it, and bind fills it with the same object
   * it was given, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below refers to one child view of the root, looked up by its id in bind. The
   * field types must match the view classes in the layout, because a mismatch shows up as a
   * ClassCastException at the assignment in bind, not as a null.
   */
  @NonNull
  public final TextView TextView22;

  @NonNull
  public final TextView alreadyPaidStr;

  @NonNull
  public final TextView alreadyPaidTitle;

  @NonNull
  public final Button arrivedAtTheBoardingBtn;

  @NonNull
  public final Button arrivedBtn;

  @NonNull
  public final ImageButton bEnlargeMap;

  @NonNull
  public final ImageButton bMapAutoScale;

  @NonNull
  public final ImageButton bMapShowDriver;

  @NonNull
  public final ImageButton bMapShowRoute;

  @NonNull
  public final ImageButton bMapZoomIn;

  @NonNull
  public final ImageButton bMapZoomOut;

  @NonNull
  public final ImageButton bMoreActions;

  @NonNull
  public final LinearLayout badGPSLayout;

  /**
   * The two Barrier fields are ConstraintLayout helpers that other views are constrained against.
   * They are still required, so bind fails if either id is absent.
   */
  @NonNull
  public final Barrier barAddresses;

  @NonNull
  public final Barrier barPayment;

  @NonNull
  public final Button boardingBtn;

  @NonNull
  public final Button callBtn;

  @NonNull
  public final Button cancelBtn;

  @NonNull
  public final LinearLayout clientInformedLayout;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final Button continueBtn;

  @NonNull
  public final CardView cvMoreButtons;

  @NonNull
  public final CardView cvRouteInfo;

  @NonNull
  public final CardView cvTaximeter;

  @NonNull
  public final FloatingActionButton fabListen;

  @NonNull
  public final TextView goodGPSLayout;

  @NonNull
  public final ImageButton ibShareApp;

  @NonNull
  public final ImageView ivExpandRoute;

  @NonNull
  public final ImageView ivPause;

  @NonNull
  public final LinearLayout llToAddresses;

  @NonNull
  public final MapView mvOrder;

  @NonNull
  public final TextView optionsText;

  @NonNull
  public final ProgressBar progressBar2;

  @NonNull
  public final Button raceBtn;

  /**
   * Refers to the same object as rootView rather than to a separate child, because bind fills it
   * from the root itself instead of from a lookup.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final RecyclerView rvTaximeter;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView timer1Text;

  @NonNull
  public final TextView totalStr;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTotalSum;

  /**
   * The two marker fields are typed as plain View, so any view class placed under those ids in the
   * layout satisfies bind.
   */
  @NonNull
  public final View vPickupMarker;

  @NonNull
  public final View vTakeMarker;

  @NonNull
  public final Button waitBtn;

  private CurrentOrderFragmentNewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView TextView22, @NonNull TextView alreadyPaidStr,
      @NonNull TextView alreadyPaidTitle, @NonNull Button arrivedAtTheBoardingBtn,
      @NonNull Button arrivedBtn, @NonNull ImageButton bEnlargeMap,
      @NonNull ImageButton bMapAutoScale, @NonNull ImageButton bMapShowDriver,
      @NonNull ImageButton bMapShowRoute, @NonNull ImageButton bMapZoomIn,
      @NonNull ImageButton bMapZoomOut, @NonNull ImageButton bMoreActions,
      @NonNull LinearLayout badGPSLayout, @NonNull Barrier barAddresses, @NonNull Barrier barPayment,
      @NonNull Button boardingBtn, @NonNull Button callBtn, @NonNull Button cancelBtn,
      @NonNull LinearLayout clientInformedLayout, @NonNull TextView commentStr,
      @NonNull Button continueBtn, @NonNull CardView cvMoreButtons, @NonNull CardView cvRouteInfo,
      @NonNull CardView cvTaximeter, @NonNull FloatingActionButton fabListen,
      @NonNull TextView goodGPSLayout, @NonNull ImageButton ibShareApp,
      @NonNull ImageView ivExpandRoute, @NonNull ImageView ivPause,
      @NonNull LinearLayout llToAddresses, @NonNull MapView mvOrder, @NonNull TextView optionsText,
      @NonNull ProgressBar progressBar2, @NonNull Button raceBtn,
      @NonNull ConstraintLayout rootLayout, @NonNull RecyclerView rvTaximeter,
      @NonNull TextView textView, @NonNull TextView timer1Text, @NonNull TextView totalStr,
      @NonNull TextView tvRecordTimer, @NonNull TextView tvTotalSum, @NonNull View vPickupMarker,
      @NonNull View vTakeMarker, @NonNull Button waitBtn) {
    // Plain reference assignments with no checks. The binding shares each view object with the
    // live tree, so changes made through a field show on screen.
    this.rootView = rootView;
    this.TextView22 = TextView22;
    this.alreadyPaidStr = alreadyPaidStr;
    this.alreadyPaidTitle = alreadyPaidTitle;
    this.arrivedAtTheBoardingBtn = arrivedAtTheBoardingBtn;
    this.arrivedBtn = arrivedBtn;
    this.bEnlargeMap = bEnlargeMap;
    this.bMapAutoScale = bMapAutoScale;
    this.bMapShowDriver = bMapShowDriver;
    this.bMapShowRoute = bMapShowRoute;
    this.bMapZoomIn = bMapZoomIn;
    this.bMapZoomOut = bMapZoomOut;
    this.bMoreActions = bMoreActions;
    this.badGPSLayout = badGPSLayout;
    this.barAddresses = barAddresses;
    this.barPayment = barPayment;
    this.boardingBtn = boardingBtn;
    this.callBtn = callBtn;
    this.cancelBtn = cancelBtn;
    this.clientInformedLayout = clientInformedLayout;
    this.commentStr = commentStr;
    this.continueBtn = continueBtn;
    this.cvMoreButtons = cvMoreButtons;
    this.cvRouteInfo = cvRouteInfo;
    this.cvTaximeter = cvTaximeter;
    this.fabListen = fabListen;
    this.goodGPSLayout = goodGPSLayout;
    this.ibShareApp = ibShareApp;
    this.ivExpandRoute = ivExpandRoute;
    this.ivPause = ivPause;
    this.llToAddresses = llToAddresses;
    this.mvOrder = mvOrder;
    this.optionsText = optionsText;
    this.progressBar2 = progressBar2;
    this.raceBtn = raceBtn;
    this.rootLayout = rootLayout;
    this.rvTaximeter = rvTaximeter;
    this.textView = textView;
    this.timer1Text = timer1Text;
    this.totalStr = totalStr;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTotalSum = tvTotalSum;
    this.vPickupMarker = vPickupMarker;
    this.vTakeMarker = vTakeMarker;
    this.waitBtn = waitBtn;
  }

  /**
   * Returns the stored root, which is the same view that bind received; the caller adds it to a
   * parent or hands it on.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root's layout_ attributes are not turned into
   * layout parameters, and the caller must place the returned root itself.
   */
  @NonNull
  public static CurrentOrderFragmentNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrentOrderFragmentNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. The parent, when given, only supplies layout parameters
    // during inflation, and attaching is done by hand just below. This way the view passed to bind
    // is the inflated layout root rather than the parent.
    View root = inflater.inflate(R.layout.current_order_fragment_new, parent, false);
    // When attachToParent is true a non-null parent is required, since addView is called on it
    // directly; with the one-argument inflate this branch never runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds a binding from a view tree that already exists. Every id is looked up in a fixed order,
   * and the first one not found ends the search. For example, if the tree lacks callBtn, the
   * sixteen lookups before it succeed, the block exits with id still holding R.id.callBtn, and the
   * exception names that id.
   */
  @NonNull
  public static CurrentOrderFragmentNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block acts as a jump target: each failed lookup breaks out of it, skipping the
    // return, and falls through to the exception below with id left at the value that failed.
    missingId: {
      id = R.id.TextView22;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when none has the id. The assignment casts the result to the
      // declared type.
      TextView TextView22 = ViewBindings.findChildViewById(rootView, id);
      if (TextView22 == null) {
        break missingId;
      }

      id = R.id.alreadyPaidStr;
      TextView alreadyPaidStr = ViewBindings.findChildViewById(rootView, id);
      if (alreadyPaidStr == null) {
        break missingId;
      }

      id = R.id.alreadyPaidTitle;
      TextView alreadyPaidTitle = ViewBindings.findChildViewById(rootView, id);
      if (alreadyPaidTitle == null) {
        break missingId;
      }

      // The resource id uses underscores while the field is camel case. The lookup goes by the id,
      // so renaming the field alone does not affect binding.
      id = R.id.arrived_at_the_boardingBtn;
      Button arrivedAtTheBoardingBtn = ViewBindings.findChildViewById(rootView, id);
      if (arrivedAtTheBoardingBtn == null) {
        break missingId;
      }

      id = R.id.arrivedBtn;
      Button arrivedBtn = ViewBindings.findChildViewById(rootView, id);
      if (arrivedBtn == null) {
        break missingId;
      }

      id = R.id.bEnlargeMap;
      ImageButton bEnlargeMap = ViewBindings.findChildViewById(rootView, id);
      if (bEnlargeMap == null) {
        break missingId;
      }

      id = R.id.bMapAutoScale;
      ImageButton bMapAutoScale = ViewBindings.findChildViewById(rootView, id);
      if (bMapAutoScale == null) {
        break missingId;
      }

      id = R.id.bMapShowDriver;
      ImageButton bMapShowDriver = ViewBindings.findChildViewById(rootView, id);
      if (bMapShowDriver == null) {
        break missingId;
      }

      id = R.id.bMapShowRoute;
      ImageButton bMapShowRoute = ViewBindings.findChildViewById(rootView, id);
      if (bMapShowRoute == null) {
        break missingId;
      }

      id = R.id.bMapZoomIn;
      ImageButton bMapZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (bMapZoomIn == null) {
        break missingId;
      }

      id = R.id.bMapZoomOut;
      ImageButton bMapZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (bMapZoomOut == null) {
        break missingId;
      }

      id = R.id.bMoreActions;
      ImageButton bMoreActions = ViewBindings.findChildViewById(rootView, id);
      if (bMoreActions == null) {
        break missingId;
      }

      id = R.id.badGPSLayout;
      LinearLayout badGPSLayout = ViewBindings.findChildViewById(rootView, id);
      if (badGPSLayout == null) {
        break missingId;
      }

      id = R.id.barAddresses;
      Barrier barAddresses = ViewBindings.findChildViewById(rootView, id);
      if (barAddresses == null) {
        break missingId;
      }

      id = R.id.barPayment;
      Barrier barPayment = ViewBindings.findChildViewById(rootView, id);
      if (barPayment == null) {
        break missingId;
      }

      id = R.id.boardingBtn;
      Button boardingBtn = ViewBindings.findChildViewById(rootView, id);
      if (boardingBtn == null) {
        break missingId;
      }

      id = R.id.callBtn;
      Button callBtn = ViewBindings.findChildViewById(rootView, id);
      if (callBtn == null) {
        break missingId;
      }

      id = R.id.cancelBtn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.clientInformedLayout;
      LinearLayout clientInformedLayout = ViewBindings.findChildViewById(rootView, id);
      if (clientInformedLayout == null) {
        break missingId;
      }

      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.cvMoreButtons;
      CardView cvMoreButtons = ViewBindings.findChildViewById(rootView, id);
      if (cvMoreButtons == null) {
        break missingId;
      }

      id = R.id.cvRouteInfo;
      CardView cvRouteInfo = ViewBindings.findChildViewById(rootView, id);
      if (cvRouteInfo == null) {
        break missingId;
      }

      id = R.id.cvTaximeter;
      CardView cvTaximeter = ViewBindings.findChildViewById(rootView, id);
      if (cvTaximeter == null) {
        break missingId;
      }

      id = R.id.fabListen;
      FloatingActionButton fabListen = ViewBindings.findChildViewById(rootView, id);
      if (fabListen == null) {
        break missingId;
      }

      id = R.id.goodGPSLayout;
      TextView goodGPSLayout = ViewBindings.findChildViewById(rootView, id);
      if (goodGPSLayout == null) {
        break missingId;
      }

      id = R.id.ibShareApp;
      ImageButton ibShareApp = ViewBindings.findChildViewById(rootView, id);
      if (ibShareApp == null) {
        break missingId;
      }

      id = R.id.ivExpandRoute;
      ImageView ivExpandRoute = ViewBindings.findChildViewById(rootView, id);
      if (ivExpandRoute == null) {
        break missingId;
      }

      id = R.id.ivPause;
      ImageView ivPause = ViewBindings.findChildViewById(rootView, id);
      if (ivPause == null) {
        break missingId;
      }

      id = R.id.llToAddresses;
      LinearLayout llToAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llToAddresses == null) {
        break missingId;
      }

      // The map view is found like any other child; bind only looks it up and does no map setup.
      id = R.id.mvOrder;
      MapView mvOrder = ViewBindings.findChildViewById(rootView, id);
      if (mvOrder == null) {
        break missingId;
      }

      id = R.id.optionsText;
      TextView optionsText = ViewBindings.findChildViewById(rootView, id);
      if (optionsText == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      ProgressBar progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.raceBtn;
      Button raceBtn = ViewBindings.findChildViewById(rootView, id);
      if (raceBtn == null) {
        break missingId;
      }

      // Taken from the root by a cast instead of a lookup, because the search above never checks
      // the root's own id. A root that is not a ConstraintLayout throws ClassCastException here,
      // before the remaining ids are checked.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.rvTaximeter;
      RecyclerView rvTaximeter = ViewBindings.findChildViewById(rootView, id);
      if (rvTaximeter == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.timer1Text;
      TextView timer1Text = ViewBindings.findChildViewById(rootView, id);
      if (timer1Text == null) {
        break missingId;
      }

      id = R.id.totalStr;
      TextView totalStr = ViewBindings.findChildViewById(rootView, id);
      if (totalStr == null) {
        break missingId;
      }

      id = R.id.tvRecordTimer;
      TextView tvRecordTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTimer == null) {
        break missingId;
      }

      id = R.id.tvTotalSum;
      TextView tvTotalSum = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSum == null) {
        break missingId;
      }

      id = R.id.vPickupMarker;
      View vPickupMarker = ViewBindings.findChildViewById(rootView, id);
      if (vPickupMarker == null) {
        break missingId;
      }

      id = R.id.vTakeMarker;
      View vTakeMarker = ViewBindings.findChildViewById(rootView, id);
      if (vTakeMarker == null) {
        break missingId;
      }

      id = R.id.waitBtn;
      Button waitBtn = ViewBindings.findChildViewById(rootView, id);
      if (waitBtn == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view, so each argument is non-null. The root
      // cast repeats the one made for rootLayout.
      return new CurrentOrderFragmentNewBinding((ConstraintLayout) rootView, TextView22,
          alreadyPaidStr, alreadyPaidTitle, arrivedAtTheBoardingBtn, arrivedBtn, bEnlargeMap,
          bMapAutoScale, bMapShowDriver, bMapShowRoute, bMapZoomIn, bMapZoomOut, bMoreActions,
          badGPSLayout, barAddresses, barPayment, boardingBtn, callBtn, cancelBtn,
          clientInformedLayout, commentStr, continueBtn, cvMoreButtons, cvRouteInfo, cvTaximeter,
          fabListen, goodGPSLayout, ibShareApp, ivExpandRoute, ivPause, llToAddresses, mvOrder,
          optionsText, progressBar2, raceBtn, rootLayout, rvTaximeter, textView, timer1Text,
          totalStr, tvRecordTimer, tvTotalSum, vPickupMarker, vTakeMarker, waitBtn);
    }
    // id still holds the last id tried, which is the missing one. getResourceName turns it into
    // its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is unchecked, so callers need not declare it. No partial binding is
    // returned, since the constructor call above is skipped.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
