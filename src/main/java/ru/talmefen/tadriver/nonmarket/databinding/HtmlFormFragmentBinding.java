/*
 * Binds the html_form_fragment layout, whose only bound view is its WebView root, so the binding
 * has no child fields. inflate builds the layout and passes it to bind, which checks only for null
 * before casting.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.R;

public final class HtmlFormFragmentBinding implements ViewBinding {
  @NonNull
  private final WebView rootView;

  private HtmlFormFragmentBinding(@NonNull WebView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public WebView getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlFormFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlFormFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.html_form_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlFormFragmentBinding bind(@NonNull View rootView) {
    // Casting null never fails. Without this check a null root would be stored, and getRoot would
    // later return null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a WebView throws ClassCastException here.
    return new HtmlFormFragmentBinding((WebView) rootView);
  }
}
