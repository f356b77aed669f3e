/*
 * Gives typed, non-null access to the views of the leave_feedback layout, whose root is a
 * FrameLayout holding eighteen child views with ids. Both inflate overloads inflate that layout
 * and pass its root to bind, which looks up every child by id and only then calls the private
 * constructor, so a binding exists only when all eighteen views were found. Callers that already
 * hold an inflated view can call bind directly, and getRoot returns that same root. Instances keep
 * no state besides these final references.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class LeaveFeedbackBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which narrows the ViewBinding return type to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button bBadLater;

  @NonNull
  public final Button bGoodLater;

  @NonNull
  public final Button bNo;

  @NonNull
  public final Button bNotSure;

  @NonNull
  public final Button bWriteFeedback;

  @NonNull
  public final Button bYes;

  @NonNull
  public final TextView badTitle;

  @NonNull
  public final CardView cvBad;

  @NonNull
  public final CardView cvFirst;

  @NonNull
  public final CardView cvGood;

  /**
   * The five star images are separate fields with nothing here grouping them, so code that treats
   * them as a row must name all five.
   */
  @NonNull
  public final ImageView iStar1;

  @NonNull
  public final ImageView iStar2;

  @NonNull
  public final ImageView iStar3;

  @NonNull
  public final ImageView iStar4;

  @NonNull
  public final ImageView iStar5;

  @NonNull
  public final Button ibPlayMarket;

  @NonNull
  public final TextView tvGoodTitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only caller; it stores the views exactly as bind found them, with no
   * checks of its own.
   */
  private LeaveFeedbackBinding(@NonNull FrameLayout rootView, @NonNull Button bBadLater,
      @NonNull Button bGoodLater, @NonNull Button bNo, @NonNull Button bNotSure,
      @NonNull Button bWriteFeedback, @NonNull Button bYes, @NonNull TextView badTitle,
      @NonNull CardView cvBad, @NonNull CardView cvFirst, @NonNull CardView cvGood,
      @NonNull ImageView iStar1, @NonNull ImageView iStar2, @NonNull ImageView iStar3,
      @NonNull ImageView iStar4, @NonNull ImageView iStar5, @NonNull Button ibPlayMarket,
      @NonNull TextView tvGoodTitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bBadLater = bBadLater;
    this.bGoodLater = bGoodLater;
    this.bNo = bNo;
    this.bNotSure = bNotSure;
    this.bWriteFeedback = bWriteFeedback;
    this.bYes = bYes;
    this.badTitle = badTitle;
    this.cvBad = cvBad;
    this.cvFirst = cvFirst;
    this.cvGood = cvGood;
    this.iStar1 = iStar1;
    this.iStar2 = iStar2;
    this.iStar3 = iStar3;
    this.iStar4 = iStar4;
    this.iStar5 = iStar5;
    this.ibPlayMarket = ibPlayMarket;
    this.tvGoodTitle = tvGoodTitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LeaveFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LeaveFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build fitting layout params; attaching is done
    // separately because with attachToRoot true the inflater would return the parent instead of
    // the new root that bind needs.
    View root = inflater.inflate(R.layout.leave_feedback, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LeaveFeedbackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in the order below, so when several views are missing only the first in this
    // order is named; if bBadLater and bGoodLater are found but bNo is not, id still holds the bNo
    // id when the block is left.
    missingId: {
      id = R.id.bBadLater;
      // findChildViewById searches the descendants of rootView, and its result is cast to the
      // declared type on assignment, so a view with this id but another class fails with
      // ClassCastException instead of being reported as missing.
      Button bBadLater = ViewBindings.findChildViewById(rootView, id);
      if (bBadLater == null) {
        break missingId;
      }

      id = R.id.bGoodLater;
      Button bGoodLater = ViewBindings.findChildViewById(rootView, id);
      if (bGoodLater == null) {
        break missingId;
      }

      id = R.id.bNo;
      Button bNo = ViewBindings.findChildViewById(rootView, id);
      if (bNo == null) {
        break missingId;
      }

      id = R.id.bNotSure;
      Button bNotSure = ViewBindings.findChildViewById(rootView, id);
      if (bNotSure == null) {
        break missingId;
      }

      id = R.id.bWriteFeedback;
      Button bWriteFeedback = ViewBindings.findChildViewById(rootView, id);
      if (bWriteFeedback == null) {
        break missingId;
      }

      id = R.id.bYes;
      Button bYes = ViewBindings.findChildViewById(rootView, id);
      if (bYes == null) {
        break missingId;
      }

      id = R.id.badTitle;
      TextView badTitle = ViewBindings.findChildViewById(rootView, id);
      if (badTitle == null) {
        break missingId;
      }

      id = R.id.cvBad;
      CardView cvBad = ViewBindings.findChildViewById(rootView, id);
      if (cvBad == null) {
        break missingId;
      }

      id = R.id.cvFirst;
      CardView cvFirst = ViewBindings.findChildViewById(rootView, id);
      if (cvFirst == null) {
        break missingId;
      }

      id = R.id.cvGood;
      CardView cvGood = ViewBindings.findChildViewById(rootView, id);
      if (cvGood == null) {
        break missingId;
      }

      id = R.id.iStar1;
      ImageView iStar1 = ViewBindings.findChildViewById(rootView, id);
      if (iStar1 == null) {
        break missingId;
      }

      id = R.id.iStar2;
      ImageView iStar2 = ViewBindings.findChildViewById(rootView, id);
      if (iStar2 == null) {
        break missingId;
      }

      id = R.id.iStar3;
      ImageView iStar3 = ViewBindings.findChildViewById(rootView, id);
      if (iStar3 == null) {
        break missingId;
      }

      id = R.id.iStar4;
      ImageView iStar4 = ViewBindings.findChildViewById(rootView, id);
      if (iStar4 == null) {
        break missingId;
      }

      id = R.id.iStar5;
      ImageView iStar5 = ViewBindings.findChildViewById(rootView, id);
      if (iStar5 == null) {
        break missingId;
      }

      id = R.id.ibPlayMarket;
      Button ibPlayMarket = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayMarket == null) {
        break missingId;
      }

      id = R.id.tvGoodTitle;
      TextView tvGoodTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGoodTitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeeded; the cast requires rootView itself to be
      // a FrameLayout, which holds for any view passed straight to bind as well.
      return new LeaveFeedbackBinding((FrameLayout) rootView, bBadLater, bGoodLater, bNo, bNotSure,
          bWriteFeedback, bYes, badTitle, cvBad, cvFirst, cvGood, iStar1, iStar2, iStar3, iStar4,
          iStar5, ibPlayMarket, tvGoodTitle, tvTitle);
    }
    // Turns the numeric id left by the failed lookup into its resource name, so in the bNo case
    // above the message names the bNo entry instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned; a missing view surfaces as this exception at bind time
    // instead of as a null field later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
