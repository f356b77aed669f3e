/*
 * Binds the rating_history_row layout, whose root is a MaterialCardView holding six required
 * TextViews, into one typed holder. inflate creates the tree and passes it to bind. bind looks up
 * each TextView by id in a fixed order and builds the instance only when all six are present.
 * Otherwise it throws a NullPointerException naming the first missing id.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

public final class RatingHistoryRowBinding implements ViewBinding {
  /**
   * bind casts the root to MaterialCardView, so the layout's top element must be that class or a
   * subclass, or ClassCastException is thrown.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvComment;

  @NonNull
  public final TextView tvExpireTime;

  @NonNull
  public final TextView tvExpireTimeTitle;

  @NonNull
  public final TextView tvPoints;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvType;

  private RatingHistoryRowBinding(@NonNull MaterialCardView rootView, @NonNull TextView tvComment,
      @NonNull TextView tvExpireTime, @NonNull TextView tvExpireTimeTitle,
      @NonNull TextView tvPoints, @NonNull TextView tvTime, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.tvComment = tvComment;
    this.tvExpireTime = tvExpireTime;
    this.tvExpireTimeTitle = tvExpireTimeTitle;
    this.tvPoints = tvPoints;
    this.tvTime = tvTime;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatingHistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view on its own; parent only shapes the root's layout params.
    // addView runs only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.rating_history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingHistoryRowBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is then reported.
    int id;
    // Lookups run from tvComment first to tvType last. If, say, tvComment and tvExpireTime exist
    // but tvExpireTimeTitle does not, id is R.id.tvExpireTimeTitle when the block is left, and
    // that name is reported.
    missingId: {
      id = R.id.tvComment;
      TextView tvComment = ViewBindings.findChildViewById(rootView, id);
      if (tvComment == null) {
        break missingId;
      }

      id = R.id.tvExpireTime;
      TextView tvExpireTime = ViewBindings.findChildViewById(rootView, id);
      if (tvExpireTime == null) {
        break missingId;
      }

      id = R.id.tvExpireTimeTitle;
      TextView tvExpireTimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvExpireTimeTitle == null) {
        break missingId;
      }

      id = R.id.tvPoints;
      TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvPoints == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvType;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      return new RatingHistoryRowBinding((MaterialCardView) rootView, tvComment, tvExpireTime,
          tvExpireTimeTitle, tvPoints, tvTime, tvType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
