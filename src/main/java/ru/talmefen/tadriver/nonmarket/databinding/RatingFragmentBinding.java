/*
 * Turns the rating_fragment layout into a typed holder of its root ConstraintLayout and nine
 * required child views. The two inflate methods build the view tree from the layout resource and
 * then pass it to bind. bind finds each child by id in a fixed order and calls the private
 * constructor only when every lookup succeeds. Since bind is the constructor's only caller, every
 * public field of a returned binding is non-null. If a view is missing, bind throws a
 * NullPointerException naming the first id not found.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import ru.talmefen.tadriver.nonmarket.DeactivatedViewPager;
import ru.talmefen.tadriver.nonmarket.R;

public final class RatingFragmentBinding implements ViewBinding {
  /**
   * bind casts the passed view to ConstraintLayout, so the layout's root must be that class or a
   * subclass, or binding fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clRatingInfo;

  @NonNull
  public final RecyclerView rvRating;

  @NonNull
  public final RecyclerView rvRatingHistory;

  @NonNull
  public final SwipeRefreshLayout srRatingHistory;

  @NonNull
  public final SwipeRefreshLayout srRatingInfo;

  @NonNull
  public final TabLayout tlRating;

  @NonNull
  public final TextView tvTotalRating;

  @NonNull
  public final TextView tvTotalRatingTitle;

  /**
   * The view at this id must be a DeactivatedViewPager or a subclass; any other class fails the
   * cast in bind with ClassCastException.
   */
  @NonNull
  public final DeactivatedViewPager vpRating;

  private RatingFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clRatingInfo, @NonNull RecyclerView rvRating,
      @NonNull RecyclerView rvRatingHistory, @NonNull SwipeRefreshLayout srRatingHistory,
      @NonNull SwipeRefreshLayout srRatingInfo, @NonNull TabLayout tlRating,
      @NonNull TextView tvTotalRating, @NonNull TextView tvTotalRatingTitle,
      @NonNull DeactivatedViewPager vpRating) {
    this.rootView = rootView;
    this.clRatingInfo = clRatingInfo;
    this.rvRating = rvRating;
    this.rvRatingHistory = rvRatingHistory;
    this.srRatingHistory = srRatingHistory;
    this.srRatingInfo = srRatingInfo;
    this.tlRating = tlRating;
    this.tvTotalRating = tvTotalRating;
    this.tvTotalRatingTitle = tvTotalRatingTitle;
    this.vpRating = vpRating;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view by itself; parent is passed only so the root gets
    // layout params for that container. addView runs only for a true attachToParent, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.rating_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatingFragmentBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its id, which is then reported.
    int id;
    // Example: if clRatingInfo is found but rvRating is not, id is R.id.rvRating when the block is
    // left. The seven later lookups are skipped, and that id is the one reported.
    missingId: {
      id = R.id.clRatingInfo;
      ConstraintLayout clRatingInfo = ViewBindings.findChildViewById(rootView, id);
      if (clRatingInfo == null) {
        break missingId;
      }

      id = R.id.rvRating;
      RecyclerView rvRating = ViewBindings.findChildViewById(rootView, id);
      if (rvRating == null) {
        break missingId;
      }

      id = R.id.rvRatingHistory;
      RecyclerView rvRatingHistory = ViewBindings.findChildViewById(rootView, id);
      if (rvRatingHistory == null) {
        break missingId;
      }

      id = R.id.srRatingHistory;
      SwipeRefreshLayout srRatingHistory = ViewBindings.findChildViewById(rootView, id);
      if (srRatingHistory == null) {
        break missingId;
      }

      id = R.id.srRatingInfo;
      SwipeRefreshLayout srRatingInfo = ViewBindings.findChildViewById(rootView, id);
      if (srRatingInfo == null) {
        break missingId;
      }

      id = R.id.tlRating;
      TabLayout tlRating = ViewBindings.findChildViewById(rootView, id);
      if (tlRating == null) {
        break missingId;
      }

      id = R.id.tvTotalRating;
      TextView tvTotalRating = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalRating == null) {
        break missingId;
      }

      id = R.id.tvTotalRatingTitle;
      TextView tvTotalRatingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalRatingTitle == null) {
        break missingId;
      }

      id = R.id.vpRating;
      DeactivatedViewPager vpRating = ViewBindings.findChildViewById(rootView, id);
      if (vpRating == null) {
        break missingId;
      }

      return new RatingFragmentBinding((ConstraintLayout) rootView, clRatingInfo, rvRating,
          rvRatingHistory, srRatingHistory, srRatingInfo, tlRating, tvTotalRating,
          tvTotalRatingTitle, vpRating);
    }
    // getResourceName turns the int id into a name of the form package:id/entry, so the message
    // shows the id's name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
