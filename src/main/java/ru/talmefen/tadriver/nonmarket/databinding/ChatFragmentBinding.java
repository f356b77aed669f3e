/*
 * Gives typed access to the chat_fragment screen: a message RecyclerView inside a
 * SwipeRefreshLayout, a text input with its layout, a send button, and two card views. inflate
 * builds the tree and bind resolves seven children by id. The root itself is exposed twice,
 * through getRoot() and through rootLayout. bind either returns a binding with every field
 * non-null or throws, naming the first child it could not find.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

public final class ChatFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton bSend;

  @NonNull
  public final MaterialCardView bottomBG;

  @NonNull
  public final MaterialCardView cvNewMessages;

  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final RecyclerView lvMessages;

  /**
   * This is the same object that getRoot() returns, typed as ConstraintLayout. It is never looked
   * up by id, so it cannot be reported as missing.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final SwipeRefreshLayout srlMessages;

  @NonNull
  public final TextInputLayout tilMessage;

  private ChatFragmentBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton bSend,
      @NonNull MaterialCardView bottomBG, @NonNull MaterialCardView cvNewMessages,
      @NonNull TextInputEditText etMessage, @NonNull RecyclerView lvMessages,
      @NonNull ConstraintLayout rootLayout, @NonNull SwipeRefreshLayout srlMessages,
      @NonNull TextInputLayout tilMessage) {
    this.rootView = rootView;
    this.bSend = bSend;
    this.bottomBG = bottomBG;
    this.cvNewMessages = cvNewMessages;
    this.etMessage = etMessage;
    this.lvMessages = lvMessages;
    this.rootLayout = rootLayout;
    this.srlMessages = srlMessages;
    this.tilMessage = tilMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a non-null parent only shapes layout params until the
    // explicit addView below. That call needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.chat_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatFragmentBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each step records its id before searching, so a break leaves the failed id for the message
    // after the block. Lookups follow declaration order: if both etMessage and tilMessage are
    // absent, etMessage is reported.
    missingId: {
      id = R.id.bSend;
      MaterialButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.bottomBG;
      MaterialCardView bottomBG = ViewBindings.findChildViewById(rootView, id);
      if (bottomBG == null) {
        break missingId;
      }

      id = R.id.cvNewMessages;
      MaterialCardView cvNewMessages = ViewBindings.findChildViewById(rootView, id);
      if (cvNewMessages == null) {
        break missingId;
      }

      id = R.id.etMessage;
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.lvMessages;
      RecyclerView lvMessages = ViewBindings.findChildViewById(rootView, id);
      if (lvMessages == null) {
        break missingId;
      }

      // Taken from rootView by cast rather than by lookup, so no id check guards it. id is left
      // holding lvMessages' id, which is harmless because the next step overwrites it before any
      // break. A root that is not a ConstraintLayout throws ClassCastException here, before
      // srlMessages is searched.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.srlMessages;
      SwipeRefreshLayout srlMessages = ViewBindings.findChildViewById(rootView, id);
      if (srlMessages == null) {
        break missingId;
      }

      id = R.id.tilMessage;
      TextInputLayout tilMessage = ViewBindings.findChildViewById(rootView, id);
      if (tilMessage == null) {
        break missingId;
      }

      // rootView is passed both as the root and as rootLayout, so the two fields refer to the same
      // view.
      return new ChatFragmentBinding((ConstraintLayout) rootView, bSend, bottomBG, cvNewMessages,
          etMessage, lvMessages, rootLayout, srlMessages, tilMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
