/*
 * Wraps the views of one history_row_new layout, rooted in a MaterialCardView, behind typed final
 * fields. inflate builds the layout and passes its root to bind. bind looks up seven ids in a
 * fixed order, stops at the first one that is absent and throws an exception naming it. A returned
 * binding therefore always has every field set, and the class stores nothing beyond these
 * references.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

public final class HistoryRowNewBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView distanceInfo;

  @NonNull
  public final TextView endBalance;

  /**
   * An invisible helper that only positions other views. It must still be present in the layout,
   * because bind treats it as required.
   */
  @NonNull
  public final Barrier headerBarrier;

  @NonNull
  public final LinearLayout llAddresses;

  @NonNull
  public final TextView orderSum;

  /**
   * A nested list inside the card. It shows nothing until a layout manager and an adapter are set
   * on it, and this class sets neither.
   */
  @NonNull
  public final RecyclerView paymentItems;

  @NonNull
  public final TextView time;

  private HistoryRowNewBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView distanceInfo, @NonNull TextView endBalance, @NonNull Barrier headerBarrier,
      @NonNull LinearLayout llAddresses, @NonNull TextView orderSum,
      @NonNull RecyclerView paymentItems, @NonNull TextView time) {
    this.rootView = rootView;
    this.distanceInfo = distanceInfo;
    this.endBalance = endBalance;
    this.headerBarrier = headerBarrier;
    this.llAddresses = llAddresses;
    this.orderSum = orderSum;
    this.paymentItems = paymentItems;
    this.time = time;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryRowNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, addView is called on parent, so a null parent then fails.
   * Otherwise parent is used only to build the root's layout parameters.
   */
  @NonNull
  public static HistoryRowNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.history_row_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up distanceInfo, endBalance, headerBarrier, llAddresses, orderSum, paymentItems and time
   * in that order. For example, if only orderSum and time are missing, the error names orderSum
   * because the lookups stop there.
   */
  @NonNull
  public static HistoryRowNewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.distanceInfo;
      TextView distanceInfo = ViewBindings.findChildViewById(rootView, id);
      if (distanceInfo == null) {
        break missingId;
      }

      id = R.id.endBalance;
      TextView endBalance = ViewBindings.findChildViewById(rootView, id);
      if (endBalance == null) {
        break missingId;
      }

      id = R.id.headerBarrier;
      Barrier headerBarrier = ViewBindings.findChildViewById(rootView, id);
      if (headerBarrier == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.orderSum;
      TextView orderSum = ViewBindings.findChildViewById(rootView, id);
      if (orderSum == null) {
        break missingId;
      }

      id = R.id.paymentItems;
      RecyclerView paymentItems = ViewBindings.findChildViewById(rootView, id);
      if (paymentItems == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The cast to MaterialCardView runs only after all seven children were found.
      return new HistoryRowNewBinding((MaterialCardView) rootView, distanceInfo, endBalance,
          headerBarrier, llAddresses, orderSum, paymentItems, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
