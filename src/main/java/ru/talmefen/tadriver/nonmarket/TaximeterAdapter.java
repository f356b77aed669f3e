/*
 * Displays taximeter rows in a RecyclerView and keeps them in step with fare calculations. The
 * caller supplies the row list and a map from (kind, index) keys to row positions.
 * onBindViewHolder draws each row's title, value and price-per-unit text. updateInfo copies the
 * matching figures from an Order.CalculationResult into the rows named in the map and requests a
 * redraw only for rows whose value changed. The list and map are held by reference, so the caller
 * and the adapter share them.
 */
package ru.talmefen.tadriver.nonmarket;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TaximeterAdapter extends RecyclerView.Adapter<TaximeterAdapter.ViewHolder> {

    private final ArrayList<TaximeterRowData> items;
    /**
     * Maps each updatable kind and index to a position in items; only rows listed here change in
     * updateInfo.
     */
    private final HashMap<UpdatableIndex, Integer> updatableRows;

    /**
     * Selectors used with UpdatableType.time; FREE_RIDING_TIME_INDEX and FREE_TOTAL_TIME_INDEX
     * both read freeRidingTime.
     */
    static final int WAITING_TIME_INDEX = 0;
    static final int RIDING_TIME_INDEX = 1;
    static final int RIDING_TIME_SUBURB_INDEX = 2;
    static final int FREE_RIDING_TIME_INDEX = 3;
    static final int FREE_WAITING_TIME_INDEX = 4;
    static final int FREE_TOTAL_TIME_INDEX = 5;
    
    /**
     * For distance rows, 0 and -1 are looked up in calculation.distances under those keys, while
     * -2 and -3 read fields of the calculation directly. Any other index is itself used as a key
     * in calculation.distances.
     */
    static final int DISTANCE_INDEX = 0;
    static final int DISTANCE_SUBURB_INDEX = -1;
    static final int DISTANCE_INCREASE_INDEX = -2;
    static final int DISTANCE_FREE_INDEX = -3;

    /**
     * One builder is reused for every bind that needs styled text and is cleared before each use.
     */
    private final SpannableStringBuilder ssb = new SpannableStringBuilder();

    /**
     * 0 and 1 select black or white value text; any other value keeps the layout's colour.
     */
    private final int theme;

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView tvValue;
        TextView tvMeasure;
        int defaultTextColor;

        ViewHolder(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvValue = itemView.findViewById(R.id.tvValue);
            tvMeasure = itemView.findViewById(R.id.tvMeasure);

            // Read once at creation, before any bind recolours the view, so it stays the layout's
            // original colour for later resets.
            defaultTextColor = tvValue.getTextColors().getDefaultColor();
        }
    }

    /**
     * It does not override equals or hashCode, so each instance is a distinct map key by identity.
     * updateInfo only walks the entries and never looks keys up.
     */
    static class UpdatableIndex {
        UpdatableType type;
        int index;

        UpdatableIndex(UpdatableType type, int index) {
            this.type = type;
            this.index = index;
        }
    }

    enum UpdatableType {
        time,
        distance,
        zone_entrance_count,
        option,
        increase
    }

    TaximeterAdapter(ArrayList<TaximeterRowData> _items, HashMap<UpdatableIndex, Integer> updatableRows, int theme) {
        this.items = _items;
        this.updatableRows = updatableRows;
        this.theme = theme;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Get the row layout and inflate it
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.taximeter_row, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Every text colour is set on each bind, from a custom, theme or default colour, because a
     * recycled holder otherwise keeps the colours of the row it showed before.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TaximeterRowData item = items.get(position);
        TaximeterRowData.Type type = item.getType();
        holder.tvTitle.setText(item.title);
        if (item.customColor != null)
            holder.tvTitle.setTextColor(item.customColor);
        else
            holder.tvTitle.setTextColor(holder.defaultTextColor);

        String measureDecorator = "";
        if (item.mustShowValue()) {
            // For time rows with a non-zero paid value, the full time appears in grey 14dp
            // brackets, followed by the paid time.
            if (type == TaximeterRowData.Type.time || type == TaximeterRowData.Type.waiting_time) {
                if (item.getPaidValue() != 0) {
                    ssb.clear();
                    SpannableString real_time_string = new SpannableString("(" + item.getValueString() + ")");
                    real_time_string.setSpan(new ForegroundColorSpan(0xFF999999), 0, real_time_string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    real_time_string.setSpan(new AbsoluteSizeSpan(14, true), 0, real_time_string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    ssb.append(real_time_string);
                    ssb.append(" ");
                    ssb.append(item.getPayedTimeValueString());
                    holder.tvValue.setText(ssb);
                } else {
                    holder.tvValue.setText(item.getValueString());
                }
            } else {
                holder.tvValue.setText(item.getValueString());
            }
            // The multiplication sign appears only when a value is shown and the row has a
            // measure. A hidden value leaves just the price and the measure.
            if (!item.measure.equals(""))
                measureDecorator = " × ";
        } else {
            holder.tvValue.setText("");
        }

        // Waiting rows ignore customColor and theme: they turn red once any waiting time has
        // accrued and use 0xFF777700 while it is zero.
        if (item.getType() == TaximeterRowData.Type.waiting_time) {
            if (item.getTime() > 0) {
                holder.tvValue.setTextColor(Color.RED);
            } else {
                holder.tvValue.setTextColor(0xFF777700);
            }
        }
        else {
            if (item.customColor != null)
                holder.tvValue.setTextColor(item.customColor);
            else if (theme == 0)
                holder.tvValue.setTextColor(Color.BLACK);
            else if (theme == 1)
                holder.tvValue.setTextColor(Color.WHITE);
            else
                holder.tvValue.setTextColor(holder.defaultTextColor);
        }

        String measure_string = measureDecorator + item.pricePerUnit + " " + item.measure;
        holder.tvMeasure.setText(measure_string);

        if (item.customColor != null)
            holder.tvMeasure.setTextColor(item.customColor);
        else
            holder.tvMeasure.setTextColor(holder.defaultTextColor);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Walks every mapped row, copies the matching figure from calculation when it differs, and
     * calls notifyItemChanged only for those rows. It returns false as soon as a needed
     * DistancesInZone entry is missing, leaving the entries not yet visited unchanged. HashMap
     * order is unspecified, so which rows those are is not fixed. Otherwise it returns true.
     */
    boolean updateInfo(Order.CalculationResult calculation) {
        for (Map.Entry<UpdatableIndex, Integer> entry : updatableRows.entrySet()) {
            UpdatableIndex updatable = entry.getKey();
            int item_index = entry.getValue();
            TaximeterRowData item = items.get(item_index);
            switch (updatable.type) {
                case time: {
                    switch (updatable.index) {
                        case WAITING_TIME_INDEX: {
                            if (item.getTime() != calculation.waitingTime) {
                                item.setTime(calculation.waitingTime);
                                // The paid value is stored only when the time changed, so both are
                                // refreshed together.
                                item.setPaidValue(calculation.payedWaitingTime);
                                notifyItemChanged(item_index);
                            }
                        } break;

                        case RIDING_TIME_INDEX: {
                            if (item.getTime() != calculation.rideTime) {
                                item.setTime(calculation.rideTime);
                                item.setPaidValue(calculation.payedRidingTime);
                                notifyItemChanged(item_index);
                            }
                        } break;

                        case RIDING_TIME_SUBURB_INDEX: {
                            if (item.getTime() != calculation.rideTimeSuburb) {
                                item.setTime(calculation.rideTimeSuburb);
                                item.setPaidValue(calculation.payedRidingTimeSuburb);
                                notifyItemChanged(item_index);
                            }
                        } break;

                        case FREE_RIDING_TIME_INDEX:
                        case FREE_TOTAL_TIME_INDEX:{
                            // Free riding rows and free total rows both track
                            // calculation.freeRidingTime.
                            if (item.getTime() != calculation.freeRidingTime) {
                                item.setTime(calculation.freeRidingTime);
                                notifyItemChanged(item_index);
                            }
                        } break;
                        
                        case FREE_WAITING_TIME_INDEX: {
                            if (item.getTime() != calculation.freeWaitingTime) {
                                item.setTime(calculation.freeWaitingTime);
                                notifyItemChanged(item_index);
                            }
                        } break;
                    }
                } break;

                case distance: {
                    TDecimal float_value;
                    switch (updatable.index) {
                        case DISTANCE_FREE_INDEX:
                            float_value = calculation.freeDistance;
                            break;

                        case DISTANCE_INCREASE_INDEX:
                            float_value = calculation.distanceIncreasePayedDistance;
                            break;

                        case DISTANCE_SUBURB_INDEX: {
                            DistancesInZone info = calculation.distances.get(-1);
                            if (info == null) return false;
                            // The shown distance is total minus free, each passed through
                            // Order.round2 and fromFloat, which keeps two decimals, and clamped at
                            // zero. For example, distance 1.5 with free 3.0 gives -1.5, which is
                            // shown as 0.
                            float_value = TDecimal.sub(TDecimal.fromFloat(Order.round2(info.distance, 2)), TDecimal.fromFloat(Order.round2(info.free_distance, 2)));
                            if (!float_value.isPositive())
                                float_value = new TDecimal(0, 0);
                        } break;

                        // Same computation as the other zone cases, keyed by 0.
                        case 0: {
                            DistancesInZone info = calculation.distances.get(0);
                            if (info == null) return false;
                            float_value = TDecimal.sub(TDecimal.fromFloat(Order.round2(info.distance, 2)), TDecimal.fromFloat(Order.round2(info.free_distance, 2)));
                            if (!float_value.isPositive())
                                float_value = new TDecimal(0, 0);
                        } break;

                        default: {
                            DistancesInZone info = calculation.distances.get(updatable.index);
                            if (info == null) return false;
                            float_value = TDecimal.sub(TDecimal.fromFloat(Order.round2(info.distance, 2)), TDecimal.fromFloat(Order.round2(info.free_distance, 2)));
                            if (!float_value.isPositive())
                                float_value = new TDecimal(0, 0);
                        } break;
                    }

                    // compare works on raw values, so a redraw follows only an actual change at
                    // four-decimal precision.
                    if (TDecimal.compare(item.getDistance(), float_value) != 0) {
                        item.setDistance(float_value);
                        notifyItemChanged(item_index);
                    }
                } break;

                // Option rows hold optionsBasePrice.
                case option: {
                    // setPrice runs in both branches, so the row receives the calculation's value
                    // even when it compares equal; only a change triggers a redraw.
                    if (TDecimal.compare(item.getPrice(true), calculation.optionsBasePrice) != 0) {
                        item.setPrice(calculation.optionsBasePrice);
                        notifyItemChanged(item_index);
                    } else {
                        item.setPrice(calculation.optionsBasePrice);
                    }
                } break;

                case increase: {
                    if (TDecimal.compare(item.getPrice(true), calculation.totalWithoutCardPercent) != 0) {
                        item.setPrice(calculation.totalWithoutCardPercent);
                        notifyItemChanged(item_index);
                    } else {
                        item.setPrice(calculation.totalWithoutCardPercent);
                    }
                } break;

                case zone_entrance_count: {
                    // Here the index is the zone key, and the row's quantity follows that zone's
                    // entrance_count.
                    DistancesInZone info = calculation.distances.get(updatable.index);
                    if (info == null) return false;
                    if (item.getQuantity() != info.entrance_count) {
                        item.setQuantity(info.entrance_count);
                        notifyItemChanged(item_index);
                    }
                } break;
            }
        }

        return true;
    }
}
