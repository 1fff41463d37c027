/*
 * Carries one filter choice, a type plus either a text value or a whole-number value, between
 * Android components as a Parcelable. Each public constructor sets only one of the two values and
 * leaves the other at null or 0. The private Parcel constructor reads the three fields in the same
 * order writeToParcel writes them.
 */
package com.dev.obat24.product.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class ProductFilter implements Parcelable {

    private String type;
    private String stringValue;
    /**
     * Has no getter. It is set only by the int constructor or from a Parcel.
     */
    private int nominalValue;

    public ProductFilter(String type, String stringValue) {
        this.type = type;
        this.stringValue = stringValue;
    }

    public ProductFilter(String type, int nominalValue) {
        this.type = type;
        this.nominalValue = nominalValue;
    }

    public String getType() {
        return type;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    private ProductFilter(Parcel p) {
        this.type = p.readString();
        this.stringValue = p.readString();
        this.nominalValue = p.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(type);
        dest.writeString(stringValue);
        dest.writeInt(nominalValue);
    }

    public static final Creator<ProductFilter> CREATOR = new Creator<ProductFilter>() {
        @Override
        public ProductFilter createFromParcel(Parcel parcel) {
            return new ProductFilter(parcel);
        }

        @Override
        public ProductFilter[] newArray(int size) {
            return new ProductFilter[size];
        }
    };
}
