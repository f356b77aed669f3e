/*
 * Binds the photo_fragment layout, with a RelativeLayout root, to fifteen typed child views. These
 * include Material buttons, a floating action button, a switch, a progress bar and an
 * ImageViewZoomable from the app's own package. Both inflate overloads pass the inflated view to
 * bind. bind looks up every child in a fixed order and calls the private constructor only when all
 * are present. Each field is final and non-null, and is set once for the life of the object.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.talmefen.tadriver.nonmarket.ImageViewZoomable;
import ru.talmefen.tadriver.nonmarket.R;

public final class PhotoFragmentBinding implements ViewBinding {
  /**
   * The root that getRoot returns. It comes from casting the view given to bind, not from a
   * lookup.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton bRetry;

  @NonNull
  public final MaterialButton bSend;

  @NonNull
  public final FloatingActionButton bTakePhoto;

  @NonNull
  public final RelativeLayout buttonBar;

  /**
   * Declared as RelativeLayout despite its prefix, so the XML element with this id must be a
   * RelativeLayout or subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout flCameraPreview;

  @NonNull
  public final ImageButton ibChangeCamera;

  /**
   * Typed as the app's ImageViewZoomable, so the XML element must be that class or a subclass for
   * bind to succeed.
   */
  @NonNull
  public final ImageViewZoomable ivPhoto;

  @NonNull
  public final LinearLayout llInfo;

  @NonNull
  public final LinearLayout llUseFlash;

  @NonNull
  public final ProgressBar pbSending;

  @NonNull
  public final SwitchMaterial swUseFlash;

  @NonNull
  public final TextView tvCameraError;

  @NonNull
  public final TextView tvPermitTitle;

  @NonNull
  public final TextView tvPhotoNum;

  @NonNull
  public final TextView tvPhotoTitle;

  /**
   * Only bind calls this, and only with views it has already found, which keeps the non-null marks
   * on the fields true.
   */
  private PhotoFragmentBinding(@NonNull RelativeLayout rootView, @NonNull MaterialButton bRetry,
      @NonNull MaterialButton bSend, @NonNull FloatingActionButton bTakePhoto,
      @NonNull RelativeLayout buttonBar, @NonNull RelativeLayout flCameraPreview,
      @NonNull ImageButton ibChangeCamera, @NonNull ImageViewZoomable ivPhoto,
      @NonNull LinearLayout llInfo, @NonNull LinearLayout llUseFlash, @NonNull ProgressBar pbSending,
      @NonNull SwitchMaterial swUseFlash, @NonNull TextView tvCameraError,
      @NonNull TextView tvPermitTitle, @NonNull TextView tvPhotoNum, @NonNull TextView tvPhotoTitle) {
    this.rootView = rootView;
    this.bRetry = bRetry;
    this.bSend = bSend;
    this.bTakePhoto = bTakePhoto;
    this.buttonBar = buttonBar;
    this.flCameraPreview = flCameraPreview;
    this.ibChangeCamera = ibChangeCamera;
    this.ivPhoto = ivPhoto;
    this.llInfo = llInfo;
    this.llUseFlash = llUseFlash;
    this.pbSending = pbSending;
    this.swUseFlash = swUseFlash;
    this.tvCameraError = tvCameraError;
    this.tvPermitTitle = tvPermitTitle;
    this.tvPhotoNum = tvPhotoNum;
    this.tvPhotoTitle = tvPhotoTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root's layout_ attributes have nothing to be measured against
    // until it is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the RelativeLayout root itself. The later
    // addView needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.photo_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoFragmentBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Any null lookup breaks out here with id left at that lookup's id. Because the order is
    // fixed, a layout missing both ivPhoto and tvPhotoNum reports ivPhoto, which is searched
    // first.
    missingId: {
      id = R.id.bRetry;
      MaterialButton bRetry = ViewBindings.findChildViewById(rootView, id);
      if (bRetry == null) {
        break missingId;
      }

      id = R.id.bSend;
      MaterialButton bSend = ViewBindings.findChildViewById(rootView, id);
      if (bSend == null) {
        break missingId;
      }

      id = R.id.bTakePhoto;
      FloatingActionButton bTakePhoto = ViewBindings.findChildViewById(rootView, id);
      if (bTakePhoto == null) {
        break missingId;
      }

      id = R.id.buttonBar;
      RelativeLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.flCameraPreview;
      RelativeLayout flCameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (flCameraPreview == null) {
        break missingId;
      }

      id = R.id.ibChangeCamera;
      ImageButton ibChangeCamera = ViewBindings.findChildViewById(rootView, id);
      if (ibChangeCamera == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      // findChildViewById returns its match cast to the assigned type. A view with this id but
      // another class therefore throws ClassCastException here rather than being reported as
      // missing.
      ImageViewZoomable ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.llInfo;
      LinearLayout llInfo = ViewBindings.findChildViewById(rootView, id);
      if (llInfo == null) {
        break missingId;
      }

      id = R.id.llUseFlash;
      LinearLayout llUseFlash = ViewBindings.findChildViewById(rootView, id);
      if (llUseFlash == null) {
        break missingId;
      }

      id = R.id.pbSending;
      ProgressBar pbSending = ViewBindings.findChildViewById(rootView, id);
      if (pbSending == null) {
        break missingId;
      }

      id = R.id.swUseFlash;
      SwitchMaterial swUseFlash = ViewBindings.findChildViewById(rootView, id);
      if (swUseFlash == null) {
        break missingId;
      }

      id = R.id.tvCameraError;
      TextView tvCameraError = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraError == null) {
        break missingId;
      }

      id = R.id.tvPermitTitle;
      TextView tvPermitTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPermitTitle == null) {
        break missingId;
      }

      id = R.id.tvPhotoNum;
      TextView tvPhotoNum = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoNum == null) {
        break missingId;
      }

      id = R.id.tvPhotoTitle;
      TextView tvPhotoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPhotoTitle == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded. The cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new PhotoFragmentBinding((RelativeLayout) rootView, bRetry, bSend, bTakePhoto,
          buttonBar, flCameraPreview, ibChangeCamera, ivPhoto, llInfo, llUseFlash, pbSending,
          swUseFlash, tvCameraError, tvPermitTitle, tvPhotoNum, tvPhotoTitle);
    }
    // getResourceName gives the full package:type/entry name, so the message names the exact id,
    // for example one ending in id/bSend.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
