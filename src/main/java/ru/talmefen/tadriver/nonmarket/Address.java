/*
 * Carries one address string with its need_correction value, race_id and lat/lon coordinates, and
 * can be passed between Android components as a Parcelable. The private parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package ru.talmefen.tadriver.nonmarket;

import android.os.Parcel;
import android.os.Parcelable;

public class Address implements Parcelable {

    /**
     * Parcelable needs this static CREATOR; each parcel is rebuilt through the private parcel
     * constructor.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
    static final int PRECISION_UNKNOWN = 0;
    static final int PRECISION_ACCURATE = 1;
    private final String address;
    /**
     * Starts as PRECISION_UNKNOWN for both constructors.
     */
    int precision = PRECISION_UNKNOWN;
    int need_correction;
    long race_id;
    public double lat;
    public double lon;

    /**
     * Returns the stored address with every occurrence of one fixed lowercase word uppercased;
     * toString yields the same text.
     */
    String getAddress() {
        return address.replace("переулок", "ПЕРЕУЛОК");
    }

    /**
     * The read order address, need_correction, lat, lon, race_id must stay in step with
     * writeToParcel.
     */
    private Address(Parcel in) {
        address = in.readString();
        need_correction = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
        race_id = in.readLong();
    }

    public Address(String address, int need_correction, long race_id) {
        this.address = address;
        this.need_correction = need_correction;
        this.race_id = race_id;
    }

    @Override
    public String toString() {
        return address.replace("переулок", "ПЕРЕУЛОК");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(need_correction);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeLong(race_id);
    }
}
