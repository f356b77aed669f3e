/*
 * Binds the withdraw-money screen's views to typed fields, so callers can reach each child view
 * without looking it up by id. inflate builds the view tree from R.layout.withdraw_money_fragment,
 * attaches it to a parent if asked, and hands the root to bind. bind finds each child by id, in a
 * fixed order, and passes all of them to the private constructor. If any id is not found, no
 * binding is created and a NullPointerException names that id. The finished object holds final
 * references, so they keep pointing at the same views for as long as the object is in use.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Each public field has the same name as the R.id constant that bind looks up for it, and its type
 * is the class that the lookup assigns. Renaming an id in the layout means changing both the
 * lookup and the field, or the code no longer compiles.
 */
public final class WithdrawMoneyFragmentBinding implements ViewBinding {
  /**
   * The top view given to bind, cast to ConstraintLayout. It is private and reachable only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier addButtonsBarrier;

  @NonNull
  public final MaterialButton bAddCard;

  @NonNull
  public final MaterialButton bAddSBP;

  @NonNull
  public final Barrier bPendingTransactions;

  @NonNull
  public final MaterialButton bRefresh;

  @NonNull
  public final Barrier bResContainer;

  @NonNull
  public final TextView balance;

  @NonNull
  public final TextView balanceTitle;

  @NonNull
  public final TextView comissionInfo;

  @NonNull
  public final MaterialCardView errorContainer;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton payButton;

  @NonNull
  public final RecyclerView paymentsList;

  @NonNull
  public final TextView pendingTransactionsTitle;

  /**
   * The name is spelled the same as its layout id, R.id.pendingTransactiosList, so that the
   * binding and the layout stay matched.
   */
  @NonNull
  public final RecyclerView pendingTransactiosList;

  @NonNull
  public final TextView result;

  @NonNull
  public final MaterialCardView resultContainer;

  @NonNull
  public final Space spacer;

  @NonNull
  public final TextInputLayout summLayout;

  @NonNull
  public final TextInputEditText summText;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvCurrency;

  @NonNull
  public final TextView tvNoPendingTransactions;

