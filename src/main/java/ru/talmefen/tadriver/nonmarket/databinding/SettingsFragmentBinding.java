/*
 * Wraps the settings_fragment layout, whose root must be a ScrollView, and holds a typed, final
 * reference to each view the settings screen reads or changes. Callers either inflate the layout
 * through one of the two inflate overloads or hand an already inflated root to bind. Both paths
 * end in bind, which looks each view up by its id in a fixed order and passes them all to the
 * private constructor. Once built, the object keeps no other state, so the references stay valid
 * for as long as the inflated hierarchy is in use. If any id cannot be found, no object is created
 * and bind throws instead.
 */
package ru.talmefen.tadriver.nonmarket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.talmefen.tadriver.nonmarket.NotificationSoundSpinner;
import ru.talmefen.tadriver.nonmarket.R;

/**
 * Instances are immutable holders: every field is final and set once by the constructor, which
 * only bind can reach, so a binding either has every view or does not exist at all.
 */
public final class SettingsFragmentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; typed as ScrollView because bind casts the root to
   * that class.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The view fields below are filled by bind in the order they are declared here. None of them can
   * be null after construction, because bind stops at the first view it cannot find.
   */
  @NonNull
  public final Button bAddBluetoothDevice;

  @NonNull
  public final Button bAskNotificationPermission;

  @NonNull
  public final Button bRequestBluetoothPermission;

  @NonNull
  public final Button bRequestOverlayPermission;

  @NonNull
  public final Button bTurnOnBluetooth;

  @NonNull
  public final CheckBox cbBalanceThresholdEnable;

  @NonNull
  public final CheckBox cbShiftThresholdEnable;

  @NonNull
  public final CheckBox cbUseOBD2;

  @NonNull
  public final EditText etBalanceThreshold;

  @NonNull
  public final EditText etShiftThreshold;

  /**
   * Declared as MaterialButton rather than Button, so the view with this id must be a
   * MaterialButton or a subclass of it. Otherwise the assignment in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton ibPlayNotificationSound;

  @NonNull
  public final MaterialButton ibPlayNotificationSoundNear;

  @NonNull
  public final LinearLayout llOBD2ConfigContainer;

  @NonNull
  public final RadioButton rbDayTheme;

  @NonNull
  public final RadioButton rbNONNotify;

  @NonNull
  public final RadioButton rbNONOpen;

  @NonNull
  public final RadioButton rbNONSound;

  @NonNull
  public final RadioButton rbNightTheme;

  @NonNull
  public final RadioGroup rgOBD2DevicesList;

  @NonNull
  public final SeekBar sbNotificationRadius;

  @NonNull
  public final SeekBar sbNotificationVolume;

  @NonNull
  public final AppCompatSpinner spFontScale;

  @NonNull
  public final AppCompatSpinner spLanguage;

  /**
   * Typed with the app's own spinner class, so the layout must declare that class or a subclass
   * for this id; a plain spinner under the same id fails the cast in bind.
   */
  @NonNull
  public final NotificationSoundSpinner spNotificationSound;

  @NonNull
  public final NotificationSoundSpinner spNotificationSoundNear;

  @NonNull
  public final AppCompatSpinner spProtocol;

  @NonNull
  public final SwitchCompat swNotificationMinPrice;

  @NonNull
  public final SwitchCompat swNotificationRadiusAll;

  @NonNull
  public final SwitchCompat swUseMiniTaximeter;

  @NonNull
  public final SwitchCompat swVolumeDefault;

  /**
   * tilNotificationMinPriceValue and tvNotificationMinPriceValue are looked up separately from the
   * root, not one through the other, so each id has to be present on its own.
   */
  @NonNull
  public final TextInputLayout tilNotificationMinPriceValue;

  @NonNull
  public final TextView tvBluetoothDisabled;

  @NonNull
  public final TextView tvCurrency;

  @NonNull
  public final TextView tvNoBluetoothDevices;

  @NonNull
  public final TextView tvNoDeviceSelected;

  /**
   * The field name matches the id R.id.tvNotficationRadiusTitle exactly as spelled, since bind
   * looks up that id; renaming one without the other breaks the lookup.
   */
  @NonNull
  public final TextView tvNotficationRadiusTitle;

  @NonNull
  public final TextInputEditText tvNotificationMinPriceValue;

  @NonNull
  public final TextView tvNotificationRadius;

  @NonNull
  public final TextView tvNotificationRadiusValue;

  @NonNull
  public final TextView tvNotifyCurrency;

  @NonNull
  public final TextView tvOBD2ConfigDisabled;

  @NonNull
  public final TextView tvRequestOverlayPermission;

  /**
   * Only called from bind, with arguments in exactly this parameter order. There are five Button
   * and ten TextView parameters, so swapping two of the same type would still compile yet wire the
   * wrong view to a field.
   */
  private SettingsFragmentBinding(@NonNull ScrollView rootView,
      @NonNull Button bAddBluetoothDevice, @NonNull Button bAskNotificationPermission,
      @NonNull Button bRequestBluetoothPermission, @NonNull Button bRequestOverlayPermission,
      @NonNull Button bTurnOnBluetooth, @NonNull CheckBox cbBalanceThresholdEnable,
      @NonNull CheckBox cbShiftThresholdEnable, @NonNull CheckBox cbUseOBD2,
      @NonNull EditText etBalanceThreshold, @NonNull EditText etShiftThreshold,
      @NonNull MaterialButton ibPlayNotificationSound,
      @NonNull MaterialButton ibPlayNotificationSoundNear,
      @NonNull LinearLayout llOBD2ConfigContainer, @NonNull RadioButton rbDayTheme,
      @NonNull RadioButton rbNONNotify, @NonNull RadioButton rbNONOpen,
      @NonNull RadioButton rbNONSound, @NonNull RadioButton rbNightTheme,
      @NonNull RadioGroup rgOBD2DevicesList, @NonNull SeekBar sbNotificationRadius,
      @NonNull SeekBar sbNotificationVolume, @NonNull AppCompatSpinner spFontScale,
      @NonNull AppCompatSpinner spLanguage, @NonNull NotificationSoundSpinner spNotificationSound,
      @NonNull NotificationSoundSpinner spNotificationSoundNear,
      @NonNull AppCompatSpinner spProtocol, @NonNull SwitchCompat swNotificationMinPrice,
      @NonNull SwitchCompat swNotificationRadiusAll, @NonNull SwitchCompat swUseMiniTaximeter,
      @NonNull SwitchCompat swVolumeDefault,
      @NonNull TextInputLayout tilNotificationMinPriceValue,
      @NonNull TextView tvBluetoothDisabled, @NonNull TextView tvCurrency,
      @NonNull TextView tvNoBluetoothDevices, @NonNull TextView tvNoDeviceSelected,
      @NonNull TextView tvNotficationRadiusTitle,
      @NonNull TextInputEditText tvNotificationMinPriceValue,
      @NonNull TextView tvNotificationRadius, @NonNull TextView tvNotificationRadiusValue,
      @NonNull TextView tvNotifyCurrency, @NonNull TextView tvOBD2ConfigDisabled,
      @NonNull TextView tvRequestOverlayPermission) {
    // Plain field copies; no view is checked or changed here because bind has already found every
    // one of them.
    this.rootView = rootView;
    this.bAddBluetoothDevice = bAddBluetoothDevice;
    this.bAskNotificationPermission = bAskNotificationPermission;
    this.bRequestBluetoothPermission = bRequestBluetoothPermission;
    this.bRequestOverlayPermission = bRequestOverlayPermission;
    this.bTurnOnBluetooth = bTurnOnBluetooth;
    this.cbBalanceThresholdEnable = cbBalanceThresholdEnable;
    this.cbShiftThresholdEnable = cbShiftThresholdEnable;
    this.cbUseOBD2 = cbUseOBD2;
    this.etBalanceThreshold = etBalanceThreshold;
    this.etShiftThreshold = etShiftThreshold;
    this.ibPlayNotificationSound = ibPlayNotificationSound;
    this.ibPlayNotificationSoundNear = ibPlayNotificationSoundNear;
    this.llOBD2ConfigContainer = llOBD2ConfigContainer;
    this.rbDayTheme = rbDayTheme;
    this.rbNONNotify = rbNONNotify;
    this.rbNONOpen = rbNONOpen;
    this.rbNONSound = rbNONSound;
    this.rbNightTheme = rbNightTheme;
    this.rgOBD2DevicesList = rgOBD2DevicesList;
    this.sbNotificationRadius = sbNotificationRadius;
    this.sbNotificationVolume = sbNotificationVolume;
    this.spFontScale = spFontScale;
    this.spLanguage = spLanguage;
    this.spNotificationSound = spNotificationSound;
    this.spNotificationSoundNear = spNotificationSoundNear;
    this.spProtocol = spProtocol;
    this.swNotificationMinPrice = swNotificationMinPrice;
    this.swNotificationRadiusAll = swNotificationRadiusAll;
    this.swUseMiniTaximeter = swUseMiniTaximeter;
    this.swVolumeDefault = swVolumeDefault;
    this.tilNotificationMinPriceValue = tilNotificationMinPriceValue;
    this.tvBluetoothDisabled = tvBluetoothDisabled;
    this.tvCurrency = tvCurrency;
    this.tvNoBluetoothDevices = tvNoBluetoothDevices;
    this.tvNoDeviceSelected = tvNoDeviceSelected;
    this.tvNotficationRadiusTitle = tvNotficationRadiusTitle;
    this.tvNotificationMinPriceValue = tvNotificationMinPriceValue;
    this.tvNotificationRadius = tvNotificationRadius;
    this.tvNotificationRadiusValue = tvNotificationRadiusValue;
    this.tvNotifyCurrency = tvNotifyCurrency;
    this.tvOBD2ConfigDisabled = tvOBD2ConfigDisabled;
    this.tvRequestOverlayPermission = tvRequestOverlayPermission;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root of the inflated layout, the same object that was handed to bind, under
    // which all the bound child views live.
    return rootView;
  }

  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root has no container layout params and is not attached; the
    // caller adds getRoot() wherever it belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach. parent is passed only so the root's layout attributes
    // are resolved against it, and attaching happens just below when asked. With a null parent,
    // the root is created without a container's layout params.
    View root = inflater.inflate(R.layout.settings_fragment, parent, false);
    // attachToParent true requires a non-null parent, or addView throws NullPointerException. With
    // false, the caller must add getRoot() to a container itself.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths funnel into bind, so the missing-view check runs whether the layout was
    // inflated here or elsewhere.
    return bind(root);
  }

  /**
   * Accepts a root already inflated from settings_fragment, either by a caller or by inflate
   * above. Each required id is looked up under rootView in the same order as the fields. The first
   * null ends the labeled block, and the code after the block reports that id; only when every
   * lookup succeeds is the binding built.
   */
  @NonNull
  public static SettingsFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is assigned before each lookup, so on break it still names the view that just failed. For
    // example, if bAddBluetoothDevice is found but bAskNotificationPermission is not, id equals
    // R.id.bAskNotificationPermission when control reaches the throw.
    missingId: {
      id = R.id.bAddBluetoothDevice;
      // findChildViewById is generic, so assigning its result to Button inserts a cast. A view of
      // the wrong class under this id throws ClassCastException here rather than yielding null.
      Button bAddBluetoothDevice = ViewBindings.findChildViewById(rootView, id);
      if (bAddBluetoothDevice == null) {
        break missingId;
      }

      id = R.id.bAskNotificationPermission;
      Button bAskNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (bAskNotificationPermission == null) {
        break missingId;
      }

      id = R.id.bRequestBluetoothPermission;
      Button bRequestBluetoothPermission = ViewBindings.findChildViewById(rootView, id);
      if (bRequestBluetoothPermission == null) {
        break missingId;
      }

      id = R.id.bRequestOverlayPermission;
      Button bRequestOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (bRequestOverlayPermission == null) {
        break missingId;
      }

      id = R.id.bTurnOnBluetooth;
      Button bTurnOnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (bTurnOnBluetooth == null) {
        break missingId;
      }

      id = R.id.cbBalanceThresholdEnable;
      CheckBox cbBalanceThresholdEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbBalanceThresholdEnable == null) {
        break missingId;
      }

      id = R.id.cbShiftThresholdEnable;
      CheckBox cbShiftThresholdEnable = ViewBindings.findChildViewById(rootView, id);
      if (cbShiftThresholdEnable == null) {
        break missingId;
      }

      id = R.id.cbUseOBD2;
      CheckBox cbUseOBD2 = ViewBindings.findChildViewById(rootView, id);
      if (cbUseOBD2 == null) {
        break missingId;
      }

      id = R.id.etBalanceThreshold;
      EditText etBalanceThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etBalanceThreshold == null) {
        break missingId;
      }

      id = R.id.etShiftThreshold;
      EditText etShiftThreshold = ViewBindings.findChildViewById(rootView, id);
      if (etShiftThreshold == null) {
        break missingId;
      }

      id = R.id.ibPlayNotificationSound;
      MaterialButton ibPlayNotificationSound = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayNotificationSound == null) {
        break missingId;
      }

      id = R.id.ibPlayNotificationSoundNear;
      MaterialButton ibPlayNotificationSoundNear = ViewBindings.findChildViewById(rootView, id);
      if (ibPlayNotificationSoundNear == null) {
        break missingId;
      }

      id = R.id.llOBD2ConfigContainer;
      LinearLayout llOBD2ConfigContainer = ViewBindings.findChildViewById(rootView, id);
      if (llOBD2ConfigContainer == null) {
        break missingId;
      }

      id = R.id.rbDayTheme;
      RadioButton rbDayTheme = ViewBindings.findChildViewById(rootView, id);
      if (rbDayTheme == null) {
        break missingId;
      }

      id = R.id.rbNONNotify;
      RadioButton rbNONNotify = ViewBindings.findChildViewById(rootView, id);
      if (rbNONNotify == null) {
        break missingId;
      }

      id = R.id.rbNONOpen;
      RadioButton rbNONOpen = ViewBindings.findChildViewById(rootView, id);
      if (rbNONOpen == null) {
        break missingId;
      }

      id = R.id.rbNONSound;
      RadioButton rbNONSound = ViewBindings.findChildViewById(rootView, id);
      if (rbNONSound == null) {
        break missingId;
      }

      id = R.id.rbNightTheme;
      RadioButton rbNightTheme = ViewBindings.findChildViewById(rootView, id);
      if (rbNightTheme == null) {
        break missingId;
      }

      // The group itself is all that is bound; any RadioButtons added to it at run time are not
      // tracked by this binding.
      id = R.id.rgOBD2DevicesList;
      RadioGroup rgOBD2DevicesList = ViewBindings.findChildViewById(rootView, id);
      if (rgOBD2DevicesList == null) {
        break missingId;
      }

      // The SeekBars are only located here; their ranges and progress come from the layout or from
      // callers, never from this class.
      id = R.id.sbNotificationRadius;
      SeekBar sbNotificationRadius = ViewBindings.findChildViewById(rootView, id);
      if (sbNotificationRadius == null) {
        break missingId;
      }

      id = R.id.sbNotificationVolume;
      SeekBar sbNotificationVolume = ViewBindings.findChildViewById(rootView, id);
      if (sbNotificationVolume == null) {
        break missingId;
      }

      id = R.id.spFontScale;
      AppCompatSpinner spFontScale = ViewBindings.findChildViewById(rootView, id);
      if (spFontScale == null) {
        break missingId;
      }

      id = R.id.spLanguage;
      AppCompatSpinner spLanguage = ViewBindings.findChildViewById(rootView, id);
      if (spLanguage == null) {
        break missingId;
      }

      id = R.id.spNotificationSound;
      NotificationSoundSpinner spNotificationSound = ViewBindings.findChildViewById(rootView, id);
      if (spNotificationSound == null) {
        break missingId;
      }

      id = R.id.spNotificationSoundNear;
      NotificationSoundSpinner spNotificationSoundNear = ViewBindings.findChildViewById(rootView, id);
      if (spNotificationSoundNear == null) {
        break missingId;
      }

      id = R.id.spProtocol;
      AppCompatSpinner spProtocol = ViewBindings.findChildViewById(rootView, id);
      if (spProtocol == null) {
        break missingId;
      }

      id = R.id.swNotificationMinPrice;
      SwitchCompat swNotificationMinPrice = ViewBindings.findChildViewById(rootView, id);
      if (swNotificationMinPrice == null) {
        break missingId;
      }

      id = R.id.swNotificationRadiusAll;
      SwitchCompat swNotificationRadiusAll = ViewBindings.findChildViewById(rootView, id);
      if (swNotificationRadiusAll == null) {
        break missingId;
      }

      id = R.id.swUseMiniTaximeter;
      SwitchCompat swUseMiniTaximeter = ViewBindings.findChildViewById(rootView, id);
      if (swUseMiniTaximeter == null) {
        break missingId;
      }

      id = R.id.swVolumeDefault;
      SwitchCompat swVolumeDefault = ViewBindings.findChildViewById(rootView, id);
      if (swVolumeDefault == null) {
        break missingId;
      }

      id = R.id.tilNotificationMinPriceValue;
      TextInputLayout tilNotificationMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tilNotificationMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvBluetoothDisabled;
      TextView tvBluetoothDisabled = ViewBindings.findChildViewById(rootView, id);
      if (tvBluetoothDisabled == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      id = R.id.tvNoBluetoothDevices;
      TextView tvNoBluetoothDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvNoBluetoothDevices == null) {
        break missingId;
      }

      id = R.id.tvNoDeviceSelected;
      TextView tvNoDeviceSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvNoDeviceSelected == null) {
        break missingId;
      }

      id = R.id.tvNotficationRadiusTitle;
      TextView tvNotficationRadiusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotficationRadiusTitle == null) {
        break missingId;
      }

      id = R.id.tvNotificationMinPriceValue;
      // Found from the root like every other view, not through its TextInputLayout, so this lookup
      // only needs the id to exist somewhere below rootView.
      TextInputEditText tvNotificationMinPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationMinPriceValue == null) {
        break missingId;
      }

      id = R.id.tvNotificationRadius;
      TextView tvNotificationRadius = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationRadius == null) {
        break missingId;
      }

      id = R.id.tvNotificationRadiusValue;
      TextView tvNotificationRadiusValue = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationRadiusValue == null) {
        break missingId;
      }

      id = R.id.tvNotifyCurrency;
      TextView tvNotifyCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifyCurrency == null) {
        break missingId;
      }

      id = R.id.tvOBD2ConfigDisabled;
      TextView tvOBD2ConfigDisabled = ViewBindings.findChildViewById(rootView, id);
      if (tvOBD2ConfigDisabled == null) {
        break missingId;
      }

      id = R.id.tvRequestOverlayPermission;
      TextView tvRequestOverlayPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestOverlayPermission == null) {
        break missingId;
      }

      // The cast needs the settings_fragment root to be a ScrollView. Any other root class throws
      // ClassCastException here, after all the lookups have succeeded. The argument order mirrors
      // the constructor's parameter list one to one.
      return new SettingsFragmentBinding((ScrollView) rootView, bAddBluetoothDevice,
          bAskNotificationPermission, bRequestBluetoothPermission, bRequestOverlayPermission,
          bTurnOnBluetooth, cbBalanceThresholdEnable, cbShiftThresholdEnable, cbUseOBD2,
          etBalanceThreshold, etShiftThreshold, ibPlayNotificationSound,
          ibPlayNotificationSoundNear, llOBD2ConfigContainer, rbDayTheme, rbNONNotify, rbNONOpen,
          rbNONSound, rbNightTheme, rgOBD2DevicesList, sbNotificationRadius, sbNotificationVolume,
          spFontScale, spLanguage, spNotificationSound, spNotificationSoundNear, spProtocol,
          swNotificationMinPrice, swNotificationRadiusAll, swUseMiniTaximeter, swVolumeDefault,
          tilNotificationMinPriceValue, tvBluetoothDisabled, tvCurrency, tvNoBluetoothDevices,
          tvNoDeviceSelected, tvNotficationRadiusTitle, tvNotificationMinPriceValue,
          tvNotificationRadius, tvNotificationRadiusValue, tvNotifyCurrency, tvOBD2ConfigDisabled,
          tvRequestOverlayPermission);
    }
    // Only reached through a break. getResourceName turns the numeric id into its full resource
    // name, with package, type and entry, so the message shows which layout view is absent. It
    // throws Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
