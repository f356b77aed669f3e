/*
 * Feeds a RecyclerView with the driver's orders, keeping three lists: the full list, the filtered
 * and sorted rows on screen, and the filtered target list the screen is moving toward.
 * setOrdersList swaps in a new full list at once but applies it to the visible rows only in a task
 * run 200 ms later, which removes and inserts rows one by one and then re-sorts with
 * DistanceComparator. sortList reschedules itself every second while any order still has remaining
 * driver time. Each bound row shows status, distance, price and an HTML option line. A tap goes
 * through chooseOrder, which sends a reserve_order message and opens the arrival-time dialog,
 * hands the order to the Callbacks, or plays an error sound with an alert.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class BoxAdapter extends RecyclerView.Adapter<BoxAdapter.ViewHolder>
{
    /**
     * Hosting activity, read on binds and taps for the colour schema, the current order, the
     * shared preferences and the service object.
     */
    private final MainMaterialActivity act;
    /**
     * Used only to show TimeToArrive_DialogFragment from chooseOrder.
     */
    private final FragmentManager fm;
    /**
     * Application context taken from the activity, used for string and colour resource lookups.
     */
    private final Context ctx;
    private final LayoutInflater lInflater;
    /**
     * One params object shared by every address row built in onBindViewHolder: full width, height
     * wrapping its content.
     */
    private final LinearLayout.LayoutParams addressesLayoutParams;
    /**
     * Last error dialog from chooseOrder; its close button dismisses through this field, so a
     * newer alert replaces the reference.
     */
    private AlertDialog alert;
    private final Callbacks callbacks;
    /**
     * Shared by all rows: the row's tag holds the order id set in onBindViewHolder, and the click
     * stores it before running chooseOrder.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selected_order_id = (Long) v.getTag();
            chooseOrder(selected_order_id);
        }
    };
    /**
     * ALL shows every order; MINE, NEW and DEFERRED match the three buckets used by
     * getOrdersFiltered and updateCounts; ZONE keeps NEW-bucket orders whose creation stop zone
     * equals filterStopId.
     */
    enum OrdersFilterMode { ALL, MINE, NEW, DEFERRED, ZONE }
    private OrdersFilterMode filterMode = OrdersFilterMode.ALL;
    /**
     * Stop zone id for ZONE mode; -1 until setFilterMode supplies one.
     */
    private long filterStopId = -1;
    /**
     * Bucket sizes over the full list, refreshed by updateCounts; in this class only the NEW,
     * DEFERRED and MINE keys are written.
     */
    private final HashMap<OrdersFilterMode, Integer> filteredCounts = new HashMap<OrdersFilterMode, Integer>();
    /**
     * Unfiltered list from the last setOrdersList call; the constructor copies its input, but
     * later lists are kept as passed.
     */
    private volatile ArrayList<Order> currentOrdersAll;
    /**
     * The rows on screen; getItemCount, getItemId and binding read it, while setFilterMode,
     * replaceItem, the delayed diff in setOrdersList and sortList replace or edit it.
     */
    private volatile ArrayList<Order> currentOrders;
    /**
     * Filtered target list for the next delayed diff; until that diff runs it can hold orders not
     * yet on screen.
     */
    private volatile ArrayList<Order> newOrdersPending;
    private final Handler handler;
    /**
     * True between scheduling a diff in setOrdersList and finishing it, so further lists within
     * the 200 ms window only update newOrdersPending and are applied by the one pending run.
     */
    private boolean isChangesPending = false;
    /**
     * Single comparator instance used both for full sorts and for picking insert positions, so
     * both agree on row order.
     */
    private final Comparator<Order> distanceComparator = new DistanceComparator();

    /**
     * Id of the last tapped row or of the order confirmed with its default button.
     */
    long selected_order_id;

    /**
     * Set by chooseOrder to the tapped order found in the full list, or null if the id is no
     * longer there.
     */
    Order selected_order;

    /**
     * Copies the incoming orders, so later changes to the caller's list do not reach
     * currentOrdersAll. At start newOrdersPending is the same list object as currentOrders, and
     * the Handler binds to the looper of the calling thread.
     */
    BoxAdapter(MainMaterialActivity act,FragmentManager fm, ArrayList<Order> orders, Callbacks callbacks) {
        this.act = act;
        this.fm = fm;
        this.ctx = act.getApplicationContext();
        this.currentOrdersAll = new ArrayList<>(orders.size());
        this.currentOrdersAll.addAll(orders);
        this.currentOrders = getOrdersFiltered(currentOrdersAll, filterMode, filterStopId);
        this.newOrdersPending = currentOrders;
        updateCounts();
        this.callbacks = callbacks;
        this.lInflater = LayoutInflater.from(act);
        this.addressesLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
        handler = new Handler();
    }

    /**
     * Re-filters the full list for a new mode or zone, sorts it and redraws everything; calling it
     * again with the same mode and stop id does nothing.
     */
    void setFilterMode(OrdersFilterMode mode, long stop_id)
    {
        if (mode == filterMode && stop_id == filterStopId) return;
        filterMode = mode;
        filterStopId = stop_id;
        currentOrders = getOrdersFiltered(currentOrdersAll, filterMode, filterStopId);
        sortList();
        newOrdersPending = currentOrders;
        notifyDataSetChanged();
    }

    OrdersFilterMode getFilterMode() {
        return filterMode;
    }

    /**
     * Looks up a row's views once; schema 0 picks dark text and the day quote icon, any other
     * value light text and the night icon.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        View parent;
        ImageView orderIcon;
        LinearLayout llAddresses;
        TextView optionsText;
        TextView fixPriceText;
        TextView driverTimeText;
        Button default_btn;
        ImageView soundImageView;
        TextView defferedTimeText;
        View statusIndicator;
        TextView distanceToGet;
        TextView comment;
        View anim;

        ViewHolder(View viewI, int selected_schema)
        {
            super(viewI);
            parent = viewI.findViewById(R.id.clParent);
            anim = viewI.findViewById(R.id.vAnim);
            orderIcon = viewI.findViewById(R.id.order_icon);
            llAddresses = viewI.findViewById(R.id.llAddresses);
            optionsText = viewI.findViewById(R.id.optionsTextRow);
            fixPriceText = viewI.findViewById(R.id.fixPriceStr);
            driverTimeText = viewI.findViewById(R.id.driver_time);
            default_btn = viewI.findViewById(R.id.default_btn);
            soundImageView = viewI.findViewById(R.id.soundImageView);
            defferedTimeText = viewI.findViewById(R.id.tvDefferedTime);
            statusIndicator = viewI.findViewById(R.id.vStatusIndicator);
            distanceToGet = viewI.findViewById(R.id.tvDistance);
            comment = viewI.findViewById(R.id.commentStr);

            if(selected_schema == 0) {
                fixPriceText.setTextColor(Color.BLACK);
                optionsText.setTextColor(0xff336633);
                comment.setTextColor(0xff222222);
                comment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_day, 0, 0, 0);
            }
            else {
                fixPriceText.setTextColor(Color.WHITE);
                optionsText.setTextColor(0xff99dd99);
                comment.setTextColor(Color.WHITE);
                comment.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_quote_night, 0, 0, 0);
            }
        }
    }

    /**
     * Orders rows for display; a negative result puts order1 higher in the list.
     */
    public static class DistanceComparator implements Comparator<Order>
    {
        public int compare(Order order1, Order order2)
        {
            // Maps status to a rank: a deferred order counts as 0 until the driver has a receive
            // time and as 1 after; any other order ranks by its raw status.
            int st1 = order1.status==CommonFunctions.STATUS_DEFERRED?(order1.driver_receive_time==0?0:1):order1.status;
            int st2 = order2.status==CommonFunctions.STATUS_DEFERRED?(order2.driver_receive_time==0?0:1):order2.status;

            // Auto-taken orders that are taken and have no boarding time go above everything else.
            boolean begA1 = order1.isAutotake && (order1.status == CommonFunctions.STATUS_TAKEN) && (order1.boarding_time == 0);
            boolean begA2 = order2.isAutotake && (order2.status == CommonFunctions.STATUS_TAKEN) && (order2.boarding_time == 0);
            // Beyond the auto-take case a higher rank sorts first, and two orders sharing a rank
            // other than 0 or 1 compare as equal.
            if (begA1 != begA2)
            {
                if (begA2) return 1;
                else return -1;
            }
            else if (st1 < st2)
                return 1;
            else if (st1 > st2)
                return -1;
            else
            {
                // Rank 1 sorts by earliest effective time: order_time when set, else
                // driver_receive_time plus 60 times boarding_time. Example: received at 1000 with
                // boarding 5 gives 1300, which comes after an order with order_time 1200.
                if (st1 == 1)
                {
                    long a = order1.order_time > 0 ? order1.order_time : order1.driver_receive_time + 60 * order1.boarding_time;
                    long b = order2.order_time > 0 ? order2.order_time : order2.driver_receive_time + 60 * order2.boarding_time;
                    if(a > b) return 1;
                    else if(a < b) return -1;
                    else return 0;
                }
                else if (st1 == 0)
                {
                    // Rank 0: operator-offered orders first; then orders without order_time come
                    // before those with one.
                    if(order2.offeredByOperator && !order1.offeredByOperator)
                        return 1;
                    else if(!order2.offeredByOperator && order1.offeredByOperator)
                        return -1;
                    else if (order2.order_time == 0 && order1.order_time == 0)
                    {
                        // Among orders with no order_time, a bigger rush increase comes first
                        // because the arguments are swapped; then shorter distance_to_get first,
                        // with a zero distance placed after any known one.
                        int cmp = TDecimal.compare(order2.increase_rush_order, order1.increase_rush_order);
                        if (cmp != 0) return cmp;
                        else
                        if (order1.distance_to_get == order2.distance_to_get)
                        {
                            // Equal distances of zero fall back to id, larger id first; equal
                            // nonzero distances are ties.
                            if(order1.distance_to_get == 0.0f) {
                                if (order1.id > order2.id) return -1;
                                else return 1;
                            }
                            else
                                return 0;
                        }
                        else if (order1.distance_to_get == 0) return 1;
                        else if (order2.distance_to_get == 0) return -1;
                        else
                        if (order1.distance_to_get > order2.distance_to_get) return 1;
                        else return -1;
                    }
                    else if (order2.order_time != 0 && order1.order_time == 0)
                        return 1;
                    else if (order2.order_time == 0)
                        return -1;
                    else
                    {
                        // Both orders have an order_time: the earliest comes first.
                        if (order1.order_time > order2.order_time) return 1;
                        else if (order1.order_time < order2.order_time) return -1;
                        else return 0;
                    }
                }
                else
                    return 0;
            }
        }

        /**
         * Reports no comparator as equal to this one, itself included.
         */
        @Override
        public boolean equals(Object o) {
            return false;
        }
    }

    /**
     * Implemented by the host; this adapter calls onConfirmOrder from a row's default button and
     * onOrderChosen from chooseOrder, and passes the object on to TimeToArrive_DialogFragment.
     */
    public interface Callbacks
    {
        void onConfirmOrder(Order order, int min, boolean flag);
        void onOrderChosen(Order order, boolean a_send_conf_to_server);
        void onChooseTimeDialogShow(Order order, TimeToArrive_DialogFragment dlg);
        void onChooseTimeDialogClose(Order order);
        void onSpecifyOrderTime(Order order, int min);
    }

    /**
     * Matches by reference, not id, so a row is refreshed only if the same Order object is on
     * screen; every matching position is notified.
     */
    public void orderChanged(Order order) {
        for (int i = 0; i < currentOrders.size(); i++) {
            if (order == currentOrders.get(i))
                notifyItemChanged(i);
        }
    }

    /**
     * Swaps by reference at the same position, without re-sorting.
     */
    public void replaceItem(Order o1, Order o2) {
        for (int i = 0; i < currentOrders.size(); i++) {
            if (o1 == currentOrders.get(i)) {
                currentOrders.set(i, o2);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Returns the filtered target list, which may run up to 200 ms ahead of the rows shown.
     */
    ArrayList<Order> getCurrentOrders() {
        return newOrdersPending;
    }

    /**
     * Returns the live map, not a copy, so its values change with each updateCounts.
     */
    HashMap<OrdersFilterMode, Integer> getFilteredCounts() {
        return filteredCounts;
    }

    /**
     * Always returns a new list, even for ALL. Each order falls in exactly one bucket: MINE when
     * its status is above STATUS_NEW and not deferred, or deferred with a driver receive time;
     * else DEFERRED when it has an order_time; else NEW. ZONE further limits the NEW bucket to the
     * given stop zone id.
     */
    private static ArrayList<Order> getOrdersFiltered
            (ArrayList<Order> allItems, OrdersFilterMode filterMode, long stopId)
    {
        ArrayList<Order> result = new ArrayList<>();
        if (filterMode == OrdersFilterMode.ALL) {
            result.addAll(allItems);
            return result;
        }
        for (Order order : allItems) {
            if (order.status > CommonFunctions.STATUS_NEW && order.status != CommonFunctions.STATUS_DEFERRED ||
                    order.status == CommonFunctions.STATUS_DEFERRED && order.driver_receive_time != 0)
            {
                if (filterMode == OrdersFilterMode.MINE) result.add(order);
            }
            else if(order.order_time != 0) {
                if (filterMode == OrdersFilterMode.DEFERRED) result.add(order);
            }
            else {
                if (filterMode == OrdersFilterMode.NEW)
                    result.add(order);
                else if (filterMode == OrdersFilterMode.ZONE && order.create_stop_zone_id == stopId)
                    result.add(order);
            }
        }
        return result;
    }

    /**
     * Uses the same three-way split as getOrdersFiltered over the whole list, so the counts ignore
     * the current filter; a list of one MINE-bucket order and two fresh orders gives MINE 1,
     * DEFERRED 0, NEW 2.
     */
    private void updateCounts()
    {
        int newOrdersCount = 0;
        int deferredOrdersCount = 0;
        int myOrdersCount = 0;
        for (Order order : currentOrdersAll) {
            if (order.status > CommonFunctions.STATUS_NEW && order.status != CommonFunctions.STATUS_DEFERRED ||
                    order.status == CommonFunctions.STATUS_DEFERRED && order.driver_receive_time != 0 )
                myOrdersCount++;
            else if (order.order_time != 0)
                deferredOrdersCount++;
            else
                newOrdersCount++;
        }
        filteredCounts.put(OrdersFilterMode.NEW, newOrdersCount);
        filteredCounts.put(OrdersFilterMode.DEFERRED, deferredOrdersCount);
        filteredCounts.put(OrdersFilterMode.MINE, myOrdersCount);
    }

    /**
     * The full list and counts change at once, but rows change only in a task run 200 ms later;
     * calls in between just replace the target list, and the single pending task applies the
     * latest one.
     */
    void setOrdersList(ArrayList<Order> newOrdersAll)
    {
        currentOrdersAll = newOrdersAll;
        newOrdersPending = getOrdersFiltered(currentOrdersAll, filterMode, filterStopId);
        updateCounts();
        if(isChangesPending)
            return;
        isChangesPending = true;
        handler.postDelayed(() -> {

            // Every shown position starts marked for removal; positions whose Order object is also
            // in the target list are then unmarked, and target orders not shown yet are collected
            // for insertion.
            ArrayList<Order> ordersToInsert = new ArrayList<>();
            ArrayList<Integer> ordersToRemovePosition = new ArrayList<>(currentOrders.size());
            for(int i=0;i<currentOrders.size();i++)
                ordersToRemovePosition.add(i);
            for(Order nOrder: newOrdersPending) {
                boolean isOrderFound = false;
                // j is an Integer, so remove(j) below calls remove(Object) and deletes the
                // position value j from the list, not the entry at index j.
                for (Integer j = 0; j < currentOrders.size(); j++) {
                    if (currentOrders.get(j) == nOrder) {
                        ordersToRemovePosition.remove(j);
                        isOrderFound = true;
                        break;
                    }
                }
                if(!isOrderFound)
                    ordersToInsert.add(nOrder);
            }
            // Positions were added in ascending order, so walking from the end removes higher
            // indices first and the lower indices stay valid.
            for (int i = ordersToRemovePosition.size()-1;i >= 0; i--)
            {
                int orderToRemovePos = ordersToRemovePosition.get(i);
                if (orderToRemovePos < currentOrders.size()) {
                    currentOrders.remove(orderToRemovePos);
                    notifyItemRemoved(orderToRemovePos);
                }
            }

            for(Order nOrder: ordersToInsert) {
                // Each new order goes before the first shown order it sorts ahead of, or at the
                // end if none. Example: with no auto-taken orders, inserting a rank 1 order into
                // ranks [2, 0] lands at index 1.
                int ordersToInsertPos = currentOrders.size();
                for(int i=0; i<currentOrders.size(); i++) {
                    if(distanceComparator.compare(nOrder, currentOrders.get(i)) < 0) {
                        ordersToInsertPos = i;
                        break;
                    }
                }
                currentOrders.add(ordersToInsertPos, nOrder);
                notifyItemInserted(ordersToInsertPos);
            }
            // The flag is cleared before the final full sort, which settles rows whose neighbours
            // changed during the removes and inserts.
            isChangesPending = false;
            sortList();
        }, 200);
    }

    /**
     * Returns null past the end instead of throwing; onBindViewHolder treats null as a stale row.
     */
    private Object getItem(int position) {
        if (position < currentOrders.size())
            return currentOrders.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are order ids.
        return currentOrders.get(position).id;
    }

    @Override
    public int getItemCount() {
        return  currentOrders.size();
    }

    @NonNull
    @Override
    public BoxAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = lInflater.inflate(R.layout.order_row, parent, false);
        return new ViewHolder(v, act.selected_schema);
    }

    @Override
    public void onBindViewHolder(@NonNull BoxAdapter.ViewHolder holder, int position) {

        // cur_order is the activity's current order; a row showing it gets the check icon and no
        // default button.
        Order order = getOrder(position);
        Order cur_order = act.getCurrentOrder();
        holder.llAddresses.removeAllViews();
        if (order != null) {
            // Binding a row clears that order's new-order notification whenever the service object
            // exists.
            if(act.talmefenService != null)
                act.talmefenService.removeNewOrderNotification(order.id,true);

            // darkenH becomes 1 if any address needs correction; at the end of binding that shows
            // the sound icon and hides the default button.
            int darkenH = 0;
            for (int i = 0; i < order.addresses.size(); i++) {
                if (order.addresses.get(i).need_correction == 1) {
                    darkenH = 1;
                    break;
                }
            }
            // Remaining driver time in seconds: driver_time minus the seconds since receive_time.
            // Example: driver_time 300 received 120 seconds ago gives 180.
            long cur_driver_time = order.driver_time - ((new Date()).getTime() / 1000 - order.receive_time);

            // Stops any flash left from a recycled row before deciding whether this order flashes.
            holder.anim.clearAnimation();
            //анимация
            if(order.distance_changed) {
                // A changed order flashes the overlay from transparent to half opacity over 500
                // ms, then the listener hides it again.
                Animation animation = new AlphaAnimation(0, 0.5f);
                animation.setDuration(500);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.anim.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.anim.setAlpha(0.5f);
                holder.anim.startAnimation(animation);

            }
            else
                holder.anim.setAlpha(0f);
            // The flag is consumed here so the row flashes once per change; sortList sets it again
            // each second while time remains.
            order.distance_changed = false;
            holder.driverTimeText.setText(String.format(Locale.getDefault(),"%d",cur_driver_time));

            // The quick-accept button shows default_btn minutes and is hidden when that value is 0
            // or the order is the current one.
            if (order.default_btn != 0 && (cur_order == null || order.id != cur_order.id )) {
                String rideTimeStr = order.default_btn + ctx.getResources().getString(R.string.min);
                holder.default_btn.setText(rideTimeStr );
                holder.default_btn.setOnClickListener(v -> {
                    // Reserved orders only show a toast; otherwise the tap remembers the id and
                    // confirms with the default minute count and a false flag.
                    if (order.reserved == 1) {
                        Context ctx = act.getApplicationContext();
                        if (ctx != null)
                            Toast.makeText(ctx,
                                    ctx.getResources().getString(R.string.reserved_str) ,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        selected_order_id = order.id;
                        if (callbacks != null)
                            callbacks.onConfirmOrder(order, order.default_btn, false);
                    }
                });
                holder.default_btn.setVisibility(View.VISIBLE);
            }
            else
                holder.default_btn.setVisibility(View.GONE);

            // Status icon and side colour: a check for the current order, an hourglass for
            // MINE-bucket orders, otherwise a block icon for reserved orders, with the
            // remaining-time text shown only while both times are positive.
            if (cur_order != null && order.id == cur_order.id ) {
                holder.orderIcon.setImageResource(R.drawable.ic_check_24dp);
                holder.statusIndicator.setBackgroundColor(0xff8eb582);
                holder.orderIcon.setVisibility(View.VISIBLE);
                holder.driverTimeText.setVisibility(View.GONE);
            }
            else if (order.status > CommonFunctions.STATUS_NEW && order.status != CommonFunctions.STATUS_DEFERRED ||
                    order.status == CommonFunctions.STATUS_DEFERRED && order.driver_receive_time != 0) {
                holder.orderIcon.setImageResource(R.drawable.ic_hourglass_full_18dp);
                holder.statusIndicator.setBackgroundColor(0xffdca62f);
                holder.orderIcon.setVisibility(View.VISIBLE);
                holder.driverTimeText.setVisibility(View.GONE);
            }
            else {
                holder.statusIndicator.setBackgroundColor(0x00000000);
                if(order.reserved == 1) {
                    holder.orderIcon.setImageResource(R.drawable.ic_block_black_18dp);
                    holder.orderIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.orderIcon.setVisibility(View.GONE);
                }
                if (order.driver_time <= 0 || cur_driver_time <= 0)
                    holder.driverTimeText.setVisibility(View.GONE);
                else
                    holder.driverTimeText.setVisibility(View.VISIBLE);
            }

            // Runs after the block above, so for a new order or an unreceived deferred order this
            // decides icon and time visibility even when it is the current order.
            if(order.status == CommonFunctions.STATUS_NEW || order.status == CommonFunctions.STATUS_DEFERRED && order.driver_receive_time == 0){
                if(order.reserved == 1) {
                    holder.orderIcon.setImageResource(R.drawable.ic_block_black_18dp);
                    holder.orderIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.orderIcon.setVisibility(View.GONE);
                }
                if (order.driver_time <= 0 || cur_driver_time <= 0)
                    holder.driverTimeText.setVisibility(View.GONE);
                else
                    holder.driverTimeText.setVisibility(View.VISIBLE);
            }

            // Background priority: auto-take first, then operator offer, then a deferred
            // background only while the driver has no receive time; anything else is transparent.
            if (order.isAutotake && (order.status == CommonFunctions.STATUS_TAKEN) && (order.boarding_time == 0))
            {
                if(act.selected_schema == 0)
                    holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_autotake_day);
                else
                    holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_autotake_night);
            }
            else if(order.offeredByOperator)
            {
                if(act.selected_schema == 0)
                    holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_offered_day);
                else
                    holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_offered_night);
            }
            else if (order.order_time > 0)
            {
                if(order.driver_receive_time != 0)
                    holder.parent.setBackgroundColor(0x00000000);
                else {if(act.selected_schema == 0) holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_deferred_day);
                    else holder.parent.setBackgroundResource(R.drawable.order_list_item_bg_deferred_night);}
            }
            else
                holder.parent.setBackgroundColor(0x00000000);


            // A received deferred order gets the same amber fill as the MINE indicator; an
            // unreceived one takes the theme's deferredBackground attribute.
            if (order.order_time > 0) {
                holder.defferedTimeText.setText(CommonFunctions.getOrderTimeStr(order.order_time, order.getTimeZoneOffset(),
                        ctx.getResources().getConfiguration().locale));
                if(order.driver_receive_time != 0)
                    holder.defferedTimeText.setBackgroundColor(0xffdca62f);
                else {
                    TypedValue typedValue = new TypedValue();
                    act.getTheme().resolveAttribute(R.attr.deferredBackground, typedValue, true);
                    holder.defferedTimeText.setBackgroundResource(typedValue.resourceId);
                }
                holder.defferedTimeText.setVisibility(View.VISIBLE);
            }
            else
                holder.defferedTimeText.setVisibility(View.GONE);

            // Distance shows only before STATUS_IN_PROGRESS. The green exact pickup distance wins
            // when the order is taken or the value is under 30 seconds old; otherwise the amber
            // approximate distance_to_get is used. Both are divided by 1000, so 2500 is formatted
            // as 2.5.
            if(order.status < CommonFunctions.STATUS_IN_PROGRESS) {
                if(order.pickup_distance > 0 && ((order.status == CommonFunctions.STATUS_TAKEN)
                        || (System.currentTimeMillis() - order.pickup_distance_update_time < 30000)))
                {
                    holder.distanceToGet.setText(ctx.getString(R.string.order_distance,
                            order.pickup_distance / 1000.0f));
                    holder.distanceToGet.setTextColor(0xff00aa00);
                    holder.distanceToGet.setVisibility(View.VISIBLE);
                }
                else if (order.distance_to_get > 0) {
                    holder.distanceToGet.setText(ctx.getString(R.string.order_distance_approx,
                            order.distance_to_get / 1000.0f));
                    holder.distanceToGet.setTextColor(0xffdba72c);
                    holder.distanceToGet.setVisibility(View.VISIBLE);
                }
                else
                    holder.distanceToGet.setVisibility(View.GONE);
            }
            else
                holder.distanceToGet.setVisibility(View.GONE);
            // Address rows were cleared at the top of binding, so recycled rows do not keep old
            // addresses.
            if(!order.addresses.isEmpty())
                CommonFunctions.generateAddressesList(order, act.selected_schema, holder.llAddresses, addressesLayoutParams, lInflater, null);

            if(order.comment.isEmpty())
                holder.comment.setVisibility(View.GONE);
            else{
                holder.comment.setText(order.comment);
                holder.comment.setVisibility(View.VISIBLE);
            }

            // Option titles are joined with ", " and the trailing separator cut off, so "A, B, "
            // becomes "A, B".
            StringBuilder option_list_str = new StringBuilder();
            for (HashMap.Entry<Long, CarOption> entry : order.carOptions.entrySet()) {
                option_list_str.append(entry.getValue().title).append(", ");
            }
            String sco_str = option_list_str.toString();
            if(sco_str.length() > 2)
                sco_str = sco_str.substring(0,sco_str.length()-2);

            // Each later block prepends its part, so on screen the new-client label comes first
            // and car options last; the tariff title gets a trailing comma only if options follow.
            if(order.tarif.display_title == 1)
                sco_str = "<span style='color: " + (act.selected_schema == 0
                        ? ctx.getResources().getString(R.string.cashlessLightColor)
                        : ctx.getResources().getString(R.string.cashlessDarkColor)) + ";'>" + order.tarif.title + (order.carOptions.isEmpty()?"":", ") + "</span>"
                        + sco_str;

            // Colours come from string resources chosen by schema and go straight into font tags
            // that Html.fromHtml renders below.
            String cashlessColor = act.selected_schema == 0 ? ctx.getResources().getString(R.string.cashlessLightColor) : ctx.getResources().getString(R.string.cashlessDarkColor);
            String ratingColor = act.selected_schema == 0 ? ctx.getResources().getString(R.string.ratingLightColor) : ctx.getResources().getString(R.string.ratingDarkColor);

            if (order.max_cashless.isPositive())
            {
                String str = ctx.getResources().getString(R.string.cashless_text);
                sco_str = "<font color='" + cashlessColor + "'>" + (!sco_str.isEmpty()?str + ", ":str) + "</font>" + sco_str;
            }
            if (!order.increase_rush_order.isZero())
            {
                String str = ctx.getResources().getString(R.string.rush_order) + " +" + order.increase_rush_order.toString() + " " + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                sco_str = "<font color='" + cashlessColor +"'>" + str + "</font>" + (!sco_str.isEmpty()?", ":"") + sco_str;
            }
            // A positive delta uses the positive label plus a space; a negative one uses the
            // negative label with the value appended directly.
            if(order.delta_price.isPositive()){
                String str = ctx.getResources().getString(R.string.delta_price_positive) +
                   " " + order.delta_price.toString() + " " + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                sco_str = "<font color='" + cashlessColor +"'>" + str + "</font>" + (!sco_str.isEmpty()?", ":"") + sco_str;
            }else if(!order.delta_price.isZero()){
                String str =  ctx.getResources().getString(R.string.delta_price_negative) +
                        order.delta_price.toString() + " " + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                sco_str = "<font color='" + cashlessColor +"'>" + str + "</font>" + (!sco_str.isEmpty()?", ":"") + sco_str;
            }

            if (!order.adaptive_landing_increase.isZero()) {
                String str = ctx.getResources().getString(R.string.landing) + " +" + order.adaptive_landing_increase.toString() + " " + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                sco_str = "<font color='" + cashlessColor + "'>" + str + "</font>" + (!sco_str.isEmpty() ? ", " :"") + sco_str;
            }

            if (order.long_land_points != 0)
            {
                sco_str = "<font color='" + ratingColor +"'>" + ctx.getString(R.string.bonus_long_landing, order.long_land_points) + "</font>" +
                        (!sco_str.isEmpty()? ", ":"") + sco_str;
            }
            if (order.late_order_points != 0)
            {
                String str = ctx.getString(R.string.bonus_late_order, order.late_order_points);
                sco_str = "<font color='" + ratingColor +"'>" + str + "</font>" + (!sco_str.isEmpty()? ", ":"") + sco_str;
            }
            if (!order.give_fine.isZero()) {
                String str =
                        ctx.getResources().getString(R.string.give_fine_info,
                                order.give_fine.toString(), ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit)));
                // The fine is split from the rest with a line break instead of a comma.
                String separator = !sco_str.isEmpty()? "<br/>":"";
                sco_str = "<font color='red'>" + str + "</font>" + separator + sco_str;
            }

            // The new-client label shows only if the unit's threshold is above zero and the
            // client's finished orders are still below it.
            if(order.unit.new_client_orders_count > 0 && order.client_finished_orders_count < order.unit.new_client_orders_count) {
                String separator = !sco_str.isEmpty()? ", ":"";
                sco_str = "<font color='red'>" + order.unit.new_client_label + "</font>" + separator+ sco_str;
            }

            // Html.fromHtml parses the assembled markup; the row hides when nothing was built.
            holder.optionsText.setText(Html.fromHtml(sco_str), TextView.BufferType.SPANNABLE);
            if(sco_str.isEmpty())
                holder.optionsText.setVisibility(View.GONE);
            else
                holder.optionsText.setVisibility(View.VISIBLE);

            // The displayed price adds the rush increase to the fixed price, or to the estimated
            // price marked with "~". Example: fix 300 and rush 50 show 350 plus the currency.
            if(!order.fix_price.isZero()) {
                String priceStr = TDecimal.add(order.fix_price,order.increase_rush_order) + " "
                + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                holder.fixPriceText.setText(priceStr);
                holder.fixPriceText.setVisibility(View.VISIBLE);
            }
            else if (!order.pre_price.isZero()) {
                String priceStr = "~" + TDecimal.add(order.pre_price, order.increase_rush_order) + " "
                        + ctx.getResources().getString(CommonFunctions.getCurrencyId2(order.unit));
                holder.fixPriceText.setText(priceStr);
                holder.fixPriceText.setVisibility(View.VISIBLE);
            }
            else
                holder.fixPriceText.setVisibility(View.GONE);

            if(darkenH > 0) {
                holder.soundImageView.setVisibility(View.VISIBLE);
                holder.default_btn.setVisibility(View.GONE);
            }
            else
                holder.soundImageView.setVisibility(View.GONE);

            // The tag carries the order id read by clickListener.
            holder.parent.setTag(order.id);
            holder.parent.setOnClickListener(clickListener);
        }
        else {
            // A position past the end means the list shrank under the view, so the row is blanked
            // and the whole list re-sorted and redrawn.
            holder.orderIcon.setVisibility(View.GONE);
            holder.fixPriceText.setText("");
            holder.default_btn.setVisibility(View.GONE);
            sortList();
            notifyDataSetChanged();
        }
    }

    /**
     * Handles a tap on a row. It scans the full list, not just the filtered rows, both to find the
     * order by id and to count the driver's orders with status above STATUS_NEW, split into
     * deferred (order_time above 0) and current.
     */
    void chooseOrder(Long order_id)
    {
        try
        {
            selected_order = null;

            int actual_orders_count = 0, deferred_orders_count = 0;
            for(int i=0;i<currentOrdersAll.size();i++)
            {
                if (currentOrdersAll.get(i).status > CommonFunctions.STATUS_NEW)
                {
                    if (currentOrdersAll.get(i).order_time > 0) deferred_orders_count += 1;
                    else actual_orders_count += 1;
                }
                if (currentOrdersAll.get(i).id == order_id)
                    selected_order = currentOrdersAll.get(i);
            }

            if (selected_order != null)
            {
                Order cur_order = act.getCurrentOrder();
                // a new order can be reserved while the driver is under the order limits or has no current order
                if ((selected_order.status == CommonFunctions.STATUS_NEW || selected_order.status == CommonFunctions.STATUS_DEFERRED && selected_order.driver_receive_time == 0) &&
                        (selected_order.order_time > 0 && deferred_orders_count < selected_order.unit.max_deferred_orders_per_driver
                        || selected_order.order_time <= 0 && actual_orders_count < selected_order.unit.max_current_orders_per_driver
                        || cur_order == null))
                {
                    if(act.talmefenService != null)
                    {
                        // Demo mode shows its dialog once, stores DEMO_ALERT_SHOWN and returns
                        // early, which also skips the sort and redraw at the end; the next tap
                        // proceeds normally.
                        if (act.talmefenService.getDemoMode() && !act.sPref.getBoolean("DEMO_ALERT_SHOWN", false))
                        {
                            CommonFunctions.showDemoModeDialog(act);
                            SharedPreferences.Editor ed = act.sPref.edit();
                            ed.putBoolean("DEMO_ALERT_SHOWN", true);
                            ed.apply();
                            return;
                        }
                        if (act.talmefenService.isConnected()) {
                            // The reserve request carries id, exchange provider and member id
                            // separated by spaces and is sent only while connected; the time
                            // dialog opens either way.
                            String mess = "reserve_order " + selected_order.id + " " + selected_order.exchange_provider + " " + selected_order.member_id;
                            act.talmefenService.sendMessage(mess);
                        }
                        TimeToArrive_DialogFragment.show(selected_order, callbacks, fm, false);
                    }
                }
                else if (selected_order.status > CommonFunctions.STATUS_NEW)
                {
                    // For an order past new: with no order time and no boarding time the dialog
                    // opens with its flag true, otherwise the order goes to onOrderChosen with its
                    // flag set true.
                    if (selected_order.order_time == 0 && selected_order.boarding_time == 0)
                        TimeToArrive_DialogFragment.show(selected_order, callbacks, fm,true);
                    else if (callbacks != null)
                        callbacks.onOrderChosen(selected_order, true);
                }
                else
                {
                    // Other cases, such as a new order while the driver is at the limit and has a
                    // current order, play an error sound released on completion and show a
                    // close-only alert that touching outside does not dismiss.
                    MediaPlayer mediaPlayer = MediaPlayer.create(act, R.raw.error);
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                    alert = (new AlertDialog.Builder(act)).create();
                    alert.setTitle(ctx.getResources().getString(R.string.forbidden));
                    alert.setMessage(ctx.getResources().getString(R.string.unfinished_order_str));
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.close),
                        (dialog, which) -> {
                            sortList();
                            notifyDataSetChanged();
                            alert.dismiss();
                        });
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            }
        }
        catch(Exception e) { }
        // Runs after the catch that swallows any exception, so the list is re-sorted and redrawn
        // even when the steps above fail.
        sortList();
        notifyDataSetChanged();
    }

    private Order getOrder(int position) {
        return ((Order) getItem(position));
    }

    void sortList()
    {
        // Sorts a copy so old and new positions can be compared; a position is refreshed when its
        // Order object changed or the order is flagged.
        ArrayList<Order> sortedList = new ArrayList<>(currentOrders.size());
        sortedList.addAll(currentOrders);
        Collections.sort(sortedList, distanceComparator);

        HashSet<Integer> positionsChanged = new HashSet<>();
        for(int i = 0; i<currentOrders.size();i++)
        {
            if(currentOrders.get(i) != sortedList.get(i) || sortedList.get(i).distance_changed)
                positionsChanged.add(i);
        }
        currentOrders = sortedList;
        boolean needRecalcDistances = false;
        // Every order with remaining driver time is flagged and refreshed so its countdown text
        // updates; while any remain, another sort runs a second later unless a diff is pending.
        for(int i=0;i<currentOrders.size();i++) {
            Order o = currentOrders.get(i);
            if(o.driver_time - ((new Date()).getTime() / 1000 - o.receive_time) > 0) {
                needRecalcDistances = true;
                o.distance_changed = true;
                positionsChanged.add(i);
            }
        }
        if(needRecalcDistances)
            handler.postDelayed(() -> {
                if(!isChangesPending)
                    sortList();
            }, 1000);

        // Only content changes are notified, not moves, so rows redraw in place with their new
        // orders.
        for(Integer pos: positionsChanged)
            notifyItemChanged(pos);
    }

    /**
     * Re-sorts when any shown order is flagged with distance_changed, and waits while a diff is
     * pending, since that run sorts anyway.
     */
    void recalcDistances()
    {
        if(isChangesPending)
            return;
        for (Order o : currentOrders){
            if(o.distance_changed){
                sortList();
                break;
            }
        }
    }

    /**
     * Finds the row by id, exchange provider and member id together and rebinds only the first
     * match.
     */
    void updateReservedOrder(long orderId, int exchange_provider, long member_id){
        for(int i = 0; i <currentOrders.size();i++){
            Order o = currentOrders.get(i);
            if(o.id == orderId && o.exchange_provider == exchange_provider && o.member_id == member_id){
                notifyItemChanged(i);
                return;
            }
        }
    }
}
