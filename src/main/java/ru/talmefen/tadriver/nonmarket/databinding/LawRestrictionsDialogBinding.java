/*
 * Gives typed access to the ten TextViews of the law_restrictions_dialog layout, whose root is a
 * ScrollView. inflate creates the layout and hands its root to bind. bind looks up tvDescription
 * and then the nine tvNo ids in a fixed order, stops at the first missing one and throws an
 * exception with its resource name. A returned binding therefore has all eleven references set,
 * and none of them changes afterwards.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class LawRestrictionsDialogBinding implements ViewBinding {
  /**
   * Kept as ScrollView so getRoot returns it without a cast. bind casts the supplied view to this
   * type only after every lookup succeeds.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvNoCarrierLicense;

  @NonNull
  public final TextView tvNoCitizenship;

  @NonNull
  public final TextView tvNoContract;

  @NonNull
  public final TextView tvNoCriminalRecordsInfo;

  @NonNull
  public final TextView tvNoLegalStatus;

  @NonNull
  public final TextView tvNoOkvedCargo;

  @NonNull
  public final TextView tvNoOkvedCourier;

  @NonNull
  public final TextView tvNoOkvedTaxi;

  @NonNull
  public final TextView tvNoTaxiLicense;

  /**
   * All ten TextView parameters share one type, so arguments out of order would compile and bind
   * the wrong text. The order here must match the call in bind.
   */
  private LawRestrictionsDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView tvDescription, @NonNull TextView tvNoCarrierLicense,
      @NonNull TextView tvNoCitizenship, @NonNull TextView tvNoContract,
      @NonNull TextView tvNoCriminalRecordsInfo, @NonNull TextView tvNoLegalStatus,
      @NonNull TextView tvNoOkvedCargo, @NonNull TextView tvNoOkvedCourier,
      @NonNull TextView tvNoOkvedTaxi, @NonNull TextView tvNoTaxiLicense) {
    this.rootView = rootView;
    this.tvDescription = tvDescription;
    this.tvNoCarrierLicense = tvNoCarrierLicense;
    this.tvNoCitizenship = tvNoCitizenship;
    this.tvNoContract = tvNoContract;
    this.tvNoCriminalRecordsInfo = tvNoCriminalRecordsInfo;
    this.tvNoLegalStatus = tvNoLegalStatus;
    this.tvNoOkvedCargo = tvNoOkvedCargo;
    this.tvNoOkvedCourier = tvNoOkvedCourier;
    this.tvNoOkvedTaxi = tvNoOkvedTaxi;
    this.tvNoTaxiLicense = tvNoTaxiLicense;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static LawRestrictionsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so parent only shapes the root's layout parameters.
   * addView is called on parent when attachToParent is true, so parent must then be non-null.
   */
  @NonNull
  public static LawRestrictionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.law_restrictions_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup order decides which id is reported. If tvNoCitizenship and tvNoTaxiLicense are both
   * missing, only tvNoCitizenship appears in the error. The second shows up only once the first is
   * present.
   */
  @NonNull
  public static LawRestrictionsDialogBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvNoCarrierLicense;
      TextView tvNoCarrierLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCarrierLicense == null) {
        break missingId;
      }

      id = R.id.tvNoCitizenship;
      TextView tvNoCitizenship = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCitizenship == null) {
        break missingId;
      }

      id = R.id.tvNoContract;
      TextView tvNoContract = ViewBindings.findChildViewById(rootView, id);
      if (tvNoContract == null) {
        break missingId;
      }

      id = R.id.tvNoCriminalRecordsInfo;
      TextView tvNoCriminalRecordsInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvNoCriminalRecordsInfo == null) {
        break missingId;
      }

      id = R.id.tvNoLegalStatus;
      TextView tvNoLegalStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNoLegalStatus == null) {
        break missingId;
      }

      id = R.id.tvNoOkvedCargo;
      TextView tvNoOkvedCargo = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOkvedCargo == null) {
        break missingId;
      }

      id = R.id.tvNoOkvedCourier;
      TextView tvNoOkvedCourier = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOkvedCourier == null) {
        break missingId;
      }

      id = R.id.tvNoOkvedTaxi;
      TextView tvNoOkvedTaxi = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOkvedTaxi == null) {
        break missingId;
      }

      id = R.id.tvNoTaxiLicense;
      TextView tvNoTaxiLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvNoTaxiLicense == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned a view. A root that is not a ScrollView throws
      // ClassCastException here.
      return new LawRestrictionsDialogBinding((ScrollView) rootView, tvDescription,
          tvNoCarrierLicense, tvNoCitizenship, tvNoContract, tvNoCriminalRecordsInfo,
          tvNoLegalStatus, tvNoOkvedCargo, tvNoOkvedCourier, tvNoOkvedTaxi, tvNoTaxiLicense);
    }
    // id still holds the failed lookup. getResourceName turns it into its package:id/name form for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
