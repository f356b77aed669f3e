package ru.talmefen.tadriver.nonmarket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The bound, foreground service at the centre of the app: it owns the server connection, the
 * orders, the taximeter's location source and the driver's account state, and reports to every
 * registered TalmefenServiceCallbacks.
 */
public class TalmefenService extends Service {

    public interface TalmefenServiceCallbacks {
        void onServerStatusChanged(ServiceConnectionStatus status);
        void onCurrentOrderChanged(Order order);
        void onOrdersListChanged();
        void onServerMessage(int what, Object obj);
        void onOrderStatusChange(int status);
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

    public class ServiceBinder extends Binder {
        TalmefenService getService() {
            return TalmefenService.this;
        }
    }

    public static class ServiceConnectionStatus {
        boolean isConnected;
        String queuePos = "";
        boolean show_queue;
        String status = "";
        boolean isGPSActive;
        boolean hasGPSTrueFix;
        int navAccuracy;
        boolean hasOBDError;
        boolean isOBDUsed;
        boolean notifyLowBalance;
        boolean notifyLowShift;
    }

    public static class CarInfo {
        long id;
        String nomer = "", marka = "", model = "";

        @Override
        public String toString() {
            return nomer + " " + marka + " " + model;
        }
    }

    public static class PhoneItem {
        String title;
        String phone;
    }

    public static class AutotakeParameters {
        private AutotakeMode autotakeMode = AutotakeMode.OFF;
        private int distance;
        private long autotakePaidUntil;
        private boolean highPrice;
        private TDecimal highPriceValue = new TDecimal(0, 0);

        AutotakeMode getAutotakeMode() { return autotakeMode; }
        int getDistance() { return distance; }
        long getAutotakePaidUntil() { return autotakePaidUntil; }
        boolean getHighPrice() { return highPrice; }
        TDecimal getHighPriceValue() { return highPriceValue; }
    }

    /** Plays the new-order sounds; autotake() repeats the autotake signal until cancelled. */
    class SoundNotifyThread {
        void autotake() {
        }

        void cancelAutotake() {
        }
    }

    static long serviceStartedTime;

    Location lastOKlocation;
    final RingStringBuffer command_log = new RingStringBuffer(200);
    PermitRequests permitRequests = new PermitRequests();
    boolean isPermitsWaitingForConfirmation;
    boolean needToStartPhotoActivity;
    final SoundNotifyThread soundNotifyThread = new SoundNotifyThread();
    final Object time_syncronization = new Object();
    long lastTime;
    long lastElapsedRealtime;
    long lastTimeCorrection;
    GridTariffManager gridTariffManager;
    boolean connect_friend_program_enabled;

    private final ServiceBinder binder = new ServiceBinder();
    private final HashMap<String, TalmefenServiceCallbacks> callbacks = new HashMap<>();
    private final ArrayList<Order> currentOrders = new ArrayList<>();
    private long timeCorrection;

    // --- Service ---

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static String getDevID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    static void showChatNotification(Context context, long msgId, String operatorTitle, String msgText) {
    }

    static boolean isOrderCanBeTaken(ArrayList<Order> currentOrders, Order order) {
        return true;
    }

    // --- callbacks ---

    void setCallback(String id, TalmefenServiceCallbacks cb) {
        callbacks.put(id, cb);
    }

    void removeCallback(String id) {
        callbacks.remove(id);
    }

    // --- connection ---

    boolean isConnected() { return false; }
    boolean isReady() { return false; }
    void sendMessage(String msg) { }
    void stopConnection() { }
    boolean getPlayMarketMode() { return false; }
    void checkForUpdates() { }
    void updateLater() { }
    String getUpdateVersion() { return ""; }
    long getTimestampWithTimeCorrection() { return System.currentTimeMillis() / 1000 + timeCorrection; }
    long getTimeCorrection() { return timeCorrection; }
    void setTimeCorrection(long correction) { timeCorrection = correction; }

