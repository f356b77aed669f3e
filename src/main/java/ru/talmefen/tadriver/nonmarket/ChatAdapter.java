/*
 * Keeps a chat transcript as one ordered list of rows, oldest at the top, and renders it through a
 * RecyclerView. Besides incoming and outgoing messages, the list holds date separator rows and
 * operator header rows. insertMessage adds these while prepending older history, and addMessage
 * adds them while appending new messages. Each side tracks its own last date, operator and color
 * slot in the oldest* and newest* fields, so both can work on the same list. Binding aligns and
 * colors each row by type and theme, asks the callback to mark unread incoming messages, and
 * offers retry or delete for outgoing messages that failed to send. The owner reports delivery
 * results through setError, removeUnconfirmed and setRead, which find rows by id.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    @NonNull
    private final LayoutInflater lInflater;

    /**
     * Rows in display order, with index 0 as the top (oldest) row; message, date and operator rows
     * share this list, so every position passed to a notify call counts all of them.
     */
    @NonNull
    private final ArrayList<ChatMessage> messages = new ArrayList<>();

    @NonNull
    private final Context ctx;

    @NonNull
    private final ChatAdapterCallback callback;

    /**
     * First index into inColors and outColors: 0 selects the day colors and 1 the night colors, so
     * only 0 or 1 is valid.
     */
    private final int theme;

    /**
     * Incoming bubble colors indexed [theme][colorIndex]; the five slots per theme are cycled so
     * that neighbouring operator groups get different colors.
     */
    private final int[][] inColors;

    private final int[] outColors;

    private final int bigMargin;

    private final int smallMargin;

    /**
     * Dates of the top-most and bottom-most date groups seen so far; insertMessage compares
     * against the first and addMessage against the second.
     */
    private String oldestDate, newestDate;

    /**
     * Operators of the top-most and bottom-most operator groups, used to decide when a new
     * operator header row is needed on each side.
     */
    private String oldestOperator, newestOperator;

    /**
     * Color slots of those groups. The oldest slot moves up and the newest moves down through
     * 0..4, so groups growing in both directions keep alternating colors; -1 means no top group
     * has been colored yet.
     */
    private int oldestColorIndex = -1, newestColorIndex = 0;

    /**
     * When false, no date rows are created and insertMessage puts new rows at index 0 instead of
     * 1.
     */
    boolean showDates;

    /**
     * Resolves all colors and margins once, so binding only has to index arrays.
     */
    ChatAdapter(@NonNull Context context, int theme, boolean showDates, @NonNull ChatAdapterCallback callback) {
        ctx = context;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
        this.showDates = showDates;

        // background colors
        inColors = new int[2][5];
        // The theme-aware getColor overload exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            inColors[0][0] = context.getResources().getColor(R.color.chatBackgroundInDay1, context.getTheme());
            inColors[0][1] = context.getResources().getColor(R.color.chatBackgroundInDay2, context.getTheme());
            inColors[0][2] = context.getResources().getColor(R.color.chatBackgroundInDay3, context.getTheme());
            inColors[0][3] = context.getResources().getColor(R.color.chatBackgroundInDay4, context.getTheme());
            inColors[0][4] = context.getResources().getColor(R.color.chatBackgroundInDay5, context.getTheme());

            inColors[1][0] = context.getResources().getColor(R.color.chatBackgroundInNight1, context.getTheme());
            inColors[1][1] = context.getResources().getColor(R.color.chatBackgroundInNight2, context.getTheme());
            inColors[1][2] = context.getResources().getColor(R.color.chatBackgroundInNight3, context.getTheme());
            inColors[1][3] = context.getResources().getColor(R.color.chatBackgroundInNight4, context.getTheme());
            inColors[1][4] = context.getResources().getColor(R.color.chatBackgroundInNight5, context.getTheme());
        }
        else {
            inColors[0][0] = context.getResources().getColor(R.color.chatBackgroundInDay1);
            inColors[0][1] = context.getResources().getColor(R.color.chatBackgroundInDay2);
            inColors[0][2] = context.getResources().getColor(R.color.chatBackgroundInDay3);
            inColors[0][3] = context.getResources().getColor(R.color.chatBackgroundInDay4);
            inColors[0][4] = context.getResources().getColor(R.color.chatBackgroundInDay5);

            inColors[1][0] = context.getResources().getColor(R.color.chatBackgroundInNight1);
            inColors[1][1] = context.getResources().getColor(R.color.chatBackgroundInNight2);
            inColors[1][2] = context.getResources().getColor(R.color.chatBackgroundInNight3);
            inColors[1][3] = context.getResources().getColor(R.color.chatBackgroundInNight4);
            inColors[1][4] = context.getResources().getColor(R.color.chatBackgroundInNight5);
        }

        outColors = new int[2];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outColors[0] = context.getResources().getColor(R.color.chatBackgroundOutDay, context.getTheme());
            outColors[1] = context.getResources().getColor(R.color.chatBackgroundOutNight, context.getTheme());
        }
        else {
            outColors[0] = context.getResources().getColor(R.color.chatBackgroundOutDay);
            outColors[1] = context.getResources().getColor(R.color.chatBackgroundOutNight);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi / 160 is integer division, so the factor is truncated: 480 dpi gives 3, with
        // margins of 18 and 72 px, and 240 dpi gives 1, with margins of 6 and 24 px.
        smallMargin = (metrics.densityDpi / 160) * 6;
        bigMargin = (metrics.densityDpi / 160) * 24;
        // Empty strings rather than null, so the first incoming message on either side is compared
        // against "" and gets an operator header unless its operator is also empty.
        oldestOperator = newestOperator = "";

        this.callback = callback;
    }

    /**
     * Every row uses the same layout and binding shows or hides its parts by message type, so
     * viewType is not used.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = lInflater.inflate(R.layout.chat_message, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Holders are recycled between rows of any type, so each branch sets the visibility, drawables
     * and layout params that its type needs.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {

        ChatMessage message = messages.get(position);
        // Only unread incoming messages consult the callback; its result is stored, so once it
        // returns true the callback is not asked again for that message.
        if (message.type == ChatMessage.IN && !message.isRead) {
            // check read state for incoming messages only
            message.isRead = callback.onRead(message.id);
        }

        // params for relative layout of message-holder
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Clears checkmarks left by a recycled outgoing row; only confirmed outgoing messages set
        // them again below.
        viewHolder.tvTime.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

        // Incoming and operator rows sit on the left with a wide right margin, outgoing rows sit
        // on the right, and date rows are centered.
        if (message.type == ChatMessage.IN || message.type == ChatMessage.OPERATOR) {
            // left-aligned
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(smallMargin, 0, bigMargin, 0);
            viewHolder.ivStatus.setVisibility(View.GONE);
        }
        else if (message.type == ChatMessage.OUT) {
            // right-aligned
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMargins(smallMargin, 0, smallMargin, 0);
            // The status icon is shown for pending or failed sends: a problem icon that opens the
            // retry/delete dialog on failure, otherwise a sync icon with no click action.
            if (!message.isConfirmed || message.errorSending) {
                viewHolder.ivStatus.setVisibility(View.VISIBLE);
                if (message.errorSending) {
                    viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_sync_problem_18dp));

                    // set listener for retry option
                    viewHolder.ivStatus.setOnClickListener(v -> {

                        // The order of the dialog items defines the choices: index 0 is retry and
                        // index 1 is delete.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                        ArrayList<CharSequence> items = new ArrayList<>();
                        items.add(ctx.getString(R.string.send_message_retry));
                        items.add(ctx.getString(R.string.send_message_delete));

                        builder.setItems(items.toArray(new CharSequence[0]), (dialog, which) -> {

                            if (which == 0) {
                                // retry
                                if (callback != null) {
                                    // A retried message gets a fresh id from the clock, so later
                                    // setError, removeUnconfirmed or setRead calls for the resend
                                    // match the new id, and the position lookup below must use
                                    // that updated id.
                                    message.id = System.currentTimeMillis();
                                    message.errorSending = false;
                                    // catch event for parent
                                    callback.onResend(message.id, message.message);
                                    // refresh view
                                    ChatAdapter.this.notifyItemChanged(ChatAdapter.this.getPosition(message.id));
                                }
                            }
                            else if (which == 1) {
                                // delete
                                for (int i = messages.size() - 1; i >= 0; i--) {
                                    // Searches from the bottom and removes only the first
                                    // unconfirmed row with this message's id.
                                    if (messages.get(i).id == message.id && !messages.get(i).isConfirmed) {
                                        messages.remove(i);
                                        ChatAdapter.this.notifyItemRemoved(i);
                                        break;
                                    }
                                }
                            }
                        });

                        builder.create().show();
                    });
                }
                else {
                    // Drops any retry listener that a recycled holder may still carry from a
                    // failed message.
                    viewHolder.ivStatus.setOnClickListener(null);
                    viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_sync_18dp));
                }
            }
            else {
                // hide icon
                viewHolder.ivStatus.setVisibility(View.GONE);
                // For a confirmed outgoing message, a double check is drawn at the start of the
                // time text when it has been read, and a single check otherwise.
                if (message.isRead) {
                    // show "read"
                    viewHolder.tvTime.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check_double_18dp, 0, 0, 0);
                }
                else {
                    viewHolder.tvTime.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check_18dp, 0, 0, 0);
                }
            }
        }
        else {
            // centered
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.setMargins(0, 0, 0, 0);
            viewHolder.ivStatus.setVisibility(View.GONE);
        }
        viewHolder.llFrame.setLayoutParams(params);

        if (message.type == ChatMessage.IN || message.type == ChatMessage.OUT) {
            viewHolder.tvTime.setVisibility(View.VISIBLE);
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
            viewHolder.tvDate.setVisibility(View.GONE);
            viewHolder.llFrame.setBackground(ContextCompat.getDrawable(ctx, R.drawable.chat_message_bg));
            // The cast expects chat_message_bg to be a shape drawable. Its fill is then set per
            // row: incoming rows by theme and the message's color slot, outgoing rows by theme
            // only.
            GradientDrawable bg = (GradientDrawable) viewHolder.llFrame.getBackground();
            if (message.type == ChatMessage.IN) {
                bg.setColor(inColors[theme][message.colorIndex]);
            }
            else {
                bg.setColor(outColors[theme]);
            }
            viewHolder.tvMessage.setText(message.message);
            viewHolder.tvTime.setText(message.time);
        }
        else if (message.type == ChatMessage.DATE) {
            // Date rows show only tvDate and drop the bubble background; the date text is carried
            // in the message field.
            viewHolder.tvTime.setVisibility(View.GONE);
            viewHolder.tvMessage.setVisibility(View.GONE);
            viewHolder.tvDate.setVisibility(View.VISIBLE);
            ((RelativeLayout) viewHolder.llFrame.getParent()).setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
            viewHolder.llFrame.setBackground(null);
            viewHolder.tvDate.setText(message.message);
        }
        else if (message.type == ChatMessage.OPERATOR) {
            // Operator headers show the operator name, with no time, in a bubble tinted with the
            // group's color slot.
            viewHolder.tvTime.setVisibility(View.GONE);
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
            viewHolder.tvDate.setVisibility(View.GONE);
            ((RelativeLayout) viewHolder.llFrame.getParent()).setBackgroundColor(ctx.getResources().getColor(android.R.color.transparent));
            viewHolder.llFrame.setBackground(ContextCompat.getDrawable(ctx, R.drawable.chat_message_bg));
            GradientDrawable bg = (GradientDrawable) viewHolder.llFrame.getBackground();
            bg.setColor(inColors[theme][message.colorIndex]);
            viewHolder.tvMessage.setText(message.message);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Prepends an older message at the top. It adds a date row above it when its date differs from
     * the current top date, and an operator header when its operator differs from the top group.
     * Calls should go from newer to older so the top-side state stays consistent; newDate and
     * newOperator must not be null.
     */
    void insertMessage(@NonNull ChatMessage message, String newDate, String newOperator) {

        // force write info for first message
        if (messages.size() == 0) {
            // Seeds the bottom-side state, so a later addMessage with the same date and operator
            // adds no duplicate separator.
            newestDate = newDate;
            newestOperator = newOperator;
        }

        // remember whether the date has changed
        boolean dateChanged = false;

        // check new date
        if (!newDate.equals(oldestDate)) {
            dateChanged = true;
        }

        if (dateChanged) {
            if (showDates) {
                // The date row's id is Long.MAX_VALUE minus the message id; for example, message
                // id 1000 gives Long.MAX_VALUE - 1000.
                ChatMessage msg = new ChatMessage(Long.MAX_VALUE - message.id, newDate, "", ChatMessage.DATE, 0, false);
                messages.add(0, msg);
                ChatAdapter.this.notifyItemInserted(0);
            }
            oldestDate = newDate;
        }

        // messages are inserted below the date at the top of the list
        int top = showDates ? 1 : 0;
        // Example with dates shown: for the list [DATE d, OP A, IN a1], an older IN from A finds
        // OP A at 1, which equals top, so it is inserted at 2, between the header and a1. If a new
        // date row was just added, OP A sits at 2, is moved to 1, and the message again goes to 2.
        int positionToInsert;
        if (message.type == ChatMessage.IN) {
            // find the topmost operator header; reuse it only if it belongs to the same operator
            int operatorPosition = -1;
            // Only the first operator row from the top is considered; the loop stops there whether
            // or not it matches.
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).type == ChatMessage.OPERATOR) {
                    if (messages.get(i).message.equals(newOperator)) {
                        operatorPosition = i;
                    }
                    break;
                }
            }
            // A header already right below the date (or at the top when dates are hidden) is in
            // place. A matching header found lower down is moved to that slot.
            if (operatorPosition > top) {
                // move the matching header right below the date
                ChatMessage msg = messages.get(operatorPosition);
                messages.remove(operatorPosition);
                messages.add(top, msg);
                ChatAdapter.this.notifyItemMoved(operatorPosition, top);
            }
            // Incoming messages go directly below their header. The index is fixed before any new
            // header is added at top; that header then takes index top, so the message still lands
            // right below it.
            positionToInsert = top + 1;
        }
        else {
            // Outgoing messages go directly below the date row, above any operator header.
            positionToInsert = top;
        }

        // if required, add id of operator to divide answers
        if (message.type == ChatMessage.IN && !newOperator.equals(oldestOperator)) {
            // Each new top group takes the next color slot, wrapping from 4 to 0, so starting from
            // -1 the first top group gets 0. The message below takes max(oldestColorIndex, 0), so
            // messages placed before any header get slot 0.
            oldestColorIndex++;
            if (oldestColorIndex > 4) {
                oldestColorIndex = 0;
            }
            oldestOperator = newOperator;
            ChatMessage msg = new ChatMessage(0, newOperator, "", ChatMessage.OPERATOR, oldestColorIndex, false);
            messages.add(top, msg);
            ChatAdapter.this.notifyItemInserted(top);
        }

        // finally, add the message
        message.colorIndex = Math.max(oldestColorIndex, 0);
        messages.add(positionToInsert, message);

        // notify about insertion of item
        ChatAdapter.this.notifyItemInserted(positionToInsert);
    }

    /**
     * Appends a newer message at the bottom. It adds a date row when a non-empty date differs from
     * the bottom date, and an operator header when the operator differs from the bottom group. On
     * an empty list it also seeds the top-side date and operator, so insertMessage continues the
     * same groups.
     */
    void addMessage(@NonNull ChatMessage message, String newDate, String newOperator) {

        // force write info for first message
        boolean first = messages.size() == 0;
        if (first) {
            oldestDate = newDate;
            oldestOperator = newOperator;
        }

        // remember whether the date has changed
        boolean dateChanged = false;

        // check new date
        if (!newDate.equals("") && !newDate.equals(newestDate)) {
            dateChanged = true;
        }

        // An empty date never produces a date row here and leaves newestDate unchanged.
        if (dateChanged) {
            if (showDates) {
                ChatMessage msg = new ChatMessage(Long.MAX_VALUE - message.id, newDate, "", ChatMessage.DATE, 0, false);
                messages.add(msg);
                ChatAdapter.this.notifyItemInserted(messages.size() - 1);
            }
            newestDate = newDate;
        }

        // if required, add id of operator to divide answers
        if (message.type == ChatMessage.IN && !newOperator.equals(newestOperator)) {
            // Bottom groups walk the color slots downward, wrapping from 0 to 4, so starting from
            // 0 the first bottom group gets 4 and the next gets 3.
            newestColorIndex--;
            if (newestColorIndex < 0) {
                newestColorIndex = 4;
            }
            newestOperator = newOperator;
            ChatMessage msg = new ChatMessage(0, newOperator, "", ChatMessage.OPERATOR, newestColorIndex, false);
            messages.add(msg);
            ChatAdapter.this.notifyItemInserted(messages.size() - 1);
        }

        // finally, add the message
        message.colorIndex = Math.max(newestColorIndex, 0);
        // Example: if the first message is an IN from A, its header and the message both take slot
        // 4; copying that into oldestColorIndex means an older message from B inserted later gets
        // slot 0, unlike A.
        if (first && message.type == ChatMessage.IN) {
            oldestColorIndex = message.colorIndex;
        }
        messages.add(message);

        // notify about insertion of item
        ChatAdapter.this.notifyItemInserted(messages.size() - 1);
    }

    /**
     * Returns the id of the top-most incoming or outgoing row, skipping date and operator rows, or
     * 0 when there is none.
     */
    long getOldestMessageId() {
        for (ChatMessage message : messages) {
            if (message.type == ChatMessage.IN || message.type == ChatMessage.OUT) {
                return message.id;
            }
        }
        return 0;
    }

    /**
     * Linear search from the top that returns the first row with this id, or -1. Operator rows all
     * have id 0, so a search for 0 can hit one of them.
     */
    int getPosition(long id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions past the end return 0 instead of throwing.
     */
    @Override
    public long getItemId(int position) {
        if (position < messages.size()) {
            return messages.get(position).id;
        }
        return 0;
    }

    /**
     * Marks the bottom-most unconfirmed row with this id as failed and rebinds it, which shows the
     * retry icon. Confirmed rows and unknown ids are ignored, and the Long is unboxed for the
     * comparison, so null throws.
     */
    public void setError(Long id) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (message.id == id && !message.isConfirmed) {
                message.errorSending = true;
                ChatAdapter.this.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes the bottom-most unconfirmed row with this id; confirmed rows are left in place.
     */
    void removeUnconfirmed(Long id) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (message.id == id && !message.isConfirmed) {
                messages.remove(i);
                ChatAdapter.this.notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Walks up from the bottom and marks exactly one row as read: the first whose id is at most
     * id. Rows above it keep their current read flag.
     */
    public void setRead(Long id) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            if (message.id <= id) {
                message.isRead = true;
                ChatAdapter.this.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Resets the list and the tracking state on both sides: dates and operators become empty
     * strings and color slots return to their starting values. The next message with a non-empty
     * date or operator therefore starts a new date row and header.
     */
    public void clear() {
        int size = messages.size();
        messages.clear();
        oldestOperator = oldestDate = newestDate = newestOperator = "";
        oldestColorIndex = -1;
        newestColorIndex = 0;
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Keeps only the bottom size rows and drops the rest from the top; for example, 50 rows with
     * size 20 removes rows 0 to 29 and notifies a range of 30 starting at 0. size should not
     * exceed the current row count.
     */
    public void resize(int size) {

        if (size < 0) return;

        int currentSize = messages.size();
        if (size == 0) {
            messages.clear();
        }
        else {
            messages.subList(0, currentSize - size).clear();
            // dates and operator ids might remain, use clear() for total reset
        }
        notifyItemRangeRemoved(0, currentSize - size);
    }

    /**
     * Implemented by the owner. onRead is called when an unread incoming message is bound and
     * returns whether it now counts as read; onResend receives the new id and the text of a
     * message the user chose to retry.
     */
    interface ChatAdapterCallback {
        boolean onRead(long id);

        void onResend(long id, String message);
    }

    /**
     * One list row, bound according to type; only IN and OUT rows are real messages. For DATE
     * rows, message holds the date text, and for OPERATOR rows it holds the operator name.
     */
    static class ChatMessage {

        static final int IN = 1;

        static final int OUT = 2;

        static final int DATE = 3;

        static final int OPERATOR = 4;

        long id;

        @NonNull
        String message;

        @NonNull
        String date;

        @NonNull
        String time;

        int type;

        /**
         * Index 0..4 into the second dimension of inColors; read only for IN and OPERATOR rows.
         */
        int colorIndex = 0;

        boolean isRead;

        /**
         * Defaults to true, so a message shows a pending or error icon only after this flag is
         * cleared.
         */
        boolean isConfirmed = true;

        boolean errorSending = false;

        ChatMessage() {
            super();
        }

        ChatMessage(long id, @NonNull String message, @NonNull String time, int type, int colorIndex, boolean isRead) {
            this.id = id;
            this.message = message;
            this.time = time;
            this.type = type;
            this.colorIndex = colorIndex;
            this.isRead = isRead;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        LinearLayout llFrame;

        @NonNull
        TextView tvMessage;

        @NonNull
        TextView tvTime;

        @NonNull
        TextView tvDate;

        @NonNull
        ImageView ivStatus;

        /**
         * Looks up the child views of chat_message by id once, so binding does not search the view
         * hierarchy again.
         */
        ViewHolder(@NonNull View view) {
            super(view);
            llFrame = view.findViewById(R.id.llChatMessage);
            tvMessage = view.findViewById(R.id.tvChatMessage);
            tvTime = view.findViewById(R.id.tvMessageTime);
            tvDate = view.findViewById(R.id.tvMessageDate);
            ivStatus = view.findViewById(R.id.ivMsgStatus);
        }
    }
}
