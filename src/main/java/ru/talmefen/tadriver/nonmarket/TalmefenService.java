/*
 * Foreground service that holds the driver's session: onCreate restores the saved orders and
 * settings and starts the time-control thread, the heartbeat thread and a one-second ticker, and
 * onStartCommand starts or restarts the server connection and the GPS and OBD sources. Each server
 * line comes in through onIncomingMessage, updates orders, units, zones or account state, and is
 * then passed on to every registered callback. GPS fixes go through LocationFilter and add
 * distance to the order in progress. Commands that must outlive a disconnect are queued in the DB
 * by sendStored, replayed on reconnect and deleted by the server's acks. Screens bind, take the
 * instance from ServiceBinder and register with setCallback.
 */
package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The bound, foreground service at the centre of the app. It owns the server connection, the
 * orders with their taximeter data, the location and OBD sources, the driver's account state and
 * the new-order notifications, and reports every change to each registered callback.
 */
public class TalmefenService extends Service {

    /**
     * Implemented by screens and registered under an id; each event reaches every registered
     * implementation through forEachCallback.
     */
    public interface TalmefenServiceCallbacks {
        void onServerStatusChanged(ServiceConnectionStatus status);
        void onCurrentOrderChanged(Order order);
        void onOrdersListChanged();
        /**
         * Called at the end of onIncomingMessage for every message, after the service has applied
         * it. MSG_ONLINE and acks with a null object return earlier and are not forwarded.
         */
        void onServerMessage(int what, Object obj);
        void onOrderStatusChange(int status);
        /**
         * Gets the seconds left before idle waiting starts by itself, or -1 when the countdown
         * should be hidden.
         */
        void onIdleWaitingThreshold(int secondsLeft);
        void onDistanceUpdate(float distance, Location lastOkLocation, int speed, String source);
        void onDistanceError(int code, String message);
        void onUnreadMessagesChanged(int count);
        void onGPSStatusChanged(boolean isEnabled, boolean mockDetected);
        void onNewOrderDialogWillBeShown();
        void onCarsListChanged(long currentCarId);
        void onOrderChanged(Order order);
        void onWaitingForReceipt();
        void onStopWaitingForReceipt();
        void onReceipt(String info);
        void onWorkingStatusChanged(WorkingStatus status);
        void onUpdateAvailable(String version);
    }

    /**
     * onBind returns this binder. getService hands the bound client the service object itself, so
     * clients call its package-private methods directly rather than through IPC.
     */
    public class ServiceBinder extends Binder {
        TalmefenService getService() {
            return TalmefenService.this;
        }
    }

    /** What the toolbar shows: connection, queue, GPS, OBD and the low balance/shift warnings. */
    public static class ServiceConnectionStatus {
        boolean isConnected;
        /**
         * Decoded text of the queue message; show_queue decides whether it is displayed.
         */
        String queuePos = "";
        boolean show_queue;
        /**
         * Also the text of the foreground notification. The notification compares it with the
         * no_server_connection string to decide whether a tap must reconnect.
         */
        String status = "";
        boolean isGPSActive;
        /**
         * True only while LocationFilter is in GO mode, and forced false whenever GPS is off or a
         * mock fix is detected.
         */
        boolean hasGPSTrueFix;
        /**
         * Accuracy of the last raw fix (not the filtered one), truncated to whole metres.
         */
        int navAccuracy;
        boolean hasOBDError;
        boolean isOBDUsed;
        /**
         * Both low-warning flags are recomputed by updateAccountFlags each time notifyStatus runs.
         */
        boolean notifyLowBalance;
        boolean notifyLowShift;
    }

    /**
     * Filled by fill() from each entry of the cars JSON, so these field names must match the JSON
     * keys.
     */
    public static class CarInfo {
        long id;
        String nomer = "", marka = "", model = "";

        @Override
        public String toString() {
            // The three parts are joined with single spaces and only the ends are trimmed. For
            // example, nomer "A1" with empty marka and model gives "A1", but an empty marka
            // between two filled parts leaves a double space.
            return (nomer + " " + marka + " " + model).trim();
        }
    }

    /**
     * Built from "title|phone" entries of the dispatcher-numbers message; when there is no '|',
     * the whole entry is used as both title and phone.
     */
    public static class PhoneItem {
        String title;
        String phone;
    }

    /** Mode and paid time come from the server's autotake_mode, the rest from the Autotake* prefs. */
    public static class AutotakeParameters {
        /**
         * Stays OFF until an autotake_mode message parses; parseAutotakeMode replaces it.
         */
        private AutotakeMode autotakeMode = AutotakeMode.OFF;
        /**
         * The AutotakeDistance pref when the driver set one, otherwise the last distance the
         * server sent (3000 before any).
         */
        private int distance;
        private long autotakePaidUntil; // seconds on the SystemClock.elapsedRealtime() clock
        private boolean highPrice;
        /**
         * Sent to the server by sendAutotakeSettings only while highPrice is on; otherwise "0"
         * goes out.
         */
        private TDecimal highPriceValue = new TDecimal(0, 0);

        AutotakeMode getAutotakeMode() {
            return autotakeMode;
        }

        int getDistance() {
            return distance;
        }

        long getAutotakePaidUntil() {
            return autotakePaidUntil;
        }

        boolean getHighPrice() {
            return highPrice;
        }

        TDecimal getHighPriceValue() {
            return highPriceValue;
        }
    }

    /** Plays the new-order sounds; autotake() repeats the sound until cancelAutotake(). */
    class SoundNotifyThread {
        /**
         * The sound now playing. play() releases it before creating the next one, so two sounds
         * never overlap.
         */
        private MediaPlayer player;
        /**
         * Plays left in the autotake sequence. The check uses the value before the decrement, so
         * with 5 the runnable plays at 5, 4, 3, 2 and 1 and stops at 0: five plays,
         * AUTOTAKE_SOUND_PERIOD apart.
         */
        private int repeats;
        private final Runnable repeat = new Runnable() {
            @Override
            public void run() {
                if (repeats-- <= 0) {
                    return;
                }
                play(true);
                handler.postDelayed(this, AUTOTAKE_SOUND_PERIOD);
            }
        };

        /**
         * Picks the near-order or the normal sound. When the stored id is -1 and a URI is stored,
         * the user's sound is used; otherwise the raw resource "notify" plus the id is used. The
         * default id is 2 for near and 1 otherwise. Any failure is logged and leaves no player
         * playing.
         */
        void play(boolean near) {
            stop();
            int id = sPref.getInt(near ? "notification_near_id" : "notification_id", near ? 2 : 1);
            String uri = sPref.getString(near ? "notification_near_uri" : "notification_uri", "");
            try {
                if (id == -1 && uri != null && !uri.isEmpty()) {
                    player = new MediaPlayer();
                    player.setDataSource(TalmefenService.this, Uri.parse(uri));
                    player.prepare();
                } else {
                    // Math.max maps 0 and negative ids (such as -1 with an empty URI) to notify1.
                    // MediaPlayer.create returns null when the resource can't be opened, which the
                    // check below handles.
                    player = MediaPlayer.create(TalmefenService.this, getResources().getIdentifier("notify" + Math.max(id, 1), "raw", getPackageName()));
                }
                if (player == null) {
                    return;
                }
                if (!sPref.getBoolean("NotificationUseDefaultVolume", true)) {
                    // The stored volume is on a 0..7 scale: 7 gives full volume and 3 gives about
                    // 0.43. It is applied to both channels only when the default volume is turned
                    // off.
                    float v = sPref.getInt("NotificationVolume", 7) / 7f;
                    player.setVolume(v, v);
                }
                player.start();
            } catch (Exception e) {
                Log.d("TADRIVER", "notification sound failed: " + e);
            }
        }

        /**
         * stop() throws IllegalStateException in states where the player never started. That is
         * ignored so that release() and the null reset always happen.
         */
        void stop() {
            if (player != null) {
                try {
                    player.stop();
                } catch (IllegalStateException ignored) {
                }
                player.release();
                player = null;
            }
        }

        /**
         * The pending run is removed first, so a second autotake restarts the count of five
         * instead of running two chains at once.
         */
        void autotake() {
            handler.removeCallbacks(repeat);
            repeats = AUTOTAKE_SOUND_REPEATS;
            repeat.run();
        }

        /**
         * repeats is zeroed as well as the post being removed, so a run that is already executing
         * ends at its check instead of posting again.
         */
        void cancelAutotake() {
            repeats = 0;
            handler.removeCallbacks(repeat);
            stop();
        }
    }

    /**
     * Channel ids. The service channel is low importance for the ongoing notification; orders and
     * chat are high importance.
     */
    static final String CHANNEL_SERVICE = "ru.talmefen.notifications.service4";
    static final String CHANNEL_ORDERS = "ru.talmefen.notifications.orders";
    static final String CHANNEL_CHAT = "ru.talmefen.notifications.chat";
    /**
     * The same id is passed to startForeground and to NotificationManager.notify in notifyStatus,
     * so the status text replaces the ongoing notification in place.
     */
    private static final int FOREGROUND_ID = 1;
    private static final int CHAT_NOTIFICATION_ID = 2;
    /**
     * Each new-order notification is keyed by this tag plus the order id cast to int, which lets
     * removeNewOrderNotification cancel exactly that order's notification.
     */
    private static final String ORDER_NOTIFICATION_TAG = "order";
    private static final int AUTOTAKE_SOUND_REPEATS = 5;
    private static final long AUTOTAKE_SOUND_PERIOD = 5000;
    /**
     * Code passed to onDistanceError when fine location is not granted.
     */
    static final int LOCATION_PERMISSION_ERROR = 8;

    /**
     * Wall-clock milliseconds of the latest onCreate. It is static so other code can read it
     * without binding.
     */
    static long serviceStartedTime;

    /**
     * Copy of the last filtered fix. Its time is replaced by the corrected server time in seconds,
     * and the heartbeat reads its coordinates and accuracy.
     */
    Location lastOKlocation;
    /**
     * Ring buffer of at most 300 log lines, handed to ConnectionThread at start; OBD log lines are
     * added to it too.
     */
    final RingStringBuffer command_log = new RingStringBuffer(300);
    PermitRequests permitRequests = new PermitRequests();
    boolean isPermitsWaitingForConfirmation;
    boolean needToStartPhotoActivity;
    SoundNotifyThread soundNotifyThread;
    /**
     * MSG_TIME_CORRECTION writes the correction and the three fields below together while holding
     * this lock, so a reader holding it sees a consistent set.
     */
    final Object time_syncronization = new Object();
    /**
     * Device wall-clock seconds at the last correction.
     */
    long lastTime;
    /**
     * Monotonic seconds at the last correction.
     */
    long lastElapsedRealtime;
    /**
     * Monotonic milliseconds at the last correction.
     */
    long lastTimeCorrection;
    GridTariffManager gridTariffManager;
    boolean connect_friend_program_enabled;

    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Main-looper handler: the ticker, the autotake sound repeats and the location listener all
     * run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by screen id, so a screen that registers again under the same id replaces its old
     * callback. The containsKey checks use it to tell whether the main activity or the new-order
     * dialog is up.
     */
    private final HashMap<String, TalmefenServiceCallbacks> callbacks = new HashMap<>();
    private final ServiceConnectionStatus connectionStatus = new ServiceConnectionStatus();
    private SharedPreferences sPref;
    /**
     * Last status text posted to the foreground notification, so the ticker's notifyStatus
     * re-posts only when the text changes.
     */
    private String shownStatus;
    private DBAdapter dbh;

    // connection
    private ConnectionThread connectionThread;
    private TimeControlThread timeControlThread;
    private HeartbeatThread heartbeatThread;
    private String login = "", password = "";
    private boolean inKioskMode;
    private final ArrayList<String> ips = new ArrayList<>();
    /**
     * True from MSG_READY until a disconnect or a new startConnection.
     */
    private boolean ready;
    private boolean holdSends; // while the sign-in step runs: what it sends goes out with the replay of the stored commands
    /**
     * Seconds added to the device wall clock to get server time; 0 until the first
     * MSG_TIME_CORRECTION.
     */
    private long timeCorrection;

    // orders
    private final ArrayList<Order> currentOrders = new ArrayList<>();
    /**
     * Orders received since the last MSG_SERVER_CONNECTED; dropStaleOrders keeps these when
     * MSG_READY arrives.
     */
    private final ArrayList<Order> refreshedOrders = new ArrayList<>();
    /**
     * The order the driver just finished, kept after it leaves currentOrders so that late messages
     * for it are matched and then ignored.
     */
    private Order currentOrder, finishedOrder;
    /**
     * Replaced as a whole by parseUnits; orders point at its elements.
     */
    private ArrayList<TAUnit> units = new ArrayList<>();
    private SpecialZonesGeometryManager zonesGeometryManager;
    /**
     * Zone options keyed by zone id, rebuilt from each zones_opts_tables message.
     */
    private final SparseArray<SpecialZonesInfo> specialZones = new SparseArray<>();
    /**
     * Geometries keyed by geometry id. Manager callbacks merge into this map and nothing here
     * clears it.
     */
    private final SparseArray<SpecialZoneGeometry> specialZoneGeometry = new SparseArray<>();
    private ArrayList<StopsList> stopsInfo = new ArrayList<>();
    /**
     * 0 means not registered at a stop.
     */
    private long driverZoneId;
    private boolean isManualDriverZone;
    /**
     * Filters for new-order notices, loaded from prefs by reloadNotificationSettings;
     * notifyDistance is in metres like distanceToOrder.
     */
    private boolean notifyAllOrders, notifyHighPrice;
    private int notifyDistance;
    private float notifyHighPriceValue;
    private ExternalTaxometer externalTaxometer;
    /**
     * Monotonic ms of the last save. The ticker saves only when ordersChanged is set and at least
     * 10 s have passed since then.
     */
    private long lastOrdersSave;
    private boolean ordersChanged;
    /**
     * Set once a positive countdown has gone out, so the -1 that hides it is sent only once.
     */
    private boolean idleCountdownShown;
    /**
     * Raw resource ids of the spoken sum, played one after another by sayNext.
     */
    private final ArrayList<Integer> sayQueue = new ArrayList<>();
    private MediaPlayer sayPlayer;

