/*
 * Wraps a layout whose root is a FrameLayout and exposes one status image and four text views as
 * final fields. Both inflate overloads route into bind, which resolves each child by id in a fixed
 * order. bind returns a complete binding only when all five children are present. Otherwise it
 * throws a NullPointerException naming the first missing id, and no partial binding is ever
 * returned.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * A view binding for the {@code external_taxometer.xml} layout.
 */
public final class ExternalTaxometerBinding implements ViewBinding {

  /**
   * Returned by getRoot; this is the view bind received, cast to FrameLayout.
   */
  @NonNull private final FrameLayout rootView;

  @NonNull public final ImageView ivStatus;

  @NonNull public final TextView totalStr;

  @NonNull public final TextView tvTotalSum;

  @NonNull public final TextView tvWaiting;

  @NonNull public final TextView tvWaitingTitle;

  private ExternalTaxometerBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivStatus,
      @NonNull TextView totalStr, @NonNull TextView tvTotalSum, @NonNull TextView tvWaiting,
      @NonNull TextView tvWaitingTitle) {
    this.rootView = rootView;
    this.ivStatus = ivStatus;
    this.totalStr = totalStr;
    this.tvTotalSum = tvTotalSum;
    this.tvWaiting = tvWaiting;
    this.tvWaitingTitle = tvWaitingTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExternalTaxometerBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and not attaching, so parent-dependent layout_
    // attributes on the root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExternalTaxometerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and is never attached by the inflater itself, so
    // a null parent with attachToParent true would fail at addView.
    View root = inflater.inflate(R.layout.external_taxometer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExternalTaxometerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // Each failed lookup leaves this block through a single error path below, and id keeps the
    // identifier of the view that failed.
    missingId: {
      id = R.id.ivStatus;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      // Lookups run in this order, so if both totalStr and tvWaiting are missing, only totalStr is
      // reported.
      id = R.id.totalStr;
      TextView totalStr = ViewBindings.findChildViewById(rootView, id);
      if (totalStr == null) {
        break missingId;
      }

      id = R.id.tvTotalSum;
      TextView tvTotalSum = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSum == null) {
        break missingId;
      }

      id = R.id.tvWaiting;
      TextView tvWaiting = ViewBindings.findChildViewById(rootView, id);
      if (tvWaiting == null) {
        break missingId;
      }

      id = R.id.tvWaitingTitle;
      TextView tvWaitingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWaitingTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; the cast requires the root to be a FrameLayout,
      // or it throws ClassCastException.
      return new ExternalTaxometerBinding((FrameLayout) rootView, ivStatus, totalStr, tvTotalSum,
          tvWaiting, tvWaitingTitle);
    }
    // The resource name, of the form package:id/tvWaiting when tvWaiting is absent, makes the
    // exception show which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
