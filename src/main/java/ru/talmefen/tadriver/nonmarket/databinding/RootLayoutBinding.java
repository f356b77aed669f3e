/*
 * Wraps the root_layout view tree: a ConstraintLayout root and fourteen child views found by id,
 * all exposed as final fields. inflate creates the tree and passes it to bind. bind looks up each
 * child in a fixed order and throws on the first one that is absent. The root is stored twice,
 * once as the private rootView_ returned by getRoot and once as the public field rootView, and
 * both refer to the same object.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class RootLayoutBinding implements ViewBinding {
  /**
   * The trailing underscore keeps this private root apart from the public rootView field, which
   * holds the same view; getRoot returns this one.
   */
  @NonNull
  private final ConstraintLayout rootView_;

  @NonNull
  public final MaterialButton bApplyUpdate;

  @NonNull
  public final MaterialButton bSend;

  @NonNull
  public final MaterialButton bUpdateLater;

  @NonNull
  public final Button closeNewMessage;

  @NonNull
  public final TextInputEditText etMessage;

  /**
   * A ConstraintLayout Group is a helper that controls the visibility of the views it references;
   * it is not a container of them.
   */
  @NonNull
  public final Group gNewMessage;

  @NonNull
  public final LinearLayout llUpdate;

  @NonNull
  public final MaterialCardView newChatMessageLayout;

  @NonNull
  public final Button openChat;

  @NonNull
  public final LinearProgressIndicator pbSendMessage;

  /**
   * Bound to the id root_layout_frame; the Java name drops the underscores.
   */
  @NonNull
  public final FrameLayout rootLayoutFrame;

  /**
   * Set from the root itself in bind rather than found by id, so it can never be the missing view.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView rvNewMessage;

  @NonNull
  public final TextInputLayout tilMessage;

  @NonNull
  public final TextView updateMessage;

  private RootLayoutBinding(@NonNull ConstraintLayout rootView_,
      @NonNull MaterialButton bApplyUpdate, @NonNull MaterialButton bSend,
      @NonNull MaterialButton bUpdateLater, @NonNull Button closeNewMessage,
      @NonNull TextInputEditText etMessage, @NonNull Group gNewMessage,
      @NonNull LinearLayout llUpdate, @NonNull MaterialCardView newChatMessageLayout,
      @NonNull Button openChat, @NonNull LinearProgressIndicator pbSendMessage,
      @NonNull FrameLayout rootLayoutFrame, @NonNull ConstraintLayout rootView,
      @NonNull RecyclerView rvNewMessage, @NonNull TextInputLayout tilMessage,
      @NonNull TextView updateMessage) {
    this.rootView_ = rootView_;
    this.bApplyUpdate = bApplyUpdate;
    this.bSend = bSend;
    this.bUpdateLater = bUpdateLater;
    this.closeNewMessage = closeNewMessage;
    this.etMessage = etMessage;
    this.gNewMessage = gNewMessage;
    this.llUpdate = llUpdate;
    this.newChatMessageLayout = newChatMessageLayout;
    this.openChat = openChat;
    this.pbSendMessage = pbSendMessage;
    this.rootLayoutFrame = rootLayoutFrame;
    this.rootView = rootView;
    this.rvNewMessage = rvNewMessage;
    this.tilMessage = tilMessage;
    this.updateMessage = updateMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static RootLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null or addView throws NullPointerException.
   */
  @NonNull
  public static RootLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the new root and not parent,
    // because bind casts its argument to ConstraintLayout.
    View root = inflater.inflate(R.layout.root_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RootLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before every lookup, so when the block is left by a break it still holds the
    // id that failed.
    missingId: {
      id = R.id.bApplyUpdate;
      MaterialButton bApplyUpdate = ViewBindings.findChildViewById(rootView, id);
      if (bApplyUpdate == null) {
        break missingId;
      }

      id = R.id.bSend;
      MaterialButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.bUpdateLater;
      MaterialButton bUpdateLater = ViewBindings.findChildViewById(rootView, id);
      if (bUpdateLater == null) {
        break missingId;
      }

      id = R.id.closeNewMessage;
      Button closeNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (closeNewMessage == null) {
        break missingId;
      }

      id = R.id.etMessage;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.gNewMessage;
      Group gNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (gNewMessage == null) {
        break missingId;
      }

      id = R.id.llUpdate;
      LinearLayout llUpdate = ViewBindings.findChildViewById(rootView, id);
      if (llUpdate == null) {
        break missingId;
      }

      id = R.id.newChatMessageLayout;
      MaterialCardView newChatMessageLayout = ViewBindings.findChildViewById(rootView, id);
      if (newChatMessageLayout == null) {
        break missingId;
      }

      id = R.id.openChat;
      Button openChat = ViewBindings.findChildViewById(rootView, id);
      if (openChat == null) {
        break missingId;
      }

      id = R.id.pbSendMessage;
      LinearProgressIndicator pbSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (pbSendMessage == null) {
        break missingId;
      }

      id = R.id.root_layout_frame;
      FrameLayout rootLayoutFrame = ViewBindings.findChildViewById(rootView, id);
      if (rootLayoutFrame == null) {
        break missingId;
      }

      // A cast of the root rather than a search, so it needs no null check. A root of another type
      // throws ClassCastException here, before the remaining lookups run.
      ConstraintLayout rootView_ = (ConstraintLayout) rootView;

      id = R.id.rvNewMessage;
      RecyclerView rvNewMessage = ViewBindings.findChildViewById(rootView, id);
      if (rvNewMessage == null) {
        break missingId;
      }

      id = R.id.tilMessage;
      TextInputLayout tilMessage = ViewBindings.findChildViewById(rootView, id);
      if (tilMessage == null) {
        break missingId;
      }

      id = R.id.updateMessage;
      TextView updateMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateMessage == null) {
        break missingId;
      }

      // The first and thirteenth arguments are the same root object, filling rootView_ and
      // rootView respectively.
      return new RootLayoutBinding((ConstraintLayout) rootView, bApplyUpdate, bSend, bUpdateLater,
          closeNewMessage, etMessage, gNewMessage, llUpdate, newChatMessageLayout, openChat,
          pbSendMessage, rootLayoutFrame, rootView_, rvNewMessage, tilMessage, updateMessage);
    }
    // Only a break reaches this line. For example, if bApplyUpdate exists but bSend does not, the
    // message ends with the full resource name for id bSend.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
