/*
 * RecyclerView adapter for a paged list of rating history events. addNewPage appends one page and
 * counts it, and clear empties the list. When the last row is bound, the adapter asks the callback
 * for more, passing the number of pages loaded so far. Each row shows the event label, the signed
 * points, the date, and an optional expiry date and comment.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RatingHistoryAdapter extends RecyclerView.Adapter<RatingHistoryAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final ArrayList<RatingHistoryInfo> items;
    private final Context CTX;
    private final RatingHistoryCallback callback;
    /**
     * Incremented once per addNewPage call, including for an empty page, and reported to
     * onScrollEnd.
     */
    private int pages = 0;

    interface RatingHistoryCallback {
        void onScrollEnd(int pages);
    }

    RatingHistoryAdapter(@NonNull Context ctx, @Nullable RatingHistoryCallback callback) {
        this.CTX = ctx;
        this.items = new ArrayList<>();
        this.callback = callback;
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    void clear() {
        // The size is captured before clearing so RecyclerView learns how many rows disappeared.
        int size = this.items.size();
        this.items.clear();
        notifyItemRangeRemoved(0, size);
    }

    void addNewPage(ArrayList<RatingHistoryInfo> newItems) {
        // Insertion starts at the old size: with 20 rows and 10 new ones, RecyclerView is told of
        // 10 rows inserted at 20.
        int size = this.items.size();
        this.items.addAll(newItems);
        pages++;
        notifyItemRangeInserted(size, newItems.size());
    }

    @NonNull
    @Override
    public RatingHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.rating_history_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RatingHistoryAdapter.ViewHolder holder, int position) {
        RatingHistoryInfo item = items.get(position);
        holder.tvType.setText(item.eventTypeStr(CTX));
        // Positive points get a "+" prefix and one ARGB colour, for example 5 becomes "+5";
        // negative points keep the minus sign from valueOf and get another colour, for example -3.
        int points_color = 0;
        String points = String.valueOf(item.points);
        if (item.points > 0) {
            points_color = 0xff558b2f;
            points = "+" + points;
        } else if (item.points < 0) {
            points_color = 0xffc62828;
        }
        holder.tvPoints.setText(points);
        holder.tvPoints.setTextColor(points_color);
        holder.tvDate.setText(item.date);
        // Visibility is set in both branches because holders are reused and may still carry the
        // state of a previous row.
        if (item.expireDate.equals("")){
            holder.tvExpireDate.setVisibility(View.GONE);
        } else {
            holder.tvExpireDate.setVisibility(View.VISIBLE);
            holder.tvExpireDate.setText(item.expireDate);
        }
        if (item.comment.length() == 0) {
            holder.tvComment.setVisibility(View.GONE);
        } else {
            // The comment is shown wrapped in double quotes.
            String comment = "\"" + item.comment + "\"";
            holder.tvComment.setText(comment);
            holder.tvComment.setVisibility(View.VISIBLE);
        }

        //если последний - дозагружаем следующую пачку
        if (position == items.size() - 1) {
            if (this.callback != null){
                this.callback.onScrollEnd(pages);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's text views; tvDate and tvExpireDate are looked up by the tvTime and
     * tvExpireTime ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvType;
        TextView tvPoints;
        TextView tvDate;
        TextView tvExpireDate;
        TextView tvComment;

        ViewHolder(View view) {
            super(view);
            tvType = view.findViewById(R.id.tvType);
            tvPoints = view.findViewById(R.id.tvPoints);
            tvDate = view.findViewById(R.id.tvTime);
            tvExpireDate = view.findViewById(R.id.tvExpireTime);
            tvComment = view.findViewById(R.id.tvComment);
        }
    }
}
