/*
 * Holds one row of a taximeter display: a title, unit text, price-per-unit text, an optional
 * color, and a value whose storage depends on the row type. Time, waiting time, quantity and title
 * rows keep a whole-number value (seconds for the time types, as timeToStr reads it) plus a paid
 * amount. Distance and price rows keep a TDecimal instead. Each storage kind has its own
 * constructor that rejects the other types, and getValueString and getPayedTimeValueString turn
 * the stored value into display text.
 */
package ru.talmefen.tadriver.nonmarket;

import java.util.Locale;

public class TaximeterRowData {
    /**
     * Whole-number value shared by the time, waiting_time, quantity and title types; setTime and
     * setQuantity both write this same field.
     */
    private long value = 0;
    /**
     * Already-paid amount; the long constructor starts it equal to value, and
     * getPayedTimeValueString reads it for display.
     */
    private long paidValue = 0;
    /**
     * Used by distance and price rows; it starts as a zero TDecimal so rows built by the long
     * constructor do not hold null here.
     */
    private TDecimal decimalValue = new TDecimal(0, 0);
    String title;
    String measure;
    private final Type type;
    String pricePerUnit;
    Integer customColor;
    enum Type {distance, time, waiting_time, quantity, title, price}

    public Type getType() {
        return type;
    }

    /**
     * Constructor for time and quantity types
     */
    TaximeterRowData(String _title, String _measure, Type _type, String _pricePerUnit, long _value, Integer _color) {
        // The title type also goes through this constructor, since it stores no TDecimal.
        if(_type == Type.distance || _type == Type.price)
            throw new IllegalArgumentException("This constructor intended only for quantity and time types");
        title = _title;
        measure = _measure;
        type = _type;
        pricePerUnit = _pricePerUnit;
        value = _value;
        paidValue = _value;
        customColor = _color;
    }

    /**
     * Constructor for price and distance types
     */
    TaximeterRowData(String _title, String _measure, Type _type, String _pricePerUnit, TDecimal _value, Integer _color) {
        if(_type != Type.price && _type != Type.distance)
            throw new IllegalArgumentException("This constructor intended only for distance and price Type");
        title = _title;
        measure = _measure;
        type = _type;
        pricePerUnit = _pricePerUnit;
        decimalValue = _value;
        customColor = _color;
    }

    boolean mustShowValue(){
        // Hides the number only for quantity rows with a count of 1 or less, e.g. quantity 1 shows
        // no value while quantity 2 does; every other type shows it.
        return !(type == Type.quantity && value <= 1);
    }

    void setDistance(TDecimal dist) {
        decimalValue = dist;
    }
    TDecimal getDistance() {return decimalValue;}

    void setTime(long time) {
        value = time;
    }
    long getTime() {return value;}

    void setPaidValue(long time) {
        paidValue = time;
    }
    long getPaidValue() {return paidValue;}

    void setQuantity(long qty) {
        value = qty;
    }
    long getQuantity() {return value;}

    void setPrice(TDecimal p) {
        decimalValue = p;
    }
    TDecimal getPrice(boolean rounded_to_one) {
        // With the flag set, the stored price is passed through TDecimal.roundPrice with a second
        // argument of 0, and that result is returned instead.
        if(rounded_to_one) {
            return TDecimal.roundPrice(decimalValue, 0);
        }

        return decimalValue;
    }

    String getValueString() {
        switch (type) {
            case title:
                return "";
            case time:
            case waiting_time:
                return timeToStr(value);
            case quantity:
                return String.format(Locale.getDefault(), "%d", value);
            case distance:
                return decimalValue.toString(true);
            case price:
                return decimalValue.toString();
        }
        //for avoiding warning
        return "";
    }

    String getPayedTimeValueString() {
        // Paid time is shown only for time and waiting_time rows and only when nonzero, so an
        // unpaid row gives an empty string.
        if(type != Type.time && type != Type.waiting_time) return "";
        if(paidValue == 0) return "";
        return timeToStr(paidValue);
    }

    private String timeToStr(long t) {

        String minusSign = "";
        // The sign is stripped first so the division and remainder below work on a non-negative
        // number, then it is put back as a prefix.
        if (t < 0) {
            t = -t;
            minusSign = "-";
        }
        long h = t/ 3600;
        long m = (t% 3600) / (60);
        long s = t% 60;
        // Hours appear only when nonzero: 3725 gives h=1, m=2, s=5 and formats as 1:02:05, while
        // -65 becomes 65 with a minus sign and formats as -1:05.
        return  h != 0 ?
                String.format(Locale.getDefault(), "%s%d:%02d:%02d", minusSign, h, m, Math.abs(s)):
                String.format(Locale.getDefault(),"%s%d:%02d", minusSign, m, Math.abs(s));
    }
}
