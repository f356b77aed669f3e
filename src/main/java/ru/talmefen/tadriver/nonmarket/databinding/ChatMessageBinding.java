/*
 * Gives typed access to the chat_message layout: a RelativeLayout root with a status icon, a
 * LinearLayout holding the message, and text views for the message body, its date and its time.
 * inflate builds the tree and hands the root to bind. bind checks the five children in a fixed
 * order and constructs the binding only when all five exist.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ChatMessageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivMsgStatus;

  @NonNull
  public final LinearLayout llChatMessage;

  @NonNull
  public final TextView tvChatMessage;

  @NonNull
  public final TextView tvMessageDate;

  @NonNull
  public final TextView tvMessageTime;

  private ChatMessageBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivMsgStatus,
      @NonNull LinearLayout llChatMessage, @NonNull TextView tvChatMessage,
      @NonNull TextView tvMessageDate, @NonNull TextView tvMessageTime) {
    this.rootView = rootView;
    this.ivMsgStatus = ivMsgStatus;
    this.llChatMessage = llChatMessage;
    this.tvChatMessage = tvChatMessage;
    this.tvMessageDate = tvMessageDate;
    this.tvMessageTime = tvMessageTime;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached during inflation. If attachToParent is true, parent receives
    // the root via addView and must be non-null.
    View root = inflater.inflate(R.layout.chat_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The label turns each null result into a jump to the error path with id still set to the
    // failed lookup. The first absent view in this order wins: with tvMessageDate and
    // tvMessageTime both missing, the message names tvMessageDate.
    missingId: {
      id = R.id.ivMsgStatus;
      ImageView ivMsgStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivMsgStatus == null) {
        break missingId;
      }

      id = R.id.llChatMessage;
      LinearLayout llChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (llChatMessage == null) {
        break missingId;
      }

      id = R.id.tvChatMessage;
      TextView tvChatMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvChatMessage == null) {
        break missingId;
      }

      id = R.id.tvMessageDate;
      TextView tvMessageDate = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageDate == null) {
        break missingId;
      }

      id = R.id.tvMessageTime;
      TextView tvMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageTime == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or the cast throws ClassCastException.
      return new ChatMessageBinding((RelativeLayout) rootView, ivMsgStatus, llChatMessage,
          tvChatMessage, tvMessageDate, tvMessageTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