  /**
   * bind is the only caller, and it passes only values it has already checked for null. The
   * constructor itself stores each reference without checking it.
   */
  private WithdrawMoneyFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier addButtonsBarrier, @NonNull MaterialButton bAddCard,
      @NonNull MaterialButton bAddSBP, @NonNull Barrier bPendingTransactions,
      @NonNull MaterialButton bRefresh, @NonNull Barrier bResContainer, @NonNull TextView balance,
      @NonNull TextView balanceTitle, @NonNull TextView comissionInfo,
      @NonNull MaterialCardView errorContainer, @NonNull TextView errorText,
      @NonNull MaterialButton payButton, @NonNull RecyclerView paymentsList,
      @NonNull TextView pendingTransactionsTitle, @NonNull RecyclerView pendingTransactiosList,
      @NonNull TextView result, @NonNull MaterialCardView resultContainer, @NonNull Space spacer,
      @NonNull TextInputLayout summLayout, @NonNull TextInputEditText summText,
      @NonNull TextView title, @NonNull TextView tvCurrency,
      @NonNull TextView tvNoPendingTransactions) {
    this.rootView = rootView;
    this.addButtonsBarrier = addButtonsBarrier;
    this.bAddCard = bAddCard;
    this.bAddSBP = bAddSBP;
    this.bPendingTransactions = bPendingTransactions;
    this.bRefresh = bRefresh;
    this.bResContainer = bResContainer;
    this.balance = balance;
    this.balanceTitle = balanceTitle;
    this.comissionInfo = comissionInfo;
    this.errorContainer = errorContainer;
    this.errorText = errorText;
    this.payButton = payButton;
    this.paymentsList = paymentsList;
    this.pendingTransactionsTitle = pendingTransactionsTitle;
    this.pendingTransactiosList = pendingTransactiosList;
    this.result = result;
    this.resultContainer = resultContainer;
    this.spacer = spacer;
    this.summLayout = summLayout;
    this.summText = summText;
    this.title = title;
    this.tvCurrency = tvCurrency;
    this.tvNoPendingTransactions = tvNoPendingTransactions;
  }

  /**
   * Returns the same instance that bind received, which is the view a caller places on screen. The
   * child fields are all found in the tree under it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false. With no parent, the LayoutInflater does not turn the root's
   * layout_* attributes into LayoutParams; those are set later, when some container adds the view.
   */
  @NonNull
  public static WithdrawMoneyFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WithdrawMoneyFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the parent is used only to build the root's
    // LayoutParams. Attaching is a separate step below.
    View root = inflater.inflate(R.layout.withdraw_money_fragment, parent, false);
    // If attachToParent is true and parent is null, parent.addView throws a NullPointerException.
    // Callers that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Once inflated, the tree goes through the same id checks as a view from any other source, and
    // a missing id throws here as well.
    return bind(root);
  }

  /**
   * The precondition is that rootView must be a ConstraintLayout, or the cast in the return throws
   * ClassCastException. The lookups run in the order the fields are declared, and the first null
   * stops the search. Views found before it are dropped, and no binding is made.
   */
  @NonNull
  public static WithdrawMoneyFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // Leaving the block with break skips the return, so control only reaches the code after the
    // block when a lookup has failed.
    missingId: {
      // Worked case: if addButtonsBarrier is found but bAddCard is not, id still holds
      // R.id.bAddCard when the break runs. The error therefore names bAddCard, not an id checked
      // earlier.
      id = R.id.addButtonsBarrier;
      // The result goes into a variable of declared type Barrier. If the view with this id is some
      // other class, the assignment throws ClassCastException rather than returning null.
      Barrier addButtonsBarrier = ViewBindings.findChildViewById(rootView, id);
      if (addButtonsBarrier == null) {
        break missingId;
      }

      id = R.id.bAddCard;
      MaterialButton bAddCard = ViewBindings.findChildViewById(rootView, id);
      if (bAddCard == null) {
        break missingId;
      }

      id = R.id.bAddSBP;
      MaterialButton bAddSBP = ViewBindings.findChildViewById(rootView, id);
      if (bAddSBP == null) {
        break missingId;
      }

      id = R.id.bPendingTransactions;
      Barrier bPendingTransactions = ViewBindings.findChildViewById(rootView, id);
      if (bPendingTransactions == null) {
        break missingId;
      }

      id = R.id.bRefresh;
      MaterialButton bRefresh = ViewBindings.findChildViewById(rootView, id);
      if (bRefresh == null) {
        break missingId;
      }

      id = R.id.bResContainer;
      Barrier bResContainer = ViewBindings.findChildViewById(rootView, id);
      if (bResContainer == null) {
        break missingId;
      }

      id = R.id.balance;
      TextView balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.balanceTitle;
      TextView balanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (balanceTitle == null) {
        break missingId;
      }

      id = R.id.comissionInfo;
      TextView comissionInfo = ViewBindings.findChildViewById(rootView, id);
      if (comissionInfo == null) {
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

      id = R.id.pendingTransactionsTitle;
      TextView pendingTransactionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (pendingTransactionsTitle == null) {
        break missingId;
      }

      id = R.id.pendingTransactiosList;
      RecyclerView pendingTransactiosList = ViewBindings.findChildViewById(rootView, id);
      if (pendingTransactiosList == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      id = R.id.resultContainer;
      MaterialCardView resultContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.spacer;
      Space spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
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

      id = R.id.tvNoPendingTransactions;
      TextView tvNoPendingTransactions = ViewBindings.findChildViewById(rootView, id);
      if (tvNoPendingTransactions == null) {
        break missingId;
      }

      // Every local here has already passed its null check. The only cast left to fail is the one
      // on rootView.
      return new WithdrawMoneyFragmentBinding((ConstraintLayout) rootView, addButtonsBarrier,
          bAddCard, bAddSBP, bPendingTransactions, bRefresh, bResContainer, balance, balanceTitle,
          comissionInfo, errorContainer, errorText, payButton, paymentsList,
          pendingTransactionsTitle, pendingTransactiosList, result, resultContainer, spacer,
          summLayout, summText, title, tvCurrency, tvNoPendingTransactions);
    }
    // getResourceName returns "package:type/entry", for example
    // "ru.talmefen.tadriver.nonmarket:id/bAddCard", which names the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown, not a custom exception, so callers see a missing view as
    // that type. The message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
