/*
 * Inflates or wraps the taximeter_row layout and holds its LinearLayout root with three TextView
 * children. bind looks them up in the order tvMeasure, tvTitle, tvValue. It builds the instance
 * only when all three are found, and a missing one aborts with a NullPointerException naming it.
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

public final class TaximeterRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvMeasure;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvValue;

  private TaximeterRowBinding(@NonNull LinearLayout rootView, @NonNull TextView tvMeasure,
      @NonNull TextView tvTitle, @NonNull TextView tvValue) {
    this.rootView = rootView;
    this.tvMeasure = tvMeasure;
    this.tvTitle = tvTitle;
    this.tvValue = tvValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaximeterRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaximeterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the layout root instead of parent. attachToParent is then applied
    // by addView, so it needs a non-null parent.
    View root = inflater.inflate(R.layout.taximeter_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaximeterRowBinding bind(@NonNull View rootView) {
    int id;
    // The block is left at the first null lookup with id still holding that view's id. For
    // example, if tvMeasure and tvTitle resolve but tvValue does not, the message names tvValue's
    // resource.
    missingId: {
      id = R.id.tvMeasure;
      TextView tvMeasure = ViewBindings.findChildViewById(rootView, id);
      if (tvMeasure == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvValue;
      TextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a LinearLayout.
      return new TaximeterRowBinding((LinearLayout) rootView, tvMeasure, tvTitle, tvValue);
    }
    // Converts the missing id into its package:type/entry resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
