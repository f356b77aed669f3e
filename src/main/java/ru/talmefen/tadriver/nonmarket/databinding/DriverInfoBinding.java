/*
 * Gives typed access to the driver_info layout: an image, three LinearLayout rows, a barrier and a
 * set of text views. Either inflate method builds the tree from that resource and passes the root
 * to bind. bind looks up each required child by id and hands them all to the private constructor.
 * An instance exists only when every listed view was found, and its references do not change
 * afterwards.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class DriverInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every field below is filled by bind from a child of the root with the matching id, and shares
   * that view object with the live tree.
   */
  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final ImageView ivDriver;

  @NonNull
  public final LinearLayout llBalance;

  @NonNull
  public final LinearLayout llRating;

  @NonNull
  public final LinearLayout llShift;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvBalanceTitle;

  @NonNull
  public final TextView tvCarInfo;

  @NonNull
  public final TextView tvCarNumber;

  @NonNull
  public final TextView tvDriverLogin;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvRatingTitle;

  @NonNull
  public final TextView tvShift;

  @NonNull
  public final TextView tvShiftTitle;

  /**
   * Private, so only bind creates instances, and only after it has checked each argument against
   * null.
   */
  private DriverInfoBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier2,
      @NonNull ImageView ivDriver, @NonNull LinearLayout llBalance, @NonNull LinearLayout llRating,
      @NonNull LinearLayout llShift, @NonNull TextView tvBalance, @NonNull TextView tvBalanceTitle,
      @NonNull TextView tvCarInfo, @NonNull TextView tvCarNumber, @NonNull TextView tvDriverLogin,
      @NonNull TextView tvRating, @NonNull TextView tvRatingTitle, @NonNull TextView tvShift,
      @NonNull TextView tvShiftTitle) {
    this.rootView = rootView;
    this.barrier2 = barrier2;
    this.ivDriver = ivDriver;
    this.llBalance = llBalance;
    this.llRating = llRating;
    this.llShift = llShift;
    this.tvBalance = tvBalance;
    this.tvBalanceTitle = tvBalanceTitle;
    this.tvCarInfo = tvCarInfo;
    this.tvCarNumber = tvCarNumber;
    this.tvDriverLogin = tvDriverLogin;
    this.tvRating = tvRating;
    this.tvRatingTitle = tvRatingTitle;
    this.tvShift = tvShift;
    this.tvShiftTitle = tvShiftTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root's layout_ attributes are not turned into layout parameters
   * until the caller places the view.
   */
  @NonNull
  public static DriverInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater and attaches by hand, so the returned root is the layout's own
   * ConstraintLayout rather than the parent. An attachToParent of true needs a non-null parent.
   */
  @NonNull
  public static DriverInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.driver_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the fourteen ids in a fixed order and stops at the first absent one. For example, if
   * tvRating is missing, the ten lookups before it succeed, the block exits with id equal to
   * R.id.tvRating, and the exception reports that name.
   */
  @NonNull
  public static DriverInfoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this label skips the return and lands on the exception, with id holding the
    // value that failed.
    missingId: {
      id = R.id.barrier2;
      // Only descendants of rootView are searched; a view with this id outside that tree does not
      // count.
      Barrier barrier2 = ViewBindings.findChildViewById(rootView, id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.ivDriver;
      ImageView ivDriver = ViewBindings.findChildViewById(rootView, id);
      if (ivDriver == null) {
        break missingId;
      }

      id = R.id.llBalance;
      LinearLayout llBalance = ViewBindings.findChildViewById(rootView, id);
      if (llBalance == null) {
        break missingId;
      }

      id = R.id.llRating;
      LinearLayout llRating = ViewBindings.findChildViewById(rootView, id);
      if (llRating == null) {
        break missingId;
      }

      id = R.id.llShift;
      LinearLayout llShift = ViewBindings.findChildViewById(rootView, id);
      if (llShift == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvBalanceTitle;
      TextView tvBalanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvBalanceTitle == null) {
        break missingId;
      }

      id = R.id.tvCarInfo;
      TextView tvCarInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvCarInfo == null) {
        break missingId;
      }

      id = R.id.tvCarNumber;
      TextView tvCarNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCarNumber == null) {
        break missingId;
      }

      id = R.id.tvDriverLogin;
      TextView tvDriverLogin = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverLogin == null) {
        break missingId;
      }

      id = R.id.tvRating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tvRatingTitle;
      TextView tvRatingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRatingTitle == null) {
        break missingId;
      }

      id = R.id.tvShift;
      TextView tvShift = ViewBindings.findChildViewById(rootView, id);
      if (tvShift == null) {
        break missingId;
      }

      id = R.id.tvShiftTitle;
      TextView tvShiftTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvShiftTitle == null) {
        break missingId;
      }

      // The root is cast here, so a root that is not a ConstraintLayout fails only after all
      // fourteen lookups pass.
      return new DriverInfoBinding((ConstraintLayout) rootView, barrier2, ivDriver, llBalance,
          llRating, llShift, tvBalance, tvBalanceTitle, tvCarInfo, tvCarNumber, tvDriverLogin,
          tvRating, tvRatingTitle, tvShift, tvShiftTitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message; no binding
    // is returned on this path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
