/*
 * Settings screen that binds each control to a key in the host activity's shared preferences and
 * writes every change back with apply(). Theme, language and font-scale changes recreate the
 * activity. OBD2 protocol, adapter and device changes restart the service, and notification filter
 * changes ask talmefenService to reload its notification settings. Notification sounds are chosen
 * from two spinners, each holding twelve built-in sounds plus a last entry that launches a file
 * picker. A picked URI passes through checkNotificationSoundPermission and may need a
 * READ_EXTERNAL_STORAGE request, whose answer comes back through onRequestPermissionResult while
 * notificationUri holds the pending URI. The OBD2 section is built by obd2ConfigInit, which runs
 * from onServiceConnected and serverConnectionChanged and lists the bonded Bluetooth devices as
 * radio buttons.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import ru.talmefen.tadriver.nonmarket.databinding.SettingsFragmentBinding;

public class Settings_Fragment extends Fragment {
	static final String STACK_NAME = "Settings";
	/**
	 * Result of checkNotificationSoundPermission: ok when the URI's DATA column names a file that
	 * exists, security when the query throws SecurityException, not_found in every other case.
	 */
	enum NotificationUriCheckResult { ok, security, not_found }

	/**
	 * Set in onCreateView; every listener below reads it, so none of them may run before the view
	 * is inflated.
	 */
	private SettingsFragmentBinding binding;
	/**
	 * Spinner index of the language in effect when the view was built; onItemSelected compares
	 * against it so the selection event for the current language does not restart the activity.
	 */
	private int currentLangPosition;
	/**
	 * Address of the checked OBD2 device, or null when none is checked; cleared whenever
	 * obd2ConfigInit rebuilds the list.
	 */
	private String selectedMAC;
	/**
	 * Mirrors the "useOBD2Adapter" preference while the OBD2 section is shown.
	 */
	private Boolean useAdapter;
	/**
	 * Non-null only from a press of the turn-on-Bluetooth button until the adapter reports
	 * STATE_ON; onStop and onStart unregister and re-register it while it is pending.
	 */
	private BroadcastReceiver turnOnBluetoothReceiver;
	/**
	 * Font-scale spinner index loaded at creation, used like currentLangPosition to ignore the
	 * initial selection event.
	 */
	private int currentScaleIndex;
	/**
	 * Player for the sound preview; it is released and set back to null when playback completes,
	 * or stopped and replaced when another preview starts.
	 */
	private MediaPlayer mediaPlayer;
	private AudioManager mAudioManager;
	/**
	 * URI kept while a READ_EXTERNAL_STORAGE request is pending, so onRequestPermissionResult can
	 * store it if the permission is granted.
	 */
	private Uri notificationUri;

	/**
	 * Maps the checked radio button to a stored mode: open 1, notify 2, sound 3, or -1 when none
	 * is checked. On load, onCreateView treats a stored 0 the same as 2.
	 */
	private final View.OnClickListener notificationModeClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int mode = -1; // ни один режим не выбран
			if (binding.rbNONOpen.isChecked()) mode = 1;
			else if (binding.rbNONNotify.isChecked()) mode = 2;
			else if (binding.rbNONSound.isChecked()) mode = 3;
			MainMaterialActivity activity = (MainMaterialActivity) getActivity();
			if (activity == null) return;
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putInt("notification_mode", mode);
			ed.apply();
		}
	};

	/**
	 * Stores 0 for the day theme and 1 for night, and recreates the activity only when the choice
	 * differs from the scheme the activity is using, so clicking the active theme again changes
	 * nothing.
	 */
	private final View.OnClickListener colorSchemeClickListener =  new View.OnClickListener() {
		@Override
		public void onClick(android.view.View v) {
			int scheme = binding.rbDayTheme.isChecked() ? 0 : 1;
			MainMaterialActivity activity = (MainMaterialActivity) getActivity();
			if (activity == null) return;
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putInt("color_schema", scheme);
			ed.apply();

			if (scheme != activity.selected_schema) activity.restartActivity(STACK_NAME);
		}
	};
	/**
	 * Bound to the main looper, so getCurrency retries run on the UI thread where they may touch
	 * views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Fills the currency label from the service's first unit. While the activity or service is
	 * absent it re-posts itself every 100 ms; onDestroyView cancels any pending retry.
	 */
	private final Runnable getCurrency = new Runnable() {
		@Override
		public void run() {
			MainMaterialActivity activity = (MainMaterialActivity) getActivity();
			if (activity == null || activity.talmefenService == null) {
				handler.postDelayed(this, 100);
				return;
			}
			String currency = "";
			// The loop only takes the first unit's currency; with no units the label is set to an
			// empty string.
			for (TAUnit unit : activity.talmefenService.getUnits()) {
				currency = unit.currency;
				break;
			}
			binding.tvNotifyCurrency.setText(currency);
		}
	};
	/**
	 * STREAM_MUSIC volume saved before a preview changes it, or -1 when nothing needs restoring; a
	 * series of previews keeps the first saved value.
	 */
	private int originalVolume = -1;
	/**
	 * The two launchers differ only in the request code they pass on, so onNotificationSoundChosen
	 * knows which spinner and preference pair the picked URI belongs to. Registering them in field
	 * initializers places the registration before the fragment is created, as the Activity Result
	 * API requires.
	 */
	private final ActivityResultLauncher<Unit> chooseNotificationSoundContract = registerForActivityResult(new ChooseNotificationSoundContract(),
			uri -> onNotificationSoundChosen(PermissionConstants.CHOOSE_NOTIFICATION_SOUND_RESULT, uri)
	);
	private final ActivityResultLauncher<Unit> chooseNotificationSoundContractNear = registerForActivityResult(new ChooseNotificationSoundContract(),
			uri -> onNotificationSoundChosen(PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT, uri)
	);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = SettingsFragmentBinding.inflate(inflater, container, false);

		final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		// Without a host activity there are no preferences to read, so the bare view is returned
		// unwired.
		if (activity == null) return binding.getRoot();

		// Resize mode keeps the numeric fields lower on the screen visible above the soft
		// keyboard.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (activity.selected_schema == 0) binding.rbDayTheme.setChecked(true);
		else binding.rbNightTheme.setChecked(true);
		binding.rbDayTheme.setOnClickListener(colorSchemeClickListener);
		binding.rbNightTheme.setOnClickListener(colorSchemeClickListener);


		/* Интерфейс */

		// Язык
		String lang = activity.sPref.getString("language", "auto");
		// Stored codes map to spinner positions as auto 0, ru 1, en 2, et 3, lt 4, am 5; an
		// unknown code falls back to 0. The switch in onItemSelected must stay its exact inverse.
		currentLangPosition = 0;
        switch (lang) {
            case "am" -> currentLangPosition = 5;
            case "lt" -> currentLangPosition = 4;
            case "et" -> currentLangPosition = 3;
            case "en" -> currentLangPosition = 2;
            case "ru" -> currentLangPosition = 1;
        }
		binding.spLanguage.setSelection(currentLangPosition);
		binding.spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The spinner reports its current item after setSelection; returning here avoids a
				// restart loop. The field is not updated because the restart rebuilds this
				// fragment.
				if (i == currentLangPosition) return;
				String newLang = switch (i) {
                    case 5 -> "am";
                    case 4 -> "lt";
                    case 3 -> "et";
                    case 2 -> "en";
                    case 1 -> "ru";
                    default -> "auto";
                };
				SharedPreferences.Editor ed = activity.sPref.edit();
				ed.putString("language", newLang);
				ed.apply();
				// The locale is switched and saved before the restart so the recreated activity
				// comes up in the new language.
				CommonFunctions.switchLanguage(activity, newLang);
				activity.restartActivity(STACK_NAME);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.font_scales, R.layout.spinner_item);
		binding.spFontScale.setAdapter(adapter);
		// Scale is stored as a percentage in steps of 10: index = percent / 10 - 10, so the
		// default 100 gives index 0 and 120 gives index 2.
		currentScaleIndex = activity.sPref.getInt("fontScale", 100) / 10 - 10;
		binding.spFontScale.setSelection(currentScaleIndex);
		binding.spFontScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (currentScaleIndex == i) return;
				SharedPreferences.Editor ed = activity.sPref.edit();
				// Inverse of the mapping above, for example index 3 gives 3 * 10 + 100 = 130.
				int fontScale = i * 10 + 100;
				ed.putInt("fontScale", fontScale);
				ed.apply();
				activity.restartActivity(STACK_NAME);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		/* Уведомления */

		// Громкость звука
		int vol = activity.sPref.getInt("NotificationVolume", 7);
		// Level on a 0–7 style scale; playNotificationSound uses it as a fraction of seven of the
		// stream's maximum volume.
		binding.sbNotificationVolume.setProgress(vol);
		binding.sbNotificationVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Only changes made by the user are saved, so programmatic setProgress calls never
				// write the preference.
				if (!b) return;
				SharedPreferences.Editor ed = activity.sPref.edit();
				ed.putInt("NotificationVolume", i);
				ed.apply();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Использовать стандартную громкость для уведомлений
		boolean useDefaultVolumeForNotifications = activity.sPref.getBoolean("NotificationUseDefaultVolume", true);
		binding.swVolumeDefault.setChecked(useDefaultVolumeForNotifications);
		// The custom volume slider is enabled only while the system volume is not used.
		binding.sbNotificationVolume.setEnabled(!useDefaultVolumeForNotifications);
		binding.swVolumeDefault.setOnCheckedChangeListener((compoundButton, b) -> {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("NotificationUseDefaultVolume", b);
			ed.apply();
			binding.sbNotificationVolume.setEnabled(!b);
		});

		// Уведомлять обо всех заказах
		boolean notifyAllOrders = activity.sPref.getBoolean("NotifyAllOrders", true);
		binding.swNotificationRadiusAll.setChecked(notifyAllOrders);
		// Notifying about every order makes the radius and minimum-price filters meaningless, so
		// their controls are disabled while this switch is on.
		binding.sbNotificationRadius.setEnabled(!notifyAllOrders); // Радиус
		binding.swNotificationMinPrice.setEnabled(!notifyAllOrders); // Переключатель минимальной цены
		binding.tvNotificationMinPriceValue.setEnabled(!notifyAllOrders);
		binding.swNotificationRadiusAll.setOnCheckedChangeListener((compoundButton, b) -> {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("NotifyAllOrders", b);
			ed.apply();

			binding.sbNotificationRadius.setEnabled(!b);
			binding.swNotificationMinPrice.setEnabled(!b);
			binding.tvNotificationMinPriceValue.setEnabled(!b);
			if (activity.talmefenService != null) activity.talmefenService.reloadNotificationSettings();
		});

		// Максимальное расстояние до заказа
		int dist = activity.sPref.getInt("NotifyDistance", 1000);
		// The stored value is a distance, while the seek bar works in progress units; matchBack
		// converts distance to progress and match converts it back. distanceToString takes the
		// progress value, not the distance.
		int distPercent = DistanceMatcher.matchBack(dist);
		binding.sbNotificationRadius.setProgress(distPercent);
		binding.tvNotificationRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), distPercent));
		binding.sbNotificationRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
				// Unlike the volume slider, every change is saved and pushed to the service, not
				// only changes made by the user.
				int matched = DistanceMatcher.match(i);
				SharedPreferences.Editor ed = activity.sPref.edit();
				ed.putInt("NotifyDistance", matched);
				ed.apply();
				binding.tvNotificationRadiusValue.setText(DistanceMatcher.distanceToString(requireContext(), i));
				if (activity.talmefenService != null) activity.talmefenService.reloadNotificationSettings();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Не уведомлять о заказах менее чем за
		boolean silenceLowPriceOrders = activity.sPref.getBoolean("NotifyHighPrice", false);
		binding.swNotificationMinPrice.setChecked(silenceLowPriceOrders);
		// The price input layout is enabled only while low-price orders are being filtered out.
		binding.tilNotificationMinPriceValue.setEnabled(silenceLowPriceOrders);
		binding.swNotificationMinPrice.setOnCheckedChangeListener((compoundButton, b) -> {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("NotifyHighPrice", b);
			ed.apply();
			if (activity.talmefenService != null) activity.talmefenService.reloadNotificationSettings();
			binding.tilNotificationMinPriceValue.setEnabled(b);
		});

		// Минимальная цена
		float minPrice = activity.sPref.getFloat("NotifyHighPriceValue", 500);
		// Runs at once; if the service is not bound yet it keeps retrying through the handler
		// until it can fill the label.
		getCurrency.run(); // проставит правильную валюту
		// Text is set before the watcher is attached, so loading the saved value does not write it
		// back.
		binding.tvNotificationMinPriceValue.setText(String.valueOf(minPrice));
		binding.tvNotificationMinPriceValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void afterTextChanged(android.text.Editable editable) {
				float newMinPrice;
				try {
					// Text that is not a number, such as an empty field, shows an error and keeps
					// the previously saved price.
					newMinPrice = Float.parseFloat(editable.toString());
				} catch (NumberFormatException e) {
					binding.tilNotificationMinPriceValue.setError(getString(R.string.wrong_price_format));
					return;
				}
				// Zero and negative prices are rejected the same way; for example "0" shows the
				// error, while "250.5" is saved and the service reloads.
				if (newMinPrice <= 0) {
					binding.tilNotificationMinPriceValue.setError(getString(R.string.wrong_price_format));
					return;
				}
				binding.tilNotificationMinPriceValue.setError(null);
				SharedPreferences.Editor ed = activity.sPref.edit();
				ed.putFloat("NotifyHighPriceValue", newMinPrice);
				ed.apply();
				if (activity.talmefenService != null) activity.talmefenService.reloadNotificationSettings();
			}
		});

		// Звук уведомления
		List<String> items = new ArrayList<>(13); // 12 звуков и системный
		for (int i = 1; i <= 12; i++) {
			items.add(getString(R.string.notification_sound_name, i));
		}
		items.add(getString(R.string.notification_sound_system));
		ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
		itemsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.spNotificationSound.setAdapter(itemsAdapter);
		// Selects the saved sound before the listener is attached; a saved custom file (id -1)
		// shows the last entry because setToSystemIfEmpty is true.
		resetNotificationSoundSpinner(false, true);
		binding.spNotificationSound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i is stored as sound id i + 1, for example position 0 is id 1, and a
				// broadcast announces the change. The last entry does not store anything until the
				// picker returns through onNotificationSoundChosen.
				if (i < 12) { // пользователь выбрал один из встроенных звуков
					SharedPreferences.Editor ed = activity.sPref.edit();
					ed.putInt("notification_id", i + 1);
					ed.apply();
					activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
				} else {
					chooseNotificationSoundContract.launch(Unit.INSTANCE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		// Звук уведомления о ближнем заказе
		ArrayAdapter<String> itemsAdapterNear = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
		itemsAdapterNear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		binding.spNotificationSoundNear.setAdapter(itemsAdapterNear);
		resetNotificationSoundSpinner(true, true);
		binding.spNotificationSoundNear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (i < 12) { // пользователь выбрал один из встроенных звуков
					SharedPreferences.Editor ed = activity.sPref.edit();
					ed.putInt("notification_near_id", i + 1);
					ed.apply();
					activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
				} else { // пользователь выбрал звук для воспроизведения из файла
					chooseNotificationSoundContractNear.launch(Unit.INSTANCE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		// Previews use the saved preferences rather than the spinner state; the defaults 1 and 2
		// match those in resetNotificationSoundSpinner.
		binding.ibPlayNotificationSound.setOnClickListener(view -> {
			playNotificationSound(
					activity.sPref.getInt("notification_id", 1),
					activity.sPref.getString("notification_uri", ""),
					false
			);
		});
		binding.ibPlayNotificationSoundNear.setOnClickListener(view -> {
			playNotificationSound(
					activity.sPref.getInt("notification_near_id", 2),
					activity.sPref.getString("notification_near_uri", ""),
							true
			);
		});

		// The adapter variable is reused for the OBD2 protocol list; the stored value is the
		// spinner position itself.
		adapter = ArrayAdapter.createFromResource(activity, R.array.obd2_protocols, R.layout.spinner_item);
		binding.spProtocol.setAdapter(adapter);
		int obd2protocol = activity.sPref.getInt("OBD2Protocol", 0);
		binding.spProtocol.setSelection(obd2protocol);
		binding.spProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Compares against the currently saved protocol. Picking that same
				// item does not restart the service.
				if (activity.sPref.getInt("OBD2Protocol", 0) == i) return;
				SharedPreferences.Editor ed = activity.sPref.edit();
				ed.putInt("OBD2Protocol", i);
				ed.apply();
				// The service is restarted so the new protocol takes effect.
				activity.restartService();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		// Unset (0) and 2 both check the notify option; -1 or any other value leaves all three
		// unchecked.
		int notification_mode = activity.sPref.getInt("notification_mode", 0);
		switch (notification_mode) {
			case 0 -> binding.rbNONNotify.setChecked(true);
			case 1 -> binding.rbNONOpen.setChecked(true);
			case 2 -> binding.rbNONNotify.setChecked(true);
			case 3 -> binding.rbNONSound.setChecked(true);
		}
		binding.rbNONOpen.setOnClickListener(notificationModeClickListener);
		binding.rbNONNotify.setOnClickListener(notificationModeClickListener);
		binding.rbNONSound.setOnClickListener(notificationModeClickListener);

		// The balance threshold is kept as a string; the watcher normalises it and saves it.
		binding.etBalanceThreshold.setText(activity.sPref.getString("BalanceThreshold", "0"));
		binding.etBalanceThreshold.addTextChangedListener(new BalanceNotyfyThresholdWatcher(activity.sPref));
		// This listener is attached before setChecked below, so loading the saved state also
		// enables or disables the field and rewrites the preference.
		binding.cbBalanceThresholdEnable.setOnCheckedChangeListener((compoundButton, b) -> {
			binding.etBalanceThreshold.setEnabled(b);
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("NotifyBalanceEnabled", b);
			ed.apply();
		});
		binding.cbBalanceThresholdEnable.setChecked(activity.sPref.getBoolean("NotifyBalanceEnabled", true));
		// Shift threshold is a whole number of hours.
		binding.etShiftThreshold.setText(String.valueOf(activity.sPref.getInt("ShiftThreshold", 0)));
		binding.etShiftThreshold.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void afterTextChanged(Editable editable) {
				// Text that cannot be parsed, including an empty field, counts as 0 hours.
				int hours = 0;
				try {
					hours = Integer.parseInt(editable.toString());
				} catch (NumberFormatException e) {
					// это не число :-(...
				}
				// On a real change it saves the hours, clears NotifyShiftSilenced and asks the
				// service to send "get_shift_left"; retyping the same value does nothing.
				if (activity.sPref.getInt("ShiftThreshold", 0) != hours) {
					SharedPreferences.Editor ed = activity.sPref.edit();
					ed.putInt("ShiftThreshold", hours);
					ed.putBoolean("NotifyShiftSilenced", false);
					ed.apply();
					if (activity.talmefenService != null) activity.talmefenService.sendMessage("get_shift_left");
				}
			}
		});
		binding.cbShiftThresholdEnable.setOnCheckedChangeListener((compoundButton, b) -> {
			binding.etShiftThreshold.setEnabled(b);
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("NotifyShiftEnabled", b);
			ed.apply();
		});
		// As with the balance checkbox, the listener is already attached, so loading the value
		// also sets the field's enabled state.
		binding.cbShiftThresholdEnable.setChecked(activity.sPref.getBoolean("NotifyShiftEnabled", true));

		// Opens the system Bluetooth settings so a new adapter can be paired; any exception from
		// startActivity is ignored.
		binding.bAddBluetoothDevice.setOnClickListener(view -> {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
			try {
				startActivity(intent);
			} catch (Exception ignored) {
			}
		});

		// This preference also controls whether the overlay permission is asked for;
		// askOverlayPermission sets it back to true.
		binding.swUseMiniTaximeter.setChecked(activity.sPref.getBoolean("external_taxometer_ask_permission", true));
		binding.swUseMiniTaximeter.setOnClickListener(view -> {
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putBoolean("external_taxometer_ask_permission", binding.swUseMiniTaximeter.isChecked());
			ed.apply();
			// Turning the switch off also hides an overlay that is already showing.
			if (activity.talmefenService != null && !binding.swUseMiniTaximeter.isChecked()) activity.talmefenService.hideExternalTaxometer();
		});

		// Both buttons run the same overlay permission request.
		binding.bAskNotificationPermission.setOnClickListener(v -> askOverlayPermission());
		binding.bRequestOverlayPermission.setOnClickListener(v -> askOverlayPermission());
		// When the service is already present, the OBD2 section and currency label are filled now
		// instead of waiting for a later service callback.
		if (activity.talmefenService != null) onServiceConnected();

		return binding.getRoot();
	}

	/**
	 * Asks ExternalTaxometer to request its permission and sets the ask-permission preference to
	 * true; the switch itself is not updated here.
	 */
	private void askOverlayPermission() {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		ExternalTaxometer.requestPermission(activity);

		SharedPreferences.Editor ed = activity.sPref.edit();
		ed.putBoolean("external_taxometer_ask_permission", true);
		ed.apply();
	}

	/**
	 * Re-checks overlay permission on every resume, because it may have been granted in system
	 * settings while this screen was away. On API 29 and above, the open-order option depends on
	 * that permission; below 29 only the mini-taximeter switch and request button follow it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		boolean canBeShown = ExternalTaxometer.canBeShown(getContext());
		if (Build.VERSION.SDK_INT >= 29) {
			if (canBeShown) {
				binding.rbNONOpen.setText(R.string.new_order_notification_open);
				binding.bAskNotificationPermission.setVisibility(View.GONE);
			} else {
				binding.rbNONOpen.setText(R.string.new_order_notification_open_no_permission);
				binding.bAskNotificationPermission.setVisibility(View.VISIBLE);
			}
			binding.rbNONOpen.setEnabled(canBeShown);
		}
		binding.swUseMiniTaximeter.setEnabled(canBeShown);
		binding.bRequestOverlayPermission.setVisibility(canBeShown ? View.GONE : View.VISIBLE);
	}

	/**
	 * Plays a sound preview. A soundId above 12 becomes 1, and -1 means the sound comes from
	 * uriString. Any exception while the source is set up or started is swallowed, so a failed
	 * preview plays nothing.
	 */
	private void playNotificationSound(int soundId, String uriString, boolean isNear) {
		final MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		if (mAudioManager == null) mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// The saved volume is restored before a new preview starts, so the value saved again
			// below is the user's real volume and not the preview volume.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			originalVolume = -1;
		}
		try {
			Uri audioUri = null;
			if (soundId > 12) soundId = 1;
			if (soundId == -1) {
				// An empty URI for a custom sound throws; the catch below swallows it and nothing
				// plays.
				if (uriString.equals("")) throw new RuntimeException("Notification sound not set!");
				audioUri = Uri.parse(uriString);
				NotificationUriCheckResult permissionCheck = checkNotificationSoundPermission(audioUri);
				// When access is refused and the permission is missing, a dialog offers to request
				// it, and playback is still attempted; a failure there ends in the catch below.
				if (permissionCheck == NotificationUriCheckResult.security && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
					final Uri un = audioUri;
					new AlertDialog.Builder(activity)
							.setMessage(R.string.notification_sound_permission_required)
							.setPositiveButton(R.string.yes, ((dialogInterface, i) -> {
                                notificationUri = un;
                                // The request code tells onRequestPermissionResult which
                                // preference pair should receive the remembered URI.
                                int requestCode = isNear ? PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT : PermissionConstants.CHOOSE_NOTIFICATION_SOUND_RESULT;
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                            }))
							.setNegativeButton(R.string.no, null)
							.create()
							.show();
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(activity, Uri.parse(uriString));
				mediaPlayer.prepare();
			} else {
				// Built-in sounds are raw resources named "notify" plus the id, for example id 3
				// loads notify3.
				mediaPlayer = MediaPlayer.create(activity, getResources().getIdentifier("notify" + soundId, "raw", activity.getPackageName()));
			}

			mediaPlayer.setLooping(false);

			// Saved only when nothing is saved yet, so back-to-back previews keep the first value.
			if (originalVolume == -1) originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (!activity.sPref.getBoolean("NotificationUseDefaultVolume", true)) {
				// Scales the stored level to the stream range; for example, with a maximum of 15 a
				// level of 7 gives 15, and a level of 3 gives (int)(45 / 7.0) = 6.
				int desiredVolume = (int) (maxVolume * activity.sPref.getInt("NotificationVolume", 7) / 7.);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
			}
			// On completion it restores the saved volume, marks it as not saved, releases the
			// player and clears the field.
			mediaPlayer.setOnCompletionListener(mp -> {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
				originalVolume = -1;
				mp.release();
				mediaPlayer = null;
			});
			mediaPlayer.start();
		} catch (Exception ignored) { }
	}
	/**
	 * Rebuilds the OBD2 section, whose content depends on the server connection state.
	 */
	void serverConnectionChanged() {
		obd2ConfigInit();
	}
	/**
	 * Queries the URI's DATA column to tell a readable existing file from a denied or missing one.
	 * It returns null when detached; callers treat null as neither ok nor security.
	 */
	private NotificationUriCheckResult checkNotificationSoundPermission(Uri uri) {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return null;
		ContentResolver cr = activity.getContentResolver();
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		Cursor cursor;
		try {
			cursor = cr.query(uri, filePathColumn, null, null, null);
		} catch (SecurityException ignored) {
			return NotificationUriCheckResult.security;
		}
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String fileName = cursor.getString(0);
				// Only a non-null path that exists on disk counts as ok; the cursor is closed on
				// both the ok and the fall-through paths.
				if (fileName != null && new File(fileName).exists()) {
					cursor.close();
					return NotificationUriCheckResult.ok;
				}
			}
			cursor.close();
		}
		return NotificationUriCheckResult.not_found;
	}
	/**
	 * Shows a message instead of the OBD2 controls when there is no connected service, when the
	 * service reports OBD configuration as disabled, or when there is no Bluetooth adapter.
	 * Otherwise it wires the use-adapter checkbox, lists bonded devices and attaches the Bluetooth
	 * buttons.
	 */
	private void obd2ConfigInit() {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		if (activity.talmefenService == null || !activity.talmefenService.isConnected()) {
			binding.tvOBD2ConfigDisabled.setText(R.string.obd2_config_connection_needed);
			binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
			binding.llOBD2ConfigContainer.setVisibility(View.GONE);
			return;
		}
		if (activity.talmefenService != null && activity.talmefenService.getOBDConfigDisabled()) {
			binding.tvOBD2ConfigDisabled.setText(R.string.obd_config_disabled_message);
			binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
			binding.llOBD2ConfigContainer.setVisibility(View.GONE);
			return;
		}
		binding.tvOBD2ConfigDisabled.setVisibility(View.GONE);
		binding.llOBD2ConfigContainer.setVisibility(View.VISIBLE);
		useAdapter = activity.sPref.getBoolean("useOBD2Adapter", false);
		String savedAddress = activity.sPref.getString("OBD2AdapterAddress", "");
		binding.cbUseOBD2.setChecked(useAdapter);
		// Attached after setChecked, so loading the saved state does not restart the service. Each
		// user toggle saves the flag, restarts the service and shows the no-device hint when the
		// adapter is enabled but no device is checked.
		binding.cbUseOBD2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Settings_Fragment.this.useAdapter = isChecked;
            binding.rgOBD2DevicesList.setEnabled(isChecked);
            binding.tvNoDeviceSelected.setVisibility(isChecked && selectedMAC == null ? View.VISIBLE : View.GONE);
            SharedPreferences.Editor ed = activity.sPref.edit();
            ed.putBoolean("useOBD2Adapter", useAdapter);
            ed.apply();
            activity.restartService();
        });

		// bluetooth
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, and the whole section is
		// replaced by a message.
		if (btAdapter == null) {
			binding.tvOBD2ConfigDisabled.setText(R.string.no_bluetooth_adapter);
			binding.tvOBD2ConfigDisabled.setVisibility(View.VISIBLE);
			binding.llOBD2ConfigContainer.setVisibility(View.GONE);
			return;
		}
		// While Bluetooth is off, only the turn-on button is offered; pairing and permission
		// buttons are hidden.
		if (!btAdapter.isEnabled()) {
			binding.tvNoBluetoothDevices.setVisibility(View.VISIBLE);
			binding.tvBluetoothDisabled.setVisibility(View.VISIBLE);
			binding.bTurnOnBluetooth.setVisibility(View.VISIBLE);
			binding.bAddBluetoothDevice.setVisibility(View.GONE);
			binding.bRequestBluetoothPermission.setVisibility(View.GONE);
		} else {
			binding.tvBluetoothDisabled.setVisibility(View.GONE);
			binding.bTurnOnBluetooth.setVisibility(View.GONE);
			binding.tvNoBluetoothDevices.setVisibility(View.GONE);
			binding.bAddBluetoothDevice.setVisibility(View.VISIBLE);
			selectedMAC = null;
			// The checked-change listener is detached before the list is rebuilt, so clearing the
			// list and adding the pre-checked saved device does not trigger the save-and-restart
			// listener attached at the end of this method.
			binding.rgOBD2DevicesList.setOnCheckedChangeListener(null);
			binding.rgOBD2DevicesList.removeAllViews();
			// From Android 12, reading bonded devices needs BLUETOOTH_CONNECT; without it only the
			// request button is shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				binding.bRequestBluetoothPermission.setVisibility(View.VISIBLE);
			} else {
				updateBluetoothDevicesList(btAdapter, activity, savedAddress);
			}
		}

		// The answer arrives in the BLUETOOTH_CONNECT case of onRequestPermissionResult.
		binding.bRequestBluetoothPermission.setOnClickListener(v -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PermissionConstants.BLUETOOTH_CONNECT);
		});
		// Registers a one-time state receiver, only if none is pending, then asks the system to
		// enable Bluetooth. When the adapter reports STATE_ON, the receiver either asks for
		// BLUETOOTH_CONNECT or lists the devices, hides the button, unregisters itself and clears
		// the field.
		binding.bTurnOnBluetooth.setOnClickListener(view -> {
			if (turnOnBluetoothReceiver == null) {
				turnOnBluetoothReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						Bundle extras = intent.getExtras();
						if (extras == null) return;
						if (extras.getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
								binding.bRequestBluetoothPermission.setVisibility(View.VISIBLE);
								if (getActivity() != null)
									ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PermissionConstants.BLUETOOTH_CONNECT);
							} else {
								updateBluetoothDevicesList(btAdapter, activity, savedAddress);
							}
							binding.bTurnOnBluetooth.setVisibility(View.GONE);
							activity.unregisterReceiver(turnOnBluetoothReceiver);
							turnOnBluetoothReceiver = null;
						}
					}
				};
				// Exported so the system's adapter-state broadcast reaches this receiver.
				ContextCompat.registerReceiver(activity, turnOnBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
			}
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		});

		// Each radio button's tag holds the device MAC address. Checking one saves it as the
		// adapter address and restarts the service.
		binding.rgOBD2DevicesList.setOnCheckedChangeListener((radioGroup, i) -> {
			RadioButton rb = binding.rgOBD2DevicesList.findViewById(i);
			if (rb == null) return;
			selectedMAC = (String) rb.getTag();
			binding.tvNoDeviceSelected.setVisibility(View.GONE);
			SharedPreferences.Editor ed = activity.sPref.edit();
			ed.putString("OBD2AdapterAddress", selectedMAC);
			ed.apply();
			activity.restartService();
		});
	}

	/**
	 * Appends one radio button per bonded device, pre-checks the one whose address equals
	 * savedAddress and records it in selectedMAC. It returns with nothing added when
	 * BLUETOOTH_CONNECT is still missing.
	 */
	void updateBluetoothDevicesList(BluetoothAdapter btAdapter, MainMaterialActivity activity, String savedAddress) {
		binding.bRequestBluetoothPermission.setVisibility(View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) return;
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		// With no bonded devices, the group is hidden and the no-devices message is shown.
		if (pairedDevices.size() > 0) {
			int c = 1; // id views
			for (BluetoothDevice device : pairedDevices) {
				RadioButton rb = new RadioButton(activity);
				rb.setText(device.getName());
				rb.setTag(device.getAddress());
				// Ids run from 1 upward in iteration order, so the group's checked-change listener
				// can find the button by id.
				rb.setId(c++);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					rb.setTextColor(getResources().getColor(android.R.color.primary_text_light, activity.getTheme()));
				else rb.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				// An empty saved address matches no device, so nothing is pre-checked.
				if (savedAddress != null && savedAddress.equals(device.getAddress())) {
					rb.setChecked(true);
					selectedMAC = device.getAddress();
				}
				binding.rgOBD2DevicesList.addView(rb);
			}
			binding.rgOBD2DevicesList.setVisibility(View.VISIBLE);
			binding.tvNoBluetoothDevices.setVisibility(View.GONE);
		} else {
			binding.rgOBD2DevicesList.setVisibility(View.GONE);
			binding.tvNoBluetoothDevices.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Unregisters a pending Bluetooth-state receiver while stopped; the field is kept so onStart
	 * can register the same receiver again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		if (turnOnBluetoothReceiver != null) activity.unregisterReceiver(turnOnBluetoothReceiver);
	}
	/**
	 * Re-registers a receiver that was still pending when the fragment stopped.
	 */
	@Override
	public void onStart() {
		super.onStart();
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		if (turnOnBluetoothReceiver != null) ContextCompat.registerReceiver(activity, turnOnBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);
	}
	/**
	 * Cancels pending getCurrency retries so they do not run against a view that no longer exists.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeCallbacks(getCurrency);
	}
	/**
	 * Rebuilds the OBD2 section, then sets the currency label from the first unit when there is at
	 * least one unit.
	 */
	void onServiceConnected() {
		obd2ConfigInit();
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null || activity.talmefenService == null) return;
		ArrayList<TAUnit> units = activity.talmefenService.getUnits();
		if (units.size() > 0) {
			binding.tvCurrency.setText(CommonFunctions.getCurrencyId2(units.get(0)));
		}
	}
	/**
	 * Handles the picker result. A null URI means nothing was picked, and the spinner goes back to
	 * the saved sound. An ok URI is stored with id -1 and announced by broadcast. A security
	 * result with the permission missing opens the permission dialog, and not_found reverts the
	 * spinner.
	 */
	private void onNotificationSoundChosen(int requestCode, @Nullable Uri uri) {
		if (uri != null) {
			MainMaterialActivity activity = (MainMaterialActivity) getActivity();
			if (activity == null) return;
			NotificationUriCheckResult result = checkNotificationSoundPermission(uri);
			if (result == null) return;
			switch (result) {
				case ok:
					String uriString = uri.toString();
					SharedPreferences.Editor ed = activity.sPref.edit();
					// The launcher's request code picks the plain or the near preference pair.
					if (requestCode == PermissionConstants.CHOOSE_NOTIFICATION_SOUND_RESULT) {
						ed.putInt("notification_id", -1);
						ed.putString("notification_uri", uriString);
					} else {
						ed.putInt("notification_near_id", -1);
						ed.putString("notification_near_uri", uriString);
					}
					ed.apply();
					activity.sendBroadcast(new Intent("RU.TALMEFEN.NOTIFICATION_SOUNDS_CHANGED"));
					break;
				// If the permission is already granted despite the security result, nothing is
				// stored and the spinner is left as picked.
				case security:
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
						final Uri un = uri;
						new AlertDialog.Builder(activity)
								.setMessage(R.string.notification_sound_permission_required)
								.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                                    notificationUri = un;
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                                })
								.setNegativeButton(R.string.no, (dialogInterface, i) -> resetNotificationSoundSpinner(requestCode == PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT, false))
								.create()
								.show();
					}
					break;
				case not_found:
					resetNotificationSoundSpinner(requestCode == PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT, false);
					break;
			}
		} else {
			resetNotificationSoundSpinner(requestCode == PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT, false);
		}
	}
	/**
	 * Receives permission answers for the request codes used here. For sound requests, a grant
	 * stores the remembered notificationUri with id -1 and a refusal reverts the spinner. A
	 * Bluetooth grant refreshes the device list.
	 */
	void onRequestPermissionResult(MainMaterialActivity context, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case PermissionConstants.CHOOSE_NOTIFICATION_SOUND_RESULT: // звук для уведомления о заказе
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SharedPreferences.Editor ed = context.sPref.edit();
					ed.putInt("notification_id", -1);
					// notificationUri was set by the dialog's positive button just before the
					// request, so it belongs to this request code.
					ed.putString("notification_uri", notificationUri.toString());
					ed.apply();
				} else {
					resetNotificationSoundSpinner(false, false);
				}
				break;
			case PermissionConstants.CHOOSE_NOTIFICATION_SOUND_NEAR_RESULT: // звук для уведомления о ближнем заказе
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SharedPreferences.Editor ed = context.sPref.edit();
					ed.putInt("notification_near_id", -1);
					ed.putString("notification_near_uri", notificationUri.toString());
					ed.apply();
				} else {
					resetNotificationSoundSpinner(true, false);
				}
				break;
			case PermissionConstants.BLUETOOTH_CONNECT:
				// результат разрешения блютуз устройств
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
					// The saved address is read again so the refreshed list can pre-check it.
					String savedAddress = context.sPref.getString("OBD2AdapterAddress", "");
					if (btAdapter != null)
						updateBluetoothDevicesList(btAdapter, context, savedAddress);
				}
				break;
		}
	}
	/**
	 * Moves a spinner back to the saved sound: id n selects position n - 1, so the default ids 1
	 * and 2 select positions 0 and 1. A custom file (id -1) selects the last entry only when
	 * setToSystemIfEmpty is true; otherwise the spinner stays where it is.
	 */
	private void resetNotificationSoundSpinner(boolean nearSound, boolean setToSystemIfEmpty) {
		MainMaterialActivity activity = (MainMaterialActivity) getActivity();
		if (activity == null) return;
		if (nearSound) {
			int id = activity.sPref.getInt("notification_near_id", 2);
			if (id != -1) binding.spNotificationSoundNear.setSelection(id - 1, false);
			else if (setToSystemIfEmpty) binding.spNotificationSoundNear.setSelection(12, false); // системный
		} else {
			int id = activity.sPref.getInt("notification_id", 1);
			if (id != -1) binding.spNotificationSound.setSelection(id - 1, false);
			else if (setToSystemIfEmpty) binding.spNotificationSound.setSelection(12, false); // системный
		}
	}
	/**
	 * Normalises the balance threshold text as it is typed: it trims decimals to two places,
	 * rewrites the field and keeps the cursor near its place. It then saves the value as a string
	 * and resets NotifyBalanceSilenced whenever the value changes.
	 */
	private class BalanceNotyfyThresholdWatcher implements TextWatcher {
		SharedPreferences sPref;
		boolean canWatch = true;
		BalanceNotyfyThresholdWatcher(SharedPreferences sp) {
			sPref = sp;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			// setText below re-enters this watcher; the flag turns that nested call into a no-op.
			if (!canWatch) return;
			canWatch = false;
			try {
				int prevLen = binding.etBalanceThreshold.getText().length();
				String enteredText = s.toString();
				boolean isNegative = enteredText.indexOf('-') == 0;
				if (enteredText.indexOf('-', 1) == -1) { // одиночный минус, либо их нет
					enteredText = enteredText.replace("-", "");
					if (isNegative) enteredText = "-" + enteredText; // сохраним знак минус
				}
				// Keeps at most two decimals of the second part and drops any further dot parts,
				// for example "12.345" becomes "12.34" and "1.2.3" becomes "1.2". A trailing dot
				// survives because split drops the empty last part.
				String[] strings = enteredText.split("\\.");
				if (strings.length > 1) {
					if (strings[1].length() > 2) {
						strings[1] = strings[1].substring(0, 2);
					}
					enteredText = strings[0] + "." + strings[1];
				}
				int cursor = binding.etBalanceThreshold.getSelectionStart();
				binding.etBalanceThreshold.setText(enteredText);
				int newLen = binding.etBalanceThreshold.getText().length();
				if (newLen > 0) {
					// The cursor moves by the change in length, for example from 6 to 5 when
					// "12.345" is cut to "12.34"; a result of 0 or less, or past the end, falls
					// back to the position before the last character.
					int cursorNew = cursor + (newLen - prevLen);
					if (cursorNew <= 0 || cursorNew > binding.etBalanceThreshold.getText().length()) cursorNew = binding.etBalanceThreshold.getText().length() - 1;
					binding.etBalanceThreshold.setSelection(cursorNew);
				}
			} catch (NumberFormatException ignored) { }
			String value = binding.etBalanceThreshold.getText().toString();
			// An empty field is saved as "0", matching the default read in onCreateView.
			if (value.equals("")) value = "0";
			String saved = sPref.getString("BalanceThreshold", "0");
			// Writing only on a real change means retyping the same threshold does not reset the
			// silenced flag.
			if (!value.equals(saved)) {
				SharedPreferences.Editor ed = sPref.edit();
				ed.putString("BalanceThreshold", value);
				ed.putBoolean("NotifyBalanceSilenced", false);
				ed.apply();
			}
			canWatch = true;
		}
	}
}
