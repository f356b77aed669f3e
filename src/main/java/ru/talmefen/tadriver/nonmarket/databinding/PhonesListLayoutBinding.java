/*
 * Binds the phones_list_layout layout, whose root is a CardView, to two ImageButtons and two
 * TextViews. inflate creates the view and hands it to bind. bind finds bCallPhone, bCallViber,
 * tvPhone and tvTitle in that order and builds the instance only when all four exist, reporting
 * the first missing one otherwise.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.talmefen.tadriver.nonmarket.R;

public final class PhonesListLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageButton bCallPhone;

  @NonNull
  public final ImageButton bCallViber;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvTitle;

  private PhonesListLayoutBinding(@NonNull CardView rootView, @NonNull ImageButton bCallPhone,
      @NonNull ImageButton bCallViber, @NonNull TextView tvPhone, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bCallPhone = bCallPhone;
    this.bCallViber = bCallViber;
    this.tvPhone = tvPhone;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PhonesListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the root gets no layout params from a container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhonesListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the check below so that bind always receives the card itself. That
    // check needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.phones_list_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhonesListLayoutBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // On a failed lookup the break skips the constructor, and id still holds the id that was being
    // searched. For example, a missing tvPhone reports id/tvPhone.
    missingId: {
      id = R.id.bCallPhone;
      ImageButton bCallPhone = ViewBindings.findChildViewById(rootView, id);
      if (bCallPhone == null) {
        break missingId;
      }

      id = R.id.bCallViber;
      ImageButton bCallViber = ViewBindings.findChildViewById(rootView, id);
      if (bCallViber == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // A rootView that is not a CardView fails here with ClassCastException after all lookups
      // pass.
      return new PhonesListLayoutBinding((CardView) rootView, bCallPhone, bCallViber, tvPhone,
          tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