    // location and OBD
    private LocationManager locationManager;
    private final LocationFilter locationFilter = new LocationFilter();
    /**
     * gpsEnabled starts true, so setCallback reports nothing about GPS until a provider event or
     * fix says otherwise.
     */
    private boolean locationStarted, gpsEnabled = true, mockDetected;
    /**
     * lastGoodFixElapsed holds monotonic ms of the last filtered fix. elapsedAnchor holds server
     * ms minus monotonic ms; MIN_VALUE means recompute it at the next fix, and each time
     * correction resets it.
     */
    private long lastGoodFixElapsed, elapsedAnchor = Long.MIN_VALUE;
    /**
     * Speed of the last raw fix in km/h, rounded: 10 m/s gives 36.
     */
    private int lastSpeed;
    private boolean tileServerAvailable;
    private OBDInfoProvider obdInfoProvider;
    private boolean obdConfigDisabled;
    /**
     * OBD speed in km/h, or -1 when unknown; fatalError sets it back to -1.
     */
    private int obdSpeed = -1;

    // account
    private float balance;
    /**
     * No low-balance warning shows until the first balance arrives.
     */
    private boolean balanceKnown;
    private long shiftEnd; // elapsedRealtime seconds, 0 = unknown
    private String driverTitle = "";
    private long currentCarId;
    private ArrayList<CarInfo> carList = new ArrayList<>();
    private final ArrayList<PhoneItem> dispatcherNumbers = new ArrayList<>();
    private boolean demoMode, alarmEnabled;
    private LawRestrictions lawRestrictions = new LawRestrictions();
    private PayoutProvider payoutProvider;
    private WorkingStatus workingStatus = WorkingStatus.WORKING;
    private final AutotakeParameters autotakeParameters = new AutotakeParameters();
    /**
     * Default autotake distance until the server's autotake_mode carries one.
     */
    private int serverAutotakeDistance = 3000;
    /**
     * The version offered to the screens, and the one the driver put off with updateLater.
     */
    private String updateVersion = "", postponedVersion = "";
    private int unreadMessages;
    private boolean chatOpened;

    // --- Service ---

    @Override
    public void onCreate() {
        // Prefs are read before the managers and settings that use them. Orders are restored
        // before HeartbeatThread is built, because it takes currentOrder at construction.
        super.onCreate();
        serviceStartedTime = System.currentTimeMillis();
        sPref = getSharedPreferences("TADRIVER", MODE_PRIVATE);
        dbh = new DBAdapter(this);
        soundNotifyThread = new SoundNotifyThread();
        createNotificationChannels(this);
        gridTariffManager = new GridTariffManager(sPref, gridTariffCallbacks, this);
        zonesGeometryManager = new SpecialZonesGeometryManager(sPref, zonesCallbacks, this);
        workingStatus = WorkingStatus.fromInt(sPref.getInt("working_status", 1));
        reloadNotificationSettings();
        reloadAutotakeSettings();
        restoreOrders();
        // No time correction is known yet, so this is device time in seconds.
        long now = getTimestampWithTimeCorrection();
        dbh.clearOldNotifications(now);
        dbh.clearOldClearedNotifications(now);
        connectionStatus.status = getString(R.string.no_server_connection);

        timeControlThread = new TimeControlThread(this);
        timeControlThread.setName("TimeControlThread");
        timeControlThread.start();
        // Later changes reach the heartbeat through its current_order field, set in
        // notifyCurrentOrder and addCurrentOrder.
        heartbeatThread = new HeartbeatThread(currentOrder, this::onHeartbeat);
        heartbeatThread.setName("HeartbeatThread");
        heartbeatThread.start();
        // The ticker reposts itself every second until onDestroy clears the handler.
        handler.postDelayed(ticker, 1000);
        // The probe does network I/O, so it runs on its own thread; it runs only once per
        // onCreate.
        new Thread(this::probeTileServer, "TileServerProbe").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start so the service is foreground before anything else runs.
        startForegroundNotification();
        boolean useOBD;
        String obdAddress;
        long obdDelay;
        int obdProtocol;
        boolean active = true;
        ArrayList<String> newIps = new ArrayList<>();
        String newLogin, newPassword;
        // The app's intent carries the sign-in. The addresses come from ip1, ip2, ... read until
        // the first missing or empty one: ip1 "a", ip2 "b" and no ip3 give [a, b], and a missing
        // ip1 gives none.
        if (intent != null) {
            newLogin = intent.getStringExtra("Login");
            newPassword = intent.getStringExtra("Password");
            inKioskMode = intent.getBooleanExtra("inKioskMode", false);
            useOBD = intent.getBooleanExtra("useOBDAdapter", false);
            obdAddress = intent.getStringExtra("OBDAdapterAddress");
            obdDelay = intent.getLongExtra("OBDAdapterDelay", 500);
            obdProtocol = intent.getIntExtra("OBDProtocol", 0);
            active = intent.getBooleanExtra("isActive", true);
            String ip = intent.getStringExtra("ip1");
            for (int i = 2; ip != null && !ip.isEmpty(); i++) {
                newIps.add(ip);
                ip = intent.getStringExtra("ip" + i);
            }
        } else {
            // restarted by the system: the saved sign-in
            newLogin = sPref.getString("login", "");
            newPassword = sPref.getString("password", "");
            useOBD = sPref.getBoolean(MainMaterialActivity.OBD2_IS_ENABLED, false);
            obdAddress = sPref.getString(MainMaterialActivity.OBD2_ADAPTER_ADDRESS, "");
            obdDelay = 500;
            obdProtocol = sPref.getInt(MainMaterialActivity.OBD2_PROTOCOL, 0);
        }
        // Without addresses in the intent, the ones saved in prefs are used.
        if (newIps.isEmpty()) {
            newIps = CommonFunctions.LoadIPFromSPrefs(sPref);
        }
        Log.d("TADRIVER", "service start: login " + newLogin + ", addresses " + newIps + ", active " + active);
        // A connection is started only when active, with a login and with addresses. Otherwise any
        // existing connection is left as it is.
        if (active && newLogin != null && !newLogin.isEmpty() && !newIps.isEmpty()) {
            // A restart is needed when there is no live thread or any of login, password or
            // addresses differ; the same values reuse the connection.
            boolean changed = connectionThread == null || !connectionThread.isAlive() || !newLogin.equals(login)
                    || !String.valueOf(newPassword).equals(password) || !newIps.equals(ips);
            login = newLogin;
            password = newPassword == null ? "" : newPassword;
            ips.clear();
            ips.addAll(newIps);
            if (changed) {
                startConnection();
            }
            if (!changed && ready) {
                // the login screen, shown again over this same connection, waits for its online signal
                forEachCallback(cb -> cb.onServerMessage(ConnectionThread.MSG_ONLINE, connectionStatus.status));
            }
        }
        // Does nothing once updates are running, so repeated starts are cheap.
        startLocationUpdates();
        // A running OBD provider is kept even if the address or protocol in this start differ. It
        // is stopped only when OBD is off or has no address.
        if (useOBD && obdAddress != null && !obdAddress.isEmpty()) {
            if (obdInfoProvider == null) {
                obdInfoProvider = new OBDInfoProvider(this, obdAddress, obdDelay, obdCallbacks, OBDInfoProvider.OBD2Mode.getMode(obdProtocol));
                obdInfoProvider.start();
            }
        } else if (obdInfoProvider != null) {
            obdInfoProvider.stop();
            obdInfoProvider = null;
            connectionStatus.isOBDUsed = false;
            connectionStatus.hasOBDError = false;
        }
        // The system may recreate the service with a null intent, which the saved-sign-in branch
        // above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Also pushes the no-connection status to the callbacks still registered.
        stopConnection();
        // Stops the ticker and any pending autotake sound repeats.
        handler.removeCallbacksAndMessages(null);
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        if (timeControlThread != null) {
            timeControlThread.keepalive = false;
            timeControlThread.interrupt();
        }
        if (locationManager != null && locationStarted) {
            locationManager.removeUpdates(locationListener);
        }
        locationStarted = false;
        if (obdInfoProvider != null) {
            obdInfoProvider.stop();
        }
        hideExternalTaxometer();
        soundNotifyThread.cancelAutotake();
        if (sayPlayer != null) {
            sayPlayer.release();
        }
        // Saved last, after everything that could still change the orders has stopped.
        saveCurrentOrders();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Static so that showChatNotification can call it without the service. On versions below O
     * there are no channels to create.
     */
    static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ORDERS, context.getString(R.string.new_order), NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_CHAT, context.getString(R.string.my_messages), NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * The request code keeps the PendingIntents apart: 0 for the foreground notification and the
     * order id for order notifications. FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * one with the same code.
     */
    private PendingIntent mainActivityIntent(Bundle extras, int requestCode) {
        Intent intent = new Intent(this, MainMaterialActivity.class);
        intent.putExtra("inKioskMode", inKioskMode);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A tap shows the orders; while the connection is lost it also reconnects. */
    private Notification foregroundNotification() {
        Bundle extras = new Bundle();
        extras.putBoolean("showOrders", true);
        extras.putBoolean(ExtrasConstants.mustReconnect, connectionStatus.status.equals(getString(R.string.no_server_connection)));
        return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(connectionStatus.status)
                .setOngoing(true)
                .setContentIntent(mainActivityIntent(extras, 0))
                .build();
    }

    private void startForegroundNotification() {
        try {
            startForeground(FOREGROUND_ID, foregroundNotification());
        } catch (RuntimeException e) {
            // a location-type foreground service needs the location permission first
            Log.d("TADRIVER", "startForeground failed: " + e);
        }
    }

    /**
     * Returns an empty string when the secure setting is unavailable.
     */
    static String getDevID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** Posts (or replaces) the chat notification; a tap opens the chat. */
    static void showChatNotification(Context context, long msgId, String operatorTitle, String msgText) {
        // Channels are made here too because the method may run without the service (any Context).
        createNotificationChannels(context);
        Intent intent = new Intent(context, MainMaterialActivity.class);
        intent.putExtra("showFragment", "Chat");
        intent.putExtra("inKioskMode", context instanceof TalmefenService && ((TalmefenService) context).inKioskMode);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message id cast to int is the request code, so each message keeps its own
        // PendingIntent. The notification id is fixed, so a new message replaces the previous one.
        PendingIntent pi = PendingIntent.getActivity(context, (int) msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(context, CHANNEL_CHAT)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(operatorTitle)
                .setContentText(msgText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msgText))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(CHAT_NOTIFICATION_ID, n);
        }
    }

    /** The order limits per unit, counted over the driver's own orders (BoxAdapter's rule). */
    static boolean isOrderCanBeTaken(ArrayList<Order> currentOrders, Order order) {
        if (order == null) {
            return false;
        }
        if (order.isAutotake) {
            return true;
        }
        if (!(order.status == CommonFunctions.STATUS_NEW || order.status == CommonFunctions.STATUS_DEFERRED && order.driver_receive_time == 0)) {
            return false;
        }
        int deferred = 0, actual = 0;
        for (Order o : currentOrders) {
            if (o != order && isMine(o)) {
                if (o.order_time > 0) {
                    deferred++;
                } else {
                    actual++;
                }
            }
        }
        if (order.unit == null) {
            return true;
        }
        return order.order_time > 0 ? deferred < order.unit.max_deferred_orders_per_driver
                : actual < order.unit.max_current_orders_per_driver;
    }

    /**
     * The driver's order: any status above new except deferred, or deferred once the driver has
     * received it (driver_receive_time > 0).
     */
    private static boolean isMine(Order o) {
        return o.status > CommonFunctions.STATUS_NEW && o.status != CommonFunctions.STATUS_DEFERRED || o.status == CommonFunctions.STATUS_DEFERRED && o.driver_receive_time > 0;
    }

    // --- callbacks ---

    void setCallback(String id, TalmefenServiceCallbacks cb) {
        callbacks.put(id, cb);
        cb.onServerStatusChanged(connectionStatus);
        if (!gpsEnabled || mockDetected) {
            cb.onGPSStatusChanged(gpsEnabled, mockDetected);
        }
        if (connectionThread != null) {
            startLocationUpdates();
        }
    }

    void removeCallback(String id) {
        callbacks.remove(id);
    }

    private interface CallbackCall {
        void call(TalmefenServiceCallbacks cb);
    }

    private void forEachCallback(CallbackCall call) {
        // Iterates over a copy, so a callback may register or remove callbacks during the call.
        for (TalmefenServiceCallbacks cb : new ArrayList<>(callbacks.values())) {
            call.call(cb);
        }
    }

    /**
     * Account flags are recomputed first so the status carries fresh warnings. The notification is
     * re-posted only while a connection exists and the text changed.
     */
    private void notifyStatus() {
        updateAccountFlags();
        forEachCallback(cb -> cb.onServerStatusChanged(connectionStatus));
        if (connectionThread != null && !connectionStatus.status.equals(shownStatus)) {
            shownStatus = connectionStatus.status; // the foreground notification shows the status text
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(FOREGROUND_ID, foregroundNotification());
            }
        }
    }

