/*
 * Wraps a view tree inflated from the get_pass_layout resource and exposes its named children as
 * typed final fields, so callers reach them without repeated id searches. Callers either inflate
 * the layout through one of the two inflate methods or hand an already built tree to bind. Both
 * routes end in bind, which finds each child by id and only then calls the private constructor.
 * Construction either succeeds with every field set or fails with an exception naming the first id
 * it could not find, so no partly filled instance can exist. The class keeps no state beyond these
 * references and does not change the views it holds.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Each instance belongs to one view tree: two bind calls on the same root give instances that
 * point at the same view objects, while two separate inflations give unrelated views.
 */
public final class GetPassLayoutBinding implements ViewBinding {
  /**
   * The top of the tree, typed as ConstraintLayout because bind casts the root to that type; it is
   * private and reached through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Like every public field below, this is set once from a bind lookup under the id of the same
   * name and is non-null for the life of the instance.
   */
  @NonNull
  public final ImageButton bBack;

  @NonNull
  public final Button bGetAccountInfo;

  @NonNull
  public final Button bGetSMSCode;

  @NonNull
  public final ImageButton bRefreshCaptcha;

  @NonNull
  public final Button bResendCode;

  @NonNull
  public final Button bReturn;

  @NonNull
  public final Button bSendCode;

  @NonNull
  public final MaterialCardView cvStatus;

  @NonNull
  public final TextInputEditText etCaptcha;

  @NonNull
  public final TextInputEditText etPhoneNumber;

  @NonNull
  public final TextInputEditText etSMSCode;

  @NonNull
  public final MaterialCardView formCard;

  @NonNull
  public final ImageView ivCaptcha;

  @NonNull
  public final LinearLayout llChooseAccount;

  @NonNull
  public final LinearLayout llEnterCode;

  @NonNull
  public final LinearLayout llGetCode;

  @NonNull
  public final LinearLayout llResult;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final LinearProgressIndicator pbGetCapcha;

  @NonNull
  public final MaterialAutoCompleteTextView spAccounts;

  @NonNull
  public final LinearProgressIndicator statusProgress;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextInputLayout tilCaptcha;

  @NonNull
  public final TextInputLayout tilPhoneNumber;

  @NonNull
  public final TextInputLayout tilSMSCode;

  @NonNull
  public final TextView tvChooseAccountCaption;

  @NonNull
  public final TextView tvGetLoginsNotice;

  @NonNull
  public final TextView tvLogin;

  @NonNull
  public final TextView tvMessageSent;

  @NonNull
  public final TextView tvNoAccountFound;

  @NonNull
  public final TextView tvPassword;

