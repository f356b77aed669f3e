/*
 * Gives typed access to the views of the select_time layout, so callers reach each child without
 * looking it up again. inflate builds the hierarchy from R.layout.select_time, adds it to a parent
 * if asked, and passes it to bind. bind looks up each of the twenty-two required children by ID,
 * in a fixed order, inside a labeled block. The first absent view ends the search and becomes a
 * NullPointerException naming that ID; only when all are found is an instance built. Every field
 * is final and set once in the private constructor, so a binding never changes which views it
 * points to.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

public final class SelectTimeBinding implements ViewBinding {
  /**
   * The layout root; bind casts the view it receives to ConstraintLayout, so a root of another
   * type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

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
  public final Barrier bTitle;

  @NonNull
  public final ConstraintLayout clTakeOrder;

  @NonNull
  public final TextView clarificationStr;

  @NonNull
  public final CardView cvTariffDescription;

  @NonNull
  public final FloatingActionButton ibListen;

  @NonNull
  public final LinearLayout llAddresses;

  /**
   * An osmdroid MapView, held like the other children; this class only stores the reference and
   * never configures the map.
   */
  @NonNull
  public final MapView miniMap;

  @NonNull
  public final ProgressBar pbLoadRecording;

  @NonNull
  public final NestedScrollView svMain;

  @NonNull
  public final TableLayout timeVariantsTable;

  @NonNull
  public final TextView timerStr;

  @NonNull
  public final TextView tvExternalTitle;

  @NonNull
  public final TextView tvPickupDistance;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTariffDescription;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only way to create an instance, and it calls this only after every
   * lookup returned a non-null view.
   */
  private SelectTimeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton bEnlargeMap,
      @NonNull ImageButton bMapAutoScale, @NonNull ImageButton bMapShowDriver,
      @NonNull ImageButton bMapShowRoute, @NonNull ImageButton bMapZoomIn,
      @NonNull ImageButton bMapZoomOut, @NonNull Barrier bTitle,
      @NonNull ConstraintLayout clTakeOrder, @NonNull TextView clarificationStr,
      @NonNull CardView cvTariffDescription, @NonNull FloatingActionButton ibListen,
      @NonNull LinearLayout llAddresses, @NonNull MapView miniMap,
      @NonNull ProgressBar pbLoadRecording, @NonNull NestedScrollView svMain,
      @NonNull TableLayout timeVariantsTable, @NonNull TextView timerStr,
      @NonNull TextView tvExternalTitle, @NonNull TextView tvPickupDistance,
      @NonNull TextView tvRecordTimer, @NonNull TextView tvTariffDescription,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bEnlargeMap = bEnlargeMap;
    this.bMapAutoScale = bMapAutoScale;
    this.bMapShowDriver = bMapShowDriver;
    this.bMapShowRoute = bMapShowRoute;
    this.bMapZoomIn = bMapZoomIn;
    this.bMapZoomOut = bMapZoomOut;
    this.bTitle = bTitle;
    this.clTakeOrder = clTakeOrder;
    this.clarificationStr = clarificationStr;
    this.cvTariffDescription = cvTariffDescription;
    this.ibListen = ibListen;
    this.llAddresses = llAddresses;
    this.miniMap = miniMap;
    this.pbLoadRecording = pbLoadRecording;
    this.svMain = svMain;
    this.timeVariantsTable = timeVariantsTable;
    this.timerStr = timerStr;
    this.tvExternalTitle = tvExternalTitle;
    this.tvPickupDistance = tvPickupDistance;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTariffDescription = tvTariffDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view bind received, typed as ConstraintLayout instead of the plain View the
    // ViewBinding interface declares.
    return rootView;
  }

  @NonNull
  public static SelectTimeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build the root's layout parameters from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets the inflater create layout parameters suited to parent while
    // still returning the layout's own root; with true it would return parent instead, and bind
    // would look in the wrong view.
    View root = inflater.inflate(R.layout.select_time, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a required view is missing the exception is thrown with
    // root already added to parent.
    return bind(root);
  }

  @NonNull
  public static SelectTimeBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    // For example, if bMapShowDriver is absent, the break happens with id equal to
    // R.id.bMapShowDriver, the nineteen later lookups never run, and the exception names that ID.
    missingId: {
      id = R.id.bEnlargeMap;
      // findChildViewById returns null rather than throwing when no child has the ID, which is
      // what lets each null check below turn an absent view into a break. A view that has the ID
      // but a different type throws ClassCastException on assignment instead of reaching the
      // missing-view path.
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

      id = R.id.bTitle;
      // The Barrier draws nothing but is still a View with an ID, so it is required and found the
      // same way as the visible widgets.
      Barrier bTitle = ViewBindings.findChildViewById(rootView, id);
      if (bTitle == null) {
        break missingId;
      }

      id = R.id.clTakeOrder;
      // This nested ConstraintLayout is one of the children; it is distinct from the root
      // ConstraintLayout held in rootView.
      ConstraintLayout clTakeOrder = ViewBindings.findChildViewById(rootView, id);
      if (clTakeOrder == null) {
        break missingId;
      }

      id = R.id.clarificationStr;
      TextView clarificationStr = ViewBindings.findChildViewById(rootView, id);
      if (clarificationStr == null) {
        break missingId;
      }

      id = R.id.cvTariffDescription;
      CardView cvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (cvTariffDescription == null) {
        break missingId;
      }

      id = R.id.ibListen;
      FloatingActionButton ibListen = ViewBindings.findChildViewById(rootView, id);
      if (ibListen == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.miniMap;
      MapView miniMap = ViewBindings.findChildViewById(rootView, id);
      if (miniMap == null) {
        break missingId;
      }

      id = R.id.pbLoadRecording;
      ProgressBar pbLoadRecording = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadRecording == null) {
        break missingId;
      }

      id = R.id.svMain;
      NestedScrollView svMain = ViewBindings.findChildViewById(rootView, id);
      if (svMain == null) {
        break missingId;
      }

      id = R.id.timeVariantsTable;
      TableLayout timeVariantsTable = ViewBindings.findChildViewById(rootView, id);
      if (timeVariantsTable == null) {
        break missingId;
      }

      id = R.id.timerStr;
      TextView timerStr = ViewBindings.findChildViewById(rootView, id);
      if (timerStr == null) {
        break missingId;
      }

      id = R.id.tvExternalTitle;
      TextView tvExternalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExternalTitle == null) {
        break missingId;
      }

      id = R.id.tvPickupDistance;
      TextView tvPickupDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvPickupDistance == null) {
        break missingId;
      }

      id = R.id.tvRecordTimer;
      TextView tvRecordTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTimer == null) {
        break missingId;
      }

      id = R.id.tvTariffDescription;
      TextView tvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvTariffDescription == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of the wrong type whose
      // children are all present fails here, not in the lookups.
      return new SelectTimeBinding((ConstraintLayout) rootView, bEnlargeMap, bMapAutoScale,
          bMapShowDriver, bMapShowRoute, bMapZoomIn, bMapZoomOut, bTitle, clTakeOrder,
          clarificationStr, cvTariffDescription, ibListen, llAddresses, miniMap, pbLoadRecording,
          svMain, timeVariantsTable, timerStr, tvExternalTitle, tvPickupDistance, tvRecordTimer,
          tvTariffDescription, tvTitle);
    }
    // Reached only through a break, and id is set before every break, so it always holds the ID
    // that failed. getResourceName gives the full package:type/entry name, which makes the message
    // point to a specific layout ID.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so callers see the resource name in the
    // message rather than a plain null reference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
