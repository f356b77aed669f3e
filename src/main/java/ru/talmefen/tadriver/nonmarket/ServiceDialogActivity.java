/*
 * Runs a queue of server-driven dialogs in one activity. show reads the "Type" extra and builds
 * the matching AlertDialog, and open puts that dialog on screen with a dismiss listener that calls
 * next. Intents arriving through onNewIntent while a dialog is showing wait in the waiting queue;
 * next takes them in order and finishes the activity once the queue is empty. From onResume to
 * onPause the activity is bound to TalmefenService and registered for its messages.
 * onServerMessage uses them to close the message dialog when its answer is acked and to finish the
 * recharge flow when a payment invoice arrives.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

import ru.talmefen.tadriver.nonmarket.databinding.ClientsappShareDialogBinding;
import ru.talmefen.tadriver.nonmarket.databinding.ConnectFriendLayoutBinding;
import ru.talmefen.tadriver.nonmarket.databinding.MessageBinding;
import ru.talmefen.tadriver.nonmarket.databinding.QiwiNumberBinding;
import ru.talmefen.tadriver.nonmarket.databinding.SberbankPaymentBinding;

/**
 * One dialog over whatever is on screen, started by CommonFunctions.showServiceDialog with the
 * extra "Type" and the extras of that type:
 * 22 new version: "ver", "versionCode"; Update starts UpdateService.
 * 23 overlay permission for the floating taximeter; No turns its prompt off.
 * 24 message: "message", "title", "id" (long, > 0 shows an answer field and acks reading), optional
 * "url" with "button_title" for a button that opens it.
 * 25 shifts to buy: "json", the shifts_variants token as the server sends it (URL-encoded).
 * 26 confirm buying a shift: "id" (long shift id), "message".
 * 27 invite a friend: "json", the connect_friend_variants token as the server sends it.
 * 28 QIWI and 29 Sberbank recharge: "requisites", and for 29 "currency" (e.g. "RUR").
 * 31 clients-app share: the order's clientsapp_* values, "order_id" and "phone".
 * The activity ends when its dialog closes; a dialog that opens another hands over to it.
 */
public class ServiceDialogActivity extends ModActivity {
    /**
     * Values of the "Type" extra that show dispatches on. Any other value skips straight to the
     * next waiting dialog, or finishes the activity.
     */
    static final int TYPE_NEW_VERSION = 22;
    static final int TYPE_OVERLAY_PERMISSION = 23;
    static final int TYPE_MESSAGE = 24;
    static final int TYPE_SHIFTS = 25;
    static final int TYPE_CONFIRM_BUY_SHIFT = 26;
    static final int TYPE_CONNECT_FRIEND = 27;
    static final int TYPE_QIWI = 28;
    static final int TYPE_SBERBANK = 29;
    static final int TYPE_CLIENTSAPP_SHARE = 31;

    /**
     * Key under which this activity's service callback is set in onServiceConnected and removed in
     * onPause.
     */
    private static final String CALLBACK_ID = "SDLG";

    /**
     * Reset for each new message and again once the server acks the sent answer.
     */
    boolean isMessageAnswerChanged = false;
    /**
     * Whether reading of the current message has been reported. It keeps Close from reporting it a
     * second time, and showMessage resets it.
     */
    boolean msgReadSend = false;