  @NonNull
  public final TextView tvResendDelay;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null; the constructor itself only stores the references in the order given.
   */
  private GetPassLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton bBack,
      @NonNull Button bGetAccountInfo, @NonNull Button bGetSMSCode,
      @NonNull ImageButton bRefreshCaptcha, @NonNull Button bResendCode, @NonNull Button bReturn,
      @NonNull Button bSendCode, @NonNull MaterialCardView cvStatus,
      @NonNull TextInputEditText etCaptcha, @NonNull TextInputEditText etPhoneNumber,
      @NonNull TextInputEditText etSMSCode, @NonNull MaterialCardView formCard,
      @NonNull ImageView ivCaptcha, @NonNull LinearLayout llChooseAccount,
      @NonNull LinearLayout llEnterCode, @NonNull LinearLayout llGetCode,
      @NonNull LinearLayout llResult, @NonNull TextView mainTitle,
      @NonNull LinearProgressIndicator pbGetCapcha,
      @NonNull MaterialAutoCompleteTextView spAccounts,
      @NonNull LinearProgressIndicator statusProgress, @NonNull TextView statusText,
      @NonNull TextInputLayout tilCaptcha, @NonNull TextInputLayout tilPhoneNumber,
      @NonNull TextInputLayout tilSMSCode, @NonNull TextView tvChooseAccountCaption,
      @NonNull TextView tvGetLoginsNotice, @NonNull TextView tvLogin, @NonNull TextView tvMessageSent,
      @NonNull TextView tvNoAccountFound, @NonNull TextView tvPassword,
      @NonNull TextView tvResendDelay) {
    this.rootView = rootView;
    this.bBack = bBack;
    this.bGetAccountInfo = bGetAccountInfo;
    this.bGetSMSCode = bGetSMSCode;
    this.bRefreshCaptcha = bRefreshCaptcha;
    this.bResendCode = bResendCode;
    this.bReturn = bReturn;
    this.bSendCode = bSendCode;
    this.cvStatus = cvStatus;
    this.etCaptcha = etCaptcha;
    this.etPhoneNumber = etPhoneNumber;
    this.etSMSCode = etSMSCode;
    this.formCard = formCard;
    this.ivCaptcha = ivCaptcha;
    this.llChooseAccount = llChooseAccount;
    this.llEnterCode = llEnterCode;
    this.llGetCode = llGetCode;
    this.llResult = llResult;
    this.mainTitle = mainTitle;
    this.pbGetCapcha = pbGetCapcha;
    this.spAccounts = spAccounts;
    this.statusProgress = statusProgress;
    this.statusText = statusText;
    this.tilCaptcha = tilCaptcha;
    this.tilPhoneNumber = tilPhoneNumber;
    this.tilSMSCode = tilSMSCode;
    this.tvChooseAccountCaption = tvChooseAccountCaption;
    this.tvGetLoginsNotice = tvGetLoginsNotice;
    this.tvLogin = tvLogin;
    this.tvMessageSent = tvMessageSent;
    this.tvNoAccountFound = tvNoAccountFound;
    this.tvPassword = tvPassword;
    this.tvResendDelay = tvResendDelay;
  }

  /**
   * Returns the same root view that was passed to bind or produced by inflate, so showing this
   * view shows the whole layout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is not
   * attached anywhere; the caller decides where it goes.
   */
  @NonNull
  public static GetPassLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it; when attachToParent is true, parent must be non-null because
   * addView is called on it.
   */
  @NonNull
  public static GetPassLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout parameters for the root from that container,
    // while the false flag keeps it from attaching. Attaching is done explicitly below, so bind
    // always receives the new root itself; with an attach flag of true the inflater would return
    // the parent instead.
    View root = inflater.inflate(R.layout.get_pass_layout, parent, false);
    if (attachToParent) {
      // The root is added before binding, so if bind then throws, the view stays in the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds a tree that already exists, whether it was inflated here or elsewhere. rootView must be
   * the root of a get_pass_layout tree, because lookups only search its descendants and the root
   * itself is cast to ConstraintLayout at the end.
   */
  @NonNull
  public static GetPassLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id so the exception can name it.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when several children are missing only the first one in
      // this sequence is reported. For example, if both etCaptcha and tvLogin are absent, id still
      // holds R.id.etCaptcha when the block exits and the message names etCaptcha.
      id = R.id.bBack;
      // findChildViewById is generic and returns whatever view carries the id. Assigning the
      // result to an ImageButton local casts it, so a view of an unrelated class under this id
      // fails with ClassCastException rather than with the missing-view exception.
      ImageButton bBack = ViewBindings.findChildViewById(rootView, id);
      if (bBack == null) {
        break missingId;
      }

      id = R.id.bGetAccountInfo;
      Button bGetAccountInfo = ViewBindings.findChildViewById(rootView, id);
      if (bGetAccountInfo == null) {
        break missingId;
      }

      id = R.id.bGetSMSCode;
      Button bGetSMSCode = ViewBindings.findChildViewById(rootView, id);
      if (bGetSMSCode == null) {
        break missingId;
      }

      id = R.id.bRefreshCaptcha;
      ImageButton bRefreshCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (bRefreshCaptcha == null) {
        break missingId;
      }

      id = R.id.bResendCode;
      Button bResendCode = ViewBindings.findChildViewById(rootView, id);
      if (bResendCode == null) {
        break missingId;
      }

      id = R.id.bReturn;
      Button bReturn = ViewBindings.findChildViewById(rootView, id);
      if (bReturn == null) {
        break missingId;
      }

      id = R.id.bSendCode;
      Button bSendCode = ViewBindings.findChildViewById(rootView, id);
      if (bSendCode == null) {
        break missingId;
      }

      id = R.id.cvStatus;
      MaterialCardView cvStatus = ViewBindings.findChildViewById(rootView, id);
      if (cvStatus == null) {
        break missingId;
      }

      id = R.id.etCaptcha;
      TextInputEditText etCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (etCaptcha == null) {
        break missingId;
      }

      id = R.id.etPhoneNumber;
      TextInputEditText etPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (etPhoneNumber == null) {
        break missingId;
      }

      id = R.id.etSMSCode;
      TextInputEditText etSMSCode = ViewBindings.findChildViewById(rootView, id);
      if (etSMSCode == null) {
        break missingId;
      }

      id = R.id.formCard;
      MaterialCardView formCard = ViewBindings.findChildViewById(rootView, id);
      if (formCard == null) {
        break missingId;
      }

      id = R.id.ivCaptcha;
      ImageView ivCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (ivCaptcha == null) {
        break missingId;
      }

      id = R.id.llChooseAccount;
      LinearLayout llChooseAccount = ViewBindings.findChildViewById(rootView, id);
      if (llChooseAccount == null) {
        break missingId;
      }

      id = R.id.llEnterCode;
      LinearLayout llEnterCode = ViewBindings.findChildViewById(rootView, id);
      if (llEnterCode == null) {
        break missingId;
      }

      id = R.id.llGetCode;
      LinearLayout llGetCode = ViewBindings.findChildViewById(rootView, id);
      if (llGetCode == null) {
        break missingId;
      }

      id = R.id.llResult;
      LinearLayout llResult = ViewBindings.findChildViewById(rootView, id);
      if (llResult == null) {
        break missingId;
      }

      id = R.id.mainTitle;
      TextView mainTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainTitle == null) {
        break missingId;
      }

      id = R.id.pbGetCapcha;
      LinearProgressIndicator pbGetCapcha = ViewBindings.findChildViewById(rootView, id);
      if (pbGetCapcha == null) {
        break missingId;
      }

      id = R.id.spAccounts;
      MaterialAutoCompleteTextView spAccounts = ViewBindings.findChildViewById(rootView, id);
      if (spAccounts == null) {
        break missingId;
      }

      id = R.id.statusProgress;
      LinearProgressIndicator statusProgress = ViewBindings.findChildViewById(rootView, id);
      if (statusProgress == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tilCaptcha;
      TextInputLayout tilCaptcha = ViewBindings.findChildViewById(rootView, id);
      if (tilCaptcha == null) {
        break missingId;
      }

      id = R.id.tilPhoneNumber;
      TextInputLayout tilPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (tilPhoneNumber == null) {
        break missingId;
      }

      id = R.id.tilSMSCode;
      TextInputLayout tilSMSCode = ViewBindings.findChildViewById(rootView, id);
      if (tilSMSCode == null) {
        break missingId;
      }

      id = R.id.tvChooseAccountCaption;
      TextView tvChooseAccountCaption = ViewBindings.findChildViewById(rootView, id);
      if (tvChooseAccountCaption == null) {
        break missingId;
      }

      id = R.id.tvGetLoginsNotice;
      TextView tvGetLoginsNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvGetLoginsNotice == null) {
        break missingId;
      }

      id = R.id.tvLogin;
      TextView tvLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvLogin == null) {
        break missingId;
      }

      id = R.id.tvMessageSent;
      TextView tvMessageSent = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageSent == null) {
        break missingId;
      }

      id = R.id.tvNoAccountFound;
      TextView tvNoAccountFound = ViewBindings.findChildViewById(rootView, id);
      if (tvNoAccountFound == null) {
        break missingId;
      }

      id = R.id.tvPassword;
      TextView tvPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvPassword == null) {
        break missingId;
      }

      id = R.id.tvResendDelay;
      TextView tvResendDelay = ViewBindings.findChildViewById(rootView, id);
      if (tvResendDelay == null) {
        break missingId;
      }

      // Reached only when every lookup found a view. The root cast happens here, after all
      // lookups, so a root of the wrong type passes every id check and then fails with
      // ClassCastException.
      return new GetPassLayoutBinding((ConstraintLayout) rootView, bBack, bGetAccountInfo,
          bGetSMSCode, bRefreshCaptcha, bResendCode, bReturn, bSendCode, cvStatus, etCaptcha,
          etPhoneNumber, etSMSCode, formCard, ivCaptcha, llChooseAccount, llEnterCode, llGetCode,
          llResult, mainTitle, pbGetCapcha, spAccounts, statusProgress, statusText, tilCaptcha,
          tilPhoneNumber, tilSMSCode, tvChooseAccountCaption, tvGetLoginsNotice, tvLogin,
          tvMessageSent, tvNoAccountFound, tvPassword, tvResendDelay);
    }
    // id still holds the resource id set just before the failed lookup. getResourceName turns it
    // into its full package:type/name form, so the message identifies the layout child instead of
    // showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException, not a resource or inflation exception, which
    // matters to any caller that tries to catch binding failures.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
