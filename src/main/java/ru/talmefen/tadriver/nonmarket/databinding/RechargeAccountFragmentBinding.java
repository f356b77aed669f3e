/*
 * Holds typed references to the seventeen child views of the recharge_account_fragment layout and
 * to its ConstraintLayout root, so callers reach them as fields instead of repeated lookups. Both
 * inflate overloads build the view tree from the layout resource and hand it to bind. bind finds
 * every child by id and throws on the first one that is absent. Callers can also call bind
 * directly on a view inflated elsewhere. Once built, the object keeps the same view instances in
 * final fields and holds no other state.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class RechargeAccountFragmentBinding implements ViewBinding {
  /**
   * The root passed to bind, kept private and exposed only through getRoot, typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox cbSaveCardInfo;

  @NonNull
  public final TextView comissionInfo;

  @NonNull
  public final TextView companyInfo;

  @NonNull
  public final TextView companyInfoTitle;

  @NonNull
  public final MaterialCardView errorContainer;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputEditText etReceiptEmail;

  @NonNull
  public final MaterialButton infoLink;

  @NonNull
  public final TextView note2;

  @NonNull
  public final MaterialButton payButton;

  @NonNull
  public final RecyclerView paymentsList;

  @NonNull
  public final CircularProgressIndicator progressCircular;

  @NonNull
  public final TextInputLayout summLayout;

  @NonNull
  public final TextInputEditText summText;

  @NonNull
  public final TextInputLayout tilReceiptEmail;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvCurrency;

  /**
   * Private so instances come only from bind, which has already checked that every argument was
   * found and is non-null.
   */
  private RechargeAccountFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox cbSaveCardInfo, @NonNull TextView comissionInfo,
      @NonNull TextView companyInfo, @NonNull TextView companyInfoTitle,
      @NonNull MaterialCardView errorContainer, @NonNull TextView errorText,
      @NonNull TextInputEditText etReceiptEmail, @NonNull MaterialButton infoLink,
      @NonNull TextView note2, @NonNull MaterialButton payButton,
      @NonNull RecyclerView paymentsList, @NonNull CircularProgressIndicator progressCircular,
      @NonNull TextInputLayout summLayout, @NonNull TextInputEditText summText,
      @NonNull TextInputLayout tilReceiptEmail, @NonNull TextView title,
      @NonNull TextView tvCurrency) {
    this.rootView = rootView;
    this.cbSaveCardInfo = cbSaveCardInfo;
    this.comissionInfo = comissionInfo;
    this.companyInfo = companyInfo;
    this.companyInfoTitle = companyInfoTitle;
    this.errorContainer = errorContainer;
    this.errorText = errorText;
    this.etReceiptEmail = etReceiptEmail;
    this.infoLink = infoLink;
    this.note2 = note2;
    this.payButton = payButton;
    this.paymentsList = paymentsList;
    this.progressCircular = progressCircular;
    this.summLayout = summLayout;
    this.summText = summText;
    this.tilReceiptEmail = tilReceiptEmail;
    this.title = title;
    this.tvCurrency = tvCurrency;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must place getRoot into a container
   * itself; layout_ attributes on the root are not applied without a parent.
   */
  @NonNull
  public static RechargeAccountFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RechargeAccountFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from parent, yet still returns the new root rather than parent, which is the view bind must
    // receive.
    View root = inflater.inflate(R.layout.recharge_account_fragment, parent, false);
    // A true attachToParent requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RechargeAccountFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the resource id in id before its lookup, so a break leaves id naming
    // exactly the view that was not found. Lookups run in this fixed order and stop at the first
    // miss: if both title and tvCurrency are absent, only title is reported.
    missingId: {
      id = R.id.cbSaveCardInfo;
      CheckBox cbSaveCardInfo = ViewBindings.findChildViewById(rootView, id);
      if (cbSaveCardInfo == null) {
        break missingId;
      }

      id = R.id.comissionInfo;
      TextView comissionInfo = ViewBindings.findChildViewById(rootView, id);
      if (comissionInfo == null) {
        break missingId;
      }

      id = R.id.companyInfo;
      TextView companyInfo = ViewBindings.findChildViewById(rootView, id);
      if (companyInfo == null) {
        break missingId;
      }

      id = R.id.companyInfoTitle;
      TextView companyInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (companyInfoTitle == null) {
        break missingId;
      }

      id = R.id.errorContainer;
      MaterialCardView errorContainer = ViewBindings.findChildViewById(rootView, id);
      if (errorContainer == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.etReceiptEmail;
      TextInputEditText etReceiptEmail = ViewBindings.findChildViewById(rootView, id);
      if (etReceiptEmail == null) {
        break missingId;
      }

      // The Java name infoLink maps to the resource id info_link, so search the layout for the
      // underscored form.
      id = R.id.info_link;
      MaterialButton infoLink = ViewBindings.findChildViewById(rootView, id);
      if (infoLink == null) {
        break missingId;
      }

      id = R.id.note2;
      TextView note2 = ViewBindings.findChildViewById(rootView, id);
      if (note2 == null) {
        break missingId;
      }

      id = R.id.payButton;
      MaterialButton payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }

      id = R.id.paymentsList;
      RecyclerView paymentsList = ViewBindings.findChildViewById(rootView, id);
      if (paymentsList == null) {
        break missingId;
      }

      // Likewise progressCircular maps to the id progress_circular.
      id = R.id.progress_circular;
      CircularProgressIndicator progressCircular = ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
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

      id = R.id.tilReceiptEmail;
      TextInputLayout tilReceiptEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilReceiptEmail == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      // The cast runs only after all children are found; a root that is not a ConstraintLayout
      // throws ClassCastException here instead of the missing-view error.
      return new RechargeAccountFragmentBinding((ConstraintLayout) rootView, cbSaveCardInfo,
          comissionInfo, companyInfo, companyInfoTitle, errorContainer, errorText, etReceiptEmail,
          infoLink, note2, payButton, paymentsList, progressCircular, summLayout, summText,
          tilReceiptEmail, title, tvCurrency);
    }
    // Reached only through a break. getResourceName turns the int id into its full name
    // (package:type/entry) so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
