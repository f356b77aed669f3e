/*
 * Feeds a list of phone entries to a list view, showing each as a card with a title, the number
 * and call buttons. Card and title colors follow the dark flag, and the bCallViber button appears
 * only when isViberInstalled is set. The phone button tries a direct call and falls back to
 * callBase when canCallDirectly says no.
 */
package ru.talmefen.tadriver.nonmarket;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;

class PhonesListAdapter extends BaseAdapter {
    private final CallerActivity context;
    private final ArrayList<TalmefenService.PhoneItem> numbers;
    private final boolean isDark;
    private final boolean isViberInstalled;

    PhonesListAdapter(CallerActivity ctx, ArrayList<TalmefenService.PhoneItem> source_array, boolean arg_isDark, boolean arg_Viber) {
        context = ctx;
        // Stored as given, not copied, so changes to that list show up in the rows the next time
        // they are drawn.
        numbers = source_array;
        isDark = arg_isDark;
        isViberInstalled = arg_Viber;
    }
    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public Object getItem(int i) {
        return numbers.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views are reused, which is why every color, text and listener below is set
        // again on each call instead of only when inflating.
        if (view == null) {
            // Если нет, то инфлейтим свой лэйаут
            view = LayoutInflater.from(context).inflate(R.layout.phones_list_layout, viewGroup, false);
        }

        // Relies on the layout's root being a CardView; any other root would throw
        // ClassCastException here.
        if(isDark)
            ((CardView)view).setCardBackgroundColor(0xff303030);
        else
            ((CardView)view).setCardBackgroundColor(0xffeeeeee);

        TextView title = view.findViewById(R.id.tvTitle);
        TextView phone = view.findViewById(R.id.tvPhone);

        // If either text view is missing from the layout, or the item is null, null is returned
        // instead of a view.
        if (title != null && phone != null) {
            final TalmefenService.PhoneItem item = (TalmefenService.PhoneItem) getItem(i);
            if (item == null)
                return null;
            title.setText(item.title);
            phone.setText(item.phone);

            if(isDark)
                title.setTextColor(0xffdedede);
            else
                title.setTextColor(0xff111111);

            final ImageButton bCallViber = view.findViewById(R.id.bCallViber);
            if(bCallViber != null) {
                if (isViberInstalled) {
                    // The listener captures this row's item and is set again on each bind, so a
                    // recycled card calls the number it now shows.
                    bCallViber.setOnClickListener(view1 -> {
                        new CallViber(item.phone).call(context);
                    });
                    bCallViber.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so the hidden button takes no space in the card.
                    bCallViber.setVisibility(View.GONE);
                }
            }

            final ImageButton bCallPhone = view.findViewById(R.id.bCallPhone);
            if(bCallPhone != null) {
                bCallPhone.setOnClickListener(view1 -> {
                    CallPhone callPhone = new CallPhone(item.phone);
                    // Checked when the button is clicked, not when the row is bound, so the
                    // decision uses the state at that moment.
                    if (callPhone.canCallDirectly(context)) {
                        callPhone.call(context);
                    } else {
                        callPhone.callBase(context);
                    }
                });
            }
            return view;
        }

        return null;
    }
}