    // --- orders ---

    ArrayList<Order> getCurrentOrders() { return currentOrders; }
    Order getCurrentOrder() { return null; }
    void setCurrentOrder(Order order) { }
    void setNewCurrentOrder() { }
    void addCurrentOrder(Order order) { }
    void saveCurrentOrders() { }
    void removeCurrentOrderFromOrdersList() { }
    Order getFinishedOrder() { return null; }
    void setFinishedOrder(Order order) { }
    Order getOrderById(long id, int exchangeProvider, long memberId) { return null; }
    void takeOrder(long id, int minutes, int exchangeProvider, long memberId, long unitId, int counter, int status, int reserved1, int reserved2) { }
    void cancelOrder(long orderId, int reason) { }
    void specifyOrderArriveTime(long orderId, int minutes) { }
    void removeNewOrderNotification(long orderId, boolean cleared) { }
    void updatePickupDistance(Order order) { }
    void setOrdersListShown(boolean shown) { }
    void sendTaximeter() { }
    void sendTaximeterImage(long orderId, String base64Png) { }
    void sayFinalSum(float sum, String currency, boolean say) { }
    void sayRemindNextOrder() { }
    int getFinishedOrdersCount() { return 0; }
    ArrayList<TAUnit> getBordurUnits() { return new ArrayList<>(); }
    Tarif getBordurTarif(long unitId) { return null; }
    ArrayList<TAUnit> getUnits() { return new ArrayList<>(); }
    SparseArray<SpecialZonesInfo> getSpecialZones() { return new SparseArray<>(); }
    SparseArray<SpecialZoneGeometry> getSpecialZoneGeometry() { return new SparseArray<>(); }
    ArrayList<StopsList> getStopsInfo() { return new ArrayList<>(); }
    long getDriver_zone_id() { return 0; }
    boolean getIs_manual_driver_zone() { return false; }
    void registerDriverAtStop(long zoneId) { }
    void unregisterDriverAtStop() { }
    void reloadNotificationSettings() { }
    boolean checkNavigationWorking() { return false; }
    boolean isOurTileServerAvailable() { return false; }
    boolean getOBDConfigDisabled() { return false; }
    void showExternalTaxometer(int x, int y) { }
    void hideExternalTaxometer() { }

    // --- account ---

    float getBalance() { return 0; }
    long getShiftLeft() { return 0; }
    String getDriverTitle() { return ""; }
    long getCurrentCarId() { return 0; }
    ArrayList<CarInfo> getCarList() { return new ArrayList<>(); }
    void chooseCar(long carId) { }
    ArrayList<PhoneItem> getDispatcherNumbers() { return new ArrayList<>(); }
    boolean getIsViberInstalled() { return false; }
    boolean getDemoMode() { return false; }
    boolean getAlarmEnabled() { return false; }
    void startAlarm(float x, float y) { }
    LawRestrictions getLawRestrictions() { return new LawRestrictions(); }
    PayoutProvider getPayoutProvider() { return null; }
    void updatePayoutOptions() { }
    WorkingStatus getWorkingStatus() { return WorkingStatus.REST; }
    void setWorkingStatus(WorkingStatus status, boolean fromServer) { }
    AutotakeParameters getAutotakeParameters() { return new AutotakeParameters(); }
    void reloadAutotakeSettings() { }
    boolean getPaidServicesVariants(String serviceName) { return false; }
    void buyPaidService(int serviceId) { }
    void getRatingHistory(int page) { }

    // --- chat ---

    void loadChatMessages(int page) { }
    void loadChatMessages(long fromId) { }
    boolean sendChatMessage(long localId, String urlEncodedText) { return false; }
    boolean sendMessageRead(long msgId) { return false; }
    void sendMessageAllRead() { }
    void refreshUnreadCount() { }
    boolean getChatOpened() { return false; }
    void setChatOpened(boolean opened) { }
}
