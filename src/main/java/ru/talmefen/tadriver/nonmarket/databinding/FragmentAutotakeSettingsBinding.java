/*
 * Wraps a settings screen layout with a LinearLayout root and exposes twelve child views as final
 * fields. The children are a permission button with its container and text, a RecyclerView, a
 * SeekBar, a switch, a text input layout with its edit text, and several text views and a button.
 * Both inflate overloads end in bind, which resolves every child by id in a fixed order. bind
 * builds the binding only if all twelve are found, and otherwise throws naming the first missing
 * one. The binding adds no behaviour of its own: callers read and configure the exposed views
 * directly.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * A view binding for the {@code fragment_autotake_settings.xml} layout.
 */
public final class FragmentAutotakeSettingsBinding implements ViewBinding {

  /**
   * Returned by getRoot; this is the view bind received, cast to LinearLayout.
   */
  @NonNull private final LinearLayout rootView;

  @NonNull public final Button bRequestPermissions;

  /**
   * A container that is itself a child of the root; its own children, such as the permission
   * button and text, are found by searching within the root, not within this view.
   */
  @NonNull public final LinearLayout llPermissionMissing;

  @NonNull public final RecyclerView rvAutotakeBonuses;

  @NonNull public final SeekBar sbAutotakeRadius;

  @NonNull public final SwitchCompat swAutotakeMinPrice;

  /**
   * Held alongside the edit text below; both are looked up separately by their own ids, so each
   * must carry its id in the layout.
   */
  @NonNull public final TextInputLayout tilAutotakeMinPriceValue;

  @NonNull public final TextView tvAutotakeCurrency;

  @NonNull public final TextInputEditText tvAutotakeMinPriceValue;

  @NonNull public final TextView tvAutotakeRadius;

  @NonNull public final TextView tvAutotakeRadiusValue;

  /**
   * Typed as MaterialButton, so the view with this id must be a MaterialButton or a subclass of
   * it, or bind fails with ClassCastException.
   */
  @NonNull public final MaterialButton tvPaymentInfo;

  @NonNull public final TextView tvRequestPermissions;

  private FragmentAutotakeSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull Button bRequestPermissions, @NonNull LinearLayout llPermissionMissing,
      @NonNull RecyclerView rvAutotakeBonuses, @NonNull SeekBar sbAutotakeRadius,
      @NonNull SwitchCompat swAutotakeMinPrice,
      @NonNull TextInputLayout tilAutotakeMinPriceValue, @NonNull TextView tvAutotakeCurrency,
      @NonNull TextInputEditText tvAutotakeMinPriceValue, @NonNull TextView tvAutotakeRadius,
      @NonNull TextView tvAutotakeRadiusValue, @NonNull MaterialButton tvPaymentInfo,
      @NonNull TextView tvRequestPermissions) {
    this.rootView = rootView;
    this.bRequestPermissions = bRequestPermissions;
    this.llPermissionMissing = llPermissionMissing;
    this.rvAutotakeBonuses = rvAutotakeBonuses;
    this.sbAutotakeRadius = sbAutotakeRadius;
    this.swAutotakeMinPrice = swAutotakeMinPrice;
    this.tilAutotakeMinPriceValue = tilAutotakeMinPriceValue;
    this.tvAutotakeCurrency = tvAutotakeCurrency;
    this.tvAutotakeMinPriceValue = tvAutotakeMinPriceValue;
    this.tvAutotakeRadius = tvAutotakeRadius;
    this.tvAutotakeRadiusValue = tvAutotakeRadiusValue;
    this.tvPaymentInfo = tvPaymentInfo;
    this.tvRequestPermissions = tvRequestPermissions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; parent-dependent layout_ attributes on the
    // root are therefore not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only to create fitting layout params, and attaching
    // happens below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_autotake_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAutotakeSettingsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    // The labelled block gives all twelve checks one shared exit; id is reassigned before each
    // lookup, so on exit it names the view that failed.
    missingId: {
      id = R.id.bRequestPermissions;
      // Besides returning null when the id is absent, a lookup whose view has a different class
      // throws ClassCastException at this assignment.
      Button bRequestPermissions = ViewBindings.findChildViewById(rootView, id);
      if (bRequestPermissions == null) {
        break missingId;
      }

      // Checks run in declaration order, so if both llPermissionMissing and tvRequestPermissions
      // are absent, only llPermissionMissing is reported.
      id = R.id.llPermissionMissing;
      LinearLayout llPermissionMissing = ViewBindings.findChildViewById(rootView, id);
      if (llPermissionMissing == null) {
        break missingId;
      }

      id = R.id.rvAutotakeBonuses;
      RecyclerView rvAutotakeBonuses = ViewBindings.findChildViewById(rootView, id);
      if (rvAutotakeBonuses == null) {
        break missingId;
      }

      id = R.id.sbAutotakeRadius;
      SeekBar sbAutotakeRadius = ViewBindings.findChildViewById(rootView, id);
      if (sbAutotakeRadius == null) {
        break missingId;
      }

      id = R.id.swAutotakeMinPrice;
      SwitchCompat swAutotakeMinPrice = ViewBindings.findChildViewById(rootView, id);
      if (swAutotakeMinPrice == null) {
        break missingId;
      }

      id = R.id.tilAutotakeMinPriceValue;
      TextInputLayout tilAutotakeMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tilAutotakeMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvAutotakeCurrency;
      TextView tvAutotakeCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeCurrency == null) {
        break missingId;
      }

      id = R.id.tvAutotakeMinPriceValue;
      TextInputEditText tvAutotakeMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvAutotakeRadius;
      TextView tvAutotakeRadius = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeRadius == null) {
        break missingId;
      }

      id = R.id.tvAutotakeRadiusValue;
      TextView tvAutotakeRadiusValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAutotakeRadiusValue == null) {
        break missingId;
      }

      id = R.id.tvPaymentInfo;
      MaterialButton tvPaymentInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPaymentInfo == null) {
        break missingId;
      }

      id = R.id.tvRequestPermissions;
      TextView tvRequestPermissions = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestPermissions == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the root must be a LinearLayout, or this
      // cast throws ClassCastException.
      return new FragmentAutotakeSettingsBinding((LinearLayout) rootView, bRequestPermissions,
          llPermissionMissing, rvAutotakeBonuses, sbAutotakeRadius, swAutotakeMinPrice,
          tilAutotakeMinPriceValue, tvAutotakeCurrency, tvAutotakeMinPriceValue, tvAutotakeRadius,
          tvAutotakeRadiusValue, tvPaymentInfo, tvRequestPermissions);
    }
    // If swAutotakeMinPrice is absent, id still equals R.id.swAutotakeMinPrice, and the message
    // ends with a name of the form package:id/swAutotakeMinPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
