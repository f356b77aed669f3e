/*
 * Wraps the dialog_order_list layout, whose root is itself a RecyclerView, so the binding holds
 * one view under two names: rootView and lvOrders.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.R;

public final class DialogOrderListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView lvOrders;

  private DialogOrderListBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView lvOrders) {
    this.rootView = rootView;
    this.lvOrders = lvOrders;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOrderListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOrderListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so that bind always gets the list itself and not the
    // parent.
    View root = inflater.inflate(R.layout.dialog_order_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There is no child search here. After an explicit null check, the root is cast and used for
   * both fields, so a root of any other class throws ClassCastException instead of a missing-id
   * error.
   */
  @NonNull
  public static DialogOrderListBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RecyclerView lvOrders = (RecyclerView) rootView;

    return new DialogOrderListBinding((RecyclerView) rootView, lvOrders);
  }
}
