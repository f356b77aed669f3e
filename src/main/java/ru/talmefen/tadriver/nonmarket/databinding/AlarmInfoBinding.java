/*
 * Gives typed access to the alarm_info screen: a ConstraintLayout root with back and next buttons,
 * an illustration, and text views for the info text, the slide number and a timer. inflate builds
 * the view tree and hands its root to bind. bind looks up the six children in a fixed order and
 * either returns a binding holding all of them or throws. Callers read the public final fields
 * after construction, and no state is shared between instances.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class AlarmInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bBack;

  @NonNull
  public final Button bNext;

  @NonNull
  public final ImageView ivIllustration;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvSlideNumber;

  @NonNull
  public final TextView tvTimer;

  private AlarmInfoBinding(@NonNull ConstraintLayout rootView, @NonNull Button bBack,
      @NonNull Button bNext, @NonNull ImageView ivIllustration, @NonNull TextView tvInfo,
      @NonNull TextView tvSlideNumber, @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.bBack = bBack;
    this.bNext = bNext;
    this.ivIllustration = ivIllustration;
    this.tvInfo = tvInfo;
    this.tvSlideNumber = tvSlideNumber;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlarmInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself; when attachToParent is true the root is added to parent
   * afterwards, so parent must then be non-null.
   */
  @NonNull
  public static AlarmInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.alarm_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlarmInfoBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path while id still
    // holds the id that failed. Reaching the return means all six lookups succeeded. The lookup
    // order decides the message when several views are absent: with both bNext and tvTimer
    // missing, bNext is checked first and is the one reported.
    missingId: {
      id = R.id.bBack;
      Button bBack = ViewBindings.findChildViewById(rootView, id);
      if (bBack == null) {
        break missingId;
      }

      id = R.id.bNext;
      Button bNext = ViewBindings.findChildViewById(rootView, id);
      if (bNext == null) {
        break missingId;
      }

      id = R.id.ivIllustration;
      ImageView ivIllustration = ViewBindings.findChildViewById(rootView, id);
      if (ivIllustration == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvSlideNumber;
      TextView tvSlideNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvSlideNumber == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new AlarmInfoBinding((ConstraintLayout) rootView, bBack, bNext, ivIllustration, tvInfo,
          tvSlideNumber, tvTimer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
