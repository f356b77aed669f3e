/*
 * Wraps the menu_item layout, whose root view is itself the single TextView, so getRoot and
 * itemTitle return the same object. Both inflate overloads build the view and hand it to bind,
 * which only checks for null and casts.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.talmefen.tadriver.nonmarket.R;

public final class MenuItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView itemTitle;

  private MenuItemBinding(@NonNull TextView rootView, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_item, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true. The view is first inflated
      // unattached, with parent supplying layout params, and then added here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No child lookup happens here, because the root itself serves as itemTitle. A root that is
    // not a TextView fails with ClassCastException on this line.
    TextView itemTitle = (TextView) rootView;

    return new MenuItemBinding((TextView) rootView, itemTitle);
  }
}
