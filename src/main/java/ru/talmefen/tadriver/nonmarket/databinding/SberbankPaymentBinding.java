/*
 * Gives typed access to the sberbank_payment layout: a ConstraintLayout root and seven child
 * views, including a text input layout with its edit text and several text views. inflate builds
 * the tree and defers to bind, which resolves each child by id in a fixed order and throws on the
 * first absent one. Several ids (info_link, note2, summLayout, summText, tvCurrency) also appear
 * in RechargeAccountFragmentBinding. Here, though, infoLink is typed as TextView rather than
 * MaterialButton, so code shared between the two must not assume button methods.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class SberbankPaymentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound to the resource id info_link.
   */
  @NonNull
  public final TextView infoLink;

  @NonNull
  public final TextView note1;

  @NonNull
  public final TextView note2;

  @NonNull
  public final TextView sumTitle;

  @NonNull
  public final TextInputLayout summLayout;

  @NonNull
  public final TextInputEditText summText;

  @NonNull
  public final TextView tvCurrency;

  private SberbankPaymentBinding(@NonNull ConstraintLayout rootView, @NonNull TextView infoLink,
      @NonNull TextView note1, @NonNull TextView note2, @NonNull TextView sumTitle,
      @NonNull TextInputLayout summLayout, @NonNull TextInputEditText summText,
      @NonNull TextView tvCurrency) {
    this.rootView = rootView;
    this.infoLink = infoLink;
    this.note1 = note1;
    this.note2 = note2;
    this.sumTitle = sumTitle;
    this.summLayout = summLayout;
    this.summText = summText;
    this.tvCurrency = tvCurrency;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SberbankPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the caller adds getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SberbankPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sberbank_payment, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SberbankPaymentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is updated before each lookup, so the throw after the block reports the view that failed,
    // and only the first one in this order.
    missingId: {
      id = R.id.info_link;
      TextView infoLink = ViewBindings.findChildViewById(rootView, id);
      if (infoLink == null) {
        break missingId;
      }

      id = R.id.note1;
      TextView note1 = ViewBindings.findChildViewById(rootView, id);
      if (note1 == null) {
        break missingId;
      }

      id = R.id.note2;
      TextView note2 = ViewBindings.findChildViewById(rootView, id);
      if (note2 == null) {
        break missingId;
      }

      id = R.id.sumTitle;
      TextView sumTitle = ViewBindings.findChildViewById(rootView, id);
      if (sumTitle == null) {
        break missingId;
      }

      id = R.id.summLayout;
      TextInputLayout summLayout = ViewBindings.findChildViewById(rootView, id);
      if (summLayout == null) {
        break missingId;
      }

      id = R.id.summText;
      TextInputEditText summText = ViewBindings.findChildViewById(rootView, id);
      if (summText == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      // Every child has been found by this point; the cast still throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new SberbankPaymentBinding((ConstraintLayout) rootView, infoLink, note1, note2,
          sumTitle, summLayout, summText, tvCurrency);
    }
    // Turns the numeric id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
