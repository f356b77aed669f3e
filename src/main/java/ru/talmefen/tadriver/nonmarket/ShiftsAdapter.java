/*
 * Feeds a list of TAShift objects into list rows; each row shows the shift's toString text and its
 * price string. The list is stored as passed in, so changes the caller makes to it appear after
 * the view is refreshed.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ShiftsAdapter extends BaseAdapter{
    Context ctx;
    private final LayoutInflater lInflater;
    private final ArrayList<TAShift> myShifts;

    ShiftsAdapter(Context context, ArrayList<TAShift> products) {
        ctx = context;
        myShifts = products;
        lInflater = (LayoutInflater) ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return myShifts.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        if (position<myShifts.size()){
            return myShifts.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates shift_row only for new rows.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.shift_row, parent, false);
        }
        TextView txtShiftStr = convertView.findViewById(R.id.shiftStr);
        TextView txtAdditionalStr = convertView.findViewById(R.id.additionalStr);

        TAShift shift = getShift(position);
        // getShift returns null only for out-of-range positions; the row is then returned without
        // new text.
        if(shift!=null){
            txtShiftStr.setText(shift.toString());
            txtAdditionalStr.setText(shift.getPriceStr());
        }

        return convertView;
    }

    private TAShift getShift(int position) {
        return ((TAShift) getItem(position));
    }

}
