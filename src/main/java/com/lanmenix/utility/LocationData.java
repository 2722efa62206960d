/*
 * A named place with an address, a coordinate and a selection flag, made Parcelable so it can
 * travel in intents and bundles.
 */
package com.lanmenix.utility;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

public class LocationData implements Parcelable {

    public String name;
    public LatLonPoint location;
    public boolean selected;
    public String address;

    /**
     * Note the argument order: address comes first and name second, unlike the field order.
     */
    public LocationData(String address, String name, boolean selected, LatLonPoint latLonPoint) {
        this.name = name;
        this.location = latLonPoint;
        this.selected = selected;
        this.address = address;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (name, location, selected,
     * address); changing one order without the other misreads every field after the change.
     */
    protected LocationData(Parcel in) {
        name = in.readString();
        location = in.readParcelable(LatLonPoint.class.getClassLoader());
        selected = in.readByte() != 0;
        address = in.readString();
    }

    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeParcelable(location, flags);
        // The flag travels as a single byte, 1 for true and 0 for false, and is read back as
        // nonzero.
        parcel.writeByte((byte) (selected ? 1 : 0));
        parcel.writeString(address);
    }
}
