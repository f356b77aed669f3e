/*
 * Holds typed references to the nine required views of the message layout, whose root is a
 * LinearLayout. inflate creates the layout and passes it to bind. bind looks up each child by id
 * in field order and builds the binding only if every lookup finds a view; otherwise it throws,
 * naming the first missing id. Callers read the public final fields, and the private constructor
 * is reached only through bind, so every field is non-null once a binding exists.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class MessageBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton bSend;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final LinearLayout llNewMessageContainer;

  @NonNull
  public final LinearLayout llSendStatus;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final TextView tvNewMessageCount;

  @NonNull
  public final TextView tvSendError;

  @NonNull
  public final TextView tvSendingStatus;

  private MessageBinding(@NonNull LinearLayout rootView, @NonNull ImageButton bSend,
      @NonNull EditText etMessage, @NonNull LinearLayout llNewMessageContainer,
      @NonNull LinearLayout llSendStatus, @NonNull TextView messageText,
      @NonNull ProgressBar progressBar1, @NonNull TextView tvNewMessageCount,
      @NonNull TextView tvSendError, @NonNull TextView tvSendingStatus) {
    this.rootView = rootView;
    this.bSend = bSend;
    this.etMessage = etMessage;
    this.llNewMessageContainer = llNewMessageContainer;
    this.llSendStatus = llSendStatus;
    this.messageText = messageText;
    this.progressBar1 = progressBar1;
    this.tvNewMessageCount = tvNewMessageCount;
    this.tvSendError = tvSendError;
    this.tvSendingStatus = tvSendingStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent is passed even when not attaching, so the inflater can build layout params from it.
    // With attachToParent true, parent must be non-null, or addView fails.
    View root = inflater.inflate(R.layout.message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup and read only after a break, so it holds the id whose
    // lookup returned null. Checks run in field order and report only the first missing view. For
    // example, if messageText and tvSendError are both absent, the error names messageText and
    // tvSendError is never looked up.
    missingId: {
      id = R.id.bSend;
      // The target type is inferred from the variable. A view with this id but of another class
      // therefore throws ClassCastException at this assignment rather than returning null.
      ImageButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.llNewMessageContainer;
      LinearLayout llNewMessageContainer = ViewBindings.findChildViewById(rootView, id);
      if (llNewMessageContainer == null) {
        break missingId;
      }

      id = R.id.llSendStatus;
      LinearLayout llSendStatus = ViewBindings.findChildViewById(rootView, id);
      if (llSendStatus == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.tvNewMessageCount;
      TextView tvNewMessageCount = ViewBindings.findChildViewById(rootView, id);
      if (tvNewMessageCount == null) {
        break missingId;
      }

      id = R.id.tvSendError;
      TextView tvSendError = ViewBindings.findChildViewById(rootView, id);
      if (tvSendError == null) {
        break missingId;
      }

      id = R.id.tvSendingStatus;
      TextView tvSendingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSendingStatus == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The cast requires the layout's top view to
      // be a LinearLayout.
      return new MessageBinding((LinearLayout) rootView, bSend, etMessage, llNewMessageContainer,
          llSendStatus, messageText, progressBar1, tvNewMessageCount, tvSendError, tvSendingStatus);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
