/*
 * Gives typed access to the clientsapp_share_dialog layout. A ConstraintLayout root holds a QR
 * code image, SMS and WhatsApp icons, and a LinearLayout grouping the message buttons. inflate
 * builds the tree and bind resolves the four children in order. It returns a complete binding or
 * throws for the first child it cannot find.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class ClientsappShareDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView clientsappShareQrcode;

  @NonNull
  public final ImageView icSms;

  @NonNull
  public final ImageView icWhatsapp;

  @NonNull
  public final LinearLayout messagesBtnsLayout;

  private ClientsappShareDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView clientsappShareQrcode, @NonNull ImageView icSms,
      @NonNull ImageView icWhatsapp, @NonNull LinearLayout messagesBtnsLayout) {
    this.rootView = rootView;
    this.clientsappShareQrcode = clientsappShareQrcode;
    this.icSms = icSms;
    this.icWhatsapp = icWhatsapp;
    this.messagesBtnsLayout = messagesBtnsLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClientsappShareDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ClientsappShareDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. With attachToParent true the root is added explicitly, so parent
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.clientsapp_share_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClientsappShareDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The layout ids use underscores while the fields are camelCase. The resource name in an error
    // therefore shows the underscore form, such as clientsapp_share_qrcode, not the field name.
    missingId: {
      id = R.id.clientsapp_share_qrcode;
      ImageView clientsappShareQrcode = ViewBindings.findChildViewById(rootView, id);
      if (clientsappShareQrcode == null) {
        break missingId;
      }

      id = R.id.ic_sms;
      ImageView icSms = ViewBindings.findChildViewById(rootView, id);
      if (icSms == null) {
        break missingId;
      }

      id = R.id.ic_whatsapp;
      ImageView icWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (icWhatsapp == null) {
        break missingId;
      }

      id = R.id.messagesBtns_layout;
      LinearLayout messagesBtnsLayout = ViewBindings.findChildViewById(rootView, id);
      if (messagesBtnsLayout == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or the cast throws ClassCastException.
      return new ClientsappShareDialogBinding((ConstraintLayout) rootView, clientsappShareQrcode,
          icSms, icWhatsapp, messagesBtnsLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
