/*
 * Gives typed, non-null access to the views of the login layout, whose root is a ConstraintLayout
 * holding sixteen child views with ids. The inflate overloads inflate that layout and hand its
 * root to bind, which resolves every child by id before calling the private constructor, so a
 * binding is built only when all sixteen views exist. A caller with an already inflated view can
 * call bind directly, and getRoot returns that same root. Besides these final references the class
 * holds no state.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.R;

/**
 * Each field is assigned once in the constructor and never reassigned, so the references stay tied
 * to the view tree that bind was given.
 */
public final class LoginBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which narrows the ViewBinding return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText Login;

  @NonNull
  public final TextView LoginStatus;

  @NonNull
  public final CardView LoginStatusCard;

  @NonNull
  public final TextInputEditText Password;

  @NonNull
  public final Button bExitKioskMode;

  @NonNull
  public final Button bRestorePassword;

  @NonNull
  public final MaterialCardView cvLoginForm;

  /**
   * Field names here differ from their ids: this one is looked up as input_layout_login, and
   * inputLayoutPassword as input_layout_password, so error messages show the underscore form.
   */
  @NonNull
  public final TextInputLayout inputLayoutLogin;

  @NonNull
  public final TextInputLayout inputLayoutPassword;

  @NonNull
  public final TextInputEditText ip1Str;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final LinearProgressIndicator pbStatus;

  @NonNull
  public final SwitchMaterial savePassword;

  @NonNull
  public final TextInputLayout tilIp1Str;

  @NonNull
  public final TextView tvOr;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so bind is its only caller; it copies each found view into its field without checking
   * anything itself.
   */
  private LoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextInputEditText Login,
      @NonNull TextView LoginStatus, @NonNull CardView LoginStatusCard,
      @NonNull TextInputEditText Password, @NonNull Button bExitKioskMode,
      @NonNull Button bRestorePassword, @NonNull MaterialCardView cvLoginForm,
      @NonNull TextInputLayout inputLayoutLogin, @NonNull TextInputLayout inputLayoutPassword,
      @NonNull TextInputEditText ip1Str, @NonNull Button loginButton,
      @NonNull LinearProgressIndicator pbStatus, @NonNull SwitchMaterial savePassword,
      @NonNull TextInputLayout tilIp1Str, @NonNull TextView tvOr, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.Login = Login;
    this.LoginStatus = LoginStatus;
    this.LoginStatusCard = LoginStatusCard;
    this.Password = Password;
    this.bExitKioskMode = bExitKioskMode;
    this.bRestorePassword = bRestorePassword;
    this.cvLoginForm = cvLoginForm;
    this.inputLayoutLogin = inputLayoutLogin;
    this.inputLayoutPassword = inputLayoutPassword;
    this.ip1Str = ip1Str;
    this.loginButton = loginButton;
    this.pbStatus = pbStatus;
    this.savePassword = savePassword;
    this.tilIp1Str = tilIp1Str;
    this.tvOr = tvOr;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root receives no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent goes to the inflater only for layout params; attaching happens afterwards because
    // with attachToRoot true the inflater would return the parent, not the new root that bind must
    // receive.
    View root = inflater.inflate(R.layout.login, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Views are looked up in the order below and the first one missing ends the search; if Login,
    // LoginStatus and LoginStatusCard are found but Password is not, id holds the Password id and
    // no later lookup runs.
    missingId: {
      id = R.id.Login;
      // findChildViewById searches below rootView, and the result is cast to the declared type on
      // assignment, so a view with a matching id but a different class raises ClassCastException
      // instead of being reported as missing.
      TextInputEditText Login = ViewBindings.findChildViewById(rootView, id);
      if (Login == null) {
        break missingId;
      }

      id = R.id.LoginStatus;
      TextView LoginStatus = ViewBindings.findChildViewById(rootView, id);
      if (LoginStatus == null) {
        break missingId;
      }

      id = R.id.LoginStatusCard;
      CardView LoginStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (LoginStatusCard == null) {
        break missingId;
      }

      id = R.id.Password;
      TextInputEditText Password = ViewBindings.findChildViewById(rootView, id);
      if (Password == null) {
        break missingId;
      }

      id = R.id.bExitKioskMode;
      Button bExitKioskMode = ViewBindings.findChildViewById(rootView, id);
      if (bExitKioskMode == null) {
        break missingId;
      }

      id = R.id.bRestorePassword;
      Button bRestorePassword = ViewBindings.findChildViewById(rootView, id);
      if (bRestorePassword == null) {
        break missingId;
      }

      id = R.id.cvLoginForm;
      MaterialCardView cvLoginForm = ViewBindings.findChildViewById(rootView, id);
      if (cvLoginForm == null) {
        break missingId;
      }

      // The id name and field name diverge here, so a missing view is reported as
      // input_layout_login, not inputLayoutLogin.
      id = R.id.input_layout_login;
      TextInputLayout inputLayoutLogin = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutLogin == null) {
        break missingId;
      }

      id = R.id.input_layout_password;
      TextInputLayout inputLayoutPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputLayoutPassword == null) {
        break missingId;
      }

      id = R.id.ip1Str;
      TextInputEditText ip1Str = ViewBindings.findChildViewById(rootView, id);
      if (ip1Str == null) {
        break missingId;
      }

      id = R.id.loginButton;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.pbStatus;
      // Material component types are matched exactly like the plain widgets: the view found under
      // this id must be a LinearProgressIndicator, as savePassword must be a SwitchMaterial.
      LinearProgressIndicator pbStatus = ViewBindings.findChildViewById(rootView, id);
      if (pbStatus == null) {
        break missingId;
      }

      id = R.id.savePassword;
      SwitchMaterial savePassword = ViewBindings.findChildViewById(rootView, id);
      if (savePassword == null) {
        break missingId;
      }

      id = R.id.tilIp1Str;
      TextInputLayout tilIp1Str = ViewBindings.findChildViewById(rootView, id);
      if (tilIp1Str == null) {
        break missingId;
      }

      id = R.id.tvOr;
      TextView tvOr = ViewBindings.findChildViewById(rootView, id);
      if (tvOr == null) {
        break missingId;
      }

      // Last lookup; a missing tvVersion is only reported when every view above it was found.
      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed; the cast requires rootView to be a
      // ConstraintLayout, including when bind is called directly.
      return new LoginBinding((ConstraintLayout) rootView, Login, LoginStatus, LoginStatusCard,
          Password, bExitKioskMode, bRestorePassword, cvLoginForm, inputLayoutLogin,
          inputLayoutPassword, ip1Str, loginButton, pbStatus, savePassword, tilIp1Str, tvOr,
          tvVersion);
    }
    // Converts the id left by the failed lookup into its resource name, so for the Password case
    // above the message names the Password entry instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view ends bind with this exception, so no half-filled binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
