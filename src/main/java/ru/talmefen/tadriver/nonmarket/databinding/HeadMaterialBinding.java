/*
 * Wraps a view tree from the head_material layout, whose root is a FrameLayout, and exposes its
 * named children as typed final fields. As in the other binding, the inflate methods create the
 * tree and hand it to bind. bind looks up each child by id and throws with the first missing id's
 * name before any instance is built. One field, flToolbarBackground, is not looked up: bind takes
 * it to be the root itself, so that field and getRoot return the same object.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class HeadMaterialBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout ConnectionStatusLayout;

  @NonNull
  public final TextView ConnectionStatusText;

  @NonNull
  public final TextView accuracyStr;

  /**
   * Holds the root FrameLayout itself, the same object as rootView, rather than a descendant.
   */
  @NonNull
  public final FrameLayout flToolbarBackground;

  /**
   * Typed as a plain View, so the lookup accepts any view class under this id and no cast can fail
   * for it.
   */
  @NonNull
  public final View hbIndicator;

  @NonNull
  public final ImageView ivBalanceNotify;

  @NonNull
  public final ImageView ivGSPStatus;

  @NonNull
  public final ImageView ivNewMessage;

  @NonNull
  public final ImageView ivOBDIcon;

  @NonNull
  public final ImageView ivShiftNotify;

  @NonNull
  public final LinearLayout llQueueLayout;

  @NonNull
  public final TextView queueStr;

  @NonNull
  public final Toolbar tbMain;

  @NonNull
  public final Button tvBackTimer;

  @NonNull
  public final FrameLayout vBalanceNotify;

  @NonNull
  public final FrameLayout vNewMessageContainer;

  @NonNull
  public final FrameLayout vShiftNotifiy;

  /**
   * Only bind calls this, after every lookup has succeeded; flToolbarBackground arrives as the
   * same reference as rootView.
   */
  private HeadMaterialBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout ConnectionStatusLayout, @NonNull TextView ConnectionStatusText,
      @NonNull TextView accuracyStr, @NonNull FrameLayout flToolbarBackground,
      @NonNull View hbIndicator, @NonNull ImageView ivBalanceNotify,
      @NonNull ImageView ivGSPStatus, @NonNull ImageView ivNewMessage,
      @NonNull ImageView ivOBDIcon, @NonNull ImageView ivShiftNotify,
      @NonNull LinearLayout llQueueLayout, @NonNull TextView queueStr, @NonNull Toolbar tbMain,
      @NonNull Button tvBackTimer, @NonNull FrameLayout vBalanceNotify,
      @NonNull FrameLayout vNewMessageContainer, @NonNull FrameLayout vShiftNotifiy) {
    this.rootView = rootView;
    this.ConnectionStatusLayout = ConnectionStatusLayout;
    this.ConnectionStatusText = ConnectionStatusText;
    this.accuracyStr = accuracyStr;
    this.flToolbarBackground = flToolbarBackground;
    this.hbIndicator = hbIndicator;
    this.ivBalanceNotify = ivBalanceNotify;
    this.ivGSPStatus = ivGSPStatus;
    this.ivNewMessage = ivNewMessage;
    this.ivOBDIcon = ivOBDIcon;
    this.ivShiftNotify = ivShiftNotify;
    this.llQueueLayout = llQueueLayout;
    this.queueStr = queueStr;
    this.tbMain = tbMain;
    this.tvBackTimer = tvBackTimer;
    this.vBalanceNotify = vBalanceNotify;
    this.vNewMessageContainer = vNewMessageContainer;
    this.vShiftNotifiy = vShiftNotifiy;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach the root; the caller decides where the root goes.
   */
  @NonNull
  public static HeadMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeadMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters. Attaching happens below, so bind gets the
    // inflated root and not the parent, which the inflater would return with an attach flag of
    // true.
    View root = inflater.inflate(R.layout.head_material, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it; the view
    // stays attached even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an existing head_material tree. rootView must be a FrameLayout, because it is cast to
   * that type both for flToolbarBackground and for the constructor.
   */
  @NonNull
  public static HeadMaterialBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // with its id so the exception can name it.
    int id;
    missingId: {
      id = R.id.ConnectionStatusLayout;
      LinearLayout ConnectionStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (ConnectionStatusLayout == null) {
        break missingId;
      }

      id = R.id.ConnectionStatusText;
      TextView ConnectionStatusText = ViewBindings.findChildViewById(rootView, id);
      if (ConnectionStatusText == null) {
        break missingId;
      }

      id = R.id.accuracyStr;
      TextView accuracyStr = ViewBindings.findChildViewById(rootView, id);
      if (accuracyStr == null) {
        break missingId;
      }

      // No lookup is done here: findChildViewById searches only the root's descendants, and this
      // field is taken as the root directly. The cast runs after the first three lookups, so a
      // root of another type that has those three children fails here with ClassCastException. If
      // any of the three is missing, the missing-view exception comes first.
      FrameLayout flToolbarBackground = (FrameLayout) rootView;

      id = R.id.hbIndicator;
      View hbIndicator = ViewBindings.findChildViewById(rootView, id);
      if (hbIndicator == null) {
        break missingId;
      }

      id = R.id.ivBalanceNotify;
      ImageView ivBalanceNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivBalanceNotify == null) {
        break missingId;
      }

      id = R.id.ivGSPStatus;
      ImageView ivGSPStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivGSPStatus == null) {
        break missingId;
      }

      id = R.id.ivNewMessage;
      ImageView ivNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (ivNewMessage == null) {
        break missingId;
      }

      id = R.id.ivOBDIcon;
      ImageView ivOBDIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivOBDIcon == null) {
        break missingId;
      }

      id = R.id.ivShiftNotify;
      ImageView ivShiftNotify = ViewBindings.findChildViewById(rootView, id);
      if (ivShiftNotify == null) {
        break missingId;
      }

      id = R.id.llQueueLayout;
      LinearLayout llQueueLayout = ViewBindings.findChildViewById(rootView, id);
      if (llQueueLayout == null) {
        break missingId;
      }

      id = R.id.queueStr;
      TextView queueStr = ViewBindings.findChildViewById(rootView, id);
      if (queueStr == null) {
        break missingId;
      }

      id = R.id.tbMain;
      // Toolbar here is the AppCompat widget class, so a platform android.widget.Toolbar under
      // this id would fail the cast.
      Toolbar tbMain = ViewBindings.findChildViewById(rootView, id);
      if (tbMain == null) {
        break missingId;
      }

      id = R.id.tvBackTimer;
      Button tvBackTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvBackTimer == null) {
        break missingId;
      }

      id = R.id.vBalanceNotify;
      FrameLayout vBalanceNotify = ViewBindings.findChildViewById(rootView, id);
      if (vBalanceNotify == null) {
        break missingId;
      }

      id = R.id.vNewMessageContainer;
      FrameLayout vNewMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (vNewMessageContainer == null) {
        break missingId;
      }

      id = R.id.vShiftNotifiy;
      FrameLayout vShiftNotifiy = ViewBindings.findChildViewById(rootView, id);
      if (vShiftNotifiy == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The root is cast again for the constructor, and
      // this cast cannot fail at this point because the same cast already passed earlier.
      return new HeadMaterialBinding((FrameLayout) rootView, ConnectionStatusLayout,
          ConnectionStatusText, accuracyStr, flToolbarBackground, hbIndicator, ivBalanceNotify,
          ivGSPStatus, ivNewMessage, ivOBDIcon, ivShiftNotify, llQueueLayout, queueStr, tbMain,
          tvBackTimer, vBalanceNotify, vNewMessageContainer, vShiftNotifiy);
    }
    // id holds the id of the lookup that failed, converted to its full resource name for the
    // message; for instance, a missing tbMain gives a message ending in tbMain's qualified id
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
