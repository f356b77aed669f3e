/*
 * Gives typed access to the card_widget layout. A MaterialCardView root wraps an inner
 * ConstraintLayout, a constraint Barrier, a logo image, a delete-card LinearLayout, and text views
 * for the number, the type and the remove label. inflate produces the view tree and bind resolves
 * all seven children by id before building the binding. If any child is absent, bind throws
 * instead of returning a partial binding, so the fields can be used without null checks.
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

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

public final class CardWidgetBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * A Barrier is a ConstraintLayout helper that is still a View, so it is found by id and required
   * like the visible children.
   */
  @NonNull
  public final Barrier cardBarrier;

  /**
   * This is an inner layout found by id under the card. It is a different object from getRoot(),
   * which returns the MaterialCardView itself.
   */
  @NonNull
  public final ConstraintLayout clRoot;

  @NonNull
  public final ImageView ivSBPLogo;

  @NonNull
  public final LinearLayout llDeleteCard;

  @NonNull
  public final TextView number;

  @NonNull
  public final TextView tvRemoveCardLabel;

  @NonNull
  public final TextView type;

  private CardWidgetBinding(@NonNull MaterialCardView rootView, @NonNull Barrier cardBarrier,
      @NonNull ConstraintLayout clRoot, @NonNull ImageView ivSBPLogo,
      @NonNull LinearLayout llDeleteCard, @NonNull TextView number,
      @NonNull TextView tvRemoveCardLabel, @NonNull TextView type) {
    this.rootView = rootView;
    this.cardBarrier = cardBarrier;
    this.clRoot = clRoot;
    this.ivSBPLogo = ivSBPLogo;
    this.llDeleteCard = llDeleteCard;
    this.number = number;
    this.tvRemoveCardLabel = tvRemoveCardLabel;
    this.type = type;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static CardWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself, so parent only provides layout params. The explicit
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.card_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardWidgetBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The seven lookups run in declaration order and stop at the first absent view. For example,
    // with both llDeleteCard and type missing, the error names llDeleteCard, because it is checked
    // at the fourth step and type at the seventh.
    missingId: {
      id = R.id.cardBarrier;
      Barrier cardBarrier = ViewBindings.findChildViewById(rootView, id);
      if (cardBarrier == null) {
        break missingId;
      }

      id = R.id.clRoot;
      ConstraintLayout clRoot = ViewBindings.findChildViewById(rootView, id);
      if (clRoot == null) {
        break missingId;
      }

      id = R.id.ivSBPLogo;
      ImageView ivSBPLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivSBPLogo == null) {
        break missingId;
      }

      id = R.id.llDeleteCard;
      LinearLayout llDeleteCard = ViewBindings.findChildViewById(rootView, id);
      if (llDeleteCard == null) {
        break missingId;
      }

      id = R.id.number;
      TextView number = ViewBindings.findChildViewById(rootView, id);
      if (number == null) {
        break missingId;
      }

      id = R.id.tvRemoveCardLabel;
      TextView tvRemoveCardLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvRemoveCardLabel == null) {
        break missingId;
      }

      id = R.id.type;
      TextView type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView; another root type throws
      // ClassCastException rather than the missing-view error.
      return new CardWidgetBinding((MaterialCardView) rootView, cardBarrier, clRoot, ivSBPLogo,
          llDeleteCard, number, tvRemoveCardLabel, type);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
