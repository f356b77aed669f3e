/*
 * Inflates or wraps the units_list layout, keeping its LinearLayout root and the single ListView
 * unitsListView. bind creates the instance only when that ListView is found under the root.
 * Otherwise it throws a NullPointerException naming unitsListView's resource.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class UnitsListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView unitsListView;

  private UnitsListBinding(@NonNull LinearLayout rootView, @NonNull ListView unitsListView) {
    this.rootView = rootView;
    this.unitsListView = unitsListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UnitsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UnitsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation returns the LinearLayout root rather than parent. attachToParent true
    // with a null parent throws at addView.
    View root = inflater.inflate(R.layout.units_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UnitsListBinding bind(@NonNull View rootView) {
    int id;
    // With one lookup, the only id the error path can report is R.id.unitsListView.
    missingId: {
      id = R.id.unitsListView;
      ListView unitsListView = ViewBindings.findChildViewById(rootView, id);
      if (unitsListView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new UnitsListBinding((LinearLayout) rootView, unitsListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
