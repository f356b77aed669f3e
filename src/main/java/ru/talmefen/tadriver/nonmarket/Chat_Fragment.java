/*
 * Displays a chat message list backed by ChatAdapter, sends typed messages through the activity's
 * talmefenService and merges the service's replies into the list. On resume, or when
 * onServiceConnected is called, the adapter is cleared and page 0 is requested, with a 15 s timer
 * that onMessages cancels; swiping down requests older messages the same way. The package-private
 * on* methods take space-separated responses whose second token is URL-encoded JSON. Sent messages
 * get a temporary id equal to the send time in milliseconds, which checkUnconfirmed polls each
 * second, while onMessageAck swaps the temporary entry for the server's copy.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat_Fragment extends Fragment implements View.OnClickListener {
    static final String STACK_NAME = "Chat";

    private ChatAdapter adapter;
    /**
     * Id of the top item, recorded when older messages are requested; onMessages scrolls back to
     * it after a non-zero page arrives, and a value of 0 skips that scroll.
     */
    private long oldestId = 0;
    /**
     * Root view kept after the first inflation, so later onCreateView calls return the same views,
     * adapter and listeners.
     */
    private View v;
    private TextInputEditText newMessage;
    /**
     * New-messages pill: onMessage shows it when the user is not at the bottom, and clicking it
     * hides it with a fade.
     */
    private View newMsgBtn;

    private SwipeRefreshLayout swipeContainer;
    /**
     * Posted 15 s after each load request and cancelled by onMessages. If it runs, the spinner
     * stops, isLoading is cleared so a new load can start, and a toast reports the failure. The
     * isAdded check keeps it off the views once the fragment is detached.
     */
    private final Runnable errorLoadMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) return;
            else {
                swipeContainer.setRefreshing(false);
                isLoading = false;
                Activity activity = getActivity();
                if (activity == null) return;
                Context context = activity.getApplicationContext();
                if (context == null) return;
                Toast.makeText(context, context.getString(R.string.load_messages_error), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Temporary ids of sent messages that wait for confirmation; because each id is the send time
     * in milliseconds, its age is simply the current time minus the id.
     */
    private final ArrayList<Long> unconfirmedIds = new ArrayList<>();
    /**
     * Marks every waiting message older than 15 s as failed and drops it, then re-posts itself
     * each second while any remain. Example: an id of 1,000,000 checked at 1,016,000 has an age of
     * 16,000 > 15,000, so adapter.setError runs for it.
     */
    private final Runnable checkUnconfirmed = new Runnable() {
        @Override
        public void run() {
            if (unconfirmedIds.size() == 0) return;
            // the index only advances when the current entry is kept
            for (int i = 0; i < unconfirmedIds.size(); ) {
                Long id = unconfirmedIds.get(i);
                if (System.currentTimeMillis() - id > 15 * 1000) {
                    adapter.setError(id);
                    unconfirmedIds.remove(i);
                } else i++;
            }
            if (unconfirmedIds.size() > 0) {
                handler.postDelayed(checkUnconfirmed, 1000);
            }
        }
    };
    /**
     * Created on the thread that constructs the fragment and used for every retry, timeout and
     * confirmation check; the runnables above reach it only when they run, after construction.
     */
    private final Handler handler = new Handler();
    /**
     * Checked by the refresh gesture and by onServiceConnected before they start a load;
     * onMessages and the load timeout clear it.
     */
    private boolean isLoading = false;
    /**
     * Sum of dy reported while a drag or settle is in progress; the layout listener uses it to
     * limit how far it scrolls back when the list grows.
     */
    private final AtomicInteger messagesScrollOffset = new AtomicInteger(0);
    /**
     * Keeps the visible messages in place when the list changes height, as
     * SOFT_INPUT_ADJUST_RESIZE does when the keyboard opens or closes. heightDiff is positive when
     * the bottom moves up: a bottom going from 1800 to 1000 gives 800, and the list scrolls 800 px
     * further down. When it grows from 1000 to 1800 the diff is -800, which is applied in full
     * only if the tracked offset is at least that large; with an offset of -300 only -300 is
     * scrolled. The scroll is posted so it runs after the layout pass.
     */
    private final View.OnLayoutChangeListener messagesLayoutChangeListener =
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                        oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int heightDiff = oldBottom - bottom;
                    if (heightDiff != 0) {
                        messageList.post(() -> {
                            if (heightDiff > 0 || Math.abs(messagesScrollOffset.get()) >= Math.abs
                                    (heightDiff)) messageList.scrollBy(0, heightDiff);
                            else messageList.scrollBy(0, messagesScrollOffset.get());
                        });
                    }
                }
            };
    /**
     * Tracks whether a drag or settle is running, so onScrolled adds dy only during one and
     * ignores scroll events reported while the state is idle.
     */
    private final RecyclerView.OnScrollListener messagesScrollListener = new RecyclerView
            .OnScrollListener() {
        // Mirrors the RecyclerView scroll state: any new state replaces IDLE, DRAGGING may become
        // SETTLING, and both return to IDLE, while a change from SETTLING to DRAGGING leaves
        // SETTLING in place.
        final AtomicInteger state = new AtomicInteger(RecyclerView.SCROLL_STATE_IDLE);

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    if (!state.compareAndSet(RecyclerView.SCROLL_STATE_SETTLING, newState))
                        state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    state.compareAndSet(RecyclerView.SCROLL_STATE_DRAGGING, newState);
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    state.compareAndSet(RecyclerView.SCROLL_STATE_IDLE, newState);
                    break;
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (state.get() != RecyclerView.SCROLL_STATE_IDLE) messagesScrollOffset.getAndAdd(dy);
        }
    };
    private RecyclerView messageList;
    /**
     * Retries every 200 ms while the fragment is added, until the activity exists and its service
     * reports connected. It then requests page 0, the newest messages.
     */
    private final Runnable loadMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdded()) return;
            MainMaterialActivity activity = (MainMaterialActivity) getActivity();
            if (activity == null || !activity.talmefenService.isConnected()) {
                handler.postDelayed(loadMessagesRunnable, 200);
                return;
            }
            activity.talmefenService.loadChatMessages(0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        MainMaterialActivity activity;

        // Reuses the first inflated view, so recreating the fragment's view does not build a
        // second adapter or register the listeners twice; without an activity no view is created.
        if (v != null) return v;
        else {
            activity = (MainMaterialActivity) getActivity();
            if (activity == null) return null;
        }
        // Lets the window resize for the keyboard; the layout listener then makes up for the
        // change in height.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);
        v = inflater.inflate(R.layout.chat_fragment, container, false);
        // Adapter callbacks: onResend sends a failed message again under the same id, and onRead
        // reports a message as read, returning true when there is no service.
        adapter = new ChatAdapter(activity, activity.selected_schema, true, new ChatAdapter
                .ChatAdapterCallback() {
            @Override
            public void onResend(long id, String text) {
                try {
                    // URLEncoder turns spaces into '+', so they are rewritten to %20: "see you"
                    // becomes "see+you" and then "see%20you". A send the service refuses marks the
                    // message failed at once.
                    if (activity.talmefenService.sendChatMessage(id, URLEncoder.encode(text,
                            "UTF-8").replace("+", "%20"))) {
                        unconfirmedIds.add(id);
                        // Removing the check first keeps a single one pending, restarted one
                        // second out.
                        handler.removeCallbacks(checkUnconfirmed);
                        handler.postDelayed(checkUnconfirmed, 1000);
                    } else adapter.setError(id);
                } catch (UnsupportedEncodingException ignored) {
                }
            }

            @Override
            public boolean onRead(long id) {
                return activity.talmefenService == null || activity.talmefenService
                        .sendMessageRead(id);
            }
        });
        messageList = v.findViewById(R.id.lvMessages);
        if (messageList != null) {
            messageList.setLayoutManager(new LinearLayoutManager(getContext()));
            messageList.setAdapter(adapter);
            messageList.addOnLayoutChangeListener(messagesLayoutChangeListener);
            messageList.addOnScrollListener(messagesScrollListener);
            // Starts the list at its last, newest item.
            messageList.scrollToPosition(adapter.getItemCount() - 1);
        }
        swipeContainer = v.findViewById(R.id.srlMessages);
        // Pull-to-refresh loads older history: the id of the current top item goes into oldestId
        // for repositioning, the request is keyed by the adapter's oldest message id, and the 15 s
        // failure timer starts. It is ignored without a service or while isLoading is set.
        swipeContainer.setOnRefreshListener(() -> {
            if (activity.talmefenService == null || isLoading) return;
            oldestId = adapter.getItemId(0);
            activity.talmefenService.loadChatMessages(adapter.getOldestMessageId());
            handler.postDelayed(errorLoadMessagesRunnable, 15000);
        });
        swipeContainer.setColorSchemeResources(R.color.chatBackgroundInDay1, R.color
                .chatBackgroundInDay2, R.color.chatBackgroundInDay3, R.color.chatBackgroundInDay4,
                R.color.chatBackgroundInDay5);
        MaterialButton button = v.findViewById(R.id.bSend);
        if (button != null) button.setOnClickListener(this);
        newMessage = v.findViewById(R.id.etMessage);
        newMsgBtn = v.findViewById(R.id.cvNewMessages);
        if (newMsgBtn != null) {
            newMsgBtn.setVisibility(View.GONE);
            // Jumps to the newest message and fades the pill out over 200 ms, hiding it only when
            // the fade ends.
            newMsgBtn.setOnClickListener(v -> {
                messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
                AlphaAnimation a = new AlphaAnimation(1.f, 0.f);
                a.setDuration(200);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        newMsgBtn.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                newMsgBtn.startAnimation(a);
            });
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Sending adds the message to the list before the network call, so it shows at once,
        // unconfirmed and without a date or time.
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity == null) return;
        int id = v.getId();
        if (id == R.id.bSend) {
            if (newMessage == null) return;
            String text = newMessage.getText().toString();
            if (text.equals("")) return;
            if (activity.talmefenService != null) {
                ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage();
                // The send time in milliseconds becomes the temporary id; checkUnconfirmed relies
                // on this to measure how long the message has waited.
                msg.id = System.currentTimeMillis();
                msg.type = ChatAdapter.ChatMessage.OUT;
                msg.date = "";
                msg.time = "";
                msg.isConfirmed = false;
                msg.message = text;
                adapter.addMessage(msg, "", "");
                messageList.scrollToPosition(adapter.getItemCount() - 1);
                try {
                    // Same encoding and confirmation tracking as onResend.
                    if (activity.talmefenService.sendChatMessage(msg.id, URLEncoder.encode(text,
                            "UTF-8").replace("+",
                            "%20"))) {
                        unconfirmedIds.add(msg.id);
                        handler.removeCallbacks(checkUnconfirmed);
                        handler.postDelayed(checkUnconfirmed, 1000);
                    } else adapter.setError(msg.id);
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            // The field is cleared even when there is no service and nothing was sent.
            newMessage.setText("");
        }
    }

    /**
     * Handles a page of history: it cancels the load timeout, parses the messages array, inserts
     * each message with its date, time and sender, then positions the list. Page 0 scrolls to the
     * bottom; other pages place the message recorded in oldestId 100 px from the top, so the view
     * stays on what was shown before. isLoading is cleared even when parsing fails.
     */
    void onMessages(String response) {
        handler.removeCallbacks(errorLoadMessagesRunnable);
        swipeContainer.setRefreshing(false);
        String[] resp = (response.split(" "));
        try {
            JSONObject obj = new JSONObject(URLDecoder.decode(resp[1], "UTF-8"));
            JSONArray jsa = obj.optJSONArray("messages");
            JSONObject jso;
            ChatAdapter.ChatMessage msg;
            // With a ParsePosition, parse returns null on bad input instead of throwing, so a bad
            // create_time leaves date and time empty; the index is reset before each parse.
            ParsePosition pp = new ParsePosition(0);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                    .getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date dt;
            String date, name, time;
            if (jsa != null)
                for (int i = 0; i < jsa.length() - 1; i++) {
                    jso = jsa.getJSONObject(i);
                    msg = new ChatAdapter.ChatMessage();
                    msg.id = Long.parseLong(jso.optString("id"));
                    msg.message = jso.optString("msg");
                    // Any non-empty read_time counts as read.
                    msg.isRead = !jso.optString("read_time").equals("");
                    time = jso.optString("create_time");
                    pp.setIndex(0);
                    dt = dateTimeFormat.parse(time, pp);
                    if (dt != null) {
                        date = dateFormat.format(dt);
                        msg.time = timeFormat.format(dt);
                        msg.date = date;
                    } else date = "";
                    name = jso.getString("from");
                    // The sender "Вы" marks the user's own messages, which are shown as outgoing
                    // with no name; a blank sender is labelled "operator".
                    if (name.equals("Вы")) {
                        msg.type = ChatAdapter.ChatMessage.OUT;
                        name = "";
                    } else {
                        if (name.equals("")) name = "operator";
                        msg.type = ChatAdapter.ChatMessage.IN;
                    }
                    // History goes through insertMessage, while live messages and sends go through
                    // addMessage.
                    adapter.insertMessage(msg, date, name);
                }
            if (obj.optInt("page") == 0) messageList.scrollToPosition(adapter.getItemCount() - 1);
            else if (oldestId > 0) {
                LinearLayoutManager llm = (LinearLayoutManager) messageList.getLayoutManager();
                if (llm != null) llm.scrollToPositionWithOffset(adapter.getPosition(oldestId), 100);
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        isLoading = false;
    }

    /**
     * Handles one live incoming message, taking its time from send_time and its name from
     * operator_title, and always marks it unread. A response without a second token is ignored,
     * and parse errors are dropped silently.
     */
    void onMessage(String response) {
        String[] resp = (response.split(" "));
        if (resp.length > 1) try {
            String res = URLDecoder.decode(resp[1], "UTF-8");
            JSONObject jso = new JSONObject(res);
            ParsePosition pp = new ParsePosition(0);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                    .getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage();
            msg.id = Long.parseLong(jso.optString("id"));
            msg.message = jso.optString("msg");
            msg.isRead = false;
            String time = jso.optString("send_time");
            pp.setIndex(0);
            Date dt = dateTimeFormat.parse(time, pp);
            String date, name;
            if (dt != null) {
                date = dateFormat.format(dt);
                msg.time = timeFormat.format(dt);
                msg.date = date;
            } else date = "";
            name = jso.getString("operator_title");
            if (name.equals("")) name = "operator";
            msg.type = ChatAdapter.ChatMessage.IN;
            boolean setNewMsgButton = false;
            // Visibility is checked before the message is added, so "at the bottom" means the old
            // last item was visible. Example: with 20 items and a last visible position of 15 the
            // pill appears, while at position 19 the list follows to the new message.
            LinearLayoutManager llm = (LinearLayoutManager) messageList.getLayoutManager();
            if (llm != null) {
                int lastPos = llm.findLastVisibleItemPosition();
                Log.d("TADRIVER", "Last_pos: " + lastPos + ", count: " + adapter.getItemCount());
                if (lastPos != adapter.getItemCount() - 1) setNewMsgButton = true;
            }
            adapter.addMessage(msg, date, name);
            if (setNewMsgButton) newMsgBtn.setVisibility(View.VISIBLE);
            else messageList.scrollToPosition(adapter.getItemCount() - 1);
        } catch (UnsupportedEncodingException | JSONException ignored) {
        }
    }

    /**
     * Confirms a sent message: the entry with the temporary temp_id is removed, and a new outgoing
     * entry with the server's id, text and send time is added.
     */
    void onMessageAck(String response) {
        String[] resp = (response.split(" "));
        if (resp.length > 1) try {
            String res = URLDecoder.decode(resp[1], "UTF-8");
            JSONObject jso = new JSONObject(res);
            long id = Long.parseLong(jso.optString("id"));
            Long tempId = Long.parseLong(jso.optString("temp_id"));
            String text = jso.optString("msg");
            ParsePosition pp = new ParsePosition(0);
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale
                    .getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String time = jso.optString("send_time");
            pp.setIndex(0);
            Date dt = dateTimeFormat.parse(time, pp);
            String date, timeStr;
            if (dt != null) {
                date = dateFormat.format(dt);
                timeStr = timeFormat.format(dt);
            } else {
                date = "";
                timeStr = "";
            }
            ChatAdapter.ChatMessage msg = new ChatAdapter.ChatMessage(id, text, timeStr, ChatAdapter.ChatMessage.OUT, 0,
                    false);
            adapter.removeUnconfirmed(tempId);
            adapter.addMessage(msg, date, "");
        } catch (UnsupportedEncodingException | JSONException ignored) {
        }
    }

    void onMessageRead(long readId) {
        adapter.setRead(readId);
    }

    /**
     * Discards the list and reloads page 0 through loadMessagesRunnable, which retries every 200
     * ms until the service is connected.
     */
    void onMessageNewMessages() {
        adapter.clear();
        swipeContainer.setRefreshing(true);
        loadMessagesRunnable.run();
    }

    /**
     * Restarts the chat only when the activity already has a service.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null) onServiceConnected(activity);
    }

    /**
     * Tells the service the chat is closed and hides the soft keyboard.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainMaterialActivity activity = (MainMaterialActivity) getActivity();
        if (activity != null && activity.talmefenService != null) activity.talmefenService
                .setChatOpened(false);
        Context ctx = getContext();
        View v = getView();
        if (ctx != null && v != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Marks the chat open before the isLoading check, so this happens on every call. It then
     * clears the list, requests page 0 with the 15 s timeout and asks for the unread count.
     */
    void onServiceConnected(MainMaterialActivity activity) {
        activity.talmefenService.setChatOpened(true);
        if (isLoading) return;
        swipeContainer.setRefreshing(true);
        adapter.clear();
        activity.talmefenService.loadChatMessages(0);
        handler.postDelayed(errorLoadMessagesRunnable, 15000);
        activity.talmefenService.refreshUnreadCount();
    }
}