    private void notifyOrdersList() {
        // Marks the orders dirty, so the ticker saves them within about 10 s.
        ordersChanged = true;
        forEachCallback(TalmefenServiceCallbacks::onOrdersListChanged);
    }

    private void notifyCurrentOrder() {
        // Keeps the heartbeat's order id in step with the current order.
        if (heartbeatThread != null) {
            heartbeatThread.current_order = currentOrder;
        }
        forEachCallback(cb -> cb.onCurrentOrderChanged(currentOrder));
    }

    // --- connection ---

    private void startConnection() {
        // The old thread is stopped before the new one starts. The version is the versionCode as
        // text, or empty when the lookup fails.
        stopConnectionThread();
        String version = "";
        try {
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Only the new connection's MSG_READY sets this back.
        ready = false;
        connectionThread = new ConnectionThread(version, login, password, ips,
                sPref.getLong("accepted_contract_template_changeset_id", 0),
                this::onIncomingMessage, false, command_log, this);
        connectionThread.setName("ConnectionThread");
        connectionThread.start();
    }

    boolean isConnected() {
        return connectionThread != null && connectionThread.connected;
    }

    boolean isReady() {
        return ready;
    }

    void sendMessage(String msg) {
        // Dropped without queuing when there is no connection or while holdSends is set; commands
        // that must survive go through sendStored.
        if (connectionThread != null && !holdSends) {
            connectionThread.sendMsg(msg);
        }
    }

    /** The field is cleared first: interrupt() reports MSG_DISCONNECTED, and a callback may call back in. */
    private void stopConnectionThread() {
        ConnectionThread t = connectionThread;
        connectionThread = null;
        if (t != null) {
            t.keepalive = false;
            t.interrupt();
        }
    }

    void stopConnection() {
        stopConnectionThread();
        ready = false;
        connectionStatus.isConnected = false;
        connectionStatus.status = getString(R.string.no_server_connection);
        forEachCallback(cb -> cb.onServerStatusChanged(connectionStatus));
    }

    boolean getPlayMarketMode() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // False when the manifest has no meta-data or no such key.
            return ai.metaData != null && ai.metaData.getBoolean("play_market_mode");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    long getTimestampWithTimeCorrection() {
        // Device seconds plus the correction: a device at 1000 s with a correction of -30 gives
        // 970.
        return System.currentTimeMillis() / 1000 + timeCorrection;
    }

    long getTimeCorrection() {
        return timeCorrection;
    }

    void setTimeCorrection(long correction) {
        timeCorrection = correction;
    }

    private void onIncomingMessage(int what, Object obj) {
        // Non-string objects leave cmd empty. Handlers read arguments from the space-split tokens,
        // mostly from index 2 on; token() returns "" past the end.
        String cmd = obj instanceof String ? (String) obj : "";
        String[] tok = cmd.split(" ");
        switch (what) {
            case ConnectionThread.MSG_DISCONNECTED:
                ready = false;
                connectionStatus.isConnected = false;
                connectionStatus.status = getString(R.string.no_server_connection);
                notifyStatus();
                break;
            case ConnectionThread.MSG_ONLINE:
                // Drops a trailing parenthesised part: "Online (x)" becomes "Online".
                connectionStatus.status = cmd.replaceAll(" \\(.*\\)$", "");
                notifyStatus();
                return; // the screens hear of it with the connection, once the clock is corrected
            case ConnectionThread.MSG_CLEAR:
            case ConnectionThread.MSG_CONNECTION_1:
                connectionStatus.isConnected = false;
                connectionStatus.status = getString(R.string.connecting_to_server2);
                notifyStatus();
                break;
            case ConnectionThread.MSG_AUTH_ERROR:
                connectionStatus.isConnected = false;
                connectionStatus.status = cmd.isEmpty() ? getString(R.string.no_server_connection) : cmd;
                notifyStatus();
                break;
            case ConnectionThread.MSG_TIME_CORRECTION:
                synchronized (time_syncronization) {
                    setTimeCorrection(((ConnectionThread.TimeCorrectionInfo) obj).time_correction);
                    lastTimeCorrection = SystemClock.elapsedRealtime();
                    lastTime = System.currentTimeMillis() / 1000;
                    lastElapsedRealtime = SystemClock.elapsedRealtime() / 1000;
                }
                // The next fix rebuilds its anchor from the new correction.
                elapsedAnchor = Long.MIN_VALUE;
                break;
            case ConnectionThread.MSG_DISPATCHER_NUMBERS:
                dispatcherNumbers.clear();
                for (Object o : (ArrayList<?>) obj) {
                    // Split at the first '|' only: "Office|123" gives title "Office" and phone
                    // "123", while "123" gives "123" for both.
                    String[] p = ((String) o).split("\\|", 2);
                    PhoneItem item = new PhoneItem();
                    item.title = p[0];
                    item.phone = p.length > 1 ? p[1] : p[0];
                    dispatcherNumbers.add(item);
                }
                break;
            case ConnectionThread.MSG_SERVER_CONNECTED:
                // This session's order messages rebuild the set before MSG_READY, when
                // dropStaleOrders reads it.
                refreshedOrders.clear();
                // the sign-in step, with the server's time: its program_on is stored and goes out once, with the replay
                holdSends = true;
                forEachCallback(cb -> cb.onServerMessage(ConnectionThread.MSG_ONLINE, connectionStatus.status));
                holdSends = false;
                // replay what was stored while offline; the acks delete it from the queue
                for (DBAdapter.SavedCommand c : dbh.get_commands()) {
                    if (connectionThread != null) {
                        connectionThread.resendMessageOnConnection(c.commandWithParams);
                    }
                }
                break;
            case ConnectionThread.MSG_READY:
                // ready is set before the state is sent. The push token is URL-encoded so it stays
                // a single token.
                ready = true;
                dropStaleOrders();
                connectionStatus.isConnected = true;
                sendMessage("working_status " + workingStatus.ordinal());
                sendAutotakeSettings();
                String token = sPref.getString("firebase_token", "");
                if (token != null && !token.isEmpty()) {
                    sendMessage("fcm_token " + encode(token));
                }
                notifyStatus();
                break;
            case ConnectionThread.MSG_ORDER:
            case ConnectionThread.MSG_ORDER_SAVED:
            case ConnectionThread.MSG_NEW_ORDER:
            case ConnectionThread.MSG_RUSH_ORDER:
                onOrderMessage(what, tok);
                break;
            case ConnectionThread.MSG_IP_ADDR:
                saveIpAddresses(tok);
                break;
            case ConnectionThread.MSG_UNITS:
                parseUnits(tok);
                break;
            case ConnectionThread.MSG_SET_ORDER_ID:
                setOrderId(tok);
                break;
            case ConnectionThread.MSG_BALANCE_DRIVER:
                // Only a Float is accepted here; another object type fails the cast.
                balance = (Float) obj;
                balanceKnown = true;
                notifyStatus();
                break;
            case ConnectionThread.MSG_ACK:
                if (obj == null) {
                    return; // heartbeat/taximeter acks: ConnectionThread cleared them
                }
                if (cmd.contains(" ack ")) {
                    // The text after " ack " must equal the stored command exactly: "x ack foo 1"
                    // removes the stored "foo 1".
                    dbh.removeCommand(cmd.substring(cmd.indexOf(" ack ") + 5));
                }
                break;
            case ConnectionThread.MSG_ORDER_STATUS:
                onOrderStatus(tok);
                break;
            case ConnectionThread.MSG_INFORMATION:
            case ConnectionThread.MSG_ERROR:
            case ConnectionThread.MSG_NOTICE:
            case ConnectionThread.MSG_GOTO:
                showServerText(what, tok);
                break;
            case ConnectionThread.MSG_MESSAGE:
                // The count grows only while the chat is closed. The notification and dialog
                // appear only when the main activity is not registered.
                if (!chatOpened) {
                    unreadMessages++;
                }
                forEachCallback(cb -> cb.onUnreadMessagesChanged(unreadMessages));
                if (!callbacks.containsKey(MainMaterialActivity.ACTIVITY_ID)) {
                    showChatMessageNotification(tok);
                }
                break;
            case ConnectionThread.MSG_TAKE_ORDER:
                onTakeOrder(tok);
                break;
            case ConnectionThread.MSG_QIWI_ANNOUNCE:
                showDialog(ServiceDialogActivity.TYPE_QIWI, ExtrasConstants.msgRequisites, decode(token(tok, 2)));
                break;
            case ConnectionThread.MSG_SBERBANK_ANNOUNCE: {
                Bundle params = new Bundle();
                params.putString(ExtrasConstants.msgRequisites, decode(token(tok, 2)));
                // The first unit's currency, or "RUR" before any units arrive.
                params.putString("currency", units.isEmpty() ? "RUR" : units.get(0).currency);
                showServiceDialog(ServiceDialogActivity.TYPE_SBERBANK, params);
                break;
            }
            case ConnectionThread.MSG_UPDATE:
                onNewVersion(token(tok, 2));
                break;
            case ConnectionThread.MSG_QUEUE:
                connectionStatus.queuePos = decode(token(tok, 2));
                notifyStatus();
                break;
            case ConnectionThread.MSG_SHOW_QUEUE:
                connectionStatus.show_queue = "1".equals(token(tok, 2));
                notifyStatus();
                break;
            case ConnectionThread.MSG_NEW_MESSAGES:
                try {
                    // Four ids give 3 unread; an empty array or bad JSON gives 0.
                    JSONArray ids = new JSONObject(decode(cmd)).getJSONArray("msgs");
                    unreadMessages = Math.max(0, ids.length() - 1); // the last element is a dummy
                } catch (JSONException e) {
                    unreadMessages = 0;
                }
                forEachCallback(cb -> cb.onUnreadMessagesChanged(unreadMessages));
                break;
            case ConnectionThread.MSG_MESSAGE_READ:
                refreshUnreadCount();
                break;
            case ConnectionThread.MSG_DISALLOW_OBD_CONFIG:
                obdConfigDisabled = true;
                break;
            case ConnectionThread.MSG_UNLOCK_OBD_CONFIG:
                obdConfigDisabled = false;
                break;
            case ConnectionThread.MSG_OBD2_MSG:
                if (obdInfoProvider != null) {
                    obdInfoProvider.sendCommand(decode(token(tok, 2)));
                }
                break;
            case ConnectionThread.MSG_PERMITS_REQUEST:
                parsePermitRequests(cmd);
                break;
            case ConnectionThread.MSG_PERMITS_WAITING:
                isPermitsWaitingForConfirmation = true;
                break;
            case ConnectionThread.MSG_PERMITS_CONFIRMED:
                isPermitsWaitingForConfirmation = false;
                needToStartPhotoActivity = false;
                break;
            case ConnectionThread.MSG_CALL_STATUS:
            case ConnectionThread.MSG_SMS_STATUS:
            case ConnectionThread.MSG_PUSH_STATUS:
                onInformStatus(what, tok);
                break;
            case ConnectionThread.MSG_CAR_LIST:
                parseCars(tok);
                break;
            case ConnectionThread.MSG_ZONES_OPTIONS:
                parseZonesOptions(tok);
                break;
            case ConnectionThread.MSG_ZONES:
                try {
                    zonesGeometryManager.zoneGeometriesReceived(token(tok, 2), new JSONArray(decode(token(tok, 3))));
                } catch (JSONException e) {
                    Log.d("TADRIVER", "bad zones: " + e);
                }
                break;
            case ConnectionThread.MSG_SHIFTS_VARIANTS:
                showDialog(ServiceDialogActivity.TYPE_SHIFTS, "json", token(tok, 2));
                break;
            case ConnectionThread.MSG_CONFIRM_BUY_SHIFT: {
                Bundle params = new Bundle();
                params.putLong(ExtrasConstants.msgId, parseLong(token(tok, 2)));
                params.putString(ExtrasConstants.message, decode(token(tok, 3)));
                showServiceDialog(ServiceDialogActivity.TYPE_CONFIRM_BUY_SHIFT, params);
                break;
            }
            case ConnectionThread.MSG_CONNECT_FRIEND_VARIANTS:
                showDialog(ServiceDialogActivity.TYPE_CONNECT_FRIEND, "json", token(tok, 2));
                break;
            case ConnectionThread.MSG_RECEIPT:
                forEachCallback(cb -> cb.onReceipt(cmd));
                break;
            case ConnectionThread.MSG_WAIT_FOR_RECEIPT:
                forEachCallback(TalmefenServiceCallbacks::onWaitingForReceipt);
                break;
            case ConnectionThread.MSG_NO_RECEIPT:
                forEachCallback(TalmefenServiceCallbacks::onStopWaitingForReceipt);
                break;
            case ConnectionThread.MSG_DRIVER_TITLE:
                driverTitle = cmd;
                break;
            case ConnectionThread.MSG_SHIFT_LEFT:
                // Seconds left are turned into an end on the monotonic clock: 3600 left at elapsed
                // 500 s gives 4100.
                shiftEnd = SystemClock.elapsedRealtime() / 1000 + parseLong(cmd);
                notifyStatus();
                break;
            case ConnectionThread.MSG_RATING:
                try {
                    sPref.edit().putFloat("Rating", Float.parseFloat(token(tok, 2))).apply();
                } catch (NumberFormatException ignored) {
                }
                break;
            case ConnectionThread.MSG_LATE_ORDER: {
                Order o = findOrder(parseLong(token(tok, 2)));
                if (o != null) {
                    o.late_order_points = (int) parseLong(token(tok, 3));
                    forEachCallback(cb -> cb.onOrderChanged(o));
                }
                break;
            }
            case ConnectionThread.MSG_ALARM_ENABLED:
                alarmEnabled = "1".equals(token(tok, 2));
                break;
            case ConnectionThread.MSG_GRID_TARIFFS:
                gridTariffManager.gridTariffReceived(parseLong(token(tok, 2)), parseLong(token(tok, 3)), token(tok, 4));
                break;
            case ConnectionThread.MSG_STOPS:
                parseStops(cmd);
                break;
            case ConnectionThread.MSG_DRIVER_REGISTERED_AT_STOP:
                // Only a "success" reply changes the zone; zone 0 also clears the manual flag.
                if ("success".equals(token(tok, 3))) {
                    driverZoneId = parseLong(token(tok, 2));
                    if (driverZoneId == 0) {
                        isManualDriverZone = false;
                    }
                }
                break;
            case ConnectionThread.MSG_STOP_INFO:
                try {
                    JSONObject info = new JSONObject(decode(cmd));
                    // Every zone with the matching id, in every list, gets the new driver count.
                    for (StopsList list : stopsInfo) {
                        for (StopInfo zone : list.getZones()) {
                            if (zone.getZone_id() == info.getLong("id")) {
                                zone.setDriversCount(info.getInt("drivers"));
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
                break;
            case ConnectionThread.MSG_PICKUP_DISTANCE: {
                // Matched by id, exchange provider and member id, so an order from another
                // provider with the same id is not touched.
                Order o = getOrderById(parseLong(token(tok, 2)), (int) parseLong(token(tok, 3)), parseLong(token(tok, 4)));
                if (o != null) {
                    o.pickup_distance = (float) parseDouble(token(tok, 5));
                    o.pickup_duration = (int) parseLong(token(tok, 6));
                    o.pickup_distance_update_time = System.currentTimeMillis();
                }
                break;
            }
            case ConnectionThread.MSG_RESERVE_ORDER_STATUS: {
                Order o = getOrderById(parseLong(token(tok, 2)), (int) parseLong(token(tok, 3)), parseLong(token(tok, 4)));
                if (o != null) {
                    o.reserved = (int) parseLong(token(tok, 5));
                }
                break;
            }
            case ConnectionThread.MSG_DEMO_MODE:
                demoMode = (Integer) obj != 0;
                break;
            case ConnectionThread.MSG_CONNECT_FRIEND_PROGRAM_ENABLED:
                connect_friend_program_enabled = (Integer) obj == 1;
                break;
            case ConnectionThread.MSG_SWITCH_TO_REST:
                setWorkingStatus(WorkingStatus.REST, true);
                break;
            case ConnectionThread.MSG_HAS_RESTRICTIONS:
                parseLawRestrictions(cmd);
                break;
            case ConnectionThread.MSG_AUTOTAKE_MODE: // the object has no seq token
                parseAutotakeMode(token(tok, 1));
                break;
            case ConnectionThread.MSG_DELTA_PRICE_CHANGED: {
                Order o = findOrder(parseLong(token(tok, 2)));
                if (o != null) {
                    // An empty value is treated as "0".
                    o.delta_price = TDecimal.fromString(token(tok, 3).isEmpty() ? "0" : token(tok, 3));
                    forEachCallback(cb -> cb.onOrderChanged(o));
                }
                break;
            }
            case ConnectionThread.MSG_PAYOUT_OPTIONS:
                try {
                    payoutProvider = PayoutProvider.fromJSON(new JSONObject(decode(cmd)));
                } catch (JSONException e) {
                    payoutProvider = null;
                }
                break;
        }
        // Runs for every message that didn't return above, after the state it carries has been
        // applied.
        forEachCallback(cb -> cb.onServerMessage(what, obj));
    }

    private static String token(String[] tok, int i) {
        // Missing arguments become "", which parseLong and parseDouble turn into 0.
        return tok.length > i ? tok[i] : "";
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String decode(String s) {
        // URLDecoder also turns '+' into a space. Malformed escapes return the input unchanged.
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        // URLEncoder writes spaces as '+', so they are rewritten: "a b" becomes "a%20b".
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** ip_addr: the same mapping SyncAdapter applies (JSON ip1..ip4 → prefs ip0..ip3). */
    private void saveIpAddresses(String[] tok) {
        try {
            JSONObject j = new JSONObject(decode(token(tok, 2)));
            SharedPreferences.Editor ed = sPref.edit();
            for (int i = 1; i <= 4; i++) {
                String ip = j.optString("ip" + i).trim();
                String port = j.optString("port" + i).trim();
                if (!ip.isEmpty() && !port.isEmpty()) {
                    ip += ":" + port;
                }
                ed.putString("ip" + (i - 1), ip);
            }
            ed.apply();
            ArrayList<String> list = CommonFunctions.LoadIPFromSPrefs(sPref);
            if (!list.isEmpty()) {
                ips.clear();
                ips.addAll(list);
            }
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad ip_addr: " + e);
        }
    }

    private void onHeartbeat() {
        Location l = lastOKlocation;
        long orderId = currentOrder != null ? currentOrder.id : 0;
        // Locale.US keeps '.' as the decimal separator. Without a fix, latitude, longitude and
        // accuracy are 0, and order id 0 means no current order.
        String hb = String.format(Locale.US, "heartbeat %d %.6f %.6f %d %d %d", getTimestampWithTimeCorrection(),
                l != null ? l.getLatitude() : 0, l != null ? l.getLongitude() : 0, currentSpeed(),
                l != null ? (int) l.getAccuracy() : 0, orderId);
        if (isConnected()) {
            sendMessage(hb);
            // a silent socket is dead: reconnect
            if (System.currentTimeMillis() - connectionThread.last_command_time > 60000) {
                startConnection();
            }
        } else if (currentOrder != null && currentOrder.status == CommonFunctions.STATUS_IN_PROGRESS) {
            dbh.insertCommand(hb); // the ride's track goes out on reconnect
        }
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            checkIdleWaiting();
            // the screens take the toolbar state only from these calls: a screen that came up since gets it too
            if (!callbacks.isEmpty()) {
                notifyStatus();
            }
            if (ordersChanged && SystemClock.elapsedRealtime() - lastOrdersSave > 10000) {
                saveCurrentOrders();
            }
            handler.postDelayed(this, 1000);
        }
    };

    // --- updates ---

    void checkForUpdates() {
        // Checks the current address list on its own thread; a found version goes through the same
        // filter as the server's update message.
        new CheckUpdateThread(ips, new CheckUpdateThread.CheckUpdateThreadCallback() {
            @Override
            public void onNewVersion(String version) {
                TalmefenService.this.onNewVersion(version);
            }

            @Override
            public void onAddressError(int index) {
                Log.d("TADRIVER", "update check failed for address " + index);
            }
        }).start();
    }

    private void onNewVersion(String version) {
        // Only a numeric version above the installed versionCode is announced. With 120 installed,
        // "121" goes out unless updateLater was called while 121 was pending; "abc" or "120" is
        // ignored.
        if (version == null) {
            return;
        }
        try {
            int v = Integer.parseInt(version.trim());
            if (v <= getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                return;
            }
        } catch (NumberFormatException | PackageManager.NameNotFoundException e) {
            return;
        }
        // Stored even when postponed, so getUpdateVersion still reports it.
        updateVersion = version.trim();
        if (updateVersion.equals(postponedVersion)) {
            return;
        }
        forEachCallback(cb -> cb.onUpdateAvailable(updateVersion));
    }

    void updateLater() {
        // Silences further notices for this exact version only; a higher one is announced again.
        postponedVersion = updateVersion;
    }

    String getUpdateVersion() {
        return updateVersion;
    }

    // --- orders ---

    ArrayList<Order> getCurrentOrders() {
        return currentOrders;
    }

    Order getCurrentOrder() {
        return currentOrder;
    }

    void setCurrentOrder(Order order) {
        currentOrder = order;
        notifyCurrentOrder();
    }

    /** After a finish or at start: the most advanced of the driver's own orders becomes current. */
    void setNewCurrentOrder() {
        Order best = null;
        for (Order o : currentOrders) {
            if (!isMine(o) || o.status > CommonFunctions.STATUS_IN_PROGRESS || o.status == CommonFunctions.STATUS_DEFERRED) {
                continue;
            }
            if (o.order_time > 0 && o.status == CommonFunctions.STATUS_TAKEN && o.boarding_time == 0) {
                continue;
            }
            if (best == null || o.status > best.status
                    || o.status == best.status && o.driver_receive_time < best.driver_receive_time) {
                best = o;
            }
        }
        setCurrentOrder(best);
    }

    void addCurrentOrder(Order order) {
        // Contains() guards against a second copy of the same object in the list.
        if (!currentOrders.contains(order)) {
            currentOrders.add(order);
        }
        currentOrder = order;
        // The heartbeat is updated directly, but only the list notice goes out;
        // onCurrentOrderChanged is not called.
        if (heartbeatThread != null) {
            heartbeatThread.current_order = order;
        }
        notifyOrdersList();
        saveCurrentOrders(); // after the notice, which marks the orders changed
    }

    void removeCurrentOrderFromOrdersList() {
        if (currentOrder != null) {
            currentOrders.remove(currentOrder);
            currentOrder = null;
        }
        notifyOrdersList();
        saveCurrentOrders(); // after the notice, which marks the orders changed
    }

    Order getFinishedOrder() {
        return finishedOrder;
    }

    void setFinishedOrder(Order order) {
        // Each distinct finished order is counted once; setting the same order again or null adds
        // no time.
        if (order != null && order != finishedOrder) {
            OrdersTimes.load(sPref).addOrderTime(System.currentTimeMillis() / 1000, sPref);
        }
        finishedOrder = order;
    }

    /** The finished order first, then the list; -1 in exchangeProvider/memberId matches any. */
    Order getOrderById(long id, int exchangeProvider, long memberId) {
        if (finishedOrder != null && matches(finishedOrder, id, exchangeProvider, memberId)) {
            return finishedOrder;
        }
        for (Order o : currentOrders) {
            if (matches(o, id, exchangeProvider, memberId)) {
                return o;
            }
        }
        return null;
    }

    private static boolean matches(Order o, long id, int exchangeProvider, long memberId) {
        // -1 acts as a wildcard for provider and member; findOrder passes both.
        return o.id == id && (exchangeProvider == -1 || o.exchange_provider == exchangeProvider)
                && (memberId == -1 || o.member_id == memberId);
    }

    private Order findOrder(long id) {
        return getOrderById(id, -1, -1);
    }

    void saveCurrentOrders() {
        // Only the driver's own orders are saved; free orders come back from the server. Current
        // id -1 means none.
        ArrayList<Order> mine = new ArrayList<>();
        for (Order o : currentOrders) {
            if (isMine(o)) {
                mine.add(o);
            }
        }
        try {
            sPref.edit().putString("current_orders", new Gson().toJson(mine))
                    .putLong("current_order_id", currentOrder != null ? currentOrder.id : -1).apply();
        } catch (RuntimeException e) {
            Log.d("TADRIVER", "orders not saved: " + e);
        }
        lastOrdersSave = SystemClock.elapsedRealtime();
        // The dirty flag is cleared even when writing failed.
        ordersChanged = false;
    }

    private void restoreOrders() {
        String json = sPref.getString("current_orders", "");
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(TAGeometry.class, TAGeometry.deserializer).create();
            // The anonymous TypeToken keeps the generic list type for Gson.
            ArrayList<Order> saved = gson.fromJson(json, new TypeToken<ArrayList<Order>>() {}.getType());
            if (saved == null) {
                return;
            }
            currentOrders.addAll(saved);
            long currentId = sPref.getLong("current_order_id", -1);
            for (Order o : saved) {
                // If several saved orders share the id, the last one wins.
                if (o.id == currentId) {
                    currentOrder = o;
                }
            }
            if (currentOrder == null) {
                setNewCurrentOrder();
            }
        } catch (RuntimeException e) {
            Log.d("TADRIVER", "saved orders dropped: " + e);
        }
    }

    private void onOrderMessage(int what, String[] tok) {
        JSONObject j;
        try {
            j = new JSONObject(decode(token(tok, 2)));
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad order: " + e);
            return;
        }
        Order existing = getOrderById(j.optLong("id"), j.optInt("exchange_provider"), j.optLong("member_id"));
        // Updates for a finished order that has already left the list are ignored.
        if (existing == finishedOrder && existing != null && !currentOrders.contains(existing)) {
            return;
        }
        // Without a status key, the existing order's status (or 0 for a new one) is used, so it is
        // not mistaken for a removal.
        int status = j.optInt("status", existing != null ? existing.status : 0);
        // Statuses 4 and 5 take the order out of the list; an unknown order with them is ignored.
        if (status == 4 || status == 5) {
            if (existing != null) {
                removeOrder(existing, status);
            }
            return;
        }
        Order o = existing != null ? existing : new Order();
        // An order in waiting or in progress keeps its local taximeter fields (TAXIMETER_KEYS),
        // which the device counts itself.
        boolean keepTaximeter = existing != null && (existing.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT || existing.status == CommonFunctions.STATUS_IN_PROGRESS);
        if (existing == null) {
            currentOrders.add(o); // first: a cached grid tariff is handed to the listed order at once
        }
        // receive_time stays at the first arrival, whatever fillOrder set.
        long received = existing != null ? existing.receive_time : System.currentTimeMillis() / 1000;
        fillOrder(o, j, keepTaximeter);
        o.receive_time = received; // the device's time it came in: its readers count it against the device's clock
        if (!refreshedOrders.contains(o)) {
            refreshedOrders.add(o);
        }
        // A new order of the driver's becomes current only when there is none; an update to the
        // current one is re-announced.
        if (currentOrder == null && isMine(o)) {
            setNewCurrentOrder();
        } else if (o == currentOrder) {
            notifyCurrentOrder();
        }
        if (existing != null) {
            forEachCallback(cb -> cb.onOrderChanged(o));
        }
        notifyOrdersList();
        // Only new and rush messages notify; plain updates don't.
        if (what == ConnectionThread.MSG_NEW_ORDER || what == ConnectionThread.MSG_RUSH_ORDER) {
            newOrderNotification(o);
        }
    }

    /**
     * The server sends every order the driver may see before `ready`: the others, except a ride in
     * progress (status 2/3) or a curb order without an id yet, are gone.
     */
    private void dropStaleOrders() {
        boolean changed = false;
        // Iterates over a copy because orders are removed on the way.
        for (Order o : new ArrayList<>(currentOrders)) {
            if (refreshedOrders.contains(o) || o.status == CommonFunctions.STATUS_WAITING_FOR_CLIENT || o.status == CommonFunctions.STATUS_IN_PROGRESS || o.id == 0) {
                continue;
            }
            currentOrders.remove(o);
            changed = true;
            if (o == currentOrder) {
                setNewCurrentOrder();
            }
        }
        if (changed) {
            notifyOrdersList();
        }
    }

    private void removeOrder(Order o, int status) {
        // Status is set first so any holder of this object sees the final state.
        o.status = status;
        currentOrders.remove(o);
        dbh.clearSetByOperatorNotification(o.id);
        // Cancelled without marking it cleared, so the order can still notify if it appears again.
        removeNewOrderNotification(o.id, false);
        if (o == currentOrder) {
            setNewCurrentOrder();
        }
        notifyOrdersList();
    }

    private static final List<String> TAXIMETER_KEYS = Arrays.asList("status", "waiting", "start_waiting",
            "boarding_time2", "boarding_time3", "finish_time", "start_suburb_time", "suburb_time");

    /** Fills an order from the server's JSON: keys are Order's field names (PROTOCOL.md). */
    private void fillOrder(Order o, JSONObject j, boolean keepTaximeter) {
        // With keepTaximeter the server's status is applied only when it is above 3, equals 7 or
        // is higher than the local one: local 3 with server 2 stays 3; server 4 or 7 is taken.
        fill(o, j, keepTaximeter ? TAXIMETER_KEYS : null);
        if (keepTaximeter && j.has("status")) {
            int s = j.optInt("status");
            if (s > 3 || s == 7 || s > o.status) {
                o.status = s;
            }
        }
        TAUnit unit = null;
        // The unit is looked up by id in the current units. An unknown id keeps the order's
        // previous unit when its id matches, or else gets a placeholder with an empty title.
        long unitId = j.optLong("unit_id", o.unit != null ? o.unit.id : 0);
        for (TAUnit u : units) {
            if (u.id == unitId) {
                unit = u;
            }
        }
        if (unit == null) {
            unit = o.unit != null && o.unit.id == unitId ? o.unit : new TAUnit(unitId, "");
        }
        o.unit = unit;
        // initial_unit is set once and never follows later unit changes.
        if (o.initial_unit == null) {
            o.initial_unit = unit;
        }
        // A full tarif object wins over tarif_id. A tarif_id is copied from the unit's tarifs with
        // the copy constructor, so changes to the order don't reach the unit; with no match the
        // old tarif stays.
        JSONObject jt = j.optJSONObject("tarif");
        if (jt != null) {
            Tarif t = new Tarif();
            fill(t, jt, null);
            o.tarif = t;
        } else if (j.has("tarif_id")) {
            for (Tarif t : unit.tarifs) {
                if (t.id == j.optLong("tarif_id")) {
                    o.tarif = new Tarif(t);
                }
            }
        }
        JSONArray addresses = j.optJSONArray("addresses");
        // When the key is present the list is replaced as a whole; entries that are not objects
        // are skipped.
        if (addresses != null) {
            o.addresses.clear();
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject ja = addresses.optJSONObject(i);
                if (ja == null) {
                    continue;
                }
                Address a = new Address(ja.optString("address"), ja.optInt("need_correction"), ja.optLong("race_id"));
                fill(a, ja, null);
                o.addresses.add(a);
            }
        }
        JSONArray options = j.optJSONArray("car_options");
        // Only options the unit knows are kept; unknown ids are dropped.
        if (options != null) {
            o.carOptions.clear();
            for (int i = 0; i < options.length(); i++) {
                for (CarOption c : unit.car_options) {
                    if (c.id == options.optLong(i)) {
                        o.carOptions.put(c.id, c);
                    }
                }
            }
        }
        // The order's zonal_tariff_id wins over the tarif's grid id. It is requested only while
        // gridTariff is null, keyed by driver_order_id or, for an empty one, the id as text, the
        // same rule onTariffForOrder uses.
        long gridId = o.zonal_tariff_id != 0 ? o.zonal_tariff_id : o.tarif.zonal_grid_id;
        if (gridId != 0 && o.gridTariff == null) {
            long ts = o.zonal_tariff_id != 0 ? o.zonal_tariff_timestamp : o.tarif.zonal_tariff_timestamp;
            gridTariffManager.getTariff(o.driver_order_id.isEmpty() ? String.valueOf(o.id) : o.driver_order_id, gridId, ts);
        }
    }

    /**
     * Sets every field of target named by a JSON key, converting numbers, strings and booleans;
     * nested objects and lists are the caller's job.
     */
    static void fill(Object target, JSONObject j, List<String> skip) {
        // Walks the class and its superclasses, so inherited fields are filled too. Static, final,
        // absent, JSON null and skipped fields are left alone, and fields of any other type are
        // ignored. A failure on one field is logged and the rest are still set.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                String name = f.getName();
                if (Modifier.isStatic(m) || Modifier.isFinal(m) || !j.has(name) || j.isNull(name)
                        || skip != null && skip.contains(name)) {
                    continue;
                }
                Object v = j.opt(name);
                Class<?> t = f.getType();
                try {
                    // Needed to write private fields.
                    f.setAccessible(true);
                    if (t == int.class) {
                        // Numbers are truncated by the cast: 12.7 into an int gives 12.
                        f.setInt(target, (int) toDouble(v));
                    } else if (t == long.class) {
                        f.setLong(target, (long) toDouble(v));
                    } else if (t == float.class) {
                        f.setFloat(target, (float) toDouble(v));
                    } else if (t == double.class) {
                        f.setDouble(target, toDouble(v));
                    } else if (t == boolean.class) {
                        // true, a nonzero number or the string "true" give true: "1" parses to 1,
                        // so it is true, while "yes" parses to 0, so it is false.
                        f.setBoolean(target, v instanceof Boolean ? (Boolean) v
                                : toDouble(v) != 0 || "true".equals(String.valueOf(v)));
                    } else if (t == String.class) {
                        f.set(target, String.valueOf(v));
                    } else if (t == TDecimal.class) {
                        f.set(target, TDecimal.fromString(decimal(v)));
                    } else if (t == Tarif.FreeTimeType.class) {
                        f.set(target, Tarif.FreeTimeType.fromString(String.valueOf(v)));
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    Log.d("TADRIVER", "field " + name + " not set: " + e);
                }
            }
        }
    }

    private static double toDouble(Object v) {
        // Strings that don't parse as numbers become 0.
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return parseDouble(String.valueOf(v));
    }

    private static String decimal(Object v) {
        // Integral numbers lose the ".0": 5.0 gives "5" and 5.25 gives "5.25". An empty string
        // gives "0".
        if (v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue()) {
            return String.valueOf(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? "0" : s;
    }

    private void parseUnits(String[] tok) {
        try {
            // The new list replaces the old one only after the whole JSON parsed; a parse error
            // keeps the previous units.
            JSONArray ja = new JSONArray(decode(token(tok, 2)));
            ArrayList<TAUnit> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject ju = ja.getJSONObject(i);
                TAUnit u = new TAUnit(ju.optLong("id"), ju.optString("title"));
                fill(u, ju, null);
                JSONArray geometry = ju.optJSONArray("city_geometry");
                for (int k = 0; geometry != null && k < geometry.length(); k++) {
                    u.city_geometry.add(new TAGeometry(geometry.optString(k)));
                }
                JSONArray options = ju.optJSONArray("car_options");
                for (int k = 0; options != null && k < options.length(); k++) {
                    JSONObject jo = options.getJSONObject(k);
                    u.car_options.add(new CarOption(jo.optLong("id"), jo.optString("title"),
                            TDecimal.fromString(decimal(jo.opt("price_fix"))), TDecimal.fromString(decimal(jo.opt("price_percent")))));
                }
                JSONArray tarifs = ju.optJSONArray("tarifs");
                for (int k = 0; tarifs != null && k < tarifs.length(); k++) {
                    Tarif t = new Tarif();
                    t.unit_id = u.id;
                    fill(t, tarifs.getJSONObject(k), null);
                    u.tarifs.add(t);
                }
                list.add(u);
            }
            units = list;
            // Orders are relinked to the new unit objects by id; an order whose unit id is missing
            // from the new list keeps its old object.
            for (Order o : currentOrders) {
                for (TAUnit u : units) {
                    if (o.unit != null && o.unit.id == u.id) {
                        o.unit = u;
                    }
                }
            }
            notifyOrdersList();
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad units: " + e);
        }
    }

    /** set_order_id ⟨id⟩ ⟨driver_order_id⟩: the server's id for a curb order. */
    private void setOrderId(String[] tok) {
        long id = parseLong(token(tok, 2));
        String driverOrderId = token(tok, 3);
        for (Order o : currentOrders) {
            // Only orders still without a server id (0) with the same non-empty driver_order_id
            // are matched; each match is saved at once.
            if (o.id == 0 && !driverOrderId.isEmpty() && driverOrderId.equals(o.driver_order_id)) {
                o.id = id;
                saveCurrentOrders();
            }
        }
    }

    private void onOrderStatus(String[] tok) {
        // Tokens: 2 is the order id, 3 the status or action, 4 the exchange provider, 5 the member
        // id.
        Order o = getOrderById(parseLong(token(tok, 2)), (int) parseLong(token(tok, 4)), parseLong(token(tok, 5)));
        if (o == null || o == finishedOrder && !currentOrders.contains(o)) {
            return;
        }
        int status = (int) parseLong(token(tok, 3));
        long now = getTimestampWithTimeCorrection();
        switch (status) {
            case CommonFunctions.ACTION_START_WAITING:
                startWaiting(o, now);
                break;
            case CommonFunctions.ACTION_END_WAITING:
                endWaiting(o, now);
                break;
            case CommonFunctions.ACTION_BOARDING:
                // Boarding only moves the order forward; a repeat or late one is ignored.
                if (o.status < CommonFunctions.STATUS_IN_PROGRESS) {
                    o.status = CommonFunctions.STATUS_IN_PROGRESS;
                    o.boarding_time3 = now;
                    o.freeDistanceLeft = o.tarif.free_distance;
                    o.toggleSuburbTime(this::getTimestampWithTimeCorrection);
                }
                break;
            default:
                // Removed when the order is not the driver's and the status is neither 0 nor 7 for
                // an order not yet received, or when the status is 4 or 5.
                if (!isMine(o) && !(status == 0 || status == 7 && o.driver_receive_time == 0) || status == 4 || status == 5) {
                    removeOrder(o, status); // taken by another driver, finished or cancelled
                    return;
                }
                o.status = status;
        }
        forEachCallback(cb -> cb.onOrderChanged(o));
        if (o == currentOrder) {
            forEachCallback(cb -> cb.onOrderStatusChange(status));
        }
        notifyOrdersList();
        saveCurrentOrders();
    }

    private void onTakeOrder(String[] tok) {
        // The order becomes current when there is none, or when the current one has not reached
        // waiting-for-client and the taken order is not deferred (order_time 0).
        Order o = findOrder(parseLong(token(tok, 2)));
        if (o == null) {
            return;
        }
        if (currentOrder == null || currentOrder.status < CommonFunctions.STATUS_WAITING_FOR_CLIENT && o.order_time == 0) {
            currentOrder = o;
        }
        notifyCurrentOrder();
        notifyOrdersList();
        saveCurrentOrders();
    }

    /** call_status|sms_status|push_status ⟨order_id⟩ ⟨1|2⟩ ⟨status⟩ */
    private void onInformStatus(int what, String[] tok) {
        Order o = findOrder(parseLong(token(tok, 2)));
        if (o == null) {
            return;
        }
        // "2" selects the second slot; any other value selects the first.
        boolean second = "2".equals(token(tok, 3));
        int value = (int) parseLong(token(tok, 4));
        if (what == ConnectionThread.MSG_CALL_STATUS) {
            if (second) {
                o.call2_status = value;
            } else {
                o.call1_status = value;
            }
        } else if (what == ConnectionThread.MSG_SMS_STATUS) {
            if (second) {
                o.sms2_status = value;
            } else {
                o.sms1_status = value;
            }
        } else {
            if (second) {
                o.push2_status = value;
            } else {
                o.push1_status = value;
            }
        }
        forEachCallback(cb -> cb.onOrderChanged(o));
    }

    void takeOrder(long id, int minutes, int exchangeProvider, long memberId, long unitId, int counter, int status, int reserved1, int reserved2) {
        sendMessage("take_order " + id + " " + minutes + " " + exchangeProvider + " " + memberId + " " + unitId + " " + counter + " " + status);
    }

    void cancelOrder(long orderId, int reason) {
        sendMessage("cancel_order " + orderId + " " + reason);
    }

    void specifyOrderArriveTime(long orderId, int minutes) {
        Order o = findOrder(orderId);
        if (o != null) {
            // The minutes go into boarding_time, which setNewCurrentOrder uses to skip taken
            // deferred orders that don't have one yet.
            o.boarding_time = minutes;
            if (currentOrder == null && isMine(o)) {
                setCurrentOrder(o);
            }
        }
        sendMessage("specify_arrive_time " + orderId + " " + minutes);
    }

    void updatePickupDistance(Order order) {
        sendMessage("get_pickup_distance " + order.id + " " + order.exchange_provider + " " + order.member_id);
    }

    void setOrdersListShown(boolean shown) {
        if (shown) {
            // the list now shows every order: their pending notifications are no longer needed
            for (Order o : currentOrders) {
                removeNewOrderNotification(o.id, false);
            }
        }
    }

    void sendTaximeter() {
        if (currentOrder == null) {
            return;
        }
        long ts = getTimestampWithTimeCorrection();
        // Queued with the timestamp as suffix, so the replayed copy carries when it was measured.
        sendStored(currentOrder.getTaximeterInfo(ts), " " + ts); // the caller saves the orders
    }

    void sendTaximeterImage(long orderId, String base64Png) {
        sendMessage("snapshot " + orderId + " " + base64Png.replace("\n", ""));
    }

    // --- new-order notification ---

    void reloadNotificationSettings() {
        notifyAllOrders = sPref.getBoolean("NotifyAllOrders", true);
        notifyDistance = sPref.getInt("NotifyDistance", 1000);
        notifyHighPrice = sPref.getBoolean("NotifyHighPrice", false);
        notifyHighPriceValue = sPref.getFloat("NotifyHighPriceValue", 500);
    }

    private float distanceToOrder(Order o) {
        // Metres to the first address; -1 when there is no fix, no address, or the address is at
        // 0,0.
        if (lastOKlocation == null || o.addresses.isEmpty()) {
            return -1;
        }
        Address a = o.addresses.get(0);
        if (a.lat == 0 && a.lon == 0) {
            return -1;
        }
        float[] res = new float[1];
        Location.distanceBetween(lastOKlocation.getLatitude(), lastOKlocation.getLongitude(), a.lat, a.lon, res);
        return res[0];
    }

    /** Once per order: the dialog, a notification or a sound, by notification_mode and the filters. */
    private void newOrderNotification(Order o) {
        // The order id is cast to int; the notification DB tables and the notification id use this
        // value.
        int id = (int) o.id;
        long now = getTimestampWithTimeCorrection();
        float d = distanceToOrder(o);
        int mode = sPref.getInt(MainMaterialActivity.NOTIFICATION_MODE, MainMaterialActivity.NOTIFICATION_MODE_DEFAULT);
        if (!o.isAutotake) {
            // A negative mode turns notices off, except for autotake orders.
            if (!isOrderCanBeTaken(currentOrders, o) || mode < 0) {
                return;
            }
            // Operator-set orders use their own table, so each notifies once even if the driver
            // cleared an earlier notice.
            if (o.setByOperator || o.offeredByOperator) {
                ArrayList<Integer> set = dbh.getSetByOperatorNotifications();
                if (set != null && set.contains(id)) {
                    return;
                }
                dbh.insertSetByOperatorNotification(id, now);
            } else {
                ArrayList<Integer> notified = dbh.getOrderNotifications();
                ArrayList<Integer> cleared = dbh.getOrderClearedNotifications();
                if (notified != null && notified.contains(id) || cleared != null && cleared.contains(id)) {
                    return;
                }
                if (!notifyAllOrders) {
                    // Unknown distance (-1) passes the distance filter. The price used is
                    // fix_price, or pre_price when fix_price is zero.
                    if (d > notifyDistance) {
                        return;
                    }
                    TDecimal price = o.fix_price.isZero() ? o.pre_price : o.fix_price;
                    if (notifyHighPrice && price.toFloat() < notifyHighPriceValue) {
                        return;
                    }
                }
            }
            dbh.insertNotification(id, now);
        }
        // near picks the near-order sound: a known distance within notifyDistance.
        boolean near = d >= 0 && d <= notifyDistance;
        boolean appShown = callbacks.containsKey(MainMaterialActivity.ACTIVITY_ID) || callbacks.containsKey(NewOrderNotificationActivity.ACTIVITY_ID);
        if (mode == MainMaterialActivity.NOTIFICATION_MODE_DEFAULT) {
            // The default mode opens the dialog when the app or the overlay can show, and posts a
            // notification otherwise.
            mode = appShown || ExternalTaxometer.canBeShown(this) ? MainMaterialActivity.NOTIFICATION_MODE_OPEN
                    : MainMaterialActivity.NOTIFICATION_MODE_NOTIFY;
        }
        if (o.isAutotake || mode == MainMaterialActivity.NOTIFICATION_MODE_OPEN) {
            forEachCallback(TalmefenServiceCallbacks::onNewOrderDialogWillBeShown);
            Bundle extras = new Bundle();
            extras.putLong("order_id", o.id);
            extras.putInt("exchangeProvider", o.exchange_provider);
            extras.putLong("memberId", o.member_id);
            CommonFunctions.startNewOrderDialogActivity(this, NewOrderNotificationActivity.class, login, password, inKioskMode, extras);
        } else if (mode == MainMaterialActivity.NOTIFICATION_MODE_NOTIFY) {
            postOrderNotification(o);
        }
        // Autotake orders get their sound from SoundNotifyThread.autotake instead.
        if (!o.isAutotake && o.play_sound != 0) {
            soundNotifyThread.play(near);
        }
    }

    private void postOrderNotification(Order o) {
        Bundle extras = new Bundle();
        extras.putLong("OrderId", o.id);
        StringBuilder text = new StringBuilder();
        // Addresses are joined with arrows using Address.toString.
        for (Address a : o.addresses) {
            if (text.length() > 0) {
                text.append(" → ");
            }
            text.append(a);
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ORDERS)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(getString(R.string.new_order))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(mainActivityIntent(extras, (int) o.id))
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(ORDER_NOTIFICATION_TAG, (int) o.id, n);
        }
    }

    void removeNewOrderNotification(long orderId, boolean cleared) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(ORDER_NOTIFICATION_TAG, (int) orderId);
        }
        // A cleared notice is recorded once, so newOrderNotification won't show that order again.
        if (cleared) {
            ArrayList<Integer> list = dbh.getOrderClearedNotifications();
            if (list == null || !list.contains((int) orderId)) {
                dbh.insertClearedNotification((int) orderId, getTimestampWithTimeCorrection());
            }
        }
    }

    // --- sounds ---

    void sayFinalSum(float sum, String currency, boolean say) {
        if (!say) {
            return;
        }
        // A new sum replaces any speech still queued; null and 0 ids from SaySum are dropped.
        sayQueue.clear();
        for (Integer id : new SaySum().num2str(sum, currency)) {
            if (id != null && id != 0) {
                sayQueue.add(id);
            }
        }
        sayNext();
    }

    private void sayNext() {
        // The previous clip is released before the next one is created, so only one player exists.
        if (sayPlayer != null) {
            sayPlayer.release();
            sayPlayer = null;
        }
        if (sayQueue.isEmpty()) {
            return;
        }
        sayPlayer = MediaPlayer.create(this, sayQueue.remove(0));
        if (sayPlayer == null) {
            // A clip that can't be created is skipped and the next one is tried.
            sayNext();
            return;
        }
        // Each finished clip starts the next, until the queue is empty.
        sayPlayer.setOnCompletionListener(mp -> sayNext());
        sayPlayer.start();
    }

    /** The driver left the finished order while another one waits: the near-order sound. */
    void sayRemindNextOrder() {
        soundNotifyThread.play(true);
    }

    int getFinishedOrdersCount() {
        return OrdersTimes.load(sPref).getOrdersCount();
    }

    // --- units, zones, stops ---

    ArrayList<TAUnit> getUnits() {
        return units;
    }

    ArrayList<TAUnit> getBordurUnits() {
        // Units that have a tarif of type TARIF_TYPE_BORDUR.
        ArrayList<TAUnit> list = new ArrayList<>();
        for (TAUnit u : units) {
            if (bordurTarif(u) != null) {
                list.add(u);
            }
        }
        return list;
    }

    Tarif getBordurTarif(long unitId) {
        for (TAUnit u : units) {
            Tarif t = u.id == unitId ? bordurTarif(u) : null;
            if (t != null) {
                // A copy, so editing the curb order's tarif doesn't change the unit's.
                return new Tarif(t);
            }
        }
        return null;
    }

    /** The unit's tarif for orders from the curb, or null. */
    private static Tarif bordurTarif(TAUnit u) {
        for (Tarif t : u.tarifs) {
            if (t.type == Tarif.TARIF_TYPE_BORDUR) {
                return t;
            }
        }
        return null;
    }

    SparseArray<SpecialZonesInfo> getSpecialZones() {
        return specialZones;
    }

    SparseArray<SpecialZoneGeometry> getSpecialZoneGeometry() {
        return specialZoneGeometry;
    }

    /** zones_opts_tables ⟨j:[{id,title,tariffs:[{geometry_id,enter_price,distance_price,pickup_price,dropoff_price}]}]⟩ */
    private void parseZonesOptions(String[] tok) {
        try {
            JSONArray ja = new JSONArray(decode(token(tok, 2)));
            ArrayList<Integer> geometries = new ArrayList<>();
            // Zone options are rebuilt from scratch. Geometry ids are gathered without duplicates
            // across all zones and requested under "opts".
            specialZones.clear();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jz = ja.getJSONObject(i);
                HashMap<Integer, SpecialZonesInfo.Tariff> tariffs = new HashMap<>();
                JSONArray jt = jz.optJSONArray("tariffs");
                for (int k = 0; jt != null && k < jt.length(); k++) {
                    JSONObject t = jt.getJSONObject(k);
                    int g = t.optInt("geometry_id");
                    tariffs.put(g, new SpecialZonesInfo.Tariff(g, TDecimal.fromString(decimal(t.opt("enter_price"))),
                            TDecimal.fromString(decimal(t.opt("distance_price"))), TDecimal.fromString(decimal(t.opt("pickup_price"))),
                            TDecimal.fromString(decimal(t.opt("dropoff_price")))));
                    if (!geometries.contains(g)) {
                        geometries.add(g);
                    }
                }
                specialZones.put(jz.optInt("id"), new SpecialZonesInfo(jz.optInt("id"), jz.optString("title"), tariffs));
            }
            zonesGeometryManager.getZoneGeometries("opts", geometries);
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad zones_opts_tables: " + e);
        }
    }

