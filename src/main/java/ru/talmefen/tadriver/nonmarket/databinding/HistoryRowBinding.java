/*
 * Gives typed access to the three views of the history_row layout, whose root is a LinearLayout.
 * inflate builds the layout and passes its root to bind. bind checks commentStr, ibReceipt and
 * profitStr in that order and throws, naming the first one it cannot find. An instance therefore
 * exists only with all three fields set.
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

import com.google.android.material.button.MaterialButton;

import ru.talmefen.tadriver.nonmarket.R;

public final class HistoryRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final MaterialButton ibReceipt;

  @NonNull
  public final TextView profitStr;

  private HistoryRowBinding(@NonNull LinearLayout rootView, @NonNull TextView commentStr,
      @NonNull MaterialButton ibReceipt, @NonNull TextView profitStr) {
    this.rootView = rootView;
    this.commentStr = commentStr;
    this.ibReceipt = ibReceipt;
    this.profitStr = profitStr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only shapes the root's layout parameters, because the inflater is always told not to
   * attach. When attachToParent is true, addView is called on parent, so parent must not be null.
   */
  @NonNull
  public static HistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryRowBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.ibReceipt;
      MaterialButton ibReceipt = ViewBindings.findChildViewById(rootView, id);
      if (ibReceipt == null) {
        break missingId;
      }

      id = R.id.profitStr;
      TextView profitStr = ViewBindings.findChildViewById(rootView, id);
      if (profitStr == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all three lookups succeed. A root of any other
      // class throws ClassCastException here.
      return new HistoryRowBinding((LinearLayout) rootView, commentStr, ibReceipt, profitStr);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
