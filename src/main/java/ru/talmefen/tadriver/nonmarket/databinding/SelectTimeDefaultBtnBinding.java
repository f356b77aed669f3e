/*
 * Wraps the select_time_default_btn layout, whose root is one Button. It works like the other
 * single-Button binding: inflate builds the view and may add it to a parent, and bind checks it
 * for null, casts it, and keeps it as the root.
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

public final class SelectTimeDefaultBtnBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private SelectTimeDefaultBtnBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectTimeDefaultBtnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectTimeDefaultBtnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters; the returned view is the Button, because attaching
    // is left to the step below.
    View root = inflater.inflate(R.layout.select_time_default_btn, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectTimeDefaultBtnBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      // A null root fails with the message rootView instead of with the later cast.
      throw new NullPointerException("rootView");
    }

    // Any root view other than a Button throws ClassCastException at this cast.
    return new SelectTimeDefaultBtnBinding((Button) rootView);
  }
}
