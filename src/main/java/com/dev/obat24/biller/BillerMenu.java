/*
 * Holds one biller menu entry: a title, a type code and active and inquiry flags. Gson fills it
 * through the no-argument constructor in BillerMainActivity, and it travels between screens as a
 * Parcelable.
 */
package com.dev.obat24.biller;

import android.os.Parcel;
import android.os.Parcelable;

import com.dev.obat24.R;

public class BillerMenu implements Parcelable {

    public static final Creator<BillerMenu> CREATOR = new Creator<BillerMenu>() {
        @Override
        public BillerMenu createFromParcel(Parcel in) {
            return new BillerMenu(in);
        }

        @Override
        public BillerMenu[] newArray(int size) {
            return new BillerMenu[size];
        }
    };

    private String title;
    private String type;
    private boolean active;
    private boolean inquiry;

    public BillerMenu() {}

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isInquiry() {
        return inquiry;
    }

    /**
     * The type is compared case-insensitively, so "PULSA_PRABAYAR" and "pulsa_prabayar" both get
     * the pulsa icon; any type not listed gets the donasi icon.
     */
    public int getImage() {
        if (type.toLowerCase().equals("bpjs_kesehatan") || type.toLowerCase().equals("bpjs_ketenagakerjaan"))
            return R.drawable.ic_bpjs;
        else if (type.toLowerCase().equals("pulsa_prabayar") || type.toLowerCase().equals("pulsa_pascabayar"))
            return R.drawable.ic_pulsa;
        else if (type.toLowerCase().equals("paket_data"))
            return R.drawable.ic_paket_data;

        return R.drawable.ic_donasi;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them, each boolean as one byte
     * where nonzero means true; change the two together.
     */
    private BillerMenu(Parcel in) {
        title = in.readString();
        type = in.readString();
        active = in.readByte() != 0;
        inquiry = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(title);
        dest.writeString(type);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (inquiry ? 1 : 0));
    }
}
