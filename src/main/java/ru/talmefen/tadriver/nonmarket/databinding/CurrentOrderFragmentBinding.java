/*
 * Binds the views of the current_order_fragment layout, whose root is a ConstraintLayout, into one
 * holder. Both inflate methods build the view tree and hand its root to bind. bind searches the
 * root's descendants for 51 views in a fixed order and stores them in final fields, plus the root
 * itself as rootLayout. Forty-one of those lookups are required, and the first one that comes back
 * null stops binding with a NullPointerException naming that view's resource. The other ten are
 * kept even when null, so their fields may be null at runtime and callers must check them before
 * use.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

public final class CurrentOrderFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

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
  public final MaterialCardView badGPSLayout;

  /**
   * Barrier and Guideline fields hold ConstraintLayout helpers that position other views and draw
   * nothing; barAddresses and barPayment are still required by bind.
   */
  @NonNull
  public final Barrier barAddresses;

  @NonNull
  public final Barrier barPayment;

  @NonNull
  public final Button boardingBtn;

  /**
   * Null when the bound layout has no view with this id, because bind stores it without checking;
   * test for null before use. The same holds for every other field marked Nullable here.
   */
  @Nullable
  public final Barrier buttons2Barrier;

  @NonNull
  public final Button callBtn;

  @NonNull
  public final Button cancelBtn;

  @Nullable
  public final ConstraintLayout clOrderInfo;

  @NonNull
  public final LinearLayout clientInformedLayout;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final Button continueBtn;

  @NonNull
  public final FloatingActionButton fabListen;

  @Nullable
  public final Guideline glMidVertical;

  @NonNull
  public final MaterialCardView goodGPSLayout;

  @NonNull
  public final MaterialButton ibCallClient;

  @NonNull
  public final MaterialButton ibShareApp;

  @NonNull
  public final ImageView ivPause;

  /**
   * Holds a ConstraintLayout, matching the type bind reads it as, and may be null.
   */
  @Nullable
  public final ConstraintLayout linearLayout;

  @Nullable
  public final LinearLayout llButtonRow1;

  @Nullable
  public final LinearLayout llButtons;

  @Nullable
  public final ConstraintLayout llButtonsSecond;

  @NonNull
  public final LinearLayout llToAddresses;

  /**
   * bind only locates this map view; no tile source, listener or lifecycle call is set up here.
   */
  @NonNull
  public final MapView mvOrder;

  @Nullable
  public final NestedScrollView nsvOrderInfo;

  @Nullable
  public final NestedScrollView nswLeftPanel;

  @NonNull
  public final TextView optionsText;

  @NonNull
  public final LinearProgressIndicator pbTimeLeft;

  @NonNull
  public final LinearProgressIndicator progressBar2;

  @NonNull
  public final Button raceBtn;

  /**
   * Not looked up by id: bind sets it to the root view itself, so it is never null and is the same
   * object getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * bind only finds this list; no adapter or layout manager is attached here.
   */
  @NonNull
  public final RecyclerView rvTaximeter;

  @NonNull
  public final TextView textView;

  /**
   * A ConstraintLayout Group has no children of its own, but visibility and elevation set on it
   * apply to every view it references.
   */
  @NonNull
  public final Group timer1Layout;

  @NonNull
  public final TextView timer1Text;

  @NonNull
  public final TextView toLabel;

  @NonNull
  public final TextView totalStr;

  @NonNull
  public final TextView tvBeforeBoardingLabel;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTotalSum;

  /**
   * Typed as plain View and may be null like the other Nullable fields.
   */
  @Nullable
  public final View vMapPlaceholder;

  @NonNull
  public final Button waitBtn;

  /**
   * Private, so instances come only from bind, which has already confirmed that each NonNull
   * argument was found.
   */
  private CurrentOrderFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView TextView22, @NonNull TextView alreadyPaidStr,
      @NonNull TextView alreadyPaidTitle, @NonNull Button arrivedAtTheBoardingBtn,
      @NonNull Button arrivedBtn, @NonNull ImageButton bEnlargeMap,
      @NonNull ImageButton bMapAutoScale, @NonNull ImageButton bMapShowDriver,
      @NonNull ImageButton bMapShowRoute, @NonNull ImageButton bMapZoomIn,
      @NonNull ImageButton bMapZoomOut, @NonNull MaterialCardView badGPSLayout,
      @NonNull Barrier barAddresses, @NonNull Barrier barPayment, @NonNull Button boardingBtn,
      @Nullable Barrier buttons2Barrier, @NonNull Button callBtn, @NonNull Button cancelBtn,
      @Nullable ConstraintLayout clOrderInfo, @NonNull LinearLayout clientInformedLayout,
      @NonNull TextView commentStr, @NonNull Button continueBtn,
      @NonNull FloatingActionButton fabListen, @Nullable Guideline glMidVertical,
      @NonNull MaterialCardView goodGPSLayout, @NonNull MaterialButton ibCallClient,
      @NonNull MaterialButton ibShareApp, @NonNull ImageView ivPause,
      @Nullable ConstraintLayout linearLayout, @Nullable LinearLayout llButtonRow1,
      @Nullable LinearLayout llButtons, @Nullable ConstraintLayout llButtonsSecond,
      @NonNull LinearLayout llToAddresses, @NonNull MapView mvOrder,
      @Nullable NestedScrollView nsvOrderInfo, @Nullable NestedScrollView nswLeftPanel,
      @NonNull TextView optionsText, @NonNull LinearProgressIndicator pbTimeLeft,
      @NonNull LinearProgressIndicator progressBar2, @NonNull Button raceBtn,
      @NonNull ConstraintLayout rootLayout, @NonNull RecyclerView rvTaximeter,
      @NonNull TextView textView, @NonNull Group timer1Layout, @NonNull TextView timer1Text,
      @NonNull TextView toLabel, @NonNull TextView totalStr,
      @NonNull TextView tvBeforeBoardingLabel, @NonNull TextView tvRecordTimer,
      @NonNull TextView tvTotalSum, @Nullable View vMapPlaceholder, @NonNull Button waitBtn) {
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
    this.badGPSLayout = badGPSLayout;
    this.barAddresses = barAddresses;
    this.barPayment = barPayment;
    this.boardingBtn = boardingBtn;
    this.buttons2Barrier = buttons2Barrier;
    this.callBtn = callBtn;
    this.cancelBtn = cancelBtn;
    this.clOrderInfo = clOrderInfo;
    this.clientInformedLayout = clientInformedLayout;
    this.commentStr = commentStr;
    this.continueBtn = continueBtn;
    this.fabListen = fabListen;
    this.glMidVertical = glMidVertical;
    this.goodGPSLayout = goodGPSLayout;
    this.ibCallClient = ibCallClient;
    this.ibShareApp = ibShareApp;
    this.ivPause = ivPause;
    this.linearLayout = linearLayout;
    this.llButtonRow1 = llButtonRow1;
    this.llButtons = llButtons;
    this.llButtonsSecond = llButtonsSecond;
    this.llToAddresses = llToAddresses;
    this.mvOrder = mvOrder;
    this.nsvOrderInfo = nsvOrderInfo;
    this.nswLeftPanel = nswLeftPanel;
    this.optionsText = optionsText;
    this.pbTimeLeft = pbTimeLeft;
    this.progressBar2 = progressBar2;
    this.raceBtn = raceBtn;
    this.rootLayout = rootLayout;
    this.rvTaximeter = rvTaximeter;
    this.textView = textView;
    this.timer1Layout = timer1Layout;
    this.timer1Text = timer1Text;
    this.toLabel = toLabel;
    this.totalStr = totalStr;
    this.tvBeforeBoardingLabel = tvBeforeBoardingLabel;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTotalSum = tvTotalSum;
    this.vMapPlaceholder = vMapPlaceholder;
    this.waitBtn = waitBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CurrentOrderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root receives no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CurrentOrderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false builds the root's layout params for that
    // parent but leaves attaching to the step below. If attachToParent is true and parent is null,
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.current_order_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind searches only the new root's subtree, not the parent, so attaching first does not
    // change which views are found.
    return bind(root);
  }

  @NonNull
  public static CurrentOrderFragmentBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its resource id for the error message.
    // Views absent from some layout variants are looked up without a null check.
    int id;
    // Each required lookup breaks out of this labeled block on null, which skips the return below
    // and lands on the throw. Example: if every view up to barPayment is found but boardingBtn is
    // not, control leaves with id equal to R.id.boardingBtn, and the message names that view.
    missingId: {
      id = R.id.TextView22;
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

      // The resource id is written arrived_at_the_boardingBtn while the local and the field are
      // arrivedAtTheBoardingBtn; only this id decides which view is found.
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

      id = R.id.badGPSLayout;
      MaterialCardView badGPSLayout = ViewBindings.findChildViewById(rootView, id);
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

      // No break here: a missing view is stored as null and the lookups continue.
      id = R.id.buttons2Barrier;
      Barrier buttons2Barrier = ViewBindings.findChildViewById(rootView, id);

      // id is reassigned before every lookup, so a value left by the optional lookup above never
      // reaches the error message.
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

      id = R.id.clOrderInfo;
      ConstraintLayout clOrderInfo = ViewBindings.findChildViewById(rootView, id);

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

      id = R.id.fabListen;
      FloatingActionButton fabListen = ViewBindings.findChildViewById(rootView, id);
      if (fabListen == null) {
        break missingId;
      }

      id = R.id.glMidVertical;
      Guideline glMidVertical = ViewBindings.findChildViewById(rootView, id);

      id = R.id.goodGPSLayout;
      MaterialCardView goodGPSLayout = ViewBindings.findChildViewById(rootView, id);
      if (goodGPSLayout == null) {
        break missingId;
      }

      id = R.id.ibCallClient;
      MaterialButton ibCallClient = ViewBindings.findChildViewById(rootView, id);
      if (ibCallClient == null) {
        break missingId;
      }

      id = R.id.ibShareApp;
      MaterialButton ibShareApp = ViewBindings.findChildViewById(rootView, id);
      if (ibShareApp == null) {
        break missingId;
      }

      id = R.id.ivPause;
      ImageView ivPause = ViewBindings.findChildViewById(rootView, id);
      if (ivPause == null) {
        break missingId;
      }

      // Four optional lookups in a row; any of them may give null without stopping the required
      // lookups that follow.
      id = R.id.linearLayout;
      ConstraintLayout linearLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.llButtonRow1;
      LinearLayout llButtonRow1 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.llButtons;
      LinearLayout llButtons = ViewBindings.findChildViewById(rootView, id);

      id = R.id.llButtonsSecond;
      ConstraintLayout llButtonsSecond = ViewBindings.findChildViewById(rootView, id);

      id = R.id.llToAddresses;
      LinearLayout llToAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llToAddresses == null) {
        break missingId;
      }

      id = R.id.mvOrder;
      MapView mvOrder = ViewBindings.findChildViewById(rootView, id);
      if (mvOrder == null) {
        break missingId;
      }

      id = R.id.nsvOrderInfo;
      NestedScrollView nsvOrderInfo = ViewBindings.findChildViewById(rootView, id);

      id = R.id.nswLeftPanel;
      NestedScrollView nswLeftPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.optionsText;
      TextView optionsText = ViewBindings.findChildViewById(rootView, id);
      if (optionsText == null) {
        break missingId;
      }

      id = R.id.pbTimeLeft;
      LinearProgressIndicator pbTimeLeft = ViewBindings.findChildViewById(rootView, id);
      if (pbTimeLeft == null) {
        break missingId;
      }

      id = R.id.progressBar2;
      LinearProgressIndicator progressBar2 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar2 == null) {
        break missingId;
      }

      id = R.id.raceBtn;
      Button raceBtn = ViewBindings.findChildViewById(rootView, id);
      if (raceBtn == null) {
        break missingId;
      }

      // The root is used directly rather than searched for, since the lookups cover only its
      // descendants. This cast and the one in the constructor call both need a ConstraintLayout
      // root, or ClassCastException is thrown.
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

      id = R.id.timer1Layout;
      Group timer1Layout = ViewBindings.findChildViewById(rootView, id);
      if (timer1Layout == null) {
        break missingId;
      }

      id = R.id.timer1Text;
      TextView timer1Text = ViewBindings.findChildViewById(rootView, id);
      if (timer1Text == null) {
        break missingId;
      }

      id = R.id.toLabel;
      TextView toLabel = ViewBindings.findChildViewById(rootView, id);
      if (toLabel == null) {
        break missingId;
      }

      id = R.id.totalStr;
      TextView totalStr = ViewBindings.findChildViewById(rootView, id);
      if (totalStr == null) {
        break missingId;
      }

      id = R.id.tvBeforeBoardingLabel;
      TextView tvBeforeBoardingLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBeforeBoardingLabel == null) {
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

      id = R.id.vMapPlaceholder;
      // Read as a plain View and kept even when null.
      View vMapPlaceholder = ViewBindings.findChildViewById(rootView, id);

      id = R.id.waitBtn;
      Button waitBtn = ViewBindings.findChildViewById(rootView, id);
      if (waitBtn == null) {
        break missingId;
      }

      // Reached only after all 41 required lookups succeed; the ten optional values are passed on
      // as found, null or not.
      return new CurrentOrderFragmentBinding((ConstraintLayout) rootView, TextView22,
          alreadyPaidStr, alreadyPaidTitle, arrivedAtTheBoardingBtn, arrivedBtn, bEnlargeMap,
          bMapAutoScale, bMapShowDriver, bMapShowRoute, bMapZoomIn, bMapZoomOut, badGPSLayout,
          barAddresses, barPayment, boardingBtn, buttons2Barrier, callBtn, cancelBtn, clOrderInfo,
          clientInformedLayout, commentStr, continueBtn, fabListen, glMidVertical, goodGPSLayout,
          ibCallClient, ibShareApp, ivPause, linearLayout, llButtonRow1, llButtons,
          llButtonsSecond, llToAddresses, mvOrder, nsvOrderInfo, nswLeftPanel, optionsText,
          pbTimeLeft, progressBar2, raceBtn, rootLayout, rvTaximeter, textView, timer1Layout,
          timer1Text, toLabel, totalStr, tvBeforeBoardingLabel, tvRecordTimer, tvTotalSum,
          vMapPlaceholder, waitBtn);
    }
    // Only the first missing required view is reported, because control leaves the block at the
    // first null. getResourceName turns id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
