/*
 * Inflates or wraps the withdraw_money_add_sbp_payment_method layout. It keeps the
 * ConstraintLayout root and eight children: two TextInputEditTexts, two TextInputLayouts, a
 * CircularProgressIndicator, a RecyclerView and two TextViews. bind resolves the eight ids in
 * field order and builds the instance only if every one is found. The first absent id ends the
 * lookups and is reported by resource name in a NullPointerException. The private constructor
 * stores the references once in final fields, which callers then read from the returned instance.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class WithdrawMoneyAddSbpPaymentMethodBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText memberTitle;

  @NonNull
  public final TextInputLayout memberTitleLayout;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final TextInputEditText phoneText;

  @NonNull
  public final CircularProgressIndicator piInProgress;

  @NonNull
  public final RecyclerView rvMembers;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvInProgress;

  private WithdrawMoneyAddSbpPaymentMethodBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText memberTitle, @NonNull TextInputLayout memberTitleLayout,
      @NonNull TextInputLayout phoneLayout, @NonNull TextInputEditText phoneText,
      @NonNull CircularProgressIndicator piInProgress, @NonNull RecyclerView rvMembers,
      @NonNull TextView tvError, @NonNull TextView tvInProgress) {
    this.rootView = rootView;
    this.memberTitle = memberTitle;
    this.memberTitleLayout = memberTitleLayout;
    this.phoneLayout = phoneLayout;
    this.phoneText = phoneText;
    this.piInProgress = piInProgress;
    this.rvMembers = rvMembers;
    this.tvError = tvError;
    this.tvInProgress = tvInProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Overrides ViewBinding.getRoot with the narrower ConstraintLayout type, so callers need no
    // cast.
    return rootView;
  }

  @NonNull
  public static WithdrawMoneyAddSbpPaymentMethodBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the view is inflated without parent layout params and left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WithdrawMoneyAddSbpPaymentMethodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the ConstraintLayout root, which bind needs,
    // rather than parent.
    View root = inflater.inflate(R.layout.withdraw_money_add_sbp_payment_method, parent, false);
    if (attachToParent) {
      // Only runs for attachToParent true, and parent must then be non-null or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WithdrawMoneyAddSbpPaymentMethodBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup so the throw after the block can name it. For example, if
    // memberTitle through phoneText resolve but piInProgress is missing, id is R.id.piInProgress
    // at the break. In that case rvMembers, tvError and tvInProgress are never looked up.
    missingId: {
      id = R.id.memberTitle;
      TextInputEditText memberTitle = ViewBindings.findChildViewById(rootView, id);
      if (memberTitle == null) {
        break missingId;
      }

      id = R.id.memberTitleLayout;
      TextInputLayout memberTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (memberTitleLayout == null) {
        break missingId;
      }

      id = R.id.phoneLayout;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phoneText;
      TextInputEditText phoneText = ViewBindings.findChildViewById(rootView, id);
      if (phoneText == null) {
        break missingId;
      }

      id = R.id.piInProgress;
      CircularProgressIndicator piInProgress = ViewBindings.findChildViewById(rootView, id);
      if (piInProgress == null) {
        break missingId;
      }

      id = R.id.rvMembers;
      RecyclerView rvMembers = ViewBindings.findChildViewById(rootView, id);
      if (rvMembers == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvInProgress;
      TextView tvInProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvInProgress == null) {
        break missingId;
      }

      // Reached only with all eight references non-null. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new WithdrawMoneyAddSbpPaymentMethodBinding((ConstraintLayout) rootView, memberTitle,
          memberTitleLayout, phoneLayout, phoneText, piInProgress, rvMembers, tvError, tvInProgress);
    }
    // Converts the numeric id to its package:type/entry name. getResourceName throws
    // Resources.NotFoundException for an id with no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
