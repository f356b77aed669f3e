/*
 * Stores values as fixed-point numbers: a signed long holding the value times 10000, so four
 * decimal places are kept. Values enter through the cents constructor, fromString, fromFloat or
 * fromRawValue. The static arithmetic helpers return a new instance and leave their arguments
 * untouched. toString and toFloat turn the raw value back into display text or a float, and
 * roundPrice snaps a price to a step chosen by a tariff's rounding code.
 */
package ru.talmefen.tadriver.nonmarket;

public class TDecimal {
    /**
     * Scale factor: a raw value of 10000 means 1, so 1.25 is stored as 12500.
     */
    private static final long SIGNIFICANT_DIGITS = 10000;
    /**
     * Loops running from 2 up to this count multiply or divide by 100, converting between cents
     * and the four-digit fraction.
     */
    private static final long SIGNIFICANT_DIGITS_COUNT = 4;

    TDecimal() {
        int_value = 0;
    }

    /**
     * The sign comes from units alone, so with units 0 the result is never negative. For example
     * (-3, 25) gives 3 * 10000 + 2500 = 32500, which is then negated to -32500. (0, 0) returns
     * early, and the field keeps its default of zero.
     */
    public TDecimal(long units, long cents) {
        if (units == 0 && cents == 0) return;

        if (cents < 0 || cents > 99) throw new RuntimeException("Fraction part must be in range 0 - 99");

        if (cents > 0) {
            // Two passes (i = 2, 3) scale cents by 100, so 25 cents becomes 2500 raw.
            for (int i = 2; i < SIGNIFICANT_DIGITS_COUNT; i++) {
                cents *= 10;
            }
        }

        long int_value = Math.abs(units) * SIGNIFICANT_DIGITS + cents;

        if (units < 0) {
            this.int_value = -int_value;
        } else {
            this.int_value = int_value;
        }
    }

    TDecimal(TDecimal rhs) {
        this.int_value = rhs.int_value;
    }

    static TDecimal add(final TDecimal lhs, final TDecimal rhs) {
        // TODO: overflow etc
        TDecimal result = new TDecimal();

        result.int_value = lhs.int_value + rhs.int_value;
        return result;
    }

    public static TDecimal sub(final TDecimal lhs, final TDecimal rhs) {
        // TODO: overflow etc
        TDecimal result = new TDecimal();

        result.int_value = lhs.int_value - rhs.int_value;
        return result;
    }

    public static TDecimal mul(final TDecimal lhs, final TDecimal rhs) {
        // TODO: overflow etc
        TDecimal result = new TDecimal();

        // The product carries the scale twice, so one 10000 is divided out: 1.5 * 2.25 gives 15000
        // * 22500 / 10000 = 33750, that is 3.375. Digits past the fourth decimal are dropped.
        result.int_value = lhs.int_value * rhs.int_value / SIGNIFICANT_DIGITS;
        return result;
    }

    static TDecimal mulInt(final TDecimal lhs, int rhs) {
        // TODO: overflow etc
        TDecimal result = new TDecimal();

        result.int_value = lhs.int_value * rhs;
        return result;
    }

    public static TDecimal div(final TDecimal lhs, final TDecimal rhs) {
        // TODO: overflow etc
        TDecimal result = new TDecimal();

        // The dividend is scaled first so the quotient keeps four decimals: 3 / 2 gives 30000 *
        // 10000 / 20000 = 15000, that is 1.5. A zero divisor throws ArithmeticException.
        result.int_value = lhs.int_value * SIGNIFICANT_DIGITS / rhs.int_value;
        return result;
    }

    static TDecimal invertSign(final TDecimal value) {
        TDecimal result = new TDecimal();

        result.int_value = -value.int_value;
        return result;
    }

    /**
     * Returns 1, -1 or 0 by raw value; updateInfo uses this to detect changed distances and
     * prices.
     */
    static int compare(final TDecimal lhs, final TDecimal rhs) {
        if (lhs.int_value > rhs.int_value) return 1;
        else if (lhs.int_value < rhs.int_value) return -1;
        return 0;
    }

    public boolean isGreaterThan(final TDecimal rhs) {
        return int_value > rhs.int_value;
    }

    public boolean isLessThan(final TDecimal rhs) {
        return int_value < rhs.int_value;
    }

