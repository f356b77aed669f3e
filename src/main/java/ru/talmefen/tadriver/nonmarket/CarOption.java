/*
 * Holds one car option with an id, a title and two TDecimal prices, and can be passed between
 * Android components as a Parcelable. Each price is sent as the raw long from getRawValue and
 * rebuilt with TDecimal.fromRawValue. Writing and reading use the same field order.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Parcel;
import android.os.Parcelable;

class CarOption implements Parcelable {
    long id;
    String title;
    TDecimal price_fix;
    TDecimal price_percent;

    CarOption(long id, String title, TDecimal price_fix, TDecimal price_percent) {
        this.id = id;
        this.title = title;
        this.price_fix = price_fix;
        this.price_percent = price_percent;
    }

    /**
     * The read order id, title, price_fix, price_percent must stay in step with writeToParcel.
     */
    private CarOption(Parcel in) {
        id = in.readLong();
        title = in.readString();
        price_fix = TDecimal.fromRawValue(in.readLong());
        price_percent = TDecimal.fromRawValue(in.readLong());
    }

    @Override
    public String toString() {
        // The display text is the title alone.
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        // Both prices must be non-null here, because getRawValue is called on them.
        dest.writeLong(price_fix.getRawValue());
        dest.writeLong(price_percent.getRawValue());
    }

    public static final Creator<CarOption> CREATOR = new Creator<CarOption>() {
        @Override
        public CarOption createFromParcel(Parcel in) {
            return new CarOption(in);
        }

        @Override
        public CarOption[] newArray(int size) {
            return new CarOption[size];
        }
    };
}
