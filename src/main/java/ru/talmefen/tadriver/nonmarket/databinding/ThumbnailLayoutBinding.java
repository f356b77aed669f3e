/*
 * Inflates or wraps the thumbnail_layout layout, keeping its CardView root and four children: two
 * ImageViews, a ProgressBar and a TextView. bind resolves them in the order ivDelete, ivThumbnail,
 * pbLoading, tvDescription. It stops at the first id it cannot find and throws a
 * NullPointerException carrying that id's resource name. The private constructor means instances
 * come only from inflate or bind.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ThumbnailLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final ImageView ivThumbnail;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final TextView tvDescription;

  private ThumbnailLayoutBinding(@NonNull CardView rootView, @NonNull ImageView ivDelete,
      @NonNull ImageView ivThumbnail, @NonNull ProgressBar pbLoading,
      @NonNull TextView tvDescription) {
    this.rootView = rootView;
    this.ivDelete = ivDelete;
    this.ivThumbnail = ivThumbnail;
    this.pbLoading = pbLoading;
    this.tvDescription = tvDescription;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated view gets no parent layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false so the returned view is the CardView root. Adding it to
    // parent is left to the check below.
    View root = inflater.inflate(R.layout.thumbnail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss, so a layout lacking both pbLoading and tvDescription reports
    // only pbLoading.
    missingId: {
      id = R.id.ivDelete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      // Reached only with all four references non-null. The cast throws ClassCastException if the
      // root is not a CardView.
      return new ThumbnailLayoutBinding((CardView) rootView, ivDelete, ivThumbnail, pbLoading,
          tvDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
