/*
 * Wraps a row layout whose root is a LinearLayout and exposes its radio button and three text
 * views as final fields. Both inflate overloads end in bind, and bind can also be called on a view
 * that already exists. bind looks up every child by id and either builds the binding or throws
 * with the name of the first child it could not find. An instance holds nothing beyond these view
 * references.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * A view binding for the {@code driver_service_dialog_item.xml} layout.
 */
public final class DriverServiceDialogItemBinding implements ViewBinding {

  /**
   * Returned by getRoot; this is the view bind received, cast to LinearLayout.
   */
  @NonNull private final LinearLayout rootView;

  @NonNull public final RadioButton checked;

  @NonNull public final TextView serviceHours;

  @NonNull public final TextView servicePrice;

  @NonNull public final TextView serviceTitle;

  private DriverServiceDialogItemBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton checked, @NonNull TextView serviceHours,
      @NonNull TextView servicePrice, @NonNull TextView serviceTitle) {
    this.rootView = rootView;
    this.checked = checked;
    this.serviceHours = serviceHours;
    this.servicePrice = servicePrice;
    this.serviceTitle = serviceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DriverServiceDialogItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot apply the root's layout_ attributes that depend on a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DriverServiceDialogItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params, and attaching is
    // done separately below, so the parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.driver_service_dialog_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DriverServiceDialogItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      // The id is set before each lookup, so after a break it still names the view that was
      // missing.
      id = R.id.checked;
      RadioButton checked = ViewBindings.findChildViewById(rootView, id);
      if (checked == null) {
        break missingId;
      }

      id = R.id.serviceHours;
      TextView serviceHours = ViewBindings.findChildViewById(rootView, id);
      if (serviceHours == null) {
        break missingId;
      }

      id = R.id.servicePrice;
      TextView servicePrice = ViewBindings.findChildViewById(rootView, id);
      if (servicePrice == null) {
        break missingId;
      }

      id = R.id.serviceTitle;
      TextView serviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (serviceTitle == null) {
        break missingId;
      }

      // The cast runs only after all four children are found, so a root of another type fails here
      // with ClassCastException.
      return new DriverServiceDialogItemBinding((LinearLayout) rootView, checked, serviceHours,
          servicePrice, serviceTitle);
    }
    // If serviceHours is absent, id still holds R.id.serviceHours, and the message ends with a
    // name of the form package:id/serviceHours.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
