/*
 * Wraps a message-composition layout with a FrameLayout root and exposes ten child views as final
 * fields. The children are three buttons, a message input and its layout, a progress container
 * with a progress bar, an attachments list and two text views. Both inflate overloads end in bind,
 * which resolves every child by id in a fixed order. bind either returns a binding with all ten
 * references set or throws naming the first missing id. The binding holds no state beyond these
 * references.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * A view binding for the {@code fragment_feedback.xml} layout.
 */
public final class FragmentFeedbackBinding implements ViewBinding {

  /**
   * Returned by getRoot; this is the view bind received, cast to FrameLayout.
   */
  @NonNull private final FrameLayout rootView;

  @NonNull public final MaterialButton bAddPhoto;

  @NonNull public final MaterialButton bAddVideo;

  @NonNull public final MaterialButton bSend;

  @NonNull public final TextInputEditText etMessage;

  /**
   * Typed as ConstraintLayout; the view with this id must be one, or bind fails when it assigns
   * the looked-up view.
   */
  @NonNull public final ConstraintLayout layoutProgress;

  @NonNull public final ProgressBar pbUpload;

  @NonNull public final RecyclerView rvAttachments;

  @NonNull public final TextInputLayout tilMessage;

  @NonNull public final TextView tvDisclaimer;

  @NonNull public final TextView tvDisclaimer2;

  private FragmentFeedbackBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton bAddPhoto,
      @NonNull MaterialButton bAddVideo, @NonNull MaterialButton bSend,
      @NonNull TextInputEditText etMessage, @NonNull ConstraintLayout layoutProgress,
      @NonNull ProgressBar pbUpload, @NonNull RecyclerView rvAttachments,
      @NonNull TextInputLayout tilMessage, @NonNull TextView tvDisclaimer,
      @NonNull TextView tvDisclaimer2) {
    this.rootView = rootView;
    this.bAddPhoto = bAddPhoto;
    this.bAddVideo = bAddVideo;
    this.bSend = bSend;
    this.etMessage = etMessage;
    this.layoutProgress = layoutProgress;
    this.pbUpload = pbUpload;
    this.rvAttachments = rvAttachments;
    this.tilMessage = tilMessage;
    this.tvDisclaimer = tvDisclaimer;
    this.tvDisclaimer2 = tvDisclaimer2;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so parent-dependent layout_ attributes on the
    // root are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; the parent only provides layout params, and
    // addView below requires it to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedbackBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // A missing child breaks out of this block to the single error path below, with id still
    // holding the identifier that failed.
    missingId: {
      id = R.id.bAddPhoto;
      MaterialButton bAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (bAddPhoto == null) {
        break missingId;
      }

      id = R.id.bAddVideo;
      MaterialButton bAddVideo = ViewBindings.findChildViewById(rootView, id);
      if (bAddVideo == null) {
        break missingId;
      }

      id = R.id.bSend;
      MaterialButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      // Checks run in this order, so if both layoutProgress and pbUpload are absent, only
      // layoutProgress is reported.
      id = R.id.layoutProgress;
      ConstraintLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.pbUpload;
      ProgressBar pbUpload = ViewBindings.findChildViewById(rootView, id);
      if (pbUpload == null) {
        break missingId;
      }

      id = R.id.rvAttachments;
      RecyclerView rvAttachments = ViewBindings.findChildViewById(rootView, id);
      if (rvAttachments == null) {
        break missingId;
      }

      id = R.id.tilMessage;
      TextInputLayout tilMessage = ViewBindings.findChildViewById(rootView, id);
      if (tilMessage == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer;
      TextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer2;
      TextView tvDisclaimer2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer2 == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeeded; the root must be a FrameLayout, or this cast
      // throws ClassCastException.
      return new FragmentFeedbackBinding((FrameLayout) rootView, bAddPhoto, bAddVideo, bSend,
          etMessage, layoutProgress, pbUpload, rvAttachments, tilMessage, tvDisclaimer,
          tvDisclaimer2);
    }
    // If tvDisclaimer2 is absent, id equals R.id.tvDisclaimer2, and the message ends with a name
    // of the form package:id/tvDisclaimer2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