    /**
     * Prints at most two decimals: the fraction is truncated to two digits and zero-padded, so raw
     * 30500 prints 3.05 and 32599 prints 3.25. A zero fraction is omitted unless
     * showZeroFractional is set, giving 3 or 3.00.
     */
    public String toString(boolean showZeroFractional) {
        long integer_part  = Math.abs(int_value) / SIGNIFICANT_DIGITS;
        long fractional_part = Math.abs(int_value) % SIGNIFICANT_DIGITS;
        for (int i = 2; i < SIGNIFICANT_DIGITS_COUNT; i++)
            fractional_part /= 10;

        StringBuilder sb = new StringBuilder();
        if (int_value < 0) sb.append('-');
        sb.append(integer_part);

        if (fractional_part != 0) {
            sb.append('.');
            if (fractional_part < 10) sb.append('0');
            sb.append(fractional_part);
        } else if (showZeroFractional) {
            sb.append(".00");
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return this.toString(false);
    }

    float toFloat() {
        float result = int_value * 1.0f / SIGNIFICANT_DIGITS;
        return result;
    }

    public boolean isZero() {
        return int_value == 0;
    }

    boolean isPositive() {
        return int_value > 0;
    }

    /**
     * rounding_price is matched by exact float equality, so only these literal codes select a
     * mode. The modes work on whole units: -2.0 gives the nearest 100, -1.6 rounds up to a
     * multiple of 50, -1.5 gives the nearest 50, -1.0 the nearest 10, -0.6 rounds up to a multiple
     * of 5, -0.5 gives the nearest 5, 0.0 the nearest unit, 1.0 the nearest 0.1, and 2.0 drops
     * digits past the second decimal.
     */
    public static TDecimal roundPrice(final TDecimal value, float rounding_price) {
        // rounding_price selects the rounding step and mode; other values leave the price unchanged
        long t = value.int_value, add_const = 0, in_unit = 0;
        if (rounding_price == -2.0f) {
            in_unit = 100 * SIGNIFICANT_DIGITS;
            // Example: 149.99 is 1499900 raw, and its remainder 499900 is below 500000, so it
            // rounds down to 100.
            if (t % in_unit >= (50 * SIGNIFICANT_DIGITS))
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == -1.6f) {
            in_unit = 50 * SIGNIFICANT_DIGITS;
            // An exact multiple is kept and anything above it goes up, so 101 becomes 150.
            if (t % in_unit == 0)
                t = (t / in_unit) * in_unit;
            else
                t = (t / in_unit) * in_unit + in_unit;
        } else if (rounding_price == -1.5f) {
            in_unit = 50 * SIGNIFICANT_DIGITS;
            if (t % in_unit >= (25 * SIGNIFICANT_DIGITS))
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == -1.0f) {
            in_unit = 10 * SIGNIFICANT_DIGITS;
            if (t % in_unit >= (5 * SIGNIFICANT_DIGITS))
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == -0.6f) {
            in_unit = 5 * SIGNIFICANT_DIGITS;
            if (t % in_unit == 0)
                t = (t / in_unit) * in_unit;
            else
                t = (t / in_unit) * in_unit + in_unit;
        } else if (rounding_price == -0.5f) {
            in_unit = 5 * SIGNIFICANT_DIGITS;
            if (t % in_unit >= 25000)
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == 0.0f) {
            in_unit = 10000;
            if (t % in_unit >= (5000))
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == 1.0f) {
            in_unit = 1000;
            if (t % in_unit >= (500))
                add_const = in_unit;
            t = (t / in_unit) * in_unit + add_const;
        } else if (rounding_price == 2.0f) {
            in_unit = 100;
            // Truncates rather than rounds: 3.4567 becomes 3.45.
            t = (t / in_unit * in_unit);
        }

        TDecimal result = new TDecimal();
        result.int_value = t;

        return result;
    }

    /**
     * A lone "-" or "." yields zero, "5." reads as 5 and ".5" as 0.5. A fraction shorter than four
     * digits is padded, so "1.5" gives 10000 + 5 * 1000 = 15000. A longer fraction is cut to its
     * first four digits. Other non-numeric text, including an empty string, makes Long.parseLong
     * throw NumberFormatException.
     */
    public static TDecimal fromString(String value) {
        String wrk_value = value;
        long int_value;
        boolean is_negative = value.startsWith("-");
        if (is_negative && value.length() == 1)
            return new TDecimal(); // return zero
        if (is_negative)
            wrk_value = value.substring(1);

        int fraction_part_pos = wrk_value.indexOf(".");
        if (fraction_part_pos != -1 && wrk_value.length() == 1)
            return new TDecimal(); // return zero

        long integer_part = 0;
        long fraction_part = 0;
        // This branch runs only when a dot has at least one digit after it. Otherwise the whole
        // text, minus any trailing dot, is the integer part.
        if (fraction_part_pos != -1 && fraction_part_pos != wrk_value.length() - 1) {
            if (fraction_part_pos > 0)
                integer_part = SIGNIFICANT_DIGITS * Long.parseLong(wrk_value.substring(0, fraction_part_pos));
            long fraction_length = wrk_value.length() - fraction_part_pos - 1;
            if (fraction_length < SIGNIFICANT_DIGITS_COUNT) { // multiply to significant digits count
                fraction_part = Long.parseLong(wrk_value.substring(fraction_part_pos + 1));
                for (int i = 0; i < SIGNIFICANT_DIGITS_COUNT - fraction_length; i++)
                    fraction_part *= 10;
            } else {
                fraction_part = Long.parseLong(wrk_value.substring(fraction_part_pos + 1, fraction_part_pos + 1 + (int) SIGNIFICANT_DIGITS_COUNT));
            }
        } else {
            String the_part = wrk_value;
            if (fraction_part_pos != -1 && fraction_part_pos == wrk_value.length() - 1) {
                the_part = wrk_value.substring(0, wrk_value.length() - 1);
            }
            long temp = Long.parseLong(the_part);
            integer_part = SIGNIFICANT_DIGITS * temp;
        }

        int_value = integer_part + fraction_part;
        if (is_negative) int_value = -int_value;

        TDecimal result = new TDecimal();
        result.int_value = int_value;

        return result;
    }

    /**
     * Keeps two decimals: multiplier is 100, so 1.236f is scaled to 123.6, rounded to 124 and
     * stored as 12400, that is 1.24.
     */
    public static TDecimal fromFloat(float value) {
        TDecimal result = new TDecimal();
        long multiplier = 1;
        for (int i = 0; i < SIGNIFICANT_DIGITS_COUNT / 2; i++)
            multiplier *= 10;

        long int_value = Math.round(value * ((float)SIGNIFICANT_DIGITS / (float)multiplier));
        result.int_value = int_value * multiplier;

        return result;
    }

    long getRawValue() {
        return int_value;
    }

    /**
     * Takes an already scaled long, 10000 per unit, the same form getRawValue returns.
     */
    static TDecimal fromRawValue(long value) {
        TDecimal result = new TDecimal();
        result.int_value = value;

        return result;
    }

    private long int_value;
}
