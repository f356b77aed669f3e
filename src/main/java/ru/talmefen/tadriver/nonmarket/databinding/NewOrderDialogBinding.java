/*
 * Holds typed references to the thirty-four required views of the new_order_dialog layout, whose
 * root is a ScrollView. inflate creates the layout and passes it to bind. bind looks up each child
 * by id in field order and stops at the first lookup that returns null, throwing an exception that
 * names that id. Otherwise it passes every view, with the root cast to ScrollView, to the private
 * constructor. Every public final field is therefore non-null once bind returns, and callers use
 * them without null checks.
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
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

import ru.talmefen.tadriver.nonmarket.R;

public final class NewOrderDialogBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows the return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as plain View, so a view of any class carrying this id satisfies the lookup.
   * dummyView below works the same way.
   */
  @NonNull
  public final View DefferedOrderBg;

  /**
   * bCancel and bTakeOrder are typed MaterialButton, while bClose and bTakeTimeOrder are plain
   * Button. Each lookup checks the declared type, so changing a view's class in the layout needs
   * the matching field type here.
   */
  @NonNull
  public final MaterialButton bCancel;

  @NonNull
  public final Button bClose;

  @NonNull
  public final ImageButton bShowMap;

  @NonNull
  public final MaterialButton bTakeOrder;

  @NonNull
  public final Button bTakeTimeOrder;

  /**
   * Barrier is a ConstraintLayout helper rather than a visible widget, yet it is still required:
   * bind fails if either barrier id is missing from the layout.
   */
  @NonNull
  public final Barrier bTitle;

  @NonNull
  public final Barrier barrier;

  /**
   * Found as a descendant of the ScrollView root, not as the root itself, which bind handles
   * separately by casting.
   */
  @NonNull
  public final ConstraintLayout clNewOrderDialog;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final MaterialCardView cvHeader;

  /**
   * cvTariffDescription uses the androidx CardView, while cvHeader, cvNewOrder and cvTimeButtons
   * are MaterialCardView. Each field type must match the class the layout declares for that id.
   */
  @NonNull
  public final MaterialCardView cvNewOrder;

  @NonNull
  public final CardView cvTariffDescription;

  @NonNull
  public final MaterialCardView cvTimeButtons;

  @NonNull
  public final View dummyView;

  @NonNull
  public final FloatingActionButton ibListen;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final LinearLayout llAddresses;

  /**
   * MapView comes from osmdroid. The binding only holds the reference and configures nothing on
   * it.
   */
  @NonNull
  public final MapView mvMap;

  @NonNull
  public final ProgressBar pbLoadRecording;

  @NonNull
  public final TableLayout tlTakeOrderButtons;

  @NonNull
  public final TextView tvCloseTimer;

  @NonNull
  public final TextView tvDeferred;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvExternalTitle;

  @NonNull
  public final TextView tvOptions;

  @NonNull
  public final TextView tvOrderCanceled;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvRecordTimer;

  @NonNull
  public final TextView tvTariffDescription;

  @NonNull
  public final TextView tvTimeButtonsTitle;

  @NonNull
  public final TextView tvTimer;

  /**
   * Typed AppCompatTextView, unlike every other text field here. The view found under this id must
   * be an AppCompatTextView or a subclass, or the lookup in bind throws.
   */
  @NonNull
  public final AppCompatTextView tvTitle;

  @NonNull
  public final TextView tvTotalNewOrders;

  private NewOrderDialogBinding(@NonNull ScrollView rootView, @NonNull View DefferedOrderBg,
      @NonNull MaterialButton bCancel, @NonNull Button bClose, @NonNull ImageButton bShowMap,
      @NonNull MaterialButton bTakeOrder, @NonNull Button bTakeTimeOrder, @NonNull Barrier bTitle,
      @NonNull Barrier barrier, @NonNull ConstraintLayout clNewOrderDialog,
      @NonNull TextView commentStr, @NonNull MaterialCardView cvHeader,
      @NonNull MaterialCardView cvNewOrder, @NonNull CardView cvTariffDescription,
      @NonNull MaterialCardView cvTimeButtons, @NonNull View dummyView,
      @NonNull FloatingActionButton ibListen, @NonNull ImageView ivIcon,
      @NonNull LinearLayout llAddresses, @NonNull MapView mvMap,
      @NonNull ProgressBar pbLoadRecording, @NonNull TableLayout tlTakeOrderButtons,
      @NonNull TextView tvCloseTimer, @NonNull TextView tvDeferred, @NonNull TextView tvDistance,
      @NonNull TextView tvExternalTitle, @NonNull TextView tvOptions,
      @NonNull TextView tvOrderCanceled, @NonNull TextView tvPrice,
      @NonNull TextView tvRecordTimer, @NonNull TextView tvTariffDescription,
      @NonNull TextView tvTimeButtonsTitle, @NonNull TextView tvTimer,
      @NonNull AppCompatTextView tvTitle, @NonNull TextView tvTotalNewOrders) {
    this.rootView = rootView;
    this.DefferedOrderBg = DefferedOrderBg;
    this.bCancel = bCancel;
    this.bClose = bClose;
    this.bShowMap = bShowMap;
    this.bTakeOrder = bTakeOrder;
    this.bTakeTimeOrder = bTakeTimeOrder;
    this.bTitle = bTitle;
    this.barrier = barrier;
    this.clNewOrderDialog = clNewOrderDialog;
    this.commentStr = commentStr;
    this.cvHeader = cvHeader;
    this.cvNewOrder = cvNewOrder;
    this.cvTariffDescription = cvTariffDescription;
    this.cvTimeButtons = cvTimeButtons;
    this.dummyView = dummyView;
    this.ibListen = ibListen;
    this.ivIcon = ivIcon;
    this.llAddresses = llAddresses;
    this.mvMap = mvMap;
    this.pbLoadRecording = pbLoadRecording;
    this.tlTakeOrderButtons = tlTakeOrderButtons;
    this.tvCloseTimer = tvCloseTimer;
    this.tvDeferred = tvDeferred;
    this.tvDistance = tvDistance;
    this.tvExternalTitle = tvExternalTitle;
    this.tvOptions = tvOptions;
    this.tvOrderCanceled = tvOrderCanceled;
    this.tvPrice = tvPrice;
    this.tvRecordTimer = tvRecordTimer;
    this.tvTariffDescription = tvTariffDescription;
    this.tvTimeButtonsTitle = tvTimeButtonsTitle;
    this.tvTimer = tvTimer;
    this.tvTitle = tvTitle;
    this.tvTotalNewOrders = tvTotalNewOrders;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static NewOrderDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewOrderDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed even when not attaching, so the inflater can derive layout params from it.
    // If attachToParent is true, parent must be non-null, or addView fails.
    View root = inflater.inflate(R.layout.new_order_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewOrderDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup and read only after a break, so it always names the
    // view whose lookup failed. Lookups run in field order and stop at the first null. If tvPrice
    // were absent, the twenty-seven earlier lookups succeed, id holds R.id.tvPrice at the break,
    // and no later view is checked even if it is also missing.
    missingId: {
      id = R.id.DefferedOrderBg;
      View DefferedOrderBg = ViewBindings.findChildViewById(rootView, id);
      if (DefferedOrderBg == null) {
        break missingId;
      }

      id = R.id.bCancel;
      // The result type is inferred from the variable. A view that has this id but is not a
      // MaterialButton throws ClassCastException here instead of taking the missing-id path.
      MaterialButton bCancel = ViewBindings.findChildViewById(rootView, id);
      if (bCancel == null) {
        break missingId;
      }

      id = R.id.bClose;
      Button bClose = ViewBindings.findChildViewById(rootView, id);
      if (bClose == null) {
        break missingId;
      }

      id = R.id.bShowMap;
      ImageButton bShowMap = ViewBindings.findChildViewById(rootView, id);
      if (bShowMap == null) {
        break missingId;
      }

      id = R.id.bTakeOrder;
      MaterialButton bTakeOrder = ViewBindings.findChildViewById(rootView, id);
      if (bTakeOrder == null) {
        break missingId;
      }

      id = R.id.bTakeTimeOrder;
      Button bTakeTimeOrder = ViewBindings.findChildViewById(rootView, id);
      if (bTakeTimeOrder == null) {
        break missingId;
      }

      id = R.id.bTitle;
      // Barriers are looked up exactly like visible views, so removing one from the layout makes
      // bind throw just as a missing widget would.
      Barrier bTitle = ViewBindings.findChildViewById(rootView, id);
      if (bTitle == null) {
        break missingId;
      }

      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.clNewOrderDialog;
      ConstraintLayout clNewOrderDialog = ViewBindings.findChildViewById(rootView, id);
      if (clNewOrderDialog == null) {
        break missingId;
      }

      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.cvHeader;
      MaterialCardView cvHeader = ViewBindings.findChildViewById(rootView, id);
      if (cvHeader == null) {
        break missingId;
      }

      id = R.id.cvNewOrder;
      MaterialCardView cvNewOrder = ViewBindings.findChildViewById(rootView, id);
      if (cvNewOrder == null) {
        break missingId;
      }

      id = R.id.cvTariffDescription;
      CardView cvTariffDescription = ViewBindings.findChildViewById(rootView, id);
      if (cvTariffDescription == null) {
        break missingId;
      }

      id = R.id.cvTimeButtons;
      MaterialCardView cvTimeButtons = ViewBindings.findChildViewById(rootView, id);
      if (cvTimeButtons == null) {
        break missingId;
      }

      id = R.id.dummyView;
      View dummyView = ViewBindings.findChildViewById(rootView, id);
      if (dummyView == null) {
        break missingId;
      }

      id = R.id.ibListen;
      FloatingActionButton ibListen = ViewBindings.findChildViewById(rootView, id);
      if (ibListen == null) {
        break missingId;
      }

      id = R.id.ivIcon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.mvMap;
      // The search covers descendants at any depth below the root, so the map view is found
      // wherever it sits in the tree, as long as the id is present.
      MapView mvMap = ViewBindings.findChildViewById(rootView, id);
      if (mvMap == null) {
        break missingId;
      }

      id = R.id.pbLoadRecording;
      ProgressBar pbLoadRecording = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadRecording == null) {
        break missingId;
      }

      id = R.id.tlTakeOrderButtons;
      TableLayout tlTakeOrderButtons = ViewBindings.findChildViewById(rootView, id);
      if (tlTakeOrderButtons == null) {
        break missingId;
      }

      id = R.id.tvCloseTimer;
      TextView tvCloseTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvCloseTimer == null) {
        break missingId;
      }

      id = R.id.tvDeferred;
      TextView tvDeferred = ViewBindings.findChildViewById(rootView, id);
      if (tvDeferred == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvExternalTitle;
      TextView tvExternalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExternalTitle == null) {
        break missingId;
      }

      id = R.id.tvOptions;
      TextView tvOptions = ViewBindings.findChildViewById(rootView, id);
      if (tvOptions == null) {
        break missingId;
      }

      id = R.id.tvOrderCanceled;
      TextView tvOrderCanceled = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderCanceled == null) {
        break missingId;
      }

      id = R.id.tvPrice;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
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

      id = R.id.tvTimeButtonsTitle;
      TextView tvTimeButtonsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeButtonsTitle == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvTotalNewOrders;
      TextView tvTotalNewOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalNewOrders == null) {
        break missingId;
      }

      // Reached only after all thirty-four lookups succeeded. Casting the root to ScrollView
      // throws ClassCastException if the layout's top view is another class.
      return new NewOrderDialogBinding((ScrollView) rootView, DefferedOrderBg, bCancel, bClose,
          bShowMap, bTakeOrder, bTakeTimeOrder, bTitle, barrier, clNewOrderDialog, commentStr,
          cvHeader, cvNewOrder, cvTariffDescription, cvTimeButtons, dummyView, ibListen, ivIcon,
          llAddresses, mvMap, pbLoadRecording, tlTakeOrderButtons, tvCloseTimer, tvDeferred,
          tvDistance, tvExternalTitle, tvOptions, tvOrderCanceled, tvPrice, tvRecordTimer,
          tvTariffDescription, tvTimeButtonsTitle, tvTimer, tvTitle, tvTotalNewOrders);
    }
    // getResourceName converts the numeric id into a package:type/entry name, so a missing tvPrice
    // is reported with an entry of id/tvPrice instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