    private final SpecialZonesGeometryManager.Callbacks zonesCallbacks = new SpecialZonesGeometryManager.Callbacks() {
        @Override
        public void onZonesCheckUpdates(String regions, String geometriesExistStr) {
            // The manager asks which geometries the server has; the reply comes back as MSG_ZONES.
            sendMessage("get_zones " + regions + " " + geometriesExistStr);
        }

        @Override
        public void onZonesInfo(String regions, SparseArray<SpecialZoneGeometry> geometries, boolean allExists) {
            onZonesUpdated(regions, geometries);
        }

        @Override
        public void onZonesUpdated(String regions, SparseArray<SpecialZoneGeometry> geometries) {
            // Geometries are merged by id and existing entries are overwritten, never removed.
            for (int i = 0; i < geometries.size(); i++) {
                specialZoneGeometry.put(geometries.keyAt(i), geometries.valueAt(i));
            }
        }
    };

    private final GridTariffManager.Callbacks gridTariffCallbacks = new GridTariffManager.Callbacks() {
        @Override
        public void onTariffForOrder(String orderId, GridTariff gridTariff) {
            for (Order o : currentOrders) {
                // Matches by driver_order_id, or by the id as text for orders without one, the
                // same key fillOrder requests with.
                if (orderId.equals(o.driver_order_id) || o.driver_order_id.isEmpty() && orderId.equals(String.valueOf(o.id))) {
                    o.gridTariff = gridTariff;
                }
            }
        }

        @Override
        public void onRequestGridTariff(long gridId, long timestamp) {
            // The reply arrives as MSG_GRID_TARIFFS and goes to
            // gridTariffManager.gridTariffReceived.
            sendMessage("get_zonal_tariff " + gridId + " " + timestamp);
        }
    };

