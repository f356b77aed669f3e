/*
 * Binds the shift_row layout, whose root must be a LinearLayout, to its two TextViews so a caller
 * can fill a row without repeated id lookups. inflate creates the row and optionally adds it to a
 * parent. bind then finds both views and builds the immutable holder, or throws naming the first
 * id it could not find.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ShiftRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView additionalStr;

  @NonNull
  public final TextView shiftStr;

  private ShiftRowBinding(@NonNull LinearLayout rootView, @NonNull TextView additionalStr,
      @NonNull TextView shiftStr) {
    this.rootView = rootView;
    this.additionalStr = additionalStr;
    this.shiftStr = shiftStr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShiftRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShiftRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params, and attaching happens just below. attachToParent true
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.shift_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShiftRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // additionalStr is checked first, so if both views are absent the message names additionalStr.
    missingId: {
      id = R.id.additionalStr;
      TextView additionalStr = ViewBindings.findChildViewById(rootView, id);
      if (additionalStr == null) {
        break missingId;
      }

      id = R.id.shiftStr;
      TextView shiftStr = ViewBindings.findChildViewById(rootView, id);
      if (shiftStr == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the row's root is another class.
      return new ShiftRowBinding((LinearLayout) rootView, additionalStr, shiftStr);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