    /**
     * Main-thread handler for the answer timeout and the share dialog's auto-close. show and
     * onDestroy clear everything posted on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Dialogs that came while another was on screen; shown after the current one.
     */
    private final LinkedList<Bundle> waiting = new LinkedList<>();
    /**
     * The dialog on screen. open dismisses the previous one with its listener removed, so
     * replacing it doesn't run next.
     */
    private AlertDialog dialog;
    /**
     * Type of the dialog last shown; onNewIntent and onServerMessage check it so message-only
     * handling runs only for the message dialog.
     */
    private int type;
    /**
     * True only after bindService succeeds, so onPause unbinds only a live binding and onResume
     * never binds twice.
     */
    private boolean bound;
    private long messageId;
    /**
     * Views of the last message dialog. They stay set after another type replaces that dialog,
     * which is why onServerMessage checks type before using them.
     */
    private MessageBinding messageBinding;
    /**
     * Shifts of the chosen group, kept in a field so the service connection can attach the unit to
     * them and refresh the adapter built on this same list.
     */
    private final ArrayList<TAShift> shifts = new ArrayList<>();
    private ShiftsAdapter shiftsAdapter;
    /**
     * True from sending create_payment_invoice until the answer arrives or another dialog is
     * shown; onServerMessage ignores invoices while it is false.
     */
    private boolean waitingForInvoice;

    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the timeout that sendAnswer
     * posted.
     */
    private final Runnable answerTimeout = this::showAnswerError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        canCallAlarm = false;
        super.onCreate(savedInstanceState);
        selected_schema = sPref.getInt("color_schema", 1);
        // Schema 0 selects the day dialog theme; any other value, including the default 1, selects
        // the night theme.
        setTheme(selected_schema == 0 ? R.style.TransparentDialogDay : R.style.TransparentDialogNight);

