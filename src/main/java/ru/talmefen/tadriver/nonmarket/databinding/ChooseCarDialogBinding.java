/*
 * Gives typed access to the choose_car_dialog layout, a RelativeLayout root containing a ListView
 * of cars. inflate builds the tree and bind requires the list to be present before returning a
 * binding.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ChooseCarDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView lvCars;

  private ChooseCarDialogBinding(@NonNull RelativeLayout rootView, @NonNull ListView lvCars) {
    this.rootView = rootView;
    this.lvCars = lvCars;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseCarDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseCarDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only contributes layout params here. Attaching happens separately below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.choose_car_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseCarDialogBinding bind(@NonNull View rootView) {
    // id is set before the lookup so the code after the block can name the failed view. With
    // lvCars the only required child, every missing-view error reports lvCars.
    int id;
    missingId: {
      id = R.id.lvCars;
      ListView lvCars = ViewBindings.findChildViewById(rootView, id);
      if (lvCars == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; another root type throws ClassCastException.
      return new ChooseCarDialogBinding((RelativeLayout) rootView, lvCars);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
