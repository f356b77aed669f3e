/*
 * Wraps the select_time_btn layout, whose root is a single Button with no children to look up.
 * inflate builds the view and may attach it, and bind only checks for null and casts it.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.R;

public final class SelectTimeBtnBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private SelectTimeBtnBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectTimeBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTimeBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only to supply layout parameters; attaching happens in the next step, so
    // this returns the Button and not parent.
    View root = inflater.inflate(R.layout.select_time_btn, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectTimeBtnBinding bind(@NonNull View rootView) {
    // Checked by hand so a null root fails with the message rootView, not with an anonymous error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a Button throws ClassCastException here.
    return new SelectTimeBtnBinding((Button) rootView);
  }
}