        serviceIntent = new Intent(this, TalmefenService.class);
        // On connect, the activity registers for server messages and fills in the unit of any
        // shifts parsed before the service was bound.
        sConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                talmefenService = ((TalmefenService.ServiceBinder) binder).getService();
                talmefenService.setCallback(CALLBACK_ID, ServiceDialogActivity.this);
                // Shift prices show in the first unit's currency once the units are known.
                TAUnit unit = firstUnit();
                for (TAShift shift : shifts) {
                    shift.unit = unit;
                }
                // Null until a shift group has been shown; otherwise its rows are redrawn with the
                // unit just set.
                if (shiftsAdapter != null) {
                    shiftsAdapter.notifyDataSetChanged();
                }
            }

            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is cleared here; bound stays true so that onPause still
                // unbinds.
                talmefenService = null;
            }
        };

        Bundle extras = getIntent().getExtras();
        // Without extras there is no Type to show, so the activity closes at once.
        if (extras == null) {
            finish();
            return;
        }
        // Login, password and kiosk flag come only from the starting intent; later intents through
        // onNewIntent don't change them.
        Login = extras.getString("Login");
        Password = extras.getString("Password");
        inKioskMode = extras.getBoolean("inKioskMode");
        // The first dialog is built here, before the service is bound, so talmefenService may
        // still be null in its handlers.
        show(extras);
    }

    @Override
    protected void onResume() {
        // Binding starts in onResume and ends in onPause, so the service callback is set only
        // while the activity is resumed.
        if (!bound) {
            bound = bindService(serviceIntent, sConn, BIND_AUTO_CREATE);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (bound) {
            // The callback is removed while the service reference is still set, before unbinding
            // clears it.
            if (talmefenService != null) {
                talmefenService.removeCallback(CALLBACK_ID);
            }
            unbindService(sConn);
            bound = false;
            talmefenService = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending answer timeout or share auto-close, so neither runs after destruction.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            // The listener is cleared first; otherwise dismissing would call next, which could
            // show a queued dialog or call finish during destruction.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // The dialog on screen is kept; the new one waits for it.
        if (dialog != null && dialog.isShowing()) {
            // Queued in arrival order; next takes them from the head of the queue.
            waiting.add(extras);
            if (type == TYPE_MESSAGE) {
                // Only the message dialog shows the number of queued dialogs. For example, two
                // queued intents show the count 2.
                messageBinding.tvNewMessageCount.setText(getString(R.string.new_messages_waiting, waiting.size()));
                messageBinding.llNewMessageContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Nothing is on screen, for example after the dialog was dismissed without a next one,
            // so the new dialog is shown at once.
            show(extras);
        }
    }

    @Override
    public void onServerMessage(int msgCode, Object data) {
        // A disabled Send button marks an answer in flight, since sendAnswer disables it and
        // showAnswerError enables it again. An ack that arrives with no answer pending is
        // therefore ignored.
        if (msgCode == ConnectionThread.MSG_MESSAGE_ACK && type == TYPE_MESSAGE && messageBinding != null && !messageBinding.bSend.isEnabled()) {
            // send_message_ack: the answer reached the server.
            handler.removeCallbacks(answerTimeout);
            isMessageAnswerChanged = false;
            if (dialog != null) {
                dialog.dismiss();
            }
        } else if (msgCode == ConnectionThread.MSG_PAYMENT_INVOICE && waitingForInvoice) {
            // data is the invoice token as received. Invoices arriving with no pending request are
            // ignored because of waitingForInvoice.
            onPaymentInvoice((String) data);
        }
    }

    private void show(Bundle extras) {
        // A new dialog cancels the timers of the previous one, for example an auto-close posted by
        // the share dialog.
        handler.removeCallbacksAndMessages(null);
        waitingForInvoice = false;
        type = extras.getInt("Type");
        switch (type) {
            case TYPE_NEW_VERSION:
                // Later calls the service's updateLater only if the service is bound at that
                // moment.
                open(new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.new_version_found, extras.getString("ver", "")))
                        .setMessage(getString(R.string.installed_version, extras.getString("versionCode", "")))
                        .setIcon(R.drawable.ic_update)
                        .setPositiveButton(R.string.update, (d, w) -> startUpdate())
                        .setNegativeButton(R.string.later, (d, w) -> {
                            if (talmefenService != null) {
                                talmefenService.updateLater();
                            }
                        }));
                break;
            case TYPE_OVERLAY_PERMISSION:
                open(new AlertDialog.Builder(this)
                        .setTitle(R.string.overlay_permission_title)
                        .setMessage(R.string.overlay_permission_message)
                        .setPositiveButton(R.string.allow, (d, w) -> ExternalTaxometer.requestPermission(this))
                        .setNegativeButton(R.string.no, (d, w) ->
                                sPref.edit().putBoolean(ExternalTaxometer.ASK_PERMISSION, false).apply()));
                break;
            case TYPE_MESSAGE:
                showMessage(extras);
                break;
            case TYPE_SHIFTS:
                showShifts(extras.getString("json", ""));
                break;
            case TYPE_CONFIRM_BUY_SHIFT:
                confirmBuyShift(extras.getLong("id"), extras.getString("message", ""));
                break;
            case TYPE_CONNECT_FRIEND:
                showConnectFriend(extras.getString("json", ""));
                break;
            case TYPE_QIWI:
                // QIWI reuses the recharge flow, showing the requisites as a note and hiding the
                // accuracy view.
                QiwiNumberBinding qiwi = QiwiNumberBinding.inflate(getLayoutInflater());
                qiwi.note.setText(extras.getString("requisites", ""));
                qiwi.accuracy.setVisibility(View.GONE);
                showPayment(qiwi.getRoot(), qiwi.summText);
                break;
            case TYPE_SBERBANK:
                showSberbank(extras);
                break;
            case TYPE_CLIENTSAPP_SHARE:
                showClientsAppShare(extras);
                break;
            default:
                // Unknown types show nothing and move on to the queue, or finish.
                next();
        }
    }

    /**
     * Replaces the dialog on screen. Closing the new one shows the next waiting message or ends the
     * activity.
     */
    private AlertDialog open(AlertDialog.Builder builder) {
        if (dialog != null) {
            // Without clearing the listener, dismissing the old dialog would call next and show a
            // queued dialog in between.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        dialog = builder.create();
        // Touches outside don't close it; only its buttons, back or code do.
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal of this dialog ends in next, unless the listener is cleared first, as open
        // and onDestroy do.
        dialog.setOnDismissListener(d -> next());
        dialog.show();
        // Returned so showPayment can reach the positive button, which AlertDialog creates only
        // once the dialog is shown.
        return dialog;
    }

    private void next() {
        if (!waiting.isEmpty()) {
            // poll removes the head of the queue, so each queued intent is shown once, in arrival
            // order.
            show(waiting.poll());
        } else {
            finish();
        }
    }

    private void startUpdate() {
        // startForegroundService allows UpdateService to be started even when the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(this, new Intent(this, UpdateService.class));
    }

    private void openUri(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // A URI that no app handles is only logged; the dialog stays as it is.
            Log.d("TADRIVER", "nothing opens " + uri);
        }
    }

    private TAUnit firstUnit() {
        // Null before the service is bound or while it has no units.
        if (talmefenService == null || talmefenService.getUnits().isEmpty()) {
            return null;
        }
        return talmefenService.getUnits().get(0);
    }

    /**
     * Shows the no-connection toast itself, so callers simply stop when it returns false.
     */
    private boolean checkConnection() {
        if (talmefenService != null && talmefenService.isConnected()) {
            return true;
        }
        Toast.makeText(this, R.string.no_server_connection, Toast.LENGTH_LONG).show();
        return false;
    }

    private void showMessage(Bundle extras) {
        // A missing "id" reads as 0, which hides the answer field and skips the read report.
        messageId = extras.getLong("id");
        isMessageAnswerChanged = false;
        msgReadSend = false;
        // A fresh binding per message, so onServerMessage and sendAnswer always work on the dialog
        // now on screen.
        messageBinding = MessageBinding.inflate(getLayoutInflater());
        messageBinding.messageText.setText(extras.getString("message", ""));
        if (messageId > 0) {
            messageBinding.etMessage.addTextChangedListener(new MessageAnswerWatcher(this, messageId));
            messageBinding.bSend.setOnClickListener(v -> sendAnswer());
        } else {
            messageBinding.etMessage.setVisibility(View.GONE);
            messageBinding.bSend.setVisibility(View.GONE);
        }
        String title = extras.getString("title", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title.isEmpty() ? getString(R.string.message) : title)
                .setView(messageBinding.getRoot())
                .setNegativeButton(R.string.close, (d, w) -> {
                    // Closing counts as reading, as in the stand-alone message window.
                    if (messageId > 0 && !msgReadSend && talmefenService != null) {
                        // Keeps the result of sendMessageRead; the dialog closes with the button
                        // either way.
                        msgReadSend = talmefenService.sendMessageRead(messageId);
                    }
                });
        String url = extras.getString("url", "");
        if (!url.isEmpty()) {
            // When "button_title" is missing, the URL itself becomes the button's caption.
            builder.setPositiveButton(extras.getString("button_title", url), (d, w) -> openUri(Uri.parse(url)));
        }
        open(builder);
    }

    /**
     * The answer goes to the chat like any chat message; the dialog closes on the server's ack and
     * shows an error if none comes within 15 s.
     */
    private void sendAnswer() {
        // Trimmed, so an answer of only spaces is never sent.
        String text = messageBinding.etMessage.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        boolean sent = false;
        // With no service or no connection, sent stays false and the error shows at once.
        if (talmefenService != null && talmefenService.isConnected()) {
            try {
                // The text is URL-encoded with spaces as %20 rather than +: "on my way" is sent as
                // "on%20my%20way".
                sent = talmefenService.sendChatMessage(System.currentTimeMillis(),
                        URLEncoder.encode(text, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                Log.d("TADRIVER", "answer not encoded");
            }
        }
        messageBinding.llSendStatus.setVisibility(View.VISIBLE);
        // No connection, an encoding failure or a refused send all show the error at once, without
        // starting the timeout.
        if (!sent) {
            showAnswerError();
            return;
        }
        messageBinding.progressBar1.setVisibility(View.VISIBLE);
        messageBinding.tvSendingStatus.setVisibility(View.VISIBLE);
        messageBinding.tvSendingStatus.setText(R.string.sending_info);
        messageBinding.tvSendError.setVisibility(View.GONE);
        messageBinding.bSend.setEnabled(false);
        // If no MSG_MESSAGE_ACK arrives within 15 000 ms, showAnswerError enables Send again for
        // another try.
        handler.postDelayed(answerTimeout, 15 * 1000);
    }

    /**
     * Also run by answerTimeout. It leaves the dialog open with Send enabled.
     */
    private void showAnswerError() {
        messageBinding.progressBar1.setVisibility(View.GONE);
        messageBinding.tvSendingStatus.setVisibility(View.GONE);
        messageBinding.tvSendError.setText(R.string.sending_answer_error);
        messageBinding.tvSendError.setVisibility(View.VISIBLE);
        messageBinding.bSend.setEnabled(true);
    }

    /**
     * A list of shift groups; with several groups the driver picks one first.
     */
    private void showShifts(String token) {
        ArrayList<TAShiftGroup> groups = new ArrayList<>();
        try {
            // The token is decoded before parsing. A JSON error keeps the groups read before it,
            // logs the error and continues with those.
            JSONArray array = new JSONArray(TalmefenService.decode(token));
            for (int i = 0; i < array.length(); i++) {
                JSONObject g = array.getJSONObject(i);
                TAShiftGroup group = new TAShiftGroup();
                group.id = g.optLong("id");
                group.title = g.optString("title");
                JSONArray list = g.optJSONArray("shifts");
                for (int j = 0; list != null && j < list.length(); j++) {
                    JSONObject s = list.getJSONObject(j);
                    // The unit is set later: from firstUnit in showShiftGroup, or when the service
                    // connects.
                    TAShift shift = new TAShift(this, null);
                    shift.id = s.optLong("id");
                    shift.title = s.optString("title");
                    shift.type = s.optInt("type");
                    // Missing numeric fields read as 0.
                    shift.shift_hours = (float) s.optDouble("shift_hours", 0);
                    shift.shift_price = (float) s.optDouble("shift_price", 0);
                    shift.price_fix = (float) s.optDouble("price_fix", 0);
                    shift.price_percent = (float) s.optDouble("price_percent", 0);
                    shift.display_title_for_driver = s.optInt("display_title_for_driver");
                    group.shifts.add(shift);
                }
                groups.add(group);
            }
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad shifts_variants: " + e.getMessage());
        }
        chooseGroup(groups, R.string.buy_shift, this::showShiftGroup);
    }

    /**
     * No group: the next dialog; one: shown at once; more: the driver picks one by its title.
     */
    private <T> void chooseGroup(ArrayList<T> groups, int title, Consumer<T> show) {
        if (groups.isEmpty()) {
            next();
        } else if (groups.size() == 1) {
            // A single group skips the chooser entirely.
            show.accept(groups.get(0));
        } else {
            String[] titles = new String[groups.size()];
            for (int i = 0; i < titles.length; i++) {
                // Titles come from each item's toString, so the group classes decide what the
                // chooser lists.
                titles[i] = groups.get(i).toString();
            }
            open(new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setItems(titles, (d, which) -> show.accept(groups.get(which)))
                    .setNegativeButton(R.string.close, null));
        }
    }

    private void showShiftGroup(TAShiftGroup group) {
        shifts.clear();
        // Copied into the field list the adapter is built on, so a unit set later reaches the rows
        // on screen.
        shifts.addAll(group.shifts);
        TAUnit unit = firstUnit();
        // With no unit yet, the service connection sets it when it comes.
        if (unit != null) {
            for (TAShift shift : shifts) {
                shift.unit = unit;
            }
        }
        shiftsAdapter = new ShiftsAdapter(this, shifts);
        open(new AlertDialog.Builder(this)
                .setTitle(group.title.isEmpty() ? getString(R.string.buy_shift) : group.title)
                .setAdapter(shiftsAdapter, (d, which) -> {
                    TAShift shift = shifts.get(which);
                    // The message is the shift's text and its price on two lines, trimmed so an
                    // empty price leaves no trailing line break.
                    confirmBuyShift(shift.id, (shift + "\n" + shift.getPriceStr()).trim());
                })
                .setNegativeButton(R.string.close, null));
    }

    private void confirmBuyShift(long shiftId, String text) {
        open(new AlertDialog.Builder(this)
                .setTitle(R.string.buy_shift)
                .setMessage(text)
                .setPositiveButton(R.string.buy, (d, w) -> {
                    // With no connection only a toast shows; the dialog still closes with the
                    // button.
                    if (checkConnection()) {
                        talmefenService.sendMessage("buy_shift " + shiftId);
                    }
                })
                .setNegativeButton(R.string.cancel, null));
    }

    private void showConnectFriend(String token) {
        ArrayList<TAConnectFriendGroup> groups = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(TalmefenService.decode(token));
            for (int i = 0; i < array.length(); i++) {
                JSONObject g = array.getJSONObject(i);
                TAConnectFriendGroup group = new TAConnectFriendGroup();
                group.id = g.optLong("id");
                group.title = g.optString("title");
                group.unique_id = g.optString("unique_id");
                group.currencyStr = g.optString("currencyStr");
                group.partner_driver_profit = (float) g.optDouble("partner_driver_profit", 0);
                group.new_driver_bonus = (float) g.optDouble("new_driver_bonus", 0);
                group.new_driver_orders_count = g.optInt("new_driver_orders_count");
                groups.add(group);
            }
        } catch (JSONException e) {
            Log.d("TADRIVER", "bad connect_friend_variants: " + e.getMessage());
        }
        chooseGroup(groups, R.string.invite_friend, this::showConnectFriendGroup);
    }

    /**
     * The terms of the program and the driver's invitation code, which Share sends to the friend.
     */
    private void showConnectFriendGroup(TAConnectFriendGroup group) {
        ConnectFriendLayoutBinding binding = ConnectFriendLayoutBinding.inflate(getLayoutInflater());
        binding.note1.setText(getString(R.string.connect_friend_profit,
                CommonFunctions.floatToPriceString(group.partner_driver_profit), group.currencyStr));
        String bonus = getString(R.string.connect_friend_bonus,
                CommonFunctions.floatToPriceString(group.new_driver_bonus), group.currencyStr, group.new_driver_orders_count);
        binding.note2.setText(bonus);
        String code = getString(R.string.connect_friend_code, group.unique_id);
        binding.partnerUrl.setText(code);
        binding.shareLink.setOnClickListener(v -> {
            // The shared text is the same code shown in the dialog, followed by the bonus terms on
            // a new line.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, code + "\n" + bonus);
            startActivity(Intent.createChooser(send, getString(R.string.invite_friend)));
        });
        open(new AlertDialog.Builder(this)
                .setTitle(group.title.isEmpty() ? getString(R.string.invite_friend) : group.title)
                .setView(binding.getRoot())
                .setNegativeButton(R.string.close, null));
    }

    private void showSberbank(Bundle extras) {
        SberbankPaymentBinding binding = SberbankPaymentBinding.inflate(getLayoutInflater());
        // The currency defaults to "RUR" when the extra is missing.
        binding.tvCurrency.setText(CommonFunctions.getCurrencyId3(extras.getString("currency", "RUR")));
        binding.note1.setText(extras.getString("requisites", ""));
        binding.note2.setVisibility(View.GONE);
        String page = RechargeAccountFragment.descriptionPage(sPref);
        if (page == null) {
            binding.infoLink.setVisibility(View.GONE);
        } else {
            binding.infoLink.setOnClickListener(v -> openUri(Uri.parse(page)));
        }
        showPayment(binding.getRoot(), binding.summText);
    }

    /**
     * Asks for a recharge invoice of the typed sum, paid with a new card that is not kept, as the
     * recharge screen does. The dialog stays open until the server's payment_invoice answer.
     */
    private void showPayment(View view, EditText sum) {
        // The positive button gets no listener here. The one set on it below replaces the default
        // listener, so a bad sum or a pending request leaves the dialog open.
        AlertDialog payDialog = open(new AlertDialog.Builder(this)
                .setTitle(R.string.recharge_balance)
                .setView(view)
                .setPositiveButton(R.string.recharge_balance, null)
                .setNegativeButton(R.string.cancel, null));
        Button pay = payDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pay.setOnClickListener(v -> {
            // A comma counts as the decimal separator: "150,5" is sent as "150.5". A sum that
            // can't be parsed counts as 0 and is refused.
            String value = sum.getText().toString().trim().replace(',', '.');
            float amount;
            try {
                amount = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            // Zero and negative sums are refused with an error on the field, and nothing is sent.
            if (amount <= 0) {
                sum.setError(getString(R.string.recharge_account_error_bad_value));
                return;
            }
            if (!checkConnection()) {
                return;
            }
            // The text as typed, after the comma fix, is sent rather than the parsed float, so
            // "100" stays "100" rather than "100.0".
            talmefenService.sendMessage("create_payment_invoice " + value + " 0 0");
            waitingForInvoice = true;
            // Stays disabled until onPaymentInvoice enables it again after a failure.
            pay.setEnabled(false);
        });
    }

    private void onPaymentInvoice(String token) {
        waitingForInvoice = false;
        String result = "";
        String url = "";
        try {
            JSONObject json = new JSONObject(TalmefenService.decode(token));
            result = json.optString("result");
            url = json.optString("url");
        } catch (JSONException | NullPointerException e) {
            Log.d("TADRIVER", "bad payment_invoice: " + e.getMessage());
        }
        // "link" opens the payment page first. Both "ok" and "link" dismiss the dialog, which
        // moves on to the next one.
        if (result.equals("ok") || result.equals("link")) {
            if (result.equals("link")) {
                openUri(Uri.parse(url));
            }
            dialog.dismiss();
        } else {
            Toast.makeText(this, R.string.recharge_account_error_payment_failed, Toast.LENGTH_LONG).show();
            // Since show clears waitingForInvoice, the dialog here is still the payment dialog,
            // and its pay button is enabled for another try.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    /**
     * The client gets the app through the QR code of the link or a message to their phone. The
     * order is remembered so the automatic offer doesn't repeat for it.
     */
    private void showClientsAppShare(Bundle extras) {
        // Saved before anything is shown, so the order counts as offered even if the dialog is
        // closed at once.
        sPref.edit().putLong("last_app_share_order_id", extras.getLong("order_id")).apply();
        ClientsappShareDialogBinding binding = ClientsappShareDialogBinding.inflate(getLayoutInflater());
        String link = extras.getString("clientsapp_share_link", "");
        // The QR code needs both the server flag equal to 1 and a link; otherwise the image is
        // hidden.
        if (extras.getInt("clientsapp_share_allow_qrcode") == 1 && !link.isEmpty()) {
            int size = CommonFunctions.DPtoPX(this, 200F);
            // The QR code is 200 dp square, converted to pixels for this screen.
            binding.clientsappShareQrcode.setImageBitmap(QRCode.from(link).withSize(size, size).bitmap());
        } else {
            binding.clientsappShareQrcode.setVisibility(View.GONE);
        }
        String phone = extras.getString("phone", "");
        if (extras.getInt("clientsapp_share_allow_messages") == 1 && !phone.isEmpty()) {
            String text = extras.getString("clientsapp_share_text", "");
            // The link is appended only when the text doesn't already contain it: "Get the app"
            // with link L becomes "Get the app L".
            String message = text.contains(link) ? text : (text + " " + link).trim();
            binding.icSms.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null))
                            .putExtra("sms_body", message));
                } catch (ActivityNotFoundException e) {
                    Log.d("TADRIVER", "no sms app");
                }
            });
            // WhatsApp gets the phone with every non-digit removed: "+1 (555) 010-0000" becomes
            // 15550100000, with the message URL-encoded.
            binding.icWhatsapp.setOnClickListener(v -> openUri(Uri.parse("https://wa.me/"
                    + phone.replaceAll("[^0-9]", "") + "?text=" + Uri.encode(message))));
        } else {
            // Both message buttons hide unless messages are allowed and a phone number is given.
            binding.messagesBtnsLayout.setVisibility(View.GONE);
        }
        open(new AlertDialog.Builder(this)
                .setTitle(R.string.clientsapp_share_title)
                .setView(binding.getRoot())
                .setNegativeButton(R.string.close, null));

        // Any value other than empty or "none" plays the default notification sound, not a sound
        // named by the value.
        String sound = extras.getString("clientsapp_auto_share_sound", "");
        if (!sound.isEmpty() && !sound.equals("none")) {
            try {
                RingtoneManager.getRingtone(getApplicationContext(),
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
            } catch (Exception e) {
                Log.d("TADRIVER", "share sound: " + e.getMessage());
            }
        }
        // A value of 30 posts a dismiss 30 000 ms later; show cancels it when the next dialog
        // takes over.
        int closeSeconds = extras.getInt("clientsapp_auto_share_close_seconds");
        if (closeSeconds > 0) {
            handler.postDelayed(() -> {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }, closeSeconds * 1000L);
        }
    }
}
