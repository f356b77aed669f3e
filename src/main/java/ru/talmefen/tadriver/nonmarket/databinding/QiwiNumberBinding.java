/*
 * Binds the qiwi_number layout, a LinearLayout root holding three TextViews and one EditText, to
 * final fields. inflate creates the view and passes it to bind. bind finds accuracy, note,
 * sumTitle and summText in that order and builds the instance only if all four exist.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class QiwiNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accuracy;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView sumTitle;

  /**
   * The only editable view in this binding. It is declared as EditText, so the XML element must be
   * an EditText or subclass.
   */
  @NonNull
  public final EditText summText;

  private QiwiNumberBinding(@NonNull LinearLayout rootView, @NonNull TextView accuracy,
      @NonNull TextView note, @NonNull TextView sumTitle, @NonNull EditText summText) {
    this.rootView = rootView;
    this.accuracy = accuracy;
    this.note = note;
    this.sumTitle = sumTitle;
    this.summText = summText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QiwiNumberBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing. The root's layout_ attributes are not applied
    // until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QiwiNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done after inflating so that bind receives the LinearLayout itself. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.qiwi_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QiwiNumberBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A null lookup breaks out with id still set. For example, a layout lacking sumTitle reports
    // id/sumTitle, and summText is never searched.
    missingId: {
      id = R.id.accuracy;
      TextView accuracy = ViewBindings.findChildViewById(rootView, id);
      if (accuracy == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.sumTitle;
      TextView sumTitle = ViewBindings.findChildViewById(rootView, id);
      if (sumTitle == null) {
        break missingId;
      }

      id = R.id.summText;
      EditText summText = ViewBindings.findChildViewById(rootView, id);
      if (summText == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout, even after all four lookups
      // pass.
      return new QiwiNumberBinding((LinearLayout) rootView, accuracy, note, sumTitle, summText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
