/*
 * Inflates or wraps the wait_for_receipt layout, holding its LinearLayout root and one ImageView,
 * ivReceiptImage. inflate hands the new view to bind. bind requires that ImageView to be present
 * and otherwise throws a NullPointerException carrying its resource name.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class WaitForReceiptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivReceiptImage;

  private WaitForReceiptBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivReceiptImage) {
    this.rootView = rootView;
    this.ivReceiptImage = ivReceiptImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WaitForReceiptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaitForReceiptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater returns parent instead of the inflated view when it attaches. So inflation is
    // detached and attachment is done by addView, where a null parent with attachToParent true
    // throws.
    View root = inflater.inflate(R.layout.wait_for_receipt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaitForReceiptBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ivReceiptImage;
      ImageView ivReceiptImage = ViewBindings.findChildViewById(rootView, id);
      if (ivReceiptImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new WaitForReceiptBinding((LinearLayout) rootView, ivReceiptImage);
    }
    // Reached only after the single lookup failed, so id here is R.id.ivReceiptImage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
