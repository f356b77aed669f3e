/*
 * Gives typed access to the connect_friend_layout: a LinearLayout root with three note text views,
 * a text view for the partner URL and a share button. inflate builds the tree and passes the root
 * to bind. bind finds the five children in a fixed order and throws if any one is absent, so the
 * binding is either complete or not created.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.talmefen.tadriver.nonmarket.R;

public final class ConnectFriendLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView note1;

  @NonNull
  public final TextView note2;

  @NonNull
  public final TextView partnerUrl;

  @NonNull
  public final MaterialButton shareLink;

  private ConnectFriendLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView note,
      @NonNull TextView note1, @NonNull TextView note2, @NonNull TextView partnerUrl,
      @NonNull MaterialButton shareLink) {
    this.rootView = rootView;
    this.note = note;
    this.note1 = note1;
    this.note2 = note2;
    this.partnerUrl = partnerUrl;
    this.shareLink = shareLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConnectFriendLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConnectFriendLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so parent only supplies layout params. The addView below needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.connect_friend_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConnectFriendLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run in declaration order and the first absent view ends the search. With note1 and
    // share_link both missing, the error names note1. For the last two views the message shows the
    // underscore ids partner_url and share_link rather than the field names.
    missingId: {
      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.note1;
      TextView note1 = ViewBindings.findChildViewById(rootView, id);
      if (note1 == null) {
        break missingId;
      }

      id = R.id.note2;
      TextView note2 = ViewBindings.findChildViewById(rootView, id);
      if (note2 == null) {
        break missingId;
      }

      id = R.id.partner_url;
      TextView partnerUrl = ViewBindings.findChildViewById(rootView, id);
      if (partnerUrl == null) {
        break missingId;
      }

      id = R.id.share_link;
      MaterialButton shareLink = ViewBindings.findChildViewById(rootView, id);
      if (shareLink == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another root type throws ClassCastException instead of
      // the missing-view error.
      return new ConnectFriendLayoutBinding((LinearLayout) rootView, note, note1, note2, partnerUrl,
          shareLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
