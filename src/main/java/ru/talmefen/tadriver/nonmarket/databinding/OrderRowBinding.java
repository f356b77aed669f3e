/*
 * Holds typed references to the views of the order_row layout so callers need not find them by id.
 * Both inflate overloads create the view and pass it to bind, and a caller can also call bind
 * directly on a view it already has. bind looks up all fifteen child views before the private
 * constructor runs, so a built instance never holds a null field. The root must be a
 * MaterialCardView, and every field is final.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

public final class OrderRowBinding implements ViewBinding {
  /**
   * The top-level view that getRoot returns. It is the view passed to bind, cast rather than
   * looked up.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Barrier bTime;

  @NonNull
  public final ConstraintLayout clParent;

  @NonNull
  public final TextView commentStr;

  @NonNull
  public final Button defaultBtn;

  @NonNull
  public final TextView driverTime;

  @NonNull
  public final TextView fixPriceStr;

  @NonNull
  public final ImageView ivwatch;

  @NonNull
  public final LinearLayout llAddresses;

  @NonNull
  public final TextView optionsTextRow;

  @NonNull
  public final ImageView orderIcon;

  @NonNull
  public final ImageView soundImageView;

  @NonNull
  public final TextView tvDefferedTime;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final View vAnim;

  @NonNull
  public final View vStatusIndicator;

  /**
   * Private so that bind is the only caller. bind calls it only after every lookup succeeded,
   * which is what makes the non-null marks on the fields hold.
   */
  private OrderRowBinding(@NonNull MaterialCardView rootView, @NonNull Barrier bTime,
      @NonNull ConstraintLayout clParent, @NonNull TextView commentStr, @NonNull Button defaultBtn,
      @NonNull TextView driverTime, @NonNull TextView fixPriceStr, @NonNull ImageView ivwatch,
      @NonNull LinearLayout llAddresses, @NonNull TextView optionsTextRow,
      @NonNull ImageView orderIcon, @NonNull ImageView soundImageView,
      @NonNull TextView tvDefferedTime, @NonNull TextView tvDistance, @NonNull View vAnim,
      @NonNull View vStatusIndicator) {
    this.rootView = rootView;
    this.bTime = bTime;
    this.clParent = clParent;
    this.commentStr = commentStr;
    this.defaultBtn = defaultBtn;
    this.driverTime = driverTime;
    this.fixPriceStr = fixPriceStr;
    this.ivwatch = ivwatch;
    this.llAddresses = llAddresses;
    this.optionsTextRow = optionsTextRow;
    this.orderIcon = orderIcon;
    this.soundImageView = soundImageView;
    this.tvDefferedTime = tvDefferedTime;
    this.tvDistance = tvDistance;
    this.vAnim = vAnim;
    this.vStatusIndicator = vStatusIndicator;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root's layout_ attributes from the XML have no container to apply
   * to. Use the three-argument form when the parent is known.
   */
  @NonNull
  public static OrderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by hand below because inflate
    // would return the parent, not the row root, if it attached.
    View root = inflater.inflate(R.layout.order_row, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, since addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast if any required child is absent, so a layout edit that drops or renames an id shows
   * up here rather than as a later null dereference.
   */
  @NonNull
  public static OrderRowBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A failed lookup breaks out of this block, skipping the return and reaching the throw with id
    // still set to the id being searched. Lookup order only decides which id is reported when
    // several are missing.
    missingId: {
      id = R.id.bTime;
      // findChildViewById searches the views beneath rootView, so the root's own id is never
      // matched. Its result is cast to the declared type, so a view of the wrong class throws
      // ClassCastException instead.
      Barrier bTime = ViewBindings.findChildViewById(rootView, id);
      if (bTime == null) {
        break missingId;
      }

      id = R.id.clParent;
      ConstraintLayout clParent = ViewBindings.findChildViewById(rootView, id);
      if (clParent == null) {
        break missingId;
      }

      id = R.id.commentStr;
      TextView commentStr = ViewBindings.findChildViewById(rootView, id);
      if (commentStr == null) {
        break missingId;
      }

      id = R.id.default_btn;
      Button defaultBtn = ViewBindings.findChildViewById(rootView, id);
      if (defaultBtn == null) {
        break missingId;
      }

      id = R.id.driver_time;
      TextView driverTime = ViewBindings.findChildViewById(rootView, id);
      if (driverTime == null) {
        break missingId;
      }

      id = R.id.fixPriceStr;
      TextView fixPriceStr = ViewBindings.findChildViewById(rootView, id);
      if (fixPriceStr == null) {
        break missingId;
      }

      id = R.id.ivwatch;
      ImageView ivwatch = ViewBindings.findChildViewById(rootView, id);
      if (ivwatch == null) {
        break missingId;
      }

      id = R.id.llAddresses;
      LinearLayout llAddresses = ViewBindings.findChildViewById(rootView, id);
      if (llAddresses == null) {
        break missingId;
      }

      id = R.id.optionsTextRow;
      TextView optionsTextRow = ViewBindings.findChildViewById(rootView, id);
      if (optionsTextRow == null) {
        break missingId;
      }

      id = R.id.order_icon;
      ImageView orderIcon = ViewBindings.findChildViewById(rootView, id);
      if (orderIcon == null) {
        break missingId;
      }

      id = R.id.soundImageView;
      ImageView soundImageView = ViewBindings.findChildViewById(rootView, id);
      if (soundImageView == null) {
        break missingId;
      }

      id = R.id.tvDefferedTime;
      TextView tvDefferedTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDefferedTime == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.vAnim;
      View vAnim = ViewBindings.findChildViewById(rootView, id);
      if (vAnim == null) {
        break missingId;
      }

      id = R.id.vStatusIndicator;
      View vStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (vStatusIndicator == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a MaterialCardView, even when every child was
      // found.
      return new OrderRowBinding((MaterialCardView) rootView, bTime, clParent, commentStr,
          defaultBtn, driverTime, fixPriceStr, ivwatch, llAddresses, optionsTextRow, orderIcon,
          soundImageView, tvDefferedTime, tvDistance, vAnim, vStatusIndicator);
    }
    // Example: if bTime and clParent are found but commentStr is not, id is R.id.commentStr and
    // the message ends with id/commentStr, because getResourceName returns the full
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
