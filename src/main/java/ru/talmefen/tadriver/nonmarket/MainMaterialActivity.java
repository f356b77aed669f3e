/*
 * Hosts the main screen. It binds to TalmefenService on every resume and registers itself as that
 * service's callback. Each service event is forwarded to the login or main fragment according to
 * currentMode. On the first connection it picks the login or main screen from stored preferences
 * and starts the distance service with the stored credentials, and it queues program_on and
 * program_off commands through DBAdapter. It also owns screen-wide features: a mini chat overlay
 * for operator messages with a 15 s send timeout, a press-and-hold alarm in the screen centre, the
 * contract dialog and the update banner. The TADRIVER SharedPreferences are the state most methods
 * read; theme, font scale and language are applied in onCreate before the layout is inflated, and
 * a change to scale or scheme makes onResume restart the activity.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talmefen.tadriver.nonmarket.CheckUpdateGooglePlay.UpdateStatus;

public class MainMaterialActivity extends CallerActivity implements TalmefenService.TalmefenServiceCallbacks {

    /**
     * Keys below name entries in the TADRIVER preferences or in the saved-state bundle; changing a
     * string value orphans settings already stored under the old key.
     */
    final static String IS_PHOTO_FRAGMENT_SHOWN = "is_photo_fragment_shown";
    final static String COLOR_SCHEME = "color_schema";
    final static String LOGIN = "login";
    final static String PASSWORD = "password";
    final static String CURRENT_FRAGMENT_OPTION = "currentFragment";
    final static String BALANCE = "Balance";
    final static String OBD2_IS_ENABLED = "useOBD2Adapter";
    final static String OBD2_ADAPTER_ADDRESS = "OBD2AdapterAddress";
    final static String OBD2_PROTOCOL = "OBD2Protocol";
    /**
     * Integer values stored under NOTIFICATION_MODE. They are persisted, so their numbers must
     * stay stable.
     */
    final static String NOTIFICATION_MODE = "notification_mode";
    final static int NOTIFICATION_MODE_DEFAULT = 0;
    final static int NOTIFICATION_MODE_OPEN = 1;
    final static int NOTIFICATION_MODE_NOTIFY = 2;
    final static int NOTIFICATION_MODE_SOUND = 3;
    final static int NOTIFICATION_SOUNDS_COUNT = 12;
    final static String NOTIFY_LOW_BALANCE = "NotifyBalanceEnabled";
    final static String NOTIFY_LOW_BALANCE_SILENCED = "NotifyBalanceSilenced";
    final static String NOTIFY_LOW_SHIFT_SILENCED = "NotifyShiftSilenced";
    final static String NOTIFY_LOW_BALANCE_THRESHOLD = "BalanceThreshold";
    final static String NOTIFY_LOW_SHIFT = "NotifyShiftEnabled";
    final static String NOTIFY_LOW_SHIFT_THRESHOLD = "ShiftThreshold";
    final static String SHIFT_END = "ShiftEnd";
    /**
     * Values stored under COLOR_SCHEME. onCreate and onResume read that key with 1 as the default,
     * so a fresh install starts with SCHEME_NIGHT.
     */
    final static int SCHEME_DAY = 0;
    final static int SCHEME_NIGHT = 1;
    final static String ourTileServer = "http://tiles.example/1/osm-map/";
    public static final String ACTIVITY_ID = "MA";
    /**
     * AUTHORITY, ACCOUNT_TYPE and ACCOUNT identify the sync account and content provider for the
     * periodic sync that onCreate sets up when Play Services are unavailable.
     */
    public static final String AUTHORITY = "ru.talmefen.tadriver.nonmarket.provider";
    public static final String ACCOUNT_TYPE = "talmefen.ru";
    public static final String ACCOUNT = "Data sync account";
    /**
     * Fraction of width and height excluded at each screen edge for the alarm gesture. On a
     * 1080x1920 screen, only touches with 108 < x < 972 and 192 < y < 1728 start the countdown.
     */
    public final static float ALARM_DEAD_ZONE = 0.1f;
    public final static int ALARM_TOUCH_DELAY = 3;  // задержка перед срабатыванием тревоги
    /**
     * Only assigned when Play Services are unavailable; otherwise it stays null.
     */
    Account mAccount;

    Intent serviceIntent;
    SharedPreferences sPref;
    Button bSendChatMessage, closeNewMessageButton, installUpdate;
    Group miniChatMessagesGroup;
    Button updateLater;
    ConstraintLayout rootView;
    Button showChatBtn;
    View updateLayout;
    TextView updateMessage;
    /**
     * loginFragment and mainFragment are set by switchMode, either to a fragment the
     * FragmentManager already holds after recreation or to a new instance. They are never cleared
     * when another mode is shown.
     */
    LoginFragment loginFragment;
    /**
     * Created lazily by onChatMessage on the first operator message, so it is null until then.
     */
    ChatAdapter miniChatAdapter;
    RecyclerView sendMessageRecyclerView;
    /**
     * Non-null only while bound. It is set in onServiceConnected and cleared in onPause,
     * restartService, the exit dialog and onServiceDisconnected.
     */
    TalmefenService talmefenService = null;
    /**
     * Countdown for the current alarm gesture. It is replaced on each qualifying ACTION_DOWN and
     * interrupted when the finger drifts more than 50 px, lifts, or the gesture is cancelled.
     */
    CountdownToZeroThread touchThread;
    MainFragment mainFragment;
    /**
     * Font scale percent read in onCreate. onResume compares the stored value with it and restarts
     * the activity when they differ, for example 100 against a newly saved 120.
     */
    int fontScaleOnCreate = 100;
    /**
     * Colour scheme applied in onCreate; onResume compares it with the stored value to detect a
     * change made in settings.
     */
    int selected_schema;
    /**
     * Filled from display metrics in onResume and used only by the alarm dead-zone check, so both
     * are 0 until the first resume.
     */
    int screenWidth, screenHeight;
    String showFragment = "";
    TextInputLayout tilSendChatMessage;
    TextInputEditText etSendChatMessage;
    LinearProgressIndicator pbSendMessage;
    ServiceConnection sConn;
    /**
     * Which top-level fragment is shown. It stays NONE until the first service connection chooses
     * LOGIN or MAIN; switchMode never sets it back to NONE.
     */
    CurrentMode currentMode = CurrentMode.NONE;
    /**
     * Time of the ACTION_DOWN that started an alarm countdown, or 0 when no countdown gesture is
     * active. ACTION_MOVE checks it before measuring drift.
     */
    long touchStart = 0;
    /**
     * Raw screen coordinates of that ACTION_DOWN. The drift check measures from them, and
     * startAlarm reports them to the service.
     */
    float touchX = 0, touchY = 0;
    CheckUpdateGooglePlay updateChecker;
    /**
     * Last result from the Play update checker. onCheckResult overwrites it, and
     * onUpdateDownloaded sets it to DOWNLOADED.
     */
    UpdateStatus updateStatus;
    /**
     * Screen-dim wake lock acquired in onResume and released in onPause; null if the PowerManager
     * service is missing.
     */
    PowerManager.WakeLock mWakeLock;
    PowerManager mPm;
    /**
     * When false, dispatchTouchEvent skips both the alarm detection and the mini-chat read marking
     * after forwarding the event to mainFragment.
     */
    boolean canCallAlarm = true;
    /**
     * Saved and restored under CURRENT_FRAGMENT_OPTION; it is empty on a fresh start.
     */
    String currentFragment;
    /**
     * Taken from the launching or new intent. It switches exitApp to the kiosk dialog and is
     * passed along whenever the activity or the distance service is restarted.
     */
    boolean inKioskMode = false;
    /**
     * Order to take or show, from an intent extra; -1 means none. onNewIntent resets it to -1 once
     * mainFragment has handled it, so in LOGIN mode it stays pending.
     */
    long takeOrderId = -1;
    /**
     * Application context used for bindService, unbindService and stopService. It is obtained
     * before anything else in onCreate.
     */
    Context appContext;
    /**
     * Created on the UI thread in onCreate. It runs the chat send timeout, the delayed rebind in
     * restartService and the delayed login status message.
     */
    Handler handler;
    AlertDialog alert;
    /**
     * Posted with a 15 s delay after a successful send, and removed when the server acks the
     * reply or any chat message is received.
     */
    Runnable failedToSendChatMessage = new Runnable() {
        @Override
        public void run() {
            // Restores the input row so the message can be resent. The typed text is kept because
            // only the MSG_MESSAGE_ACK path clears it.
            pbSendMessage.setVisibility(View.GONE);
            tilSendChatMessage.setError(getString(R.string.sending_answer_error));
            etSendChatMessage.setEnabled(true);
            bSendChatMessage.setEnabled(true);
        }
    };

    /**
     * Commands queued under another login must not go out under the new one, whichever screen
     * signed it in: the empty prefix removes them all.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener loginChanged = (prefs, key) -> {
        if (LOGIN.equals(key)) {
            new DBAdapter(this).removeCommand("");
        }
    };

    /**
     * Hides the overlay and empties its adapter, so the next operator message starts a fresh list.
     * Called by the close button and by a downward swipe longer than MAX_DRAG.
     */
    void closeMiniChat() {
        miniChatMessagesGroup.setVisibility(View.GONE);
        pbSendMessage.setVisibility(View.GONE);
        miniChatAdapter.clear();
    }

    /**
     * Opens the full chat through mainFragment and hides the overlay. Before mainFragment exists
     * it does nothing and the overlay stays visible.
     */
    void showFullChat() {
        if (mainFragment != null) {
            mainFragment.showChatFragment();
            miniChatMessagesGroup.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        appContext = getApplicationContext();
        handler = new Handler();

        // currentFragment survives recreation through the saved bundle; a fresh launch starts with
        // an empty name.
        if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getString(CURRENT_FRAGMENT_OPTION);
        } else {
            currentFragment = "";
        }

        sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        // The listener is registered before any login code runs, so a login written by any screen
        // triggers the queue purge. SharedPreferences keeps listeners only weakly, and holding
        // this one in a field keeps it alive as long as the activity.
        sPref.registerOnSharedPreferenceChangeListener(loginChanged);

        // Server list loaded once here; the service connection below captures it to start the
        // distance service.
        ArrayList<String> servers_array = CommonFunctions.LoadIPFromSPrefs(sPref);

        // The instanceof check leaves an already installed CustomExceptionHandler in place when
        // the activity is recreated.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            //перехватываем все необработанные исключения
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
        }

        super.onCreate(savedInstanceState);

        String languageString = sPref.getString("language", "auto");

        // The setting is either "auto", which follows the device locale, or a language code
        // compared with the current configuration's language. switchLanguage runs only on a
        // mismatch, so a configuration that already matches is left alone.
        if ((languageString.equals("auto") && !getResources().getConfiguration().locale.equals(Locale.getDefault())) ||
        (!languageString.equals("auto") && !getResources().getConfiguration().locale.getLanguage().equals(languageString))) {
            //переключаем язык, если текущая локаль не совпадает с настройкой
            CommonFunctions.switchLanguage(this, languageString);
        }

        // fontScale is stored as a percent. A value of 120 gives 1.2, and scaledDensity becomes
        // 1.2 times density, so sp-sized text grows by 20 % while dp sizes stay unchanged.
        fontScaleOnCreate = sPref.getInt("fontScale", 100);
        float fontScale = (float)fontScaleOnCreate / (float)100;
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = fontScale;

        //below code will re-create all available fonts with the new value of scale
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // The scale is applied to the base context's resources before setContentView, so the
        // layout inflated below already uses it.
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        FirebaseApp.initializeApp(this);
        // The push token is fetched asynchronously and only stored. There is no failure listener,
        // so on failure the previous firebase_token value is kept.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    SharedPreferences.Editor editor = sPref.edit();
                    editor.putString("firebase_token", token);
                    editor.apply();
                });

        //создаём папки для кэша osmdroid
        File tile_cache_dir = getFilesDir();
        // osmdroid's base path and tile cache are placed under internal app storage, which needs
        // no storage permission.
        File osmDroidBaseDir = new File(tile_cache_dir, "osmdroid");
        osmDroidBaseDir.setWritable(true);
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(osmDroidBaseDir);
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(new File(tile_cache_dir, "osmdroid/tiles"));
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("ru.talmefen.tadriver");

        // Without Play Services a sync account is registered, and the provider is made syncable,
        // synced automatically and given a periodic sync every 60*3 = 180 seconds, the unit
        // addPeriodicSync uses.
        if (!CommonFunctions.checkPlayServices(this)) {
            Log.d("TADRIVER", "Google play services unavailable. Push notifications will not be used");

            mAccount = CreateSyncAccount(this);
            ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
            ContentResolver.addPeriodicSync(mAccount, AUTHORITY, Bundle.EMPTY, 60*3);
        }

        // Launch extras: OrderId (-1 when absent), inKioskMode (false when absent) and
        // showFragment (empty when absent).
        Bundle b = getIntent().getExtras();
        if (b != null) {
            takeOrderId = b.getLong("OrderId", -1);
            inKioskMode = b.getBoolean("inKioskMode", false);
            showFragment = b.getString("showFragment", "");
        }

        // Keeps the screen on while this window is shown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (null != mPm) {
            // Created unacquired here. onResume acquires it without a timeout and onPause releases
            // it.
            mWakeLock = mPm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "tadriver:wake_lock");
        }

        // The theme is set before setContentView because views inflated afterwards take their
        // attributes from it. The default stored scheme is 1, night.
        selected_schema = sPref.getInt(COLOR_SCHEME, 1);

        CommonFunctions.setCurrentTheme(this, selected_schema);

        getWindow().setStatusBarColor(Color.BLACK);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.root_layout);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Both exceptions are only logged, so startup continues whether or not a GPS test provider
        // could be removed.
        if (locationManager != null) {
            try {
                Log.d("TADRIVER", "Removing Test providers");
                locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                Log.d("TADRIVER", "Got security exception in removing test  provider");
            } catch (IllegalArgumentException e) {
                Log.d("TADRIVER", "Got illegal argument exception in removing test  provider");
            }
        }

        //намерение для подключения к службе
        serviceIntent = new Intent(this, TalmefenService.class);

        //создаём соединение со службой. используется при запуске - для определения текущего фрагмента и передачи соединения фрагменту
        sConn = new ServiceConnection() {
            // Runs after every bind, not only the first. The switch acts only in NONE or MAIN, so
            // a reconnect while in LOGIN or GET_PASSWORD just registers the callback again.
            public void onServiceConnected(ComponentName name, IBinder binder) {
                talmefenService = ((TalmefenService.ServiceBinder) binder).getService();
                talmefenService.setCallback(ACTIVITY_ID, MainMaterialActivity.this);
                switch (currentMode) {
                    case NONE:
                        // save_password is stored as the string "1", not as a boolean.
                        boolean save_password = sPref.getString("save_password", "").equals("1");
                        boolean login_successful = sPref.getBoolean("login_successful", false);
                        boolean fine_location_enabled = ContextCompat.checkSelfPermission(MainMaterialActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                        // All three must hold to skip the login screen: a saved password, a
                        // previous successful login and fine location permission. Otherwise LOGIN
                        // is shown and break leaves the switch. On success there is no break, so
                        // control falls through into case MAIN and starts the distance service in
                        // the same call.
                        if (save_password && login_successful && fine_location_enabled) {
                            switchMode(CurrentMode.MAIN);
                            sendProgramIsOn();
                        } else {
                            switchMode(CurrentMode.LOGIN);
                            break;
                        }

                    case MAIN:
                        boolean use_obd2_adapter = sPref.getBoolean(OBD2_IS_ENABLED, false);
                        String obd2_adapter_address = sPref.getString(OBD2_ADAPTER_ADDRESS, "");
                        int obd_2_protocol_idx = sPref.getInt(OBD2_PROTOCOL, 0);

                        // Passes the OBD2 settings, the stored login and password, the kiosk flag
                        // and the server list loaded in onCreate. While in MAIN this repeats on
                        // every rebind, including after each onResume.
                        CommonFunctions.startDistanceService(MainMaterialActivity.this, use_obd2_adapter, obd2_adapter_address, obd_2_protocol_idx, 500, true, sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, servers_array);

                        talmefenService.setFinishedOrder(null);
                        break;
                }

                // switchMode assigns mainFragment before its commit() has run. This call can
                // therefore reach a freshly created MainFragment that is not yet attached.
                if (currentMode == CurrentMode.MAIN) {
                    if (mainFragment != null) {
                        mainFragment.onServiceConnected(talmefenService);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this only when the service connection is lost unexpectedly, not on
                // unbind. The next onResume binds again.
                talmefenService = null;
            }
        };

        rootView = findViewById(R.id.rootView);

        miniChatMessagesGroup = findViewById(R.id.gNewMessage);
        showChatBtn = findViewById(R.id.openChat);
        if (showChatBtn != null) {
            showChatBtn.setOnClickListener((btn) -> {
                showFullChat();
            });
        }

        pbSendMessage = findViewById(R.id.pbSendMessage);
        closeNewMessageButton = findViewById(R.id.closeNewMessage);
        if (closeNewMessageButton != null) {
            closeNewMessageButton.setOnClickListener((btn) -> {
                closeMiniChat();
            });
        }

        tilSendChatMessage = findViewById(R.id.tilMessage);
        etSendChatMessage = findViewById(R.id.etMessage);
        bSendChatMessage = findViewById(R.id.bSend);
        if (tilSendChatMessage != null && etSendChatMessage != null && bSendChatMessage != null) {
            bSendChatMessage.setOnClickListener((btn) -> {
                // Empty text or an unbound service ignores the tap. The text is URL-encoded with
                // spaces turned into %20 instead of '+', so "on my way" becomes "on%20my%20way";
                // if encoding fails an empty string is sent.
                if (etSendChatMessage.getText() != null &&
                        !etSendChatMessage.getText().toString().equals("") &&
                        talmefenService != null) {

                    String chat_msg;
                    try {
                        chat_msg = URLEncoder.encode(etSendChatMessage.getText().toString(), "UTF-8").replace("+", "%20");
                    } catch (Exception e) {
                        chat_msg = "";
                    }
                    // A send is only attempted while the service reports a connection. When it is
                    // disconnected the tap does nothing and shows no error.
                    if (talmefenService != null && talmefenService.isConnected()) {
                        long timestamp = System.currentTimeMillis();
                        boolean send_success = talmefenService.sendChatMessage(timestamp, chat_msg);
                        if (send_success) {
                            tilSendChatMessage.setError(null);
                            pbSendMessage.setVisibility(View.VISIBLE);
                            etSendChatMessage.setEnabled(false);
                            bSendChatMessage.setEnabled(false);

                            // If neither the server's ack nor a chat message arrives within
                            // 15 s, failedToSendChatMessage shows the error. The ack (message 40)
                            // and onChatMessage cancel it.
                            handler.postDelayed(failedToSendChatMessage, 15 * 1000);

                        } else {
                            // A rejected send shows the error at once and leaves the input
                            // enabled, and no timeout is posted.
                            tilSendChatMessage.setError(getString(R.string.sending_answer_error));
                        }
                    }
                }
            });
        }

        sendMessageRecyclerView = findViewById(R.id.rvNewMessage);
        if (sendMessageRecyclerView != null) {
            // The overlay list uses MiniChatOnTouchEventListener, which turns vertical drags on it
            // into close or open-full-chat gestures.
            sendMessageRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            sendMessageRecyclerView.setOnTouchListener(new MiniChatOnTouchEventListener());
        }

        updateLayout = findViewById(R.id.llUpdate);
        updateMessage = findViewById(R.id.updateMessage);
        installUpdate = findViewById(R.id.bApplyUpdate);
        if (installUpdate != null) {
            installUpdate.setOnClickListener((btn) -> {
                applyUpdate();
            });
        }

        updateLater = findViewById(R.id.bUpdateLater);
        if (updateLater != null) {
            updateLater.setOnClickListener((btn) -> {
                // "Later" only applies to updates delivered by the service. In Play mode
                // updateDownloaded hides this button, and a tap is ignored.
                if (!talmefenService.getPlayMarketMode()) {
                    talmefenService.updateLater();
                    updateLayout.setVisibility(View.GONE);
                }
            });
        }

        // Back presses go through backPressed, which lets MainFragment handle navigation before
        // the activity may finish.
        getOnBackPressedDispatcher().addCallback(
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        backPressed();
                    }
                }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles extras of an intent delivered to the running instance: reconnect, opening the
        // order list, taking or showing an order, or opening chat. The order-list and order
        // actions need MAIN mode and a mainFragment, while the chat action checks only for
        // mainFragment.
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();
        if (b != null) {
            // Kiosk mode is replaced on each new intent that has extras; an intent without this
            // extra turns it off.
            inKioskMode = b.getBoolean("inKioskMode", false);

            boolean shouldReconnect = b.getBoolean("reconnect", false);
            if (shouldReconnect) {
                restartService();
            }

            boolean shouldShowOrdersList = b.getBoolean("showOrders", false);
            if (shouldShowOrdersList && currentMode == CurrentMode.MAIN) {
                if (mainFragment != null) {
                    mainFragment.showOrdersList();
                }
            }

            // The id is overwritten from each intent with extras. If the screen is not in MAIN, or
            // mainFragment is missing, it stays stored instead of being reset.
            takeOrderId = b.getLong("OrderId", -1);
            if (takeOrderId != -1 && currentMode == CurrentMode.MAIN) {
                if (mainFragment != null) {
                    mainFragment.takeOrShowOrder(takeOrderId);
                    takeOrderId = -1;
                }
            }

            String sf = b.getString("showFragment", "");
            if (sf.equals("Chat")) {
                if (mainFragment != null) {
                    mainFragment.showChatFragment();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding is attempted even if onServiceConnected has not run yet. The catch covers the
        // case where the binding is already gone.
        if (talmefenService != null) {
            talmefenService.removeCallback(ACTIVITY_ID);
        }
        if (appContext != null) {
            try {
                appContext.unbindService(sConn);
            } catch (RuntimeException ignore) {

            }
            talmefenService = null;
        }

        // Release happens on every pause and pairs with the acquire in onResume. The catch covers
        // a lock that is no longer held, for which release throws.
        if (mWakeLock != null) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                //что-то пошло не так
            }
        }
    }

    @Override
    protected void onResume() {
        // Acquires the wake lock, binds to the service and re-reads the screen size. It then
        // restarts the activity if the font scale or colour scheme changed while the activity was
        // away.
        Log.d("TDRIVER MAIN ACTIVITY", "onResume()");
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

        if (sConn != null && serviceIntent != null && appContext != null) {
            // BIND_AUTO_CREATE creates the service if it is not running, so resuming after a
            // stopService brings it back.
            appContext.bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
        }

        int fontScaleOnResume = sPref.getInt("fontScale", 100);
        // A restart gets the stored login, password, kiosk flag and servers. The rest of onResume
        // still runs afterwards because there is no return here.
        if (fontScaleOnResume != fontScaleOnCreate) {
            //перезапускаемся с новым размером шрифта
            ArrayList<String> servers_array = CommonFunctions.LoadIPFromSPrefs(sPref);
            CommonFunctions.restartActivity(this, sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, servers_array);
        }

        // Screen size is refreshed on every resume, so a rotation or display change updates the
        // alarm dead zone.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        super.onResume();

        if (selected_schema != sPref.getInt(COLOR_SCHEME, 1)) {
            //перезапускаемся с новой цветовой темой
            ArrayList<String> servers_array = CommonFunctions.LoadIPFromSPrefs(sPref);
            CommonFunctions.restartActivity(this, sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, servers_array);
        }
    }

    /**
     * Builds the fixed sync account and tries to add it. addAccountExplicitly returns false when
     * the account already exists; that result is ignored, so repeated launches reuse the same
     * account.
     */
    public static Account CreateSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(
                ACCOUNT, ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        ACCOUNT_SERVICE);
        if (accountManager != null) {
            /*
             * Add the account and account type, no password or user data
             */
            accountManager.addAccountExplicitly(newAccount, null, null);
        }
        return newAccount;
    }

    //start realisation of TalmefenCallbacks interface

    @Override
    public void onServerStatusChanged(TalmefenService.ServiceConnectionStatus newStatus) {

        // The callbacks below run only while this activity is registered with the service. Most of
        // them forward to mainFragment in MAIN mode and are dropped otherwise, including in LOGIN.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onServerStatusChanged(newStatus);
            }
        }
    }

    @Override
    public void onCurrentOrderChanged(final Order currentOrder) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onCurrentOrderChanged(currentOrder);
            }
        }
    }

    @Override
    public void onOrdersListChanged() {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onOrdersListChanged();
            }
        }
    }

    @Override
    public void onServerMessage(int message, Object obj) {

        // Unlike the other callbacks, server messages also reach loginFragment in LOGIN mode, so
        // login-related replies get to that screen.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onServerMessage(message, obj);
            }

        } else if (currentMode == CurrentMode.LOGIN) {
            if (loginFragment != null) {
                loginFragment.onServerMessage(message, obj);
            }
        }

        // The mini chat reacts only while the full chat is closed. With it open, chat messages and
        // acks are seen only through the fragment routing above.
        if (!talmefenService.getChatOpened()) {
            if (message == ConnectionThread.MSG_MESSAGE) {
                onChatMessage((String) obj);

            } else if (message == ConnectionThread.MSG_MESSAGE_ACK) {
                // An ack resets the whole send row: it cancels the timeout, clears the text and
                // error, re-enables input, and hides and empties the overlay.
                handler.removeCallbacks(failedToSendChatMessage);
                miniChatMessagesGroup.setVisibility(View.GONE);
                tilSendChatMessage.setError(null);
                etSendChatMessage.setText("");
                etSendChatMessage.setEnabled(true);
                bSendChatMessage.setEnabled(true);
                pbSendMessage.setVisibility(View.GONE);
                miniChatAdapter.clear();
            }
        }


        // Handled in any mode. The payload is URL-encoded JSON with changeset_id and HTML content.
        // The connection is stopped and a non-cancelable dialog is shown. Accept stores the
        // changeset id and restarts the service; cancel stops the service and closes the activity.
        if (message == ConnectionThread.MSG_DRIVERS_CONTRACT) {
            try {
                JSONObject newContract = new JSONObject(URLDecoder.decode((String) obj, "UTF-8"));
                final Long accepted_contract_changeset_id = newContract.getLong("changeset_id");
                String contract_template = newContract.getString("content");

                talmefenService.stopConnection();

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage(Html.fromHtml(contract_template));
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.accept), (dialogInterface, i) -> {
                    try {
                        SharedPreferences.Editor editor = sPref.edit();
                        editor.putLong("accepted_contract_template_changeset_id", accepted_contract_changeset_id);
                        editor.apply();
                        dialogInterface.dismiss();
                        restartService();
                    } catch (Exception ignore) {
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialogInterface, i) -> {
                    try {
                        dialogInterface.dismiss();
                        stopService(serviceIntent);
                        finish();
                    } catch (Exception ignore) {
                    }
                });

                alertDialog.show();

            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unregisters and unbinds if bound, then stops the service even when unbound. After 500 ms it
     * binds again with BIND_AUTO_CREATE, which starts a fresh instance, and onServiceConnected
     * runs the mode logic again.
     */
    void restartService() {
        if (talmefenService != null) {
            talmefenService.removeCallback(ACTIVITY_ID);
            appContext.unbindService(sConn);
            talmefenService = null;
        }
        appContext.stopService(serviceIntent);

        //повторно подключаемся к службе
        handler.postDelayed(() -> {
            if (sConn != null && serviceIntent != null && appContext != null) {
                appContext.bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
            }
        }, 500);
    }

    private void onChatMessage(String msg) {
        // Expects "<word> <url-encoded JSON>" split on spaces, and only the second token is
        // decoded; a message with fewer than two tokens is ignored. The JSON fields are id (parsed
        // as a long), msg, send_time and operator_title.
        String[] params = msg.split(" ");
        if (params.length > 1) {
            JSONObject messageJSON;
            try {
                handler.removeCallbacks(failedToSendChatMessage);

                messageJSON = new JSONObject(URLDecoder.decode(params[1], "UTF-8"));

                String date_string = "", msg_date, msg_time;

                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat sd = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                SimpleDateFormat st = new SimpleDateFormat("HH:mm", Locale.getDefault());
                ChatAdapter.ChatMessage newMessage = new ChatAdapter.ChatMessage();
                // A missing or non-numeric id throws NumberFormatException, which is an
                // IllegalArgumentException, so the catch below drops the message.
                newMessage.id = Long.parseLong(messageJSON.optString("id"));
                newMessage.message = messageJSON.optString("msg");
                newMessage.isRead = false;
                String message_date = messageJSON.optString("send_time");
                ParsePosition pos = new ParsePosition(0);
                pos.setIndex(0);
                // send_time must match yyyy-MM-dd HH:mm:ss. If it does not, strDate is null, date
                // and time stay unset and date_string stays empty, but the message is still added.
                Date strDate = sf.parse(message_date, pos);
                if (strDate != null) {
                    date_string = sd.format(strDate);
                    msg_time = st.format(strDate);
                    newMessage.time = msg_time;
                    msg_date = date_string;
                    newMessage.date = msg_date;
                }

                // A missing operator_title makes getString throw JSONException and drops the
                // message; an empty one is shown as "operator".
                String author = messageJSON.getString("operator_title");
                if (author.equals("")) author = "operator";

                // сообщение от оператора
                newMessage.type = ChatAdapter.ChatMessage.IN;
                // The adapter is created with the scheme captured in onCreate, and its read and
                // resend callbacks do nothing. Read marking is sent from dispatchTouchEvent when a
                // finger lifts while the overlay is visible.
                if (miniChatAdapter == null) {
                    miniChatAdapter = new ChatAdapter(this, selected_schema, false, new ChatAdapter.ChatAdapterCallback() {
                        @Override
                        public boolean onRead(long id) {
                            return false;
                        }

                        @Override
                        public void onResend(long time, String msg) {

                        }
                    });
                    sendMessageRecyclerView.setAdapter(miniChatAdapter);
                }
                int miniChatMessagesCount = miniChatAdapter.getItemCount();
                // When more than one message is present, the adapter is resized to 1 before the
                // new message is added.
                if (miniChatMessagesCount > 1) {
                    miniChatAdapter.resize(1);
                }
                miniChatAdapter.addMessage(newMessage, date_string, author);

                if (miniChatMessagesGroup.getVisibility() == View.GONE) {
                    miniChatMessagesGroup.setVisibility(View.VISIBLE);
                }
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOrderStatusChange(int order_status) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onOrderStatusChange(order_status);
            }
        }
    }

    @Override
    public void onIdleWaitingThreshold(int waitingThreshold) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onIdleWaitingThreshold(waitingThreshold);
            }
        }
    }

    @Override
    public void onDistanceUpdate(float distance, Location location, int status, String error) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onDistanceUpdate(distance, location, status, error);
            }
        }
    }

    @Override
    public void onDistanceError(int result, String error) {
        // 8 - нет разрешения на определение местоположения
        if (result == TalmefenService.LOCATION_PERMISSION_ERROR && currentMode == CurrentMode.MAIN) {
            // Only the location-permission error in MAIN triggers a request; other errors are
            // ignored here. The result arrives in onRequestPermissionsResult, which passes it to
            // mainFragment.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PermissionConstants.ACCESS_FINE_LOCATION_PERMISSION);
        }
    }

    @Override
    public void onUnreadMessagesChanged(int unreadMessages) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onUnreadMessagesChanged(unreadMessages);
            }
        }
    }

    @Override
    public void onGPSStatusChanged(boolean gpsEnabled, boolean networkEnabled) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onGPSStatusChanged(gpsEnabled, networkEnabled);
            }
        }
    }

    @Override
    public void onNewOrderDialogWillBeShown() {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onNewOrderDialogWillBeShown();
            }
        }
    }

    @Override
    public void onCarsListChanged(long selectedCarId) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onCarsListChanged(selectedCarId);
            }
        }
    }

    @Override
    public void onOrderChanged(Order order) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onOrderChanged(order);
            }
        }
    }

    @Override
    public void onWaitingForReceipt() {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onWaitingForReceipt();
            }
        }
    }

    @Override
    public void onStopWaitingForReceipt() {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onStopWaitingForReceipt();
            }
        }
    }

    @Override
    public void onReceipt(String response) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onReceipt(response);
            }
        }
    }

    @Override
    public void onWorkingStatusChanged(WorkingStatus newWorkingStatus) {
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onWorkingStatusChanged(newWorkingStatus);
            }
        }
    }

    @Override
    public void onUpdateAvailable(String newVersionName) {
        // Shows the banner only when the service is unbound or no order is in progress; otherwise
        // the notice is dropped.
        if (talmefenService == null || talmefenService.getCurrentOrder() == null) {
            updateDownloaded(newVersionName);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results reach mainFragment only in MAIN mode.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // end realisation of TalmefenCallbacks interface

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Every touch first reaches mainFragment in MAIN mode. If a finger is held in the central
        // area until the countdown ends without drifting more than 50 px, startAlarm runs. The
        // event always continues to super, so the gesture never blocks normal taps.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onTouchEvent(event);
            }
        }

        if (!canCallAlarm) return super.dispatchTouchEvent(event);

        int maskedAction= event.getActionMasked();

        if (maskedAction == MotionEvent.ACTION_DOWN) {
            if (mainFragment != null) {
                if ((mainFragment.getRechargeAccountFragment() != null && mainFragment.getRechargeAccountFragment().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) ||
                        (mainFragment.getWithdrawMoneyFragment() != null && mainFragment.getWithdrawMoneyFragment().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))) {
                    //костыль, что-бы тревогу не включал тап в центре экрана когда открыт фрагмент со списком счетов
                    return super.dispatchTouchEvent(event);
                }
            }

            touchX = event.getRawX();
            touchY = event.getRawY();

            // The centre check uses raw screen coordinates. A tap at x = 50 on a 1080 px wide
            // screen lies inside the 108 px edge band and starts nothing.
            if (touchX > (screenWidth * ALARM_DEAD_ZONE) && touchX < (screenWidth * (1 - ALARM_DEAD_ZONE))) {
                if (touchY > (screenHeight * ALARM_DEAD_ZONE) && touchY < (screenHeight * (1 - ALARM_DEAD_ZONE))) { //только если тап в центральной области экрана
                    touchStart = System.currentTimeMillis();
                    // Each qualifying down starts a new CountdownToZeroThread from
                    // ALARM_TOUCH_DELAY. Its tick callback vibrates, and its finish callback
                    // raises the alarm at the recorded down point.
                    touchThread = new CountdownToZeroThread(ALARM_TOUCH_DELAY, new CountdownToZeroThread.Callback() {
                        @Override
                        public void tick(long countdown) {
                            Log.d("TADRIVER", "tick: " + countdown);

                            if (countdown == 0) return;

                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                            // Builds one 50 ms pulse per remaining count, separated by 150 ms
                            // pauses, played once with repeat -1. Countdown 3 gives {0, 50, 150,
                            // 50, 150, 50} and countdown 1 gives {0, 50}.
                            int len = (int) countdown * 2;
                            long[] pattern = new long[len];
                            pattern[0] = 0;

                            for (int i = 0; i < countdown; i++) {
                                pattern[i * 2 + 1] = 50;
                                if (i < countdown - 1) {
                                    pattern[i * 2 + 2] = 150;
                                }
                            }

                            // VibrationEffect exists from API 26; older devices take the raw
                            // pattern.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                            } else {
                                //deprecated in API 26
                                v.vibrate(pattern, -1);
                            }
                        }

                        @Override
                        public void finish() {
                            startAlarm(touchX, touchY);
                        }
                    });

                    touchThread.start();
                }
            }
        }

        if (maskedAction == MotionEvent.ACTION_MOVE) {
            // Drift is measured from the down point. Moving from (500, 800) to (530, 840) is
            // exactly 50 px and keeps the countdown; anything farther interrupts it. touchStart >
            // 0 limits the check to gestures that started a countdown.
            if (touchStart > 0) {
                float touchXEnd = event.getRawX();
                float touchYEnd = event.getRawY();

                float dX = touchXEnd - touchX;
                float dY = touchYEnd - touchY;

                double diff = Math.sqrt(dX * dX + dY * dY);
                // палец сместился слишком далеко - отменяем тревогу
                if (diff > 50) {
                    touchStart = 0;
                    touchThread.interrupt();
                }
            }
        }

        if (maskedAction == MotionEvent.ACTION_UP || maskedAction == MotionEvent.ACTION_CANCEL) {
            // Lifting the finger, or a cancelled gesture, before the countdown ends always cancels
            // the alarm.
            touchStart = 0;
            if (touchThread != null) {
                touchThread.interrupt();
                touchThread = null;
            }
        }

        if (maskedAction == MotionEvent.ACTION_UP) {
            // Lifting a finger while the overlay is visible tells the service that all messages
            // are read, wherever on the screen the touch was.
            boolean isShowMiniChat = miniChatMessagesGroup.getVisibility() == View.VISIBLE;

            if (isShowMiniChat) {
                if (talmefenService != null) {
                    talmefenService.sendMessageAllRead();
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Called from the countdown's finish callback. Nothing happens unless the service is bound and
     * reports the alarm as enabled. In that case the service gets the touch point and a single 500
     * ms vibration follows.
     */
    void startAlarm(float touchX, float touchY) {
        Log.d("TADRIVER", "alarm!");
        if (talmefenService != null && talmefenService.getAlarmEnabled()) {
            talmefenService.startAlarm(touchX, touchY);

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = { 0, 500 };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                //deprecated in API 26
                v.vibrate(pattern, -1);
            }
        }
    }

    Order getCurrentOrder() {
        // Returns null while the service is unbound, as well as when no order is active.
        return talmefenService != null ? talmefenService.getCurrentOrder() : null;
    }

    /**
     * Sends a separate explicit copy of the intent to each receiver the package manager finds for
     * it. Manifest-declared receivers in other apps are reached this way even on Android versions
     * that do not deliver implicit broadcasts to them.
     */
    private static void sendImplicitBroadcast(Context ctxt, Intent i) {
        PackageManager pm = ctxt.getPackageManager();
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn =
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name);

            explicit.setComponent(cn);
            ctxt.sendBroadcast(explicit);
        }
    }

    void enableGPS() {
        // With Play Services it asks the settings API whether high-accuracy location at a 10 s
        // interval is satisfied. Success needs no action. RESOLUTION_REQUIRED opens the system
        // dialog, whose result returns under ENABLE_GPS_ACTIVITY, and other status codes are
        // ignored. Without Play Services the location settings screen opens instead.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000).build();
            LocationSettingsRequest.Builder builder =
                    new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            // **************************
            builder.setAlwaysShow(true); // this is the key ingredient
            // **************************

            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            result.addOnSuccessListener(this, locationSettingsResponse -> {

            });
            result.addOnFailureListener(this, e -> {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(MainMaterialActivity.this,
                                    PermissionConstants.ENABLE_GPS_ACTIVITY);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                }
            });
        } else {
            Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(viewIntent);
        }
    }

    /**
     * Builds, shows and returns the exit confirmation. In kiosk mode it offers exit, connection
     * restart and cancel; otherwise it offers yes and cancel.
     */
    AlertDialog exitApp() {
        AlertDialog dialog;
        if (inKioskMode) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.exit_kiosk_mode)
                    .setPositiveButton(R.string.exit3, (dialog1, which) -> {

                        // Exit first queues "program_off <corrected timestamp> <order id>" in
                        // DBAdapter, with order id 0 when no order is active, and then unregisters
                        // from the service.
                        if (talmefenService != null) {
                            long order_id = talmefenService.getCurrentOrder() != null ? talmefenService.getCurrentOrder().id : 0;
                            String cmd = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
                            new DBAdapter(this).insertCommand(cmd);
                            talmefenService.removeCallback(ACTIVITY_ID);
                            talmefenService = null;
                        } else {
                            Log.d("TADRIVER", "talmefenService is NULL!!!!!");
                        }

                        // appContext is fetched again before unbinding. IllegalArgumentException
                        // from a connection that is already unbound is ignored.
                        appContext = getApplicationContext();

                        if (appContext != null) {
                            try {
                                appContext.unbindService(sConn);
                            } catch (IllegalArgumentException ignore) {
                            }
                        } else {
                            Log.d("TADRIVER", "appContext is NULL!!!!!");
                        }

                        // Stopping the service, sending the kiosk disable broadcast to each
                        // matching receiver and finishing the activity end the session.
                        stopService(serviceIntent);

                        sendImplicitBroadcast(this, new Intent("ru.talmefen.kioskmode.DISABLE"));
                        finish();

                    })
                    .setNeutralButton(R.string.restart_connection, (dialog1, which) -> {
                        restartService();
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        } else {
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.confirm))
                    .setMessage(getResources().getString(R.string.exit2))
                    .setPositiveButton(R.string.yes, (dialog1, which) -> {
                        // Same shutdown as the kiosk exit, without the kiosk disable broadcast.
                        if (talmefenService != null) {
                            long order_id = talmefenService.getCurrentOrder() != null ? talmefenService.getCurrentOrder().id : 0;
                            String cmd = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
                            new DBAdapter(this).insertCommand(cmd);
                            talmefenService.removeCallback(ACTIVITY_ID);
                            talmefenService = null;
                        } else {
                            Log.d("TADRIVER", "talmefenService is NULL!!!!!");
                        }

                        appContext = getApplicationContext();

                        if (appContext != null) {
                            try {
                                appContext.unbindService(sConn);
                            } catch (IllegalArgumentException ignore) {
                            }
                        } else {
                            Log.d("TADRIVER", "appContext is NULL!!!!!");
                        }

                        stopService(serviceIntent);

                        finish();

                    })
                    .setNeutralButton(R.string.cancel, null)
                    .create();
        }
        dialog.show();
        return dialog;
    }

    void logout() {
        // Queues program_off (order id 0 when there is no order) and stops the server connection.
        // The service itself is stopped by returnToLogin, which then shows the login screen.
        if (talmefenService != null) {

            long order_id = talmefenService.getCurrentOrder() != null ? talmefenService.getCurrentOrder().id : 0;
            String cmd = String.format(Locale.getDefault(), "program_off %d %d", (int) talmefenService.getTimestampWithTimeCorrection(), order_id);
            new DBAdapter(this).insertCommand(cmd);
            talmefenService.stopConnection();

        } else {
            Log.d("TADRIVER", "talmefenService is NULL!!!!!");
        }

        returnToLogin("");
    }

    void fragmentResumed(Fragment fragment) {
        // Forwarded only in MAIN mode; other modes ignore it.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.fragmentResumed(fragment);
            }
        }
    }

    public void backPressed() {

        // In MAIN, mainFragment handles back and the activity stays open. From GET_PASSWORD, back
        // returns to login. In any other case, including MAIN without a fragment, the activity
        // finishes.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.onBackPressed();
                return;
            }
        }

        if (currentMode == CurrentMode.GET_PASSWORD) {
            returnToLogin("");
        } else {
            finish();
        }
    }

    public void showHTMLFragment(String title, String html, boolean displayMenu) {
        // Shown only in MAIN mode with a mainFragment; in other modes the call is ignored.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.showHTMLFragment(this, title, html, displayMenu);
            }
        }
    }

    public void backToMainFragment() {
        // Ignored outside MAIN mode.
        if (currentMode == CurrentMode.MAIN) {
            if (mainFragment != null) {
                mainFragment.backToMainFragment();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Stores currentFragment for onCreate to restore.
        outState.putString(CURRENT_FRAGMENT_OPTION, currentFragment);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Finishes and relaunches this class with the stored credentials, the kiosk flag and the
     * requested fragment. Only non-empty servers are numbered: ["a", "", "b"] becomes ip1=a,
     * ip2=b. REORDER_TO_FRONT and CLEAR_TOP are added to the intent.
     */
    void restartActivity(String showFragment) {
        int n;
        finish();
        Intent i = new Intent(this, getClass());
        i.putExtra("Login", sPref.getString(LOGIN, ""));
        i.putExtra("Password", sPref.getString(PASSWORD, ""));
        i.putExtra("inKioskMode", inKioskMode);
        ArrayList<String> servers_array = CommonFunctions.LoadIPFromSPrefs(sPref);
        int cnt = 0;
        for (n = 0; n < servers_array.size(); n++) {
            if (!servers_array.get(n).equals("")) {
                cnt++;
                i.putExtra("ip" + cnt, servers_array.get(n));
            }
        }
        i.putExtra("showFragment", showFragment);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    void setAuthorized() {
        // Queues and sends program_on, then switches to MAIN.
        sendProgramIsOn();
        switchMode(CurrentMode.MAIN);
    }

    void tryAuthorize() {
        // Reads LOGIN and PASSWORD from preferences at call time, so they must already be saved
        // before this is called.
        ArrayList<String> servers_array = CommonFunctions.LoadIPFromSPrefs(sPref);
        CommonFunctions.startDistanceService(this, sPref.getBoolean(OBD2_IS_ENABLED, false), sPref.getString(OBD2_ADAPTER_ADDRESS, ""), sPref.getInt(OBD2_PROTOCOL, 0), 500, true, sPref.getString(LOGIN, ""), sPref.getString(PASSWORD, ""), inKioskMode, servers_array);
    }

    void returnToLogin(final String msg) {
        // The service is stopped only while bound. login_successful is cleared so that the next
        // first connection in onServiceConnected shows the login screen again. A non-empty message
        // appears on the login fragment 100 ms later.
        if (talmefenService != null && appContext != null) {
            appContext.stopService(serviceIntent);
        }

        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("login_successful", false);
        ed.apply();

        switchMode(CurrentMode.LOGIN);

        handler.postDelayed(() -> {
            if (loginFragment != null && !msg.isEmpty()) {
                loginFragment.showStatusMessage(msg, true, false);
            }
        }, 100);
    }

    void switchMode(CurrentMode newMode) {

        // Returns without changes if the mode is unchanged, or if the FragmentManager is destroyed
        // or has saved its state, where a commit would throw. currentMode then stays as it was, so
        // a later call can retry.
        if (newMode == currentMode) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
            return;
        }

        // An existing fragment of the wanted type is reused, for example after recreation. LOGIN
        // commits synchronously with commitNow, while MAIN and GET_PASSWORD use commit, which runs
        // later. GET_PASSWORD always gets a new fragment.
        switch (newMode) {
            case LOGIN:
                boolean loginFragmentFound = false;
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof LoginFragment) {
                        loginFragment = (LoginFragment) fragment;
                        loginFragmentFound = true;
                        break;
                    }
                }
                if (!loginFragmentFound) {
                    loginFragment = new LoginFragment();
                    fragmentManager.beginTransaction().replace(R.id.root_layout_frame, loginFragment).commitNow();
                }
                currentMode = CurrentMode.LOGIN;
                break;
            case MAIN:
                boolean mainFragmentFound = false;
                for (Fragment fragment : fragmentManager.getFragments()) {
                    if (fragment instanceof MainFragment) {
                        mainFragment = (MainFragment) fragment;
                        mainFragmentFound = true;
                        break;
                    }
                }
                if (!mainFragmentFound) {
                    mainFragment = new MainFragment();
                    fragmentManager.beginTransaction().replace(R.id.root_layout_frame, mainFragment).commit();
                }
                currentMode = CurrentMode.MAIN;
                break;
            case GET_PASSWORD:
                fragmentManager.beginTransaction().replace(R.id.root_layout_frame, new GetPasswordByPhoneFragment()).commit();
                currentMode = CurrentMode.GET_PASSWORD;
                break;
        }
    }

    void checkForUpdates() {
        // In Play mode CheckUpdateGooglePlay does the check. A HIGH result always requests the
        // update. LOW requests it, and DOWNLOADED shows the restart banner, only when no order is
        // in progress. Otherwise the service runs its own check and reports through
        // onUpdateAvailable.
        if (talmefenService.getPlayMarketMode()) {
            updateChecker = new CheckUpdateGooglePlay(this, new CheckUpdateGooglePlay.CheckUpdatesCallback() {
                @Override
                public void onCheckResult(UpdateStatus updateStatus) {
                    MainMaterialActivity.this.updateStatus = updateStatus;
                    if (updateStatus == UpdateStatus.HIGH) {
                        updateChecker.requestUpdate(MainMaterialActivity.this, PermissionConstants.REQUEST_UPDATE_CODE);
                    } else {
                        if (talmefenService == null || talmefenService.getCurrentOrder() == null) { // только если не в заказе
                            if (updateStatus == UpdateStatus.LOW) {
                                updateChecker.requestUpdate(MainMaterialActivity.this, PermissionConstants.REQUEST_UPDATE_CODE);
                            } else if (updateStatus == UpdateStatus.DOWNLOADED) {
                                updateDownloaded("");
                            }
                        }
                    }
                }

                @Override
                public void onUpdateDownloaded() {
                    // The status is recorded even during an order, but the banner waits until no
                    // order is active.
                    updateStatus = UpdateStatus.DOWNLOADED;
                    if (talmefenService != null && talmefenService.getCurrentOrder() != null) return;
                    updateDownloaded("");
                }
            });
            updateChecker.checkForUpdates();
        } else {
            talmefenService.checkForUpdates();
        }
    }

    private void applyUpdate() {
        // In Play mode the checker is asked to complete the update. Otherwise UpdateService is
        // started, as a foreground service on API 26 and later where background starts are
        // restricted. The banner is hidden either way.
        if (talmefenService.getPlayMarketMode()) {
            updateChecker.completeUpdate();
        } else {
            Intent intent = new Intent(this, UpdateService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        updateLayout.setVisibility(View.GONE);
    }

    void updateDownloaded(String version) {
        // Play mode comes from the service when it is bound, and otherwise from whether
        // updateChecker exists. Play mode shows the restart text and hides "Later". Otherwise the
        // version name goes into new_version_found and "Later" is shown.
        if (talmefenService != null ? talmefenService.getPlayMarketMode() : updateChecker != null) {
            updateMessage.setText(R.string.restart_required);
            installUpdate.setText(R.string.restart_app);
            updateLater.setVisibility(View.GONE);
        } else {
            updateMessage.setText(getString(R.string.new_version_found, version));
            installUpdate.setText(R.string.update);
            updateLater.setVisibility(View.VISIBLE);
        }
        updateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the service's corrected timestamp and current order id when bound. Unbound, it uses
     * device time in seconds and order id 0.
     */
    private void sendProgramIsOn() {

        long order_id = 0;

        long time = System.currentTimeMillis() / 1000;
        if (talmefenService != null) {
            Order CurrSharedOrder = talmefenService.getCurrentOrder();
            if (CurrSharedOrder != null) {
                order_id = CurrSharedOrder.id;
            }
            time = talmefenService.getTimestampWithTimeCorrection();
        }

        // The command is always stored in DBAdapter and is also sent directly only while the
        // service is bound.
        String cmd = String.format(Locale.getDefault(), "program_on %d %d", time, order_id);
        new DBAdapter(this).insertCommand(cmd);
        if (talmefenService != null) {
            talmefenService.sendMessage(cmd);
        }
    }

    /**
     * Listener contract for order events; several methods receive the activity as their context.
     */
    public interface OrdersListInterface {
        void ordersListChanged(MainMaterialActivity activity);
        boolean isActive();

        void distanceUpdated(MainMaterialActivity ctx, Location location);

        void orderCanceled(MainMaterialActivity ctx, long order_id);
        void driverRegisteredAtStop(MainMaterialActivity ctx, long stop_id, String order_ids);
        void reserveOrderStatus(int status, long order_id, int stop_number, long server_timestamp);
        void orderTaken(Order order);
        void orderReserved(long id, int number_at_queue, long order_id, int stop_number, int queue_position);
        void orderStatus(Order order);
        void stopsChanged(MainMaterialActivity ctx, boolean pickup_stops_only);
        void orderPickupDistance(long stop_id, int stop_number, long server_timestamp, float distance, int curr_order_stops);
        void orderChanged(Order order);
        void changeOrderType(Order order, Order src);
        void stopInfoChanged(long stop_id, int expected_waiting_time);
        void takeOrderCancel();

    }

    /**
     * Hides the soft keyboard using the focused view's window token; with no focused view it does
     * nothing.
     */
    void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Turns vertical drags on the mini chat list into gestures. While dragging, the close and
     * open-chat buttons are centred over the list and grow with distance. On release, a drag
     * longer than MAX_DRAG closes the overlay (down) or opens the full chat (up).
     */
    class MiniChatOnTouchEventListener implements View.OnTouchListener {

        private boolean isDown = false;
        private float touchY;
        /**
         * Drag distance in pixels that both caps the button scale at 2 and decides the swipe on
         * release.
         */
        private static final float MAX_DRAG = 100f;

        /**
         * Scales only for upward drags: dY -50 gives 50 * 0.02 = 1.0, -150 or more gives 2, and
         * any non-negative dY gives 0.
         */
        private float getScaleShowBtn(float translationY) {

            if (translationY >= 0) return 0;

            translationY = Math.abs(translationY);

            if (translationY >= MAX_DRAG) return 2;

            return translationY * (2f / MAX_DRAG);
        }

        /**
         * Mirror of getScaleShowBtn for downward drags: dY 30 gives 0.6, 100 or more gives 2, and
         * zero or upward gives 0.
         */
        private float getScaleCloseBtn(float translationY) {

            if (translationY <= 0) return 0;

            translationY = Math.abs(translationY);

            if (translationY >= MAX_DRAG) return 2;

            return translationY * (2f / MAX_DRAG);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A second down while one is tracked is ignored. The buttons start at scale 0
                    // and are re-constrained to the centre of the list so they can grow in place.
                    if (isDown) return false;
                    isDown = true;
                    touchY = motionEvent.getRawY();
                    closeNewMessageButton.setScaleX(0);
                    closeNewMessageButton.setScaleY(0);
                    showChatBtn.setScaleX(0);
                    showChatBtn.setScaleY(0);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.clear(R.id.openChat, ConstraintSet.START);
                    constraintSet.clear(R.id.openChat, ConstraintSet.TOP);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.START);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.TOP);
                    constraintSet.connect(R.id.openChat, ConstraintSet.START, R.id.rootView, ConstraintSet.START);
                    constraintSet.connect(R.id.openChat, ConstraintSet.END, R.id.rootView, ConstraintSet.END);
                    constraintSet.connect(R.id.openChat, ConstraintSet.TOP, R.id.rvNewMessage, ConstraintSet.TOP);
                    constraintSet.connect(R.id.openChat, ConstraintSet.BOTTOM, R.id.rvNewMessage, ConstraintSet.BOTTOM);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.START, R.id.rootView, ConstraintSet.START);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.END, R.id.rootView, ConstraintSet.END);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.TOP, R.id.rvNewMessage, ConstraintSet.TOP);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.BOTTOM, R.id.rvNewMessage, ConstraintSet.BOTTOM);
                    constraintSet.applyTo(rootView);
                } break;
                case MotionEvent.ACTION_MOVE: {
                    // Each button grows only in its own direction. Dragging down 30 px scales the
                    // close button to 0.6 and the open-chat button to 0.
                    float dY = motionEvent.getRawY() - touchY;
                    if (dY >= 0f) { // movement down
                        float scale = getScaleCloseBtn(dY);
                        closeNewMessageButton.setScaleX(scale);
                        closeNewMessageButton.setScaleY(scale);
                        showChatBtn.setScaleX(getScaleShowBtn(dY));
                        showChatBtn.setScaleY(getScaleShowBtn(dY));
                    } else {
                        float scale = getScaleShowBtn(dY);
                        showChatBtn.setScaleX(scale);
                        showChatBtn.setScaleY(scale);
                        closeNewMessageButton.setScaleX(getScaleCloseBtn(dY));
                        closeNewMessageButton.setScaleY(getScaleCloseBtn(dY));
                    }
                } break;
                case MotionEvent.ACTION_UP: {
                    // The swipe is decided by the total vertical distance from the down point. A
                    // release 80 px lower does nothing, while 120 px lower closes the overlay.
                    if (!isDown) return false;
                    float dY = motionEvent.getRawY() - touchY;
                    if (Math.abs(dY) > MAX_DRAG) {
                        if (dY > 0) { // movement down
                            closeMiniChat();
                        } else { // movement up
                            showFullChat();
                        }
                    }

                    closeNewMessageButton.setScaleX(1);
                    closeNewMessageButton.setScaleY(1);
                    showChatBtn.setScaleX(1);
                    showChatBtn.setScaleY(1);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootView);
                    constraintSet.clear(R.id.openChat, ConstraintSet.START);
                    constraintSet.clear(R.id.openChat, ConstraintSet.END);
                    constraintSet.clear(R.id.openChat, ConstraintSet.TOP);
                    constraintSet.clear(R.id.openChat, ConstraintSet.BOTTOM);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.START);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.END);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.TOP);
                    constraintSet.clear(R.id.closeNewMessage, ConstraintSet.BOTTOM);
                    // Restores the resting layout: -18 dp and 8 dp are converted to pixels. Both
                    // buttons sit 18 dp above the bottom of root_layout_frame, the close button 8
                    // dp from the start edge, and the open-chat button right after it.
                    int openChatVerticalOffset = CommonFunctions.DPtoPX(MainMaterialActivity.this, -18);
                    int closeChatVerticalOffset = CommonFunctions.DPtoPX(MainMaterialActivity.this, 8);
                    constraintSet.connect(R.id.openChat, ConstraintSet.START, R.id.closeNewMessage, ConstraintSet.END);
                    constraintSet.connect(R.id.openChat, ConstraintSet.TOP, R.id.root_layout_frame, ConstraintSet.BOTTOM, openChatVerticalOffset);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.START, R.id.rootView, ConstraintSet.START, closeChatVerticalOffset);
                    constraintSet.connect(R.id.closeNewMessage, ConstraintSet.TOP, R.id.root_layout_frame, ConstraintSet.BOTTOM, openChatVerticalOffset);
                    constraintSet.applyTo(rootView);

                    isDown = false;
                } break;
            }
            // Returning false lets the RecyclerView keep handling the same events, so scrolling
            // still works.
            return false;
        }
    }

    /**
     * NONE exists only before the first switchMode call; each other value names the fragment
     * switchMode shows.
     */
    enum CurrentMode {
        NONE, LOGIN, MAIN, GET_PASSWORD
    }
}