    /** The stops, each zone counting the free orders created in it as the list holds them now. */
    ArrayList<StopsList> getStopsInfo() {
        // Counts are recomputed on each call over orders that are not the driver's.
        for (StopsList list : stopsInfo) {
            for (StopInfo zone : list.getZones()) {
                int count = 0;
                for (Order o : currentOrders) {
                    if (!isMine(o) && o.create_stop_zone_id == zone.getZone_id()) {
                        count++;
                    }
                }
                zone.setOrdersCount(count);
            }
        }
        return stopsInfo;
    }

    private void parseStops(String payload) {
        try {
            // The stop lists are replaced only when the whole payload parses.
            JSONArray ja = new JSONArray(decode(payload));
            ArrayList<StopsList> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject js = ja.getJSONObject(i);
                ArrayList<StopInfo> zones = new ArrayList<>();
                JSONArray jz = js.optJSONArray("zones");
                for (int k = 0; jz != null && k < jz.length(); k++) {
                    JSONObject z = jz.getJSONObject(k);
                    zones.add(new StopInfo(z.optLong("id"), z.optLong("parent_id"), z.optLong("zone_id"), z.optString("title"),
                            z.optInt("driversCount"), z.optInt("ordersCount")));
                }
                list.add(new StopsList(js.optLong("id"), js.optString("title"), zones));
            }
            stopsInfo = list;
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad stops: " + e);
        }
    }

    long getDriver_zone_id() {
        return driverZoneId;
    }

    boolean getIs_manual_driver_zone() {
        return isManualDriverZone;
    }

    void registerDriverAtStop(long zoneId) {
        // Set before the server answers; a confirmed zone 0 from the server clears it again.
        isManualDriverZone = true;
        sendMessage("register_at_stop " + zoneId);
    }

    void unregisterDriverAtStop() {
        isManualDriverZone = false;
        sendMessage("unregister_at_stop");
    }

    // --- location ---

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        // Without permission, every call (each start and each setCallback) reports
        // LOCATION_PERMISSION_ERROR and leaves updates off, so a later grant is picked up on the
        // next call.
        if (locationStarted) {
            return;
        }
        if (!hasLocationPermission()) {
            forEachCallback(cb -> cb.onDistanceError(LOCATION_PERMISSION_ERROR, "no location permission"));
            return;
        }
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            // GPS only, every 1000 ms with no distance minimum, delivered on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
            locationStarted = true;
            setGpsStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER), mockDetected);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.d("TADRIVER", "no GPS updates: " + e);
        }
    }

    private void setGpsStatus(boolean enabled, boolean mock) {
        // Callbacks and the status push fire only on a change. isGPSActive needs GPS on and no
        // mock.
        boolean changed = enabled != gpsEnabled || mock != mockDetected;
        gpsEnabled = enabled;
        mockDetected = mock;
        connectionStatus.isGPSActive = enabled && !mock;
        if (!connectionStatus.isGPSActive) {
            connectionStatus.hasGPSTrueFix = false;
        }
        if (changed) {
            forEachCallback(cb -> cb.onGPSStatusChanged(enabled, mock));
            notifyStatus();
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            onLocation(location);
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
            setGpsStatus(true, mockDetected);
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
            setGpsStatus(false, mockDetected);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private void onLocation(Location location) {
        // isMock is used from API 31, and the older check below that.
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        setGpsStatus(true, mock);
        // Mock fixes are reported through the GPS status and then dropped: they reach neither the
        // filter nor the taximeter.
        if (mock) {
            return;
        }
        long tsMs = fixTimestamp(location);
        long ts = tsMs / 1000;
        // The filter gets its own copy, since the system's object is not kept.
        locationFilter.addPoint(new Location(location), tsMs); // the filter's buffer computes in ms
        Location good = locationFilter.getGoodLocation();
        boolean statusChanged = connectionStatus.navAccuracy != (int) location.getAccuracy();
        connectionStatus.navAccuracy = (int) location.getAccuracy();
        boolean trueFix = locationFilter.getCurrentMode() == LocationFilter.MODE.GO;
        statusChanged |= trueFix != connectionStatus.hasGPSTrueFix;
        connectionStatus.hasGPSTrueFix = trueFix;
        lastSpeed = Math.round(location.getSpeed() * 3.6f);
        if (good != null) {
            Location previous = lastOKlocation;
            lastOKlocation = new Location(good);
            // The fix's time is replaced by corrected server time in seconds.
            lastOKlocation.setTime(ts);
            lastGoodFixElapsed = SystemClock.elapsedRealtime();
            // Distance is added only between two filtered fixes; the first good fix only sets the
            // starting point.
            if (previous != null && currentOrder != null) {
                addDistance(currentOrder, previous, good);
            }
            for (Order o : currentOrders) {
                if (o.status == CommonFunctions.STATUS_NEW || o.status == CommonFunctions.STATUS_DEFERRED) {
                    // -1 (unknown) is stored as 0.
                    o.distance_to_get = Math.max(0, distanceToOrder(o));
                    o.distance_changed = true;
                }
            }
        }
        if (statusChanged) {
            notifyStatus();
        }
        float distance = currentOrder != null ? currentOrder.getTotalDistanceInZones() : 0;
        int speed = currentSpeed();
        // the screens read the fix's speed: only once the filter has given a position
        if (lastOKlocation != null) {
            forEachCallback(cb -> cb.onDistanceUpdate(distance, lastOKlocation, speed, "GPS"));
        }
    }

    /** Server time (ms) of a fix, from its monotonic time (the clock TimeControlThread keeps the correction on). */
    private long fixTimestamp(Location location) {
        // Example: server time 1000 s is 1,000,000 ms; at elapsed 50,000 ms the anchor is 950,000;
        // a fix at elapsed 52,000 ms gets 1,002,000. A fix without elapsed nanos uses the current
        // elapsed time.
        if (elapsedAnchor == Long.MIN_VALUE) {
            elapsedAnchor = getTimestampWithTimeCorrection() * 1000 - SystemClock.elapsedRealtime();
        }
        long elapsed = location.getElapsedRealtimeNanos() > 0 ? location.getElapsedRealtimeNanos() / 1000000 : SystemClock.elapsedRealtime();
        return elapsedAnchor + elapsed;
    }

    private int currentSpeed() {
        // OBD speed is used only while the provider runs, its data is ready, there is no error and
        // a speed is known; otherwise the GPS speed is used.
        if (obdSpeed >= 0 && obdInfoProvider != null && connectionStatus.isOBDUsed && !connectionStatus.hasOBDError) {
            return obdSpeed;
        }
        return lastSpeed;
    }

    /** Feeds a filtered step to the riding order: zone, city/suburb time, free distance (km). */
    private void addDistance(Order o, Location from, Location to) {
        // Nothing is counted unless the ride is in progress and not waiting; a fixed-price order
        // counts only on a special-zone tarif.
        if (o.status != CommonFunctions.STATUS_IN_PROGRESS || o.start_waiting > 0 || !o.fix_price.isZero() && o.tarif.specialZonesId == 0) {
            return;
        }
        // The first step after boarding is skipped, so the distance driven to the pickup before
        // boarding is not billed.
        if (o.isFirstCoordinates) {
            o.isFirstCoordinates = false;
            return;
        }
        float km = from.distanceTo(to) / 1000f;
        TAMapPoint point = new TAMapPoint(to.getLongitude(), to.getLatitude());
        // Without city borders every point counts as city. The first special-zone geometry
        // containing the point overrides city or suburb.
        boolean inCity = !o.hasCityBorders() || o.unit.city_geometry.get(0).inContour(point);
        int zone = inCity ? Order.CITY_ZONE : Order.SUBURB_ZONE;
        for (int i = 0; i < specialZoneGeometry.size(); i++) {
            SpecialZoneGeometry g = specialZoneGeometry.valueAt(i);
            if (g.zone_geometry != null && g.zone_geometry.inContour(point)) {
                zone = g.id;
                break;
            }
        }
        DistancesInZone d = o.getDistanceInZone(zone);
        if (d == null) {
            d = new DistancesInZone(0, 1, 0);
            o.addNewZone(zone, d);
        } else if (zone != o.currentZoneId) {
            d.entrance_count++;
        }
        o.currentZoneId = zone;
        if (o.freeDistanceLeft > 0) {
            // Free distance is used up first: a 0.3 km step with 0.2 km free adds 0.2 free and
            // leaves 0, while the full 0.3 still goes into distance.
            float free = Math.min(km, o.freeDistanceLeft);
            d.free_distance += free;
            o.freeDistanceLeft -= free;
        }
        d.distance += km;
        o.distance_changed = true;
        // Crossing the city border switches between city and suburb time.
        if (inCity != o.in_city) {
            o.in_city = inCity;
            o.toggleSuburbTime(this::getTimestampWithTimeCorrection);
        }
        ordersChanged = true;
    }

    /** Idle-speed tariffs: the countdown below idle_speed, then waiting on and off by itself. */
    private void checkIdleWaiting() {
        Order o = currentOrder;
        // Only for an order in progress whose tarif sets both idle_speed and
        // idle_start_after_seconds; otherwise any shown countdown is hidden.
        if (o == null || o.status != CommonFunctions.STATUS_IN_PROGRESS || o.tarif.idle_speed <= 0 || o.tarif.idle_start_after_seconds <= 0) {
            if (idleCountdownShown) {
                forEachCallback(cb -> cb.onIdleWaitingThreshold(-1));
            }
            idleCountdownShown = false;
            return;
        }
        // A fix within the last 10 s or a known OBD speed; without either, the countdown and
        // waiting are left as they are.
        boolean fresh = lastGoodFixElapsed != 0 && SystemClock.elapsedRealtime() - lastGoodFixElapsed < 10000 || obdSpeed >= 0;
        if (!fresh) {
            return; // no speed known: keep the state
        }
        long now = getTimestampWithTimeCorrection();
        long elapsed = SystemClock.elapsedRealtime() / 1000; // the countdown runs on the monotonic clock
        if (currentSpeed() < o.tarif.idle_speed) {
            if (o.first_idle_time == 0) {
                o.first_idle_time = elapsed;
            }
            if (o.start_waiting > 0) {
                return;
            }
            // With 60 s to wait and idling since elapsed 1000 s, at 1045 s 15 s are left; at 1060
            // s waiting starts and the stored command "waiting <id> 1 0 0" goes out.
            int left = (int) (o.tarif.idle_start_after_seconds - (elapsed - o.first_idle_time));
            if (left > 0) {
                idleCountdownShown = true;
                forEachCallback(cb -> cb.onIdleWaitingThreshold(left));
                return;
            }
            startWaiting(o, now);
            sendStored("waiting " + o.id + " 1 0 0", " " + now);
            idleCountdownShown = false;
            forEachCallback(cb -> cb.onIdleWaitingThreshold(-1));
            forEachCallback(cb -> cb.onOrderStatusChange(CommonFunctions.ACTION_START_WAITING));
        } else {
            // Moving again resets the idle start, so the next stop counts from zero.
            o.first_idle_time = 0;
            if (idleCountdownShown) {
                forEachCallback(cb -> cb.onIdleWaitingThreshold(-1));
            }
            idleCountdownShown = false;
            if (o.start_waiting == 0) {
                return;
            }
            // The waited seconds go to the server in the stored command's last field.
            long waiting = endWaiting(o, now);
            sendStored("waiting " + o.id + " 0 0 " + waiting, " " + now);
            forEachCallback(cb -> cb.onOrderStatusChange(CommonFunctions.ACTION_END_WAITING));
        }
        saveCurrentOrders();
    }

    private void startWaiting(Order o, long now) {
        // An earlier start is kept; suburb time is toggled either way.
        if (o.start_waiting == 0) {
            o.start_waiting = now;
        }
        o.toggleSuburbTime(this::getTimestampWithTimeCorrection);
    }

    /** Adds the wait that ends now to the order's waiting; returns it. */
    private long endWaiting(Order o, long now) {
        // A start at 1000 and now 1090 adds 90 s; with no wait running it adds 0.
        long waiting = o.start_waiting > 0 ? now - o.start_waiting : 0;
        o.waiting += waiting;
        o.start_waiting = 0;
        o.toggleSuburbTime(this::getTimestampWithTimeCorrection);
        return waiting;
    }

    /** Queues a copy in the DB (the server's ack removes it) and sends it when connected. */
    private void sendStored(String command, String storedSuffix) {
        dbh.insertCommand(command + storedSuffix);
        sendMessage(command);
    }

    boolean checkNavigationWorking() {
        // Navigation counts as working while the last filtered fix is under 15 s old.
        return lastOKlocation != null && SystemClock.elapsedRealtime() - lastGoodFixElapsed < 15000;
    }

    boolean isOurTileServerAvailable() {
        return tileServerAvailable;
    }

    private void probeTileServer() {
        try {
            // Requests one tile with 3 s timeouts; only HTTP 200 counts, and any error means
            // unavailable.
            HttpURLConnection c = (HttpURLConnection) new URL(MainMaterialActivity.ourTileServer + "0/0/0.png").openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            tileServerAvailable = c.getResponseCode() == 200;
            c.disconnect();
        } catch (Exception e) {
            tileServerAvailable = false;
        }
    }

    private final OBDInfoProvider.OBDInfoCallbacks obdCallbacks = new OBDInfoProvider.OBDInfoCallbacks() {
        @Override
        public void dataUpdated(OBDInfoProvider.OBDDataStruct data) {
            // Each OBD sample also re-sends the distance, tagged "OBD", once a GPS position
            // exists.
            obdSpeed = data.speed;
            float distance = currentOrder != null ? currentOrder.getTotalDistanceInZones() : 0;
            if (lastOKlocation != null) {
                forEachCallback(cb -> cb.onDistanceUpdate(distance, lastOKlocation, currentSpeed(), "OBD"));
            }
        }

        @Override
        public void dataReady() {
            connectionStatus.isOBDUsed = true;
            connectionStatus.hasOBDError = false;
            notifyStatus();
        }

        @Override
        public void fatalError(OBDInfoProvider.OBDInfoErrors errorCode) {
            // With speed -1, currentSpeed falls back to the GPS speed until the next sample.
            connectionStatus.hasOBDError = true;
            obdSpeed = -1;
            notifyStatus();
        }

        @Override
        public void logMsg(String msg) {
            command_log.add("OBD [" + new java.util.Date() + "] " + msg);
        }
    };

    boolean getOBDConfigDisabled() {
        return obdConfigDisabled;
    }

    void showExternalTaxometer(int x, int y) {
        // Needs a current order, overlay permission and the pref still on.
        if (currentOrder == null || !ExternalTaxometer.canBeShown(this)
                || !sPref.getBoolean("external_taxometer_ask_permission", true)) {
            return;
        }
        if (externalTaxometer == null) {
            // Created once; tapping it brings the main activity to the front.
            externalTaxometer = new ExternalTaxometer(this, sPref, () -> {
                Intent intent = new Intent(this, MainMaterialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            });
        }
        externalTaxometer.show(x, y, true); // first: setOrder draws into the views show() inflates
        externalTaxometer.setOrder(currentOrder);
    }

    void hideExternalTaxometer() {
        if (externalTaxometer != null) {
            externalTaxometer.hide();
        }
    }

    // --- account ---

    float getBalance() {
        return balance;
    }

    long getShiftLeft() {
        // 0 when unknown or already past.
        return shiftEnd == 0 ? 0 : Math.max(0, shiftEnd - SystemClock.elapsedRealtime() / 1000);
    }

    /** Low-balance and low-shift flags by the Settings thresholds; a recovered value clears the silencing. */
    private void updateAccountFlags() {
        float threshold;
        try {
            // A comma is accepted as decimal separator: "100,5" gives 100.5; bad text gives 0.
            threshold = Float.parseFloat(sPref.getString(MainMaterialActivity.NOTIFY_LOW_BALANCE_THRESHOLD, "0").replace(',', '.'));
        } catch (NumberFormatException e) {
            threshold = 0;
        }
        boolean lowBalance = balanceKnown && sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE, true) && balance < threshold;
        boolean lowShift = shiftEnd != 0 && sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT, true)
                && getShiftLeft() < sPref.getInt(MainMaterialActivity.NOTIFY_LOW_SHIFT_THRESHOLD, 0) * 3600L;
        boolean balanceSilenced = sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE_SILENCED, false);
        boolean shiftSilenced = sPref.getBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT_SILENCED, false);
        // Silencing is cleared once the value recovers, so the next drop warns again. Example:
        // silenced low balance, balance now above the threshold, and the silence flag is reset.
        if (balanceSilenced && balanceKnown && !lowBalance || shiftSilenced && shiftEnd != 0 && !lowShift) {
            sPref.edit().putBoolean(MainMaterialActivity.NOTIFY_LOW_BALANCE_SILENCED, balanceSilenced && lowBalance)
                    .putBoolean(MainMaterialActivity.NOTIFY_LOW_SHIFT_SILENCED, shiftSilenced && lowShift).apply();
        }
        connectionStatus.notifyLowBalance = lowBalance && !balanceSilenced;
        connectionStatus.notifyLowShift = lowShift && !shiftSilenced;
    }

    String getDriverTitle() {
        return driverTitle;
    }

    long getCurrentCarId() {
        return currentCarId;
    }

    ArrayList<CarInfo> getCarList() {
        return carList;
    }

    private void parseCars(String[] tok) {
        try {
            JSONObject j = new JSONObject(decode(token(tok, 2)));
            // The car list and current car change only when the whole JSON parses.
            ArrayList<CarInfo> list = new ArrayList<>();
            JSONArray cars = j.optJSONArray("cars");
            for (int i = 0; cars != null && i < cars.length(); i++) {
                CarInfo car = new CarInfo();
                fill(car, cars.getJSONObject(i), null);
                list.add(car);
            }
            carList = list;
            currentCarId = j.optLong("current_car_id");
            forEachCallback(cb -> cb.onCarsListChanged(currentCarId));
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad cars: " + e);
        }
    }

    void chooseCar(long carId) {
        sendMessage("choose_car " + carId);
    }

    ArrayList<PhoneItem> getDispatcherNumbers() {
        return dispatcherNumbers;
    }

    boolean getIsViberInstalled() {
        try {
            // True when the package named here is installed.
            getPackageManager().getPackageInfo("com.viber.voip", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    boolean getDemoMode() {
        return demoMode;
    }

    boolean getAlarmEnabled() {
        return alarmEnabled;
    }

    /** The panic alarm; it is queued so that it reaches the server after a reconnect too. */
    void startAlarm(float x, float y) {
        // The coordinates are truncated to int; the empty suffix makes the stored copy equal to
        // the sent text.
        sendStored("alarm " + (int) x + " " + (int) y, "");
    }

    LawRestrictions getLawRestrictions() {
        return lawRestrictions;
    }

    /** has_restrictions ⟨j:{noContract,…}⟩ (LawRestrictions' flag names) plus the units' check_* flags. */
    private void parseLawRestrictions(String payload) {
        // Starts from default flags; an empty payload leaves them all unset. For each unit, a
        // title is added to a list when the driver lacks a document and the unit checks it, using
        // the units known at this moment.
        LawRestrictions r = new LawRestrictions();
        if (!payload.isEmpty()) {
            try {
                fill(r, new JSONObject(decode(payload)), null);
            } catch (JSONException e) {
                Log.d("TADRIVER", "bad has_restrictions: " + e);
            }
        }
        for (TAUnit u : units) {
            if (r.getNoContract() && u.check_contract) {
                r.addNoContractUnit(u.title);
            }
            if (r.getNoSelfEmployedStatus() && u.check_self_employed_status || r.getNoEntrepreneurStatus() && u.check_entrepreneur_status) {
                r.addNoLegalStatusUnit(u.title);
            }
            if (r.getNoTaxiLicense() && u.check_taxi_license) {
                r.addNoTaxiLicenseUnit(u.title);
            }
            if (r.getNoCarrierLicense() && u.check_carrier_license) {
                r.addNoCarrierLicenseUnit(u.title);
            }
            if (r.getNoCitizenshipRu() && u.check_ru_citizenship) {
                r.addNoCitizenshipRuUnits(u.title);
            }
            if (r.getNoCriminalRecordsInfo() && u.check_ru_criminal_records) {
                r.addNoCriminalRecordsInfoUnits(u.title);
            }
            if (r.getNoEntrepreneurOkvedTaxi() && u.check_ru_entrepreneur_okved_taxi) {
                r.addNoEntrepreneurOkvedTaxiUnits(u.title);
            }
            if (r.getNoEntrepreneurOkvedCourier() && u.check_ru_entrepreneur_okved_courier) {
                r.addNoEntrepreneurOkvedCourierUnits(u.title);
            }
            if (r.getNoEntrepreneurOkvedCargo() && u.check_ru_entrepreneur_okved_cargo) {
                r.addNoEntrepreneurOkvedCargoUnits(u.title);
            }
        }
        lawRestrictions = r;
    }

    private void parsePermitRequests(String payload) {
        try {
            JSONArray ja = new JSONArray(decode(payload));
            // The requests are replaced only when the whole payload parses; a non-empty list asks
            // for the photo screen.
            PermitRequests list = new PermitRequests();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jr = ja.getJSONObject(i);
                PermitRequests.PermitRequest r = new PermitRequests.PermitRequest();
                fill(r, jr, null);
                JSONArray photos = jr.optJSONArray("photos");
                for (int k = 0; photos != null && k < photos.length(); k++) {
                    PermitRequests.Photo p = new PermitRequests.Photo();
                    fill(p, photos.getJSONObject(k), null);
                    r.photos.add(p);
                }
                list.add(r);
            }
            permitRequests = list;
            needToStartPhotoActivity = !list.isEmpty();
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad permits_request: " + e);
        }
    }

    PayoutProvider getPayoutProvider() {
        return payoutProvider;
    }

    void updatePayoutOptions() {
        sendMessage("get_payout_options");
    }

    WorkingStatus getWorkingStatus() {
        return workingStatus;
    }

    void setWorkingStatus(WorkingStatus status, boolean fromServer) {
        // Stored by ordinal so onCreate restores it. It is sent only for a local change, and
        // callbacks hear of it either way.
        workingStatus = status;
        sPref.edit().putInt("working_status", status.ordinal()).apply();
        if (!fromServer) {
            sendMessage("working_status " + status.ordinal());
        }
        forEachCallback(cb -> cb.onWorkingStatusChanged(status));
    }

    AutotakeParameters getAutotakeParameters() {
        return autotakeParameters;
    }

    void reloadAutotakeSettings() {
        // Local prefs override the server's distance; the result is sent at once if connected.
        autotakeParameters.distance = sPref.getInt("AutotakeDistance", serverAutotakeDistance);
        autotakeParameters.highPrice = sPref.getBoolean("AutotakeMinPrice", false);
        autotakeParameters.highPriceValue = TDecimal.fromFloat(sPref.getFloat("AutotakeMinPriceValue", 0));
        sendAutotakeSettings();
    }

    private void sendAutotakeSettings() {
        // With the price filter off this sends, for example, "autotake_settings 3000 0".
        sendMessage("autotake_settings " + autotakeParameters.distance + " "
                + (autotakeParameters.highPrice ? autotakeParameters.highPriceValue.toString() : "0"));
    }

    /** autotake_mode ⟨j:{mode,paid_until,paid_left,distance,high_price,high_price_value}⟩ */
    private void parseAutotakeMode(String payload) {
        try {
            JSONObject j = new JSONObject(decode(payload));
            // An unknown mode throws IllegalArgumentException, which is caught, so nothing after
            // it changes.
            autotakeParameters.autotakeMode = AutotakeMode.valueOf(j.optString("mode", "off").toUpperCase(Locale.US));
            long left = j.optLong("paid_left");
            // Paid seconds left become an end on the monotonic clock, or 0 when none.
            autotakeParameters.autotakePaidUntil = left > 0 ? SystemClock.elapsedRealtime() / 1000 + left : 0;
            serverAutotakeDistance = j.optInt("distance", serverAutotakeDistance);
            autotakeParameters.distance = sPref.getInt("AutotakeDistance", serverAutotakeDistance);
            // With autotake off, ROBOT status falls back to WORKING and the server is told.
            if (autotakeParameters.autotakeMode == AutotakeMode.OFF && workingStatus == WorkingStatus.ROBOT) {
                setWorkingStatus(WorkingStatus.WORKING, false);
            } else {
                forEachCallback(cb -> cb.onWorkingStatusChanged(workingStatus));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.d("TADRIVER", "bad autotake_mode: " + e);
        }
    }

    boolean getPaidServicesVariants(String serviceName) {
        // Returns false when offline, so the caller can tell the request was not sent.
        if (!isConnected()) {
            return false;
        }
        sendMessage("get_drivers_services " + serviceName);
        return true;
    }

    void buyPaidService(int serviceId) {
        sendMessage("buy_service " + serviceId);
    }

    void getRatingHistory(int page) {
        sendMessage("get_rating_stat " + page);
    }

    // --- server texts and dialogs ---

    private void showServerText(int what, String[] tok) {
        Bundle params = new Bundle();
        params.putString(ExtrasConstants.msgTitle, getString(what == ConnectionThread.MSG_ERROR ? R.string.error : R.string.message));
        // Server texts take the message from token 1, not 2; MSG_GOTO adds a URL from token 2.
        params.putString(ExtrasConstants.message, decode(token(tok, 1)));
        if (what == ConnectionThread.MSG_GOTO) {
            params.putString(ExtrasConstants.msgUrl, decode(token(tok, 2)));
        }
        showServiceDialog(ServiceDialogActivity.TYPE_MESSAGE, params);
    }

    private void showDialog(int type, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        showServiceDialog(type, params);
    }

    private void showServiceDialog(int type, Bundle params) {
        // A failure to show the dialog is logged and the message is dropped.
        try {
            CommonFunctions.showServiceDialog(this, login, password, ips, type, params);
        } catch (RuntimeException e) {
            Log.d("TADRIVER", "service dialog not shown: " + e);
        }
    }

    // --- chat ---

    private void showChatMessageNotification(String[] tok) {
        try {
            // The chat JSON is token 1; bad JSON shows nothing.
            JSONObject m = new JSONObject(decode(token(tok, 1)));
            long id = parseLong(m.optString("id"));
            String title = m.optString("operator_title");
            String msg = m.optString("msg");
            showChatNotification(this, id, title, msg);
            Bundle params = new Bundle(); // the message dialog, with an answer field and the read receipt
            params.putLong(ExtrasConstants.msgId, id);
            params.putString(ExtrasConstants.msgTitle, title);
            params.putString(ExtrasConstants.message, msg);
            showServiceDialog(ServiceDialogActivity.TYPE_MESSAGE, params);
        } catch (JSONException ignored) {
        }
    }

    void loadChatMessages(long fromId) {
        sendMessage("get_messages " + fromId);
    }

    /**
     * The text must already be URL-encoded by the caller; returns false offline.
     */
    boolean sendChatMessage(long localId, String urlEncodedText) {
        if (!isConnected()) {
            return false;
        }
        sendMessage("send_message " + localId + " " + urlEncodedText);
        return true;
    }

    boolean sendMessageRead(long msgId) {
        if (!isConnected()) {
            return false;
        }
        sendMessage("message_read " + msgId);
        // The count drops by one at once, never below 0, without waiting for the server.
        unreadMessages = Math.max(0, unreadMessages - 1);
        forEachCallback(cb -> cb.onUnreadMessagesChanged(unreadMessages));
        return true;
    }

    void sendMessageAllRead() {
        sendMessage("messages_all_read");
        unreadMessages = 0;
        forEachCallback(cb -> cb.onUnreadMessagesChanged(0));
    }

    void refreshUnreadCount() {
        forEachCallback(cb -> cb.onUnreadMessagesChanged(unreadMessages));
        // Callbacks get the local count now; the server's answer (MSG_NEW_MESSAGES) replaces it.
        sendMessage("get_new_msgs");
    }

    boolean getChatOpened() {
        return chatOpened;
    }

    void setChatOpened(boolean opened) {
        // While the chat is open, incoming messages don't raise the unread count.
        chatOpened = opened;
    }
}
