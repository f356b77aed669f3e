/*
 * Inflates or wraps the stops_item layout and holds typed references to seven of its child views
 * plus its MaterialCardView root. Both inflate overloads end in bind. bind looks up each child by
 * id in a fixed order and builds the instance only when every lookup succeeds. Otherwise it throws
 * a NullPointerException naming the first id it could not find. The constructor is private and the
 * fields are final, so instances come only from inflate or bind.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.talmefen.tadriver.nonmarket.R;

public final class StopsItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivDriversBG;

  @NonNull
  public final ImageView ivOrdersBG;

  @NonNull
  public final TextView tvDriversCount;

  @NonNull
  public final TextView tvOrdersCount;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ConstraintLayout vBackground;

  @NonNull
  public final View vCurrentZoneFrame;

  private StopsItemBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivDriversBG,
      @NonNull ImageView ivOrdersBG, @NonNull TextView tvDriversCount,
      @NonNull TextView tvOrdersCount, @NonNull TextView tvTitle,
      @NonNull ConstraintLayout vBackground, @NonNull View vCurrentZoneFrame) {
    this.rootView = rootView;
    this.ivDriversBG = ivDriversBG;
    this.ivOrdersBG = ivOrdersBG;
    this.tvDriversCount = tvDriversCount;
    this.tvOrdersCount = tvOrdersCount;
    this.tvTitle = tvTitle;
    this.vBackground = vBackground;
    this.vCurrentZoneFrame = vCurrentZoneFrame;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static StopsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false leave the new view without parent layout params and detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes LayoutInflater return the layout's own root rather than parent, which is
    // what bind must receive. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.stops_item, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopsItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves this block with id still set to the view being sought. For
    // example, if ivDriversBG is found but ivOrdersBG is not, id is R.id.ivOrdersBG at the break,
    // and the five later lookups are skipped.
    missingId: {
      id = R.id.ivDriversBG;
      ImageView ivDriversBG = ViewBindings.findChildViewById(rootView, id);
      if (ivDriversBG == null) {
        break missingId;
      }

      id = R.id.ivOrdersBG;
      ImageView ivOrdersBG = ViewBindings.findChildViewById(rootView, id);
      if (ivOrdersBG == null) {
        break missingId;
      }

      id = R.id.tvDriversCount;
      TextView tvDriversCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDriversCount == null) {
        break missingId;
      }

      id = R.id.tvOrdersCount;
      TextView tvOrdersCount = ViewBindings.findChildViewById(rootView, id);
      if (tvOrdersCount == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vBackground;
      ConstraintLayout vBackground = ViewBindings.findChildViewById(rootView, id);
      if (vBackground == null) {
        break missingId;
      }

      id = R.id.vCurrentZoneFrame;
      View vCurrentZoneFrame = ViewBindings.findChildViewById(rootView, id);
      if (vCurrentZoneFrame == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null. The cast throws ClassCastException
      // if rootView is not a MaterialCardView.
      return new StopsItemBinding((MaterialCardView) rootView, ivDriversBG, ivOrdersBG,
          tvDriversCount, tvOrdersCount, tvTitle, vBackground, vCurrentZoneFrame);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException for an id with no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
