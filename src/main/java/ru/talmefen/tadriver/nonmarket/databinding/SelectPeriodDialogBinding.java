/*
 * Binds the select_period_dialog layout: a ConstraintLayout root holding one ListView,
 * periodsListView. Callers either inflate it through inflate or pass an existing view to bind,
 * then use periodsListView directly. bind throws if that list is absent from the tree.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class SelectPeriodDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ListView periodsListView;

  private SelectPeriodDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ListView periodsListView) {
    this.rootView = rootView;
    this.periodsListView = periodsListView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectPeriodDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must attach getRoot, for example as a dialog's content
    // view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelectPeriodDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false means inflate returns the layout root rather than parent; attaching
    // happens below only when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.select_period_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectPeriodDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With one lookup, the label still gives a single exit for the error: the break jumps to the
    // throw with id set to periodsListView's id.
    missingId: {
      id = R.id.periodsListView;
      ListView periodsListView = ViewBindings.findChildViewById(rootView, id);
      if (periodsListView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new SelectPeriodDialogBinding((ConstraintLayout) rootView, periodsListView);
    }
    // The message reads "Missing required view with ID: " followed by the full name, in the form
    // package:id/periodsListView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
