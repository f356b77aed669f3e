/*
 * RecyclerView adapter for rating rows whose title toggles an extra info text. setNewItems swaps
 * in a whole list and redraws every row. Tapping a title flips that item's isInfoShown and rebinds
 * only that row, which shows or hides the info and flips the arrow icon. color_scheme chooses the
 * dark or light arrow drawables.
 */
package ru.talmefen.tadriver.nonmarket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RatingInfoAdapter extends RecyclerView.Adapter<RatingInfoAdapter.ViewHolder> {
    /**
     * 0 selects the dark drawables; any other value selects the light ones.
     */
    private final int color_scheme;
    private ArrayList<RatingInfo> items;
    private final LayoutInflater mInflater;
    private final Context ctx;
    /**
     * Keeps the passed list itself, so the expand toggles write isInfoShown into the caller's
     * objects.
     */
    void setNewItems(ArrayList<RatingInfo> newItems){
        this.items = newItems;
        notifyDataSetChanged();
    }

    RatingInfoAdapter(@NonNull Context ctx, int color_scheme) {
        this.ctx = ctx;
        this.color_scheme = color_scheme;
        this.items = new ArrayList<>();
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RatingInfoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rating_info_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RatingInfoAdapter.ViewHolder holder, int position) {
        RatingInfo item = items.get(position);
        // Up arrow while the info is shown, down arrow while it is collapsed, each in the chosen
        // colour scheme.
        int resource_drawable = color_scheme == 0 ? R.drawable.ic_arrow_drop_up_dark : R.drawable.ic_arrow_drop_up_light;
        if (!item.isInfoShown) resource_drawable = color_scheme == 0 ? R.drawable.ic_arrow_drop_down_dark : R.drawable.ic_arrow_drop_down_light;
        holder.tvMoreInfo.setVisibility(item.isInfoShown ? View.VISIBLE : View.GONE);
        holder.tvMoreInfo.setText(item.info);
        holder.tvTitle.setText(item.title);
        holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds( resource_drawable, 0, 0, 0);
        // Negative values get one colour; zero and positive values get the other.
        int color = item.currentValue < 0 ? 0xffc62828 : 0xff558b2f;
        holder.tvTotal.setTextColor(color);
        // A maxValue of 0 means no maximum: 3 with max 0 shows "3", while 3 with max 10 goes
        // through the rating_range format with both numbers.
        String current_max = item.maxValue != 0 ? ctx.getString(R.string.rating_range, item.currentValue, item.maxValue) : String.valueOf(item.currentValue);
        holder.tvTotal.setText(current_max);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTotal;
        TextView tvTitle;
        TextView tvMoreInfo;

        ViewHolder(View view) {
            super(view);
            tvTotal = view.findViewById(R.id.tvTotal);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvMoreInfo = view.findViewById(R.id.tvMoreInfo);
            tvTitle.setOnClickListener( v -> {
                int pos = getBindingAdapterPosition();
                // NO_POSITION means the holder is no longer bound to an item, so the tap is
                // ignored.
                if (pos == RecyclerView.NO_POSITION) return;
                items.get(pos).isInfoShown = !items.get(pos).isInfoShown;
                notifyItemChanged(pos);
            });
        }
    }
}
