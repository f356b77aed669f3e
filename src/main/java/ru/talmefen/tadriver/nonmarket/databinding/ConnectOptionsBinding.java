/*
 * Binds the views of the connect_options layout, whose root must be a LinearLayout. Both inflate
 * methods build the view tree and pass its root to bind, which finds four required descendant
 * views and stores them with the root in final fields. If any of the four is missing, binding
 * stops with a NullPointerException that names that view's resource.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class ConnectOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText ip1Str;

  @NonNull
  public final EditText ip2Str;

  @NonNull
  public final TextInputLayout tilIp1Str;

  @NonNull
  public final TextInputLayout tilIp2Str;

  private ConnectOptionsBinding(@NonNull LinearLayout rootView, @NonNull EditText ip1Str,
      @NonNull EditText ip2Str, @NonNull TextInputLayout tilIp1Str,
      @NonNull TextInputLayout tilIp2Str) {
    this.rootView = rootView;
    this.ip1Str = ip1Str;
    this.ip2Str = ip2Str;
    this.tilIp1Str = tilIp1Str;
    this.tilIp2Str = tilIp2Str;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it, and attaching is
    // done below. parent must therefore be non-null whenever attachToParent is true, or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.connect_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectOptionsBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds its resource id for the error message.
    int id;
    // Each failed lookup breaks out of this labeled block, which skips the return and falls
    // through to the throw. For example, if ip1Str is found but ip2Str is not, id still holds
    // R.id.ip2Str when control leaves.
    missingId: {
      id = R.id.ip1Str;
      EditText ip1Str = ViewBindings.findChildViewById(rootView, id);
      if (ip1Str == null) {
        break missingId;
      }

      id = R.id.ip2Str;
      EditText ip2Str = ViewBindings.findChildViewById(rootView, id);
      if (ip2Str == null) {
        break missingId;
      }

      id = R.id.tilIp1Str;
      TextInputLayout tilIp1Str = ViewBindings.findChildViewById(rootView, id);
      if (tilIp1Str == null) {
        break missingId;
      }

      id = R.id.tilIp2Str;
      TextInputLayout tilIp2Str = ViewBindings.findChildViewById(rootView, id);
      if (tilIp2Str == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when all four
      // children were found.
      return new ConnectOptionsBinding((LinearLayout) rootView, ip1Str, ip2Str, tilIp1Str,
          tilIp2Str);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
