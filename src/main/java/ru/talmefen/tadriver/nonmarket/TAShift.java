/*
 * Describes a purchasable shift and builds the texts shown for it. toString either returns the
 * title or composes the duration, price and currency from resources. getPriceStr adds the
 * per-order charge, which depends on the shift type.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;

import java.util.Locale;

public class TAShift {
    // type=0 means that shift disabled
    private static final int SHIFT_TYPE_DISABLED = 0;
    private static final int SHIFT_TYPE_NESESSARY_USE_AND_COMMON_RATES = 1;
    private static final int SHIFT_TYPE_NESESSARY_USE_AND_FIX_RATES = 2;
    private static final int SHIFT_TYPE_UNLIM = 3;

    private final Context ctx;
    long id;
    String title;
    int type;
    float shift_hours;
    float shift_price;
    float price_fix;
    float price_percent;
    TAUnit unit;
    int display_title_for_driver;

    TAShift(Context ctx, TAUnit unit) {
        this.ctx = ctx;
        id = 0;
        title = "";
        type = SHIFT_TYPE_DISABLED;
        this.unit = unit;
    }

    /**
     * A non-blank title marked for drivers wins. Otherwise fractional hours split into whole hours
     * and minutes, e.g. 1.5 gives "1 ч. 30 мин." and 0.5 gives "30 мин.". The type only picks the
     * opening phrase, buy_shift_str for unlimited shifts and get_out_online_str for the rest.
     */
    @Override
    public String toString() {
        int h;
        int m;
        String timeStr = "";

        if (display_title_for_driver == 1 && title.trim().length() > 0) return title;

        h = (int) shift_hours;
        m = (int) ((shift_hours - h) * 60);
        if (h > 0) {
            timeStr = h + " ч.";
        }
        if (m > 0) {
            if (timeStr.length() > 0) timeStr += " ";
            timeStr += m + " мин.";
        }


        // The price uses two decimals in the default locale and drops ",00", so 150 shows as "150"
        // only where the decimal separator is a comma; 149.5 stays "149,50".
        if (type == SHIFT_TYPE_UNLIM) {
            return ctx.getResources().getString(R.string.buy_shift_str) + " "
                    + timeStr
                    + " " + ctx.getResources().getString(R.string.buy_shift_str2) + " "
                    + String.format(Locale.getDefault(), "%.02f", shift_price).replace(",00", "") + " "
                    + ctx.getResources().getString(CommonFunctions.getCurrencyId(unit));
        }
        return ctx.getResources().getString(R.string.get_out_online_str) + " "
                + timeStr
                + " " + ctx.getResources().getString(R.string.buy_shift_str2) + " "
                + String.format(Locale.getDefault(), "%.02f", shift_price).replace(",00", "") + " "
                + ctx.getResources().getString(CommonFunctions.getCurrencyId(unit));
    }


    /**
     * Only fixed-rate shifts list their own charges: fix 10 and percent 5 give "+ 10 <currency>
     * <and> 5 % <per_order>", and fix 0 with 5 gives "+ 5 % <per_order>". Common-rate shifts get
     * "+ " plus per_order_by_tariff, and other types get an empty string.
     */
    String getPriceStr() {
        String price_fix_str = "";
        String price_percent_str = "";

        if (type == SHIFT_TYPE_NESESSARY_USE_AND_FIX_RATES) {

            if (price_fix != 0) {
                // Dots become commas before ",00" is stripped, so 12.00 shows as "12" in any
                // locale and 12.5 as "12,50".
                price_fix_str = "+ "
                        + String.format(Locale.getDefault(), "%.2f", price_fix).replace(".", ",").replace(",00", "")
                        + " " + ctx.getResources().getString(CommonFunctions.getCurrencyId(unit))
                        + " "
                ;
            }

            if (price_percent != 0) {
                if (price_fix != 0) {
                    price_fix_str += ctx.getResources().getString(R.string.and) + " ";
                } else {
                    price_fix_str += "+ ";
                }
                price_percent_str = String.format(Locale.getDefault(), "%.2f", price_percent).replace(".", ",").replace(",00", "") + " %";
            }

            if (price_fix != 0 || price_percent != 0) {
                price_percent_str += " " + ctx.getResources().getString(R.string.per_order);
            }

        } else if (type == SHIFT_TYPE_NESESSARY_USE_AND_COMMON_RATES) {
            price_percent_str = "+ " + ctx.getResources().getString(R.string.per_order_by_tariff);
        }


        return price_fix_str + price_percent_str;


    }
}
